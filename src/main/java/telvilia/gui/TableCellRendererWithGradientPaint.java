/*
 * Renders cells by copying the text and colours of the standard label rendering into one shared
 * JTextField, which is returned for every cell. Number columns get formatted text, and tooltips
 * follow the same rules as TableCellRenderer. A rendering exception yields a JLabel with the
 * exception text.
 */
package telvilia.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import telvilia.util.UTIL_;

public class TableCellRendererWithGradientPaint extends DefaultTableCellRenderer {

  JTextField GradientLabel;

  public TableCellRendererWithGradientPaint() {

    super();
    GradientLabel = new JTextField();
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

      // A result that is not a label is returned with only the colours applied.
      if (!(comp instanceof JLabel)) {
        return comp;
      }

      JLabel origlabel = (JLabel) comp;

      // The shared field is returned for every cell, so each call resets its text, colours and
      // tooltip.
      GradientLabel.setText(origlabel.getText());
      GradientLabel.setForeground(origlabel.getForeground());
      GradientLabel.setBackground(origlabel.getBackground());

      Class c = table.getModel().getColumnClass(column);
      // Only classes whose direct superclass is Number are formatted. Unlike TableCellRenderer,
      // alignment is left unchanged.
      if (c.getSuperclass() == (numberClass == null ?
          (numberClass = loadClass("java.lang.Number")) : numberClass)) {

        if (value != null)
          GradientLabel.setText(GUI_.DecimalFormatter.format(value));
      }

      StringBuffer tooltip = new StringBuffer();
      if (GradientLabel.getText().length() > 100) {
        tooltip.append(UTIL_.Substr(GradientLabel.getText(), 1, 100) + "...");
      } else {
        tooltip.append(GradientLabel.getText());
      }

      if (UTIL_.IsUnderDevelop()) {

        if (value != null) {
          tooltip.append(" (");
          tooltip.append(value.getClass().getName());
          tooltip.append(")");
        } else {
          tooltip.append(" (null)");
        }
      }

      GradientLabel.setToolTipText(tooltip.toString());
      comp = GradientLabel;
    } catch (Exception e) {
      comp = new JLabel(e.toString());
    }
    return comp;
  }

  public void updateUI() {

    // The superclass constructor calls updateUI before GradientLabel is assigned, so the field is
    // null on that first call.
    if (GradientLabel != null)
      GradientLabel.updateUI();
    super.updateUI();
  }

  static Class numberClass;

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no checked handling.
   */
  static Class loadClass(String className) {

    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
