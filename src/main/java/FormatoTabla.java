import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer; every behaviour comes from DefaultTableCellRenderer.
 */
public class FormatoTabla extends DefaultTableCellRenderer{

	private static final long serialVersionUID = 1L;
//renderizador de las celdas de la tabla: muestra el texto de cada celda
}
