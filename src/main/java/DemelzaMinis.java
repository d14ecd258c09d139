import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class DemelzaMinis  extends JFrame{
   
	private static final long serialVersionUID = 1L;
	private ArrayList<String> mfs = new ArrayList<String>();
	private ArrayList<String> pdf = new ArrayList<String>();   //el pdf que insertare en el mfs
	private ArrayList<String> nuevopdf = new ArrayList<String>();   //el pdf que insertare en el mfs nuevo
	private DefaultTableModel modelo;
	private String nombre="";
	private BigDecimal totaloriginal= new BigDecimal("0.00");
	private BigDecimal totalnuevo= new BigDecimal("0.00");
	
	public DemelzaMinis(){
		super("Ministerio");
		this.addWindowListener(new WindowAdapter() {	//accion a realizar cuando se cierra la ventana
            public void windowClosing(WindowEvent evt){			
                 salir();
            }
		});
		this.setExtendedState(MAXIMIZED_BOTH);
		menu();
		this.setVisible(true);		
	}
	
	
//*****************MENUS********************	
	private void menu() {
		
		JMenu archivo=new JMenu("Archivo");
		JMenuItem cargar=new JMenuItem("Cargar Fichero");
		ActionListener alcargar=new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				cargar();
			}
		};
		cargar.addActionListener(alcargar);
		archivo.add(cargar);		
		JMenuItem exportar=new JMenuItem("Exportar Fichero");
		ActionListener alexportar=new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				exportar();
			}
		};
		exportar.addActionListener(alexportar);
		archivo.add(exportar);
		JMenuItem salir=new JMenuItem("Salir");
		ActionListener alsalir=new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				salir();
			}
		};
		salir.addActionListener(alsalir);
		archivo.add(salir);
		
		JMenu cambios=new JMenu("Cambios");
		JMenuItem cambiar=new JMenuItem("Cambiar");
		ActionListener alcambiar=new ActionListener(){
		public void actionPerformed(ActionEvent evt) {
				cambiar();
			}
		};
		cambiar.addActionListener(alcambiar);
		cambios.add(cambiar);
		
		JMenuBar menubar=new JMenuBar();
		menubar.add(archivo);
		menubar.add(cambios);
		setJMenuBar(menubar);
	}
	
	
//*****************CAMBIAR EL FICHERO MFS (NUEVOS SUBSIDIOS)********************			
	protected void cambiar() {
		String num1;
		String num2;
		String num3;
		char w;
		BigDecimal aux;   //importes exactos, sin redondeos de float
		BigDecimal aux2;
		BigDecimal aux3;
		String pdff;
		int p;
		DecimalFormat df=new DecimalFormat("0.00");
		nuevopdf.clear();   //empiezo sin las lineas de un Cambiar anterior
		totalnuevo=new BigDecimal("0.00");
		// Row n of the table must correspond to mfs and pdf entry n; tabla adds rows in that same
		// order.
		for(int n=0;n<mfs.size();n++){    //recorro el vector mfs originales
			pdff=mfs.get(n);
			// Only rows with a value in the Cambio column are recalculated; other rows are copied
			// into nuevopdf unchanged.
			if(modelo.getValueAt(n, 7)!=null){  //miro si hay una cantidad a poner (CAMBIAR)
				//------AMORTIZADO (num1)-----------
				num1=(String)modelo.getValueAt(n, 4); //cojo de la tabla el amortizado
				num2=(String)modelo.getValueAt(n, 5);  //PENDIENTE
				//----modifico formato----
				num3="";
				for(p=0;p<num1.length();p++){   //es para convertir la coma en un punto y poder usar BigDecimal
					w=num1.charAt(p);
					if(w==',')
						w='.';
					num3+=w;
				}
				num1=num3;
				//-----modifico pendiente----
				num3="";
				for(p=0;p<num2.length();p++){   //es para convertir la coma en un punto y poder usar BigDecimal
					w=num2.charAt(p);
					if(w==',')
						w='.';
					num3+=w;
				}
				num2=num3;
				aux2=new BigDecimal(num1.trim());
				aux3=new BigDecimal(num2.trim());
				num3="";
				//------CAMBIO (num2)----------
				num2=(String)modelo.getValueAt(n, 7);
				for(p=0;p<num2.length();p++){   //es para convertir la coma en un punto y poder usar BigDecimal
					w=num2.charAt(p);
					if(w=='.')   //quito los puntos de miles
						continue;
					if(w==',')
						w='.';
					num3+=w;
				}
				num2=num3;
				// A change not ending in a digit is treated as 0, so a trailing unit or stray text
				// does not make BigDecimal throw.
				if(Character.isDigit(num2.charAt(num2.length()-1))){   //miro que el CAMBIO termine en un digito
					aux=new BigDecimal(num2.trim());
				}
				else{ 
					aux=BigDecimal.ZERO;
				}
				
//*****************PDF**************************
				String pdfs=pdf.get(n);
				if(pdfs.contains("El importe amortizado en cuota")){	//cambio tambien AMORTIZADO
					// New pendiente is old pendiente plus old amortizado minus the change, e.g.
					// 1000,00 + 200,00 - 150,00 = 1050,00.
					aux3=aux3.add(aux2).subtract(aux);   //pendiente + amortizado - cambio
					//-----CAPITAL PENDIENTE-----
					num3=df.format(aux3);  //modifico la coma igual que en el MFS
					String num4="";
					for(p=0;p<num3.length();p++){   //convierte el punto en coma
						w=num3.charAt(p);
						if(w=='.')
							w=',';
						num4+=w;
					}
					while (num4.length()<14){  //ahora relleno el string para que tenga la misma estructura q el otro
						num4="0"+num4;     //añado rellenos a la izquierda 					
					}	
					modelo.setValueAt(num4,n,5); //cambio en la tabla el valor
					// Capital pendiente occupies columns 299 to 313 of the MFS line, 14
					// characters, matching the zero-padded width built above.
					pdff=pdff.substring(0, 299)+num4+pdff.substring(313);  //en la linea del mfs
					//----AMORTIZADO----
					num3=df.format(aux); 
					num4="";
					for(p=0;p<num3.length();p++){   //convierte el punto en coma
						w=num3.charAt(p);
						if(w=='.')
							w=',';
						num4+=w;
					}
					while (num4.length()<14){  //ahora relleno el string para que tenga la misma estructura q el otro
						num4="0"+num4;     //añado rellenos a la izquierda 					
					}	
					modelo.setValueAt(num4,n,4); //cambio en la tabla el valor
					// Amortizado occupies columns 285 to 299, directly before pendiente; both
					// replacements keep the line length unchanged.
					pdff=pdff.substring(0, 285)+num4+pdff.substring(299);  //en la linea del mfs
					
					
				}
				if(pdfs.contains("El capital pendiente del movimiento")){
					// Here pendiente becomes the change minus the old amortizado; the table's
					// amortizado column is left as it was.
					aux3=aux.subtract(aux2);
					//-----Capital pendiente------		
					num3=df.format(aux3);  //modifico la coma igual que en el MFS
					String num4="";
					for(p=0;p<num3.length();p++){   //convierte el punto en coma
						w=num3.charAt(p);
						if(w=='.')
							w=',';
						num4+=w;
					}
					while (num4.length()<14){  //ahora relleno el string para que tenga la misma estructura q el otro
						num4="0"+num4;     //añado rellenos a la izquierda 					
					}	
					modelo.setValueAt(num4,n,5); //cambio en la tabla el valor
					pdff=pdff.substring(0, 299)+num4+pdff.substring(313);  //en la linea del mfs
				}
				if(pdfs.contains("El importe del movimiento")){
					// Truncating to whole cents before formatting avoids rounding up, e.g. 12.349
					// becomes 12.34 and then 12,34.
					aux=aux.setScale(2, RoundingMode.DOWN); //es para poner a solo 2 decimales
					
					//-----Cuantia-------
					num3=df.format(aux);  //modifico la coma igual que en el MFS
					String num4="";
					for(p=0;p<num3.length();p++){   //convierte el punto en coma
						w=num3.charAt(p);
						if(w=='.')
							w=',';
						num4+=w;
					}
					while (num4.length()<14){  //ahora relleno el string para que tenga la misma estructura q el otro
						num4="0"+num4;     //añado rellenos a la izquierda 					
					}	
					if(!(num4.equals("00000000000,00"))){ //si el cambio es un 0 no hago nada
						modelo.setValueAt(num4,n,3); //cambio en la tabla el valor
						// Subsidio occupies columns 32 to 46. A change that formats to zero leaves
						// the original amount in the table and the line.
						pdff=pdff.substring(0, 32)+num4+pdff.substring(46);  //en la linea del mfs
					}	
					
				}				
			}
			// nuevopdf gets one entry per MFS line in the same order, so exportar can write it in
			// place of mfs.
			nuevopdf.add(pdff);		
		}
		//suma de subsidios nuevos
		for(int q=0;q<modelo.getRowCount();q++) {
			totalizando2((String)modelo.getValueAt(q,3)); //totaliza el SUBSIDIO
		}
		
	}
	
	
	private void totalizando2(String subsidio) {
		char w;
		int p;
		String subsidiof = "";
		for(p=0;p<subsidio.length();p++){   //es para convertir la coma en un punto y poder usar BigDecimal
			w=subsidio.charAt(p);
			if(w==',')
				w='.';
			subsidiof+=w;
		}
		BigDecimal total=new BigDecimal(subsidiof);
		totalnuevo=totalnuevo.add(total);
		
	}
	
//*****************ESCRIBIR FICHERO MFS (NUEVAS CANTIDADES)********************	
	protected void exportar() {		
		FileWriter fichero = null;
		PrintWriter pw = null;
          try
          {
              fichero = new FileWriter(nombre);
              pw = new PrintWriter(fichero);

              // Without a prior Cambiar run, the loaded MFS lines are written back unchanged.
              if(nuevopdf.size()==0){
                  for (int i = 0; i < mfs.size(); i++)
                      pw.println(mfs.get(i));
              } 
              else{
            	  for (int i = 0; i < nuevopdf.size(); i++)
                      pw.println(nuevopdf.get(i));
              }
          } 
          catch (Exception e) {
              JOptionPane.showMessageDialog(null,"Error: " + e,"Error", JOptionPane.ERROR_MESSAGE);
          } finally {
             try {
                // aprovechamos el finally para
                // asegurarnos que se cierra el fichero.
                if (null != fichero) {   //el resumen solo si se pudo abrir el fichero
                   fichero.close();
                   JOptionPane.showMessageDialog(null,"Fichero MFS generado\n"+"TotalSubsidioOriginal: "+totaloriginal
					+"\nTotalSubsidioNuevo: "+totalnuevo
					+"\nDiferencia: "+(totalnuevo.subtract(totaloriginal)),
					"Exportar", JOptionPane.PLAIN_MESSAGE); 
                }
             } 
             catch (Exception e2) {
                e2.printStackTrace();
             }
          }
		
		}





//*****************CARGAR FICHERO********************
	protected void cargar() {		
		int l=1;
		// The PDF is chosen first, then the RCS file, from the current directory.
		JFileChooser fc= new JFileChooser(".");
		FileFilter filter1 = new FileNameExtensionFilter("Archivo PDF", "pdf");
		FileFilter filter2 = new FileNameExtensionFilter("Archivo RCS", "rcs");
		File fichero = null;
		File fichero2 = null;						
		fc.setFileFilter(filter1);		
		String no;
		char n;
		int s=fc.showOpenDialog(this);		
		if(s==JFileChooser.APPROVE_OPTION) {						
			fichero=fc.getSelectedFile();
			fc.setSelectedFile(new File(""));
			fc.setFileFilter(filter2);				
			s=fc.showOpenDialog(this);
			if(s==JFileChooser.APPROVE_OPTION) {						
				fichero2=fc.getSelectedFile();	
				no=fichero2.getName();
				n=no.charAt(0);
				nombre="";   //sin el nombre de una carga anterior
				// The output name is the RCS file name up to its first dot plus ".mfs"; a name
				// with no dot runs past its end and throws.
				while(n!='.'){
					nombre+=n;
					n=no.charAt(l);
					l++;
				}
				nombre+=".mfs";
			}				
		}
		if(fichero!=null && fichero2!=null) {		
			// The MFS must be loaded before the PDF, because ordenar matches PDF entries against
			// the mfs lines.
			mfs.clear();   //sin los datos de una carga anterior
			pdf.clear();
			nuevopdf.clear();
			totaloriginal=new BigDecimal("0.00");
			totalnuevo=new BigDecimal("0.00");
			cargarMFS(fichero2);   //modificar estructura
			cargarPDF(fichero); 
			tabla();			
		}
		else 
			System.out.println("Se cancelo alguna seleccion de fichero");
	}
	
	
//******************TABLA****************************************
	private void tabla() {	
		
        String[] col=new String[]{"Prestamo","Ord.","Fecha Valor","Subsidio","Cap.Amortizado","Cap.Pendiente","Error","Cambio"};
        modelo=new MiModelo(col,0,1);   //solo el Prestamo no es editable
        JTable tabla=new JTable(modelo);
        JTableHeader header = tabla.getTableHeader();
    	header.setBackground(new Color(173,216,230));
    	// FormatoTabla renders every cell.
    	tabla.setDefaultRenderer(Object.class,new FormatoTabla());      
        tabla.setRowHeight(32);
        int ancho=this.getWidth();
        tabla.getColumnModel().getColumn(0).setPreferredWidth(5*ancho/100);	
        tabla.getColumnModel().getColumn(1).setPreferredWidth(3*ancho/100);
        tabla.getColumnModel().getColumn(2).setPreferredWidth(5*ancho/100);
        tabla.getColumnModel().getColumn(3).setPreferredWidth(7*ancho/100);
        tabla.getColumnModel().getColumn(4).setPreferredWidth(10*ancho/100);
        tabla.getColumnModel().getColumn(5).setPreferredWidth(10*ancho/100);
        tabla.getColumnModel().getColumn(6).setPreferredWidth(50*ancho/100);
        tabla.getColumnModel().getColumn(7).setPreferredWidth(10*ancho/100);
        String[] datos=new String[8];
        
        String au;
        // Rows are driven by pdf.size() but read from mfs, so each matched PDF entry must line up
        // with the MFS line at the same index.
        for(int i=0;i<pdf.size();i++) {
        	au=mfs.get(i);      	
        	// Fixed MFS positions: loan 6-14, order 15-18, value date 24-32, subsidy 32-46.
        	datos[0]=au.substring(6, 14);
        	datos[1]=au.substring(15, 18);
        	datos[2]=au.substring(24, 32);
        	datos[3]=au.substring(32, 46);
        	totalizando(datos[3]);   //TOTALIZO EL SUBSIDIO
        	datos[4]=au.substring(285, 299);
        	datos[5]=au.substring(299, 313);
        	datos[6]=pdf.get(i);	
        	datos[7]=pdf.get(i).isEmpty()?null:extraer(pdf.get(i));   //sin error no hay Cambio        	
        	modelo.addRow(datos);
        }
        JScrollPane sp = new JScrollPane(tabla);
        getContentPane().removeAll();   //quito la tabla de una carga anterior
        add(sp);
        this.setVisible(true);
	}
//***********TOTALIZAR SUBSIDIOS**************	
	private void totalizando(String subsidio) {
		char w;
		int p;
		String subsidiof = "";
		for(p=0;p<subsidio.length();p++){   //es para convertir la coma en un punto y poder usar BigDecimal
			w=subsidio.charAt(p);
			if(w==',')
				w='.';
			subsidiof+=w;
		}
		BigDecimal total=new BigDecimal(subsidiof);
		totaloriginal=totaloriginal.add(total);
	}

//***********PARA QUE COJA LOS DATOS BIEN A FILTRAR********************	
	private String extraer(String string) {
		String sali="";
		char c;
		// Takes the text inside the last parentheses at the end of the message, allowing a
		// trailing ")" or ".", e.g. "... (1.234,56)." gives "1.234,56"; otherwise "0".
		int x=string.length()-1;
		c=string.charAt(x);
		if(c==')' || c=='.') {
			x--;
			c=string.charAt(x);
			if(c==')') {
				x--;
				c=string.charAt(x);
			}
			while(c!='(') {
				sali=c+sali;
				x--;
				c=string.charAt(x);
			}
			
		}
		else sali="0";
		return sali;
	}

//*****************LEER FICHERO********************
	private void cargarMFS(File fichero2) { 
		FileReader fr = null;
		BufferedReader br = null;
		String linea;		
    	try {
    		
	        fr = new FileReader (fichero2);
	        br = new BufferedReader(fr);
	        while((linea=br.readLine())!=null ) {
	        	// If character 276 is a space, character 275 is replaced with a space and the line
	        	// is cut to 475 characters, the same length as in the other branch.
	        	if(linea.charAt(276)==' ')
	        		linea=linea.substring(0, 275)+" "+linea.substring(276, 475);	//sustituyo el caracter 275 por un espacio
	        	else linea=linea.substring(0, 475);
	        	mfs.add(linea);
	        	
	        }	        
    	}
	    catch(Exception e){
	    	mfs.clear();   //no se carga un RCS a medias
	    	JOptionPane.showMessageDialog(null,"Error: " + e,"Error", JOptionPane.ERROR_MESSAGE);
		}
		finally{
		         try{
		            if( null != fr ){
		            	fr.close();
		            }        
		         }
		         catch (Exception e2){
		        	 JOptionPane.showMessageDialog(null,"Error: " + e2,"Error", JOptionPane.ERROR_MESSAGE);
		         }
		} 		
	}
	
	private void cargarPDF(File fichero) { 
		File archivo = null;
		FileReader fr = null;
	    BufferedReader br = null;
		String linea;
		PDDocument pd = null;
		BufferedWriter wr = null;
		int i=0;
		ArrayList<String> prestamo=new ArrayList<String>();
		ArrayList<String> fecha=new ArrayList<String>();
		ArrayList<String> ord=new ArrayList<String>();
		ArrayList<String> error=new ArrayList<String>();
		int aux;
		
		try {
            // fichero de texto temporal
		    File output=new File("Texto.txt");
            // carga el documento PDF en un objeto PDDocument (PDFBox)
            pd = PDDocument.load(fichero);
            // extrae el contenido de un doc PDF
            PDFTextStripper stripper = new PDFTextStripper();
            // Page 1 is skipped; only text from page 2 onward is scanned for the tables.
            stripper.setStartPage(2);    // empiezo en la pagina 2
            wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output)));
            //escribe el texto del PDF en el fichero temporal
            stripper.writeText(pd, wr);
            if(pd != null) {
                pd.close();
            }
            // cierro el archivo.
            wr.close();
            // abro el TXT para leerlo
	    	
	    	archivo = new File ("Texto.txt");
	        fr = new FileReader (archivo);
	        br = new BufferedReader(fr);
	        while((linea=br.readLine())!=null ) {
	        	
	        	// Each column header is followed by its values one per line; i counts the loans in
	        	// the current block and sizes the following columns.
	        	if(linea.equals("Conv.")) {
	        		linea=br.readLine();
	        		while(linea.equals("Conv.")){ //salto las cabeceras repetidas
	        			linea=br.readLine();
	        		}
	        		i=0;
	        		while(Character.isDigit(linea.charAt(0))){ //es lo que solo se va a repetir si es numerico 
	        			i++;
	        			// Loan numbers are left-padded to 8 characters to compare with MFS columns
	        			// 6 to 14.
	        			while(linea.length()<8) {
	        				linea="0"+linea;   //relleno con ceros a la izquierda
	        			}
	        			prestamo.add(linea);
	        			linea=br.readLine();
	        		}
	        		
	        	}
	        	if(linea.equals("Préstamo")) {
	        		linea=br.readLine();
	        		while(linea.equals("Préstamo")){  
	        			linea=br.readLine();
	        		}
	        		for( aux=0;aux<i;aux++) {
	        			
	        			// Order numbers are padded to 3 characters to match MFS columns 15 to 18.
	        			while(linea.length()<3) {
	        				linea="0"+linea;   //relleno con ceros a la izquierda
	        			}
	        			ord.add(linea);
	        			linea=br.readLine();
	        		}
	        		
	        	}
	        	if(linea.equals("Orden")) {          	
	        		// After "Orden" one extra line is skipped before the dates begin.
	        		linea=br.readLine();
	        		linea=br.readLine();
	        		while(linea.equals("Orden")){  
	        			linea=br.readLine();
	        			linea=br.readLine();
	        		}
	        		for( aux=0;aux<i;aux++) {	        			
	        			fecha.add(linea);
	        			linea=br.readLine();
	        		}
	        		
	        	}
	        	if(linea.equals("Pendiente")) {          
	        		linea=br.readLine();
	        		while(linea.equals("Capital")){  
	        			linea=br.readLine();
	        			linea=br.readLine();
	        		}
	        		for( aux=0;aux<i;aux++) {	        			
	        			error.add(linea);
	        			linea=br.readLine();
	        		}
	        		
	        	}	        	
	        }	        
    	}
	    catch(Exception e){
	    	JOptionPane.showMessageDialog(null,"Error: " + e,"Error", JOptionPane.ERROR_MESSAGE);
		}
		finally{
		         try{
		            if( null != fr ){
		            	fr.close();
		            }
		            if( null != pd ){   //si fallo la carga o la extraccion
		            	pd.close();
		            }
		            if( null != wr ){
		            	wr.close();
		            }
		            // The temporary text file is deleted and ordenar runs even when reading
		            // failed, so partial lists may be matched.
		            new File("Texto.txt").delete();   //archivo es null si fallo antes de leerlo
		            ordenar(prestamo,fecha,ord,error);
		         }
		         catch (Exception e2){
		        	 JOptionPane.showMessageDialog(null,"Error: " + e2,"Error", JOptionPane.ERROR_MESSAGE);
		         }
		} 		
	}

	//********ORDENO ArrayList pdf con los pdf de los errores en concordancia con mfs***********
	private void ordenar(ArrayList<String> prestamo, ArrayList<String> fecha, ArrayList<String> ord,
			ArrayList<String> error) {
		String ax;
		String axp;
		String axf;
		String axo;
		int j;
		int antes;
		String axe;
		
		
		for(int i=0;i<mfs.size();i++) {
			ax=mfs.get(i);   // COJO LOS CAMPOS DEL mfs PARA COMPARAR CON EL PDF
			axp=ax.substring(6, 14);
			axf=ax.substring(24, 32);
			axo=ax.substring(15, 18);
			// A PDF entry is kept only when loan, order and date all match an MFS line; an MFS line
			// with no match gets an empty entry, so pdf entry n stays with MFS line n.
			antes=pdf.size();
			for(j=0;j<prestamo.size();j++) {
				axe=prestamo.get(j);
				if(axp.equals(axe)) {
					axe=ord.get(j);
					if(axo.equals(axe)) {
						axe=fecha.get(j);
						if(axf.equals(axe)) {
							axe=error.get(j);
							pdf.add(axe);
						}
					}
				}
			}
			if(pdf.size()==antes)
				pdf.add("");   //sin error en el pdf: fila sin Cambio, la linea no cambia
		}
	}

	protected void salir() {
		System.exit(0);
	}
	
	public static void main(String[] args) {		
		new DemelzaMinis();
	}

	
}
