/*
 * Renders table cells as labels with optional global colours, right-aligned formatted numbers and
 * a tooltip holding the cell text. Any exception while rendering yields a JLabel showing the
 * exception text in place of the cell.
 */
package telvilia.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import telvilia.util.UTIL_;

public class TableCellRenderer extends DefaultTableCellRenderer {

  /**
   * java.lang.Number, loaded by loadClass on first use and then cached.
   */
  static Class numberClass;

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

        Class c = table.getModel().getColumnClass(column);
        // Matches column classes whose direct superclass is Number, such as Integer or Double. A
        // class that derives from Number through another class goes to the left-aligned branch.
        if (c.getSuperclass() == (numberClass == null ?
            (numberClass = loadClass("java.lang.Number")) : numberClass)) {

          if (value != null)
            label.setText(GUI_.DecimalFormatter.format(value));
          label.setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
          label.setHorizontalAlignment(SwingConstants.LEFT);
        }

        StringBuffer tooltip = new StringBuffer();
        // Text longer than 100 characters is cut for the tooltip and ends with "...".
        if (label.getText().length() > 100) {
          tooltip.append(UTIL_.Substr(label.getText(), 1, 100) + "...");
        } else {
          tooltip.append(label.getText());
        }

        // In development mode, the tooltip also shows the value's class name, or (null).
        if (UTIL_.IsUnderDevelop()) {

          if (value != null) {
            tooltip.append(" (");
            tooltip.append(value.getClass().getName());
            tooltip.append(")");
          } else {
            tooltip.append(" (null)");
          }
        }

        label.setToolTipText(tooltip.toString());
      }
    } catch (Exception e) {
      comp = new JLabel(e.toString());
    }
    return comp;
  }

  public void updateUI() {

    super.updateUI();
  }

  static Class loadClass(String className) {

    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, so callers need no try block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
