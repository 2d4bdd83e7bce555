package telvilia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The widgets of the cards and dialogs, shown on a frame (run under Xvfb). */
public class WidgetsOnFrameTest
{
  @Test
  public void buttonPanelInputFieldAndHeaderOnAFrame() throws Exception
  {
    final JFrame[] frame = new JFrame[1];
    final InputField[] field = new InputField[1];
    final ButtonPanel[] buttons = new ButtonPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      frame[0] = new JFrame("widgets");
      HeaderPanel header = new HeaderPanel();
      header.setText("Be\u00e1ll\u00edt\u00e1sok");
      InputTextField text = new InputTextField("", 20);
      field[0] = text;
      buttons[0] = new ButtonPanel();
      buttons[0].add(new Button("OK"));
      buttons[0].add(new Button("M\u00e9gse"));
      frame[0].getContentPane().add(header, BorderLayout.NORTH);
      frame[0].getContentPane().add(text, BorderLayout.CENTER);
      frame[0].getContentPane().add(buttons[0], BorderLayout.SOUTH);
      frame[0].pack();
      frame[0].setVisible(true);
      field[0].setTheText("  kiss anna ");
      BufferedImage img = new BufferedImage(frame[0].getWidth(), frame[0].getHeight(), BufferedImage.TYPE_INT_ARGB);
      frame[0].getContentPane().paint(img.getGraphics());
    } });
    assertEquals("kiss anna", field[0].getTheText());
    assertTrue(buttons[0].getLayout() instanceof FlowLayout);
    assertEquals(2, buttons[0].getComponentCount());
    assertTrue(buttons[0].getComponent(0).isShowing());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame[0].dispose(); } });
  }

  @Test
  public void optionPaneShowsTheMessageUntilClosed() throws Exception
  {
    final boolean[] returned = new boolean[1];
    SwingUtilities.invokeLater(new Runnable() { public void run() {
      OptionPane.showMessageDialog(null, "A tan\u00fas\u00edtv\u00e1ny lej\u00e1rt.", "Hiba", JOptionPane.ERROR_MESSAGE);
      returned[0] = true;
    } });
    JDialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++)
    {
      Thread.sleep(50);
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++)
      {
        if (windows[j] instanceof JDialog && windows[j].isShowing() && "Hiba".equals(((JDialog) windows[j]).getTitle()))
          dialog = (JDialog) windows[j];
      }
    }
    assertNotNull("the dialog is shown", dialog);
    assertTrue(dialog.isModal());
    assertTrue(dialog.isResizable());
    assertTrue(containsText(dialog.getContentPane(), "A tan\u00fas\u00edtv\u00e1ny lej\u00e1rt."));
    final JDialog d = dialog;
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { d.setVisible(false); } });
    for (int i = 0; i < 100 && !returned[0]; i++) Thread.sleep(20);
    assertTrue("showMessageDialog returns when the dialog closes", returned[0]);
  }

  @Test
  public void calendarPopupPutsTheChosenDayIntoTheDateField() throws Exception
  {
    final JFrame[] frame = new JFrame[1];
    final InputDateField[] field = new InputDateField[1];
    final java.util.Calendar c = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 10);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      frame[0] = new JFrame("date");
      field[0] = new InputDateField(c.getTime());
      frame[0].getContentPane().add(field[0]);
      frame[0].pack();
      frame[0].setVisible(true);
      field[0].displayPopup();
    } });
    assertTrue(field[0].Calenda.isShown());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { field[0].Calenda.choose(25); } });
    java.util.Calendar got = new java.util.GregorianCalendar();
    got.setTime(field[0].getDate());
    assertEquals(25, got.get(java.util.Calendar.DAY_OF_MONTH));
    assertEquals(java.util.Calendar.MARCH, got.get(java.util.Calendar.MONTH));
    assertTrue("choosing closes the popup", !field[0].Calenda.isShown());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame[0].dispose(); } });
  }

  @Test
  public void dateFieldKeepsTheDayOfATimestampAndADigitTypedAfterASeparator() throws Exception
  {
    final InputDateField[] field = new InputDateField[1];
    final String[] typed = new String[2];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      field[0] = new InputDateField();
      field[0].setDate(java.sql.Timestamp.valueOf("2026-03-10 23:59:59.600"));
      String text = field[0].getText();
      int offs = 1;
      while (field[0].isMaskPos(offs) || !field[0].isMaskPos(offs - 1)) offs++;
      typed[0] = text.substring(0, offs + 1);
      field[0].setCaretPosition(offs);
      field[0].replaceSelection(text.substring(offs, offs + 1));
      typed[1] = field[0].getText();
    } });
    java.util.Calendar got = new java.util.GregorianCalendar();
    got.setTime(field[0].getDate());
    assertEquals(10, got.get(java.util.Calendar.DAY_OF_MONTH));
    assertTrue(typed[1], typed[1].startsWith(typed[0]));
  }

  @Test
  public void numericFieldRefusesASecondDecimalSeparatorAndAStrayLetter() throws Exception
  {
    final String number = "12" + GUI_.DECIMAL_SEPARATOR + "5";
    final String[] got = new String[2];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      InputTextField field = new InputTextField("", 10, "numeric");
      field.setText(number);
      try {
        field.getDocument().insertString(1, "" + GUI_.DECIMAL_SEPARATOR, null);
        got[0] = field.getText();
        field.getDocument().insertString(3, "x", null);
        got[1] = field.getText();
      } catch (javax.swing.text.BadLocationException e) {
        throw new IllegalStateException(e);
      }
    } });
    assertEquals(number, got[0]);
    assertEquals(number, got[1]);
  }

  @Test
  public void maskedFieldTellsItsListenersOfEachChangeOnce() throws Exception
  {
    final int[] inserts = new int[2];
    final int[] removes = new int[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      InputTextField field = new InputTextField("", 5, true, "Code", "99999");
      field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
        public void insertUpdate(javax.swing.event.DocumentEvent e) { inserts[0]++; }
        public void removeUpdate(javax.swing.event.DocumentEvent e) { removes[0]++; }
        public void changedUpdate(javax.swing.event.DocumentEvent e) {}
      });
      try {
        field.getDocument().insertString(0, "7", null);
        inserts[1] = inserts[0];
        field.getDocument().insertString(1, "x", null); // refused by the mask
        field.getDocument().remove(0, 1);
      } catch (javax.swing.text.BadLocationException e) {
        throw new IllegalStateException(e);
      }
    } });
    assertEquals("a typed digit", 1, inserts[1]);
    assertEquals("and a refused letter", 1, inserts[0]);
    assertEquals("a deleted digit", 1, removes[0]);
  }

  @Test
  public void popupsHideAfterTheFieldTurnsReadOnly() throws Exception
  {
    final JFrame[] frame = new JFrame[1];
    final InputPasswordFieldOnPanel[] password = new InputPasswordFieldOnPanel[1];
    final InputDateField[] date = new InputDateField[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      frame[0] = new JFrame("popups");
      password[0] = new InputPasswordFieldOnPanel();
      date[0] = new InputDateField(new java.util.Date());
      frame[0].getContentPane().add(password[0], BorderLayout.NORTH);
      frame[0].getContentPane().add(date[0], BorderLayout.SOUTH);
      frame[0].pack();
      frame[0].setVisible(true);
      password[0].showPopup();
      date[0].displayPopup();
    } });
    assertTrue(password[0].PasswordPopup.isShown());
    assertTrue(date[0].Calenda.isShown());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      password[0].setEditableState(false);
      date[0].setEditable(false);
      password[0].hidePopup();
      date[0].hidePopup();
    } });
    assertTrue(!password[0].PasswordPopup.isShown());
    assertTrue(!date[0].Calenda.isShown());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame[0].dispose(); } });
  }

  @Test
  public void translatorDialogStaysOpenWhenItsWindowIsClosed() throws Exception
  {
    hu.telvilia.cryptosigno.app.common.gui.ViewerTestApp app = new hu.telvilia.cryptosigno.app.common.gui.ViewerTestApp();
    app.show(new JLabel("translator"));
    final DialogLingualTranslatorHelper[] dialog = new DialogLingualTranslatorHelper[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      dialog[0] = new DialogLingualTranslatorHelper("telvilia.ext.testmessages", app, new java.util.Locale[] { java.util.Locale.ENGLISH });
    } });
    final String[] got = new String[1];
    Thread t = new Thread(new Runnable() { public void run() { got[0] = dialog[0].notFound("Nincs ilyen", java.util.Locale.ENGLISH); } });
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100 && !dialog[0].isShowing(); i++) Thread.sleep(50);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      dialog[0].dispatchEvent(new java.awt.event.WindowEvent(dialog[0], java.awt.event.WindowEvent.WINDOW_CLOSING));
    } });
    assertTrue("the dialog waiting for the translation stays open", dialog[0].isShowing());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      dialog[0].TextFields[0].setText("No such");
      dialog[0].NextButton.doClick();
    } });
    t.join(5000);
    assertEquals("No such", got[0]);
    app.dispose();
  }

  @Test
  public void aFileChooserListensOnceForTheHiddenFilesSetting() throws Exception
  {
    java.lang.reflect.Field f = FileChooser.class.getDeclaredField("PROPERTY_CHANGE_SUPPORT");
    f.setAccessible(true);
    JLabel shared = (JLabel) f.get(null);
    int before = shared.getPropertyChangeListeners().length;
    FileChooser chooser = new FileChooser();
    assertEquals(before + 1, shared.getPropertyChangeListeners().length);
    FileChooser.SetShowHiddenFiles(true);
    assertTrue(!chooser.isFileHidingEnabled());
    FileChooser.SetShowHiddenFiles(false);
  }

  static boolean containsText(Container c, String text)
  {
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++)
    {
      if (cs[i] instanceof JLabel && text.equals(((JLabel) cs[i]).getText())) return true;
      if (cs[i] instanceof Container && containsText((Container) cs[i], text)) return true;
    }
    return false;
  }
}
