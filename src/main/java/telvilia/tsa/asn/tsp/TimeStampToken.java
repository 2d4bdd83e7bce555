/*
 * Wraps a CMS ContentInfo whose payload is a time-stamp TSTInfo, held either directly or
 * encapsulated inside SignedData, and offers two views of it. A static initializer registers the
 * TSTInfo class with ContentInfo for its content-type OID before any token is built, so parsing
 * can instantiate it. The byte-array and stream constructors decode DER first and pass the
 * resulting Asn1Type to the parsing constructor. getTSTInfo extracts the TSTInfo for callers,
 * while details renders a multi-line text report of the content type, SignedData fields,
 * certificates, CRLs, signer infos and the TSTInfo itself.
 */
package telvilia.tsa.asn.tsp;

import java.io.IOException;
import java.io.InputStream;

import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.cms.CMSParsingException;
import telvilia.tsa.asn.cms.Content;
import telvilia.tsa.asn.cms.ContentInfo;
import telvilia.tsa.asn.cms.SignedData;
import telvilia.tsa.asn.cms.SignerInfo;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Crl;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.tsp.TSACodingException;
import telvilia.tsa.util.UTIL;

public final class TimeStampToken extends ContentInfo {

    /**
     * Caches the Class object for TSTInfo; it is null until the static initializer loads it by
     * name.
     */
    private static Class tstInfoClass;

    static {
        // Runs once at class initialization; on that first pass the field is null, so the ternary
        // loads TSTInfo through loadClass, and a missing class fails initialization of this class
        // with NoClassDefFoundError.
        ContentInfo.Register(
            TSTInfo.id_ct_TSTInfo,
                (tstInfoClass == null ? (tstInfoClass =
            loadClass("telvilia.tsa.asn.tsp.TSTInfo")) :
                                tstInfoClass));
    }

    /**
     * Create from Content
     */
    public TimeStampToken(Content data) {
        super(data);
    }

    /**
     * init (parse) content
     */
    public TimeStampToken(Asn1ObjectIdentifier contentType) throws CMSParsingException {
        super(contentType);
    }

    /**
     * init from Asn1Type
     */
    public TimeStampToken(Asn1Type elem) throws CMSParsingException {
        super(elem);
    }

    /**
     * Create an TimeStampToken structure out of buffer
     */
    public TimeStampToken(byte[] buf) throws CodingException, CMSParsingException {
        // Decodes the whole buffer as one DER element and delegates to the Asn1Type constructor,
        // so malformed bytes fail with CodingException before any CMS parsing starts.
        this(DerCodec.decodeBytes(buf));
    }

    /**
     * Create an TimeStampToken structure out of binary input stream
     */
    public TimeStampToken(InputStream is)
            throws IOException, CodingException, CMSParsingException {
        // Reads exactly one DER object from the stream and parses it; bytes after that object are
        // left unread.
        this(DerCodec.readObject(is));
    }

    /**
     * Getter for TSTInfo
     */
    public telvilia.tsa.asn.tsp.TSTInfo getTSTInfo() throws TSACodingException {
        // Stays null when the content type is neither the TSTInfo OID nor SignedData, or when the
        // SignedData encapsulates some other type, so callers must handle a null result.
        telvilia.tsa.asn.tsp.TSTInfo tstInfo =  null;
        try {
            Asn1ObjectIdentifier oid = getContentType();
            // Direct TSTInfo content has already been parsed into a TSTInfo object, so a cast is
            // enough here.
            if (getContentType().equals(Asn1ObjectIdentifier.tstInfo)) {
                tstInfo =
                    (telvilia.tsa.asn.tsp.TSTInfo)getContent();
            }
            else if (oid.equals(Asn1ObjectIdentifier.pkcs7_signedData)) {
                SignedData sd = (SignedData) getContent();
                oid = sd.getEncapContentType();
                if (oid.equals(Asn1ObjectIdentifier.tstInfo)) {
                    // SignedData holds the encapsulated content as encoded bytes; they are decoded
                    // and a new TSTInfo is built from the resulting element on every call.
                    Asn1Message m =
                        new Asn1Message(sd.getContent());
                    Asn1Type tmp = m.getObject();
                    tstInfo = new telvilia.tsa.asn.tsp.TSTInfo(tmp);
                }
            }
            return tstInfo;
        } catch (CodingException ce) {
            // Decoding failures are rethrown as TSACodingException carrying only the original
            // exception's text, not the exception itself.
            throw new TSACodingException("Unable to get TSTInfo: " +
                                   ce.toString());
        }
    }

    /**
     * details
     */
    public String details() {
        // Every line of the report ends with CRLF; for TSTInfo content the report stops after the
        // content type and the TSTInfo's own details.
        StringBuffer tokenDetails = new StringBuffer();

        TimeStampToken token = this;
        tokenDetails.append("-------------------------------------- start of TimeStamp token \r\n");
        tokenDetails.append("  TimeStampToken: \r\n");
        tokenDetails.append("    ContentType: " + token.getContentType().getOID() + " | " + token.getContentType().getName() + "\r\n");
        // TSTInfo content is reported directly; otherwise details() expects SignedData content and
        // any other content makes this cast throw ClassCastException.
        if (token.getContent() instanceof telvilia.tsa.asn.tsp.TSTInfo) {
            tokenDetails.append(((telvilia.tsa.asn.tsp.TSTInfo)token.getContent()).details());
            tokenDetails.append("-------------------------------------- end of TimeStamp token \r\n");
            return tokenDetails.toString();
        }
        SignedData signedData = (SignedData)token.getContent();

        tokenDetails.append("    Content: \r\n");
        tokenDetails.append("      CMSVersion: " + signedData.getVersion() + "\r\n");
        AlgorithmIdentifier []digestAlgorithms = signedData.getDigestAlgorithms();
        // For a variable declared as an array, instanceof is true exactly when it is non-null, so
        // this only skips the section when SignedData returns no array; the same guard is used for
        // certificates, CRLs and signer infos below.
        if (digestAlgorithms instanceof AlgorithmIdentifier[] ) {
            tokenDetails.append("      DigestAlgorithmIdentifier: \r\n");
            for (int i = 0; i < digestAlgorithms.length; i++)
                tokenDetails.append("        " + digestAlgorithms[i].getName()  + "\r\n");
        }

        tokenDetails.append("      EncapsulatedContentInfo: " + signedData.getEncapContentType().getOID() + " | " + signedData.getEncapContentType().getName() + "\r\n");

        X509Certificate2 []certificates = signedData.getCertificates();
        if (certificates instanceof X509Certificate2[] ) {
            tokenDetails.append("-------------------------------------- start of certificates \r\n");
            tokenDetails.append("      Certificates: \r\n");
            for (int i = 0; i < certificates.length; i++) {
                // Each item gets a counter header, e.g. the second of three certificates is
                // announced as "2 / 3 certificate", followed by its text in the
                // TSAModel.CERT_AND_CRL_DISPLAY mode.
                tokenDetails.append("-------------------------------------- " + (i + 1) + " / " + certificates.length + " certificate \r\n");
                tokenDetails.append(UTIL.CertificateToString(certificates[i], TSAModel.CERT_AND_CRL_DISPLAY) + "\r\n");
            }
            tokenDetails.append("-------------------------------------- end of certificates \r\n");
        }

        X509Crl []crls = signedData.getCrls();
        if (crls instanceof X509Crl[] ) {
            tokenDetails.append("-------------------------------------- start of crl's \r\n");
            tokenDetails.append("        Certificate revocation list: \r\n");
            for (int i = 0; i < crls.length; i++) {
                tokenDetails.append("-------------------------------------- " + (i + 1) + " / " + crls.length + " crl \r\n");
                tokenDetails.append(UTIL.CRLToString(crls[i], TSAModel.CERT_AND_CRL_DISPLAY) + "\r\n");
            }
            tokenDetails.append("----------------------------------- end of crl's \r\n");
        }

        SignerInfo []signerInfos = signedData.getSignerInfos();
        if (signerInfos instanceof SignerInfo[] ) {
            tokenDetails.append("-------------------------------------- start of signer infos \r\n");
            tokenDetails.append("Signer infos:");
            for (int i = 0; i < signerInfos.length; i++) {
                tokenDetails.append("-------------------------------------- " + (i + 1) + " / " + signerInfos.length + " signer info \r\n");
                tokenDetails.append(signerInfos[i].toString(TSAModel.CERT_AND_CRL_DISPLAY));
            }
            tokenDetails.append("-------------------------------------- end of signer infos \r\n");
        }

        telvilia.tsa.asn.tsp.TSTInfo tstInfo = null;
        try {
            // Decodes the encapsulated content independently of getTSTInfo; on CodingException the
            // stack trace is printed and an error line added, and the report still closes with the
            // end marker.
            Asn1Type tmp = DerCodec.decodeBytes(signedData.getContent());
            tstInfo = new telvilia.tsa.asn.tsp.TSTInfo(tmp);
        } catch (CodingException e) {
            e.printStackTrace();
            tokenDetails.append("Unable to reconstruct TSTInfo: " + e.getMessage() + "\r\n");
        }
        if (tstInfo != null) {
            tokenDetails.append(tstInfo.details());
        }

        tokenDetails.append("-------------------------------------- end of TimeStamp token \r\n");
        return tokenDetails.toString();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so it can be raised from the static
     * initializer, which cannot throw checked exceptions.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
}
