package telvilia.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Renders label cells through one shared InputTextArea and grows each row's height to fit its
 * text.
 */
public class TableCellRendererTextArea extends DefaultTableCellRenderer {

  /**
   * One text area is reused for every cell. The component returned is valid only until the next
   * call.
   */
  InputTextArea TextArea;
  AppAssistant Ass;

  /** Last measured height of each rendered cell, by row and then by model column. */
  private final Map<Integer, Map<Integer, Integer>> cellHeights =
    new HashMap<Integer, Map<Integer, Integer>>();

  /**
   * @param rows int
   * @param columns int
   */
  public TableCellRendererTextArea(int rows, int columns) {

    TextArea = new InputTextArea(rows, columns);
    TextArea.customizeToViewOnly();
  }

  /**
   * @param rows int
   * @param columns int
   * @param ass AppAssistant
   */
  public TableCellRendererTextArea(int rows, int columns, AppAssistant ass) {

    TextArea = new InputTextArea(rows, columns);
    TextArea.customizeToViewOnly();
    Ass = ass;
  }

  /**
   * @param table JTable
   * @param value Object
   * @param isSelected boolean
   * @param hasFocus boolean
   * @param row int
   * @param column int
   * @return Component
   */
  public Component getTableCellRendererComponent(
    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

    Component comp = null;

    try {
      comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (GUI_.IsTableCellColorsDefined()) {

        if (isSelected) {
          comp.setForeground(GUI_.COLOR_TableSelFore);
          comp.setBackground(GUI_.COLOR_TableSelBack);
        } else {
          comp.setForeground(GUI_.COLOR_TableUnselFore);
          comp.setBackground(GUI_.COLOR_TableUnselBack);
        }
      }

      if (comp instanceof JLabel) {
        JLabel label = (JLabel) comp;

        // The value must be a String. Other types throw ClassCastException, and the catch below
        // shows the exception text.
        TextArea.setText((String)value);
        JTextComponent editor = (JTextComponent)TextArea.getRealComponent();
        JComponent component = TextArea;
        component.getPreferredSize();
        TableColumnModel columnModel = table.getColumnModel();
        int colWidth = columnModel.getColumn(column).getWidth();
        int colMargin = columnModel.getColumnMargin();
        int usableColumnWidth = colWidth - colMargin;
        component.setMinimumSize(new Dimension(usableColumnWidth, table.getRowHeight()));
        // Width is fixed before reading the preferred height, so the height is measured at the
        // usable column width. For example, a 120 px column with a 1 px margin gives 119.
        component.setSize(usableColumnWidth, 16);

        // Rows never shrink below the table's default row height.
        int desiredHeight = Math.max(component.getPreferredSize().height, table.getRowHeight());
        desiredHeight = Math.max(desiredHeight, component.getPreferredSize().height);
        // Colors already chosen for the label are carried over to the area that is actually
        // painted.
        editor.setForeground(label.getForeground());
        editor.setBackground(label.getBackground());

        // Height is set only on change, because setRowHeight resizes and repaints the table. That
        // triggers rendering again.
        // The row takes the tallest height needed by any of its cells rendered here.
        Map<Integer, Integer> rowHeights = cellHeights.get(row);
        if (rowHeights == null) {
          rowHeights = new HashMap<Integer, Integer>();
          cellHeights.put(row, rowHeights);
        }
        rowHeights.put(table.convertColumnIndexToModel(column), desiredHeight);
        int rowHeight = Collections.max(rowHeights.values());
        if (table.getRowHeight(row) != rowHeight) {
          table.setRowHeight(row, rowHeight);
        }

        TableColumnModel tcm = table.getColumnModel();
        Object header = tcm.getColumn(column).getHeaderValue();

        try {
          // With the two-argument constructor Ass is null. Failures here are ignored.
          TextArea.activateFullScreenEditing(Ass, "" + header);
        } catch (Exception e) {
        }

        StringBuffer tooltip = new StringBuffer();
        if (label.getText().length() > 100) {
          tooltip.append(UTIL_.Substr(label.getText(), 1, 100) + "...");
        } else {
          tooltip.append(label.getText());
        }

        TextArea.setToolTipText(tooltip.toString());
        // The text area is returned in place of the label.
        comp = TextArea;
      }
    } catch (Exception e) {
      comp = new JLabel(e.toString());
    }
    return comp;
  }

  public void updateUI() {

    super.updateUI();
  }
}
