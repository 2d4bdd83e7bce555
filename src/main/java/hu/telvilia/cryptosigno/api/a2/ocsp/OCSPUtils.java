/*
 * Helpers that search lists of parsed OCSPResponse_ objects for a definite GOOD or REVOKED status
 * of a target certificate under a given issuer, and that describe a response in one line. The
 * three search methods share one test: the basic response's getCertStatus(target, issuer) must
 * return a GoodInfo or RevokedInfo_. Any exception from a response is swallowed, so that response
 * is skipped. The lists are raw and their elements are cast outside the try blocks, so an element
 * of the wrong type throws ClassCastException.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.UnknownInfo_;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.cert.CERT_;

public class OCSPUtils {

    static Log LOGGER= LogFactory.getLog(OCSPUtils.class.getName());

    /** remove CRLInfo is the OCSPResponse found and remove it from the list
     *
     * @param CRLInfoList
     * @param OCSPResponseList
     * @param target
     * @param issuer
     * @return CRLInfo or null if not found corresponding ProperCRLInfo or OCSPResponse_
     */
    public static ProperCRLInfo RemoveProperCRLInfoIfOCSPResponseFound(List CRLInfoList, List OCSPResponseList, X509Certificate target, X509Certificate issuer) {

    	ProperCRLInfo pci = null;
        // Step one finds the first CRL entry whose certificate equals target; without one, nothing
        // is removed and null is returned.
        Iterator pt = CRLInfoList.iterator();
        while(pt.hasNext()) {
            ProperCRLInfo ttpci = (ProperCRLInfo) pt.next();
            if(target.equals(ttpci.getCertificate())) {
                pci = ttpci;
                break;
            }
        }
        if (pci == null) return null; //not found any

        OCSPResponse_ ocspFound = null;
        Iterator ot = OCSPResponseList.iterator() ;
        // Unlike the other searches, this loop has no break, so it keeps the last matching
        // response; only whether one exists matters below.
        while(ot.hasNext()) {
            OCSPResponse_ ocsp = (OCSPResponse_) ot.next();
            try {
                CertificateStatus ocspCertStatus = ocsp.getBasicOCSPResponse().getCertStatus(target, issuer);
                // An UnknownInfo_ status or null does not count, so a CRL entry is kept when OCSP
                // only answers UNKNOWN.
                if (ocspCertStatus != null && ( ocspCertStatus instanceof GoodInfo || ocspCertStatus instanceof RevokedInfo_)) {
                    ocspFound = ocsp;
                }
            } catch (Exception e) {
            }
        }
        if (ocspFound == null) return null; //no corresponding OCSPResponse found

        int n = CRLInfoList.size();
        // The entry is removed from the caller's list in place, and the removed object is returned
        // so the caller can still use it; a failed removal yields null.
        if (CRLInfoList.remove(pci)) {
        	if (LOGGER.isDebugEnabled()) {
        		StringBuffer sb= new StringBuffer();
        		sb.append("RemoveProperCRLInfoIfOCSPResponseFound removed :");
        		sb.append(pci);
        		LOGGER.debug(sb.toString());
        	}
        	return pci;
        }
        else {
            return null;
        }
    }

    /**
     * Applies the same test as the other searches but only reports whether any response gives GOOD
     * or REVOKED, stopping at the first one.
     */
    public static boolean ContainsOCSPResponseWithInfo(List OCSPResponseList, X509Certificate target, X509Certificate issuer) {
        boolean found= false;

        Iterator ot = OCSPResponseList.iterator() ;
        while(ot.hasNext()) {
            OCSPResponse_ ocsp = (OCSPResponse_) ot.next();
            try {
                CertificateStatus ocspCertStatus = ocsp.getBasicOCSPResponse().getCertStatus(target, issuer);
                if (ocspCertStatus != null && ( ocspCertStatus instanceof GoodInfo || ocspCertStatus instanceof RevokedInfo_)) {
                    found = true;
                    break;
                }
            } catch (Exception e) {
            }
        }

        return found;
    }

    /**
     * Returns the status from the first qualifying response in list order, or null. When
     * foundOCSPResponseList is not null, that response is appended to it, so callers can collect
     * which response was used.
     */
    public static CertificateStatus GetCertStatusFromOCSPResponseList(List OCSPResponseList, X509Certificate target, X509Certificate issuer, Vector foundOCSPResponseList) {
        CertificateStatus status= null;
        Iterator ot = OCSPResponseList.iterator() ;
        while(ot.hasNext()) {
            OCSPResponse_ o = (OCSPResponse_) ot.next();
            try {
                CertificateStatus ocspCertStatus = o.getBasicOCSPResponse().getCertStatus(target, issuer);
                if (ocspCertStatus != null && ( ocspCertStatus instanceof GoodInfo || ocspCertStatus instanceof RevokedInfo_)) {
                    status= ocspCertStatus;
                    if(foundOCSPResponseList != null)
                        foundOCSPResponseList.addElement(o);
                    break;
                }
            } catch (Exception e) {
            }
        }
        return status;
    }

    /**
     * Each part is computed in its own try block and falls back to "?", so a broken or partial
     * response still yields a description instead of an exception. Example: a lone good single
     * response gives "[OCSPResponse: Responder=..., ProducedAt=..., status is GOOD for target cert
     * with SerialNumber=...]".
     */
    public static String OCSPResponseDescription(OCSPResponse_ ocspr) {
        StringBuffer sb= new StringBuffer();
        sb.append("[OCSPResponse: ");
        
        String s1= "?";
        try {
            // The responder name comes from the signer certificate located by AbstractOCSPHandler,
            // reduced to its CN by extractCommonName.
            X509Certificate cert= AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspr);
            String sdn= cert.getSubjectDN().getName();
            s1= extractCommonName(sdn);
        }
        catch(Throwable ign) {
        }
        sb.append("Responder=");
        sb.append(s1);

        String p2= "?";
        try {
            p2= Util.FormatDateLong(ocspr.getBasicOCSPResponse().getProducedAt());
        }
        catch(Throwable ign) {
        }
        sb.append(", ProducedAt=");
        sb.append(p2);

        // With zero responses, or a failure reading them, cts stays 0 and no status part is
        // written; with more than one response, only the count is shown.
        int cts= 0;
        SingleResponse_[] srs= null;
        try {
            cts= ocspr.getBasicOCSPResponse().getResponses().length;
            srs= ocspr.getBasicOCSPResponse().getResponses();
        }
        catch(Throwable ign) {
        }
        if(cts > 0) {
            if(cts > 1) {
                sb.append(", count of SingleResponse(s)=");
                sb.append(cts);
            }
            else {
                // A status name is shown only for a lone single response; an unrecognised status
                // class stays "?".
                String s2= "?";
                try {
                    CertificateStatus cs= srs[0].getCertStatus();
                    if(cs instanceof GoodInfo)
                        s2= "GOOD";
                    else if(cs instanceof RevokedInfo_)
                        s2= "REVOKED";
                    else if(cs instanceof UnknownInfo_)
                        s2= "UNKNOWN";
                }
                catch(Throwable ign) {
                }
                sb.append(", status is ");
                sb.append(s2);

                String s3= "?";
                try {
                    CertID_ id= srs[0].getCertID();
                    s3= "" + id.getSerialNumber();
                }
                catch(Throwable ign) {
                }
                sb.append(" for target cert with SerialNumber=");
                sb.append(s3);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Tries CERT_.ParseDN for the CN value first. Only when that result is empty does it cut, with
     * Util.Substr, the text after the first "CN" up to the next comma, or to the end when no comma
     * follows. If no "CN" occurs at all, ParseDN's result is returned unchanged.
     */
    private static String extractCommonName(String subjectDN) {
        String cn= CERT_.ParseDN(subjectDN, "CN=");
        if(Util.Empty(cn)) {
            String dn= new String(subjectDN);
            int ipos= dn.indexOf("CN");
            if(ipos > -1) {
                int ipos2= dn.indexOf(",", ipos);
                if(ipos2 > -1) {
                    cn= Util.Substr(Util.Substr(dn, ipos + 1 + 3), 1, ipos2 - ipos - 3);
                }
                else {
                    cn= Util.Substr(dn, ipos + 1 + 3);
                }
            }
        }
        return cn;
    }

}
