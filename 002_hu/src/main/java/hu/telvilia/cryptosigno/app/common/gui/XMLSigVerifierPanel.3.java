package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromPersistentStore;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;

/**
 * Panel that shows XML signature verification results as a tree. The root node's label carries the
 * overall VALID, INVALID or INCOMPLETE verdict.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

    protected XMLVerifyContext VerifyContext; 

    protected JPanel TreeHolderPanel;
    protected DefaultMutableTreeNode RootNode;
    protected Tree Tree;
    protected String VerificationResultSummary;

    protected String BaseURI;

    protected Document VerifiedXMLSignatureDocument; 
    protected boolean IsChangedDuringVerification; 
	
    protected Vector DetachedToBeSignedInfos;
    protected Vector InsideToBeSignedInfos; 

    protected List VerificationResultList;
    protected boolean MustVerifyAgain; 

    protected class TreeHolderPanel extends JPanel {
        protected TreeHolderPanel(LayoutManager layout) {
            super(layout);
        }
    }

    /**
     * Tracks the nesting depth of the signature tree, starting at 1, and whether the current level
     * holds parallel or counter-signatures. A new Level is parallel.
     */
    public static class Level {
        private int Value;
        private boolean IsParallel;

        public Level() {
            Value = 1;
            IsParallel = true;
        }

        public void increment() {
            Value += 1;
        }
        public void decrement() {
            Value -= 1;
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
        clearContent();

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

            // Preparation runs before the tree is built, and any failure here is handled by the
            // catch blocks below.
            prepareVerifySignature(); 
            String signatureverificationresult = "VALID";

            it = verificationresultlist.listIterator();
            while (it.hasNext()) {
                verificationresult = (XMLSignatureVerificationResult)it.next();
                // Folds every result into one summary, starting from VALID. An empty list
                // therefore leaves the summary VALID.
                signatureverificationresult = 
                    XMLSignatureFactory.MultipleVerificationResult(
                        signatureverificationresult, 
                        verificationresult.getResult()); 
            }
            VerificationResultSummary = signatureverificationresult;

            boolean multiple = false; 
            // title line
            if (isTSL()) {
                title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
            } else if (isTokenListType()) {
                // The token types are not supported. This throw is reported through the Throwable
                // handler like any other error.
                throw new UnsupportedOperationException("Unsupported: _verifyTokenListType"); 
            } else if (isTokenType()) {
                throw new UnsupportedOperationException("Unsupported: _verifyTokenType"); 
            } else if (isMultipleSignature()) {
                multiple = true; 
                title = ass.translateIt("T\u00f6bbsz\u00f6r\u00f6s elektronikus al\u00e1\u00edr\u00e1s"); 
            } else if (isXMLDSIG() || isXADES()) {
                multiple = true; 
                title = ass.translateIt("T\u00f6bbsz\u00f6r\u00f6s elektronikus al\u00e1\u00edr\u00e1s"); 
            } else { 
                title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
            }

            RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title)); 

            {
                // The tree component is created on the event dispatch thread. RootNode must
                // already hold the new root, and app and the full-view flag are captured as finals
                // for the Runnable.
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

            // Cleared on every display, so the flag only reflects the current run.
            MustVerifyAgain = false; 
            if (!multiple) {
                // Outside the multiple branch only the first result is shown. An empty list throws
                // here, and the Throwable handler below reports it.
                verificationresult = (XMLSignatureVerificationResult)verificationresultlist.get(0);
                VerifiedXMLSignatureDocument = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());
                // The flag is OR-ed in, so once set it stays true until something else clears it.
                IsChangedDuringVerification |= verificationresult.isChangedDuringVerification();

                DefaultMutableTreeNode node_verificationresult = 
                        new DefaultMutableTreeNode(verificationresult);

                RootNode.add(node_verificationresult);

                VerificationResultSummary = AddNodesFromVerificationResult(node_verificationresult, 
                        verificationresult, 0, getControl(), ass, VerificationResultSummary,  
                        DetachedToBeSignedInfos, InsideToBeSignedInfos, isfullviewenabled); 
            } else { // all else is multiple 
                XMLMultipleSignature multiplesignature = null; 
                // With XAdES 1.3.2 support present, the base URI is passed along so references can
                // be resolved against it.
                if (CommonUtils.IsXAdES132Available()) {
                    multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument(), BaseURI);
                } else {
                    multiplesignature = new XMLMultipleSignature(getRootElement().getOwnerDocument());
                }
                VerifiedXMLSignatureDocument = multiplesignature.getDocument();
                Element firstsignatureelement = multiplesignature.getFirstSignatureElement();
                Element[] parallelsignaturelements = multiplesignature.getParallelSignatureElements(firstsignatureelement); 

                Level level = new Level();
                it = VerificationResultList.listIterator();
                _setVerificationResultListToDisplay_MultipleSignature(multiplesignature, parallelsignaturelements, RootNode, level, it, isfullviewenabled); 
            }

            // The root node's user object is the JLabel built by CreateRootNodeLabel, so this cast
            // depends on how RootNode was created. The same holds in _reVerify, where RootNode is
            // the one rebuilt by the _verify methods.
            label = (JLabel)RootNode.getUserObject();
            sb.setLength(0);
            sb.append(" ");
            sb.append(label.getText().trim());
            sb.append(": ");
            // A summary other than these three values leaves only the title followed by ": ".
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
            LOGGER.error("Got NoClassDefFoundError in _setVerificationResultListToDisplay", e);
        } catch (Throwable t) {
            // The wait dialog is closed before the error is shown. On this path finally calls
            // hideIt a second time.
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
     * counter-signatures. Each call takes exactly one result from the shared iterator, and nested
     * calls advance that same iterator. The result list must therefore be ordered the way this
     * traversal visits signatures.
     */
    protected void _setVerificationResultListToDisplay_MultipleSignature(
            XMLMultipleSignature multiplesignature, Element[] parallelsignatureelements, 
            DefaultMutableTreeNode parentnode, Level level, 
            Iterator iterator, boolean isfullviewenabled) throws LoginException
    {
        XMLSignatureVerificationResult verificationresult = null;
        if (iterator.hasNext()) {
            verificationresult = (XMLSignatureVerificationResult)iterator.next();
            AppAssistant ass = getAssistant(); 
            DefaultMutableTreeNode node = null;

            int n = parallelsignatureelements.length;
            String verificationresultsummary = "VALID";

            for (int i=0; i<n; i++) {
                Element signatureelement = parallelsignatureelements[i]; 
                Element[] countersignatureelements = multiplesignature.getCounterSignatureElements(signatureelement); 
                boolean parallel = true;
                verificationresult.getIdAndTarget();

                Element parentelement = null;
                String parentid = "";
                if (signatureelement.getParentNode() instanceof Element) {
                    parentelement = (Element)signatureelement.getParentNode(); 
                }
                if (parentelement!=null) {
                    parentid = XMLUtils.GetIdOf(parentelement); 
                }
                // A signature whose enclosing element is named CounterSignature is shown as a
                // counter-signature rather than a parallel one.
                if (parentelement!=null && parentelement.getLocalName().equals("CounterSignature")) {
                    parallel = false; 
                }

                DefaultMutableTreeNode node_verificationresult = null;
                // A single element hangs its result directly under the parent node. With several,
                // each result is wrapped in a group node labelled parallel or counter.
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

                if (countersignatureelements.length > 0) { 
                    parentnode = node_verificationresult;

                    if (countersignatureelements.length > 1) {
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyz\u0151 al\u00e1\u00edr\u00e1sok")));
                        parentnode.add(node);
                    } else { 
                        node = new DefaultMutableTreeNode(CreateRootNodeLabel(ass.translateIt("ellenjegyz\u0151 al\u00e1\u00edr\u00e1s")));
                        parentnode.add(node);
                    }

                    // Depth goes up by one for the nested call and is restored afterwards. The
                    // mode is always set back to parallel, whatever it was before the call.
                    level.increment(); 
                    level.setCounter(); 
                    // The recursion consumes further results from the same iterator, so results
                    // for counter-signatures must follow their parent's result in the list.
                    _setVerificationResultListToDisplay_MultipleSignature(multiplesignature, countersignatureelements, node, level, iterator, isfullviewenabled); 
                    level.decrement(); 
                    level.setParallel(); 
                    // Two steps up lead from the result node past its group node back to the node
                    // the loop adds to. This matches the n>1 layout, where each result sits under
                    // a parallel or counter group node.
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
        AppAssistant ass = getAssistant();
        JLabel label = null;
        StringBuffer sb = new StringBuffer();

        try {
            // These document kinds go straight to preparation, while any other kind must contain a
            // ds:Signature first.
            if (isXMLDSIG() || isEANR() || isMultipleSignature() || isCS()) {
                prepareVerifySignature();
            } else { 
                boolean found = false;
                Document document = getRootElement().getOwnerDocument();

                // XPathAPI resolves the ds prefix from namespace declarations on this context
                // node, so it is bound here with an xmlns attribute in the XMLNS namespace.
                Element nscontext = document.createElementNS(null, "namespaceContext"); 
                nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

                // Only whether any ds:Signature exists matters. If none is found, the alert below
                // stops the re-verification before anything is rebuilt.
                Element sigelement = (Element)XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
                if (sigelement!=null) { found = true; }
                if (!found) {
                    throw new NormalAppAlertException(ass.translateIt("A megadott XML dokumentum nem tartalmaz elektronikus al\u00e1\u00edr\u00e1st."));
                }
                prepareVerifySignature();
            }

            VerificationResultSummary = null;
            // The summary and result list start empty for this run. The branch below rebuilds
            // RootNode and the tree.
            VerificationResultList = new ArrayList();

            if (isTokenListType()) {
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

            // Persistent-store reference resolvers are disposed only after a successful run and
            // display. Other resolver types are left untouched.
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

    /**
     * Always throws, and callers report it through their Throwable handlers.
     */
    protected void _verifyTokenListType() throws Exception
    {
        throw new UnsupportedOperationException("Unsupported: _verifyTokenListType");
    }

    /**
     * Always throws, like _verifyTokenListType.
     */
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

        title = ass.translateIt("T\u00f6bbsz\u00f6r\u00f6s elektronikus al\u00e1\u00edr\u00e1s"); 
        // The single-signature title is used unless the document is a multiple signature.
        if (!isMultipleSignature()) { 
            title = ass.translateIt("Elektronikus al\u00e1\u00edr\u00e1s"); 
        }

        RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(title));

        {
            Runnable r = new Runnable() {
                public void run() {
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

        Element[] parallelsignatureelements = multiplesignature.getParallelSignatureElements(); 

        // If the multiple-signature parser finds no parallel signatures, the first ds:Signature
        // anywhere in the document is used instead. If there is none, an empty array is passed on.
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

        Level level = new Level();

        _verifyParallelSignatureElements(multiplesignature, parallelsignatureelements, RootNode, level);
    }

}
