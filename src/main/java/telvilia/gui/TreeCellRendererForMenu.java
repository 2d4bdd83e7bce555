/*
 * Renders menu-tree cells through the extended default renderer, then sets the font: bold and two
 * points larger for leaves, plain for other nodes. The base font and two colours are shared static
 * state, derived from a fresh JLabel when the class loads and again on every updateUI call.
 */
package telvilia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import telvilia.util.UTIL_;

public class TreeCellRendererForMenu extends TreeCellRendererDefault
{
  private static Color abgcolor;
  private static Color afgcolor;
  private static Font afont;
  
  static {
   forUpdateUI();
  }
  
  
  public TreeCellRendererForMenu(TreeForMenu tree) {
    super(tree);
  }
  
  public Component getTreeCellRendererComponent( JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
     // The value must be a DefaultMutableTreeNode; the superclass casts it the same way in
     // extended mode.
     DefaultMutableTreeNode n = (DefaultMutableTreeNode) value;
     n.getUserObject();
     
     Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
     
     // Leaves are shown bold and larger
     JLabel jl = (JLabel) c;
     if (leaf) {
       // For a 12-point label font, leaves get a bold 14-point font of the same family.
       jl.setFont(new Font(afont.getName(), Font.BOLD, afont.getSize() + 2));
     } else {
      jl.setFont(afont);
     }
     
     return c;
  }
  
  @Override
  public void updateUI() {
   // Runs before the superclass update so the shared font and colours are re-derived under the
   // look and feel now installed.
   forUpdateUI();
   super.updateUI();
  }
  
  private static void forUpdateUI() {
   JLabel alabel = new JLabel();
   abgcolor = alabel.getForeground();
   afgcolor = alabel.getBackground();
   // The two colours are pushed two steps further apart, each in the direction away from the
   // other, so their contrast grows.
   boolean bgisdarker = ( UTIL_.GetBrightness(abgcolor) < UTIL_.GetBrightness(afgcolor) );
   if (bgisdarker) {
    afgcolor = afgcolor.brighter().brighter();
    abgcolor = abgcolor.darker().darker();
   } else {
    afgcolor = afgcolor.darker().darker();
    abgcolor = abgcolor.brighter().brighter();
   }

   // Only the family and size of the default label font are kept; the style is reset to plain.
   afont = new Font(alabel.getFont().getName(), Font.PLAIN, alabel.getFont().getSize());
  }
  
}
