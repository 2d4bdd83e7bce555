/*
 * Declares the abstract control surface of the A2 layer: an ApiControl subclass that also acts as
 * a PropertyChangeListener and a LoginControl, with no behaviour of its own beyond a static
 * initializer. Loading the class runs A2ApiInit.Init(), so the shared static startup state is
 * started, or waited on, before any instance can exist. Every service* method declares
 * LoginException; together they cover login bookkeeping, certificate registries, XML signing and
 * verification, encryption, time stamping and CRL/OCSP settings. Each CRL and OCSP limit has a
 * getter, a checked setter and an UnChecked setter, and is paired with a MIN/DEFAULT/MAX constant
 * triple.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.CRLChecker;
import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.XMLSignatureVerificationSupport;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPAvailabilityInfos;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPChecker;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SignatureBitString_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.TBSRequest_;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLAccessHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//==============================
abstract public class A2ApiControl extends ApiControl implements PropertyChangeListener, LoginControl
{
//------------------------------------------------------------------
static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2ApiControl");

//------------------------------------------------------------------
public final static int CRL_AFTER_THIS_UPDATE_LIMIT_DEFAULT = 2;
/**
 * Each limit below has a MIN, DEFAULT and MAX triple, and every default lies inside its range: for
 * CRL after-this-update, the default 2 falls within 1..5.
 */
public final static int CRL_AFTER_THIS_UPDATE_LIMIT_MIN = 1;
public final static int CRL_AFTER_THIS_UPDATE_LIMIT_MAX = 5;

/**
 * For CRL after-next-update the default 0 equals the minimum, so the smallest allowed value is
 * also the starting value; the range is 0..4.
 */
public final static int CRL_AFTER_NEXT_UPDATE_LIMIT_DEFAULT = 0;
public final static int CRL_AFTER_NEXT_UPDATE_LIMIT_MIN = 0;
public final static int CRL_AFTER_NEXT_UPDATE_LIMIT_MAX = 4;

/**
 * The OCSP produced-at limit defaults to 30 within 1..180. It is the widest range here, equal to
 * the OCSP this-update range.
 */
public final static int OCSP_AFTER_PRODUCED_AT_LIMIT_DEFAULT = 30;
public final static int OCSP_AFTER_PRODUCED_AT_LIMIT_MIN = 1;
public final static int OCSP_AFTER_PRODUCED_AT_LIMIT_MAX = 180;

public final static int OCSP_AFTER_THIS_UPDATE_LIMIT_DEFAULT = 30;
public final static int OCSP_AFTER_THIS_UPDATE_LIMIT_MIN = 1;
public final static int OCSP_AFTER_THIS_UPDATE_LIMIT_MAX = 180;

/**
 * The OCSP next-update range starts at 0 like its CRL counterpart, with the default 20 inside
 * 0..60.
 */
public final static int OCSP_AFTER_NEXT_UPDATE_LIMIT_DEFAULT = 20;
public final static int OCSP_AFTER_NEXT_UPDATE_LIMIT_MIN = 0;
public final static int OCSP_AFTER_NEXT_UPDATE_LIMIT_MAX = 60;

//------------------------------------------------------------------
static
{
	// Runs at class load, before any subclass constructor. Because Init first calls
	// A2ApiInit.IsInitialized, loading this class can block while another thread's startup is
	// still running.
	A2ApiInit.Init();
}

//------------------------------------------------------------------
protected A2ApiControl()
{
// NOP
}

//------------------------------------------------------------------
abstract public void forcedLogin() throws LoginException;
/**
 * The forced login and logout pair both declare LoginException, so callers must handle a failed
 * login or logout explicitly.
 */
abstract public void forcedLogout() throws LoginException;

/**
 * These two are package-private abstract methods. By Java's access rules, a concrete subclass
 * outside this package cannot implement them, so every concrete subclass must live in this
 * package.
 */
abstract Configuration getConfiguration();
abstract LoginContext getLoginContext();

abstract public void setDebug(boolean debugFlag);

/**
 * Declared abstract again even though PropertyChangeListener already requires it, so a concrete
 * subclass must provide the body.
 */
abstract public void propertyChange(PropertyChangeEvent propertyChangeEvent);
/**
 * The notification flag is a setter and getter pair; subclasses decide what it gates.
 */
abstract public void setNotificationEnabled(boolean isEnabled);
abstract public boolean isNotificationEnabled();

/**
 * This getter declares no LoginException, unlike serviceGetSignaturePolicy further down. The
 * non-service getter for the CRL access helper on the next line does declare it.
 */
abstract public SignaturePolicy getSignaturePolicy();
abstract public CRLAccessHelper getCRLAccessHelper() throws LoginException;

abstract public A2ApiModel getA2ApiModel();

//---------------------------------------------------------------------------
abstract public int serviceGetNumberOfSuccessfulLogins() throws LoginException;
/**
 * The service* group starts here. Each service* method declares LoginException, so any of them can
 * fail when login is needed.
 */
abstract public void serviceReset() throws LoginException;

/**
 * The bypass flag for revocation checks is a plain setter and getter pair.
 */
abstract public void serviceSetBypassRevocationCheckEnabled(boolean isEnabled) throws LoginException;
abstract public boolean serviceGetBypassRevocationCheckEnabled() throws LoginException;
/**
 * The time servers are set as an array plus a timeout in milliseconds. The two getters below
 * return the current date and the InetAddress reported as its source.
 */
abstract public void serviceSetTimeServers(String[] timeServerArray, int timeServerTimeoutInMs) throws LoginException;
abstract public Date serviceGetCurrentDate() throws LoginException;
abstract public InetAddress serviceGetSourceOfCurrentDate() throws LoginException;
abstract public void serviceSetForceLogoutAfterActivity(boolean isInForced) throws LoginException;
abstract public boolean serviceGetForceLogoutAfterActivity() throws LoginException;

/**
 * Four separate registries are exposed: trust anchors, intermediate certificates, other end-entity
 * certificates and personal end-entity certificates.
 */
abstract public TrustAnchorRegistry serviceGetTrustAnchorRegistry() throws LoginException;
abstract public IntermediateCertRegistry serviceGetIntermediateCertRegistry() throws LoginException;
abstract public OtherEECertRegistry serviceGetOtherEECertRegistry() throws LoginException;
abstract public PersonalEECertRegistry serviceGetPersonalEECertRegistry() throws LoginException;

abstract public CertificateChecker serviceGetCertificateChecker() throws LoginException;

/**
 * Both subject-certificate getters also declare ApiException, on top of LoginException.
 */
abstract public X509Certificate serviceGetDecryptorSubjectCertificate() throws LoginException, ApiException;
abstract public X509Certificate serviceGetSignerSubjectCertificate() throws LoginException, ApiException;

/**
 * The declared exceptions span certificate parsing, signature checking, and certification path
 * building and validation, so a caller can tell which stage failed.
 */
abstract public void serviceCheckIAACertificate() throws LoginException, CertificateException, SignatureException, CertPathBuilderException, CertPathValidatorException;

abstract public XMLSignatureCreationSupport serviceGetXMLSignatureCreationSupport() throws LoginException;

/**
 * There are three A1 signature creation forms. This one writes into the given File and returns
 * nothing, while the two below return a DOM Document, one of them also taking a certificate
 * verification file.
 */
abstract public void serviceCreateA1Signature(XMLSignatureCreationSupport.Parameters xmlsigCreationParams, File xmlFile) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;
abstract public Document serviceCreateA1SignatureDocument(XMLSignatureCreationSupport.Parameters xmlsigCreationParams) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;
abstract public Document serviceCreateA1SignatureDocument(XMLSignatureCreationSupport.Parameters xmlsigCreationParams, File certificateVerificationFile) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;

/**
 * These context-based variants mirror the A1 ones. Two return a Document, with or without a
 * certificate verification file, and one writes into a File.
 */
abstract public Document serviceCreateSignatureDocument(XMLSignContext xmlSignContext) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;
abstract public Document serviceCreateSignatureDocument(XMLSignContext xmlSignContext, File certificateVerificationFile) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;
abstract public void serviceCreateSignatureFile(XMLSignContext xmlSignContext, File xmlFile) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;

/**
 * Both multi-signature methods take and return an XMLMultipleSignature. The parallel form takes an
 * array of URIs, and the counter form takes the parent Element of the signature.
 */
abstract public XMLMultipleSignature serviceAddParallelSignature(XMLMultipleSignature multipleSignature, String[] parallelURIArray, XMLSignContext xmlSignContext) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;
abstract public XMLMultipleSignature serviceAddCounterSignature(XMLMultipleSignature multipleSignature, Element sigParent, XMLSignContext xmlSignContext) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException;

/**
 * This overload takes a signature algorithm OID string; the overload without arguments appears
 * further down.
 */
abstract public XMLSignatureFactory serviceGetXMLSignatureFactory(String signAlgoOID) throws LoginException;

abstract public XMLSignatureVerificationSupport serviceGetXMLSignatureVerificationSupport() throws LoginException;

/**
 * The A1 verification overloads return a boolean. One takes a certificate verification file, and
 * the other takes a Document plus a signing date given as a String. Both list
 * IllegalArgumentException, which is unchecked, so callers are not forced to catch it.
 */
abstract public boolean serviceVerifyA1Signature(XMLSignatureVerificationSupport.Parameters xmlsigVerParams, File certificateVerificationFile) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, LoginException, ApiException, IllegalArgumentException, CertPathBuilderException, CertPathValidatorException;
abstract public boolean serviceVerifyA1Signature(XMLSignatureVerificationSupport.Parameters xmlsigVerParams, Document signatureDocument, String signingDate) throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, LoginException, ApiException, IllegalArgumentException, CertPathBuilderException, CertPathValidatorException;

/**
 * Unlike A1 verification, these methods return a result object and declare only LoginException.
 * The overloads take either a certificate verification file, or a Document plus an expiring date
 * String.
 */
abstract public XMLSignatureVerificationResult serviceVerifySingleSignature(XMLVerifyContext xmlVerifyContext, File certificateVerificationFile) throws LoginException;
abstract public XMLSignatureVerificationResult serviceVerifySingleSignature(XMLVerifyContext xmlVerifyContext, Document doc, String expiringDate) throws LoginException;
abstract public XMLSignatureVerificationResult serviceVerifyMultipleSignatureElement(XMLVerifyContext xmlVerifyContext, XMLMultipleSignature multipleSignature, Element sigElement) throws LoginException;
/**
 * This method takes a raw List next to the context and the multiple signature, and returns a
 * String rather than a result object.
 */
abstract public String serviceVerifyMultipleSignature(XMLVerifyContext xmlVerifyContext, XMLMultipleSignature multipleSignature, List listOfVerificationResults) throws LoginException;
/**
 * The trust service status list can be verified against a signing certificate or against a bare
 * PublicKey.
 */
abstract public XMLSignatureVerificationResult serviceVerifyTrustServiceStatusList(XMLVerifyContext xmlVerifyContext, A2TrustServiceStatusListObject a2TrustServiceStatusListObject, X509Certificate signingCert) throws LoginException;
abstract public XMLSignatureVerificationResult serviceVerifyTrustServiceStatusList(XMLVerifyContext xmlVerifyContext, A2TrustServiceStatusListObject a2TrustServiceStatusListObject, PublicKey signingPublicKey) throws LoginException;

abstract public XMLSignatureFactory serviceGetXMLSignatureFactory() throws LoginException;

/**
 * Signature policy, CRL access helper and time stamp handler each have a set and get pair here. A
 * separate getter returns the time stamp checker.
 */
abstract public void serviceSetSignaturePolicy(SignaturePolicy signaturePolicy) throws LoginException;
abstract public SignaturePolicy serviceGetSignaturePolicy() throws LoginException;

abstract public void serviceSetCRLAccessHelper(CRLAccessHelper crlAccessHelper) throws LoginException;
abstract public CRLAccessHelper serviceGetCRLAccessHelper() throws LoginException;

abstract public void serviceSetTimeStampHandler(TimeStampHandler timeStampHandler) throws LoginException;
abstract public TimeStampHandler serviceGetTimeStampHandler() throws LoginException;
abstract public TimeStampChecker serviceGetTimeStampChecker() throws LoginException;

/**
 * The checked setter and the UnChecked setter for the same limit both declare
 * IllegalArgumentException. The OCSP_AFTER_PRODUCED_AT_LIMIT_* constants define this limit's range
 * and default.
 */
abstract public void serviceSetOCSPAfterProducedAtLimit(int afterProducedAtLimit) throws LoginException, IllegalArgumentException;
abstract public void serviceSetOCSPAfterProducedAtLimitUnChecked(int afterProducedAtLimit) throws LoginException, IllegalArgumentException;
abstract public int serviceGetOCSPAfterProducedAtLimit() throws LoginException;

/**
 * This limit follows the same getter plus two setters pattern, with the
 * OCSP_AFTER_THIS_UPDATE_LIMIT_* constants as its range.
 */
abstract public void serviceSetOCSPAfterThisUpdateLimit(int afterThisUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public void serviceSetOCSPAfterThisUpdateLimitUnChecked(int afterThisUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public int serviceGetOCSPAfterThisUpdateLimit() throws LoginException;

/**
 * Same pattern again; this limit's range 0..60 is the only OCSP range that allows 0.
 */
abstract public void serviceSetOCSPAfterNextUpdateLimit(int afterNextUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public void serviceSetOCSPAfterNextUpdateLimitUnChecked(int afterNextUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public int serviceGetOCSPAfterNextUpdateLimit() throws LoginException;

/**
 * The OCSP freshness check is enabled through its own flag, separate from the numeric limits
 * above.
 */
abstract public void serviceSetOCSPFreshnessCheckEnabled(boolean isFreshnessCheckEnabled) throws LoginException;
abstract public boolean serviceGetOCSPFreshnessCheckEnabled() throws LoginException;
abstract public void serviceSetOCSPAvailabilityInfos(OCSPAvailabilityInfos ocspAvailabilityInfos) throws LoginException;
abstract public OCSPAvailabilityInfos serviceGetOCSPAvailabilityInfos() throws LoginException;
/**
 * OCSP request signing takes a TBSRequest_ and a raw Vector of certificate attributes, and returns
 * a SignatureBitString_. It declares separate decode, encode and general OCSP exceptions.
 */
abstract public OCSPChecker serviceGetOCSPChecker() throws LoginException;
abstract public SignatureBitString_ serviceSignOcspTBSRequest(TBSRequest_ ocsp_tbsRequest, Vector vOcspCertAttrs) throws LoginException, OCSPDecodeException, OCSPEncodeException, OCSPException;

abstract public AsymmetricCryptoSupport serviceGetAsymmetricCryptoSupport() throws LoginException;
/**
 * The two stream encryption overloads differ only in whether a Certificate array is passed. Both
 * return an int array and list several unchecked exceptions (NullPointerException,
 * ClassCastException) purely as documentation.
 */
abstract public int[] serviceDoEncrypt(InputStream inputStream, long inputLength, OutputStream outputStream, Certificate[] certificateArray, MessageDigest messageDigest, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, LoginException, ApiException, ClassCastException, CertPathBuilderException, CertPathValidatorException;
abstract public int[] serviceDoEncrypt(InputStream inputStream, long inputLength, OutputStream outputStream, MessageDigest messageDigest, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, LoginException, ApiException, ClassCastException, CertPathBuilderException, CertPathValidatorException;
abstract public void serviceDoEncryptFile(File inputFile, File outputFile, Certificate[] certificateArray, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, LoginException, ApiException, ClassCastException, CertPathBuilderException, CertPathValidatorException;
/**
 * Decryption adds two exceptions nested in AsymmetricCryptoSupport, for invalid encrypted content
 * and for a key that does not fit that content.
 */
abstract public void serviceDoDecrypt(InputStream inputStream, long inputLength, OutputStream outputStream, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, AsymmetricCryptoSupport.InvalidEncryptedContentException, AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException, LoginException, ApiException;
abstract public void serviceDoDecryptFile(File inputFile, File outputFile, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, AsymmetricCryptoSupport.InvalidEncryptedContentException, AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException, LoginException, ApiException;
/**
 * Decrypt-and-re-encrypt for another certificate declares the union of the decryption exceptions
 * and the encryption-side path and cast exceptions.
 */
abstract public void serviceDoDecryptAndEncryptFor(Certificate encryptCert, InputStream inputStream, long inputLength, OutputStream outputStream, Callback callback) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IOException, NullPointerException, AsymmetricCryptoSupport.InvalidEncryptedContentException, AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException, LoginException, ApiException, ClassCastException, CertPathBuilderException, CertPathValidatorException;

/**
 * CRL limits follow the OCSP pattern of a checked setter, an UnChecked setter and a getter, with
 * the CRL_AFTER_THIS_UPDATE_LIMIT_* constants as their range.
 */
abstract public void serviceSetCRLAfterThisUpdateLimit(int afterThisUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public void serviceSetCRLAfterThisUpdateLimitUnChecked(int afterThisUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public int serviceGetCRLAfterThisUpdateLimit() throws LoginException;

/**
 * The next-update range 0..4 starts at its own default 0.
 */
abstract public void serviceSetCRLAfterNextUpdateLimit(int afterNextUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public void serviceSetCRLAfterNextUpdateLimitUnChecked(int afterNextUpdateLimit) throws LoginException, IllegalArgumentException;
abstract public int serviceGetCRLAfterNextUpdateLimit() throws LoginException;

/**
 * Beside the CRL freshness flag, the CRL checker and the CRL registry are exposed as separate
 * objects.
 */
abstract public void serviceSetCRLFreshnessCheckEnabled(boolean isFreshnessCheckEnabled) throws LoginException;
abstract public boolean serviceGetCRLFreshnessCheckEnabled() throws LoginException;
abstract public CRLChecker serviceGetCRLChecker() throws LoginException;
abstract public CRLRegistry serviceGetCRLRegistry() throws LoginException;

}
//==============================
