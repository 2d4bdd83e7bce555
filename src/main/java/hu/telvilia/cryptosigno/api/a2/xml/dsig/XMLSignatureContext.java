package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import java.util.Vector;

/** The XMLSignatureContext interface.<p>
 *
 * Settings used for signature creation and exploring.
 */
public interface XMLSignatureContext  {

	/** Returns the format type for the signature creation and exploring - basic, timestamp, enhanced.
	 * @return		this object's format type
	 */
	public int getFormatType();

	/** Sets the format type for the signature creation and exploring - basic, timestamp, enhanced.
	 * @param formatType		the format type to set
	 */
	public void setFormatType(int formatType);

	/** Returns the level of including Timestamps for exploring and store it in the api data structure.
	 * @return		this object's includeTimestamps value
	 */
	public int getIncludeSignatureTimeStamp();


	/** Sets the level of including Timestamps for exploring and store it in the api data structure.
	 * @param	includeTimestamps	the value to set
	 */
	public void setIncludeSignatureTimeStamp(int includeTimestamps);


  	/** Returns the level of including complete Certificate References
  	 * for exploring and store it in the api data structure.
  	 * @return		this object's includeCertificateRefs value
  	 */
  	public int getIncludeCompleteCertificateRefs();

  	/** Sets the level of including complete Certificate References
  	 *  for exploring and store it in the api data structure.
	 * @param		includeCertificateRefs	the value to set
	 * @exception	IllegalArgumentException If the value is not supported
  	*/
  	public void setIncludeCompleteCertificateRefs(int includeCertificateRefs)
		throws IllegalArgumentException;


	/** Returns the level of including complete Revocation Refs
	 * for exploring and store it in the api data structure.
	 * @return		this object's includeRevocationRefs value
	 */
	public int getIncludeCompleteRevocationRefs();

	/** Sets the level of including complete Revocation Refs
	 * for exploring and store it in the api data structure.
	 * @param		includeRevocationRefs	the value to set
	 * @exception	IllegalArgumentException If the value is not supported
	*/
 	public void setIncludeCompleteRevocationRefs(int includeRevocationRefs)
 		   throws IllegalArgumentException;


   	/** Returns the level of including certificate values for exploring and store it in the api data structure.
   	 * @return		this object's includeCertificateValues value
   	 */
   	public int getIncludeCertificateValues();

   	/** Sets the level of including Certificate Values for exploring and store it in the api data structure.
   	 * @param	includeCertificateValues	the value to set
   	 */
   	public void setIncludeCertificateValues(int includeCertificateValues);


  	/** Returns the level of including Revocation Values (crls and ocsps) for exploring and store it in the api data structure.
  	 * @return		this object's includeRevocationValues value
  	 */
  	public int getIncludeRevocationValues();

   	/** Sets the level of including Revocation Values (crls and ocsps) for exploring and store it in the api data structure.
  	 * @param	includeRevocationValues	the value to set
  	 */
  	public void setIncludeRevocationValues(int includeRevocationValues);

	/** Returns the signature policy belonging to this object.
  	 * @return	this object's SignaturePolicy instance
	 * @see		SignaturePolicy
  	 */
	public SignaturePolicy getSignaturePolicy();

	/**
	 * Adds a directory to the directories searched
	 * for external objects.
	 * @param baseUri path as an URI
	 */
	public void addSearchDirectory(String baseUri);

	/**
	 * Returns the base uris of the directories to search.
     * @return Vector of path values, as URI string-s
	 */
	public Vector getSearchDirectories();


	/** Sets the certificate digest algorithm URI.
	 * @param	certDigestAlgURI	the digest algorithm URI
	 * @exception	UnsupportedOperationException if certDigestAlgURI is not recognized.
	 */
	public void setCertDigestAlgURI(String certDigestAlgURI) throws UnsupportedOperationException;


	/** Gets the certificate digest algorithm URI.
  	 * @return		certdigestAlgURI
  	 */
	public String getCertDigestAlgURI();



	/** Sets the CRL digest algorithm URI.
	 * @param	crlDigestAlgURI	the digest algorithm URI
	 * @exception	UnsupportedOperationException if crlDigestAlgURI is not recognized.
	 */
	public void setCRLDigestAlgURI(String crlDigestAlgURI) throws UnsupportedOperationException;


	/** Gets the CRL digest algorithm URI.
  	 * @return		crldigestAlgURI
  	 */
	public String getCRLDigestAlgURI();


	/** Sets the OCSP digest algorithm URI.
	 * @param	ocspDigestAlgURI	the digest algorithm URI
	 * @exception	UnsupportedOperationException if ocspDigestAlgURI is not recognized.
	 */
	public void setOCSPDigestAlgURI(String ocspDigestAlgURI) throws UnsupportedOperationException;

	/** Gets the OCSP digest algorithm URI.
  	 * @return		ocspdigestAlgURI
  	 */
	public String getOCSPDigestAlgURI();

	/**
	 * Adds a ReferenceResolver.
	 *
	 * @param resolver ReferenceResolver.
	 */
	public void addReferenceResolver(ReferenceResolver resolver);

	/**
	 * Returns the list of {@link ReferenceResolver} instances.
	 *
	 * @return list of {@link ReferenceResolver} instances
	 * @see #addReferenceResolver(ReferenceResolver)
	 */
	public Vector getReferenceResolvers();


	/** Sets the canonicalization method for time stamps.
	 * @param	canonicalizationMethodForTimeStamps	canonicalizationMethodForTimeStamps
	 * @exception	UnsupportedOperationException if canonicalizationmethodURI is not recognized.
	 */
	public void setCanonicalizationMethodForTimeStamps(String canonicalizationMethodForTimeStamps) throws UnsupportedOperationException;


	/** Gets the canonicalization method URI for time stamps.
  	 * @return		canonicalizationmethodURI
  	 */
	public String getCanonicalizationMethodForTimeStamps();


	/** Sets the default Digest Algorithm for Timestamps.
	 * @param	digestAlgForTimeStamps	the digestAlgURI
	 */
	public void setDigestAlgForTimeStamps(String digestAlgForTimeStamps);


	/** Gets the Digest Algorithm for Timestamps, that was set by setDigestAlgForTimeStamps(String),
	 * @return		digestAlgURI
	 */
	public String getDigestAlgForTimeStamps();


}
