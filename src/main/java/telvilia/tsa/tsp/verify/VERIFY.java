package telvilia.tsa.tsp.verify;

import java.math.BigInteger;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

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
import telvilia.tsa.asn.common.TaggedName;
import telvilia.tsa.asn.tsp.Accuracy;
import telvilia.tsa.asn.tsp.MessageImprint;
import telvilia.tsa.asn.tsp.PKIFailureInfo;
import telvilia.tsa.asn.tsp.PKIFreeText;
import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampReq;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.tsp.TimeStampToken;
import telvilia.tsa.asn.x509.X509Crl;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.init.TSAModel;
import telvilia.tsa.tsp.TSAException;
import telvilia.tsa.tsp.TSATokenCompromisedException;
import telvilia.tsa.tsp.TSAUnacceptedExtensionsException;
import telvilia.tsa.tsp.TSAUnacceptedPolicyException;
import telvilia.tsa.util.UTIL;

/**
 * Class for verification of messages.
 *
 */
public class VERIFY {

    /** JCL logging facility. */
    static Log log = LogFactory.getLog("telvilia.tsa.tsp.verify.VERIFY");
    /**
     * Verify time stamp request.
     * <p>
     * Checks the version number and that the length of the hashed message
     * is consistent with the hash algorithm.
     * </p>
     *
     * @param req
     *            the TimeStampReq
     * @param verifier
     *            Verifier that will be called for more check of request.
     *
     * @throws TSAException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     */
    public static void VerifyTimeStampReq(TimeStampReq req,
            Verifier verifier)
            throws
            NoSuchAlgorithmException,
            NoSuchProviderException,
            TSAUnacceptedExtensionsException,
            TSAUnacceptedPolicyException,
            TSATokenCompromisedException,
            TSAException {

        MessageImprint mi = req.getMessageImprint();
        AlgorithmIdentifier ai = mi.getHashAlgorithm();
        MessageDigest mdig = ai.getMessageDigestInstance();


        if (req.getVersion() != 1) {
            throw new telvilia.tsa.tsp.TSAException("Wrong version number, must be 1");
        }

        if (mdig.digest().length != mi.getHashedMessage().length) {
            throw new telvilia.tsa.tsp.TSATokenCompromisedException("Hash value length is not consistent with the hash algorithm");
        }

        //Additional verifier
        if (verifier instanceof Verifier) {
            verifier.verify(req);
        }

        if (log.isDebugEnabled()) {
            log.debug("Time stamp request verification OK.");
        }
    }

    /**
     * Verify tiem stamp response.
     *
     * @param resp TimeStampResp
     * @param req  TimeStampReq
     * @param verifier Verifier if not null will be called for more test of token
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     * @throws TSATokenCompromisedException
     * @throws TSAException
     */
    public static void VerifyTimeStampResp(TimeStampResp resp, TimeStampReq req,
            Verifier verifier)
            throws
            TSAUnacceptedExtensionsException,
            TSAUnacceptedPolicyException,
            TSATokenCompromisedException,
            TSAException {

        if (!(req instanceof TimeStampReq ))
            throw new java.lang.IllegalArgumentException( "TimeStampReq must be provided");

        // -- tspResp validation
        PKIStatusInfo statusInfo = resp.getPKIStatusInfo();

        // -- tspResp.Status.status MUST be equal to granted(0) or
        //grantedWithMods(1)

        if (statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED ||
                statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED_WITH_MODS) {
            TimeStampToken token = resp.getTimeStampToken();
            if (!(token instanceof TimeStampToken)) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("There is no TimeStampToken");
            }

            if (!Asn1ObjectIdentifier.pkcs7_signedData.equals(token.getContentType())) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("There is no SignedData");
            }

            SignedData signedData = (SignedData) token.getContent();

            if (!TSTInfo.id_ct_TSTInfo.equals(signedData.getEncapContentType())) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("There is no TSTInfo, ID is wrong");
            }

            //verify signer info's
            try {
                VerifySignerInfos(signedData, req.getCertReq() );
            } catch (java.security.NoSuchAlgorithmException nsae ) {
                throw new  telvilia.tsa.tsp.TSATokenCompromisedException("Unable to verify Certificate: " + nsae.getMessage());
            }

            TSTInfo tstInfo = null;
            try {
                tstInfo = new TSTInfo(DerCodec.decodeBytes(signedData.getContent()));
            } catch (Exception ce) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("Unable to reconstruct TSTInfo: " + ce.getMessage());
            }

            VerifyTSTInfo(tstInfo, req, verifier);
        } else {
            //The status is neither granted nor grantedWithMods.
            if (resp.getTimeStampToken() instanceof TimeStampToken )
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("TimeStampToken MUST NOT be present");

            if (!(statusInfo.getPKIFailureInfo() instanceof PKIFailureInfo)) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("PKIFailureInfo must be provided if the PKIStatus is not GRANTED or GRANTED_WITH_MODS");
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Time stamp response verification OK.");
        }
    }

    /**
     * Verify TSTInfo.
     *
     * @param tstInfo  time stamp token info
     * @param req time stamp request
     * @param verifier Verifier that if not null will be called
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     * @throws TSATokenCompromisedException
     * @throws TSAException
     */
    public static void VerifyTSTInfo(TSTInfo tstInfo, TimeStampReq req,
            Verifier verifier)
            throws
            TSAUnacceptedExtensionsException,
            TSAUnacceptedPolicyException,
            TSATokenCompromisedException,
            TSAException {
        //If the MessageImprint of the TSTInfo doesn't match with the
        //TimeStampReq.messageImprint an error message is generated.
        if (!tstInfo.getMessageImprint().equals(req.getMessageImprint()))
            throw new telvilia.tsa.tsp.TSATokenCompromisedException("Response has wrong MessageImprint");

        //The TimeStampReq.nonce is compared with the TSTInfo.nonce.
        //If these two changed an error message is generated.
        //The check is only done if the request contains a nonce.
        if (req.getNonce() instanceof BigInteger ) {
            if (!(tstInfo.getNonce() instanceof BigInteger) || req.getNonce().compareTo(tstInfo.getNonce()) != 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("Nonce ");
                sb.append(req.getNonce().toString());
                sb.append(" != ");
                sb.append(tstInfo.getNonce());

                throw new telvilia.tsa.tsp.TSATokenCompromisedException(sb.toString());
            }
        }

        //Additional verifier
        if (!(verifier instanceof Verifier)) {
            //The timestamp policy id should of course be comparable in both
            //time stamp request and response.
            if (req.getTSAPolicyID() instanceof telvilia.tsa.asn.Asn1ObjectIdentifier) {
                if (!tstInfo.getTSAPolicyID().equals(req.getTSAPolicyID())) {
                    throw new telvilia.tsa.tsp.TSAUnacceptedPolicyException("TimeStampResp includes an unacceptable policy");
                }
            }

            //Without a verifier, a TSTInfo with extensions is not accepted.
            if (tstInfo.getExtensions() instanceof X509Extensions ) {
                throw new telvilia.tsa.tsp.TSAUnacceptedExtensionsException("TimeStampResp includes unacceptable extensions");
            }
        } else {
            if (req.getTSAPolicyID() instanceof Asn1ObjectIdentifier) {
                if (!tstInfo.getTSAPolicyID().equals(req.getTSAPolicyID())) {
                    throw new telvilia.tsa.tsp.TSAUnacceptedPolicyException("TimeStampResp includes an unacceptable policy");
                }
            }

            verifier.verify(tstInfo);
        }

        //Accuracy is not checked.


        if (log.isDebugEnabled()) {
            log.debug("TSTInfo verification OK.");
        }
    }

    /**
     * Verify SignerInfo's from the message.
     *
     * @param signedData the signedData container
     * @param getCerts  certificate included in reply
     * @throws TSATokenCompromisedException
     */
    public static void VerifySignerInfos(SignedData signedData, boolean getCerts )
            throws NoSuchAlgorithmException, TSATokenCompromisedException {
        //The ESSCertID included in the signingCertificate signed attribute
        //is checked against the certificate attached to the signedData.
        //An error message is generated on mismatch

        // 1. Check the TSA certificate attached to signed attributes of signedData
        SignerInfo[] signerInfos = signedData.getSignerInfos();

        if (signerInfos.length != 1) {
            throw new telvilia.tsa.tsp.TSATokenCompromisedException("Number of signers is not 1");
        }

        // Looking for the signing-certificate signed attribute
        Attribute signingCertificateAtr = signerInfos[0].getSignedAttribute(Asn1ObjectIdentifier.signingCertificate);

        if (!(signingCertificateAtr instanceof Attribute )) {
            throw new TSATokenCompromisedException("Cannot find a ESSCertID signed attribute");
        }

        Asn1Type[] asns = signingCertificateAtr.getValue();

        if (asns.length != 1) {
            throw new TSATokenCompromisedException("ESSCertID has more than one hashed certificates");
        }

        SigningCertificate2 sc2 = null;
        try {
            sc2 = new SigningCertificate2(asns[0]);
        } catch (CodingException ce) {
            throw new TSATokenCompromisedException(ce.getMessage());
        }

        ESSCertID[] certIds = sc2.getCerts();

        if (!(certIds instanceof ESSCertID[])) {
            throw new TSATokenCompromisedException("There is no ESSCertID in the SignerInfo");
        }

        if (certIds.length < 1) {
            throw new TSATokenCompromisedException("Number of ESSCertIDs is not 1");
        }

        /*
                * If certs were not requested the cert field may not be present.
                * In this case there is no choice that to trust the TSA CA or
                * do a further verification from a CRL.
                */
        if (getCerts) {
            //GET CERTIFICATE FROM SIGNEDDATA FIELD
            X509Certificate2 cache = null;

            certIds[0].getIssuerSerial();

            X509Certificate2[] certs = signedData.getCertificates();

            if (!(certs instanceof X509Certificate2[] )) {
                throw new TSATokenCompromisedException("Requested certificates not found in reply");
            }

            for (int k = 0; k < certs.length; k++) {
                //Here is the key
                if (certIds[0].matchesCertificate(certs[k])) {
                    cache = certs[k];
                    break;
                }
            }

            if (!(cache instanceof X509Certificate2 )) {
                throw new  telvilia.tsa.tsp.TSATokenCompromisedException("Certificate issuer and serial number does not match ESScertID issuer and serial number");
            }

            byte[] hash = null;
            try {
                //Compute hash of the attached certificate to the signedData
                ESSCertID essCertID = new ESSCertID();
                essCertID.computeCertHash(cache.getEncoded());
                hash = essCertID.getCertHash();
            } catch (Exception edg) {
                edg.printStackTrace();
                throw new InternalError("Unable to calculate Certificate hash " + edg.getMessage());
            }

            //Compare hash's
            if (!CompareByteArrays(hash, certIds[0].getCertHash())) {
                throw new telvilia.tsa.tsp.TSATokenCompromisedException("Certificate hash does not match hash from ESSCertID");
            }

            verifySignedData(signedData);
        }

        if (log.isDebugEnabled()) {
            log.debug("Signer infos verification OK.");
        }
    }

    /**
     * Verifier the signature which is contained in the signed data.
     *
     * @param signedData  signed data object to be verified
     * @throws TSATokenCompromisedException
     */
    protected static void verifySignedData( SignedData signedData )
            throws TSATokenCompromisedException {
        SignerInfo[] signerInfos = signedData.getSignerInfos();
        for (int i = 0; i < signerInfos.length; i++) {
            try {
                signedData.verifySignerInfo(i);
                if (log.isDebugEnabled()) {
                    log.debug("SignedData verification OK.");
                }
            } catch (SignatureException se) {
                if (log.isDebugEnabled()) {

                    log.debug("SignedData is not verified: " + se.toString(), se);
                }
                throw new  telvilia.tsa.tsp.TSATokenCompromisedException("Signature error");
            }
        }

    }

    /**
     * All we receive from TSA service. Debug mode only.
     * @param timeStampResp TimeStampResp
     * @throws TSATokenCompromisedException
     */
    public static void DisplayTimeStampToken(TimeStampResp timeStampResp)
            throws TSATokenCompromisedException {

        if (!log.isDebugEnabled()) {
            return;
        }

        log.debug("-------------------------------------- start of TimeStamp token");
        log.debug("  TimeStampToken:");

        TimeStampToken tst = timeStampResp.getTimeStampToken();
        log.debug("    ContentType: " + tst.getContentType().getOID() + " | " +
                tst.getContentType().getName());

        SignedData sd = (SignedData) tst.getContent();
        log.debug("    Content");
        log.debug("      CMSVersion: " + sd.getVersion());
        AlgorithmIdentifier[] algId = sd.getDigestAlgorithms();

        if (algId instanceof AlgorithmIdentifier[]) {
            log.debug("      DigestAlgorithmIdentifier: ");
            for (int k = 0; k < algId.length; k++) {
                log.debug("        " + algId[k].getName());
            }
        }

        log.debug("      EncapsulatedContentInfo: " +
                sd.getEncapContentType().getOID() + " | " +
                sd.getEncapContentType().getName());

        X509Certificate2[] certificates = sd.getCertificates();
        if (certificates instanceof X509Certificate2[] ) {
            log.debug("-------------------------------------- start of certificates");
            log.debug("      Certificates:");
            for (int i = 0; i < certificates.length; i++) {
                log.debug("-------------------------------------- " +
                        (i + 1) + " / " + certificates.length + " certificate");
                log.debug(UTIL.CertificateToString(certificates[i],
                        TSAModel.CERT_AND_CRL_DISPLAY));
            }
            log.debug("-------------------------------------- end of certificates");
        }

        X509Crl[] x509CRL = sd.getCrls();
        if (x509CRL instanceof X509Crl[] ) {
            log.debug("-------------------------------------- start of crl's");
            log.debug("        Certificate revocation list:");
            for (int i = 0; i < x509CRL.length; i++) {
                log.debug("-------------------------------------- " + (i + 1) +
                        " / " + x509CRL.length + " crl");
                log.debug(UTIL.CRLToString(x509CRL[i], TSAModel.CERT_AND_CRL_DISPLAY));
            }
            log.debug("----------------------------------- end of crl's");
        }

        SignerInfo[] signerInfos = sd.getSignerInfos();
        if (signerInfos instanceof SignerInfo [] ) {
            log.debug("-------------------------------------- start of signer infos");
            log.debug("Signer infos:");
            for (int i = 0; i < signerInfos.length; i++) {
                log.debug("-------------------------------------- " + (i + 1) +
                        " / " + signerInfos.length + " signer info");
                log.debug(
                        signerInfos[i].toString(TSAModel.CERT_AND_CRL_DISPLAY));
            }
            log.debug("-------------------------------------- end of signer infos");
        }

        TSTInfo tstInfo = null;
        try {
            tstInfo = new TSTInfo(DerCodec.decodeBytes(sd.getContent()));
        } catch (CodingException ce) {
            ce.printStackTrace();
            throw new telvilia.tsa.tsp.TSATokenCompromisedException("Unable to reconstruct TSTInfo: " + ce.getMessage());
        }
        DisplayTSTInfo(tstInfo);

        log.debug("-------------------------------------- end of TimeStamp token");
    }

    /**
     * All we receive from TSA service. Debug mode only.
     * @param tsr TimeStampResp
     * @throws TSATokenCompromisedException
     */
    public static void DisplayTimeStampResp(TimeStampResp tsr) throws TSATokenCompromisedException {
        if (!log.isDebugEnabled()) {
            return;
        }

        log.debug("-------------------------------------- start of TimeStamp response");
        log.debug("TimeStampResp:");
        PKIStatusInfo si = tsr.getPKIStatusInfo();
        log.debug("PKIStatus: " + si.getPKIStatus().getStatus());

        if (si.getPKIStatus().getStatus() == PKIStatus.GRANTED) {
            DisplayTimeStampToken(tsr);
        } else {

            if (si.getPKIFailureInfo() instanceof PKIFailureInfo) {
                log.debug(si.getPKIFailureInfo().toString());
            }

            if (si.getPKIFreeText() instanceof PKIFreeText ) {
                log.debug("PKIFreeText: ");
                PKIFreeText freeText = si.getPKIFreeText();
                for (int i = 0; i < freeText.getSize(); i++) {
                    log.debug(freeText.getStringAt(i));
                }
            }
        }
        log.debug("-------------------------------------- end of TimeStamp response");
    }

    /**
     * All we can send to TSA service. Debug mode only.
     * @param tsq TimeStampReq
     */
    public static void DisplayTimeStampReq(TimeStampReq tsq) {
        if (!log.isDebugEnabled()) {
            return;
        }

        log.debug("TimeStampReq:");
        log.debug("  Version: " + tsq.getVersion());
        log.debug("  MessageImprint: ");
        log.debug("    HashAlgorithm: " + tsq.getMessageImprint().getHashAlgorithm());
        log.debug("    HashedMessage: " + UTIL.ToString(tsq.getMessageImprint().getHashedMessage()));

        if (tsq.getTSAPolicyID() instanceof Asn1ObjectIdentifier ) {
            log.debug("  TSAPolicyID: " + tsq.getTSAPolicyID().toString());
        }

        if (tsq.getNonce() instanceof BigInteger ) {
            log.debug("  Nonce: " + tsq.getNonce().toString());
        }

        log.debug( "  CertReq: " + tsq.getCertReq() );

        if (tsq.getExtensions() instanceof X509Extensions ) {
            log.debug("  Extensions: " + tsq.getExtensions().toString());
        }
        log.debug("");
    }

    /**
     * Processes one TST Info and displays it on the screen.
     * @param tstInfo whole TST Info to be displayed
     */
    public static void DisplayTSTInfo(TSTInfo tstInfo) {
        if (!log.isDebugEnabled()) {
            return;
        }

        StringBuffer secFraction = new StringBuffer();
        try {
            secFraction.append("(");
            secFraction.append((new SimpleDateFormat(TSAModel.TIME_DATE_FORMAT)).format(tstInfo.getGenTimeAsDate()));
            secFraction.append(")");

        } catch (Exception dpe) {
            secFraction.setLength(0);
        }

        log.debug("        TSTInfo:");
        log.debug("           Version: " + tstInfo.getVersion());
        log.debug("           TSAPolicyID: ");
        log.debug("           " + tstInfo.getTSAPolicyID().toString());
        log.debug("           MessageImprint: ");
        log.debug("             HashAlgorithm: " + tstInfo.getMessageImprint().getHashAlgorithm());
        log.debug("             HashedMessage: " + UTIL.ToString(tstInfo.getMessageImprint().getHashedMessage()));
        log.debug("           SerialNumber (low-order 64 bits): " +
                String.valueOf(tstInfo.getSerialNumber().longValue()));

        log.debug("           Stamped Time: " +
                tstInfo.getGenTime() + (" ") + secFraction);

        if (tstInfo.getAccuracy() instanceof Accuracy ) {
            log.debug("           Accuracy: ");
            if (tstInfo.getAccuracy().getSeconds() != -1) {
                secFraction.setLength(0);
                secFraction.append("             Seconds: ");
                secFraction.append(tstInfo.getAccuracy().getSeconds());
                log.debug(secFraction.toString());
            }
            if (tstInfo.getAccuracy().getMillis() != -1) {
                secFraction.setLength(0);
                secFraction.append("             Millis: ");
                secFraction.append(tstInfo.getAccuracy().getMillis());
                if (tstInfo.getAccuracy().getMillis() == 0) {
                    secFraction.append(" (not present)");
                }
                log.debug(secFraction.toString());
            }
            if (tstInfo.getAccuracy().getMicros() != -1) {
                secFraction.setLength(0);
                secFraction.append("             Micros: ");
                secFraction.append(tstInfo.getAccuracy().getMicros());
                if (tstInfo.getAccuracy().getMicros() == 0) {
                    secFraction.append(" (not present)");
                }
                log.debug(secFraction.toString());
            }
        } else {
            log.debug("           Accuracy: not present");
        }

        log.debug("           Ordering: " + tstInfo.getOrdering());

        if (tstInfo.getNonce() instanceof BigInteger ) {
            log.debug("           Nonce: " + tstInfo.getNonce());
        }

        if (tstInfo.getTsa() instanceof TaggedName ) {
            log.debug("           TSA:" + tstInfo.getTsa().toString());
        }

        if (tstInfo.getExtensions() instanceof X509Extensions ) {
            log.debug("           Extensions:" + tstInfo.getExtensions().toString());
        }
    }



    public static boolean CompareByteArrays(byte[] data, byte[] storedData) {
        if (data == storedData) {
            return true;
        }

        if (data == null || storedData == null) {

            return false;
        }

        if (data.length != storedData.length) {
            return false;
        }

        for (int i = 0; storedData != null && i < data.length; i++) {
            if (data[i] != storedData[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Yet the same verification as VerifyTimeStampResp but only partly to
     * avoid ESSCertId and signing certificates check.
     *
     * @param resp
     *            Returned TimeStampResp from TSA
     * @param verifier
     *            whether performen additional verification check
     *
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     * @throws TSATokenCompromisedException
     * @throws TSAException
     */
    public static void FollowUpVerifyTimeStampResp(TimeStampResp resp,
            Verifier verifier)
            throws TSAUnacceptedExtensionsException,
            TSAUnacceptedPolicyException,
            TSATokenCompromisedException,
            TSAException {

        // -- tspResp validation
        PKIStatusInfo statusInfo = resp.getPKIStatusInfo();

        // -- tspResp.Status.status MUST be equal to granted(0) or
        //grantedWithMods(1)

        if (statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED ||
                statusInfo.getPKIStatus().getStatus() == PKIStatus.GRANTED_WITH_MODS) {
            TimeStampToken token = resp.getTimeStampToken();
            if (!(token instanceof TimeStampToken)) {
                throw new TSATokenCompromisedException("There is no TimeStampToken");
            }

            if (!Asn1ObjectIdentifier.pkcs7_signedData.equals(token.getContentType())) {
                throw new TSATokenCompromisedException("There is no SignedData");
            }

            SignedData signedData = (SignedData) token.getContent();

            if (!TSTInfo.id_ct_TSTInfo.equals(signedData.getEncapContentType())) {
                throw new TSATokenCompromisedException("There is no TSTInfo, ID is wrong");
            }

            //verify signer info's
            try {
                FollowUpVerifySignerInfos(signedData);
            } catch (NoSuchAlgorithmException nsae) {
                throw new TSATokenCompromisedException("Unable to verify Certificate: " + nsae.getMessage());
            }

            TSTInfo tstInfo = null;
            try {
                tstInfo = new TSTInfo(DerCodec.decodeBytes(signedData.getContent()));
            } catch (Exception ce) {
                throw new TSATokenCompromisedException("Unable to reconstruct TSTInfo: " + ce.getMessage());
            }

            FollowUpVerifyTSTInfo(tstInfo, verifier);
        } else {
            //The status is neither granted nor grantedWithMods.
            if (resp.getTimeStampToken() instanceof TimeStampToken) {
                throw new TSATokenCompromisedException( "TimeStampToken MUST NOT be present");
            }

            if (!(statusInfo.getPKIFailureInfo() instanceof PKIFailureInfo )) {
                throw new TSATokenCompromisedException("PKIFailureInfo must be provided if the PKIStatus is not GRANTED or GRANTED_WITH_MODS");
            }


        }

        if (log.isDebugEnabled()) {
            log.debug("Time stamp response verification OK.");
        }
    }

    /**
     * Perform a few additional checks of signer info's.
     *
     * The certificate checks are only done if certificates are present
     * in the signed data.
     *
     * @param signedData  signer info's
     * @throws NoSuchAlgorithmException
     * @throws TSATokenCompromisedException
     */
    public static void FollowUpVerifySignerInfos(SignedData signedData)
            throws NoSuchAlgorithmException, TSATokenCompromisedException {


        //The ESSCertID included in the signingCertificate signed attribute
        //is checked against the certificate attached to the signedData.
        //An error message is generated on mismatch

        // 1. Check the TSA certificate attached to signed attributes of signedData
        SignerInfo[] signerInfos = signedData.getSignerInfos();

        if (signerInfos.length != 1) {
            throw new TSATokenCompromisedException("Number of signers is not 1");
        }

        // Looking for the signing-certificate signed attribute
        Attribute signingCertificateAtr = signerInfos[0].getSignedAttribute(Asn1ObjectIdentifier.signingCertificate);

        if (!(signingCertificateAtr instanceof Attribute)) {
            throw new TSATokenCompromisedException("Cannot find a ESSCertID signed attribute");
        }

        Asn1Type[] asns = signingCertificateAtr.getValue();

        if (asns.length != 1) {
            throw new TSATokenCompromisedException("ESSCertID has more than one hashed certificates");
        }

        SigningCertificate2 sc2 = null;
        try {
            sc2 = new SigningCertificate2(asns[0]);
        } catch (CodingException ce) {
            throw new TSATokenCompromisedException(ce.getMessage());
        }

        ESSCertID[] certIds = sc2.getCerts();

        if (!(certIds instanceof ESSCertID[])) {
            throw new TSATokenCompromisedException("There is no ESSCertID in the SignerInfo");
        }

        if (certIds.length < 1) {
            throw new TSATokenCompromisedException("Number of ESSCertIDs is not 1");
        }

        boolean getCerts = (signedData.getCertificates() instanceof X509Certificate2[]);
        /*
                * If certs were not requested the cert field may not be present.
                * In this case there is no choice that to trust the TSA CA or
                * do a further verification from a CRL.
                */
        if (getCerts) {
            //GET CERTIFICATE FROM SIGNEDDATA FIELD
            X509Certificate2 cache = null;

            certIds[0].getIssuerSerial();

            X509Certificate2[] certs = signedData.getCertificates();

            if (!(certs instanceof X509Certificate2[])) {
                throw new TSATokenCompromisedException("Requested certificates not found in reply");
            }

            for (int k = 0; k < certs.length; k++) {
                //Here is the key
                if (certIds[0].matchesCertificate(certs[k])) {
                    cache = certs[k];
                    break;
                }
            }

            if (!(cache instanceof X509Certificate2)) {
                throw new TSATokenCompromisedException("Certificate issuer and serial number does not match ESScertID issuer and serial number");
            }

            byte[] hash = null;
            try {
                //Compute hash of the attached certificate to the signedData
                ESSCertID essCertID = new ESSCertID();
                essCertID.computeCertHash(cache.getEncoded());
                hash = essCertID.getCertHash();
            } catch (Exception edg) {
                edg.printStackTrace();
                throw new InternalError("Unable to calculate Certificate hash " + edg.getMessage());
            }

            //Compare hash's
            if (!CompareByteArrays(hash, certIds[0].getCertHash())) {
                throw new TSATokenCompromisedException("Certificate hash does not match hash from ESSCertID");
            }

            verifySignedData(signedData);
        }

        if (log.isDebugEnabled()) {
            log.debug("Signer infos verification OK.");
        }
    }

    /**
     * Perform several additional checks TSTInfo received from TSA service.
     *
     * Without a verifier only the absence of extensions is checked,
     * otherwise the verifier is called.
     *
     * @param tstInfo  tstInfo received from TSA service
     * @param verifier Verifier interface
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     * @throws TSATokenCompromisedException
     * @throws TSAException
     */
    public static void FollowUpVerifyTSTInfo(TSTInfo tstInfo, Verifier verifier)
            throws TSAUnacceptedExtensionsException,
            TSAUnacceptedPolicyException,
            TSATokenCompromisedException,
            TSAException {


        MessageImprint messImp = tstInfo.getMessageImprint();



        //Additional verifier
        if (!(verifier instanceof Verifier)) {

            //Without a verifier, a TSTInfo with extensions is not accepted.
            if (tstInfo.getExtensions() instanceof X509Extensions) {
                throw new TSAUnacceptedExtensionsException("TimeStampResp includes unacceptable extensions" );
            }
        } else {
            verifier.verify(tstInfo);
        }

        if (log.isDebugEnabled()) {
            log.debug("TSTInfo verification OK.");
        }
    }


    /**
     * Perform common verification of stamped token with yet encoded data.
     * <pre>
     * 1. verify hash value.
     * </pre>
     *
     * @param resp
     *            TimeStampResp received from TSA
     * @param verifier
     *            additional Verifier interface, if null will not be called
     * @param orgData
     *            original data to be hashed
     *
     * @throws TSAUnacceptedExtensionsException
     * @throws TSAUnacceptedPolicyException
     * @throws TSATokenCompromisedException
     * @throws TSAException
     * @throws DigestException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static void FollowUpVerifyTimeStampRespWithData(TimeStampResp resp,
            Verifier verifier, byte[] orgData)
            throws TSAUnacceptedExtensionsException, TSAUnacceptedPolicyException,
            TSATokenCompromisedException, TSAException, DigestException,
            NoSuchAlgorithmException, NoSuchProviderException {

        //Simple follow up verification to obtain tsr response
        FollowUpVerifyTimeStampResp(resp, verifier);

        if (!(resp.getTimeStampToken() instanceof TimeStampToken)) {
            throw new TSATokenCompromisedException("There is no TimeStampToken");
        }

        //Offline calculation and verification of the hash of the data
        MessageImprint messImp = resp.getTimeStampToken().getTSTInfo().getMessageImprint();
        AlgorithmIdentifier algorithm = messImp.getHashAlgorithm();
        MessageDigest messageDigest = null;
        if (!UTIL.Empty(TSAModel.MESSAGE_DIGEST_PROVIDER)) {
            messageDigest = MessageDigest.getInstance(algorithm.getName(), TSAModel.MESSAGE_DIGEST_PROVIDER);
        } else {
            messageDigest = MessageDigest.getInstance(algorithm.getName());
        }

        if (log.isDebugEnabled()) {
            log.debug("Creating hash for data ...");
        }

        byte[] hash = messageDigest.digest(orgData);
        MessageImprint messImpCalc = new MessageImprint(algorithm, hash);
        if (!messImp.equals(messImpCalc)) {
            StringBuffer sb = new StringBuffer();
            sb.append("The hash of data is not equals to MessageImprint from time stamp\n");
            sb.append("\t Hash of data:   ");
            sb.append(UTIL.ToASCIIString(hash));
            sb.append("\n");
            sb.append("\t MessageImprint: ");
            sb.append(UTIL.ToASCIIString(messImp.getHashedMessage()));
            sb.append("\n");
            if (log.isDebugEnabled()) {
                log.debug(sb.toString());
            }
            throw new DigestException(sb.toString());
        }

        if (log.isDebugEnabled()) {
            log.debug("Hash of data and MessageDigest verification OK.");
        }
    }
}
