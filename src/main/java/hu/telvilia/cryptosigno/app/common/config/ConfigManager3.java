/*
 * Abstract configuration manager that declares loaders for trust anchors, intermediate and end
 * certificates, and CRLs by issuer with or without a date, plus saving a certificate under a type
 * string. addSigningCertificateToPersistentStore builds on saveCertificate to store a signing
 * certificate as type "END".
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;

public abstract class ConfigManager3 extends ConfigManager2 {

  /**
   * Hides ConfigManager2's static logger of the same name for code in this class.
   */
  protected static Log LOGGER = LogFactory.getLog(ConfigManager3.class.getName());

  public ConfigManager3(App app) {
    super(app);
  }

  public abstract Vector loadTrustAnchors() throws Exception ;

  public abstract Vector loadIntermediateCertificates() throws Exception ;

  public abstract Vector loadEndCertificates() throws Exception ;

  public abstract Vector loadCRLs(X500Principal issuer, Date currentdate) throws Exception ;

  public abstract Vector loadCRLs2(X500Principal issuer) throws Exception ;

  public abstract void saveCertificate(X509Certificate certificate, String certificatetype) throws Exception;

  public boolean addSigningCertificateToPersistentStore(X509Certificate signingcertificate) {
    boolean ok = false;
    // Any Throwable from saveCertificate is caught, so the caller gets false with no cause, and
    // true only when the save returns normally.
    try {
      saveCertificate(signingcertificate, "END");
      ok = true;
    }
    catch(Throwable t) {
    }
    return ok;
  }

}
