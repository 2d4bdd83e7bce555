/*
 * Combo box renderer that is opaque from construction. In opaque mode it sets only the text and
 * tooltip, turning a null value into an empty string; the colours and font are left as they are.
 * In non-opaque mode it copies the list's selection or normal colours and its font, and puts the
 * tooltip on the list for selected rows.
 */
package telvilia.gui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ComboBoxRendererDefault extends BasicComboBoxRenderer {

public ComboBoxRendererDefault() {
    super();
    super.setOpaque(true);
}


public void setOpaque(boolean isOpaque) {
    super.setOpaque(isOpaque);
}

public Component getListCellRendererComponent(JList list, Object value,
                                              int index, boolean isSelected,
                                              boolean cellHasFocus) {
   // In the non-opaque branch, a null value throws inside the try block before any colour is set,
   // so the text stays empty and the colours stay as they were on the previous call.
   String s = new String();
   if (isOpaque()) {
       try {
           s = (value == null) ? "" : value.toString();
           setText(s);
           setToolTipText(s);
       } catch (Throwable t) {};
       return this;
   }
   else {
       try {
           s = value.toString();
           if (isSelected) {
               setBackground(list.getSelectionBackground());
               setForeground(list.getSelectionForeground());
               // Index -1 is the combo's display area, so the tooltip is set on the list only for
               // rows rendered in the popup.
               if (index != -1) { list.setToolTipText(s); }
           } 
           else {
               setBackground(list.getBackground());
               setForeground(list.getForeground());
           }
       } catch (Exception e) {};
       try {
           setFont(list.getFont());
       } catch (Exception e) {}
       
       setText(s);
       repaint();
       return this;
   }
}

}
