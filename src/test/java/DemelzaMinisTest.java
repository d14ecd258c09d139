/*
 * Drives the ministry window end to end through its menu items, as a user would, and checks the
 * loaded table, the Cambiar recalculation and the exported file. preparar writes a five-line RCS
 * file and a two-page PDF of error messages into a temporary folder, then starts a Swing timer
 * that answers the dialogs the window opens. Each test queues in ficheros the files a chooser
 * should receive and then calls pulsar, which clicks the item on the event thread. contestar hands
 * those files out in order, a null cancelling, and keeps the text of any other dialog in mensaje.
 * cerrar stops the timer, disposes the window and deletes the exported file.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//pruebas de los trabajos de la ventana, manejada por sus menus como lo haria un usuario
public class DemelzaMinisTest {

	/**
	 * Gives each test a fresh folder for the RCS and PDF inputs, removed after the test.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	/**
	 * Relative to the working directory, so cerrar deletes it by hand.
	 */
	private final File mfs = new File("pruebaminis.mfs");   //lo que escribe Exportar Fichero
	private final LinkedList<File> ficheros = new LinkedList<File>();   //respuestas a los JFileChooser, null cancela
	private String mensaje;   //el ultimo JOptionPane cerrado
	/**
	 * Fires on the event thread every 100 ms, so it keeps answering while a modal dialog blocks
	 * the click inside pulsar.
	 */
	private Timer contestador;
	private DemelzaMinis ventana;
	private File pdf, rcs;
	private List<String> lineas;

	@Before
	public void preparar() throws Exception {
		// Each line holds a 100,00 subsidy, so the original subsidy total is 5 × 100 = 500.00.
		lineas = Arrays.asList(
				linea("00001001", "001", "00000000100,00", "00000000200,00", "00000003000,00"),
				linea("00001009", "009", "00000000100,00", "00000000200,00", "00000003000,00"),   //sin error en el PDF
				linea("00001002", "002", "00000000100,00", "00000000200,00", "00000003000,00"),
				linea("00001003", "003", "00000000100,00", "00000000200,00", "00000003000,00"),
				linea("00001004", "004", "00000000100,00", "00000000200,00", "00000003000,00"));
		rcs = carpeta.newFile("pruebaminis.rcs");
		Files.write(rcs.toPath(), lineas, StandardCharsets.UTF_8);
		pdf = carpeta.newFile("errores.pdf");
		// The loan numbers 1001, 1002, 1003 and 1004 pair in order with the four messages below,
		// so 1009 gets none and 1004 gets a message whose parentheses hold no amount.
		escribirPDF(pdf, "Conv.", "1001", "1002", "1003", "1004", "Préstamo", "1", "2", "3", "4",
				"Orden", "Fecha Valor", "20240115", "20240115", "20240115", "20240115", "Capital", "Pendiente",
				"El importe amortizado en cuota no es correcto (1.150,00).",
				"El capital pendiente del movimiento no es correcto (1.234.567,89).",
				"El importe del movimiento no es correcto (75,50).",
				"El importe del movimiento no es correcto (revisar).");
		// Started before the window is built, so dialogs opened from the first click are already
		// answered.
		contestador = new Timer(100, e -> contestar());
		contestador.start();
		ventana = new DemelzaMinis();
	}

	@After
	public void cerrar() {
		contestador.stop();
		ventana.dispose();
		mfs.delete();
	}

	@Test
	public void arrancaConSusMenus() {
		assertEquals("Ministerio", ventana.getTitle());
		assertTrue(ventana.isShowing());
		JMenuBar barra = ventana.getJMenuBar();
		String menus = "";
		for (int i = 0; i < barra.getMenuCount(); i++) {
			JMenu m = barra.getMenu(i);
			menus += m.getText() + ":";
			for (int j = 0; j < m.getItemCount(); j++)
				menus += " " + m.getItem(j).getText();
			menus += ";";
		}
		assertEquals("Archivo: Cargar Fichero Exportar Fichero Salir;Cambios: Cambiar;", menus);
	}

	@Test
	public void cargarMuestraLasFilasYCancelarNoCarga() throws Exception {
		// The first load is cancelled at the PDF chooser and the second at the RCS chooser;
		// neither may create a table.
		ficheros.add(null);   //cancela el PDF
		pulsar("Cargar Fichero");
		ficheros.add(pdf);
		ficheros.add(null);   //cancela el RCS
		pulsar("Cargar Fichero");
		assertNull(buscar(ventana, JTable.class));
		cargar();
		assertNull(mensaje);   //ningun error
		TableModel t = tabla();
		// Rows follow the RCS order, so row 1 is loan 1009 and the PDF order does not matter.
		assertEquals(5, t.getRowCount());   //una fila por linea del RCS
		assertFila(t, 0, "00001001", "001", "20240115", "00000000100,00", "00000000200,00", "00000003000,00",
				"El importe amortizado en cuota no es correcto (1.150,00).", "1.150,00");
		// With no message, the message column is empty and the extracted amount is null.
		assertFila(t, 1, "00001009", "009", "20240115", "00000000100,00", "00000000200,00", "00000003000,00", "", null);
		assertEquals("00001004", t.getValueAt(4, 0));
		// Column 7 takes whatever sits in the parentheses, even when it is not a number.
		assertEquals("revisar", t.getValueAt(4, 7));
	}

	@Test
	public void laTablaSoloProtegeElPrestamo() throws Exception {
		cargar();
		assertFalse(tabla().isCellEditable(0, 0));
		assertTrue(tabla().isCellEditable(0, 7));
		// A model built directly with these arguments keeps column 1 read-only as well.
		assertFalse(new MiModelo(new String[] { "a", "b" }, 1, 0).isCellEditable(0, 1));
	}

	@Test
	public void cambiarCalculaSegunElMensaje() throws Exception {
		cargar();
		// Repeating the loop checks that Cambiar starts from the loaded values and is not applied
		// twice.
		for (int vez = 0; vez < 2; vez++) {   //un segundo Cambiar da lo mismo
			pulsar("Cambiar");
			TableModel t = tabla();
			assertEquals("00000001150,00", t.getValueAt(0, 4));   //amortizado = cambio
			// Row 0: 3000,00 + 200,00 − 1150,00 = 2050,00.
			assertEquals("00000002050,00", t.getValueAt(0, 5));   //pendiente + amortizado - cambio
			assertEquals("00000003000,00", t.getValueAt(1, 5));   //sin error no cambia
			// Row 2 (loan 1002): 1234567,89 − 200,00 = 1234367,89, padded back to 14 characters.
			assertEquals("00001234367,89", t.getValueAt(2, 5));   //cambio - amortizado, sin perder centimos
			assertEquals("00000000200,00", t.getValueAt(2, 4));
			assertEquals("00000000075,50", t.getValueAt(3, 3));   //subsidio
			assertEquals("00000000100,00", t.getValueAt(4, 3));   //sin digito final no cambia
		}
	}

	@Test
	public void exportarEscribeElMFS() throws Exception {
		cargar();
		pulsar("Cambiar");
		// A second load must replace the first table, so this export has to equal the raw RCS
		// lines.
		cargar();   //cargar otra vez no suma la carga anterior, ni sus cambios
		pulsar("Exportar Fichero");   //sin Cambiar, las lineas cargadas
		List<String> sin = Files.readAllLines(mfs.toPath(), StandardCharsets.UTF_8);
		assertEquals(5, sin.size());
		for (int i = 0; i < 5; i++)
			assertEquals(lineas.get(i).substring(0, 475), sin.get(i));
		pulsar("Cambiar");
		pulsar("Cambiar");
		assertEquals("00000001150,00", tabla().getValueAt(0, 4));   //la tabla que se ve es la nueva
		pulsar("Exportar Fichero");
		List<String> con = Files.readAllLines(mfs.toPath(), StandardCharsets.UTF_8);
		assertEquals(5, con.size());
		for (String l : con)
			assertEquals(475, l.length());
		// Characters 285 to 313 hold the amortised amount followed by the pending capital.
		assertEquals("00000001150,0000000002050,00", con.get(0).substring(285, 313));
		assertEquals(sin.get(1), con.get(1));
		assertEquals("00000000200,0000001234367,89", con.get(2).substring(285, 313));
		assertEquals("00000000075,50", con.get(3).substring(32, 46));
		assertEquals(sin.get(4), con.get(4));
		// The new total is 4 × 100,00 + 75,50 = 475.50, so the difference is 475.50 − 500.00 =
		// −24.50.
		assertEquals("Fichero MFS generado\nTotalSubsidioOriginal: 500.00\nTotalSubsidioNuevo: 475.50\nDiferencia: -24.50",
				mensaje);
	}

	private void cargar() throws Exception {
		ficheros.add(pdf);
		ficheros.add(rcs);
		pulsar("Cargar Fichero");
	}

	private TableModel tabla() {
		return buscar(ventana, JTable.class).getModel();
	}

	//pulsa el menu en el hilo de eventos, como un usuario, y espera a que termine
	private void pulsar(String texto) throws Exception {
		JMenuBar barra = ventana.getJMenuBar();
		for (int i = 0; i < barra.getMenuCount(); i++)
			for (int j = 0; j < barra.getMenu(i).getItemCount(); j++)
				if (barra.getMenu(i).getItem(j).getText().equals(texto)) {
					// invokeAndWait keeps the test thread waiting until the action and any modal
					// dialogs it opens have finished.
					SwingUtilities.invokeAndWait(barra.getMenu(i).getItem(j)::doClick);
					return;
				}
		fail(texto);
	}

	//contesta los dialogos que abre la ventana
	private void contestar() {
		for (Window w : Window.getWindows()) {
			// Only visible dialogs are answered; the window itself and disposed dialogs are
			// skipped.
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JFileChooser fc = buscar(w, JFileChooser.class);
			if (fc == null) {
				// Any dialog without a file chooser is taken to be a JOptionPane; its message
				// becomes the value checked by the tests.
				mensaje = String.valueOf(buscar(w, JOptionPane.class).getMessage());
				w.dispose();
			} else if (ficheros.peek() == null) {
				ficheros.poll();
				fc.cancelSelection();
			} else {
				fc.setSelectedFile(ficheros.poll());
				fc.approveSelection();
			}
		}
	}

	private static <T> T buscar(Container c, Class<T> clase) {
		for (Component h : c.getComponents()) {
			// Depth-first: a child of the wanted class wins, otherwise its own children are
			// searched before the next sibling.
			T t = clase.isInstance(h) ? clase.cast(h) : h instanceof Container ? buscar((Container) h, clase) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static void assertFila(TableModel t, int fila, String... valores) {
		for (int c = 0; c < valores.length; c++)
			assertEquals(valores[c], t.getValueAt(fila, c));
	}

	//linea del RCS de 480 caracteres con los campos en sus posiciones
	private static String linea(String prestamo, String orden, String subsidio, String amortizado, String pendiente) {
		StringBuilder l = new StringBuilder();
		// Filling with '9' makes every unlisted position nonblank, so the window must read fields
		// by position and not by trimming.
		while (l.length() < 480)
			l.append('9');
		// Positions 6–14 hold the loan, 15–18 the order, 24–32 the value date and 32–46 the
		// subsidy, all end-exclusive.
		l.replace(6, 14, prestamo).replace(15, 18, orden).replace(24, 32, "20240115").replace(32, 46, subsidio);
		// The amortised amount fills 285–299 and the pending capital 299–313, the range the export
		// test reads.
		return l.replace(285, 299, amortizado).replace(299, 313, pendiente).toString();
	}

	//PDF de dos paginas: la primera con una tabla que se salta, los textos en la segunda, una linea cada uno
	private static void escribirPDF(File f, String... textos) throws Exception {
		PDDocument doc = new PDDocument();
		// The first page holds a summary with its own Conv. heading and loan 9999; no row for it
		// may appear in the table.
		for (String[] lineas : new String[][] { { "Conv.", "9999", "Resumen" }, textos }) {
			PDPage pagina = new PDPage();
			doc.addPage(pagina);
			PDPageContentStream cs = new PDPageContentStream(doc, pagina);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 9);
			// Each string starts 12 points below the previous one, so the PDF text comes out one
			// string per line.
			cs.moveTextPositionByAmount(30, 760);
			for (String t : lineas) {
				cs.drawString(t);
				cs.moveTextPositionByAmount(0, -12);
			}
			cs.endText();
			cs.close();
		}
		doc.save(f);
		doc.close();
	}
}
