package telvilia.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * The list renderer of the framework: the value's text, which is also shown as tooltip.
 */
public class ListCellRendererDefault extends DefaultListCellRenderer
{
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus)
  {
    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    setToolTipText(value == null ? null : value.toString());
    return c;
  }
}
