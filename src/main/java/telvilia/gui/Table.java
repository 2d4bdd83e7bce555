/*
 * JTable that selects its first row on creation, ignores selection events while disabled, and
 * clamps the selected row to the model's size. Its row height comes from the label font. Data
 * changes go to the model returned by telvilia.ext.client.TableModel.GetTableModelOfTable, and a
 * ClassCastException is ignored. The static SumWidth sets each column's preferred width to its
 * widest cell or header text and returns the total.
 */
package telvilia.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class Table extends JTable implements
  TableModelListener,
  Scrollable,
  TableColumnModelListener,
  ListSelectionListener,
  CellEditorListener,
  Accessible {

  private int prevRow;

  //constructors

  public Table() {

    super(null, null, null);
    init();
  }

  /**
   * @param tablemodel TableModel
   */
  public Table(TableModel tablemodel) {

    super(tablemodel, null, null);
    init();
  }

  /**
   * @param tablemodel TableModel
   * @param tablecolumnmodel TableColumnModel
   */
  public Table(TableModel tablemodel, TableColumnModel tablecolumnmodel) {

    super(tablemodel, tablecolumnmodel, null);
    init();
  }

  /**
   * @param tablemodel TableModel
   * @param tablecolumnmodel TableColumnModel
   * @param listselectionmodel ListSelectionModel
   */
  public Table(TableModel tablemodel, TableColumnModel tablecolumnmodel,
    ListSelectionModel listselectionmodel) {

    super(tablemodel, tablecolumnmodel, listselectionmodel);
    init();
  }

  /**
   * @param numrows int
   * @param numcolumns int
   */
  public Table(int numrows, int numcolumns) {

    super(numrows, numcolumns);
    init();
  }

  /**
   * @param rowdata Vector
   * @param columnnames Vector
   */
  public Table(Vector rowdata, Vector columnnames) {

    super(rowdata, columnnames);
    init();
  }

  /**
   * @param rowdata Object[][]
   * @param columnnames Object[]
   */
  public Table(Object rowdata[][], Object columnnames[]) {

    super(rowdata, columnnames);
    init();
  }

  // protected

  protected void init() {

    prevRow = -2;
    setCellSelectionEnabled(false);

    // Only columns present now get this renderer. getColumnHeaderFont and SumWidth call the header
    // renderer and use a new one when none is set.
    TableHeaderRenderer hr = new TableHeaderRenderer();
    TableColumnModel tcm = getColumnModel();
    for (int i = 0; i < tcm.getColumnCount(); i++) {
      tcm.getColumn(i).setHeaderRenderer(hr);
    }

    if (getModel().getRowCount() > 0) {
      // Starts with row 0 selected when there is data, so getSelectedRow returns 0 rather than -1.
      setRowSelectionInterval(0,0);
    }

    setRowSelectionAllowed(true);
  }

  /**
   * @param e ListSelectionEvent
   */
  public void valueChanged(ListSelectionEvent e) {

    // While the table is disabled, selection changes still reach the selection model, but JTable's
    // handler, which repaints the changed rows, is not run.
    if (isEnabled()) {
      super.valueChanged(e);
    }
  }

  /**
   * @return int
   */
  public int getSelectedRow() {

    int selRow = super.getSelectedRow();
    // The selection can lag behind a model that shrank. E.g. row 5 selected with 3 rows left
    // returns 2, and an empty model gives -1.
    if (selRow >= getModel().getRowCount()) {
      selRow = getModel().getRowCount() - 1;
    }

    return selRow;
  }

  public void clearData() {

    // A ClassCastException from the lookup or the model call is swallowed and the method returns
    // quietly.
    try {
      telvilia.ext.client.TableModel tablemodel =
        telvilia.ext.client.TableModel.GetTableModelOfTable(this);
      tablemodel.clearData();
    }
    catch (ClassCastException e) {
    }
  }

  /**
   * @param newdata Vector
   */
  public void setData(Vector newdata) {

    try {
      telvilia.ext.client.TableModel tablemodel =
        telvilia.ext.client.TableModel.GetTableModelOfTable(this);
      tablemodel.setData(newdata);
    }
    catch (ClassCastException e) {
    }
  }

  /**
   * @param newdata Vector
   * @param panel JPanel
   */
  public void updateData(Vector newdata, JPanel panel) {

    try {
      telvilia.ext.client.TableModel tablemodel =
        telvilia.ext.client.TableModel.GetTableModelOfTable(this);
      tablemodel.updateData(newdata, this, panel);
    }
    catch (ClassCastException e) {
    }
  }

  public void updateData(Vector newdata, JPanel panel, int type) {

    try {
      telvilia.ext.client.TableModel tablemodel =
        telvilia.ext.client.TableModel.GetTableModelOfTable(this);
      tablemodel.updateData(newdata, this, panel, type);
    }
    catch (ClassCastException e) {
    }
  }

  /**
   * @param colindex int
   * @return String
   */
  public String getColumnHeaderString(int colindex) {

    // Returns an empty string when the index is out of range or the header value is null.
    String header = new String();
    try {
      TableColumn column = getColumnModel().getColumn(colindex);
      header = column.getHeaderValue().toString();
    }
    catch (Exception e) {
    }
    return header;
  }

  /**
   * @param colindex int
   * @return Font
   */
  public Font getColumnHeaderFont(int colindex) {

    TableColumn column = getColumnModel().getColumn(colindex);
    javax.swing.table.TableCellRenderer tcr = column.getHeaderRenderer();
    if (tcr == null) {
      tcr = new TableHeaderRenderer();
    }
    // Renders a placeholder header cell only to read the font the renderer applies; with
    // TableHeaderRenderer, that is a bold version of the label font.
    Component c = tcr.getTableCellRendererComponent(this, "columnheader", false, false, 0, colindex);
    return c.getFont();
  }

  /**
   * @param table Table
   * @return int
   */
  public static int SumWidth(Table table) {

    // Cell text is measured with the table font, and header text with the header renderer's font.
    FontMetrics fm = table.getFontMetrics(table.getFont());
    TableColumn column = null;

    telvilia.ext.client.TableModel tablemodel =
      telvilia.ext.client.TableModel.GetTableModelOfTable(table);

    int sumwidth = 0;
    String s = "";
    int nn = tablemodel.getColumnCount();
    int mm = tablemodel.getRowCount();
    int l = 0;
    int max = 0;
    for (int col = 0; col < nn; col++) {

      max = 0;
      for (int row = 0; row < mm; row++) {
        try {

          s = tablemodel.getValueAtAsString(row, table.convertColumnIndexToModel(col));
          l = fm.stringWidth(s);
        }
        catch (Exception e) {
          // A cell that fails to convert or measure counts as width 0.
          l = 0;
        }

        max = Math.max(max, l);
      }
      column = table.getColumnModel().getColumn(col);

      String colheader = (String)column.getHeaderValue();
      javax.swing.table.TableCellRenderer tcr = column.getHeaderRenderer();
      if (tcr == null) {
        tcr = new TableHeaderRenderer();
      }
      Component c = tcr.getTableCellRendererComponent(table, "columnheader", false, false, 0, col);
      Font headerfont = c.getFont();
      FontMetrics headerfm = table.getFontMetrics(headerfont);

      l = headerfm.stringWidth(colheader);

      max = Math.max(max, l);

      // No padding is added. E.g. cells 40 and 55 px wide with a 62 px header give a preferred
      // width of 62.
      column.setPreferredWidth(max + 0);

      // Reads the width back because setPreferredWidth clamps it to the column's minimum and
      // maximum widths.
      sumwidth += column.getPreferredWidth();
    }

    return sumwidth;
  }

  /**
   * Calculates the proper height of a table row.
   */
  public static int CalculateProperRowHeight(JTable table) {

    JLabel label = new JLabel("XXX");

    Dimension d = label.getPreferredSize();
    int x = d.height;

    FontMetrics fm = label.getFontMetrics(label.getFont());
    x = fm.getHeight();

    // Line height of the default label font, plus the vertical intercell spacing above and below.
    // E.g. 16 px with a spacing of 1 gives 18.
    int h = x + table.getIntercellSpacing().height * 2;

    return h;
  }

  public void updateUI() {

    super.updateUI();
    // Recomputed on each look-and-feel change so that rows follow the new font.
    setRowHeight(CalculateProperRowHeight(this));
  }

}
