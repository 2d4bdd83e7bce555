package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPAvailabilityInfos;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import java.io.IOException;
import java.security.DigestException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.tsa.asn.tsp.TimeStampResp;

// XAdES signature: completion of the validation data (certificate, CRL and OCSP
// references and values) at verification.
class A2XMLSignature extends XMLSignature
{
    protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

    private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    private A2XMLSignatureFactory context;
    private XASSignature xasSignature;

    private Date validationTime;
    private Date signingTime;
    private Vector dataObjectFormats;
    private Vector elementReferences;

    private Element signatureElement;
    private Element unsignedProperties;
    private Element unsignedPropertiesElement;

    // The values elements of the signature
    private CertificateValuesType certificateValues;
    private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
    private RevocationValuesType revocationValues;
    private AttributeRevocationValuesType attributeRevocationValues;

    /**
     * Receives every error, warning and info message, and holds the refs and values lists this
     * class reads and writes back.
     */
    private VerificationReport certificateSource;

    /**
     * Completion runs only while this is false.
     */
    private boolean completed;

    /**
     * Grace period in minutes for the signer's CRL collection. addRefsAndValues overwrites it when
     * the signer has no OCSP response.
     */
    int gracePeriodMinutes;
    /**
     * While false, addRefsAndValues returns before any request or write. It is recomputed when a
     * new grace period is set for CRL checking.
     */
    private boolean afterGracePeriod;

    private boolean checkSignatureTimeStamp;

    private Vector trustAnchors;

    private ArrayList timeStamps;

    /**
     * AC holder public key certificates. An entry equal to the signing certificate is skipped in
     * the OCSP, CRL and chain steps.
     */
    private ArrayList acHolderPkcs;
    /**
     * AC issuer public key certificates. Their OCSP responses are kept apart from the signer's,
     * and each one not yet present is added to AttrAuthoritiesCertValues.
     */
    private ArrayList acIssuerPkcs;

    // ###################### Complete Signature, AddRefs and Values ##################################

    private void addRefsAndValues() throws ApiXMLException, CertPathBuilderException, CertificateEncodingException, CRLException, DigestException, LoginException, TimeStampDecodeException, SignatureException, CertificateException, IOException, TimeStampDecodeException, TimeStampVerifyException, BadApiUsageException, OCSPException {
        // Completes the XAdES validation data at verification time. It requests missing OCSP
        // responses and works out which CRLs and certificates are still missing. It then writes
        // new CertificateValues, RevocationValues, AttrAuthoritiesCertValues and
        // AttributeRevocationValues, with the matching reference elements, into the unsigned
        // properties. It returns without changing the document in these cases: an assessment-only
        // check, the grace period has not ended, nothing is missing, any include option is off, or
        // an ArchiveTimeStamp exists. A certificate whose issuer cannot be found throws
        // UnknownCertificateIssuerException.
        XMLVerifyContext vctx = getVerifyContext();

        Document xmlDoc = getOwnerDocument();
        xasSignature.getBaseURI();

        boolean quasiCheck = false;
        // With format type 0 from either the context or the explored signature, a signature
        // missing SigningTime, SigningCertificate or SignaturePolicyIdentifier returns before any
        // completion. When all three are present it goes on.
        if (vctx.getFormatType() == 0 || certificateSource.getExploredFormatType() == 0) {
            quasiCheck = true;
        }

        X509Certificate signingCert = certificateSource.getSignerOrSigningCertificate();
        // Falls back to validationTime only when the signature has neither a stamped nor a plain
        // signing time. This date is the reference time for the chain and CRL lookups of the
        // signer and the AC certificates.
        Date sigTimeDate = validationTime;
        if (certificateSource.getStampedSigningTimeOrSigningTime() != null) {
            sigTimeDate = certificateSource.getStampedSigningTimeOrSigningTime();
        }
        signingTime = sigTimeDate;
        X509Certificate issuerCert = findIssuerCertificate(signingCert);

        // With a trust service status list configured, an unknown issuer for the signer is
        // tolerated and issuerCert stays null. The AC certificate checks below throw whether or
        // not a list is set.
        if ((issuerCert == null) && (context.trustServiceStatusList == null)) {
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            sb.append("Unknown issuer: ");
            sb.append(signingCert.getIssuerX500Principal());
            sb.append("\n");
            sb.append(Util.CertificateDescription(signingCert));
            certificateSource.addError("addRefsAndValues_AtVerify", 1, sb, log);
            throw new UnknownCertificateIssuerException(sb.toString());
        }

        // Shared message buffer; each use resets it with setLength(0) first.
        StringBuffer sb = new StringBuffer();
        // Every AC holder and AC issuer certificate needs a known issuer. The first one without a
        // known issuer records error 1 and throws.
        if (acHolderPkcs.size() > 0) {
            int ctHolderPkcs = acHolderPkcs.size();
            for (int i = 0; i < ctHolderPkcs; i++) {
                X509Certificate holderPkCert = (X509Certificate) acHolderPkcs.get(i);
                X509Certificate holderPkIssuerCert = findIssuerCertificate(holderPkCert);
                if (holderPkIssuerCert == null) {
                    StringBuffer sbLocal = new StringBuffer();
                    sbLocal.setLength(0);
                    sbLocal.append("Unknown issuer: ");
                    sbLocal.append(holderPkCert.getIssuerX500Principal());
                    sbLocal.append("\n");
                    sbLocal.append(Util.CertificateDescription(holderPkCert));
                    certificateSource.addError("addRefsAndValues_AtVerify", 1, sbLocal, log);
                    throw new UnknownCertificateIssuerException(sbLocal.toString());
                }
            }
        }

        if (acIssuerPkcs.size() > 0) {
            int ct = acIssuerPkcs.size();
            for (int i = 0; i < ct; i++) {
                X509Certificate trustedCert = (X509Certificate) acIssuerPkcs.get(i);
                X509Certificate trustedIssuerCert = findIssuerCertificate(trustedCert);
                if (trustedIssuerCert == null) {
                    StringBuffer sbLocal = new StringBuffer();
                    sbLocal.setLength(0);
                    sbLocal.append("Unknown issuer: ");
                    sbLocal.append(trustedCert.getIssuerX500Principal());
                    sbLocal.append("\n");
                    sbLocal.append(Util.CertificateDescription(trustedCert));
                    certificateSource.addError("addRefsAndValues_AtVerify", 1, sbLocal, log);
                    throw new UnknownCertificateIssuerException(sbLocal.toString());
                }
            }
        }

        collectValidationData();

        // Another check to find out if there is something which needs to be completed
        if (!completed && unsignedProperties != null && unsignedPropertiesElement != null) {

            boolean allValidationDataInCompletableForm = true;
            // Completion needs all four include options. Any option at zero blocks every OCSP
            // request below and makes the method return before writing.
            if (vctx.getIncludeCompleteCertificateRefs() == 0
                    || vctx.getIncludeCompleteRevocationRefs() == 0
                    || vctx.getIncludeCertificateValues() == 0
                    || vctx.getIncludeRevocationValues() == 0) {
                allValidationDataInCompletableForm = false;
            }

            // collecting existing certificates and CRLs and OCSP responses
            ArrayList certRefs = certificateSource.getCertRefList();
            ArrayList crlRefs = certificateSource.getCRLRefList();
            ArrayList ocspRefs = certificateSource.getOCSPRefList();
            ArrayList certs = certificateSource.getCertificates();
            ArrayList crls = certificateSource.getCRLs();
            ArrayList ocsps = certificateSource.getOCSPResponses();
            ArrayList acCertRefs = certificateSource.getAACertRefList();
            ArrayList acCRLRefs = certificateSource.getAACRLRefList();
            ArrayList acOCSPRefs = certificateSource.getAAOCSPRefList();
            ArrayList acCerts = certificateSource.getAACertificates();
            ArrayList acCRLs = certificateSource.getAACRLs();
            ArrayList acOCSPs = certificateSource.getAAOCSPResponses();

            // quasi check for assessment, only the existence of:
            // -SigningTime
            // -SigningCertificate
            // -SignaturePolicyIdentifier
            boolean qualityInfo = true;
            if (certificateSource.getSigningTime() == null
                    || certificateSource.getSigningCertificate() == null
                    || certificateSource.getSignaturePolicyIdentifier() == null) {
                qualityInfo = false;
            }
            if (quasiCheck && !qualityInfo)
                return; // returning if we check only for assessment

            // Before the grace period has ended nothing is requested or written, and verification
            // must be run again later.
            if (!afterGracePeriod)
                return;

            // newly obtained OCSP responses and CRLs
            List newOcspResponses = new ArrayList();
            List acNewOcspResponses = new ArrayList();
            List newAcCrls = new ArrayList();
            List relocatedAcOcspResponses = new ArrayList();
            List relocatedAcCrls = new ArrayList();

            // requesting the missing OCSP responses
            if (!context.apiControl.isBypassRevocationCheckEnabled() && vctx.isOCSPRevocationCheckEnabled()) {

                // Candidates start as every certificate already in the signature except the
                // signer. Each subject below merges in its chain and removes itself. The list then
                // holds only other chain members that may need their own OCSP response.
                ArrayList possibleCandidatesForOCSPSigners = new ArrayList();
                possibleCandidatesForOCSPSigners.addAll(certs);
                possibleCandidatesForOCSPSigners.remove(signingCert);

                // check OCSP response for the signing certificate
                OCSPAvailabilityInfos ocspAvailabilityInfos = context.apiControl.serviceGetOCSPAvailabilityInfos();
                // A request is made only if all four hold: no response for this certificate and
                // issuer is held yet, a handler is configured for the issuer, and completion is
                // enabled. Each request below uses the same test.
                if (!OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, signingCert, issuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(issuerCert) != null) && allValidationDataInCompletableForm) {

                    try {
                        // collecting the chain certificates as possible OCSP signers
                        List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, possibleCandidatesForOCSPSigners, (List) null);

                        for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                            if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                possibleCandidatesForOCSPSigners.add(missCert);
                            }
                        }
                        possibleCandidatesForOCSPSigners.remove(signingCert);
                    } catch (Exception ex) {
                    }

                    OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(issuerCert);
                    try {
                        byte[] ocspResponseData = ocspHandler.requestOCSP(signingCert, issuerCert);
                        // The response is checked before its status is read, so a response
                        // rejected here is never stored.
                        context.apiControl.ocspChecker.checkOCSPResponse(signingCert, ocspResponseData, null);
                        CertificateStatus status = ocspHandler.getCertStatus(signingCert, issuerCert, ocspResponseData);

                        // Only a good or revoked status is kept; any other status is dropped
                        // without a message. The response is added to ocsps as well as
                        // newOcspResponses. Later ContainsOCSPResponseWithInfo checks therefore
                        // see it, and the same certificate is not requested twice in one run.
                        if (status instanceof GoodInfo || status instanceof RevokedInfo_) {

                            OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                            newOcspResponses.add(ocspResp);
                            ocsps.add(ocspResp);
                        }
                    } catch (InvalidXMLSignatureException ex) {
                        sb.setLength(0);
                        sb.append("Unsuccessful OCSP request or got invalid OCSP response, will continue with CRL based revocation checking: ");
                        sb.append(ex);
                        certificateSource.addInfo("addRefsAndValues_AtVerify", 2, sb, log);
                    }
                }

                // check OCSP responses for the time stamp signer certificates
                int ctTs = timeStamps.size();
                for (int i = 0; i < ctTs; i++) {

                    TimeStampResp tsResp = TimeStampUtils.CreateTimeStampFrom(((TimeStampType) timeStamps.get(i)).getTimeStampBytes());
                    Date stampTime = TimeStampUtils.GetStampedTime(tsResp);

                    X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp);
                    X509Certificate tsSigningIssuerCert = findIssuerCertificate(tsSigningCert);

                    // A time-stamp signer whose issuer cannot be found gets no request and no
                    // message.
                    if ((tsSigningIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, tsSigningCert, tsSigningIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(tsSigningIssuerCert) != null) && allValidationDataInCompletableForm) {

                        try {
                            List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(tsSigningCert, stampTime, possibleCandidatesForOCSPSigners, (List) null);

                            for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                    possibleCandidatesForOCSPSigners.add(missCert);
                                }
                            }
                            possibleCandidatesForOCSPSigners.remove(tsSigningCert);
                        } catch (Exception ex) {
                        }

                        OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(tsSigningIssuerCert);
                        try {
                            byte[] ocspResponseData = ocspHandler.requestOCSP(tsSigningCert, tsSigningIssuerCert);
                            context.apiControl.ocspChecker.checkOCSPResponse(tsSigningCert, ocspResponseData, null);

                            CertificateStatus status = ocspHandler.getCertStatus(tsSigningCert, tsSigningIssuerCert, ocspResponseData);
                            if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                newOcspResponses.add(ocspResp);
                                ocsps.add(ocspResp);
                            }
                        } catch (InvalidXMLSignatureException ex) {
                        }
                    }
                }

                // check OCSP responses for AC holder public key certificates
                int ctACHPK = acHolderPkcs.size();
                for (int i = 0; i < ctACHPK; i++) {

                    X509Certificate _holderPkCert = (X509Certificate) acHolderPkcs.get(i);

                    // The signer was handled above, so an AC holder certificate equal to it is
                    // skipped. The same rule applies in the CRL and chain steps below.
                    if (!(_holderPkCert.equals(signingCert))) {

                        // AC holder and AC issuer certificates are dated by the signature time,
                        // not by a time-stamp time.
                        Date _stampedTime = sigTimeDate;
                        X509Certificate _tsIssuerCert = findIssuerCertificate(_holderPkCert);

                        if ((_tsIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, _holderPkCert, _tsIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(_tsIssuerCert) != null) && allValidationDataInCompletableForm) {

                            try {
                                List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(_holderPkCert, _stampedTime, possibleCandidatesForOCSPSigners, (List) null);

                                for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                    if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                        possibleCandidatesForOCSPSigners.add(missCert);
                                    }
                                }
                                possibleCandidatesForOCSPSigners.remove(_holderPkCert);
                            } catch (Exception ex) {
                            }

                            OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(_tsIssuerCert);
                            try {
                                byte[] ocspResponseData = ocspHandler.requestOCSP(_holderPkCert, _tsIssuerCert);
                                context.apiControl.ocspChecker.checkOCSPResponse(_holderPkCert, ocspResponseData, null);

                                CertificateStatus status = ocspHandler.getCertStatus(_holderPkCert, _tsIssuerCert, ocspResponseData);
                                if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                    OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                    newOcspResponses.add(ocspResp);
                                    ocsps.add(ocspResp);
                                }
                            } catch (InvalidXMLSignatureException ex) {
                            }
                        }
                    }
                }

                // check OCSP responses for AC issuer public key certificates
                int ctACPK = acIssuerPkcs.size();
                for (int i = 0; i < ctACPK; i++) {

                    X509Certificate _acPkCert = (X509Certificate) acIssuerPkcs.get(i);
                    Date _stampedTime = sigTimeDate;
                    X509Certificate _acPkCertIssuerCert = findIssuerCertificate(_acPkCert);

                    // AC issuer certificates are checked against acOCSPs and stored in
                    // acNewOcspResponses, apart from the signer-side ocsps. This is what lets them
                    // end up in AttributeRevocationValues.
                    if ((_acPkCertIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(acOCSPs, _acPkCert, _acPkCertIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(_acPkCertIssuerCert) != null) && allValidationDataInCompletableForm) {

                        try {
                            List missCerts = context.apiControl.certificateChecker.checkMissingCertificates(_acPkCert, _stampedTime, possibleCandidatesForOCSPSigners, (List) null);

                            for (X509Certificate missCert : (List<X509Certificate>) missCerts) {
                                if (!possibleCandidatesForOCSPSigners.contains(missCert)) {
                                    possibleCandidatesForOCSPSigners.add(missCert);
                                }
                            }
                            possibleCandidatesForOCSPSigners.remove(_acPkCert);
                        } catch (Exception ex) {
                        }

                        OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(_acPkCertIssuerCert);
                        try {
                            byte[] ocspResponseData = ocspHandler.requestOCSP(_acPkCert, _acPkCertIssuerCert);
                            context.apiControl.ocspChecker.checkOCSPResponse(_acPkCert, ocspResponseData, null);

                            CertificateStatus status = ocspHandler.getCertStatus(_acPkCert, _acPkCertIssuerCert, ocspResponseData);
                            if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                acNewOcspResponses.add(ocspResp);
                                acOCSPs.add(ocspResp);
                            }
                        } catch (InvalidXMLSignatureException ex) {
                        }
                    }
                }

                // OCSP responses for the further chain certificates collected above
                if (possibleCandidatesForOCSPSigners.size() > 0) {
                    // Trusted certificates never get an OCSP request. This must run after all four
                    // subject loops have merged in their chains.
                    removeTrustedCertificates(possibleCandidatesForOCSPSigners);
                }
                if (possibleCandidatesForOCSPSigners.size() > 0) {
                    // Each candidate has its own try, so a failed request or check skips only that
                    // candidate.
                    for (X509Certificate candidate : (ArrayList<X509Certificate>) possibleCandidatesForOCSPSigners) {

                        try {
                            X509Certificate candidateIssuerCert = findIssuerCertificate(candidate);

                            if ((candidateIssuerCert != null) && !OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, candidate, candidateIssuerCert) && (ocspAvailabilityInfos != null) && (ocspAvailabilityInfos.getHandlerByIssuer(candidateIssuerCert) != null) && allValidationDataInCompletableForm) {

                                OCSPHandler ocspHandler = ocspAvailabilityInfos.getHandlerByIssuer(candidateIssuerCert);

                                byte[] ocspResponseData = ocspHandler.requestOCSP(candidate, candidateIssuerCert);
                                context.apiControl.ocspChecker.checkOCSPResponse(candidate, ocspResponseData, null);
                                CertificateStatus status = ocspHandler.getCertStatus(candidate, candidateIssuerCert, ocspResponseData);

                                if (status instanceof GoodInfo || status instanceof RevokedInfo_) {
                                    OCSPResponse_ ocspResp = new OCSPResponse_(ocspResponseData);
                                    newOcspResponses.add(ocspResp);
                                    ocsps.add(ocspResp);
                                }
                            }
                        } catch (Exception ex_) {
                        }
                    }
                }
            }

            // no OCSP response for the signer: a new grace period is determined for CRL checking
            if (allValidationDataInCompletableForm && vctx.isOCSPRevocationCheckEnabled()) {
                // This runs after all requests, so ocsps already holds any response fetched above.
                // Only a signer still without a response gets the new grace period.
                if (!OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, signingCert, issuerCert)) {

                    // This overwrites the field. The signer's CRL collection below uses the new
                    // value, so this block must stay before it.
                    gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, certificateSource.isQualified(), false);
                    Date gracePeriodStartTime = certificateSource.getStampedSigningTimeOrSigningTime();

                    Date endOfGracePeriod = XMLSignatureFactory.DetermineEndOfGracePeriod(this.gracePeriodMinutes, gracePeriodStartTime, validationTime);
                    certificateSource.setEndOfGracePeriod(endOfGracePeriod);

                    sb.setLength(0);
                    sb.append("No OCSP response found or unsuccessful OCSP request, new grace period determined for CRL revocation checking.\n");

                    afterGracePeriod = true;
                    // Example: with the end of the grace period at 11:00 and validationTime at
                    // 10:30, warning 3 is logged with the end time and the method returns. At
                    // exactly 11:00 it goes on, because before() is strict.
                    if (validationTime.before(certificateSource.getEndOfGracePeriod())) {
                        afterGracePeriod = false;
                    }

                    sb.append("GracePeriodInMinutes=");
                    sb.append(gracePeriodMinutes);
                    sb.append(", AfterGracePeriod=");
                    sb.append(afterGracePeriod);

                    if (!afterGracePeriod) {
                        sb.append("\n");
                        sb.append("Grace period hasn't been ended. Verification should be performed again after ");
                        sb.append(certificateSource.getEndOfGracePeriod());
                        sb.append(".");
                        certificateSource.addWarning("addRefsAndValues_AtVerify", 3, sb, log);
                        return;
                    } else
                        certificateSource.addInfo("addRefsAndValues_AtVerify", 4, sb, log);
                }
            }

            // collecting the CRL infos needed for the certificates
            boolean completeCertPath = true;

            List newCrlList = new ArrayList();
            List properCRLInfos = new ArrayList();
            List signingCertCRLInfos = new ArrayList();

            // Without a trust list, a path failure for the signer propagates. With one, the
            // failure is swallowed and the signer adds no CRL needs.
            if (context.trustServiceStatusList == null) {
                signingCertCRLInfos = collectCRLInfo(signingCert, 1, sigTimeDate, gracePeriodMinutes, sigTimeDate);
            } else {
                try {
                    signingCertCRLInfos = collectCRLInfo(signingCert, 1, sigTimeDate, gracePeriodMinutes, sigTimeDate);
                } catch (CertPathBuilderException ex) {
                }
            }
            // Needs are merged by equals, so a CRL needed by several certificates is listed once.
            for (ProperCRLInfo crl : (List<ProperCRLInfo>) signingCertCRLInfos) {
                if (!properCRLInfos.contains(crl))
                    properCRLInfos.add(crl);
            }
            // CRL needs already met by an OCSP response for the same certificate and issuer are
            // dropped. Each subject below repeats this step with its own issuer.
            OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, signingCert, findIssuerCertificate(signingCert));

            ArrayList allCertsTobeChecked = new ArrayList();

            int ctTs = timeStamps.size();
            // Each token is decoded once here and reused by the certificate chain step further
            // down.
            TimeStampResp[] tsResp = new TimeStampResp[ctTs];
            for (int i = 0; i < ctTs; i++) {
                tsResp[i] = TimeStampUtils.CreateTimeStampFrom(((TimeStampType) timeStamps.get(i)).getTimeStampBytes());
                Date stampTime = TimeStampUtils.GetStampedTime(tsResp[i]);

                X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp[i]);
                List listCRLInfos = new ArrayList();
                // A time-stamp signer is collected as type 2, with its own stamped time and a
                // grace period based on its QC compliance.
                listCRLInfos = collectCRLInfo(tsSigningCert, 2, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(tsSigningCert, 2), false), stampTime);
                for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                    if (!properCRLInfos.contains(crl))
                        properCRLInfos.add(crl);
                }

                X509Certificate tsSigningIssuerCert = findIssuerCertificate(tsSigningCert);
                if (tsSigningIssuerCert != null) {
                    OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, tsSigningCert, tsSigningIssuerCert);
                }
            }

            ArrayList acHolderPkCertsTobeChecked = new ArrayList();

            int ctACHolderPkcs = acHolderPkcs.size();
            for (int i = 0; i < ctACHolderPkcs; i++) {
                X509Certificate _acCert = (X509Certificate) acHolderPkcs.get(i);
                if (!(_acCert.equals(signingCert))) {
                    List listCRLInfos = new ArrayList();
                    listCRLInfos = collectCRLInfo(_acCert, 1, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(_acCert), false), sigTimeDate);
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                        if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }

                    X509Certificate _acCertIssuerCert = findIssuerCertificate(_acCert);
                    if (_acCertIssuerCert != null) {
                        OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, ocsps, _acCert, _acCertIssuerCert);
                    }
                }
            }

            ArrayList acCertsTobeChecked = new ArrayList();

            int ctACCert = acIssuerPkcs.size();
            for (int i = 0; i < ctACCert; i++) {
                X509Certificate _acCert = (X509Certificate) acIssuerPkcs.get(i);
                List listCRLInfos = new ArrayList();
                listCRLInfos = collectCRLInfo(_acCert, 1, sigTimeDate, XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(_acCert), false), sigTimeDate);
                for (ProperCRLInfo crl : (List<ProperCRLInfo>) listCRLInfos) {
                    if (!properCRLInfos.contains(crl))
                        properCRLInfos.add(crl);
                }

                X509Certificate _acCertIssuerCert = findIssuerCertificate(_acCert);
                if (_acCertIssuerCert != null) {
                    // AC issuer CRL needs are met only by responses in acOCSPs.
                    OCSPUtils.RemoveProperCRLInfoIfOCSPResponseFound(properCRLInfos, acOCSPs, _acCert, _acCertIssuerCert);
                }
            }

            ArrayList ocspRespresTobeChecked = new ArrayList();

            int ctOcspResps = ocsps.size();
            for (int i = 0; i < ctOcspResps; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) ocsps.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {
                    // This local hides the gracePeriodMinutes field inside the loop; OCSP signers
                    // get their own grace period from their QC compliance.
                    int gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(ocspResponseSignerCert, 3), false);
                    Date ocspSignerCertStampedTime = null;
                    try {
                        // When producedAt cannot be read, the time stays null and is passed on as
                        // is.
                        ocspSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }
                    // OCSP response signers are collected as type 3 and dated by the response's
                    // producedAt.
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) collectCRLInfo(ocspResponseSignerCert, 3, sigTimeDate, gracePeriodMinutes, ocspSignerCertStampedTime)) {
                        // the OCSP signer's own CRL is not needed with the OCSP no check extension
                        if (CertUtil.hasExtension(ocspResponseSignerCert, "1.3.6.1.5.5.7.48.1.5") && ocspResponseSignerCert.equals(crl.getCertificate()))
                            ;
                        else if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }
                }
            }

            ArrayList ocspRespresacTobeChecked = new ArrayList();

            int ctdssigOcspResps = acOCSPs.size();
            for (int i = 0; i < ctdssigOcspResps; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) acOCSPs.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {
                    int gracePeriodMinutes = XMLSignatureFactory.DetermineGracePeriodInMinutes(vctx, Util.ContainsQcCompliance(ocspResponseSignerCert, 3), false);
                    Date ocspSignerCertStampedTime = null;
                    try {
                        ocspSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }
                    for (ProperCRLInfo crl : (List<ProperCRLInfo>) collectCRLInfo(ocspResponseSignerCert, 3, sigTimeDate, gracePeriodMinutes, ocspSignerCertStampedTime)) {
                        if (CertUtil.hasExtension(ocspResponseSignerCert, "1.3.6.1.5.5.7.48.1.5") && ocspResponseSignerCert.equals(crl.getCertificate()))
                            ;
                        else if (!properCRLInfos.contains(crl))
                            properCRLInfos.add(crl);
                    }
                }
            }

            boolean r_lt_fullComplete = true; // stays true if no needed CRL is missing
            boolean o_lt_fullComplete = r_lt_fullComplete; // also cleared for certificates checked by CRL only

            StringBuffer sbLocal = new StringBuffer();
            // Only needs not met by a CRL already in the signature count as missing. Types 1, 2
            // and 3 are the values passed to collectCRLInfo above: 1 for the signer and AC
            // certificates, 2 for time-stamp signers, 3 for OCSP response signers.
            for (ProperCRLInfo properCRLInfo : (List<ProperCRLInfo>) properCRLInfos) {
                if (!DefaultCRLAccessHelper.FoundProperCRLIn(crls, properCRLInfo)) {
                    boolean toBeAdded = true;
                    boolean missingCRLFound = false;

                    if (properCRLInfo.getCertificateType() == 1) {
                        r_lt_fullComplete = false;
                        o_lt_fullComplete = r_lt_fullComplete;
                        missingCRLFound = true;
                    } else if (properCRLInfo.getCertificateType() == 2) {
                        // A missing CRL for a time-stamp signer counts only when time-stamp signer
                        // revocation checking is on.
                        if (vctx.isTimeStampSignerRevocationCheckEnabled()) {
                            r_lt_fullComplete = false;
                            o_lt_fullComplete = r_lt_fullComplete;
                            missingCRLFound = true;
                        }
                    } else if (properCRLInfo.getCertificateType() == 3) {
                        // A missing CRL for an OCSP signer counts only when that check is on and
                        // the signer lacks the OCSP no check extension.
                        if (vctx.isOCSPResponseSignerRevocationCheckEnabled() && !CertUtil.hasExtension(properCRLInfo.getCertificate(), "1.3.6.1.5.5.7.48.1.5")) {
                            r_lt_fullComplete = false;
                            o_lt_fullComplete = r_lt_fullComplete;
                            missingCRLFound = true;
                        }
                    } else {
                        X509Certificate cert = properCRLInfo.getCertificate();
                        boolean ocspEcsists = OCSPUtils.ContainsOCSPResponseWithInfo(ocsps, cert, findIssuerCertificate(cert));
                        // A CRL-check-only certificate without its CRL clears only
                        // o_lt_fullComplete. It causes completion to go ahead but does not cause
                        // the assertCRLs warning.
                        boolean crlCheckOnly = context.apiControl.certificateChecker.isCRLCheckOnly(cert);
                        if (!ocspEcsists) {
                            if (!crlCheckOnly) {
                                r_lt_fullComplete = false;
                                o_lt_fullComplete = r_lt_fullComplete;
                                missingCRLFound = true;
                            } else {
                                o_lt_fullComplete = false;
                                missingCRLFound = true;
                            }
                        }
                    }
                    if (missingCRLFound) {
                        sbLocal.append("Missing CRL (should be added at completion): ");
                        sbLocal.append(properCRLInfo.toString());
                        sbLocal.append("\n");
                    }
                }
            }

            // The assortCRLs result stands while r_lt_fullComplete is true. Otherwise assertCRLs
            // replaces it and writes the text of warning 5 into sb.
            List collectedCRLs = context.apiControl.getCRLAccessHelper().assortCRLs(properCRLInfos);

            if (!r_lt_fullComplete) {
                sb.setLength(0);
                collectedCRLs = context.apiControl.getCRLAccessHelper().assertCRLs(properCRLInfos, sb, vctx.isTimeStampSignerRevocationCheckEnabled(), vctx.isOCSPResponseSignerRevocationCheckEnabled());
                certificateSource.addWarning("addRefsAndValues_AtVerify", 5, sb, log);
            }

            // Collecting the new CRLs, those not yet in the signature
            int ctColctdCRLs = 0;
            int ctNewCRLs = 0;

            for (X509CRL crl : (List<X509CRL>) collectedCRLs) {
                ctColctdCRLs++;
                // X509CRL.equals compares encodings, so a CRL already in the signature or already
                // collected is not added twice.
                if (!crls.contains(crl) && !newCrlList.contains(crl)) {
                    newCrlList.add(crl);
                    ctNewCRLs++;
                }
            }

            boolean completeCertPartially = true;
            StringBuffer sbMissing = new StringBuffer();

            List missingCertsList = new ArrayList();

            List signingCertChain = new ArrayList();
            List missingCertificates = new ArrayList();

            if (context.trustServiceStatusList == null) {
                // signingCertChain is filled by this call. It later decides which missing
                // certificates get a CompleteCertificateRefs entry.
                missingCertificates = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, certs, signingCertChain);
            } else {
                try {
                    missingCertificates = context.apiControl.certificateChecker.checkMissingCertificates(signingCert, sigTimeDate, certs, signingCertChain);
                } catch (CertPathBuilderException ex) {
                }
            }

            signingCertChain.size();
            // The signer itself never goes into missingCertsList.
            for (X509Certificate chainCert : (List<X509Certificate>) signingCertChain) {
                if (!chainCert.equals(signingCert)) {
                    if (!missingCertsList.contains(chainCert)) {
                        missingCertsList.add(chainCert);
                    }
                }
            }

            for (int i = 0; i < tsResp.length; i++) {

                X509Certificate tsSigningCert = TimeStampUtils.GetSignerCertificate(tsResp[i]);
                Date stampTime = TimeStampUtils.GetStampedTime(tsResp[i]);

                List tsCertChain = new ArrayList();
                List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(tsSigningCert, stampTime, certs, tsCertChain);
                int ctCertChain = tsCertChain.size();
                for (int i2 = 1; i2 < ctCertChain; i2++) {
                    X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                    if (!missingCertsList.contains(certSign)) {
                        missingCertsList.add(certSign);
                    }
                }
                for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                    // The time-stamp signer itself is never listed as missing here.
                    if (!missingCert.equals(tsSigningCert)) {
                        if (!missingCertsList.contains(missingCert)) {
                            missingCertsList.add(missingCert);
                        }
                        if (!missingCertificates.contains(missingCert)) {
                            missingCertificates.add(missingCert);
                        }
                    }
                }
            }

            int ctOCSPResps = ocsps.size();
            for (int i = 0; i < ctOCSPResps; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) ocsps.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {

                    Date ocspResponseSignerCertStampedTime = null;
                    try {
                        ocspResponseSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }

                    List tsCertChain = new ArrayList();
                    List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(ocspResponseSignerCert, ocspResponseSignerCertStampedTime, certs, tsCertChain);

                    int ctCertChain = tsCertChain.size();
                    for (int i2 = 1; i2 < ctCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                        // Likewise the OCSP response signer itself is never listed as missing.
                        if (!missingCert.equals(ocspResponseSignerCert)) {
                            if (!missingCertsList.contains(missingCert)) {
                                missingCertsList.add(missingCert);
                            }
                            if (!missingCertificates.contains(missingCert)) {
                                missingCertificates.add(missingCert);
                            }
                        }
                    }
                }
            }

            int ctdssigOCSPResps = acOCSPs.size();
            for (int i = 0; i < ctdssigOCSPResps; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) acOCSPs.get(i);
                X509Certificate ocspResponseSignerCert = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspResp);
                if (ocspResponseSignerCert != null) {

                    Date ocspResponseSignerCertStampedTime = null;
                    try {
                        ocspResponseSignerCertStampedTime = ocspResp.getBasicOCSPResponse().getProducedAt();
                    } catch (Exception ex) {
                    }

                    List tsCertChain = new ArrayList();
                    List allMissingCerts = context.apiControl.certificateChecker.checkMissingCertificates(ocspResponseSignerCert, ocspResponseSignerCertStampedTime, certs, tsCertChain);

                    int ctCertChain = tsCertChain.size();
                    for (int i2 = 1; i2 < ctCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) tsCertChain.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) allMissingCerts) {
                        if (!missingCert.equals(ocspResponseSignerCert)) {
                            if (!missingCertsList.contains(missingCert)) {
                                missingCertsList.add(missingCert);
                            }
                            if (!missingCertificates.contains(missingCert)) {
                                missingCertificates.add(missingCert);
                            }
                        }
                    }
                }
            }

            int ctFoundACHolderPkCerts = acHolderPkcs.size();
            for (int i = 0; i < ctFoundACHolderPkCerts; i++) {
                X509Certificate _acCert = (X509Certificate) acHolderPkcs.get(i);
                if (!_acCert.equals(signingCert)) {
                    List acCertChainCheck = new ArrayList();
                    List _dssigCertmissingCertMissing = context.apiControl.certificateChecker.checkMissingCertificates(_acCert, sigTimeDate, certs, acCertChainCheck);

                    int ctDssigCertChain = acCertChainCheck.size();
                    for (int i2 = 0; i2 < ctDssigCertChain; i2++) {
                        X509Certificate certSign = (X509Certificate) acCertChainCheck.get(i2);
                        if (!missingCertsList.contains(certSign)) {
                            missingCertsList.add(certSign);
                        }
                    }
                    for (X509Certificate missingCert : (List<X509Certificate>) _dssigCertmissingCertMissing) {
                        if (!missingCertsList.contains(missingCert)) {
                            missingCertsList.add(missingCert);
                        }
                        if (!missingCertificates.contains(missingCert)) {
                            missingCertificates.add(missingCert);
                        }
                    }
                }
            }

            int ctFoundACCerts = acIssuerPkcs.size();
            for (int i = 0; i < ctFoundACCerts; i++) {
                X509Certificate _acCert = (X509Certificate) acIssuerPkcs.get(i);
                List acCertChainCheck = new ArrayList();
                List _dssigCertmissingCertMissing = context.apiControl.certificateChecker.checkMissingCertificates(_acCert, sigTimeDate, certs, acCertChainCheck);

                int ctDssigCertChain = acCertChainCheck.size();
                for (int i2 = 1; i2 < ctDssigCertChain; i2++) {
                    X509Certificate certSign = (X509Certificate) acCertChainCheck.get(i2);
                    if (!missingCertsList.contains(certSign)) {
                        missingCertsList.add(certSign);
                    }
                }
                for (X509Certificate missingCert : (List<X509Certificate>) _dssigCertmissingCertMissing) {
                    if (!missingCertsList.contains(missingCert)) {
                        missingCertsList.add(missingCert);
                    }
                    if (!missingCertificates.contains(missingCert)) {
                        missingCertificates.add(missingCert);
                    }
                }
            }

            // A certificate missing from any of the chains checked above prevents the early return
            // below.
            if (missingCertificates.size() == 0)
                completeCertPartially = true;
            else
                completeCertPartially = false;

            int ctMissingCerts = missingCertificates.size();
            for (int i = 0; i < ctMissingCerts; i++) {
                X509Certificate missingCertificate = (X509Certificate) missingCertificates.get(i);
                sbMissing.append("Missing certificate (should be added at completion): ");
                sbMissing.append(Util.CertificateDescription(missingCertificate));
                sbMissing.append("\n");
            }

            StringBuffer sbAllMissing = new StringBuffer();
            sbAllMissing.append(sbLocal);
            sbAllMissing.append(sbMissing);

            boolean completeAll = r_lt_fullComplete && completeCertPartially;
            if (completeAll) {
                sb.setLength(0);
                sb.append("All the necessary certificates and CRLs have been found.");
                certificateSource.addInfo("addRefsAndValues_AtVerify", 16, sb, log);

                // Every needed CRL and certificate is present and no OCSP response was fetched, so
                // nothing is written and the document stays as it was.
                if (o_lt_fullComplete && newOcspResponses.size() == 0 && acNewOcspResponses.size() == 0)
                    return;
            }

            boolean missingValidationInformationIsAcceptable = true;

            // A signature policy whose all-validation-data check type is 8 marks missing data as
            // not acceptable. In that case the include-option warning below is not added.
            if (vctx.getSignaturePolicy() != null && vctx.getSignaturePolicy().getAllValidationDataCheckType() == 8)
                missingValidationInformationIsAcceptable = false;

            // completion is only done if all the refs and values are enabled
            if (vctx.getIncludeCompleteCertificateRefs() == 0 || vctx.getIncludeCompleteRevocationRefs() == 0
                    || vctx.getIncludeCertificateValues() == 0
                    || vctx.getIncludeRevocationValues() == 0) {

                if (missingValidationInformationIsAcceptable && !completeAll) {
                    sb.setLength(0);
                    sb.append("Missing certificates and/or CRLs and completion is not enabled");
                    sb.append("\n");
                    sb.append(sbAllMissing);
                    certificateSource.addWarning("addRefsAndValues_AtVerify", 6, sb, log);
                }
                return;
            }

            // With an ArchiveTimeStamp present nothing is written at all. Changing the elements it
            // covers would change what it stamped.
            if (XMLUtils.ContainsArchiveTimeStamp(xasSignature.getElement())) {
                if (missingValidationInformationIsAcceptable && !completeAll) {
                    certificateSource.addMessage("addRefsAndValues_AtVerify", 7, "Missing certificates and/or CRLs but existing ArchiveTimeStamp inhibit validation data completion", log);
                }

                return;
            }

            Element completeCertificateRefs = XMLUtils.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
            Element completeRevocationRefs = XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
            XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement());
            XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement());
            // These are selected before any change, so each old element can be removed just before
            // its replacement is appended.
            Element oldCompleteCertificateRefs = XMLUtils.SelectCompleteCertificateRefsFromSignature(xasSignature.getElement());
            Element oldCompleteRevocationRefs = XMLUtils.SelectCompleteRevocationRefsFromSignature(xasSignature.getElement());
            Element oldCertificateValues = XMLUtils.SelectCertificateValuesFromSignature(xasSignature.getElement());
            Element oldRevocationValues = XMLUtils.SelectRevocationValuesFromSignature(xasSignature.getElement());
            Element attributeCertificateRefs = XMLUtils.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
            Element attributeRevocationRefs = XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
            XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
            XMLUtils.SelectAttributeRevocationValuesFromSignature(xasSignature.getElement());
            Element oldAttributeCertificateRefs = XMLUtils.SelectAttributeCertificateRefsFromSignature(xasSignature.getElement());
            Element oldAttributeRevocationRefs = XMLUtils.SelectAttributeRevocationRefsFromSignature(xasSignature.getElement());
            Element oldAttrAuthoritiesCertValues = XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature(xasSignature.getElement());
            Element oldAttributeRevocationValues = XMLUtils.SelectAttributeRevocationValuesFromSignature(xasSignature.getElement());

            // CertificateValues: the existing values followed by the missing certificates
            List certValueList = new ArrayList();
            List certValueIds = new ArrayList();
            if (certificateValues != null) {
                X509Certificate[] existingCerts = certificateValues.getCertificates();
                String[] existingIds = certificateValues.getIds();
                int ctExisting = existingCerts.length;
                for (int i = 0; i < ctExisting; i++) {
                    certValueList.add(existingCerts[i]);
                    certValueIds.add(existingIds[i]);
                }
            }
            int ctNewCerts = missingCertificates.size();
            for (int i = 0; i < ctNewCerts; i++) {
                X509Certificate certificate = (X509Certificate) missingCertificates.get(i);
                certValueList.add(certificate);
                String id = generateId("X509Certificate");
                certValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new certificate to CertificateValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(Util.CertificateDescription(certificate));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 8, sb, log);
                // certs grows too, so certificateSource reports the completed set.
                addCertificate(certs, certificate);
            }
            X509Certificate[] certValueArray = (X509Certificate[]) certValueList.toArray(new X509Certificate[certValueList.size()]);
            String[] certValueIdArray = (String[]) certValueIds.toArray(new String[certValueIds.size()]);
            if (certValueArray.length > 0) {
                certificateValues = new CertificateValuesType(certValueArray, certValueIdArray);
                certificateValues.setXAdESVersion(getXAdESVersion());
            } else {
                // This is null only when there are neither existing nor missing certificates, and
                // then CertificateValues is not rewritten.
                certificateValues = null;
            }
            certificateSource.setCertificates(certs);
            if (missingCertificates.size() > 0) {
                sb.setLength(0);
                sb.append("Completion report: ");
                sb.append(missingCertificates.size() + " certificate(s) added to ");
                sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 9, sb, log);
            }

            // When this system property is "true" in any case, no new AC CRL reaches the attribute
            // elements. The same property is read again before RevocationValues is built, where it
            // also keeps new signer-side CRLs out of RevocationValues and CRLRefs. OCSP responses
            // are added either way.
            if ("true".equalsIgnoreCase(System.getProperty("hu.telvilia.cryptosigno.api.a2.A2XMLSignature.DisableAddingMissingCRLs"))) {
                newAcCrls.clear();
            }
            boolean storeACIssuerRevocationInfo = false;
            // Only Boolean.TRUE switches relocation off. A missing value or any other value keeps
            // the default move to RevocationValues.
            if (Boolean.TRUE.equals(vctx.getStandardAuxData("StoreACIssuerPKCRevocationInfoInAttributeRevocationValues"))) {
                storeACIssuerRevocationInfo = true;
            }
            // unless requested otherwise, the AC issuer revocation data goes to RevocationValues
            if (!storeACIssuerRevocationInfo) {
                // This must run before RevocationValues is built below. Unless the aux data asks
                // otherwise, new AC issuer OCSP responses and CRLs move to the signer-side lists,
                // so they get values and refs in RevocationValues and CompleteRevocationRefs, not
                // in the attribute elements.
                relocatedAcOcspResponses.addAll(acNewOcspResponses);
                acNewOcspResponses.clear();
                relocatedAcCrls.addAll(newAcCrls);
                newAcCrls.clear();
                newCrlList.addAll(relocatedAcCrls);
                newOcspResponses.addAll(relocatedAcOcspResponses);
            }

            // RevocationValues: the existing values followed by the new CRLs and OCSP responses
            List crlValueList = new ArrayList();
            List crlValueIds = new ArrayList();
            List ocspValueList = new ArrayList();
            List ocspValueIds = new ArrayList();
            // Existing CRLs and OCSP responses keep their position and ids; new ones follow with
            // fresh ids.
            if (this.revocationValues != null) {
                X509CRL[] existingCRLs = this.revocationValues.getCRLs();
                String[] existingCRLIds = this.revocationValues.getCRLIds();
                int ctExistingCRLs = existingCRLs.length;
                for (int i = 0; i < ctExistingCRLs; i++) {
                    crlValueList.add(existingCRLs[i]);
                    crlValueIds.add(existingCRLIds[i]);
                }
                OCSPResponse_[] existingOCSPs = this.revocationValues.getOCSPResponses();
                String[] existingOCSPIds = this.revocationValues.getOCSPIds();
                int ctExistingOCSPs = existingOCSPs.length;
                for (int i = 0; i < ctExistingOCSPs; i++) {
                    ocspValueList.add(existingOCSPs[i]);
                    ocspValueIds.add(existingOCSPIds[i]);
                }
            }
            int ctNewCrlValues = newCrlList.size();
            // This second check clears newCrlList before the CRL refs are built, so no CRLRefs
            // entry is written for a CRL that was not added.
            if ("true".equalsIgnoreCase(System.getProperty("hu.telvilia.cryptosigno.api.a2.A2XMLSignature.DisableAddingMissingCRLs"))) {
                newCrlList.clear();
                ctNewCrlValues = 0;
            }
            for (int i = 0; i < ctNewCrlValues; i++) {
                X509CRL crl = (X509CRL) newCrlList.get(i);
                crlValueList.add(crl);
                String id = generateId("X509CRL");
                crlValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new CRL to RevocationValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(Util.CRLDescription(crl));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 10, sb, log);
                addCRL(crls, crl);
            }
            int ctNewOcspValues = newOcspResponses.size();
            for (int i = 0; i < ctNewOcspValues; i++) {
                OCSPResponse_ ocspResp = (OCSPResponse_) newOcspResponses.get(i);
                ocspValueList.add(ocspResp);
                String id = generateId("OCSPResponse");
                ocspValueIds.add(id);
                sb.setLength(0);
                sb.append("Completion report: adding new OCSPResponse to RevocationValues with Id=");
                sb.append(id);
                sb.append("\n");
                sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 11, sb, log);
                addOCSPResponse(ocsps, ocspResp);
            }
            X509CRL[] crlValueArray = (X509CRL[]) crlValueList.toArray(new X509CRL[crlValueList.size()]);
            String[] crlValueIdArray = (String[]) crlValueIds.toArray(new String[crlValueIds.size()]);
            OCSPResponse_[] ocspValueArray = (OCSPResponse_[]) ocspValueList.toArray(new OCSPResponse_[ocspValueList.size()]);
            String[] ocspValueIdArray = (String[]) ocspValueIds.toArray(new String[ocspValueIds.size()]);
            // With no CRLs and no OCSP responses at all, revocationValues becomes null and the
            // RevocationValues element is left alone.
            if (crlValueArray.length + ocspValueArray.length > 0) {
                this.revocationValues = new RevocationValuesType(crlValueArray, crlValueIdArray, ocspValueArray, ocspValueIdArray);
                this.revocationValues.setXAdESVersion(getXAdESVersion());
            } else {
                this.revocationValues = null;
            }
            certificateSource.setCRLs(crls);
            certificateSource.setOCSPResponses(ocsps);
            if (newCrlList.size() + newOcspResponses.size() > 0) {
                sb.setLength(0);
                sb.append("Completion report: ");
                sb.append(newCrlList.size() + " CRL(s) and ");
                sb.append(newOcspResponses.size());
                sb.append(" OCSPResponse(s) ");
                sb.append("added to ");
                sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 12, sb, log);
            }

            boolean includeAttributeValues = true;
            ArrayList addedAcCerts = new ArrayList();
            ArrayList addedAcCrls = new ArrayList();
            ArrayList addedAcOcspResponses = new ArrayList();
            if (includeAttributeValues) {
                // AttrAuthoritiesCertValues: the existing values followed by the new AC issuer certificates
                List acCertValueList = new ArrayList();
                List acCertValueIds = new ArrayList();
                if (attrAuthoritiesCertValues != null) {
                    X509Certificate[] existingCerts = attrAuthoritiesCertValues.getCertificates();
                    String[] existingIds = attrAuthoritiesCertValues.getIds();
                    int ctExisting = existingCerts.length;
                    for (int i = 0; i < ctExisting; i++) {
                        acCertValueList.add(existingCerts[i]);
                        acCertValueIds.add(existingIds[i]);
                    }
                }
                int ctAcIssuerPkcs = acIssuerPkcs.size();
                int ctAddedAcCerts = 0;
                for (int i = 0; i < ctAcIssuerPkcs; i++) {
                    X509Certificate certificate = (X509Certificate) acIssuerPkcs.get(i);
                    // An AC issuer certificate already in AttrAuthoritiesCertValues is not added
                    // again. addedAcCerts holds only the new ones, and only those get
                    // AttributeCertificateRefs entries.
                    if (!acCertValueList.contains(certificate)) {
                        acCertValueList.add(certificate);
                        String id = generateId("X509Certificate");
                        acCertValueIds.add(id);
                        ctAddedAcCerts++;
                        addedAcCerts.add(certificate);
                        sb.setLength(0);
                        sb.append("Completion report: adding new certificate to AttrAuthoritiesCertValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(Util.CertificateDescription(certificate));
                        certificateSource.addInfo("addRefsAndValues_AtVerify", 8, sb, log);
                        addCertificate(acCerts, certificate);
                    }
                }
                X509Certificate[] acCertValueArray = (X509Certificate[]) acCertValueList.toArray(new X509Certificate[acCertValueList.size()]);
                String[] acCertValueIdArray = (String[]) acCertValueIds.toArray(new String[acCertValueIds.size()]);
                if (acCertValueArray.length > 0) {
                    attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType(acCertValueArray, acCertValueIdArray);
                    attrAuthoritiesCertValues.setXAdESVersion(getXAdESVersion());
                } else {
                    attrAuthoritiesCertValues = null;
                }
                certificateSource.setAACertificates(acCerts);
                if (ctAddedAcCerts > 0) {
                    sb.setLength(0);
                    sb.append("Completion report: ");
                    sb.append(ctAddedAcCerts + " AA certificate(s) added to ");
                    sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 9, sb, log);
                }

                // AttributeRevocationValues: the existing values followed by the new AA CRLs and OCSP responses
                List acCrlValueList = new ArrayList();
                List acCrlValueIds = new ArrayList();
                List acOcspValueList = new ArrayList();
                List acOcspValueIds = new ArrayList();
                if (attributeRevocationValues != null) {
                    X509CRL[] existingCRLs = attributeRevocationValues.getCRLs();
                    String[] existingCRLIds = attributeRevocationValues.getCRLIds();
                    int ctExistingCRLs = existingCRLs.length;
                    for (int i = 0; i < ctExistingCRLs; i++) {
                        acCrlValueList.add(existingCRLs[i]);
                        acCrlValueIds.add(existingCRLIds[i]);
                    }
                    OCSPResponse_[] existingOCSPs = attributeRevocationValues.getOCSPResponses();
                    String[] existingOCSPIds = attributeRevocationValues.getOCSPIds();
                    int ctExistingOCSPs = existingOCSPs.length;
                    for (int i = 0; i < ctExistingOCSPs; i++) {
                        acOcspValueList.add(existingOCSPs[i]);
                        acOcspValueIds.add(existingOCSPIds[i]);
                    }
                }
                int ctAddedAcCrls = 0;
                int ctNewAcCrls = newAcCrls.size();
                for (int i = 0; i < ctNewAcCrls; i++) {
                    X509CRL crl = (X509CRL) newAcCrls.get(i);
                    // Matching uses equals, so an AA CRL or response already present is neither
                    // added again nor referenced again.
                    if (!acCrlValueList.contains(crl)) {
                        acCrlValueList.add(crl);
                        String id = generateId("X509CRL");
                        acCrlValueIds.add(id);
                        ctAddedAcCrls++;
                        addedAcCrls.add(crl);
                        sb.setLength(0);
                        sb.append("Completion report: adding new CRL to AttributeRevocationValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(Util.CRLDescription(crl));
                        certificateSource.addInfo("addRefsAndValues_AtVerify", 10, sb, log);
                        addCRL(acCRLs, crl);
                    }
                }
                int ctNewAcOcsps = acNewOcspResponses.size();
                for (int i = 0; i < ctNewAcOcsps; i++) {
                    OCSPResponse_ ocspResp = (OCSPResponse_) acNewOcspResponses.get(i);
                    if (!acOcspValueList.contains(ocspResp)) {
                        acOcspValueList.add(ocspResp);
                        String id = generateId("OCSPResponse");
                        acOcspValueIds.add(id);
                        addedAcOcspResponses.add(ocspResp);
                        sb.setLength(0);
                        sb.append("Completion report: adding new OCSPResponse to AttributeRevocationValues with Id=");
                        sb.append(id);
                        sb.append("\n");
                        sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                        certificateSource.addInfo("addRefsAndValues_AtVerify", 11, sb, log);
                        addOCSPResponse(acOCSPs, ocspResp);
                    }
                }
                X509CRL[] acCrlValueArray = (X509CRL[]) acCrlValueList.toArray(new X509CRL[acCrlValueList.size()]);
                String[] acCrlValueIdArray = (String[]) acCrlValueIds.toArray(new String[acCrlValueIds.size()]);
                OCSPResponse_[] acOcspValueArray = (OCSPResponse_[]) acOcspValueList.toArray(new OCSPResponse_[acOcspValueList.size()]);
                String[] acOcspValueIdArray = (String[]) acOcspValueIds.toArray(new String[acOcspValueIds.size()]);
                if (acCrlValueArray.length + acOcspValueArray.length > 0) {
                    attributeRevocationValues = new AttributeRevocationValuesType(acCrlValueArray, acCrlValueIdArray, acOcspValueArray, acOcspValueIdArray);
                    attributeRevocationValues.setXAdESVersion(getXAdESVersion());
                } else {
                    attributeRevocationValues = null;
                }
                certificateSource.setAACRLs(acCRLs);
                certificateSource.setAAOCSPResponses(acOCSPs);
                // The count includes AA responses relocated to RevocationValues above.
                if (ctAddedAcCrls + acNewOcspResponses.size() + relocatedAcOcspResponses.size() > 0) {
                    sb.setLength(0);
                    sb.append("Completion report: ");
                    sb.append(ctAddedAcCrls + " AA CRL(s) and ");
                    sb.append(acNewOcspResponses.size() + relocatedAcOcspResponses.size());
                    sb.append(" AA OCSPResponse(s) ");
                    sb.append("added to ");
                    sb.append(XMLUtils.GetIdOf(xasSignature.getElement()));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 12, sb, log);
                }
            }

            // A new CompleteCertificateRefs is built detached. appendCompleteCertificateRefs
            // attaches it only when certificates were missing.
            if (completeCertificateRefs == null) {
                completeCertificateRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CompleteCertificateRefs");
                // The newline text nodes only lay out the XML, but they become part of the written
                // element content.
                completeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element certRefsElement = XMLUtils.GetChildElementOf(completeCertificateRefs, getXAdESNamespace(), "CertRefs", 0);
            if (certRefsElement == null) {
                certRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CertRefs");
                completeCertificateRefs.appendChild(certRefsElement);
                completeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                certRefsElement.appendChild(xmlDoc.createTextNode("\n"));
            }

            int crsfsLength = missingCertificates.size();
            // When the signature already holds a refs time stamp, no reference is added and
            // CompleteCertificateRefs is not replaced, so the refs elements it may cover stay as
            // they are. The values elements below are still updated.
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                crsfsLength = 0;

            for (int i = 0; i < crsfsLength; i++) {
                X509Certificate certificate = (X509Certificate) missingCertificates.get(i);
                // Only missing certificates of the signer's own chain get a
                // CompleteCertificateRefs entry. Those from time-stamp, OCSP and AC chains go into
                // CertificateValues only.
                if (signingCertChain.contains(certificate)) {

                    String uriAttr = null;
                    int ctCertValues = 0;
                    if (certificateValues != null)
                        ctCertValues = certificateValues.getCertificates().length;

                    // certificateValues was rebuilt above with every missing certificate, so the
                    // lookup finds it. An id X becomes the URI "#X".
                    for (int i2 = 0; i2 < ctCertValues; i2++) {
                        if (certificateValues.getCertificates()[i2].equals(certificate)) {
                            uriAttr = "#" + certificateValues.getIds()[i2];
                            break;
                        }
                    }

                    CertIDType rr = new CertIDType(certificate, vctx.getCertDigestAlgURI(), uriAttr);
                    rr.setXAdESVersion(getXAdESVersion());
                    certRefsElement.appendChild(rr.createElement(xmlDoc));
                    certRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    certRefs.add(rr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new certificate to CompleteCertificateRefs with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CertificateDescription(certificate));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 13, sb, log);
                }
            }

            // The old element is replaced whenever any certificate was missing, even if none of
            // them belonged to the signer chain.
            if (crsfsLength > 0) {

                // Removing before appending keeps a single CompleteCertificateRefs in the unsigned
                // properties.
                if (oldCompleteCertificateRefs != null)
                    unsignedPropertiesElement.removeChild(oldCompleteCertificateRefs);

                appendCompleteCertificateRefs(completeCertificateRefs);
            }
            // The ref lists are handed back even when nothing was added, so the report always
            // holds the current lists.
            certificateSource.setCertRefList(certRefs);

            if (completeRevocationRefs == null) {
                completeRevocationRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CompleteRevocationRefs");
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element crlRefsElement = XMLUtils.GetChildElementOf(completeRevocationRefs, getXAdESNamespace(), "CRLRefs", 0);
            if (crlRefsElement == null) {
                crlRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CRLRefs");
                completeRevocationRefs.appendChild(crlRefsElement);
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                crlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
            }

            Element ocspRefsEtsi = XMLUtils.GetChildElementOf(completeRevocationRefs, getXAdESNamespace(), "OCSPRefs", 0);

            if (ocspRefsEtsi == null) {
                ocspRefsEtsi = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "OCSPRefs");
                completeRevocationRefs.appendChild(ocspRefsEtsi);
                completeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                ocspRefsEtsi.appendChild(xmlDoc.createTextNode("\n"));
            }

            int crrsLength = newCrlList.size();
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                crrsLength = 0;

            // crrsFresh and ocrsFresh hold the counts actually written; they decide whether
            // CompleteRevocationRefs is replaced.
            int crrsFresh = crrsLength;
            for (int i = 0; i < crrsLength; i++) {

                X509CRL crl = (X509CRL) newCrlList.get(i);
                String issuer = crl.getIssuerX500Principal().getName();
                String uriAttr = null;

                int ctRevocValues = 0;
                if (this.revocationValues != null)
                    ctRevocValues = this.revocationValues.getCRLs().length;

                // Every CRL left in newCrlList was added to revocationValues above, so its id is
                // found here.
                for (int i2 = 0; i2 < ctRevocValues; i2++) {
                    if (this.revocationValues.getCRLs()[i2].equals(crl)) {
                        uriAttr = "#" + this.revocationValues.getCRLIds()[i2];
                        break;
                    }
                }

                CRLRefType cr = new CRLRefType(crl, vctx.getCRLDigestAlgURI(), uriAttr);
                cr.setXAdESVersion(getXAdESVersion());
                crlRefsElement.appendChild(cr.createElement(xmlDoc));
                crlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                crlRefs.add(cr);

                sb.setLength(0);
                sb.append("Completion report: adding new CRL to CompleteRevocationRef with URI=");
                sb.append(uriAttr);
                sb.append("\n");
                sb.append(Util.CRLDescription(crl));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 14, sb, log);
            }

            int ocrsLength = newOcspResponses.size();
            if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                ocrsLength = 0;

            int ocrsFresh = ocrsLength;
            for (int i = 0; i < ocrsLength; i++) {

                OCSPResponse_ ocspResp = (OCSPResponse_) newOcspResponses.get(i);
                String uriAttr = null;

                int ctOcspResponses = 0;
                if (this.revocationValues != null)
                    ctOcspResponses = this.revocationValues.getOCSPResponses().length;

                // Every response in newOcspResponses was added to revocationValues above, so its
                // id is found here.
                for (int i2 = 0; i2 < ctOcspResponses; i2++) {
                    if (this.revocationValues.getOCSPResponses()[i2].equals(ocspResp)) {
                        uriAttr = "#" + this.revocationValues.getOCSPIds()[i2];
                        break;
                    }
                }
                OCSPRefType or = new OCSPRefType(ocspResp, vctx.getOCSPDigestAlgURI(), uriAttr);
                or.setXAdESVersion(getXAdESVersion());
                ocspRefsEtsi.appendChild(or.createElement(xmlDoc));
                ocspRefsEtsi.appendChild(xmlDoc.createTextNode("\n"));
                ocspRefs.add(or);

                sb.setLength(0);
                sb.append("Completion report: adding new OCSPresponse to CompleteRevocationRef with URI=");
                sb.append(uriAttr);
                sb.append("\n");
                sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                certificateSource.addInfo("addRefsAndValues_AtVerify", 15, sb, log);
            }

            // Add combined RR (completeRevocationRefs) tag
            if (crrsFresh + ocrsFresh > 0) {

                // The old element is removed only when at least one new CRL or OCSP ref was
                // written.
                if (oldCompleteRevocationRefs != null)
                    unsignedPropertiesElement.removeChild(oldCompleteRevocationRefs);

                appendCompleteRevocationRefs(completeRevocationRefs);
            }

            certificateSource.setCRLRefList(crlRefs);
            certificateSource.setOCSPRefList(ocspRefs);

            if (includeAttributeValues) {
                if (attributeCertificateRefs == null) {
                    attributeCertificateRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "AttributeCertificateRefs");
                    attributeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acCertRefsElement = XMLUtils.GetChildElementOf(attributeCertificateRefs, getXAdESNamespace(), "CertRefs", 0);
                if (acCertRefsElement == null) {
                    acCertRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CertRefs");
                    attributeCertificateRefs.appendChild(acCertRefsElement);
                    attributeCertificateRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acCertRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }
                int acrsLength = addedAcCerts.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    acrsLength = 0;

                // Only AC issuer certificates newly added to AttrAuthoritiesCertValues get a
                // reference; certificates already there keep the refs they had.
                for (int i = 0; i < acrsLength; i++) {
                    X509Certificate certificate = (X509Certificate) addedAcCerts.get(i);
                    String uriAttr = null;
                    int ctCertValues = 0;
                    if (attrAuthoritiesCertValues != null)
                        ctCertValues = attrAuthoritiesCertValues.getCertificates().length;

                    for (int i2 = 0; i2 < ctCertValues; i2++) {
                        if (attrAuthoritiesCertValues.getCertificates()[i2].equals(certificate)) {
                            uriAttr = "#" + attrAuthoritiesCertValues.getIds()[i2];
                            break;
                        }
                    }

                    CertIDType rr = new CertIDType(certificate, vctx.getCertDigestAlgURI(), uriAttr);
                    rr.setXAdESVersion(getXAdESVersion());
                    acCertRefsElement.appendChild(rr.createElement(xmlDoc));
                    acCertRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acCertRefs.add(rr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new certificate to AttributeCertificateRefs with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CertificateDescription(certificate));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 13, sb, log);
                }
                if (acrsLength > 0) {
                    if (oldAttributeCertificateRefs != null)
                        unsignedPropertiesElement.removeChild(oldAttributeCertificateRefs);

                    appendAttributeCertificateRefs(attributeCertificateRefs);
                }
                certificateSource.setAACertRefList(acCertRefs);

                if (attributeRevocationRefs == null) {
                    attributeRevocationRefs = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "AttributeRevocationRefs");
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acCrlRefsElement = XMLUtils.GetChildElementOf(attributeRevocationRefs, getXAdESNamespace(), "CRLRefs", 0);
                if (acCrlRefsElement == null) {
                    acCrlRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "CRLRefs");
                    attributeRevocationRefs.appendChild(acCrlRefsElement);
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acCrlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }
                Element acOcspRefsElement = XMLUtils.GetChildElementOf(attributeRevocationRefs, getXAdESNamespace(), "OCSPRefs", 0);
                if (acOcspRefsElement == null) {
                    acOcspRefsElement = XMLType.CreateElementInNamespace(xmlDoc, getXAdESNamespace(), "OCSPRefs");
                    attributeRevocationRefs.appendChild(acOcspRefsElement);
                    attributeRevocationRefs.appendChild(xmlDoc.createTextNode("\n"));
                    acOcspRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                }

                // Only AA CRLs actually added above get a reference, and none when a refs time
                // stamp exists.
                int acrrsLength = addedAcCrls.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    acrrsLength = 0;

                int acrrsFresh = acrrsLength;
                for (int i = 0; i < acrrsLength; i++) {
                    X509CRL crl = (X509CRL) addedAcCrls.get(i);
                    String issuer = crl.getIssuerX500Principal().getName();
                    String uriAttr = null;

                    int ctRevocValues = 0;
                    if (attributeRevocationValues != null)
                        ctRevocValues = attributeRevocationValues.getCRLs().length;

                    for (int i2 = 0; i2 < ctRevocValues; i2++) {
                        if (attributeRevocationValues.getCRLs()[i2].equals(crl)) {
                            uriAttr = "#" + attributeRevocationValues.getCRLIds()[i2];
                            break;
                        }
                    }

                    CRLRefType cr = new CRLRefType(crl, vctx.getCRLDigestAlgURI(), uriAttr);
                    cr.setXAdESVersion(getXAdESVersion());
                    acCrlRefsElement.appendChild(cr.createElement(xmlDoc));
                    acCrlRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acCRLRefs.add(cr);

                    sb.setLength(0);
                    sb.append("Completion report: adding new CRL to AttributeRevocationRef with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(Util.CRLDescription(crl));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 14, sb, log);
                }

                int aorsLength = addedAcOcspResponses.size();
                if (XMLUtils.ContainsRefsTimeStamp(xasSignature.getElement()))
                    aorsLength = 0;

                int aorsFresh = aorsLength;
                for (int i = 0; i < aorsLength; i++) {
                    OCSPResponse_ ocspResp = (OCSPResponse_) addedAcOcspResponses.get(i);
                    String uriAttr = null;

                    int ctOcspResponses = 0;
                    if (attributeRevocationValues != null)
                        ctOcspResponses = attributeRevocationValues.getOCSPResponses().length;

                    for (int i2 = 0; i2 < ctOcspResponses; i2++) {
                        if (attributeRevocationValues.getOCSPResponses()[i2].equals(ocspResp)) {
                            uriAttr = "#" + attributeRevocationValues.getOCSPIds()[i2];
                            break;
                        }
                    }
                    OCSPRefType or = new OCSPRefType(ocspResp, vctx.getOCSPDigestAlgURI(), uriAttr);
                    or.setXAdESVersion(getXAdESVersion());
                    acOcspRefsElement.appendChild(or.createElement(xmlDoc));
                    acOcspRefsElement.appendChild(xmlDoc.createTextNode("\n"));
                    acOCSPRefs.add(or);

                    sb.setLength(0);
                    sb.append("Completion report: adding new OCSPresponse to AttributeRevocationRef with URI=");
                    sb.append(uriAttr);
                    sb.append("\n");
                    sb.append(OCSPUtils.OCSPResponseDescription(ocspResp));
                    certificateSource.addInfo("addRefsAndValues_AtVerify", 15, sb, log);
                }

                // The attribute revocation refs element is replaced only when a new AA CRL or OCSP
                // ref was written.
                if (acrrsFresh + aorsFresh > 0) {
                    if (oldAttributeRevocationRefs != null)
                        unsignedPropertiesElement.removeChild(oldAttributeRevocationRefs);

                    appendAttributeRevocationRefs(attributeRevocationRefs);
                }
                certificateSource.setAACRLRefList(acCRLRefs);
                certificateSource.setAAOCSPRefList(acOCSPRefs);
            }

            checkTimeStampChain("addRefsAndValues_AtVerify");
            checkTimeStampCertificates("addRefsAndValues_AtVerify");

            // Add CertificateValues tag if needed
            if (missingCertificates.size() > 0 && certificateValues != null) {
                if (oldCertificateValues != null)
                    unsignedPropertiesElement.removeChild(oldCertificateValues);
                appendCertificateValues();
            }

            // RevocationValues is replaced only when a new CRL or OCSP response went into it.
            if ((newCrlList.size() > 0 || newOcspResponses.size() > 0) && this.revocationValues != null) {
                if (oldRevocationValues != null)
                    unsignedPropertiesElement.removeChild(oldRevocationValues);
                appendRevocationValues();
            }

            if (includeAttributeValues) {
                // AttrAuthoritiesCertValues is replaced only when an AC issuer certificate was
                // actually added.
                if (addedAcCerts.size() > 0 && attrAuthoritiesCertValues != null) {
                    if (oldAttrAuthoritiesCertValues != null)
                        unsignedPropertiesElement.removeChild(oldAttrAuthoritiesCertValues);
                    appendAttrAuthoritiesCertValues();
                }
                if ((addedAcCrls.size() > 0 || addedAcOcspResponses.size() > 0) && attributeRevocationValues != null) {
                    if (oldAttributeRevocationValues != null)
                        unsignedPropertiesElement.removeChild(oldAttributeRevocationValues);
                    appendAttributeRevocationValues();
                }
            }

            // The report marks the signature completed only after every element has been written;
            // none of the early returns above sets it.
            certificateSource.setCompleted(true);
            return;
        }
    }
}
