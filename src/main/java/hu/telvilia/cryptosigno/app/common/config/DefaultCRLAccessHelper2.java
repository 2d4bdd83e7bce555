package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.CRLChecker;
import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.CRLUnavailableException;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.timestamp.HttpInitializer;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default CRL Access helper, loading CRLs from the certificate's distribution
 * points or from a URL configured for the issuer.
 */

public class DefaultCRLAccessHelper2 extends DefaultCRLAccessHelper {

  // ------------------------------------------------------------------------------------------------------------------
  // Members
  // ------------------------------------------------------------------------------------------------------------------

  /** Log. */
  protected static Log LOGGER = LogFactory
      .getLog("hu.telvilia.cryptosigno.app.common.config.DefaultCRLAccessHelper2");

  // ------------------------------------------------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Constructor for default CRL Access helper.
   * 
   * @param control
   *          The API control.
   * @param certificatechecker
   *          The CertificateChecker.
   */
  public DefaultCRLAccessHelper2(A2ApiControl control, CertificateChecker certificatechecker) {
    // Forward.
    super(control, certificatechecker);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // CRLHelper methods
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLHelper#latestCRL
   *      (X509Certificate, java.util.Date)
   */
  public X509CRL latestCRL(X509Certificate certificate, Date date) throws CRLException {
    // Eredmény.
    X509CRL crl = null;

    // Hibaüzenet kialakítása.
    StringBuffer sb = new StringBuffer();
    // The message is built before the try block, so both failure paths report the same text, and a
    // null date drops the "after" part. A null certificate fails here with NullPointerException,
    // outside the wrapping below.
    sb.append("Unable to acquire latest CRL");
    if (date != null) {
      sb.append(" after ");
      sb.append(Util.FormatDate(date));
    }
    sb.append(" for issuer ");
    sb.append(certificate.getIssuerX500Principal().getName());
    String errormessage = sb.toString();

    try {
      // A CRLRegistry-ben a vonatkozó tanusítványhoz tartozó CRL-ek kellenek.
      CRLChecker crlchecker = Control.serviceGetCRLChecker();
      CRLRegistry crlregistry = Control.serviceGetCRLRegistry();
      // Ha a dátum is meg van adva, akkor ahhoz képest dönt.
      if (date != null) {
        // Regisztrált CRL-ek rendezve.
        X509CRL[] crls = sortCRLs(crlregistry.getCRLsForTargetCert(certificate));
        // Hátulról az első, amely a megadott dátum után keletkezett.
        int n = crls.length;
        // Scans from the last element of the sorted array and takes the first CRL whose thisUpdate
        // is strictly after the date, so one issued exactly at the date does not qualify.
        for (int i = n - 1; i >= 0; i--) {
          if (crls[i].getThisUpdate().after(date)) {
            crl = crls[i];
            break;
          }
        }
        // A downloaded CRL is returned only if it, too, was issued after the date.
        if (crl == null) {
          crl = LoadFreshestCRL(certificate);
          if ((crl != null) && !crl.getThisUpdate().after(date)) crl = null;
        }
      }
      else {
        // Fresh CRL beszerzése kell s azt adjuk vissza.
        crl = LoadFreshestCRL(certificate);

        // Without a date the network comes first and the registry is only a fallback. There the
        // CRL with the latest thisUpdate wins, and on a tie the earlier one is kept.
        if (crl == null) {
          // OK, akkor ilyet csak keressünk saját tárolónkban.
          X509CRL[] crls = crlregistry.getCRLsForTargetCert(certificate);
          int n = crls.length;
          for (int i = 0; i < n; i++) {
            if (crl == null) {
              crl = crls[i];
            }
            else if (crls[i].getThisUpdate().after(crl.getThisUpdate())) {
              crl = crls[i];
            }
          }
        }
      }
    } catch (Exception e) {
      // Every exception from the lookup or download, runtime ones included, is rethrown as
      // CRLUnavailableException with the same message.
      throw new CRLUnavailableException(errormessage, e);
    }

    // Nincs CRL: CRLUnavailableException.
    if (crl == null) {
      throw new CRLUnavailableException(errormessage);
    }

    // CRLRegistry bövitése az beszerzett crl-el.
    addCRLtoRegistry(crl);

    // Itt crl már ki kell tölthetve legyen.
    return (crl);
  }

  /**
   * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLHelper#properCRL
   *      (ProperCRLInfo)
   */
  public X509CRL properCRL(ProperCRLInfo propercrlinfo) throws CRLException {
    // Eredmény.
    X509CRL crl = null;

    // Hibaüzenet kialakítása.
    StringBuffer sb = new StringBuffer();
    sb.append("Unable to acquire proper CRL");
    sb.append(" for ");
    // A null propercrlinfo appends "null" here and then fails inside the try block, so it surfaces
    // as CRLUnavailableException.
    sb.append(propercrlinfo);
    String errormessage = sb.toString();

    try {
      // Saját CRL-Registry.
      CRLRegistry crlregistry = Control.serviceGetCRLRegistry();

      // Tanusítvány.
      X509Certificate certificate = propercrlinfo.getCertificate();

      // Base date.
      Date baseDate = propercrlinfo.getBaseDate();

      // Regisztrált CRL-ek rendezve.
      X509CRL[] crls = sortCRLs(crlregistry.getCRLsForTargetCert(certificate));

      // Az első megfelelő CRL.
      int n = crls.length;
      // Unlike latestCRL, this scans from the front and takes the first adequate CRL.
      for (int i = 0; i < n; i++) {
        if (isAdequate(propercrlinfo, crls[i])) {
          crl = crls[i];
          break;
        }
      }

      if (crl == null) {
        // Fresh CRL beszerzése, ha megfelelő, azt adjuk vissza.
        X509CRL acrl = LoadFreshestCRL(certificate);

        // A downloaded CRL that is not adequate is discarded, which leads to
        // CRLUnavailableException below.
        if (acrl != null && isAdequate(propercrlinfo, acrl)) {
          crl = acrl;
        }
      }
    } catch (Exception e) {
      throw new CRLUnavailableException(errormessage, e);
    }

    // Nincs CRL: CRLUnavailableException.
    if (crl == null) {
      throw new CRLUnavailableException(errormessage);
    }

    // CRLRegistry bövitése az beszerzett crl-el.
    addCRLtoRegistry(crl);

    // Itt crl már ki kell tölthetve legyen.
    return (crl);

  }

  /**
   * Get CRL for specified certificate, if possible. One CA can maintain more than
   * one CRL at more than one location. The key here is the CRLDistributionPoint
   * certificate extension; the first CRL that can be loaded is returned. If none
   * can be loaded, the URL configured for the issuer is tried. Return null if no
   * CRL could be loaded. Both HTTP and LDAP protocols may be used to referrence
   * the CRL.
   * 
   * @param certificate
   *          The certificate which issuer's CRL will be loaded.
   * @return The X509CRL as described above, may return <code>null</code>.
   * @throws NullPointerException
   *           if parameter is <code>null</code>.
   */
  public static X509CRL LoadFreshestCRL(X509Certificate certificate) {
    // Sanity checks.
    if (certificate == null) {
      throw new NullPointerException("null certificate");
    }

    // Result state.
    X509CRL crl = null;

    // Get all CRL Distribution Points from X509Certificate.
    StringBuffer sb = new StringBuffer();
    // sb receives details about the distribution points and is only used in the debug log when a
    // load fails.
    String[] crldistributionpoints = Util.GetCRLDistributionPoints(certificate, sb);
    // Try all for their CRL load until success.
    int n = crldistributionpoints.length;
    // Points are tried in order. A failing one is logged at debug level and the next is tried, and
    // the first non-null CRL ends the loop.
    for (int i = 0; i < n; i++) {
      // Egy elérhetetlen elosztási pont esetén a következővel kell próbálkozni.
      try {
        crl = LoadCRLFromURL(crldistributionpoints[i]);
      } catch (Exception e) {
        LOGGER.debug("CRLDistributionPoints information: " + sb);
        LOGGER.debug("Unable to load CRL from: " + crldistributionpoints[i], e);
      }
      if (crl != null) {
        // Get one CRL and it is ok, so we are done, lets forget the other ones.
        break;
      }
    }

    // Ha így nem sikerült, akkor a kiállítóhoz konfigurált URL-ről próbálkozunk.
    if (crl == null) {
      // The issuer-configured URL is used only after every distribution point failed; a null
      // result skips this step.
      String crlurl = GetCRLURL(certificate.getIssuerX500Principal().getName());
      if (crlurl != null) {
        try {
          crl = LoadCRLFromURL(crlurl);
        } catch (Exception e) {
          LOGGER.debug("Unable to load CRL from: " + crlurl, e);
        }
      }
    }
    return (crl);
  }

  /**
   * Only a URL starting with lowercase "ldap" goes to the LDAP loader; everything else is opened
   * as a java.net.URL.
   */
  public static X509CRL LoadCRLFromURL(String url) throws MalformedURLException, IOException,
      CertificateException, CRLException {
    // LDAP CRL esetén az LDAP-os szerviz-metódus.
    if (url.startsWith("ldap")) {
      return (XMLSignatureFactory.LoadCRLFromLDAP(url));
    }

    // Result.
    X509CRL crl = null;

    // URL preparation.
    URL connUrl = new URL(url);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("     LoadCRLFromURL(\"" + connUrl + "\")");

    }

    // Open connection.
    URLConnection urlconnection = connUrl.openConnection();

    // Install HTTP Authenticator for BASIC authentication.
    HttpInitializer.InitHttpAuth(urlconnection);

    // Ellenőrzés arra, hogy a kérés jól meg lett-e válaszolva.
    if (urlconnection instanceof HttpURLConnection) {
      // The status check applies only to HTTP and HTTPS connections. getResponseCode sends the
      // request, and any status other than 200, including 204 or an unfollowed redirect, throws
      // IOException with code, message and URL.
      HttpURLConnection httpurlconnection = (HttpURLConnection) urlconnection;

      // Get response code.
      int responsecode = httpurlconnection.getResponseCode();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("     LoadCRLFromURL(\"" + url + "\") got response code: " + responsecode);
      }

      // Anything other than HTTP 200 is an error.
      if (responsecode != HttpURLConnection.HTTP_OK) {
        // Exception!
        IOException ex = new IOException("" + responsecode + ": "
            + httpurlconnection.getResponseMessage() + " for URL " + connUrl);
        // Bye bye.
        throw (ex);
      }
    }

    // Response.
    String contenttype = urlconnection.getHeaderField("Content-Type");

    // Get stream.
    InputStream is = urlconnection.getInputStream();

    // Byte array entire contents.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole body is buffered in memory before parsing; 4096 is only the chunk size.
    byte[] buffer = new byte[4096];
    int read = 0;
    int summarized = 0;
    try {
      while ((read = is.read(buffer)) >= 0) {
        // Writing.
        baos.write(buffer, 0, read);
        summarized += read;
      }
    } finally {
      // Ok, close the stream.
      is.close();
    }

    // Release the connection reference.
    urlconnection = null;

    // Get inner byte array.
    byte[] data = baos.toByteArray();

    // If CRL, return it!
    return (X509CRL) Util.CRLFromBytes(data);
  }
}
