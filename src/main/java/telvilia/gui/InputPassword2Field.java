/*
 * Combines two password inputs, an entry and its confirmation, into one panel that acts as a
 * single input field. Its content counts as valid only when both inputs hold the same plain text.
 * Writes such as setText, setTheText, colours, enabling and editable state go to both fields.
 * Reads such as getText, selection and focus state come from the first field alone. The
 * confirmation field sits beside a translated label in an inner row, and that row follows the
 * first field in an outer row.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.client.App;

/**
 * Egy komponens két bevitelre amik megegyezése szükséges a bevitel érvényesüléséhez.
 *
 */

public class InputPassword2Field extends JPanel implements InputField, ComponentOnPanel {

  /**
   * First field: every value read back from this component comes from it, and requestFocus and
   * getRealComponent point to it.
   */
  protected InputPasswordField PasswordField1;
  /**
   * Confirmation field, read only by isValidContent and getPasswordField2; focus leaves the
   * component from here in transferFocus.
   */
  protected InputPasswordField PasswordField2;
  protected String Name;
  /**
   * Supplies the assistant that translates the label and the tooltip suffix, so it must be
   * non-null when the constructor builds the layout.
   */
  protected App App;
  
  /**
   * InputPassword2Field konstruktor 20 karakteres bemenettel.
   */
  public InputPassword2Field(App app) {
    // Defaults to 20 columns, passed on as both col and visiblecol.
    this(app, 20);
  }

  /**
   * InputPassword2Field konstruktor n karakteres látható/bevihető bemenettel.
   */
  public InputPassword2Field(App app, int col) {
    this(app, col, col);
  }
    
  /**
   * InputPassword2Field konstruktor n karakteres látható, de m karater
   * bevihető bemenettel.
   */
  public InputPassword2Field(App app, int col, int visiblecol) {
    super(new BorderLayout());
    // Both fields get identical column settings, so they show the same width.
    PasswordField1 = new InputPasswordField(col, visiblecol);
    PasswordField2 = new InputPasswordField(col, visiblecol);
    App = app;
    // The label and the confirmation field share an inner row, which is then added to the outer
    // row after the first field.
    JPanel linepanel2 = new LinePanel(5);		
    linepanel2.add(new JLabel(App.getAssistant().translateIt("Megerősítés:")));
    linepanel2.add(PasswordField2);
    JPanel linepanel1 = new LinePanel(20);		
    linepanel1.add(PasswordField1);
    linepanel1.add(linepanel2);
    add(linepanel1, BorderLayout.CENTER);    		
  }

  public void requestFocus() {
    PasswordField1.requestFocus();
  }

  public void setEnabled(boolean cond) {
    PasswordField1.setEnabled(cond);
    PasswordField2.setEnabled(cond);
  }
  
  /**
   * Falls back to true when the first field cannot be asked, for instance while it is still null.
   */
  public boolean isEnabled() {
    boolean enabled = true;
    try { enabled = PasswordField1.isEnabled(); } catch (Throwable t) { } 
    return enabled;
  }

  /**
   * These overrides also run for the panel itself, which JPanel's constructor can trigger before
   * the fields are assigned; the empty catch swallows the exception that then arises.
   */
  public void setForeground(Color c) {
    try {
      PasswordField1.setForeground(c);
      PasswordField2.setForeground(c);
    } catch (Exception e) {
    }
  }
  
  public void setBackground(Color c) {
    try {
      PasswordField1.setBackground(c);
      PasswordField2.setBackground(c);
    } catch (Exception e) {
    }
  }

  /**
   * Keeps the name in this class's own field instead of passing it to Component, so getName
   * returns exactly what was set here, and null until then.
   */
  public void setName(String name) {
    Name = name;
  }

  public String getName() {
    return Name;
  }

  public String getText() {
    return PasswordField1.getText();
  }
  
  public void setText(String text) {
    PasswordField1.setText(text);
    PasswordField2.setText(text);
  }
 
  public String getTheText() {
    return PasswordField1.getTheText();
  }
  
  public void setTheText(String text) {
    PasswordField1.setTheText(text);
    PasswordField2.setTheText(text);
  }
  
  public String getSelectedText() {
    return PasswordField1.getSelectedText();
  }

  public int getSelectionEnd() {
    return PasswordField1.getSelectionEnd();
  }

  public int getSelectionStart() {
    return PasswordField1.getSelectionStart();
  }

  public void select(int selstart, int selend) {
    PasswordField1.select(selstart, selend);
  }
  
  public void selectAll() {
    PasswordField1.selectAll();
  }

  public void setEditableState(boolean editable) {
    PasswordField1.setEditableState(editable);
    PasswordField2.setEditableState(editable);
  }
  
  public boolean isEditableState() {
    return PasswordField1.isEditableState();
  }
  
  public boolean isFocused() {
    return PasswordField1.isFocused();
  }

  public void enableDefaultColors(boolean flag) {
    PasswordField1.enableDefaultColors(flag);
    PasswordField2.enableDefaultColors(flag);
  }

  public void enableFocusChangeColoring(boolean flag) {
    PasswordField1.enableFocusChangeColoring(flag);
    PasswordField2.enableFocusChangeColoring(flag);
  }

  public boolean isEmpty() {
    return PasswordField1.isEmpty();
  }
  
  /**
   * Compares plain texts, not encoded ones: two empty fields count as valid, as do "abc" and
   * "abc", while "abc" and "abd" do not; isEmpty, by contrast, looks only at the first field.
   */
  public boolean isValidContent() {
    return PasswordField1.getText().equals(PasswordField2.getText());
  }

  public void setFocusReceivingEnabled(boolean enabled) {
    PasswordField1.setFocusReceivingEnabled(enabled);
    PasswordField2.setFocusReceivingEnabled(enabled);
  }

  /**
   * Focus moves on from the confirmation field, the later of the two in the layout.
   */
  public void transferFocus() {
    PasswordField2.transferFocus();
  }  

  public Component getRealComponent() {
    return PasswordField1;
  }

  public InputPasswordField getPasswordField1() {
    return PasswordField1;
  }
    
  public InputPasswordField getPasswordField2() {
    return PasswordField2;
  }
  
  public void setToolTipText(String tooltiptext) {
    // The null branch clears both tooltips; concatenating instead would give the second field the
    // literal text "null" followed by the suffix.
    if (tooltiptext != null) {
      PasswordField1.setToolTipText(tooltiptext);
      // For a tooltip "PIN", the second field shows "PIN", a space and the translated confirmation
      // suffix.
      String tooltiptext2 = tooltiptext+" "+
                            App.getAssistant().translateIt("(megerősítés)");
      PasswordField2.setToolTipText(tooltiptext2);
    } else {
      PasswordField1.setToolTipText(null);
      PasswordField2.setToolTipText(null);
    }
  }

}
