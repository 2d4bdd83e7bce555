package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2TrustServiceStatusListObject;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CertPathWizard;
import hu.telvilia.cryptosigno.app.common.CertPathWizardFactory;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromZip;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.BrowserLauncher;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * Panel that verifies XML signatures and TSLs and shows the verification results in a tree.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {

    protected static Log LOGGER                                                  = LogFactory.getLog(XMLSigVerifierPanel.class.getName());

    /** assistant to be used */
    protected AppAssistant                                                       Assistant;

    /* selected XMLVerifyContext object */
    protected XMLVerifyContext                                                   VerifyContext;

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

    
    protected static class TreeHolderPanel extends JPanel{
        private final XMLSigVerifierPanel owner;
        protected TreeHolderPanel(XMLSigVerifierPanel owner, LayoutManager layout) {
            super(layout);
            this.owner = owner;
        }
    }//class
    
    /**
     * helper class
     */
    public static class Level {

        /** Level value, counter */
        private int Value = 1;

        /** if false then it is a counter signature level */
        private boolean IsParallel = true;

        /**
         * Constructor
         */
        public Level() {
            // nop
        }

        public void increment() {
            Value++;
        }

        public void decrement() {
            Value--;
        }

        public int getValue() {
            return Value;
        }

        public boolean isParallel() {
            return IsParallel;
        }

        public boolean isCounter() {
            return !IsParallel;
        }

        public void setParallel() {
            IsParallel = true;
        }

        public void setCounter() {
            IsParallel = false;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Level: ");
            sb.append(Value);
            sb.append(" ");
            if (isParallel()) {
                sb.append("(parallel)");
            } else {
                sb.append("(counter)");
            }
            return sb.toString();
        }//().
    }//class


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
        MustVerifyAgain = false;

        VerifiedXMLSignatureDocument = multiplesignature.getDocument();
        int n = parallelsignatureelements.length;
        for (int i = 0; i < n; i++) {
            Element signatureelement = parallelsignatureelements[i];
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

        String baseuri = "document.xml"; // default base URI
        if (!Util.Empty(BaseURI)) {
            baseuri = BaseURI;
        }

        // do XML signature verification
        MustVerifyAgain = false;
        XMLSignatureVerificationResult verificationresult = getControl().serviceVerifySingleSignature(this.getVerifyContext(), this.getRootElement().getOwnerDocument(), baseuri);


        // create a (new) document from the verified document's text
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

        A2TrustServiceStatusListObject trustservicestatuslistobject = new TSLImpl();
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
         *  CertPathWizard stuff
         */
    protected CertPathWizardFactory CertPathWizardFactory = null;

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
        CertPathWizard certpathwizard = null;
        try {
            if (this.getCertPathWizardFactory() != null
                        && this.getControl() != null
                        && this.getVerifiedXMLSignatureDocument() != null) {
                CertificateChecker certificatechecker = this.getControl().serviceGetCertificateChecker();
                Document document = this.getVerifiedXMLSignatureDocument();
                String baseuri = this.getBaseURI();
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
                            if (zipresolver.containsFileWithName(signedobject.getFileName())) {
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
                        file = new File(dirname, signedobject.getFileName());
                        if (file.exists()) {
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
        File file = new File(directory, name);
        String directorypath = directory.getCanonicalPath();
        if (!directorypath.endsWith(File.separator)) {
            directorypath = directorypath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(directorypath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }//().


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



}//class
