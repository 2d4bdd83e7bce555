package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import org.apache.xml.security.signature.ObjectContainer;

/**
 * Signature that carries per-signing state: the profile, certificate and key checks run before
 * signing, the signing time used in the report header, and the counters that keep generated Ids
 * unique.
 */
class A2XMLSignature extends XMLSignature {

    private A2XMLSignatureFactory context;

    private Signature signatureEngine;

    // try to use canonical xml by default
    private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    private org.w3c.dom.Element signatureElement;

    // 0: ids are prefixed with the XAS signature id, otherwise with randomIdPattern
    private int mode;

    private XASSignature xasSignature;

    private java.util.Vector elementReferences;

    // number of ids generated so far, per id prefix
    private java.util.TreeMap idCounters;

    private java.util.Date signingTime;

    private CertificateValuesType certificateValues;

    private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;

    private RevocationValuesType revocationValues;

    private AttributeRevocationValuesType attributeRevocationValues;

    private String randomIdPattern;

    /**
     * Checks the signing context against the SHA-1 profile. Each violation adds one line to the
     * buffer instead of throwing at once, so a single BadApiUsageException lists every problem. If
     * nothing is wrong, the method returns without effect.
     */
    private void checkSha1Profile(String a2SignatureInternalName)
            throws BadApiUsageException {

        XMLSignContext signContext = getSignContext();

        StringBuffer sbuf = new StringBuffer();

        //Signature 
        //CanonicalizationMethod
        if (signContext.getCanonicalizationMethod() != "http://www.w3.org/TR/2001/REC-xml-c14n-20010315") {
            // Only inclusive canonical XML without comments is accepted.
            sbuf.append("Invalid canonicalization method: ");
            sbuf.append(signContext.getCanonicalizationMethod());
            sbuf.append("\n");
        }

        //SignatureMethod 
        if (!a2SignatureInternalName
                .equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            // The SHA-1 profile accepts only the RSA-SHA1 signature method, so a DSA key can never
            // pass it.
            sbuf.append("Invalid signature algorithm: ");
            sbuf.append(a2SignatureInternalName);
            sbuf.append("\n");
        }

        //Type 
        if (signContext.getType() == 1) {
            // Type 1 is reported as ENVELOPED, which this profile does not allow.
            sbuf.append("Invalid signature type: ENVELOPED");
            sbuf.append("\n");
        }

        //Reference/Transform 
        //DetachedToBeSignedInfo (DetachedDataObjects)
        java.util.Vector detachedInfos = signContext
                .getDetachedToBeSignedInfos();
        // A reference with null Transforms counts as having none and passes. Only c14n and base64
        // transforms are allowed.
        int length = detachedInfos.size();
        for (int i = 0; i < length; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos
                    .elementAt(i);
            Transforms trans = tobeSignedData.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in Reference ");
                    sbuf.append(tobeSignedData.toString());
                    sbuf.append("\n");
                }
            }
        }
        //Reference/Transform 
        //SignaturePolicyIdentifier
        SignaturePolicyIdentifier spi = signContext
                .getSignaturePolicyIdentifier();
        // An implicit policy has no transforms or hash of its own, so the policy checks run only
        // for explicit policies.
        if (!spi.isImplicit()) {
            Transforms trans = spi.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in SignaturePolicyIdentifier ");
                    sbuf.append(spi.toString());
                    sbuf.append("\n");
                }
            }
        }

        //Reference/DigestMethod 
        // detached data objects
        java.util.Vector detachedInfos1 = signContext
                .getDetachedToBeSignedInfos();
        int length1 = detachedInfos1.size();
        for (int i = 0; i < length1; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos1
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            // A null per-reference digest falls back to the context default, so the default must
            // also be SHA-1.
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in DetachedToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }
        //Reference/DigestMethod 
        // inside data objects
        java.util.Vector insideInfos = signContext
                .getInsideToBeSignedInfos();
        int length2 = insideInfos.size();
        for (int i = 0; i < length2; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfos
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in InsideToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //SigningCertificate/CertID/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getCertDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CertID: ");
            sbuf.append(signContext.getCertDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/CRLRefs/CRLRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getCRLDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CRLRef: ");
            sbuf.append(signContext.getCRLDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/OCSPRefs/OCSPRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(signContext
                .getOCSPDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for OCSPRef: ");
            sbuf.append(signContext.getOCSPDigestAlgURI());
            sbuf.append("\n");
        }

        //SignaturePolicyIdentifier/SigPolicyHash/DigestMethod
        if (!spi.isImplicit()
                && !"http://www.w3.org/2000/09/xmldsig#sha1"
                        .equals(spi.getDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod in SignaturePolicyIdentifier: ");
            sbuf.append(spi.getDigestAlgURI());
            sbuf.append("\n");
        }

        //KeyInfo - must contain only one X509Data element
        if (signContext.getDetailLevelKeyInfo() == 1
                || signContext.getDetailLevelKeyInfo() == 2
                || signContext.getIncludeKeyValue()) {
            // Detail levels 1 and 2, or an included KeyValue, add content to KeyInfo beyond
            // X509Data, so each of them is rejected.
            sbuf.append("KeyInfo should contain only X509Data element");
            sbuf.append("\n");
        }

        //DataObjectFormat - is mandatory
        if (signContext.getIncludeDataObjectFormat() == 0) {
            // A value of 0 means no DataObjectFormat is written, and the profile requires one.
            sbuf
                    .append("DataObjectFormat is mandatory, use XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) or ");
            sbuf
                    .append("XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) settings");
            sbuf.append("\n");
        }

        //DataObjectFormat.FileName - cannot be empty
        java.util.Vector insideInfosFileName = signContext
                .getInsideToBeSignedInfos();
        int length3 = insideInfosFileName.size();
        // Only inside objects are required to carry a FileName. Detached objects are not checked
        // for it.
        for (int i = 0; i < length3; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfosFileName
                    .elementAt(i);
            if (Util.Empty(tobeSignedData.getFileName())) {
                sbuf.append("FileName data is not provided for ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        // Setting 1 for CompleteRevocationRefs is rejected; the message asks for inside references
        // only.
        if (signContext.getIncludeCompleteRevocationRefs() == 1) {
            sbuf
                    .append("CompleteRevocationRefs should contain only inside references");
            sbuf.append("\n");
        }

        // An empty buffer means every check passed.
        if (sbuf.length() > 0) {
            throw new BadApiUsageException(sbuf.toString());
        }

    }

    /**
     * Checks the context against the SHA-256 profile. The rules are the same as in
     * checkSha256Profile's SHA-1 counterpart, except that every digest may be SHA-1 or SHA-256 and
     * the signature method may be RSA-SHA1 or RSA-SHA256. Violations are collected and thrown
     * together.
     */
    private void checkSha256Profile(String a2SignatureInternalName)
            throws BadApiUsageException {

        XMLSignContext signContext = getSignContext();

        StringBuffer sbuf = new StringBuffer();

        //Signature 
        //CanonicalizationMethod
        if (signContext.getCanonicalizationMethod() != "http://www.w3.org/TR/2001/REC-xml-c14n-20010315") {
            sbuf.append("Invalid canonicalization method: ");
            sbuf.append(signContext.getCanonicalizationMethod());
            sbuf.append("\n");
        }

        //SignatureMethod 
        if (!a2SignatureInternalName
                .equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")
                && !a2SignatureInternalName
                        .equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            sbuf.append("Invalid signature algorithm: ");
            sbuf.append(a2SignatureInternalName);
            sbuf.append("\n");
        }

        //Reference/Transform 
        //DetachedToBeSignedInfo (DetachedDataObjects)
        java.util.Vector detachedInfos = signContext
                .getDetachedToBeSignedInfos();
        int length = detachedInfos.size();
        for (int i = 0; i < length; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos
                    .elementAt(i);
            Transforms trans = tobeSignedData.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in Reference ");
                    sbuf.append(tobeSignedData.toString());
                    sbuf.append("\n");
                }
            }
        }
        //Reference/Transform 
        //SignaturePolicyIdentifier
        SignaturePolicyIdentifier spi = signContext
                .getSignaturePolicyIdentifier();
        if (!spi.isImplicit()) {
            Transforms trans = spi.getTransforms();
            int len;
            if (trans != null) {
                len = trans.size();
            } else {
                len = 0;
            }

            for (int j = 0; j < len; ++j) {
                String t = (String) trans.elementAt(j);
                if (!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
                        .equals(t)
                        && !"http://www.w3.org/2000/09/xmldsig#base64".equals(t)) {
                    sbuf.append("Invalid transform algorithm: ");
                    sbuf.append(t);
                    sbuf.append(" in SignaturePolicyIdentifier ");
                    sbuf.append(spi.toString());
                    sbuf.append("\n");
                }
            }
        }

        //Reference/DigestMethod 
        // detached data objects
        java.util.Vector detachedInfos1 = signContext
                .getDetachedToBeSignedInfos();
        int length1 = detachedInfos1.size();
        for (int i = 0; i < length1; ++i) {
            DetachedToBeSignedInfo tobeSignedData = (DetachedToBeSignedInfo) detachedInfos1
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            // As in the SHA-1 profile, a null per-reference digest is checked through the context
            // default.
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)
                    && !"http://www.w3.org/2001/04/xmlenc#sha256"
                            .equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in DetachedToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //Reference/DigestMethod 
        // inside data objects
        java.util.Vector insideInfos = signContext
                .getInsideToBeSignedInfos();
        int length2 = insideInfos.size();
        for (int i = 0; i < length2; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfos
                    .elementAt(i);
            String digestAlgURI = tobeSignedData.getDigestAlgURI();
            if (digestAlgURI == null) {
                digestAlgURI = signContext.getDigestMethod();
            }
            if (!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgURI)
                    && !"http://www.w3.org/2001/04/xmlenc#sha256"
                            .equals(digestAlgURI)) {
                sbuf.append("Invalid DigestMethod in InsideToBeSignedInfo: ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        //SigningCertificate/CertID/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getCertDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getCertDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CertID: ");
            sbuf.append(signContext.getCertDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/CRLRefs/CRLRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getCRLDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getCRLDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for CRLRef: ");
            sbuf.append(signContext.getCRLDigestAlgURI());
            sbuf.append("\n");
        }

        //CompleteRevocationRefs/OCSPRefs/OCSPRef/DigestMethod
        if (!"http://www.w3.org/2000/09/xmldsig#sha1"
                .equals(signContext.getOCSPDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(signContext.getOCSPDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod for OCSPRef: ");
            sbuf.append(signContext.getOCSPDigestAlgURI());
            sbuf.append("\n");
        }

        //SignaturePolicyIdentifier/SigPolicyHash/DigestMethod
        if (!spi.isImplicit()
                && !"http://www.w3.org/2000/09/xmldsig#sha1"
                        .equals(spi.getDigestAlgURI())
                && !"http://www.w3.org/2001/04/xmlenc#sha256"
                        .equals(spi.getDigestAlgURI())) {
            sbuf.append("Invalid DigestMethod in SignaturePolicyIdentifier: ");
            sbuf.append(spi.getDigestAlgURI());
            sbuf.append("\n");
        }

        //KeyInfo - must contain only one X509Data element
        if (signContext.getDetailLevelKeyInfo() == 1
                || signContext.getDetailLevelKeyInfo() == 2
                || signContext.getIncludeKeyValue()) {
            sbuf.append("KeyInfo should contain only X509Data element");
            sbuf.append("\n");
        }

        //DataObjectFormat - is mandatory
        if (signContext.getIncludeDataObjectFormat() == 0) {
            sbuf
                    .append("DataObjectFormat is mandatory, use XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) or ");
            sbuf
                    .append("XMLSignContext.setIncludeDataObjectFormat(XMLConstants.DATAOBJECTFORMAT_IMPLICIT) settings");
            sbuf.append("\n");
        }

        //DataObjectFormat.FileName - cannot be empty
        java.util.Vector insideInfosFileName = signContext
                .getInsideToBeSignedInfos();
        int length3 = insideInfosFileName.size();
        for (int i = 0; i < length3; ++i) {
            InsideToBeSignedInfo tobeSignedData = (InsideToBeSignedInfo) insideInfosFileName
                    .elementAt(i);
            if (Util.Empty(tobeSignedData.getFileName())) {
                sbuf.append("FileName data is not provided for ");
                sbuf.append(tobeSignedData.toString());
                sbuf.append("\n");
            }
        }

        if (signContext.getIncludeCompleteRevocationRefs() == 1) {
            sbuf
                    .append("CompleteRevocationRefs should contain only inside references");
            sbuf.append("\n");
        }

        if (sbuf.length() > 0) {
            throw new BadApiUsageException(sbuf.toString());
        }

    }

    private void checkQualifiedCertificate(X509Certificate cert)
            throws BadApiUsageException {
        XMLSignContext signContext = getSignContext();

        // The check applies only to qualified signatures. A non-qualified context accepts any
        // certificate here.
        if (signContext.isQualified()
                && !Util.ContainsQcCompliance(cert)) {
            StringBuffer sbuf = new StringBuffer();
            sbuf
                    .append("Certificate is not suitable for qualified electronic signature ");
            sbuf
                    .append("in absence of qcStatements extension or id-etsi-qcs-QcCompliance OID.\n");
            throw new BadApiUsageException(sbuf.toString());
        }
    }

    private void checkCertKeyUsage(X509Certificate signerCert)
            throws InvalidKeyException {

        XMLSignContext signContext = getSignContext();

        try {
            // Without a signature policy, the generic certificate checker validates key usage.
            // Otherwise the policy's own rule replaces it.
            if (signContext.getSignaturePolicy() == null) {
                this.context.apiControl.certificateChecker
                        .checkKeyUsage(signerCert, 1);
            } else {
                signContext.getSignaturePolicy().checkKeyUsage(
                        signerCert);
            }
        } catch (Exception ex) {
            // Any failure becomes an InvalidKeyException. Only the message survives; the original
            // exception is not kept as the cause.
            throw new InvalidKeyException(ex.getMessage());
        }

    }

    private void checkDetachedReferenceUris() throws MalformedURLException {

        XMLSignContext signContext = getSignContext();

        boolean noCheckDetachedToBeSignedInfosBeforeSign = false;
        // Only a Boolean TRUE skips the check. A null value, Boolean FALSE or a string "true"
        // still runs it.
        if (Boolean.TRUE.equals(signContext
                .getStandardAuxData("NoCheckDetachedToBeSignedInfosBeforeSign"))) {
            noCheckDetachedToBeSignedInfosBeforeSign = true;
        }

        if (noCheckDetachedToBeSignedInfosBeforeSign) {
            return;
        }

        // detached data objects
        java.util.Vector detachedObjects = signContext
                .getDetachedToBeSignedInfos();
        int len = detachedObjects.size();
        for (int i = 0; i < len; ++i) {
            DetachedToBeSignedInfo detachedData = (DetachedToBeSignedInfo) detachedObjects
                    .elementAt(i);
            String uri = detachedData.getReferenceURI();
            try {
                // The URI object is built only to parse the reference. A parse failure is rethrown
                // as MalformedURLException, and the first bad reference stops the loop.
                new org.apache.xml.utils.URI(uri);
            } catch (org.apache.xml.utils.URI.MalformedURIException ue) {
                throw new MalformedURLException("Bad URI: " + uri);
            }
        }
    }

    private void checkKeyAlgorithmMatch(java.security.PrivateKey privateKey,
            X509Certificate cert) throws InvalidKeyException {

        // The two algorithm names must match exactly, for example "RSA" and "RSA". A mismatch
        // fails before any signature is computed.
        if (!cert.getPublicKey().getAlgorithm().equals(
                privateKey.getAlgorithm())) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("Private key algorithm is ");
            sbuf.append(privateKey.getAlgorithm());
            sbuf.append(" public key (from certificate) algorithm is ");
            sbuf.append(cert.getPublicKey().getAlgorithm());
            sbuf.append(" !?");
            throw new InvalidKeyException(sbuf.toString());
        }

    }

    /**
     * Builds the text block with the optional comment, the application, API and signing-time lines
     * between two rows of stars. signingTime must already be set, because both date lines format
     * it.
     */
    private String buildReportHeader(XMLSignContext ctx) {

        // 79 stars make one separator row.
        char[] chars = new char[79];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '*';
        }
        String stars = new String(chars);

        StringBuffer sb = new StringBuffer();
        sb.append("\n");

        // A null comment is left out entirely, but the blank lines around it are still written.
        if (ctx.getComment() != null) {
            sb.append(ctx.getComment());
            sb.append("\n");
        }

        sb.append("\n");
        sb.append(stars);
        sb.append("\n");
        sb.append("\t");
        sb.append("Application: ");
        sb.append(context.apiControl.getA2ApiModel().getAppName());
        sb.append("\n");
        sb.append("\t");
        sb.append("API:         ");
        sb.append("Example Signing Interop JAVA API");
        sb.append(" v");
        sb.append("2.2.1");
        sb.append(" b");
        sb.append(140);
        sb.append("\n");

        sb.append("\t");
        sb.append("Date:        ");
        sb.append(Util.FormatDateLong(signingTime));
        sb.append(" [");
        sb.append(Util.FormatZuluDate(signingTime));
        sb.append("]");
        sb.append("\n");

        sb.append(stars);
        sb.append("\n");
        return sb.toString();
    }

    private String chooseSignatureMethod(X509Certificate signerCert,
            java.security.PrivateKey privateKey, XMLSignContext ctx)
            throws InvalidKeyException {

        String a2SignatureInternalName = "";
        // The engine is cleared on every call, so a call without a provider leaves it null instead
        // of keeping one from an earlier signing.
        signatureEngine = null;

        if (context.provider != null) {
            signatureEngine = CertUtil.createSignatureForAlgorithm(
                    signerCert.getPublicKey(), context.provider, ctx
                            .getSignatureMethod());
        }
        if (signerCert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey) {
            // An RSA key with the DSA-SHA1 method is switched to RSA-SHA1. Any other requested
            // method is passed through unchanged for RSA.
            if (ctx.getSignatureMethod().equals(
                    "http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
                a2SignatureInternalName = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            } else {
                a2SignatureInternalName = ctx.getSignatureMethod();
            }
        } else if (signerCert.getPublicKey() instanceof java.security.interfaces.DSAPublicKey) {
            // A DSA key always gets DSA-SHA1, whatever method was requested.
            a2SignatureInternalName = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
        } else {
            // Keys that are neither RSA nor DSA are rejected before any profile check runs.
            throw new InvalidKeyException(
                    "Unsupported key algorithm in signer certificate: "
                            + signerCert.getPublicKey().getAlgorithm());
        }
        return a2SignatureInternalName;
    }

    /**
     * Supplies a newly generated Id to the given element.
     * 
     * @param timestampObject
     *            the element that gets the Id
     * @param timestampObjectIdPattern
     *            base of the generated Id
     */
    public void appendTimeStampElement(org.w3c.dom.Element timestampObject,
            String timestampObjectIdPattern) {
        // The Id comes from the same counters as all other generated Ids, so it cannot repeat an
        // Id already handed out with the same prefix.
        String newObjectId = generateId(timestampObjectIdPattern);
        XMLSignature.SupplyIdFor(timestampObject, newObjectId);
    }

    private void setContainerId(ObjectContainer target, String pattern) {
        // Containers share the id counters with timestamp elements, so a repeated base still
        // yields distinct Ids.
        target.setId(generateId(pattern));
    }

    /**
     * Generates a unique Id from the given base, followed by a per-base
     * counter.
     * 
     * @param idBase
     *            a <code>String</code> value
     * @return a <code>String</code> value
     */
    public String generateId(String idBase) {
        StringBuffer sbuf = new StringBuffer();
        // In mode 0 the prefix is the XAS signature Id when one is set, and no prefix is used
        // otherwise. Any other mode always uses randomIdPattern.
        if (mode == 0) {
            if (xasSignature != null
                    && !Util.Empty(xasSignature.getId())) {
                sbuf.append(xasSignature.getId());
                sbuf.append("__");
            }
        } else {
            sbuf.append(randomIdPattern);
            sbuf.append("__");
        }
        sbuf.append(idBase);
        String idPattern = sbuf.toString();
        // Counters are keyed by the full prefix, not just the base, so each prefix numbers from 1
        // independently. For example, with XAS Id "S1" and base "Obj", the calls give "S1__Obj-1"
        // and then "S1__Obj-2", while a different base starts again at 1.
        Integer internalCount = (Integer) idCounters.get(idPattern);
        if (internalCount == null) {
            internalCount = new Integer(0);
        }
        internalCount = new Integer(internalCount.intValue() + 1);
        idCounters.put(idPattern, internalCount);

        internalCount = (Integer) idCounters.get(idPattern);
        sbuf.setLength(0);
        sbuf.append(idPattern);
        sbuf.append("-");
        sbuf.append(internalCount);
        return sbuf.toString();
    }

    /**
     * Returns the value of the element's Id attribute.
     * 
     * @param element
     *            a <code>Element</code> value
     * @return a <code>String</code> value
     */
    public String getIdAttribute(org.w3c.dom.Element element) {
        // Under DOM, an absent Id attribute yields an empty string rather than null.
        return element.getAttributeNS(null, "Id");
    }

    private String getContainerId(ObjectContainer target) {
        return target.getId();
    }
}
