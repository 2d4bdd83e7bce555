package telvilia.gui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that carries, beside what it shows, the ID of the object it stands for.
 */
public class TreeNodeWithID extends DefaultMutableTreeNode
{
  /** The ID of the object (a Number, a String, ...) */
  public Object ID;

  public TreeNodeWithID(Object userobject, Object id)
  {
    super(userobject);
    ID = id;
  }

  /** True if the node's ID equals the given one (numbers compared by value). */
  public boolean equalsID(Object id)
  {
    if (ID == null || id == null) return ID == id;
    if (ID instanceof Number && id instanceof Number)
    {
      return ((Number) ID).doubleValue() == ((Number) id).doubleValue();
    }
    return ID.equals(id) || ID.toString().equals(id.toString());
  }
}
