/*
 * Drives the A2 API operations behind JAAS logins. The outer control owns the IAA login, while
 * inner signing and decrypting controls each keep their own LoginContext, keystore probe and
 * logout flag. Most public service methods share one frame: a start notification, a login, often
 * licence-limit and IAA certificate checks, the work itself, and then in finally a logout when the
 * retain flag is off plus an end notification. XML signing builds the signer's path, signs, and
 * verifies the result before returning it or overwriting the file. Registries, checkers and
 * freshness limits are shared fields, the scalar settings are guarded by one lock, and a static
 * set remembers certificates a CertificateVerifier has already accepted.
 */
package hu.telvilia.cryptosigno.api.a2;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModel;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.CRLChecker;
import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.LoginDeniedCertificateExpiredException;
import hu.telvilia.cryptosigno.api.LoginDeniedCertificateNotYetValidException;
import hu.telvilia.cryptosigno.api.LoginDeniedInvalidKeyUsageInCertificateException;
import hu.telvilia.cryptosigno.api.LoginDeniedKeyStoreNotAvailableException;
import hu.telvilia.cryptosigno.api.LoginDeniedNotKeyPairException;
import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.Util;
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
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.der.util.DerUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.util.UTIL_;

/**
 * Extends A2ApiControl and wraps its login bookkeeping (logged-in flag, attempt count,
 * successful-login count) in synchronized overrides that also fire model notifications. The
 * instance is registered as the listener for the model's retain-IAA property in the constructor,
 * so propertyChange below keeps the forced-logout flag in step with the model.
 */
class A2ApiControlImpl
       extends A2ApiControl
{
  /**
   * Also used by the inner controls and CertificateVerifier; setDebug switches its level between
   * INFO and DEBUG together with the other package loggers.
   */
  static Log LOG = LogFactory.getLog(A2ApiControlImpl.class.getName());

  /**
   * Locking object for synchronized sections.
   */
  private Object lock = new Object();
  /**
   * The IAA model; its retain flag, PSE kind, subject certificate and login GUI component steer
   * login, keystore probing and the certificate checks.
   */
  private A2ApiModel model;
  private Configuration loginConfiguration;
  /**
   * Built once by createLoginContext and used by engineLogin, engineLogout and engineGetSubject;
   * its subject holds the IAA private credential that getPrivateKey2 reads.
   */
  private LoginContext loginContext;
  /**
   * Inverse of the model's retain-IAA flag; when true, logoutIfNeeded ends the IAA session at the
   * end of each service call. Kept in step with the model by propertyChange and
   * setForceLogoutAfterActivity.
   */
  private boolean forceLogoutAfterActivity;
  /**
   * Global revocation bypass set through serviceSetBypassRevocationCheckEnabled; it is read under
   * lock and can be overridden per thread by forcedBypass.
   */
  private boolean bypassRevocationCheck;
  /**
   * Per-thread override that holds TRUE only while buildCertPath runs on that thread, making
   * isBypassRevocationCheckEnabled report true there without touching the shared flag that other
   * threads see.
   */
  private final ThreadLocal<Boolean> forcedBypass = new ThreadLocal<Boolean>();
  /**
   * Remote time source; checkModelCertificate checks certificate validity against its date, and
   * the time-server services configure and query it.
   */
  NtpTimeSource timeChecker;
  /**
   * The registries and checkers are created once in the constructor with this control as their
   * owner and are not reassigned in this class; serviceReset clears the registries' contents
   * instead.
   */
  TrustAnchorStore trustAnchorRegistry;
  IntermediateCertStore intermediateCertRegistry;
  A2CRLRegistry crlRegistry;
  A2CertificateRegistry otherEECertRegistry;
  PersonalEECertStore personalEECertRegistry;
  A2CertificateChecker certificateChecker;
  A2CRLChecker crlChecker;
  /**
   * Null until serviceSetTimeStampHandler is called; serviceReset sets it back to null.
   */
  TimeStampHandler timeStampHandler;
  A2TimeStampChecker timeStampChecker;
  /**
   * Null until serviceSetOCSPAvailabilityInfos is called; serviceReset clears it again.
   */
  OCSPAvailabilityInfos ocspAvailabilityInfos;
  A2OCSPChecker ocspChecker;
  /**
   * Null until serviceSetSignaturePolicy; getSignaturePolicy returns it without login.
   */
  SignaturePolicy signaturePolicy;
  /**
   * Optional external CRL helper; while it is null, getCRLAccessHelper falls back to a new
   * DefaultCRLAccessHelper on each call.
   */
  CRLAccessHelper crlAccessHelper;
  /**
   * CRL freshness switch, default true; the accessors read and write it under lock.
   */
  private boolean crlFreshnessCheckEnabled;
  /**
   * Days; the checked setter allows 1 to 5, and the UnChecked service enforces only the lower
   * bound of 1. Default 2, restored by serviceReset.
   */
  private int crlAfterThisUpdateLimit;
  /**
   * Days; checked range 0 to 4, UnChecked only requires at least 0. Default 0.
   */
  private int crlAfterNextUpdateLimit;
  /**
   * OCSP freshness switch, default true; read and written under lock.
   */
  private boolean ocspFreshnessCheckEnabled;
  /**
   * Days; checked range 1 to 180, UnChecked only requires at least 1. Default 30.
   */
  private int ocspAfterProducedAtLimit;
  /**
   * Days; checked range 1 to 180, UnChecked only requires at least 1. Default 30.
   */
  private int ocspAfterThisUpdateLimit;
  /**
   * Days; checked range 0 to 60, UnChecked only requires at least 0. Default 20.
   */
  private int ocspAfterNextUpdateLimit;
  /**
   * Null until createSigningControl runs; the signing services, the signer accessors and dispatch
   * code 6 dereference it, so that call must come first.
   */
  private SigningControl signingControl;
  /**
   * Null until createDecryptingControl runs; the decryption services and the decryptor accessors
   * dereference it.
   */
  private DecryptingControl decryptingControl;
  /**
   * Checks the IAA model's certificate on each counted login and vets the certificates passed to
   * checkCertificateUsage.
   */
  private CertificateVerifier certificateVerifier;

  /**
   * The defaults set here must match the ones serviceReset restores. The login context is created
   * before any component that receives this control, so a failure there throws LoginException
   * before anything else is built.
   */
  A2ApiControlImpl(A2ApiModel model)
          throws LoginException
  {
    debug = false;
    this.model = model;
    // Retaining the IAA session means no forced logout, hence the negation.
    forceLogoutAfterActivity = !model.isRetainIAA();
    bypassRevocationCheck = false;
    crlFreshnessCheckEnabled = true;
    crlAfterThisUpdateLimit = 2;
    crlAfterNextUpdateLimit = 0;
    ocspFreshnessCheckEnabled = true;
    ocspAfterProducedAtLimit = 30;
    ocspAfterThisUpdateLimit = 30;
    ocspAfterNextUpdateLimit = 20;
    createLoginContext();
    timeChecker = new NtpTimeSource(this);
    trustAnchorRegistry = new TrustAnchorStore(this);
    intermediateCertRegistry = new IntermediateCertStore(this);
    crlRegistry = new A2CRLRegistry(this);
    otherEECertRegistry = new A2CertificateRegistry(this);
    personalEECertRegistry = new PersonalEECertStore(this);
    certificateChecker = new A2CertificateChecker(this);
    crlChecker = new A2CRLChecker(this);
    timeStampHandler = null;
    timeStampChecker = new A2TimeStampChecker(this);
    ocspAvailabilityInfos = null;
    ocspChecker = new A2OCSPChecker(this);
    signaturePolicy = null;
    crlAccessHelper = null;
    // From now on a change of USER_MANDATE_RETAIN_IAA on the model reaches propertyChange and
    // flips the forced-logout flag.
    this.model.addPropertyChangeListener("USER_MANDATE_RETAIN_IAA", this);
    certificateVerifier = new CertificateVerifier(this, this);
  }

  /**
   * Pairs a fallback configuration built from the model with a LoginContext whose subject starts
   * empty and whose callback handler is the model's login GUI component.
   */
  private void createLoginContext()
          throws LoginException
  {
    loginConfiguration = FallbackLoginConfiguration.create(model, Integer.MIN_VALUE);
    // On the Java 5 path the four-argument constructor, found by reflection, ties the
    // configuration to this context alone; the other path installs it as the JVM-wide JAAS
    // configuration, so any context created later without an explicit configuration reads this
    // one.
    if (Util.IsJava5())
    {
      try
      {
        ClassLoader loader = getClass().getClassLoader();
        Class clazz = loader.loadClass("javax.security.auth.login.LoginContext");
        Constructor constructor =
          clazz.getConstructor(new Class[]
            {
              loader.loadClass("java.lang.String"),
              loader.loadClass("javax.security.auth.Subject"),
              loader.loadClass("javax.security.auth.callback.CallbackHandler"),
              loader.loadClass("javax.security.auth.login.Configuration")
            });
        loginContext = (LoginContext) constructor.newInstance(new Object[]
          {
            model.getAppName(),
            new Subject(),
            model.getLoginGUIComponent(),
            loginConfiguration
          });
      }
      catch (LoginException x)
      {
        throw x;
      }
      catch (Throwable x)
      {
        // Reflection errors and any other Throwable become a LoginException with the original as
        // cause, so this method only throws LoginException.
        LoginException lx = new LoginException(x.getMessage());
        lx.initCause(x);
        throw lx;
      }
    }
    else
    {
      Configuration.setConfiguration(loginConfiguration);
      loginContext = new LoginContext(model.getAppName(),
                                      new Subject(),
                                      model.getLoginGUIComponent());
    }
  }

  /**
   * Creates the control that logs in the signing subject. It registers itself in the signing model
   * and must exist before any signing service runs.
   */
  void createSigningControl(A2ApiModelSig sigModel)
          throws ApiException
  {
    signingControl = new SigningControl(sigModel);
  }

  /**
   * Creates the control that logs in the decrypting subject; decryption and the decryptor
   * accessors need it to exist.
   */
  void createDecryptingControl(A2ApiModelDec decModel)
          throws ApiException
  {
    decryptingControl = new DecryptingControl(decModel);
  }

  /**
   * Looks up an inner control by exact name; unknown names, and controls not created yet, give
   * null.
   */
  Object getControl(String name)
  {
    if ("DecryptingControl".equals(name))
      return decryptingControl;
    if ("SigningControl".equals(name))
      return signingControl;
    return null;
  }

  // -------------------------------------------------------------------

  /**
   * Update keystore object.
   */
  private Object keyStoreObject = null;
  /**
   * Probes whether the key store behind a model is still reachable and returns the object the
   * caller keeps for its next probe. For PKCS#11 it creates a Signature from the subject
   * certificate's public key and the model's provider when the caller has none yet, then asks one
   * particular provider class whether its token is present. For PKCS#12 it opens and closes the
   * configured URL. Other PSE kinds return the passed object unchanged. Every caller turns a
   * thrown exception into a logout plus LoginDeniedKeyStoreNotAvailableException.
   */
  private Object updateKeyStoreObject(A2ApiModel model,
                                      Object keyStoreToUpdate,
                                      PrivateKey pk)
          throws Exception
  {
    Object keyStore = keyStoreToUpdate;
    if (model.isPsePkcs11())
    {
      //
      // Check PKCS11 keystore
      synchronized (lock)
      {
        // The lock makes the null check and the creation one step; because the caller stores the
        // returned object, later probes skip this creation.
        if (keyStore == null)
        {
          // Create signature for KeyStore check
          keyStore = CertUtil.createSignature(
                  model.getSubjectCertificate().getPublicKey(),
                  model.getPkcs11Provider());
        }
      }

      // Token presence is only queried when the provider is exactly the class named here; any
      // other provider goes through the empty branch without a presence check.
      if (!model.getPkcs11Provider().getClass().getName().equals("telvilia.bale.pkcs11.crypto.Pkcs11Provider"))
        ;
      else
      {
        // the token presence is queried by reflection
        Provider p = model.getPkcs11Provider();
        Class clazzPkcs11Provider = getClass().getClassLoader().loadClass("telvilia.bale.pkcs11.crypto.Pkcs11Provider");
        Method m = clazzPkcs11Provider.getMethod("isTokenPresent",
                                                 new Class[]{ });
        // isTokenPresent takes no arguments and returns a Boolean; a false answer becomes
        // InvalidKeyException, which the callers report as an unavailable key store.
        boolean tp = ((Boolean) m.invoke(p, new Object[]{ })).booleanValue();
        if (!tp)
          throw new InvalidKeyException("checkKeyStoreIsAvailable report: - PKCS#11 token is not available");
      }
    }
    else if (model.isPsePkcs12())
    {
      //
      // Check PKCS12 file
      String urlPKCS12KeyStore = model.getProperty("PKCS12_KEYSTORE_URL");
      new URL(urlPKCS12KeyStore).openStream().close(); // throws an exception if url is not available
    }
    return keyStore;
  }

  // -------------------------------------------------------------------

  private X500PrivateCredential getDecryptorPrivateCredential()
          throws LoginException, ApiException
  {
    
    // Logs the decrypting control in first, then takes the first private credential of its
    // subject, which must be an X500PrivateCredential. An empty credential set throws
    // NoSuchElementException and any other type throws ClassCastException. The start and end
    // notifications bracket the login as well.
    X500PrivateCredential spc = null;
    
    getA2ApiModel().getDecModel();
    String perfName = null;
    notifyOperationStart("getDecryptorSubjectPrivateCredential");
    try
    {
      // decryptingControl is only assigned by createDecryptingControl, so calling this before it
      // fails with NullPointerException.
      decryptingControl.ensureLoggedIn();
    
      Subject decSubj = decryptingControl.getSubject();
      Iterator spci = decSubj.getPrivateCredentials().iterator();
      spc = (X500PrivateCredential) spci.next();
    }
    finally
    {
      notifyOperationEnd("getDecryptorSubjectPrivateCredential");
    }
    
    return spc;
  }

  /**
   * Logs the decrypting control in as a side effect, like every accessor built on the decrypting
   * subject.
   */
  private PrivateKey getDecryptorPrivateKey()
          throws LoginException, ApiException
  {
    return getDecryptorPrivateCredential().getPrivateKey();
  }

  private X509Certificate getDecryptorCertificate()
          throws LoginException, ApiException
  {
    // Same lookup as getDecryptorPrivateCredential, but returns the certificate stored in that
    // same credential, so it belongs to the key the decrypting subject holds.
    X509Certificate x509cert = null;
    
    getA2ApiModel().getDecModel();
    String perfName = null;
    notifyOperationStart("getDecryptorSubjectCertificate");
    try
    {
      decryptingControl.ensureLoggedIn();
    
      Subject decSubj = decryptingControl.getSubject();
      Iterator spci = decSubj.getPrivateCredentials().iterator();
      X500PrivateCredential spc = (X500PrivateCredential) spci.next();
      x509cert = spc.getCertificate();
    }
    finally
    {
      notifyOperationEnd("getDecryptorSubjectCertificate");
    }

    return x509cert;
  }

  private X500PrivateCredential getSignerPrivateCredential()
          throws LoginException, ApiException
  {
    
    // Signing twin of getDecryptorPrivateCredential: the signing control is logged in first and
    // the first private credential of its subject is returned. Dispatch code 4 hands this
    // credential to the caller.
    X500PrivateCredential spc = null;
    getA2ApiModel().getSigModel();
    String perfName = null;
    notifyOperationStart("getSignerSubjectPrivateCredential");
    try
    {
      signingControl.ensureLoggedIn();
    
      Subject decSubj = signingControl.getSubject();
      Iterator spci = decSubj.getPrivateCredentials().iterator();
      spc = (X500PrivateCredential) spci.next();
    }
    finally
    {
      notifyOperationEnd("getSignerSubjectPrivateCredential");
    }
    
    return spc;
  }

  private PrivateKey getSignerPrivateKey()
          throws LoginException, ApiException
  {
    // Logs the signing control in as a side effect.
    return getSignerPrivateCredential().getPrivateKey();
  }

  private X509Certificate getSignerCertificate()
          throws LoginException, ApiException
  {
    // Returns the certificate from the same first credential of the signing subject, after the
    // signing login.
    X509Certificate x509cert = null;
    
    getA2ApiModel().getSigModel();
    String perfName = null;
    notifyOperationStart("getSignerSubjectCertificate");
    try
    {
      signingControl.ensureLoggedIn();
    
      Subject decSubj = signingControl.getSubject();
      Iterator spci = decSubj.getPrivateCredentials().iterator();
      X500PrivateCredential spc = (X500PrivateCredential) spci.next();
      x509cert = spc.getCertificate();
    }
    finally
    {
      notifyOperationEnd("getSignerSubjectCertificate");
    }

    return x509cert;
  }

  /**
   * Reads the key from the IAA subject without logging in, so it only works while the IAA session
   * holds a credential. login calls it after a successful login, and checkModelCertificate uses it
   * for the key-pair test.
   */
  private PrivateKey getPrivateKey2()
  {
    X500PrivateCredential spc = null;
    Iterator spci = getSubject().getPrivateCredentials().iterator();
    spc = (X500PrivateCredential) spci.next();
    return spc.getPrivateKey();
  }

  /**
   * Builds and validates the path for the given certificate and usage with this thread's
   * revocation bypass forced on, and returns the builder result together with its trust anchor.
   * The signing services use it to get the chain they embed, and then validate again through
   * certificateChecker with the thread flag restored, unless the global bypass is on.
   */
  private CertPathBuilderAndValidatorResult
        buildCertPath (X509Certificate certificate,
                       int oper)
          throws NullPointerException, ClassCastException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("checkCertificateFor");
    // This thread's forced flag is saved so the finally block restores it even when validation
    // throws. While the path is built the flag reads true only for this thread, through
    // isBypassRevocationCheckEnabled.
    Boolean savedForcedBypass = forcedBypass.get();
    try
    {
      forcedBypass.set(Boolean.TRUE);
      return certificateChecker.buildAndValidateCertPath(certificate, oper);
    }
    finally
    {
      forcedBypass.set(savedForcedBypass);
      notifyOperationEnd("checkCertificateFor");
    }
  }

  /**
   * Validates each certificate in order with the thread's normal bypass setting and stops at the
   * first failure. A null array, or a null element named by its index, throws
   * NullPointerException; a non-X.509 entry throws ClassCastException. An empty array passes
   * without any check.
   */
  private void checkCertificates (java.security.cert.Certificate[] certificates,
                                  int oper)
          throws NullPointerException, ClassCastException,
                 CertPathBuilderException, CertPathValidatorException
  {
    if (certificates == null)
      throw new NullPointerException("null certificates");
    notifyOperationStart("checkCertificatesFor");
    try
    {
      for (int i = 0; i < certificates.length; i++)
      {
        if (certificates[i] == null)
          throw new NullPointerException("Null certificate at index " + i);
        X509Certificate x509cert = (X509Certificate)certificates[i];
        certificateChecker.buildAndValidateCertPath(x509cert, oper);
      }
    }
    finally
    {
      notifyOperationEnd("checkCertificatesFor");
    }
  }

  /**
   * Validates the IAA login certificate with one retry. If the first validation throws
   * CertPathValidatorException, a path is built with usage 5 and the bypass forced, the latest CRL
   * is fetched for each certificate of that path plus the trust anchor, and validation runs once
   * more. Other failures of the first attempt are not retried. Every exception from either attempt
   * leaves as LoginDeniedNotProperCertificateException with the original as cause.
   */
  private void checkIAACertificate()
          throws LoginDeniedNotProperCertificateException
  {
    try
    {
      X509Certificate x509cert = ((A2ApiModel)getA2ApiModel()).getSubjectCertificate();
      
      boolean ok = false;
      
      Exception ex = null;
      try
      {
        certificateChecker.buildAndValidateIAACertPath(x509cert);
        ok = true;
      }
      catch (java.security.cert.CertPathValidatorException x)
      {
        ex = x;
      }
  
      if (!ok)
      {
        // 1/ build and validate a certificate path for the IAA end entity certificate
        CertPathBuilderAndValidatorResult res = null;
        res = buildCertPath (x509cert, 5);

        // 2/ collect the list of all certificates (trusted and inner including IAA)
        List aux = res.getBuilderResult().getCertPath().getCertificates();
        // The anchor certificate is appended after the path certificates, so a path of two
        // certificates gives an array of three and three CRL fetches.
        Vector certs = new Vector();
        Iterator itAux = aux.iterator();
        while (itAux.hasNext()) certs.addElement(itAux.next());
        certs.addElement(res.getTrustAnchor().getTrustedCert());
        X509Certificate[] xcs = new X509Certificate[certs.size()];
        for (int i = 0; i < xcs.length; i++)
          xcs[i] = (X509Certificate) certs.elementAt(i);
  
        // 3/ fetch the latest CRL for each certificate of the path
        CRLAccessHelper crlAccessHelper = getCRLAccessHelper();
        // Only the fetch is wanted here; the returned values are not kept. getCRLAccessHelper
        // itself runs through the service getter and so logs in again.
        for (int i = 0; i < xcs.length; i++)
          crlAccessHelper.latestCRL(xcs[i]);
        
        certificateChecker.buildAndValidateIAACertPath(x509cert);
      }
    }
    catch (Exception x)
    {
      throw new LoginDeniedNotProperCertificateException("IAA certificate check failed", x);
    }
  }

  /**
   * Throws UnsupportedOperationException with the collected text unless all three licence checks
   * pass and either licence initialisation succeeded or the model uses PKCS#11. It runs even when
   * no licence cache is loaded; with no cache, or with a cache lacking IssueCode, the checks
   * record errors and this method throws.
   */
  private void checkLicence()
          throws UnsupportedOperationException
  {
    StringBuffer errLic = new StringBuffer();
    // The buffer given to takeErrorMessage is the one the checks share, and each check reports
    // success only while that buffer is empty, so any text it holds afterwards fails the first
    // check and is thrown with it.
    boolean laiaInit= A2ApiInit.takeErrorMessage(errLic);
    boolean ok = laiaInit||(this.model.isPsePkcs11());
    if (!checkProcessorLicence(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!checkLicenceExpiration(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!checkLicenceFormat(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!ok)
    {
      errLic.append("\nMust be used with PKCS#11 device or proper server configuration");
      throw new UnsupportedOperationException(errLic.toString());
    }
  }

  /**
   * Entry point for the one caller class named in the check: any other class gets
   * UnsupportedOperationException, and a null callerInfo throws NullPointerException. Code 1 runs
   * checkLicenceLimits, 2 checkIAACertificate, 3 buildCertPath on param with certUsageCase, 4
   * returns the signer credential, 5 the signature provider for param, 6 logs the signing control
   * out if its flag says so, and 7 runs checkLicence. Any other code returns null.
   */
  Object dispatchOperation (int oper,
                            Object callerInfo,
                            Object param,
                            int certUsageCase)
          throws UnsupportedOperationException,
                 LoginDeniedNotProperCertificateException,
                 NullPointerException, ClassCastException,
                 CertPathBuilderException, CertPathValidatorException,
                 LoginException, ApiException
  {
    if (!"hu.telvilia.cryptosigno.api.a2.A2PDFSignatureFactory".equals(callerInfo.getClass().getName()))
      throw new UnsupportedOperationException("Not supported");
    if (oper == 1)
    {
      checkLicenceLimits();
      return null;
    }
    else if (oper == 2)
    {
      checkIAACertificate();
      return null;
    }
    else if (oper == 3)
    {
      return buildCertPath ((X509Certificate)param, certUsageCase);
    }
    else if (oper == 4)
    {
      return getSignerPrivateCredential();
    }
    else if (oper == 5)
    {
      return getSignatureProvider((A2ApiModelSig) param);
    }
    else if (oper == 6)
    {
      this.signingControl.logoutIfNeeded();
      return null;
    }
    else if (oper == 7)
    {
      checkLicence();
      return null;
    }
    else
    {
      return null;
    }
  }

  /**
   * Applies the licence checks only when a non-empty licence cache is loaded; with no cache, or an
   * empty one, every call passes. When it does apply, the three checks must pass and licence
   * initialisation must have succeeded, and unlike checkLicence a PKCS#11 device gives no
   * exemption.
   */
  private void checkLicenceLimits()
          throws UnsupportedOperationException
  {
    // is limited version?
    boolean ilv = false;
    {
      if (A2ApiInit.sortedCache != null)
      {
        if (A2ApiInit.sortedCache.size() > 0)
        {
          ilv = true;
        }
      }
    }
    if (!ilv)
    {
      return;
    }
    
    StringBuffer errLic = new StringBuffer();
    boolean laiaInit = A2ApiInit.takeErrorMessage(errLic);
    if (!checkProcessorLicence(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!checkLicenceExpiration(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!checkLicenceFormat(errLic)) throw new UnsupportedOperationException(errLic.toString());
    if (!laiaInit)
    {
      throw new UnsupportedOperationException(errLic.toString());
    }
  }

  /**
   * Fails when the machine reports more processors than the cache's Processor entry allows.
   * Example: 8 available against an entry of 4 appends the operating system info and "Licence
   * violation error; 8>4 !". A count of 0 or less, or a missing entry, skips the check; an
   * unparsable entry or a null cache is caught and recorded as "Unable to check processors". The
   * result tells whether the shared buffer is still empty, so earlier text also yields false.
   */
  private boolean checkProcessorLicence(StringBuffer errLic)
  {
    try
    {
      int ap = UTIL_.GetAvailableProcessors();
      if (ap > 0)
      {
        String cpu = (String)A2ApiInit.sortedCache.get("Processor");
        if (cpu != null)
        {
          int pc = Integer.parseInt(cpu);
          if (ap > pc)
          {
            errLic.append(UTIL_.GetOperatingSystemInfo()).
              append('\n').append("Licence violation error; ").
              append(ap).append('>').
              append(pc).append(" !");
          }
        }
      }
    }
    catch (Throwable unableToCheckProcessors)
    {
      errLic.append("Unable to check processors; ").append(unableToCheckProcessors.getClass().getName()).
        append(": ").append(unableToCheckProcessors.getMessage());
    }

    return errLic.length() == 0;
  }

  /**
   * Rejects use after the EDate entry, which is parsed strictly as yyyy-MM-dd in the default time
   * zone. The parsed date is midnight at the start of that day, so use during the end day itself
   * already fails. A missing entry passes; a malformed date or a null cache is caught and
   * recorded.
   */
  private boolean checkLicenceExpiration(StringBuffer errLic)
  {
    try
    {
      String sd = (String)A2ApiInit.sortedCache.get("EDate");
      if (sd != null)
      {
        SimpleDateFormat df = (SimpleDateFormat)
                DateFormat.getDateInstance(DateFormat.SHORT);
        df.setLenient(false);
        // applyPattern replaces the locale's short pattern, so only this form is accepted, and the
        // non-lenient setting rejects values such as a thirteenth month.
        df.applyPattern("yyyy-MM-dd");
        Date enddate = df.parse(sd);
        Date date = new Date();
        if (date.after(enddate))
        {
          errLic.append("Licence expiration error; ").append(df.format(date)).append('>').
            append(df.format(enddate)).append(" !");
        }
      }
    }
    catch (Throwable unableToCheckExpiration)
    {
      errLic.append("Unable to check expiration; ").append(unableToCheckExpiration.getClass().getName()).
        append(": ").append(unableToCheckExpiration.getMessage());
    }

    return errLic.length() == 0;
  }

  /**
   * A missing IssueCode is a format error; otherwise checkIssueCode validates it and appends its
   * own messages to the shared buffer.
   */
  private boolean checkLicenceFormat(StringBuffer errLic)
  {
    try
    {
      String IssueCode = (String) A2ApiInit.sortedCache.get("IssueCode");
      if (IssueCode == null)
      {
        errLic.append("Licence format error; ").append("invalid IssueCode");
      }
      else
      {
        checkIssueCode(IssueCode, errLic);
      }
    }
    catch (Throwable unableToCheckFormat)
    {
      errLic.append("Unable to check format; ").append(unableToCheckFormat.getClass().getName()).
        append(": ").append(unableToCheckFormat.getMessage());
    }

    return errLic.length() == 0;
  }

  /**
   * Validates an issue code against the fixed value 140 and appends any errors to errLic; the
   * return value covers only its own messages, not text already in errLic. checkModelCertificate
   * also applies it to the directory name of an IAA certificate. The code must be non-empty and
   * contain a slash and a b; then the text two characters past the last slash is read. An asterisk
   * accepts anything, a minus form requires at least 140, a plus form at most 140, and otherwise a
   * pipe-separated list of b-prefixed entries must include b140.
   */
  private static boolean checkIssueCode(String IssueCode,
                                        StringBuffer errLic)
  {
    StringBuffer errLic2 = new StringBuffer();
    try
    {
    // Each rule runs only while no earlier error is recorded, so only the first failing of these
    // three rules is reported.
    if ( errLic2.length() == 0 && Util.Empty(IssueCode) ) errLic2.append("Licence format error; empty IssueCode");
    if ( errLic2.length() == 0 && IssueCode.indexOf("/") == -1 ) errLic2.append("Licence format error; invalid IssueCode [error:1]");
    if ( errLic2.length() == 0 && IssueCode.indexOf("b") == -1 ) errLic2.append("Licence format error; invalid IssueCode [error:2]");
    if ( errLic2.length() == 0 )
    {
      String str = Util.Substr(IssueCode, IssueCode.lastIndexOf("/") + 2);
      // The words plus and minus are turned into the signs the branches below test for; for
      // example the text b150minus becomes b150-.
      str = Util.Replace(str, "plus", "+");
      str = Util.Replace(str, "minus", "-");
      String ListIssueCode = null;
      int idx = -1;
      // The branches are tried in this order, so a remainder holding both an asterisk and a sign
      // is accepted by the empty asterisk branch.
      if    ( str.indexOf("*") > -1 )
      {
      }
      else
      if    ( str.indexOf("-") > -1 )
      {
        // Example: b150- strips to 150, and since 140 > 150 is false it passes; b120- strips to
        // 120 and records error 3 with "(140>120)". Leftover non-digits make parseInt throw, which
        // the outer catch records as "Unable to check format".
        str = Util.Replace(str, "b", "");
        str = Util.Replace(str, "-", "");
        int v1 = 140;
        int v2 = Integer.parseInt(str);
        if ( v1 > v2 )
        {
          errLic2.append("Licence format error; invalid IssueCode [error:3]");
          errLic2.append("(").append(v1).append(">").append(v2).append(")");
        }
      }
      else
      if    ( str.indexOf("+") > -1 )
      {
        // Example: b130+ gives 130 and passes; b150+ gives 150 and records error 4 with
        // "(140<150)".
        str = Util.Replace(str, "b", "");
        str = Util.Replace(str, "+", "");
        int v1 = 140;
        int v2 = Integer.parseInt(str);
        if ( v1 < v2 )
        {
          errLic2.append("Licence format error; invalid IssueCode [error:4]");
          errLic2.append("(").append(v1).append("<").append(v2).append(")");
        }
      }
      else
      {
        // Example: b130|b140 passes because the list holds b140, while b130|b150 records error 5
        // as "(140!=b130,b150)". A token without a leading b records error 2 once per such token
        // and skips the membership test. An empty remainder yields no tokens and error 5 with
        // "(140!=)".
        StringTokenizer st = new StringTokenizer(str, "|");
        ArrayList<String> list = new ArrayList<String>();
        while(st.hasMoreTokens())
        {
          String s = st.nextToken();
          if ( s.startsWith("b") )
          {
            list.add(s);
          }
          else
          {
            errLic2.append("Licence format error; invalid IssueCode [error:2]");
          }
        }
        if ( errLic2.length() == 0 )
        {
          String cs = "b140";
          boolean foundcs = false;
          for ( int n = 0, N = list.size(); n < N; n++ )
          {
            if ( ((String) list.get(n)).equals(cs) )
            {
              foundcs = true;
              break;
            }
          }
          if ( foundcs == false )
          {
            errLic2.append("Licence format error; invalid IssueCode [error:5]");
            errLic2.append("(").append(140).append("!=");
            for ( int n = 0, N = list.size(); n < N; n++ )
            {
              errLic2.append((String) list.get(n));
              if ( n < N - 1 ) errLic2.append(",");
            }
            errLic2.append(")");
          }
        }
      }
    }
    }
    catch (Throwable unableToCheckFormat)
    {
      errLic2.append("Unable to check format; ").append(unableToCheckFormat.getClass().getName()).
        append(": ").append(unableToCheckFormat.getMessage());
    }

    errLic.append(errLic2);
    
    return errLic2.length() == 0;
  }

  /**
   * Returns the value of the first directoryName entry in the certificate's subject alternative
   * names, meaning the text after its first equals sign, or an empty string when there is no such
   * entry or the certificate is not X.509. Example: an entry O=x,CN=y gives x,CN=y. A value
   * starting with # is hex-encoded, so the subjectAltName extension is decoded again with Bouncy
   * Castle and the first directoryName is rendered as text, returning what follows its first
   * equals sign. Any decoding failure returns the empty string.
   */
  private static String getDirectoryNameValue(java.security.cert.Certificate x509c)
  {
    String dnv = "";

    if (x509c instanceof X509Certificate)
    {
      Collection subAltNames = null;
      try
      {
        // looked up by reflection; on failure the collection stays null
        Method m = x509c.getClass().getMethod("getSubjectAlternativeNames", new Class[0]);
        subAltNames = (Collection) m.invoke(x509c, new Object[0]);
      }
      catch (Exception extensionNotSupported)
      {
      }
      // A certificate without the subjectAltName extension yields null here, and the method
      // returns the empty string.
      if (subAltNames != null)
      {
        String dnvext = null;
        Iterator iSubAltNames = subAltNames.iterator(); // collection of lists(2) containing integer(type) and string elements
        while (iSubAltNames.hasNext()) //                 searching for GeneralName directoryName (type = 4)
        {
          List gn = (List) iSubAltNames.next();
          int gnType = ((Integer) gn.get(0)).intValue();
          if (gnType == 4)
          {
            dnvext = (String) gn.get(1);
            break;
          }
        }
        if (!Util.Empty(dnvext) && dnvext.indexOf("=") > -1)
        {
          int iValue = dnvext.indexOf("=");
          try
          {
            String keyValue = dnvext.substring(iValue + 1);
            
            if (keyValue.startsWith("#"))
            {
              // hex encoded value: read the directory name from the subjectAltName extension
              for (GeneralName name : GeneralNames.getInstance(DerUtil.unwrapExtensionValue(((X509Certificate) x509c).getExtensionValue("2.5.29.17"))).getNames())
              {
                if (name.getTagNo() == 4)
                {
                  String dns = org.bouncycastle.asn1.x509.X509Name.getInstance(name.getName()).toString();
                  return dns.substring(dns.indexOf("=") + 1);
                }
              }
              return dnv;
            }
            dnv = keyValue;
            int iNext = keyValue.indexOf("=");
            if (iNext > -1)
            {
              keyValue.substring(iNext + 1);
            }
            return dnv;
          }
          catch (Throwable x)
          {
            return dnv;
          }
        }
        return dnv;
      }
    }

    return dnv;
  }

  /**
   * PKCS#11 models sign with their token provider and MSCAPI models with their key store provider;
   * any other PSE gives null, which the signing code then receives as its provider argument.
   */
  private Provider getSignatureProvider (A2ApiModelSig sigModel)
  {
    Provider pp = null;
    if (sigModel.isPsePkcs11())
      pp = sigModel.getPkcs11Provider();
    else if (sigModel.isPseMscapi())
      pp = sigModel.getKeyStoreProvider();
    return pp;
  }

  // -- PROPERTY -----------------------------------------------------

  public void propertyChange(PropertyChangeEvent pce)
  {
    // Receives USER_MANDATE_RETAIN_IAA changes; the new value must be a Boolean, so a null value
    // throws NullPointerException and another type throws ClassCastException. Retaining the
    // session means no forced logout, and setForceLogoutAfterActivity writes the flag back to the
    // model.
    Boolean newValue = (Boolean)pce.getNewValue();

    setForceLogoutAfterActivity(!newValue.booleanValue());

    if (debug)
    {
      LOG.debug("A2ApiControl: propertyChange: PROPERTY_USER_MANDATE_RETAIN_IAA=" +
              newValue.booleanValue());
    }
  }

  // -------------------------------------------------------------------

  void ensureLoggedIn()
          throws LoginException
  {
    // A model restricted to IAA refuses every service that needs a login, and the message names
    // the configured LOGIN_GUI_COMPONENT. Otherwise login runs; it skips the base login when
    // already logged in, but it still re-probes the key store.
    if (model.isOnlyForIAA())
    {
      StringBuffer errMsg = new StringBuffer();
      errMsg.append("A2-API could be used only for IAA because LoginGUIComponent passed to model ");
      errMsg.append("(").append(getModel().getProperty("LOGIN_GUI_COMPONENT")).append(")");
      errMsg.append(" does not implement hu.cryptosigno.api.LoginGUIComponent interface");
      throw new LoginException(errMsg.toString());
    }
    else
    {
      login();
    }
  }

  /**
   * Ends the IAA session only when the forced-logout flag is on, which holds whenever the model
   * does not retain IAA.
   */
  void logoutIfNeeded() throws LoginException
  {
    if (isForceLogoutAfterActivity()) logout();
  }

  /**
   * The per-thread value wins, but only TRUE is honoured; a null or FALSE thread value falls
   * through to the shared flag, which is read under lock.
   */
  boolean isBypassRevocationCheckEnabled()
  {
    if (Boolean.TRUE.equals(forcedBypass.get())) return true;
    boolean s;
    synchronized (lock)
    {
      s = bypassRevocationCheck;
    }
    return s;
  }

  void setBypassRevocationCheckEnabled (boolean enabled)
  {
    synchronized (lock)
    {
      bypassRevocationCheck = enabled;
    }
  }

  boolean isForceLogoutAfterActivity()
  {
    boolean l;
    synchronized (lock)
    {
      l = forceLogoutAfterActivity;
    }
    return l;
  }

  /**
   * Writes the model's retain flag under the same lock, so the field and the model's flag stay
   * inverses of each other.
   */
  void setForceLogoutAfterActivity (boolean force)
  {
    synchronized (lock)
    {
      forceLogoutAfterActivity = force;
      model.setRetainIAA(!force);
    }
  }

  /**
   * Checked range 1 to 5. Example: 6 throws "Limit must be <= 5 but got value 6"; 0 throws the
   * lower-bound message.
   */
  void setCRLAfterThisUpdateLimit(int min) throws IllegalArgumentException
  {
    if (min < 1)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be >= ").append(1);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    if (min > 5)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be <= ").append(5);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    synchronized (lock)
    {
      crlAfterThisUpdateLimit = min;
    }
  }

  int getCRLAfterThisUpdateLimit()
  {
    int rl;
    synchronized (lock)
    {
      rl = crlAfterThisUpdateLimit;
    }
    return rl;
  }

  /**
   * Checked range 0 to 4; zero is allowed here, unlike the thisUpdate limit.
   */
  void setCRLAfterNextUpdateLimit(int min) throws IllegalArgumentException
  {
    if (min < 0)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be >= ").append(0);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    if (min > 4)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be <= ").append(4);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    synchronized (lock)
    {
      crlAfterNextUpdateLimit = min;
    }
  }

  int getCRLAfterNextUpdateLimit()
  {
    int rl;
    synchronized (lock)
    {
      rl = crlAfterNextUpdateLimit;
    }
    return rl;
  }

  boolean isCRLFreshnessCheckEnabled()
  {
    boolean e;
    synchronized (lock)
    {
      e = crlFreshnessCheckEnabled;
    }
    return e;
  }

  void setCRLFreshnessCheckEnabled (boolean enabled)
  {
    synchronized (lock)
    {
      crlFreshnessCheckEnabled = enabled;
    }
  }

  /**
   * Checked range 1 to 180: 180 is stored, while 181 and 0 throw.
   */
  void setOCSPAfterProducedAtLimit(int min) throws IllegalArgumentException
  {
    if (min < 1)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be >= ").append(1);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    if (min > 180)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be <= ").append(180);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    synchronized (lock)
    {
      ocspAfterProducedAtLimit = min;
    }
  }

  int getOCSPAfterProducedAtLimit()
  {
    int l;
    synchronized (lock)
    {
      l = ocspAfterProducedAtLimit;
    }
    return l;
  }

  /**
   * Checked range 1 to 180, the same bounds as the producedAt limit.
   */
  void setOCSPAfterThisUpdateLimit(int min) throws IllegalArgumentException
  {
    if (min < 1)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be >= ").append(1);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    if (min > 180)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be <= ").append(180);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    synchronized (lock)
    {
      ocspAfterThisUpdateLimit = min;
    }
  }

  int getOCSPAfterThisUpdateLimit()
  {
    int l;
    synchronized (lock)
    {
      l = ocspAfterThisUpdateLimit;
    }
    return l;
  }

  /**
   * Checked range 0 to 60; zero is allowed.
   */
  void setOCSPAfterNextUpdateLimit(int min) throws IllegalArgumentException
  {
    if (min < 0)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be >= ").append(0);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    if (min > 60)
    {
      StringBuffer errmsg = new StringBuffer();
      errmsg.append("Limit must be <= ").append(60);
      errmsg.append(" but got value ").append(min);
      throw new IllegalArgumentException(errmsg.toString());
    }
    synchronized (lock)
    {
      ocspAfterNextUpdateLimit = min;
    }
  }

  int getOCSPAfterNextUpdateLimit()
  {
    int l;
    synchronized (lock)
    {
      l = ocspAfterNextUpdateLimit;
    }
    return l;
  }

  boolean isOCSPFreshnessCheckEnabled()
  {
    boolean e;
    synchronized (lock)
    {
      e = ocspFreshnessCheckEnabled;
    }
    return e;
  }

  void setOCSPFreshnessCheckEnabled (boolean enabled)
  {
    synchronized (lock)
    {
      ocspFreshnessCheckEnabled = enabled;
    }
  }

  // -------------------------------------------------------------------

  void notifyOperationStart(String operationName)
  {
    // Events reach the model only while notification is enabled. The service methods pair start
    // and end names, and wrappers such as serviceDoDecrypt produce nested pairs around the inner
    // operation.
    if (notificationEnabled)
    {
      getA2ApiModel().fireStartOperation(operationName);
    }
  }

  void notifyOperationEnd(String operationName)
  {
    if (notificationEnabled)
    {
      getA2ApiModel().fireEndOperation(operationName);
    }
  }

  /**
   * Vets a certificate for the given operation through the IAA verifier: an already accepted
   * certificate passes, and any other must be allowed by A2ApiInit and is then remembered.
   */
  void checkCertificateUsage(int oper,
                             X509Certificate certificate)
          throws BadApiUsageException
  {
    certificateVerifier.validateCertificate(oper, certificate);
  }

  
  //
  // forcedLogin/forcedLogout for LoginControl interface
  //
  public void forcedLogin() throws LoginException
  {
    // Unlike ensureLoggedIn, this skips the IAA-only restriction and logs in directly.
    login();
  }
  public void forcedLogout() throws LoginException
  {
    // Logs out regardless of the retain flag.
    logout();
  }

  
  // -------------------------------------------------------------------

  Configuration getConfiguration()
  {
    return loginConfiguration;
  }

  LoginContext getLoginContext()
  {
    return loginContext;
  }

  /**
   * Also read by the inner controls and CertificateVerifier to decide whether to write debug
   * lines.
   */
  private boolean debug;

  public void setDebug(boolean debug)
  {
    this.debug = debug;

    // Each listed logger is cast to the Log4J wrapper. If one of them is not such a wrapper, the
    // cast throws, the loggers after it keep their level and the info line is skipped, because the
    // catch swallows the error.
    Level l = Level.INFO;
    if (debug) l = Level.DEBUG;
    try
    {
      ((Log4JLogger) A2ApiControl.log).getLogger().setLevel(l);
      ((Log4JLogger) A2ApiControlImpl.LOG).getLogger().setLevel(l);
      ((Log4JLogger) A2ApiInit.log).getLogger().setLevel(l);
      ((Log4JLogger) A2ApiStartup.log).getLogger().setLevel(l);
      ((Log4JLogger) A2ApiModel.LOG).getLogger().setLevel(l);
      ((Log4JLogger) A2AsymmetricCryptoSupport.log).getLogger().setLevel(l);
      ((Log4JLogger) A2CertificateChecker.log).getLogger().setLevel(l);
      ((Log4JLogger) A2CRLChecker.LOG).getLogger().setLevel(l);
      ((Log4JLogger) A2LoginModule.log).getLogger().setLevel(l);
      ((Log4JLogger) A2OCSPChecker.log).getLogger().setLevel(l);
      ((Log4JLogger) NtpTimeSource.log).getLogger().setLevel(l);
      ((Log4JLogger) A2TimeStampChecker.log).getLogger().setLevel(l);
      ((Log4JLogger) A1XMLSignatureCreationSupport.logger).getLogger().setLevel(l);
      ((Log4JLogger) A2XMLSignatureVerifier.log).getLogger().setLevel(l);
      ((Log4JLogger) A2XMLSignature.log).getLogger().setLevel(l);
      ((Log4JLogger) A2XMLSignatureFactory.log).getLogger().setLevel(l);
      A2ApiControlImpl.LOG.info("A2ApiControl DEBUG is turned " + (debug ? "ON" : "OFF") + ".");
    }
    catch (Exception ignore) { }
  }

  /**
   * Gates both the operation start/end events and the login/logout events; it is false until
   * setNotificationEnabled is called.
   */
  private boolean notificationEnabled;

  public void setNotificationEnabled(boolean enabled)
  {
    notificationEnabled = enabled;
  }

  public boolean isNotificationEnabled()
  {
    return notificationEnabled;
  }

  // -------------------------------------------------------------------

  public SignaturePolicy getSignaturePolicy()
  {
    return signaturePolicy;
  }

  /**
   * Returns the configured helper or, when none is set, a new DefaultCRLAccessHelper on each call.
   * It goes through serviceGetCRLAccessHelper, so each call also runs ensureLoggedIn and
   * logoutIfNeeded and fires that service's notifications while holding the lock.
   */
  public CRLAccessHelper getCRLAccessHelper()
          throws LoginException
  {
    CRLAccessHelper hh = null;
    synchronized (lock)
    {
      hh = serviceGetCRLAccessHelper();
      if (hh == null)
      {
        hh = new DefaultCRLAccessHelper(this, certificateChecker);
      }
    }
    return hh;
  }

  public A2ApiModel getA2ApiModel()
  {
    return model;
  }

  // -------------------- public services --------------------

  public int serviceGetNumberOfSuccessfulLogins()
          throws LoginException
  {
    // Template for the service methods below: ensureLoggedIn sits outside the try, so a failed
    // login throws without logoutIfNeeded or the end notification. Once logged in, the finally
    // block runs both even when the body throws.
    notifyOperationStart("serviceGetNumberOfSuccessfulLogins");
    ensureLoggedIn();
    int n = 0;
    try
    {
      return getNumberOfSuccessfulLogins();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetNumberOfSuccessfulLogins");
    }
  }

  /**
   * Resets API to default state.
   * Registries are cleared, limits and flags get their default values,
   * handlers and offline resources are cleared.
   * @throws LoginException
   */
  public void serviceReset() throws LoginException
  {
    notifyOperationStart("serviceReset");
    ensureLoggedIn();
    try
    {
      // Clearing happens after login, so a reset needs a working IAA session.
      trustAnchorRegistry.clear();
      intermediateCertRegistry.clear();
      crlRegistry.clear();
      otherEECertRegistry.clear();
      personalEECertRegistry.clear();
      // These are the same defaults the constructor sets; keep both places in step when a default
      // changes.
      crlFreshnessCheckEnabled = true;
      crlAfterThisUpdateLimit = 2;
      crlAfterNextUpdateLimit = 0;
      ocspFreshnessCheckEnabled = true;
      ocspAfterProducedAtLimit = 30;
      ocspAfterThisUpdateLimit = 30;
      ocspAfterNextUpdateLimit = 20;

      // Handlers and helpers set through the service setters go back to null, so
      // getCRLAccessHelper returns to the default helper.
      timeStampHandler = null;
      ocspAvailabilityInfos = null;
      signaturePolicy = null;
      crlAccessHelper = null;

      // clear/invalidate
      XMLSignatureCreationSupport.ClearOffLineResources();
      // The accepted-certificate set cleared next is a static field of CertificateVerifier, so the
      // reset also makes the signing and decrypting controls, and any other instance loaded by the
      // same class loader, vet their certificates again.
      XMLSignatureFactory.ClearOffLineResources();

      // the accepted certificates must be cleared too
      certificateVerifier.clearTrustedCertificates();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceReset");
    }
  }

  /**
   * Sets flag of bypassing (crl/ocsp) revocation check during operations.
   * @param bypass true to bypass revocation check during operations
   * @throws LoginException
   */
  public void serviceSetBypassRevocationCheckEnabled (boolean bypass)
          throws LoginException
  {
    notifyOperationStart("serviceSetBypassRevocationCheckEnabled");
    ensureLoggedIn();
    try
    {
      // Changes the shared flag for all threads; the per-thread value set by buildCertPath still
      // overrides it while a path is built.
      setBypassRevocationCheckEnabled(bypass);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetBypassRevocationCheckEnabled");
    }
  }

  /**
   * Gets flag of bypassing (crl/ocsp) revocation check during operations.
   * Default value is false.
   * @return true if revocation check is bypassed or false otherwise
   * @throws LoginException
   */
  public boolean serviceGetBypassRevocationCheckEnabled() throws LoginException
  {
    notifyOperationStart("serviceSetBypassRevocationCheckEnabled");
    ensureLoggedIn();
    int n = 0;
    try
    {
      return isBypassRevocationCheckEnabled();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetBypassRevocationCheckEnabled");
    }
  }

  /**
   * Sets time server addresses that can be used as remote current date sources.
   * @param timeServers list of server addresses
   * @param timeout connection timeout
   * @throws LoginException
   */
  public void serviceSetTimeServers (String[] timeServers, int timeout)
          throws LoginException
  {
    notifyOperationStart("serviceSetTimeServers");
    ensureLoggedIn();
    try
    {
      // Hands the servers and the timeout to timeChecker, whose date later drives the validity
      // step of checkModelCertificate.
      timeChecker.connect(timeServers, timeout);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetTimeServers");
    }
  }

  /**
   * Gets current date.
   * @return current date
   * @throws LoginException
   */
  public Date serviceGetCurrentDate() throws LoginException
  {
    notifyOperationStart("serviceGetCurrentDate");
    ensureLoggedIn();
    Date d = null;
    try
    {
      return timeChecker.getDate2();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCurrentDate");
    }
  }

  /**
   * Gets current date source.
   * @return inet address of current date source
   * @throws LoginException
   */
  public InetAddress serviceGetSourceOfCurrentDate()
          throws LoginException
  {
    notifyOperationStart("serviceGetSourceOfCurrentDate");
    ensureLoggedIn();
    InetAddress a = null;
    try
    {
      return timeChecker.getTimeServer2();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetSourceOfCurrentDate");
    }
  }

  /**
   * Sets internal flag of forced logout.
   * Forcing logout means that the API performs a logout from IAA each time when the API
   * activity is completed.
   * @param forceLogout true if API should perform a logout automatically after API activity
   * @throws LoginException
   */
  public void serviceSetForceLogoutAfterActivity(boolean forceLogout)
          throws LoginException
  {
    notifyOperationStart("serviceSetForceLogoutAfterActivity");
    ensureLoggedIn();
    try
    {
      // The value is also written to the model's retain flag. The finally block below reads the
      // new value, so setting true logs this very call out.
      setForceLogoutAfterActivity(forceLogout);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetForceLogoutAfterActivity");
    }
  }

  /**
   * Gets internal flag of forced logout.
   * Forcing logout means that the API performs a logout from IAA each time when the API
   * activity is completed.
   * @return internal flag of forced logout
   * @throws LoginException
   */
  public boolean serviceGetForceLogoutAfterActivity()
          throws LoginException
  {
    notifyOperationStart("serviceGetForceLogoutAfterActivity");
    ensureLoggedIn();
    boolean fl = true;
    try
    {
      return isForceLogoutAfterActivity();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetForceLogoutAfterActivity");
    }
  }

  /**
   * Gets trusting anchor registry.
   * @return trusting anchor registry
   * @throws LoginException
   */
  public TrustAnchorRegistry serviceGetTrustAnchorRegistry()
          throws LoginException
  {
    notifyOperationStart("serviceGetTrustAnchorRegistry");
    ensureLoggedIn();
    TrustAnchorRegistry r = null;
    try
    {
      return trustAnchorRegistry;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetTrustAnchorRegistry");
    }
  }

  /**
   * Gets the intermediate certificate registry.
   * @return the intermediate certificate registry
   * @throws LoginException
   */
  public IntermediateCertRegistry serviceGetIntermediateCertRegistry()
          throws LoginException
  {
    notifyOperationStart("serviceGetIntermediateCertRegistry");
    ensureLoggedIn();
    IntermediateCertRegistry r = null;
    try
    {
      return intermediateCertRegistry;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetIntermediateCertRegistry");
    }
  }

  /**
   * Gets other-than-own end entity certificate registry.
   * @return the other-than-own end entity certificate registry
   * @throws LoginException
   */
  public OtherEECertRegistry serviceGetOtherEECertRegistry()
          throws LoginException
  {
    notifyOperationStart("serviceGetOtherEECertRegistry");
    ensureLoggedIn();
    OtherEECertRegistry ee = null;
    try
    {
      return otherEECertRegistry;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOtherEECertRegistry");
    }
  }

  /**
   * Gets personal end entity certificate registry.
   * @return the personal end entity certificate registry
   * @throws LoginException
   */
  public PersonalEECertRegistry serviceGetPersonalEECertRegistry()
          throws LoginException
  {
    notifyOperationStart("serviceGetPersonalEECertRegistry");
    ensureLoggedIn();
    PersonalEECertRegistry ee = null;
    try
    {
      return personalEECertRegistry;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetPersonalEECertRegistry");
    }
  }

  /**
   * Gets certificate checker.
   * @return the certificate checker
   * @throws LoginException
   */
  public CertificateChecker serviceGetCertificateChecker()
          throws LoginException
  {
    notifyOperationStart("serviceGetCertificateChecker");
    ensureLoggedIn();
    CertificateChecker cc = null;
    try
    {
      return certificateChecker;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCertificateChecker");
    }
  }

  /**
   * Gets the decryptor end entity certificate based on model information.
   * The decrypting control logs out at the end of the call if its logout flag is set.
   * @return decryptor end entity certificate
   * @throws LoginException
   */
  public X509Certificate serviceGetDecryptorSubjectCertificate() throws LoginException, ApiException
  {
    notifyOperationStart("serviceGetDecryptorSubjectCertificate");
    ensureLoggedIn();
    X509Certificate c = null;
    try
    {
      // Two separate logouts follow: the IAA session by its flag and the decrypting session by its
      // own, independent flag.
      return getDecryptorCertificate();
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("serviceGetDecryptorSubjectCertificate");
    }
  }

  /**
   * Gets the signer's end entity certificate based on model information.
   * The signing control logs out at the end of the call if its logout flag is set.
   * @return signer's end entity certificate
   * @throws LoginException
   */
  public X509Certificate serviceGetSignerSubjectCertificate() throws LoginException, ApiException
  {
    notifyOperationStart("serviceGetSignerSubjectCertificate");
    ensureLoggedIn();
    X509Certificate c = null;
    try
    {
      // The IAA session and the signing session are each closed according to their own flag.
      return getSignerCertificate();
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceGetSignerSubjectCertificate");
    }
  }

  /**
   * Checks the validity of the IAA certificate.
   * @throws LoginException
   * @throws CertificateException
   * @throws SignatureException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public void serviceCheckIAACertificate()
          throws LoginException, CertificateException, SignatureException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceCheckIAACertificate");
    ensureLoggedIn();
    try
    {
      X509Certificate x509cert = ((A2ApiModel)getA2ApiModel()).getSubjectCertificate();
      // Validates once, without the CRL refresh and retry that checkIAACertificate performs, and
      // lets path exceptions reach the caller unwrapped.
      certificateChecker.buildAndValidateIAACertPath(x509cert);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceCheckIAACertificate");
    }
  }

  // ----- XADES create/verify (A1) ---

  /**
   * Gets A1 XMLSignatureCreationSupport implementation.
   * @return A1 implementation
   * @throws LoginException
   */
  public XMLSignatureCreationSupport serviceGetXMLSignatureCreationSupport()
          throws LoginException
  {
    notifyOperationStart("serviceGetXMLSignatureCreationSupport");
    ensureLoggedIn();
    XMLSignatureCreationSupport css = null;
    try
    {
      // The licence check runs on each request, and each call creates a fresh support object bound
      // to this control.
      checkLicence();
      css = new A1XMLSignatureCreationSupport(this);
      return css;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetXMLSignatureCreationSupport");
    }
  }

  /**
   * Creates an A1 signature using the signer's end entity certificate
   * on the XML document of the file, verifies it and writes the result back to the file.
   * @param params signature creation parameters
   * @param file source xml file
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws LoginException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public void serviceCreateA1Signature (XMLSignatureCreationSupport.Parameters params,
                                        File file)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceCreateA1Signature");
    ensureLoggedIn();
    try
    {
      // Order matters: the licence and the IAA certificate are checked first, and the signer login
      // inside getSignerPrivateCredential comes after them, so a failing licence or IAA
      // certificate never starts the signing login.
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      // With the non-repudiation-only check off, usage -1 is passed instead of 1 to both path
      // validations below.
      if (!params.isEnabledCheckOnlyNonRepudiationBitIsSet()) usage = -1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      // The array holds the path certificates in the order returned, followed by the trust anchor
      // certificate; a two-certificate path gives an array of three. The loop leaves ii at the
      // path length, which is the anchor's slot.
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      // The signing model learns which chain will be embedded after the path is built and before
      // the private key is used.
      sigModel.notifyBeforeSigning("serviceCreateA1Signature", xcs);

      // This second validation runs with the thread's bypass flag restored, so only the global
      // bypass can skip it; a signer that fails here fails before the private key is used.
      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      // The signature is produced in memory first; the file stays untouched until the verification
      // below succeeds.
      ByteArrayOutputStream saveHere = new ByteArrayOutputStream();

      (new A1XMLSignatureCreationSupport(this)).createSignature (params, file,
        saveHere,
        pk, xcs, null,
        pp);

      InputStream  save2Here = new ByteArrayInputStream(saveHere.toByteArray());
      A2XMLSignatureVerifier vs = new A2XMLSignatureVerifier(this);
      XMLSignatureVerificationSupport.Parameters mvsp = new XMLSignatureVerificationSupport.Parameters(params);
      mvsp.enableCheckOnlyNonRepudiationBitIsSet(params.isEnabledCheckOnlyNonRepudiationBitIsSet());
      // The file's URI is the base for resolving references while the in-memory bytes are checked;
      // a false result throws and leaves the file unchanged.
      boolean checked = vs.verifySignature (mvsp, save2Here, file.toURI().toURL().toString());
      if (!checked)
      {
        throw new InvalidXMLSignatureException("Signature is not valid");
      }

      // the signature is verified: overwrite the file
      FileOutputStream fos = new FileOutputStream(file);
      try
      {
        fos.write(saveHere.toByteArray());
        fos.flush();
      }
      finally
      {
        fos.close();
      }
      fos = null;
    }
    finally
    {
      // Both sessions are closed according to their own flags, even when signing or verification
      // failed.
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceCreateA1Signature");
    }
  }

  public Document serviceCreateA1SignatureDocument (XMLSignatureCreationSupport.Parameters params)
          throws InvalidKeyException, MalformedURLException, IOException, ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException, CertPathBuilderException, CertPathValidatorException
  {
    // Uses a file named XMLSignature.xml, relative to the working directory, as the file argument
    // and base URI.
    return serviceCreateA1SignatureDocument(params, new File("XMLSignature.xml"));
  }

  public Document serviceCreateA1SignatureDocument (XMLSignatureCreationSupport.Parameters params,
                                                    File file)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // Same steps as serviceCreateA1Signature up to the verification, but the signed Document is
    // returned instead of being written over the file; the before-signing notification still
    // carries the name serviceCreateA1Signature.
    notifyOperationStart("serviceCreateA1SignatureDocument");
    Document d = null;
    ensureLoggedIn();
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      if (!params.isEnabledCheckOnlyNonRepudiationBitIsSet()) usage = -1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceCreateA1Signature", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      ByteArrayOutputStream saveHere = new ByteArrayOutputStream();

      A1XMLSignatureCreationSupport css = new A1XMLSignatureCreationSupport(this);
    
      d =
      css.createSignature (params, file,
        saveHere,
        pk, xcs, null,
        pp);

      InputStream  save2Here = new ByteArrayInputStream(saveHere.toByteArray());
      A2XMLSignatureVerifier vs = new A2XMLSignatureVerifier(this);
      XMLSignatureVerificationSupport.Parameters mvsp = new XMLSignatureVerificationSupport.Parameters(params);
      mvsp.enableCheckOnlyNonRepudiationBitIsSet(params.isEnabledCheckOnlyNonRepudiationBitIsSet());
      boolean checked = vs.verifySignature (mvsp, save2Here, file.toURI().toURL().toString());
      if (!checked)
      {
        throw new InvalidXMLSignatureException("Signature is not valid");
      }
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceCreateA1SignatureDocument");
    }
    return d;
  }

  public Document serviceCreateSignatureDocument (XMLSignContext xmlSignContext)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException,
                 LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // Uses a file named XMLSignature.xml, relative to the working directory, as the file argument
    // and base URI.
    return serviceCreateSignatureDocument(xmlSignContext, new File("XMLSignature.xml"));
  }

  /**
   * @throws java.security.InvalidKeyException if private key used for signature creation is bad
   * @throws java.net.MalformedURLException if document located via URL is bad
   * @throws java.io.IOException if input/output error occures for example at the signature creation
   * @throws hu.telvilia.cryptosigno.api.ApiXMLException if XML processing is not succeed
   * @throws hu.telvilia.cryptosigno.api.InvalidXMLSignatureException if a verification process of the created signature is failed
   * @throws javax.security.auth.login.LoginException if login is failed
   * @throws hu.telvilia.cryptosigno.api.ApiException
   * @throws java.security.cert.CertPathBuilderException
   * @throws java.security.cert.CertPathValidatorException
   */
  public Document serviceCreateSignatureDocument (XMLSignContext xscc,
                                                  File file)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // A2 variant: the usage is fixed at 1 with no non-repudiation switch. The factory signs into a
    // Document, which is serialised to bytes and verified through verifySingleSignature with a
    // context derived from the signing context.
    notifyOperationStart("serviceCreateSignatureDocument");
    Document d = null;
    ensureLoggedIn();
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceCreateSignatureDocument", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      ByteArrayOutputStream saveHere = new ByteArrayOutputStream();

      A2XMLSignatureFactory css = new A2XMLSignatureFactory(this);
    
      d =
      css.createSignatureDocument (xscc,
        file,
        pk, xcs,
        pp);
      // Verification reads a stream, so the Document is written to bytes first.
      Util.WriteTo(d, saveHere, true);

      InputStream  save2Here = new ByteArrayInputStream(saveHere.toByteArray());
      XMLSignatureVerificationResult resxsvr =
        css.verifySingleSignature (
                   new XMLVerifyContext(xscc),
                   save2Here,
                   file.toURI().toURL().toString());
      String cs = resxsvr.getResult();
      if ("VALID" != cs)
      {
        // The verifier's invalid-info text becomes the cause of the thrown exception, so callers
        // get both the generic message and the reason.
        InvalidXMLSignatureException ee = new InvalidXMLSignatureException(resxsvr.getInvalidInfo());
        throw new InvalidXMLSignatureException("Signature is not valid", ee);
      }
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceCreateSignatureDocument");
    }
    return d;
  }

  public void serviceCreateSignatureFile (XMLSignContext xscc,
                                          File file)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // Like serviceCreateSignatureDocument, except that the factory writes the signature into a
    // buffer, which is verified and only then written over the file.
    notifyOperationStart("serviceCreateSignatureFile");
    ensureLoggedIn();
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceCreateSignatureFile", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      ByteArrayOutputStream saveHere = new ByteArrayOutputStream();

      A2XMLSignatureFactory css = new A2XMLSignatureFactory(this);

      css.createSignature (xscc,
        file,
        saveHere,
        pk, xcs,
        pp);

      InputStream  save2Here = new ByteArrayInputStream(saveHere.toByteArray());
      XMLSignatureVerificationResult resxsvr =
        css.verifySingleSignature (
                   new XMLVerifyContext(xscc),
                   save2Here,
                   file.toURL().toString());
      String cs = resxsvr.getResult();
      if ("VALID" != cs)
      {
        InvalidXMLSignatureException ee = new InvalidXMLSignatureException(resxsvr.getInvalidInfo());
        throw new InvalidXMLSignatureException("Signature is not valid", ee);
      }

      // the signature is verified: overwrite the file
      FileOutputStream fos = new FileOutputStream(file);
      try
      {
        fos.write(saveHere.toByteArray());
        fos.flush();
      }
      finally
      {
        fos.close();
      }
      fos = null;
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceCreateSignatureFile");
    }
    return;
  }

  /**
   * Adds a parallel signature using the signer's end entity certificate
   * to the multiple signature and verifies the added element.
   * @param xmlms
   * @param xpathSelectors
   * @param xscc
   * @return the multiple signature with the added signature
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws ApiXMLException
   * @throws InvalidXMLSignatureException
   * @throws LoginException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public XMLMultipleSignature serviceAddParallelSignature (XMLMultipleSignature xmlms,
                                                        String [] xpathSelectors,
                                                        XMLSignContext xscc)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // Adds a signature over the nodes selected by the XPath expressions and verifies only the
    // newly added element; a failed check throws and nothing is returned.
    notifyOperationStart("serviceAddParallelSignature");
    Document d = null;
    ensureLoggedIn();
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceAddParallelSignature", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);

      XMLMultipleSignature r = 
      xmlsf.addParallelSignature(
                                 xmlms,
        xpathSelectors,
              xscc,
        pk, xcs,
        pp);

      XMLSignatureVerificationResult resxsvr =
        xmlsf.verifyLastAddedElementInMultipleSignature (new XMLVerifyContext(xscc),
          r);
      String cs = resxsvr.getResult();
      if ("VALID" != cs)
      {
        InvalidXMLSignatureException ee = new InvalidXMLSignatureException(resxsvr.getInvalidInfo());
        throw new InvalidXMLSignatureException("Signature is not valid", ee);
      }

      return r;
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceAddParallelSignature");
    }
  }

  public XMLMultipleSignature serviceAddCounterSignature (XMLMultipleSignature xmlms,
                                                        Element sel,
                                                        XMLSignContext xscc)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, InvalidXMLSignatureException, LoginException, ApiException,
                 CertPathBuilderException, CertPathValidatorException
  {
    // Counter-signs the element sel within the multiple signature and verifies only the added
    // element before returning.
    notifyOperationStart("serviceAddCounterSignature");
    Document d = null;
    ensureLoggedIn();
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert to be inserted into the generated signature 
      int usage = 1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceAddCounterSignature", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);

      XMLMultipleSignature r = 
      xmlsf.addCounterSignature(
                                 xmlms,
        sel,
              xscc,
        pk, xcs,
        pp);

      XMLSignatureVerificationResult resxsvr =
        xmlsf.verifyLastAddedElementInMultipleSignature (new XMLVerifyContext(xscc),
          r);
      String cs = resxsvr.getResult();
      if ("VALID" != cs)
      {
        InvalidXMLSignatureException ee = new InvalidXMLSignatureException(resxsvr.getInvalidInfo());
        throw new InvalidXMLSignatureException("Signature is not valid", ee);
      }

      return r;
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceAddCounterSignature");
    }
  }

  /**
   * Gets an XMLSignatureFactory implementation for the given reference URI.
   * @param referenceURI reference URI
   * @return signature factory implementation
   * @throws LoginException
   */
  public XMLSignatureFactory serviceGetXMLSignatureFactory(String referenceURI)
          throws LoginException
  {
    // Each call checks the licence and returns a fresh factory bound to the reference URI, with
    // its cache field cleared.
    notifyOperationStart("serviceGetXMLSignatureFactory");
    ensureLoggedIn();
    XMLSignatureFactory sf = null;
    try
    {
      checkLicence();
      sf = new A2XMLSignatureFactory(this, referenceURI);
      ((A2XMLSignatureFactory) sf).cache = null;
      return sf;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetXMLSignatureFactory");
    }
  }

  // ----- XADES check (A1) -----------

  /**
   * Gets A1 XMLSignatureVerificationSupport implementation.
   * @return A1 verification support
   * @throws LoginException
   */
  public XMLSignatureVerificationSupport serviceGetXMLSignatureVerificationSupport()
          throws LoginException
  {
    notifyOperationStart("serviceGetXMLSignatureVerificationSupport");
    ensureLoggedIn();
    XMLSignatureVerificationSupport css = null;
    try
    {
      // The licence is checked on each request, and each call returns a fresh verifier bound to
      // this control.
      checkLicence();
      css = new A2XMLSignatureVerifier(this);
      return css;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetXMLSignatureVerificationSupport");
    }
  }

  /**
   * Checks the A1 signature contained by the XML document.
   * <br/>Note that this method will check the IAA certificate validity too.
   * @param params parameters for signature verification
   * @param file XML document
   * @return true if signature validation is successful or false otherwise
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws ApiXMLException
   * @throws LoginException
   * @throws IllegalArgumentException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public boolean serviceVerifyA1Signature (XMLSignatureVerificationSupport.Parameters params,
                                           File file)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, LoginException, ApiException, IllegalArgumentException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceVerifyA1Signature");
    ensureLoggedIn();
    boolean r = false;
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      // Verification runs in two passes, so the key used comes from a validated path. The path is
      // validated through the checker directly, not through buildCertPath, so revocation follows
      // the normal bypass setting, and the second pass verifies with the public key of that path.
      A2XMLSignatureVerifier vs = new A2XMLSignatureVerifier(this);
      // first pass fills the parameters (e.g. the signer certificate)
      vs.verifySignature(params, file);

      X509Certificate eeCertificate = params.getSignerCertificate();
      if (eeCertificate == null)
        throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
      // Usage 2, or -1 when the non-repudiation-only check is off.
      int usage = 2;
      if (!params.isEnabledCheckOnlyNonRepudiationBitIsSet()) usage = -1;
      CertPathBuilderAndValidatorResult certPath =
        certificateChecker.buildAndValidateCertPath (eeCertificate, usage);
      // The validated path result is left in params, where the caller can read it after the call.
      params.setCertPathBuilderAndValidatorResult(certPath);
      // verify with the public key of the validated path
      r = vs.verifySignature (params, file, certPath.getPublicKey());
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifyA1Signature");
    }
    return r;
  }

  /**
   * Checks the A1 signature contained by the XML document.
   * <br/>Note that this method will check the IAA certificate validity too.
   * @param params parameters for signature verification
   * @param doc XML document
   * @param uriReferenceForTheDocumentBeingVerified identifies the document to be verified
   * @return true if signature validation is successful or false otherwise
   * @throws InvalidKeyException
   * @throws MalformedURLException
   * @throws IOException
   * @throws ApiXMLException
   * @throws LoginException
   * @throws IllegalArgumentException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException 
   */
  public boolean serviceVerifyA1Signature (XMLSignatureVerificationSupport.Parameters params,
                                           Document doc,
                                           String uriReferenceForTheDocumentBeingVerified)
          throws InvalidKeyException, MalformedURLException, IOException,
                 ApiXMLException, LoginException, ApiException, IllegalArgumentException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceVerifyA1Signature");
    ensureLoggedIn();
    boolean r = false;
    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      // The document is serialised once; each pass needs its own stream over these bytes, because
      // the first pass reads through the first one.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Util.WriteTo(doc, baos, true);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

      A2XMLSignatureVerifier vs = new A2XMLSignatureVerifier(this);
      // first pass fills the parameters (e.g. the signer certificate)
      vs.verifySignature(params, bais, uriReferenceForTheDocumentBeingVerified);

      X509Certificate eeCertificate = params.getSignerCertificate();
      if (eeCertificate == null)
        throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
      int usage = 2;
      if (!params.isEnabledCheckOnlyNonRepudiationBitIsSet()) usage = -1;
      CertPathBuilderAndValidatorResult certPath =
        certificateChecker.buildAndValidateCertPath (eeCertificate, usage);
      params.setCertPathBuilderAndValidatorResult(certPath);
      // verify with the public key of the validated path
      bais = new ByteArrayInputStream(baos.toByteArray());
      r = vs.verifyStream (params, bais, uriReferenceForTheDocumentBeingVerified, certPath.getPublicKey());
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifyA1Signature");
    }
    return r;
  }

  // ----- XADES check (A2) -----------

  public XMLSignatureVerificationResult serviceVerifySingleSignature (XMLVerifyContext xscc,
                                                                      File file)
          throws LoginException
  {
    notifyOperationStart("serviceVerifySingleSignature");
    ensureLoggedIn();
    // Starts as an empty report so that any failure other than a login failure can be recorded in
    // it as INVALID instead of being thrown.
    XMLSignatureVerificationResult r = new VerificationReport();

    try
    {
      checkLicenceLimits();
      checkIAACertificate();
      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);
      // The first pass reads the signer or signing certificate from the signature; the second
      // verifies with that certificate's own public key, so this method does no separate path
      // validation.
      r = xmlsf.verifySingleSignature(
                                 xscc,
                                 file);
      X509Certificate eeCertificate = r.getSignerOrSigningCertificate();
      if (eeCertificate == null)
        throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
      r = xmlsf.verifySingleSignature(
                                 xscc,
                                 file,
                                 eeCertificate.getPublicKey());
    }
    catch (LoginException loginx)
    {
      // Login failures are rethrown; every other exception, including the missing-certificate
      // IllegalArgumentException, goes into the report. When the failure comes after the first
      // pass, the status and exception are added to the report that pass returned.
      throw loginx;
    }
    catch (Exception anyx)
    {
      ((VerificationReport)r).setStatus("INVALID");
      ((VerificationReport)r).addException("serviceVerifySingleSignature", 1, anyx, LOG);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifySingleSignature");
    }
    return r;
  }

  public XMLSignatureVerificationResult serviceVerifySingleSignature(XMLVerifyContext xscc,
                                                                     Document dom,
                                                                     String uriFileOfDoc)
          throws LoginException
  {
    // Same two passes over an in-memory Document, with uriFileOfDoc as its base URI, and the same
    // handling of errors.
    notifyOperationStart("serviceVerifySingleSignature");
    ensureLoggedIn();
    XMLSignatureVerificationResult r = new VerificationReport();

    try
    {
      checkLicenceLimits();
      checkIAACertificate();
      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);
      r = xmlsf.verifySingleSignature(
                                 xscc,
                                 dom, uriFileOfDoc);
      X509Certificate eeCertificate = r.getSignerOrSigningCertificate();
      if (eeCertificate == null)
        throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
      r = xmlsf.verifySingleSignature(
                                 xscc,
                                 dom, uriFileOfDoc,
                                 eeCertificate.getPublicKey());
    }
    catch (LoginException loginx)
    {
      throw loginx;
    }
    catch (Exception anyx)
    {
      ((VerificationReport)r).setStatus("INVALID");
      ((VerificationReport)r).addException("serviceVerifySingleSignature", 2, anyx, LOG);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifySingleSignature");
    }
    return r;
  }

  public XMLSignatureVerificationResult
    serviceVerifyMultipleSignatureElement (XMLVerifyContext xscc,
                                           XMLMultipleSignature xmlms,
                                           Element verifyThis)
          throws LoginException
  {
    // Same two passes over one element of a multiple signature, with the same handling of errors
    // as serviceVerifySingleSignature.
    notifyOperationStart("serviceVerifyMultipleSignatureElement");
    ensureLoggedIn();
    XMLSignatureVerificationResult r = new VerificationReport();

    try
    {
      checkLicenceLimits();
      checkIAACertificate();
      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);
      r = xmlsf.verifyMultipleSignatureElement(
                                 xscc,
                                 xmlms, verifyThis);
      X509Certificate eeCertificate = r.getSignerOrSigningCertificate();
      if (eeCertificate == null)
        throw new IllegalArgumentException("XML signature doesn't contain the signer certificate");
      r = xmlsf.verifyMultipleSignatureElement(
                                 xscc,
                                 xmlms, verifyThis,
                                 eeCertificate.getPublicKey());
    }
    catch (LoginException loginx)
    {
      throw loginx;
    }
    catch (Exception anyx)
    {
      ((VerificationReport)r).setStatus("INVALID");
      ((VerificationReport)r).addException("serviceVerifyMultipleSignatureElement", 1, anyx, LOG);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifyMultipleSignatureElement");
    }
    return r;
  }

  public String serviceVerifyMultipleSignature(XMLVerifyContext xscc,
                                               XMLMultipleSignature xmlms,
                                               List r)
          throws LoginException
  {
    // Returns the overall status string. The caller's list r is handed to the factory; on any
    // non-login failure one INVALID report carrying the exception is appended to it and INVALID is
    // returned.
    notifyOperationStart("serviceVerifyMultipleSignature");
    ensureLoggedIn();
    String cs = "INVALID";

    try
    {
      checkLicenceLimits();
      checkIAACertificate();

      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this);
      cs = xmlsf.verifyMultipleSignature(
                                 xscc,
                                 xmlms,
                                 r);
    }
    catch (LoginException loginx)
    {
      throw loginx;
    }
    catch (Exception anyx)
    {
      VerificationReport vr = new VerificationReport();
      vr.setStatus("INVALID");
      vr.addException("serviceVerifyMultipleSignature", 1, anyx, LOG);
      r.add(vr);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifyMultipleSignature");
    }
    return cs;
  }

  // -- TSL --

  public XMLSignatureVerificationResult serviceVerifyTrustServiceStatusList (XMLVerifyContext os,
                                                                             A2TrustServiceStatusListObject avkr,
                                                                             X509Certificate ixsc)
          throws LoginException
  {
    // A null certificate throws NullPointerException here, before login or any notification.
    return serviceVerifyTrustServiceStatusList(os, avkr, ixsc.getPublicKey());
  }

  public XMLSignatureVerificationResult serviceVerifyTrustServiceStatusList(XMLVerifyContext os,
                                                                            A2TrustServiceStatusListObject avkr,
                                                                            PublicKey p)
          throws LoginException
  {
    // Checks that the list carries its mandatory fields and the TSL namespace before its signature
    // is verified with the given key. Invalid input throws IllegalArgumentException to the caller
    // instead of being recorded in the report; other failures become an INVALID report.
    notifyOperationStart("serviceVerifyTrustServiceStatusList");
    ensureLoggedIn();
    XMLSignatureVerificationResult r = new VerificationReport();
    
    try
    {
      checkLicenceLimits();
      checkIAACertificate();
      if (avkr == null) throw new IllegalArgumentException("null trustservicestatuslistobject");
      if (avkr.getTSLVersionIdentifier()      == 0   ) throw new IllegalArgumentException("empty TSLVersionIdentifier");
      if (avkr.getTSLSequenceNumber()         == 0   ) throw new IllegalArgumentException("empty TSLSequenceNumber");
      if (Util.Empty(avkr.getTSLType())              ) throw new IllegalArgumentException("empty TSLType");
      if (Util.Empty(avkr.getSchemeOperatorNameEnglish())) throw new IllegalArgumentException("empty SchemeOperatorName");
      if (Util.Empty(avkr.getSchemeTerritory())      ) throw new IllegalArgumentException("empty SchemeTerritory");
      if (avkr.getHistoricalInformationPeriod() == 0)
        throw new IllegalArgumentException("empty HistoricalInformationPeriod");
      if (avkr.getListIssueDateTime() == null)        throw new IllegalArgumentException("empty ListIssueDateTime");
      if (avkr.getNextUpdate()        == null)        throw new IllegalArgumentException("empty NextUpdate");
      if (avkr.getSignatureElement()  == null)        throw new IllegalArgumentException("TSL is not signed");
      // The namespace is searched among the xmlns attributes of the root element of the document
      // that owns the signature.
      if (!CertUtil.getXmlnsAttributes(avkr.getSignatureElement().getOwnerDocument().getDocumentElement()).contains("http://uri.etsi.org/02231/v2#"))
        throw new IllegalArgumentException("Bad namespace (not a TSL)");
      Document d = avkr.getSignatureElement().getOwnerDocument();

      // The factory is built around the list object, and the document is verified with TSL.xml as
      // its base URI.
      A2XMLSignatureFactory xmlsf = new A2XMLSignatureFactory(this, avkr);
      r = xmlsf.verifySingleSignature(
                                 os,
                                 d, "TSL.xml",
                                 p);
    }
    catch (LoginException loginx)
    {
      throw loginx;
    }
    catch (IllegalArgumentException argx)
    {
      throw argx;
    }
    catch (Exception anyx)
    {
      ((VerificationReport)r).setStatus("INVALID");
      ((VerificationReport)r).addException("serviceVerifySingleSignature", 2, anyx, LOG);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceVerifyTrustServiceStatusList");
    }
    return r;
  }

  public XMLSignatureFactory serviceGetXMLSignatureFactory()
          throws LoginException
  {
    notifyOperationStart("serviceGetXMLSignatureFactory");
    ensureLoggedIn();
    XMLSignatureFactory sf = null;
    try
    {
      // The licence is checked on each request, and each call returns a fresh factory with its
      // cache field cleared.
      checkLicence();
      sf = new A2XMLSignatureFactory(this);
      ((A2XMLSignatureFactory) sf).cache = null;
      return sf;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetXMLSignatureFactory");
    }
  }

  /**
   * Sets signature policy.
   * @param policy the signature policy
   * @throws LoginException
   */
  public void serviceSetSignaturePolicy(SignaturePolicy policy)
          throws LoginException
  {
    notifyOperationStart("serviceSetSignaturePolicy");
    ensureLoggedIn();
    try
    {
      // A null policy clears the setting, as serviceReset does.
      signaturePolicy = policy;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetSignaturePolicy");
    }
  }

  /**
   * Gets signature policy.
   * @return the signature policy
   * @throws LoginException
   */
  public SignaturePolicy serviceGetSignaturePolicy()
          throws LoginException
  {
    notifyOperationStart("serviceGetSignaturePolicy");
    ensureLoggedIn();
    SignaturePolicy sp = null;
    try
    {
      return signaturePolicy;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetSignaturePolicy");
    }
  }

  /**
   * Sets the external CRL access helper to be used by the API.
   * @param accessHelper the implementation of the external CRL access helper
   * @throws LoginException
   */
  public void serviceSetCRLAccessHelper(CRLAccessHelper accessHelper)
          throws LoginException
  {
    notifyOperationStart("serviceSetCRLAccessHelper");
    ensureLoggedIn();
    try
    {
      // Setting null makes getCRLAccessHelper fall back to the default helper again.
      crlAccessHelper = accessHelper;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLAccessHelper");
    }
  }

  /**
   * Gets the external CRL access helper used by the API. Can be null.
   * @return the external CRL access helper
   * @throws LoginException
   */
  public CRLAccessHelper serviceGetCRLAccessHelper()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLAccessHelper");
    ensureLoggedIn();
    CRLAccessHelper h = null;
    try
    {
      return crlAccessHelper;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLAccessHelper");
    }
  }

  /**
   * Sets the time stamp handler for signature creation purpose.
   * @param handler time stamp handler
   * @throws LoginException
   */
  public void serviceSetTimeStampHandler(TimeStampHandler handler)
          throws LoginException
  {
    notifyOperationStart("serviceSetTimeStampHandler");
    ensureLoggedIn();
    try
    {
      timeStampHandler = handler;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetTimeStampHandler");
    }
  }

  /**
   * Gets the time stamp handler used by the API for signature creation purpose.
   * @return the time stamp handler
   * @throws LoginException
   */
  public TimeStampHandler serviceGetTimeStampHandler()
          throws LoginException
  {
    notifyOperationStart("serviceGetTimeStampHandler");
    ensureLoggedIn();
    TimeStampHandler h = null;
    try
    {
      return timeStampHandler;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetTimeStampHandler");
    }
  }

  /**
   * Gets the time stamp checker used by the API for signature verification purpose.
   * @return the time stamp checker
   * @throws LoginException
   */
  public TimeStampChecker serviceGetTimeStampChecker()
          throws LoginException
  {
    notifyOperationStart("serviceGetTimeStampChecker");
    ensureLoggedIn();
    TimeStampChecker c = null;
    try
    {
      // Unlike the handler, the checker exists from construction on and serviceReset does not
      // replace it.
      return timeStampChecker;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetTimeStampChecker");
    }
  }

  /**
   * Sets after producedAt limit to verify OCSP response.
   * The minimum limit is 1 and the maximum limit is 180.
   * @param days the new after producedAt limit
   * @throws LoginException
   * @throws IllegalArgumentException
   */
  public void serviceSetOCSPAfterProducedAtLimit (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterProducedAtLimit");
    ensureLoggedIn();
    try
    {
      setOCSPAfterProducedAtLimit(days);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterProducedAtLimit");
    }
  }
  public void serviceSetOCSPAfterProducedAtLimitUnChecked (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterProducedAtLimitUnChecked");
    ensureLoggedIn();
    try
    {
      // Only the lower bound of the checked setter applies here, so for example 365 is accepted.
      if (days < 1)
      {
        StringBuffer errmsg = new StringBuffer();
        errmsg.append("Limit must be >= ").append(1);
        errmsg.append(" but got value ").append(days);
        throw new IllegalArgumentException(errmsg.toString());
      }
      synchronized (lock)
      {
        ocspAfterProducedAtLimit = days;
      }
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterProducedAtLimitUnChecked");
    }
  }

  /**
   * Gets the current limit for after produced at timming.
   * @return the limit of produced at timming in days
   * @throws LoginException
   */
  public int serviceGetOCSPAfterProducedAtLimit()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPAfterProducedAtLimit");
    ensureLoggedIn();
    int days = 0;
    try
    {
      return getOCSPAfterProducedAtLimit();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPAfterProducedAtLimit");
    }
  }

  /**
   * Sets after thisUpdate limit to verify OCSP response.
   * The minimum limit is 1 and the maximum limit is 180.
   * @param days the new after thisUpdate limit
   * @throws LoginException
   * @throws IllegalArgumentException
   */
  public void serviceSetOCSPAfterThisUpdateLimit (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterThisUpdateLimit");
    ensureLoggedIn();
    try
    {
      setOCSPAfterThisUpdateLimit(days);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterThisUpdateLimit");
    }
  }

  public void serviceSetOCSPAfterThisUpdateLimitUnChecked (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterThisUpdateLimitUnChecked");
    ensureLoggedIn();
    try
    {
      // Same lower bound as the checked setter but no upper bound; 1000 is accepted.
      if (days < 1)
      {
        StringBuffer errmsg = new StringBuffer();
        errmsg.append("Limit must be >= ").append(1);
        errmsg.append(" but got value ").append(days);
        throw new IllegalArgumentException(errmsg.toString());
      }
      synchronized (lock)
      {
        ocspAfterThisUpdateLimit = days;
      }
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterThisUpdateLimitUnChecked");
    }
  }

  /**
   * Gets the current limit for after thisUpdate timming.
   * @return the limit of thisUpdate timming in days
   * @throws LoginException
   */
  public int serviceGetOCSPAfterThisUpdateLimit()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPAfterThisUpdateLimit");
    ensureLoggedIn();
    int days = 0;
    try
    {
      return getOCSPAfterThisUpdateLimit();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPAfterThisUpdateLimit");
    }
  }

  /**
   * Sets after nextUpdate limit to verify OCSP response.
   * The minimum limit is 0 and the maximum limit is 60.
   * @param days the new after nextUpdate limit
   * @throws LoginException
   * @throws IllegalArgumentException
   */
  public void serviceSetOCSPAfterNextUpdateLimit (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterNextUpdateLimit");
    ensureLoggedIn();
    try
    {
      setOCSPAfterNextUpdateLimit(days);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterNextUpdateLimit");
    }
  }

  public void serviceSetOCSPAfterNextUpdateLimitUnChecked (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetOCSPAfterNextUpdateLimitUnChecked");
    ensureLoggedIn();
    try
    {
      // Zero is allowed and only negative values throw; there is no upper bound.
      if (days < 0)
      {
        StringBuffer errmsg = new StringBuffer();
        errmsg.append("Limit must be >= ").append(0);
        errmsg.append(" but got value ").append(days);
        throw new IllegalArgumentException(errmsg.toString());
      }
      synchronized (lock)
      {
        ocspAfterNextUpdateLimit = days;
      }
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAfterNextUpdateLimitUnChecked");
    }
  }

  /**
   * Gets the current limit for after nextUpdate timming.
   * @return the limit of nextUpdate timming in days
   * @throws LoginException
   */
  public int serviceGetOCSPAfterNextUpdateLimit()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPAfterNextUpdateLimit");
    ensureLoggedIn();
    int days = 0;
    try
    {
      return getOCSPAfterNextUpdateLimit();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPAfterNextUpdateLimit");
    }
  }

  /**
   * Sets freshness check enabled property of OCSP responses.
   * @param enabled the freshness check enabled property to be set
   * @throws LoginException
   */
  public void serviceSetOCSPFreshnessCheckEnabled (boolean enabled)
          throws LoginException
  {
    notifyOperationStart("serviceSetOCSPFreshnessCheckEnabled");
    ensureLoggedIn();
    try
    {
      setOCSPFreshnessCheckEnabled(enabled);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPFreshnessCheckEnabled");
    }
  }

  /**
   * Gets the current value of the freshness check enabled internal flag for OCSP responses.
   * @return the internal flag value
   * @throws LoginException
   */
  public boolean serviceGetOCSPFreshnessCheckEnabled()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPFreshnessCheckEnabled");
    ensureLoggedIn();
    boolean b = true;
    try
    {
      return isOCSPFreshnessCheckEnabled();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPFreshnessCheckEnabled");
    }
  }

  /**
   * Sets internal OCSP infos.
   * @param infos an OCSPAvailabilityInfos implementation instance
   * @throws LoginException
   */
  public void serviceSetOCSPAvailabilityInfos (OCSPAvailabilityInfos infos)
          throws LoginException
  {
    notifyOperationStart("serviceSetOCSPAvailabilityInfos");
    ensureLoggedIn();
    try
    {
      // Null until set; serviceReset clears it again.
      ocspAvailabilityInfos = infos;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetOCSPAvailabilityInfos");
    }
  }

  /**
   * Gets internal OCSP infos.
   * @return an OCSPAvailabilityInfos implementation instance
   * @throws LoginException
   */
  public OCSPAvailabilityInfos serviceGetOCSPAvailabilityInfos()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPAvailabilityInfos");
    ensureLoggedIn();
    OCSPAvailabilityInfos r = null;
    try
    {
      return ocspAvailabilityInfos;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPAvailabilityInfos");
    }
  }

  public OCSPChecker serviceGetOCSPChecker()
          throws LoginException
  {
    notifyOperationStart("serviceGetOCSPChecker");
    ensureLoggedIn();
    OCSPChecker c = null;
    try
    {
      return ocspChecker;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetOCSPChecker");
    }
  }

  public SignatureBitString_ serviceSignOcspTBSRequest (TBSRequest_ tbs,
                                                                 java.util.Vector certificates)
          throws LoginException, OCSPDecodeException, OCSPEncodeException,
                 OCSPException
  {
    // Null arguments are rejected before login or any notification.
    if (tbs == null) throw new NullPointerException("null tbsrequest");
    if (certificates == null) throw new NullPointerException("null certsvector");
    
    notifyOperationStart("serviceSignOcspTBSRequest");
    String mods = null;
    byte [] sv = null;
    ensureLoggedIn();
    try
    {
      // The IAA certificate check runs here, but unlike the XML signing services there is no
      // licence-limit check.
      checkIAACertificate();
      A2ApiModelSig sigModel = getA2ApiModel().getSigModel();
      X500PrivateCredential spc = getSignerPrivateCredential();
      X509Certificate x509Cert = spc.getCertificate();
      PrivateKey pk = spc.getPrivateKey();
      
      X509Certificate[] xcs = null;
      // build the certificate path of the signing EE cert
      int usage = 1;
      CertPathBuilderAndValidatorResult res =
        buildCertPath (x509Cert, usage);
      Provider pp = getSignatureProvider(sigModel);

      java.util.List<? extends java.security.cert.Certificate> aux =
        res.getBuilderResult().getCertPath().getCertificates();
      xcs = new X509Certificate[aux.size() + 1];
      int ii = 0;
      for (java.util.Iterator i = aux.iterator(); i.hasNext(); ii++) xcs[ii] = (X509Certificate) i.next();
      xcs[ii] = res.getTrustAnchor().getTrustedCert();

      sigModel.notifyBeforeSigning("serviceSignOcspTBSRequest", xcs);

      if (!isBypassRevocationCheckEnabled())
      {
        certificateChecker.buildAndValidateCertPath(x509Cert, usage);
      }

      // The chain is appended to the caller's vector, in the same order as the XML services embed
      // it, before the signature is made, so a later signing failure leaves these certificates in
      // the vector.
      for (int i = 0; i < xcs.length; i++) certificates.addElement(xcs[i]);

      ByteArrayOutputStream saveHere = new ByteArrayOutputStream();
      // The Signature is picked from the signer certificate's public key and the PSE provider; the
      // encoded TBS request is signed and the algorithm name travels with the value.
      Signature sh = CertUtil.createSignature(x509Cert.getPublicKey(), pp);
      sh.initSign(pk);
      sh.update(tbs.getEncoded());
      mods = sh.getAlgorithm();
      sv = sh.sign();
    }
    catch (Exception x)
    {
      // Every failure after login, including path and login errors of the signing control, leaves
      // as OCSPException; a failing IAA login before the try still surfaces as LoginException.
      throw new OCSPException("Unable to sign TBSRequest", x);
    }
    finally
    {
      logoutIfNeeded();
      signingControl.logoutIfNeeded();
      notifyOperationEnd("serviceSignOcspTBSRequest");
    }
    return new SignatureBitString_(sv, mods);
  }

  public AsymmetricCryptoSupport serviceGetAsymmetricCryptoSupport()
          throws LoginException
  {
    notifyOperationStart("serviceGetAsymmetricCryptoSupport");
    ensureLoggedIn();
    AsymmetricCryptoSupport acs = null;
    try
    {
      // The licence is checked on each request, and each call returns a fresh support object.
      checkLicence();
      acs = new A2AsymmetricCryptoSupport(this);
      return acs;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetAsymmetricCryptoSupport");
    }
  }

  public int[] serviceDoEncrypt(InputStream in, long length,
                                OutputStream out,
                                java.security.cert.Certificate[] certificates,
                                MessageDigest messageDigest,
                                Callback c)
          throws NoSuchAlgorithmException, InvalidKeyException,
                 NoSuchProviderException, NoSuchPaddingException,
                 IOException, NullPointerException,
                 LoginException, ApiException,
                 ClassCastException,
                 CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceDoEncrypt");
    ensureLoggedIn();
    int[] r = null;
    try
    {
      checkIAACertificate();
      // Each recipient certificate is validated for encryption before any input is read, and the
      // first failing one aborts the call.
      checkCertificates(certificates, ApiConstants.OPER_ENCRYPT);
      r = (new A2AsymmetricCryptoSupport(this)).encrypt (in, length,
                                                         out,
                                                         certificates,
                                                         messageDigest,
                                                         c);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceDoEncrypt");
    }
    return r;
  }
  
  public 
  int[] serviceDoEncrypt(InputStream in, long length, OutputStream out,
                         MessageDigest messageDigest,
                         Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           LoginException, ApiException, ClassCastException,
           CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceDoEncrypt");
    ensureLoggedIn();
    int[] r = null;
    try
    {
      checkIAACertificate();
      // Encrypts for the decryptor's own certificate, so the decrypting control logs in here and
      // its flag decides the extra logout below.
      X509Certificate c509v3 = getDecryptorCertificate();
      java.security.cert.Certificate[] certificates = new java.security.cert.Certificate[] { c509v3 };

      checkCertificates(certificates, ApiConstants.OPER_ENCRYPT);

      r = (new A2AsymmetricCryptoSupport(this)).encrypt (in, length,
                                                         out,
                                                         certificates,
                                                         messageDigest,
                                                         c);
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("serviceDoEncrypt");
    }
    return r;
  }

  public 
  void serviceDoEncryptFile(File in, File out,
                            java.security.cert.Certificate[] certs,
                            Callback callback)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           LoginException, ApiException, ClassCastException,
           CertPathBuilderException, CertPathValidatorException

  {
    notifyOperationStart("serviceDoEncryptFile");
    ensureLoggedIn();
    try
    {
      // The certificates are vetted before the input file is opened, so a bad recipient fails
      // before any file access.
      checkIAACertificate();

      // checks certificates
      checkCertificates(certs, ApiConstants.OPER_ENCRYPT);
      
      (new A2AsymmetricCryptoSupport(this))
        .encryptFile(new FileInputStream(in), in.length(),
                     in.getAbsolutePath(),
                     out.getAbsolutePath(),
                     certs,
                     callback);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceDoEncryptFile");
    }
  }

  byte[] decryptLoggedIn(InputStream in, long length,
                             OutputStream out, MessageDigest messageDigest, boolean harassTransfer, Callback c)
          throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
                 NoSuchPaddingException, IOException, NullPointerException,
                 AsymmetricCryptoSupport.InvalidEncryptedContentException,
                 AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
                 LoginException, ApiException
  {
    notifyOperationStart("supportDoLoggedInUserDecrypt");
    ensureLoggedIn();
    byte[] r = null;
    try
    {
      // The IAA certificate is checked before the decrypting login, and the caller's digest and
      // flags go unchanged into decryptInternal.
      checkIAACertificate();

      A2AsymmetricCryptoSupport acs = new A2AsymmetricCryptoSupport(this);
      X500PrivateCredential spc = getDecryptorPrivateCredential();
      PrivateKey pk = spc.getPrivateKey();
      X509Certificate c509 = spc.getCertificate();
      r = acs.decryptInternal(
                     in, length, out,
                     c509,
                     pk,
                     messageDigest, harassTransfer,
                     c,
                     true);
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("supportDoLoggedInUserDecrypt");
    }
    return r;
  }

  public void serviceDoDecrypt(InputStream in, long length, OutputStream out,
                               Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           AsymmetricCryptoSupport.InvalidEncryptedContentException,
           AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
           LoginException, ApiException
  {
    // Wraps decryptLoggedIn in its own notification pair, so listeners see serviceDoDecrypt around
    // supportDoLoggedInUserDecrypt; the digest passed is null and the flag is true.
    notifyOperationStart("serviceDoDecrypt");
    try
    {
      decryptLoggedIn(in, length, out, null, true, c);
    }
    finally
    {
      notifyOperationEnd("serviceDoDecrypt");
    }
  }

  void decryptFileLoggedIn(OutputStream out, String outEC,
                               String inEC, Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           AsymmetricCryptoSupport.InvalidEncryptedContentException,
           AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
           LoginException, ApiException
  {
    notifyOperationStart("supportDoLoggedInUserDecryptFile");
    ensureLoggedIn();
    try
    {
      // File variant: out is an already open stream, and the two names are handed on unchanged to
      // decryptFileInternal.
      checkIAACertificate();

      A2AsymmetricCryptoSupport acs = new A2AsymmetricCryptoSupport(this);
      X500PrivateCredential spc = getDecryptorPrivateCredential();
      PrivateKey pk = spc.getPrivateKey();
      X509Certificate c509 = spc.getCertificate();
      acs.decryptFileInternal(out, outEC, inEC,
                     c509,
                     pk,
                     c,
                     true);
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("supportDoLoggedInUserDecryptFile");
    }
  }

  public void serviceDoDecryptFile(File in, File out,
                                   Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           AsymmetricCryptoSupport.InvalidEncryptedContentException,
           AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
           LoginException, ApiException
  {
    notifyOperationStart("serviceDoDecryptFile");
    ensureLoggedIn();
    try
    {
      checkIAACertificate();

      A2AsymmetricCryptoSupport acs = new A2AsymmetricCryptoSupport(this);
      X500PrivateCredential spc = getDecryptorPrivateCredential();
      PrivateKey pk = spc.getPrivateKey();
      X509Certificate c509 = spc.getCertificate();
      // The output stream is opened here, so the output file is created or truncated before
      // decryption starts.
      acs.decryptFileInternal(new FileOutputStream(out), out.getAbsolutePath(), in.getAbsolutePath(),
                     c509,
                     pk,
                     c,
                     true);
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("serviceDoDecryptFile");
    }
  }

  public void serviceDoDecryptAndEncryptFor(java.security.cert.Certificate certFor,
                                    InputStream in,
                                    long length,
                                    OutputStream out,
                                    Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           AsymmetricCryptoSupport.InvalidEncryptedContentException,
           AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
           LoginException, ApiException,
           ClassCastException,
           CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("serviceDoDecryptAndEncryptFor");
    ensureLoggedIn();
    try
    {
      checkIAACertificate();

      A2AsymmetricCryptoSupport acs = new A2AsymmetricCryptoSupport(this);
      X500PrivateCredential spc = getDecryptorPrivateCredential();
      PrivateKey pk = spc.getPrivateKey();
      X509Certificate c509 = spc.getCertificate();

      // ! check cert for encrypt
      Certificate[] aux = new java.security.cert.Certificate[] { certFor };
      // The target certificate is vetted with usage 3 after the decrypting login but before any
      // data is read, so an unacceptable recipient fails without producing output.
      checkCertificates (aux, 3);

      acs.decryptAndEncryptForInternal (certFor, in, length,
                     out,
                     c509,
                     pk,
                     c,
                     true);
    }
    finally
    {
      logoutIfNeeded();
      decryptingControl.logoutIfNeeded();
      notifyOperationEnd("serviceDoDecryptAndEncryptFor");
    }
  }

  void decryptAndEncryptForLoggedIn(java.security.cert.Certificate certFor,
                                    InputStream in,
                                    long length,
                                    OutputStream out,
                                    Callback c)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
           NoSuchPaddingException, IOException, NullPointerException,
           AsymmetricCryptoSupport.InvalidEncryptedContentException,
           AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException,
           LoginException, ApiException,
           ClassCastException,
           CertPathBuilderException, CertPathValidatorException
  {
    notifyOperationStart("supportDoLoggedInUserDecryptAndEncryptFor");
    try
    {
      // Nested: this notification pair wraps the service's own pair.
      serviceDoDecryptAndEncryptFor(certFor, in, length, out, c);
    }
    finally
    {
      notifyOperationEnd("supportDoLoggedInUserDecryptAndEncryptFor");
    }
  }

  // -- CRL --

  public void serviceSetCRLAfterThisUpdateLimit (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetCRLAfterThisUpdateLimit");
    ensureLoggedIn();
    try
    {
      setCRLAfterThisUpdateLimit(days);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLAfterThisUpdateLimit");
    }
  }

  public void serviceSetCRLAfterThisUpdateLimitUnChecked (int days)
          throws LoginException, IllegalArgumentException
  {
    // only the lower bound is checked here
    notifyOperationStart("serviceSetCRLAfterThisUpdateLimitUnChecked");
    ensureLoggedIn();
    try
    {
      // Lower bound only; 30 is accepted here, although the checked setter stops at 5.
      if (days < 1)
      {
        StringBuffer errmsg = new StringBuffer();
        errmsg.append("Limit must be >= ").append(1);
        errmsg.append(" but got value ").append(days);
        throw new IllegalArgumentException(errmsg.toString());
      }
      synchronized (lock)
      {
        crlAfterThisUpdateLimit = days;
      }
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLAfterThisUpdateLimitUnChecked");
    }
  }

  public int serviceGetCRLAfterThisUpdateLimit()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLAfterThisUpdateLimit");
    ensureLoggedIn();
    int l = 0;
    try
    {
      return getCRLAfterThisUpdateLimit();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLAfterThisUpdateLimit");
    }
  }

  public void serviceSetCRLAfterNextUpdateLimit (int days)
          throws LoginException, IllegalArgumentException
  {
    notifyOperationStart("serviceSetCRLAfterNextUpdateLimit");
    ensureLoggedIn();
    try
    {
      setCRLAfterNextUpdateLimit(days);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLAfterNextUpdateLimit");
    }
  }

  public void serviceSetCRLAfterNextUpdateLimitUnChecked (int days)
          throws LoginException, IllegalArgumentException
  {
    // only the lower bound is checked here
    notifyOperationStart("serviceSetCRLAfterNextUpdateLimitUnChecked");
    ensureLoggedIn();
    try
    {
      // Zero is allowed and there is no upper bound, while the checked setter stops at 4.
      if (days < 0)
      {
        StringBuffer errmsg = new StringBuffer();
        errmsg.append("Limit must be >= ").append(0);
        errmsg.append(" but got value ").append(days);
        throw new IllegalArgumentException(errmsg.toString());
      }
      synchronized (lock)
      {
        crlAfterNextUpdateLimit = days;
      }
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLAfterNextUpdateLimitUnChecked");
    }
  }

  public int serviceGetCRLAfterNextUpdateLimit()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLAfterNextUpdateLimit");
    ensureLoggedIn();
    int l = 0;
    try
    {
      return getCRLAfterNextUpdateLimit();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLAfterNextUpdateLimit");
    }
  }

  public void serviceSetCRLFreshnessCheckEnabled(boolean enabled)
    throws LoginException
  {
    notifyOperationStart("serviceSetCRLFreshnessCheckEnabled");
    ensureLoggedIn();
    try
    {
      setCRLFreshnessCheckEnabled(enabled);
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceSetCRLFreshnessCheckEnabled");
    }
  }

  public boolean serviceGetCRLFreshnessCheckEnabled()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLFreshnessCheckEnabled");
    ensureLoggedIn();
    boolean b = true;
    try
    {
      return isCRLFreshnessCheckEnabled();
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLFreshnessCheckEnabled");
    }
  }
  
  public CRLChecker serviceGetCRLChecker()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLChecker");
    ensureLoggedIn();
    CRLChecker c = null;
    try
    {
      return crlChecker;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLChecker");
    }
  }

  public CRLRegistry serviceGetCRLRegistry()
          throws LoginException
  {
    notifyOperationStart("serviceGetCRLRegistry");
    ensureLoggedIn();
    CRLRegistry r = null;
    try
    {
      return crlRegistry;
    }
    finally
    {
      logoutIfNeeded();
      notifyOperationEnd("serviceGetCRLRegistry");
    }
  }

  // --- ApiControl implementation ---

  protected void engineLogin()
          throws LoginException
  {
    // These overrides of the ApiControl hooks act on the IAA LoginContext created in the
    // constructor.
    loginContext.login();
  }

  protected void engineLogout()
          throws LoginException
  {
    loginContext.logout();
  }

  protected Subject engineGetSubject()
  {
    return loginContext.getSubject();
  }

  public ApiModel getModel()
  {
    return model;
  }

  /**
   * Synchronized on this control. It calls super.login only when not yet logged in; on failure it
   * clears the model's subject certificate and principal, marks the control logged out and
   * rethrows. Whether or not a login just happened, it then re-probes the key store with the IAA
   * private key, and a failed probe logs out and throws LoginDeniedKeyStoreNotAvailableException.
   */
  public synchronized void login() throws LoginException
  {
    if (notificationEnabled)
    {
      getA2ApiModel().fireLogin("login");
    }
    LoginException loginx = null;
    isLoggedIn();
    try
    {
      if (!isLoggedIn())
      {
        super.login();
      }
    }
    catch (LoginException x)
    {
      loginx = x;
      try
      {
        // Each reset is guarded on its own, so one failing setter neither stops the other nor
        // replaces the login error.
        model.setSubjectCertificate((X509Certificate) null);
      } catch (Exception skip) { }
      try
      {
        model.setSubjectPrincipal((X500Principal) null);
      } catch (Exception skip) { }
      isLoggedIn(false);
    }
    if (loginx != null)
    {
      throw loginx;
    }
    try
    {
      // The probe result replaces the cached object, so a PKCS#11 Signature built on the first
      // probe is reused by later ones.
      keyStoreObject = updateKeyStoreObject(model, keyStoreObject, getPrivateKey2());
    }
    catch (Exception x)
    {
      try { logout(); } catch (Exception ignore) { }
      throw new LoginDeniedKeyStoreNotAvailableException("KeyStore is not available: " + model.getNameOfKeyStore(), x);
    }
  }

  public synchronized Subject getSubject()
  {
    return super.getSubject();
  }

  public synchronized void logout() throws LoginException
  {
    if (notificationEnabled)
    {
      getA2ApiModel().fireLogout("logout");
    }
    super.logout();
  }

  public synchronized int getAuthAttemptNO()
  {
    return super.getAuthAttemptNO();
  }

  protected synchronized void setAuthAttemptNO(int n)
  {
    super.setAuthAttemptNO(n);
  }

  public synchronized boolean isLoggedIn()
  {
    return super.isLoggedIn();
  }

  protected synchronized void isLoggedIn(boolean b)
  {
    // The old value is read before the base updates it, so the LOGGED IN/OUT event, tagged iaa,
    // fires only on an actual change.
    Boolean lo = new Boolean(isLoggedIn());
    Boolean ln = new Boolean(b);
    super.isLoggedIn(b);
    if (notificationEnabled && !lo.equals(ln))
    {
      getA2ApiModel().notifyPropertyChange("LOGGED IN/OUT", new Boolean(b), "iaa");
    }
  }

  protected synchronized int getNumberOfSuccessfulLogins()
  {
    return super.getNumberOfSuccessfulLogins();
  }

  /**
   * The IAA model certificate is checked before the count is stored, so a failing check throws and
   * leaves the count unchanged. A count of 1 also fires the model's first-successful-IAA event.
   */
  protected void setNumberOfSuccessfulLogins(int nsl) throws LoginException
  {
    certificateVerifier.checkModelCertificate();
    super.setNumberOfSuccessfulLogins(nsl);
    if (nsl == 1)
    {
      model.fireFirstSuccessfulIAA();
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("{A2ApiControlImpl: LoginConfiguration=");
    sb.append(getConfiguration());
    sb.append(", LoginContext=");
    sb.append(getLoginContext());
    sb.append("}");
    return sb.toString();
  }

  // control of the signing subject
  private class SigningControl extends ApiControl
                               implements PropertyChangeListener, LoginControl
  {
    /**
     * The signing model; the constructor stores this control in its apiControl field and listens
     * to its retain flag.
     */
    A2ApiModelSig model;

    // ----- inner API control stuff ----------------------------------

    private boolean forceLogoutOnDone;
    private Configuration loginConfiguration;
    private LoginContext loginContext;
    private CertificateVerifier certificateVerifier;

    /**
     * Each counted signing login must first pass this control's verifier, which treats an
     * A2ApiModelSig as the signing case.
     */
    protected void setNumberOfSuccessfulLogins(int nsl) throws LoginException
    {
      certificateVerifier.checkModelCertificate();
      super.setNumberOfSuccessfulLogins(nsl);
    }

    protected void engineLogin()
            throws LoginException
    {
      loginContext.login();
    }

    protected void engineLogout()
            throws LoginException
    {
      loginContext.logout();
    }

    protected Subject engineGetSubject()
    {
      return loginContext.getSubject();
    }

    // -----

    SigningControl(A2ApiModelSig model)
            throws ApiException
    {
      // Mirrors createLoginContext with the signing model, so the signing subject gets its own
      // LoginContext; on the non-Java-5 path it also replaces the JVM-wide JAAS configuration. Any
      // failure, reflection errors included, becomes ApiException.
      try
      {
        this.model = model;
        forceLogoutOnDone = !model.isRetainIAA();
        this.model.apiControl = this; // register this control in the model

        loginConfiguration =
          FallbackLoginConfiguration.create(this.model, Integer.MIN_VALUE);
        if (Util.IsJava5())
        {
          ClassLoader loader = getClass().getClassLoader();
          Class clazz = loader.loadClass("javax.security.auth.login.LoginContext");
          Constructor constructor =
            clazz.getConstructor(new Class[]
              {
                loader.loadClass("java.lang.String"),
                loader.loadClass("javax.security.auth.Subject"),
                loader.loadClass("javax.security.auth.callback.CallbackHandler"),
                loader.loadClass("javax.security.auth.login.Configuration")
              });
          loginContext = (LoginContext) constructor.newInstance(new Object[]
            {
          this.model.getAppName(),
          new Subject(),
          this.model.getLoginGUIComponent(),
          loginConfiguration
        });
        }
        else
        {
          Configuration.setConfiguration(loginConfiguration);
          loginContext = new LoginContext(this.model.getAppName(),
                                          new Subject(),
                                          this.model.getLoginGUIComponent());
        }

        this.model.addPropertyChangeListener("USER_MANDATE_RETAIN_IAA", this);

        // Bound to the outer control for the checker, time source and IAA key, and to this control
        // for the model that is checked and the logout on failure.
        certificateVerifier = new CertificateVerifier(A2ApiControlImpl.this, this);
      }
      catch (Throwable x)
      {
        throw new ApiException("Unable to create SigningControl", x);
      }
    }

    /**
     * Unlike the outer control, this writes the received value straight back to the model and sets
     * its own logout flag, independent of the IAA one.
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
      Boolean newValue = (Boolean)pce.getNewValue();

      forceLogoutOnDone = !newValue.booleanValue();
      // reflect external property-change
      model.setRetainIAA(newValue.booleanValue());

      if (A2ApiControlImpl.this.debug)
      {
        A2ApiControlImpl.LOG.debug("SigningControl: propertyChange: PROPERTY_USER_MANDATE_RETAIN_IAA=" +
                newValue.booleanValue());
      }
    }

    public ApiModel getModel()
    {
      return model;
    }

    // -----

    private Object keyStoreObject = null;
    /**
     * Reads the key without logging in; it is used only on the already-logged-in path of
     * ensureLoggedIn.
     */
    private PrivateKey getPrivateKey3()
    {
      X500PrivateCredential spc = null;
      Iterator spci = getSubject().getPrivateCredentials().iterator();
      spc = (X500PrivateCredential) spci.next();
      return spc.getPrivateKey();
    }

    void ensureLoggedIn()
            throws LoginException
    {
      // A fresh login does not probe the key store; only calls made while already logged in
      // re-check it, logging out and throwing when the store has become unavailable.
      if (!isLoggedIn())
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogin("signingLogin"); }
        login();
      }
      else
      {
        try
        {
          keyStoreObject = updateKeyStoreObject(model, keyStoreObject, getPrivateKey3());
        }
        catch (Exception x)
        {
          try { logout(); } catch (Exception ignore) { }
          throw new LoginDeniedKeyStoreNotAvailableException("KeyStore is not available: " + model.getNameOfKeyStore(), x);
        }
      }
    }

    /**
     * Closes the signing session only when its own retain flag is off; the event goes to the IAA
     * model.
     */
    void logoutIfNeeded() throws LoginException
    {
      if (forceLogoutOnDone)
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogout("signingLogout"); }
        super.logout();
      }
    }

    // -----

    public synchronized boolean isLoggedIn()
    {
      return super.isLoggedIn();
    }
    
    /**
     * Fires LOGGED IN/OUT tagged signing on the IAA model, and only when the state changes.
     */
    protected synchronized void isLoggedIn(boolean b)
    {
      Boolean lo = new Boolean(isLoggedIn());
      Boolean ln = new Boolean(b);
      super.isLoggedIn(b);
      if (A2ApiControlImpl.this.notificationEnabled && !lo.equals(ln))
      {
        model.getIAAModel().notifyPropertyChange("LOGGED IN/OUT", new Boolean(b), "signing");
      }
    }
    
    synchronized public void login() throws LoginException
    {
      super.login();
    }
    
    synchronized public void logout() throws LoginException
    {
      super.logout();
    }

      /**
       * A forced login goes through ensureLoggedIn, so it re-probes the key store when already
       * logged in.
       */
      public void forcedLogin() throws LoginException
      {
        ensureLoggedIn();
      }
      /**
       * A forced logout ignores the retain flag.
       */
      public void forcedLogout()
        throws LoginException
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogout("signingLogout"); }
        super.logout();
      }

  }

  // control of the decrypting subject
  private class DecryptingControl extends ApiControl
                                  implements PropertyChangeListener, LoginControl
  {
    /**
     * The decrypting model; the constructor stores this control in its apiControl field and
     * listens to its retain flag.
     */
    A2ApiModelDec model;

    // ----- inner API control stuff ----------------------------------

    private boolean forceLogoutOnDone;
    private Configuration loginConfiguration;
    private LoginContext loginContext;
    private CertificateVerifier certificateVerifier;

    /**
     * Each counted decrypting login must first pass this control's verifier, which treats an
     * A2ApiModelDec as the encryption case.
     */
    protected void setNumberOfSuccessfulLogins(int nsl) throws LoginException
    {
      certificateVerifier.checkModelCertificate();
      super.setNumberOfSuccessfulLogins(nsl);
    }

    protected void engineLogin()
            throws LoginException
    {
      loginContext.login();
    }

    protected void engineLogout()
            throws LoginException
    {
      loginContext.logout();
    }

    protected Subject engineGetSubject()
    {
      return loginContext.getSubject();
    }

    // -----

    DecryptingControl(A2ApiModelDec model)
            throws ApiException
    {
      // Same construction as SigningControl with the decrypting model; any failure becomes
      // ApiException, and the non-Java-5 path also replaces the JVM-wide JAAS configuration.
      try
      {
        this.model = model;
        forceLogoutOnDone = !model.isRetainIAA();
        this.model.apiControl = this; // register this control in the model

        loginConfiguration =
          FallbackLoginConfiguration.create(this.model, Integer.MIN_VALUE);
        if (Util.IsJava5())
        {
          ClassLoader loader = getClass().getClassLoader();
          Class clazz = loader.loadClass("javax.security.auth.login.LoginContext");
          Constructor constructor =
            clazz.getConstructor(new Class[]
              {
                loader.loadClass("java.lang.String"),
                loader.loadClass("javax.security.auth.Subject"),
                loader.loadClass("javax.security.auth.callback.CallbackHandler"),
                loader.loadClass("javax.security.auth.login.Configuration")
              });
          loginContext = (LoginContext) constructor.newInstance(new Object[]
        {
          this.model.getAppName(),
          new Subject(),
          this.model.getLoginGUIComponent(),
          loginConfiguration
        });
        }
        else
        {
          Configuration.setConfiguration(loginConfiguration);
          loginContext = new LoginContext(this.model.getAppName(),
                                          new Subject(),
                                          this.model.getLoginGUIComponent());
        }

        this.model.addPropertyChangeListener("USER_MANDATE_RETAIN_IAA", this);

        certificateVerifier = new CertificateVerifier(A2ApiControlImpl.this, this);
      }
      catch (Throwable x)
      {
        throw new ApiException("Unable to create DecryptingControl", x);
      }
    }

    /**
     * Writes the received value back to the model and sets this control's own logout flag.
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
      Boolean newValue = (Boolean)pce.getNewValue();

      forceLogoutOnDone = !newValue.booleanValue();
      // reflect external property-change
      model.setRetainIAA(newValue.booleanValue());

      if (A2ApiControlImpl.this.debug)
      {
        A2ApiControlImpl.LOG.debug("DecryptingControl: propertyChange: PROPERTY_USER_MANDATE_RETAIN_IAA=" +
                newValue.booleanValue());
      }
    }

    public ApiModel getModel()
    {
      return model;
    }

    // -----

    private Object keyStoreObject = null;
    /**
     * Reads the key without logging in; it is used only on the already-logged-in path of
     * ensureLoggedIn.
     */
    private PrivateKey getPrivateKey4()
    {
      X500PrivateCredential spc = null;
      Iterator spci = getSubject().getPrivateCredentials().iterator();
      spc = (X500PrivateCredential) spci.next();
      return spc.getPrivateKey();
    }

    void ensureLoggedIn()
            throws LoginException
    {
      // As for signing, only a call made while already logged in probes the key store; a fresh
      // login does not.
      if (!isLoggedIn())
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogin("decryptingLogin"); }
        login();
      }
      else
      {
        try
        {
          keyStoreObject = updateKeyStoreObject(model, keyStoreObject, getPrivateKey4());
        }
        catch (Exception x)
        {
          try { logout(); } catch (Exception ignore) { }
          throw new LoginDeniedKeyStoreNotAvailableException("KeyStore is not available: " + model.getNameOfKeyStore(), x);
        }
      }
    }

    /**
     * Closes the decrypting session only when its own retain flag is off.
     */
    void logoutIfNeeded() throws LoginException
    {
      if (forceLogoutOnDone)
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogout("decryptingLogout"); }
        super.logout();
      }
    }

    // -----

    public synchronized boolean isLoggedIn()
    {
      return super.isLoggedIn();
    }
    
    /**
     * Fires LOGGED IN/OUT tagged decrypting on the IAA model, and only on a change.
     */
    protected synchronized void isLoggedIn(boolean b)
    {
      Boolean lo = new Boolean(isLoggedIn());
      Boolean ln = new Boolean(b);
      super.isLoggedIn(b);
      if (A2ApiControlImpl.this.notificationEnabled && !lo.equals(ln))
      {
        model.getIAAModel().notifyPropertyChange("LOGGED IN/OUT", new Boolean(b), "decrypting");
      }
    }
    
    synchronized public void login() throws LoginException
    {
      super.login();
    }
    
    synchronized public void logout() throws LoginException
    {
      super.logout();
    }

      public void forcedLogin() throws LoginException
      {
        ensureLoggedIn();
      }
      public void forcedLogout()
        throws LoginException
      {
        if (A2ApiControlImpl.this.notificationEnabled) { model.getIAAModel().fireLogout("decryptingLogout"); }
        super.logout();
      }

  }

  // checks the certificates of the controls and remembers the accepted ones
  private static class CertificateVerifier
  {
    /**
     * Locking object for synchronized sections.
     */
    private static Object lock = new Object();

    /**
     * Certificates accepted so far.
     */
    private static Vector trustedCertificates = new Vector(); // synchronized access

    /**
     * True when cert's signature verifies with the issuer's public key; any exception, a null
     * argument or an unsupported algorithm included, gives false.
     */
    private static boolean isIssuedBy(X509Certificate issuer, X509Certificate cert)
    {
     
      boolean ok = false;
      
      Exception ex = null;
      
      try { cert.verify(issuer.getPublicKey()); ok = true; }
      catch (Exception x) { ex = x; }
      
      return ok;
    }

    /**
     * Duplicates are skipped by equals, which for certificates compares their encoded forms.
     */
    private static void addTrustedCertificate(X509Certificate c)
    {
      synchronized (lock)
      {
        if (!trustedCertificates.contains(c)) trustedCertificates.addElement(c);
      }
    }

    /**
     * Empties the static set, which affects every verifier, not only this one.
     */
    void clearTrustedCertificates()
    {
      synchronized (lock)
      {
        trustedCertificates.removeAllElements();
      }
    }

    private static boolean isTrustedCertificate(X509Certificate c)
    {
      boolean ok = false;
      synchronized (lock)
      {
        if (trustedCertificates.contains(c)) ok = true;
      }
      return ok;
    }

    // ---

    private A2ApiControlImpl outer;

    /**
     * The control whose model is checked and which is logged out on failure; outer supplies the
     * checker, the time source and the IAA key.
     */
    private ApiControl control;

    CertificateVerifier(A2ApiControlImpl outer, ApiControl control)
    {
      this.outer = outer;
      this.control  = control;
    }

    // ---

    void checkModelCertificate() throws LoginException
    {
      // Checks a model's certificate in fixed steps, each running only while no error has been
      // recorded in x. An A2ApiModelDec is checked as case 3, an A2ApiModelSig as case 1, and
      // anything else as case 5. Steps 1, 2, 5, 6 and 7 apply only to case 5 and only to a
      // certificate not yet accepted; key usage and validity run for every case. On success the
      // certificate joins the accepted set. On failure the model's certificate and principal are
      // cleared, the control is logged out and x is thrown.
      if (A2ApiInit.OnlyCrypto()) throw new LoginException("A2-API is initialized only for crypto");

      LoginException x = null;

      StringBuffer errmsg = new StringBuffer();
      Object obj = control.getModel();
      String oper = "";
      int k = -1;
      X509Certificate xc = null;
      boolean good = false;
      // Dec is tested before Sig; the cases differ only in the message labels, the key-usage text
      // and the case-5 steps.
      if (obj instanceof A2ApiModelDec)
      {
        k = 3;
        oper = "OPER_ENCRYPT";
        xc = ((A2ApiModel)obj).getSubjectCertificate();
        // ! check in the trusted certificate collection
        good = isTrustedCertificate(xc);
      }
      else
      if (obj instanceof A2ApiModelSig)
      {
        k = 1;
        oper = "OPER_SIGN";
        xc = ((A2ApiModel)obj).getSubjectCertificate();
        // ! check in the trusted certificate collection
        good = isTrustedCertificate(xc);
      }
      else
      {
        k = 5;
        oper = "OPER_AUTH";
        xc = ((A2ApiModel)obj).getSubjectCertificate();
        // ! check in the trusted certificate collection
        good = isTrustedCertificate(xc);
      }

      // A certificate not yet accepted goes to A2ApiInit.isCertificateAllowed. Only an exception
      // there records an error; a false answer just leaves good false, so the case-5 steps below
      // run. A null subject certificate throws NullPointerException while the message is built.
      if (!good) // only if xc is still unknown
      {
        errmsg.setLength(0);
        errmsg.append(oper);
        errmsg.append(": not a proper certificate ").
          append(" [Subject=").append(xc.getSubjectX500Principal()).
          append(", Issuer=").append(xc.getIssuerX500Principal()).
          append(", SerialNumber=").append(xc.getSerialNumber()).
          append("]");
        try
        {
          good = A2ApiInit.isCertificateAllowed(k, xc);
        }
        catch (Exception wtfx)
        {
          x = new LoginDeniedNotProperCertificateException(errmsg.toString());
        }
      }

      // Step 1 compares xc against every known certificate without stopping early, so both flags
      // reflect all issuers that verify xc.
      Vector pc = A2ApiInit.copyCertificates();
      Vector ias = A2ApiInit.getIssuingCaCertificates();
      int pcl = pc.size();
      boolean cert = false;    // an issuer of xc is found
      boolean iaaCert = false; // an IAA issuer of xc is found
      if (k == 5 && !good && x == null)
      {
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 1. checking certificate issuer");
        for (int i = 0; i < pcl; i++)
        {
          X509Certificate pci = (X509Certificate) pc.elementAt(i);
          if (isIssuedBy(pci, xc))
          {
            cert = true;
            if (ias.contains(pci))
            {
              iaaCert = true;
              if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + "    IAA certificate issued by: " +
                Util.Substr(xc.getIssuerX500Principal().toString(), 1, 20) + "...");
            }
          }
        }
        
        if (!cert)
        {
          errmsg.setLength(0);
          errmsg.append("Not permitted certificate issuer: ").
            append(xc.getIssuerX500Principal()).
            append(" [Subject=").append(xc.getSubjectX500Principal()).
            append(", SerialNumber=").append(xc.getSerialNumber()).
            append("]");
          x = new LoginDeniedNotProperCertificateException(errmsg.toString());
        }
      }
      // Step 2 applies only when an IAA issuer was found; the DNS name CertUtil extracts must
      // equal one of the two literal values.
      if (k == 5 && !good && iaaCert && x == null)
      {
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 2. checking certificate content");
        if (!CertUtil.getCertificateDnsName(xc).equals("cryptosigno") && !CertUtil.getCertificateDnsName(xc).equals("joker"))
        {
          errmsg.setLength(0);
          errmsg.append("Not a proper certificate for IAA: ").
            append("Subject=").append(xc.getSubjectX500Principal()).
            append(", SerialNumber=").append(xc.getSerialNumber()).
            append(", ").append(CertUtil.getDnsSubjectAltName(xc));
          x = new LoginDeniedNotProperCertificateException(errmsg.toString());
        }
      }
      // Step 3 runs for all cases. BadApiUsageException from the key-usage check is ignored, and a
      // key-usage failure gets a message naming the bit expected for case 5 or case 3.
      if (x == null)
      {
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 3. checking key usage in certificate");
        try
        {
          outer.certificateChecker.checkKeyUsage(xc, k);
        }
        catch (BadApiUsageException skip) { }
        catch (CertificateKeyUsageException auxwtfx)
        {
          errmsg.setLength(0);
          errmsg.append("Invalid key usage in certificate: ").
            append("Subject=").append(xc.getSubjectX500Principal()).
            append(", SerialNumber=").append(xc.getSerialNumber()).append(".\n");
          if (k == 5) errmsg.append("digitalSignature bit is not set in keyUsage extension.");
          else
          if (k == 3) errmsg.append("keyEncipherment bit is not set in keyUsage extension.");
          else errmsg.append(auxwtfx.getMessage());

          x = new LoginDeniedInvalidKeyUsageInCertificateException(errmsg.toString());
        }
      }
      // Step 4 tests validity against the date from timeChecker instead of a new local Date.
      if (x == null)
      {
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 4. checking validity on certificate");
        try
        {
          xc.checkValidity(outer.timeChecker.getDate2());
        }
        catch (CertificateExpiredException expiredx)
        {
          errmsg.setLength(0);
          errmsg.append("Certificate is expired: ").
            append("Subject=").append(xc.getSubjectX500Principal()).
            append(", SerialNumber=").append(xc.getSerialNumber()).
            append(", NotBefore=").append(Util.FormatDate(xc.getNotBefore())).
            append(", NotAfter=").append(Util.FormatDate(xc.getNotAfter()));

          x = new LoginDeniedCertificateExpiredException(errmsg.toString());
        }
        catch (CertificateNotYetValidException notyetvalidx)
        {
          errmsg.setLength(0);
          errmsg.append("Certificate is not yet valid: ").
            append("Subject=").append(xc.getSubjectX500Principal()).
            append(", SerialNumber=").append(xc.getSerialNumber()).
            append(", NotBefore=").append(Util.FormatDate(xc.getNotBefore())).
            append(", NotAfter=").append(Util.FormatDate(xc.getNotAfter()));

          x = new LoginDeniedCertificateNotYetValidException(errmsg.toString());
        }
      }
      // Step 5 passes the model class, the outer control class and the control class to
      // A2ApiInit.CheckJAR; any false answer fails with a plain LoginException.
      if (!good && k == 5 && x == null)
      {
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 5. checking A2-API integrity");
        // ! check JARs of the model, the API control and the control
        if (!A2ApiInit.CheckJAR(((A2ApiModel)obj).getClass()) ||
            !A2ApiInit.CheckJAR(outer.getClass()) ||
            !A2ApiInit.CheckJAR(control.getClass()))
        {
          x = new LoginException("Integrity check failed");
        }
      }
      if (!good && k == 5 && x == null)
      {
        // Step 6: the error text is prepared before any crypto call, so any exception in this
        // block is reported with it. For non-PKCS#11 stores, a timestamp string is signed with the
        // IAA private key and verified with the certificate's public key through the default
        // provider; for PKCS#11 only the creation of the Signature is exercised.
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 6. checking togetherness of certificate and private key");
        int sszip = 0;
        {
          try
          {
            Object sh = null;
            Provider pp = null;
            if (outer.model.isPsePkcs11()) pp = outer.model.getPkcs11Provider();
            Signature sig = CertUtil.createSignature(xc.getPublicKey(), pp);
          
            errmsg.setLength(0);
            errmsg.append("The private key and the public key from certificate is not a keypair.\n");
            errmsg.append("Certificate is issued by ").append(xc.getIssuerX500Principal()).
              append(" [Subject=").append(xc.getSubjectX500Principal()).
              append(", SerialNumber=").append(xc.getSerialNumber()).append("]");
            errmsg.append(".");

            if (!outer.model.isPsePkcs11())
            {
              // sign and verify a test value
              String xdata = "" + System.currentTimeMillis();
              sig.initSign(outer.getPrivateKey2());
              sig.update(xdata.getBytes("UTF-16BE"));
              byte[] s = sig.sign();
              Signature ho = CertUtil.createSignature(xc.getPublicKey(), null);
              ho.initVerify(xc.getPublicKey());
              ho.update(xdata.getBytes("UTF-16BE"));
              boolean verifies = ho.verify(s);
              if (!verifies) throw new SignatureException("Signature is not verified.");
            }
          }
          catch (Exception keypairx)
          {
            x = new LoginDeniedNotKeyPairException(errmsg.toString(), keypairx);
          }
        }
      }
      if (k == 5 && !good && iaaCert && x == null)
      {
        // Step 7 applies the issue-code rules of checkIssueCode to the directory name value of the
        // certificate; a certificate without a directoryName supplies an empty string here.
        if (outer.debug) A2ApiControlImpl.LOG.debug("--- " + oper + " 7. checking certificate content (BUC)");

        StringBuffer buildErr = new StringBuffer();
        boolean c2 = checkIssueCode(getDirectoryNameValue(xc), buildErr);
        if (!c2)
        {
          errmsg.setLength(0);
          errmsg.append("Not a proper certificate for IAA; ").
            append(buildErr);
          x = new LoginDeniedNotProperCertificateException(errmsg.toString());
        }
      }

      // Each cleanup is guarded, so a failing setter or logout does not replace the error being
      // thrown.
      if (x != null)
      {
        try
        {
          ((A2ApiModel)obj).setSubjectCertificate((X509Certificate) null);
        } catch (Exception skip) { }
        try
        {
          ((A2ApiModel)obj).setSubjectPrincipal((X500Principal) null);
        } catch (Exception skip) { }
        try
        {
          control.logout();
        } catch (Exception skip) { }
        throw x;
      }
      else
      {
        // Accepted certificates skip the allowance query and steps 1, 2 and 5 to 7 on later checks
        // by any verifier.
        addTrustedCertificate(xc);
      }
    }

    /**
     * Operation 3 is labelled OPER_ENCRYPT and 1 OPER_SIGN in the messages, anything else
     * OPER_AUTH. An already accepted certificate passes without any check. Otherwise A2ApiInit
     * must allow it for that operation, and both an exception and a false answer become
     * BadApiUsageException with the same message.
     */
    private void validateCertificate(int oper, X509Certificate xc)
            throws BadApiUsageException
    {
      StringBuffer errmsg = new StringBuffer();
      String unused = "";
      String oprt;
      if (oper == 3)
      {
        oprt = "OPER_ENCRYPT";
      }
      else
      if (oper == 1)
      {
        oprt = "OPER_SIGN";
      }
      else
      {
        oprt = "OPER_AUTH";
      }

      if (!isTrustedCertificate(xc)) // only if xc is still unknown
      {
        errmsg.setLength(0);
        errmsg.append(oprt);
        errmsg.append(": not a proper certificate ").
          append(" [Subject=").append(xc.getSubjectX500Principal()).
          append(", Issuer=").append(xc.getIssuerX500Principal()).
          append(", SerialNumber=").append(xc.getSerialNumber()).
          append("]");
        boolean allowed = false;
        try
        {
          allowed = A2ApiInit.isCertificateAllowed(oper, xc);
        }
        catch (Exception wtfx)
        {
          throw new BadApiUsageException(errmsg.toString());
        }
        if (!allowed)
        {
          throw new BadApiUsageException(errmsg.toString());
        }
        // Once allowed, the certificate is accepted for any operation on later calls, since the
        // set does not record which operation admitted it.
        addTrustedCertificate(xc);
      }
    }

  }
}
