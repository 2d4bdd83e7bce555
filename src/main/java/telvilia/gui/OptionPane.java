package telvilia.gui;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The framework's message dialogs: a JOptionPane whose dialog can be resized (long messages).
 */
public class OptionPane extends JOptionPane
{
  public OptionPane(Object message, int messagetype)
  {
    super(message, messagetype);
  }

  /** Shows a modal message dialog over the parent and returns when it is closed. */
  public static void showMessageDialog(Component parent, Object message, String title, int messagetype)
  {
    OptionPane pane = new OptionPane(message, messagetype);
    JDialog dialog = pane.createDialog(parent, title);
    dialog.setResizable(true);
    dialog.setVisible(true);
    dialog.dispose();
  }
}
