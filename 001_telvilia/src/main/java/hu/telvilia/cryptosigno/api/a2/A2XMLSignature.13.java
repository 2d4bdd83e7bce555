package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.OCSPRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import java.security.DigestException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**************************************************************************** 
 * This is the implementation class for XMLSignature
 * 
 ****************************************************************************/

class A2XMLSignature extends XMLSignature  {
	
	protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");
	
	private String c14nAlgorithmURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	private A2XMLSignatureFactory context;
	
	private XASSignature xasSignature;	
	
	private Date signingTime;
	private Vector elementReferences;

	private Element signatureElement;
	private Element unsignedProperties;	
	private CertificateValuesType certificateValues;
	private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
	private RevocationValuesType revocationValues;
	private AttributeRevocationValuesType attributeRevocationValues;

	private CertificateSource certificateSource;
	/**
	 * Set from outside this code. When true, a missing SignatureTimeStamp is not reported.
	 */
	private boolean completed;
	/**
	 * Result of the last completeness check in checkSignatureFormat.
	 */
	private boolean complete;
	private boolean checkSignatureTimeStamp;
	/**
	 * Collects certificates met during parsing that the checker accepts as valid intermediates.
	 * See addCertificate.
	 */
	private Vector trustAnchors;
	private String cachedXAdESNamespace;
	private ArrayList acRoles;
	
	/**
	 * Reads the value and reference properties of the XAdES signature into certificateSource:
	 * certificate values, revocation values, complete certificate refs and complete revocation
	 * refs, then the attribute-authority equivalents. The value lists are read without a reset, so
	 * anything collected earlier stays; the add helpers skip duplicates.
	 */
	private void collectValidationData  (  ) 
			throws ApiXMLException, DigestException, CRLException, CertificateException, CertificateEncodingException, SignatureException, OCSPException    
	{
		this.getVerifyContext();
		this.getOwnerDocument();
        String baseURI = xasSignature.getBaseURI();
        StringBuffer param = new StringBuffer  ( );
        
        // Each reference list is set to null before its getter is called. The certificate, CRL and
        // OCSP response lists are not cleared this way.
        certificateSource.setCertIds (null);
        ArrayList certRefs = certificateSource.getCertRefList  (  );
    	certificateSource.setCrlRefs (null);
    	ArrayList crlRefs = certificateSource.getCRLRefList  (  );
    	certificateSource.setOcspRefs (null);
    	ArrayList ocspRefs = certificateSource.getOCSPRefList  (  );
    	ArrayList certificates = certificateSource.getCertificates  (  );
    	ArrayList CRLs = certificateSource.getCRLs  (  );
    	ArrayList OCSPResponses = certificateSource.getOCSPResponses  (  );
    	certificateSource.setValidCertIds (null);
    	ArrayList aaCertRefs = certificateSource.getAACertRefList  (  );
    	certificateSource.setValidCrlRefs (null);
    	ArrayList aaCrlRefs = certificateSource.getAACRLRefList  (  );
    	certificateSource.setValidOcspRefs (null);
    	ArrayList aaOcspRefs = certificateSource.getAAOCSPRefList  (  );
    	ArrayList aaCertificates = certificateSource.getAACertificates  (  );
    	ArrayList aaCRLs = certificateSource.getAACRLs  (  );
    	ArrayList aaOCSPResponses = certificateSource.getAAOCSPResponses  (  );
      
    	// Values come before refs, so a certificate already embedded in CertificateValues is not
    	// added a second time when a ref resolves to it.
    	Element certificateValuesElement = XMLUtils.SelectCertificateValuesFromSignature ( xasSignature.getElement() );
        this.certificateValues = null;
        if  ( certificateValuesElement != null )  {
        	this.certificateValues = new CertificateValuesType  ( certificateValuesElement, baseURI );
            X509Certificate[] cs = certificateValues.getCertificates  (  );
            int length = cs.length;
            for  ( int i = 0; i < length; i++ )
            	addCertificate  ( certificates, cs[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " certificate(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 4, param, log );
        }
        certificateSource.setCertificates ( certificates );
        
        Element revocationValuesElement = XMLUtils.SelectRevocationValuesFromSignature ( xasSignature.getElement() );
        this.revocationValues = null;
        if  ( revocationValuesElement != null )  {
        	this.revocationValues = new RevocationValuesType  ( revocationValuesElement, baseURI );
            X509CRL[] crls = revocationValues.getCRLs  (  );
            int length = crls.length;
            for  ( int i = 0; i < length; i++ )
            	addCRL  ( CRLs, crls[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " CRL(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 5, param, log );
            OCSPResponse_[] responses = revocationValues.getOCSPResponses  (  );
            length = responses.length;
            for  ( int i = 0; i < length; i++ )
            	addOCSPResponse  ( OCSPResponses, responses[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " OCSP response(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 6, param, log );
        }
        certificateSource.setCrls ( CRLs );
        certificateSource.setOcspResponses ( OCSPResponses );
        
        Element completeCertificateRefsElement = XMLUtils.SelectCompleteCertificateRefsFromSignature ( xasSignature.getElement() );
        Element certRefsElement = null;
        if  ( completeCertificateRefsElement != null )  {
        	certRefsElement = XMLUtils.GetChildElementOf ( completeCertificateRefsElement,
        			this.getC14nAlgorithmUri  (  ), "CertRefs", 0 );
        	int length = 0;
            if  ( certRefsElement != null )
                length = XMLUtils.ChildCountOf ( certRefsElement, this.getC14nAlgorithmUri  (  ), "Cert" );
            for  ( int i = 0; i < length; i++ )  {
                Element certElement = XMLUtils.GetChildElementOf ( certRefsElement, this.getC14nAlgorithmUri  (  ), "Cert", i );
                // The ref is added to certRefs before checkDigest. If the check throws, the method
                // exits before setCertIds, and the certificate this ref resolves to is not added.
                CertIDType certID = createCertID ( certElement, baseURI, "parseRefsAndValues_AtVerify", 1 );
                certRefs.add  ( certID );
                certID.checkDigest (  );
                addCertificate  ( certificates, certID.getCertificate  (  ) );
            }
        }
        certificateSource.setCertIds ( certRefs );

        Element completeRevocationRefsElement = XMLUtils.SelectCompleteRevocationRefsFromSignature ( xasSignature.getElement() );
        Element crlRefsElement = null;
        Element ocspRefsElement = null;
        if  ( completeRevocationRefsElement != null )  {
        	crlRefsElement = XMLUtils.GetChildElementOf ( completeRevocationRefsElement,
        			this.getC14nAlgorithmUri  (  ), "CRLRefs", 0 );
            int length = 0;
            if  ( crlRefsElement != null )
                length = XMLUtils.ChildCountOf ( crlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element crlRefElement = XMLUtils.GetChildElementOf ( crlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef", i );
                CRLRefType CRLRef = createCRLRef ( crlRefElement, baseURI, "parseRefsAndValues_AtVerify", 2 );
                crlRefs.add  ( CRLRef );
                CRLRef.checkDigest (  );
                addCRL  ( CRLs, CRLRef.getCRL  (  ) );
            }
            ocspRefsElement = XMLUtils.GetChildElementOf ( completeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "OCSPRefs", 0 );
            length = 0;
            if  ( ocspRefsElement != null )
                length = XMLUtils.ChildCountOf ( ocspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element ocspRefElement = XMLUtils.GetChildElementOf ( ocspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef", i );
                OCSPRefType OCSPRef = createOCSPRef ( ocspRefElement, baseURI, "parseRefsAndValues_AtVerify", 3 );
                ocspRefs.add  ( OCSPRef );
                OCSPRef.checkDigest (  );
                addOCSPResponse  ( OCSPResponses, OCSPRef.getOCSPResponse  (  ) );
            }
        }
        certificateSource.setCrlRefs ( crlRefs );
        certificateSource.setOcspRefs ( ocspRefs );

        // The attribute-authority part repeats the steps above but fills the AA lists, so signer
        // data and attribute-authority data stay apart. The log codes 4, 5 and 6 are shared with
        // the signer part.
        Element attrAuthoritiesCertValuesElement = XMLUtils.SelectAttrAuthoritiesCertValuesFromSignature ( xasSignature.getElement() );
        attrAuthoritiesCertValues = null;
        if  ( attrAuthoritiesCertValuesElement != null )  {
        	attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType  ( attrAuthoritiesCertValuesElement, baseURI );
            X509Certificate[] certs = attrAuthoritiesCertValues.getCertificates  (  );
            int length = certs.length;
            for  ( int i = 0; i < length; i++ )
            	addCertificate  ( aaCertificates, certs[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA certificate(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 4, param, log );
        }
        certificateSource.setValidCertificates ( aaCertificates );

        Element attributeRevocationValuesElement = XMLUtils.SelectAttributeRevocationValuesFromSignature ( xasSignature.getElement() );
        attributeRevocationValues = null;
        if  ( attributeRevocationValuesElement != null )  {
        	attributeRevocationValues = new AttributeRevocationValuesType  ( attributeRevocationValuesElement, baseURI );
            X509CRL[] crls = attributeRevocationValues.getCRLs  (  );
            int length = crls.length;
            for  ( int i = 0; i < length; i++ )
            	addCRL  ( aaCRLs, crls[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA CRL(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 5, param, log );
            OCSPResponse_[] responses = attributeRevocationValues.getOCSPResponses  (  );
            length = responses.length;
            for  ( int i = 0; i < length; i++ )
            	addOCSPResponse  ( aaOCSPResponses, responses[i] );
            param.setLength ( 0 );
            param.append ( "Found " );
            param.append ( length );
            param.append ( " AA OCSP response(s)." );
            certificateSource.logMessage ( "parseRefsAndValues_AtVerify", 6, param, log );
        }
        certificateSource.setRevocationLists ( aaCRLs );
    	certificateSource.setValidOcspResponses ( aaOCSPResponses );
        
        Element attributeCertificateRefsElement = XMLUtils.SelectAttributeCertificateRefsFromSignature ( xasSignature.getElement() );
        Element attrCertRefsElement = null;
        if  ( attributeCertificateRefsElement != null )  {
        	attrCertRefsElement = XMLUtils.GetChildElementOf ( attributeCertificateRefsElement,
            		this.getC14nAlgorithmUri  (  ), "CertRefs", 0 );
            int length = 0;
            if  ( attrCertRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrCertRefsElement, this.getC14nAlgorithmUri  (  ), "Cert" );
            for  ( int i = 0; i < length; i++ )  {
                Element certElement = XMLUtils.GetChildElementOf ( attrCertRefsElement, this.getC14nAlgorithmUri  (  ), "Cert", i );
                CertIDType certID = createCertID ( certElement, baseURI, "parseRefsAndValues_AtVerify", 1 );
                aaCertRefs.add  ( certID );
                certID.checkDigest (  );
                addCertificate  ( aaCertificates, certID.getCertificate  (  ) );
            }
        }
        certificateSource.setValidCertIds ( aaCertRefs );

        Element attributeRevocationRefsElement = XMLUtils.SelectAttributeRevocationRefsFromSignature ( xasSignature.getElement() );
        Element attrCrlRefsElement = null;
        Element attrOcspRefsElement = null;
        if  ( attributeRevocationRefsElement != null )  {
        	attrCrlRefsElement = XMLUtils.GetChildElementOf ( attributeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "CRLRefs", 0 );
            int length = 0;
            if  ( attrCrlRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrCrlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element crlRefElement = XMLUtils.GetChildElementOf ( attrCrlRefsElement, this.getC14nAlgorithmUri  (  ), "CRLRef", i );
                CRLRefType CRLRef = createCRLRef ( crlRefElement, baseURI, "parseRefsAndValues_AtVerify", 2 );
                aaCrlRefs.add  ( CRLRef );
                CRLRef.checkDigest (  );
                addCRL  ( aaCRLs, CRLRef.getCRL  (  ) );
            }
            attrOcspRefsElement = XMLUtils.GetChildElementOf ( attributeRevocationRefsElement,
            		this.getC14nAlgorithmUri  (  ), "OCSPRefs", 0 );
            length = 0;
            if  ( attrOcspRefsElement != null )
                length = XMLUtils.ChildCountOf ( attrOcspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef" );
            for  ( int i = 0; i < length; i++ )  {
                Element ocspRefElement = XMLUtils.GetChildElementOf ( attrOcspRefsElement, this.getC14nAlgorithmUri  (  ), "OCSPRef", i );
                OCSPRefType OCSPRef = createOCSPRef ( ocspRefElement, baseURI, "parseRefsAndValues_AtVerify", 3 );
                aaOcspRefs.add  ( OCSPRef );
                OCSPRef.checkDigest (  );
                addOCSPResponse  ( aaOCSPResponses, OCSPRef.getOCSPResponse  (  ) );
            }
        }
        certificateSource.setValidCrlRefs ( aaCrlRefs );
        certificateSource.setValidOcspRefs ( aaOcspRefs );
        
	}
	
	/**
	 * Adds cert to list unless an equal certificate is already there. X509Certificate equality
	 * compares the encoded form, so a separately parsed copy of the same certificate counts as a
	 * duplicate.
	 */
	private void addCertificate  (  List list, X509Certificate cert  ) {
		if  ( ! list.contains  ( cert ) )
			list.add  ( cert );
		// A certificate goes into trustAnchors only if all three hold: it is not in the
		// intermediate registry, it is not already in trustAnchors, and the certificate checker
		// accepts it as a valid intermediate.
		if  ( context.apiControl.intermediateCertRegistry.contains  ( cert )
				|| trustAnchors.contains  ( cert )  // already added
				|| ! context.apiControl.certificateChecker.isValidIntermediate  ( cert )
				)
			return;
		trustAnchors.addElement  ( cert );
	}
	
	/**
	 * Adds crl to list without duplicates, as in addCertificate. X509CRL equality also compares
	 * the encoded form.
	 */
	private void addCRL  (  List list, X509CRL crl  ) 
			throws CRLException, SignatureException, CertificateException  
    {
		if  ( ! list.contains  ( crl ) )
			list.add  ( crl );
		if  ( context.apiControl.crlRegistry.contains  ( crl ) )
			return;
		// A CRL is registered only once, keyed by its own thisUpdate time. A CRL the registry
		// already holds is left untouched.
		context.apiControl.crlRegistry.add  ( crl, crl.getThisUpdate  (  ), context.apiControl );
	}
	
	/**
	 * OCSP responses are only de-duplicated in the list. Unlike certificates and CRLs, they go
	 * into no registry.
	 */
	private void addOCSPResponse  (  List list, OCSPResponse_ ocspResponse  ) {
		if  ( ! list.contains  ( ocspResponse ) )
			list.add  ( ocspResponse );
	}

	/**
	 * Picks the format check from the format type. The type in the verify context wins, and the
	 * explored type is used only when the context type is neither 0 nor 3. Example: context type 3
	 * with explored type 0 runs only verifyAlternateFormat. Any other pair of types runs no check
	 * and returns true.
	 */
	private boolean verifyByFormat (  ) 
			throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException 
	{
		XMLVerifyContext verifyContext = this.getVerifyContext();
    	boolean result = true;
    	boolean found = false;
    	
    	if  ( ! found  &&  verifyContext.getFormatType (  ) == 0 )  {
    		result = checkSignatureFormat (  );
    		found = true;
    	}
       	
    	if  ( ! found  &&  verifyContext.getFormatType (  ) == 3 )  {
    		result = verifyAlternateFormat (  );
    		found = true;
    	}
    	
    	if  ( ! found  &&  certificateSource.getExploredFormatType (  ) == 0 )  {
    		result = checkSignatureFormat (  );
    		found = true;
    	}
       	
    	if  ( ! found  &&  certificateSource.getExploredFormatType (  ) == 3 )  {
    		result = verifyAlternateFormat (  );
    		found = true;
    	}
    	
		return result;
	}

	/**
	 * Checks the format rules when the context or the explored format type is 0. A broken rule
	 * appends a format error and clears formatOK, but checking goes on, so one pass reports every
	 * broken rule. The result is false only when the context itself asked for type 0.
	 */
	private boolean checkSignatureFormat  (  ) 
			throws XMLSecurityException, TransformerException, ApiXMLException, CertificateException    
	{
		boolean result = true;
		XMLVerifyContext verifyContext = this.getVerifyContext();
		this.getOwnerDocument();
    	boolean formatOK = true;
    	boolean error = false; 
    	StringBuffer param = new StringBuffer  ( );
        SignaturePolicyIdentifier spId;
    	String baseURI = null;

    	baseURI = xasSignature.getBaseURI();
    	if  ( verifyContext.getFormatType (  ) == 0  ||
    			certificateSource.getExploredFormatType (  ) == 0 )
    	{
    		// Here error only marks that the rule checks ran. The result handling and the
    		// completeness check below depend on it.
    		error = true;
	    	SignedInfo signedInfo = xasSignature.getSignedInfo (  );
			int length = signedInfo.getLength (  );
			for  ( int i = 0; i < length; i++ )  {
				Reference ref = signedInfo.item  ( i );
				String uri = ref.getMessageDigestAlgorithm (  ).getAlgorithmURI (  );
                // Every digest the format refers to must use the xmldsig SHA-1 URI: references,
                // SigningCertificate, certificate refs, CRL refs, OCSP refs and an explicit policy
                // identifier.
                if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( uri ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in Reference: " );
					param.append ( uri );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 1, param, log );
					formatOK = false;
				}
			}
			if  ( this.signatureElement != null )  {
				Element signingCertificateElement = XMLUtils.GetChildElementOf ( this.signatureElement,
						this.getC14nAlgorithmUri  (  ), "SigningCertificate", 0 );
				if  ( signingCertificateElement != null )  {
					SigningCertificate signingCertificate = createSigningCertificate ( signingCertificateElement, baseURI, "checkMMMFormat_AtVerify_2", 2 );
					if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( signingCertificate.getDigestAlgURI (  ) ))  {
						param.setLength ( 0 );
						param.append ( "4.1.3.2 Invalid DigestMethod in SigningCertificate: " );
						param.append ( signingCertificate.getDigestAlgURI (  ) );
						certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 3, param, log );
						formatOK = false;
					}
				}
			}
			ArrayList certRefList = certificateSource.getCertRefList (  );
			for  ( int i = 0, size = certRefList.size (  ); i < size; i++ )  {
 				CertIDType certIdType = (CertIDType)certRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( certIdType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteCertificateRefs: " );
					param.append ( certIdType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 4, param, log );
					formatOK = false;
				}
			}
			ArrayList crlRefList = certificateSource.getCRLRefList (  );
			for  ( int i = 0, size = crlRefList.size (  ); i < size; i++ )  {
 				CRLRefType crlRefType = (CRLRefType)crlRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( crlRefType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: " );
					param.append ( crlRefType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 5, param, log );
					formatOK = false;
				}
			}
			ArrayList ocspRefList = certificateSource.getOCSPRefList (  );
			for  ( int i = 0, size = ocspRefList.size (  ); i < size; i++ )  {
				OCSPRefType ocspRefType = (OCSPRefType)ocspRefList.get  ( i );
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( ocspRefType.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in CompleteRevocationRefs: " );
					param.append ( ocspRefType.getDigestAlgURI (  ) );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 6, param, log );
					formatOK = false;
				}
			}
			spId = certificateSource.getSignaturePolicyIdentifier (  );
			// An implicit policy carries no digest, so only an explicit one is checked.
			if  ( spId != null  &&  ! spId.isImplicit (  ) )  {
				if  ( ! "http://www.w3.org/2000/09/xmldsig#sha1".equals  ( spId.getDigestAlgURI (  ) ) )  {
					param.setLength ( 0 );
					param.append ( "4.1.3.2 Invalid DigestMethod in SignaturePolicyIdentifier: " );
					param.append ( spId.getDigestAlgURI (  )  );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 7, param, log );
					formatOK = false;
				}
			}
			KeyInfo ki = xasSignature.getKeyInfo (  );
			if  ( ki != null )  {
				// Only element children are counted, so whitespace text between them does not
				// matter. Example: a KeyInfo holding one X509Data and one KeyValue gives 2
				// elements against 1 X509Data, which is a format error.
				NodeList nl = ki.getElement().getChildNodes(  );
				length = nl.getLength (  );
				int count = 0;
				for  ( int i = 0; i < length; i++ )  {
					Node node = nl.item  ( i );
					if  ( node.getNodeType (  ) == Node.ELEMENT_NODE )
						count++;
				}
				if  ( count != ki.lengthX509Data(  ) )  {
					param.setLength ( 0 );
					param.append ( "4.3 KeyInfo should contain only X509Data element" );
					certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 8, param, log );
					formatOK = false;
				}
			}
			// A missing signer certificate is an error even when KeyInfo is absent.
			if  ( certificateSource.getSignerCertificate (  ) == null )  {
	        		param.setLength ( 0 );
	    			param.append ( "4.3 Missing X509Data with signer certificate in KeyInfo" );
	    			certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 9, param, log );
	    			formatOK = false;
	        }
			if  ( ki != null  &&  ! Util.Empty  ( ki.getId(  ) ) )  {
				String id = ki.getId (  );
				length = signedInfo.getLength (  );
				for  ( int i = 0; i < length; i++ )  {
					Reference ref = signedInfo.item  ( i );
					String uri = ref.getURI (  );
					// The match is exact against "#" plus the KeyInfo Id. With Id "ki1", only the
					// URI "#ki1" counts.
					if  ( ( new StringBuffer (  ) ).append  ( "#" ).append  ( id ).toString (  ).equals  ( uri ) )  {
						param.setLength ( 0 );
						param.append ( "4.3 Forbidden Reference to KeyInfo: " );
						param.append ( uri );
						certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 10, param, log );
						formatOK = false;
						// Stops at the first match, so this rule reports at most one error.
						break;
					}
				}
			}
			// Every certificate in every X509Data is decoded and tested. Each self-signed one adds
			// its own error.
			if  ( ki != null )  {
				length = ki.lengthX509Data (  );
				for  ( int i = 0; i < length; i++ )  {
					X509Data x509Data = ki.itemX509Data  ( i );
					int count = x509Data.lengthCertificate (  );
					for  ( int n = 0; n < count; n++ )  {
						byte[] buf = x509Data.itemCertificate  ( n ).getCertificateBytes (  );
						X509Certificate cert = (X509Certificate)Util.CertificateFromBytes  ( buf ); 
						if  ( this.context.apiControl.certificateChecker.isSelfSigned  ( cert ) )  {
							param.setLength ( 0 );
							param.append ( "4.3.1 Forbidden base64 encoded trust anchor certificate in KeyInfo" );
							certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 11, param, log );
							formatOK = false;
						}
					}
				}
			}
			Element signatureTimeStampElement = null;
			Element qualifyingPropertiesElement = null;
			
			qualifyingPropertiesElement = XMLUtils.SelectObjectWithQualifyingProperties  ( xasSignature.getElement() );
			if  ( qualifyingPropertiesElement != null )  {
				signatureTimeStampElement = XMLUtils.SelectFirstTimeStampFromObject  ( qualifyingPropertiesElement );
			}
			// Only the first time stamp in the qualifying properties object is looked at. A
			// missing one is an error only for a signature not yet completed and only when
			// checkSignatureTimeStamp is set.
			if  ( signatureTimeStampElement == null  &&  ! this.completed  &&  this.checkSignatureTimeStamp )  {
				param.setLength ( 0 );
				param.append ( "5.2 Mandatory SignatureTimeStamp missing" );
				certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 12, param, log );
				formatOK = false;
			}
			// The namespace rule runs only when every earlier rule passed, so its error never
			// appears next to other errors.
			if  ( formatOK )  {
				int length122 = XMLUtils.AllChildCountWithNamespace ( xasSignature.getElement(), "http://uri.etsi.org/01903/v1.2.2#" );
				int length132 = XMLUtils.AllChildCountWithNamespace ( xasSignature.getElement(), "http://uri.etsi.org/01903/v1.3.2#" );
				boolean namespaceOk = true;
				
				// At least one v1.2.2 element and no v1.3.2 element are needed. Example: 5 v1.2.2
				// elements with 1 v1.3.2 element fail. So does a signature with no v1.2.2 element
				// at all.
				if  ( length122 == 0 )
					namespaceOk = false;
				if  ( length132 > 0 )
					namespaceOk = false;
				if  ( ! namespaceOk )  {
		            param.setLength ( 0 );
		            param.append ( "XAdES namespace error (count of v1.2.2 elements: " );
		            param.append ( length122 );
		            param.append ( ", count of v1.3.2 elements: " );
		            param.append ( length132 );
		            param.append ( ")" );
		            certificateSource.appendFormatError ( "checkMMMFormat_AtVerify_2", 13, param, log );
		            formatOK = false;
    			}
    		}
    	}
    	if  ( error  &&  ! formatOK )  {
    		certificateSource.setIndex ( 1 );
			// Index 1 is kept unless the signature holds v1.3.2 elements, in which case it becomes
			// 2.
			if  ( XMLUtils.AllChildCountWithNamespace(xasSignature.getElement(),
					"http://uri.etsi.org/01903/v1.3.2#" ) > 0 )
				certificateSource.setIndex ( 2 );
			// When type 0 came only from the explored type, the errors stay recorded but the
			// status and the result are left unchanged.
			if  ( verifyContext.getFormatType (  ) == 0 )  {
				certificateSource.setStatus ( "INVALID" );
				result = false;
			}
    	}
		// complete starts true on every call and is reassessed only when the rule checks ran.
		complete = true;
    	if  ( error )  {
    		certificateSource.isChangedDuringVerification();
    		// Missing signing time, signing certificate or policy identifier means the signature
    		// is not complete.
    		if  ( 
    				certificateSource.getSigningTime (  ) == null ||
    				certificateSource.getSigningCertificate (  ) == null ||
    				certificateSource.getSignaturePolicyIdentifier (  ) == null )
    			complete = false;
    		// One detached or inside to-be-signed info without a DataObjectFormat is enough to
    		// make the signature not complete.
    		Vector detachedToBeSignedInfos = certificateSource.getDetachedToBeSignedInfos (  );
    		int size = detachedToBeSignedInfos.size (  );
    		for  ( int i = 0; i < size; i++ )  {
    			if  ( ((DetachedToBeSignedInfo)detachedToBeSignedInfos.elementAt ( i ) ).getDataObjectFormat (  ) == null )  {
    				complete = false;
    				break;
    			}
    		}
    		Vector insideToBeSignedInfos = certificateSource.getInsideToBeSignedInfos (  );
    		size = insideToBeSignedInfos.size (  );
    		for  ( int i = 0; i < size; i++ )  {
    			if  ( ((InsideToBeSignedInfo)insideToBeSignedInfos.elementAt ( i )).getDataObjectFormat (  )  == null )  {
    				complete = false;
    				break;
    			}
    		}
    		// Only a false value is pushed to certificateSource. A true result never sets
    		// completed back to true.
    		if  ( ! this.complete )  
    			certificateSource.setCompleted ( false );
    	}
		return  result;
	}
}
