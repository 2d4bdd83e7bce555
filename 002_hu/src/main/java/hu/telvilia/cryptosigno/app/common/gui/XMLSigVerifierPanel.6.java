package hu.telvilia.cryptosigno.app.common.gui;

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
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.mail.SendMailData;
import java.beans.PropertyChangeListener;
import java.io.IOException;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;

public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {

    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

    /**
     * Red marks error nodes and yellow marks the informational entries of an incomplete result.
     */
    protected static ImageIcon RED_ICON;
    protected static ImageIcon YELLOW_ICON;

    /**
     * Adds the error, information and detail nodes of a verification result under the given node
     * and returns the (combined) verification result.
     */
    protected static String AddNodesFromVerificationResult_(DefaultMutableTreeNode node_verificationresult, XMLSignatureVerificationResult verificationresult, int index, A2ApiControl a2apicontrol, AppAssistant ass, String origresult, Vector detachedtobesignedinfosvector, Vector insidetobesignedinfosvector, boolean isfullviewenabled) throws LoginException {

            // This runs on every call, before any node is built. The icon fields are read below.
            LoadIcons(new SendMailData());

                        // With no earlier result, this signature's result stands alone. Otherwise
                        // the earlier result is merged with this one through
                        // MultipleVerificationResult. Feeding the return value back in as
                        // origresult folds several signatures into one overall result.
                        String retval = null;
                        if (origresult == null) retval = verificationresult.getResult();
                        else retval = XMLSignatureFactory.MultipleVerificationResult(origresult, verificationresult.getResult());

                        StringBuffer sb = new StringBuffer();

                        JLabel label = null;

            String log = null;

            // invalidinfo, notmmminfo and fullinfo are used without null checks. The getters must
            // therefore return strings, and an empty string means nothing to report.
            String incompleteinfo = verificationresult.getIncompleteInfo();
            String fullinfo = verificationresult.getFullInfo();
            String notmmminfo = verificationresult.getNotMMMInfo();
            String invalidinfo = verificationresult.getInvalidInfo();

            // Any failure while formatting the debug dump is swallowed, so logging can never stop
            // the tree from being built.
            if (LOGGER.isDebugEnabled()) {
                try {
                    log = CommonUtils.PrintVerificationResult(verificationresult, "--- (" + index + ") ---");
                    LOGGER.debug(log);
                } catch (Exception e) { }
            }

            // The error subtree exists only if there are exceptions, invalid info or not-MMM info.
            // INVALID lines in fullinfo are parsed only inside this block. If none of the three is
            // present, they are not shown, even when fullinfo contains them.
            if ((verificationresult.getExceptions().length > 0) || (invalidinfo.length() > 0) || (notmmminfo.length() > 0)) {
                label = new JLabel(ass.translateIt("hibák"));
                DefaultMutableTreeNode node_exceptions = new DefaultMutableTreeNode(label);
                node_verificationresult.add(node_exceptions);

                // Either the marker in invalidinfo or a non-empty notmmminfo adds the red header.
                // With only the marker present, the header appears without children, because the
                // loop below reads notmmminfo alone.
                if ((invalidinfo.indexOf("Not MMM format") > -1) || (notmmminfo.length() > 0)) {
                    label = new JLabel(ass.translateIt("az aláírás nem felel meg a közigazgatási egységes aláírási formátumnak"));
                    label.setIcon(RED_ICON);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_exceptions.add(node);

                    // StringTokenizer starts with whitespace delimiters. The nextToken("\n") call
                    // below switches the delimiter set to newline for this and all later calls, so
                    // each token is a whole line. Runs of newlines are merged, so blank lines
                    // never reach the matching. Example: "a b\n\nc" yields "a b", then "c".
                    StringTokenizer stok = new StringTokenizer(notmmminfo);
                    while (stok.hasMoreTokens()) {
                        // Label is shared across the whole method and across iterations. Resetting
                        // it makes an unrecognised line add nothing, instead of adding the
                        // previous line's message a second time.
                        label = null;
                        String  ss = null;
                        // This line is not trimmed, unlike the fullinfo and incompleteinfo lines.
                        // A not-MMM line therefore matches only if its code starts at the first
                        // character.
                        String line = stok.nextToken("\n");

                        // Each recognised prefix maps to one fixed, translated message. Lines with
                        // no matching prefix leave label null and are dropped on 178. The prefixes
                        // are not prefixes of one another, so the order of the tests does not
                        // change the result.
                        if (line.startsWith("4.1.1 Invalid CanonicalizationMethod algorithm:")) label = new JLabel(ass.translateIt("tiltott kanonizálási algoritmus"));
                        else if (line.startsWith("4.1.2 Invalid SignatureMethod algorithm:")) label = new JLabel(ass.translateIt("tiltott aláírási algoritmus"));
                        else if (line.startsWith("4.1.3 Reference with no URI at position")) {
                            // Removing the prefix, including its trailing space, leaves only the
                            // position for {0}. Example: "4.1.3 Reference with no URI at position
                            // 2" gives "2".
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
                            // An empty remainder is replaced by a translated placeholder, so the
                            // message does not end in a bare colon.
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

                        // Not-MMM children get no icon. Only the header on 105 is red.
                        if (label != null) {
                            DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
                            node.add(node2);
                        }
                    } // while (stok.hasMoreTokens()) {
                }

                // A second tokenizer over fullinfo, declared in the enclosing block. It is
                // separate from the one inside the not-MMM branch. The same newline-delimiter
                // switch applies.
                StringTokenizer stok = new StringTokenizer(fullinfo);
                while (stok.hasMoreTokens()) {
                    label = null;
                    String  ss = null;
                    String line = stok.nextToken("\n").trim();
                    // Only lines carrying "INVALID verification: " are considered. Every other
                    // fullinfo line is ignored here. Some of them are read again below for the
                    // info subtree.
                    if (line.indexOf("INVALID verification: ") < 0) continue;

                    // These tags are deliberately skipped and produce no node.
                    // [checkComplementaryTimeStamps(3)] and any tag not listed also leave label
                    // null.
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

                Exception[] exceptions = verificationresult.getExceptions();
                for (Exception e : exceptions) {
                    // A null message becomes "", so the indexOf calls and the tokenizer below
                    // never see null.
                    String message = "";
                    if (e.getMessage() != null) message = e.getMessage();

                    label = null;
                    // By default {0} is the full message. The issuer branches overwrite it with
                    // the first line minus its prefix.
                    Object [] argss = { message };
                    String line = "";
                    try {
                        // Only the first line of the message is kept, for the issuer branches. An
                        // empty message makes nextToken throw NoSuchElementException, which is
                        // swallowed, leaving line as "". Example: "Unknown issuer: CN=X\n..."
                        // gives line "Unknown issuer: CN=X", and the branch turns that into
                        // "CN=X".
                        stok = new StringTokenizer(message);
                        line = stok.nextToken("\n").trim();
                    } catch (Exception exc) { }

                    ArrayList childnodelabels = new ArrayList();

                    // The first matching branch wins, so a subclass must be tested before its
                    // superclass. CertificateEncodingException, CertificateExpiredException and
                    // CertificateNotYetValidException come before CertificateException, and
                    // MalformedURLException comes before IOException. Otherwise these would show
                    // the generic message. Exception types not listed here get no node at all.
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
                        // This label is set for every BadApiUsageException, whatever its message.
                        // The test on the line above does not affect it.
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
                        // One child per invalid time stamp, in the sorted map's key order. Each
                        // reads "<base local name> [<element id>]", e.g. "SignatureTimeStamp
                        // [TS-1]". They are attached under the red node on 299.
                        Iterator it = invalidtimestampsmap.keySet().iterator();
                        while (it.hasNext()) {
                            String elementid = (String)it.next();
                            TimeStampType timestamptype = (TimeStampType)invalidtimestampsmap.get(elementid);
                            // sb is shared with the CRL block below, so it is emptied before each
                            // entry.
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

                    // Children are attached only when the exception produced a label.
                    // childnodelabels is filled only by the TimeStampVerifyException branch.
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

            // This stays null unless the missing-revocation node is created on 367. It gates the
            // per-certificate parsing on 409.
            DefaultMutableTreeNode missingcrlsnode = null;

            // The info subtree is built when the overall result is INCOMPLETE or when
            // incompleteinfo has text. Its node is added first and removed again on 406 if no case
            // below matched.
            if (("INCOMPLETE".equals(retval)) || (!Util.Empty(incompleteinfo))) {
                String stampeddate_str = "?";
                Date stampeddate = null;
                try {
                    // A time stamp that cannot be decoded is treated as an unknown stamped time,
                    // shown as "?".
                    stampeddate = verificationresult.getStampedSigningTime();
                } catch (TimeStampDecodeException e) { }
                if (stampeddate != null) stampeddate_str = Util.FormatDate(stampeddate);

                String endofgraceperiod_str = "?";
                Date endofgraceperiod = verificationresult.getEndOfGracePeriod();
                if (endofgraceperiod != null) endofgraceperiod_str = Util.FormatDate(endofgraceperiod);

                // {0} is the stamped signing time and {1} is the end of the grace period. The
                // tooltip on 361 uses only {1}.
                Object [] args = { stampeddate_str, endofgraceperiod_str };

                label = new JLabel(ass.translateIt("információ"));
                DefaultMutableTreeNode node_incompleteinfo = new DefaultMutableTreeNode(label);
                node_verificationresult.add(node_incompleteinfo);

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

                // [parseRefsTimeStamps_AtVerify(1)] triggers both this node and the one on 394.
                // That tag therefore yields two info entries.
                if ((fullinfo.indexOf("[addRefsAndValues_AtVerify(5)]") > -1) || (fullinfo.indexOf("[parseRefsTimeStamps_AtVerify(1)]") > -1)) {
                    label = new JLabel(ass.translateIt("visszavonási információ hiányzik"));
                    label.setIcon(YELLOW_ICON);

                    String header = ass.translateIt("Visszavonási információ hiányzik:");
                    String body = ass.translateIt("Az aláírás nem tartalmazza a kivárási idő leteltét| követően kiadott visszavonási információt.| Kivárási idő vége: {1}", args);
                    GUI_.SetHtmlTooltip(label, header, body);

                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
                    node_incompleteinfo.add(node);

                    // The node is kept so that the certificates lacking a CRL can be listed under
                    // it on 409.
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

                if (node_incompleteinfo.getChildCount() == 0) node_verificationresult.remove(node_incompleteinfo); // ha nem azonosított korábban semmifajta problémát, akkor törli a saját (üres) node
            } // hiányosság gyermekelemzése (ha vannak)

            // Only lines starting with "Unable to acquire proper CRL" are used. Each one adds a
            // node naming the certificate's role. When the subject can be extracted, it is added
            // as a child of that node.
            if (missingcrlsnode != null) {
                StringTokenizer stok = new StringTokenizer(incompleteinfo);
                while (stok.hasMoreTokens()) {
                    label = null;
                    DefaultMutableTreeNode node = null;
                    String line = stok.nextToken("\n").trim();
                    if (line.startsWith("Unable to acquire proper CRL")) {
                        sb.setLength(0);
                        // The role is read from a marker in the line. A line without "TS SIGNER"
                        // or "OCSP SIGNER" is taken to be about the signer certificate.
                        if (line.indexOf("TS SIGNER") > -1) sb.append(ass.translateIt("időbélyeget aláíró tanúsítvány"));
                        else if (line.indexOf("OCSP SIGNER") > -1) sb.append(ass.translateIt("OCSP választ aláíró tanúsítvány"));
                        else sb.append(ass.translateIt("aláírói tanúsítvány"));
                        label = new JLabel(sb.toString());
                        node = new DefaultMutableTreeNode(label);
                        missingcrlsnode.add(node);

                        // The text after the certificate marker is searched for "Subject=" and ",
                        // Issuer=". Only the subject part between them is shown, e.g.
                        // "Subject=CN=A, Issuer=CN=B" gives "CN=A". If either marker is missing,
                        // the role node stays without a child.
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

            // Both branches add the same nodes. Only the position of the reference node differs:
            // last but one in full view, first otherwise.
            if (isfullviewenabled) {
                // The format type node is added unconditionally, while the reference and
                // unsigned-info nodes are added only when their builders return non-null.
                DefaultMutableTreeNode node_formattype = CreateExploredFormatTypeNode(verificationresult, ass, isfullviewenabled); // explored format type node
                node_verificationresult.add(node_formattype);

                // The signer node appears only when a signer or signing certificate is known. The
                // signing time node appears only when a stamped or claimed signing time exists.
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

// The combined result is returned. Passing it back as origresult for the next signature keeps the
// overall result up to date.
return retval;
}



}
