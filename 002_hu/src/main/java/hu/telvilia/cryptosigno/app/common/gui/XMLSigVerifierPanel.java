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

public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {

  // --- Logger
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

  // --- Static Fields
  
  // --- Property Names
  public static final String PROPERTY_VERIFICATION_COMPLETE = "VERIFICATION_COMPLETE";
  
  // --- Namespaces
  public static final String NAMESPACE_SPEC_EANR = "http://www.telvilia.hu/ns/eanr/v1.0.0#";
  
  // --- Settings
  protected static boolean ENABLE_FULL_VIEW = false;
  // +++ Configmanager Advanced Options ablak lehetőségei 
  protected static boolean ENABLE_BIG_SIG_VER_ICONS = false;
  protected static boolean SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = false;
  
  // --- SigVerifier Res Icons
  protected static ImageIcon SIGVER_RED_ICON, SIGVER_YELLOW_ICON, SIGVER_GREEN_ICON;
  protected static ImageIcon RED_ICON, YELLOW_ICON, GREEN_ICON;
  
  // --- TextView
  private static InputTextArea TEXT_AREA = null;    
  private static JDialog DIALOG = null;    
  
  // --- Viewer Panels
  private static CertificateViewerPanel CERTIFICATE_VIEWER_PANEL = null;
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
	protected FileChooser FileChooser;
	protected A2ApiControl Control;
	protected XMLVerifyContext VerifyContext;
	protected ConfigManager ConfigManager;
	protected boolean IsXMLDSIG;
	protected boolean IsXADES;
	protected boolean IsCS;
	protected boolean IsEANR;
  protected boolean IsTSL; 
  protected X509Certificate ExpectedTSLSigningCertificate; 
  protected PublicKey ExpectedTSLSigningPublicKey; 

	protected DialogModalWait ModalDialog;
	protected JPanel TreeHolderPanel;
	protected DefaultMutableTreeNode RootNode;
	protected Tree Tree;
	protected String VerificationResultSummary;
	protected Element RootElement;
	protected String BaseURI;
	protected Document VerifiedXMLSignatureDocument;
	protected boolean IsChangedDuringVerification;
	protected Vector DetachedToBeSignedInfos;
	protected Vector InsideToBeSignedInfos;
  protected boolean PropertyChangeListeningActivated;
  protected java.util.List VerificationResultList;
  protected boolean MustVerifyAgain;
  protected boolean SignedContentIsNotEncryptedHint;
  protected Boolean EnableFullView;
  
  protected CertPathWizardFactory CertPathWizardFactory;


	// --- Class
  protected static class TreeHolderPanel extends JPanel {
		private final XMLSigVerifierPanel owner;

    protected TreeHolderPanel(XMLSigVerifierPanel p_owner, LayoutManager layout) {
      super(layout);
      owner = p_owner;
    }
  }

  // --- Constructors
  public XMLSigVerifierPanel(App app) {
    // The JPanel constructor already calls updateUI before any field here is assigned. That is why
    // updateUI null-checks everything it touches.
    super(new BorderLayout());
    Assistant = app.getAssistant();
    // Copies the static hint at construction. Later static changes do not reach this instance
    // through this field.
    SignedContentIsNotEncryptedHint = SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
    EnableFullView = null;
    activatePropertyChangeListening();
  }
  
  public XMLSigVerifierPanel(DialogModalWait modaldialog) {
    super(new BorderLayout());
    ModalDialog = modaldialog;
    Assistant = modaldialog.getAssistant();
    SignedContentIsNotEncryptedHint = SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
    EnableFullView = null;
    activatePropertyChangeListening();
  }

  public XMLSigVerifierPanel(App app, A2ApiControl control, XMLVerifyContext verifycontext, ConfigManager configmanager) {
    this(app);
    // this(app) has already set Assistant, which creating the dialog depends on.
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
   * With hint true a certificate is required, and its public key is kept alongside it. With hint
   * false both expected values are cleared and the argument is ignored.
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
   * This variant clears any previously set certificate, so only the key is kept.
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
  
  public static void SetSignedContentIsNotEncryptedHint(boolean hint) {
    SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = hint;
  }
  
  public static boolean GetSignedContentIsNotEncryptedHint() {
    return SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT;
  }
  
  public static void EnableFullView(boolean enable) {
    ENABLE_FULL_VIEW = enable;
  }
  public static boolean IsFullViewEnabled() {
    return ENABLE_FULL_VIEW;
  }
  
  public void enableFullView(boolean enable) {
    EnableFullView = new Boolean(enable);
  }
  /**
   * Once enableFullView has been called, the per-instance setting overrides the static default.
   * Until then the static value is read on every call.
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
  
  public static void EnableBigSigVerIcons(boolean enable) {
    ENABLE_BIG_SIG_VER_ICONS = enable;
  }
  public static boolean IsBigSigVerIconsEnabled() {
    return ENABLE_BIG_SIG_VER_ICONS;
  }
  
  
  /**
   * Registers for the three advanced-option properties once per instance. The flag is set only
   * when a configurator is found, so a call that finds none is retried on the next _setContent.
   */
  protected void activatePropertyChangeListening() {

    if(PropertyChangeListeningActivated) return; // csak egyszer megy le
    
    if((Assistant != null) && (Assistant.getApp() instanceof AppWithConfigManager)) {
      
      AppWithConfigManager awcm = (AppWithConfigManager)Assistant.getApp();
      if( awcm.getConfigManager() != null) {
        ConfigManager configmanager = awcm.getConfigManager();
        
        AdvancedOptionsConfigurator advancedoptionsconfigurator = configmanager.getAdvancedOptionsConfigurator();
        if(advancedoptionsconfigurator != null) {
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT",this);
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS",this);
          advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT",this);
          PropertyChangeListeningActivated = true;
        }
      }
    }
  }
  
	public void setControl(A2ApiControl control) {
		Control = control;
	}
  
	public A2ApiControl getControl() {
		return Control;
	}
  
	public void setVerifyContext(XMLVerifyContext verifycontext) {
		VerifyContext = verifycontext;
	}
  
	public XMLVerifyContext getVerifyContext() {
		return VerifyContext;
	}
  
	public void setConfigManager(ConfigManager configmanager) {
		ConfigManager = configmanager;
	}
  
	public ConfigManager getConfigManager() {
		return ConfigManager;
	}
	
  public AppAssistant getAssistant() {
    return Assistant;
  }

  public void setModalDialog(DialogModalWait dialog) {
    ModalDialog = dialog;
  }
  
  public DialogModalWait getModalDialog() {
    return ModalDialog;
  }
  
  /**
   * The chooser is created only once, but its mode, size, title, button text and directory are
   * reset on every call, replacing whatever callers set on it before.
   */
  public FileChooser getFileChooser() {
    if(FileChooser == null) {
      FileChooser = new FileChooser();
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
   * This also refreshes the static dialogs and viewer panels, which are shared by all instances,
   * so a look-and-feel change reaches them too.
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
  
  public boolean isMultipleSignature() {
    
    if(getRootElement() == null) {
      return false;
    }
    
    // XAdES ellenaláírás (CounterSignature) vagy több ds:Signature esetén több aláírás van
    try {
      org.w3c.dom.Document document = getRootElement().getOwnerDocument();
      
      // A detached element in the same document carries the prefix binding for XPathAPI. It is
      // never attached to the tree.
      final org.w3c.dom.Element nscontext = document.createElementNS(null, "namespaceContext");
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.2.2#");
      org.w3c.dom.Element countersignatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
      if(countersignatureelement != null) {
        return true;
      }
      
      // The same context element is rebound to the other XAdES namespace, so both versions are
      // searched with one prefix.
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");
      countersignatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
      if(countersignatureelement != null) {
        return true;
      }
      
    }
    catch(java.lang.Throwable t) {
      // nem kötelező ilyen lehet
    }
    
    // A failure in the counter-signature search falls through to these checks instead of ending
    // the method.
    try {
      org.w3c.dom.Document document = getRootElement().getOwnerDocument();
      
      final org.w3c.dom.Element nscontext = document.createElementNS(null, "namespaceContext");
      nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
      // The positional predicate applies per parent, so this matches only when one element has at
      // least two ds:Signature children.
      org.w3c.dom.Element signatureelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//ds:Signature[2]", nscontext);
      if(signatureelement != null) {
        return true;
      }
    }
    catch(java.lang.Throwable t) {
      // nem kötelező ilyen lehet
    }
    
    // For the CS format, the root element's local name alone marks a multi-signature document.
    if(IsCS && (getRootElement().getLocalName().equals("MultipleSignature"))) {
      return true;
    }
    
    return false;
  
  }
  
  /**
   * This always returns false here.
   */
  public boolean isTokenListType() {
    return false;
  }
  
  public boolean isTokenType() {
    return false;
  }
  
	public Element getRootElement() {
		return RootElement;
	}
  
	/**
	 * Collections are replaced with empty ones rather than set to null, so readers can iterate
	 * right after clearing.
	 */
	public void clearContent() {
		IsXMLDSIG = false;
		IsXADES = false;
		IsEANR = false;
		IsCS = false;
		VerificationResultSummary = null;
		VerifiedXMLSignatureDocument = null;
		IsChangedDuringVerification = false;
		DetachedToBeSignedInfos = new Vector();
    InsideToBeSignedInfos = new Vector();
    VerificationResultList = new ArrayList();
    MustVerifyAgain = false;
  }
  
	public void setContent(final String xmltext)
  throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, javax.xml.transform.TransformerException, java.io.IOException {
    this.setContent(xmltext, (String)null);
  }

	public void setContent(final String xmltext, String baseuri)
  throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, javax.xml.transform.TransformerException, java.io.IOException {

    // Null text clears the panel instead of parsing.
    if(xmltext == null) {
      clearContent();
      return;
    }
    
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    // The text is encoded as UTF-8 bytes before it is handed to the parser.
    baos.write(xmltext.getBytes("UTF-8"));
    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(baos.toByteArray());
    org.w3c.dom.Document document = Util.ReadDocumentFrom(bais);
    
    setContent(document, baseuri);
  
  }
  
	public void setContent(Document document) {
    this.setContent(document, (String)null);
  }
  
	public void setContent(Document document, String baseuri) {
    this.setContent(document.getDocumentElement(), baseuri);
  }
  
	public void setContent(final Element element) {
    this.setContent(element, (String)null);   
  }
  
	/**
	 * The content is applied on the event dispatch thread. Exceptions from _setContent are logged
	 * there and never reach the caller.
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
  
	protected void _setContent(Element element, String baseuri) {
    
		// Clearing first means a null element leaves the panel fully reset.
		clearContent();
    
		if(element == null) {
      return;
    }
    
    this.activatePropertyChangeListening();

    // Kitöröljük a viewerpanel tartalmát
    for(int i=0;i<this.getComponentCount();i++) {
      if(this.getComponent(i) instanceof TreeHolderPanel) {
        this.remove(i);
        break; // egy is elég
      }
    }    

    // The root and base URI are stored even when the control or verify context is missing. In that
    // case all format flags stay false.
    this.RootElement = element;
    this.BaseURI = baseuri;
    
    this.getAssistant();
    if(this.getControl() == null) {
      return;
    }
    if(this.getVerifyContext() == null) {
      return;
    }
    
    // Clears the format flags and the result list so that they reflect only this root element.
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
    
    // The flags test only for non-emptiness. Both XAdES versions map onto the single IsXADES flag,
    // and several flags can be true at once.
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
  
  public String getBaseURI() {
    return BaseURI;
  }

}
