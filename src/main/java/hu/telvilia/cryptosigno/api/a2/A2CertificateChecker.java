/*
 * Checks X.509 certificates one at a time and as PKIX certification paths. It checks them against
 * the registries held by the shared control object: trust anchors, intermediate certificates and
 * CRLs. Single-certificate checks cover the validity date, issuer lookup and signature,
 * unsupported critical extensions, CA flags and key usage bits for an operation code. Path methods
 * first run the end-certificate and key-usage checks, then choose a PKIX provider, assemble
 * PKIXBuilderParameters from the registries and the policy settings kept in this object's fields,
 * and build and/or validate the path. Operations report their start and end by name to the
 * control; those that wrap a throwing check put the end call in a finally block so each start
 * stays matched. A null date means the date supplied by the control's time checker.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.InvalidCACertificateException;
import hu.telvilia.cryptosigno.api.InvalidTrustAnchorException;
import hu.telvilia.cryptosigno.api.SignatureVerificationException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.UnsupportedCertificateExtensionException;
import hu.telvilia.cryptosigno.api.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /**
  * Package-private. The policy fields start at the PKIX defaults: no explicit policy required,
  * mapping and anyPolicy allowed, qualifiers rejected and any initial policy. createParameters
  * copies them into each parameter set it builds.
  */
 class A2CertificateChecker implements CertificateChecker {
    /**
     * Receives the debug output from buildPath and validatePath; the timing messages are only
     * assembled when debug is enabled.
     */
    static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2CertificateChecker");
    /**
     * Gives access to the registries, time checker, signature policy, model properties and
     * revocation bypass flag. The constructor casts the passed interface to this implementation,
     * so any other A2ApiControl implementation fails with ClassCastException.
     */
    private A2ApiControlImpl control;
    private boolean explicitPolicyRequired;
    private boolean policyMappingInhibited;
    private boolean anyPolicyInhibited;
    /**
     * Null stands for no restriction: getInitialPolicies turns it into an empty set, which PKIX
     * treats as any policy being acceptable.
     */
    private Set initialPolicies;
    /**
     * Starts true, the PKIX default, so paths whose critical certificate policies extension
     * carries qualifiers are rejected unless a caller changes it.
     */
    private boolean policyQualifiersRejected;

     A2CertificateChecker(A2ApiControl control) {
        this.control = (A2ApiControlImpl)control;
        this.explicitPolicyRequired = false;
        this.policyMappingInhibited = false;
        this.anyPolicyInhibited = false;
        this.initialPolicies = null;
        this.policyQualifiersRejected = true;
    }

    /**
     * Checks at the control's current date; see the two-argument form.
     */
    public void checkIntermediateCertificate(X509Certificate certificate) throws CertificateException, SignatureException {
        this.checkIntermediateCertificate(certificate, (Date)null);
    }

    /**
     * Checks one certificate as a CA in a path, in this order: dates, issuer found and signature
     * verified, no unsupported critical extension, then the CA flags. The first failure throws, so
     * a certificate with both an unknown issuer and a bad extension reports only the issuer. Null
     * or subjectless input fails in checkCertificate before the start notification.
     */
    public void checkIntermediateCertificate(X509Certificate certificate, Date date) throws CertificateException, SignatureException {
        this.checkCertificate(certificate);
        // The default date is resolved before the start notification, and checkCertificate runs
        // earlier still, so its exceptions leave no unmatched start.
        if(date == null) {
            date = this.control.timeChecker.getDate2();
        }

        this.control.notifyOperationStart("checkIntermediateCertificate");

        try {
            // Throws CertificateExpiredException or CertificateNotYetValidException for a date
            // outside the validity period, before any issuer lookup is attempted.
            certificate.checkValidity(date);
            X500Principal issuerPrincipal = certificate.getIssuerX500Principal();
            // Searches the registries only, with no extra list, so an issuer that is neither a
            // registered anchor nor an intermediate yields null here.
            X509Certificate issuer = this.issuerOfCertificate(certificate);
            if(issuer == null) {
                StringBuffer message = new StringBuffer();
                message.append("Unknown issuer: ");
                message.append(issuerPrincipal.getName());
                StringBuffer details = new StringBuffer();
                details.append(message);
                details.append("\n");
                details.append(Util.CertificateToString(certificate));
                // The message is the headline followed by the certificate's text form on the next
                // line; the other failures below use the same layout.
                throw new UnknownCertificateIssuerException(details.toString());
            } else {
                // The issuer's key must verify this certificate's signature; failures arrive from
                // checkSignature as SignatureException or CertificateException types.
                this.checkSignature(certificate, issuer.getPublicKey());
                StringBuffer message;
                if(this.hasUnsupportedCriticalExtensions(certificate)) {
                    message = new StringBuffer();
                    message.append("This certificate contains unsupported critical extension(s): ");
                    Set extensions = this.unsupportedCriticalExtensions(certificate);
                    int count = 0;

                    // Joins the unsupported OIDs with commas; count marks each element after the
                    // first, and the order is that of the HashSet.
                    for(Iterator iterator = extensions.iterator(); iterator.hasNext(); ++count) {
                        if(count > 0) {
                            message.append(",");
                        }

                        message.append((String)iterator.next());
                    }

                    StringBuffer details = new StringBuffer();
                    details.append(message);
                    details.append("\n");
                    details.append(Util.CertificateToString(certificate));
                    throw new UnsupportedCertificateExtensionException(details.toString());
                } else if(certificate.getBasicConstraints() == -1 && !this.isCrlIssuerOnly(certificate)) {
                    message = new StringBuffer();
                    message.append("This certificate is not a CA certificate");
                    StringBuffer details = new StringBuffer();
                    details.append(message);
                    details.append("\n");
                    details.append(Util.CertificateToString(certificate));
                    throw new InvalidCACertificateException(details.toString());
                } else if(!this.isCrlIssuerOnly(certificate) && !this.checkKeyCertSignBit(certificate)) {
                    message = new StringBuffer();
                    message.append("This certificate has critical keyUsage extension with keyCertSign bit is not set");
                    StringBuffer details = new StringBuffer();
                    details.append(message);
                    details.append("\n");
                    details.append(Util.CertificateToString(certificate));
                    throw new InvalidCACertificateException(details.toString());
                }
            }
        } finally {
            this.control.notifyOperationEnd("checkIntermediateCertificate");
        }

    }

    public void checkEndCertificate(X509Certificate certificate) throws CertificateException, SignatureException {
        this.checkEndCertificate(certificate, (Date)null);
    }

    /**
     * Same steps as the intermediate check up to the critical extensions, but with no CA or key
     * usage requirement; key usage is checked separately through checkKeyUsage.
     */
    public void checkEndCertificate(X509Certificate certificate, Date date) throws CertificateException, SignatureException {
        this.checkCertificate(certificate);
        if(date == null) {
            date = this.control.timeChecker.getDate2();
        }

        this.control.notifyOperationStart("checkEndCertificate");

        try {
            certificate.checkValidity(date);
            X500Principal issuerPrincipal = certificate.getIssuerX500Principal();
            // The issuer must be a registered anchor or intermediate; see issuerOfCertificate for
            // the search order.
            X509Certificate issuer = this.issuerOfCertificate(certificate);
            if(issuer == null) {
                StringBuffer message = new StringBuffer();
                message.append("Unknown issuer: ");
                message.append(issuerPrincipal.getName());
                StringBuffer details = new StringBuffer();
                details.append(message);
                details.append("\n");
                details.append(Util.CertificateToString(certificate));
                throw new UnknownCertificateIssuerException(details.toString());
            } else {
                this.checkSignature(certificate, issuer.getPublicKey());
                if(this.hasUnsupportedCriticalExtensions(certificate)) {
                    StringBuffer message = new StringBuffer();
                    message.append("This certificate contains unsupported critical extension(s): ");
                    Set extensions = this.unsupportedCriticalExtensions(certificate);
                    int count = 0;

                    for(Iterator iterator = extensions.iterator(); iterator.hasNext(); ++count) {
                        if(count > 0) {
                            message.append(",");
                        }

                        message.append((String)iterator.next());
                    }

                    StringBuffer details = new StringBuffer();
                    details.append(message);
                    details.append("\n");
                    details.append(Util.CertificateToString(certificate));
                    throw new UnsupportedCertificateExtensionException(details.toString());
                }
            }
        } finally {
            this.control.notifyOperationEnd("checkEndCertificate");
        }

    }

    public void checkTrustAnchor(X509Certificate certificate) throws CertificateException, SignatureException {
        this.checkTrustAnchor(certificate, (Date)null);
    }

    /**
     * Accepts only self-issued certificates whose own key verifies them, so no issuer lookup is
     * needed.
     */
    public void checkTrustAnchor(X509Certificate certificate, Date date) throws CertificateException, SignatureException {
        this.checkCertificate(certificate);
        this.control.notifyOperationStart("checkTrustAnchor");

        try {
            // isSelfSigned needs the subject to equal the issuer and a signature that verifies
            // with the certificate's own key. The date is only checked after this passes, so a
            // certificate that is not self-signed is rejected whatever its dates.
            if(!this.isSelfSigned(certificate)) {
                StringBuffer message = new StringBuffer();
                message.append("Not a trust anchor: ");
                message.append(certificate.getSubjectX500Principal().getName());
                StringBuffer details = new StringBuffer();
                details.append(message);
                details.append("\n");
                details.append(Util.CertificateToString(certificate));
                throw new InvalidTrustAnchorException(details.toString());
            } else {
                // Unlike the other checks, the default date is resolved inside the try, after the
                // start notification.
                if(date == null) {
                    date = this.control.timeChecker.getDate2();
                }

                certificate.checkValidity(date);
                // Verifies again with the certificate's own key, this time letting the signature
                // exception propagate to the caller instead of being turned into false.
                this.checkSignature(certificate, certificate.getPublicKey());
                if(this.hasUnsupportedCriticalExtensions(certificate)) {
                    StringBuffer message = new StringBuffer();
                    message.append("This certificate contains unsupported critical extension(s): ");
                    Set extensions = this.unsupportedCriticalExtensions(certificate);
                    int count = 0;

                    for(Iterator iterator = extensions.iterator(); iterator.hasNext(); ++count) {
                        if(count > 0) {
                            message.append(",");
                        }

                        message.append((String)iterator.next());
                    }

                    StringBuffer details = new StringBuffer();
                    details.append(message);
                    details.append("\n");
                    details.append(Util.CertificateToString(certificate));
                    throw new UnsupportedCertificateExtensionException(details.toString());
                }
            }
        } finally {
            this.control.notifyOperationEnd("checkTrustAnchor");
        }

    }

    /**
     * Maps the operation code to a key usage bit, indexed as in X509Certificate.getKeyUsage: 1
     * nonRepudiation, 2 keyEncipherment, 0 digitalSignature. Any code accepted by CheckOperType
     * that is not sign, verify, encrypt or decrypt falls into the digitalSignature branch. A
     * missing keyUsage extension fails every branch that reads the array.
     */
    public void checkKeyUsage(X509Certificate certificate, int operation) throws BadApiUsageException, CertificateKeyUsageException {
        if(certificate == null) {
            throw new NullPointerException("null Certificate");
        } else {
            this.control.notifyOperationStart("checkKeyUsage");

            try {
                // Validates the operation code before any bit is read; anything it throws
                // propagates after the end notification in the finally block.
                ApiControl.CheckOperType(operation);
                boolean[] keyUsage = certificate.getKeyUsage();
                if(operation == ApiConstants.OPER_SIGN) {
                    // Without a signature policy the sign rule is fixed: a keyUsage extension must
                    // be present with nonRepudiation set.
                    if(this.control.signaturePolicy == null) {
                        if(keyUsage == null || !keyUsage[1]) {
                            throw new CertificateKeyUsageException("nonRepudiation bit must be true for sign operation");
                        }
                    } else {
                        // the policy writes the reason of a failure into this buffer
                        StringBuffer reason = new StringBuffer();
                        try {
                            // Leaves the whole decision to the policy. On failure the new
                            // exception takes the reason the policy wrote as its message and keeps
                            // the policy's exception as its cause.
                            this.control.signaturePolicy.checkKeyUsage(certificate, reason);
                        } catch (CertificateKeyUsageException e) {
                            throw new CertificateKeyUsageException(reason.toString(), e);
                        }
                    }
                } else if(operation == ApiConstants.OPER_VERIFY) {
                    if(this.control.signaturePolicy == null) {
                        if(keyUsage == null || !keyUsage[1]) {
                            throw new CertificateKeyUsageException("nonRepudiation bit must be true for verify operation");
                        }
                    } else {
                        StringBuffer reason = new StringBuffer();
                        try {
                            this.control.signaturePolicy.checkKeyUsage(certificate, reason);
                        } catch (CertificateKeyUsageException e) {
                            throw new CertificateKeyUsageException(reason.toString(), e);
                        }
                    }
                } else if(operation == ApiConstants.OPER_ENCRYPT) {
                    if(keyUsage == null || !keyUsage[2]) {
                        throw new CertificateKeyUsageException("keyEncipherment bit must be true for encrypt operation");
                    }
                } else if(operation == ApiConstants.OPER_DECRYPT) {
                    if(keyUsage == null || !keyUsage[2]) {
                        throw new CertificateKeyUsageException("keyEncipherment bit must be true for decrypt operation");
                    }
                } else if(keyUsage == null || !keyUsage[0]) {
                    throw new CertificateKeyUsageException("digitalSignature bit must be true for authentication");
                }
            } finally {
                this.control.notifyOperationEnd("checkKeyUsage");
            }

        }
    }

    /**
     * Stricter than checkKeyUsage: it passes only for sign or verify when nonRepudiation is the
     * sole set bit among indexes 0 to 8, and the signature policy is not consulted. Example: bits
     * 0 and 1 set with OPER_SIGN pass the first test but fail the second, so the reason becomes
     * the only-nonRepudiation message.
     */
    public void checkOnlyNonRepudiationBitIsSet(X509Certificate certificate, int operation) throws BadApiUsageException, CertificateKeyUsageException {
        if(certificate == null) {
            throw new NullPointerException("null Certificate");
        } else {
            this.control.notifyOperationStart("checkOnlyNonRepudiationBitIsSet");
            boolean valid = false;
            String reason = new String();
            // Read before the try. reason keeps the last message assigned in the branches below
            // and starts empty.
            boolean[] keyUsage = certificate.getKeyUsage();

            try {
                ApiControl.CheckOperType(operation);
                if(keyUsage == null) {
                    reason = "Certificate has no keyUsage extension";
                } else {
                    if(operation == ApiConstants.OPER_SIGN) {
                        if(!keyUsage[1]) {
                            reason = "nonRepudiation bit must be true for sign operation";
                        }
                    } else if(operation == ApiConstants.OPER_VERIFY) {
                        if(!keyUsage[1]) {
                            reason = "nonRepudiation bit must be true for verify operation";
                        }
                    } else {
                        // Any operation other than sign or verify is rejected here, and valid
                        // stays false because the block below only runs for those two.
                        reason = (new StringBuffer()).append("Meaningless operation: ").append(operation).toString();
                    }

                    if(operation == ApiConstants.OPER_SIGN || operation == ApiConstants.OPER_VERIFY) {
                        // Requires bit 1 true and the other eight false, so an encipherOnly or
                        // decipherOnly bit set alongside nonRepudiation also fails.
                        if(!keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4] && !keyUsage[5] && !keyUsage[6] && !keyUsage[7] && !keyUsage[8]) {
                            valid = true;
                        } else {
                            reason = "Only nonRepudiation bit should be true for sign or verify operation";
                        }
                    }
                }
            } finally {
                this.control.notifyOperationEnd("checkOnlyNonRepudiationBitIsSet");
            }

            // The failure is thrown after the end notification and carries the reason and the
            // certificate's text form. An exception from CheckOperType leaves earlier, through the
            // finally, without this message.
            if(!valid) {
                StringBuffer message = new StringBuffer();
                message.append(reason);
                message.append(", certificate:");
                message.append("\n");
                message.append(Util.CertificateToString(certificate));
                throw new CertificateKeyUsageException(message.toString());
            }
        }
    }

    /**
     * Operation -1 tells the path builders to skip the key usage check.
     */
    public CertPath buildCertPath(X509Certificate certificate) throws CertPathBuilderException {
        return this.buildCertPath(certificate, (Date) null, -1);
    }

    public CertPath buildCertPath(X509Certificate certificate, int operation) throws CertPathBuilderException {
        return this.buildCertPath(certificate, (Date)null, operation);
    }

    public CertPath buildCertPath(X509Certificate certificate, Date date, int operation) throws CertPathBuilderException {
        // Revocation checking follows the control's bypass flag: it is enabled unless bypass is
        // turned on.
        return this.buildCertPathSimple(certificate, date, operation, !this.control.isBypassRevocationCheckEnabled());
    }

    public PKIXCertPathValidatorResult validateCertPath(CertPath path) throws CertPathValidatorException {
        return this.validateCertPath(path, (Date) null, -1);
    }

    public PKIXCertPathValidatorResult validateCertPath(CertPath path, int operation) throws CertPathValidatorException {
        return this.validateCertPath(path, (Date)null, operation);
    }

    /**
     * Validates a path supplied by the caller. The first certificate is treated as the end
     * certificate and passes checkEndCertificate before the PKIX validator runs.
     */
    public PKIXCertPathValidatorResult validateCertPath(CertPath path, Date date, int operation) throws CertPathValidatorException {
        if(path == null) {
            throw new NullPointerException("null CertPath");
        } else {
            if(date == null) {
                date = this.control.timeChecker.getDate2();
            }

            X509Certificate certificate;
            CertPathValidatorResult result;
            this.control.notifyOperationStart("validateCertPath");

            try {
                try {
                    List certificates = path.getCertificates();
                    // An empty path makes get(0) throw, and the catch below turns that into an
                    // Invalid certificate CertPathValidatorException.
                    certificate = (X509Certificate)certificates.get(0);
                    this.checkEndCertificate(certificate, date);
                } catch (Exception e) {
                    throw new CertPathValidatorException("Invalid certificate", e);
                }

                if(operation != -1) {
                    try {
                        this.checkKeyUsage(certificate, operation);
                    } catch (Exception e) {
                        throw new CertPathValidatorException("Invalid key usage", e);
                    }
                }

                try {
                    // The provider is chosen from the end certificate, and the parameters are
                    // built for that same provider, which decides whether certificates are cloned.
                    CertPathValidator validator = this.createCertPathValidator(certificate);
                    // No extra certificates are passed, so anchors, intermediates and CRLs come
                    // from the control's registries only.
                    PKIXParameters parameters = this.createValidatorParameters(validator, certificate, (Vector)null);
                    parameters.setDate(date);
                    parameters.setRevocationEnabled(!this.control.isBypassRevocationCheckEnabled());
                    result = this.validatePath(validator, path, parameters, certificate);
                } catch (CertPathValidatorException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertPathValidatorException(e);
                }
            } finally {
                this.control.notifyOperationEnd("validateCertPath");
            }

            // The result is cast to the PKIX type; the validator was obtained for the PKIX
            // algorithm.
            return (PKIXCertPathValidatorResult)result;
        }
    }

    public CertPathBuilderAndValidatorResult buildAndValidateCertPath(X509Certificate certificate) throws CertPathBuilderException, CertPathValidatorException {
        return this.buildAndValidateCertPath(certificate, (Date) null, -1);
    }

    public CertPathBuilderAndValidatorResult buildAndValidateCertPath(X509Certificate certificate, int operation) throws CertPathBuilderException, CertPathValidatorException {
        return this.buildAndValidateCertPath(certificate, (Date)null, operation);
    }

    public CertPathBuilderAndValidatorResult buildAndValidateCertPath(X509Certificate certificate, Date date, int operation) throws CertPathBuilderException, CertPathValidatorException {
        // Revocation follows the bypass flag, and no extra certificates are given.
        return this.buildAndValidatePath(certificate, date, operation, !this.control.isBypassRevocationCheckEnabled(), (Vector)null);
    }

    public CertPathBuilderAndValidatorResult buildAndValidateCertPathWithoutRevocationCheck(X509Certificate certificate, Date date, int operation) throws CertPathBuilderException, CertPathValidatorException {
        // Revocation is disabled, but the policy settings are still taken from this object's
        // fields.
        return this.buildAndValidatePathWithPolicies(certificate, date, operation, false, (Vector)null, false);
    }

    /**
     * As above; validationCertificates join the stores offered to the builder and
     * trustedCertificates serve as trust anchors besides the registry's (CertPathWizard calls this).
     */
    public CertPathBuilderAndValidatorResult buildAndValidateCertPathWithoutRevocationCheck(X509Certificate certificate, Date date, int operation, java.util.Collection validationCertificates, java.util.Collection trustedCertificates) throws CertPathBuilderException, CertPathValidatorException {
        // Plain certificates go in as given, and each trusted certificate is wrapped in a
        // TrustAnchor without name constraints. createParameters adds the TrustAnchor elements to
        // the anchor set and also passes the whole vector on as an extra cert store.
        Vector vector = new Vector();
        if(validationCertificates != null) vector.addAll(validationCertificates);
        // Null collections are allowed: the iterator stays null and the loop does not run.
        for(Iterator iterator = trustedCertificates == null ? null : trustedCertificates.iterator(); iterator != null && iterator.hasNext(); ) {
            vector.add(new TrustAnchor((X509Certificate)iterator.next(), (byte[])null));
        }
        return this.buildAndValidatePathWithPolicies(certificate, date, operation, false, vector, false);
    }

    /**
     * Checks the end certificate, then builds and validates with operation code 5. Revocation is
     * enabled regardless of the bypass flag, and every policy setting is reset to its
     * no-constraint value.
     */
    public CertPathBuilderAndValidatorResult buildAndValidateIAACertPath(X509Certificate certificate) throws CertificateException, SignatureException, CertPathBuilderException, CertPathValidatorException {
        this.checkEndCertificate(certificate);
        return this.buildAndValidatePathWithPolicies(certificate, (Date)null, 5, true, (Vector)null, true);
    }

    /**
     * Returns true when the certificate has no keyUsage extension; otherwise the returned value is
     * the keyCertSign bit, index 5 of getKeyUsage. Example: a keyUsage with only digitalSignature
     * set gives false.
     */
    public boolean checkKeyCertSignBit(X509Certificate certificate) {
        this.control.notifyOperationStart("checkKeyCertSignBit");
        boolean result = false;
        boolean[] keyUsage = certificate.getKeyUsage();
        if(keyUsage == null) {
            result = true;
        }

        if(!result) {
            Set criticalExtensions = certificate.getCriticalExtensionOIDs();
            boolean keyUsageCritical = false;
            Iterator iterator = criticalExtensions.iterator();

            while(iterator.hasNext()) {
                String oid = (String)iterator.next();
                if(oid.equals("2.5.29.15")) {
                    keyUsageCritical = true;
                    break;
                }
            }

            if(!keyUsageCritical) {
                result = true;
            }

            if(keyUsage[5]) {
                result = true;
            } else {
                result = false;
            }
        }

        this.control.notifyOperationEnd("checkKeyCertSignBit");
        return result;
    }

    /**
     * Same shape as checkKeyCertSignBit but reads the cRLSign bit, index 6. It gives true without
     * a keyUsage extension and otherwise the value of that bit.
     */
    public boolean checkCRLSignBit(X509Certificate certificate) {
        this.control.notifyOperationStart("checkCRLSignBit");
        boolean result = false;
        boolean[] keyUsage = certificate.getKeyUsage();
        if(keyUsage == null) {
            result = true;
        }

        if(!result) {
            Set criticalExtensions = certificate.getCriticalExtensionOIDs();
            boolean keyUsageCritical = false;
            Iterator iterator = criticalExtensions.iterator();

            while(iterator.hasNext()) {
                String oid = (String)iterator.next();
                if(oid.equals("2.5.29.15")) {
                    keyUsageCritical = true;
                    break;
                }
            }

            if(!keyUsageCritical) {
                result = true;
            }

            if(keyUsage[6]) {
                result = true;
            } else {
                result = false;
            }
        }

        this.control.notifyOperationEnd("checkCRLSignBit");
        return result;
    }

    public X509Certificate issuerOfCertificate(X509Certificate certificate) {
        return this.issuerOfCertificate(certificate, (List)null);
    }

    /**
     * Finds the certificate that signed this one, or returns null. It tries trust anchors with the
     * issuer name, else intermediates with that name. It then tries every trust anchor's key,
     * every intermediate's key and finally the caller's list, keeping a candidate only if its key
     * verifies the signature.
     */
    public X509Certificate issuerOfCertificate(X509Certificate certificate, List list) {
        this.control.notifyOperationStart("issuerOfCertificate");
        X509Certificate issuer = null;
        X500Principal issuerPrincipal = certificate.getIssuerX500Principal();
        X509Certificate[] anchorCandidates = this.control.trustAnchorRegistry.getCertificates(issuerPrincipal);
        int index;
        // A single name match is accepted without verifying the signature. With several matches,
        // the first whose key verifies wins and the verification failures are skipped.
        if(anchorCandidates.length > 0) {
            if(anchorCandidates.length != 1) {
                for(index = 0; index < anchorCandidates.length; ++index) {
                    try {
                        this.checkSignature(certificate, anchorCandidates[index].getPublicKey());
                        issuer = anchorCandidates[index];
                        break;
                    } catch (Exception e) {
                        ;
                    }
                }
            } else {
                issuer = anchorCandidates[0];
            }
        } else {
            // Only reached when no anchor has the issuer name. An empty result makes the loop
            // below run zero times, leaving issuer null.
            X509Certificate[] intermediateCandidates = this.control.intermediateCertRegistry.getCertificates(issuerPrincipal);
            if(intermediateCandidates.length != 1) {
                for(index = 0; index < intermediateCandidates.length; ++index) {
                    try {
                        this.checkSignature(certificate, intermediateCandidates[index].getPublicKey());
                        issuer = intermediateCandidates[index];
                        break;
                    } catch (Exception e) {
                        ;
                    }
                }
            } else {
                issuer = intermediateCandidates[0];
            }
        }

        // Searches by key for issuers whose name differs from the certificate's issuer field, and
        // also runs when several name matches exist but none verifies.
        if(issuer == null) {
            // no match by issuer name: try every known key
            Iterator iterator = this.control.trustAnchorRegistry.getAll().iterator();

            while(iterator.hasNext()) {
                TrustAnchor anchor = (TrustAnchor)iterator.next();
                PublicKey publicKey = anchor.getTrustedCert().getPublicKey();

                try {
                    this.checkSignature(certificate, publicKey);
                    issuer = anchor.getTrustedCert();
                } catch (Exception e) {
                    // A failing key moves on to the next anchor; the break after the try is
                    // reached only when verification succeeded.
                    continue;
                }

                break;
            }

            if(issuer != null) {
                // The early return sends its own end notification so that the start above is
                // matched.
                this.control.notifyOperationEnd("issuerOfCertificate");
                return issuer;
            }

            iterator = this.control.intermediateCertRegistry.getAll().iterator();

            while(iterator.hasNext()) {
                X509Certificate candidate = (X509Certificate)iterator.next();
                PublicKey publicKey = candidate.getPublicKey();

                try {
                    this.checkSignature(certificate, publicKey);
                    issuer = candidate;
                    break;
                } catch (Exception e) {
                    ;
                }
            }
        }

        // The caller's list is consulted last, so a registered certificate with a verifying key is
        // preferred over a listed one.
        if(issuer == null && list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                X509Certificate candidate = (X509Certificate)iterator.next();
                PublicKey publicKey = candidate.getPublicKey();

                try {
                    this.checkSignature(certificate, publicKey);
                    issuer = candidate;
                    break;
                } catch (Exception e) {
                    ;
                }
            }
        }

        this.control.notifyOperationEnd("issuerOfCertificate");
        return issuer;
    }

    /**
     * Returns the certificates of the built chain that are not in list, including the issuer of
     * the chain's last element. Every chain certificate is also appended to list1 when list1 is
     * not null, and a null certificate gives an empty result.
     */
    public List checkMissingCertificates(X509Certificate certificate, Date date, List list, List list1) throws CertPathBuilderException, NullPointerException {
        if(list == null) {
            throw new NullPointerException("null certlist");
        } else {
            this.control.notifyOperationStart("checkMissingCertificates");
            ArrayList missing = new ArrayList();

            try {
                if(certificate != null) {
                    // Built without revocation checking and with operation -1, so only the
                    // end-certificate checks apply; a builder failure propagates as
                    // CertPathBuilderException.
                    CertPath path = this.buildCertPathInternal(certificate, date, -1, false);
                    Vector chain = new Vector();
                    chain.addAll(path.getCertificates());

                    try {
                        // A PKIX builder's path does not contain the trust anchor, so the issuer
                        // of its last certificate is looked up and appended to complete the chain.
                        // Any exception here is ignored and the chain stays as built.
                        int lastIndex = chain.size() - 1;
                        X509Certificate last = (X509Certificate)chain.get(lastIndex);
                        X509Certificate lastIssuer = this.issuerOfCertificate(last);
                        chain.add(lastIssuer);
                    } catch (Exception e) {
                        ;
                    }

                    Iterator iterator = chain.iterator();

                    while(iterator.hasNext()) {
                        X509Certificate chainCertificate = (X509Certificate)iterator.next();
                        // Membership uses List.contains, which compares with equals.
                        if(!list.contains(chainCertificate)) {
                            missing.add(chainCertificate);
                        }

                        if(list1 != null) {
                            list1.add(chainCertificate);
                        }
                    }
                }
            } finally {
                this.control.notifyOperationEnd("checkMissingCertificates");
            }

            return missing;
        }
    }

    public void setExplicitPolicyRequired(boolean explicitPolicyRequired) {
        this.explicitPolicyRequired = explicitPolicyRequired;
    }

    public boolean isExplicitPolicyRequired() {
        return this.explicitPolicyRequired;
    }

    public void setPolicyMappingInhibited(boolean policyMappingInhibited) {
        this.policyMappingInhibited = policyMappingInhibited;
    }

    public boolean isPolicyMappingInhibited() {
        return this.policyMappingInhibited;
    }

    public void setAnyPolicyInhibited(boolean anyPolicyInhibited) {
        this.anyPolicyInhibited = anyPolicyInhibited;
    }

    public boolean isAnyPolicyInhibited() {
        return this.anyPolicyInhibited;
    }

    public void setInitialPolicies(Set initialPolicies) {
        this.initialPolicies = initialPolicies;
    }

    public Set getInitialPolicies() {
        // Never returns null. An unset value becomes a fresh empty set, which PKIXParameters reads
        // as any policy, and changes made to that fresh set are not kept.
        return (this.initialPolicies == null?new HashSet():this.initialPolicies);
    }

    public void setPolicyQualifiersRejected(boolean policyQualifiersRejected) {
        this.policyQualifiersRejected = policyQualifiersRejected;
    }

    public boolean isPolicyQualifiersRejected() {
        return this.policyQualifiersRejected;
    }

    /**
     * Wraps one certificate in a Collection CertStore.
     */
    CertStore createCertStore(X509Certificate certificate) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        HashSet certificates = new HashSet();
        certificates.add(certificate);
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates));
    }

    /**
     * Maps verify failures. SignatureException and CertificateException pass through, and
     * InvalidKeyException becomes SignatureVerificationException. Anything else, such as an
     * unknown algorithm or provider, becomes a SignatureException with the original as cause. The
     * callers that probe candidate keys rely on every failure surfacing as an exception.
     */
    void checkSignature(X509Certificate certificate, PublicKey key) throws SignatureException, CertificateException {
        this.control.notifyOperationStart("checkSignatureOnCertificate");

        try {
            certificate.verify(key);
        } catch (SignatureException e) {
            throw e;
        } catch (InvalidKeyException e) {
            throw new SignatureVerificationException("Invalid signature on the certificate", e);
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            SignatureException wrapped = new SignatureException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        } finally {
            this.control.notifyOperationEnd("checkSignatureOnCertificate");
        }

    }

    /**
     * Both tests are needed, because a matching subject and issuer alone would also accept a
     * certificate issued by another CA with the same name. Any verification failure yields false.
     */
    boolean isSelfSigned(X509Certificate certificate) {
        this.control.notifyOperationStart("isSelfSigned");
        boolean selfSigned = false;
        if(!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            selfSigned = false;
        } else {
            try {
                certificate.verify(certificate.getPublicKey());
                selfSigned = true;
            } catch (Exception e) {
                ;
            }
        }

        this.control.notifyOperationEnd("isSelfSigned");
        return selfSigned;
    }

    /**
     * True only when keyUsage is present and cRLSign, index 6, is the only set bit among indexes 0
     * to 8; a missing keyUsage extension gives false.
     */
    boolean isCrlIssuerOnly(X509Certificate certificate) {
        this.control.notifyOperationStart("onlyForCRLIssuing");
        boolean crlIssuerOnly = false;
        boolean[] keyUsage = certificate.getKeyUsage();
        if(keyUsage != null) {
            // only the cRLSign bit is set
            if(!keyUsage[0] && !keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4] && !keyUsage[5] && keyUsage[6] && !keyUsage[7] && !keyUsage[8]) {
                crlIssuerOnly = true;
            }
        }

        this.control.notifyOperationEnd("onlyForCRLIssuing");
        return crlIssuerOnly;
    }

    /**
     * Precondition for the single-certificate checks, run before their start notification.
     */
    void checkCertificate(X509Certificate certificate) throws NullPointerException, CertificateException {
        if(certificate == null) {
            throw new NullPointerException("null Certificate");
        } else if(certificate.getSubjectX500Principal() == null) {
            throw new CertificateException("null Subject in certificate");
        }
    }

    /**
     * Uses the certificate's own notBefore as the check date, so an expired certificate still
     * passes the date step and the issuer, signature, extension and CA rules decide. Every
     * exception becomes false.
     */
    boolean isValidIntermediate(X509Certificate certificate) {
        boolean valid = false;

        try {
            this.checkIntermediateCertificate(certificate, certificate.getNotBefore());
            valid = true;
        } catch (Exception e) {
            ;
        }

        return valid;
    }

    /**
     * Package-level entry to buildAndValidatePath with the caller's revocation flag and extra
     * certificates.
     */
    CertPathBuilderAndValidatorResult buildAndValidatePathForward(X509Certificate certificate, Date date, int operation, boolean revocationEnabled, Vector vector) throws CertPathBuilderException, CertPathValidatorException {
        return this.buildAndValidatePath(certificate, date, operation, revocationEnabled, vector);
    }

    /**
     * Passes no extra certificates and the caller's revocation flag, whereas the public
     * buildCertPath follows the bypass flag.
     */
    CertPath buildCertPathInternal(X509Certificate certificate, Date date, int operation, boolean revocationEnabled) throws CertPathBuilderException {
        return this.buildCertPathSimple(certificate, date, operation, revocationEnabled);
    }

    /**
     * With a non-null vector the end-certificate and key-usage checks are skipped; see
     * buildCertPathWithStore.
     */
    CertPath buildCertPathWithVector(X509Certificate certificate, Date date, int operation, boolean revocationEnabled, Vector vector) throws CertPathBuilderException {
        return this.buildCertPathWithStore(certificate, date, operation, revocationEnabled, vector);
    }

    /**
     * A PKIX_PROVIDER_NAME property picks the provider by name for every certificate. Without it,
     * certificates carrying a certificate policies extension use the most preferred installed PKIX
     * provider and all others use the Telvilia provider.
     */
    private CertPathBuilder createCertPathBuilder(X509Certificate certificate) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchAlgorithmException, NoSuchProviderException {
        CertPathBuilder builder;
        String providerName = this.control.getA2ApiModel().getProperty("PKIX_PROVIDER_NAME");
        if(!Util.Empty(providerName)) {
            builder = CertPathBuilder.getInstance("PKIX", providerName);
        } else {
            // certificates with policies go to the default provider
            boolean hasPolicies = Util.ContainsCertificatePoliciesExtension(certificate);
            Provider provider = Util.GetTelviliaProvider();
            if(!hasPolicies) {
                builder = CertPathBuilder.getInstance("PKIX", provider);
            } else {
                builder = CertPathBuilder.getInstance("PKIX");
            }
        }

        return builder;
    }

    /**
     * Uses the same provider choice rule as createCertPathBuilder; the provider found here also
     * decides whether createValidatorParameters clones certificates.
     */
    private CertPathValidator createCertPathValidator(X509Certificate certificate) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
        CertPathValidator validator;
        String providerName = this.control.getA2ApiModel().getProperty("PKIX_PROVIDER_NAME");
        if(!Util.Empty(providerName)) {
            validator = CertPathValidator.getInstance("PKIX", providerName);
        } else {
            boolean hasPolicies = Util.ContainsCertificatePoliciesExtension(certificate);
            Provider provider = Util.GetTelviliaProvider();
            if(!hasPolicies) {
                validator = CertPathValidator.getInstance("PKIX", provider);
            } else {
                validator = CertPathValidator.getInstance("PKIX");
            }
        }

        return validator;
    }

    /**
     * Runs the builder and, when debug logging is on, logs the provider and Java version before
     * the build and the elapsed seconds after it. The timing is taken in the finally block, so it
     * is logged even when build throws. Example: 1234 ms prints as 1.234 seconds in a locale that
     * uses a point as the decimal separator.
     */
    private CertPathBuilderResult buildPath(CertPathBuilder builder, PKIXBuilderParameters parameters, X509Certificate certificate) throws CertPathBuilderException, InvalidAlgorithmParameterException {
        long startTime = System.currentTimeMillis();
        StringBuffer prefix = new StringBuffer();
        StringBuffer message = new StringBuffer();
        if(log.isDebugEnabled()) {
            prefix.append("CertPathBuilder: ");
            prefix.append(builder.getProvider().getName());
            prefix.append(" (");
            prefix.append(Util.GetJavaVersion());
            prefix.append(")");
            message.setLength(0);
            message.append(prefix);
            message.append(" build ...");
            log.debug(message.toString());
        }

        CertPathBuilderResult result;
        try {
            result = builder.build(parameters);
        } finally {
            double elapsed = (double)(System.currentTimeMillis() - startTime);
            if(log.isDebugEnabled()) {
                message.setLength(0);
                message.append(prefix);
                message.append(" build took ");
                message.append((new StringBuffer()).append(DecimalFormat.getInstance().format(elapsed / 1000.0D)).append(" seconds").toString());
                message.append("\n\t\t");
                message.append(" for ");
                message.append(Util.CertificateDescription(certificate));
                log.debug(message.toString());
            }

        }

        return result;
    }

    /**
     * Mirror of buildPath for validation, with the same debug prefix layout, timing in finally and
     * number formatting.
     */
    private CertPathValidatorResult validatePath(CertPathValidator validator, CertPath path, PKIXParameters parameters, X509Certificate certificate) throws CertPathValidatorException, InvalidAlgorithmParameterException {
        long startTime = System.currentTimeMillis();
        StringBuffer prefix = new StringBuffer();
        StringBuffer message = new StringBuffer();
        if(log.isDebugEnabled()) {
            prefix.append("CertPathValidator: ");
            prefix.append(validator.getProvider().getName());
            prefix.append(" (");
            prefix.append(Util.GetJavaVersion());
            prefix.append(")");
            message.setLength(0);
            message.append(prefix);
            message.append(" validate ...");
            log.debug(message.toString());
        }

        CertPathValidatorResult result;
        try {
            result = validator.validate(path, parameters);
        } finally {
            double elapsed = (double)(System.currentTimeMillis() - startTime);
            if(log.isDebugEnabled()) {
                message.setLength(0);
                message.append(prefix);
                message.append(" validate took ");
                message.append((new StringBuffer()).append(DecimalFormat.getInstance().format(elapsed / 1000.0D)).append(" seconds").toString());
                message.append("\n\t\t");
                message.append(" for ");
                message.append(Util.CertificateDescription(certificate));
                log.debug(message.toString());
            }

        }

        return result;
    }

    private CertPathBuilderAndValidatorResult buildAndValidatePath(X509Certificate certificate, Date date, int operation, boolean revocationEnabled, Vector vector) throws CertPathBuilderException, CertPathValidatorException {
        return this.buildAndValidatePathWithPolicies(certificate, date, operation, revocationEnabled, vector, false);
    }

    /**
     * Runs the end-certificate and key-usage checks and builds a path from the registries plus any
     * extra certificates. It then validates that built path with the same parameters. The builder
     * and validator outcomes, including the exception on failure, are recorded in a
     * CertPathResult, which is returned only on success.
     */
    private CertPathBuilderAndValidatorResult buildAndValidatePathWithPolicies(X509Certificate certificate, Date date, int operation, boolean revocationEnabled, Vector vector, boolean ignorePolicies) throws CertPathBuilderException, CertPathValidatorException {
        this.control.notifyOperationStart("buildAndValidateCertPath");
        CertPathResult pathResult = new CertPathResult();

        try {
            try {
                // A null date is fine here because checkEndCertificate applies the same default
                // itself.
                this.checkEndCertificate(certificate, date);
            } catch (Exception e) {
                throw new CertPathBuilderException("Invalid certificate", e);
            }

            if(operation != -1) {
                try {
                    this.checkKeyUsage(certificate, operation);
                } catch (Exception e) {
                    throw new CertPathBuilderException("Invalid key usage", e);
                }
            }

            // Resolved here for the parameters, after the start notification has been sent.
            if(date == null) {
                date = this.control.timeChecker.getDate2();
            }

            try {
                CertPathBuilder builder = this.createCertPathBuilder(certificate);
                PKIXBuilderParameters parameters = this.createBuilderParameters(builder, certificate, vector);
                // With ignorePolicies set, the values copied from this object's fields are
                // overwritten with no-constraint settings; null initial policies mean any policy.
                if(ignorePolicies) {
                    parameters.setExplicitPolicyRequired(false);
                    parameters.setPolicyMappingInhibited(false);
                    parameters.setAnyPolicyInhibited(false);
                    parameters.setInitialPolicies((Set)null);
                    parameters.setPolicyQualifiersRejected(false);
                }

                parameters.setDate(date);
                parameters.setRevocationEnabled(revocationEnabled);
                // The builder result is stored before validation, so it is recorded even if
                // validation then fails.
                CertPathBuilderResult builderResult = this.buildPath(builder, parameters, certificate);
                pathResult.setBuilderResult((PKIXCertPathBuilderResult)builderResult);
                CertPath path = builderResult.getCertPath();
                // The validator is created for the same certificate and so follows the same
                // provider rule as the builder. It reuses the builder parameters, which are also
                // PKIXParameters.
                CertPathValidator validator = this.createCertPathValidator(certificate);
                pathResult.setValidatorResult((PKIXCertPathValidatorResult)this.validatePath(validator, path, parameters, certificate));
            } catch (CertPathBuilderException e) {
                pathResult.setBuilderException(e);
                throw e;
            } catch (CertPathValidatorException e) {
                pathResult.setValidatorException(e);
                throw e;
            } catch (Exception e) {
                CertPathValidatorException wrapped = new CertPathValidatorException(e);
                pathResult.setValidatorException(wrapped);
                throw wrapped;
            }
        } finally {
            this.control.notifyOperationEnd("buildAndValidateCertPath");
        }

        return pathResult;
    }

    private CertPath buildCertPathSimple(X509Certificate certificate, Date date, int operation, boolean revocationEnabled) throws CertPathBuilderException {
        return this.buildCertPathWithStore(certificate, date, operation, revocationEnabled, (Vector)null);
    }

    /**
     * Builds a path without validating it and returns only the CertPath from the builder result.
     */
    private CertPath buildCertPathWithStore(X509Certificate certificate, Date date, int operation, boolean revocationEnabled, Vector vector) throws CertPathBuilderException {
        if(date == null) {
            date = this.control.timeChecker.getDate2();
        }

        this.control.notifyOperationStart("buildCertPath");

        PKIXCertPathBuilderResult result;
        try {
            // the end certificate is only checked when no extra certificates are given
            if(vector == null) {
                try {
                    this.checkEndCertificate(certificate, date);
                } catch (Exception e) {
                    throw new CertPathBuilderException("Invalid certificate", e);
                }

                if(operation != -1) {
                    try {
                        this.checkKeyUsage(certificate, operation);
                    } catch (Exception e) {
                        throw new CertPathBuilderException("Invalid key usage", e);
                    }
                }
            }

            try {
                CertPathBuilder builder = this.createCertPathBuilder(certificate);
                PKIXBuilderParameters parameters = this.createBuilderParameters(builder, certificate, vector);
                parameters.setDate(date);
                parameters.setRevocationEnabled(revocationEnabled);
                result = (PKIXCertPathBuilderResult)this.buildPath(builder, parameters, certificate);
            } catch (CertPathBuilderException e) {
                throw e;
            } catch (Exception e) {
                // Failures other than builder failures are wrapped, so callers see a single
                // exception type.
                throw new CertPathBuilderException(e);
            }
        } finally {
            this.control.notifyOperationEnd("buildCertPath");
        }

        // The returned path ends below the trust anchor, which a PKIX builder result keeps
        // separately.
        return result.getCertPath();
    }

    private PKIXBuilderParameters createBuilderParameters(CertPathBuilder builder, X509Certificate certificate, Vector vector) throws CertificateException, CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // Cloning is decided by the provider of the builder that will consume these parameters.
        return this.createParameters(builder.getProvider(), certificate, vector);
    }

    private PKIXBuilderParameters createValidatorParameters(CertPathValidator validator, X509Certificate certificate, Vector vector) throws CertificateException, CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        return this.createParameters(validator.getProvider(), certificate, vector);
    }

    /**
     * Certificates are cloned for the target provider unless it is named "TelviliaCryptoProvider";
     * the same flag governs the anchors and every cert store.
     */
    private PKIXBuilderParameters createParameters(Provider provider, X509Certificate certificate, Vector vector) throws CertificateException, CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // certificates are cloned for any provider other than the Telvilia one
        boolean clone = true;
        // Only the provider name is compared.
        if(provider.getName().equals("TelviliaCryptoProvider")) {
            clone = false;
        }

        Provider targetProvider = provider;
        // The target, the anchors and the contents of every store are prepared with the same clone
        // flag and provider.
        X509Certificate target = Util.CloneCertificate(certificate, clone, targetProvider);
        X509CertSelector selector = new X509CertSelector();
        // The selector requires the built path to end in exactly this certificate.
        selector.setCertificate(target);
        Set anchors = this.control.trustAnchorRegistry.getAnchors();
        Object trustAnchors;
        // When cloning, the anchors are rebuilt without name constraints; otherwise the registry's
        // set is used as returned.
        if(clone) {
            trustAnchors = new HashSet();
            Iterator iterator = anchors.iterator();

            while(iterator.hasNext()) {
                TrustAnchor anchor = (TrustAnchor)iterator.next();
                X509Certificate trustedCert = Util.CloneCertificate(anchor.getTrustedCert(), clone, targetProvider);
                TrustAnchor clonedAnchor = new TrustAnchor(trustedCert, (byte[])null);
                ((Set)trustAnchors).add(clonedAnchor);
            }
        } else {
            trustAnchors = anchors;
        }

        // Only the TrustAnchor elements of the vector become extra anchors; the whole vector also
        // goes into the extra cert store added below.
        for(Iterator iterator = vector == null ? null : vector.iterator(); iterator != null && iterator.hasNext(); ) {
            Object element = iterator.next();
            if(element instanceof TrustAnchor) {
                ((Set)trustAnchors).add(new TrustAnchor(Util.CloneCertificate(((TrustAnchor)element).getTrustedCert(), clone, targetProvider), (byte[])null));
            }
        }

        Set targetSet = new HashSet();
        targetSet.add(target);
        // The target is also put in a store of its own so the builder can fetch it through the
        // selector.
        CertStore targetStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(targetSet));
        CertStore intermediateStore = Util.CreateCertStore(this.control.intermediateCertRegistry.getAll(), clone, targetProvider);
        CertStore crlStore = Util.CreateCertStore(this.control.crlRegistry.getAll(), clone, targetProvider);
        // PKIXBuilderParameters requires a non-empty anchor set, so an empty registry with no
        // extra anchors makes this constructor throw InvalidAlgorithmParameterException.
        PKIXBuilderParameters parameters = new PKIXBuilderParameters((Set)trustAnchors, selector);
        // The policy settings come from this object's fields; callers still have to set the date
        // and the revocation flag.
        parameters.setExplicitPolicyRequired(this.isExplicitPolicyRequired());
        parameters.setPolicyMappingInhibited(this.isPolicyMappingInhibited());
        parameters.setAnyPolicyInhibited(this.isAnyPolicyInhibited());
        parameters.setInitialPolicies(this.getInitialPolicies());
        parameters.setPolicyQualifiersRejected(this.isPolicyQualifiersRejected());
        parameters.addCertStore(intermediateStore);
        parameters.addCertStore(crlStore);
        parameters.addCertStore(targetStore);
        // Extra certificates are offered last, after the registry stores.
        if(vector != null) {
            CertStore extraStore = Util.CreateCertStore(vector, clone, targetProvider);
            parameters.addCertStore(extraStore);
        }

        return parameters;
    }

    /**
     * Returns the critical extension OIDs that are not among the ten this checker accepts. When
     * the certificate has no critical extensions, the original null or empty set is returned
     * rather than a fresh one.
     */
    private Set unsupportedCriticalExtensions(X509Certificate certificate) {
        Set criticalExtensions = certificate.getCriticalExtensionOIDs();
        if(criticalExtensions != null && criticalExtensions.size() != 0) {
            HashSet unsupported = new HashSet();
            Iterator iterator = criticalExtensions.iterator();

            while(iterator.hasNext()) {
                String oid = (String)iterator.next();
                if(!oid.equals("2.5.29.15") && !oid.equals("2.5.29.19") && !oid.equals("2.5.29.30") && !oid.equals("2.5.29.31") && !oid.equals("2.5.29.32") && !oid.equals("2.5.29.33") && !oid.equals("2.5.29.36") && !oid.equals("2.5.29.37") && !oid.equals("2.5.29.54") && !oid.equals("1.3.6.1.5.5.7.1.3")) {
                    unsupported.add(oid);
                }
            }

            return unsupported;
        } else {
            return criticalExtensions;
        }
    }

    /**
     * Handles the null result that unsupportedCriticalExtensions returns for a certificate without
     * extensions.
     */
    private boolean hasUnsupportedCriticalExtensions(X509Certificate certificate) {
        Set unsupported = this.unsupportedCriticalExtensions(certificate);
        boolean result = false;
        if(unsupported != null && unsupported.size() != 0) {
            result = true;
        }

        return result;
    }

    /**
     * True if the certificate is held as a trust anchor or as an intermediate certificate, so a
     * verifier of this API finds it without its being put into the signature.
     */
    boolean containsCertificate(X509Certificate certificate) {
        return this.control.trustAnchorRegistry.contains(certificate)
            || this.control.intermediateCertRegistry.contains(certificate);
    }
}
