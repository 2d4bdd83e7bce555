/*
 * Decodes RFC 3161 time-stamp replies or bare time-stamp tokens, reads fields from them and checks
 * them against the data they cover. Every method taking encoded time-stamp bytes goes through
 * CreateTimeStampFrom, so a bare token is wrapped into a GRANTED response before any accessor or
 * check sees it. The accessors reach into the token's TSTInfo and SignedData and rewrap any
 * failure as TimeStampDecodeException. The FollowUp methods form a chain: status and token
 * structure, then the single signer and its ESSCertID certificate binding, then TSTInfo extensions
 * and signer-certificate validity at the stamped time, and last the message-imprint comparison.
 */
package hu.telvilia.cryptosigno.api.a2.timestamp;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.Util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.utils.Base64;

import telvilia.cert.CERT_;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.cms.SignedData;
import telvilia.tsa.asn.cms.SignerInfo;
import telvilia.tsa.asn.cms.ess.ESSCertID;
import telvilia.tsa.asn.cms.ess.SigningCertificate2;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.tsp.MessageImprint;
import telvilia.tsa.asn.tsp.PKIFailureInfo;
import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.tsp.TimeStampToken;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.TSAUnacceptedExtensionsException;
import telvilia.tsa.tsp.verify.VERIFY;
import telvilia.tsa.util.UTIL;

/**
 * The class is able to check time stamp signature and other time stamp tokens.
 * 
 * Static methods are provided only. 
 * The following methods are available:
 * public static TimeStampResp CreateTimeStampFrom(byte[])
 * public static void VerifyTimeStamp(byte[] data,byte[] ts) 
 * public static String GetDigestAlgName(TimeStampResp)
 * public static String GetDigestAlgName(byte[] ts)
 * public static String GetSigAlgName(TimeStampResp) 
 * public static String GetSigAlgName(byte[] ts)
 * public static X509Certificate GetSignerCertificate(TimeStampResp)
 * public static X509Certificate[] GetCertificates(TimeStampResp)
 * public static java.util.Date GetStampedTime(TimeStampResp)
 * public static void CheckSignerCertificateValidity(TimeStampResp)
 *
 */
public class TimeStampUtils {
    
    static Log LOGGER = LogFactory.getLog("hu.polysyscryptosigno.api.a2.timestamp.TimeStampUtils");

    /**
     * Verifies the time stamp.
     *
     * <p>First, it checks if
     * time stamp is valid regarding the rules of RFC 3161.
     * Then it verifies if the time stamp corresponds to the data.
     *
     * @param data the data which has been signed.
     * @param ts the time stamp.
     * @exception hu.telvilia.cryptosigno.api.TimeStampDecodeException error decoding time stamp
     * @exception hu.telvilia.cryptosigno.api.TimeStampVerifyException error verifying time stamp
     *
     */
    public static void VerifyTimeStamp(byte[] data,byte[] ts) throws TimeStampDecodeException,TimeStampVerifyException{

        // Decoding failures surface as TimeStampDecodeException before either verification step
        // runs.
        TimeStampResp tsResp = CreateTimeStampFrom(ts);
        try{
            
            LOGGER.debug("Verifying TimeStamp ... ");
            LOGGER.debug(tsResp.details());

            // Any exception from this library check is reported only as a tampered time stamp and
            // its cause is not attached, unlike the content check below.
            VERIFY.FollowUpVerifyTimeStampResp(tsResp,null);
            LOGGER.debug("TimeStamp is successfully decoded and verified.");
        }catch(Exception e){
            throw new TimeStampVerifyException("Tampered TimeStamp");
        }

        try{
            // Runs only after the structural check passed, so a failure here means a well-formed
            // stamp that does not cover data.
            VERIFY.FollowUpVerifyTimeStampRespWithData(tsResp,null,data);
            LOGGER.debug("TimeStamp is successfully verified with the original content.");
        }catch(Exception e){
            throw new TimeStampVerifyException("Valid TimeStamp but not for this content" ,e);
        }
    }
    
    /**
     * Returns a <code>TimeStampResp</code> instance.
     *
     */
    public static TimeStampResp CreateTimeStampFrom(byte[] ts)
    throws TimeStampDecodeException
    {
    	// Tries a full TimeStampResp first; bytes that hold only a TimeStampToken fall through to
    	// the catch block.
    	TimeStampResp ret = null;
        try{
            ret = new TimeStampResp(ts);
        }catch(Exception e){
        	boolean ignored = false;
        	try{
        		//time stamp token
        		TimeStampToken tst = new TimeStampToken(ts);
        		// A bare token is wrapped in a response with GRANTED status so callers always get
        		// the same type.
        		PKIStatus status = new PKIStatus(PKIStatus.GRANTED);
        		PKIStatusInfo statusInfo = new PKIStatusInfo(status);
        		ret = new TimeStampResp(statusInfo);
        		ret.setTimeStampToken(tst);
        		//re-decode the assembled response from its encoded form
        		ret = new TimeStampResp(ret.getEncoded());
        		// Set only after every step of the wrapping succeeded; if the token cannot be
        		// decoded either, the original and secondary causes are both dropped and a plain
        		// decode exception is thrown.
        		ignored = true;
        	}catch(Exception eignored){
        		//ignored
        	}
        	if(ignored){
        		return ret;
        	}
        	
        	throw new TimeStampDecodeException("Invalid TimeStamp: not a TimeStampToken nor a TimeStampResp");
        }
    	return ret;
    }	
	
	/**
	 * Returns a <code>TimeStampResp</code> instance in text representation.
	 *
	 */
	public static String ToString(byte[] ts)
		throws TimeStampDecodeException 
    {
		// Uses the library's detailed dump of the decoded response, so a bare token is shown with
		// its synthetic GRANTED status.
		return CreateTimeStampFrom(ts).details();
	}

	/**
	 * Returns the stamped time.
	 *
	 */
	public static java.util.Date GetStampedTime(TimeStampResp ts)
		throws TimeStampDecodeException 
    {
        try{
        	// The generation time from TSTInfo; a response without a token fails here and becomes
        	// a decode exception.
        	return ts.getTimeStampToken().
                getTSTInfo().
                getGenTimeAsDate();
        }catch(Exception e){
        	throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
    }
    
    /**
     * Returns the name of the digest algorithm.
     *
     */	
	public static String GetDigestAlgName(byte[] ts)
		throws TimeStampDecodeException 
    {
        return GetDigestAlgName(CreateTimeStampFrom(ts));
    }
    
    /**
     * Returns the name of the digest algorithm.
     *
     */	
    public static String GetDigestAlgName(TimeStampResp ts)
            throws TimeStampDecodeException
    {
        try{
            // This is the hash algorithm of the stamped message imprint, not the algorithm used
            // for the TSA signature.
            return ts.getTimeStampToken().
                getTSTInfo().
                getMessageImprint().
                getHashAlgorithm().
                getName();
        }catch(Exception e){
            throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
    }

    /**
     * Returns the name of the signature algorithm.
     *
     */	
	public static String GetSigAlgName(byte[] ts)
		throws TimeStampDecodeException 
    {
        return GetSigAlgName(CreateTimeStampFrom(ts));
    }
    
    /**
     * Returns the name of the signature algorithm.
     *
     */	
	public static String GetSigAlgName(TimeStampResp ts)
		throws TimeStampDecodeException 
    {
        try{
        	// Assumes the token content is SignedData; a failed cast, a missing token or the
        	// signer-count check below all end as TimeStampDecodeException.
        	SignedData data = (SignedData)ts.getTimeStampToken().getContent();
        	SignerInfo[] sinfs = data.getSignerInfos();
            if(sinfs.length != 1){
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("Number of signers is not 1");
            }
        	
        	return sinfs[0].getSignatureAlgorithm().getName();
        }catch(Exception e){
        	throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
            
    }

	/**
	 * Returns the certificate, which have been used for signing, too.
	 *
	 */
	public static X509Certificate GetSignerCertificate(TimeStampResp ts)
		throws TimeStampDecodeException 
    {
		try{
            // Any failure locating or converting the signer certificate is rewrapped as a decode
            // exception.
            return ts.getSignerX509Certificate();
        }catch(Exception e){
        	throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
	}

	/**
     * Returns all included certificates.
     *
     */
    public static X509Certificate[] GetCertificates(TimeStampResp ts)
		throws TimeStampDecodeException 
    {
	    X509Certificate2[] certs;
        try{
			// Each certificate embedded in the SignedData is converted to a java.security
			// X509Certificate in the same order; any conversion failure aborts the whole call.
			SignedData data = (SignedData)ts.getTimeStampToken().getContent();
			certs = data.getCertificates();
            int certsNum = certs.length;
            X509Certificate[] retCerts = new X509Certificate[certsNum];
            for(int i=0;i<certsNum;i++){
                retCerts[i] = UTIL.X509CertificateFrom(certs[i]);
            }
            return retCerts;
        }catch(Exception e){
        	throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
	}

    /**
     * Checks the validity of signer certificate at the time of time stamp generation.
     *
     */
    public static void CheckSignerCertificateValidity(TimeStampResp ts)
		throws TimeStampDecodeException, CertificateExpiredException, CertificateNotYetValidException
    {
        X509Certificate signerCert;
		try{
            signerCert = ts.getSignerX509Certificate();
        }catch(Exception e){
        	throw new TimeStampDecodeException("Invalid TimeStamp",e);
        }
        // Checks against the generation time rather than the current time, so a certificate that
        // has since expired still passes if it was valid when the stamp was made; a failure to
        // read that time is thrown as TimeStampDecodeException.
        signerCert.checkValidity(GetStampedTime(ts));
	}

    /**
     * Verifies the time stamp.
     *
     * <p>First, it checks if time stamp is valid regarding the rules of RFC 3161.
     *
     */
    public static final void FollowUpVerifyTimeStampResp(TimeStampResp tst) throws Exception
    {

        // Granted and granted-with-modifications statuses require a signed token; every other
        // status must carry failure info and no token.
        PKIStatusInfo status = tst.getPKIStatusInfo();
        // in case of granted (0) or grantedWithMods (1)
        if((status.getPKIStatus().getStatus() == PKIStatus.GRANTED) ||
           (status.getPKIStatus().getStatus() == PKIStatus.GRANTED_WITH_MODS)){
            // TimeStampToken MUST be present
            TimeStampToken ptstToken = tst.getTimeStampToken();
            // The variable is already typed TimeStampToken, so this instanceof test acts purely as
            // a null check; the same pattern is used for the other presence checks below.
            if (!(ptstToken instanceof TimeStampToken)){
                throw new TSATokenCompromisedException("There is no TimeStampToken");
            }
            if(!Asn1ObjectIdentifier.pkcs7_signedData.equals(ptstToken.getContentType())){
                throw new TSATokenCompromisedException("There is no SignedData");
            }
            SignedData sgd = (SignedData)ptstToken.getContent();
            // The encapsulated content must be typed as TSTInfo before it is decoded further down.
            if(!TSTInfo.id_ct_TSTInfo.equals(sgd.getEncapContentType())){
                throw new TSATokenCompromisedException("There is no TSTInfo, ID is wrong");
            }
            // check signed attributes, ESSCertID hash MUST match signing certificate's checksum
            try {
                // The signer and certificate binding is checked before TSTInfo is decoded, so a
                // wrong certificate is reported ahead of any TSTInfo problem.
                FollowUpVerifySignerInfos(sgd);
            } catch (NoSuchAlgorithmException ex) {
                throw new TSATokenCompromisedException("Unable to verify Certificate: " + ex.getMessage());
            }
            // Check TSTInfo verification
            TSTInfo tstinf = null;
            try{
                // The TSTInfo checked here is decoded afresh from the SignedData content bytes.
                tstinf = new TSTInfo(DerCodec.decodeBytes(sgd.getContent()));
            }catch(Exception e){
                throw new TSATokenCompromisedException("Unable to reconstruct TSTInfo: " + e.getMessage());
            }
            FollowUpVerifyTSTInfo(tstinf);
            // Runs last and rereads the signer certificate and generation time from the response
            // itself.
            CheckSignerCertificateValidity(tst);
        }else{
            // A rejection response that still carries a token is treated as compromised.
            if (tst.getTimeStampToken() instanceof TimeStampToken){
                throw new TSATokenCompromisedException("TimeStampToken MUST NOT be present");
            }
            // PKIFailureInfo must be provided...
            if (!( status.getPKIFailureInfo() instanceof PKIFailureInfo)){
                throw new TSATokenCompromisedException("PKIFailureInfo must be provided if the PKIStatus is not GRANTED or GRANTED_WITH_MODS");
            }
        }
        LOGGER.debug("Time stamp response verification OK.");

    }

    /**
     * Verifies the time stamp signed data.
     *
     * <p>First, it checks if time stamp is valid regarding the rules of RFC 3161.
     *
     */
    public static final void FollowUpVerifySignerInfos(SignedData sgd) throws Exception
    {
    	
        // Exactly one SignerInfo is accepted; zero or several are rejected.
        SignerInfo[] sinfs = sgd.getSignerInfos();
        if(sinfs.length != 1){
            throw new TSATokenCompromisedException("Number of signers is not 1");
        }
        // The signed signingCertificate attribute is what binds the signature to one certificate;
        // without it the check cannot proceed.
        Attribute attr = sinfs[0].getSignedAttribute (Asn1ObjectIdentifier.signingCertificate);
        if(!(attr instanceof Attribute)){
        	
            throw new TSATokenCompromisedException("Cannot find a ESSCertID signed attribute");
        }
        // The attribute must have exactly one value, which is parsed as SigningCertificate2.
        Asn1Type[] values =  attr.getValue();
        if(values.length != 1){
            throw new TSATokenCompromisedException("ESSCertID has more than one hashed certificates");
        }
        SigningCertificate2 sgn2=null;
        try {
            sgn2 = new SigningCertificate2(values[0]);
        } catch (CodingException ex) {
            throw new TSATokenCompromisedException(ex.getMessage());
        }
        ESSCertID[] essC =sgn2.getCerts();
        if(!(essC instanceof ESSCertID[])){
            throw new TSATokenCompromisedException("There is no ESSCertID in the SignerInfo");
        }

        // The first certId is checked
        if(essC.length < 1){
        	throw new TSATokenCompromisedException("Number of ESSCertIDs is not 1");
        }
       
        boolean ppoliciesNo = true;
        if(ppoliciesNo){
            X509Certificate2 cert= null;
            
            essC[0].getIssuerSerial();
            
            // The matching certificate must be embedded in the reply itself; nothing outside the
            // SignedData is searched.
            X509Certificate2[] certs = sgd.getCertificates();
            if(!(certs instanceof X509Certificate2[])){
                throw new TSATokenCompromisedException("Requested certificates not found in reply");
            }
            // The first embedded certificate that matches the ESSCertID is taken; if none matches,
            // the check fails below.
            for(int i=0;i<certs.length;i++){
                if( essC[0].matchesCertificate(certs[i])){
                    cert = certs[i];
                    break;
                }
            }
            if(!(cert instanceof X509Certificate2)){
                throw new TSATokenCompromisedException("Certificate issuer and serial number does not match ESScertID issuer and serial number");
            }
            
            byte[] cd;
            try {
                // A fresh ESSCertID is used only to compute the hash of the matched certificate's
                // encoding for comparison.
                ESSCertID egm = new ESSCertID();
                egm.computeCertHash(cert.getEncoded());
                cd = egm.getCertHash();
            } catch (Exception e){
            	e.printStackTrace();
            	// Thrown as an Error, so it passes through callers' catch blocks that handle only
            	// Exception.
            	throw new InternalError("Unable to calculate Certificate hash "+e.getMessage());
            }

            // Identity match alone is not enough; the stored certificate hash must equal the
            // recomputed one byte for byte.
            if(!Util.CompareByteArrays(cd,essC[0].getCertHash())){
                // Hashes doesn't match, certificate is not in the ESSCertID.
                throw new TSATokenCompromisedException("Certificate hash does not match hash from ESSCertID");
            }
            
            // Only reached once the certificate binding holds.
            AbstractTimeStampHandler.VerifySignedDataWithCertificates(sgd);
            
        }
        LOGGER.debug("Signer infos verification OK.");
    }

  
    /**
     * Verifies the time stamp informations. (RFC 3161)
     *
     */
    public static final void FollowUpVerifyTSTInfo(TSTInfo tinfo) throws Exception
    {
        tinfo.getMessageImprint();
        // Any extension is rejected
        if(tinfo.getExtensions() instanceof X509Extensions){
            throw new TSAUnacceptedExtensionsException("TimeStampResp includes unacceptable extensions");
        }
        LOGGER.debug("TSTInfo verification OK.");
    }

    /**
     * Verifies the time stamp, if it is valid regarding the rules of RFC 3161
     * Then it verifies if the time stamp corresponds to the data. 
     *
     */
    public static void FollowUpVerifyTimeStampRespWithData(TimeStampResp tst,byte[] data,boolean checkSig) throws Exception
    {
        // With checkSig false only the imprint is compared, and the structure and signature checks
        // are skipped.
        if(checkSig){
        	FollowUpVerifyTimeStampResp(tst);
        }
        // Needed even when the full check was skipped, since the imprint comes from the token.
        if (!(tst.getTimeStampToken() instanceof TimeStampToken)){
            throw new TSATokenCompromisedException("There is no TimeStampToken");
        }
        MessageImprint mimprint = tst.getTimeStampToken(). 
        	getTSTInfo().
        		getMessageImprint();
        
        AlgorithmIdentifier algOID = mimprint.getHashAlgorithm();
            
        MessageDigest md;
        // A configured provider name selects a specific digest implementation; otherwise the
        // platform default provider is used.
        if(!UTIL.Empty(TSAModel.MESSAGE_DIGEST_PROVIDER)){
            // The algorithm is taken from the token itself, so the data is hashed the same way the
            // TSA was asked to.
            md = MessageDigest.getInstance(algOID.getName(),TSAModel.MESSAGE_DIGEST_PROVIDER);
        }else{
            md = MessageDigest.getInstance(algOID.getName());
        }
        
        LOGGER.debug("Creating hash for data ...");
        byte[] digest = md.digest(data);
        
        // Built with the token's own algorithm identifier, so the comparison turns on the digest
        // bytes.
        MessageImprint nmi = new MessageImprint(algOID,digest);
        
        if (!mimprint.equals(nmi)) {
        	// The mismatch message lists both digests in hex and Base64 and is both logged and
        	// thrown as DigestException.
        	StringBuffer buf = new StringBuffer();
        	buf.append("The hash of data is not equals to MessageImprint from time stamp\n");
        	buf.append("\t Hash of data:   "+UTIL.ToString(digest)+" ("+Base64.encode(digest)+")\n");
        	buf.append("\t MessageImprint: "+UTIL.ToString(mimprint.getHashedMessage())+" ("+Base64.encode(mimprint.getHashedMessage())+")\n");

        	LOGGER.debug(buf.toString());
		    throw new DigestException(buf.toString());
        }
        LOGGER.debug("Hash of data and MessageDigest verification OK.");
    }
    
    /**
     * Verifies the time stamp, if it is valid regarding the rules of RFC 3161
     * Then it verifies if the time stamp corresponds to the data. 
     *
     */
    public static void FollowUpVerifyTimeStampRespWithImprint(TimeStampResp tst,hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint mimprint,boolean checkSig) throws Exception
    {
        if(checkSig){
        	FollowUpVerifyTimeStampResp(tst);
        }
        if (!(tst.getTimeStampToken() instanceof TimeStampToken)){
            throw new TSATokenCompromisedException("There is no TimeStampToken");
        }
        MessageImprint mimprint2 = tst.getTimeStampToken(). 
        	getTSTInfo().
        		getMessageImprint();
        
        AlgorithmIdentifier algOID2 = mimprint2.getHashAlgorithm();
        // Only the caller's digest bytes are used; they are paired with the token's algorithm, so
        // the caller must have hashed with that same algorithm.
        byte[] digest = mimprint.getDigestBytes();
                
        MessageImprint nmi = new MessageImprint(algOID2,digest);
        
        if (!mimprint2.equals(nmi)) {
        	StringBuffer buf = new StringBuffer();
        	buf.append("The hash of data is not equals to MessageImprint from time stamp\n");
        	buf.append("\t Hash of data:   "+UTIL.ToString(digest)+" ("+Base64.encode(digest)+")\n");
        	buf.append("\t MessageImprint: "+UTIL.ToString(mimprint2.getHashedMessage())+" ("+Base64.encode(mimprint2.getHashedMessage())+")\n");

        	LOGGER.debug(buf.toString());
		    throw new DigestException(buf.toString());
        }
        LOGGER.debug("Hash of data and MessageDigest verification OK.");
    }
    
    
    
    
    


    /**
     * Returns the CN field content of a subject DN.
     *
     */
    private static String extractCommonName(String subjectDN){
        // Library DN parsing is tried first; the manual scan below runs only when it yields an
        // empty result.
        String out=CERT_.ParseDN(subjectDN,"CN=");
        if(Util.Empty(out)){
            String subjectCN = new String(subjectDN);
            int index = -1;
            // Finds the first "CN" occurrence and takes text after it, bounded by the next comma
            // when one follows.
            index = subjectCN.indexOf("CN");
            if(index > -1){
                int index2 = subjectCN.indexOf(",",index);
                if(index2 > -1){
                    out= Util.Substr(Util.Substr(subjectCN,index+1+3),1,index2-index-3);
                }else{
                    out = Util.Substr(subjectCN,index+1+3);
                }
            }
        }
        return out;

    }
    
    /**
     * Builds a one-line summary of the form "[TimeStampResponse: TSA=..., StampedTime=...]" and
     * never throws.
     */
    public static String TimeStampDescription(byte[] timestampBytes){
	    
        StringBuffer context = new StringBuffer();
        
        context.append("[TimeStampResponse: ");
	    
        String tsaName = "?";
        Date sdate= null;
        
        try{
            
            // Any failure while decoding, reading the time or reading the certificate is
            // swallowed, leaving "?" for the TSA name.
            TimeStampResp tsResp  = CreateTimeStampFrom(timestampBytes);
            sdate = TimeStampUtils.GetStampedTime(tsResp);
            X509Certificate tsaCert = TimeStampUtils.GetSignerCertificate(tsResp);
            tsaName = extractCommonName(tsaCert.getSubjectDN().getName());
            
        }catch(Throwable t){
            //ignored
        }
        
        context.append("TSA=");
        context.append(tsaName);
        
        String d = "?";
        try{
            // If formatting fails, including when no time could be read, the stamped time stays
            // "?".
            d = Util.FormatDateLong(sdate);
        }catch(Throwable t){
            //ignored
        }
        
        context.append(", StampedTime="+d);

        context.append("]");
        
        return context.toString();
    }    	
    
    
}
