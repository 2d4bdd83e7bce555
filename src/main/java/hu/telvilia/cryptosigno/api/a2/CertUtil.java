package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.Util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Certificate, security provider and XML helper methods.
 */
class CertUtil {
	
	/**
	 * Lines are always joined with CRLF, whatever the platform's own line separator is.
	 */
	static final String NEWLINE = "\r\n";
	static final String TAB = "\t";
	
	private CertUtil() {}
	
	/**
	 * Collect a component's all subcontainers.
	 *
	 * @param component a <code>Component</code> value
	 * @param containerList a <code>Vector</code> value
	 */
	 static void collectContainers(Component component, Vector containerList) {
		// Walks the tree depth-first and adds each container before its children. Plain components
		// are skipped. The list must be non-null; it is appended to and never cleared.
		Container container = null;
		
		if (component instanceof Container) {
			container = (Container)component;
			containerList.add(container);
			
			// The child count is read once, so children added during the walk are not visited.
			for (int i = 0, count = container.getComponentCount(); i < count; ++i) {
				collectContainers(container.getComponent(i), containerList);
			}
		}
	}

	 /**
	  * Returns a list of installed security providers
	  * @return a <code>String</code> value
	  */
	 static String getProviderList() {
		 StringBuffer sb = new StringBuffer();
		 sb.append("Installed Security Providers:");
		 sb.append(NEWLINE);
		 sb.append("=============================");
		 // The order of the providers list is the preference order!
		 // (where there are more providers which can do the same thing)
		 Provider[] providers = Security.getProviders();
		 for (int i = 0, count = providers.length; i < count; ++i) {
			 sb.append(NEWLINE);
			 sb.append(TAB);
			 sb.append(i + 1);
			 sb.append(": ");
			 sb.append(providers[i].getName());
			 sb.append(",");
			 sb.append(providers[i].getVersion());
		 }
		 sb.append(NEWLINE);
		 sb.append("=============================");
		 return sb.toString();
	 }
	 
	 /**
	  * Returns the last DNS Subject Alternative Name of the certificate,
	  * or an empty string if there is none.
	  * @param cert an <code>X509Certificate</code> value
	  * @return a <code>String</code> value
	  */
	 static String getDnsSubjectAltName(X509Certificate cert) {
		 // Starts empty so callers get "" rather than null when there is no DNS name.
		 String subjectAltName = new String();
		 Method getSubjectAlternativeNamesMethod = null; 
		 
		 Collection altNames = null;
		 try {
			 Class certCl = cert.getClass();
			 Class[] paramClasses = new Class[]{};
			 Object[] paramValues = new Object[]{};
			 // Looked up by reflection. Any failure here is swallowed and leaves altNames null, so
			 // the result is "".
			 getSubjectAlternativeNamesMethod =  certCl.getMethod("getSubjectAlternativeNames", paramClasses);
			 altNames = (Collection)getSubjectAlternativeNamesMethod.invoke(cert, paramValues);
		 } catch (Exception ex) {
		 }	 
		 
		 if (altNames != null) {
			 Iterator altNamesIter = altNames.iterator();
			 while (altNamesIter.hasNext()) {
				 List altName = (List)altNamesIter.next();
				 // Each entry is a List of [Integer type tag, value]. Tag 2 is the X.509 dNSName
				 // form. Later matches overwrite earlier ones, so the last DNS name wins.
				 int type = ((Integer) altName.get(0)).intValue();
				 switch (type) {
				 case 2: subjectAltName = (String) altName.get(1);
				 }
			 }
		}
		 return subjectAltName;
	 }
	 
	 /**
	  * Get the DNS Subject Alternative Name from a certificate
	  * that is either an X509Certificate (returns the last dnsSubjectAltName)
	  * or something else (returns an empty string).
	  * @param cert a <code>Certificate</code> value
	  * @return a <code>String</code> value
	  */
	 static String getCertificateDnsName(Certificate cert) {
		 // Non-X.509 certificates give "" without any lookup.
		 String dnsName = new String();
		 if (cert instanceof X509Certificate) {
			 dnsName = CertUtil.getDnsSubjectAltName((X509Certificate) cert);
		 }
		 return dnsName;
	 }
	 
	 /**
	  * Create a java.security.Signature instance for SHA1withRSA.
	  * @param publicKey The public key to check the certificate signature
	  * @param provider The preferred security provider. Can be <code>null</code>.
	  * @return The instance of java.security.Signature for <code>publicKey's</code> type
	  * @exception NullPointerException on null publicKey
	  * @exception InvalidKeyException on attempt to use non-supported key type
	  */
	 static Signature createSignature(PublicKey publicKey, Provider provider) throws NullPointerException, InvalidKeyException {
		 // For a DSA key the algorithm URI is ignored and a DSA signature is created instead.
		 return createSignatureForAlgorithm(publicKey, provider, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	 }
	 
	 /**
	  * Create a java.security.Signature instance.
	  * @param publicKey The public key to check the certificate signature.
	  * @param provider The preferred security provider. Can be <code>null</code>.
	  * @param sigAlgorithm The signature algorithm. Can be either:
		 <ul>
		 <li>http://www.w3.org/2000/09/xmldsig#rsa-sha1</li>
		 <li>http://www.w3.org/2001/04/xmldsig-more#rsa-sha256</li>
		 <li>http://www.w3.org/2001/04/xmldsig-more#rsa-sha384</li>
		 <li>http://www.w3.org/2001/04/xmldsig-more#rsa-sha512</li>
		 </ul>
	  * @return The instance of java.security.Signature for <code>publicKey's</code> type
	  * @exception NullPointerException on null publicKey
	  * @exception InvalidKeyException on attempt to use non-supported key type
	  */
	static Signature createSignatureForAlgorithm(PublicKey publicKey, Provider provider, String sigAlgorithm) throws NullPointerException, InvalidKeyException {
		// Checked first so a null key fails with a clear message rather than reaching the
		// "Unsupported key algorithm" branch.
		if (publicKey == null) {
			throw new NullPointerException("null publickey");
		}
		
		Signature result = null;
		
		if (publicKey instanceof RSAPublicKey) {
			
			
			
			
			// Each step is tried only while nothing has been created yet. NoSuchAlgorithmException
			// is swallowed so the next name form gets a chance. A URI outside the four listed
			// leaves result null and ends in InvalidKeyException.
			if (result == null) {
				try {
					if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(sigAlgorithm)) {
						// With a provider given, only that provider is searched. With null, the
						// most preferred installed provider offering the name is used.
						result = (provider != null) ? Signature.getInstance("SHA1withRSA", provider) : Signature.getInstance("SHA1withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA256withRSA", provider) : Signature.getInstance("SHA256withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA384withRSA", provider) : Signature.getInstance("SHA384withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA512withRSA", provider) : Signature.getInstance("SHA512withRSA");
					}
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)	
			
			
			
			


			if (result == null) {
				try {
					if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA1withRSA", provider) : Signature.getInstance("SHA1withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA256withRSA", provider) : Signature.getInstance("SHA256withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA384withRSA", provider) : Signature.getInstance("SHA384withRSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA512withRSA", provider) : Signature.getInstance("SHA512withRSA");
					}
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)	
			
			
			// Alternative "SHA-n/RSA" names, for providers that do not register the standard
			// "SHAnwithRSA" names.
			if (result == null) {
				try {
					if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA-1/RSA", provider) : Signature.getInstance("SHA-1/RSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA-256/RSA", provider) : Signature.getInstance("SHA-256/RSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA-384/RSA", provider) : Signature.getInstance("SHA-384/RSA");
					} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(sigAlgorithm)) {
						result = (provider != null) ? Signature.getInstance("SHA-512/RSA", provider) : Signature.getInstance("SHA-512/RSA");
					}
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)			 
			
			
			
			
			
			if (result == null) {
				throw new InvalidKeyException("Unable to create java.security.Signature instance for algorithm: " + sigAlgorithm);
			} 
		} else if (publicKey instanceof DSAPublicKey) {
			// The sigAlgorithm argument plays no part for DSA keys; "DSA" is tried before
			// "SHA1withDSA".
			if (result == null) {
				try {
					result = (provider != null) ? Signature.getInstance("DSA", provider) : Signature.getInstance("DSA");
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)
			if (result == null) {
				try {
					result = (provider != null) ? Signature.getInstance("SHA1withDSA", provider) : Signature.getInstance("SHA1withDSA");
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)
			if (result == null) {
				try {
					result = (provider != null) ? Signature.getInstance("DSA", provider) : Signature.getInstance("DSA");
				} catch (NoSuchAlgorithmException nsae) {
				} // end catch
			} // end if	(result == null)
			
			if (result == null) {
				throw new InvalidKeyException("Unable to create java.security.Signature instance for DSA algorithm");
			}
		} else {
			// Only RSA and DSA keys are accepted; EC keys, for example, end here.
			throw new InvalidKeyException("Unsupported key algorithm: " + publicKey.getAlgorithm());
		}
		
		return result;
	}
	
	/**
	 *  Returns true if the certificate contains a critical extension with the given OID. 
	 *  The OID is represented by a set of nonnegative integers
	 *  separated by periods.
	 *   
	 * @param certificate - the certificate
	 * @param oid - the Object Identifier of the certificate extension
	 * @return true if the certificate contains a critical extension with the specified OID; false otherwise
	 * @throws - NullPointerException if certificate is null
	 * @throw - NullPointerException if oid is null
	 */
	static boolean hasCriticalExtension(X509Certificate certificate, String oid) throws NullPointerException {
		if (certificate == null) {
			throw new NullPointerException("null certificate");
		}
		if (oid == null) {
			throw new NullPointerException("null oid");
		}
		
		boolean result = false;
		
		Set criticalOIDs = certificate.getCriticalExtensionOIDs();		
		if (criticalOIDs != null) {
			Iterator iterator = criticalOIDs.iterator();
			while (iterator.hasNext()) {
				String currentOID = (String)iterator.next();
				if (currentOID.equals(oid)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 *  Returns true if the certificate contains a non-critical extension with the given OID. 
	 *  The OID is represented by a set of nonnegative integers
	 *  separated by periods.
	 *   
	 * @param certificate - the certificate
	 * @param oid - the Object Identifier of the certificate extension
	 * @return true if the certificate contains a non-critical extension with the specified OID; false otherwise
	 * @throws - NullPointerException if certificate is null
	 * @throw - NullPointerException if oid is null
	 */
	static boolean hasNonCriticalExtension(X509Certificate certificate, String oid) throws NullPointerException {
		if (certificate == null) {
			throw new NullPointerException("null certificate");
		}
		if (oid == null) {
			throw new NullPointerException("null oid");
		}
		
		boolean result = false;
		
		Set nonCriticalOIDs = certificate.getNonCriticalExtensionOIDs();		
		if (nonCriticalOIDs != null) {
			Iterator iterator = nonCriticalOIDs.iterator();
			while (iterator.hasNext()) {
				String currentOID = (String)iterator.next();
				if (currentOID.equals(oid)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 *  Returns true if the certificate contains an extension with the given OID. 
	 *  The OID is represented by a set of nonnegative integers
	 *  separated by periods.
	 *   
	 * @param certificate - the certificate
	 * @param oid - the Object Identifier of the certificate extension
	 * @return true if the certificate contains an extension with the specified OID; false otherwise
	 * @throws - NullPointerException if certificate is null
	 * @throw - NullPointerException if oid is null
	 */
	static boolean hasExtension(X509Certificate certificate, String oid) throws NullPointerException {
		// Null arguments throw from the critical check before the non-critical one runs.
		return hasCriticalExtension(certificate, oid) || hasNonCriticalExtension(certificate, oid);
	}
	
	/**
	 * Returns the user name part of the certificate's DNS Subject Alternative Name
	 * under the vendor domain, "joker" for an empty subdomain, or an empty string otherwise.
	 * @param cert an <code>X509Certificate</code> value
	 * @return a <code>String</code> value
	 */
	static String getDnsUserName(X509Certificate cert) {
		String username, dnsSubjectAltName = getDnsSubjectAltName(cert);
        if (Util.Empty(dnsSubjectAltName)) return "";
        // Only names ending in ".vendor.example" yield a user name.
        if (!dnsSubjectAltName.endsWith(".vendor.example")) {
        	return "";
        }
        // Must run before the suffix is removed: an empty label in front of the suffix maps to the
        // fixed name "joker".
        if (dnsSubjectAltName.endsWith("..vendor.example")) {
        	return "joker";
        }
	    dnsSubjectAltName = Util.Replace(dnsSubjectAltName, ".vendor.example", "");
	    // The user name is taken from the text after the last remaining dot.
	    int lastDot = dnsSubjectAltName.lastIndexOf(".");
	    return Util.Substr(dnsSubjectAltName, lastDot + 2);		
	}
	
	
	/**
	 * Returns the XMLNS attribute values
	 * @param element an <code>Element</code> object
	 * @return a <code>List</code> of <code>String</code> object values
	 */
	public static List getXmlnsAttributes(Element element) {
		List result = new ArrayList();
		
		NamedNodeMap namedNodeMap = element.getAttributes();
		int length = 0;
		// A null attribute map is treated as having no attributes.
		if (namedNodeMap != null) {
			length = namedNodeMap.getLength();
		}
		
		for (int i = 0; i < length; ++i) {
			Node node = namedNodeMap.item(i);
			if (node instanceof Attr) {
				Attr attr = (Attr)node;
				// The "xmlns" prefix matches both the default "xmlns" and prefixed "xmlns:p"
				// declarations. Declarations with an empty value are left out. The values
				// (namespace URIs) are returned, not prefixes, and duplicates are kept.
				if (!Util.Empty(attr.getName())) if (!Util.Empty(attr.getValue())) if (attr.getName().startsWith("xmlns")) {
					result.add(attr.getValue());
				}
			}
		}
		
		return result;
	}
}
