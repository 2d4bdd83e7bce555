/*
 * Verifies the XML signatures of a DOM document and shows the outcome as a Swing tree whose root
 * label carries the VALID, INVALID or INCOMPLETE verdict. setContent stores the root element and
 * sets format flags from its namespace declarations. doVerify then picks a verify method that asks
 * the A2ApiControl for XMLSignatureVerificationResult objects, and the static Create* and
 * AddNodesFromVerificationResult helpers turn each result into nodes. Certificates, timestamps,
 * OCSP responses and signed contents in the tree open in shared static viewers, the browser or a
 * save dialog. Verification runs on worker threads, while labels and the tree are built on the
 * event dispatch thread.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.CertPathWizardFactory;
import hu.telvilia.cryptosigno.app.common.config.AdvancedOptionsConfigurator;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.FileChooser;
import telvilia.gui.InputTextArea;
import telvilia.util.UTIL_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromPersistentStore;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509CRL;
import java.util.List;
import javax.swing.JLabel;
import org.apache.xpath.XPathAPI;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.SwingHelper;
import telvilia.tsa.asn.tsp.TimeStampResp;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import java.util.Iterator;
import javax.security.auth.login.LoginException;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.a2.A2TrustServiceStatusListObject;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CertPathWizard;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromZip;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import telvilia.ext.client.BrowserLauncher;
import java.awt.Font;
import java.io.FileInputStream;
import java.io.InputStream;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import org.w3c.dom.Node;
import telvilia.ext.Worker;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CRLExpiredException;
import hu.telvilia.cryptosigno.api.CRLNotYetValidException;
import hu.telvilia.cryptosigno.api.CRLUnavailableException;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OCSPVerifyException;
import hu.telvilia.cryptosigno.api.SignatureVerificationException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCRLIssuerException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.UnsupportedCRLExtensionException;
import hu.telvilia.cryptosigno.api.UnsupportedCertificateExtensionException;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.app.common.mail.SendMailData;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.SortedMap;
import java.util.StringTokenizer;
import javax.xml.transform.TransformerException;
import telvilia.gui.GUI_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.app.common.config.SignaturePolicyConfigurator;
import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.util.Set;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.UnknownInfo_;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import java.io.ByteArrayOutputStream;
import java.util.TreeMap;
import java.beans.PropertyChangeEvent;
import java.awt.Color;
import java.awt.Component;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import telvilia.ext.Base64Encoder;
import telvilia.gui.TreeCellRendererDefault;
import java.net.URL;
import javax.swing.JButton;
import telvilia.gui.ButtonFactory;
import telvilia.util.UTIL_Text;

/**
 * Panel that verifies the signatures of an XML document and shows the result as a tree. The
 * dialog, viewer panels and text area below are static, so every instance shares them. Each is
 * created on first use and then reused.
 *
 * Panel that shows XML signature verification results as a tree. The root node's label carries the
 * overall VALID, INVALID or INCOMPLETE verdict.
 *
 * Panel that verifies XML signatures and TSLs and shows the verification results in a tree.
 *
 * Panel showing the result of an XML signature verification. Its static helpers
 * build the tree nodes describing a verified XML signature: the format type,
 * the signature method, the certificates, the signing time and the certificate revocation list.
 *
 * Swing panel for XML signature verification results; the static helpers below build the tree
 * nodes it shows.
 *
 * Panel that shows XML signature verification results and rebuilds them when one of three advanced
 * options changes.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {

  // --- Logger
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

  // --- Static Fields
  
  // --- Property Names
  public static final String PROPERTY_VERIFICATION_COMPLETE = "VERIFICATION_COMPLETE";
  
  // --- Namespaces
  public static final String NAMESPACE_SPEC_EANR = "http://www.telvilia.hu/ns/eanr/v1.0.0#";

    /**
     * Class-wide default for the full view. isFullViewEnabled falls back to it while this panel's
     * EnableFullView is null, and propertyChange rewrites it from the advanced options.
     */
    protected static boolean ENABLE_FULL_VIEW = false;
  // +++ Configmanager Advanced Options ablak lehetőségei 
  protected static boolean ENABLE_BIG_SIG_VER_ICONS = false;
  /**
   * Each constructor copies this into SignedContentIsNotEncryptedHint, so a later
   * SetSignedContentIsNotEncryptedHint call affects only panels created afterwards. propertyChange
   * is the one path that updates both the static value and the panel's copy.
   */
  protected static boolean SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = false;
  
  // --- SigVerifier Res Icons
  protected static ImageIcon SIGVER_RED_ICON, SIGVER_YELLOW_ICON, SIGVER_GREEN_ICON;
  /**
   * Icons for detail nodes such as error, warning and digest-match lines; the SIGVER set above
   * decorates verdict labels. LoadIcons fills both sets lazily and picks the image files by the
   * big-icon option at that moment. It reloads a set only after its red icon has been reset to
   * null.
   */
  protected static ImageIcon RED_ICON, YELLOW_ICON, GREEN_ICON;
  
  // --- TextView
  private static InputTextArea TEXT_AREA = null;    
  /**
   * One dialog shared by all panels for the certificate, timestamp and OCSP viewers. showDialog
   * creates it on first need and reuses it afterwards, so only one such viewer shows at a time.
   */
  private static JDialog DIALOG = null;    
  
  // --- Viewer Panels
  private static CertificateViewerPanel CERTIFICATE_VIEWER_PANEL = null;
  /**
   * Shared viewer panels, each created by showDialog only when the application is an
   * AppWithConfigManager. While one stays null, its objects fall back to the text area view,
   * provided an HTML description exists.
   */
  private static TimeStampViewerPanel TIMESTAMP_VIEWER_PANEL = null;
  private static OCSPViewerPanel OCSP_VIEWER_PANEL = null;
  
  // --- Action Listener TextArea Eventeknek
  private static java.awt.event.ActionListener TEXT_AREA_ACTION_LISTENER = null;
   
  // --- Icons for Content
  private static ImageIcon CONTENT_SHOW_ICON, CONTENT_SAVE_ICON; 
  
  // --- a branchek egyedi méret növelése a szokásos fontmérethez képest
  private static int BRANCH_NODE_LABEL_SIZE_PLUS = 4;
  
 	// --- Fields
	protected AppAssistant Assistant;
	/**
	 * Created lazily by getFileChooser and reconfigured on every call to it; updateUI also
	 * refreshes it once it exists.
	 */
	protected FileChooser FileChooser;
	/**
	 * Verification service. When it is null, _setContent stops before detecting namespaces, so all
	 * format flags stay false.
	 */
	protected A2ApiControl Control;

    /* selected XMLVerifyContext object */
    protected XMLVerifyContext                                                   VerifyContext;
	/**
	 * Receives the throwables caught in this class through handleThrowable; where it is null, most
	 * handlers show the assistant's errorWindow instead.
	 */
	protected ConfigManager ConfigManager;
	/**
	 * Format flags set by _setContent from the namespace declarations on the root element and
	 * reset by clearContent. isMultipleSignature and the verify dispatch in _doVerify and
	 * _reVerify read them.
	 */
	protected boolean IsXMLDSIG;
	protected boolean IsXADES;
	protected boolean IsCS;
	protected boolean IsEANR;
  /**
   * Set only through setIsTSLHint. When true, _doVerify and _reVerify verify the document as a
   * trust service status list before any format flag is consulted.
   */
  protected boolean IsTSL; 

    /* certificate object to check if a XML signature was created by TSL signing certificate */
    protected X509Certificate                                                    ExpectedTSLSigningCertificate;

    /* public key to check if a XML signature was created by TSL signing key */
    protected PublicKey                                                          ExpectedTSLSigningPublicKey;

    /* input: parent's modal dialog, or null */
    protected DialogModalWait                                                    ModalDialog;

    /** where root nodes to be added */
    protected JPanel                                                             TreeHolderPanel;

    /** the root node to be used */
    protected DefaultMutableTreeNode                                             RootNode;

    /** the tree */
    protected Tree                                                               Tree;

    /* summary text accumulated from the verification results */
    protected String                                                             VerificationResultSummary;
	/**
	 * Element last passed to _setContent. isMultipleSignature, foundSignature and the verify
	 * methods all work on its owner document, and propertyChange hands it back to _setContent for
	 * a fresh run.
	 */
	protected Element RootElement;

    /* baseURI of the XML signature document */
    protected String                                                             BaseURI;

    /* our own document that contains the signature, after signature verification */
    protected Document                                                           VerifiedXMLSignatureDocument;

    /* value determined during signature verification */
    protected boolean                                                            IsChangedDuringVerification = false;

    /* detached toBeSigned informations */
    protected Vector                                                             DetachedToBeSignedInfos     = null;

    /* inside toBeSigned informations */
    protected Vector                                                             InsideToBeSignedInfos       = null;
  /**
   * Becomes true only after a configurator has accepted the three listeners.
   * activatePropertyChangeListening therefore retries on later calls until registration succeeds,
   * and it never registers twice.
   */
  protected boolean PropertyChangeListeningActivated;

    /* output data */
    protected List                                                               VerificationResultList      = null;

    /**
     * next step is needed in a multi business signature scenario
     */
    protected boolean                                                            MustVerifyAgain             = false;

    /**
     * if set, the signed content is known not to be encrypted,
     * so there is no need to test it
     */
    protected boolean SignedContentIsNotEncryptedHint;
  /**
   * Per-panel override of the full-view setting, set by enableFullView; null means the panel
   * follows the static ENABLE_FULL_VIEW.
   */
  protected Boolean EnableFullView;



    /**
         *  CertPathWizard stuff
         */
    protected CertPathWizardFactory CertPathWizardFactory = null;


	// --- Class
  protected static class TreeHolderPanel extends JPanel {
		private final XMLSigVerifierPanel owner;

    /**
     * Holder for one result tree. prepareVerifySignature adds a new one in the centre of the owner
     * panel, and the Tree constructor puts its scroll pane inside. _setContent finds a holder by
     * this type and removes it before new content is shown.
     */
    protected TreeHolderPanel(XMLSigVerifierPanel p_owner, LayoutManager layout) {
      super(layout);
      owner = p_owner;
    }
  }

  // --- Constructors
  public XMLSigVerifierPanel(App app) {
    // The assistant must be set before activatePropertyChangeListening runs, because that method
    // reaches the configuration manager through it. The encryption hint is copied from the static
    // default as it stands now.
    super(new BorderLayout());
    Assistant = app.getAssistant();
    SignedContentIsNotEncryptedHint = SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
    EnableFullView = null;
    activatePropertyChangeListening();
  }
  
  /**
   * Builds a panel that reports progress through the given wait dialog and takes its assistant
   * from that dialog. Verification still needs setControl and setVerifyContext before it can run.
   */
  public XMLSigVerifierPanel(DialogModalWait modaldialog) {
    super(new BorderLayout());
    ModalDialog = modaldialog;
    Assistant = modaldialog.getAssistant();
    SignedContentIsNotEncryptedHint = SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
    EnableFullView = null;
    activatePropertyChangeListening();
  }

  /**
   * Convenience constructor that wires in control, verify context and configuration manager at
   * once. It creates its own wait dialog through DialogModalWait.GetInstance for the application.
   */
  public XMLSigVerifierPanel(App app, A2ApiControl control, XMLVerifyContext verifycontext, ConfigManager configmanager) {
    this(app);
    ModalDialog = DialogModalWait.GetInstance(Assistant.getApp(), this, 600, 250, true);
    SignedContentIsNotEncryptedHint = SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
    EnableFullView = null;
    Control = control;
    VerifyContext = verifycontext;
    ConfigManager = configmanager;
  }
    
  // --- Operations
  
  public void setSignedContentIsNotEncryptedHint(boolean hint) {
    SignedContentIsNotEncryptedHint = hint;
  }
  
  public boolean getSignedContentIsNotEncryptedHint() {
    return SignedContentIsNotEncryptedHint;
  }
  
  /**
   * With the hint on, _verifyTSL checks the signature against this certificate, and its public key
   * is kept as well. Turning the hint off clears both expected values, so a later TSL run cannot
   * reuse them.
   */
  public void setIsTSLHint(boolean hint, X509Certificate expectedtslsigningcertificate) {
    IsTSL = hint;
    if(IsTSL) {
      if(expectedtslsigningcertificate == null) {
        throw new IllegalArgumentException("null expectedtslsigningcertificate");
      }
      ExpectedTSLSigningCertificate = expectedtslsigningcertificate;
      ExpectedTSLSigningPublicKey = expectedtslsigningcertificate.getPublicKey();
    }
    else {
      ExpectedTSLSigningCertificate = null;
      ExpectedTSLSigningPublicKey = null;
    }
  }
  
  /**
   * Public-key variant: the expected certificate is cleared, so _verifyTSL takes its public-key
   * branch and checks the signature against this key alone.
   */
  public void setIsTSLHint(boolean hint, PublicKey expectedtslsigningpublickey) {
    IsTSL = hint;
    if(IsTSL) {
      if(expectedtslsigningpublickey == null) {
        throw new IllegalArgumentException("null expectedtslsigningpublickey");
      }
      ExpectedTSLSigningCertificate = null;
      ExpectedTSLSigningPublicKey = expectedtslsigningpublickey;
    }
    else {
      ExpectedTSLSigningCertificate = null;
      ExpectedTSLSigningPublicKey = null;
    }
  }
 
  public boolean isTSL() {
    return IsTSL;
  }
  
  /**
   * Changes only the default that constructors copy; existing panels keep their own
   * SignedContentIsNotEncryptedHint.
   */
  public static void SetSignedContentIsNotEncryptedHint(boolean hint) {
    SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = hint;
  }
  
  public static boolean GetSignedContentIsNotEncryptedHint() {
    return SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
  }
  
  /**
   * Changes the class-wide default. Panels with an enableFullView override ignore it, and trees
   * already built keep the view they were built with until the next verification.
   */
  public static void EnableFullView(boolean enable) {
    ENABLE_FULL_VIEW = enable;
  }
  public static boolean IsFullViewEnabled() {
    return ENABLE_FULL_VIEW;
  }
  
  /**
   * Sets the per-panel override. Once it is set, no method here returns the panel to following the
   * static default.
   */
  public void enableFullView(boolean enable) {
    EnableFullView = new Boolean(enable);
  }
  /**
   * Resolves the effective view. With EnableFullView null the static ENABLE_FULL_VIEW decides;
   * otherwise the override does. For example, a static true combined with enableFullView(false)
   * yields false for this panel only.
   */
  public boolean isFullViewEnabled() {
    boolean retval = false;
    if(EnableFullView == null) {
      retval = IsFullViewEnabled();
    }
    else {
      retval = EnableFullView;
    }
    return retval;
  }
  
  /**
   * Read only by LoadIcons, so it affects icons loaded after this call. Icons already in memory
   * stay until propertyChange resets them.
   */
  public static void EnableBigSigVerIcons(boolean enable) {
    ENABLE_BIG_SIG_VER_ICONS = enable;
  }
  public static boolean IsBigSigVerIconsEnabled() {
    return ENABLE_BIG_SIG_VER_ICONS;
  }
  
  
  /**
   * Subscribes this panel to three AdvancedOptionsConfigurator properties when the application
   * offers a configuration manager with such a configurator. Otherwise nothing happens, and a
   * later call tries again.
   */
  protected void activatePropertyChangeListening() {

    if(PropertyChangeListeningActivated) return; // csak egyszer megy le
    
    if((Assistant != null) && (Assistant.getApp() instanceof AppWithConfigManager)) {
      
      AppWithConfigManager awcm = (AppWithConfigManager)Assistant.getApp();
      if( awcm.getConfigManager() != null) {
        ConfigManager configmanager = awcm.getConfigManager();
        
        AdvancedOptionsConfigurator advancedoptionsconfigurator = configmanager.getAdvancedOptionsConfigurator();
        if(advancedoptionsconfigurator != null) {
          // These property names must match the ones tested in propertyChange; any other name from
          // the configurator is ignored there.
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT",this);
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS",this);
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT",this);
          PropertyChangeListeningActivated = true;
        }
      }
    }
  }
  
	/**
	 * Must be set before _setContent runs, or the format flags are not detected for that content.
	 */
	public void setControl(A2ApiControl control) {
		Control = control;
	}
  
	public A2ApiControl getControl() {
		return Control;
	}
  
	/**
	 * Supplies the reference resolvers and search directories used during verification and when
	 * signed content is shown or saved. _setContent also requires it before it detects the format
	 * flags.
	 */
	public void setVerifyContext(XMLVerifyContext verifycontext) {
		VerifyContext = verifycontext;
	}
  
	public XMLVerifyContext getVerifyContext() {
		return VerifyContext;
	}
  
	/**
	 * When null, errors are reported through the assistant's error window instead of
	 * handleThrowable.
	 */
	public void setConfigManager(ConfigManager configmanager) {
		ConfigManager = configmanager;
	}
  
	public ConfigManager getConfigManager() {
		return ConfigManager;
	}
	
  public AppAssistant getAssistant() {
    return Assistant;
  }

  /**
   * A null dialog turns off progress display; the verify paths check for null before each use.
   */
  public void setModalDialog(DialogModalWait dialog) {
    ModalDialog = dialog;
  }
  
  public DialogModalWait getModalDialog() {
    return ModalDialog;
  }
  
  /**
   * Always returns the one chooser but resets it each time to a single-file setup, because
   * doSaveSignedObject switches the same instance to directory mode and changes its title and
   * button text.
   */
  public FileChooser getFileChooser() {
    if(FileChooser == null) {
      FileChooser = new FileChooser();
      // The parent frame is taken at creation only; later calls do not change it.
      FileChooser.setAppFrame(getAssistant().getApp().getFrame());
    }
    FileChooser.setPreferredForcedSize(60, 40);
    FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileChooser.setMultiSelectionEnabled(false);
    FileChooser.setDialogTitle(getAssistant().translateIt("Fájl mentése"));
    FileChooser.setApproveButtonText(getAssistant().translateIt("OK"));
    FileChooser.setCurrentDirectory(null);
    return FileChooser;
  }

  /**
   * Pushes a new look and feel to the wait dialog, chooser, text area and viewers, which are not
   * children of this panel. JPanel's constructor also calls this before instance fields are set,
   * and the null checks tolerate that.
   */
  public void updateUI()
  {
    super.updateUI();
    
    if(getModalDialog() != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(getModalDialog());
    }
    if(FileChooser != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(FileChooser);
    }
    // The text area, dialog and viewers are static, so any panel's updateUI refreshes them for
    // every panel.
    if(TEXT_AREA != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(TEXT_AREA);
    }
    if(DIALOG != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(DIALOG);
    }
    if(CERTIFICATE_VIEWER_PANEL != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(CERTIFICATE_VIEWER_PANEL);
    }
    if(TIMESTAMP_VIEWER_PANEL != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(TIMESTAMP_VIEWER_PANEL);
    }
    if(OCSP_VIEWER_PANEL != null) {
      javax.swing.SwingUtilities.updateComponentTreeUI(OCSP_VIEWER_PANEL);
    }
  
  }
  
  /**
   * These flags are meaningful only after _setContent, and clearContent resets them.
   */
  public boolean isXMLDSIG() {
    return IsXMLDSIG;
  }
  
  public boolean isXADES() {
    return IsXADES;
  }
  
  public boolean isCS() {
    return IsCS;
  }
  
  public boolean isEANR() {
    return IsEANR;
  }
  
  /**
   * Decides whether the document holds more than one signature: a XAdES CounterSignature under
   * either supported XAdES namespace, a second sibling ds:Signature, or a cs MultipleSignature
   * root. XPath failures are swallowed, so an unreadable document counts as single.
   */
  public boolean isMultipleSignature() {
    
    if(getRootElement() == null) {
      return false;
    }
    
    // XAdES ellenaláírás (CounterSignature) vagy több ds:Signature esetén több aláírás van
    try {
      org.w3c.dom.Document document = getRootElement().getOwnerDocument();
      
      // XPathAPI resolves the prefixes in the expression from namespace declarations on this
      // detached helper element, which is never inserted into the document.
      final org.w3c.dom.Element nscontext = document.createElementNS(null, "namespaceContext");
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.2.2#");
      org.w3c.dom.Element countersignatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
      if(countersignatureelement != null) {
        return true;
      }
      
      // The same helper element is reused; rewriting xmlns:xades binds the prefix to the newer
      // XAdES namespace for the second query.
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");
      countersignatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
      if(countersignatureelement != null) {
        return true;
      }
      
    }
    catch(java.lang.Throwable t) {
      // nem kötelező ilyen lehet
    }
    
    try {
      org.w3c.dom.Document document = getRootElement().getOwnerDocument();
      
      final org.w3c.dom.Element nscontext = document.createElementNS(null, "namespaceContext");
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
      // Under standard XPath, //ds:Signature[2] matches a ds:Signature that is the second such
      // child of its own parent. Two signatures under different parents therefore do not satisfy
      // this test.
      org.w3c.dom.Element signatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//ds:Signature[2]", nscontext);
      if(signatureelement != null) {
        return true;
      }
    }
    catch(java.lang.Throwable t) {
      // nem kötelező ilyen lehet
    }
    
    // The final test counts a root named MultipleSignature as multiple only when _setContent found
    // the cs namespace on it.
    if(IsCS && (getRootElement().getLocalName().equals("MultipleSignature"))) {
      return true;
    }
    
    return false;
  
  }
  
  /**
   * Always false here, so the token-list branches of _doVerify and _reVerify are never taken
   * unless a subclass overrides this.
   */
  public boolean isTokenListType() {
    return false;
  }
  
  public boolean isTokenType() {
    return false;
  }
  
	/**
	 * Null until _setContent has run with a non-null element.
	 */
	public Element getRootElement() {
		return RootElement;
	}
  
	/**
	 * Resets flags and results before a new run and gives fresh result containers. RootElement,
	 * BaseURI, the tree and its holder panel are left unchanged.
	 */
	public void clearContent() {
		IsXMLDSIG = false;
		IsXADES = false;
		IsEANR = false;
		IsCS = false;
		VerificationResultSummary = null;
		VerifiedXMLSignatureDocument = null;
		IsChangedDuringVerification = false;
		// New vectors each run, because AddNodesFromVerificationResult appends to whatever vectors
		// it is handed; reusing them would mix in signed contents of earlier runs.
		DetachedToBeSignedInfos = new Vector();
    InsideToBeSignedInfos = new Vector();
    VerificationResultList = new ArrayList();
    MustVerifyAgain = false;
  }
  
	/**
	 * Parses XML text and shows it; a null text clears the panel instead.
	 */
	public void setContent(final String xmltext)
  throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, javax.xml.transform.TransformerException, java.io.IOException {
    this.setContent(xmltext, (String)null);
  }

	/**
	 * The text is encoded as UTF-8 and parsed by Util.ReadDocumentFrom. The document-based
	 * overload then takes over.
	 */
	public void setContent(final String xmltext, String baseuri)
  throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, javax.xml.transform.TransformerException, java.io.IOException {

    if(xmltext == null) {
      clearContent();
      return;
    }
    
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    baos.write(xmltext.getBytes("UTF-8"));
    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(baos.toByteArray());
    org.w3c.dom.Document document = Util.ReadDocumentFrom(bais);
    
    setContent(document, baseuri);
  
  }
  
	/**
	 * No base URI; the verify methods then use their default names.
	 */
	public void setContent(Document document) {
    this.setContent(document, (String)null);
  }
  
	/**
	 * Only the document element is handed on, but the verify methods work on its owner document,
	 * so the whole document is still examined.
	 */
	public void setContent(Document document, String baseuri) {
    this.setContent(document.getDocumentElement(), baseuri);
  }
  
	public void setContent(final Element element) {
    this.setContent(element, (String)null);   
  }
  
	/**
	 * Queues _setContent through SwingHelper.RunOnEventDispatchThread. Anything thrown there is
	 * logged and not passed back to the caller, so such a failure shows only in the log.
	 */
	public void setContent(final Element element, final String baseuri) {
    
    // A tartalom beállítása az event dispatch szálon fut
    Runnable r = new Runnable() {
			public void run() {
				try {
          _setContent(element, baseuri);
				}
        catch(java.lang.Throwable t) {
          LOGGER.error("Got throwable in setContent(Element,String)", t);
				}
			}
		};
    telvilia.ext.client.SwingHelper.RunOnEventDispatchThread(r);
  }
  
	protected void _setContent(Element element) {
    this._setContent(element, (String)null);
  }
  
	/**
	 * Prepares a new element for verification. It clears earlier results, removes the previous
	 * tree holder and stores element and base URI. When control and verify context are set, it
	 * also derives the format flags. It builds no tree; doVerify does that.
	 */
	protected void _setContent(Element element, String baseuri) {
    
		clearContent();
    
		if(element == null) {
      return;
    }
    
    // Retried here because the constructor's attempt succeeds only when a configurator already
    // existed at that time.
    this.activatePropertyChangeListening();

    // Kitöröljük a viewerpanel tartalmát
    for(int i=0;i<this.getComponentCount();i++) {
      if(this.getComponent(i) instanceof TreeHolderPanel) {
        this.remove(i);
        break; // egy is elég
      }
    }    

    this.RootElement = element;
    this.BaseURI = baseuri;
    
    this.getAssistant();
    // Without a control or verify context, the element is still stored but the format flags stay
    // false.
    if(this.getControl() == null) {
      return;
    }
    if(this.getVerifyContext() == null) {
      return;
    }
    
    IsXMLDSIG = false;
    IsXADES = false;
    IsEANR = false;
    IsCS = false;
    VerificationResultSummary = null;
    VerificationResultList = new ArrayList();
    final org.w3c.dom.Element rootelement = this.getRootElement();

    // Namespace tornázás
    // mindegyik lokális változó nem üres, ha a namespace szerepel a gyökérelemen: ekkor a deklaráló attribútum neve
    String dsigxmlns = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/","http://www.w3.org/2000/09/xmldsig#");
    String xadesxmlns122 = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/","http://uri.etsi.org/01903/v1.2.2#");
    String xadesxmlns132 = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/","http://uri.etsi.org/01903/v1.3.2#");
    String csxmlns = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/","http://www.telvilia.hu/ns/cs#");
    String eanrxmlns = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/", NAMESPACE_SPEC_EANR);
    
    int i;
    org.w3c.dom.Node node;
    org.w3c.dom.NamedNodeMap namednodemap = rootelement.getAttributes();
    final int length = namednodemap.getLength();
    StringBuffer sb;
    // Scans every attribute of the root. An attribute whose value is a known namespace URI records
    // its name; for example, an xmlns:ds attribute holding the XML-DSig namespace sets dsigxmlns
    // to "xmlns:ds". Declarations on descendant elements are not seen here.
    for(i=0;i<length;i++) {
      sb = new StringBuffer();
      node = namednodemap.item(i);
      
      if(node instanceof Attr) {
        Attr attr = (Attr)node;
        sb.append(" ");
        sb.append(attr.getName());
        sb.append("=");
        sb.append("\"");
        sb.append(attr.getValue());
        sb.append("\"");
        if("http://www.w3.org/2000/09/xmldsig#".equals(attr.getValue())) {
					dsigxmlns = attr.getName();
				}
				else if("http://uri.etsi.org/01903/v1.2.2#".equals(attr.getValue())) {
					xadesxmlns122 = attr.getName();
				}
        else if("http://uri.etsi.org/01903/v1.3.2#".equals(attr.getValue())) {
					xadesxmlns132 = attr.getName();
				}
        else if("http://www.telvilia.hu/ns/cs#".equals(attr.getValue())) {
					csxmlns = attr.getName();
				}
        else if(NAMESPACE_SPEC_EANR.equals(attr.getValue())) {
					eanrxmlns = attr.getName();
				}
      }
    }
    
    // Any non-empty name sets its flag; both XAdES namespace versions map to the single IsXADES
    // flag.
    if(!UTIL_.Empty(dsigxmlns)) {
      IsXMLDSIG = true;
    }
    if(!UTIL_.Empty(xadesxmlns122)) {
      IsXADES = true;
    }
    if(!UTIL_.Empty(xadesxmlns132)) {
      IsXADES = true;
    }
    if(!UTIL_.Empty(csxmlns)) {
      IsCS = true;
    }
    if(!UTIL_.Empty(eanrxmlns)) {
      IsEANR = true;
    }

	}
  
  /**
   * May be null. Verification and the certificate path wizard then fall back to fixed default
   * names.
   */
  public String getBaseURI() {
    return BaseURI;
  }
	
	/**
	 * Az aláírt tartalmmal rendelkező XML dokumentum URI címkéje.
	 */
	public static class SignedReferenceLabel extends JLabel
	{
		protected String URI;
		
		/**
		 * Konstruktor.
		 * 
		 * @param uri
		 */
		public SignedReferenceLabel(String uri)
		{
			// The URI is shown as the label text and also kept for getReferencedId.
			super(uri);
			URI = uri;
		}
		
		/**
		 * Lekérdezi az URI címet.
		 * 
		 * @return
		 */
		public String getURI()
		{
			return URI;
		}
		
		/**
		 * Ha az URI címe szerint azon belüli elemre mutat -- '#' jellel kezdődik -- akkor:
		 * <ul>
		 * <li>lekéri a hivatkozott azonosítót;
		 * <li>egyébként null értékkel tér vissza.
		 * 
		 * @return
		 */
		public String getReferencedId()
		{
			// Only same-document references starting with '#' yield an id. For any other URI this
			// returns null, and doShowSignedReference then does nothing.
			String id = null;
			// Ha az URI '#' jellel kezdődik, akkor azon belüli elemre mutat
			if( URI.startsWith("#") )
				id = Util.Substr(URI,2);
			return id;
		}
	}
	
	/**
	 * Tartalmazza a feldolgozáshoz szükséges adatokat: OCSP válasz, tanúsítványlánc.
	 */
	public static class OCSPandCertificates
	{
		/**
		 * Pairs an OCSP response with the certificates of the verification result it came from, so
		 * the OCSP viewer can find the certificate the response is about. The renderer and
		 * showDialog unwrap it.
		 */
		protected OCSPResponse_ OCSPResponse;
		
		/**
		 * May be null when CreateOCSPResponseNode had no verification result.
		 */
		protected List CertList;
		
		/**
		 * Konstruktor
		 * 
		 * @param ocspresponse
		 * @param certlist		Java leiró objektumok listája: hu.telvilia.cryptosigno.api.a2.certman.objects.CertificateList_
		 * 						Itt:
		 * 						<ul>
		 * 						<li>NULL ág esetén a gyökértanúsítványt jelenti;
		 * 						<li>root ágnál a lánc következő tagját jelenti
		 * 						</ul> 
		 */
		public OCSPandCertificates(OCSPResponse_ ocspresponse, List certlist)
		{
			OCSPResponse = ocspresponse;
			CertList = certlist;
		}
		
		/**
		 * Lekérdezi az OCSP választ
		 * 
		 * @return
		 */
		public OCSPResponse_ getOCSPResponse()
		{
			return OCSPResponse;
		}
		
		/**
		 * Lekérdezi a tanúsítványláncot
		 * 
		 * @return
		 */
		public List getCertList()
		{
			return CertList;
		}
	}

	/**
	 * True only when a format flag or the multiple-signature check fires and XMLMultipleSignature
	 * can also locate a first signature element. Any exception from that lookup turns the answer
	 * to false.
	 */
	public boolean foundSignature()
	{
		boolean retval = false;
		if ((isXMLDSIG() || isXADES() || isCS() || isEANR() || isMultipleSignature()))
		{
			retval = true;
		}
		if (retval == true)
		{
			retval = false;
			try
			{
				XMLMultipleSignature multisig = null;
				// When XAdES 1.3.2 support is present, the constructor that also takes the base
				// URI is used.
				if (CommonUtils.IsXAdES132Available())
				{
					multisig = new XMLMultipleSignature(this.getRootElement().getOwnerDocument(), BaseURI);
				}
				else
				{
					multisig = new XMLMultipleSignature(this.getRootElement().getOwnerDocument());
				}
				// Only the absence of an exception matters here; the element itself is not used.
				multisig.getFirstSignatureElement();
				retval = true;
			}
			catch (Exception e)
			{
				// couldn't find at least one signature
			}
		}
		return retval;
	}

	/**
	 * Adds a fresh holder panel in the centre of this panel on the event dispatch thread. The next
	 * Tree constructor fills it with its scroll pane, so this must run before any Tree is built.
	 */
	protected void prepareVerifySignature()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				TreeHolderPanel = new TreeHolderPanel(XMLSigVerifierPanel.this, new BorderLayout());
				XMLSigVerifierPanel.this.add(TreeHolderPanel, "Center");
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	/**
	 * Queues full expansion on the event dispatch thread, so worker threads can call it; the
	 * private variant does the work.
	 */
	public void fullExpandTree() 
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				fullExpandTree_();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	/**
	 * Re-reads getRowCount on every pass, so rows that appear when a node expands are reached
	 * later in the same loop and the whole tree opens in one sweep. For example, with a root
	 * holding A and B, expanding row 0 adds rows 1 and 2, which are expanded next.
	 */
	private void fullExpandTree_()
	{
		try
		{
			for (int i = 0; i < Tree.getRowCount(); i++)
			{
				Tree.expandRow(i);
			}
		}
		catch (Throwable t)
		{
			LOGGER.error("Got throwable in fullExpandTree_",t);
		}
	}

	/**
	 * Revalidates the tree, its scroll pane and its holder as well as this panel, so newly added
	 * nodes and changed sizes show up.
	 */
	public void refreshView()
	{
		if (Tree != null)
		{
			Tree.refreshView();
		}
		revalidate();
		repaint();
	}

	/**
	 * Each new Tree gets its own mouse and key listener. Calling this twice for the same Tree
	 * would run every action twice per click.
	 */
	protected void setupTreeListeners()
	{
		Tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				mouseClickedOnTree(e);
			}

		});
		Tree.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				keyPressedOnTree(e);
			}

		});
	}

	/**
	 * Handles double clicks only. PKI objects open in a viewer, SignedObject nodes with target 1
	 * are shown and with target 2 saved, and a SignedReferenceLabel shows the referenced XML. A
	 * click with nothing selected is ignored.
	 */
	protected void mouseClickedOnTree(MouseEvent e)
	{
		// The tree uses single selection, so the minimum selected row is -1 exactly when nothing
		// is selected.
		int rowno = Tree.getMinSelectionRow();
		if (rowno == -1)
		{
			return;
		}

		DefaultMutableTreeNode selectednode = (DefaultMutableTreeNode)Tree.getLastSelectedPathComponent();
		Object userobject = selectednode.getUserObject();
		if (e.getClickCount() == 2 && 
				(
						userobject instanceof X509Certificate || 
						userobject instanceof X509CRL || 
						userobject instanceof TimeStampResp || 
						userobject instanceof OCSPResponse_ || 
						userobject instanceof OCSPandCertificates 
				)
			)
		{
			showDialog(userobject);
		}
		else
		if (e.getClickCount() == 2 && userobject instanceof SignedObject)
		{
			SignedObject signedobject = (SignedObject)userobject;
			if (signedobject.getTarget() == 1)
			{
				doShowSignedObject(signedobject);
			}
			else if (signedobject.getTarget() == 2)
			{
				doSaveSignedObject(signedobject);
			}
		}
		else if (e.getClickCount() == 2 && userobject instanceof SignedReferenceLabel)
		{
			SignedReferenceLabel signedreferencelabel = (SignedReferenceLabel)userobject;
			doShowSignedReference(signedreferencelabel);
		}
	}

	/**
	 * Keyboard twin of mouseClickedOnTree: Enter, whose key char is '\n', runs the same actions on
	 * the selected node.
	 */
	protected void keyPressedOnTree(KeyEvent e)
	{
		int rowno = Tree.getMinSelectionRow();
		if (rowno == -1)
		{
			return;
		}

		DefaultMutableTreeNode selectednode = (DefaultMutableTreeNode)Tree.getLastSelectedPathComponent();
		Object userobject = selectednode.getUserObject();
		if (e.getKeyChar() == '\n' && 
				(
						userobject instanceof X509Certificate || 
						userobject instanceof X509CRL || 
						userobject instanceof TimeStampResp || 
						userobject instanceof OCSPResponse_ || 
						userobject instanceof OCSPandCertificates 
				)
		)
		{
			showDialog(userobject);
		}
		else if (e.getKeyChar() == '\n' && userobject instanceof SignedObject)
		{
			SignedObject signedobject = (SignedObject)userobject;
			if (signedobject.getTarget() == 1)
			{
				doShowSignedObject(signedobject);
			}
			else if (signedobject.getTarget() == 2)
			{
				doSaveSignedObject(signedobject);
			}
		}
		else if (e.getKeyChar() == '\n' && userobject instanceof SignedReferenceLabel)
		{
			SignedReferenceLabel signedreferencelabel = (SignedReferenceLabel)userobject;
			doShowSignedReference(signedreferencelabel);
		}
	}


	/**
	 * Opens certificates, timestamps and OCSP responses in their shared viewer inside the shared
	 * DIALOG. Any other object, or one whose viewer cannot be created, is shown as text in
	 * TEXT_AREA when an HTML description exists. GetPKIObjectHtmlDescription fills the header and
	 * description buffers used for that text view.
	 */
	protected void showDialog(Object pkiobject)
	{
		StringBuffer headersb = new StringBuffer();
		StringBuffer descsb = new StringBuffer();
		App app = getAssistant().getApp();
		XMLTreeViewerPanel.ApplyPKIObjectInLabel(pkiobject, null);
		String html = XMLTreeViewerPanel.GetPKIObjectHtmlDescription(pkiobject, app, headersb, descsb);

		boolean handled = false;

		if (pkiobject instanceof X509Certificate)
		{
			// Created once and kept in a static field. A null application leaves it null, and the
			// object then falls through to the text view.
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (CERTIFICATE_VIEWER_PANEL == null)
				{
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						CERTIFICATE_VIEWER_PANEL = new CertificateViewerPanel(app, configmanager);
					}
				}
				if (CERTIFICATE_VIEWER_PANEL != null)
				{
					// Set before the certificate, so the viewer's path wizard belongs to this
					// panel's verified document. A null wizard is set too, replacing whatever the
					// shared viewer was given before.
					handleCertPathWizardSettings(CERTIFICATE_VIEWER_PANEL);
					CERTIFICATE_VIEWER_PANEL.setCertificate((X509Certificate)pkiobject);
					String title = app.getAssistant().translateIt("Tanúsítvány:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, CERTIFICATE_VIEWER_PANEL);
				}
			}
		}
		else if (pkiobject instanceof TimeStampResp)
		{
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (TIMESTAMP_VIEWER_PANEL == null)
				{
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						TIMESTAMP_VIEWER_PANEL = new TimeStampViewerPanel(app, configmanager);
					}
				}
				if (TIMESTAMP_VIEWER_PANEL != null)
				{
					handleCertPathWizardSettings(TIMESTAMP_VIEWER_PANEL);
					TIMESTAMP_VIEWER_PANEL.setTimeStamp((TimeStampResp)pkiobject);
					String title = app.getAssistant().translateIt("Időbélyeg:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, TIMESTAMP_VIEWER_PANEL);
				}
			}
		}
		else if (pkiobject instanceof OCSPResponse_ || pkiobject instanceof OCSPandCertificates)
		{
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (OCSP_VIEWER_PANEL == null)
				{
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						OCSP_VIEWER_PANEL = new OCSPViewerPanel(app, configmanager);
					}
				}
				if (OCSP_VIEWER_PANEL != null)
				{
					OCSPResponse_ ocspresponse = null;
					List certlist = null;
					// A bare response comes without a certificate list; the wrapper built by
					// CreateOCSPResponseNode also carries the certificates of its verification
					// result.
					if (pkiobject instanceof OCSPResponse_)
					{
						ocspresponse = (OCSPResponse_)pkiobject;
					}
					else
					{
						OCSPandCertificates ocspandcertificates = (OCSPandCertificates)pkiobject;
						ocspresponse = ocspandcertificates.getOCSPResponse();
						certlist = ocspandcertificates.getCertList();
					}
					handleCertPathWizardSettings(OCSP_VIEWER_PANEL);
					OCSP_VIEWER_PANEL.setOCSPResponse(ocspresponse, certlist);
					String title = app.getAssistant().translateIt("OCSP válasz:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, OCSP_VIEWER_PANEL);
				}
			}
		}
		
		// Fallback for objects without a dedicated viewer, such as CRLs. The shared text area is
		// created once with the first header. Later calls replace its text and title, then trigger
		// the listener it created with a synthetic event.
		if (!handled && html != null)
		{
			if (TEXT_AREA == null && app != null)
			{
				TEXT_AREA = new InputTextArea(app.getAssistant(), headersb.toString());
				TEXT_AREA.customizeToViewOnly();
				TEXT_AREA_ACTION_LISTENER = TEXT_AREA.createActionListener();
			}
			if (TEXT_AREA != null)
			{
				TEXT_AREA.setText(descsb.toString());
				TEXT_AREA.setFullScreenTitle(headersb.toString());
				TEXT_AREA_ACTION_LISTENER.actionPerformed(new ActionEvent(TEXT_AREA, 0, ""));
			}
		}
	}

	/**
	 * Runs _doVerify on a new thread, so the event dispatch thread stays free for the wait dialog
	 * and for the tree building that _doVerify schedules there.
	 */
	public void doVerify()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				_doVerify();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Full verification run. It shows the wait dialog, confirms a signature exists, adds a holder
	 * panel and dispatches to the fitting verify method. It then puts the verdict text and icon on
	 * the root label, expands and refreshes, disposes persistent-store resolvers and announces
	 * completion. Errors go to the configuration manager or the error window.
	 */
	protected void _doVerify()
	{
		AppAssistant ass = getAssistant();
		StringBuffer sb = new StringBuffer();
		if (getModalDialog() != null)
		{
			DialogModalWait modaldialog = getModalDialog();
			// Progress is shown without a bar; the finally block below hides the dialog whatever
			// happens.
			modaldialog.setTitle(ass.translateIt("Ellenőrzés"));
			modaldialog.setMessage(ass.translateIt("Aláírás ellenőrzése ..."));
			modaldialog.setProgressBarVisible(false);
			modaldialog.showIt();
		}

		try
		{
			// Runs when neither XML-DSig, EANR, cs nor a multiple signature was detected; a XAdES
			// flag alone still lands here. The document may hold a signature declared below the
			// root, so an XPath search for any ds:Signature decides, and finding none raises a
			// user alert.
			if (!isXMLDSIG() && !isEANR() && !isMultipleSignature() && !isCS())	{
				boolean found = false;
				
				Document document = getRootElement().getOwnerDocument();
				
				Element nscontext = document.createElementNS(null, "namespaceContext");
				nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				Element sigelement = (Element)XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
				if (sigelement != null)  {
					found = true;
				}
				if (!found)	{
					throw new NormalAppAlertException(ass.translateIt("A megadott XML dokumentum nem tartalmaz elektronikus aláírást."));
				}
				else  {
					prepareVerifySignature();
				}
			}
			else  {
				prepareVerifySignature();
			}

			VerificationResultSummary = null;
			VerificationResultList = new ArrayList();
			// Order matters: a TSL hint wins over every format flag, and single XML-DSig or XAdES
			// documents also go through _verifyMultipleSignature, which copes with one signature.
			// Only documents flagged cs or EANR alone, or found only by the XPath search without a
			// XAdES flag, reach _verifySignature.
			if (isTSL())  {
				_verifyTSL();
			}
			else if (isTokenListType())  {
				_verifyTokenListType();
			}
			else if (isTokenType())  {
				_verifyTokenType();
			}
			else if (isMultipleSignature())  {
				_verifyMultipleSignature();
			}
			else if (isXMLDSIG() || isXADES())	{
				_verifyMultipleSignature();
			}
			else  {
				_verifySignature();
			}

			// Each verify method replaces RootNode. Its padded label text is trimmed and rebuilt
			// with the translated verdict, so a title T becomes " T: <verdict> ". A summary other
			// than the three known values adds no verdict word.
			JLabel label = (JLabel)RootNode.getUserObject();
			sb.setLength(0);
			sb.append(" ");
			sb.append(label.getText().trim());
			sb.append(": ");
			if ("INVALID".equals(VerificationResultSummary))    {
				sb.append(ass.translateIt("ÉRVÉNYTELEN"));
			}
			else if ("INCOMPLETE".equals(VerificationResultSummary))  {
				sb.append(ass.translateIt("BEFEJEZETLEN"));
			}
			else if ("VALID".equals(VerificationResultSummary))   {
				sb.append(ass.translateIt("ÉRVÉNYES"));
			}
			sb.append(" ");
			label.setText(sb.toString());
			label.setToolTipText(sb.toString());
			// Picks the SIGVER icon by verdict and adds vertical padding; the call changes the
			// same label object.
			label = CustomizeSignatureVerificationResultLabel(label, VerificationResultSummary);
			
			fullExpandTree();
			refreshView();

			// Resolvers reading from a persistent store are released once the tree is built. Other
			// resolver types stay usable for showing and saving signed content later.
			XMLVerifyContext verifycontext = VerifyContext;
			Vector v = verifycontext.getReferenceResolvers();
			int n = v.size();
			for (int i = 0; i < n; i++)	{
				if (v.elementAt(i) instanceof ReferenceResolverFromPersistentStore)	{
					ReferenceResolverFromPersistentStore resolver = (ReferenceResolverFromPersistentStore)v.elementAt(i);
					resolver.dispose();
				}
			}
			// Listeners get the summary string as the old value and the verified document as the
			// new value; the property name is the same text as PROPERTY_VERIFICATION_COMPLETE. No
			// event fires when the run ended in an exception.
			firePropertyChange("VERIFICATION_COMPLETE", getVerificationResultSummary(), getVerifiedXMLSignatureDocument());
		}
		catch (NoClassDefFoundError e)	{
			// A missing class is only logged. The finally block still hides the wait dialog, and
			// no completion event fires.
			LOGGER.error("Got NoClassDefFoundError in _doVerify", e);
			return;
		}
		catch (Throwable t)  {
			// Hidden before the error is reported, so the error window does not sit behind the
			// modal wait dialog; finally hides it again.
			if (getModalDialog() != null)  {
				getModalDialog().hideIt();
			}
			if (this.getConfigManager() != null)  {
				getConfigManager().handleThrowable(this, t, null);
			}
			else {
				ass.errorWindow(this,t);
			}
			return;
		}
		finally  {
			if (getModalDialog() != null)  {
				getModalDialog().hideIt();
			}
		}
	}

	/**
	 * Shows results computed elsewhere without verifying again, on a new thread like doVerify. The
	 * list must follow the signature layout of the current root element, because results are
	 * paired with signatures by position.
	 */
	public void setVerificationResultListToDisplay(final List verificationresultlist, final boolean isfullviewenabled)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				_setVerificationResultListToDisplay(verificationresultlist, isfullviewenabled);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Belső segédosztály beláváshoz.
	 */
	public static class Level
	{
		/**
		 * Az érték.
		 */
		private int Value = 1;
		/**
		 * Azt mondja, hogy a jelenlegi grafikus komponensek egymás mellett vannak
		 * <ul>
		 * <li>igaz értéke esetén egymás mellett helyezkednek el
		 * <li>hamis esetén egymás alatt
		 */
		private boolean IsParallel = true;
		
		/**
		 * Növeli az értéket.
		 */
		public void increment()
		{
			// The recursive tree builders increment this before descending into counter-signatures
			// and decrement it after returning, so it tracks the current nesting depth, starting
			// at 1.
			Value++;
		}
		
		/**
		 * Csökkenti az értéket.
		 */
		public void decrement()
		{
			Value--;
		}
		
		/**
		 * Lekérdezi az értéket
		 * 
		 * @return
		 */
		public int getValue()
		{
			return Value;
		}
		
		/**
		 * Lekérdezi, hogy a jelenlegi verziószintnél a grafikus komponensek egymás alatt vagy 
		 * egymás mellett vannak.
		 * 
		 * @return
		 */
		public boolean isParallel()
		{
			return IsParallel;
		}
		
		/**
		 * Lekérdezi, hogy a jelenlegi verziószintnél a grafikus komponensek egymás alatt vagy 
		 * egymás mellett vannak.
		 * 
		 * @return
		 */
		public boolean isCounter()
		{
			// The inverse of isParallel: true after setCounter and until the next setParallel.
			return !IsParallel;
		}
		
		/**
		 * A jelenlegi verziószintnél azt jelzi, hogy a grafikus komponensek egymás mellett vannak.
		 * 
		 */
		public void setParallel()
		{
			IsParallel = true;
		}
		
		/**
		 * A jelenlegi verziószintnél azt jelzi, hogy a grafikus komponensek egymás alatt vannak.
		 * 
		 */
		public void setCounter()
		{
			IsParallel = false;
		}
		
		/**
		 * Szöveggé alakítja a példányt.
		 * 
		 * @return
		 */
		public String toString()
		{
			// Debug text, for example "Level: 2 (counter)" after one increment and setCounter.
			StringBuffer sb = new StringBuffer();
			sb.append("Level: ").append(Value).append(" ");
			if( isParallel() )
				sb.append("(parallel)");
			else
				sb.append("(counter)");
			return sb.toString();
		}
	}

    /**
     * <p>Shows verification results in tree.
     *
     * @param verificationresultlist The verification result list.
     * @param isfullviewenabled Sets full view on/off.
     */
    protected void _setVerificationResultListToDisplay(
                    List verificationresultlist, final boolean isfullviewenabled) {
        Iterator it = null; 
        XMLSignatureVerificationResult verificationresult = null;
        String title = null;
        JLabel label = null;
        AppAssistant ass = getAssistant(); 
        StringBuffer sb = new StringBuffer();
        final App app = ass.getApp();
        // The flags are saved and restored around clearContent, which resets them, because the
        // branch choice below depends on them.
        final boolean isxmldsig = IsXMLDSIG, isxades = IsXADES, iseanr = IsEANR, iscs = IsCS;
        clearContent();
        IsXMLDSIG = isxmldsig; IsXADES = isxades; IsEANR = iseanr; IsCS = iscs;

        if (getModalDialog()!=null) {
            DialogModalWait modaldialog = getModalDialog();
            modaldialog.setTitle(ass.translateIt("Ellen\u0151rz\u00e9s"));
            modaldialog.setMessage(ass.translateIt("Al\u00e1\u00edr\u00e1s ellen\u0151rz\u00e9se ..."));
            modaldialog.setProgressBarVisible(false);
            modaldialog.showIt();
        }

        try {
            VerificationResultSummary = null;
            VerificationResultList = verificationresultlist;

            prepareVerifySignature(); 
            String signatureverificationresult = "VALID";

            // Folds all verdicts with XMLSignatureFactory.MultipleVerificationResult, starting
            // from "VALID"; an empty list leaves "VALID".
            it = verificationresultlist.listIterator();
            while (it.hasNext()) {
                verificationresult = (XMLSignatureVerificationResult)it.next();
                signatureverificationresult = 
                    XMLSignatureFactory.MultipleVerificationResult(
                        signatureverificationresult, 
                        verificationresult.getResult()); 
            }
            // For a single signature, AddNodesFromVerificationResult folds that result into this
            // value once more. In the multiple branch the recursive helper keeps its own local
            // summary, so this fold is what the root label shows.
            VerificationResultSummary = signatureverificationresult;

            boolean multiple = false; 
            // title line
            if (isTSL()) {
                title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
            } else if (isTokenListType()) {
                throw new UnsupportedOperationException("Unsupported: _verifyTokenListType"); 
            } else if (isTokenType()) {
                throw new UnsupportedOperationException("Unsupported: _verifyTokenType"); 
            } else if (isMultipleSignature()) {
                // Single XML-DSig and XAdES documents also set multiple. This matches the route
                // _doVerify takes through _verifyMultipleSignature, so the result list is walked
                // the same way it was produced.
                multiple = true; 
                title = ass.translateIt("T\u00f6bbsz\u00f6r\u00f6s elektronikus al\u00e1\u00edr\u00e1s"); 
            } else if (isXMLDSIG() || isXADES()) {
                multiple = true; 
                // not a multiple signature here: titled as _verifyMultipleSignature titles it
                title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
            } else { 
                title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
            }

            // A fresh root replaces any earlier one; the verdict text is appended to its label
            // further down.
            RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title)); 

            {
                // The Tree constructor places itself into the holder panel added by
                // prepareVerifySignature above. setupTreeListeners reads Tree right after, so it
                // relies on this runnable having finished when RunOnEventDispatchThread returns.
                Runnable r = new Runnable() {
                    public void run() { 
                        Tree = new Tree(XMLSigVerifierPanel.this, app, RootNode, TreeHolderPanel, 
                                                isfullviewenabled);
                    }
                };
                SwingHelper.RunOnEventDispatchThread(r);
            }

            setupTreeListeners();

            String baseuri = "document.xml";
            if (!Util.Empty(BaseURI)) {
                baseuri = BaseURI;
            }

            MustVerifyAgain = false; 
            // Only the first result is used. An empty list makes get(0) throw, and the generic
            // catch below reports that.
            if (!multiple) {
                verificationresult = (XMLSignatureVerificationResult)verificationresultlist.get(0);
                // The verified document is rebuilt from the result's XML text rather than taken
                // from the displayed DOM.
                VerifiedXMLSignatureDocument = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());
                // Accumulated with |=, so one changed signature marks the whole panel as changed.
                IsChangedDuringVerification |= verificationresult.isChangedDuringVerification();

                DefaultMutableTreeNode node_verificationresult = 
                        new DefaultMutableTreeNode(verificationresult);

                RootNode.add(node_verificationresult);

                VerificationResultSummary = AddNodesFromVerificationResult(node_verificationresult, 
                        verificationresult, 0, getControl(), ass, VerificationResultSummary,  
                        DetachedToBeSignedInfos, InsideToBeSignedInfos, isfullviewenabled); 
            } else { // all else is multiple 
                // The signature structure is read from the current document, and results are
                // paired with signature elements purely by iteration order.
                XMLMultipleSignature multiplesignature = null; 
                if (CommonUtils.IsXAdES132Available()) {
                    multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument(), BaseURI);
                } else {
                    multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument());
                }
                VerifiedXMLSignatureDocument = multiplesignature.getDocument();
                Element firstsignatureelement = multiplesignature.getFirstSignatureElement();
                // The parallel set is taken relative to the first signature element found.
                Element[] parallelsignaturelements = multiplesignature.getParallelSignatureElements(firstsignatureelement); 

                Level level = new Level();
                it = VerificationResultList.listIterator();
                _setVerificationResultListToDisplay_MultipleSignature(multiplesignature, parallelsignaturelements, RootNode, level, it, isfullviewenabled); 
            }

            // Same verdict label update as in _doVerify, using the summary computed above.
            label = (JLabel)RootNode.getUserObject();
            sb.setLength(0);
            sb.append(" ");
            sb.append(label.getText().trim());
            sb.append(": ");
            if ("INVALID".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("\u00c9RV\u00c9NYTELEN")); 
            } else if ("INCOMPLETE".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("BEFEJEZETLEN")); 
            } else if ("VALID".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("\u00c9RV\u00c9NYES")); 
            }
            sb.append(" ");
            label.setText(sb.toString());
            label.setToolTipText(sb.toString());

            label = CustomizeSignatureVerificationResultLabel(label, VerificationResultSummary);

            fullExpandTree();
            refreshView();
        } catch (NoClassDefFoundError e) {
            // A missing class is only logged; finally still hides the wait dialog.
            LOGGER.error("Got NoClassDefFoundError in _setVerificationResultListToDisplay", e);
        } catch (Throwable t) {
            // Hidden before reporting so the error window is not covered; finally repeats the
            // call.
            if (getModalDialog()!=null) { 
                getModalDialog().hideIt(); 
            }

            if (getConfigManager()!=null) {
                getConfigManager().handleThrowable(this, t, null);
            } else {
                ass.errorWindow(this, t);
            }
        } finally {
            if (getModalDialog()!=null) { 
                getModalDialog().hideIt(); 
            }
        }
    }

    /**
     * Adds tree nodes for one set of sibling signature elements and recurses into their
     * counter-signatures. Each signature element takes one result from the shared iterator, and nested
     * calls advance that same iterator. The result list must therefore be ordered the way this
     * traversal visits signatures.
     */
    protected void _setVerificationResultListToDisplay_MultipleSignature(
            XMLMultipleSignature multiplesignature, Element[] parallelsignatureelements, 
            DefaultMutableTreeNode parentnode, Level level, 
            Iterator iterator, boolean isfullviewenabled) throws LoginException
    {
        XMLSignatureVerificationResult verificationresult = null;
        // With the iterator already exhausted, the whole group is skipped. Otherwise the first
        // result is taken before the loop, and each further element pulls the next one.
        if (iterator.hasNext()) {
            verificationresult = (XMLSignatureVerificationResult)iterator.next();
            AppAssistant ass = getAssistant(); 
            DefaultMutableTreeNode node = null;

            int n = parallelsignatureelements.length;
            String verificationresultsummary = "VALID";

            for (int i=0; i<n; i++) {
                if (i > 0) {
                    // Stops the group early when results run out, leaving the remaining signature
                    // elements without nodes.
                    if (!iterator.hasNext()) break;
                    verificationresult = (XMLSignatureVerificationResult)iterator.next();
                }
                Element signatureelement = parallelsignatureelements[i]; 
                Element[] countersignatureelements = multiplesignature.getCounterSignatureElements(signatureelement); 
                boolean parallel = true;
                verificationresult.getIdAndTarget();

                // A signature whose parent element is CounterSignature is labelled as a
                // counter-signature; any other signature is labelled as parallel.
                Element parentelement = null;
                String parentid = "";
                if (signatureelement.getParentNode() instanceof Element) {
                    parentelement = (Element)signatureelement.getParentNode(); 
                }
                if (parentelement!=null) {
                    parentid = XMLUtils.GetIdOf(parentelement); 
                }
                if (parentelement!=null && parentelement.getLocalName().equals("CounterSignature")) {
                    parallel = false; 
                }

                DefaultMutableTreeNode node_verificationresult = null;
                // A lone signature hangs directly under the parent node. In a group, each result
                // first gets a labelled wrapper node.
                if (n==1) {
                    node_verificationresult = new DefaultMutableTreeNode(verificationresult);
                    parentnode.add(node_verificationresult);

                    verificationresultsummary = AddNodesFromVerificationResult(node_verificationresult, 
                            verificationresult, i, getControl(), ass, verificationresultsummary, 
                            DetachedToBeSignedInfos, InsideToBeSignedInfos, isfullviewenabled); 
                } else {  // if (n>1) 
                    if (parallel) {
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("p\u00e1rhuzamos al\u00e1\u00edr\u00e1s"))); 
                        parentnode.add(node);
                    } else { 
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyz\u0151 al\u00e1\u00edr\u00e1s"))); 
                        parentnode.add(node);
                    }
                    node_verificationresult = new DefaultMutableTreeNode(verificationresult);
                    node.add(node_verificationresult);

                    verificationresultsummary = AddNodesFromVerificationResult(node_verificationresult, 
                        verificationresult, i, getControl(), ass, verificationresultsummary, 
                        DetachedToBeSignedInfos, InsideToBeSignedInfos, isfullviewenabled); 
                }

                // Counter-signatures go under this result's node: first a singular or plural
                // header node, then a recursive call that consumes the following results from the
                // same iterator.
                if (countersignatureelements.length > 0) { 
                    parentnode = node_verificationresult;

                    if (countersignatureelements.length > 1) {
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyz\u0151 al\u00e1\u00edr\u00e1sok")));
                        parentnode.add(node);
                    } else { 
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyz\u0151 al\u00e1\u00edr\u00e1s")));
                        parentnode.add(node);
                    }

                    level.increment(); 
                    level.setCounter(); 
                    _setVerificationResultListToDisplay_MultipleSignature(multiplesignature, countersignatureelements, node, level, iterator, isfullviewenabled); 
                    level.decrement(); 
                    level.setParallel(); 
                    // Climbs two levels from the result node. In a group the result sits under its
                    // wrapper, so two steps lead back to the original parent for the next sibling;
                    // with n==1 the loop ends anyway.
                    parentnode = (DefaultMutableTreeNode)parentnode.getParent(); 
                    parentnode = (DefaultMutableTreeNode)parentnode.getParent(); 
                }

            } 
        }
    }

    /**
     * <p>Runs the verification again and shows the results in the tree.
     */
    public void _reVerify()
    {
        // Synchronous variant of _doVerify, used by propertyChange on its worker thread. It shows
        // no wait dialog and fires no completion event, but the signature check and the dispatch
        // match _doVerify.
        AppAssistant ass = getAssistant();
        JLabel label = null;
        StringBuffer sb = new StringBuffer();

        try {
            // Same test as _doVerify, written the other way round: recognised formats skip the
            // XPath search for a ds:Signature.
            if (isXMLDSIG() || isEANR() || isMultipleSignature() || isCS()) {
                prepareVerifySignature();
            } else { 
                boolean found = false;
                Document document = getRootElement().getOwnerDocument();

                Element nscontext = document.createElementNS(null, "namespaceContext"); 
                nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

                Element sigelement = (Element)XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
                if (sigelement!=null) { found = true; }
                if (!found) {
                    throw new NormalAppAlertException(ass.translateIt("A megadott XML dokumentum nem tartalmaz elektronikus al\u00e1\u00edr\u00e1st."));
                }
                prepareVerifySignature();
            }

            VerificationResultSummary = null;
            VerificationResultList = new ArrayList();

            if (isTSL()) {
                _verifyTSL();
            } else if (isTokenListType()) {
                _verifyTokenListType();
            } else if (isTokenType()) {
                _verifyTokenType(); 
            } else if (isMultipleSignature()) {
                _verifyMultipleSignature();
            } else if (isXMLDSIG() || isXADES()) {
                _verifyMultipleSignature(); // handles also single signature 
            } else {
                _verifySignature();
            }

            // Same verdict label update as in _doVerify.
            label = (JLabel)RootNode.getUserObject();
            sb.setLength(0);
            sb.append(" ");
            sb.append(label.getText().trim());
            sb.append(": ");
            if ("INVALID".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("\u00c9RV\u00c9NYTELEN")); 
            } else if ("INCOMPLETE".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("BEFEJEZETLEN")); 
            } else if ("VALID".equals(VerificationResultSummary)) {
                sb.append(ass.translateIt("\u00c9RV\u00c9NYES")); 
            }
            sb.append(" ");
            label.setText(sb.toString());
            label.setToolTipText(sb.toString());

            label = CustomizeSignatureVerificationResultLabel(label, VerificationResultSummary);

            fullExpandTree();
            refreshView();

            // Persistent-store resolvers are released as in _doVerify.
            XMLVerifyContext verifycontext = VerifyContext;
            Vector v = verifycontext.getReferenceResolvers();
            int n = v.size();
            for (int i=0; i<n; i++) {
                if (v.elementAt(i) instanceof ReferenceResolverFromPersistentStore) {
                    ReferenceResolverFromPersistentStore resolver = (ReferenceResolverFromPersistentStore)v.elementAt(i);
                    resolver.dispose(); 
                }
            }
        } catch (NoClassDefFoundError e) {
            LOGGER.error("Got NoClassDefFoundError in _reVerify", e);
        } catch (Throwable t) { 
            if (getConfigManager()!=null) { 
                getConfigManager().handleThrowable(this, t, null); 
            } else { 
                ass.errorWindow(this, t); 
            }
        }
    }

    protected void _verifyTokenListType() throws Exception
    {
        throw new UnsupportedOperationException("Unsupported: _verifyTokenListType");
    }

    protected void _verifyTokenType() throws Exception
    {
        throw new UnsupportedOperationException("Unsupported: _verifyTokenType"); 
    }

    /**
     * <p>Verifies documents with one or more signature elements inside
     * and shows the results in the tree.
     */
    protected void _verifyMultipleSignature() throws Exception
    {
        AppAssistant ass = getAssistant();
        final App app = ass.getApp();
        String title = null;

        // The plural title is used only for documents that isMultipleSignature recognises.
        title = ass.translateIt("T\u00f6bbsz\u00f6r\u00f6s elektronikus al\u00e1\u00edr\u00e1s"); 
        if (!isMultipleSignature()) { 
            title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
        }

        RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title));

        {
            Runnable r = new Runnable() {
                public void run() {
                    // The current effective full-view setting is fixed into the tree's renderer
                    // here; a later option change needs a new run.
                    Tree = new Tree(XMLSigVerifierPanel.this, app, RootNode, TreeHolderPanel,
                                            isFullViewEnabled());
                }
            };
            SwingHelper.RunOnEventDispatchThread(r);
        }

        setupTreeListeners();

        XMLMultipleSignature multiplesignature = null; 
        if (CommonUtils.IsXAdES132Available()) {
            multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument(), BaseURI);
        } else {
            multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument());
        }

        // Top-level signatures as XMLMultipleSignature sees them. When it finds none, any single
        // ds:Signature in the document is used instead; with none at all, the root gets no result
        // nodes.
        Element[] parallelsignatureelements = multiplesignature.getParallelSignatureElements(); 

        if (parallelsignatureelements.length==0) { 
            // fall back to a single ds:Signature element anywhere in the document
            Element sigelement = CommonUtils.FindElement(
                    getRootElement().getOwnerDocument(), 
                    "http://www.w3.org/2000/09/xmldsig#", 
                    "Signature");

            if (sigelement!=null) { 
                parallelsignatureelements = new Element[1]; 
                parallelsignatureelements[0] = sigelement; 
            }
        }

        // A fresh Level starts at depth 1 in parallel mode for each run.
        Level level = new Level();

        _verifyParallelSignatureElements(multiplesignature, parallelsignatureelements, RootNode, level);
    }


    /**
     * create the <I>verificationresult</I> subtree from the parallel signature elements.
     */
    protected void _verifyParallelSignatureElements(
                XMLMultipleSignature multiplesignature,
                Element[] parallelsignatureelements,
                DefaultMutableTreeNode parentnode,
                Level level) throws LoginException {

        AppAssistant ass = getAssistant();

        DefaultMutableTreeNode node = null;
        // Reset at every recursion level; nothing in this method sets it to true.
        MustVerifyAgain = false;

        // Set at every recursion level to the same document held by multiplesignature.
        VerifiedXMLSignatureDocument = multiplesignature.getDocument();
        int n = parallelsignatureelements.length;
        for (int i = 0; i < n; i++) {
            Element signatureelement = parallelsignatureelements[i];
            // One service call per signature element. Results are appended to
            // VerificationResultList in the order this recursion visits them, each signature
            // before its counter-signatures, which is the order
            // _setVerificationResultListToDisplay_MultipleSignature consumes them in.
            XMLSignatureVerificationResult verificationresult = getControl().serviceVerifyMultipleSignatureElement(getVerifyContext(), multiplesignature, signatureelement);
            IsChangedDuringVerification |= verificationresult.isChangedDuringVerification();
            Element[] countersignatureelements = multiplesignature.getCounterSignatureElements(signatureelement);

            this.VerificationResultList.add(verificationresult);
            boolean parallel = true;
            verificationresult.getIdAndTarget();

            Element parentelement = null;
            String parentid = "";
            if (signatureelement.getParentNode() instanceof Element) {
                parentelement = (Element) signatureelement.getParentNode();
            }
            if (parentelement != null) {
                parentid = XMLUtils.GetIdOf(parentelement);
            }

            // Check whether the signature is a Counter signature to an another signature
            if (parentelement != null && parentelement.getLocalName().equals("CounterSignature")) {
                //We found CounterSignature hierarchy
                parallel = false;
            }

            DefaultMutableTreeNode node_verificationresult = null;
            if (n == 1) {
                // only one signature element; don't increase the tree depth
                node_verificationresult = new DefaultMutableTreeNode(verificationresult);
                parentnode.add(node_verificationresult);
                // The running summary is null at the start of a run, so the first result becomes
                // the summary and later ones are folded into it.
                this.VerificationResultSummary =
                            AddNodesFromVerificationResult(
                                        node_verificationresult,
                                        verificationresult,
                                        i,
                                        getControl(),
                                        ass,
                                        this.VerificationResultSummary,
                                        this.DetachedToBeSignedInfos,
                                        this.InsideToBeSignedInfos,
                                        isFullViewEnabled());

            } else {

                // more than one elements, at least one parallel sig. element
                if (parallel) {
                    node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("párhuzamos aláírás")));
                    parentnode.add(node);
                } else {
                    //We are in CounterSignature
                    node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyző aláírás")));
                    parentnode.add(node);
                }
                node_verificationresult = new DefaultMutableTreeNode(verificationresult);
                node.add(node_verificationresult);
                this.VerificationResultSummary =
                            AddNodesFromVerificationResult(
                                        node_verificationresult,
                                        verificationresult,
                                        i,
                                        getControl(),
                                        ass,
                                        this.VerificationResultSummary,
                                        this.DetachedToBeSignedInfos,
                                        this.InsideToBeSignedInfos,
                                        isFullViewEnabled());

            }
            // create subtree of sub operations
            if (countersignatureelements.length > 0) {

                // Counter-signatures are attached below this signature's result node, under a
                // singular or plural header.
                parentnode = node_verificationresult;
                if (countersignatureelements.length > 1) {
                    node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyző aláírások")));
                    parentnode.add(node);
                } else {
                    node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyző aláírás")));
                    parentnode.add(node);
                }

                // update level
                level.increment();
                level.setCounter();
                _verifyParallelSignatureElements(multiplesignature, countersignatureelements, node, level);

                // reset level
                level.decrement();
                level.setParallel(); //We jump from CounterSignature to parent

                // update parentnode
                parentnode = (DefaultMutableTreeNode)parentnode.getParent();
                // Second of two getParent steps from the result node. In a group this leads from
                // result to wrapper to the original parent, ready for the next sibling.
                parentnode = (DefaultMutableTreeNode)parentnode.getParent();
            }

        }//for parallelsignatureelements

    }//().


    /**
     * process a single XML signature
     */
    protected void _verifySignature() throws Exception {

        AppAssistant ass = getAssistant();
        final App app = ass.getApp();

        String title = ass.translateIt("Elektronikus aláírás");

        this.RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title));
        Runnable r = new Runnable() {
            public void run() {
                Tree = new Tree(XMLSigVerifierPanel.this, app, RootNode, TreeHolderPanel, isFullViewEnabled());
            }
        };
        SwingHelper.RunOnEventDispatchThread(r);
        setupTreeListeners();

        // The service always receives a base URI; "document.xml" is used when none was given.
        String baseuri = "document.xml"; // default base URI
        if (!Util.Empty(BaseURI)) {
            baseuri = BaseURI;
        }

        // do XML signature verification
        MustVerifyAgain = false;
        // Verifies the whole owner document as one signature, whichever element was passed to
        // setContent.
        XMLSignatureVerificationResult verificationresult = getControl().serviceVerifySingleSignature(this.getVerifyContext(), this.getRootElement().getOwnerDocument(), baseuri);


        // create a (new) document from the verified document's text
        this.VerifiedXMLSignatureDocument = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());

        this.IsChangedDuringVerification |= verificationresult.isChangedDuringVerification();
        // The single result is also recorded in VerificationResultList, which
        // getVerificationResultLog and propertyChange rely on.
        this.VerificationResultList.add(verificationresult);
        DefaultMutableTreeNode node_verificationresult = new DefaultMutableTreeNode(verificationresult);
        RootNode.add(node_verificationresult);
        this.VerificationResultSummary =
                    AddNodesFromVerificationResult(
                                node_verificationresult,
                                verificationresult,
                                0,
                                getControl(),
                                ass,
                                this.VerificationResultSummary,
                                this.DetachedToBeSignedInfos,
                                this.InsideToBeSignedInfos,
                                isFullViewEnabled());
    }//().


    /**
     * process a Trusted Service Status List (TSL)
     */
    protected void _verifyTSL() throws Exception {

        AppAssistant ass = getAssistant();
        final App app = ass.getApp();

        String title = ass.translateIt("Elektronikus aláírás");
        this.RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title));
        Runnable r = new Runnable() {
            public void run() {
                Tree = new Tree(XMLSigVerifierPanel.this, app, RootNode, TreeHolderPanel, isFullViewEnabled());
            }
        };
        SwingHelper.RunOnEventDispatchThread(r);
        setupTreeListeners();

        String baseuri = "document.xml"; // default base URI
        if (!Util.Empty(BaseURI)) {
            baseuri = BaseURI;
        }

        // do XML signature verification
        MustVerifyAgain = false;
        XMLSignatureVerificationResult verificationresult = null;

        // TSLImpl supplies the list metadata and gives the service the first ds:Signature of this
        // document.
        A2TrustServiceStatusListObject trustservicestatuslistobject = new TSLImpl();
        // A certificate given to setIsTSLHint takes priority; otherwise the public key from the
        // other overload is used.
        if (this.ExpectedTSLSigningCertificate != null) {
            verificationresult = getControl().serviceVerifyTrustServiceStatusList(this.getVerifyContext(), trustservicestatuslistobject, this.ExpectedTSLSigningCertificate);
        } else {
            verificationresult = getControl().serviceVerifyTrustServiceStatusList(this.getVerifyContext(), trustservicestatuslistobject, this.ExpectedTSLSigningPublicKey);
        }

        this.VerifiedXMLSignatureDocument = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());
        this.IsChangedDuringVerification |= verificationresult.isChangedDuringVerification();
        this.VerificationResultList.add(verificationresult);

        DefaultMutableTreeNode node_verificationresult = new DefaultMutableTreeNode(verificationresult);
        RootNode.add(node_verificationresult);
        this.VerificationResultSummary =
                    AddNodesFromVerificationResult(
                                node_verificationresult,
                                verificationresult,
                                0,
                                getControl(),
                                ass,
                                this.VerificationResultSummary,
                                this.DetachedToBeSignedInfos,
                                this.InsideToBeSignedInfos,
                                isFullViewEnabled());
    }//().


    /**
     * not supported by this panel
     */
    protected JLabel getTreeCellRendererComponentForToken(Object userobject) {
        // The renderer calls this for user objects of the Token class; here it always throws.
        throw new UnsupportedOperationException("Unsupported: getTreeCellRendererComponentForToken");
    }//().


    /**
     * @return the summary text accumulated from the verification results
     */
    public String getVerificationResultSummary() {
        return VerificationResultSummary;
    }//().


    /**
     * @return the list of XMLSignatureVerificationResult objects that were produced
     *   during verification
     */
    public List getVerificationResultList() {
        return VerificationResultList;
    }//().


    /**
     * @return the printed form of all verification results.
     */
    public String getVerificationResultLog() {
        // Concatenates the printed form of every result, each headed like "---< 2/3 >---". A
        // result that fails to print contributes its header and a short stack trace, and the loop
        // goes on.
        StringBuffer sb = new StringBuffer();
        StringBuffer title = new StringBuffer();
        int i = 0;
        int n = this.VerificationResultList.size();
        for (i = 0; i < n; i++) {
            XMLSignatureVerificationResult verificationresult = (XMLSignatureVerificationResult) this.VerificationResultList.get(i);
            title.setLength(0);
            title.append("---< ").append(i + 1).append("/").append(n).append(" >---");
            try {
                sb.append(CommonUtils.PrintVerificationResult(verificationresult, title.toString()));
            } catch (Throwable t) {
                sb.append(title).append("\n").append(CommonUtils.ShortStackTraceWithLineNumber(t));
            }
        }//for
        return sb.toString();
    }//().


    /**
     * @return if a method call caused object content change during verification
     */
    public boolean isChangedDuringVerification() {
        return IsChangedDuringVerification;
    }//().


    /**
     * @return our own document that contains the signature, after signature verification
     */
    public Document getVerifiedXMLSignatureDocument() {
        return VerifiedXMLSignatureDocument;
    }//().


    /**
     * @return the detached toBeSigned informations recorded during verification,
     *         or an empty Vector if there are none.
     */
    public Vector getDetachedToBeSignedInfos() {
        // Before the first clearContent the field is null and a new empty Vector comes back;
        // additions to that Vector do not reach this panel.
        if (DetachedToBeSignedInfos == null) {
            return new Vector();
        }
        return DetachedToBeSignedInfos;
    }//().


    /**
     * @return the inside toBeSigned informations recorded during verification,
     *         or an empty Vector if there are none.
     */
    public Vector getInsideToBeSignedInfos() {
        if (InsideToBeSignedInfos == null) {
            return new Vector();
        }
        return InsideToBeSignedInfos;
    }//().

    /**
     * Sets the factory used when creating a CertPathWizard.
     */
    public void setCertPathWizardFactory(CertPathWizardFactory certpathwizardfactory) {
        this.CertPathWizardFactory = certpathwizardfactory;
    }//().


    public CertPathWizardFactory getCertPathWizardFactory() {
        return this.CertPathWizardFactory;
    }//().


    /**
     * creates a CertPathWizard (or null) and sets it on the given object
     */
    protected void handleCertPathWizardSettings(WithCertPathWizard withcertpathwizard) {
        // A wizard is created only when a factory, a control and a verified document are all
        // present. Otherwise null is set, replacing whatever the shared viewer held before. A
        // LoginException from the checker also leaves it null.
        CertPathWizard certpathwizard = null;
        try {
            if (this.getCertPathWizardFactory() != null
                        && this.getControl() != null
                        && this.getVerifiedXMLSignatureDocument() != null) {
                CertificateChecker certificatechecker = this.getControl().serviceGetCertificateChecker();
                Document document = this.getVerifiedXMLSignatureDocument();
                String baseuri = this.getBaseURI();
                // "XMLSignature.xml" is the base URI when none was given.
                if (UTIL_.Empty(baseuri)) {
                    baseuri = "XMLSignature.xml";
                }
                certpathwizard = this.getCertPathWizardFactory().createCertPathWizard(certificatechecker, document, baseuri);
            }
        } catch (LoginException e) {
        //nop

        }
        if (LOGGER.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("XMLSigVerifierPanel.handleCertPathWizardSettings called, certpathwizard=").append(certpathwizard);
            LOGGER.debug(sb.toString());
        }

        withcertpathwizard.setCertPathWizard(certpathwizard);
    }//().


    /**
     * react to "show signed object" event; asyncronously
     */
    protected void doShowSignedObject(final SignedObject signedobject) {
        // Runs on a new thread, because locating, extracting or writing the content may take a
        // while.
        Runnable r = new Runnable() {

            public void run() {
                _doShowSignedObject(signedobject);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }//().


    /**
     * react to "show signed object" event
     */
    protected void _doShowSignedObject(final SignedObject signedobject) {
        // Resolves the content behind a SignedObject and opens it in the browser. Detached content
        // is looked up in ZIP resolvers first, then in the verify context's search directories.
        // Embedded content is first written to a temporary file. Detached content that cannot be
        // found returns silently.
        AppAssistant ass = getAssistant();
        String filename = null;
        File file = null;
        Vector v = null;

        try {
            Vector searchdirectories = this.getVerifyContext().getSearchDirectories();
            int n = searchdirectories.size();

            if (signedobject.isDetached()) {
                // try in ReferenceResolver objects first, then in
                // verifyContext.getSearchDirectories().
                if (filename == null) {
                    v = this.VerifyContext.getReferenceResolvers();
                    int m = v.size();
                    for (int j = 0; j < m; j++) {
                        ReferenceResolver resolver = (ReferenceResolver) v.elementAt(j);
                        if (resolver instanceof ReferenceResolverFromZip) {
                            ReferenceResolverFromZip zipresolver = (ReferenceResolverFromZip) resolver;
                            // A ZIP entry is used only if its name stays inside the temporary
                            // folder when resolved there, because getFile extracts it into that
                            // folder. The resolver is disposed after the extraction.
                            if (zipresolver.containsFileWithName(signedobject.getFileName())
                                        && resolveInFolder(new File(System.getProperty("java.io.tmpdir")), signedobject.getFileName()) != null) {
                                // found
                                String tmpdir = System.getProperty("java.io.tmpdir");
                                File outputfile = zipresolver.getFile(signedobject.getFileName(), new File(tmpdir), this.ModalDialog);
                                filename = outputfile.getAbsolutePath();
                                zipresolver.dispose();
                                break;
                            }
                        }
                    }//for
                }//if
                // in filesystem?
                if (filename == null) {
                    for (int i = 0; i < n; i++) {
                        String dirname = (String) searchdirectories.elementAt(i);
                        // resolveInFolder returns null for names that lead outside the directory,
                        // so such a name is never found here.
                        file = resolveInFolder(new File(dirname), signedobject.getFileName());
                        if (file != null && file.exists()) {
                            filename = file.getAbsolutePath();
                            break;
                        }

                    }//for
                }//if

                // not found?
                if (filename == null) {
                    return;
                }

                File f = new File(filename);
                boolean isencrypted = false;
                // Unless the hint says the content is not encrypted, the file is probed with
                // CryptoUtils.IsEncryptedFile and the result is passed on.
                if (!this.SignedContentIsNotEncryptedHint) {
                    //OK, we must test if the file is an encrypted file or not
                    isencrypted = CryptoUtils.IsEncryptedFile(f);
                }
                this.__doShowSignedFileForDoShowSignedObject(f, isencrypted);

            } else {

                // not detached: toBeSigned info
                String tmpdir = System.getProperty("java.io.tmpdir");
                File tmpfile = null;
                InsideToBeSignedInfo insidetobesignedinfo = signedobject.getInsideToBeSignedInfo();

                // save the inside data to a temp file, then show it from the callback
                tmpfile = fileInsideDirectory(new File(tmpdir), signedobject.getFileName());
                tmpfile.deleteOnExit();
                filename = tmpfile.getAbsolutePath();
                // Opening happens in this callback, after FileSaveOperation has written the file;
                // a failed write is reported instead of opened.
                OperationCallback callback = new OperationCallback() {

                    public void callback(AbstractOperation operation) {
                        if (operation.getException() != null) {
                            getConfigManager().handleThrowable(XMLSigVerifierPanel.this, operation.getException());
                        } else {
                            FileSaveOperation filesaveop = (FileSaveOperation) operation;
                            String filename = filesaveop.getOutputFile().getAbsolutePath();
                            File f = new File(filename);

                            boolean isencrypted = false;
                            if (!XMLSigVerifierPanel.this.SignedContentIsNotEncryptedHint) {
                                //OK, we must test if the file is an encrypted file or not
                                isencrypted = CryptoUtils.IsEncryptedFile(f);
                            }
                            __doShowSignedFileForDoShowSignedObject(f, isencrypted);
                        }//if
                    }

                };

                byte[] data = insidetobesignedinfo.getData();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // The whole embedded byte array is written; its length is passed as the expected
                // size.
                FileSaveOperation filesaveoperation = new FileSaveOperation(callback, bais, data.length, tmpfile);
                filesaveoperation.setModalDialog(this.ModalDialog);
                filesaveoperation.performOperation();
            }

        } catch (Throwable t) {
            if (getConfigManager() != null) {
                getConfigManager().handleThrowable(XMLSigVerifierPanel.this, t, null);
            } else {
                ass.errorWindow(XMLSigVerifierPanel.this, t);
            }
        }
    }//().


    //////////////////////////////////////////////////////////////////////////////////


    /**
     * @return the file with the given name in the given directory; the name must not lead out of the directory
     */
    private static File fileInsideDirectory(File directory, String name) throws IOException {
        // Both paths are compared in canonical form, which resolves ".." and links first. A name
        // like "../x" inside /tmp resolves to /x and is rejected.
        File file = new File(directory, name);
        String directorypath = directory.getCanonicalPath();
        // A trailing separator keeps a sibling with a longer name out. For directory /tmp/a, the
        // path /tmp/ab/x starts with "/tmp/a" but not with "/tmp/a/".
        if (!directorypath.endsWith(File.separator)) {
            directorypath = directorypath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(directorypath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }//().


    /**
     * Opens the file's file: URL with BrowserLauncher. An IOException becomes a user alert that
     * names the path, reported through the configuration manager.
     */
    protected void __doShowSignedFileForDoShowSignedObject(File f, boolean isencrypted) {
        try {
            BrowserLauncher.openURL(f.toURI().toURL().toString());
        } catch (IOException ioe) {
            Object[] args = new Object[1];
            args[0] = f.getPath();
            String message = this.Assistant.translateIt("{0} fájl megjelenítése nem sikerült.", args);
            NormalAppAlertException nale = new NormalAppAlertException(message);
            getConfigManager().handleThrowable(XMLSigVerifierPanel.this, nale);
        }
    }

	
	// ------------------------------------------------------------------------------------------
	protected void doSaveSignedObject(final SignedObject signedobject) {

		// Copies signed content into a folder the user picks. The source is a ZIP entry, a file in
		// a search directory, or the embedded bytes. After the folder choice and an overwrite
		// prompt, a FileSaveOperation writes the file, and its callback reports the result.
		final AppAssistant assistant = getAssistant();
		String outputfilename = signedobject.getFileName();
		
		boolean found = false;

		Vector resolvers = null;

		boolean isencrypted = false;
		
		// used for SignedObject.isDetached()==true case
		final ArrayList zipresolvers = new ArrayList();
		
		try {
			
						
			// Search directories of the verify context; only files inside them are considered.
			Vector searchdirectories = getVerifyContext().getSearchDirectories();
			int n = searchdirectories.size();

			File inputfile = null;
			long inputlength = 0;
			InputStream inputStream = null;

			String dirname = null;

			if (signedobject.isDetached()) {
			
				// 1. we try to resolve the file-ref using the ZIP resolvers
								
				if (!found) {
					resolvers = VerifyContext.getReferenceResolvers();
					int resolverCount = resolvers.size();
					for (int j=0; j<resolverCount; j++) {
						ReferenceResolver resolver = (ReferenceResolver)resolvers.elementAt(j);
						if (resolver instanceof ReferenceResolverFromZip) {
							ReferenceResolverFromZip zipresolver = (ReferenceResolverFromZip)resolver;
							// Every ZIP resolver looked at is collected, matching or not, so all
							// of them are disposed when the save is cancelled or when its callback
							// runs.
							zipresolvers.add(zipresolver);
							
							if (zipresolver.containsFileWithName(signedobject.getFileName())) {
								found = true;
								inputStream = zipresolver.getInputStream(signedobject.getFileName());
								// The length passed on is taken from available() on the entry
								// stream.
								inputlength = inputStream.available();
	
								isencrypted = false;
								if (!SignedContentIsNotEncryptedHint) {
									// Probing reads from the stream, so it is closed and a fresh
									// stream is opened for the copy itself.
									isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
									inputStream.close(); 
	
									inputStream = zipresolver.getInputStream(signedobject.getFileName());
								}
	
								break;
							}
						}
					}
				}
								
				
				// 2. we try to resolve the file-ref in the search directories
				if (!found) {
					for (int i=0; i<n; i++) {
						dirname = (String)searchdirectories.elementAt(i);
						// Only names that resolve inside a search directory are accepted; the
						// first directory holding the file wins.
						inputfile = resolveInFolder(new File(dirname), signedobject.getFileName());
						if (inputfile != null && inputfile.exists()) {
							found = true;
							inputlength = inputfile.length();
							inputStream = new FileInputStream(inputfile);
	
							isencrypted = false;
							if (!SignedContentIsNotEncryptedHint) {
								isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
								inputStream.close(); 
	
								inputStream = new FileInputStream(inputfile);
							}
	
							break;
						}
					}
				}

				// the detached content was not found
				if (!found) {
					// Content that cannot be found ends the save without a message.
					return;
				}
				

			} else {
				// inside-tobesigned-info

				String tmpdir = System.getProperty("java.io.tmpdir");
				File tmpfile = null;
				InsideToBeSignedInfo insidetobesignedinfo = signedobject.getInsideToBeSignedInfo();
				outputfilename = signedobject.getFileName();

				// Embedded bytes are wrapped in a stream; probing again needs a second stream over
				// the same array.
				inputStream = new ByteArrayInputStream(insidetobesignedinfo.getData());
				inputlength =  insidetobesignedinfo.getData().length;

				isencrypted = false;
				if (!SignedContentIsNotEncryptedHint) {
					isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
					inputStream.close(); 

					inputStream = new ByteArrayInputStream(insidetobesignedinfo.getData());
				}
				
			}

			
			FileChooser filechooser = getFileChooser();
			filechooser.setDialogTitle( 
				assistant.translateIt(
					"Válassza ki a könyvtárt a(z) {0} fájl mentéséhez!",
					new Object[] {
						outputfilename
					}
				)
			);
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			filechooser.setApproveButtonText(assistant.translateIt("fájl mentése"));
			
			// try to select the export folder of the previous run
			filechooser.setCurrentDirectory(null);
			// The last export folder is remembered in a configuration parameter and offered again
			// if it still exists.
			String exportfolder = getAssistant().readConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder");
			if (UTIL_.Empty(exportfolder)) {
				filechooser.setCurrentDirectory(null);
			} else {
				File folder = new File(exportfolder);
				if (folder.exists()) {
					filechooser.setCurrentDirectory(folder);
				}
			}
			
			// Cancelling the chooser closes the input stream and disposes the collected resolvers.
			int val = filechooser.showSaveDialog(this);
			
			if (val != JFileChooser.APPROVE_OPTION) {
				releaseSaveInputs(inputStream, zipresolvers);
				return;
			}
			
			exportfolder = filechooser.getSelectedFile().getAbsolutePath();
			// The chosen folder is saved at once, even if the user later declines to overwrite.
			getAssistant().setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder", exportfolder, true);

			// The output name is checked against the chosen folder; a name leading outside it
			// aborts with an IOException that the catch reports.
			File file = resolveInFolder(filechooser.getSelectedFile(),outputfilename);
			if (file == null) {
				throw new IOException("Invalid file name: " + outputfilename);
			}
			if (file.exists()) {
				String question = assistant.translateIt(
					"A(z) {0} fájl létezik.| Felülírja ?",
					new Object[] {
						file.getPath()
					}
				);
				// The answer is compared with OK_OPTION, which has the same value as YES_OPTION in
				// JOptionPane.
				int n2 = assistant.askingYesNo(
					this,
					assistant.translateIt("Megerősítés"),
					question
				);
				if (n2 != JOptionPane.OK_OPTION) {
					releaseSaveInputs(inputStream, zipresolvers);
					return;
				}
		  }

			OperationCallback callback = new OperationCallback() {
				public void callback(final AbstractOperation operation) {
					// Resolvers are disposed in the callback, after the copy has read from them.
					if (zipresolvers != null && zipresolvers.size()>0) {
						for (int ii=0,nn=zipresolvers.size(); ii<nn; ii++) {
							ReferenceResolverFromZip zipresolver = (ReferenceResolverFromZip)zipresolvers.get(ii);
							zipresolver.dispose();
						}
					}
					
					if (operation.getException() != null) {
						getConfigManager().handleThrowable(XMLSigVerifierPanel.this, operation.getException());
					} else {
						FileSaveOperation filesaveop = (FileSaveOperation)operation;

						File file = filesaveop.getOutputFile();

						String message = getAssistant().translateIt("Fájl mentése megtörtént:|     {0}",
										new Object[] {file.getAbsolutePath()});
						getAssistant().normalAppMessage(XMLSigVerifierPanel.this,message);
					}
				}
			};

			File outputfile = new File(filechooser.getSelectedFile(),outputfilename);
			
			// Subclasses may supply another operation through this hook; a null return skips the
			// save.
			FileSaveOperation filesaveoperation = __createFileSaveOperationForDoSaveSignedObject(callback, inputStream, inputlength, outputfile, isencrypted);
			if (filesaveoperation == null) {
				return;
			}
			
			filesaveoperation.setModalDialog(ModalDialog);
			filesaveoperation.performOperation();

		} catch (Throwable t) {
			if (getConfigManager()!=null) {
				getConfigManager().handleThrowable(this, t, null);
			} else {
				assistant.errorWindow(this,t);
			}
		}

	}
	
  /**
   * The default ignores the encryption flag and copies the bytes as they are.
   */
  protected FileSaveOperation __createFileSaveOperationForDoSaveSignedObject(OperationCallback callback, InputStream inputstream, long inputlength, File outputfile, boolean isencrypted) {
  	return new FileSaveOperation(callback, inputstream, inputlength, outputfile);
  }

	// closes the input of a save that will not run and disposes of the scanned ZIP resolvers
	private static void releaseSaveInputs(InputStream inputstream, List zipresolvers) throws IOException {
		// Closing is tried first; the finally block disposes the resolvers even if closing throws.
		try {
			inputstream.close();
		} finally {
			for (int i=0,n=zipresolvers.size(); i<n; i++) {
				((ReferenceResolverFromZip)zipresolvers.get(i)).dispose();
			}
		}
	}

	// returns the file of the given name inside the folder, or null if the name leads outside of it
	private static File resolveInFolder(File folder, String name) throws IOException {
		// Keeps the file only if its canonical path starts with the folder's canonical path plus a
		// separator. For folder /data and name "../etc/x" the result is /etc/x, so null comes
		// back. Canonicalising "folder/." treats the folder the same way as the file.
		File file = new File(folder, name);
		String base = new File(folder, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base) ? file : null;
	}


	// ------------------------------------------------------------------------------------------
	protected void doShowSignedReference(final SignedReferenceLabel signedreferencelabel) {
		
		// Checked before any thread starts: references to other documents give no id, and nothing
		// is shown.
		if (null == signedreferencelabel.getReferencedId()) {
			return;
		}
		
		Runnable r = new Runnable() {
			public void run() {
				_doShowSignedReference(signedreferencelabel);
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
	}
	
	/**
	 * Finds the element with the referenced id in the displayed document, canonicalises it with
	 * Canonical XML 1.0 without comments, and shows the UTF-8 text in the shared text area. A
	 * missing element shows nothing, and a canonicalisation failure shows an empty text.
	 */
	protected void _doShowSignedReference(SignedReferenceLabel signedreferencelabel) {
	
		App app = getAssistant().getApp();
		String header = signedreferencelabel.getURI();
		String desc = "";
		
		String id = signedreferencelabel.getReferencedId();
		if (null != id)  {
			Document document = getRootElement().getOwnerDocument();
			
			Node node = XMLUtils.GetElementById(document,id);
			if (null==node) {
				return;
			}
			
			String c14nuri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			// Use the canonicalized bytes from XMLSignatureFactory
			try {
		byte[] bytes = XMLSignatureFactory.C14N(c14nuri, node);
		desc = new String(bytes,"UTF-8");
			} catch (Exception e) {
				// ignore
			}
		}
		
		// The same shared text area as in showDialog, created once and reused.
		if (null==TEXT_AREA && null!=app) {
			TEXT_AREA = new InputTextArea(app.getAssistant(), header);
			TEXT_AREA.customizeToViewOnly();
			TEXT_AREA_ACTION_LISTENER = TEXT_AREA.createActionListener();
		}
		
		if (null != TEXT_AREA) {
			TEXT_AREA.setText(desc);
			TEXT_AREA.setFullScreenTitle(header);
			TEXT_AREA_ACTION_LISTENER.actionPerformed(new ActionEvent(TEXT_AREA, 0, ""));
			
		}
		
	}
	
	// ------------------------------------------------------------------------------------------
	
	public JTree createNavigationTree(JPanel treeholderpanel) {
		
		// Builds a compact second tree that repeats only the verification-result nodes of the main
		// tree, keeping their nesting, under a copy of the root label without its icon. The new
		// Tree places itself into the given holder panel and is fully expanded.
		JLabel origlabel = (JLabel)RootNode.getUserObject();
		JLabel label = CreateRootNodeLabel(origlabel.getText());
		label.setIcon(null);
		
		DefaultMutableTreeNode newnode = new DefaultMutableTreeNode(label);
		
		DefaultMutableTreeNode fromnode = RootNode;
		DefaultMutableTreeNode parentnode = newnode;
		
		DefaultMutableTreeNode[] childnodes = new DefaultMutableTreeNode[fromnode.getChildCount()];
		for (int i=0; i<childnodes.length; i++) {
			childnodes[i] = (DefaultMutableTreeNode)fromnode.getChildAt(i);
		}

		Level l = new Level();
		this.addNavigationNodes(childnodes,parentnode,l);
		Tree tree = new Tree(XMLSigVerifierPanel.this,getAssistant().getApp(),newnode,treeholderpanel,isFullViewEnabled());
		TreeCellRenderer renderer = (TreeCellRenderer)tree.getCellRenderer();
		// The renderer copies the stored label's text, tooltip, icon and font onto its default
		// label instead of returning the stored label.
		renderer.setCreateNewLabel(false);
		
		try {
			for (int i=0; i<tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		} catch (Throwable t) {
			LOGGER.error("Got throwable in createNavigationTree",t);
		}
		
		return tree;
		
	}
	
	/**
	 * Copies each result node under parentnode and recurses into the children of every node,
	 * attaching found results under the last copied result. Headers and detail labels are dropped,
	 * so A, then a counter-signature header, then B in the main tree becomes A directly above B.
	 */
	private void addNavigationNodes(DefaultMutableTreeNode[] nodes, DefaultMutableTreeNode parentnode, Level level) {
		
		DefaultMutableTreeNode node = null;
		DefaultMutableTreeNode foundnode = null;
		DefaultMutableTreeNode newnode = null;
		
		DefaultMutableTreeNode lastnode = parentnode;
		
		for (int i=0,n=nodes.length; i<n; i++) {
			
			node = nodes[i];
			
			// 1. we add this node into the results tree
			// we only add verification-result-node !
			if (node.getUserObject() instanceof XMLSignatureVerificationResult) {
				newnode = new DefaultMutableTreeNode(node.getUserObject());
				parentnode.add(newnode);
				lastnode = newnode;
			}
			
			// 2. if this node has children then we process them
			if (node.getChildCount()>0) {
				
				// 2.1. we create all childnode array
				int m = node.getChildCount(); 
				DefaultMutableTreeNode[] childnodes = new DefaultMutableTreeNode[m];
				
				for (int j=0; j<m; j++) {
					childnodes[j] = (DefaultMutableTreeNode)node.getChildAt(j);
				}

				level.increment();
				
				// Children go under the last copied result node, or under parentnode when none was
				// copied at this level yet.
				this.addNavigationNodes(childnodes,lastnode,level);
				
				level.decrement();

				// After a subtree, results later at this level attach to the parent of the last
				// copied node.
				parentnode = (DefaultMutableTreeNode)lastnode.getParent();
				
			}
		}
		
		return;
		
	}
	
	/**
	 * Follows first children downward and returns the first node that holds a result, or null when
	 * the chain ends without one.
	 */
	private DefaultMutableTreeNode findVerificationResultLeafNode__(DefaultMutableTreeNode node) {
		
		DefaultMutableTreeNode retnode = null;
		boolean found = false;

		while (node.getChildCount()>0) {
			node = (DefaultMutableTreeNode)node.getFirstChild();
			Object userobject = node.getUserObject();
			if (userobject instanceof XMLSignatureVerificationResult) {
				found = true;
				retnode = node;
				break;
			}
			
		}
		
		return retnode;
	}
	
	/**
	 * Deep copy limited to String, JLabel and result user objects. Any other node, such as a
	 * certificate or SignedObject, is left out together with its subtree. User objects are shared
	 * between the two trees, not copied.
	 */
	private void addAllNodes(DefaultMutableTreeNode fromnode, DefaultMutableTreeNode tonode) {
		 
		Object userobject;
		DefaultMutableTreeNode childnode;
		DefaultMutableTreeNode newnode;
		
		for (int i=0,n=fromnode.getChildCount(); i<n; i++) {
			childnode = (DefaultMutableTreeNode)fromnode.getChildAt(i);
			userobject = childnode.getUserObject();
			if (userobject instanceof String) {
				
				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);
				
			} else if (userobject instanceof JLabel) {
				
				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);
			
			} else if (userobject instanceof XMLSignatureVerificationResult) {

				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);

			}
		}
		
		return;
	}
	
	// ------------------------------------------------------------------------------------------
	public static JLabel CreateRootNodeLabel6(String translatedtitle) {
		
		// Like CreateRootNodeLabel, but 6 larger instead of 4 and built on the calling thread.
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		JLabel label = new JLabel(sb.toString());
		Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + 6); 
		label.setFont(bigfont);
		
		return label;
	}
	
	/**
	 * Pads the title with a space on each side and builds a bold label 4 larger than the default
	 * font on the event dispatch thread, waiting for it through the Worker; a 12 point default
	 * gives 16 points. Worker failures come back wrapped in a RuntimeException.
	 */
	public static JLabel CreateRootNodeLabel(final String translatedtitle) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		final StringBuffer sb_ = sb;
		
		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				JLabel label = new JLabel(sb_.toString());
				Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + 4); 
				label.setFont(bigfont);
				
				return label;
			}
		};
		
		SwingHelper.RunOnEventDispatchThread(worker);
		
		JLabel label = null;
		
		try {
			label = (JLabel)worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return label;
	}
	
	public static void SetContentShowIcon(ImageIcon icon) {
		CONTENT_SHOW_ICON = icon;
	}
	
	public static void SetContentSaveIcon(ImageIcon icon) {
		CONTENT_SAVE_ICON = icon;
	}
	
	/**
	 * Applies to labels created afterwards by CreateBranchNodeLabel; existing nodes keep their
	 * fonts.
	 */
	public static void SetBranchNodeLabelSizePlus(int pixel) {
		BRANCH_NODE_LABEL_SIZE_PLUS = pixel;
	}
	
	public static int GetBranchNodeLabelSizePlus() {
		return BRANCH_NODE_LABEL_SIZE_PLUS;
	}
	
	/**
	 * Same padding and bold style, enlarged by BRANCH_NODE_LABEL_SIZE_PLUS (4 unless changed) and
	 * built on the calling thread. Used for file names in the signed-contents section.
	 */
	public static JLabel CreateBranchNodeLabel(String translatedtitle) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		JLabel label = new JLabel(sb.toString());
		Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + BRANCH_NODE_LABEL_SIZE_PLUS); 
		label.setFont(bigfont);
		
		return label;
	}
	
	
	// ------------------------------------------------------------------------------------------
	// sets the status icon of the label by the verification result (INVALID, INCOMPLETE or other)
	public static JLabel CustomizeSignatureVerificationResultLabel(JLabel label, String result) {
		
		// Uses the SIGVER icons, which stay null until LoadIcons has run, so the label may get no
		// icon. Any result other than INVALID or INCOMPLETE, null included, gets the green icon.
		// The empty border adds 3 pixels above and below.
		final ImageIcon redicon = SIGVER_RED_ICON;
		final ImageIcon yellowicon = SIGVER_YELLOW_ICON;
		final ImageIcon greenicon = SIGVER_GREEN_ICON;
		
		if ("INVALID".equals(result)) {
			label.setIcon(redicon);
		} else if ("INCOMPLETE".equals(result)) {
			label.setIcon(yellowicon);
		} else {
			label.setIcon(greenicon);
		}
		
		label.setBorder(new EmptyBorder(3,0,3,0)); // top, left, bottom, right
				
		return label;
	}
	
	
	// ------------------------------------------------------------------------------------------
	// runs AddNodesFromVerificationResult_ on the event dispatch thread and returns its result
	public static String AddNodesFromVerificationResult(final DefaultMutableTreeNode node_verificationresult, final XMLSignatureVerificationResult verificationresult, final int index, final A2ApiControl a2apicontrol, final AppAssistant assistant, final String origresult, final Vector detachedtobesignedinfosvector, final Vector insidetobesignedinfosvector, final boolean isfullviewenabled) throws LoginException {
		
		// Tree nodes are Swing model objects, so the work runs on the event dispatch thread and
		// the caller waits for the result. A LoginException from the worker is rethrown as is; any
		// other exception is wrapped in a RuntimeException.
		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				String s = AddNodesFromVerificationResult_(node_verificationresult, verificationresult, index, a2apicontrol,assistant, origresult, detachedtobesignedinfosvector, insidetobesignedinfosvector, isfullviewenabled);
				return s;
			}
		};
		
		SwingHelper.RunOnEventDispatchThread(worker);
		
		String s = null;
		
		try {
			s = (String)worker.getResult();
		} catch (Exception e) {
			if (e instanceof LoginException) {
				throw (LoginException)e;
			}
			throw new RuntimeException(e);
		}
		
		return s;
	}

    /**
     * Adds the error, information and detail nodes of a verification result under the given node
     * and returns the (combined) verification result.
     */
    protected static String AddNodesFromVerificationResult_(DefaultMutableTreeNode node_verificationresult, XMLSignatureVerificationResult verificationresult, int index, A2ApiControl a2apicontrol, AppAssistant ass, String origresult, Vector detachedtobesignedinfosvector, Vector insidetobesignedinfosvector, boolean isfullviewenabled) throws LoginException {

            // Loads the shared icons before any node needs them; the images are looked up through
            // the class loader of the object passed in.
            LoadIcons(new SendMailData());

                        String retval = null;
                        // The first result of a run arrives with origresult null and is taken as
                        // is; later ones are folded in with MultipleVerificationResult.
                        if (origresult == null) retval = verificationresult.getResult();
                        else retval = XMLSignatureFactory.MultipleVerificationResult(origresult, verificationresult.getResult());

                        StringBuffer sb = new StringBuffer();

                        JLabel label = null;

            String log = null;

            // These four texts are used with length() and indexOf below, so the result must return
            // non-null strings.
            String incompleteinfo = verificationresult.getIncompleteInfo();
            String fullinfo = verificationresult.getFullInfo();
            String notmmminfo = verificationresult.getNotMMMInfo();
            String invalidinfo = verificationresult.getInvalidInfo();

            if (LOGGER.isDebugEnabled()) {
                try {
                    log = CommonUtils.PrintVerificationResult(verificationresult, "--- (" + index + ") ---");
                    LOGGER.debug(log);
                } catch (Exception e) { }
            }

            // The error section appears when there are exceptions, invalid text or format
            // violations. Inside it, format violations, INVALID lines of the full info and
            // exceptions each add labelled red nodes.
            if ((verificationresult.getExceptions().length > 0) || (invalidinfo.length() > 0) || (notmmminfo.length() > 0)) {
                label = new JLabel(ass.translateIt("hibák"));
                DefaultMutableTreeNode node_exceptions = new DefaultMutableTreeNode(label);
                node_verificationresult.add(node_exceptions);

                // A "Not MMM format" note or any format-violation text adds one node saying the
                // signature does not meet the administrative signature format. Each recognised
                // violation line then becomes a child of it.
                if ((invalidinfo.indexOf("Not MMM format") > -1) || (notmmminfo.length() > 0)) {
                    label = new JLabel(ass.translateIt("az aláírás nem felel meg a közigazgatási egységes aláírási formátumnak"));
                    label.setIcon(RED_ICON);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_exceptions.add(node);

                    // nextToken("\n") switches the tokenizer to newline delimiters, so each line
                    // is one token and empty lines are skipped. Lines that match no known prefix
                    // add nothing.
                    StringTokenizer stok = new StringTokenizer(notmmminfo);
                    while (stok.hasMoreTokens()) {
                        label = null;
                        String  ss = null;
                        String line = stok.nextToken("\n");

                        if (line.startsWith("4.1.1 Invalid CanonicalizationMethod algorithm:")) label = new JLabel(ass.translateIt("tiltott kanonizálási algoritmus"));
                        else if (line.startsWith("4.1.2 Invalid SignatureMethod algorithm:")) label = new JLabel(ass.translateIt("tiltott aláírási algoritmus"));
                        else if (line.startsWith("4.1.3 Reference with no URI at position")) {
                            // The text after the fixed prefix, taken out with Util.Replace, fills
                            // the {0} slot of the translated label, here the position of the
                            // reference.
                            ss = Util.Replace(line, "4.1.3 Reference with no URI at position ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("hiányos referencia (nincs URI) a(z) {0}. helyen", argss));
                        } else if (line.startsWith("4.1.3 Reference with no Id at position")) {
                            ss = Util.Replace(line, "4.1.3 Reference with no Id at position ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("hiányos referencia (nincs Id) a(z) {0}. helyen", argss));
                        } else if (line.startsWith("4.1.3 Invalid Reference ('#'):")) {
                            ss = Util.Replace(line, "4.1.3 Invalid Reference ('#'): ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("vegyes referencia (# tiltott): {0}", argss));
                        } else if (line.startsWith("4.1.3 Invalid Reference:")) {
                            ss = Util.Replace(line, "4.1.3 Invalid Reference: ", "");
                            // An empty remainder is shown as the translated "(üres)" (empty) text.
                            if (Util.Empty(ss)) ss = ass.translateIt("(üres)");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("érvénytelen referencia: {0}", argss));
                        } else if (line.startsWith("4.1.3.1 Invalid transform in Reference:")) {
                            ss = Util.Replace(line, "4.1.3.1 Invalid transform in Reference: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott transzformáció referenciában: {0}", argss));
                        } else if (line.startsWith("4.1.3.1 Invalid transform in SignaturePolicyIdentifier:")) {
                            ss = Util.Replace(line, "4.1.3.1 Invalid transform in SignaturePolicyIdentifier: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott transzformáció (a SignaturePolicyIdentifier elemben): {0}", argss));
                        } else if (line.startsWith("Signature doesn't contain Object element")) label = new JLabel(ass.translateIt("a kötelező Object elem hiányzik"));
                        else if (line.startsWith("Object doesn't contain QualifyingProperties element")) label = new JLabel(ass.translateIt("a kötelező QualifyingProperties elem hiányzik"));
                        else if (line.startsWith("QualifyingProperties doesn't contain SignedProperties element")) label = new JLabel(ass.translateIt("a kötelező SignedProperties elem hiányzik"));
                        else if (line.startsWith("SignedProperties doesn't contain SignedSignatureProperties element")) label = new JLabel(ass.translateIt("a kötelező SignedSignatureProperties elem hiányzik"));
                        else if (line.startsWith("6.1.1 Mandatory SigningTime missing")) label = new JLabel(ass.translateIt("a kötelező SigningTime elem hiányzik"));
                        else if (line.startsWith("6. Mandatory SigningCertificate missing")) label = new JLabel(ass.translateIt("a kötelező SigningCertificate elem hiányzik"));
                        else if (line.startsWith("6. Mandatory SignaturePolicyIdentifier missing")) label = new JLabel(ass.translateIt("a kötelező SignaturePolicyIdentifier elem hiányzik"));
                        else if (line.startsWith("4.1.3.2 Invalid DigestMethod in Reference:")) {
                            ss = Util.Replace(line, "4.1.3.2 Invalid DigestMethod in Reference: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott lenyomatképző algoritmus (referenciában): {0}", argss));
                        } else if (line.startsWith("4.1.3.2 Invalid DigestMethod in SigningCertificate:")) {
                            ss = Util.Replace(line, "4.1.3.2 Invalid DigestMethod in SigningCertificate: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott lenyomatképző algoritmus (SigningCertificate elemben): {0}", argss));
                        } else if (line.startsWith("4.1.3.2 Invalid DigestMethod in CompleteCertificateRefs:")) {
                            ss = Util.Replace(line, "4.1.3.2 Invalid DigestMethod in CompleteCertificateRefs: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott lenyomatképző algoritmus (CompleteCertificateRefs elemben): {0}", argss));
                        } else if (line.startsWith("4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs:")) {
                            ss = Util.Replace(line, "4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott lenyomatképző algoritmus (CompleteRevocationRefs elemben): {0}", argss));
                        } else if (line.startsWith("4.1.3.2 Invalid DigestMethod in SignaturePolicyIdentifier:")) {
                            ss = Util.Replace(line, "4.1.3.2 Invalid DigestMethod in SignaturePolicyIdentifier: ", "");
                            Object[] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott lenyomatképző algoritmus (SignaturePolicyIdentifier elemben): {0}", argss));
                        } else if (line.startsWith("4.3 KeyInfo should contain only X509Data element")) label = new JLabel(ass.translateIt("KeyInfo elemben csak X509Data elem szerepelhet"));
                        else if (line.startsWith("4.3 Missing X509Data with signer certificate in KeyInfo")) label = new JLabel(ass.translateIt("a KeyInfo elemből hiányzik az aláírói tanúsítvány"));
                        else if (line.startsWith("4.3 Forbidden Reference to KeyInfo:")) {
                            ss = Util.Replace(line, "4.3 Forbidden Reference to KeyInfo: ", "");
                            Object [] argss = {ss};
                            label = new JLabel(ass.translateIt("tiltott referencia a KeyInfo elemre: {0}", argss));
                        } else if (line.startsWith("4.3.1 Forbidden base64 encoded trust anchor certificate in KeyInfo")) label = new JLabel(ass.translateIt("KeyInfo elemben nem szerepelhet a gyökér tanúsítvány, csak annak azonosítói"));
                        else if (line.startsWith("5.2 Mandatory SignatureTimeStamp missing")) label = new JLabel(ass.translateIt("az aláírás időpontját hitelesítő időbélyeg hiányzik"));

                        if (label != null) {
                            DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
                            node.add(node2);
                        }
                    } // while (stok.hasMoreTokens()) {
                }

                // Only lines containing "INVALID verification: " count. The bracketed code at the
                // start of the line picks a translated label; some codes are skipped with
                // continue, and unknown codes produce nothing.
                StringTokenizer stok = new StringTokenizer(fullinfo);
                while (stok.hasMoreTokens()) {
                    label = null;
                    String  ss = null;
                    String line = stok.nextToken("\n").trim();
                    if (line.indexOf("INVALID verification: ") < 0) continue;

                    if (line.startsWith("[verifySignature(1)]") || line.startsWith("[verifySignature(2)]")) continue;
                    else if (line.startsWith("[verifySignature(3)]")) label = new JLabel(ass.translateIt("hamis, érvénytelen aláírás"));
                    else if (line.startsWith("[verifySignature(4)]")) continue;
                    else if (line.startsWith("[verifySignature(5)]")) continue;
                    else if (line.startsWith("[addRefsAndValues_AtVerify(1)]")) continue;
                    else if (line.startsWith("[checkRevocationState_AtVerify(1)]")) label = new JLabel(ass.translateIt("az aláírói tanúsítvány CRL-en visszavonásra került"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(2)]")) label = new JLabel(ass.translateIt("az aláírói tanúsítvány az OCSP válasz szerint visszavonásra került"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(3)]")) label = new JLabel(ass.translateIt("az időbélyeget aláíró tanúsítvány CRL-en visszavonásra került"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(5)]")) label = new JLabel(ass.translateIt("hamis, érvénytelen időbélyeg"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(6)]")) label = new JLabel(ass.translateIt("az OCSP választ aláíró tanúsítvány CRL-en visszavonásra került"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(7)]")) label = new JLabel(ass.translateIt("tanúsítási útvonal hosszabb a megengedettnél"));
                    else if (line.startsWith("[checkRevocationState_AtVerify(8)]")) label = new JLabel(ass.translateIt("aláírás időpontja és a bélyegzett időpont közötti időrés túl nagy"));
                    else if (line.startsWith("[checkComplementaryTimeStamps(1)]")) label = new JLabel(ass.translateIt("a kiegészítő időbélyeget aláíró tanúsítvány CRL-en visszavonásra került"));
                    else if (line.startsWith("[checkComplementaryTimeStamps(3)]")) { }

                    if (label != null) {
                        label.setIcon(RED_ICON);
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                        node_exceptions.add(node);
                    }
                } // while (stok.hasMoreTokens()) {

                // Each exception is matched by type in order, and the first matching branch sets
                // the label. JDK subclasses come before their parents: CertificateExpiredException
                // and CertificateNotYetValidException before CertificateException, and
                // MalformedURLException before IOException.
                Exception[] exceptions = verificationresult.getExceptions();
                for (Exception e : exceptions) {
                    String message = "";
                    if (e.getMessage() != null) message = e.getMessage();

                    label = null;
                    Object [] argss = { message };
                    String line = "";
                    try {
                        // Only the first trimmed line of the message is kept for the branches that
                        // strip a prefix; a missing message leaves it empty.
                        stok = new StringTokenizer(message);
                        line = stok.nextToken("\n").trim();
                    } catch (Exception exc) { }

                    ArrayList childnodelabels = new ArrayList();

                    if (e instanceof InvalidKeyException) {
                        if (message.indexOf("XML signature doesn't contain public key") > -1) label = new JLabel(ass.translateIt("az aláírásból nem állapítható meg az ellenőrzéséhez szükséges nyilvános kulcs"));
                        else if (message.indexOf("XML signature doesn't contain KeyInfo element") > -1) label = new JLabel(ass.translateIt("az aláírás nem tartalmaz kulcsleíró elemet"));
                        else if (message.indexOf("Certificate has no keyUsage extension") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány nem tartalmaz kulcshasználat jelzést"));
                        else if (message.indexOf("nonRepudiation bit must be true") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány kulcshasználat kiterjesztésében a letagadhatatlanság nincs beállítva"));
                        else if (message.indexOf("Only nonRepudiation bit should be true for sign or verify operation") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány kulcshasználat kiterjesztésében csak a letagadhatatlanság lehet beállítva"));
                        else if (message.indexOf("nonRepudiation bit must be true for sign or verify operation") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány kulcshasználat kiterjesztésében a letagadhatatlanság nincs beállítva"));
                        else if (message.indexOf("Only digitalSignature bit should be true for sign or verify operation") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány kulcshasználat kiterjesztésében csak a digitális aláírás lehet beállítva"));
                        else if (message.indexOf("digitalSignature bit must be true for sign or verify operation") > -1) label = new JLabel(ass.translateIt("az aláírói tanúsítvány kulcshasználat kiterjesztésében a digitális aláírás nincs beállítva"));
                        else label = new JLabel(ass.translateIt("érvénytelen kulcs: {0}", argss));
                    } else if (e instanceof UnknownCertificateIssuerException) {
                        // The issuer text is that first line after Util.Replace takes out the
                        // "Unknown issuer: " prefix.
                        argss[0] = Util.Replace(line, "Unknown issuer: ", "");
                        label = new JLabel(ass.translateIt("nem megbízható vagy ismeretlen tanúsítvány kibocsátó: {0}", argss));
                    } else if (e instanceof CertificateKeyUsageException) label = new JLabel(ass.translateIt("a tanúsítvány nem használható aláíráshoz: {0}", argss));
                    else if (e instanceof ApiXMLException) label = new JLabel(ass.translateIt("XML hiba: {0}", argss));
                    else if (e instanceof CertificateEncodingException) label = new JLabel(ass.translateIt("tanúsítvány kódolási hiba: {0}", argss));
                    else if (e instanceof CertificateExpiredException) label = new JLabel(ass.translateIt("lejárt tanúsítvány: {0}", argss));
                    else if (e instanceof CertificateNotYetValidException) label = new JLabel(ass.translateIt("még nem érvényes tanúsítvány: {0}", argss));
                    else if (e instanceof UnsupportedCertificateExtensionException) label = new JLabel(ass.translateIt("nem támogatott tanúsítvány kiterjesztés: {0}", argss));
                    else if (e instanceof CertificateException) label = new JLabel(ass.translateIt("tanúsítvánnyal kapcsolatos hiba: {0}", argss));
                    else if (e instanceof CRLExpiredException) label = new JLabel(ass.translateIt("lejárt CRL: {0}", argss));
                    else if (e instanceof CRLNotYetValidException) label = new JLabel(ass.translateIt("még nem érvényes CRL: {0}", argss));
                    else if (e instanceof CRLUnavailableException) label = new JLabel(ass.translateIt("CRL megszerzése nem sikerült: {0}", argss));
                    else if (e instanceof UnknownCRLIssuerException) {
                        argss[0] = Util.Replace(line, "Unknown issuer: ", "");
                        label = new JLabel(ass.translateIt("nem megbízható vagy ismeretlen CRL kibocsátó: {0}", argss));
                    } else if (e instanceof UnsupportedCRLExtensionException) label = new JLabel(ass.translateIt("nem támogatott CRL kiterjesztés: {0}", argss));
                    else if (e instanceof CRLException) label = new JLabel(ass.translateIt("CRL hiba: {0}", argss));
                    else if (e instanceof SignatureException) label = new JLabel(ass.translateIt("aláírással kapcsolatos hiba: {0}", argss));
                    else if (e instanceof SignatureVerificationException) {
                        label = new JLabel(ass.translateIt("a tartalom az aláírást követően meg lett másítva, vagy az aláírást nem a feltételezett aláíró hozta létre"));
                    }
                    else if (e instanceof BadApiUsageException) {
                        if (message.indexOf("TimeStampHandler is not provided for requesting time stamps") > -1) { }
                        label = new JLabel(ass.translateIt("időbélyeg kezelő nincs megadva"));
                    }
                    else if (e instanceof TransformerException) label = new JLabel(ass.translateIt("XML transzformációs hiba"));
                    else if (e instanceof NullPointerException) { } // <== fejlesztőknek szól: ha ilyene van, az nem látszódik
                    else if (e instanceof URISyntaxException) label = new JLabel(ass.translateIt("URI szintakszis hiba: {0}", argss));
                    else if (e instanceof MalformedURLException) label = new JLabel(ass.translateIt("Hibás URI: {0}", argss));
                    else if (e instanceof TimeStampRequestException) label = new JLabel(ass.translateIt("sikertelen időbélyeg kérés"));
                    else if (e instanceof TimeStampDecodeException) label = new JLabel(ass.translateIt("nem értelmezhető időbélyeg"));
                    else if (e instanceof TimeStampVerifyException) {
                        label = new JLabel(ass.translateIt("hamis időbélyeg"));
                        // időbélyegzők kigyűjtése
                        SortedMap invalidtimestampsmap = verificationresult.getInvalidTimeStampsMap();
                        Iterator it = invalidtimestampsmap.keySet().iterator();
                        while (it.hasNext()) {
                            String elementid = (String)it.next();
                            TimeStampType timestamptype = (TimeStampType)invalidtimestampsmap.get(elementid);
                            sb.setLength(0);
                            sb.append(timestamptype.getBaseLocalName());
                            sb.append(" [");
                            sb.append(elementid);
                            sb.append("]");
                            childnodelabels.add(sb.toString());
                        }
                    } else if (e instanceof IOException) label = new JLabel(ass.translateIt("IO hiba"));
                    else if (e instanceof OCSPDecodeException) label = new JLabel(ass.translateIt("nem értelmezhető OCSP válasz"));
                    else if (e instanceof OCSPEncodeException) label = new JLabel(ass.translateIt("OCSP kérés előállítása nem sikerült"));
                    else if (e instanceof OCSPVerifyException) label = new JLabel(ass.translateIt("hamis OCSP válasz"));
                    else if (e instanceof OCSPException) label = new JLabel(ass.translateIt("OCSP hiba: {0}", argss));
                    else if (e instanceof CertPathBuilderException) label = new JLabel(ass.translateIt("tanúsítási útvonal felépítési hiba"));
                    else if (e instanceof DigestException) label = new JLabel(ass.translateIt("lenyomat hiba: {0}", argss));

                    // Exceptions with no matching branch produce no node.
                    if (label != null) {
                        label.setIcon(RED_ICON);
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                        node_exceptions.add(node);

                        if (childnodelabels.size() > 0) {
                            Iterator it2 = childnodelabels.iterator();
                            while (it2.hasNext()) {
                                String s = (String)it2.next();
                                label = new JLabel(s);
                                label.setIcon(RED_ICON);
                                node.add(new DefaultMutableTreeNode(label));
                            }
                        }
                    }
                }
            } // hibák gyermekelemzése (ha vannak)

            DefaultMutableTreeNode missingcrlsnode = null;

            // The information section covers INCOMPLETE outcomes and any incomplete text. The
            // stamped signing time and the end of the grace period, or "?" when unknown, fill the
            // tooltip texts.
            if (("INCOMPLETE".equals(retval)) || (!Util.Empty(incompleteinfo))) {
                String stampeddate_str = "?";
                Date stampeddate = null;
                try {
                    stampeddate = verificationresult.getStampedSigningTime();
                } catch (TimeStampDecodeException e) { }
                if (stampeddate != null) stampeddate_str = Util.FormatDate(stampeddate);

                String endofgraceperiod_str = "?";
                Date endofgraceperiod = verificationresult.getEndOfGracePeriod();
                if (endofgraceperiod != null) endofgraceperiod_str = Util.FormatDate(endofgraceperiod);

                Object [] args = { stampeddate_str, endofgraceperiod_str };

                label = new JLabel(ass.translateIt("információ"));
                DefaultMutableTreeNode node_incompleteinfo = new DefaultMutableTreeNode(label);
                node_verificationresult.add(node_incompleteinfo);

                // Each marker found in the full or incomplete text adds a yellow node with an HTML
                // tooltip; the markers are independent, so several can appear together.
                if (fullinfo.indexOf("addSignatureTimeStamp(1)") > -1) {
                    label = new JLabel(ass.translateIt("időbélyeg hiányzik"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Az aláírás időpontját hitelesítő időbélyeg hiányzik:");
                    String body = ass.translateIt("Az érvényes aláírás ellenőrzési szabályzat szerint | az aláírás időpontját hitelesítő időbélyeg megléte| kötelező, de az hiányzik.");
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);
                }

                if (incompleteinfo.indexOf("Grace period hasn't been ended. Verification should be performed again after") > -1) {
                    label = new JLabel(ass.translateIt("kivárási idő még nem telt le"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Kivárási idő még nem telt le:");
                    String body = ass.translateIt("Az aláírás hiteles időpontja: {0}, | kivárási idő vége: {1}.", args);
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);
                }

                if ((fullinfo.indexOf("[addRefsAndValues_AtVerify(5)]") > -1) || (fullinfo.indexOf("[parseRefsTimeStamps_AtVerify(1)]") > -1)) {
                    label = new JLabel(ass.translateIt("visszavonási információ hiányzik"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Visszavonási információ hiányzik:");
                    String body = ass.translateIt("Az aláírás nem tartalmazza a kivárási idő leteltét| követően kiadott visszavonási információt.| Kivárási idő vége: {1}", args);
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);

                    // Remembered so that the CRL lines of the incomplete text can be listed under
                    // it below.
                    missingcrlsnode = node;
                }

                if (fullinfo.indexOf("[addRefsAndValues_AtVerify(6)]") > -1) {
                    label = new JLabel(ass.translateIt("hiányzó tanúsítványok és/vagy visszavonási információk"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Hiányzó tanúsítványok és/vagy visszavonási információk:");
                    String body = ass.translateIt("Kiegészítés nem történt,| mert a kiegészítés nincs engedélyezve.");
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);
                }

                if (fullinfo.indexOf("[addRefsAndValues_AtVerify(7)]") > -1) {
                    label = new JLabel(ass.translateIt("archív időbélyeg miatt a kiegészítés nem lehetséges"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Archív időbélyeg miatt a kiegészítés nem lehetséges:");
                    String body = ass.translateIt("Kiegészítés nem történt, mert annak elvégzése| az archív időbélyeg jelenléte miatt nem lehetséges.");
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);
                }

                if (fullinfo.indexOf("[parseRefsTimeStamps_AtVerify(1)]") > -1) {
                    label = new JLabel(ass.translateIt("időbélyeget aláíró tanúsítvány(ok)hoz nincs visszavonási információ"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Időbélyeget aláíró tanúsítvány(ok)hoz nincs visszavonási információ:");
                    String body = ass.translateIt("Egy vagy több időbélyeget aláíró tanúsítványhoz| a visszavonási információ nem áll rendelkezésre.");
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);
                }

                // Ends the information section; the CRL lines are handled after it.
                if (node_incompleteinfo.getChildCount() == 0) node_verificationresult.remove(node_incompleteinfo); // ha nem azonosított korábban semmifajta problémát, akkor törli a saját (üres) node
            } // hiányosság gyermekelemzése (ha vannak)

            // For each "Unable to acquire proper CRL" line, a child names the certificate role:
            // timestamp signer, OCSP signer, or the signer by default. When the part after the
            // certificate marker holds Subject= and ", Issuer=", a grandchild shows the subject
            // text between them.
            if (missingcrlsnode != null) {
                StringTokenizer stok = new StringTokenizer(incompleteinfo);
                while (stok.hasMoreTokens()) {
                    label = null;
                    DefaultMutableTreeNode node = null;
                    String line = stok.nextToken("\n").trim();
                    if (line.startsWith("Unable to acquire proper CRL")) {
                        sb.setLength(0);
                        if (line.indexOf("TS SIGNER") > -1) sb.append(ass.translateIt("időbélyeget aláíró tanúsítvány"));
                        else if (line.indexOf("OCSP SIGNER") > -1) sb.append(ass.translateIt("OCSP választ aláíró tanúsítvány"));
                        else sb.append(ass.translateIt("aláírói tanúsítvány"));
                        label = new JLabel(sb.toString());
                        node = new DefaultMutableTreeNode(label);
                        missingcrlsnode.add(node);

                        int i1 = line.indexOf("Certificate=[X509Certificate: ");
                        if (i1 >= 0) {
                            String ss = Util.Substr(line, i1+1);
                            ss = Util.Replace(ss, "Certificate=[X509Certificate: ", "");
                            ss = Util.Replace(ss, "]", "");

                            int i2 = ss.indexOf("Subject=");
                            int i3 = ss.indexOf(", Issuer=");

                            if ((i2 >= 0) && (i3 >= 0)) {
                                String s1 = Util.Substr(ss, i2+1, i3-i2);
                                s1 = Util.Replace(s1, "Subject=", "");

                                label = new JLabel(s1);
                                DefaultMutableTreeNode node1 = new DefaultMutableTreeNode(label);
                                node.add(node1);
                            }
                        } // i1 az egyetlen subject kinyeri
                    } // startswith
                } // while (stok.hasMoreTokens()) {
            } // hiányzó crlsnode gyerekeinek összegyűjtése

            // The full view orders format, signer, signing time, signed contents and accompanying
            // information; the compact view puts signed contents first. Signed contents and
            // accompanying information may be null and are then left out.
            if (isfullviewenabled) {
                DefaultMutableTreeNode node_formattype = CreateExploredFormatTypeNode(verificationresult, ass, isfullviewenabled); // explored format type node
                node_verificationresult.add(node_formattype);

                if (verificationresult.getSignerOrSigningCertificate() != null) {
                     DefaultMutableTreeNode node_signer = CreateCertificateNode(ass.translateIt("aláíró"), verificationresult.getSignerOrSigningCertificate(), ass, isfullviewenabled); // aláíró node
                     node_verificationresult.add(node_signer);
                }

                if (verificationresult.getStampedSigningTimeOrSigningTime() != null) {
                    DefaultMutableTreeNode node_signingtime = CreateSigningTimeNode(verificationresult, ass, isfullviewenabled); // signing time node
                    node_verificationresult.add(node_signingtime);
                }

                // Reference-nodeok
                DefaultMutableTreeNode node_referenceverification = CreateReferenceVerificationNode(verificationresult, ass, detachedtobesignedinfosvector, insidetobesignedinfosvector, isfullviewenabled);
                if (node_referenceverification != null) node_verificationresult.add(node_referenceverification);

                DefaultMutableTreeNode node_unsignedinfos = CreateUnsignedInfosNode(verificationresult, a2apicontrol, ass, isfullviewenabled); // unsigned infos node
                if (node_unsignedinfos != null) node_verificationresult.add(node_unsignedinfos);
            } else {
                // Reference-nodeok
                DefaultMutableTreeNode node_referenceverification = CreateReferenceVerificationNode(verificationresult, ass, detachedtobesignedinfosvector, insidetobesignedinfosvector, isfullviewenabled);
                if (node_referenceverification != null) node_verificationresult.add(node_referenceverification);

                DefaultMutableTreeNode node_formattype = CreateExploredFormatTypeNode(verificationresult, ass, isfullviewenabled); // explored format type node
                node_verificationresult.add(node_formattype);

                if (verificationresult.getSignerOrSigningCertificate() != null) {
                     DefaultMutableTreeNode node_signer = CreateCertificateNode(ass.translateIt("aláíró"), verificationresult.getSignerOrSigningCertificate(), ass, isfullviewenabled); // aláíró node
                     node_verificationresult.add(node_signer);
                }

                if (verificationresult.getStampedSigningTimeOrSigningTime() != null) {
                    DefaultMutableTreeNode node_signingtime = CreateSigningTimeNode(verificationresult, ass, isfullviewenabled); // signing time node
                    node_verificationresult.add(node_signingtime);
                }

                DefaultMutableTreeNode node_unsignedinfos = CreateUnsignedInfosNode(verificationresult, a2apicontrol, ass, isfullviewenabled); // unsigned infos node
                if (node_unsignedinfos != null) node_verificationresult.add(node_unsignedinfos);
            }

return retval;
}

	/**
	 * The header names a qualified or an advanced signature format. Its one child names the
	 * detected format type, with the signature algorithm in parentheses in full view, such as
	 * "(SHA256withRSA)", or "()" for an unknown URI. Type 0 also gets an HTML tooltip naming the
	 * specification it matches.
	 */
	public static DefaultMutableTreeNode CreateExploredFormatTypeNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, boolean isfullviewenabled)
	{
		JLabel label = null; 
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		
		if(verificationresult.isQualified())
			label = new JLabel(ass.translateIt("minősített elektronikus aláírás formátuma"));
		else
			label = new JLabel(ass.translateIt("fokozott biztonságú elektronikus aláírás formátuma"));
		final DefaultMutableTreeNode node_formattype = new DefaultMutableTreeNode(label);
		if(verificationresult.getExploredFormatType() == 0)
		{
			label = new JLabel(SignaturePolicyConfigurator.TranslateSignatureFormatTypeName(verificationresult.getExploredFormatType(), ass));
			if(isfullviewenabled)
			{
				sb.setLength(0);
				sb.append(label.getText());
				sb.append(" (");
				sb.append(GetSignatureMethodAlgName(verificationresult));
				sb.append(")");
				label.setText(sb.toString());
			}
			final String header = ass.translateIt("Az aláírás formátuma megfelel:");
			final String body = ass.translateIt("Az Informatikai és Hírközlési Minisztérium ajánlása | a közigazgatásban alkalmazható | elektronikus aláírás formátumok | műszaki specifikációjának (2005.11.22)");
			GUI_.SetHtmlTooltip(label, header, body);
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
			node_formattype.add(node);
		}
		else
		{
			label = new JLabel(SignaturePolicyConfigurator.TranslateSignatureFormatTypeName(verificationresult.getExploredFormatType(), ass));
			if(isfullviewenabled)
			{
				sb.setLength(0);
				sb.append(label.getText());
				sb.append(" (");
				sb.append(GetSignatureMethodAlgName(verificationresult));
				sb.append(")");
				label.setText(sb.toString());
			}
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
			node_formattype.add(node);
		}
		return node_formattype;
	}
	
	/**
	 * Returns the JCA name of the signature method algorithm, or an empty string
	 * if the algorithm URI is not known.
	 */
	public static String GetSignatureMethodAlgName(XMLSignatureVerificationResult verificationresult)
	{
		String alguri = verificationresult.getSignatureMethod();
		String retval = "";
		if("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(alguri))
			retval = "SHA1withDSA";
		else if("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(alguri))
			retval = "SHA1withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(alguri))
			retval = "SHA256withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(alguri))
			retval = "SHA384withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(alguri))
			retval = "SHA512withRSA";
		return retval;
	}
	
	/**
	 * Builds title, common name, then labelled children for the owner and, in full view, the
	 * issuer, decimal serial number and validity period. A last child holds the X509Certificate
	 * itself, so the renderer describes it and a double click opens the certificate viewer.
	 */
	public static DefaultMutableTreeNode CreateCertificateNode(String translatedtitle, X509Certificate certificate, AppAssistant assistant, boolean isfullviewenabled)
	{
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		JLabel label = new JLabel(translatedtitle);
		final DefaultMutableTreeNode node_certificate = new DefaultMutableTreeNode(label);
		label = new JLabel(CommonUtils.ParseSubjectCommonName(certificate));
		final DefaultMutableTreeNode subject_node = new DefaultMutableTreeNode(label);
		node_certificate.add(subject_node);
		label = new JLabel(ass.translateIt("tanúsítvány tulajdonosa"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		subject_node.add(node2);
		label = new JLabel("" + certificate.getSubjectX500Principal());
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);
		if(isfullviewenabled)
		{
			label = new JLabel(ass.translateIt("tanúsítvány kibocsátója"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			label = new JLabel("" + certificate.getIssuerX500Principal());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
			label = new JLabel(ass.translateIt("tanúsítvány sorozatszáma"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			label = new JLabel(GUI_.DecimalFormatter.format(certificate.getSerialNumber()));
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
			label = new JLabel(ass.translateIt("tanúsítvány érvényessége"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			sb.setLength(0);
			sb.append(Util.FormatDate(certificate.getNotBefore()));
			sb.append(" - ");
			sb.append(Util.FormatDate(certificate.getNotAfter()));
			label = new JLabel(sb.toString());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
		}
		label = new JLabel(ass.translateIt("tanúsítvány"));
		node2 = new DefaultMutableTreeNode(label);
		subject_node.add(node2);
		node = new DefaultMutableTreeNode(certificate);
		node2.add(node);
		return node_certificate;
	}

	/**
	 * Claimed and stamped times are read in one try block, so an exception from the first leaves
	 * both null. The full view nests Date objects, the signature timestamp and further timestamps.
	 * The compact view shows formatted lines, or "ismeretlen" (unknown) when neither time is
	 * known.
	 */
	public static DefaultMutableTreeNode CreateSigningTimeNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, final boolean isfullviewenabled)
	{
		AppAssistant ass = assistant;
		Date signingtime = null;
		Date stampedsigningtime = null;
		try
		{
			signingtime = verificationresult.getSigningTime();
			stampedsigningtime = verificationresult.getStampedSigningTime();
		}
		catch(Exception x)
		{
		}
		JLabel label = new JLabel(ass.translateIt("aláírás időpontja"));
		final DefaultMutableTreeNode node_signingtime = new DefaultMutableTreeNode(label);
		if(isfullviewenabled)
		{
			if(signingtime != null)
			{
				label = new JLabel(ass.translateIt("állított aláírási időpont"));
				final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
				node_signingtime.add(node);
				final DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(signingtime);
				node.add(node2);
			}
			String signaturetimestamp_str = null;
			DefaultMutableTreeNode node = null;
			String hextimestamp_str = null;
			if(stampedsigningtime != null)
			{
				label = new JLabel(ass.translateIt("bélyegzett aláírási időpont"));
				node = new DefaultMutableTreeNode(label);
				node_signingtime.add(node);
				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(stampedsigningtime);
				node.add(node2);
				try
				{
					if(verificationresult.getSignatureTimeStamp() != null)
					{
						signaturetimestamp_str = TimeStampUtils.ToString(verificationresult.getSignatureTimeStamp().getEncoded());
						hextimestamp_str = CommonUtils.ToString(verificationresult.getSignatureTimeStamp().getEncoded());
						label = new JLabel(ass.translateIt("aláírás időpontját hitelesítő időbélyeg"));
						node2 = new DefaultMutableTreeNode(label);
						node.add(node2);
						final DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(verificationresult.getSignatureTimeStamp());
						node2.add(node3);
					}
				}
				catch(final Throwable t)
				{
					LOGGER.error("Got throwable in CreateSigningTimeNode", t);
				}
			}
			// Further timestamps are listed only when there is more than one; the one whose
			// encoding equals the signature timestamp is skipped. Without a signature timestamp
			// the comparison throws and every one is listed. Three timestamps whose first is
			// already shown give two entries.
			if((node != null) && (verificationresult.getSignatureTimeStamps().length > 1))
			{
			    label = new JLabel(ass.translateIt("aláírás időpontját hitelesítő további időbélyegek"));
			    DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
			    node.add(node2);
			    final TimeStampResp[] timestamps = verificationresult.getSignatureTimeStamps();
		        for (final TimeStampResp ts : timestamps)
		        {
		        	boolean newtimestamp = true;
		        	try
		        	{
		        		if(hextimestamp_str.equals(CommonUtils.ToString(ts.getEncoded())))
		        			newtimestamp = false;
		        	}
		        	catch(final Exception x)
		        	{
		        	}
		        	if(newtimestamp)
		        	{
		        		DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(ts);
	                    node2.add(node3);
		        	}
		        }
			}
		}
		else
		{
			String signaturetimestamp_str = null;
			DefaultMutableTreeNode node = null;
			String hextimestamp_str = null;
			if((signingtime == null) && (stampedsigningtime == null))
			{
				label = new JLabel(ass.translateIt("ismeretlen"));
				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
				node_signingtime.add(node2);
			}
			else
			{
				if(signingtime != null)
				{
					label = new JLabel(ass.translateIt("állított aláírási időpont: {0}", new Object[]{Util.FormatDate(signingtime)}));
					final DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
					node_signingtime.add(node2);
				}
				if(stampedsigningtime != null)
				{
					label = new JLabel(ass.translateIt("hiteles aláírási időpont: {0}", new Object[]{Util.FormatDate(stampedsigningtime)}));
					node = new DefaultMutableTreeNode(label);
					node_signingtime.add(node);
				}
			}
		}
		return node_signingtime;
	}

	/**
	 * Lists issuer, this update and next update, then the revoked certificates, and ends with a
	 * child holding the X509CRL itself.
	 */
	public static DefaultMutableTreeNode CreateCRLNode(String translatedtitle, X509CRL crl, AppAssistant assistant, XMLSignatureVerificationResult verificationresult)
	{
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		JLabel label = new JLabel(translatedtitle);
		final DefaultMutableTreeNode node_crl = new DefaultMutableTreeNode(label);
		label = new JLabel(ass.translateIt("kibocsátó"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		label = new JLabel("" + crl.getIssuerX500Principal());
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("hatályba lépés időpontja"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		sb.append(Util.FormatDate(crl.getThisUpdate()));
		label = new JLabel(sb.toString());
		node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("következő frissítés"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		sb.append(Util.FormatDate(crl.getNextUpdate()));
		label = new JLabel(sb.toString());
		node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("visszavont tanúsítványok"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		Iterator it;
		// X509CRL.getRevokedCertificates returns null when the CRL lists none; that is handled
		// with the empty case.
		Set set = crl.getRevokedCertificates();
		if(set == null || set.size() == 0)
		{
			sb.setLength(0);
			sb.append(ass.translateIt("nincs visszavont tanúsítvány"));
			label = new JLabel(sb.toString());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
		}
		else
		{
			it = set.iterator();
			// Up to 10 entries are listed, each with decimal serial and revocation date. Beyond 10
			// only the signer certificate's status is given, and only when the result names a
			// signer. A CRL of 25 entries holding the signer's serial yields one line with that
			// revocation time.
			if(set.size() <= 10)
			{
				for(; it.hasNext();)
				{
					X509CRLEntry crlentry = (X509CRLEntry)it.next();
					String serialnumber = GUI_.DecimalFormatter.format(crlentry.getSerialNumber());
					sb.setLength(0);
					sb.append(ass.translateIt("sorozatszám: {0}, visszavonva: {1}", new Object[]{serialnumber, Util.FormatDate(crlentry.getRevocationDate())}));
					label = new JLabel(sb.toString());
					node = new DefaultMutableTreeNode(label);
					node2.add(node);
				}

			}
			else if(verificationresult != null && verificationresult.getSignerOrSigningCertificate() != null)
			{
				// Long list: only report the state of the signer's certificate
				BigInteger signercertserialnumber = verificationresult.getSignerOrSigningCertificate().getSerialNumber();
				boolean found = false;
				X509CRLEntry crlentry = null;
				for(; it.hasNext();)
				{
					crlentry = (X509CRLEntry)it.next();
					if(signercertserialnumber.equals(crlentry.getSerialNumber()))
					{
						found = true;
						break;
					}
				}

				String s = null;
				if(!found)
					s = ass.translateIt("Az aláíró {0} sorozatszámú tanúsítványa nincs visszavonva.", new Object[] {
						GUI_.DecimalFormatter.format(signercertserialnumber)
					});
				else
					s = ass.translateIt("Az aláíró {0} sorozatszámú tanúsítványa visszavonásának időpontja: {1}", new Object[] {
						GUI_.DecimalFormatter.format(signercertserialnumber), Util.FormatDate(crlentry.getRevocationDate())
					});
				label = new JLabel(s);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
		}
		label = new JLabel(ass.translateIt("CRL"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		node = new DefaultMutableTreeNode(crl);
		node2.add(node);
		return node_crl;
	}    

	/**
	 * The responder name comes from a byName responder id, otherwise from the signer certificate's
	 * common name, otherwise "nem állapítható meg" (cannot be determined); the production time
	 * uses the same fallback. Each single response gets certificate, status with icon, this update
	 * and, when present, next update. The last child wraps the response with the result's
	 * certificates.
	 */
	public static DefaultMutableTreeNode CreateOCSPResponseNode(String translatedtitle, OCSPResponse_ ocspresponse, AppAssistant assistant, XMLSignatureVerificationResult verificationresult, A2ApiControl a2control) {
		AppAssistant ass = assistant;
		
		StringBuffer sb = new StringBuffer();
		String s = null;
		
		String errortext = ass.translateIt("nem állapítható meg");
		
		JLabel label = new JLabel(translatedtitle);
		DefaultMutableTreeNode node_ocsp = new DefaultMutableTreeNode(label);

		// First, find all the certificates
		List certlist = null;
		if (verificationresult != null) {
			certlist = verificationresult.getCertificates();
		}
		
		// Responder
		String respondername = null;
		try {
			s = ocspresponse.getBasicOCSPResponse().getResponderID().toString();
			String pattern = "byName: ";
			int index = s.indexOf(pattern);
			// The text form of the responder id is searched for "byName: " to tell a named
			// responder from one identified by key.
			if (index > -1) {
				respondername = ocspresponse.getBasicOCSPResponse().getResponderID().getString();
			}
		} catch (Throwable t) {
		}
		
		X509Certificate signercertificate = null;
		try {
			signercertificate = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspresponse);
			// Determine responder's name
			if (respondername == null) {
				respondername = CommonUtils.ParseSubjectCommonName(signercertificate);
			}
		} catch (Throwable t) {
		}
		
		if (respondername == null) {
			respondername = errortext;
		}
		
		label = new JLabel(ass.translateIt("válaszadó"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		label = new JLabel(respondername);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);

		String poducedat = null;
		try {
			Date d = ocspresponse.getBasicOCSPResponse().getProducedAt();
			poducedat = Util.FormatDate(d);
		} catch (Throwable t) {
		}
		
		if (poducedat == null) {
			poducedat = errortext;
		}
		
		label = new JLabel(ass.translateIt("előállítás időpontja"));
		node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		label = new JLabel(poducedat);
		node = new DefaultMutableTreeNode(label);
		node2.add(node);

		// Responses
		int n = 0;
		SingleResponse_[] singleresponses = null;
		try {
			singleresponses = ocspresponse.getBasicOCSPResponse().getResponses();
			n = singleresponses.length;
		} catch (Throwable t) {
			n = 0;
		}

		if (n > 0) {
			label = new JLabel(ass.translateIt("válaszok"));
			node2 = new DefaultMutableTreeNode(label);
			node_ocsp.add(node2);
			// For each one
			for (int i = 0; i < n; ++i) {
				SingleResponse_ singleresponse = singleresponses[i];
				
				// Response
				sb.setLength(0);
				sb.append(ass.translateIt("válasz"));
				sb.append(" ");
				sb.append(i+1);
				sb.append("/");
				sb.append(n);
				label = new JLabel(sb.toString());
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(label);
				node2.add(node3);

				// Inside of the response
				
				// Find the corresponding certificate
				X509Certificate targetcertificate = OCSPViewerPanel.DetermineTargetCertificate(ocspresponse, certlist, a2control);

				// Certificate
				label = new JLabel(ass.translateIt("kérdéses tanúsítvány"));
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
					
				// Getting the certificate
				if (targetcertificate == null) {
					try {
						List knowncertlist = CommonUtils.GetAllKnownCertificates(a2control);
						targetcertificate = OCSPViewerPanel.DetermineTargetCertificate(ocspresponse, knowncertlist, a2control);
					} catch (Exception e) {
					}
				}
				
				if (targetcertificate != null) {
					// Get CN
					label = new JLabel(CommonUtils.ParseSubjectCommonName(targetcertificate));
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(label);
					node4.add(node5);
					node = new DefaultMutableTreeNode(targetcertificate);
					node5.add(node);
				} else {

					// Unable to obtain certificate - show serialnumber
					String serialnumber = errortext;

					try {
						CertID_ certid = singleresponse.getCertID();
						serialnumber = GUI_.DecimalFormatter.format(certid.getSerialNumber());
					} catch (Throwable t) {
					}

					Object[] args = {serialnumber};
					label = new JLabel(ass.translateIt("sorozatszám: {0}", args));
					node = new DefaultMutableTreeNode(label);
					node4.add(node);

				}

				// Status

				label = new JLabel(ass.translateIt("státusz"));
				node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
				String status = errortext;
				try {
					CertificateStatus certificatestatus = singleresponse.getCertStatus();
					// Any other status keeps errortext.
					if (certificatestatus instanceof GoodInfo) {
						status = ass.translateIt("jó");
					} else if (certificatestatus instanceof RevokedInfo_) {
						status = ass.translateIt("visszavont");
					} else if (certificatestatus instanceof UnknownInfo_) {
						status = ass.translateIt("ismeretlen");
					}
				} catch (Throwable t) {
				}
				label = new JLabel(status);
				// Determine the icon for the label
				XMLTreeViewerPanel.SetIconByOCSPSingleResponse(label, singleresponse);
				node = new DefaultMutableTreeNode(label);
				node4.add(node);

				// This update
				
				label = new JLabel(ass.translateIt("hatályba lépés időpontja"));
				node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
				String thisupdate = errortext;
				try {
					thisupdate = Util.FormatDate(singleresponse.getThisUpdate());
				} catch (Throwable t) {
				}
				label = new JLabel(thisupdate);
				node = new DefaultMutableTreeNode(label);
				node4.add(node);
				
				// Next update
				
				String nextupdate = null;
				try {
					if (singleresponse.getNextUpdate() != null) {
						nextupdate = Util.FormatDate(singleresponse.getNextUpdate());
					}
				} catch (Throwable t) {
				}
				
				if (nextupdate != null) {
					label = new JLabel(ass.translateIt("következő frissítés"));
					node4 = new DefaultMutableTreeNode(label);
					node3.add(node4);
					label = new JLabel(nextupdate);
					node = new DefaultMutableTreeNode(label);
					node4.add(node);
				}
			}
		}
		
		// Add the ocspresponse itself
		label = new JLabel(ass.translateIt("OCSP válasz"));
		node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		node = new DefaultMutableTreeNode(new OCSPandCertificates(ocspresponse, certlist));
		node2.add(node);
		
		return node_ocsp;
	}

	/**
	 * Returns null when the result has no references or their maps are null. Detached and embedded
	 * signed contents become show/save node pairs and are also added to the caller's vectors, as
	 * are text/xml objects found through DataObjectFormat. Full view adds the digest check list.
	 * Returns null if nothing was added.
	 */
	public static DefaultMutableTreeNode CreateReferenceVerificationNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, Vector detachedtobesignedinfosvector, Vector insidetobesignedinfosvector, boolean isfullviewenabled) {
		AppAssistant ass = assistant;
		
		try {
			if (verificationresult.getValidReferences().size() == 0 && verificationresult.getInvalidReferences().size() == 0) {
				return null;
			}
		} catch (NullPointerException e) {
			return null;
		}
		
		// XML objects embedded in the signature that are declared as text/xml
		Vector xmlinsidetobesignedinfosvector = new Vector();
		SortedMap validreferences = verificationresult.getValidReferences();
		SortedMap invalidreferences = verificationresult.getInvalidReferences();
		try {
			Element sigelement = null;
			// Keyed by referenced id, so the loop below runs in sorted id order, and a later
			// DataObjectFormat with the same id replaces an earlier one.
			TreeMap dataobjectformatsmap = new TreeMap();
			Document doc = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());
			String idandtarget = verificationresult.getIdAndTarget();
			sigelement = XMLUtils.FindElementById(doc.getDocumentElement(), idandtarget, null);
			
			// Look up the data object formats from the signature
			Element signeddataobjectpropertieselement = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(sigelement);
			// Namespace
			String xadesnamespace = "http://uri.etsi.org/01903/v1.2.2#";
			int n;
			if (signeddataobjectpropertieselement != null) {
				xadesnamespace = signeddataobjectpropertieselement.getNamespaceURI();
				n = XMLUtils.ChildCountOf(signeddataobjectpropertieselement, xadesnamespace, "DataObjectFormat");
			} else {
				n = 0;
			}
			for (int i = 0; i < n; ++i) {
				Element dataobjectformatelement = XMLUtils.GetChildElementOf(signeddataobjectpropertieselement, xadesnamespace, "DataObjectFormat", i);

				DataObjectFormatType dataobjectformattype = new DataObjectFormatType(dataobjectformatelement, "XMLSignature.xml");
				DataObjectFormat dataobjectformat = dataobjectformattype.getDataObjectFormat();
				String objectreference = dataobjectformattype.getObjectReference();
				String idofreference = Util.Substr(objectreference, 2);
				dataobjectformatsmap.put(idofreference, dataobjectformat);
			}

			Iterator it = dataobjectformatsmap.keySet().iterator();
			while (it.hasNext()) {
				String idofreference = (String)it.next();
				DataObjectFormat dataobjectformat = (DataObjectFormat)dataobjectformatsmap.get(idofreference);
				// Is it XMLText without encoding?
				if ("text/xml".equals(dataobjectformat.getMimeType()) && dataobjectformat.getEncoding() == null) {
					String referenceid = idofreference;
					String referenceuri = null;
					if (validreferences.get(idofreference) != null) {
						referenceuri = (String)validreferences.get(referenceid);
					}
					if (referenceuri == null) {
						referenceuri = (String)invalidreferences.get(referenceid);
					}
					String object2id = Util.Substr(referenceuri, 2);
	
	
					Element object2element = XMLUtils.FindElementById(sigelement, object2id, null);
					if (object2element != null && object2element.getLocalName().equals("Object")) {
						Element childelement = null;
						Node childnode = object2element.getFirstChild();
						// Stops at the first element child or at the last child
						while (childnode != null && childnode.getNodeType() != Node.ELEMENT_NODE && childnode.getNextSibling() != null) {
							childnode = childnode.getNextSibling();
						}
						if (childnode != null && childnode.getNodeType() == Node.ELEMENT_NODE) {
							childelement = (Element)childnode;
						}
						if (childelement != null) {
							// The file name comes from the element's local name; an Invoice
							// element becomes "Invoice.xml".
							String filename = new StringBuffer().append(childelement.getLocalName()).append(".xml").toString();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Util.WriteTo(childelement, baos, false);
							InsideToBeSignedInfo insidetobesignedinfo = new InsideToBeSignedInfo(baos.toByteArray(), 
															     dataobjectformat.getMimeType(), 
															     referenceid);
							insidetobesignedinfo.setDataObjectFormat(dataobjectformat);
							insidetobesignedinfo.setFileName(filename);
							xmlinsidetobesignedinfosvector.addElement(insidetobesignedinfo);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		JLabel label = new JLabel(ass.translateIt("aláírt tartalmak"));
		
		DefaultMutableTreeNode node_references = new DefaultMutableTreeNode(label);

		DefaultMutableTreeNode node2;
		DefaultMutableTreeNode node;
		
		Vector v = verificationresult.getDetachedToBeSignedInfos();
		int n = 0;
		if (v != null) {
			n = v.size();
		}
		// Insert outside objects
		if (n > 0) {
			if (isfullviewenabled) {
				label = new JLabel(ass.translateIt("aláírt fájlok, külső"));
				node2 = new DefaultMutableTreeNode(label);
				node_references.add(node2);
			} else {
				node2 = node_references;
			}
			for (int i = 0; i < n; ++i) {
				DetachedToBeSignedInfo detachedtobesignedinfo = (DetachedToBeSignedInfo)v.elementAt(i);
				// Each content gets a branch label with its file name and two children, target 1
				// for showing and target 2 for saving; mouseClickedOnTree dispatches on that
				// number.
				SignedObject signedobject1 = new SignedObject(detachedtobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				// The caller's vectors collect every content listed, which the panel exposes
				// through getDetachedToBeSignedInfos and getInsideToBeSignedInfos.
				if (detachedtobesignedinfosvector != null) {
					detachedtobesignedinfosvector.add(detachedtobesignedinfo);
				}
			}
		}
		// Inside objects
		v = verificationresult.getInsideToBeSignedInfos();
		n = 0;
		if (v != null) {
			n = v.size();
		}
		int m = xmlinsidetobesignedinfosvector.size();
		// Insert inside objects
		if (n > 0 || m > 0) {
			if (isfullviewenabled) {
				label = new JLabel(ass.translateIt("aláírt tartalmak, belső"));
				node2 = new DefaultMutableTreeNode(label);
				node_references.add(node2);
			} else {
				node2 = node_references;
			}
			// Present the A2inside objects as "Inside"
			for (int i = 0; i < n; ++i) {
				InsideToBeSignedInfo insidetobesignedinfo = (InsideToBeSignedInfo)v.elementAt(i);
				SignedObject signedobject1 = new SignedObject(insidetobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				if (insidetobesignedinfosvector != null) {
					insidetobesignedinfosvector.add(insidetobesignedinfo);
				}
			}
			// Other XML objects as "Inside" as well
			for (int i = 0; i < m; ++i) {
				InsideToBeSignedInfo insidetobesignedinfo = (InsideToBeSignedInfo)xmlinsidetobesignedinfosvector.elementAt(i);
				SignedObject signedobject1 = new SignedObject(insidetobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				if (insidetobesignedinfosvector != null) {
					insidetobesignedinfosvector.add(insidetobesignedinfo);
				}
			}

		}
		// Valid references get green SignedReferenceLabel nodes and invalid ones red; double
		// clicking a '#' reference shows the referenced element.
		if (isfullviewenabled) {
			label = new JLabel(ass.translateIt("lenyomatok egyezősége"));
			node2 = new DefaultMutableTreeNode(label);
			node_references.add(node2);
			validreferences = verificationresult.getValidReferences();
			Iterator it = validreferences.keySet().iterator();
			while (it.hasNext()) {
				String referenceid = (String)it.next();
				String referenceuri = (String)validreferences.get(referenceid);
				label = new SignedReferenceLabel(referenceuri);
				label.setIcon(GREEN_ICON);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
			invalidreferences = verificationresult.getInvalidReferences();
			it = invalidreferences.keySet().iterator();
			while (it.hasNext()) {
				String referenceid = (String)it.next();
				String referenceuri = (String)invalidreferences.get(referenceid);
				label = new SignedReferenceLabel(referenceuri);
				label.setIcon(RED_ICON);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
		}
		
		if (node_references.getChildCount() == 0) {
			return null;
		}
		
		return node_references;
	}


    /**
     * Lists the accompanying information of a signature: certificates, CRLs and OCSP responses in
     * full view only, timestamps in both views. Returns null without a control, when all four
     * collections are empty, or when one of them is null.
     */
    public static DefaultMutableTreeNode CreateUnsignedInfosNode(
                        XMLSignatureVerificationResult vr,
                        A2ApiControl a2control,
                        AppAssistant ass,
                        boolean isfullviewenabled) throws LoginException {
 
        if (a2control == null)
            return null;

        String title;
        JLabel label;
        DefaultMutableTreeNode node_unsignedinfo;
        DefaultMutableTreeNode node;
        DefaultMutableTreeNode subnode1;
        DefaultMutableTreeNode subnode2;
        DefaultMutableTreeNode subnode3;
        String subtitle1;
        StringBuffer sb = new StringBuffer(); //NOPMD
        
        try {
            if (vr.getCertificates().size() == 0
                && vr.getCRLs().size() == 0
                && vr.getOCSPResponses().size() == 0
                && vr.getValidTimeStampsMap().size() == 0) {

                return null;
            }

        } catch (NullPointerException npe) {
            return null;
        }


                            label = new JLabel(ass.translateIt("aláírást kísérő információk"));
        node_unsignedinfo = new DefaultMutableTreeNode(label);

        List list;
        int n;
        int i;

        CertificateChecker checker = a2control.serviceGetCertificateChecker();

        Date sigtime = null;

        try {
        sigtime = vr.getStampedSigningTime();
        } catch(Exception ee) {}

        // Certificate roles are judged at the stamped signing time, or at the current time when no
        // stamped time is known.
        if (sigtime == null)
            sigtime = new Date();

        list = vr.getCertificates();
        n = list.size();
	    if (n > 0 && isfullviewenabled) {

                                label = new JLabel(ass.translateIt("tanúsítványok"));
        subnode1 = new DefaultMutableTreeNode(label);
        node_unsignedinfo.add(subnode1);

            for (i=0; i<n; i++) {
                    X509Certificate cert = (X509Certificate) list.get(i);
                    boolean is_root = false;
                    boolean is_imm = false;
                    boolean is_end = false;
                    

                    boolean gogo = false;
                    title = null;

                    // the certificate's role decides its title: trust anchor, intermediate or end certificate
                    if (gogo == false) {
                    try {
                    checker.checkTrustAnchor(cert, sigtime);
                    is_root = true;
                    gogo = true;
                                        title = ass.translateIt("gyökér tanúsítvány");
                    } catch(Exception ee) {}
                    }

                    if (gogo == false) {
                    try {
                    checker.checkIntermediateCertificate(cert, sigtime);
                    is_imm = true;
                    gogo = true;
                                        title = ass.translateIt("közbenső tanúsítvány");
                    } catch(Exception ee) {}
                    }

                    if (gogo == false) {
                    try {
                    checker.checkEndCertificate(cert, sigtime);
                    is_end = true;
                    gogo = true;
                                        title = ass.translateIt("végtanúsítvány");
                    } catch(Exception ee) {}
                    }

                    if (gogo == false) {
                        title = ass.translateIt("tanúsítvány");
                    }

                                        
                    node = CreateCertificateNode(title, cert, ass, isfullviewenabled);
                    subnode1.add(node);
            }
	    }

        list = vr.getCRLs();
        n = list.size();
	    if (n > 0 && isfullviewenabled) {

                                label = new JLabel(ass.translateIt("visszavonási listák"));
        subnode1 = new DefaultMutableTreeNode(label);
        node_unsignedinfo.add(subnode1);
                                subtitle1 = ass.translateIt("visszavonási lista");

            for (i=0; i<n; i++) {
                    X509CRL crl = (X509CRL) list.get(i);
                    node = CreateCRLNode(subtitle1, crl, ass, vr);
                    subnode1.add(node);
            }
	    }

        list = vr.getOCSPResponses();
        n = list.size();
	    if (n > 0 && isfullviewenabled) {

                                label = new JLabel(ass.translateIt("OCSP válaszok"));
        subnode1 = new DefaultMutableTreeNode(label);
        node_unsignedinfo.add(subnode1);
                                subtitle1 = ass.translateIt("OCSP válasz");

            for (i=0; i<n; i++) {
                    OCSPResponse_ resp = (OCSPResponse_) list.get(i);
                    node = CreateOCSPResponseNode(subtitle1, resp, ass, vr, a2control);
                    subnode1.add(node);
            }
        }


        // Six timestamp kinds in fixed order, each a subsection only when it has valid timestamps.
        // Each timestamp sits under a "Kind [id]" label, except signature timestamps in compact
        // view, which hang directly under their subsection.
        if (vr.getValidTimeStampsMap().size() > 0) {
                        String baselocalname = null;
                        Iterator it = null;

                                        label = new JLabel(ass.translateIt("időbélyegek"));
                	subnode1 = new DefaultMutableTreeNode(label);
                	node_unsignedinfo.add(subnode1);


                                        baselocalname = "AllDataObjectsTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("tartalmak létezését igazoló időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                    
                                        node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                        subnode3.add(node);
                                        }
                                    }

                                        baselocalname = "IndividualDataObjectsTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("tartalom létezését igazoló időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                                        node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                        subnode3.add(node);
                                        }
                                    }

                                        baselocalname = "SignatureTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("aláírás időpontját hitelesítő időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                            if (isfullviewenabled) {
                                                subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                                subnode2.add(subnode3);

                        
                                                node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                                subnode3.add(node);
                                            } else {
                                                    node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                                    subnode2.add(node);
                                            }
                                        }
                                    }

                                        baselocalname = "SigAndRefsTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("referenciákat és aláírás értékét védő időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                    
                                        node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                        subnode3.add(node);
                                        }
                                    }

                                        baselocalname = "RefsOnlyTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("referenciákat védő időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                    
                                        node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                        subnode3.add(node);
                                        }
                                    }

                                        baselocalname = "ArchiveTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("archív időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                                        node = new DefaultMutableTreeNode(vector.elementAt(1)); 
                                        subnode3.add(node);
                                        }
                                    }
        }

        return node_unsignedinfo;
    }

    // Returns Vectors of (timestamp id, TimeStampResp) for the valid timestamps of the given kind.
    public static ArrayList CreateListWithTimeStamps(String baselocalname, XMLSignatureVerificationResult vr) {

        // The kind-specific getter only decides whether the kind is known and present. The entries
        // come from the valid-timestamp map, filtered by base local name and decoded from bytes in
        // sorted id order. A decode failure is printed and skipped; any other failure returns what
        // was collected so far.
        ArrayList list = new ArrayList();

        try {

        TimeStampResp[] tsps = null;

        if ("AllDataObjectsTimeStamp".equals(baselocalname)) {
            tsps = vr.getAllDataObjectsTimeStamps();
        }

        else if ("IndividualDataObjectsTimeStamp".equals(baselocalname)) {
            tsps = vr.getIndividualDataObjectsTimeStamps();
        }

        else if ("SignatureTimeStamp".equals(baselocalname)) {
            tsps = vr.getSignatureTimeStamps();
        }

        else if ("SigAndRefsTimeStamp".equals(baselocalname)) {
            tsps = vr.getSigAndRefsTimeStamps();
        }

        else if ("RefsOnlyTimeStamp".equals(baselocalname)) {
            tsps = vr.getRefsOnlyTimeStamps();
        }

        else if ("ArchiveTimeStamp".equals(baselocalname)) {
            tsps = vr.getArchiveTimeStamps();
        }

        if (tsps == null)
            return list;



                    SortedMap map = vr.getValidTimeStampsMap();

                    Iterator it = map.keySet().iterator();

                    String id_;
                    TimeStampType tstype;
                    TimeStampResp tsp;
                    Vector vector;

                        while(it.hasNext()) {
                        id_ = (String) it.next();
                        tstype = (TimeStampType) map.get(id_);
                        if (tstype.getBaseLocalName().equals(baselocalname)) {

                                    try {

                                    tsp = TimeStampUtils.CreateTimeStampFrom(tstype.getTimeStampBytes());

                                    vector = new Vector();
                                    vector.addElement(id_);
                                    vector.addElement(tsp);
                                    list.add(vector);

                                    } catch(Exception e) {
                                        System.out.println("" + e);
                                    }
                        }

                        }

        } catch(Throwable ttt) {}

        return list;
    }
    
    /**
     * Applies one of the three advanced options. If a tree with results exists, it then clears and
     * re-runs verification on a new thread: through _doVerify when MustVerifyAgain is set,
     * otherwise through _reVerify. Values other than "true" or "false" leave the option unchanged.
     */
    public void propertyChange(PropertyChangeEvent event) {

        if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT") ||
            event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS") ||
            event.getPropertyName().equals("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT")) { 

            try {

            

            // A value that is not a String makes the cast throw, and the outer catch reports it.
            String oldvalue = (String) event.getOldValue();
            String newvalue = (String) event.getNewValue();

            if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT")) {
            if ("true".equalsIgnoreCase(newvalue))
                ENABLE_FULL_VIEW = true;
            else if ("false".equalsIgnoreCase(newvalue))
                ENABLE_FULL_VIEW = false;
            }

            else if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS")) {
            // Nulling the two red icons makes LoadIcons reload both icon sets in the newly chosen
            // size.
            RED_ICON = null;
            SIGVER_RED_ICON = null;
            if ("true".equalsIgnoreCase(newvalue))
                ENABLE_BIG_SIG_VER_ICONS = true;
            else if ("false".equalsIgnoreCase(newvalue))
                ENABLE_BIG_SIG_VER_ICONS = false;
            }

            else if (event.getPropertyName().equals("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT")) {
            if ("true".equalsIgnoreCase(newvalue)) {
                // Updates both the static default and this panel's copy.
                SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = true;
                setSignedContentIsNotEncryptedHint(true);
            }
            else if ("false".equalsIgnoreCase(newvalue)) {
                SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = false;
                setSignedContentIsNotEncryptedHint(false);
            }
            }


            // Every registered panel receives the event, so each one showing results re-verifies
            // its own document.
            if (Tree != null && VerificationResultList != null && VerificationResultList.size() > 0) {

                if (MustVerifyAgain) {


                Runnable runnable = new Runnable() {

                    public void run() {
                        try {
                            // Called directly rather than through setContent, so it runs on this
                            // worker thread and clears the previous results first.
                            _setContent(RootElement);
                            
                            _doVerify();
                        } catch(Throwable ttt) {
                            LOGGER.error("Got throwable in propertyChange", ttt);
                        }
                    }
                };

                Thread t = new Thread(runnable);
                t.start();


                } else {


                Runnable runnable = new Runnable() {

                    public void run() {
                        try {
                            _setContent(RootElement);
                            _reVerify();
                        } catch(Throwable ttt) {
                            LOGGER.error("Got throwable in propertyChange", ttt);
                        }
                    }
                };

                Thread t = new Thread(runnable);
                t.start();

                }

            }

            } catch(Throwable ttt) {
                if (Assistant != null) {
                    Assistant.errorWindow(this, ttt);
                } else {

                    LOGGER.error("Got throwable in propertyChange", ttt);
                }
            }
        }    
    }

	/**
	 * Result tree. It wraps itself in a scroll pane placed in the centre of the holder panel, uses
	 * single selection and its own renderer, and resets horizontal scrolling to the left edge
	 * after selections and scrolls.
	 */
	protected class Tree extends JTree {
		protected App App;
		protected JPanel HolderPanel;
		protected JScrollPane ScrollPanel;
		protected boolean Detailed;

		Tree(XMLSigVerifierPanel owner, App app, TreeNode root, JPanel holderPanel, boolean detailed) {
			this(app, root, holderPanel, detailed);
		}

		Tree(App app, TreeNode root, JPanel holderPanel, boolean detailed) {
			super(root);
			HolderPanel = holderPanel;
			ScrollPanel = new JScrollPane();
			App = app;
			Detailed = detailed;
			ToolTipManager.sharedInstance().registerComponent(this);

			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			setCellRenderer(new TreeCellRenderer(App, detailed));
			putClientProperty("JTree.lineStyle", "Angled");
			setRootVisible(true);
			setShowsRootHandles(true);
			// The final row height of 0 lets each row take its renderer's preferred height, which
			// varies with font size and icon size.
			setRowHeight(0);
			setLargeModel(true);
			setRowHeight(10);
			setRowHeight(0);
			JViewport vp = ScrollPanel.getViewport();
			vp.add(this);
			HolderPanel.setLayout(new BorderLayout());
			HolderPanel.add(ScrollPanel, BorderLayout.CENTER);
			addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent evt) {
					// When no vertical scroll bar is shown, each selection change moves horizontal
					// scrolling back to the left edge.
					if (!ScrollPanel.getVerticalScrollBar().isVisible()) {
						realignScrollBarToLeft();
					}
				}
			});
		}

		/**
		 * If revalidation throws, the tree alone is revalidated.
		 */
		public void refreshView() {
			try {
				if (isVisible()) {
					super.revalidate();
					super.repaint();
				}
				ScrollPanel.revalidate();
				ScrollPanel.repaint();
				HolderPanel.revalidate();
				HolderPanel.repaint();
			} catch (Throwable e) {
				super.revalidate();
			}
		}

		/**
		 * JTree may scroll sideways to show the path; this moves the view back to the left edge
		 * afterwards.
		 */
		public void scrollPathToVisible(TreePath tp) {
			super.scrollPathToVisible(tp);
			realignScrollBarToLeft();
		}

		public void realignScrollBarToLeft() {
			ScrollPanel.getHorizontalScrollBar().setValue(
					ScrollPanel.getHorizontalScrollBar().getMinimum());
		}

		/**
		 * A new renderer picks up the new fonts. When JTree's constructor calls this, the
		 * installed renderer is the look and feel's own, so the cast throws and is ignored; the
		 * constructor then sets its renderer itself.
		 */
		public void updateUI() {
			super.updateUI();
			try {
				TreeCellRenderer tcr = (TreeCellRenderer) getCellRenderer();
				TreeCellRenderer newTCR = new TreeCellRenderer(App, Detailed);
				setCellRenderer(newTCR);
				repaint();
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Draws each node by the type of its user object: verdict lines for results, stored labels as
	 * they are, formatted dates, PKI objects with a descriptive text and HTML tooltip, and
	 * SignedObject as a show or save entry. Buffers and the PKI label are reused between calls.
	 */
	protected class TreeCellRenderer extends TreeCellRendererDefault {
		protected App App;

		protected Font NormalFont;

		protected Font BoldFont;

		protected JLabel PKILabel;

		protected Base64Encoder Base64Encoder;

		protected StringBuffer SB;

		protected StringBuffer HtmlToolTipSB;

		protected boolean CreateNewLabel;

		protected boolean Detailed;

		/**
		 * Icons are loaded and fonts read on the event dispatch thread before the first paint.
		 */
		protected TreeCellRenderer(App app, boolean detailed) {
			App = app;
			LoadIcons(this);
			PKILabel = new JLabel();
			Base64Encoder = new Base64Encoder();
			SB = new StringBuffer();
			HtmlToolTipSB = new StringBuffer();
			CreateNewLabel = false;
			Detailed = detailed;
			forUpdateUI();
		}

		public void setCreateNewLabel(boolean flag) {
			CreateNewLabel = flag;
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultMutableTreeNode nodeObj = (DefaultMutableTreeNode) value;
			Object uObj = nodeObj.getUserObject();
			Component comp = super.getTreeCellRendererComponent(tree, value,
					sel, expanded, leaf, row, hasFocus);
			JLabel jl = (JLabel) comp;
			String tip = null;

			// Non-root nodes start with their toString as tooltip, shortened by
			// XMLTreeViewerPanel.TruncateLine.
			if (nodeObj.getLevel() > 0) {
				tip = nodeObj.toString();
				tip = XMLTreeViewerPanel.TruncateLine(tip);
			}
			JLabel nonNullJL = null;
			if (uObj != null) {
				SB.setLength(0);
				AppAssistant ass = App.getAssistant();
				String uObjClassName = uObj.getClass().getName();
				if (uObj instanceof String) {
					// plain strings keep the default label
				} else if (uObjClassName
						.equals("hu.telvilia.cryptosigno.api.nr.xml.objects.Token")) {
					nonNullJL = getTreeCellRendererComponentForToken(uObj);
				} else if (uObj instanceof XMLSignatureVerificationResult) {
					XMLSignatureVerificationResult result = (XMLSignatureVerificationResult) uObj;
					nonNullJL = new JLabel();
					String verificationResultSTR = "";
					// The translated verdict word; anything other than INVALID or INCOMPLETE
					// counts as valid.
					if ("INVALID".equals(result.getResult())) {
						verificationResultSTR = ass.translateIt("ÉRVÉNYTELEN");
					} else if ("INCOMPLETE".equals(result.getResult())) {
						verificationResultSTR = ass.translateIt("BEFEJEZETLEN");
					} else {
						verificationResultSTR = ass.translateIt("ÉRVÉNYES");
					}
					String extendedTip = "";
					String signingTime = "";

					String signerCN = "";
					if (Util.Empty(signerCN)) {
						try {
							signerCN = CommonUtils.ParseSubjectCommonName(result.getSignerOrSigningCertificate());
						} catch (Throwable e) { // ignore
						}
					}
					if (Util.Empty(signerCN)) {
						try {
							signerCN = CommonUtils.X509SubjectName2XMLString(result.getSignerOrSigningCertificate());
						} catch (Throwable e) { // ignore
						}
					}

					try {
						Date sd = result.getSigningTime();
						if (sd != null) {
							signingTime = Util.FormatDate(sd);
						}
					} catch (Throwable e) { // ignore
					}

					// With a signer name, the text follows the pattern "<signer> <time> időpontban
					// elhelyezett aláírása: <verdict>", dropping the time part when it is unknown.
					// Without a name, a fixed verdict sentence is used.
					if (!Util.Empty(signerCN)) {
						if (!Util.Empty(signingTime)) {
							Object[] argv = {verificationResultSTR,
									signerCN, signingTime};
							extendedTip = ass.translateIt(
									"{1} {2} időpontban elhelyezett aláírása: {0}", argv);
						} else {
							Object[] argv = {verificationResultSTR,
									signerCN };
							extendedTip = ass.translateIt(
									"{1} aláírása: {0}", argv);
						}
					}
					
					if ("INVALID".equals(result.getResult())) {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: ÉRVÉNYTELEN");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					} else if ("INCOMPLETE".equals(result.getResult())) {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: BEFEJEZETLEN");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					} else {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: ÉRVÉNYES");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					}
					
					SB.setLength(0);
					SB.append(tip);					

					// Detailed trees append the signature's id and target in parentheses.
					if (Detailed) {
						if (!UTIL_.Empty(result.getIdAndTarget())) {
							SB.append(" (");
							SB.append(result.getIdAndTarget());
							SB.append(")");
						}
					}					
					
					tip = SB.toString();

					nonNullJL.setText(tip);

					nonNullJL = CustomizeSignatureVerificationResultLabel(nonNullJL, result.getResult());
				} else if (uObj instanceof JLabel) {
					JLabel l = (JLabel) uObj;
					nonNullJL = l;
					tip = nonNullJL.getToolTipText();
					if (UTIL_.Empty(tip)) {
						tip = nonNullJL.getText();
					}
				} else if (uObj instanceof Date) {
					nonNullJL = new JLabel();
					String s = Util.FormatDate((Date) uObj);
					nonNullJL.setText(s);
					tip = s;
				} else if (uObj instanceof X509Certificate
						|| uObj instanceof X509CRL || uObj instanceof byte[]
						|| uObj instanceof TimeStampResp
						|| uObj instanceof OCSPResponse_
						|| uObj instanceof OCSPandCertificates) {
					try {
						byte[] ba = null;
						Object pkiObject = null;
						Object obj = uObj;
						if (uObj instanceof X509Certificate) {
							ba = ((X509Certificate) uObj).getEncoded();
							pkiObject = (X509Certificate) uObj;
						} else if (uObj instanceof X509CRL) {
							ba = ((X509CRL) uObj).getEncoded();
							pkiObject = (X509CRL) uObj;
						} else if (uObj instanceof byte[]) {
							ba = (byte[]) uObj;
							pkiObject = ba;
						} else if (uObj instanceof TimeStampResp) {
							ba = ((TimeStampResp) uObj).getEncoded();
							pkiObject = (TimeStampResp) uObj;
						} else if (uObj instanceof OCSPResponse_) {
							ba = ((OCSPResponse_) uObj).getEncoded();
							pkiObject = (OCSPResponse_) uObj;
						} else if (uObj instanceof OCSPandCertificates) {
							OCSPResponse_ ocspResp = ((OCSPandCertificates) uObj)
									.getOCSPResponse();
							ba = ocspResp.getEncoded();
							pkiObject = ocspResp;
							obj = pkiObject;
						}
						// The Base64 text of the encoding is the fallback tooltip. createToolTip
						// replaces it with an HTML description when one exists, and then the
						// shared PKILabel is used.
						String text = Base64Encoder.encode(ba);
						HtmlToolTipSB.setLength(0);
						tip = createToolTip(text, obj, HtmlToolTipSB,
								PKILabel);
						if (HtmlToolTipSB.length() > 0) {
							nonNullJL = PKILabel;
						}

						SB.setLength(0);
						
						boolean ok = false;
						try {
							// the label text replaces the base64 text once it is obtained
							text = XMLTreeViewerPanel.GetPKIObjectLabelText(pkiObject, App);
							if (!UTIL_.Empty(text)) ok = true;
							SB.append(text);
						} catch (Throwable e) {
							LOGGER.error("Got throwable in getTreeCellRendererComponent:\n" + CommonUtils.ShortStackTrace(e));
						}
						
						// Without a label text, the Base64 text is shown, cut when longer than 60
						// characters to the first 56 plus " ..."; 100 characters therefore become
						// 60.
						if (!ok) {
							if (text.length() > 60) {
								SB.append(UTIL_.Left(text, 56));
								SB.append(" ");
								SB.append("...");
							} else {
								SB.append(text);
							}
						}

						String nobjDesc = SB.toString();
						if (nonNullJL == null) {
							tip = nobjDesc;
						}
						jl.setFont(BoldFont);
						if (nonNullJL != null) {
							nonNullJL.setFont(BoldFont);
						}
						jl.setText(nobjDesc);
						if (nonNullJL != null) {
							nonNullJL.setText(nobjDesc);
						}

					} catch (Throwable e) {
						LOGGER.error("Got throwable in getTreeCellRendererComponent", e);
					}
				} else if (uObj instanceof SignedObject) {
					SignedObject so = (SignedObject) uObj;
					nonNullJL = new SignedObjectLabel(so);
					tip = nonNullJL.getToolTipText();
				}
			}
			jl.setToolTipText(tip);
			if (nonNullJL != null) {
				nonNullJL.setToolTipText(tip);
			}
			if (nonNullJL != null) {
				// With CreateNewLabel the separate label is returned, coloured like the default
				// one. Otherwise its text, tooltip, icon and font are copied onto the default
				// label, which the tree then paints.
				if (CreateNewLabel) {
					Color col = null;
					if (sel) {
						col = getBackgroundSelectionColor();
					} else {
						col = getBackgroundNonSelectionColor();
						if (col == null) {
							col = getBackground();
						}
					}
					nonNullJL.setBackground(col);
					super.setIcon(nonNullJL.getIcon());

					nonNullJL.setBackground(comp.getBackground());
					nonNullJL.setForeground(comp.getForeground());

					return nonNullJL;
				} else {
					jl.setText(nonNullJL.getText());
					jl.setToolTipText(nonNullJL.getToolTipText());
					jl.setIcon(nonNullJL.getIcon());
					jl.setFont(nonNullJL.getFont());
					return jl;
				}
			} else {
				// Plain nodes get the normal font, since the reused default label may still be
				// bold from an earlier call.
				jl.setFont(NormalFont);
				return jl;
			}
		}

		protected String createToolTip(String base64String, Object uObj,
				StringBuffer htmlToolTipSB, JLabel pkiLabel) {
			// Dates are formatted directly. For PKI objects the OCSP wrapper is unwrapped, the
			// shared label gets the object's icon and text, and an HTML description, if any,
			// becomes the tooltip and is recorded in htmlToolTipSB.
			String tip = base64String;
			if (uObj instanceof Date) {
				Date d = (Date) uObj;
				if (d != null) {
					tip = Util.FormatDate(d);
					return tip;
				}
			}
			Object pkiObject = uObj;
			if (pkiObject instanceof OCSPandCertificates) {
				OCSPResponse_ ocspResp = ((OCSPandCertificates) pkiObject)
						.getOCSPResponse();
				pkiObject = ocspResp;
			}
			XMLTreeViewerPanel.ApplyPKIObjectInLabel(pkiObject, pkiLabel);
			String htmlDesc = XMLTreeViewerPanel.GetPKIObjectHtmlDescription(pkiObject, App);
			if (htmlDesc != null) {
				tip = htmlDesc;
				htmlToolTipSB.append(htmlDesc);
			}
			return tip;
		}

		public void forUpdateUI() {
			// Fonts are read on the event dispatch thread; a failure keeps the previous fonts.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						NormalFont = UIManager.getFont("Tree.font");
						BoldFont = SwingHelper.DeriveBoldFont(NormalFont);
					} catch (Throwable ignore2) {
					}
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);
		}

		public void updateUI() {
			// Fonts are refreshed before the superclass applies the new look and feel.
			forUpdateUI();
			super.updateUI();
		}
	}
	
	/**
	 * Small panel with a show button titled by the content's reference URI or file name, and a
	 * save button. Both buttons look for the file only in the verify context's search directories.
	 */
	protected static class SignedContentViewerPanel extends JPanel
	{
		protected DetachedToBeSignedInfo Detached;
		protected InsideToBeSignedInfo Inside;
		
		protected JButton ShowButton;
		protected JButton SaveButton;
		
		private final XMLSigVerifierPanel panel;
		
		/**
		 * Konstruktor csatolt tartalmú aláírás számára.
		 * 
		 * @param panel
		 * @param detached
		 */
		SignedContentViewerPanel(XMLSigVerifierPanel panel, DetachedToBeSignedInfo detached)
		{
			super(new BorderLayout());
			this.panel = panel;
			Detached = detached;
			init();
		}
		
		/**
		 * Konstruktor beágyazott tartalmú aláírás számára.
		 * 
		 * @param panel
		 * @param inside
		 */
		SignedContentViewerPanel(XMLSigVerifierPanel panel, InsideToBeSignedInfo inside)
		{
			super(new BorderLayout());
			this.panel = panel;
			Inside = inside;
			init();
		}
		
		/**
		 * Lekérdezi, hogy a komponens melyik típushoz tartozik:
		 * <ul>
		 * <li>true esetén  csatolt tartalmú
		 * <li>false esetén beágyazott tartalmú
		 * 
		 * @return
		 */
		boolean isDetached()
		{
			return Detached != null;
		}
		
		/**
		 * Lekérdezi a komponens címét.
		 * 
		 * @return
		 */
		String getButtonTitle()
		{
			if( isDetached() )
				return Detached.getReferenceURI();
			else
				return Inside.getFileName();
		}
		
		/**
		 * Lekérdezi a fájlnevet.
		 * 
		 * @return
		 */
		String getFileName()
		{
			String filename = "";
			if( isDetached() )
			{
				String s = new String(Detached.getReferenceURI());
				// The file name is the reference URI passed through UTIL_Text.Replace with "file:"
				// and an empty replacement; it is joined to each search directory below.
				filename = telvilia.util.UTIL_Text.Replace(s, "file:","");
			}
			else
			{
				filename = Inside.getFileName();
			}
			
			return filename;
		}
		
		/**
		 * Inicializálja a komponenst.
		 */
		private void init()
		{
			final App app = panel.getAssistant().getApp();
			
			// Buttons come from ButtonFactory with icon numbers and resource keys; the show
			// button's text is then replaced by the content title.
			ShowButton = ButtonFactory.CreateButton(25, 
						app, 
						"megjelenítés", 
						"fájl megjelenítése", 
						"hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContentPanel#ShowButton");
			ShowButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					doShow();
				}
			});
			ShowButton.setText(getButtonTitle());
			
			SaveButton = ButtonFactory.CreateButton(26, app, 
						"mentés", "fájl mentése",
						"hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContentPanel#SaveButton");
			SaveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					doSave();
				}
			});
			
			add(ShowButton,BorderLayout.CENTER);
			add(SaveButton,BorderLayout.EAST);
			
			setBorder(GUI_.GetTitledBorder());
		}
		
		/**
		 * Elvégzi a mentési műveletet.
		 */
		void doSave()
		{
			AppAssistant ass = panel.getAssistant();
			try	
			{
				// Megkeressük a fájlt
				
				boolean found = false;
				String outputfilename = getFileName();
				Vector searchdirectories = panel.getVerifyContext().getSearchDirectories();
				int n = searchdirectories.size();
				File inputfile = null;
				long inputlength = 0L;
				// The first search directory that holds the file inside its own tree wins; nothing
				// found returns silently.
				for( int i = 0; i < n; i++ )
				{
					String dirname = (String)searchdirectories.elementAt(i);
					inputfile = new File(dirname,getFileName());
					// isInsideFolder rejects names that resolve outside the directory.
					if( inputfile.exists() && isInsideFolder(new File(dirname, "."), inputfile) )
					{
						found = true;
						inputlength = inputfile.length();
						break;
					}
				}
				if( !found )
				{
					return;// Nem találtuk meg a fájlt
				}
				
				FileChooser filechooser = panel.getFileChooser();
				
				filechooser.setDialogTitle(ass.translateIt("Válassza ki a könyvtárt a fájl mentéséhez!"));
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				filechooser.setApproveButtonText(ass.translateIt("fájl mentése"));
				
				// The chooser starts at its default location unless a remembered export folder
				// still exists.
				filechooser.setCurrentDirectory(null);//Nyissa meg az eredeti helyen a fájlválasztót, ha üres a paraméter
				String exportfolder = panel.getAssistant().readConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder");
				if( UTIL_.Empty(exportfolder) == true )
					filechooser.setCurrentDirectory(null);//Nyissa meg az eredeti helyen a fájlválasztót, ha üres a paraméter
				else
				{
					File f = new File(exportfolder);
					if( f.exists() )
						filechooser.setCurrentDirectory(f);//Nyissa meg az az utoljára használt helyen a fájlválasztót
				}

				int val = filechooser.showSaveDialog(panel);

				if( val == JFileChooser.APPROVE_OPTION )
				{
					exportfolder = filechooser.getSelectedFile().getAbsolutePath();
					panel.getAssistant().setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder", exportfolder, true);
				}
				else
					return;
				
				// The callback is empty, so neither a finished nor a failed copy is reported here.
				final OperationCallback emptycallback = new OperationCallback(){
					@Override
					public void callback(AbstractOperation operation) 
					{
					}
				};
				
				// The output name is checked against the chosen folder before the input file is
				// opened.
				File outputfile = new File(filechooser.getSelectedFile(),outputfilename);
				if( !isInsideFolder(filechooser.getSelectedFile(), outputfile) )
					throw new IOException("Invalid file name: " + outputfilename);
				FileInputStream fis = new FileInputStream(inputfile);
				
				final FileSaveOperation filesaveoperation = new FileSaveOperation(emptycallback,fis,inputlength,outputfile);
				filesaveoperation.setModalDialog(panel.ModalDialog);
				filesaveoperation.performOperation();
			}
			catch( Throwable t )
			{
				if( panel.getConfigManager() != null )
					panel.getConfigManager().handleThrowable(panel, t, null);
				else
					ass.errorWindow(panel, t);
			}
		}
		
		/**
		 * Megvizsgálja, hogy a fájl a megadott könyvtáron belül van-e.
		 * 
		 * @param folder
		 * @param file
		 * @return
		 * @throws IOException
		 */
		private static boolean isInsideFolder(File folder, File file) throws IOException
		{
			// True when the file's canonical path starts with the folder's canonical path plus a
			// separator. For folder /data, /data/sub/x is inside, while /database/x is not.
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			if( !base.endsWith(File.separator) )
				base = base + File.separator;
			return path.startsWith(base);
		}
		
		/**
		 * Elvégzi a megjelenítési műveletet.
		 */
		void doShow()
		{
			// Runs _doShow on a new thread so the button's event handling returns at once.
			Runnable r = new Runnable(){
				@Override
				public void run() 
				{
					_doShow();
				}};
				
			Thread t = new Thread(r);
			t.start();
		}
		
		/**
		 * Elvégzi a megjelenítési műveletet.
		 */
		void _doShow()
		{
			// Opens the first match in the search directories through BrowserLauncher; errors go
			// to the configuration manager or the error window.
			String outputfilename = null;
			AppAssistant ass = panel.getAssistant();
			try
			{
				Vector searchdirectories = panel.getVerifyContext().getSearchDirectories();
				int n = searchdirectories.size();
				File file = null;
				String filename = null;
				boolean found = false;
				for( int i = 0; i < n; i++ )
				{
					String dirname = (String)searchdirectories.elementAt(i);
					file = new File(dirname,getFileName());
					if( file.exists() && isInsideFolder(new File(dirname, "."), file) )
					{
						found = true;
						filename = file.getAbsolutePath();
						break;
					}
				}
				
				if( !found )
					return;// Nem találtuk meg a fájlt
				
				File f = new File(filename);
				BrowserLauncher.openURL(f.toURI().toURL().toString());
			}
			catch (Throwable t)
			{
				if( panel.getConfigManager() != null )
					panel.getConfigManager().handleThrowable(panel, t, null);
				else
					ass.errorWindow(panel, t);
			}
		}
	}
	
	/**
	 * Aláírt objektum.
	 */
	public static class SignedObject
	{
		/**
		 * Csatolt tartalom?
		 */
		protected DetachedToBeSignedInfo Detached;
		
		/**
		 * Beágyazott tartalom?
		 */
		protected InsideToBeSignedInfo Inside;
		
		/**
		 * A fájl neve
		 */
		protected String FileName;
		
		/**
		 * Mutatja a célt.
		 */
		protected int Target;
		
		/**
		 * Konstruktor csatolt tartalom feldolgozására.
		 * 
		 * @param detached 
		 * @param target
		 */
		public SignedObject(DetachedToBeSignedInfo detached, int target)
		{
			// Target 1 means show and 2 means save, as mouseClickedOnTree and SignedObjectLabel
			// read it.
			Detached = detached;
			Target = target;
			setFileName();
		}

		/**
		 * Konstruktor beágyazott tartalom feldolgozására.
		 * 
		 * @param inside 
		 * @param target
		 */
		public SignedObject(InsideToBeSignedInfo inside, int target)
		{
			Inside = inside;
			Target = target;
			setFileName();
		}

		/**
		 * Konstruktor a cél létrehozására.
		 * 
		 * @param signedobject 
		 * @param target
		 */
		public SignedObject(SignedObject signedobject, int target)
		{
			// Copy for the second action: both infos are shared and the file name copied, so the
			// show and save nodes of one content agree on the name.
			Detached = signedobject.Detached;
			Inside   = signedobject.Inside;
			Target = target;
			FileName = new String(signedobject.FileName);
		}
		
		/**
		 * Lekérdezi a célt.
		 * 
		 * @return
		 */
		public int getTarget()
		{
			return Target;
		}
		
		/**
		 * Lekérdezi, hogy a komponens melyik típushoz tartozik:
		 * <ul>
		 * <li>true esetén  csatolt tartalmú
		 * <li>false esetén beágyazott tartalmú
		 * 
		 * @return
		 */
		public boolean isDetached()
		{
			return Detached != null;
		}
		
		/**
		 * Beállítja a fájlnevet.
		 */
		protected void setFileName()
		{
			String filename = "";
			if( isDetached() )
			{
				String s = new String(Detached.getReferenceURI());
				// Detached content takes its name from the reference URI through
				// Util.RemoveFileSchemeFromURI2.
				filename = Util.RemoveFileSchemeFromURI2(s);
			}
			else
			{
				String fn = Inside.getFileName();
				filename = fn;
				// Embedded content without a name gets a generated one with the extension of its
				// MIME type. File.createTempFile creates an empty file in the temporary folder,
				// which is deleted at once; only its name is kept.
				if( Util.Empty(filename) )
				{
					String tmpdir = System.getProperty("java.io.tmpdir");
					File tmpfile = null;
					try
					{
						DataObjectFormat dataobjectformat = Inside.getDataObjectFormat();
						String domimetype = dataobjectformat.getMimeType();
						XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory.MimeTypeByType(domimetype);
						String suffix = mimetype.getExtension();
						tmpfile = File.createTempFile("tmp","."+suffix);
						tmpfile.delete();
					}
					catch(Exception e)//Ideiglenes fájl létrehozása
					{
						try
						{
							tmpfile = File.createTempFile("tmp",".tmp");
							tmpfile.delete();
						}
						catch(java.io.IOException ioe)
						{
							// Used only when no temporary file can be created at all; only the
							// name is used.
							tmpfile = new File("tmp.tmp");
						}
					}
					// Only the name part is kept, made of "tmp", digits and the extension from the
					// MIME type, or ".tmp" when that failed.
					filename = tmpfile.getName();
				}
			}
			
			FileName = new String(filename);
		}

		/**
		 * Lekérdezi a fájlnevet.
		 * 
		 * @return
		 */
		public String getFileName()
		{
			return FileName;
		}
		
		/**
		 * Lekérdezi a csatolt tartalomhoz tartozó struktúrát.
		 * 
		 * @return
		 */
		public DetachedToBeSignedInfo getDetachedToBeSignedInfo()
		{
			return Detached;
		}
		
		/**
		 * Lekérdezi a beágyazott tartalomhoz tartozó struktúrát.
		 * 
		 * @return
		 */
		public InsideToBeSignedInfo getInsideToBeSignedInfo()
		{
			return Inside;
		}
	}
	
	/**
	 * Az aláírt tartalmmal rendelkező XML dokumentum URI címkéje.
	 */
	public static class SignedObjectLabel extends JLabel
	{
		protected SignedObject SignedObject;
		
		/**
		 * Konstruktor.
		 * 
		 * @param signedobject
		 */
		public SignedObjectLabel(SignedObject signedobject)
		{
			SignedObject = signedobject;
			LoadIcons(this);
			ImageIcon icon = null;
			// The application is taken from AppAssistant.GetApp. If translation throws, plain
			// texts are set instead.
			App app = AppAssistant.GetApp();
			
			Object[] args = new Object[]{SignedObject.getFileName()};
			
			// Target 1 shows the content-show icon and 2 the save icon; any other target shows the
			// file name without an icon.
			if( SignedObject.getTarget() == 1 )
			{
				icon = CONTENT_SHOW_ICON;
				try
				{
					AppAssistant ass = app.getAssistant();
					setText(ass.translateIt("megjelenítés"));
				}
				catch( Exception e )
				{
					setText(SignedObject.getFileName() + " megjelenítése");
				}
			}
			else if( SignedObject.getTarget() == 2 )
			{
				icon = CONTENT_SAVE_ICON;
				try
				{
					AppAssistant ass = app.getAssistant();
					setText(ass.translateIt("mentés"));
				}
				catch( Exception e )
				{
					setText("mentés");
				}
			}
			else
				setText(signedobject.getFileName());

			setIcon(icon);
		}
		
		/**
		 * Lekérdezi az aláírt objektumot.
		 * 
		 * @return
		 */
		public SignedObject getSignedObject()
		{
			return SignedObject;
		}
	}
	
	/**
	 * Beolvassa az ikonokat.
	 * 
	 * @param o
	 */
	private static void LoadIcons(Object o)
	{
		// Fills the static icon sets once, using the class loader of the given object. The
		// big-icon option swaps the image sets: off gives detail nodes the _16 PNGs and verdict
		// labels the radio-button GIFs, on gives detail nodes the GIFs and verdict labels the _48
		// PNGs. Failures are swallowed and leave icons null.
		ClassLoader cl = o.getClass().getClassLoader();
		URL url = null;
		// Each set is loaded only while its red icon is null; propertyChange resets these two to
		// force a reload.
		if( RED_ICON == null )
		{
			try
			{
				if( !IsBigSigVerIconsEnabled() )
				{
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_invalid_16.png");
					RED_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_incomplete_16.png");
					YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_valid_16.png");
					GREEN_ICON = new ImageIcon(url);
				}
				else
				{
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/normal.gif");
					RED_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/rollover.gif");
					YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/selected.gif");
					GREEN_ICON = new ImageIcon(url);
				}
			}
			catch( Throwable t )
			{
			}
		}
		
		if( SIGVER_RED_ICON == null )
		{
			try
			{
				if( !IsBigSigVerIconsEnabled() )
				{
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/normal.gif");
					SIGVER_RED_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/rollover.gif");
					SIGVER_YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/selected.gif");
					SIGVER_GREEN_ICON = new ImageIcon(url);
				}
				else
				{
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_invalid_48.png");
					SIGVER_RED_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_incomplete_48.png");
					SIGVER_YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_valid_48.png");
					SIGVER_GREEN_ICON = new ImageIcon(url);
				}
			}
			catch( Throwable t )
			{
			}
		}
		try
		{
			if( CONTENT_SHOW_ICON == null )
			{
				// Once loaded, the content icons are kept unless SetContentShowIcon or
				// SetContentSaveIcon replaces them.
				CONTENT_SHOW_ICON = ButtonFactory.LoadIcon(20,cl);
			}
			if( CONTENT_SAVE_ICON == null )
			{
				CONTENT_SAVE_ICON = ButtonFactory.LoadIcon(9,cl);
			}
		}
		catch( Throwable t )
		{
		}

		// Also lets XMLTreeViewerPanel load its icons with the same object.
		XMLTreeViewerPanel.LoadIcons(o);
	}
	
	/**
	 * Egyszerű TSL objektum az aktuális dokumentum aláírásához.
	 */
	private class TSLImpl implements A2TrustServiceStatusListObject
	{
		/**
		 * Supplies fixed list metadata for the TSL verification of this document; only
		 * getSignatureElement reads the document.
		 */
		public int getTSLVersionIdentifier() 
		{
			return 3;
		}

		public int getTSLSequenceNumber() 
		{
			return 1;
		}

		public String getTSLType() 
		{
			return "http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/TSLType/generic";
		}

		public String getSchemeOperatorNameEnglish() 
		{
			return "SchemeOperatorName";
		}

		public String getSchemeOperatoreNameNatLang() 
		{
			return "SchemeOperatorName";
		}

		public String getSchemeTerritory() 
		{
			return "??";
		}

		public int getHistoricalInformationPeriod() 
		{
			return 10*365+3;
		}

		public Date getListIssueDateTime() 
		{
			// Both dates are taken at the moment of the call, so each call returns a new value.
			return new Date();
		}

		public Date getNextUpdate() 
		{
			return new Date();
		}
		
		@Override
		public Element getSignatureElement()
		{
			try
			{
				// Returns the first ds:Signature of the displayed document, or null when none
				// exists or the XPath query fails; a failure is logged at debug level only.
				org.w3c.dom.Document document = XMLSigVerifierPanel.this.getRootElement().getOwnerDocument();
				org.w3c.dom.Element nscontext =  document.createElementNS(null, "namespaceContext");
				nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				
				
				org.w3c.dom.Element sigelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
				
				return sigelement;
			}
			catch( Throwable t )
			{
				if( LOGGER.isDebugEnabled() )
					LOGGER.debug("Got throwable in TSLImpl.getSignatureElement()", t);
			}
			return (Element)null;
		}
	}

}
