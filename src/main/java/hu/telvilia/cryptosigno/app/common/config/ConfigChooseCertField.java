/*
 * A Swing panel that lets a configuration screen pick an X.509 certificate from a certificate
 * registry. The issuer or subject name of the certificate appears in a read-only text field, and
 * its SHA-1 fingerprint can go into a separate read-only field that the caller supplies. Clicking
 * the choose button starts a new thread that calls showDialog, which builds the modal dialog once
 * and then reuses it. The dialog builds a registry tab panel and routes each tab's CERT_SELECTED
 * event and OK button to setTextByCertificate, then hides itself. The four EnableChooseFrom flags
 * are read on every showing, so changes take effect the next time the dialog opens.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import telvilia.ext.Worker;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ComponentOnPanel;
import telvilia.gui.InputField;
import telvilia.gui.InputTextField;
import telvilia.gui.LinePanel;
import telvilia.util.UTIL_;

/**
 * Egy tanúsítványt kiválasztó mező, ami konfigurációs célra használható.
 */
public class ConfigChooseCertField extends JPanel implements InputField, ComponentOnPanel {
  /**
   * Ez a panel tartalmazza a tanúsítványt megjelenítő, szerkeszthetetlen mezőt, a dialog megnyitó gombot és a törlő gombot
   */
  protected JPanel HolderPanel;
  /**
   * Read-only field with the issuer or subject DN; getRealComponent returns it, and most
   * InputField calls are forwarded to it.
   */
  protected InputTextField IssuerOrSubjectTextField;
  /**
   * True, ha az IssuerOrSubjectTextField az issuer-t tartalmazza
   */
  protected boolean ForIssuer;
  /**
   * Ha nem null, ebben van a fingerprint
   */
  protected InputTextField FingerPrintField;
  /**
   * Dialog megnyitó gomb
   */
  protected JButton ChooseCertButton;
  /**
   * Az IssuerOrSubjectTextField tartalmát ürítő gomb
   */
  protected JButton DeleteFieldContentButton;

  /**
   * Supplies the assistant, the text width and the preferred config manager; the constructor
   * dereferences it at once, so it must not be null.
   */
  protected AbstractConfigurator Configurator;

  /**
   * A tanúsítványválasztó menüben melyik fül ki/bekapcsolása
   */
  protected boolean EnableChooseFromRoot, EnableChooseFromIntermed, EnableChooseFromOtherEE, EnableChooseFromPersonal;


  /**
   * Példányostást lásd ezt: public ConfigChooseCertField(AbstractConfigurator configurator, InputTextField fingerPrintField, boolean forIssuer)
   */
public ConfigChooseCertField(AbstractConfigurator configurator) {
  // No fingerprint field, and forIssuer is false, so the field will show the subject name; the
  // two-argument constructor passes true instead.
  this(configurator, (InputTextField)null, false);
}

  /**
     * Konstruktor
     *  
     * @param configurator
     * @param fingerPrintField -- INFO: ez a mező szerkeszthetetlenre  lesz kapcsolva 
     * @throws IllegalArgumentException if configurator.getAssistant().getApp() is not AppWithConfigManager instance
     */
public ConfigChooseCertField(AbstractConfigurator configurator, InputTextField fingerPrintField) {
  // Unlike the one-argument constructor, this passes forIssuer true, so the field shows the issuer
  // name.
  this(configurator, fingerPrintField, true);
}

  /**
     * Konstruktor
     *  
     * @param configurator
     * @param fingerPrintField -- INFO: ez a mező szerkeszthetetlenre  lesz kapcsolva 
     * @param forIssuer -- ha true, az IssuerOrSubjectTextField az issuer-t tartalmazza majd.
     * @throws IllegalArgumentException if configurator.getAssistant().getApp() is not AppWithConfigManager instance
     */
public ConfigChooseCertField(AbstractConfigurator configurator, InputTextField fingerPrintField, boolean forIssuer) {
  super(new BorderLayout());
  this.Configurator = configurator;
  // getAssistant reads Configurator, so Configurator must be assigned before this line.
  final AppAssistant assistant = this.getAssistant();
  // ellenőrzés:
  if ( assistant.getApp() instanceof AppWithConfigManager == false ) {
    // The check runs before any component is built; getConfigManager later casts the app to
    // AppWithConfigManager when the configurator has no config manager, and this check keeps that
    // cast from failing.
    throw new IllegalArgumentException("configurator.getAssistant().getApp() must be instance of AppWithConfigManager");
  }

  this.HolderPanel = new LinePanel();
  final int textWidth = this.Configurator.getSettingsPanelTextWidth();
  this.IssuerOrSubjectTextField = new InputTextField("", 1000, textWidth); // INFO: 1000 -- legyen már elég
  // The user cannot type here; content arrives only through setTextByCertificate or
  // setText/setTheText.
  this.IssuerOrSubjectTextField.setEditableState(false);

  this.ForIssuer = forIssuer;

  this.FingerPrintField = fingerPrintField;
  if( this.FingerPrintField != null ){
    // The caller owns this field, but it is made read-only so its value changes only through this
    // class.
    this.FingerPrintField.setEditableState(false);
    }

  this.ChooseCertButton = ButtonFactory.CreateButton(ButtonFactory.ADDRESSDIR, assistant.getApp(),
      "választás", "tanúsítvány választása nyilvántartásból", "hu.telvilia.cryptosigno.app.common.config.ConfigChooseCertField#ChooseCertButton"
      );
  // Alt+L activates the choose button from the keyboard.
  this.ChooseCertButton.setMnemonic(KeyEvent.VK_L);
  this.ChooseCertButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // Runs on the event thread; doChooseCert moves the dialog work to a new thread, so this
      // handler returns at once.
      doChooseCert();
    }
  });

  this.DeleteFieldContentButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE, assistant.getApp(),
      "törlés", "a mező tartalmának törlése", "hu.telvilia.cryptosigno.app.common.config.ConfigChooseCertField#DeleteFieldContentButton"
      );
  this.DeleteFieldContentButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // A null certificate makes setTextByCertificate clear both the name field and any
      // fingerprint field.
      setTextByCertificate(null);
    }
  });

  // By default only the root tab is offered; the other tabs must be enabled through the setters
  // before the dialog is shown.
  this.EnableChooseFromRoot = true;
  this.EnableChooseFromIntermed = false;
  this.EnableChooseFromOtherEE = false;
  this.EnableChooseFromPersonal = false;

  this.HolderPanel.add(this.IssuerOrSubjectTextField);
  this.HolderPanel.add(this.ChooseCertButton);
  this.HolderPanel.add(this.DeleteFieldContentButton);

  this.add(this.HolderPanel);
  this.revalidate();

  // méretek beállítása:
  int height = this.IssuerOrSubjectTextField.getPreferredSize().height;
  // All three components get a common height: the larger of the text field's and the choose
  // button's preferred heights. For example, field 20 and button 26 give 26 for all three; the
  // delete button's own height is not considered.
  height = Math.max(height, this.ChooseCertButton.getPreferredSize().height);

  // Only the height is replaced and the preferred width is kept; both the preferred and the
  // current size are set to the result.
  Dimension d = this.IssuerOrSubjectTextField.getPreferredSize();
  d.height = height;
  this.IssuerOrSubjectTextField.setPreferredSize(d);
  this.IssuerOrSubjectTextField.setSize(d);

  d = this.ChooseCertButton.getPreferredSize();
  d.height = height;
  this.ChooseCertButton.setPreferredSize(d);
  this.ChooseCertButton.setSize(d);

  d = this.DeleteFieldContentButton.getPreferredSize();
  d.height = height;
  this.DeleteFieldContentButton.setPreferredSize(d);
  this.DeleteFieldContentButton.setSize(d);

  // Lays out again so the adjusted preferred sizes take effect.
  this.revalidate();
  }

  /**
   * Forwardolva a getTheText-re
   */
public String getText() {
  return this.getTheText();
  }

  /**
   * Forwardolva a setTheText-re
   */
public void setText(String s) {
  this.setTheText(s);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public String getTheText() {
  return this.IssuerOrSubjectTextField.getTheText();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void setTheText(String s) {
  this.IssuerOrSubjectTextField.setTheText(s);
  // Moving the caret to 0 keeps the start of a long DN visible.
  this.IssuerOrSubjectTextField.setCaretPosition(0);

  // Ha a szöveg mega üres, akkor nem lenne korrekten torolve a fingerprint
  if( UTIL_.Empty(s) && this.FingerPrintField!=null ){
    // Only empty text clears the fingerprint; non-empty text set here leaves the fingerprint as it
    // was, so the two fields can disagree after a direct setText.
    this.FingerPrintField.setText("");
    }
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public String getSelectedText() {
  return this.IssuerOrSubjectTextField.getSelectedText();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public int getSelectionEnd() {
  return this.IssuerOrSubjectTextField.getSelectionEnd();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public int getSelectionStart() {
  return this.IssuerOrSubjectTextField.getSelectionStart();
  }

public void select(int selStart, int selEnd) {
  this.IssuerOrSubjectTextField.select(selStart,selEnd);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void selectAll() {
  this.IssuerOrSubjectTextField.selectAll();
  }

  /**
   * Forwardolva a setEditableState-re
   */
public void setEditable(boolean b) {
  this.setEditableState(b);
  }

  /**
   * A mezők mindig szerkeszthetetlenek maradnak, csak a gombok engedélyezése változik
   */
public void setEditableState(boolean b) {
  // The text argument b never reaches the text fields; they are forced read-only on every call.
  this.IssuerOrSubjectTextField.setEditableState(false);  // ezt MINDIG false-ra állítjuk!
  if( this.FingerPrintField != null ){
    this.FingerPrintField.setEditableState(false);
    }
  // The buttons are the only parts whose state follows b.
  this.ChooseCertButton.setEnabled(b);
  this.DeleteFieldContentButton.setEnabled(b);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public boolean isEditableState() {
  return this.IssuerOrSubjectTextField.isEditable();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public boolean isFocused() {
  return this.IssuerOrSubjectTextField.isFocused();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void enableDefaultColors(boolean b) {
  this.IssuerOrSubjectTextField.enableDefaultColors(b);
  if( this.FingerPrintField != null ){
    this.FingerPrintField.enableDefaultColors(b);
    }
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void enableFocusChangeColoring(boolean b) {
  this.IssuerOrSubjectTextField.enableFocusChangeColoring(b);
  if( this.FingerPrintField != null ){
    this.FingerPrintField.enableFocusChangeColoring(b);
    }
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public boolean isValidContent() {
  return this.IssuerOrSubjectTextField.isValidContent();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void setFocusReceivingEnabled(boolean b) {
  this.IssuerOrSubjectTextField.setFocusReceivingEnabled(b);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void transferFocus() {
  this.IssuerOrSubjectTextField.transferFocus();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public boolean isEmpty() {
  return this.IssuerOrSubjectTextField.isEmpty();
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public boolean isEnabled() {
  // If querying the text field throws, the method reports the field as enabled.
  boolean value = true;
  try{
    value = this.IssuerOrSubjectTextField.isEnabled();
    }
  catch(Throwable t){}
  return value;
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void setEnabled(boolean b) {
  // Unlike setEditableState, this also enables or disables both text fields, not just the buttons.
  this.IssuerOrSubjectTextField.setEnabled(b);
  if( this.FingerPrintField != null ){
    this.FingerPrintField.setEnabled(b);
    }
  this.ChooseCertButton.setEnabled(b);
  this.DeleteFieldContentButton.setEnabled(b);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void requestFocus() {
  this.IssuerOrSubjectTextField.requestFocus();
  }

  /**
   * Visszaadja az IssuerOrSubjectTextField-et
   */
public Component getRealComponent() {
  return this.IssuerOrSubjectTextField;
  }

  /**
   * Visszaadja az IssuerOrSubjectTextField-et
   */
public JComponent getRealComponentAsJComponent() {
  return this.IssuerOrSubjectTextField;
  }

  /**
   * Beállítja, hogy a tanúsítvány issuer, vagy subject mezőjét akarjuk-e tartalmazni
   */
public void setForIssuer(boolean b) {
  // Both fields are cleared because the name shown came from the other DN; no certificate is kept,
  // so the new mode shows only after the next selection.
  this.ForIssuer = b;
  this.IssuerOrSubjectTextField.setText("");

  if( this.FingerPrintField != null ){
    this.FingerPrintField.setText("");
    }
  }


public void setEnableChooseFromRoot(boolean b) {
  // This flag and the three below are read by the dialog's setVisible_ each time it is shown.
  this.EnableChooseFromRoot = b;
  }
public boolean getEnableChooseFromRoot() {
  return this.EnableChooseFromRoot;
  }


public void setEnableChooseFromIntermed(boolean b) {
  this.EnableChooseFromIntermed = b;
  }
public boolean getEnableChooseFromIntermed() {
  return this.EnableChooseFromIntermed;
  }


public void setEnableChooseFromOtherEE(boolean b) {
  this.EnableChooseFromOtherEE = b;
  }
public boolean getEnableChooseFromOtherEE() {
  return this.EnableChooseFromOtherEE;
  }


public void setEnableChooseFromPersonal(boolean b) {
  this.EnableChooseFromPersonal = b;
  }
public boolean getEnableChooseFromPersonal() {
  return this.EnableChooseFromPersonal;
  }


public AppAssistant getAssistant() {
  return this.Configurator.getAssistant();
  }

public ConfigManager getConfigManager() {
  ConfigManager configManager = null;

  // The configurator's manager wins; otherwise the app's manager is used, and the constructor's
  // instanceof check keeps that cast from failing.
  if( this.Configurator.getConfigManager() != null ){
    configManager = this.Configurator.getConfigManager();
    }
  else {
    AppWithConfigManager appWithConfigManager = (AppWithConfigManager)this.getAssistant().getApp();
    configManager = appWithConfigManager.getConfigManager();
    }
  return configManager;
  }


  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public void setName(String name) {
  this.IssuerOrSubjectTextField.setName(name);
  }

  /**
   * Forwardolva az IssuerOrSubjectTextField
   */
public String getName() {
  return this.IssuerOrSubjectTextField.getName();
  }

  /**
   * Beállítja a példányszintű FingerPrintField tagot
   */
public void setFingerPrintField(InputTextField fingerPrintField) {
  // Swapping fields neither clears the old field nor fills the new one; the new field gets a
  // fingerprint only on the next selection.
  this.FingerPrintField = fingerPrintField;
  if( this.FingerPrintField != null ){
    this.FingerPrintField.setEditableState(false);
    }
  }

  /**
   * Visszaadja a példányszintű FingerPrintField tagot
   */
public InputTextField getFingerPrintField(){
  return this.FingerPrintField;
  }

protected void setTextByCertificate(X509Certificate x509Certificate) {
  // Both fields are cleared first, so a null certificate leaves both empty, and a failed
  // fingerprint leaves the fingerprint field empty rather than stale.
  this.IssuerOrSubjectTextField.setText("");
  if( this.FingerPrintField != null ){
    this.FingerPrintField.setText("");
    }
  if( x509Certificate != null ){
    if( this.ForIssuer == true ){
      // ForIssuer picks which DN's string form is shown; it is read at selection time, not when
      // the field was built.
      this.IssuerOrSubjectTextField.setText(x509Certificate.getIssuerDN().getName());
      }
    else {
      this.IssuerOrSubjectTextField.setText(x509Certificate.getSubjectDN().getName());
      }

    if( this.FingerPrintField != null ){
      this.FingerPrintField.setText("");
      //try to get the fingerprint of the certificate
      try {
        // Any exception from the fingerprint computation is swallowed, and the fingerprint field
        // stays empty.
        String certFingerPrint = CommonUtils.GetSHA1FingerPrint(x509Certificate);
        this.FingerPrintField.setText(certFingerPrint);
        }
      catch ( Exception e ) {
        //do not handle it
        }
      }
    }
  // Resets the caret so the start of each value is visible.
  this.IssuerOrSubjectTextField.setCaretPosition(0);
  if( this.FingerPrintField != null ){
    this.FingerPrintField.setCaretPosition(0);
    }
  }

protected void doChooseCert(){
  Runnable showTask = new Runnable() {
    public void run() {
      showDialog();
      }
    };
  // showDialog runs on a fresh thread, not on the event thread that handled the click; showDialog
  // hands the Swing work back to the event thread through SwingHelper.
  Thread thread = new Thread(showTask);
  thread.start();
  }

  /**
   * Megmutatja a választó ablakot
   */
public void showDialog(){
  // The dialog is created on the first call only and reused after that, with its tab panel and
  // listeners.
  if( this.Dialog == null ){
    try {
      // The wait cursor covers dialog creation, and the finally block restores the normal cursor
      // even if creation throws.
      this.getAssistant().setWaitCursor();
      Runnable createDialog = new Runnable() {
        public void run() {
          Dialog = new ConfigChooseCertFieldDialog(ConfigChooseCertField.this);
          }
        };
      SwingHelper.RunOnEventDispatchThread(createDialog);
      }
    finally {
      this.getAssistant().setNormalCursor();
      }
    }
  // Dialog is dereferenced right after the creation block, so it must already be assigned here.
  // The title is translated on each showing.
  this.Dialog.showWithTitle(this.getAssistant().translateIt("Tanúsítvány választása"));
  }

/**
 * Created lazily by showDialog; the close-button listeners and updateUI also read it.
 */
protected ConfigChooseCertFieldDialog Dialog;

/**
 * Assigned by the dialog constructor; the dialog's listeners and setVisible_ all read the tab
 * panel through this field.
 */
protected CertRegistryTabPanel CertRegistryTabPanel;



/**
 * createCertRegistryTabPanel_ runs as a Worker through SwingHelper. The result is taken from
 * getResult, and any exception from it is rethrown wrapped in a RuntimeException.
 */
protected CertRegistryTabPanel createCertRegistryTabPanel(){
  class Helper extends Worker {
    protected Object doWork() throws Throwable {
      return createCertRegistryTabPanel_();
      }
    }
  Helper w = new Helper();
  SwingHelper.RunOnEventDispatchThread(w);
  CertRegistryTabPanel panel = null;
  try {
    panel = (CertRegistryTabPanel)w.getResult();
    }
  catch ( Exception e ) {
    throw new RuntimeException(e);
    }
  return panel;
  }

protected CertRegistryTabPanel createCertRegistryTabPanel_(){
  CertRegistryTabPanel tab = null;

  // A ConfigManager3 gets the database-backed tab panel, and any other manager gets the
  // file-backed one; both variants get a visible close button and scrolling tabs.
  if( this.getConfigManager() instanceof ConfigManager3 ){
    ConfigManager3 cm = (ConfigManager3)this.getConfigManager();
    CertDatabaseRegistryTabPanel dbPanel = new CertDatabaseRegistryTabPanel(cm);
    dbPanel.setCloseButtonVisible(true);
    dbPanel.addCloseButtonActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Dialog is read only when the button is clicked; by then the dialog constructor has
            // returned and showDialog has stored it.
            ConfigChooseCertField.this.Dialog.setVisible(false);
            }
          }
      );

    dbPanel.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    tab = dbPanel;
    }
  else {
    CertFilesRegistryTabPanel panel = new CertFilesRegistryTabPanel(this.getConfigManager());
    panel.setCloseButtonVisible(true);
    panel.addCloseButtonActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Same hiding as the database variant; it goes through the dialog's overridden
            // setVisible.
            ConfigChooseCertField.this.Dialog.setVisible(false);
            }
          }
      );

    panel.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    tab = panel;
    }

  return tab;
  }


public void updateUI() {
  // The JPanel constructor calls updateUI before the fields are initialized, so Dialog can be null
  // here; the null check covers that.
  super.updateUI();

  if( this.Dialog != null ){
    // The dialog is not inside this panel's component tree, so a look-and-feel change must reach
    // it separately.
    SwingUtilities.updateComponentTreeUI(this.Dialog);
    }
  }

/**
 * A modal dialog that shows the owner's registry tabs. It writes the chosen certificate back into
 * the owner and hides itself; it is never disposed, only hidden and shown again.
 */
protected static class ConfigChooseCertFieldDialog extends javax.swing.JDialog {

  /**
   * Packing, the screen-size clamp and the table load happen only on the first showing; this flag
   * records that they have run.
   */
  protected boolean AlreadyPacked;
  final ConfigChooseCertField owner;

  protected ConfigChooseCertFieldDialog(final ConfigChooseCertField owner) {
    // Modal and owned by the application frame; the title stays empty until showWithTitle sets it.
    super(owner.getAssistant().getApp().getFrame(), "", true);
    this.owner = owner;
    this.addWindowListener(
        new java.awt.event.WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            // Closing the window only hides it, through the overridden setVisible, so the dialog
            // can be reused.
            ConfigChooseCertFieldDialog.this.setVisible(false);
            }
        }
      );

    // Stores the panel on the owner; the rest of this constructor and setVisible_ reach it only
    // through that field.
    owner.CertRegistryTabPanel = owner.createCertRegistryTabPanel();
    // Double-click viewing is switched off on every registry tab.
    owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").setEnableViewOperationOnTableRowDoubleClick(false);
    owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").setEnableViewOperationOnTableRowDoubleClick(false);
    // ROOT and INTERMED are used unconditionally. The panel offers either an END tab or both
    // OTHEREE and PERSONAL, and the presence of END picks which set is wired; the same test recurs
    // below.
    if( owner.CertRegistryTabPanel.getCertificateRegistryPanel("END") == null ){
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").setEnableViewOperationOnTableRowDoubleClick(false);
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").setEnableViewOperationOnTableRowDoubleClick(false);
      }
    else {
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").setEnableViewOperationOnTableRowDoubleClick(false);
      }

    // One listener is shared by all tabs. It casts the new value to a certificate, fills the
    // owner's fields and hides the dialog; a null value clears the fields.
    PropertyChangeListener certSelectedListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if( "CERT_SELECTED".equals(evt.getPropertyName()) == true ){
          X509Certificate cert = (X509Certificate)evt.getNewValue();
          owner.setTextByCertificate(cert);
          ConfigChooseCertFieldDialog.this.setVisible(false);
          }
        }
      };
    owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").addPropertyChangeListener("CERT_SELECTED", certSelectedListener);
    owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").addPropertyChangeListener("CERT_SELECTED", certSelectedListener);
    if( owner.CertRegistryTabPanel.getCertificateRegistryPanel("END") == null ){
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").addPropertyChangeListener("CERT_SELECTED", certSelectedListener);
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").addPropertyChangeListener("CERT_SELECTED", certSelectedListener);
      }
    else {
      owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").addPropertyChangeListener("CERT_SELECTED", certSelectedListener);
      }

    // set OK buttons
    JButton okButton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").getOkButton();
    // Each tab's OK button is made visible and passes whatever that tab reports as selected; a
    // null selection clears the owner's fields.
    okButton.setVisible(true);
    okButton.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent event) {
            X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").getSelectedCertificate();
            owner.setTextByCertificate(cert);
            ConfigChooseCertFieldDialog.this.setVisible(false);
            }
        }
      );

    // Same wiring for the intermediate tab, which reads its own selection.
    okButton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").getOkButton();
    okButton.setVisible(true);
    okButton.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent event) {
            X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").getSelectedCertificate();
            owner.setTextByCertificate(cert);
            ConfigChooseCertFieldDialog.this.setVisible(false);
            }
        }
      );

    if( owner.CertRegistryTabPanel.getCertificateRegistryPanel("END") == null ){
      // Without an END tab, OTHEREE and PERSONAL each get their own OK wiring.
      okButton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").getOkButton();
      okButton.setVisible(true);
      okButton.addActionListener(
          new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent event) {
              X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").getSelectedCertificate();
              owner.setTextByCertificate(cert);
              ConfigChooseCertFieldDialog.this.setVisible(false);
              }
          }
        );

      okButton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").getOkButton();
      okButton.setVisible(true);
      okButton.addActionListener(
          new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent event) {
              X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").getSelectedCertificate();
              owner.setTextByCertificate(cert);
              ConfigChooseCertFieldDialog.this.setVisible(false);
              }
          }
        );
      }
    else {
      // With an END tab, that single tab stands in for OTHEREE and PERSONAL.
      okButton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").getOkButton();
      okButton.setVisible(true);
      okButton.addActionListener(
          new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent event) {
              X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").getSelectedCertificate();
              owner.setTextByCertificate(cert);
              ConfigChooseCertFieldDialog.this.setVisible(false);
              }
          }
        );
      }

    this.getContentPane().setLayout(new BorderLayout());
    // The tab panel fills the dialog; packing is deferred to the first showing.
    this.getContentPane().add(owner.CertRegistryTabPanel.getComponent(), BorderLayout.CENTER);

    // Goes through the override, so even this initial hide is posted to the event thread.
    this.setVisible(false);
  }

/**
 * Every showing passes through setVisible_, so tab visibility and preselection are refreshed each
 * time.
 */
public void showWithTitle(String translatedTitle){
  this.setTitle(translatedTitle);
  this.setVisible(true);
  }


/**
 * All visibility changes run on the event thread, whichever thread asks: the chooser thread,
 * selection listeners or the close button.
 */
public void setVisible(final boolean visible){
  Runnable visibilityTask = new Runnable() {
    public void run() {
      setVisible_(visible);
      }
    };
  SwingHelper.RunOnEventDispatchThread(visibilityTask);
  }

protected void setVisible_(boolean visible){
  try {
    if( visible == true ){
      // Tab visibility is recomputed from the owner's flags on every showing.
      this.owner.CertRegistryTabPanel.setTabVisibility("ROOT", this.owner.getEnableChooseFromRoot() );
      this.owner.CertRegistryTabPanel.setTabVisibility("INTERMED", this.owner.getEnableChooseFromIntermed() );
      if( this.owner.CertRegistryTabPanel.getCertificateRegistryPanel("END") == null ){
        this.owner.CertRegistryTabPanel.setTabVisibility("OTHEREE", this.owner.getEnableChooseFromOtherEE() );
        this.owner.CertRegistryTabPanel.setTabVisibility("PERSONAL", this.owner.getEnableChooseFromPersonal() );
        }
      else {
        // One END tab covers both kinds, so it is shown if either flag is set; for example,
        // OtherEE false and Personal true show END.
        boolean endIsVisible = this.owner.getEnableChooseFromOtherEE() || this.owner.getEnableChooseFromPersonal();
        this.owner.CertRegistryTabPanel.setTabVisibility("END", endIsVisible );
        }

      if( AlreadyPacked == false ){
        pack();

        // ha nagyobb volna a képernyő 90% -nál, akkor levágás
        Dimension size = this.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The size is clamped to 90% of the screen, multiplying before dividing to keep integer
        // precision. For a 1920x1080 screen, W=1728 and H=972, so a packed 2000x800 becomes
        // 1728x800.
        int W = (screenSize.width * 90 / 100);
        int H = (screenSize.height * 90 / 100);

        if( size.width > W ){
          size.width = W;
          }
        if( size.height > H ){
          size.height = H;
          }

        this.setSize(size);
        AlreadyPacked = true;
        // The table is loaded once, after the first pack; later showings reuse the loaded data.
        this.owner.CertRegistryTabPanel._doLoadTable();
        }

      // törli az aktuális kiválasztást (ha volt):
      this.owner.CertRegistryTabPanel.setSelectedCertificate((String)null);
      // ha a konfiguráció mezőben volt érték, akkor ezt kiválasztja, egyébként nem történik semmi:
      if( this.owner.FingerPrintField != null ){
        // The previous selection was cleared just above, so with no fingerprint field nothing
        // stays selected. Otherwise the certificate matching the stored fingerprint is selected.
        String s = this.owner.FingerPrintField.getTheText();
        this.owner.CertRegistryTabPanel.setSelectedCertificate(s);
        }
      // The dialog is centered on the application frame on each showing.
      this.setLocationRelativeTo(this.owner.getAssistant().getApp().getFrame());
      }

    // Reached for hiding too; only showing does the refresh work above.
    super.setVisible(visible);
    }
  catch (Throwable t) {
    // Any failure while showing or hiding is passed to the config manager, with the owner field as
    // context, instead of propagating.
    this.owner.getConfigManager().handleThrowable(this.owner, t);
    }
  }


  } // end static class
}
