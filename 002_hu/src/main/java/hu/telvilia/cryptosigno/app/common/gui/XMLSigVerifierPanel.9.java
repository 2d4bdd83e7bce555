package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import telvilia.ext.client.AppAssistant;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Panel that shows XML signature verification results and rebuilds them when one of three advanced
 * options changes.
 */
public class XMLSigVerifierPanel
    extends JPanel
    implements PropertyChangeListener {

    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

    /**
     * These flags are static, so an option change received by one panel affects every panel. Full
     * view is off until the option arrives as "true".
     */
    protected static boolean ENABLE_FULL_VIEW = false;
    protected static boolean ENABLE_BIG_SIG_VER_ICONS = false;
    protected static boolean SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = false;

    protected static ImageIcon SIGVER_RED_ICON;

    protected static ImageIcon RED_ICON;


    /**
     * Builds the tree branch for the unsigned signature properties. Returns null when a2control is
     * null, when the certificate, CRL, OCSP and valid-timestamp collections are all empty, or when
     * that check hits a null. Certificates, CRLs and OCSP responses appear only in full view;
     * timestamps appear in both views.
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
        
        // A NullPointerException thrown while checking these getters is treated as having nothing
        // to show, so the caller gets null instead of an error.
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

        // A failed or null stamped signing time falls back to the current time, and the role
        // checks below are then made at that time.
        try {
        sigtime = vr.getStampedSigningTime();
        } catch(Exception ee) {}

        if (sigtime == null)
            sigtime = new Date();

        list = vr.getCertificates();
        n = list.size();
	    // A group node is added only when its list is non-empty, so full view never shows empty
	    // groups.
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
                    // The checks run in this order and the first one that does not throw sets the
                    // title. A certificate that would pass several checks therefore gets the
                    // earliest matching title, and one that passes none gets the generic title.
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


        // This group is added whenever any valid timestamp exists, even if none of the six kinds
        // below yields an entry, in which case it stays empty.
        if (vr.getValidTimeStampsMap().size() > 0) {
                        String baselocalname = null;
                        Iterator it = null;

                                        label = new JLabel(ass.translateIt("időbélyegek"));
                	subnode1 = new DefaultMutableTreeNode(label);
                	node_unsignedinfo.add(subnode1);


                                        // Kinds are listed in this fixed order, and each kind gets
                                        // a sub-group only when it has entries.
                                        baselocalname = "AllDataObjectsTimeStamp";
                                        list = CreateListWithTimeStamps(baselocalname, vr);
                                        if (list.size() > 0) {
                                        label = new JLabel(ass.translateIt("tartalmak létezését igazoló időbélyegek"));
                                        subnode2 = new DefaultMutableTreeNode(label);
                                        subnode1.add(subnode2);

                                        it = list.iterator();

                                            while(it.hasNext()) {
                                            Vector vector = (Vector) it.next();
                                            // sb is shared across all timestamp groups, so it must
                                            // be cleared before each label. For example, base name
                                            // "SignatureTimeStamp" and id "TS-1" give
                                            // "SignatureTimeStamp [TS-1]".
                                            sb.setLength(0);
                                            sb.append(baselocalname);
                                            sb.append(" [");
                                            sb.append(vector.elementAt(0));
                                            sb.append("]");

                                        subnode3 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
                                        subnode2.add(subnode3);

                    
                                        // Element 1 of the Vector is the parsed TimeStampResp and
                                        // element 0 is its id, in the order
                                        // CreateListWithTimeStamps adds them.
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

                                            // Only signature timestamps have a compact form.
                                            // Without full view the response node is attached
                                            // directly to the group, with no "[id]" label node.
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

        // If any Throwable escapes, the method returns the entries collected so far, which may be
        // none.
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

        // An unknown base name or a null array gives an empty list. Otherwise the array only acts
        // as a gate: the entries come from the valid-timestamps map, not from tsps.
        if (tsps == null)
            return list;



                    SortedMap map = vr.getValidTimeStampsMap();

                    // Entries are returned in the SortedMap's key order, that is, sorted by
                    // timestamp id.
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
                                        // Timestamp bytes that cannot be parsed skip only that
                                        // entry; the remaining ones are still returned.
                                        System.out.println("" + e);
                                    }
                        }

                        }

        } catch(Throwable ttt) {}

        return list;
    }
    
    /**
     * Handles the three advanced-option keys and ignores all others. Values are compared as
     * strings, case-insensitively, against "true" and "false". Any other value leaves the flag
     * unchanged but still triggers the rebuild below.
     */
    public void propertyChange(PropertyChangeEvent event) {

        if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT") ||
            event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS") ||
            event.getPropertyName().equals("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT")) { 

            try {

            

            // A value that is not a String throws ClassCastException here. The outer catch then
            // reports it.
            String oldvalue = (String) event.getOldValue();
            String newvalue = (String) event.getNewValue();

            if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_FULL_SIGVER_RESULT")) {
            if ("true".equalsIgnoreCase(newvalue))
                ENABLE_FULL_VIEW = true;
            else if ("false".equalsIgnoreCase(newvalue))
                ENABLE_FULL_VIEW = false;
            }

            else if (event.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_BIG_SIG_VER_ICONS")) {
            // Both cached icons are cleared on every change of this option, even when the new
            // value is neither "true" nor "false".
            RED_ICON = null;
            SIGVER_RED_ICON = null;
            if ("true".equalsIgnoreCase(newvalue))
                ENABLE_BIG_SIG_VER_ICONS = true;
            else if ("false".equalsIgnoreCase(newvalue))
                ENABLE_BIG_SIG_VER_ICONS = false;
            }

            else if (event.getPropertyName().equals("AdvancedOptionsConfigurator.SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT")) {
            if ("true".equalsIgnoreCase(newvalue)) {
                SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = true;
                // The static flag and the panel's own hint are set together, so new panels and
                // this one agree.
                setSignedContentIsNotEncryptedHint(true);
            }
            else if ("false".equalsIgnoreCase(newvalue)) {
                SIGNED_CONTENT_IS_NOT_ENCRYPTED_HINT = false;
                setSignedContentIsNotEncryptedHint(false);
            }
            }


            // A rebuild needs both a tree and at least one verification result; without them only
            // the static flags change. MustVerifyAgain chooses a full _doVerify over _reVerify.
            if (Tree != null && VerificationResultList != null && VerificationResultList.size() > 0) {

                if (MustVerifyAgain) {


                Runnable runnable = new Runnable() {

                    public void run() {
                        try {
                            // The content is reset from RootElement before verifying, so the tree
                            // is rebuilt with the new option values.
                            _setContent(RootElement);
                            
                            _doVerify();
                        } catch(Throwable ttt) {
                            LOGGER.error("Got throwable in propertyChange", ttt);
                        }
                    }
                };

                // Verification runs on a new thread so this listener returns at once. Failures on
                // that thread are only logged; they never reach the error window below.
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
                // Errors on the calling thread go to the assistant's error window when one is set,
                // and are logged otherwise.
                if (Assistant != null) {
                    Assistant.errorWindow(this, ttt);
                } else {

                    LOGGER.error("Got throwable in propertyChange", ttt);
                }
            }
        }    
    }

    protected class TreeHolderPanel //NOPMD
                      extends JPanel {

       protected TreeHolderPanel(LayoutManager layout) {
        super(layout);
        }
    }

    protected AppAssistant Assistant;
    
    protected JPanel TreeHolderPanel;
    
    protected Tree Tree;

    protected Element RootElement;
    protected List VerificationResultList;
    protected boolean MustVerifyAgain;
    
    
}
