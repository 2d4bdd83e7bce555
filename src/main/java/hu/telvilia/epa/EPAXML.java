package hu.telvilia.epa;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * Konstansokat tartalmazó osztály az XML alapú kommunikációs felületekhez.
 * 
 */
public class EPAXML
{
	/**
	 * Az EPA névtér URI-ja.
	 */
	public static final String NAMESPACE_SPEC_EPA = EPAC.EPA_NAMESPACE_SPEC;
	
	/**
	 * Az EPA névtér prefixe.
	 */	
	public static final String NAMESPACE_PREFIX_EPA = EPAC.EPA_NAMESPACE_PREFIX;	
	
	/**
	 * Szerver válaszának címkéje.
	 */
	public static final String TAG_EpaServerResponse = "EpaServerResponse";
	
	/**
	 * Szerver válaszának hibakódot tartalmazó címkéje.
	 */	
	public static final String TAG_ErrorCode = "ErrorCode";
	
	/**
	 * Szerver válaszának hibaüzenet szöveget tartalmazó címkéje.
	 */	
	public static final String TAG_ErrorMessage = "ErrorMessage";
	
	/**
	 * Beadványi tételt tartalmazó címke.
	 */	
	public static final String TAG_Submission = "Submission";

	/**
	 * Iktatószámot tartalmazó címke.
	 */	
	public static final String TAG_RegistrationNumber = "RegistrationNumber";	
	
	/**
	 * Határozatot tartalmazó címke.
	 */	
	public static final String TAG_Resolution = "Resolution";
	
	/**
	 * Ügyiratszámot tartalmazó címke.
	 */	
	public static final String TAG_FileNO = "FileNO";	
	
	/**
	 * 'PackageDigest' XML címke.
	 */	
	public static final String TAG_PackageDigest = "PackageDigest";	
	
	/**
	 * 'PackageTimeStamp' XML címke.
	 */	
	public static final String TAG_PackageTimeStamp = "PackageTimeStamp";
	
	/**
	 * Beállítja a paraméterként kapott elemen a DSIG, XAdES, CryptoSigno és EPA névtér deklarációkat.
	 *
	 * @param	anelement 
	 * 				Az elem, amelyen a névtér deklarációk beállításra kerülnek.
	 * 
	 */	
	public static void SetNamespaceSpecNS(Element anelement)
	{
		String dsignsprefix = XMLUtils.GetDefaultPrefixForNamespace("http://www.w3.org/2000/09/xmldsig#");
		String xadesnsprefix = XMLUtils.GetDefaultPrefixForNamespace("http://uri.etsi.org/01903/v1.2.2#");
		String cryptosignonsprefix = XMLUtils.GetDefaultPrefixForNamespace("http://www.telvilia.hu/ns/cs#");

		// Névtér deklarációs attribútumnevek képzése.
		String dsprefix = "xmlns";
		// An empty default prefix turns the declaration into the default namespace, "xmlns",
		// instead of "xmlns:prefix".
		if (!Util.Empty(dsignsprefix))
			dsprefix += ":" + dsignsprefix;
		
		String xadesprefix = "xmlns";
		if (!Util.Empty(xadesnsprefix))
			xadesprefix += ":" + xadesnsprefix;
		
		String cryptosignoiprefix = "xmlns";
		if (!Util.Empty(cryptosignonsprefix))
			cryptosignoiprefix += ":" + cryptosignonsprefix;
		 
		// Névtér deklarációk beállítása
		anelement.setAttributeNS("http://www.w3.org/2000/xmlns/", dsprefix, "http://www.w3.org/2000/09/xmldsig#");
		// If more than one of the three prefixes is empty, they share the attribute name "xmlns",
		// and each later call replaces the earlier default declaration, so the last one set wins.
		anelement.setAttributeNS("http://www.w3.org/2000/xmlns/", xadesprefix, "http://uri.etsi.org/01903/v1.2.2#");
		anelement.setAttributeNS("http://www.w3.org/2000/xmlns/", cryptosignoiprefix, "http://www.telvilia.hu/ns/cs#");
		// The EPA declaration always carries a prefix, so it never competes for the default
		// namespace.
		anelement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + EPAXML.NAMESPACE_PREFIX_EPA , EPAXML.NAMESPACE_SPEC_EPA);
	}
}
