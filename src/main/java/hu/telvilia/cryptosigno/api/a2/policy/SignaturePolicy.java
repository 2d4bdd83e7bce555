package hu.telvilia.cryptosigno.api.a2.policy;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;

import java.security.cert.X509Certificate;

/**
 * Holds the key-usage rule, the time-stamp and validation-data switches, the grace periods and a
 * context built from the caller's XMLSignContext. Most getters below delegate to that context.
 */
public class SignaturePolicy {
    private int keyUsageCheckType;
    private XMLSignContext xmlSignContext;
    private int signatureTimeStampCheckType;
    private int signatureTimeStampDelay;
    private int pathLenConstraint;
    private int allValidationDataCheckType;
    private int gracePeriodEnchanced;
    private int gracePeriodQualified;
    private int gracePeriodOCSP;

    private boolean timeStampSignerRevocationCheckEnabled;
    private boolean ocspResponseSignerRevocationCheckEnabled;

    private boolean acceptableACHolderPKCDifferentFromSigningCertificate;

    /**
     * All eight constants are distinct across the three groups. A constant from the wrong group is
     * therefore rejected by the validating constructor rather than accepted silently.
     */
    public static final int KEYUSAGE_NONREPUDIATION = 1;
    public static final int KEYUSAGE_ONLY_NONREPUDIATION = 2;
    public static final int KEYUSAGE_DIGITALSIGNATURE = 3;
    public static final int KEYUSAGE_ONLY_DIGITALSIGNATURE = 4;

    public static final int SIGNATURE_TIMESTAMP_YES = 5;
    public static final int SIGNATURE_TIMESTAMP_NO = 6;

    public static final int CLAIM_ALL_VALIDATION_DATA_YES = 7;
    public static final int CLAIM_ALL_VALIDATION_DATA_NO = 8;

  static {
    // Runs once, when the class is loaded, before any constructor or static use.
    A2ApiInit.Init();
  }

    /**
     * Default constructor, using default values
     */
    public SignaturePolicy() {
        // The default constructor skips validation. These values match the defaults filled in by
        // the chained constructors and must stay in sync with them.
        keyUsageCheckType = KEYUSAGE_ONLY_NONREPUDIATION;
        xmlSignContext = new XMLSignContext();
        signatureTimeStampCheckType = SIGNATURE_TIMESTAMP_YES;
        signatureTimeStampDelay = 0;
        pathLenConstraint = 0;
        allValidationDataCheckType = CLAIM_ALL_VALIDATION_DATA_YES;
        gracePeriodEnchanced = 24;
        gracePeriodQualified = 24;
        gracePeriodOCSP = 30;
        timeStampSignerRevocationCheckEnabled = false;
        ocspResponseSignerRevocationCheckEnabled = false;
        acceptableACHolderPKCDifferentFromSigningCertificate = false;
    }

    /**
     * Constructor, using default SIGNATURE_TIMESTAMP_YES value
     *
     * @param keyUsageCheckType
     *            KEYUSAGE_NONREPUDIATION, KEYUSAGE_ONLY_NONREPUDIATION,
     *            KEYUSAGE_DIGITALSIGNATURE or KEYUSAGE_ONLY_DIGITALSIGNATURE
     * @param xmlSignContext
     *            the actual signature profile (convenience object)
     * @throws BadApiUsageException
     *             if keyUsageCheckType is invalid
     * @throws NullPointerException
     *             if xmlSignContext is null
     */
    public SignaturePolicy(int keyUsageCheckType, XMLSignContext xmlSignContext)
            throws NullPointerException, BadApiUsageException {
        // Every public constructor except the default and copy constructors funnels into the full
        // constructor, so all validation lives in one place.
        this(keyUsageCheckType, xmlSignContext, SIGNATURE_TIMESTAMP_YES);
    }

    /**
     * Constructor, using default 0 value for signaturetimestampdelay
     *
     * @param keyUsageCheckType
     *            KEYUSAGE_NONREPUDIATION, KEYUSAGE_ONLY_NONREPUDIATION,
     *            KEYUSAGE_DIGITALSIGNATURE or KEYUSAGE_ONLY_DIGITALSIGNATURE
     * @param xmlSignContext
     *            the actual signature profile (convenience object)
     * @param signatureTimeStampCheckType
     *            SIGNATURE_TIMESTAMP_YES or SIGNATURE_TIMESTAMP_NO
     * @throws BadApiUsageException
     *             if one of the parameters is invalid
     * @throws NullPointerException
     *             if xmlSignContext is null
     */
    public SignaturePolicy(int keyUsageCheckType, XMLSignContext xmlSignContext,
            int signatureTimeStampCheckType) throws NullPointerException,
            BadApiUsageException {
        this(keyUsageCheckType, xmlSignContext, signatureTimeStampCheckType,
                0, 0);
    }

    /**
     * Constructor, using default CLAIM_ALL_VALIDATION_DATA_YES value
     *
     * @param keyUsageCheckType
     *            KEYUSAGE_NONREPUDIATION, KEYUSAGE_ONLY_NONREPUDIATION,
     *            KEYUSAGE_DIGITALSIGNATURE or KEYUSAGE_ONLY_DIGITALSIGNATURE
     * @param xmlSignContext
     *            the actual signature profile (convenience object)
     * @param signatureTimeStampCheckType
     *            SIGNATURE_TIMESTAMP_YES or SIGNATURE_TIMESTAMP_NO
     * @param signatureTimeStampDelay
     *            the signature timestamp delay, not negative
     * @param pathLenConstraint
     *            zero or a positive integer greater than 1
     * @throws BadApiUsageException
     *             if one of the parameters is invalid
     * @throws NullPointerException
     *             if xmlSignContext is null
     */
    public SignaturePolicy(int keyUsageCheckType, XMLSignContext xmlSignContext,
                           int signatureTimeStampCheckType,
                           int signatureTimeStampDelay, int pathLenConstraint)
            throws NullPointerException, BadApiUsageException {
        this(keyUsageCheckType, xmlSignContext, signatureTimeStampCheckType,
                signatureTimeStampDelay, pathLenConstraint,
                CLAIM_ALL_VALIDATION_DATA_YES);
    }

    /**
     * Constructor, using default 24, 24 and 30 values for all validation data
     * grace periods
     *
     * @param keyUsageCheckType
     *            KEYUSAGE_NONREPUDIATION, KEYUSAGE_ONLY_NONREPUDIATION,
     *            KEYUSAGE_DIGITALSIGNATURE or KEYUSAGE_ONLY_DIGITALSIGNATURE
     * @param xmlSignContext
     *            the actual signature profile (convenience object)
     * @param signatureTimeStampCheckType
     *            SIGNATURE_TIMESTAMP_YES or SIGNATURE_TIMESTAMP_NO
     * @param signatureTimeStampDelay
     *            the signature timestamp delay, not negative
     * @param pathLenConstraint
     *            zero or a positive integer greater than 1
     * @param allValidationDataCheckType
     *            CLAIM_ALL_VALIDATION_DATA_YES or
     *            CLAIM_ALL_VALIDATION_DATA_NO
     * @throws BadApiUsageException
     *             if one of the parameters is invalid
     * @throws NullPointerException
     *             if xmlSignContext is null
     */
    public SignaturePolicy(int keyUsageCheckType, XMLSignContext xmlSignContext,
            int signatureTimeStampCheckType, int signatureTimeStampDelay,
            int pathLenConstraint, int allValidationDataCheckType)
            throws NullPointerException, BadApiUsageException {
        // Grace-period defaults: 24 for enhanced, 24 for qualified and 30 for OCSP, the same as
        // the default constructor.
        this(keyUsageCheckType, xmlSignContext, signatureTimeStampCheckType,
                signatureTimeStampDelay, pathLenConstraint,
                allValidationDataCheckType, 24, 24, 30);
    }

    /**
     * Constructor
     *
     * @param keyUsageCheckType
     *            KEYUSAGE_NONREPUDIATION, KEYUSAGE_ONLY_NONREPUDIATION,
     *            KEYUSAGE_DIGITALSIGNATURE or KEYUSAGE_ONLY_DIGITALSIGNATURE
     * @param xmlSignContext
     *            the actual signature profile (convenience object - is cloned)
     * @param signatureTimeStampCheckType
     *            SIGNATURE_TIMESTAMP_YES or SIGNATURE_TIMESTAMP_NO
     * @param signatureTimeStampDelay
     *            the signature timestamp delay, not negative
     * @param pathLenConstraint
     *            zero or a positive integer greater than 1
     * @param allValidationDataCheckType
     *            CLAIM_ALL_VALIDATION_DATA_YES or
     *            CLAIM_ALL_VALIDATION_DATA_NO
     * @param gracePeriodEnchanced
     *            the basic grace period for enhanced signatures, at least 1
     * @param gracePeriodQualified
     *            the additional grace period time for qualified signatures,
     *            at least 1
     * @param gracePeriodOCSP
     *            the permissible time distance to production time for OCSP
     *            response, not negative
     * @throws BadApiUsageException
     *             if one of the parameters is invalid
     * @throws NullPointerException
     *             if xmlSignContext is null
     */
    public SignaturePolicy(int keyUsageCheckType, XMLSignContext xmlSignContext,
                           int signatureTimeStampCheckType,
                           int signatureTimeStampDelay, int pathLenConstraint,
                           int allValidationDataCheckType,
                           int gracePeriodEnchanced, int gracePeriodQualified,
                           int gracePeriodOCSP) throws BadApiUsageException,
            NullPointerException {
        // The key-usage type is checked before the null-context test. An invalid type together
        // with a null context therefore throws BadApiUsageException, not NullPointerException.
        if (keyUsageCheckType == KEYUSAGE_ONLY_NONREPUDIATION
                || keyUsageCheckType == KEYUSAGE_NONREPUDIATION
                || keyUsageCheckType == KEYUSAGE_ONLY_DIGITALSIGNATURE
                || keyUsageCheckType == KEYUSAGE_DIGITALSIGNATURE) {
            this.keyUsageCheckType = keyUsageCheckType;
        } else {
            throw new BadApiUsageException(
                    "Invalid keyusagechecktype parameter: " + keyUsageCheckType);
        }
        // Every other parameter is validated only once the context is known to be non-null. A null
        // context always ends in the NullPointerException at the bottom.
        if (xmlSignContext != null) {
            if (signatureTimeStampCheckType == SIGNATURE_TIMESTAMP_YES
                    || signatureTimeStampCheckType == SIGNATURE_TIMESTAMP_NO) {
                this.signatureTimeStampCheckType = signatureTimeStampCheckType;
            } else {
                throw new BadApiUsageException(
                        "Invalid signaturetimestampchecktype parameter: "
                                + signatureTimeStampCheckType);
            }
            if (signatureTimeStampDelay >= 0) {
                this.signatureTimeStampDelay = signatureTimeStampDelay;
            } else {
                throw new BadApiUsageException(
                        "Invalid signaturetimestampdelay parameter: "
                                + signatureTimeStampDelay);
            }
            // The allowed values are 0 or at least 2. Both 1 and negative values are rejected.
            if (pathLenConstraint == 0 || pathLenConstraint >= 2) {
                this.pathLenConstraint = pathLenConstraint;
            } else {
                throw new BadApiUsageException("Invalid pathlenconstraint parameter");
            }
            if (allValidationDataCheckType == CLAIM_ALL_VALIDATION_DATA_YES
                    || allValidationDataCheckType == CLAIM_ALL_VALIDATION_DATA_NO) {
                this.allValidationDataCheckType = allValidationDataCheckType;
            } else {
                throw new BadApiUsageException(
                        "Invalid allvalidationdatachecktype parameter: "
                                + allValidationDataCheckType);
            }
            // Enhanced and qualified periods must be at least 1, while the OCSP period may be 0.
            // For example, (24, 24, 0) passes and (0, 24, 30) fails.
            if (gracePeriodEnchanced >= 1) {
                this.gracePeriodEnchanced = gracePeriodEnchanced;
            } else {
                throw new BadApiUsageException(
                        "Invalid graceperiodenchanced parameter: "
                                + gracePeriodEnchanced);
            }
            if (gracePeriodQualified >= 1) {
                this.gracePeriodQualified = gracePeriodQualified;
            } else {
                throw new BadApiUsageException(
                        "Invalid graceperiodqualified parameter: "
                                + gracePeriodQualified);
            }
            if (gracePeriodOCSP >= 0) {
                this.gracePeriodOCSP = gracePeriodOCSP;
            } else {
                throw new BadApiUsageException(
                        "Invalid graceperiodocsp parameter: " + gracePeriodOCSP);
            }
            // The stored context is a new object built from the argument and is assigned only
            // after every check has passed.
            this.xmlSignContext = new XMLSignContext(xmlSignContext);

            // The three revocation and holder flags always start false here. Only their setters
            // change them.
            this.timeStampSignerRevocationCheckEnabled = false;
            this.ocspResponseSignerRevocationCheckEnabled = false;
            this.acceptableACHolderPKCDifferentFromSigningCertificate = false;
          } else {
            throw new NullPointerException("null signcontext");
          }
    }

    /**
     * Copy constructor
     *
     * @param original
     *            The object to copy
     */
    public SignaturePolicy(SignaturePolicy original) {
        // A null original throws NullPointerException. All fields, including the three flags, are
        // carried over.
        keyUsageCheckType = original.keyUsageCheckType;
        // A new context is built from the original's instead of sharing the same reference.
        xmlSignContext = new XMLSignContext(original.xmlSignContext);
        signatureTimeStampCheckType = original.signatureTimeStampCheckType;
        signatureTimeStampDelay = original.signatureTimeStampDelay;
        pathLenConstraint = original.pathLenConstraint;
        allValidationDataCheckType = original.allValidationDataCheckType;
        gracePeriodEnchanced = original.gracePeriodEnchanced;
        gracePeriodQualified = original.gracePeriodQualified;
        gracePeriodOCSP = original.gracePeriodOCSP;
        timeStampSignerRevocationCheckEnabled = original.timeStampSignerRevocationCheckEnabled;
        ocspResponseSignerRevocationCheckEnabled = original.ocspResponseSignerRevocationCheckEnabled;
        acceptableACHolderPKCDifferentFromSigningCertificate = original.acceptableACHolderPKCDifferentFromSigningCertificate;
    }

    /**
     * @return the value of the keyUsageCheckType field
     */
    public final int getKeyUsageCheckType() {
        return keyUsageCheckType;
    }

    /**
     * @return the value of the signatureTimeStampCheckType field
     */
    public final int getSignatureTimeStampCheckType() {
        return signatureTimeStampCheckType;
    }

    /**
     * @return the value of the signatureTimeStampDelay field
     */
    public int getSignatureTimeStampDelay() {
        return signatureTimeStampDelay;
    }

    /**
     * @return the value of the pathLenConstraint field
     */
    public int getPathLenConstraint() {
        return pathLenConstraint;
    }

    /**
     * @return the value of the allValidationDataCheckType field
     */
    public final int getAllValidationDataCheckType() {
        return allValidationDataCheckType;
    }

    /**
     * @return the value of the gracePeriodEnchanced field
     */
    public int getGracePeriodEnchanced() {
        return gracePeriodEnchanced;
    }

    /**
     * @return the value of the gracePeriodQualified field
     */
    public int getGracePeriodQualified() {
        return gracePeriodQualified;
    }

    /**
     * @return the value of the gracePeriodOCSP field
     */
    public int getGracePeriodOCSP() {
        return gracePeriodOCSP;
    }

    /**
     * Ellenőrzi a paraméterként kapott tanúsítványnak a SignaturePolicy
     * példányban beállított kulcshasználati módjának (KeyUsage) megfelelőségét.
     *
     * @param cert the certificate to check against this signaturepolicy,
     *             can't be null
     * @throws NullPointerException
     * @throws CertificateKeyUsageException
     */
    public final void checkKeyUsage(X509Certificate cert) throws
        NullPointerException, CertificateKeyUsageException {
        checkKeyUsage( cert, null);
    }

    /**
     * Ellenőrzi a paraméterként kapott tanúsítványnak a SignaturePolicy
     * példányban beállított kulcshasználati módjának (KeyUsage) megfelelőségét.
     *
     * @param cert the certificate to check against this signaturepolicy,
     *             can't be null
     * @param sb hibaüzenet tárolását szolgáló
     * @throws NullPointerException
     * @throws CertificateKeyUsageException
     */
    public final void checkKeyUsage(X509Certificate cert, StringBuffer sb) throws
        NullPointerException, CertificateKeyUsageException {
        // This null check happens before anything else, so sb is untouched for a null certificate.
        if (cert == null) {
            throw new NullPointerException("null Certificate");
        }
        String errmes = null;
        // The array index follows the KeyUsage bit order: 0 is digitalSignature, 1 is
        // nonRepudiation, and 2 through 8 are the remaining bits.
        boolean[] keyUsage = cert.getKeyUsage();
        // A certificate without the extension fails under every check type. In that case the
        // exception carries only the short message, without the certificate description.
        if (keyUsage == null) {
            errmes = "Certificate has no keyUsage extension";
            if (sb != null) {
                sb.append(errmes);
            }
            throw new CertificateKeyUsageException(errmes);
        }
        boolean ok = false;
        int type = getKeyUsageCheckType();
        if (type == KEYUSAGE_ONLY_NONREPUDIATION) {
            // The ONLY modes require exactly one bit among indexes 0 to 8. A certificate with both
            // digitalSignature and nonRepudiation passes KEYUSAGE_NONREPUDIATION but fails
            // KEYUSAGE_ONLY_NONREPUDIATION.
            if (!keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3]
                    && !keyUsage[4] && !keyUsage[5] && !keyUsage[6]
                    && !keyUsage[7] && !keyUsage[8]) {
                ok = true;
            } else {
                errmes = "Only nonRepudiation bit should be true for sign or verify operation";
            }
        } else if (type == KEYUSAGE_NONREPUDIATION) {
            if (keyUsage[1]) {
                ok = true;
            } else {
                errmes = "nonRepudiation bit must be true for sign or verify operation";
            }
        } else if (type == KEYUSAGE_ONLY_DIGITALSIGNATURE) {
            if (keyUsage[0] && !keyUsage[1] && !keyUsage[2] && !keyUsage[3]
                    && !keyUsage[4] && !keyUsage[5] && !keyUsage[6]
                    && !keyUsage[7] && !keyUsage[8]) {
                ok = true;
            } else {
                errmes = "Only digitalSignature bit should be true for sign or verify operation";
            }
        } else {
            if (keyUsage[0]) {
                ok = true;
            } else {
                errmes = "digitalSignature bit must be true for sign or verify operation";
            }
        }
        if (!ok) {
            // sb receives only the short message. The thrown exception additionally carries the
            // certificate description.
            if (sb != null) {
                sb.append(errmes);
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(errmes);
            buffer.append(", certificate:");
            buffer.append("\n");
            buffer.append(Util.CertificateDescription(cert));
            throw new CertificateKeyUsageException(buffer.toString());
        }
    }

    /**
     * @return the value from the signature context
     */
    public String getCanonicalizationMethod() {
        return xmlSignContext.getCanonicalizationMethod();
    }

    /**
     * @return the value from the signature context
     */
    public String getSignatureMethod() {
        return xmlSignContext.getSignatureMethod();
    }

    /**
     * @return the value from the signature context
     */
    public String getDigestMethod() {
        return xmlSignContext.getDigestMethod();
    }

    /**
     * @return the value from the signature context
     */
    public int getDetailLevelKeyInfo() {
        return xmlSignContext.getDetailLevelKeyInfo();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeLevelKeyInfo() {
        return xmlSignContext.getIncludeLevelKeyInfo();
    }

    /**
     * @return the value from the signature context
     */
    public boolean getIncludeKeyValue() {
        return xmlSignContext.getIncludeKeyValue();
    }

    /**
     * @return the value from the signature context
     */
    public int getSigningCertificateElementType() {
        return xmlSignContext.getSigningCertificateElementType();
    }

    /**
     * @return the value from the signature context
     */
    public int getType() {
        return xmlSignContext.getType();
    }

    /**
     * @return the value from the signature context
     */
    public boolean isQualified() {
        return xmlSignContext.isQualified();
    }

    /**
     * @return the value from the signature context
     */
    public String getCertDigestAlgURI() {
        return xmlSignContext.getCertDigestAlgURI();
    }

    /**
     * @return the value from the signature context
     */
    public String getCRLDigestAlgURI() {
        return xmlSignContext.getCRLDigestAlgURI();
    }

    /**
     * @return the value from the signature context
     */
    public String getOCSPDigestAlgURI() {
        return xmlSignContext.getOCSPDigestAlgURI();
    }

    /**
     * @return the value from the signature context
     */
    public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
        return xmlSignContext.getSignaturePolicyIdentifier();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeDataObjectFormat() {
        return xmlSignContext.getIncludeDataObjectFormat();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeCommitmentTypeIndication() {
        return xmlSignContext.getIncludeCommitmentTypeIndication();
    }

    /**
     * @return the value from the signature context
     */
    public CommitmentTypeIndication getCommitmentTypeIndication() {
        return xmlSignContext.getCommitmentTypeIndication();
    }

    /**
     * @return the value from the signature context
     */
    public int getFormatType() {
        return xmlSignContext.getFormatType();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeSignatureTimeStamp() {
        return xmlSignContext.getIncludeSignatureTimeStamp();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeCompleteCertificateRefs() {
        return xmlSignContext.getIncludeCompleteCertificateRefs();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeCompleteRevocationRefs() {
        return xmlSignContext.getIncludeCompleteRevocationRefs();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeCertificateValues() {
        return xmlSignContext.getIncludeCertificateValues();
    }

    /**
     * @return the value from the signature context
     */
    public int getIncludeRevocationValues() {
        return xmlSignContext.getIncludeRevocationValues();
    }

    /**
     * @return the value from the signature context
     */
    public String getCanonicalizationMethodForTimeStamps() {
        return xmlSignContext.getCanonicalizationMethodForTimeStamps();
    }

    /**
     * @return the value from the signature context
     */
    public String getDigestAlgForTimeStamps() {
        return xmlSignContext.getDigestAlgForTimeStamps();
    }

    /**
     * @return the value of the timeStampSignerRevocationCheckEnabled field
     */
    public boolean isTimeStampSignerRevocationCheckEnabled() {
        return timeStampSignerRevocationCheckEnabled;
    }

    /**
     * @param timeStampSignerRevocationCheckEnabled
     *            new value for the timeStampSignerRevocationCheckEnabled field
     */
    public void setTimeStampSignerRevocationCheckEnabled(
            boolean timeStampSignerRevocationCheckEnabled) {
        this.timeStampSignerRevocationCheckEnabled = timeStampSignerRevocationCheckEnabled;
    }

    /**
     * @return the value of the ocspResponseSignerRevocationCheckEnabled field
     */
    public boolean isOCSPResponseSignerRevocationCheckEnabled() {
        return ocspResponseSignerRevocationCheckEnabled;
    }

    /**
     * @param ocspResponseSignerRevocationCheckEnabled
     *            new value for the ocspResponseSignerRevocationCheckEnabled
     *            field
     */
    public void setOCSPResponseSignerRevocationCheckEnabled(
            boolean ocspResponseSignerRevocationCheckEnabled) {
        this.ocspResponseSignerRevocationCheckEnabled = ocspResponseSignerRevocationCheckEnabled;
    }

    /**
     * @return the value of the acceptableACHolderPKCDifferentFromSigningCertificate
     *         field
     */
    public boolean isAcceptableACHolderPKCDifferentFromSigningCertificate() {
        return acceptableACHolderPKCDifferentFromSigningCertificate;
    }

    /**
     * @param acceptableACHolderPKCDifferentFromSigningCertificate
     *            new value for the
     *            acceptableACHolderPKCDifferentFromSigningCertificate field
     */
    public void setAcceptableACHolderPKCDifferentFromSigningCertificate(
            boolean acceptableACHolderPKCDifferentFromSigningCertificate) {
        this.acceptableACHolderPKCDifferentFromSigningCertificate = acceptableACHolderPKCDifferentFromSigningCertificate;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[SignaturePolicy: ");
        buffer.append("KeyUsageCheckType=");
        if (keyUsageCheckType == KEYUSAGE_ONLY_NONREPUDIATION) {
            buffer.append("KEYUSAGE_ONLY_NONREPUDIATION");
        } else if (keyUsageCheckType == KEYUSAGE_NONREPUDIATION) {
            buffer.append("KEYUSAGE_NONREPUDIATION");
        } else if (keyUsageCheckType == KEYUSAGE_ONLY_DIGITALSIGNATURE) {
            buffer.append("KEYUSAGE_ONLY_DIGITALSIGNATURE");
        } else {
            buffer.append("KEYUSAGE_DIGITALSIGNATURE");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
