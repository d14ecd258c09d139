/*
 * Table model whose editing rule is fixed at construction: flag o of 0 locks every cell, otherwise
 * only column 0 is locked.
 */
import javax.swing.table.DefaultTableModel;

public class MiModelo extends DefaultTableModel{

	private static final long serialVersionUID = 1L;
	int o;	
//constructor. con op=0 ninguna celda es editable
	public MiModelo(String[] colu, int filas,int op) {
		super(colu, filas);
		o=op;
	}
	public boolean isCellEditable(int row, int column){  
	if(o==0) return false;
	 // With op 1, a cell in column 7 is editable but one in column 0 never is.
	 if(column==0) return false;
	 else return true; 
	
}
}
