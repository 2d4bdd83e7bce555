/*
 * Collects the outcome of one signature verification by filling fields inherited from
 * XMLSignatureVerificationResult. The list setters replace a null argument with an empty
 * ArrayList, and otherwise they type-check every element before storing the caller's list. The
 * other setters assign single values, several of them into inherited fields whose names differ
 * from the setter's. The append methods and logError build up newline-separated text in
 * notMMMInfo, invalidInfo, incompleteInfo and fullInfo, and they write each entry to the given Log
 * at debug level. addException also keeps the exception object.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import java.util.Vector;

import org.apache.commons.logging.Log;

import telvilia.tsa.asn.tsp.TimeStampResp;

class VerificationReport extends XMLSignatureVerificationResult
{
	
	void setMessage(String message)
	{
		this.xmlText = message;
	}

	void setCertificate(X509Certificate certificate)
	{
		signerCertificate = certificate;
	}
	
	void setSignerCertificate(X509Certificate signerCert)
	{
		this.signingCertificate = signerCert;
	}
	
	/**
	 * Every element is checked before the assignment, so on IllegalArgumentException the field
	 * keeps its old value; a list holding a certificate followed by a CRL fails with position 1.
	 * The list itself, not a copy, is stored. The other list setters below follow the same pattern
	 * for their own element types.
	 */
	void setCertificates(ArrayList certificates) throws IllegalArgumentException
	{
		if (certificates == null)
		{
			this.certificates = new ArrayList();
			return;
		}
		int i = 0;
		for (Object certificate : certificates)
		{
			if (!(certificate instanceof X509Certificate))
			{
				throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);				
			}
			i++;
		}
		this.certificates = certificates;
	}
	
	/**
	 * Fills the inherited aaCertificates field, not certificates.
	 */
	void setValidCertificates(ArrayList certificates) throws IllegalArgumentException
	{
		if (certificates == null)
		{
			this.aaCertificates = new ArrayList();
			return;
		}
		int i = 0;
		for (Object certificate : certificates)
		{
			if (!(certificate instanceof X509Certificate))
			{
				throw new IllegalArgumentException("Not a X.509 certificate at position: " + i);				
			}
			i++;
		}
		this.aaCertificates = certificates;
	}
	
	void setCrls(ArrayList crls) throws IllegalArgumentException
	{
		if (crls == null)
		{
			this.crls = new ArrayList();
			return;
		}
		int i = 0;
		for (Object crl : crls)
		{
			if (!(crl instanceof X509CRL))
			{
				throw new IllegalArgumentException("Not a X.509 CRL at position: " + i);				
			}
			i++;
		}
		this.crls = crls;
	}
	
	/**
	 * Same check as setCrls, but the result goes into aaCrls.
	 */
	void setRevocationLists(ArrayList revocationLists) throws IllegalArgumentException
	{
		if (revocationLists == null)
		{
			this.aaCrls = new ArrayList();
			return;
		}
		int i = 0;
		for (Object revocationList : revocationLists)
		{
			if (!(revocationList instanceof X509CRL))
			{
				throw new IllegalArgumentException("Not a X.509 CRL at position: " + i);				
			}
			i++;
		}
		this.aaCrls = revocationLists;
	}
	
	void setOcspResponses(ArrayList ocspResponses) throws IllegalArgumentException
	{
		if (ocspResponses == null)
		{
			this.ocspResponses = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ocspResponse : ocspResponses)
		{
			if (!(ocspResponse instanceof OCSPResponse_))
			{
				throw new IllegalArgumentException("Not an OCSP response at position: " + i);				
			}
			i++;
		}
		this.ocspResponses = ocspResponses;
	}
	
	/**
	 * Same check as setOcspResponses, but the result goes into aaOcspResponses.
	 */
	void setValidOcspResponses(ArrayList ocspResponses) throws IllegalArgumentException
	{
		if (ocspResponses == null)
		{
			this.aaOcspResponses = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ocspResponse : ocspResponses)
		{
			if (!(ocspResponse instanceof OCSPResponse_))
			{
				throw new IllegalArgumentException("Not an OCSP response at position: " + i);				
			}
			i++;
		}
		this.aaOcspResponses = ocspResponses;
	}
	
	/**
	 * This setter and the ones after it declare no throws clause, but they throw the unchecked
	 * IllegalArgumentException in the same way.
	 */
	void setCertIds(ArrayList refs)
	{
		if (refs == null)
		{
			this.certRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ref : refs)
		{
			if (!(ref instanceof CertIDType))
			{
				throw new IllegalArgumentException("Not a CertIDType at position: " + i);				
			}
			i++;
		}
		certRefList = refs;
	}
	
	void setValidCertIds(ArrayList refs)
	{
		if (refs == null)
		{
			this.aaCertRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ref : refs)
		{
			if (!(ref instanceof CertIDType))
			{
				throw new IllegalArgumentException("Not a CertIDType at position: " + i);				
			}
			i++;
		}
		aaCertRefList = refs;
	}
	
	void setCrlRefs(ArrayList refs)
	{
		if (refs == null)
		{
			this.crlRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ref : refs)
		{
			if (!(ref instanceof CRLRefType))
			{
				throw new IllegalArgumentException("Not a CRLRefType at position: " + i);				
			}
			i++;
		}
		crlRefList = refs;
	}
	
	void setValidCrlRefs(ArrayList crlRefs)
	{
		if (crlRefs == null)
		{
			this.aaCrlRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object crlRef : crlRefs)
		{
			if (!(crlRef instanceof CRLRefType))
			{
				throw new IllegalArgumentException("Not a CRLRefType at position: " + i);				
			}
			i++;
		}
		this.aaCrlRefList = crlRefs;
	}
	
	void setOcspRefs(ArrayList refs)
	{
		if (refs == null)
		{
			this.ocspRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ref : refs)
		{
			if (!(ref instanceof OCSPRefType))
			{
				throw new IllegalArgumentException("Not an OCSPRefType at position: " + i);				
			}
			i++;
		}
		ocspRefList = refs;
	}
	
	void setValidOcspRefs(ArrayList refs)
	{
		if (refs == null)
		{
			this.aaOcspRefList = new ArrayList();
			return;
		}
		int i = 0;
		for (Object ref : refs)
		{
			if (!(ref instanceof OCSPRefType))
			{
				throw new IllegalArgumentException("Not an OCSPRefType at position: " + i);				
			}
			i++;
		}
		aaOcspRefList = refs;
	}
	
	void setCertPathResult(CertPathBuilderAndValidatorResult result)
	{
		certPathBuilderAndValidatorResult = result;
	}

	/**
	 * The flag is stored in the inherited qualified field.
	 */
	void setVerified(boolean verified)
	{
		qualified = verified;
	}
	
	void setSignatureId(String id)
	{
		idAndTarget = id;
	}
	
	/**
	 * The signer name is stored in signedText.
	 */
	void setSignerName(String signerName)
	{
		signedText = signerName;
	}

	void setSigningTime(Date signingTime)
	{
		this.signingTime = signingTime;
	}
	
	void setProductionPlace(SignatureProductionPlace productionPlace)
	{
		signatureProductionPlace = productionPlace;
	}
	
	void setClaimedRoles(SignerClaimedRoles claimedRoles)
	{
		signerClaimedRoles = claimedRoles;
	}
	
	void setCertifiedRoles(SignerCertifiedRoles certifiedRoles)
	{
		signerCertifiedRoles = certifiedRoles;
	}
	
	void setPolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier)
	{
		this.signaturePolicyIdentifier = signaturePolicyIdentifier;
	}
	
	/**
	 * Errors go into detachedToBeSignedInfos, and setWarnings below puts warnings into
	 * insideToBeSignedInfos.
	 */
	void setErrors(Vector errors)
	{
		detachedToBeSignedInfos = errors;
	}
	
	void setWarnings(Vector warnings)
	{
		insideToBeSignedInfos = warnings;
	}
	
	/**
	 * Writes the same result field as setValidity, so whichever of the two is called last decides
	 * the stored status.
	 */
	void setStatus(String status)
	{
		result = status;
	}
	
	/**
	 * Any false gives "INVALID"; only true overwrites it with "VALID".
	 */
	void setValidity(boolean valid)
	{
		result = "INVALID";
		if (valid)
		{
			result = "VALID";
		}
	}
	
	/**
	 * Logs first, then appends to the inherited exceptions vector, so the exception appears both
	 * in fullInfo and in that vector.
	 */
	void addException(String type, int index, Exception exception, Log log)
	{
		logError(type, index, exception, log);
		exceptions.addElement(exception);
	}
	
	/**
	 * Stored in changedDuringVerification.
	 */
	void setCompleted(boolean completed)
	{
		changedDuringVerification = completed;
	}
	
	void setExploredFormatType(int formatType)
	{
		exploredFormatType = formatType;
	}
	
	/**
	 * Info that Util.Empty reports as empty is ignored entirely, so nothing is logged or appended.
	 * Otherwise the entry goes to fullInfo through logMessage with the "Not MMM format: " prefix,
	 * while notMMMInfo receives the bare text.
	 */
	void appendFormatError(String type, int index, String info, Log log)
	{
		if (Util.Empty(info))
		{
			return;
		}
		logMessage(type, index, "Not MMM format: " + info, log);
		// A newline is added only between entries, so after appending a and then b the buffer
		// holds a, a newline, then b, with no trailing newline.
		if (notMMMInfo.length() > 0)
		{
			notMMMInfo.append("\n"); 
		}
		notMMMInfo.append(info);
		
	}
	
	/**
	 * Converts the buffer and delegates, so the same empty check applies.
	 */
	void appendFormatError(String type, int index, StringBuffer info, Log log)
	{
		appendFormatError(type, index, info.toString(), log);
	}
	
	/**
	 * Same scheme as appendFormatError, collecting into invalidInfo and logging with the "INVALID
	 * verification: " prefix.
	 */
	void appendInvalidVerification(String type, int index, String info, Log log)
	{
		if (Util.Empty(info))
		{
			return;
		}
		logMessage(type, index, "INVALID verification: " + info, log);
		if (invalidInfo.length() > 0)
		{
			invalidInfo.append("\n"); 
		}
		invalidInfo.append(info);
	}
	
	void appendInvalidVerification(String type, int index, StringBuffer info, Log log)
	{
		appendInvalidVerification(type, index, info.toString(), log);
	}
	
	/**
	 * Same scheme again, collecting into incompleteInfo and logging with the "INCOMPLETE
	 * verification: " prefix.
	 */
	void appendIncompleteVerification(String type, int index, String info, Log log)
	{
		if (Util.Empty(info))
		{
			return;
		}
		logMessage(type, index, "INCOMPLETE verification: " + info, log);
		if (incompleteInfo.length() > 0)
		{
			incompleteInfo.append("\n"); 
		}
		incompleteInfo.append(info);
	}
	
	void appendIncompleteVerification(String type, int index, StringBuffer info, Log log)
	{
		appendIncompleteVerification(type, index, info.toString(), log);
	}
	
	/**
	 * Builds a tag of the form [type(index)]; for example, type SIG and index 2 give "[SIG(2)]
	 * Error at signature verification". It logs the tag with the exception at debug level, then
	 * appends the tag, the exception's string form and, when present, its cause to fullInfo.
	 */
	void logError(String type, int index, Exception exception, Log log)
	{
		// Logging:
		StringBuffer logDebugInfo = new StringBuffer();
		logDebugInfo.append("[");
		logDebugInfo.append(type);
		logDebugInfo.append("(");
		logDebugInfo.append(index);
		logDebugInfo.append(")] ");
		logDebugInfo.append("Error at signature verification");
		log.debug(logDebugInfo, exception);

		if (fullInfo.length() > 0)
		{
			fullInfo.append("\n");
		}
		fullInfo.append(logDebugInfo);
		fullInfo.append(": ");
		fullInfo.append(exception);
		if (exception.getCause() != null)
		{
			fullInfo.append(" caused by: ");
			fullInfo.append(exception.getCause());
		}
		// This closing newline, together with the separator added before the next entry, leaves a
		// blank line after each error in fullInfo.
		fullInfo.append("\n");
	}

	void logMessage(String type, int index, String message, Log log)
	{
		String tmpMessage = message;
		// Only one trailing newline is removed, so a message ending in two newlines still keeps
		// one.
		if (message.endsWith("\n"))
		{
			tmpMessage = message.substring(0, message.length() - 1);
		}
		// Logging:
		StringBuffer logDebugInfo = new StringBuffer();
		logDebugInfo.append("[");
		logDebugInfo.append(type);
		logDebugInfo.append("(");
		logDebugInfo.append(index);
		logDebugInfo.append(")] ");
		logDebugInfo.append(tmpMessage);
		// Unlike logError, no closing newline is appended, so consecutive messages are separated
		// by exactly one newline.
		log.debug(logDebugInfo);

		if (fullInfo.length() > 0)
		{
			fullInfo.append("\n");
		}
		fullInfo.append(logDebugInfo);
	}
	
	void logMessage(String type, int index, StringBuffer message, Log log)
	{
		logMessage(type, index, message.toString(), log);
	}
	
	void setCommitmentType(CommitmentTypeIndication commitmentType)
	{
		commitmentTypeIndication = commitmentType;
	}
	
	void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Each timestamp setter stores its array in an inherited field with a different name. In
	 * declaration order the fields are signatureTimeStamps, allDataObjectsTimeStamps,
	 * individualDataObjectsTimeStamps, sigAndRefsTimeStamps, refsOnlyTimeStamps and
	 * archiveTimeStamps.
	 */
	void setTimeStamps(TimeStampResp[] timeStamps)
	{
		signatureTimeStamps = timeStamps;
	}
	
	/**
	 * The validation time is kept in endOfGracePeriod.
	 */
	void setValidationTime(Date validationTime)
	{
		endOfGracePeriod = validationTime;
	}
	
	void setTimeStampResponses(TimeStampResp[] timeStamps)
	{
		allDataObjectsTimeStamps = timeStamps;
	}
	
	void setTimeStampTokens(TimeStampResp[] timeStampResponses)
	{
		individualDataObjectsTimeStamps = timeStampResponses;
	}
	
	void setArchiveTimeStamps(TimeStampResp[] timeStampTokens)
	{
		sigAndRefsTimeStamps = timeStampTokens;
	}
	
	void setDocumentTimeStamps(TimeStampResp[] timeStamps)
	{
		refsOnlyTimeStamps = timeStamps;
	}
	
	void setRenewalTimeStamps(TimeStampResp[] timeStamps)
	{
		archiveTimeStamps = timeStamps;
	}
	
	/**
	 * The description is stored in signatureValueId.
	 */
	void setDescription(String description)
	{
		signatureValueId = description;
	}
	
	/**
	 * The six map setters store into validReferences, invalidReferences, allReferencesStringMap,
	 * allReferencesObjectMap, validTimeStampsMap and invalidTimeStampsMap, in that order, and keep
	 * each map by reference.
	 */
	void setPropertyMap(SortedMap propertyMap)
	{
		validReferences = propertyMap;
	}
	
	void setAttributeMap(SortedMap attributeMap)
	{
		invalidReferences = attributeMap;
	}
	
	void setDigestMap(SortedMap digestMap)
	{
		allReferencesStringMap = digestMap;
	}
	
	void setIdMap(SortedMap idMap)
	{
		allReferencesObjectMap = idMap;
	}
	
	void setUriMap(SortedMap uriMap)
	{
		validTimeStampsMap = uriMap;
	}
	
	void setNamespaceMap(SortedMap namespaceMap)
	{
		invalidTimeStampsMap = namespaceMap;
	}
	
	/**
	 * The parameter value is stored in signatureMethod.
	 */
	void setSignatureName(String canonicalization)
	{
		signatureMethod = canonicalization;
	}
}
