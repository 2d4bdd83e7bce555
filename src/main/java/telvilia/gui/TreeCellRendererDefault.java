package telvilia.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Default cell renderer used for TELVILIA trees.
 * This implements all common functionality and behavior of all trees created, until there is
 * no main reason to derive a special class (eye-candy tricks, different labels per cell, and so on.).
 * <P>
 * One of its main roles is to allow tooltip text. It looks for JLabels as user-objects in the
 * tree-cells; if found, it assigns the JLabel's text as tooltip.
 */
public class TreeCellRendererDefault extends DefaultTreeCellRenderer {

  /** The tree to be associated with. */
  protected TreeDefault Tree;
  
  /**
   * True only when built with a tree; false returns DefaultTreeCellRenderer's output unchanged.
   */
  protected boolean ExtendedMode;
  
  /** Creates the Tree-Renderer in 'simplified' mode. */
  public TreeCellRendererDefault() {
    ExtendedMode = false;
  }
  
  /** Creates the Tree-Renderer in extended mode. */
  public TreeCellRendererDefault(TreeDefault tree) {
    Tree = tree;
    ExtendedMode = true;
  }

  /**
   * In extended mode, value must be a DefaultMutableTreeNode, otherwise the cast throws. The
   * component from super is this renderer, a JLabel.
   */
  public Component getTreeCellRendererComponent( JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
     Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
     if (!ExtendedMode) return(c);
     
     DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
     Object userobject = node.getUserObject();
     
     JLabel label = (JLabel) c;
     String tooltip = null;
     
     // Default tooltip is simply the node text (not for the root)
     if (node.getLevel() > 0) {
      // The root (level 0) gets no tooltip unless its user object is a JLabel; null leaves the
      // cell without one.
      tooltip =  node.toString();
     }
     
     // If user-object found
     if (userobject != null) {
      // A JLabel user object overrides the text and tooltip. A null icon keeps the leaf, open or
      // closed icon chosen by super.
      if (userobject instanceof JLabel) {
      JLabel uolabel = (JLabel) userobject;
      String text = uolabel.getText();
      tooltip = uolabel.getText();
      Icon icon = uolabel.getIcon();
      
      label.setText(text);
      if (icon != null) {
       try {
       label.setIcon(icon);
       } catch (Exception e) {}
      }
     }
    }

    //
    // Numeric values and IDs are shown formatted
    //
    if (value != null) {
     if (value instanceof Number) {
      String text = GUI_.DecimalFormatter.format( value );
      label.setText(text);
     }
     else {
      // Check if Label-Text is the same as ID, if yes, maybe formatting is needed
      if (value instanceof TreeNodeWithID) {
       TreeNodeWithID nod = (TreeNodeWithID) value;
       // Only reformat while the label still shows the raw ID text, so a JLabel override or custom
       // text is left alone.
       if (nod.ID.toString().equals(label.getText()))
       if (nod.ID instanceof Number) {
        String text = GUI_.DecimalFormatter.format( nod.ID );
        label.setText(text);
       }
      }
     }
    }
     
    // Assign ToolTip to tree Cell
    label.setToolTipText(tooltip);
    
    return(label);
  }

  
  public void updateUI() {
    super.updateUI();
  }

}
