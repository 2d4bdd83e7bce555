package telvilia.ext.client;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import telvilia.gui.InputTextArea;
import telvilia.gui.LinePanel;
import telvilia.gui.RowPanel;
import telvilia.gui.RowPanelWithNoBorder;
import telvilia.gui.Table;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;

/**
 * Swing calls made safe from any thread: each runs on the event dispatch thread (at once when
 * called there, else through invokeAndWait) and returns when done.
 */
public class SwingHelper
{
  private SwingHelper() {}

  /** Runs r on the event dispatch thread and waits for it. What r throws is thrown here
   * (a checked one wrapped in a RuntimeException). */
  public static void RunOnEventDispatchThread(Runnable r)
  {
    if (EventQueue.isDispatchThread())
    {
      r.run();
      return;
    }
    try
    {
      EventQueue.invokeAndWait(r);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new RuntimeException(t);
    }
  }

  /** A result computed on the event dispatch thread */
  private static abstract class Call implements Runnable
  {
    Object Result;
    public void run() { Result = call(); }
    abstract Object call();
    Object get() { RunOnEventDispatchThread(this); return Result; }
  }

  // -- factories

  public static JScrollPane CreateJScrollPane(final Component comp)
  {
    return (JScrollPane) new Call() { Object call() { return new JScrollPane(comp); } }.get();
  }

  public static JTextArea CreateJTextArea(final String text)
  {
    return (JTextArea) new Call() { Object call() {
      JTextArea ta = new JTextArea(text);
      ta.setLineWrap(true);
      ta.setWrapStyleWord(true);
      ta.setEditable(false);
      return ta;
    } }.get();
  }

  public static LinePanel CreateLinePanel(final int horizgap)
  {
    return (LinePanel) new Call() { Object call() { return new LinePanel(horizgap); } }.get();
  }

  public static RowPanel CreateRowPanel(final int hgap, final int vgap, final int topmargin, final int leftmargin)
  {
    return (RowPanel) new Call() { Object call() { return new RowPanel(hgap, vgap, topmargin, leftmargin); } }.get();
  }

  public static RowPanel CreateRowPanelWithNoBorder(final int hgap, final int vgap, final int topmargin, final int leftmargin)
  {
    return (RowPanel) new Call() { Object call() { return new RowPanelWithNoBorder(hgap, vgap, topmargin, leftmargin); } }.get();
  }

  public static RowPanel CreateRowPanelWithNoBorder(final int hgap, final int vgap, final int topmargin, final int leftmargin, final boolean linedborder)
  {
    return (RowPanel) new Call() { Object call() { return new RowPanelWithNoBorder(hgap, vgap, topmargin, leftmargin, linedborder); } }.get();
  }

  public static Table CreateTable(final TableSorter sorter)
  {
    return (Table) new Call() { Object call() { return new Table(sorter); } }.get();
  }

  public static Table2 CreateTable2(final String[] columnnames, final int[] columnwidthspercent, final App app)
  {
    return (Table2) new Call() { Object call() { return new Table2(columnnames, columnwidthspercent, app); } }.get();
  }

  public static TableCellRenderer CreateTableCellRenderer()
  {
    return (TableCellRenderer) new Call() { Object call() { return new TableCellRenderer(); } }.get();
  }

  public static Font DeriveBoldFont(Font font)
  {
    return font.deriveFont(Font.BOLD);
  }

  // -- setters

  public static void SetVisible(final Component comp, final boolean visible)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { comp.setVisible(visible); } });
  }

  public static void SetEnabled(final JComponent comp, final boolean enabled)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { comp.setEnabled(enabled); } });
  }

  public static void SetSelected(final AbstractButton button, final boolean selected)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { button.setSelected(selected); } });
  }

  public static void SetSelectedItem(final JComboBox combo, final Object item)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { combo.setSelectedItem(item); } });
  }

  public static void SetEditable(final JTextComponent text, final boolean editable)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { text.setEditable(editable); } });
  }

  public static void SetCaretPosition(final JTextComponent text, final int pos)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { text.setCaretPosition(pos); } });
  }

  public static void SetText(final JTextComponent text, final String s)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { text.setText(s); } });
  }

  public static void SetText(final InputTextArea area, final String s)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { area.setText(s); } });
  }

  public static void SetText(InputTextArea area, StringBuffer sb)
  {
    SetText(area, sb.toString());
  }

  /** Sets the text and puts the caret after its end, so that the end is in view. */
  public static void SetTextAndCaretToEnd(final InputTextArea area, final String s)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() {
      area.setText(s);
      area.setCaretPosition(s == null ? 0 : s.length());
    } });
  }

  public static void SetTextAndCaretToEnd(InputTextArea area, StringBuffer sb)
  {
    SetTextAndCaretToEnd(area, sb.toString());
  }

  // -- tabs

  public static void AddTab(final JTabbedPane tabs, final String title, final Component comp)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { tabs.addTab(title, comp); } });
  }

  public static void RemoveTabAt(final JTabbedPane tabs, final int index)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { tabs.removeTabAt(index); } });
  }

  public static void SetSelectedTabIndex(final JTabbedPane tabs, final int index)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { tabs.setSelectedIndex(index); } });
  }

  public static void SetTabIconAt(final JTabbedPane tabs, final int index, final Icon icon)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { tabs.setIconAt(index, icon); } });
  }

  // -- tables

  /** Hands the rows to the table (sized by the type) and lays out the panel holding it. */
  public static void UpdateTableData(final Table2 table, final Vector rows, final JPanel panel, final int type)
  {
    RunOnEventDispatchThread(new Runnable() { public void run() { table.updateData(rows, panel, type); } });
  }
}
