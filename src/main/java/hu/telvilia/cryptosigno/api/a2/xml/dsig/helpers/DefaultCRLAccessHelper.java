/*
 * Finds CRLs for certificates by combining the CRL registry supplied by the A2ApiControl with
 * network loading: each certificate's CRL distribution points are tried in order, then a
 * per-issuer fallback URL from a shared static map. latestCRL and properCRL pick a candidate from
 * the registry or from LoadFreshestCRL, and every CRL they return is written back to the registry
 * through addCRLtoRegistry. constructProperCRLInfos builds one ProperCRLInfo per chain
 * certificate, which assortCRLs and assertCRLs feed to properCRL one by one, collecting distinct
 * CRLs. Registry candidates are ordered newest first by sortCRLs, which shares one synchronized
 * date formatter.
 */
package hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers;

import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.CRLUnavailableException;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;

import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CRL access helper implementation for acquiring CRLs.
 * 
 * There are 2 kinds of CRL acquiring, you can specify either: latest, or proper.
 * 
 * Call methods @see CRLAccessHelper.latestCRL() or  @see CRLAccessHelper.properCRL()
 * for acquiring the proper CRL of a certificate.
 * 
 * ISSUERNAME_2_CRLURL holds the fallback CRL URLs per certificate issuer name,
 * filled by AddCRLURL().
 * 
 * If a CRL is returned explicitely here,
 * than it will be added to the Registry too.
 *  
 * @see A2ApiControl.serviceGetCRLRegistry().
 */
public class DefaultCRLAccessHelper implements
    hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLAccessHelper
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper");
  /**
   * Fallback CRL URLs keyed by the exact issuer name string and shared by all instances;
   * LoadFreshestCRL looks them up with the name from getIssuerX500Principal().getName(), so a key
   * only matches if it is written in that same form.
   */
  protected static SortedMap ISSUERNAME_2_CRLURL;
  
  /**
   * Supplies the CRL registry, which is fetched from it on each call rather than kept in a field
   * here.
   */
  protected A2ApiControl Control;
  protected CertificateChecker CertificateChecker;
  
  /**
   * Shared by every sortCRLs call; SimpleDateFormat keeps internal state, so each use is wrapped
   * in a synchronized block.
   */
  private static SimpleDateFormat timestampFormat;

  // initialize the A2 API 
  static {
    A2ApiInit.Init();
    
    timestampFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
    timestampFormat.setLenient(false);
    // Zero-padded fixed-width fields from year down to milliseconds make the string order of
    // formatted dates equal to their time order, which sortCRLs relies on for its TreeMap keys.
    String formatString = new String ("yyyy.MM.dd HH:mm:ss.SSS");        
    timestampFormat.applyPattern(formatString);     

    ISSUERNAME_2_CRLURL = new TreeMap();
  }

  /**
   * Initiate the helper for the given control
   * @param control
   * @throws NullPointerException
   */
  public DefaultCRLAccessHelper(A2ApiControl control, CertificateChecker certificateChecker){
    // Both collaborators are required: Control supplies the CRL registry, and CertificateChecker
    // builds the chain in constructProperCRLInfos.
    if (control==null)
      throw new NullPointerException("null control");
    if (certificateChecker==null)
      throw new NullPointerException("null certificatechecker");

    Control = control;
    CertificateChecker = certificateChecker;
  }
  
  public X509CRL latestCRL(X509Certificate certificate) throws CRLException
  {
    return latestCRL (certificate, (Date) null);
  }
  
  /**
   * With a timestamp the registry is searched first and the network second; without one the
   * network is tried first and the registry is the fallback. Any exception on the way is wrapped
   * into CRLUnavailableException, and a null result also throws it.
   */
  public X509CRL latestCRL(X509Certificate certificate, Date timestamp) throws CRLException
  {
    X509CRL crl = null;
    CRLRegistry crlRegistry = null;
    // Built before the try block so both failure paths report the same issuer and timestamp.
    StringBuffer sb = new StringBuffer(); sb.append ("Unable to acquire latest CRL");
    if (timestamp!=null) { sb.append (" after ");sb.append (Util.FormatDate (timestamp)); }
    sb.append (" for issuer ");
    sb.append (certificate.getIssuerX500Principal().getName());
    String exMessage = sb.toString();
    try {
      Control.serviceGetCRLChecker(); 
      crlRegistry = Control.serviceGetCRLRegistry();
      if (timestamp!=null){
        // The array is sorted newest first but walked from the end, so the first hit is the oldest
        // registry CRL whose thisUpdate is strictly after the timestamp; a CRL issued exactly at
        // the timestamp does not qualify.
        X509CRL[] crls = sortCRLs (crlRegistry.getCRLsForTargetCert (certificate));
        for (int i=crls.length -1;i>=0;i--)
          if (crls[i].getThisUpdate().after (timestamp)) {
            crl = crls[i];
            break;
          }
        if (crl==null)
          // note timestmap is not null here
          crl = LoadFreshestCRL (certificate);
        // The freshly loaded CRL was not checked by the loop above, so it is dropped here when it
        // was issued at or before the timestamp.
        if ((crl!=null) && !crl.getThisUpdate().after (timestamp))
          crl = null;
      } else {
        crl = LoadFreshestCRL (certificate);
        if (crl==null) {
          // Nothing could be loaded from the network, so the registry CRL with the latest
          // thisUpdate is chosen; on equal thisUpdate values the earlier array entry is kept.
          X509CRL[] crls = crlRegistry.getCRLsForTargetCert (certificate);
          for (int i=0,l=crls.length;i<l;i++) 
            if (crl==null)
              crl=crls[i];
            else 
              if (crls[i].getThisUpdate().after (crl.getThisUpdate()))
                crl = crls[i];
        }
      }
    } catch (Exception e){
      throw new CRLUnavailableException (exMessage,e);
    }
    if (crl==null)
      throw new CRLUnavailableException (exMessage);

    // add the returned CRL to the CRLRegistry
    addCRLtoRegistry (crl);
    return crl;
  }
  
  /**
   * @throws NullPointerException 
   * 
   * @see hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.CRLAccessHelper#properCRL(hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo)
   */
  public X509CRL properCRL (ProperCRLInfo crlInfo) throws CRLException
  {
    // Registry CRLs are tried newest first, so the most recent adequate one wins; only when none
    // is adequate is a CRL loaded from the network, and it must pass isAdequate too. A null
    // crlInfo fails inside the try and surfaces as CRLUnavailableException.
    X509CRL crl = null;
    StringBuffer sb = new StringBuffer(); sb.append ("Unable to acquire proper CRL for ");
    sb.append (crlInfo);
    String exMessage = sb.toString();
    try {
      CRLRegistry crlRegistry = Control.serviceGetCRLRegistry();
      X509Certificate cert = crlInfo.getCertificate();
      Date validationTime = crlInfo.getBaseDate();
      X509CRL[] crls = sortCRLs (crlRegistry.getCRLsForTargetCert (cert));
      for (int i=0,l=crls.length;i<l;i++)
        if (isAdequate (crlInfo, crls[i])) {
          crl = crls[i];
          break;
        }
      if (crl==null) {
        X509CRL freshCRL = LoadFreshestCRL (cert);
        if ((freshCRL!=null) && (isAdequate (crlInfo, freshCRL))) {
          // note: freshCRL is added to the Registry below
          crl = freshCRL;
        }
      }
    } catch (Exception e){
      throw new CRLUnavailableException (exMessage,e);
    }
    if (crl==null)
      throw new CRLUnavailableException (exMessage);
    // Runs for registry hits as well as for loaded CRLs; a registry failure here propagates as a
    // plain CRLException, not as CRLUnavailableException.
    addCRLtoRegistry (crl);
    return crl;
  }
  
  /**
   * A null endcert yields an empty list. Entry 0 of the chain filled by checkMissingCertificates
   * is treated as the end certificate; every later entry gets certificate type 0,
   * isForEndCertificate false and baseDate as its date.
   */
  public final List constructProperCRLInfos (X509Certificate endcert, int certificateType, Date baseDate, int skewMinutes, Date validationTime) throws CertPathBuilderException
  {
    List crlInfos = new ArrayList();
    if (endcert==null) return crlInfos; // no crlinfo then and no exception because no endcert.
    List certList = new ArrayList();
    // The chain is built as of validationTime, which defaults to baseDate when not given.
    if (validationTime==null) validationTime=baseDate;
    CertificateChecker.checkMissingCertificates (endcert, validationTime, new ArrayList(), certList);
    int pos = certificateType;
    X509Certificate[] certslist = new X509Certificate[certList.size()];
    for (int i=0,l=certList.size();i<l;i++) certslist[i]=(X509Certificate) certList.get (i);
    for (int i=0,l=certslist.length;i<l;i++){
      X509Certificate cert = certslist[i];
      String issuerName = cert.getIssuerX500Principal().getName();
      boolean isForEndCertificate = false;
      int certType = 0;
      Date validationDate = null;
      if (i==0) {
        certType = certificateType;
        Calendar cal = new GregorianCalendar();
        cal.setTime (baseDate);
        // The end entry's date is baseDate shifted by skewMinutes; e.g. baseDate 12:00 with
        // skewMinutes 5 gives 12:05, and a negative skew moves it earlier.
        cal.add (Calendar.MINUTE, skewMinutes);
        validationDate = cal.getTime();
        isForEndCertificate = true;
        // With zero skew the end entry is handled like a CA entry, so isAdequate then accepts a
        // CRL already valid at baseDate instead of requiring one issued after it.
        if (skewMinutes==0) {
          isForEndCertificate = false;
          certType = 0;
        }
      } else 
        validationDate = baseDate;
      ProperCRLInfo crlInfo = new ProperCRLInfo (cert, certType, isForEndCertificate, validationDate);
      crlInfos.add (crlInfo);
    }
    return crlInfos;
  }
  
  /**
   * Each info is resolved through properCRL; entries that fail are skipped silently, and contains
   * (X509CRL.equals compares encoded forms) keeps each CRL once, in first-seen order.
   */
  public final List assortCRLs (List propperCRLInfos) throws NullPointerException
  {
    if (propperCRLInfos==null) throw new NullPointerException ("null propercrlinfos");
    List crls = new ArrayList();
    for (Iterator iter = propperCRLInfos.iterator();iter.hasNext();){
      ProperCRLInfo crlInfo = (ProperCRLInfo) iter.next();
      X509CRL crl = null;
      try {
        crl = properCRL (crlInfo);
        if (!crls.contains (crl))
          crls.add (crl);
      } catch (Exception e){
     }
    }
    return crls;
  }
  
  public final List assertCRLs(List propperCRLInfos, StringBuffer exMessages) throws NullPointerException {
    return assertCRLs (propperCRLInfos, exMessages, true, true);
  }

  /**
   * Same collection as assortCRLs, but each failure's message is appended to exMessages followed
   * by a newline; the two-argument form passes true for both flags, so it records every failure.
   */
  public final List assertCRLs(List propperCRLInfos, StringBuffer exMessages, boolean addType2Exceptions, boolean addType3Exceptions) throws NullPointerException
  {
    if (propperCRLInfos==null) throw new NullPointerException ("null propercrlinfos");
    if (exMessages==null) throw new NullPointerException ("null stringbuffer");
    List crls = new ArrayList();
    for (Iterator iter = propperCRLInfos.iterator();iter.hasNext();){
      ProperCRLInfo crlInfo = (ProperCRLInfo) iter.next();
      X509CRL crl = null;
      try {
        crl = properCRL (crlInfo);
        if (!crls.contains (crl))
          crls.add (crl);
      } catch (Exception e){
        // Only certificate types 2 and 3 are filtered by the flags; failures for any other type,
        // including the type 0 given to CA entries, are always recorded.
        boolean addThisExceptionToDaylog = true;
        if (crlInfo.getCertificateType()==2)
          addThisExceptionToDaylog = addType2Exceptions;
        if (crlInfo.getCertificateType()==3)
          addThisExceptionToDaylog = addType3Exceptions;
        if (addThisExceptionToDaylog) { 
          exMessages.append (e.getMessage()); exMessages.append ("\n"); 
        }
      }
    }
    return crls;
  }

  /**
   * Add a CRL into the CRLRegistry.
   * @param crl 
   * @throws CRLException
   */
  public final void addCRLtoRegistry (X509CRL crl) throws CRLException
  {
    try {
      // The CRL's own thisUpdate is passed as the time of the entry. A null crl fails inside the
      // try and comes out as CRLException.
      Control.serviceGetCRLRegistry().add (crl, crl.getThisUpdate(), Control);
    } catch (CRLException e){
      throw e;
    } catch (Exception e){
      // Other exceptions are converted keeping only their message, so callers only ever see
      // CRLException.
      throw new CRLException (e.getMessage());
    }
  }
  
  /**
   * Add an issuer Name - CRL url entry.
   * @param certIssuerName
   * @param crlURL
   * @return
   * @throws NullPointerException
   */
  public static final Object AddCRLURL(String certIssuerName, String crlURL) throws NullPointerException
  {
    if (certIssuerName==null)
      throw new NullPointerException ("null issuername");
    if (crlURL==null)
      throw new NullPointerException ("null crlurl");
    // Returns the URL previously registered for this issuer name, or null if there was none.
    return ISSUERNAME_2_CRLURL.put (certIssuerName, crlURL);
  }
  
  /**
   * Get the default CRL URL for the given issuer name.
   * @param certIssuerName
   * @return
   * @throws NullPointerException
   */
  public static final String GetCRLURL(String certIssuerName) throws NullPointerException
  {
    if (certIssuerName==null)
      throw new NullPointerException ("null issuername");
    // Null when no fallback URL was registered under this exact name.
    return (String) ISSUERNAME_2_CRLURL.get (certIssuerName);
  }
  
  /**
   * Load the latest CRL for the given certificate
   * which is loaded from distribution points,
   * or else from the CRL URL registered for the issuer.
   * @param cert
   * @return
   * @throws NullPointerException
   */
  public static X509CRL LoadFreshestCRL(X509Certificate cert)
  {
    // A failed load is not thrown: failures are logged at debug level and null is returned when no
    // source yields a CRL.
    if (cert==null)
      throw new NullPointerException ("null certificate");
    X509CRL crl = null;
    StringBuffer cdpInfo = new StringBuffer();
    String[] distributionPoints = Util.GetCRLDistributionPoints (cert, cdpInfo);
    // Distribution points are tried in their listed order and the first that loads ends the
    // search, without comparing thisUpdate values across points.
    for (int i=0,l=distributionPoints.length;i<l;i++) {
      try {
        crl = XMLSignatureFactory.LoadCRLFromURL (distributionPoints[i]);
      } catch (Exception e){
        LOGGER.debug (new StringBuffer().append ("CRLDistributionPoints information: ").append (cdpInfo).toString());
        LOGGER.debug (new StringBuffer().append ("Unable to load CRL from: ").append (distributionPoints[i]).toString(), e);
      }
      if (crl!=null)
        break;
    }
    // The registered fallback URL for the issuer is consulted only after every distribution point
    // failed.
    if (crl==null) {
      String crlURL = GetCRLURL (cert.getIssuerX500Principal().getName());
      if (crlURL!=null)
        try {
          crl = XMLSignatureFactory.LoadCRLFromURL (crlURL);
        } catch (Exception e){
          LOGGER.debug (new StringBuffer().append ("Unable to load CRL from: ").append (crlURL).toString(), e);
        }
    }
    return crl;
  }

  /**
   * Check if the given list of CRLs
   * contains a proper CRL for the given ProperCRLInfo entry.
   * @param x509crl
   * @param properCRLInfo
   * @return
   * @throws NullPointerException
   */
  public static final boolean FoundProperCRLIn (List x509crl, ProperCRLInfo properCRLInfo) 
  {
    // Applies the same date tests as isAdequate but without the certificate expiry check, and only
    // to CRLs whose issuer name string equals the certificate's issuer name.
    if (x509crl==null)
      throw new NullPointerException ("null list");
    if (properCRLInfo==null)
      throw new NullPointerException ("null propercrlinfo");
    boolean foundCRL = false;
    for (Iterator iter = x509crl.iterator();iter.hasNext();){
      X509CRL crl = (X509CRL) iter.next();
      if (crl.getIssuerX500Principal().getName().equals (properCRLInfo.getCertificate().getIssuerX500Principal().getName())){
        Date baseDate = properCRLInfo.getBaseDate();
        if (properCRLInfo.isForEndCertificate()) {
          if (crl.getThisUpdate().after (baseDate))
            foundCRL = true;
          else continue;
        } else {
          // For a CA entry the CRL must cover baseDate strictly between thisUpdate and nextUpdate,
          // or be issued after baseDate; a CRL issued exactly at baseDate passes neither test.
          if ((	baseDate.after (crl.getThisUpdate())
              &&  baseDate.before (crl.getNextUpdate())
              ))
            foundCRL = true;
          else {
            if (baseDate.before (crl.getThisUpdate()))
              foundCRL = true;
            else
              continue;
          }
        }
        // Reached only on a match, since rejected CRLs continue; the first accepted CRL ends the
        // scan.
        break;
      }
    }
    return foundCRL;

  }

  /**
   * Check if the given CRL is adequate for the given ProperCRLInfo.
   * @param properCRLInfo
   * @param crl
   * @return
   */
  protected boolean isAdequate (ProperCRLInfo properCRLInfo, X509CRL crl) 
  {
		// Holds the CRL when it is accepted and null otherwise; despite its name it is not a
		// ProperCRLInfo.
		X509CRL crlInfo = null;
		{
			Date baseDate = properCRLInfo.getBaseDate();
			// For an end certificate the CRL must be issued strictly after baseDate. Example:
			// baseDate 10:00 rejects a CRL with thisUpdate 08:00 and nextUpdate 20:00, which the
			// CA branch below would accept.
			if (properCRLInfo.isForEndCertificate()) {
				if (crl.getThisUpdate().after (baseDate))
					crlInfo = crl;
				else
					crlInfo = null;
			} else {
				if (	baseDate.after (crl.getThisUpdate())
					&&  baseDate.before (crl.getNextUpdate())
					)
					crlInfo = crl;
				// A CRL issued after baseDate is accepted as well, matching the interface rule
				// that a later-acquired CRL is returned when none is available at baseDate.
				if (baseDate.before (crl.getThisUpdate()))
					crlInfo = crl;
				// a CRL issued after the certificate expired is not adequate
				if (crl.getThisUpdate().after (properCRLInfo.getCertificate().getNotAfter()))
					crlInfo = null;
			}
		}
		boolean foundCRL = true;
		if (crlInfo==null)
			foundCRL = false;
			
		return foundCRL;

	}

  
  /**
   * Sort the given CRLs by their thisUpdate time,
   * the newest first.
   * @param x509crls
   * @return the sorted list
   */
  protected X509CRL[] sortCRLs (X509CRL[] x509crls)
  {
    // Keys are the formatted thisUpdate plus "_" and the array index, so CRLs with equal
    // thisUpdate values do not overwrite each other; e.g. two CRLs from the same millisecond get
    // keys ending _0 and _1.
    int ql = x509crls.length;
    SortedMap m = new TreeMap();
    for (int i=0;i<ql;i++){
      X509CRL c      = x509crls[i];
      String  ts;
      synchronized (timestampFormat) { ts = timestampFormat.format (c.getThisUpdate()); }
      StringBuffer key = new StringBuffer();
      key.append (ts); key.append ("_");key.append (i);
      m.put (key.toString(), c);
    }
    Iterator iter = m.keySet().iterator();
    List l = new ArrayList();
    while (iter.hasNext()) {
      String ts = (String) iter.next();
      l.add ((X509CRL) m.get (ts));
    }
    ql = l.size();
    X509CRL[] ret = new X509CRL[ql];
    // The TreeMap iterates oldest first, so copying the list backwards produces the newest-first
    // order that properCRL and latestCRL rely on.
    for (int i=ql-1,p=0;i>=0;i--){
      X509CRL crl = (X509CRL) l.get (i);
      ret[p] = crl;
      p++;
    }
    return ret;
  }



}
