package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/** Reads what a viewer panel holds: the texts of its labels and of its tree nodes. */
final class ViewerTestUtil
{
  /** The texts of all labels inside the container, in component order. */
  static List labelTexts(Container c)
  {
    List out = new ArrayList();
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++)
    {
      if (cs[i] instanceof JLabel) out.add(((JLabel) cs[i]).getText());
      if (cs[i] instanceof Container) out.addAll(labelTexts((Container) cs[i]));
    }
    return out;
  }

  /** The user objects of the tree, depth first: label texts for labels, the objects otherwise. */
  static List nodeTexts(DefaultMutableTreeNode root)
  {
    List out = new ArrayList();
    for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); )
    {
      Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
      out.add(o instanceof JLabel ? ((JLabel) o).getText() : o);
    }
    return out;
  }

  static boolean anyContains(List texts, String part)
  {
    for (int i = 0; i < texts.size(); i++)
      if (("" + texts.get(i)).contains(part)) return true;
    return false;
  }

  /** Waits until the event queue has run what was queued before. */
  static void flush() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
  }
}
