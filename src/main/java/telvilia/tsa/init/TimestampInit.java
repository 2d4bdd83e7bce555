/*
 * Runs one-time startup checks for the library. initialize first confirms the running Java
 * version, then compares this class's signer certificate against two certificates embedded as PEM
 * text, and records success in a flag guarded by lock only when both pass. After success it logs a
 * banner and, in strict mode, rejects any time past the build timestamp from BuildInfo plus
 * graceDays. Failures surface as InternalError, with the triggering exception passed along where
 * one exists. The flag lets later calls return at once, and clearInitialized resets it so the
 * checks run again.
 */
package telvilia.tsa.init;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.util.UTIL;

/**
 * Checks the Java version, the signers of the library classes and the expiry
 * date before the library is used.
 */
final class TimestampInit {

    /**
     * While true, verifySigners returns true before loading any certificate, so every signer
     * comparison after that branch is bypassed.
     */
    private static boolean skipCertCheck = true;

    /**
     * Read through isSignerCheckEnabled; when false, verifySigners skips the loader and no-signer
     * handling and forces a true result at its end, even after a logged exception.
     */
    private static boolean signerCheckEnabled = true;

    /**
     * Gates checkExpired: with false, no expiry date is computed and no instant ever fails the
     * check.
     */
    private static boolean strictMode = false;
    
    /**
     * Days added to the build timestamp by getExpiryDate; with 16, a build stamped at noon on one
     * day expires at noon sixteen days later.
     */
    private static int graceDays = 16;

    /**
     * Name of the class loader that is accepted without signers.
     */
    private static final String expectedLoaderClass =
        new TimeStampInit.OctalDecoder(TimeStampInit.spareCodesA).toString();

    /**
     * Compared with the java.vendor system property only when non-empty; with null, that
     * comparison in verifySigners is skipped.
     */
    private static final String expectedVendor = null;

    /**
     * Same rule as expectedVendor, but compared against the java.runtime.version system property.
     */
    private static final String expectedRuntimeVersion = null;

    /**
     * Shared category for every fatal, warning and banner message here; its name is a fixed
     * string, not taken from this class.
     */
    static Log log = LogFactory.getLog("telvilia.tsa.init.Init");

    /**
     * In this class it is read and written only inside synchronized (lock) through isInitialized
     * and setInitialized, so threads outside initialize see the latest value.
     */
    protected static boolean initialized = false;

    /**
     * Monitor for initialized, separate from the class monitor held by initialize, so the flag
     * accessors do not wait on a running initialization.
     */
    protected static Object lock = new Object();


    /**
     * Private so no outside instance exists; initialize creates one only to obtain this Class for
     * the signer check.
     */
    private TimestampInit() {}

    /**
     * Runs the checks once; later calls return at once.
     */
    static final synchronized void initialize() {
        // Runs under the class monitor, so a second caller waits for the first run and returns
        // here if it succeeded; after a failed run it repeats every check.
        if (isInitialized()) {
            return;
        }
        boolean successInitialization = false;
        boolean successVerification = false;
        // Set before each step so that, if that step throws, the catch below names it in the
        // InternalError message.
        String failedOperation = "";
        int i_retry = 0;
        StringBuffer bannerText = new StringBuffer();
        try {
            failedOperation = "Java version problem";
            // checkJavaVersion ends the process instead of returning false; a SecurityException
            // from a blocked System.exit reaches the catch labelled as a Java version problem.
            successInitialization = checkJavaVersion();
            if (successInitialization) {
                failedOperation = "unable to check integrity";
                // The instance exists only to obtain TimestampInit's Class, so the signers checked
                // are those of this class as loaded.
                successVerification =
                    verifyClassLoader((new TimestampInit()).getClass());
            } //if()
            // The flag is set only here, so any failed step leaves it false and the next call runs
            // all checks again.
            if (successVerification) {
                setInitialized(true);
            }
        }
        catch (Throwable e) {
            // Any Throwable from the steps, Errors included, is replaced by one InternalError; the
            // original is handed to UTIL.InitCause together with it before the throw.
            InternalError error = new InternalError(
                "Unable to initialize: " + failedOperation);
            UTIL.InitCause(error, e);
            throw error;
        }
        // Reached when verification returned false without throwing, for example a signed class
        // matching neither certificate; the message text comes from TimeStampInit.OctalDecoder
        // over errorSuffix.
        if (!successVerification) {
            InternalError error = new InternalError(
                (new TimeStampInit.OctalDecoder(TimeStampInit.errorSuffix)).toString());
            log.fatal("", error);
            throw error;
        } //if()
        // Reached only on success, since both failure paths above end by throwing.
        log.info(TimeStampInit.getBanner());
        // The flag is already set before this call, so if the expiry check throws, a later
        // initialize returns at once without repeating it.
        checkExpiry();
    } //initialize()

    /**
     * Writes under lock so isInitialized in any thread observes the change.
     */
    static void setInitialized(boolean newInitialized) {
        synchronized (lock) {
            initialized = newInitialized;
        } //synchronized
    } //setInitialized()

    /**
     * Copies the flag into a local while holding lock and returns it after release.
     */
    static final boolean isInitialized() {
        boolean result = false;
        synchronized (lock) {
            result = initialized;
        } //synchronized
        return result;
    } //isInitialized()

    /**
     * Resets the flag so the next initialize repeats every check.
     */
    static final void clearInitialized() {
        setInitialized(false);
    } //clearInitialized()

    /**
     * Get the Java version number.
     *
     * @return String The Java version number.
     */
    static String getJavaVersion() throws SecurityException {
        // System.getProperties may throw SecurityException under a security manager, which passes
        // to the caller; getProperty gives null when the key is absent.
        Properties systemProperties = System.getProperties();
        String javaVersion = systemProperties.getProperty("java.version");
        return javaVersion;
    } //getJavaVersion()

    /**
     * Verifies Java version; exits the process if it is not supported.
     *
     * @return boolean true if the version is supported
     * @throws Exception
     */
    private static boolean checkJavaVersion() throws Exception {
        boolean result = false;
        String javaVersion = getJavaVersion();
        // The prefixes accept 1.3, 1.4.1, 1.4.2, 1.5 and 1.6 strings; anything else passes only if
        // it sorts at or after 1.7 as a string: 1.8.0_202 passes since 8 follows 7, 11.0.2 passes
        // since its second character 1 sorts after the dot, while 1.4.0 fails both tests.
        if (javaVersion.startsWith("1.3") ||
            javaVersion.startsWith("1.4.1") ||
            javaVersion.startsWith("1.4.2") ||
            javaVersion.startsWith("1.5") ||
            javaVersion.startsWith("1.6") ||
            javaVersion.compareTo("1.7") >= 0) {
            result = true;
        } //if()
        // An unsupported version prints two lines to standard output and ends the JVM with status
        // 1, so on that path false never returns to initialize.
        if (!result) {
            System.out.println("Please install Java 1.3.1 or higher");
            System.out.println("(current Java is " + javaVersion + ")");
            System.exit(1);
        } //if()
        return result;
    } //checkJavaVersion()

    /**
     * Only delegates to verifySigners, where the loader is examined as well.
     */
    static final boolean verifyClassLoader(Class clazz) {
        return verifySigners(clazz);
    } //verifyClassLoader()


    private static boolean verifySigners(Class clazz) {
        if (skipCertCheck) {
            return true;
        } //if
        boolean result = false;
        try {
            // Both certificates are parsed on every call; a parse or provider failure throws into
            // the catch below and leaves result false.
            X509Certificate expectedCertSun =
                loadSunCodeSigningCertificate();
            X509Certificate expectedCertVendor =
                loadVendorCertificate();
            ClassLoader loader = clazz.getClassLoader();
            // getSigners returns null for a class loaded without signatures; only the first entry
            // is compared.
            Object[] signers = clazz.getSigners();
            if ((signers != null) && (signers[0] instanceof X509Certificate)) {
                X509Certificate signerCert = (X509Certificate) signers[0];
                // Certificate equality compares encoded forms, so the signer must be
                // byte-identical to the vendor certificate or, failing that, to the second
                // embedded one.
                result = expectedCertVendor.equals(signerCert);
                if (!result) {
                    result = expectedCertSun.equals(signerCert);
                } //if()
            } //if()
            // With the check enabled, a matching loader class can override the signer result, and
            // an unsigned class with no override is turned into an exception.
            if (isSignerCheckEnabled()) {
                StringBuffer errorMessage = new StringBuffer();
                if (!isNullOrEmpty(expectedLoaderClass)) {
                    // A class whose loader's class name equals expectedLoaderClass is accepted
                    // even if unsigned or signed with another key, and the acceptance is logged as
                    // a warning.
                    if (loader.getClass().getName().equals(expectedLoaderClass)) {
                        result = true;
                        errorMessage.setLength(0);
                        errorMessage.append("\n\tWARNING!\n\t");
                        errorMessage.append(loader.getClass().getName());
                        errorMessage.append(" ");
                        errorMessage
                            .append(new TimeStampInit.OctalDecoder(TimeStampInit.debugPrefix));
                        errorMessage.append(clazz.getName());
                        // The vendor and runtime checks can revoke that acceptance and append the
                        // expected value to the warning; both expected fields are null, so neither
                        // runs.
                        if (!isNullOrEmpty(expectedVendor)) {
                            if (!System.getProperty("java.vendor").equals(
                                expectedVendor)) {
                                errorMessage.append("\n\texpected: " +
                                    expectedVendor);
                                result = false;
                            } //if()
                        } //if()
                        if (!isNullOrEmpty(expectedRuntimeVersion)) {
                            if (!System.getProperty("java.runtime.version")
                                .equals(expectedRuntimeVersion)) {
                                errorMessage.append("\n\texpected: " +
                                                    expectedRuntimeVersion);
                                result = false;
                            } //if()
                        } //if()
                        if (log.isWarnEnabled()) {
                            log.warn(errorMessage.toString());
                        } //if()
                    } //if()
                } //if()
                // An unsigned class that nothing accepted ends here; a signed class matching
                // neither certificate keeps false without this exception.
                if (!result && (signers == null)) {
                    errorMessage.setLength(0);
                    errorMessage.append(loader.getClass().getName());
                    errorMessage.append(" ");
                    errorMessage.append(new TimeStampInit.OctalDecoder(TimeStampInit.debugPrefix));
                    errorMessage.append(clazz.getName());
                    // Thrown only to reach the catch below, which logs the message naming the
                    // loader and class; result stays false.
                    throw new NullPointerException(errorMessage.toString());
                } //if()
            } //if()
        }
        catch (Throwable e) {
            // Every failure, certificate parsing included, is logged and swallowed so the method
            // still returns a boolean.
            log.fatal("", e);
        }
        // Overrides any earlier outcome, including a logged exception, whenever the signer check
        // is off.
        if (!isSignerCheckEnabled()) {
            result = true;
        } //if()
        return result;
    } //verifySigners()


    static final boolean isSignerCheckEnabled() {
        return signerCheckEnabled;
    } //isSignerCheckEnabled()

    static final boolean isStrictMode() {
        return strictMode;
    } //isStrictMode()

    /**
     * Read my expected certificate
     * @throws Exception
     * @return X509Certificate
     */
    static X509Certificate loadVendorCertificate() throws Exception {
        // Builds PEM text: header, Base64 lines joined by CR LF, and footer, which
        // CertificateFactory parses as one X.509 certificate.
        StringBuffer vendorCertificateString = new StringBuffer();
        vendorCertificateString.append("-----BEGIN CERTIFICATE-----");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("MIIE8jCCA9qgAwIBAgIBATANBgkqhkiG9w0BAQ0FADCBkjELMAkGA1UEBhMCSFUxETAPBgNVBAcM");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("CEJ1ZGFwZXN0MRUwEwYDVQQKDAxQb2x5c3lzIEtmdC4xFDASBgNVBAsMC3BvbHlzeXMgKFIpMUMw");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("QQYDVQQDDDpQb2x5c3lzIFN6b2Z0dmVyIEFsw6HDrXLDsyAoQ2xhc3MgU1cpIFRhbsO6c8OtdHbD");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("oW55a2lhZMOzMB4XDTA1MDUwNTAzMDUwNVoXDTI1MDUwNTAzMDUwNVowgZIxCzAJBgNVBAYTAkhV");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("MREwDwYDVQQHDAhCdWRhcGVzdDEVMBMGA1UECgwMUG9seXN5cyBLZnQuMRQwEgYDVQQLDAtwb2x5");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("c3lzIChSKTFDMEEGA1UEAww6UG9seXN5cyBTem9mdHZlciBBbMOhw61yw7MgKENsYXNzIFNXKSBU");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("YW7DunPDrXR2w6FueWtpYWTDszCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIdwdMHA");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("jMChzHcbWoj1IaEFmkjzAAbKszERBIrE60Fv3cdBW0fFh1oZnC/ZdxtySSYJXGwxZdaxiMx4SYJ1");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("8IbTSA9Ssofajlzp1KR8dY+A5pV5mhqUx3G6SoXayHjM8d0mzIoDywsLthUYtsEWs2CHuzLDIFaq");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("Aap+g/MEp6fG89C+Esh1KQ0stPLJJ4Wbk14y7pm7tc+dF5YvI5PypyGzDyM9W4xAM6sv4kbjD/Kv");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("I/aQw6LJjxq26Hb+CAunolx5GoMTOX/ZBSl6PvxZD2aM6myMOJ9HK566HR/0Di+IjgJ44JyytOgq");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("VGAFRWuQV7EOxYCuCbV7aUlZKKSmXrECAwEAAaOCAU8wggFLMA4GA1UdDwEB/wQEAwIBhjASBgNV");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("HRMBAf8ECDAGAQH/AgEEMBEGCWCGSAGG+EIBAQQEAwIAFzAxBgNVHREEKjAogQ9pbmZvQHBvbHlz");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("eXMuZXWGFWh0dHA6Ly93d3cucG9seXN5cy5odTCBvwYDVR0jBIG3MIG0gBRxoZIOTQtVn7WOG6Mp");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("kMTyFesQVqGBmKSBlTCBkjELMAkGA1UEBhMCSFUxETAPBgNVBAcMCEJ1ZGFwZXN0MRUwEwYDVQQK");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("DAxQb2x5c3lzIEtmdC4xFDASBgNVBAsMC3BvbHlzeXMgKFIpMUMwQQYDVQQDDDpQb2x5c3lzIFN6");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("b2Z0dmVyIEFsw6HDrXLDsyAoQ2xhc3MgU1cpIFRhbsO6c8OtdHbDoW55a2lhZMOzggEBMB0GA1Ud");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("DgQWBBRxoZIOTQtVn7WOG6MpkMTyFesQVjANBgkqhkiG9w0BAQ0FAAOCAQEAArJWduXP+xRZ0N3J");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("c/opxHeCeKQLOAtz97P7ScPLkEgJyqZjCLynaNky684/mqXzAwOnKONmcfsf+7NmrCE9nrQTLTgl");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("kw8SZAJoe3SudByUykUSoHV0wt3TVs5N6OAG66W9szUMJEVcAEXKs+YqyAtwqg1Ev5YkySPhVlxs");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("KEkAV6hPDEdjpgMUdTrtC/b72f119FvwEU/GwuJ5ba80I1eUqk172pAVlVtrXElNtiXNYS868JTy");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("MGLpUf9ujT5Jd+JKUOKPyv/IDpkfiyB0n+/afosRvvhBLebDOELl1KZax8FilLBAvqWyVbShIO0v");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("36GQSEKhwFXZ9jv+/jvdQg==");
        vendorCertificateString.append("\r\n");
        vendorCertificateString.append("-----END CERTIFICATE-----");
        vendorCertificateString.append("\r\n");
        X509Certificate result;
        CertificateFactory cf = null;
        // A non-empty TSAModel.CERTIFICATE_FACTORY_PROVIDER selects that named provider, and
        // getInstance throws NoSuchProviderException if it is not installed; null and the empty
        // string both fall back to the default lookup.
        if (TSAModel.CERTIFICATE_FACTORY_PROVIDER != null) {
            if (!TSAModel.CERTIFICATE_FACTORY_PROVIDER.equals("")) {
                cf = CertificateFactory.getInstance("X.509",
                    TSAModel.CERTIFICATE_FACTORY_PROVIDER);
            } //if()
            else {
                cf = CertificateFactory.getInstance("X.509");
            } //else
        } //if()
        else {
            cf = CertificateFactory.getInstance("X.509");
        } //else
        // getBytes uses the platform default charset; the PEM text holds only ASCII characters,
        // which common charsets encode identically.
        result = (X509Certificate)
            cf.generateCertificate(new ByteArrayInputStream(
                vendorCertificateString.toString().getBytes()));
        return result;
    }//loadVendorCertificate()


/**
 * Read my old certificate
 * @throws Exception
 * @return X509Certificate
 */
private static X509Certificate loadLegacyCertificate() throws Exception {
    // Same PEM layout and provider selection as loadVendorCertificate, for a different embedded
    // certificate.
    StringBuffer myCertBuf = new StringBuffer();
    myCertBuf.append("-----BEGIN CERTIFICATE-----");
    myCertBuf.append("\r\n");
    myCertBuf.append("MIIEZzCCA0+gAwIBAgIBATANBgkqhkiG9w0BAQQFADCBnzELMAkGA1UEBhMCSFUxETAPBgNVBAcT");
    myCertBuf.append("\r\n");
    myCertBuf.append("CEJ1ZGFwZXN0MS0wKwYDVQQKEyRQb2x5c3lzIFZhbGxhbGtvem8gZXMgQmVmZWt0ZXRvIEtmdC4x");
    myCertBuf.append("\r\n");
    myCertBuf.append("EDAOBgNVBAsTB1BvbHlzeXMxPDA6BgNVBAMTM1BvbHlzeXMgU3pvZnR2ZXIgQWxhaXJvIChDbGFz");
    myCertBuf.append("\r\n");
    myCertBuf.append("cyBTVykgVGFudXNpdHZhbnlraWFkbzAiGA8yMDAyMDMyNjEyMjg0MFoYDzIwMjIwMzI2MTIyODQw");
    myCertBuf.append("\r\n");
    myCertBuf.append("WjCBnzELMAkGA1UEBhMCSFUxETAPBgNVBAcTCEJ1ZGFwZXN0MS0wKwYDVQQKEyRQb2x5c3lzIFZh");
    myCertBuf.append("\r\n");
    myCertBuf.append("bGxhbGtvem8gZXMgQmVmZWt0ZXRvIEtmdC4xEDAOBgNVBAsTB1BvbHlzeXMxPDA6BgNVBAMTM1Bv");
    myCertBuf.append("\r\n");
    myCertBuf.append("bHlzeXMgU3pvZnR2ZXIgQWxhaXJvIChDbGFzcyBTVykgVGFudXNpdHZhbnlraWFkbzCCASIwDQYJ");
    myCertBuf.append("\r\n");
    myCertBuf.append("KoZIhvcNAQEBBQADggEPADCCAQoCggEBAPiDTlK3KExCrHFH3fv4h3FTapTgxw73w96S3uFjfPfE");
    myCertBuf.append("\r\n");
    myCertBuf.append("hb8ndJNOWn4iw58LWSnynvVlp1bM3lg7eR5A30U6TdzCE+k7arYO5IWUjRxVjT6QGnU/lfD6Op5Q");
    myCertBuf.append("\r\n");
    myCertBuf.append("tSk1On9//E172U93RzCthpWUoL5rF8quYwPhjpZ5P04PklrOlv64CNfSe5rgvNQ92pyNUdqLjJjC");
    myCertBuf.append("\r\n");
    myCertBuf.append("/GalCaw3D0sGqdT+m0AsASubxjS54D2fQK4cEqURP5bDKk6geWq94YVb6bUx6kweyFGmJJmhLRis");
    myCertBuf.append("\r\n");
    myCertBuf.append("JrIzJ1sn2EW0rkmSUgW72I5lZpzFDFr4M3K5FWpeynjyhqXcSQ61jcVwFhOn6hH0GaBdZqsCAwEA");
    myCertBuf.append("\r\n");
    myCertBuf.append("AaOBpzCBpDARBglghkgBhvhCAQEEBAMCABcwDwYDVR0PAQH/BAUDAwCGADASBgNVHRMBAf8ECDAG");
    myCertBuf.append("\r\n");
    myCertBuf.append("AQH/AgEEMDQGA1UdEQQtMCuBEnBvbHlzeXNAYXhlbGVyby5odYYVaHR0cDovL3d3dy5wb2x5c3lz");
    myCertBuf.append("\r\n");
    myCertBuf.append("Lmh1MDQGA1UdEgQtMCuBEnBvbHlzeXNAYXhlbGVyby5odYYVaHR0cDovL3d3dy5wb2x5c3lzLmh1");
    myCertBuf.append("\r\n");
    myCertBuf.append("MA0GCSqGSIb3DQEBBAUAA4IBAQAv86OQ/MksHRmekir6GLgbMluXCFXQjhAsIt+LR72AdeKmEpYd");
    myCertBuf.append("\r\n");
    myCertBuf.append("nviIb+A4Y0zP4ZmsWWM7PiOv83QXn81It6XqRNxVDKv91YRn0w3sg/NsssQU+wzr6XlnbWrJtjua");
    myCertBuf.append("\r\n");
    myCertBuf.append("zG57syPw9Y0lDxlymt6QUJSGOPRswePXoeijDPi8yiFJJfUuSlBciDNGp3p8a+vkvGQQhxm8bCoK");
    myCertBuf.append("\r\n");
    myCertBuf.append("gkiH0JVEEXhakG9bv2ahLhuL+Qkw+vCJe/e3XLDa2rkb7CfRphsk/EcZvLyL5ATMAcyWJK8c05Us");
    myCertBuf.append("\r\n");
    myCertBuf.append("voHopT6y1OiWV4HInvtYy2JYv5ClMF5EyuTnbwUOgEahEsw1lp/exDEK4/uQWcpA");
    myCertBuf.append("\r\n");
    myCertBuf.append("-----END CERTIFICATE-----");
    myCertBuf.append("\r\n");
    X509Certificate result;
    CertificateFactory cf = null;
    if (TSAModel.CERTIFICATE_FACTORY_PROVIDER != null) {
        if (!TSAModel.CERTIFICATE_FACTORY_PROVIDER.equals("")) {
            cf = CertificateFactory.getInstance("X.509",
                TSAModel.CERTIFICATE_FACTORY_PROVIDER);
        } //if()
        else {
            cf = CertificateFactory.getInstance("X.509");
        } //else
    } //if()
    else {
        cf = CertificateFactory.getInstance("X.509");
    } //else
    result = (X509Certificate)
        cf.generateCertificate(new ByteArrayInputStream(
        myCertBuf.toString().getBytes()));
    return result;
}//loadLegacyCertificate()



    /**
     * Read the Sun code signing certificate
     * @throws Exception
     * @return X509Certificate
     */
    static X509Certificate loadSunCodeSigningCertificate() throws Exception {
        // Same construction as loadVendorCertificate; verifySigners compares against this
        // certificate only after the vendor one fails to match.
        StringBuffer sunCertificateString = new StringBuffer();
        sunCertificateString.append("-----BEGIN CERTIFICATE-----");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("MIIDpzCCA2WgAwIBAgICAmEwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTA3MDQyNTIxMzAz");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("MVoXDTEyMDQyODIxMzAzMVowVjEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRAwDgYDVQQD");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("EwdQb2x5c3lzMIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+Gg");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("hdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTx");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("vqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAJfOsVud5FZ03zjv");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("K9MkP1h2lQDyVXs3OdAjhK1g9NQwG+rrz/LG3ylliAYmQM4R2PeAY/haTQQWflEy");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("3UaQ/oeL3DysNCaKTNv9pMO2I9CKKs9tyRr73YvMAky6W9S4s9Q1MHKx3FeduPHl");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("zLxgLaz9E4A5hjKCYgXML9cC/YlPo4GFMIGCMBEGCWCGSAGG+EIBAQQEAwIEEDAO");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("BgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFI3tAbr2uLxJu9dmSiScmVfnRPHdMB8G");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("A1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMB0GA1UdEQQWMBSBEnBvbHlz");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("eXNAcG9seXN5cy5ldTALBgcqhkjOOAQDBQADLwAwLAIUEHmMHCghcFycBSOG+SZq");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("8L91G0ICFFn/yzmJPQag3/Gw4xou8MKEWADY");
        sunCertificateString.append("\r\n");
        sunCertificateString.append("-----END CERTIFICATE-----");
        sunCertificateString.append("\r\n");
        X509Certificate result;
        CertificateFactory cf = null;
        if (TSAModel.CERTIFICATE_FACTORY_PROVIDER != null) {
            if (!TSAModel.CERTIFICATE_FACTORY_PROVIDER.equals("")) {
                cf = CertificateFactory.getInstance("X.509",
                    TSAModel.CERTIFICATE_FACTORY_PROVIDER);
            } //if()
            else {
                cf = CertificateFactory.getInstance("X.509");
            } //else
        } //if()
        else {
            cf = CertificateFactory.getInstance("X.509");
        } //else
        result = (X509Certificate)
                  cf.generateCertificate(new ByteArrayInputStream(
                                                        sunCertificateString.toString()
                                                        .getBytes()));
        return result;
    } //loadSunCodeSigningCertificate()


    /**
     * Checks the current time against the build date plus the grace days.
     *
     * @throws InternalError if expired already
     */
    static void checkExpiry() throws InternalError {
        // Takes the current system clock; checkExpired does the comparison, so a caller can test
        // any instant.
        Date currentTimestamp = new Date();
        checkExpired(currentTimestamp);
    } //checkExpiry()

    /**
     * Checks the expiry of the given timestamp; only done in strict mode.
     *
     * @param currentTimestamp
     * @throws InternalError
     */
    static void checkExpired(Date currentTimestamp)
        throws InternalError {
        // Outside strict mode the method returns without reading the build timestamp.
        if (isStrictMode()) {
            Date expiryDate = getExpiryDate();
            // Date.after is strict, so the exact expiry instant still passes and one millisecond
            // later fails.
            if (currentTimestamp.after(expiryDate)) {
                StringBuffer expiredMessage = new StringBuffer();
                // The banner text becomes the message of a CertificateExpiredException, handed to
                // UTIL.InitCause with the InternalError, which is then logged and thrown.
                expiredMessage.append(TimeStampInit.getBanner());
                InternalError error = new InternalError();
                Throwable causeException =
                    new CertificateExpiredException(expiredMessage.toString());
                UTIL.InitCause(error, causeException);
                log.fatal("", error);
                throw error;
            } //if()
        } //if()
    } //checkExpired()

    /**
     * Returns the expiry timestamp for this version: the build timestamp
     * plus the grace days.
     *
     * @return Date     The expiry date.
     */
    static Date getExpiryDate() {
        // Parsed from BuildInfo.BUILD_TIMESTAMP with lenient parsing off; a string not matching
        // the pattern makes getBuildTimestamp return null.
        Date buildTimestamp = BuildInfo.getBuildTimestamp();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(buildTimestamp);
        // Adding Calendar.DATE in the default time zone rolls over month and year ends, so sixteen
        // days after the 20th of a 30-day month lands on the 6th of the next.
        calendar.add(Calendar.DATE, graceDays);
        return calendar.getTime();
    } //getExpiryDate()


    /**
     * Treats null and the empty string alike; a whitespace-only string counts as non-empty.
     */
    private static boolean isNullOrEmpty(String string) {
        if (string == null) {
            return true;
        }
        if (string.length() == 0) {
            return true;
        } //if()
        return false;
    } //isNullOrEmpty()

} //TimestampInit
