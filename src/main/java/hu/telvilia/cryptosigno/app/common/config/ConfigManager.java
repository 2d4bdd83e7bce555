/*
 * Gathers configurators and registry panels into one modal settings dialog, with a list of titles
 * on one side and a card panel on the other that shows the page for the chosen row. It also turns
 * exceptions from the signing, certificate and timestamp layers into user-facing messages.
 * Registering a configurator adds a card and, unless it is invisible, a list row; selecting a row
 * shows the matching card, and double-clicking opens that configurator's own modal view. The list,
 * list model and card panel are built once on the event dispatch thread and are shared with the
 * nested dialog class, which moves the card panel into its own holder each time it is shown. The
 * static HandleThrowable walks the cause chain, picks a message by exception type and message
 * text, and shows it through either an AppAssistant or an AppWithXRB; certificate files under the
 * persistent data folder can also be deleted or written, and several accessors return null or do
 * nothing in this class.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.InvalidCACertificateException;
import hu.telvilia.cryptosigno.api.InvalidEECertificateException;
import hu.telvilia.cryptosigno.api.InvalidTrustAnchorException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.LoginCancelledException;
import hu.telvilia.cryptosigno.api.LoginDeniedCertificateExpiredException;
import hu.telvilia.cryptosigno.api.LoginDeniedCertificateNotYetValidException;
import hu.telvilia.cryptosigno.api.LoginDeniedInvalidKeyUsageInCertificateException;
import hu.telvilia.cryptosigno.api.LoginDeniedKeyStoreNotAvailableException;
import hu.telvilia.cryptosigno.api.LoginDeniedNotKeyPairException;
import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.UnknownTrustAnchorException;
import hu.telvilia.cryptosigno.api.UnsupportedCertificateExtensionException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.app.common.CallbackException;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.gui.xrb.AppWithXRB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.CardPanel;
import telvilia.gui.FileChooser;
import telvilia.gui.List;
import telvilia.util.UTIL_;

public class ConfigManager {
    
    /**
     * Static so that the static HandleThrowable, which has no instance, can log through it; every
     * instance shares it.
     */
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.ConfigManager");
    
    /**
     * Set from the App in the constructor and never replaced; every translated text, cursor change
     * and alert of an instance goes through it.
     */
    protected AppAssistant Assistant;
    
    /**
     * Holds AbstractConfigurator elements in registration order, visible and invisible alike.
     * getSize and getConfiguratorAt index into it, so its indices are not list row indices once
     * panels without a configurator or invisible configurators have been registered.
     */
    protected Vector Configurators;
    
    /**
     * Created lazily by showDialog and then reused; null until the first showDialog, which is why
     * isDialogVisible and updateUI test it before use.
     */
    protected ConfigManagerDialog Dialog;
    
    /**
     * Created on the first getFileChooser call and reused afterwards, with its options reset on
     * every call.
     */
    protected FileChooser FileChooser;
    
    /**
     * Gets one card per registered configurator or panel, in call order; the list's selection
     * listener shows card index+1 for row index.
     */
    protected CardPanel CardPanel;
    
    /**
     * Holds the titles shown as rows: visible configurators, registry panels, the certificate tab
     * and the PKCS#11 list each add one, invisible configurators add none.
     */
    protected DefaultListModel ListModel;
    
    /**
     * The single-selection title list; the dialog puts it on its west side and updateListSize sets
     * its preferred width.
     */
    protected List List;
    
    public ConfigManager(App app)
    {
        // Rejected up front because the assistant is read from app on the next line and every
        // later call depends on it.
        if (app == null)throw new NullPointerException("null app");
        Assistant = app.getAssistant();
        // Runs only after Assistant is set, since initialize customizes option panes and later
        // texts through it.
        initialize();
    }
    
    /**
     * Builds the shared Swing objects and wires the list's mouse and selection listeners. The
     * components are created inside a Runnable handed to SwingHelper.RunOnEventDispatchThread, and
     * the listener registrations after that call use List directly, so they rely on the Runnable
     * having finished by the time the call returns.
     */
    protected void initialize()
    {
        Configurators = new Vector();
        CommonUtils.CustomizeJOptionPane(Assistant);
        
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                CardPanel = new CardPanel();
                CardPanel.setName("ConfigManager.CardPanel");
                ListModel = new DefaultListModel();
                List = new List(ListModel);
                // With single selection, getSelectedIndex in the selection listener names the one
                // chosen row, or gives -1 when the selection is cleared.
                List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
        };
        // List, ListModel and CardPanel are only assigned inside r, so the lines below would find
        // them null if r had not run yet.
        SwingHelper.RunOnEventDispatchThread(r);
        
        List.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a double click made with the first button and no other modifier counts,
                // because getModifiers must equal BUTTON1_MASK exactly; a shift-double-click, for
                // example, is ignored.
                if ((e.getClickCount() > 1) && (e.getModifiers() == MouseEvent.BUTTON1_MASK))
                {
                    // The configurator whose settings panel is the card now shown is opened. Rows
                    // that belong to no configurator open nothing.
                    Component card = CardPanel.getActualCard();
                    // Pages are matched by object identity of the settings panel, so invisible
                    // configurators are searched as well and the loop stops at the first hit.
                    for (int i = 0; i < getSize(); i++)
                    {
                        AbstractConfigurator configurator = getConfiguratorAt(i);
                        if (configurator.getSettingsPanel() == card)
                        {
                            configurator.showModal();
                            break;
                        }
                    }
                }
            }
        });
        
        List.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Skips the intermediate events fired while a selection is still being adjusted,
                // so each final choice is handled once.
                if (e.getValueIsAdjusting())return;
                int index = List.getSelectedIndex();
                // Row i maps to card i+1, and a cleared selection gives -1 and asks for card 0.
                // The mapping only lines up while every card added so far also has a row in the
                // same order; an invisible configurator adds a card without a row and shifts the
                // cards after it.
                CardPanel.showCard(index + 1);
                Component c = CardPanel.getActualCard();
                // Registry panels get a show notice and a visible close button whose click hides
                // the settings dialog through RPCBL.
                if (c instanceof AbstractRegistryPanel)
                {
                    AbstractRegistryPanel registrypanel = (AbstractRegistryPanel) c;
                    registrypanel.notifyShowed();
                    registrypanel.getCloseButton().setVisible(true);
                    // The existing listeners are searched for an RPCBL first because this code
                    // runs on every selection; without the check each visit to the page would add
                    // another listener and one click would call notifyActionCancel several times.
                    boolean found = false;
                    ActionListener[] actionlisteners = registrypanel.getCloseButton().getActionListeners();
                    for (int i = 0; i < actionlisteners.length; i++)
                    {
                        if (actionlisteners[i] instanceof RPCBL)
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)registrypanel.getCloseButton().addActionListener(new RPCBL());
                }
                else if (c instanceof CertRegistryTabPanel)
                {
                    // The certificate tab panel gets the same notice and the same once-only RPCBL
                    // close listener, through its own wrapper methods for the close button.
                    CertRegistryTabPanel certregistrytabpanel = (CertRegistryTabPanel) c;
                    certregistrytabpanel.notifyShowed();
                    certregistrytabpanel.setCloseButtonVisible(true);
                    boolean found = false;
                    ActionListener[] actionlisteners = certregistrytabpanel.getCloseButtonActionListeners();
                    for (int i = 0; i < actionlisteners.length; i++)
                    {
                        if (actionlisteners[i] instanceof RPCBL)
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)certregistrytabpanel.addCloseButtonActionListener(new RPCBL());
                }
                else if (c instanceof ConfigPkcs11DevicesListPanel)
                {
                    // The PKCS#11 device list only gets the show notice; no close-button listener
                    // is attached for it.
                    ConfigPkcs11DevicesListPanel configpkcs11deviceslistpanel = (ConfigPkcs11DevicesListPanel) c;
                    configpkcs11deviceslistpanel.notifyShowed();
                }
            }
        });
        
    }
    
    /**
     * Registers a configurator as a visible page: it is linked back to this manager, appended to
     * Configurators, and given both a list row and a card titled with its settings panel's title.
     * The order of calls across the add methods fixes the order of rows and cards.
     */
    public void addConfigurator(AbstractConfigurator configurator)
    {
        configurator.setConfigManager(this);
        Configurators.addElement(configurator);
        // The same title string is used for the row and as the card name, so both describe the
        // same page.
        String paneltitle = configurator.getSettingsPanel().getPanelTitle();
        ListModel.addElement(new String(paneltitle));
        CardPanel.addCard(configurator.getSettingsPanel(), paneltitle);
    }
    
    /**
     * Same as addConfigurator without the list row, so the page cannot be picked from the list,
     * yet loadAllConfig, updateUI and the double-click search still include it. Its card still
     * counts in CardPanel's numbering.
     */
    public void addInvisibleConfigurator(AbstractConfigurator configurator)
    {
        configurator.setConfigManager(this);
        Configurators.addElement(configurator);
        String paneltitle = configurator.getSettingsPanel().getPanelTitle();
        CardPanel.addCard(configurator.getSettingsPanel(), paneltitle);
    }
    
    /**
     * Adds a row and a card for a registry panel without storing it as a configurator, so getSize,
     * loadAllConfig and the double-click search do not see it.
     */
    public void addRegistryPanel(AbstractRegistryPanel registrypanel)
    {
        String paneltitle = registrypanel.getPanelTitle();
        ListModel.addElement(new String(paneltitle));
        CardPanel.addCard(registrypanel, paneltitle);
    }
    
    public void addCertRegistryTabPanel(CertRegistryTabPanel certregistrytabpanel)
    {
        // The row title is fixed translated text rather than one taken from the panel.
        String paneltitle = getAssistant().translateIt("Tanúsítványok");
        ListModel.addElement(new String(paneltitle));
        // The card is whatever getComponent returns, and the selection listener tests the actual
        // card's type to decide how to treat it.
        CardPanel.addCard(certregistrytabpanel.getComponent(), paneltitle);
    }
    
    public void addConfigPkcs11DevicesListPanel(ConfigPkcs11DevicesListPanel configpkcs11deviceslistpanel)
    {
        // Like addRegistryPanel but with a fixed translated title; the panel itself becomes the
        // card, so the selection listener recognises it by type.
        String paneltitle = getAssistant().translateIt("PKCS#11 eszközök");
        ListModel.addElement(new String(paneltitle));
        CardPanel.addCard(configpkcs11deviceslistpanel, paneltitle);
    }
    
    public CardPanel getCardPanel()
    {
        return CardPanel;
    }
    
    public List getList()
    {
        return List;
    }
    
    /**
     * Counts configurators only, visible and invisible, not rows or cards.
     */
    public int getSize()
    {
        return Configurators.size();
    }
    
    public AppAssistant getAssistant()
    {
        return Assistant;
    }
    
    public AbstractConfigurator getConfiguratorAt(int index)
    {
        // The cast holds because the add methods store only AbstractConfigurator objects; an index
        // outside 0 to getSize()-1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (AbstractConfigurator) Configurators.elementAt(index);
    }
    
    /**
     * Loads and checks every configurator, visible or not, and returns true only if all succeed;
     * with no configurators it returns true. Titles of failing pages are gathered and, when
     * errormessage is non-null, appended after a translated heading and a CRLF. For example, with
     * three configurators where the second fails, all three still run, the result is false, and
     * errormessage gets the heading followed by the second page's title.
     */
    public boolean loadAllConfig(StringBuffer errormessage)
    {
        boolean ok = true;
        AppAssistant ass = Assistant;
        StringBuffer sb = new StringBuffer();
        int n = getSize();
        for (int i = 0; i < n; i++)
        {
            AbstractConfigurator configurator = getConfiguratorAt(i);
            boolean configok = configurator.loadAndCheckModal();
            // AppAssistant.AddError collects the failing page's title into sb, which is only
            // copied to the caller's buffer at the end.
            if (!configok)AppAssistant.AddError(sb, configurator.getSettingsPanel().getPanelTitle());
            // configok is computed before this line, so a failure never stops later configurators
            // from being loaded; the && only accumulates the result.
            ok = ok && configok;
        }
        // Nothing is appended when every page passed, so the caller's buffer stays as it was; a
        // null buffer just means the caller wants only the boolean.
        if ((errormessage != null) && (sb.length() > 0))
        {
            errormessage.append(Assistant.translateIt("A következő paraméterek beállítása nem történt meg,| vagy az nem megfelelő:"));
            errormessage.append(UTIL_.CRLF);
            errormessage.append(sb);
        }
        return ok;
    }
    
    /**
     * Creates the dialog on first use under a wait cursor, then shows it with the translated
     * settings title; later calls reuse the same dialog and its packed size.
     */
    public void showDialog()
    {
        if (Dialog == null)
        {
            try
            {
                getAssistant().setWaitCursor();
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dialog's constructor reads the shared List and ListModel, so it must
                        // run on the same thread that built them.
                        Dialog = new ConfigManagerDialog(ConfigManager.this);
                    }
                };
                // Dialog is read right after this block, so the Runnable must have run by the time
                // this call returns.
                SwingHelper.RunOnEventDispatchThread(r);
            }
            finally
            {
                // In finally so the normal cursor returns even if building the dialog throws.
                getAssistant().setNormalCursor();
            }
        }
        Dialog.showWithTitle(Assistant.translateIt("Beállítások"));
    }
    
    public JDialog getDialog()
    {
        return Dialog;
    }
    
    /**
     * Returns false while the dialog has never been created instead of touching a null Dialog.
     */
    public boolean isDialogVisible()
    {
        if (Dialog == null)return (false);
        else return Dialog.isVisible();
    }
    
    /**
     * Reacts to a configurator's OK by calling forceNewControl, which does nothing in this class.
     */
    public void notifyActionOk(AbstractConfigurator configurator)
    {
        forceNewControl();
    }
    
    /**
     * Empty here; the dialog calls it with null whenever its window is activated and again before
     * each show.
     */
    public void notifyActionReload(AbstractConfigurator configurator)
    {
    }
    
    /**
     * Hides the dialog only when it exists and is showing; the close buttons of registry pages
     * reach this method through RPCBL with a null configurator.
     */
    public void notifyActionCancel(AbstractConfigurator configurator)
    {
        if (isDialogVisible())Dialog.setVisible(false);
    }
    
    public void handleThrowable(Component comp, Throwable t)
    {
        // Passes no title, so the branches show their alerts with a null translated title.
        handleThrowable(comp, t, (String) null);
    }
    
    public void handleThrowable(Component comp, Throwable t, String translatedtitle)
    {
        // The instance's Assistant is passed and the AppWithXRB left null, so every message here
        // comes from translateIt and the assistant's alert methods.
        HandleThrowable(Assistant, (AppWithXRB) null, comp, t, translatedtitle);
    }
    
    public static void HandleThrowable(AppWithXRB appwithxrb, Component comp, Throwable t, String translatedtitle)
    {
        // For callers without an AppAssistant; every message then comes from the AppWithXRB
        // resource bundle through getXRB keys.
        HandleThrowable((AppAssistant) null, appwithxrb, comp, t, translatedtitle);
    }
    
    public static boolean HandleThrowable(AppAssistant assistant, AppWithXRB appwithxrb, Component comp, Throwable t, String translatedtitle)
    {
        // Passes true for handleunidentified, so anything no branch recognises still gets the
        // generic error window.
        return HandleThrowable(assistant, appwithxrb, comp, t, translatedtitle, true);
    }
    
    /**
     * Shows one message for t and reports whether it did. At least one of assistant and appwithxrb
     * is required, and when both are given the assistant is used. The throwable is matched by type
     * in a fixed order, some branches also checking class names in the cause chain or text in
     * messages; a branch that finds no specific case leaves handled false, and then the generic
     * error window appears only if handleunidentified is true. A missing resource key is caught
     * and reported with the original throwable's stack trace.
     */
    public static boolean HandleThrowable(AppAssistant assistant, AppWithXRB appwithxrb, Component comp, Throwable t, String translatedtitle, boolean handleunidentified)
    {
        // Checked first because each branch dereferences appwithxrb whenever assistant is null.
        if ((assistant == null) && (appwithxrb == null))throw new NullPointerException("At least one of 'assistant' and 'appwithxrb' object should be provided");
        Log logger = LOGGER;
        boolean handled = false;
        try
        {
            if (t instanceof NormalAppAlertException)
            {
                // Returns at once instead of falling through, so this type never reaches the
                // cause-chain analysis or the generic handler.
                NormalAppAlertException nale = (NormalAppAlertException) t;
                if (assistant != null)
                {
                    assistant.normalAppAlert(comp, nale.getMessage());
                    return true;
                }
                appwithxrb.showWarningMessage(comp, nale.getMessage());
                if (translatedtitle == null)translatedtitle = appwithxrb.getXRB().getString("Title.warning");
                return true;
            }
            
            // ha Callback-exception akkor a valodi kivetelt kezeljuk le
            if ((t instanceof CallbackException) && (t.getCause() != null))
            t = t.getCause();
            
            // causemap maps class names to throwables along the chain starting at t, and
            // causevector keeps that chain in order. A class name that occurs twice keeps its
            // deepest instance, because put replaces the earlier value.
            TreeMap causemap = new TreeMap();
            Vector causevector = new Vector();
            for (Throwable lastcause = t; lastcause != null; lastcause = lastcause.getCause())
            {
                causevector.addElement(lastcause);
                causemap.put(lastcause.getClass().getName(), lastcause);
            }
            
            // origcause is the last element of the chain, set only when t has at least one cause;
            // for a lone throwable it stays null and branches fall back to t's own text. For
            // example, an ApiXMLException caused by a TimeStampRequestException caused by an
            // IOException gives a chain of three, and origcause is the IOException.
            Throwable origcause = null;
            if (causevector.size() > 1)origcause = (Throwable) causevector.elementAt(causevector.size() - 1);
            
            // Cancellation is recognised anywhere in the chain by class name and is tested before
            // every type branch, so a wrapped cancel is reported as a cancel and not as an error.
            if ((t instanceof LoginCancelledException) || (causemap.containsKey("hu.telvilia.cryptosigno.api.LoginCancelledException")))
            {
                handled = true;
                // A cancel is shown through normalAppMessage rather than as an alert, and it is
                // not logged.
                if (assistant != null)assistant.normalAppMessage(comp, translatedtitle, assistant.translateIt("Bejelentkezés megszakítva."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.LoginCancelledException"));
            }
            
            else if (t instanceof LoginDeniedCertificateExpiredException)
            {
                // The LoginDenied types are tested before the general LoginException branch, so if
                // they are LoginException subtypes their specific message is the one chosen.
                handled = true;
                logger.debug("LoginDeniedCertificateExpiredException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Sikertelen bejelentkezés, mert a tanúsítvány már lejárt."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedCertificateExpiredException"));
            }
            
            else if (t instanceof LoginDeniedCertificateNotYetValidException)
            {
                handled = true;
                logger.debug("LoginDeniedCertificateNotYetValidException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Sikertelen bejelentkezés, mert a tanúsítvány még nem érvényes."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedCertificateNotYetValidException"));
            }
            
            else if (t instanceof LoginDeniedInvalidKeyUsageInCertificateException)
            {
                handled = true;
                logger.debug("LoginDeniedInvalidKeyUsageInCertificateException", t);
                // The exception's own message fills {0}; the appwithxrb path formats it with
                // MessageFormat, which prints a null argument as the text null.
                Object[] args = { t.getMessage() };
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Sikertelen bejelentkezés, mert a tanúsítvány| kulcshasználat kiterjesztése nem megfelelő.|({0})", args));
                else
                {
                    String s = appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedInvalidKeyUsageInCertificateException");
                    appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                }
            }
            
            else if (t instanceof LoginDeniedKeyStoreNotAvailableException)
            {
                handled = true;
                logger.debug("LoginDeniedKeyStoreNotAvailableException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Sikertelen bejelentkezés, mert a kulcstároló| nem érhető el."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedKeyStoreNotAvailableException"));
            }
            
            else if (t instanceof LoginDeniedNotKeyPairException)
            {
                handled = true;
                logger.debug("LoginDeniedNotKeyPairException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Sikertelen bejelentkezés, mert a tanúsítvány| és a magánkulcs nem tartozik össze."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedNotKeyPairException"));
            }
            
            else if (t instanceof LoginDeniedNotProperCertificateException)
            {
                handled = true;
                // The heading is followed by one line per throwable in the chain, each as class
                // name, a colon and the message, starting with t itself.
                StringBuffer sb = new StringBuffer();
                if (assistant != null)sb.append(assistant.translateIt("Sikertelen bejelentkezés, mert a tanúsítvány| nem megfelelő az A2-API használatához:"));
                else sb.append(appwithxrb.getXRB().getString("ErrorMessage.LoginDeniedNotProperCertificateException"));
                for (Throwable throwable = t; throwable != null; throwable = throwable.getCause())
                {
                    sb.append("\n");
                    sb.append(throwable.getClass().getName());
                    sb.append(": ");
                    sb.append(throwable.getMessage());
                }
                logger.debug("LoginDeniedNotProperCertificateException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, sb.toString());
                else appwithxrb.showWarningMessage(comp, translatedtitle, sb.toString());
            }
            
            else if (t instanceof LoginException)
            {
                // Any other LoginException: the cause is logged when present, but a wrong PIN is
                // detected only in t's own message, so a PIN marker that appears only in a cause
                // is not seen here.
                handled = true;
                Throwable tt = t;
                if (t.getCause() != null)tt = t.getCause();
                logger.debug("LoginException", tt);
                boolean showstacktrace = true;
                String errormessage = "";
                if (t.getMessage() != null)
                {
                    // Either marker as a substring counts; a wrong PIN replaces the stack trace
                    // with the short PIN text.
                    if ((t.getMessage().indexOf("telvilia.bale.pkcs11.crypto.Pkcs11IncorrectPINException") > -1) || (t.getMessage().indexOf("CKR_PIN_INCORRECT") > -1))
                    {
                        showstacktrace = false;
                        if (assistant != null)errormessage = assistant.translateIt("Rossz PIN kód.");
                        else errormessage = appwithxrb.getXRB().getString("ErrorMessage.incorrect.pin");
                    }
                }
                StringBuffer sb = new StringBuffer();
                if (assistant != null)sb.append(assistant.translateIt("Sikertelen bejelentkezés."));
                else sb.append(appwithxrb.getXRB().getString("ErrorMessage.LoginException"));
                if (showstacktrace)
                {
                    sb.append("\n\n\n");
                    // Three line breaks separate the heading from the short stack trace, which is
                    // taken from t, not from its cause.
                    sb.append(CommonUtils.ShortStackTrace(t));
                }
                else
                {
                    sb.append("\n").append(errormessage);
                }
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, sb.toString());
                else appwithxrb.showWarningMessage(comp, translatedtitle, sb.toString());
            }
            
            else if (t instanceof CertificateException)
            {
                // Only the listed certificate subtypes are handled; any other CertificateException
                // leaves handled false and reaches the generic handler when handleunidentified is
                // true.
                if (t instanceof InvalidTrustAnchorException)
                {
                    handled = true;
                    logger.debug("InvalidTrustAnchorException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A megbízható legfelső szintű tanúsítvány tulajdonosa és kiállítója nem azonos| vagy a tanúsítványon az aláírás érvénytelen."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.InvalidTrustAnchorException"));
                }
                else if (t instanceof CertificateNotYetValidException)
                {
                    handled = true;
                    logger.debug("CertificateNotYetValidException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány még nem érvényes."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertificateNotYetValidException"));
                }
                else if (t instanceof CertificateExpiredException)
                {
                    handled = true;
                    logger.debug("CertificateExpiredException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány már nem érvényes."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertificateExpiredException"));
                }
                else if (t instanceof CertificateEncodingException)
                {
                    handled = true;
                    logger.debug("CertificateEncodingException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Tanúsítvány kódolási hiba."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertificateEncodingException"));
                }
                else if (t instanceof CertificateParsingException)
                {
                    handled = true;
                    logger.debug("CertificateParsingException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Tanúsítvány nem értelmezhető."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertificateParsingException"));
                }
                else if (t instanceof UnsupportedCertificateExtensionException)
                {
                    handled = true;
                    logger.debug("UnsupportedCertificateExtensionException", t);
                    // The extension details come from t's message and fill {0} in the template.
                    Object[] args = { t.getMessage() };
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány nem támogatott kiterjesztést tartalmaz.|        {0}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.UnsupportedCertificateExtensionException");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
                else if (t instanceof CertificateKeyUsageException)
                {
                    handled = true;
                    logger.debug("CertificateKeyUsageException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány kulcshasználat kiterjesztése nem engedélyezi a művelet elvégzését."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException"));
                }
                else if (t instanceof InvalidCACertificateException)
                {
                    handled = true;
                    logger.debug("InvalidCACertificateException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány nem tartalmazza a 'basicConstraints' kiterjesztést| vagy abban a 'cA' jelzés értéke nem megfelelő."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.InvalidCACertificateException"));
                }
                else if (t instanceof InvalidEECertificateException)
                {
                    handled = true;
                    logger.debug("InvalidEECertificateException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány nem végtanúsítvány."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.InvalidEECertificateException"));
                }
                else if (t instanceof UnknownCertificateIssuerException)
                {
                    handled = true;
                    logger.debug("UnknownCertificateIssuerException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítvány kiállítója nem szerepel a megbízható legfelső szintű tanúsítványok között,| sem a közbenső tanúsítványok között."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.UnknownCertificateIssuerException"));
                }
                else if (t instanceof UnknownTrustAnchorException)
                {
                    handled = true;
                    logger.debug("UnknownTrustAnchorException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A tanúsítványhoz felépített tanúsítási útvonalból | a gyökér tanúsítvány ismeretlen, | ezért a tanúsítvány nem fogadható el."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.UnknownTrustAnchorException"));
                }
            }
            
            else if (t instanceof CertPathBuilderException)
            {
                // Only the direct cause is inspected here, unlike the ApiXMLException branch,
                // which searches the whole chain through causemap.
                Throwable cause = t.getCause();
                // A missing CRL is recognised only by this text in the validator exception's
                // message.
                if ((cause instanceof CertPathValidatorException) && (cause.getMessage() != null) && (cause.getMessage().indexOf("no valid CRL found") > -1))
                {
                    handled = true;
                    logger.debug("CertPathValidatorException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A kérdéses tanúsítványhoz nem áll rendelkezésre| megfelelően friss CRL."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertPathValidatorException.NoValidCRL"));
                }
                else if (cause instanceof CertificateKeyUsageException)
                {
                    handled = true;
                    logger.debug("CertificateKeyUsageException", t);
                    // tem starts as a template filled with the cause's message and is replaced by
                    // a fixed text when that message contains one of the known phrases. The
                    // else-if chain stops at the first phrase that matches, and a message with
                    // none of them keeps the template.
                    Object[] args = { cause.getMessage() };
                    String tem = null;
                    if (assistant != null)tem = assistant.translateIt("A kérdéses tanúsítványban a kulcshasználat nem megfelelő:|{0}", args);
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException");
                        tem = MessageFormat.format(s, args);
                    }
                    if (cause.getMessage().indexOf("nonRepudiation bit must be true for sign operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az aláírói tanúsítványban,| letagadhatatlanság nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.nonRepudiation bit must be true");
                    }
                    else if (cause.getMessage().indexOf("nonRepudiation bit must be true for verify operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az aláírói tanúsítványban,| letagadhatatlanság nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.nonRepudiation bit must be true");
                    }
                    else if (cause.getMessage().indexOf("keyEncipherment bit must be true for encrypt operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat a titkosító tanúsítványban,| kulcstitkosítás nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.keyEncipherment bit must be true");
                    }
                    else if (cause.getMessage().indexOf("keyEncipherment bit must be true for decrypt operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat a titkosító tanúsítványban,| kulcstitkosítás nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.keyEncipherment bit must be true");
                    }
                    else if (cause.getMessage().indexOf("digitalSignature bit must be true for authentication") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az azonosító tanúsítványban,| digitális aláírás nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.digitalSignature bit must be true");
                    }
                    else if (cause.getMessage().indexOf("Only nonRepudiation bit should be true for sign or verify operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az aláírói tanúsítványban,| csak letagadhatatlanság lehet jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.Only nonRepudiation bit should be true");
                    }
                    else if (cause.getMessage().indexOf("Certificate has no keyUsage extension") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("A tanúsítványban nincs kulcshasználat kiterjesztés.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.Certificate has no keyUsage extension");
                    }
                    else if (cause.getMessage().indexOf("nonRepudiation bit must be true for sign or verify operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az aláírói tanúsítványban,| letagadhatatlanság nincs jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.nonRepudiation bit must be true");
                    }
                    else if (cause.getMessage().indexOf("Only digitalSignature bit should be true for sign or verify operation") > -1)
                    {
                        if (assistant != null)tem = assistant.translateIt("Nem megfelelő kulcshasználat az aláírói tanúsítványban,| csak digitális aláírás lehet jelen.");
                        else tem = appwithxrb.getXRB().getString("ErrorMessage.CertificateKeyUsageException.Only digitalSignature bit should be true");
                    }
                    // The same call shows whichever text the phrase checks left in tem.
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, tem);
                    else appwithxrb.showWarningMessage(comp, translatedtitle, tem);
                }
                // Any CertPathBuilderException not matched above still gets a message, so this
                // branch always ends handled, with the short stack trace of t appended.
                if (!handled)
                {
                    handled = true;
                    logger.debug("CertPathBuilderException", t);
                    StringBuffer sb = new StringBuffer();
                    if (assistant != null)sb.append(assistant.translateIt("A kérdéses tanúsítványhoz nem építhető fel a tanúsítási útvonal."));
                    else sb.append(appwithxrb.getXRB().getString("ErrorMessage.CertPathBuilderException"));
                    sb.append("\n\n\n");
                    sb.append(CommonUtils.ShortStackTrace(t));
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, sb.toString());
                    else appwithxrb.showWarningMessage(comp, translatedtitle, sb.toString());
                }
            }
            
            else if (t instanceof ApiXMLException)
            {
                // A TimeStampRequestException anywhere in the chain is found by class name; the
                // root cause, when there is one, supplies the class name and message arguments.
                if (causemap.containsKey("hu.telvilia.cryptosigno.api.TimeStampRequestException"))
                {
                    handled = true;
                    logger.debug("TimeStampRequestException", t);
                    if (origcause != null)
                    {
                        Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                        if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Időbélyeg szolgáltatás nem érhető el:|{0}: {1}", args));
                        else
                        {
                            String s = appwithxrb.getXRB().getString("ErrorMessage.TimeStampRequestException.0.1");
                            appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                        }
                    }
                    else
                    {
                        if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Időbélyeg szolgáltatás nem érhető el."));
                        else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.TimeStampRequestException"));
                    }
                }
                // Tried only if the timestamp case did not apply; the direct cause must be an
                // IOException whose message contains the resolver phrase.
                if (!handled && (t.getCause() instanceof IOException) && (t.getCause().getMessage() != null) && (t.getCause().getMessage().indexOf("Could not find a resolver for URI file:") > -1))
                {
                    handled = true;
                    logger.debug("Resolver: IOException", t);
                    String message = null;
                    String s = t.getCause().getMessage();
                    // The file part is cut out of the cause's message by removing the resolver
                    // prefix and keeping the text before " and Base ".
                    s = Util.Replace(s, "Could not find a resolver for URI file:", "");
                    int index = s.indexOf(" and Base ");
                    if (index > -1)
                    {
                        s = UTIL_.Left(s, index);
                        Object[] args = { s };
                        // With the separator found, the cut-out file part fills {0}; without it a
                        // generic text with no file name is used.
                        if (assistant != null)message = assistant.translateIt("Az alábbi fájl nem nyitható meg, vagy a nevében| nem megengedett karakterek szerepelnek:| {0}", args);
                        else message = MessageFormat.format(appwithxrb.getXRB().getString("ErrorMessage.IOException.Could not find a resolver for URI file.0"), args);
                    }
                    else
                    {
                        if (assistant != null)message = assistant.translateIt("Az aláírandó vagy aláírt fájl nem nyitható meg, vagy a nevében nem megengedett karakterek szerepelnek.");
                        else message = appwithxrb.getXRB().getString("ErrorMessage.IOException.Could not find a resolver for URI file");
                    }
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, message);
                    else appwithxrb.showWarningMessage(comp, translatedtitle, message);
                }
                // The last chance for this type is a CRL message on a CertPathValidatorException
                // anywhere in the chain; an ApiXMLException that matches none of the three cases
                // stays unhandled here.
                if (!handled && causemap.containsKey("java.security.cert.CertPathValidatorException"))
                {
                    Throwable cause = (Throwable) causemap.get("java.security.cert.CertPathValidatorException");
                    if ((cause.getMessage() != null) && (cause.getMessage().indexOf("no valid CRL found") > -1))
                    {
                        handled = true;
                        logger.debug("CertPathValidatorException", t);
                        if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A kérdéses tanúsítványhoz nem áll rendelkezésre| megfelelően friss CRL."));
                        else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.CertPathValidatorException.NoValidCRL"));
                    }
                }
            }
            else if (t instanceof OCSPException)
            {
                // The encode and decode subtypes get fixed texts; any other OCSPException shows
                // the root cause's class and message when the chain has a cause, and otherwise the
                // plain OCSP text of the fallback below.
                if (t instanceof OCSPEncodeException)
                {
                    handled = true;
                    logger.debug("OCSPEncodeException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("OCSP kódolási hiba."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.OCSPEncodeException"));
                }
                else if (t instanceof OCSPDecodeException)
                {
                    handled = true;
                    logger.debug("OCSPDecodeException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("OCSP dekódolási hiba."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.OCSPDecodeException"));
                }
                else if (origcause != null)
                {
                    handled = true;
                    logger.debug("OCSPException", t);
                    Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("OCSP hiba:|{0}: {1}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.OCSPException.0.1");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
                if (!handled)
                {
                    handled = true;
                    logger.debug("OCSPException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("OCSP hiba."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.OCSPException"));
                }
            }
            else if (t instanceof OCSPVerifyException)
            {
                // With a cause chain the root's class and message are shown; a lone
                // OCSPVerifyException gets the fixed text of the fallback below.
                if (origcause != null)
                {
                    handled = true;
                    logger.debug("OCSPVerifyException", t);
                    Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Érvénytelen OCSP válasz:|{0}: {1}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.OCSPVerifyException.0.1");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
                if (!handled)
                {
                    handled = true;
                    logger.debug("OCSPVerifyException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Érvénytelen OCSP válasz."));
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.OCSPVerifyException"));
                }
            }
            else if (t instanceof TimeStampVerifyException)
            {
                // Both paths set handled: the root cause's class and message when the chain has
                // one, otherwise t's own message in a one-argument template.
                if (origcause != null)
                {
                    handled = true;
                    logger.debug("TimeStampVerifyException", t);
                    Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Érvénytelen időbélyeg válasz:|{0}: {1}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.TimeStampVerifyException.0.1");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
                else
                {
                    handled = true;
                    logger.debug("TimeStampVerifyException", t);
                    Object[] args = { t.getMessage() };
                    // Without a cause, the exception's own message is the only detail available.
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Érvénytelen időbélyeg válasz:|{0}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.TimeStampVerifyException.0");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
            }
            else if (t instanceof InvalidXMLSignatureException)
            {
                // A timestamp request failure anywhere in the chain is reported as an unavailable
                // timestamp service rather than as an invalid signature.
                if (causemap.containsKey("hu.telvilia.cryptosigno.api.TimeStampRequestException"))
                {
                    handled = true;
                    logger.debug("TimeStampRequestException", t);
                    if (origcause != null)
                    {
                        Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                        if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Időbélyeg szolgáltatás nem érhető el:|{0}: {1}", args));
                        else
                        {
                            String s = appwithxrb.getXRB().getString("ErrorMessage.TimeStampRequestException.0.1");
                            appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                        }
                    }
                    else
                    {
                        if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Időbélyeg szolgáltatás nem érhető el."));
                        else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.TimeStampRequestException"));
                    }
                }
                if (!handled)
                {
                    handled = true;
                    // Any other InvalidXMLSignatureException is reported as an invalid signature
                    // without further detail.
                    logger.debug("InvalidXMLSignatureException", t);
                    if (assistant != null)
                    {
                        assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Érvénytelen aláírás."));
                    }
                    else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.InvalidXMLSignatureException"));
                }
            }
            
            // egyéb
            
            else if (t instanceof TimeStampDecodeException)
            {
                handled = true;
                logger.debug("TimeStampDecodeException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A kapott időbélyeg válasz nem értelmezhető."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.TimeStampDecodeException"));
            }
            else if (t instanceof NoSuchAlgorithmException)
            {
                handled = true;
                // This and the three following crypto branches each fill {0} with t's own message;
                // the cause chain is not consulted.
                Object[] args = { t.getMessage() };
                logger.debug("NoSuchAlgorithmException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Nem támogatott algoritmus: {0}.", args));
                else
                {
                    String s = appwithxrb.getXRB().getString("ErrorMessage.NoSuchAlgorithmException.0");
                    appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                }
            }
            else if (t instanceof InvalidKeyException)
            {
                handled = true;
                Object[] args = { t.getMessage() };
                logger.debug("InvalidKeyException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Kriptográfiai kulccsal kapcsolatos hiba: {0}.", args));
                else
                {
                    String s = appwithxrb.getXRB().getString("ErrorMessage.InvalidKeyException.0");
                    appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                }
            }
            else if (t instanceof NoSuchProviderException)
            {
                handled = true;
                Object[] args = { t.getMessage() };
                logger.debug("NoSuchProviderException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Ismeretlen kriptográfiai szolgáltató: {0}.", args));
                else
                {
                    String s = appwithxrb.getXRB().getString("ErrorMessage.NoSuchProviderException.0");
                    appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                }
            }
            else if (t instanceof NoSuchPaddingException)
            {
                handled = true;
                Object[] args = { t.getMessage() };
                logger.debug("NoSuchPaddingException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("Kriptográfiai műveleti hiba: {0}.", args));
                else
                {
                    String s = appwithxrb.getXRB().getString("ErrorMessage.NoSuchPaddingException.0");
                    appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                }
            }
            else if (t instanceof AsymmetricCryptoSupport.InvalidEncryptedContentException)
            {
                handled = true;
                // No detail from the exception is shown, only a fixed text.
                logger.debug("AsymmetricCryptoSupport.InvalidEncryptedContentException", t);
                if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A visszafejtendő tartalom nem titkosított, vagy annak formátuma nem támogatott."));
                else appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.AsymmetricCryptoSupport.InvalidEncryptedContentException"));
            }
            else if (t instanceof AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)
            {
                handled = true;
                logger.debug("AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException", t);
                AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException npke = (AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException) t;
                // With null content infos a fixed text is shown; otherwise CryptoUtils builds the
                // detailed alert from the exception.
                if (npke.getContentInfos() == null)
                {
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("A titkosított tartalom a megadott visszafejtő kulccsal nem fejthető vissza."));
                    else
                    {
                        appwithxrb.showWarningMessage(comp, translatedtitle, appwithxrb.getXRB().getString("ErrorMessage.AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException"));
                    }
                }
                else
                {
                    if (assistant != null)CryptoUtils.AlertNotProperKeyForEncryptedContent(npke, assistant, comp);
                    else CryptoUtils.AlertNotProperKeyForEncryptedContent(npke, appwithxrb, comp);
                }
            }
            else if (t instanceof IOException)
            {
                // Always handled; the arguments are the root cause's class and message when there
                // is a chain and t's own otherwise, so a FileNotFoundException with no cause, for
                // example, shows its own class name and message.
                handled = true;
                if (origcause != null)
                {
                    Object[] args = { origcause.getClass().getName(), origcause.getMessage() };
                    logger.debug("IOException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("IO hiba:|{0}: {1}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.IOException.0.1");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
                else
                {
                    Object[] args = { t.getClass().getName(), t.getMessage() };
                    logger.debug("IOException", t);
                    if (assistant != null)assistant.normalAppAlert(comp, translatedtitle, assistant.translateIt("IO hiba:|{0}: {1}", args));
                    else
                    {
                        String s = appwithxrb.getXRB().getString("ErrorMessage.IOException.0.1");
                        appwithxrb.showWarningMessage(comp, translatedtitle, MessageFormat.format(s, args));
                    }
                }
            }
            else if ((t instanceof DigestException) && (t.getMessage() != null) && (t.getMessage().startsWith("Tampered file:")))
            {
                handled = true;
                logger.debug("SigningOperation tampered file", t);
                // Only a DigestException whose message starts with the tampered-file prefix gets
                // here; the prefix is swapped for the translated label and the rest of the message
                // is kept as it is.
                String s = t.getMessage();
                if (assistant != null)
                {
                    s = Util.Replace(s, "Tampered file:", assistant.translateIt("Babrált fájl:"));
                    assistant.normalAppAlert(comp, translatedtitle, s);
                }
                else
                {
                    s = Util.Replace(s, "Tampered file:", appwithxrb.getXRB().getString("ErrorMessage.TamperedFile"));
                    appwithxrb.showWarningMessage(comp, translatedtitle, s);
                }
            }
            
            // amit nem ismerek es a kezeleni akart hibakategoriaban sem kezeltem le
            // (pl. NullPointerException vagy bármely programhiba)
            
            if (!handled && handleunidentified)
            {
                // Reached when no branch set handled, including type branches that matched but
                // found no specific case.
                handled = true;
                // t here is already the unwrapped cause when the input was a CallbackException
                // with a cause.
                logger.debug("ConfigManager.handleThrowable:", t);
                if (assistant != null)assistant.errorWindow(comp, t);
                else appwithxrb.showErrorMessage(comp, appwithxrb.getXRB().getString("Title.error"), appwithxrb.getXRB().getString("Message.error.message"), t);
            }
        }
        catch (MissingResourceException mre)
        {
            // Reached when a resource lookup in a branch throws MissingResourceException; handled
            // keeps whatever value it had when the lookup failed.
            StringBuffer errorsb = new StringBuffer();
            errorsb.append("Original exception: ");
            errorsb.append(t.getClass().getName());
            if (t.getMessage() != null)
            {
                errorsb.append(" ");
                errorsb.append(t.getMessage());
            }
            // The full stack trace of the original throwable is included so it is not lost behind
            // the resource error.
            errorsb.append(UTIL_.FullStackTrace(t));
            errorsb.append("\n\n\n");
            if (assistant != null)assistant.errorWindow(comp, translatedtitle, errorsb.toString(), mre);
            else appwithxrb.showErrorMessage(comp, translatedtitle, errorsb.toString(), mre);
        }
        // False only when no branch applied and handleunidentified was false, or when a resource
        // lookup failed before any branch set handled.
        return handled;
    }
    
    /**
     * Creates the chooser once, owned by the app frame, and on every call resets it to single-file
     * selection with translated title and OK text, so options changed by an earlier caller do not
     * carry over.
     */
    public FileChooser getFileChooser()
    {
        if (FileChooser == null)
        {
            FileChooser = new FileChooser();
            FileChooser.setAppFrame(getAssistant().getApp().getFrame());
        }
        // Applied on every call, not only at creation, together with the other options below.
        FileChooser.setPreferredForcedSize(60, 40);
        FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileChooser.setMultiSelectionEnabled(false);
        FileChooser.setDialogTitle(Assistant.translateIt("Fájl kiválasztása"));
        FileChooser.setApproveButtonText(Assistant.translateIt("OK"));
        // Passing null makes JFileChooser go to the user's default directory, so each call starts
        // there rather than where the last choice was made.
        FileChooser.setCurrentDirectory((File) null);
        return FileChooser;
    }
    
    public ProxyConfigurator getProxyConfigurator()
    {
        // This and the following configurator accessors return null in this class;
        // reactivateSignerKeyConfigurator and reapplyGlobalSignaturePolicy test the configurator
        // for null before using it.
        return (ProxyConfigurator) null;
    }
    
    public MailSendConfigurator getMailSendConfigurator()
    {
        return (MailSendConfigurator) null;
    }
    
    public MailFetchConfigurator getMailFetchConfigurator()
    {
        return (MailFetchConfigurator) null;
    }
    
    public ModelConfigurator getModelConfigurator()
    {
        return (ModelConfigurator) null;
    }
    
    public SignerKeyConfigurator getSignerKeyConfigurator()
    {
        return (SignerKeyConfigurator) null;
    }
    
    public DecryptorKeyConfigurator getDecryptorKeyConfigurator()
    {
        return (DecryptorKeyConfigurator) null;
    }
    
    public TsaServiceConfigurator getTsaServiceConfigurator()
    {
        return (TsaServiceConfigurator) null;
    }
    
    public SignaturePolicyConfigurator getSignaturePolicyConfigurator()
    {
        return (SignaturePolicyConfigurator) null;
    }
    
    public SignaturePolicyConfigurator getSignatureVerificationPolicyConfigurator()
    {
        // Delegates, so verification uses the same configurator as signing unless this method is
        // overridden.
        return getSignaturePolicyConfigurator();
    }
    
    public SignatureProductionPlaceConfigurator getSignatureProductionPlaceConfigurator()
    {
        return (SignatureProductionPlaceConfigurator) null;
    }
    
    public SignerClaimedRolesConfigurator getSignerClaimedRolesConfigurator()
    {
        return (SignerClaimedRolesConfigurator) null;
    }
    
    public AdvancedOptionsConfigurator getAdvancedOptionsConfigurator()
    {
        return (AdvancedOptionsConfigurator) null;
    }
    
    public OCSPConfigurator getOCSPConfigurator()
    {
        return (OCSPConfigurator) null;
    }
    
    public KeyStoreTypesConfigurator getKeyStoreTypesConfigurator()
    {
        return (KeyStoreTypesConfigurator) null;
    }
    
    public CRLDistributionPointsConfigurator getCRLDistributionPointsConfigurator()
    {
        return (CRLDistributionPointsConfigurator) null;
    }
    
    public A2ApiControl getControl() throws ApiException
    {
        // Returns null in this class; reactivateSignerKeyConfigurator,
        // reapplyGlobalSignaturePolicy and addSigningCertificateToPersistentStore call methods on
        // its result.
        return (A2ApiControl) null;
    }
    
    /**
     * No-op here; notifyActionOk calls it after a configurator's OK.
     */
    public void forceNewControl()
    {
    }
    
    public boolean isLoggedIn(String type)
    {
        // Returns false for every type in this class, and login and logout below do nothing.
        return false;
    }
    
    public void login(String type)
    {
    }
    
    public void logout(String type)
    {
    }
    
    public void reactivateSignerKeyConfigurator() throws ApiModelException, ApiException
    {
        // Pushes signer key data into the control's model only when a signer key configurator
        // exists; with the null accessor of this class nothing happens.
        if (getSignerKeyConfigurator() != null)getSignerKeyConfigurator().applySignerKeyDataIn(getControl().getA2ApiModel());
    }
    
    public void reapplyGlobalSignaturePolicy() throws ApiException, BadApiUsageException, LoginException
    {
        // The policy is cleared first, so with no policy configurator the control is left with
        // none.
        getControl().serviceSetSignaturePolicy(null);
        if (getSignaturePolicyConfigurator() != null)
        {
            // The signing context is built from the configurator's format type, and the policy
            // combines it with the configurator's key usage check type.
            XMLSignContext signcontext = new XMLSignContext(getSignaturePolicyConfigurator().getFormatType());
            int keyusagechecktype = getSignaturePolicyConfigurator().getKeyUsageCheckType();
            SignaturePolicy signaturepolicy = new SignaturePolicy(keyusagechecktype, signcontext);
            getControl().serviceSetSignaturePolicy(signaturepolicy);
        }
    }
    
    /**
     * Reapplies the current look and feel to every component this manager created, then lets each
     * configurator update its own parts.
     */
    public void updateUI()
    {
        if (Dialog != null)
        {
            SwingUtilities.updateComponentTreeUI(Dialog);
            // The list width is measured again after the tree update, since a new look and feel
            // can change the font the row widths depend on.
            Dialog.updateListSize();
        }
        // Each of these is null-checked because the dialog and file chooser are created lazily.
        if (FileChooser != null)SwingUtilities.updateComponentTreeUI(FileChooser);
        if (CardPanel != null)SwingUtilities.updateComponentTreeUI(CardPanel);
        if (List != null)SwingUtilities.updateComponentTreeUI(List);
        int n = getSize();
        for (int i = 0; i < n; i++)
        {
            AbstractConfigurator configurator = getConfiguratorAt(i);
            // Invisible configurators are included, as the loop runs over all of Configurators.
            configurator.updateUI();
        }
    }
    
    /**
     *
     * @param certificate certificate to remove
     * @param type "ROOT", "INTERMED", "PERSONAL" or "OTHEREE"
     * @return error message if error occurred, null otherwise
     */
    public String removeCertificateFromPersistentStore(X509Certificate certificate, String type)
    {
        AppAssistant ass = getAssistant();
        String error = null;
        StringBuffer sb = new StringBuffer();
        // The folder is the persistent data folder plus pkidata and a subfolder chosen by type,
        // for example pkidata/trustanchors for ROOT. An unrecognised type leaves the path at
        // pkidata itself, and a null type throws at the first equals.
        sb.append(ass.getPersistentDataFolderName());
        sb.append(File.separator);
        sb.append("pkidata");
        sb.append(File.separator);
        if (type.equals("ROOT"))
        {
            sb.append("trustanchors");
        }
        else if (type.equals("INTERMED"))
        {
            sb.append("intermedcerts");
        }
        else if (type.equals("PERSONAL"))
        {
            sb.append("personalcerts");
        }
        else if (type.equals("OTHEREE"))
        {
            sb.append("othereecerts");
        }
        File dir = new File(sb.toString());
        Vector v = new Vector();
        // Fills v with the names of files with the cer suffix under dir; each name is then opened
        // as a path.
        UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
        int n = v.size();
        String filename = null;
        X509Certificate cert = null;
        // Stays false unless a file holding the certificate was actually deleted; it decides the
        // final result at the end.
        boolean deleted = false;
        try
        {
            for (int i = 0; i < n; i++)
            {
                filename = (String) v.elementAt(i);
                File file = new File(filename);
                FileInputStream fis = new FileInputStream(file);
                cert = null;
                try
                {
                    // A file that cannot be parsed leaves cert null and is skipped instead of
                    // stopping the search.
                    cert = (X509Certificate) Util.CertificateFromStream(fis);
                }
                catch (Exception e)
                {
                }
                finally
                {
                    // The stream is closed whether parsing worked or not, and a failure to close
                    // is ignored.
                    try
                    {
                        fis.close();
                        fis = null;
                    }
                    catch (IOException ioe)
                    {
                    }
                }
                // X509Certificate equality compares encoded forms, so the certificate matches in
                // whatever file name it was stored under.
                if ((cert != null) && cert.equals(certificate))
                {
                    // The loop stops at the first successful delete; a failed delete records an
                    // error and the search goes on, so a later file holding the same certificate
                    // can still be removed.
                    deleted = file.delete();
                    if (deleted)break;
                    Object[] args = { filename };
                    error = ass.translateIt("A tanúsítvány törlése nem sikerült: {0}", args);
                }
            }
        }
        catch (Exception e)
        {
            // An exception outside parsing, such as a file that cannot be opened, ends the loop
            // and reports its message.
            Object[] args = { e.getMessage() };
            error = ass.translateIt("A tanúsítvány törlése nem sikerült: {0}", args);
        }
        // Success overrides any error recorded before it; with no match and no error, the
        // not-found text is returned instead of null.
        if (deleted)error = null;
        else if (error == null)error = ass.translateIt("A tanúsítványt tartalmazó fájl nem található, törlés nem történt.");
        return error;
    }
    
    /**
     * Writes the certificate into pkidata/personalcerts under the persistent data folder unless
     * the control's personal or other end-entity registry already contains it. Returns true only
     * when a file was written; both an already known certificate and any failure give false, the
     * failure being logged.
     */
    public boolean addSigningCertificateToPersistentStore(X509Certificate signingcertificate)
    {
        boolean retval = false;
        AppAssistant ass = getAssistant();
        StringBuffer sb = new StringBuffer();
        try
        {
            boolean found = false;
            PersonalEECertRegistry personaleecertregistry = getControl().serviceGetPersonalEECertRegistry();
            OtherEECertRegistry othereecertregistry = getControl().serviceGetOtherEECertRegistry();
            // A certificate present in either registry is not written again, and the method then
            // returns false.
            if (personaleecertregistry.contains(signingcertificate))found = true;
            else if (othereecertregistry.contains(signingcertificate))found = true;
            if (!found)
            {
                // The buffer is empty at this point, so the reset only makes the path start from
                // nothing.
                sb.setLength(0);
                sb.append(ass.getPersistentDataFolderName());
                sb.append(File.separator);
                sb.append("pkidata");
                sb.append(File.separator);
                sb.append("personalcerts");
                File dir = new File(sb.toString());
                // The file name comes from the certificate itself through
                // CommonUtils.CreateFileNameForCert.
                String filename = CommonUtils.CreateFileNameForCert(signingcertificate);
                File file = new File(dir, filename);
                // Called with the target file before the stream is opened, since personalcerts may
                // not exist yet.
                Util.EnsureDirectoryCreation(file);
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    // Written as the certificate's encoded bytes, in the same file suffix set that
                    // removeCertificateFromPersistentStore searches by type.
                    fos.write(signingcertificate.getEncoded());
                    fos.flush();
                }
                finally
                {
                    // Closed in finally so a failed write does not leave the stream open; the
                    // exception still reaches the outer catch and retval stays false.
                    fos.close();
                }
                // Set only after the write and close both completed without an exception.
                retval = true;
            }
        }
        catch (Throwable t)
        {
            // Every Throwable, errors included, is caught and logged, so this method never throws
            // and the caller only sees false.
            LOGGER.error("Got throwable in addSigningCertificateToPersistentStore", t);
        }
        return retval;
    }
    
    /**
     * The settings dialog: List on the left, and on the right CardPanel, moved into CardPanelHolder,
     * showing the card for the selected row.
     */
    protected static class ConfigManagerDialog extends JDialog {
        
        /**
         * Holds the shared CardPanel while the dialog is shown; the panel is added here again on
         * every show.
         */
        protected JPanel CardPanelHolder;
        
        /**
         * False until the first show, which measures the list before packing and centres the
         * dialog on the app frame once.
         */
        protected boolean AlreadyPacked;
        final ConfigManager configManager;
        
        protected ConfigManagerDialog(final ConfigManager configManager) {
            // Modal and owned by the app frame; the title stays empty until showWithTitle sets it.
            super(configManager.Assistant.getApp().getFrame(), "", true);
            this.configManager = configManager;
            
            // The holder exists so the card panel can be placed in the dialog's centre each time
            // it is shown.
            CardPanelHolder = new JPanel(new BorderLayout());
            CardPanelHolder.setName("ConfigManager.ConfigManagerDialog.CardPanelHolder");
            
            addWindowListener(new WindowAdapter() {
                
                public void windowActivated(WindowEvent e) {
                    // Each activation, such as returning to the dialog from another window, gives
                    // the manager a reload notice with no configurator.
                    configManager.notifyActionReload((AbstractConfigurator) null);
                }
            });
            
            getContentPane().setLayout(new BorderLayout());
            // The shared list is placed directly in this dialog, while the card panel goes into
            // CardPanelHolder only when the dialog is shown.
            getContentPane().add(configManager.List, BorderLayout.WEST);
            getContentPane().add(CardPanelHolder, BorderLayout.CENTER);
            
            try {
                // Selects the first row so a page is shown on first open; any exception from this
                // is ignored.
                configManager.List.setSelectedIndex(0);
            } catch (Exception e) {
            }
            // Sized at construction so the list has its width before the first pack.
            updateListSize();
        }
        
        /**
         * Sizes the list to its widest title and caps the content pane at 80 percent of the screen
         * less the list width. For example, titles 120 and 150 pixels wide with an X of 10 and
         * insets of 2 on each side give a list width of 164; on a 1920 by 1080 screen the pane is
         * then capped at 1372 by 864.
         */
        private void updateListSize() {
            int n = configManager.ListModel.getSize();
            int max = 0;
            ListCellRenderer listcellrenderer = configManager.List.getCellRenderer();
            JComponent jc = (JComponent) null;
            for (int i = 0; i < n; i++) {
                String s = (String) configManager.ListModel.getElementAt(i);
                // The renderer component is fetched only for row 0 and reused for every row, so
                // all titles are measured with that component's font.
                if (i == 0) {
                    Component c = listcellrenderer.getListCellRendererComponent(configManager.List, s, i, false, false);
                    if (c instanceof JComponent) {
                        jc = (JComponent) c;
                    }
                }
                if (jc != null) {
                    FontMetrics metrics = jc.getFontMetrics(jc.getFont());
                    // The extra X gives each title one character of margin.
                    int x = metrics.stringWidth(s + "X");
                    max = Math.max(x, max);
                }
            }
            // With no rows, or a renderer component that is not a JComponent, max stays 0 and the
            // list keeps its current preferred size.
            if (max != 0) {
                Dimension size = configManager.List.getPreferredSize();
                Insets insets = configManager.List.getInsets();
                size.width = max + insets.left + insets.right;
                configManager.List.setPreferredSize(size);
            }
            Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
            getContentPane().getMaximumSize();
            // Integer arithmetic, so 80 percent of a 1366 pixel wide screen is 1092, with the
            // fraction dropped.
            int x = screensize.width * 80 / 100;
            int y = screensize.height * 80 / 100;
            // The cap is only set when the content pane is a JPanel, because setMaximumSize is
            // applied through that cast; the list's width is subtracted as it sits beside the
            // pane.
            if (getContentPane() instanceof JPanel) {
                x = x - configManager.List.getPreferredSize().width;
                JPanel panel = (JPanel) getContentPane();
                panel.setMaximumSize(new Dimension(x, y));
            }
        }
        
        /**
         * pack() reads no maximum size, so the dialog is cut down to the content pane's maximum plus
         * the list and the insets; larger pages then use their own scroll panes.
         */
        private void keepWithinMaximumSize() {
            Dimension max = getContentPane().getMaximumSize();
            Insets insets = getInsets();
            // Each dimension can only shrink: min keeps the packed size when it already fits. For
            // example, a packed width of 1700 with a pane cap of 1372, a list width of 164 and
            // side insets of 8 each becomes 1552.
            setSize(Math.min(getWidth(), max.width + configManager.List.getPreferredSize().width + insets.left + insets.right),
                    Math.min(getHeight(), max.height + insets.top + insets.bottom));
        }
        
        public void showWithTitle(String translatedtitle) {
            // The title is set before showing so the dialog appears with it.
            setTitle(translatedtitle);
            setVisible(true);
        }
        
        /**
         * Overrides JDialog.setVisible so that both showing and hiding run on the event dispatch
         * thread. Hiding just calls the superclass; showing first refreshes the selected card and
         * lays the dialog out again, then shows it.
         */
        public void setVisible(final boolean visible) {
            Runnable r = new Runnable() {
                public void run() {
                    if (!visible) {
                        // Hiding returns right after the superclass call, skipping the reload,
                        // card and sizing steps below.
                        ConfigManagerDialog.super.setVisible(false);
                        return;
                    }
                    if (visible) {
                        // The reload notice comes before the card is shown, so the manager can
                        // react before the page becomes visible.
                        configManager.notifyActionReload((AbstractConfigurator) null);
                        int index = configManager.List.getSelectedIndex();
                        // Uses the same index+1 row-to-card mapping as the list's selection
                        // listener.
                        configManager.CardPanel.showCard(index + 1);
                        // CardPanel itself is shown, so a row change (showCard in the list's
                        // selection listener) shows that row's card here.
                        CardPanelHolder.add(configManager.CardPanel, BorderLayout.CENTER);
                        // On the first show the list width is measured before pack so pack can use
                        // it; afterwards pack runs first and the width is measured again, and in
                        // both cases the size is then cut down to the maximum.
                        if (AlreadyPacked) {
                            pack();
                            updateListSize();
                            keepWithinMaximumSize();
                        } else {
                            
                            updateListSize();
                            pack();
                            keepWithinMaximumSize();
                            AlreadyPacked = true;
                            // Centred only on the first show; later shows do not set a location,
                            // so the dialog keeps its last position.
                            setLocationRelativeTo(configManager.Assistant.getApp().getFrame());
                        }
                        // The Runnable below needs the dialog itself, not the enclosing Runnable,
                        // so it keeps a final reference to it.
                        final ConfigManagerDialog fthis = ConfigManagerDialog.this;
                        Runnable r2 = new Runnable() {
                            public void run() {
                                // Lays the content pane out and then revalidates and repaints the
                                // holder so the newly added card panel is drawn at its final size.
                                fthis.getContentPane().doLayout();
                                {
                                    CardPanelHolder.revalidate();
                                    CardPanelHolder.repaint();
                                }
                            }
                        };
                        // Queued rather than run at once, so the layout and repaint come after the
                        // current event, once the dialog has been made visible.
                        SwingUtilities.invokeLater(r2);
                    }
                    // This dialog is modal, so this call returns only when the dialog is hidden,
                    // while the layout pass queued above runs with the dialog open.
                    ConfigManagerDialog.super.setVisible(visible);
                }
            };
            SwingHelper.RunOnEventDispatchThread(r);
        }
    }
    
    /**
     * Close-button listener for registry pages; the selection listener looks for this class to add
     * it only once per page.
     */
    private class RPCBL implements ActionListener {
        
        public void actionPerformed(ActionEvent e) {
            // Passes null because the close button does not belong to any configurator;
            // notifyActionCancel only hides the dialog.
            notifyActionCancel((AbstractConfigurator) null);
        }
    }
}
