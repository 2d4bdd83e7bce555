package telvilia.bale.pkcs11.crypto.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The PIN dialog as its main shows it (run under Xvfb). */
public class PasswordDialogTest {

  /** Lets the test keep running when main ends with System.exit. */
  private static final class NoExit extends SecurityManager {
    public void checkPermission(Permission perm) {
    }

    public void checkExit(int status) {
      throw new SecurityException("exit " + status);
    }
  }

  private static <T> T waitFor(Callable<T> find) throws Exception {
    for (int i = 0; i < 200; i++) {
      T found = find.call();
      if (found != null) {
        return found;
      }
      Thread.sleep(50);
    }
    return null;
  }

  private static JOptionPane optionPane(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JOptionPane) {
        return (JOptionPane) child;
      }
      if (child instanceof Container) {
        JOptionPane p = optionPane((Container) child);
        if (p != null) {
          return p;
        }
      }
    }
    return null;
  }

  @Test
  @SuppressWarnings("removal")
  public void mainShowsThePinDialogAndThenTheEnteredPin() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new NoExit());
    Thread main = new Thread(() -> PasswordDialog.main(new String[0]));
    try {
      main.start();
      final PasswordDialog dialog = waitFor(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof PasswordDialog && w.isShowing()) {
            return (PasswordDialog) w;
          }
        }
        return null;
      });
      assertNotNull("the PIN dialog was not shown", dialog);
      assertEquals("Authentication", dialog.getTitle());
      SwingUtilities.invokeAndWait(() -> {
        dialog.pinField.setText("4711");
        dialog.okButton.doClick();
      });

      final JOptionPane shown = waitFor(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing() && !(w instanceof PasswordDialog)) {
            return optionPane(((JDialog) w).getContentPane());
          }
        }
        return null;
      });
      assertNotNull("the entered PIN was not shown", shown);
      assertEquals("4711", shown.getMessage());
      SwingUtilities.invokeAndWait(() -> shown.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
      main.join(10000L);
    } finally {
      System.setSecurityManager(before);
    }
  }
}
