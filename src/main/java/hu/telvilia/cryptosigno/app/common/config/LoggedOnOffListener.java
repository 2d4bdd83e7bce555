/*
 * On a "LOGGED IN/OUT" event that reports a login, picks the subject certificate for the login
 * type ("iaa", "signing" or "decrypting") from the A2 API model. properCRL then fetches that
 * certificate's CRL, unless revocation checking is bypassed, and logs the result. propertyChange
 * catches every Throwable from this path and logs it at debug level, so errors never reach the
 * code that fired the event.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.CRLUnavailableException;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.UnknownCRLIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 Bejelentkezéskor a bejelentkezés típusának megfelelő tanúsítványhoz betölti a CRL-t,
 ha a visszavonás-ellenőrzés nincs kikapcsolva.
 */
public class LoggedOnOffListener implements PropertyChangeListener {

  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.LoggedOnOffListener");

  /**
   * Named like its type. ConfigManager.getControl() is called again on each event instead of the
   * control being stored.
   */
  protected ConfigManager ConfigManager;

  public LoggedOnOffListener(ConfigManager configmanager) {
    ConfigManager = configmanager;
  }

  public void propertyChange(PropertyChangeEvent evt) {

    if (evt.getPropertyName().equals("LOGGED IN/OUT")) {

      // The event's old value carries the logged-in flag as a Boolean, and its new value carries
      // the login type string. A value of another type fails the cast and ends in the catch below.
      boolean isLoggedIn = ((Boolean)evt.getOldValue()).booleanValue();
      String type = (String)evt.getNewValue();

      if (isLoggedIn) {
        try {
          X509Certificate cRT = null;
          A2ApiControl control = ConfigManager.getControl();
          // An unrecognised type leaves cRT null, and properCRL is still called with it.
          if ("iaa".equals(type)) cRT = control.getA2ApiModel().getSubjectCertificate();
          else if ("signing".equals(type)) cRT = control.getA2ApiModel().getSigModel().getSubjectCertificate();
          else if ("decrypting".equals(type)) cRT = control.getA2ApiModel().getDecModel().getSubjectCertificate();
          properCRL(type, cRT);

        } catch (Throwable t) {
          LOGGER.debug("Got error in propertyChange", t);
        }
      } //if (logged on)
    } //if "LOGGED IN/OUT"
  }

    /**
     * Does nothing when the control reports revocation checking as bypassed. Otherwise it uses the
     * control's CRL access helper, or a DefaultCRLAccessHelper when the control has none.
     */
    public void properCRL(String type, X509Certificate cRT) throws CRLException, Exception  {
      A2ApiControl control = ConfigManager.getControl();
      //ellenörizzük a konfigurációt igénylünk-e CRL-t
      if (!control.serviceGetBypassRevocationCheckEnabled()) {
        CRLAccessHelper crlAccessHelper = control.serviceGetCRLAccessHelper();
        if (crlAccessHelper == null) {
          CertificateChecker certificateChecker = control.serviceGetCertificateChecker();
          crlAccessHelper = new DefaultCRLAccessHelper(control, certificateChecker);
        }

      ProperCRLInfo cRLInfo = null;
      X509CRL crl = null;
      StringBuffer uBuff = new StringBuffer();
      // The request is stamped with the current time.
      cRLInfo = new ProperCRLInfo(cRT, 1, false, new Date());

      if ("iaa".equals(type)) {
        // Only "iaa" logins tolerate failures. An unknown CRL issuer is ignored. A missing CRL is
        // ignored only when the certificate lists no distribution points; otherwise the exception
        // is rethrown. uBuff is cleared before and after the lookup, so the log message starts
        // empty.
        try {
          crl = crlAccessHelper.properCRL(cRLInfo);
        } catch (UnknownCRLIssuerException e) {
          crl = null; //elnyomjuk
        } catch (CRLUnavailableException e) {
          /*elnyomjuk ha nincs revocationpoints a certen */
          uBuff.setLength(0);
          Vector crlUri = Util.GetCRLDistributionPointsInVector(cRT, uBuff);
          uBuff.setLength(0);
          if (crlUri.size() == 0) crl = null; else throw e;
        }
      } else if ("signing".equals(type)) {
        // For signing and decrypting, any exception from the helper propagates. An unknown type
        // skips the lookup and is logged as "proper CRL is not available".
        crl = crlAccessHelper.properCRL(cRLInfo);
      } else if ("decrypting".equals(type)) {
        crl = crlAccessHelper.properCRL(cRLInfo);
      }

        // An example message is "signing logged in, CRL successfully loaded: " followed by the CRL
        // description.
        uBuff.append(type);
        if (crl == null) {
          uBuff.append(" logged in, proper CRL is not available.");
        } else {
          uBuff.append(" logged in, ");
          uBuff.append("CRL successfully loaded: ");
          uBuff.append(Util.CRLDescription(crl));
        }
        LOGGER.info(uBuff);

      } //if (!bypassRevocationCheckEnabled)
    }

}
