package telvilia.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Fills and handles a tree of DefaultTreeModel.
 */
public class TreeHelper
{
  protected JTree Tree;

  public TreeHelper(JTree tree)
  {
    Tree = tree;
  }

  /**
   * Adds a node for each element of nodedata under the root, with the ID of the same index of
   * nodeids. An element is either what the node shows, or a Vector of what the nodes on its path
   * show (from the top); nodes on the path that are missing are made (without ID).
   */
  public void setData(Vector nodedata, Vector nodeids)
  {
    DefaultMutableTreeNode root = getRootNodeOfTree(Tree);
    int n = nodedata.size();
    for (int i = 0; i < n; i++)
    {
      Object data = nodedata.elementAt(i);
      Object id = (nodeids != null && i < nodeids.size()) ? nodeids.elementAt(i) : null;
      Vector path;
      if (data instanceof Vector) path = (Vector) data;
      else
      {
        path = new Vector();
        path.addElement(data);
      }
      DefaultMutableTreeNode parent = root;
      for (int j = 0; j < path.size() - 1; j++)
      {
        parent = childFor(parent, path.elementAt(j));
      }
      parent.add(new TreeNodeWithID(path.elementAt(path.size() - 1), id));
    }
    ((DefaultTreeModel) Tree.getModel()).nodeStructureChanged(root);
  }

  /** The child of parent that shows the object, made if missing */
  protected DefaultMutableTreeNode childFor(DefaultMutableTreeNode parent, Object shown)
  {
    for (Enumeration e = parent.children(); e.hasMoreElements();)
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
      Object uo = child.getUserObject();
      if (uo == null ? shown == null : uo.equals(shown)) return child;
    }
    DefaultMutableTreeNode child = new DefaultMutableTreeNode(shown);
    parent.add(child);
    return child;
  }

  public static DefaultMutableTreeNode getRootNodeOfTree(JTree tree)
  {
    return (DefaultMutableTreeNode) tree.getModel().getRoot();
  }

  public static void removeAllChildrenNode(JTree tree, DefaultMutableTreeNode node)
  {
    node.removeAllChildren();
    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
  }

  public static void refreshTree(JTree tree)
  {
    ((DefaultTreeModel) tree.getModel()).reload();
  }

  /** Expands every node of the tree. */
  public static void expandTree(JTree tree)
  {
    for (int row = 0; row < tree.getRowCount(); row++)
    {
      tree.expandRow(row);
    }
  }
}
