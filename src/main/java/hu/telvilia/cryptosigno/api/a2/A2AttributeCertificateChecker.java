package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.a2.ac.AttributeCertificateChecker;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;

import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An <code>AttributeCertificateChecker</code> implementation.
 * <p>
 * Certificate checks are implemented as driven by the <code>api</code> object.
 * </p>
 *
 */
class A2AttributeCertificateChecker extends AttributeCertificateChecker {

    static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2AttributeCertificateChecker");
    private A2ApiControlImpl api;

    /**
     * Creates checker object.
     *
     * @param api the Api controller.
     */
    A2AttributeCertificateChecker(A2ApiControl api) {
        // The cast fails with ClassCastException for any other A2ApiControl implementation. The
        // checks below use members that are reached only through A2ApiControlImpl.
        this.api = (A2ApiControlImpl) api;
    }

    /**
     * Performs attribute certificate checks with the api's current time.
     *
     * @param ac the attribute certificate to check.
     *
     * @throws java.lang.ClassCastException
     * @throws java.security.cert.CertificateException
     * @throws java.security.SignatureException
     * @throws hu.telvilia.cryptosigno.api.ApiException
     * @throws java.security.cert.CertPathBuilderException
     * @throws java.security.cert.CertPathValidatorException
     *
     */
    public void checkWithCurrentTime(AttributeCertificate_ ac)
        throws ClassCastException,
               CertificateException,
               java.security.SignatureException,
               ApiException,
               CertPathBuilderException,
               CertPathValidatorException {
        // A null time is replaced by the api's current time in checkWithExtraCerts.
        checkAt(ac, null);
    }

    /**
     * Performs attribute certificate checks with the given time.
     * <p>
     * Revocation check with the current time is performed unless the
     * api has bypassing of revocation checks enabled.
     * </p>
     *
     * @param ac the attribute certificate to check.
     * @param time the date and time specifying the moment when the AC is checked.
     *
     * @throws java.lang.ClassCastException
     * @throws java.security.cert.CertificateException
     * @throws java.security.SignatureException
     * @throws hu.telvilia.cryptosigno.api.ApiException
     * @throws java.security.cert.CertPathBuilderException
     * @throws java.security.cert.CertPathValidatorException
     *
     */
    public void checkAt(AttributeCertificate_ ac, Date time)
        throws ClassCastException,
               CertificateException,
               java.security.SignatureException,
               ApiException,
               CertPathBuilderException,
               CertPathValidatorException {

        // When bypassing is enabled, checkCurrentTime is false, so only the check at the given
        // time runs.
        boolean checkCurrentTime = ! api.isBypassRevocationCheckEnabled();
        checkWithPolicy(ac, time, checkCurrentTime);
    }

    /**
     * Performs attribute certificate checks with the given date and time.
     * <p>
     * If time is null, then the api's current time is used.
     * </p>
     *
     * @param ac the attribute certificate to check.
     * @param time the date and time to the AC is checked.
     * @param checkCurrentTime checking should be performed with the current
     *        system time.
     *
     * @throws java.lang.ClassCastException
     * @throws java.security.cert.CertificateException
     * @throws java.security.SignatureException
     * @throws hu.telvilia.cryptosigno.api.ApiException
     * @throws java.security.cert.CertPathBuilderException
     * @throws java.security.cert.CertPathValidatorException
     *
     */
    void checkWithPolicy(AttributeCertificate_ ac, Date time, boolean checkCurrentTime)
        throws ClassCastException,
               CertificateException,
               java.security.SignatureException,
               ApiException,
               CertPathBuilderException,
               CertPathValidatorException {
        checkWithExtraCerts(ac, time, checkCurrentTime, (List)null, (List)null);
    }


    /**
     * Performs attribute certificate checks with the given date and time.
     * <p>
     * If time is null, then the api's current time is used.
     * </p>
     *
     * @param ac the attribute certificate to check.
     * @param time the date and time to the AC is checked.
     * @param checkCurrentTime checking should be performed with the current
     *        system time.
     * @param extraPersonalEECerts extra EE certs for Personal Assignment.
     * @param extraOtherEECerts extra EE certs for Others' Assignment.
     *
     * @throws java.lang.ClassCastException
     * @throws java.security.cert.CertificateException
     * @throws java.security.SignatureException
     * @throws hu.telvilia.cryptosigno.api.ApiException
     * @throws java.security.cert.CertPathBuilderException
     * @throws java.security.cert.CertPathValidatorException
     *
     */
    void checkWithExtraCerts(AttributeCertificate_ ac,
                             Date time,
                             boolean checkCurrentTime,
                             List extraPersonalEECerts,
                             List extraOtherEECerts)
        throws ClassCastException,
               CertificateException,
               java.security.SignatureException,
               ApiException,
               CertPathBuilderException,
               CertPathValidatorException {
        // A null AC is rejected before the start notification, so no start/end pair is emitted for
        // it.
        requireCertificate(ac);

        // The time is resolved once here, so the AC check and both PKC checks use the same moment.
        if(time == null) time = api.timeChecker.getDate2();

        api.notifyOperationStart("checkAttributeCertificate");
        try {

            // The additions below go into the collection returned by getAll, so that collection
            // must accept add.
            Collection personalEECerts = api.personalEECertRegistry.getAll();
            if (api.getA2ApiModel().getSigModel().isLoggedIn()) {
                // When a signer is logged in, the signer's own certificate also counts as a
                // personal EE certificate.
                personalEECerts.add(api.getA2ApiModel().getSigModel().getSubjectCertificate());
            }
            // Null and empty extra lists are both skipped.
            if (extraPersonalEECerts != null && extraPersonalEECerts.size()>0) {
                personalEECerts.addAll(extraPersonalEECerts);
            }

            Collection otherEECerts = api.otherEECertRegistry.getAll();
            if (extraOtherEECerts != null && extraOtherEECerts.size()>0) {
                otherEECerts.addAll(extraOtherEECerts);
            }

            // The holder and issuer PKCs are read through getLastChecked..., so those reads must
            // stay after this call.
            check(ac,
                    time,
                    personalEECerts,
                    otherEECerts);

            X509Certificate acHolderPKC = getLastCheckedACHolderPKC();
            // The holder PKC is checked at the same time and with the same current-time flag as
            // the AC itself.
            api.certificateChecker.buildAndValidatePathForward(
                    acHolderPKC,
                    time,
                    -1,
                    checkCurrentTime,
                    (Vector)null);

            X509Certificate acIssuerPKC = getLastCheckedACIssuerPKC();
            api.certificateChecker.buildAndValidatePathForward(
                    acIssuerPKC,
                    time,
                    -1,
                    checkCurrentTime,
                    (Vector)null);

        } finally {
            // Runs on success and on any thrown exception, so every start notification gets its
            // matching end.
            api.notifyOperationEnd("checkAttributeCertificate");
        }
    }

    /**
     * Checks if the attribute certificate object is not null.
     *
     * @param ac the attribute certificate object.
     * @throws NullPointerException if ac is null
     */
    void requireCertificate(AttributeCertificate_ ac)
        throws java.lang.NullPointerException,
               CertificateException {
        // The declared CertificateException is never thrown here; only a null AC is rejected.
        if(ac == null) throw new NullPointerException("null attribute certificate");

    }

}
