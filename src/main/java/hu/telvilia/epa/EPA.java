package hu.telvilia.epa;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.jar.UnZipOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * EPA segédfüggvényeket és konstansokat tartalmazó osztály.
 * 
 */
public class EPA
{
	/**
	 * Naplózó objektum.
	 */
	protected static Log LOGGER = LogFactory.getLog(EPA.class.getName());

	/**
	 * A lejárt aláíró tanúsítványra vonatkozó hiba kódja.
	 */
	public static final int ERROR__SignerCertificateExpired = 0x0001;
	
	/**
	 * A még nem érvényes aláíró tanúsítványra vonatkozó hiba kódja.
	 */	
	public static final int ERROR__SignerCertificateNotYetValid = 0x0002;

	/**
	 * A visszavont aláíró tanúsítványra vonatkozó hiba kódja.
	 */		
	public static final int ERROR__SignerCertificateRevoked = 0x0003;
	
	/**
	 * A nem azonosítható aláíró tanúsítványra vonatkozó hiba kódja.
	 */		
	public static final int ERROR__SignerCertificateUnidentified = 0x0004;
		
	/**
	 * Az időbélyeg szolgáltatás nem érhető el a szerver oldalon.
	 */	
	public static final int ERROR__TimeStampServiceIsNotAvailableOnServerSide = 0x0005;
	
	/**
	 * Az ügyfél által elhelyezett elektronikus aláírás érvénytelen.
	 */	
	public static final int ERROR__InvalidCitizenSignature = 0x0006;
	
	/**
	 * A szerver oldal nem képes a beadványi tétel elmentésére.
	 */	
	public static final int ERROR__UnableToStoreSubmission = 0x0007;
	
	/**
	 * Viszontazonosítás során nem specifikus hiba történt.
	 */	
	public static final int ERROR__UnspecifiedViazError = 0x0008;	
	
	/**
	 * Szerver oldalon a hitelesítés szolgáltató viszontazonosítás válaszának tárolása nem sikerült.
	 */	
	public static final int ERROR__UnableToStoreViazResponse = 0x0009;
	
	/**
	 * A határozat átvételi kérelmet aláíró személye nem jogosult arra.
	 */	
	public static final int ERROR_UnauthorizedPersonForResolution = 0x000A;
	
	/**
	 * A határozat átvételi kérelem aláírása nem érvényes.
	 */	
	public static final int ERROR_NotValidSignatureOnAcceptanceRequest = 0x000B;	
	
	/**
	 * Ismeretlen hiba.
	 */	
	public static final int ERROR__UnknownError = 0x000F423F;
	
	/**
	 * A hitelesítési rendek OID-jainak közös prefixe.
	 */	
	public static final String HR_OID = "0.2.216.1.100.42.101";
	
	/**
	 * Ügyfélhez kapcsolódó, minősített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_MHR_Ü = HR_OID + ".1.2.1";	
	public static final String SSS_MHR_Ü = "Közigazgatási, ügyfélhez kapcsolódó, biztonságos aláírás-létrehozó eszköz használatát megkövetelő, aláírás célú tanúsítványokhoz tartozó, minősített hitelesítési rend";
	
	/**
	 * Köztisztviselőhöz kapcsolódó, minősített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_MHR_K = HR_OID + ".2.2.1";	
	public static final String SSS_MHR_K = "Közigazgatási, köztisztviselőhöz kapcsolódó, biztonságos aláírás-létrehozó eszköz használatát megkövetelő, aláírás célú tanúsítványokhoz tartozó, minősített hitelesítési rend";
		
	/**
	 * Ügyfélhez kapcsolódó, kriptográfiai hardver eszközt megkövetelő egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHRp_Ü = HR_OID + ".3.2.1";	
	public static final String SSS_EHRp_Ü = "Közigazgatási, ügyfélhez kapcsolódó, kriptográfiai hardver eszköz használatát megkövetelő, egységesített hitelesítési rend";		
	
	/**
	 * Köztisztviselőhöz kapcsolódó, kriptográfiai hardver eszközt megkövetelő egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHRp_K = HR_OID + ".4.2.1";	
	public static final String SSS_EHRp_K = "Közigazgatási, köztisztviselőhöz kapcsolódó, kriptográfiai hardver eszköz használatát megkövetelő, egységesített hitelesítési rend";			
	
	/**
	 * Ügyfélhez kapcsolódó, kriptográfiai hardver eszközt nem megkövetelő egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHR_Ü = HR_OID + ".5.2.1";	
	public static final String SSS_EHR_Ü = "Közigazgatási, ügyfélhez kapcsolódó,  kriptográfiai hardver eszköz alkalmazását nem megkövetelő, egységesített hitelesítési rend";		
	
	/**
	 * Ügyfél által működtetett automatizmushoz kapcsolódó egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHR_ÜA = HR_OID + ".6.2.1";
	public static final String SSS_EHR_ÜA = "Közigazgatási, ügyfél által működtetett automatizmushoz kapcsolódó, egységesített hitelesítési rend";	
		
	/**
	 * Köztisztviselőhöz kapcsolódó, kriptográfiai hardver eszközt nem megkövetelő egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHR_K = HR_OID + ".7.2.1";	
	public static final String SSS_EHR_K = "Közigazgatási, köztisztviselőhöz kapcsolódó,  kriptográfiai hardver eszköz alkalmazást nem megkövetelő, egységesített hitelesítési rend";		
	
	/**
	 * Közigazgatást képviselő automatizmushoz kapcsolódó egységesített hitelesítési rend OID-ja és leírása.
	 */	
	public static final String OID_EHR_KA = HR_OID + ".8.2.1";
	public static final String SSS_EHR_KA = "Közigazgatási, közigazgatást képviselő automatizmushoz kapcsolódó, egységesített hitelesítési rend";			
	
	/**
	 * Digesztáló algoritmus.
	 */
	public static final String DIGEST_ALG							= "SHA-512";
	
	/**
	 * A digesztáló algoritmus URI-ja.
	 */	
	public static final String DIGEST_ALG_URI						= "http://www.w3.org/2001/04/xmlenc#sha512";
	
	/**
	 * Az időbélyeg kérés tartalom típusa.
	 */	
	public static final String CONTENT_TYPE_TIMESTAMP_REQUEST		= "application/timestamp-query";
	
	/**
	 * Az időbélyeg válasz tartalom típusa.
	 */	
	public static final String CONTENT_TYPE_TIMESTAMP_RESPONSE		= "application/timestamp-reply";
	
	/**
	 * Létrehoz egy semmit sem végző műveletvégzés utáni callback objektumot.
	 *
	 * @return az üres callback objektum
	 */
	public static OperationCallback GetEmptyOperationCallback()
	{
		// A new anonymous instance is built on every call. Its callback ignores the finished
		// operation, so it suits callers that need a non-null callback but no follow-up work.
		OperationCallback emptycallback = new OperationCallback()
		{
			/**
			 * Callback.
			 * 
			 * @param	aoperation
			 *			Az előző művelet AbstractOperation absztrakt ősosztálybeli leszármaztatás objektum változója.
			 */
			@Override
			public void callback(AbstractOperation aoperation)
			{
			}
		};
		return emptycallback;
	}
	
	/**
	 * Beolvassa a paraméterként kapott fájlban lévő aláírás dokumentumot. Nem ".xml" végű fájl esetén
	 * zip állományként kezeli, és a "signature/" kezdetű első bejegyzést olvassa be.
	 *
	 * @param	agsf
	 *			A beolvasandó fájl objektum.
	 * 
	 * @return a fájlban lévő aláírás dokumentum objektuma, hiba esetén az addig beolvasott érték (null)
	 * 
	 */
	public static Document GetSignatureDocument(File agsf)
	{
		// doc stays null until a parse succeeds, so a failure, a zip without a "signature/" entry
		// or an unreadable file all return null.
		Document doc = null;
		BufferedInputStream bis = null;
		try
		{
			// The file is opened on both branches, so a missing or unreadable file throws here and
			// returns null even on the zip branch, which never reads this stream.
			bis = new BufferedInputStream(new FileInputStream(agsf));
			// The extension test ignores case, so "A.XML" is parsed directly. Any other name,
			// including one with no extension, is treated as a zip.
			if (!agsf.getName().toLowerCase().endsWith(".xml"))
			{
				UnZipOperation uzo = new UnZipOperation(GetEmptyOperationCallback(), agsf);
				String entryname = null;
				Vector entries = uzo.getZipEntriesNoSize();
				int count = entries.size();
				// Entries are scanned in the order getZipEntriesNoSize returns them, and the first
				// name starting with "signature/" wins. The match is case-sensitive.
				for (int i=0; i < count; i++)
				{
					ZipEntry zipentry = (ZipEntry) entries.elementAt(i);
					if (zipentry.getName().startsWith("signature/"))
					{
						entryname = zipentry.getName();
						break;
					}
				}
				if(entryname != null)
				{
					// The whole entry is buffered in memory before parsing.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					uzo.unZipTo(entryname, baos);
					ByteArrayInputStream bais = new	ByteArrayInputStream(baos.toByteArray());
					doc = Util.ReadDocumentFrom(bais);						
				}				
			}
			else
			{
				doc = Util.ReadDocumentFrom(bis);
			}
		}
		catch (Exception e)
		{
			// Exceptions from opening, unzipping or parsing are never passed on; the caller only
			// sees the value doc held at that point.
			return doc;
		}
		finally
		{
			try
			{
				// The empty catch also absorbs the exception raised when opening failed and bis is
				// still null.
				bis.close();
			}
			catch (Exception e){}			
		}
		return doc;
	}
	
	/**
	 * Beolvassa a paraméterként kapott ".xml" végű fájlban lévő xml dokumentumot.
	 *
	 * @param	agsf
	 *			A beolvasandó fájl objektum.
	 * 
	 * @return a fájlban lévő xml dokumentum objektuma, más kiterjesztés vagy hiba esetén null
	 * 
	 */
	public static Document GetXmlDocument(File agsf)
	{
		Document xmldoc = null;
		BufferedInputStream bis = null;
		try
		{
			bis = new BufferedInputStream(new FileInputStream(agsf));
			// Files without the ".xml" extension are opened but never parsed, so they return null.
			if (agsf.getName().toLowerCase().endsWith(".xml"))
			{
				xmldoc = Util.ReadDocumentFrom(bis);
			}
		}
		catch (Exception e)
		{
			return xmldoc;
		}
		finally
		{
			try
			{
				bis.close();
			}
			catch (Exception e){}			
		}
		return xmldoc;		
	}	

	/**
	 * URI-ból fájlnevet képez a "file:" séma eltávolításával.
	 *
	 * @param	auri
	 *			A "file:" sémát tartalmazó URI.
	 * 
	 * @return a "file:" séma eltávolításával megtisztított elérési út, null értékű paraméter esetén null
	 * 
	 */
	public static String UriToFileName(String auri)
	{
		// A null URI returns null instead of throwing.
		if(auri == null)
		{
			return null;
		}
		
		String lres = new String(auri);
		
		lres = Util.RemoveFileSchemeFromURI2(lres.toString());

		// A %20-szal kódolt szóközök visszaalakítása szóközzé.
		lres = Util.Replace(lres.toString(), "%20", " ");
		
		// Ékezetes karakterek visszaállítása az elérési útban.
		lres = Util.ToAccent(lres);
		
		return lres;
	}
		
	/**
	 * Eldönti, hogy a tanúsítvány végfelhasználói (nem CA) tanúsítvány-e.
	 * 
	 * @param	acertificate 
	 * 			az ellenőrizendő tanúsítvány
	 * 
	 * @return true, ha a tanúsítványban nincs CA alapkorlátozás
	 */	
	public static boolean IsEndCertificate(X509Certificate acertificate)
	{
		boolean lres = false;
		// getBasicConstraints returns -1 for a certificate that is not a CA or has no basic
		// constraints extension. A CA with path length 0 returns 0 and so does not count as an end
		// certificate.
		if (acertificate.getBasicConstraints() == -1)
		{
			lres = true;
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("         IsEndCertificate returns " + lres +" for " + Util.CertificateDescription(acertificate));
		}
		return lres;
	}
	
	/**
	 * Ellenőrzi, hogy az ügyfél tanúsítványának kulcshasználata megengedi-e a digitális aláírást
	 * vagy a letagadhatatlanságot.
	 *
	 * @param	acertificate
	 * 			Az ellenőrizendő tanúsítvány.
	 * 
	 * @return true, ha a digitalSignature vagy a nonRepudiation bit be van állítva
	 * 
	 */	 
	public static boolean CheckKeyUsageInCitizenCertificate(X509Certificate acertificate)
	{
		boolean lres = false;
		// getKeyUsage returns null when the key usage extension is absent. The resulting exception
		// is swallowed, so such a certificate yields false.
		boolean[] keyusage = acertificate.getKeyUsage();
		try
		{
			if (keyusage[1] || keyusage[0])
			{
				// nonRepudiation (1) vagy digitalSignature (0)
				lres = true;
			}
		}
		catch (Exception e1)
		{
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("EPA.CheckKeyUsageInCitizenCertificate returns " + lres +" for " + Util.CertificateDescription(acertificate));
		}
		return lres;
	}
	
	/**
	 * Ellenőrzi, hogy az ügyfél tanúsítványa tartalmaz-e elfogadott ügyfél hitelesítési rend OID-t.
	 *
	 * @param	acertificate
	 * 			Az ellenőrizendő tanúsítvány.
	 * 
	 * @return az ellenőrzés eredménye
	 * 
	 */	 
	public static boolean CheckCertificatePolicyInCitizenCertificate(X509Certificate acertificate)
	{
		boolean lres = false;
		// A tanúsítvány házirend kiterjesztésének kiolvasása
		SortedMap certificateexts = Util.GetCertificatePoliciesExtensionData(acertificate);
		// A null map, with no policies extension read, yields false.
		if (certificateexts != null)
		{
			Iterator cereti = certificateexts.keySet().iterator();
			for (; cereti.hasNext();)
			{
				String itemval = (String) cereti.next();
				// Only the three citizen ("Ü") policies are accepted. The _K, _ÜA and _KA policies
				// fail even though they share HR_OID. Matching is by exact string, so a longer OID
				// under an accepted one does not match.
				if(itemval.equals(OID_MHR_Ü) || itemval.equals(OID_EHRp_Ü) || itemval.equals(OID_EHR_Ü))
				{
					lres = true;
					break;
				}
			}
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("EPA.CheckCertificatePolicyInCitizenCertificate returns " + lres +" for " + Util.CertificateDescription(acertificate));
		}
		return lres;
	}	
	
	/**
	 * Létrehoz a kapott tanúsítvány sha1 ujjlenyomatából egy IDt.
	 *
	 * @param	atrustedcertificate 
	 * 			A tanúsítvány amelyből létrehozza az ID-t.
	 * 
	 * @return a létrehozott ID.
	 * 
	 */	
	public static String CreateIDFromCertificateSHA1FingerPrint(X509Certificate atrustedcertificate) throws NoSuchAlgorithmException, CertificateEncodingException
	{
		// Every ':' separator is removed, so a fingerprint written as AB:01:CD becomes AB01CD.
		// Letter case is kept as GetSHA1FingerPrint returns it.
		String fprint = CommonUtils.GetSHA1FingerPrint(atrustedcertificate);
		return Util.Replace(fprint, ":", "");
	}	
	
	/**
	 * Hibakódot szöveges hibaüzenetre alakít.
	 * 
	 * @param	aerrorcode
	 *          a hibakód.
	 *          
	 * @return a hibakódhoz tartozó szöveges üzenet, ismeretlen kód esetén üres szöveg
	 * 
	 */
	public static String GetErrorMessage(int aerrorcode)
	{
		// Unknown codes, including ERROR__UnknownError, give an empty string rather than null.
		String lres = "";
		if (aerrorcode == ERROR__SignerCertificateExpired)
			lres = "Az aláíró tanúsítványa lejárt.";
		else if (aerrorcode == ERROR__SignerCertificateNotYetValid)
			lres = "Az aláíró tanúsítványa még nem érvényes.";
		else if (aerrorcode == ERROR__SignerCertificateRevoked)
			lres = "Az aláíró tanúsítványa vissza van vonva.";
		else if (aerrorcode == ERROR__SignerCertificateUnidentified)
			lres = "Az ügyfél aláírói tanúsítványa viszontazonosításának eredménye negatív.";
		else if (aerrorcode == ERROR__TimeStampServiceIsNotAvailableOnServerSide)
			lres = "Szerver oldalon az időbélyeg szolgáltatás nem érhető el.";
		else if (aerrorcode == ERROR__InvalidCitizenSignature)
			lres = "Az ügyfél által elhelyezett elektronikus aláírás érvénytelen.";
		else if (aerrorcode == ERROR__UnableToStoreSubmission)
			lres = "Az ügyfél beadványának tárolása sikertelen.";
		else if (aerrorcode == ERROR__UnspecifiedViazError)
			lres = "Hiba történt az ügyfél aláírói tanúsítványának viszontazonosítása során.";
		else if (aerrorcode == ERROR__UnableToStoreViazResponse)
			lres = "Szerver oldalon a hitelesítés szolgáltató viszontazonosítás válaszának tárolása nem sikerült.";	
		else if (aerrorcode == ERROR_UnauthorizedPersonForResolution)
			lres = "A határozat átvételi kérelem aláírója nem jogosult a határozat átvételére.";			
		else if (aerrorcode == ERROR_NotValidSignatureOnAcceptanceRequest)
			lres = "A határozat átvételi kérelem aláírása nem érvényes.";	
		return lres;
	}
	
	/**
	 * Hibaüzenet képzés.
	 * 
	 * @param	t
	 *          az aktuális Throwable objektum.
	 *          
	 * @return a nevét es az üzenetét is tartalmazó hibaüzenet
	 * 
	 */
	public static String GetErrorMessage(Throwable t)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(t.getClass().getName());
		// A null message leaves only the class name, e.g. "java.lang.NullPointerException".
		// Otherwise the result is "name: message".
		if (t.getMessage() != null)
		{
			sb.append(": ");
			sb.append(t.getMessage());
		}
		return sb.toString();
	}
	
	/**
	 * Szerver által küldött hibakódhoz szöveges hibaüzenet képzése. Nem szám hibakód esetén
	 * az eredeti hibaüzenetet adja vissza.
	 * 
	 * @param	aresponseerrorcode
	 *			A szerver által generált válaszban szereplő hibakód.
	 * @param	aresponsecontent
	 *			A szerver által generált válaszban szereplő hibaüzenet.
	 * 
	 * @return a kapott hibakódhoz képzett szöveges hibaüzenet
	 * 
	 */
	public static String GetErrorMessage(String aresponseerrorcode, String aresponsecontent)
	{
		String content = null;
		try
		{
			// Only a plain decimal parses. "7" gives the storage message, while " 7", "0x7", "abc"
			// or null fall back to the server's text. A numeric code missing from the table gives
			// "" and the server's text is dropped.
			int rerrorcode = Integer.parseInt(aresponseerrorcode);
			content = EPA.GetErrorMessage(rerrorcode);
		}
		catch (NumberFormatException e)
		{
			content = aresponsecontent;
		}
		return content;
	}
	
	/**
	 * Visszaadja a dokumentum első hszva:X509TanusitvanyAzonosito elemét.
	 * 
	 * @param	axmldoc
	 *          a dokumentum amelyben keres
	 *                 
	 * @return a megtalált elem, hiba esetén null
	 * 
	 */
	public static Element Get_hszva_X509TanusitvanyAzonosito(Document axmldoc)
	{
		try
		{
			// This element is never attached to the document. It only binds the hszva prefix so
			// that XPathAPI can resolve the prefixed path.
			Element contextelement = axmldoc.createElementNS(null, "namespaceContext");
			contextelement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:hszva", "http://www.melasz.hu/schema/hszva/hszva1.0");
			return(Element)XPathAPI.selectSingleNode(axmldoc, "//hszva:X509TanusitvanyAzonosito[1]", contextelement);
		}
		catch (Throwable t)
		{
			// Any Throwable, including one from a null document, is logged and turned into null.
			// Null is also returned when nothing matches.
			LOGGER.error("Got throwable in EPA.Get_hszva_X509TanusitvanyAzonosito", t);
		}
		return null;
	}
	
	/**
	 * Visszaadja a dokumentum első hszva:TermeszetesSzemelyAzonositok elemét.
	 * 
	 * @param	axmldoc
	 *          a dokumentum amelyben keres
	 *                 
	 * @return a megtalált elem, hiba esetén null
	 * 
	 */
	public static Element Get_hszva_TermeszetesSzemelyAzonositok(Document axmldoc)
	{
		try
		{
			// Same prefix binding as in Get_hszva_X509TanusitvanyAzonosito, rebuilt on each call.
			Element contextelement = axmldoc.createElementNS(null, "namespaceContext");
			contextelement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:hszva", "http://www.melasz.hu/schema/hszva/hszva1.0");
			return(Element)XPathAPI.selectSingleNode(axmldoc, "//hszva:TermeszetesSzemelyAzonositok[1]", contextelement);
		}
		catch (Throwable t)
		{
			LOGGER.error("Got throwable in EPA.Get_hszva_TermeszetesSzemelyAzonositok", t);
		}
		return null;
	}			
}
