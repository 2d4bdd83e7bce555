/*
 * Gathers static helpers for the licence code: mapping numeric server error codes to Hungarian
 * messages, formatting and parsing local and UTC timestamps, wrapping text, loading and describing
 * X.509 certificates, building hex fingerprints, serialising DOM nodes and searching a DOM
 * subtree. The two date formatters are static shared state, set up once by the static initialiser.
 * The UTC formatter can be swapped at runtime, and FormatZuluDate reads it on every call. Calls
 * chain from GetErrorMessage(String,String) to GetErrorMessage(int), from CreateStringFromDocument
 * to WriteTo, from ParseSubject/IssuerCommonName to ParseCommonName, and from GetSHA1FingerPrint
 * to the ToString overloads.
 */
package hu.telvilia.lc;

import hu.telvilia.lc.data.DataObject;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import telvilia.cert.CERT_;
import telvilia.util.UTIL_;

/**
 * Segédek
 *
 */
public class LCUtils {
	
	/**
	 * Licence-kérelmeket fogadó szerver alapértelmezett címe
	 */
	public static final String LC_SERVLET_URL = "http://lc-server.example/lc";
	
	/**
	 * Időbélyeget kérő szerver alapértelmezett címe
	 */
	public static String TSA_URL = "http://lc-server.example/timestamp/tsa";
	
	/**
	 * LCC alapértelmezett címe
	 */
	public static String LCC_JNLP_URL = "http://lc-server.example/lcc/LCC.jnlp";
	
	/**
	 * Állítsuk <code>true</code>-ra a teszteléshez
	 */
	public static final boolean TEST = false;
		
	/**
	 * Licenc nélküli időszak hossza napokban
	 */
	public static final int TIME_IN_DAYS_WITHOUT_LICENCE = 15;
	
	/** Globális dátumformátum */
	private static SimpleDateFormat DATE_FORMAT = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
	
	/**
	 * UTC timestamp formatter. Only its pattern and time zone are used, copied into a new instance
	 * on each FormatZuluDate call; ParseZuluDate builds its own formatters and ignores it.
	 */
	private static SimpleDateFormat ZULU_DATETIME_FORMATTER; 
	
	static {
		// Non-lenient parsing makes ParseDate reject out-of-range fields such as month 13 instead
		// of rolling them over.
		DATE_FORMAT.setLenient(false);
		String mask = "yyyy-MM-dd HH:mm:ss.SSS";
		// The locale's short pattern from getDateInstance is replaced, so FormatDate and ParseDate
		// share one fixed layout.
		DATE_FORMAT.applyPattern(mask);
		// The zzz zone field together with the UTC zone makes output end in the zone's short name,
		// which FormatZuluDate turns into Z.
		ZULU_DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
		ZULU_DATETIME_FORMATTER.setTimeZone(new SimpleTimeZone(0, "UTC"));
	}
	
	/**
	 * Szerver oldali hibakódok (időbélyeg szolgáltatás, alkalmazás szerver, ismeretlen hiba)
	 */
	public static final int ERROR__TSAConnectError = 9997;
	public static final int ERROR__PASConnectError = 9998;
	public static final int ERROR__UnknownError = 9999;
	
	/**
	 * Nem érvényes XML érkezett a szerverre.
	 */
	public static final int ERROR__MalformedXML = 1;
	
	/**
	 * A beérkezett XML nem értelmezhető megrendelésként.
	 */
	public static final int ERROR__MalformedOrderXML = 2;
	
	/**
	 * Az aláírói tanúsítványhoz már ismert megrendelés.
	 */
	public static final int ERROR__DuplicateOrder = 3;
	
	/**
	 * Nem sikerült a megrendelést visszaigazolni.
	 */
	public static final int ERROR__OrderSigningError = 4;
	
	/**
	 * A számla kifizetése még nem történt meg.
	 */
	public static final int ERROR__NoPayment = 5;
	
	/**
	 * Az aláírói tanúsítványhoz nem ismert megrendelés.
	 */
	public static final int ERROR__NoOrder = 6;
	
	/**
	 * A küldött adat nem értelmezhető tanúsítványként.
	 */
	public static final int ERROR__MalformedCertificate = 7;
	
	/**
	 * Looks the code up in a chain of comparisons and returns its Hungarian message. Any unlisted
	 * code, e.g. 42, yields an empty string rather than null.
	 */
	public static String GetErrorMessage(int errorcode) {
		String errormessage = "";
		if (errorcode == ERROR__TSAConnectError) {
			errormessage = "Szerver oldalon az időbélyeg szolgáltatás nem érhető el.";
		}
		else if (errorcode == ERROR__PASConnectError) {
			errormessage = "Szerver oldalon az alkalmazás szerver nem érhető el.";
		}
		else if (errorcode == ERROR__UnknownError) {
			errormessage = "Nem várt szerver oldali hiba.";
		}
		else if (errorcode == ERROR__MalformedXML) {
			errormessage = "Érvénytelen XML dokumentum.";
		}
		else if (errorcode == ERROR__MalformedOrderXML) {
			errormessage = "Megrendelésként nem értelmezhető az XML dokumentum.";
		}
		else if (errorcode == ERROR__DuplicateOrder) {
			errormessage = "Megrendelés már ismert ehhez az aláírói tanúsítványhoz.";
		}
		else if (errorcode == ERROR__OrderSigningError) {
			errormessage = "Megrendelés visszaigazolása nem sikerült.";
		}
		else if (errorcode == ERROR__NoPayment) {
			errormessage = "A számla kifizetése még nem történt meg.";
		}
		else if (errorcode == ERROR__NoOrder) {
			errormessage = "Megrendelés nem ismert ehhez az aláírói tanúsítványhoz.";
		}
		else if (errorcode == ERROR__MalformedCertificate) {
			errormessage = "A küldött adat tanúsítványként nem értelmezhető.";
		}
		return errormessage;
	}
	
	/**
	 * Starts with the throwable's class name. Only when getMessage() is non-null does it append ":
	 * ", the message, a CRLF and the full stack trace, so a throwable with a null message gives
	 * just its class name, without a trace.
	 */
	public static String GetErrorMessage(Throwable throwable) {
		StringBuffer errormessage = new StringBuffer();
		errormessage.append(throwable.getClass().getName());
		if (throwable.getMessage() != null) {
			errormessage.append(": ");
			errormessage.append(throwable.getMessage());
			errormessage.append(UTIL_.CRLF);
			errormessage.append(UTIL_.FullStackTrace(throwable));
		}
		return errormessage.toString();
	}

	/**
	 * A numeric string is mapped through GetErrorMessage(int), so "3" gives the duplicate-order
	 * message and "42" gives an empty string. A null or non-numeric code such as "abc" makes
	 * parseInt throw, and the caller's original message is returned instead.
	 */
	public static String GetErrorMessage(String errorcode, String origerrormessage) {
		String errormessage = "";
		try {
			errormessage = LCUtils.GetErrorMessage(Integer.parseInt(errorcode));
		} 
		catch (NumberFormatException e) {
			errormessage = origerrormessage;
		}
		return errormessage;
	}

	/**
	 * Az aktuális időpontot ÉÉÉÉ-HH-NN HH:mm:ss.SSS formátumban adja vissza
	 */
	public static String FormatDate() {
		return FormatDate(new java.util.Date());
	}
	
	/**
	 * A dátumot ÉÉÉÉ-HH-NN HH:mm:ss.SSS formátumban adja vissza, <code>null</code> esetén "null"-t
	 */
	public static String FormatDate(java.util.Date date) {
		// Null maps to the literal text "null", which ParseDate turns back into null, so the pair
		// round-trips missing dates.
		if (date != null) {
			return LCUtils.DATE_FORMAT.format(date);
		}
		return "null";
	}

	/**
	 * Ha az adat üres vagy <code>null</code>nak felel meg ("null"), akkor <code>null</code>-t adunk vissza
	 */
	public static java.util.Date ParseDate(String str) throws java.text.ParseException {
		// Empty input and the literal "null" written by FormatDate both give null; anything else
		// must match the fixed pattern exactly, or a ParseException is thrown.
		if (UTIL_.Empty(str)) return null;
		if (str.equals("null")) {
			return null;
		}
		else {
			return LCUtils.DATE_FORMAT.parse(str);
		}
	}


	/**
	 * Az objektumot DOM-XML objektumként visszaadja
	 * @return A megadott objektum XML reprezentációja
	 * @throws ApiXMLException Ha nem állítható elő az XML elem
	 */
	public Element GetXML(Document xml, DataObject dataobject) throws ApiXMLException {
		// The DataObject builds its own element inside the given document; this instance method
		// only delegates.
		return dataobject.createElement(xml);
	}
	
	/**
	 * Létrehozza az objektumot a megfelelő létező objektum példány alapján
	 * @param xmldata Az XML elem, amiből az adatokat olvassuk
	 * @param baseuri az alap URI
	 * @param dataobject A létrejövő adatokat tartalmazó objektumpéldány
	 * @return Az új adatobjektum a megadott példány alapján
	 * @throws ApiXMLException Ha nem állítható elő az adatobjektum
	 */
	public DataObject GetDataObject(Element xmldata, String baseuri, DataObject dataobject) throws ApiXMLException {
		// Returns whatever the passed object's getInstance builds from the element and base URI;
		// the passed object serves as the template for the resulting type.
		return dataobject.getInstance(xmldata, baseuri);
	}

	/**
	 * Sorokra tördeli a szöveget (szóköz, '|' és újsor mentén), a sorok hossza a megadott érték alatt marad
	 */
	public static List WrapText(String origtext, int length) {
		return WrapText(origtext, length, " |\n");
	}
	
	/**
	 * Splits on the guide characters, which are dropped, and re-joins words with single spaces, so
	 * every returned line ends in a space. A word joins the current line while line length plus
	 * word length stays below length; otherwise the line is closed. Example: "aa bb cc" with
	 * length 6 gives "aa bb " and "cc ". Words are never split, so a longer word forms a line of
	 * its own, and if the very first word is that long an empty line precedes it.
	 */
	public static List WrapText(String origtext, int length, String wrapguidestring) {
		ArrayList list = new ArrayList();
		// Text that UTIL_.Empty judges empty gives an empty list rather than one empty line.
		if (UTIL_.Empty(origtext)) return list; 
		StringTokenizer stok = new StringTokenizer(origtext);
		StringBuffer strbuf = new StringBuffer();
		String tmp = null;
		while (stok.hasMoreTokens()) {
			// The delimiter set passed here replaces the tokenizer's default whitespace set and
			// stays in effect for later calls.
			tmp = stok.nextToken(wrapguidestring);
			if (strbuf.length() + tmp.length() < length) {
				strbuf.append(tmp);
				strbuf.append(" ");
			}
			else {
				list.add(new String(strbuf));
				strbuf.setLength(0);
				strbuf.append(tmp);
				strbuf.append(" ");
			}
		}
		// The last, still-open line is always added, even when the loop closed no line before it.
		list.add(new String(strbuf));
		return list;
	}
	
	public static X509Certificate LoadCertificate(String cerfilename) throws CertificateException, IOException {
		CertificateFactory certfactory = CertificateFactory.getInstance("X.509");
		// This stream is closed after parsing; the stream-based overload below leaves closing to
		// the caller.
		InputStream is = new FileInputStream(cerfilename);
		X509Certificate certificate = (X509Certificate)certfactory.generateCertificate(is);
		is.close();
		return certificate;
	}

	/**
	 * Reads one certificate from the current position of the caller's stream and does not close
	 * it.
	 */
	public static X509Certificate LoadCertificate(InputStream is) throws CertificateException, IOException {
		CertificateFactory certfactory = CertificateFactory.getInstance("X.509");
		X509Certificate certificate = (X509Certificate)certfactory.generateCertificate(is);
		return certificate;
	}

	/**
	 * Produces a one-line summary: the serial number in decimal, then subject and issuer in their
	 * X500Principal string form.
	 */
	public static String CertificateDescription(X509Certificate x509cert) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("[X509Certificate: SerialNumber=");
	    sb.append(x509cert.getSerialNumber());
	    sb.append(", Subject=");
	    sb.append(x509cert.getSubjectX500Principal().toString());
	    sb.append(", Issuer=");
	    sb.append(x509cert.getIssuerX500Principal().toString());
	    sb.append("]");
	    return sb.toString();
	}

	/**
	 * Creates the file's missing parent directories and returns true only if mkdirs created them.
	 * Existing directories and a failed mkdirs give false, as does a file with no parent, where
	 * getParentFile returns null and the resulting NullPointerException is caught.
	 */
	public static boolean EnsureDirectoryCreation(File file) throws IOException {
		boolean created = false;
		File dir = file.getParentFile();
		try {
			created = dir.mkdirs();
		}
		catch (NullPointerException e) {
			// Nem csinálunk semmit
		}
		return created;
	}

	/**
	 * Creates parent directories as above, ignoring the outcome, then creates the file itself. The
	 * result comes only from createNewFile, so false means the file already existed, and an
	 * IOException from it propagates.
	 */
	public static boolean EnsureFileCreation(File file) throws IOException {
		boolean created = false;
		File dir = file.getParentFile();
		try {
			dir.mkdirs();
		}
		catch (NullPointerException e) {
			// Nem csinálunk semmit
		}
		created = file.createNewFile();
		return created;
	}
	
	/**
	 * Kiírja az XML-rész tartalmát
	 */
	public static void WriteTo(Node node, OutputStream os) throws TransformerException {
		// A transformer without a stylesheet copies the node unchanged to the stream, using the
		// default output settings.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(node);
		StreamResult result = new StreamResult(os);
		transformer.transform(source, result);
	}
	
	/**
	 * Serialises the document through WriteTo into memory and decodes the bytes as UTF-8, the
	 * default encoding of the XML output method. Any failure is swallowed and null is returned, so
	 * callers must check for null.
	 */
	public static String CreateStringFromDocument(Document document) {
		String xmlstring = null;
		try {
		 	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			WriteTo(document, baos);
			xmlstring = new String(baos.toByteArray(), "UTF-8");
		}
		catch (Exception e) {
			// Nem történik semmi
		} 
		return xmlstring;
	}
	
	/**
	 * Megpróbálja kinyerni a common name-et a megadott DN-ből.
	 * Ha a <code>CERT_.ParseDN</code> üres eredményt ad, a "CN" részt
	 * közvetlenül a szövegben keresi.
	 * 
	 * @return a kinyert CN
	 */
	public static String ParseCommonName(String dn) {
		// CERT_.ParseDN is tried first with the CN= prefix; the manual scan below runs only when
		// that gives an empty result.
		String commonname = CERT_.ParseDN(dn,"CN=");
		if (UTIL_.Empty(commonname)) {
			String dnstring = new String(dn);
			// Falls back to the first occurrence of CN anywhere in the string. If a comma follows,
			// the value is cut with UTIL_.Substr using the distance from CN to that comma;
			// otherwise the rest of the string from an offset past CN is taken. With no CN at all,
			// the empty result from ParseDN is returned.
			int cnindex = dnstring.indexOf("CN");
			if (cnindex > -1) {
				int commaindex = dnstring.indexOf(",",cnindex);
				String value;
				if (commaindex > -1) {
					value = UTIL_.Substr(dnstring, cnindex+1+3 );
					commonname = UTIL_.Substr(value,1,commaindex - cnindex - 3);
				}
				else {
					value = UTIL_.Substr(dnstring,cnindex+1+3);
					commonname = value;
				}
			}
		}
		return commonname;
	}

	/**
	 * Megpróbálja kinyerni a common name-et a subjectDN-ből.
	 * Használja a ParseCommonName metódust
	 * @return a kinyert CN
	 */
	public static String ParseSubjectCommonName(X509Certificate certificate) {
		return ParseCommonName( certificate.getSubjectDN().getName() ); 
	}

	/**
	 * Megpróbálja kinyerni a common name-et az issuerDN-ből.
	 * Használja a ParseCommonName metódust
	 * @return a kinyert CN
	 */
	public static String ParseIssuerCommonName(X509Certificate certificate) {
		return ParseCommonName ( certificate.getIssuerDN().getName() );
	}
	
	/**
	 * Hashes the full DER encoding with SHA-1 and renders the 20-byte digest through ToString as
	 * colon-separated uppercase hex pairs, 59 characters in all.
	 */
	public static String GetSHA1FingerPrint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
		StringBuffer sb = new StringBuffer();
		MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
        messagedigest.update( certificate.getEncoded() );
        byte[] digest = messagedigest.digest();
        sb.append( ToString(digest) );
        return sb.toString();
	}
	
	public static String ToString(byte[] bytes) {
		return ToString(bytes, 0, bytes.length);
	}
 
	public static String ToString(byte[] bytes, int off, int len) {
		return ToString(bytes, off, len, ":");
	}

	public static String ToString(byte[] bytes, int off, int len, String delim) {
                if (bytes == null && off == -1 && len == 1) return null;
		// A range running past the array end is clamped: with 4 bytes, off 1 and len 10, len
		// becomes 3 and bytes 1 to 3 are printed.
		if (bytes.length < off + len) {
			len = bytes.length - off;
		}
        StringBuffer sb = new StringBuffer(2 * len);
        boolean first = true;
        for (int k = 0; k < len; k++) {
            // The delimiter goes before every pair except the first, so n bytes give n-1
            // delimiters.
            if( first){ 
            	first=false; }
            else {
            	sb.append(delim);
            }
            sb.append( ToString(bytes[off + k]) );
        }
        return sb.toString();
	}
	
	public static String ToString(byte b) {
        StringBuffer sb = new StringBuffer(2);
        // Masking with 0xF0 before shifting drops the sign bits, so negative bytes still give two
        // digits; e.g. -1 gives FF.
        int i = (b & 0xF0) >> 4;
        int j = b & 0xF;
        // Nibbles 0-9 map from 48 ('0') and 10-15 from 65 ('A'), so 0x3F gives '3' then 'F'.
        sb.append(new Character( (char) ( i <= 9 ? 48 + i : 65 + (i - 10) ) ) );
        sb.append(new Character( (char) ( j <= 9 ? 48 + j : 65 + (j - 10) ) ) );
        return sb.toString();
	}

	public static SimpleDateFormat Get_ZULU_DATETIME_FORMATTER() {
		return ZULU_DATETIME_FORMATTER;
	}

	/**
	 * Replaces the shared UTC formatter for every later FormatZuluDate call in the JVM; only its
	 * pattern and time zone are used.
	 */
	public static void Set_ZULU_DATETIME_FORMATTER(SimpleDateFormat formatter) {
		ZULU_DATETIME_FORMATTER = formatter;
	}
	
	
	public static String FormatZuluDate(java.util.Date date) {
		// A fresh formatter is built from the configured pattern and zone each time, so the shared
		// instance is only read, never used to format.
		SimpleDateFormat dateformat = new SimpleDateFormat(ZULU_DATETIME_FORMATTER.toPattern());
		dateformat.setTimeZone(ZULU_DATETIME_FORMATTER.getTimeZone());
		StringBuffer sb = new StringBuffer();
	    sb.append(dateformat.format(date,new StringBuffer(),new FieldPosition(0)));
		// A trailing zone name UTC is replaced by Z, e.g. 2001-01-01T10:00:00UTC becomes
		// 2001-01-01T10:00:00Z. Other endings, such as those from a replaced formatter, are kept.
		if (sb.toString().endsWith("UTC")) {
			sb.setLength(sb.length() - 3);
			sb.append("Z");
		}
		return sb.toString();
	}
	
	/**
	 * Tries formats in turn and returns the first that parses, or null if none does: a UTC zone
	 * name, a literal Z, a numeric offset such as +0100, then the first 19 characters as date and
	 * time, and finally the first 10 characters as a date. The last two use the default time zone,
	 * so the same text can give a different instant than the UTC forms.
	 */
	public static java.util.Date ParseZuluDate(String str) {
		java.util.Date date = null;
		SimpleDateFormat dateformat = null;
		try {
			if (str.endsWith("UTC")) {
				dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
				dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = dateformat.parse(str);
			}
		}
		catch (Exception e) {
			
		}
		if (date == null) {
			// This check is outside any try, so a null str, silently skipped above, throws a
			// NullPointerException here.
			if (str.endsWith("Z")) {
				try {
					dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = dateformat.parse(str);
				}
				catch (Exception e) {
					
				}							
			}
		}
		if (date == null) {
			try {
				dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = dateformat.parse(str);
			}
			catch (Exception e) {
				
			}			
		}
		if (date == null) {
			try {
				// The sample string only supplies the length, 19, of the date-time part passed to
				// UTIL_.Substr.
				int len = "2001-01-01T10:00:00".length();
				String substr = UTIL_.Substr(str, 1, len);
				dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				date = dateformat.parse(substr);
			}
			catch (Exception e) {
				
			}			
		}
		if (date == null) {
			try {
				// Length 10 covers just the yyyy-MM-dd part.
				int len = "2001-01-01".length();
				String substr = UTIL_.Substr(str, 1, len);
				dateformat = new SimpleDateFormat("yyyy-MM-dd");
				date = dateformat.parse(substr);
			}
			catch (Exception e) {
				
			}						
		}
		return date;
	}
	
	public static Element FindElement(Node startnode, String namespace, String localname) {
		return FindElement(startnode, namespace, localname, 0);
	}

	
	
	/**
	 * Walks in document order from startnode through its subtree, then its following siblings and
	 * their subtrees, never climbing to startnode's parent. At each element it counts the direct
	 * children with the given namespace and local name. The first element with more than index of
	 * them returns its child at position index, so the result is always a child of a visited
	 * element, not a visited element itself.
	 */
	public static Element FindElement(Node startnode, String namespace, String localname, int index) {
		if (startnode == null) return null;
		Node startparent = startnode.getParentNode();
		Node processednode = null;
		while (startnode != null) {
			if (startnode.getNodeType() == Node.ELEMENT_NODE) {
				Element startelement = (Element)startnode;
				int count = XMLUtils.ChildCountOf(startelement, namespace, localname);
				if (count > index) {
					return XMLUtils.GetChildElementOf(startelement, namespace, localname, index);
				}
			}
			processednode = startnode;
			startnode = startnode.getFirstChild();
			// With no children it moves to the next sibling. If there is none, the loop below
			// climbs until an ancestor has a next sibling, and reaching startparent ends the
			// search with null.
			if (startnode == null) {
				startnode = processednode.getNextSibling();
			}
			while (startnode == null) {
				processednode = processednode.getParentNode();
				if (processednode == startparent) {
					return null;
				}
				startnode = processednode.getNextSibling();
			}
		}
		return null;
	}
	
	/**
	 * Only one short name is recognised; any other, including null, gives an empty string.
	 */
	public static String GetApplicationFullName(String appshortname) {
		String retval = "";
		if ("fira".equals(appshortname)) {
			retval = "FIRA Elektronikus Aláírás Termék";
		}
		return retval;
	}
	
}
