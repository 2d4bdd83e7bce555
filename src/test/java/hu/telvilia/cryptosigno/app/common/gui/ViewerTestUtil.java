package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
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

  /**
   * Runs the job while the dialogs it opens are read and closed, then waits until done() holds
   * (or ten seconds passed) and a little more for late dialogs; the texts the dialogs held are
   * added to messages (made synchronized by the caller if done() reads it).
   */
  static void closingDialogs(Runnable job, java.util.concurrent.Callable done, final List messages) throws Exception
  {
    final List texts = messages;
    final boolean[] stop = new boolean[1];
    Thread closer = new Thread() { public void run() {
      while (!stop[0]) {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
          final Window w = ws[i];
          if (w instanceof Dialog && w.isShowing()) {
            try {
              SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                texts.addAll(XMLSigVerifierPanelTest.textsIn(w));
                w.setVisible(false);
              } });
            } catch (Exception e) { }
          }
        }
      }
    } };
    closer.start();
    try {
      job.run();
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !Boolean.TRUE.equals(done.call()); )
        Thread.sleep(100);
      flush();
      Thread.sleep(300);
    }
    finally {
      stop[0] = true;
      closer.join();
    }
  }
}
