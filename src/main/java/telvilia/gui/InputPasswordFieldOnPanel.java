/*
 * Wraps one password field and a button in a panel, and the button toggles a popup holding a
 * virtual keyboard panel. FullView records whether the popup is showing; showPopup, hidePopup,
 * refreshPopup and the two FullView accessors touch it under the component tree lock. The popup is
 * hidden when the field loses focus to anything but the button, when the panel is hidden and
 * whenever setEnabled is called. It is shown again at the field when the panel moves or resizes
 * while it is open. From the second showing on, the keyboard is mixed before display unless
 * AlwaysMix is off. Nearly every input method forwards to the inner field.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvilia.dat.InputManager;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * Komponens InputPasswordField mintájára, de egyben dedikált beviteli-mező
 * és virtuális billentyűzet.
 *
 */

public class InputPasswordFieldOnPanel extends JPanel 
                                       implements InputField,
                                                  ComponentOnPanel,
                                                  InputFieldComponent,
                                                  LanguageDependentComponent {
    
  // Komponensek
  protected InputPasswordField PasswordField;
  protected JButton Button;
  protected JPanel LinePanel;
    
  protected boolean FullView;
  protected PopupPanel PasswordPopup;
  protected MouseKeyboardPanel MouseKeyboard;

  /**
   * Explicit size from setPreferredSize; while null, the layout's computed size is used.
   */
  protected Dimension PreferredSize;
  
  /**
   * When true, showPopup mixes the keyboard before every showing after the first.
   */
  protected boolean AlwaysMix = true;
  /**
   * Counts showPopup calls that actually displayed the popup; only whether it is zero matters.
   */
  protected int ShowedCount = 0;
  
  public InputPasswordFieldOnPanel() {
    this(20);
  }
  
  public InputPasswordFieldOnPanel(int col) {
    this(col, col);
  }

  public InputPasswordFieldOnPanel(int col, int visiblecols) {
    super(new BorderLayout());
    PasswordField = new InputPasswordField(col, visiblecols);
    // Hiding is deferred through invokeLater with a 100 ms pause on the event thread, and FullView
    // is checked only then, so a popup that is already closed is left alone.
    PasswordField.addFocusListener(new FocusAdapter() {
      public void focusLost(final FocusEvent e) {
        final Runnable r =  new Runnable() {
          public void run() {
            UTIL_.LittleSleep(100);
            if (FullView) hidePopup();
          }
        };
        // Focus moving to the button is ignored so that the button's own toggle alone decides the
        // popup state.
        if (e.getOppositeComponent() != Button) 
          SwingUtilities.invokeLater(r);
      }
    });
    String imagefilename = "telvilia/medias/images/gui/MouseKeyboardPanel/mouskeynew01.gif"; 
    // The icon is looked up on the class path through this class's loader.
    URL url = getClass().getClassLoader().getResource(imagefilename);
    ImageIcon imageicon = new ImageIcon(url);
    Button = new Button(imageicon);
    Button.setToolTipText(AppAssistant.Translate("virtuális billentyűzet megjelenítése"));
    Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // After opening, focus is sent back to the field so typing continues there.
        if (!FullView) { 
          showPopup(); 
          PasswordField.requestFocus();
        }
        else hidePopup();
      }
    });
    // A virtuális billentyűzet geriált panel létrehozása   
    initPopup();
    // Replaces the layout given to super with one that has a 10-pixel horizontal gap between field
    // and button.
    setLayout(new BorderLayout(10, 0));
    add(PasswordField, BorderLayout.CENTER);
    add(Button, BorderLayout.EAST);
  }
  
  public void setAlwaysMix(boolean always) {
    AlwaysMix = always;
  }
  
  public boolean getAlwaysMix() {
    return AlwaysMix;
  }
  
  public void setTitleText(String titletext) {
    MouseKeyboard.setTitleText(titletext);
  }

  /**
   * Runs once from the constructor; showPopup, hidePopup, setTitleText and updateOnLanguageChange
   * rely on the popup and keyboard it creates.
   */
  protected void initPopup() {
    PasswordPopup = new PopupPanel();

    MouseKeyboard = new MouseKeyboardPanel(this);
    
    // Tracking the panel's own moves and resizes lets an open popup be placed at the field again;
    // hiding the panel closes it.
    addComponentListener(
      new ComponentAdapter() {
        public void componentMoved(ComponentEvent e) {
          componentMovedOrResized(e);
        }
        public void componentResized(ComponentEvent e) {
          componentMovedOrResized(e);
        }
        public void componentHidden(ComponentEvent e) {
          hidden(e);
        }
        public void componentShown(ComponentEvent e) {
          shown(e);
        }
      }
    );
  
    PasswordPopup.add(MouseKeyboard, BorderLayout.CENTER);
    // Packing sizes the popup to the keyboard, which getPopupSize then reports; FullView starts
    // false.
    PasswordPopup.pack();
    FullView = false;
  }

  public void updateUI() {
    super.updateUI();
    // JPanel's constructor calls updateUI before initPopup runs, so this check skips the rebuild
    // then; on later look-and-feel changes a fresh keyboard replaces the old one and the popup is
    // packed again.
    if (PasswordPopup != null) {
      MouseKeyboard = new MouseKeyboardPanel(this);
      PasswordPopup.removeAll();
      PasswordPopup.add(MouseKeyboard, BorderLayout.CENTER);
      PasswordPopup.pack();
    }
  }
  
  public void showPopup() {
    // Does nothing while the panel is invisible or not editable, leaving FullView and ShowedCount
    // unchanged.
    if (isVisible() && isEditableState()) {
      synchronized (getTreeLock()) { 
        // Ha 2. (vagy továbbiak) pop-up indítás, akkor fel kell cserélgetni
        if (ShowedCount != 0 && AlwaysMix) MouseKeyboard.mix();
        PasswordPopup.showIt(PasswordField);
        FullView = true;
        ShowedCount++;
      }
    }
  }
    
  /**
   * Unconditional: hides the popup and clears FullView even if nothing is showing.
   */
  public void hidePopup() {
    synchronized (getTreeLock()) { 
      PasswordPopup.hideIt();
      FullView = false;
    }
  }

  public void updatePopup() {
    if (FullView) {
    }
  }
  
  public void refreshPopup() {
    if (isVisible() && isEditableState()) {
      synchronized (getTreeLock()) {
        // Hiding and showing again places the popup at the field anew, without mixing the keyboard
        // or raising ShowedCount.
        if (FullView) {
          PasswordPopup.hideIt();
          PasswordPopup.showIt(PasswordField);
        }
      }
    }
  }
  
  public void componentMovedOrResized(ComponentEvent e) {
    refreshPopup();
  }
  
  /**
   * Called from the component listener when the panel is hidden.
   */
  final void hidden(ComponentEvent e) {
    if (FullView) hidePopup();
  }
  
  final void shown(ComponentEvent e) {    
  }  

  public void setPreferredSize(Dimension d) {
    // Stores a copy so later changes to the caller's Dimension do not affect this panel; null is
    // ignored, so once set the size cannot return to the computed one.
    if (d != null) PreferredSize = new Dimension(d);
  }
  
  public Dimension getPreferredSize() {
    if (PreferredSize == null) return super.getPreferredSize();
    return PreferredSize;
  }

  /**
   * Retranslates both the keyboard and the button tooltip.
   */
  public void updateOnLanguageChange() {
    MouseKeyboard.updateOnLanguageChange();
    Button.setToolTipText(AppAssistant.Translate("virtuális billentyűzet megjelenítése"));
  }

  public void setEchoChar(String echochar) {
    PasswordField.setEchoChar(echochar);
  }

  public String getEchoChar() {
    return PasswordField.getEchoChar();
  }

  public void setCryptType(String crypttype) {
    PasswordField.setCryptType(crypttype);
  }

  public String getCryptType() {
    return PasswordField.getCryptType();
  }

  /**
   * Same properties and defaults as InputPasswordField.create, applied to the inner field; this
   * panel instance is returned.
   */
  public InputField create(String xml, JDBC database, VisualField visualField,                                   InputManager im) throws SqlException {
    Properties props = SqlUtils.ParseIntoProperties(xml);                       
    // Paraméterek
    String echochar = props.getProperty("EchoChar", "*");
    String crypttype = props.getProperty("CryptType", "base64");
    // Beállítások
    setEchoChar(echochar);
    setCryptType(crypttype);
    return this;
  }
  
  public char[] getEncodedPassword() {
    return PasswordField.getEncodedPassword();
  }

  public char[] getDecodedPassword() {
    return PasswordField.getDecodedPassword();
  }
  
  public String getText() {
    return PasswordField.getText();
  }

  public String getTheText() {
    return PasswordField.getTheText();
  }

  public void setText(String text) {
    PasswordField.setText(text);
  }

  public void setTheText(String text) {
    PasswordField.setTheText(text);
  }  

  public Component getRealComponent() {
    return PasswordField;
  }
    
  public void selectAll() {
    PasswordField.selectAll();
  }
  
  public String getSelectedText() {
    return PasswordField.getSelectedText();
  }

  public int getSelectionStart() {
    return PasswordField.getSelectionStart();
  }

  public int getSelectionEnd() {
    return PasswordField.getSelectionEnd();
  }

  public void select(int selStart, int selEnd) {
    PasswordField.select(selStart, selEnd);
  }
  
  public void setCaretPosition(int pos) {
    PasswordField.setCaretPosition(pos);
  }
  
  public void setToolTipText(String tooltiptext) {
    PasswordField.setToolTipText(tooltiptext);
  }

  public String getToolTipText() {
    return PasswordField.getToolTipText();
  }
  
  public void setName(String name) {
    // The name goes only to the inner field, and getName reads it back from there.
    PasswordField.setName(name);
  }

  public String getName() {
    String name = "InputPasswordFieldOnPanel";
    // Falls back to the literal only if the inner field cannot be asked, for instance while it is
    // still null; a null name on the field comes back as null.
    try { name = PasswordField.getName(); } catch (Throwable t) { }
    return name;    
  }

  public void setEditable(boolean flag) {
    setEditableState(flag);
  }  
  
  public void setEditableState(boolean flag) {
    PasswordField.setEditableState(flag);
  }    
  
  public boolean isEditableState() {
    return PasswordField.isEditableState();
  }
  
  public void setEnabled(boolean cond) {
    PasswordField.setEnabled(cond);
    Button.setEnabled(cond);
    // The popup is hidden on both enabling and disabling, so the keyboard never stays open across
    // the change.
    hidePopup();
  }

  public void addFocusListener(FocusListener l) {
    // Listeners registered while the inner field is still null stay on the panel; later ones go to
    // the field, where typing happens.
    if (PasswordField == null) super.addFocusListener(l);
    else PasswordField.addFocusListener(l);
  }
  
  public void addActionListener(ActionListener l) {
    // Action and key listeners are dropped silently while the inner field is still null.
    if (PasswordField != null) PasswordField.addActionListener(l);
  }

  public void addKeyListener(KeyListener l) {
    if (PasswordField != null) PasswordField.addKeyListener(l);
  }

  public void setFont(Font font) {
    super.setFont(font);
    // JPanel's constructor can set the font before the inner field exists, hence the check;
    // afterwards the field takes the same font.
    if (PasswordField != null) PasswordField.setFont(font);
  }    

  public void enableDefaultColors(boolean flag) {
    PasswordField.enableDefaultColors(flag);
  }

  public void enableFocusChangeColoring(boolean flag) {
    PasswordField.enableFocusChangeColoring(flag);
  }
  
  public java.awt.Component getNextFocusableComponent() {
    return PasswordField.getNextFocusableComponent();
  }
    
  public void requestFocus() {
    PasswordField.requestFocus();
  }
  
  public boolean requestFocusInWindow() {
    return PasswordField.requestFocusInWindow();
  }

  public void grabFocus() {
    PasswordField.grabFocus();
  }

  public void transferFocus() {
    PasswordField.transferFocus();
  }

  public boolean isFocused() {
    return PasswordField.isFocused();
  }
  
  public boolean isEmpty() {
    return PasswordField.isEmpty();
  }
  
  public void setFocusReceivingEnabled(boolean enabled) {
    PasswordField.setFocusReceivingEnabled(enabled);
  }

  public boolean isValidContent() {
    return PasswordField.isValidContent();
  }
  
  public boolean is_FullView() {
    boolean fullview = false;
    // Reads the flag under the same tree lock that showPopup and hidePopup hold.
    synchronized (getTreeLock()) {
      fullview = FullView;
    }
    return fullview;
  }
    
  public void set_FullView(boolean fullview) {
    // Changes only the flag; the popup is neither shown nor hidden, so the flag can disagree with
    // what is on screen.
    synchronized (getTreeLock()) {
      FullView = fullview;
    }
  }
  
  public void addMouseListener(MouseListener ml) {
    PasswordField.addMouseListener(ml);
  }  
  
  public Dimension getPopupSize() {
    // The size packed in initPopup or updateUI, unless the popup has changed size since.
    return PasswordPopup.getPreferredSize();
  }
  
  public void setOpaque(boolean opaque) {
    super.setOpaque(opaque);
    if (LinePanel != null) LinePanel.setOpaque(opaque);
  }
  
}
