package hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers;

import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;

import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Contract for obtaining CRLs for certificates. The two latestCRL overloads search in opposite
 * order: without a timestamp the distribution point is tried before the registry, and with one the
 * registry is tried first. constructProperCRLInfos produces the list that assortCRLs and
 * assertCRLs take as input. That list is untyped, so all three must agree on its element type.
 * assortCRLs and assertCRLs share the same lookup. assertCRLs only adds a report for each CRL that
 * could not be acquired, and its four-argument form can silence those reports for two certificate
 * levels.
 */
public interface CRLAccessHelper {
  
  /**
   * Returns the latest CRL -
   * by loading it from a distribution point,
   * or if not found, from the CRLRegistry. 
   * @param certificate
   * @return
   * @throws CRLException
   */
  public X509CRL latestCRL(X509Certificate certificate) throws CRLException;
  
  /**
   * Returns a CRL which was updated after the given timestamp
   * (For no timestamp specified cf lastestCRL(cert))-
   * from the CRLRegistry,
   * or if not found, by loading it from a distribution point. 
   * @param certificate
   * @param timestamp if null, no timestamp specified
   * @return
   * @throws CRLException
   */
  public X509CRL latestCRL(X509Certificate certificate, Date timestamp) throws CRLException;
  
  /**
   * Return a proper CRL for the given CRLInfo -
   * a CRL beeing valid at the basedate of the CRLInfo.
   * If no CRL is available at the basedate,
   * than a CRL which will be acquired later shall be returned.
   * 
   * It means the CRLRegistry will be searched first.
   * If not found a fresh CRL will be loaded from the CDP
   * if that is valid at the basedate.
   * The CRLRegistry will be updated with the returned CRL for further use.
   *   
   * @param crlInfo
   * @return
   * @throws CRLException If no proper CRL was available for that purpose.
   */
  public X509CRL properCRL(ProperCRLInfo crlInfo) throws CRLException;
  
  /**
   * Helper class for gathering arrrays of CRLInfos used for signing.
   * We need all the certificates in the chain -
   * till the next-before trustanchor - .
   * @param endcert
   * @param certificateType If we create a dummy endcertificate - e.g. for construct complete refs only -
   * we need to specify the type for that one too.
   * 
   * @param baseDate This is the time when the CertPathBuilder will be run,
   * so it's nearly the signingtime.
   * @param skewMinutes This value extends the CRLInfo entry with a delay in minutes,
   * it's an estimation of the time offset between the clock of the signer
   * and the clock of the time-stamping server.
   * If skewMinutes is 0, the CRLInfo for the endcert will not be marked as for an end certificate.
   * @param validationTime If a fully qualified signature should be constructed,
   * a future time should be specified here.
   * @return the list contains CRLInfo for all the intermediate cacerts in the chain,
   * and the CRLInfo for the endcert too.
   * The order and the content are prepared for use with @see assortCRLs().
   * @throws NullPointerException
   * @throws CertPathBuilderException If brocken or incomplete chain.
   */
  public List constructProperCRLInfos(X509Certificate endcert, int certificateType, Date baseDate, int skewMinutes, Date validationTime) throws CertPathBuilderException;

  /**
   * Assort a list of CRLs for given CRLInfos.
   * Get all CRLs for all the given ProperCRLInfos,
   * in the list. (Each CRL is returned only once)
   * @see constructProperCRLInfos()
   * @param properCRLInfos The CRLInfos as returned by @see consturctProperCRLInfos().
   * @return
   * @throws NullPointerException 
   */
  public List assortCRLs(List properCRLInfos) throws NullPointerException;
  
  /**
   * Assort a list of CRLs for given CRLInfos as in @see assortCRLs(),
   * but returns a list of strings in the buffer
   * which clarify the reasons of not added CRLs
   * @see assortCRLs().
   * Entries will be added to the stringbuffer only when a CRL can't be acquired.
   * @param propperCRLInfos
   * @param exMessages adds error messages here in case of unrealized CRLs
   * @return
   * @throws NullPointerException
   */
  public List assertCRLs(List propperCRLInfos, StringBuffer exMessages) throws NullPointerException;

  /**
   * Overload of @see assertCRLs().
   * If one of the 2 flags for a certain level is not set,
   * an Exception message will not be added to the buffer for that level.
   * @see assortCRLs().
   * @param propperCRLInfos
   * @param exMessages
   * @param addType2Exceptions
   * @param addType3Exceptions
   * @return
   * @throws NullPointerException
   */
  public List assertCRLs(List propperCRLInfos, StringBuffer exMessages, boolean addType2Exceptions, boolean addType3Exceptions) throws NullPointerException;

}
