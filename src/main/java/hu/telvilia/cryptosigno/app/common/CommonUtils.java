/*
 * Collects the static helpers shared by the signing application. XML signature documents are read
 * from strings, files, byte arrays or zip entries, and their ds:Signature element is located. From
 * that element the signing time, time stamp, TSA name and signer certificate are read through
 * XMLMultipleSignature and XMLUtils. Further helpers classify, fingerprint, name and compare X509
 * certificates, search the certificate registries reached through A2ApiControl, format
 * verification and analysis results and exception chains, size Swing form fields, show localised
 * JOptionPane dialogs, and locate or unpack a native PKCS#11 bridge library. The only state is the
 * logger, plus the global UIManager entries and the java.library.path property that some methods
 * change, so the helpers can be called in any order. Many of them swallow exceptions and report
 * failure as null, false or an empty string.
 */
package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.UnknownCRLIssuerException;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.UnknownTrustAnchorException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiVersion;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPUtils;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.WithCommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.WithDataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType;
import hu.telvilia.cryptosigno.app.common.jar.UnZipOperation;
import hu.telvilia.cryptosigno.app.common.signing.SignatureAnalysisResult;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.RFC2253Parser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import telvilia.cert.CERT_;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.InputTextArea;
import telvilia.gui.RowPanel;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class CommonUtils {

	/**
	 * Shared commons-logging logger. The only write to it is the debug-level short stack trace
	 * from the document-based signer-certificate lookup.
	 */
	protected static Log LOGGER = LogFactory.getLog(CommonUtils.class.getName());

	/**
	 * Blocks instantiation from outside. GetTimeStampType_v141Instance still creates one instance
	 * inside the class, only to reach its class loader.
	 */
	private CommonUtils() {
	}

	/**
	 * A megadott {@link AppAssistant} segítségével lokalizálja
	 * a JOptionPane (pl. JOptionPane.showConfirmDialog) ablakok
	 * feliratait.
	 * 
	 * @param assistant
	 */
	public static void CustomizeJOptionPane(AppAssistant assistant) {

		// Each caption is passed through the assistant's translation with the Hungarian default
		// text as key, so the yes, no, cancel and OK labels follow the application's language.
		String yesbuttontext = assistant.translateIt("igen");
		String nobuttontext = assistant.translateIt("nem");
		String cancelbuttontext = assistant.translateIt("mégsem");
		String okbuttontext = assistant.translateIt("OK");

		// UIManager entries are global defaults. Every JOptionPane built after this call picks
		// them up, as long as the look and feel is not switched afterwards, while dialogs already
		// on screen keep their old captions, so this runs before the first option pane is shown.
		UIManager.put("OptionPane.yesButtonText", yesbuttontext);
		UIManager.put("OptionPane.noButtonText", nobuttontext);
		UIManager.put("OptionPane.cancelButtonText", cancelbuttontext);
		UIManager.put("OptionPane.okButtonText", okbuttontext);

		// The two icons come from ButtonFactory through the integer selectors it defines and are
		// loaded via the running App.
		Icon okicon = ButtonFactory.LoadIcon(0, assistant.getApp());
		Icon cancelicon = ButtonFactory.LoadIcon(-1, assistant.getApp());

		UIManager.put("OptionPane.okIcon", okicon);
		UIManager.put("OptionPane.cancelIcon", cancelicon);

		// Mnemonics are stored as key-code strings rather than characters, and they are set only
		// for the OK and cancel buttons.
		UIManager.put("OptionPane.okButtonMnemonic", "79");
		UIManager.put("OptionPane.cancelButtonMnemonic", "67");
	}

	/**
	 * Same UIManager settings as the assistant variant, but with the fixed Hungarian captions and
	 * no translation, for code that has no App or AppAssistant at hand.
	 */
	public static void CustomizeJOptionPane() {

		String yesbuttontext = "igen";
		String nobuttontext = "nem";
		String cancelbuttontext = "mégsem";
		String okbuttontext = "OK";

		UIManager.put("OptionPane.yesButtonText", yesbuttontext);
		UIManager.put("OptionPane.noButtonText", nobuttontext);
		UIManager.put("OptionPane.cancelButtonText", cancelbuttontext);
		UIManager.put("OptionPane.okButtonText", okbuttontext);

		// The anonymous callback class is defined in this library, so its class loader can find
		// the icon resources without an App.
		ClassLoader cl = EmptyOperationCallback().getClass().getClassLoader();
		Icon okicon = ButtonFactory.LoadIcon(0, cl);
		Icon cancelicon = ButtonFactory.LoadIcon(-1, cl);

		UIManager.put("OptionPane.okIcon", okicon);
		UIManager.put("OptionPane.cancelIcon", cancelicon);

		UIManager.put("OptionPane.okButtonMnemonic", "79");
		UIManager.put("OptionPane.cancelButtonMnemonic", "67");
	}

	/**
	 * Sablon operation callback objektum
	 * 
	 * @return
	 */
	public static OperationCallback EmptyOperationCallback() {

		// A no-op callback. Here it serves as the callback for UnZipOperation, which needs one but
		// no progress handling, and as a handle to this library's class loader in several
		// reflection and resource lookups.
		OperationCallback callback = new OperationCallback() {

			public void callback(AbstractOperation operation) {
			}
		};
		return callback;
	}

	/**
	 * Determines the KeyManagerFactory algorithm to use. The returned string
	 * value is based on the JVM vendor which for Sun JVM's is SunX509 and for
	 * IBM is IbmX509.
	 * 
	 * @return the default key manager factory algorithm.
	 */
	public static String GetKeyManagerFactoryAlgorithm() {

		// The default algorithm name stays unless java.vendor starts with the vendor prefix tested
		// below. If the property is missing, startsWith throws, the catch swallows the exception
		// and the default is returned.
		String retval = "SunX509";
		try {
			if (System.getProperty("java.vendor").startsWith("IBM Corporation")) {
				retval = "IbmX509";
			}
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * A megadott String UTF-8-ban kódolt byte-os reprezentációjából felépít egy
	 * xml dokumentumot.
	 * 
	 * @param xmlstring
	 * @return
	 * @throws Exception
	 */
	public static Document CreateDocumentFromString(String xmlstring) throws Exception {

		// The ByteArrayOutputStream only holds the UTF-8 bytes of the string, which are then
		// re-read as an input stream for Util.ReadDocumentFrom. A parse error is thrown to the
		// caller, unlike most helpers here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(xmlstring.getBytes("UTF-8"));
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

		Document document = Util.ReadDocumentFrom(bais);
		return document;
	}

	/**
	 * A megadott xml dokumentumból String-et készít.
	 * 
	 * @param document
	 * @return
	 */
	public static String CreateStringFromDocument(Document document) {

		// Returns null instead of throwing when serialisation fails. The bytes written by
		// Util.WriteTo are decoded as UTF-8.
		String xmlstring = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Util.WriteTo(document, baos, true);
			xmlstring = new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
		}
		return xmlstring;
	}

	/**
	 * A megadott xml elemből String-et készít.
	 * 
	 * @param node
	 * @return
	 */
	public static String CreateStringFromNode(Node node) {

		// Same as CreateStringFromDocument, but for a single node, so that a subtree can be
		// serialised on its own. A failure again gives null.
		String xmlstring = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Util.WriteTo(node, baos, true);
			xmlstring = new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
		}
		return xmlstring;
	}

	/**
	 * Megkeresi a multiplesignature object-ben a megadott Id-jú signature
	 * elementet, ha az id végén * karakter van, akkor az id elején szereplő
	 * részsztring alapján keres
	 * 
	 * @param multiplesignature
	 * @param id
	 * @return
	 */
	public static Element FindSignatureElement(XMLMultipleSignature multiplesignature, String id) {

		// A trailing asterisk turns the id into a prefix pattern, so "Sig*" searches for keys
		// starting with "Sig". The id must not be null, because it is dereferenced before the try
		// block.
		String pattern = null;
		if (id.endsWith("*")) {
			pattern = Util.Substr(id, 1, id.length() - 1);
		}
		Element sigelement = null;

		try {

			// megkeresem a signature id-kat, ...
			SortedMap signatureids = multiplesignature.exploreSignatureIds();
			// Keys are visited in the SortedMap's order. With a pattern, the match is therefore
			// the lowest key carrying that prefix, e.g. "Sig-1" before "Sig-2" under natural
			// String ordering.
			Iterator it = signatureids.keySet().iterator();
			while (it.hasNext()) {

				String key = (String) it.next();

				if (pattern != null) {

					// minta szerint keresek
					if (key.startsWith(pattern)) {

						sigelement = (Element) signatureids.get(key);
						break;
					}
				}
				else if (key.equals(id)) {

					sigelement = (Element) signatureids.get(key);
					break;
				}
			}

			return sigelement;

		}
		catch (Exception e) {

		}

		// Reached only when exploring the ids throws, in which case no element has been found and
		// null is returned, just as for a miss.
		return sigelement;
	}

	/**
	 * Az aláírás bélyegzőjeként szereplő időpont lekérdezése
	 * 
	 * @param xmlsignature
	 * @return
	 */
	public static Date GetStampedSigningTimeFrom(String xmlsignature) {

		// Parses the string with CreateDocumentFromString and delegates to the Document overload.
		// A parse failure yields null rather than an exception.
		Date date = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			date = CommonUtils.GetStampedSigningTimeFrom(document);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Reads the time certified by the first SignatureTimeStamp of the chosen signature. The
	 * UnsignedSignatureProperties are located, the token bytes become a TimeStampResp and its
	 * stamped time is returned. Null means there is no time stamp, or some step failed.
	 */
	public static Date GetStampedSigningTimeFrom(Document xmlsigdoc) {

		Date date = null;

		try {

			// megvizsgalom, hogy egyszeres vagy tobbes alairasrol van-e szo
			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			// A document with parallel signatures yields a non-empty array here, and its last
			// element is taken. Otherwise the first ds:Signature that FindElement reaches from the
			// root is used.
			Element[] sigelements = multiplesignature.getParallelSignatureElements();

			Element sigelement = null;

			if (sigelements.length > 0) {
				// tobbes alairasnal az utolso parhuzamos alairast vesszuk
				sigelement = sigelements[sigelements.length - 1];
			}
			else {
				// The search starts at the root's children: FindElement never returns the element
				// it starts from, so a document whose root is itself the ds:Signature leaves
				// sigelement null here.
				sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
			}

			if (sigelement == null) {

				// The exception is thrown only to reach the catch below, which turns it into a
				// null result.
				throw new NullPointerException("ds:SignatureElement was not found");
			}

			// The ds:Object holding the QualifyingProperties leads to UnsignedSignatureProperties.
			// The XAdES namespace is read from that element rather than fixed, so the child lookup
			// that follows uses whichever version the document declares.
			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			Element unsignedsignaturepropertieselement = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);

			String xadesnamespace = XMLUtils.GetXAdESNamespace(unsignedsignaturepropertieselement);

			// a vonatkozo bejegyzesem keresese
			Element signaturetimestampelement = XMLUtils.GetChildElementOf(unsignedsignaturepropertieselement, xadesnamespace, "SignatureTimeStamp", 0);

			// A signature without SignatureTimeStamp is unstamped, and null is returned without
			// treating this as an error.
			if (signaturetimestampelement == null) {

				return null;
			}

			// a bejegyzes felolvasasa
			TimeStampType timestamptype = new TimeStampType(signaturetimestampelement, "XMLSignature.xml");
			// a bejegyzesben beallitott tokenbol TimeStampResp objektumot
			// letrehozok
			TimeStampResp timestamp = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
			// a stamped time kiolvasasa
			date = TimeStampUtils.GetStampedTime(timestamp);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Az aláírás bélyegzőjeként szereplő időpont lekérdezése (Id-s)
	 * 
	 * @param xmlsignature
	 * @param id
	 * @return
	 */
	public static Date GetStampedSigningTimeFrom(String xmlsignature, String id) {

		// String form of the id-based stamped-time lookup. Parse errors give null.
		Date date = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			date = CommonUtils.GetStampedSigningTimeFrom(document, id);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Like the overload without id, but the signature is chosen through FindSignatureElement, so
	 * an id ending in an asterisk selects by prefix. An unknown id returns null at once.
	 */
	public static Date GetStampedSigningTimeFrom(Document xmlsigdoc, String id) {

		Date date = null;

		try {

			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);

			Element sigelement = FindSignatureElement(multiplesignature, id);
			if (sigelement == null) {

				return null;
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			Element unsignedsignaturepropertieselement = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);

			String xadesnamespace = XMLUtils.GetXAdESNamespace(unsignedsignaturepropertieselement);

			// a vonatkozo bejegyzesem keresese
			Element signaturetimestampelement = XMLUtils.GetChildElementOf(unsignedsignaturepropertieselement, xadesnamespace, "SignatureTimeStamp", 0);

			if (signaturetimestampelement == null) {

				return null;
			}

			// a bejegyzes felolvasasa
			TimeStampType timestamptype = new TimeStampType(signaturetimestampelement, "XMLSignature.xml");
			// a bejegyzesben beallitott tokenbol TimeStampResp objektumot
			// letrehozok
			TimeStampResp timestamp = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
			// a stamped time kiolvasasa
			date = TimeStampUtils.GetStampedTime(timestamp);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Visszaadja az utolsó SignatureTimeStamp bejegyzést
	 * 
	 * @param xmlsigdoc
	 * @return
	 */
	public static TimeStampResp GetLastTimeStampFrom(Document xmlsigdoc) {

		// Returns the token of the last SignatureTimeStamp rather than the first: with n stamps,
		// index n - 1 is read, e.g. index 2 for three stamps. The raw TimeStampResp is returned,
		// not a date, and any failure leaves null.
		TimeStampResp timestamp = null;

		try {

			// megvizsgalom, hogy egyszeres vagy tobbes alairasrol van-e szo
			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			Element[] sigelements = multiplesignature.getParallelSignatureElements();

			Element sigelement = null;

			// Same choice of signature as the stamped-time lookup: the last parallel signature, or
			// else the first ds:Signature below the root.
			if (sigelements.length > 0) {
				// tobbes alairasnal az utolso parhuzamos alairast vesszuk
				sigelement = sigelements[sigelements.length - 1];
			}
			else {
				sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
			}

			if (sigelement == null) {

				throw new NullPointerException("ds:SignatureElement was not found");
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			Element unsignedsignaturepropertieselement = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(objectelement);

			String xadesnamespace = XMLUtils.GetXAdESNamespace(unsignedsignaturepropertieselement);

			// a vonatkozo bejegyzesem keresese
			int n = XMLUtils.ChildCountOf(unsignedsignaturepropertieselement, xadesnamespace, "SignatureTimeStamp");
			Element signaturetimestampelement = XMLUtils.GetChildElementOf(unsignedsignaturepropertieselement, xadesnamespace, "SignatureTimeStamp", (n - 1));

			// a bejegyzes felolvasasa
			TimeStampType timestamptype = new TimeStampType(signaturetimestampelement, "XMLSignature.xml");

			// a bejegyzesben beallitott tokenbol TimeStampResp objektumot
			// letrehozok
			timestamp = TimeStampUtils.CreateTimeStampFrom(timestamptype.getTimeStampBytes());
		}
		catch (Exception e) {

		}

		return timestamp;
	}

	/**
	 * Visszaadja a bélyegző szolgáltató (TSA) nevét.
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String GetTsaName(TimeStampResp timestamp) {

		// The TSA name is cut out of the text dump of the TSTInfo by taking the text between the
		// label and the next CRLF. If the label is missing, tsaname stays null. If no CRLF follows
		// the label, indexOf gives -1, substring throws, and the catch leaves null as well.
		String tsaname = null;

		try {

			String s = timestamp.getTimeStampToken().getTSTInfo().details();
			// The label includes its exact run of leading spaces, so it matches only the layout
			// that details() produces. Any other layout sends every call to the certificate
			// fallback below.
			String pattern = "           TSA: ";

			int index = s.indexOf(pattern);
			if (index > -1) {

				int start = index + pattern.length();
				int end = s.indexOf("\r\n", start);
				tsaname = s.substring(start, end);
			}

		}
		catch (Exception e) {
		}

		// ha nincs a TSTInfo resz-ben, akkor a bélyegzőt aláíró tanusitvanyból
		// próbálkozunk

		if (tsaname == null) {

			// Fallback: the common name of the certificate that signed the time stamp. If reading
			// that certificate or its name throws, an empty string is returned instead of null.
			try {

				X509Certificate signercertificate = TimeStampUtils.GetSignerCertificate(timestamp);
				tsaname = CommonUtils.ParseSubjectCommonName(signercertificate);

			}
			catch (Exception e) {

				tsaname = "";
			}
		}

		return tsaname;
	}

	/**
	 * Az aláírás claimed időpontjának lekérdezése
	 * 
	 * @param xmlsignature
	 * @return
	 */
	public static Date GetSigningTimeFrom(String xmlsignature) {

		// Claimed time, as opposed to stamped time: it is read from the signed SigningTime
		// property, so it is the time the signer stated, not one certified by a TSA.
		Date date = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			date = CommonUtils.GetSigningTimeFrom(document);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Walks QualifyingProperties, SignedProperties, SignedSignatureProperties and SigningTime in
	 * turn. A missing level returns null at once. The text is parsed by Util.ParseZuluDate, and a
	 * failure there also ends in null.
	 */
	public static Date GetSigningTimeFrom(Document xmlsigdoc) {

		Date date = null;

		try {

			// megvizsgalom, hogy egyszeres vagy tobbes alairasrol van-e szo
			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			Element[] sigelements = multiplesignature.getParallelSignatureElements();

			Element sigelement = null;

			if (sigelements.length > 0) {
				// tobbes alairasnal az utolso parhuzamos alairast vesszuk
				sigelement = sigelements[sigelements.length - 1];
			}
			else {
				sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
			}

			if (sigelement == null) {

				throw new NullPointerException("ds:SignatureElement was not found");
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			Element qualifyingpropertieselement = XMLUtils.SelectQualifyingPropertiesFromObject(objectelement);
			if (qualifyingpropertieselement == null) {

				return null;
			}

			// Here the namespace is taken from QualifyingProperties, unlike the time-stamp
			// lookups, which read it from UnsignedSignatureProperties.
			String xadesnamespace = XMLUtils.GetXAdESNamespace(qualifyingpropertieselement);

			Element signedpropertieselement = XMLUtils.GetChildElementOf(qualifyingpropertieselement, xadesnamespace, "SignedProperties", 0);
			if (signedpropertieselement == null) {

				return null;
			}

			Element signedsignaturepropertieselement = XMLUtils.GetChildElementOf(signedpropertieselement, xadesnamespace, "SignedSignatureProperties", 0);
			if (signedsignaturepropertieselement == null) {

				return null;
			}

			Element signingtimeelement = XMLUtils.GetChildElementOf(signedsignaturepropertieselement, xadesnamespace, "SigningTime", 0);
			if (signingtimeelement == null) {

				return null;
			}

			// The text is gathered with empty lines ignored, so whitespace-only lines around the
			// value do not reach the date parser.
			String s = XMLUtils.GetTextFromIgnoreEmptyLines(signingtimeelement);
			// a format: 2002-05-30T09:00:00Z

			date = Util.ParseZuluDate(s);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Az aláírás claimed időpontjának lekérdezése (Id-s)
	 * 
	 * @param xmlsignature
	 * @param id
	 * @return
	 */
	public static Date GetSigningTimeFrom(String xmlsignature, String id) {

		// String form of the id-based claimed-time lookup. Parse errors give null.
		Date date = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			date = CommonUtils.GetSigningTimeFrom(document, id);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Id-based form of the claimed-time lookup. Only the selection of the signature element
	 * differs from the overload without id.
	 */
	public static Date GetSigningTimeFrom(Document xmlsigdoc, String id) {

		Date date = null;

		try {

			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);

			Element sigelement = FindSignatureElement(multiplesignature, id);
			if (sigelement == null) {

				return null;
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			Element qualifyingpropertieselement = XMLUtils.SelectQualifyingPropertiesFromObject(objectelement);
			if (qualifyingpropertieselement == null) {

				return null;
			}

			String xadesnamespace = XMLUtils.GetXAdESNamespace(qualifyingpropertieselement);

			Element signedpropertieselement = XMLUtils.GetChildElementOf(qualifyingpropertieselement, xadesnamespace, "SignedProperties", 0);
			if (signedpropertieselement == null) {

				return null;
			}

			Element signedsignaturepropertieselement = XMLUtils.GetChildElementOf(signedpropertieselement, xadesnamespace, "SignedSignatureProperties", 0);
			if (signedsignaturepropertieselement == null) {

				return null;
			}

			Element signingtimeelement = XMLUtils.GetChildElementOf(signedsignaturepropertieselement, xadesnamespace, "SigningTime", 0);
			if (signingtimeelement == null) {

				return null;
			}

			String s = XMLUtils.GetTextFromIgnoreEmptyLines(signingtimeelement);
			// a format: 2002-05-30T09:00:00Z

			date = Util.ParseZuluDate(s);

		}
		catch (Exception e) {

		}

		return date;
	}

	/**
	 * Az aláíró claimed tanusitványának lekérdezése
	 * 
	 * @param xmlsignature
	 * @return
	 */
	public static X509Certificate GetSignerOrSigningCertificateFrom(String xmlsignature) {

		// Parses the string and delegates to the Document overload. Null is returned on a parse
		// failure.
		X509Certificate signercertificate = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			signercertificate = CommonUtils.GetSignerOrSigningCertificateFrom(document);

		}
		catch (Exception e) {

		}

		return signercertificate;
	}

	/**
	 * Chooses the signer certificate in stages. First, the KeyInfo certificates are read, and the
	 * first one that is not self-signed and whose key usage allows signing but not certificate or
	 * CRL signing becomes a candidate. Without a candidate, certificates from KeyInfo,
	 * CompleteCertificateRefs and CertificateValues are tried in that order until one of them
	 * validates the ds:Signature. If nothing has been accepted yet, the SigningCertificate
	 * property chooses from the collected certificates, and the KeyInfo candidate is used when the
	 * property is missing or cannot be resolved.
	 */
	public static X509Certificate GetSignerOrSigningCertificateFrom(Document xmlsigdoc) {

		X509Certificate signercertificate = null;

		/*
		 * 1. a ds:KeyInfo tanúsítványai közül az első nem self-signed, aláírásra szolgáló tanúsítvány
		 * 2. a KeyInfo, CompleteCertificateRefs és CertificateValues tanúsítványai közül az első, amelyik verifikálja a ds:Signature elemet
		 * 3. a SignedSignatureProperties/SigningCertificate alapján a gyűjtött tanúsítványok közül kiválasztott tanúsítvány
		 */
		try {

			// megvizsgalom, hogy egyszeres vagy tobbes alairasrol van-e szo
			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);
			Element[] sigelements = multiplesignature.getParallelSignatureElements();

			Element sigelement = null;

			if (sigelements.length > 0) {
				// tobbes alairasnal az utolso parhuzamos alairast vesszuk
				sigelement = sigelements[sigelements.length - 1];
			}
			else {
				sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
			}

			if (sigelement == null) {
				throw new NullPointerException("ds:SignatureElement was not found");
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			// default namespace, enveloping orphan eseten nem lesz
			// qualifying property
			String xadesnamespace = "http://uri.etsi.org/01903/v1.2.2#";
			Element qualifyingpropertieselement = XMLUtils.SelectQualifyingPropertiesFromObject(objectelement);
			if (qualifyingpropertieselement != null) {

				xadesnamespace = XMLUtils.GetXAdESNamespace(qualifyingpropertieselement);
			}

			// 1. ds:Signature ds:KeyInfo tanusitvanyainak osszegyujtese

			X509Certificate signercertificatefromkeyinfo = null;
			// Only the first X509Data under the first KeyInfo is read. Certificates in further
			// X509Data elements are neither candidates nor collected.
			Element keyinfoelement = XMLUtils.GetChildElementOf(sigelement, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 0);
			Vector x509certificatesfromkeyinfo = new Vector();
			if (keyinfoelement != null) {

				Element x509dataelement = XMLUtils.GetChildElementOf(keyinfoelement, "http://www.w3.org/2000/09/xmldsig#", "X509Data",
						0);

				if (x509dataelement != null) {

					int n = XMLUtils.ChildCountOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
					for (int i = 0; i < n; i++) {

						Element x509certificatelement = XMLUtils.GetChildElementOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#",
								"X509Certificate", i);
						try {

							String base64encodeddata = XMLUtils.GetTextFromIgnoreEmptyLines(x509certificatelement);
							byte[] data = Base64.decode(base64encodeddata);

							X509Certificate cert = (X509Certificate) Util.CertificateFromBytes(data);
							// Each decoded KeyInfo certificate joins the collection before the
							// filters run, so a self-signed or CA certificate can still be chosen
							// later by signature validation or by SigningCertificate.
							x509certificatesfromkeyinfo.addElement(cert);

							// self-signed tanusitvanyt nem tekintunk alaironak
							boolean selfsigned = false;
							// Self-signed here means only that subject and issuer names are equal.
							// No signature check is made, unlike in IsSelfSigned.
							if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {

								selfsigned = true;
							}

							if (!selfsigned) {

								// key usage checking
								// must not be certificate or CRL signature
								boolean[] keyusage = cert.getKeyUsage();
								boolean goodkeyusage = true;
								if (keyusage[5]) {
									// certificate signature
									goodkeyusage = false;
								}
								if (keyusage[6]) {
									// CRL signature
									goodkeyusage = false;
								}
								boolean forsigning = (keyusage[0] || keyusage[1]); // [0]-digital signature,[1]-non repudiation
								if (goodkeyusage && forsigning) {

									// nem self-signed
									signercertificatefromkeyinfo = cert;
									// The first acceptable certificate ends the loop, so KeyInfo
									// certificates after it are neither candidates nor added to
									// the collection.
									break;
								}
							}

						}
						catch (Exception e) {
						}
					}
				}
			}

			// 2. tanusitvanyok gyujtese sorrendben:
			// -- először a ds:KeyInfo jön
			// -- utána a CompleteCertificateRefs
			// -- legvégén a CertificateValues.

			// minden tanúsítvány egyszer kell hogy szerepeljen!
			ArrayList certificates = new ArrayList();

			// KeyInfo certificates go first, so they lead both the validation order and the array
			// handed to SigningCertificate. AddCertificateTo keeps only the first occurrence of a
			// duplicate.
			for (int i = 0; i < x509certificatesfromkeyinfo.size(); i++) {

				X509Certificate x509certificate = (X509Certificate) x509certificatesfromkeyinfo.elementAt(i);

				AddCertificateTo(certificates, x509certificate);
			}

			// az értelmezett xades namespace alapján keresem a megfelelő
			// elemeket
			{

				Element completecertificaterefselement = XMLUtils.SelectCompleteCertificateRefsFromSignature(sigelement);
				if (completecertificaterefselement != null) {

					int n;

					// CertRefs may be absent. n then stays zero and the loop is skipped.
					Element certrefselement = XMLUtils.GetChildElementOf(completecertificaterefselement, xadesnamespace, "CertRefs", 0);
					n = 0;
					if (certrefselement != null) {
						n = XMLUtils.ChildCountOf(certrefselement, xadesnamespace, "Cert");
					}
					for (int i = 0; i < n; i++) {

						try {

							Element certidtypeelement = XMLUtils.GetChildElementOf(certrefselement, xadesnamespace, "Cert", i);
							// CertIDType resolves the referenced certificate. A reference that
							// cannot be resolved throws and is skipped on its own, keeping the
							// other references.
							CertIDType certidtype = new CertIDType(certidtypeelement, "XMLSignature.xml");

							AddCertificateTo(certificates, certidtype.getCertificate());
						}
						catch (Exception e) {
						}
					}
				}

				Element certificatevalueselement = XMLUtils.SelectCertificateValuesFromSignature(sigelement);
				if (certificatevalueselement != null) {

					try {

						// All certificates of CertificateValues are added inside one try, so an
						// exception while reading the element drops every certificate it holds.
						CertificateValuesType certificatevaluestype = new CertificateValuesType(certificatevalueselement, "XMLSignature.xml");

						X509Certificate[] x509certs = certificatevaluestype.getCertificates();
						int n = x509certs.length;
						for (int j = 0; j < n; j++) {

							AddCertificateTo(certificates, x509certs[j]);
						}
					}
					catch (Exception e) {
					}
				}

			}

			// ha a KeyInfo-bol nincs alairo tanusitvany, akkor a gyujtott
			// tanusitvanyok kozul az elso, amelyik verifikalja a ds:Signature elemet

			if (signercertificatefromkeyinfo == null) {

				// Signature validation runs only when KeyInfo gave no candidate. The first
				// collected certificate whose public key validates the signature wins.
				signercertificate = null;

				Iterator it = certificates.listIterator();
				while (it.hasNext()) {

					X509Certificate x509certificate = (X509Certificate) it.next();
					try {

						// Only the public key is passed to CoreSignatureValidation. A false result
						// or an exception moves on to the next certificate.
						if (XMLSignatureFactory.CoreSignatureValidation(sigelement, "XMLSignature.xml", x509certificate.getPublicKey())) {

							signercertificate = x509certificate;
							break;
						}
					}
					catch (Exception e) {
					}
				}
			}

			// A certificate proven by signature validation is returned without consulting
			// SigningCertificate.
			if (signercertificate != null) {

				return signercertificate;
			}

			// 3. megpróbálom felolvasni a claimed aláírói tanúsítványt a
			// ds:Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SigningCertificate
			// elemből
			if (qualifyingpropertieselement == null) {

				// enveloping orphan szerkezet -> vissza
				return signercertificatefromkeyinfo;
			}

			// Each missing level of the signed-property path returns the KeyInfo candidate, which
			// may itself be null.
			Element signedpropertieselement = XMLUtils.GetChildElementOf(qualifyingpropertieselement, xadesnamespace, "SignedProperties", 0);
			if (signedpropertieselement == null) {

				return signercertificatefromkeyinfo;
			}

			Element signedsignaturepropertieselement = XMLUtils.GetChildElementOf(signedpropertieselement, xadesnamespace, "SignedSignatureProperties", 0);
			if (signedsignaturepropertieselement == null) {

				return signercertificatefromkeyinfo;
			}

			Element signingcertificateelement = XMLUtils.GetChildElementOf(signedsignaturepropertieselement, xadesnamespace, "SigningCertificate", 0);
			if (signingcertificateelement == null) {

				return signercertificatefromkeyinfo;
			}

			// a gyujtott tanusitvanyok kozul keresem a SigningCertificate szerintit
			try {

				// The collected list is copied into an array, in collection order, because
				// SigningCertificate takes its pool of candidates as X509Certificate[].
				int n = certificates.size();
				int i = 0;
				X509Certificate[] certarray = new X509Certificate[n];
				Iterator it = certificates.iterator();
				while (it.hasNext()) {
					certarray[i] = (X509Certificate) it.next();
					i++;
				}

				SigningCertificate signingcertificate = new SigningCertificate(signingcertificateelement, "XMLSignature.xml", certarray, null);
				signercertificate = signingcertificate.getCertificate();
			}
			catch (Exception e) {

				// If SigningCertificate cannot be parsed or matched, the KeyInfo candidate becomes
				// the answer.
				signercertificate = signercertificatefromkeyinfo;
			}

		}
		catch (Exception e) {

			// Only failures outside the inner catches are logged. The value returned is whatever
			// had been chosen before the exception, which may be null.
			LOGGER.debug(CommonUtils.ShortStackTrace(e));
		}

		return signercertificate;
	}

	/**
	 * A megadott tanúsítvány hozzáadása a listához, ha még nem szerepel benne.
	 * 
	 * @param certificates
	 * @param x509cert
	 */
	private static void AddCertificateTo(List certificates, X509Certificate x509cert) {

		// Duplicates are detected with List.contains, which uses X509Certificate.equals and so
		// compares encoded forms. The same certificate arriving from two sources is kept once, in
		// first-seen order.
		if (!certificates.contains(x509cert)) {

			certificates.add(x509cert);
		}
	}

	/**
	 * Az aláíró claimed tanusitványának lekérdezése (Id-s)
	 * 
	 * @param xmlsignature
	 * @param id
	 * @return
	 */
	public static X509Certificate GetSignerOrSigningCertificateFrom(String xmlsignature, String id) {

		// Parses the string and delegates to the id-based Document overload. Parse errors give
		// null.
		X509Certificate signercertificate = null;

		try {

			Document document = CommonUtils.CreateDocumentFromString(xmlsignature);
			signercertificate = CommonUtils.GetSignerOrSigningCertificateFrom(document, id);

		}
		catch (Exception e) {

		}

		return signercertificate;
	}

	/**
	 * A lighter id-based variant. No certificates are collected from CompleteCertificateRefs or
	 * CertificateValues, and no signature validation is tried. The KeyInfo candidate alone is
	 * offered to SigningCertificate, and it is also the fallback whenever a later step fails.
	 */
	public static X509Certificate GetSignerOrSigningCertificateFrom(Document xmlsigdoc, String id) {

		X509Certificate signercertificate = null;

		try {

			XMLMultipleSignature multiplesignature = new XMLMultipleSignature(xmlsigdoc);

			// An id matching no signature returns null at once.
			Element sigelement = FindSignatureElement(multiplesignature, id);
			if (sigelement == null) {

				return null;
			}

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(sigelement);

			X509Certificate signercertificatefromkeyinfo = null;
			Element keyinfoelement = XMLUtils.GetChildElementOf(sigelement, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 0);
			if (keyinfoelement != null) {

				Element x509dataelement = XMLUtils.GetChildElementOf(keyinfoelement, "http://www.w3.org/2000/09/xmldsig#", "X509Data",
						0);

				if (x509dataelement != null) {

					int n = XMLUtils.ChildCountOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
					for (int i = 0; i < n; i++) {

						Element x509certificatelement = XMLUtils.GetChildElementOf(x509dataelement, "http://www.w3.org/2000/09/xmldsig#",
								"X509Certificate", i);
						try {

							String base64encodeddata = XMLUtils.GetTextFromIgnoreEmptyLines(x509certificatelement);
							byte[] data = Base64.decode(base64encodeddata);

							// Unlike the variant without id, KeyInfo certificates are not kept in
							// a list; only the chosen candidate is used afterwards.
							X509Certificate cert = (X509Certificate) Util.CertificateFromBytes(data);
							// szűröm: nem self-signed

							boolean selfsigned = false;
							if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {

								selfsigned = true;
							}

							if (!selfsigned) {

								// key usage checking
								// must not be certificate or CRL signature
								boolean[] keyusage = cert.getKeyUsage();
								boolean goodkeyusage = true;
								if (keyusage[5]) {
									// certificate signature
									goodkeyusage = false;
								}
								if (keyusage[6]) {
									// CRL signature
									goodkeyusage = false;
								}
								boolean forsigning = (keyusage[0] || keyusage[1]); // [0]-digital signature,[1]-non repudiation
								if (goodkeyusage && forsigning) {

									// nem self-signed
									signercertificatefromkeyinfo = cert;
									break;
								}
							}

						}
						catch (Exception e) {
						}
					}
				}
			}

			Element qualifyingpropertieselement = XMLUtils.SelectQualifyingPropertiesFromObject(objectelement);
			if (qualifyingpropertieselement == null) {

				// enveloping orphan szerkezet -> vissza
				return signercertificatefromkeyinfo;
			}

			String xadesnamespace = XMLUtils.GetXAdESNamespace(qualifyingpropertieselement);

			Element signedpropertieselement = XMLUtils.GetChildElementOf(qualifyingpropertieselement, xadesnamespace, "SignedProperties", 0);
			if (signedpropertieselement == null) {

				return signercertificatefromkeyinfo;
			}

			Element signedsignaturepropertieselement = XMLUtils.GetChildElementOf(signedpropertieselement, xadesnamespace, "SignedSignatureProperties", 0);
			if (signedsignaturepropertieselement == null) {

				return signercertificatefromkeyinfo;
			}

			Element signingcertificateelement = XMLUtils.GetChildElementOf(signedsignaturepropertieselement, xadesnamespace, "SigningCertificate", 0);
			if (signingcertificateelement == null) {

				return signercertificatefromkeyinfo;
			}

			try {

				// An empty array is passed when KeyInfo gave no candidate, otherwise a one-element
				// array holding it.
				X509Certificate[] certificates = new X509Certificate[0];
				if (signercertificatefromkeyinfo != null) {

					certificates = new X509Certificate[1];
					certificates[0] = signercertificatefromkeyinfo;
				}

				SigningCertificate signingcertificate = new SigningCertificate(signingcertificateelement, "XMLSignature.xml", certificates, null);
				signercertificate = signingcertificate.getCertificate();
			}
			catch (Exception e) {

				signercertificate = signercertificatefromkeyinfo;
			}

		}
		catch (Exception e) {
		}

		return signercertificate;
	}

	/**
	 * Az aláíró claimed tanusitványának lekérdezése
	 * 
	 * @param control
	 * @return
	 * @throws ApiException
	 * @throws LoginException
	 */
	public static X509Certificate GetSignerSubjectCertificate(A2ApiControl control) throws ApiException, LoginException {

		// The certificate already held by the signature model is preferred. The service is queried
		// only when the model has none, and service errors propagate as ApiException or
		// LoginException.
		X509Certificate certificate = control.getA2ApiModel().getSigModel().getSubjectCertificate();
		if (certificate == null) {
			certificate = control.serviceGetSignerSubjectCertificate();
		}

		return certificate;
	}

	/**
	 * A dekódolás claimed tanusitványának lekérdezése
	 * 
	 * @param control
	 * @return
	 * @throws ApiException
	 * @throws LoginException
	 */
	public static X509Certificate GetDecryptorSubjectCertificate(A2ApiControl control) throws ApiException, LoginException {

		// Same order for the decryption model: the cached certificate first, then the service.
		X509Certificate certificate = control.getA2ApiModel().getDecModel().getSubjectCertificate();
		if (certificate == null) {
			certificate = control.serviceGetDecryptorSubjectCertificate();
		}

		return certificate;
	}

	/**
	 * Reflexióval hívja meg az ablak setAlwaysOnTop metódusát, ha az elérhető.
	 * 
	 * @param window
	 * @param alwaysontop
	 */
	public static void SetAlwaysOnTop(Window window, boolean alwaysontop) {

		try {

			// The method is looked up by reflection on the window's runtime class, so the code
			// compiles and runs where Window lacks setAlwaysOnTop. Any Throwable, including a
			// missing method, makes the call a silent no-op.
			Class clazz = window.getClass();
			Object o = Boolean.FALSE;
			if (alwaysontop) {
				o = Boolean.TRUE;
			}

			Class[] parameterTypes = { boolean.class };
			Object[] parameterValues = { o };
			Method method = clazz.getMethod("setAlwaysOnTop", parameterTypes);
			method.invoke(window, parameterValues);

		}
		catch (Throwable t) {
		}
	}

	/**
	 * Xml aláírást tartalmazó fájl esetén visszaadja a benne szereplő xml dokumentumot. Ellenkező esetben, illetve null fájl esetén null-lal tér vissza.
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */

	public static String IsXMLSignatureFile(File file) throws Exception {

		// Despite the name, the result is the serialised document. It is null when the file is
		// null, holds no signature, or cannot be parsed.
		if (file == null) {

			return null;
		}

		String xmlsig_str = null;

		try {

			// azt kell megvizsgálni, hogy ez egy egyszeres vagy többes aláírás
			// -e
			XMLMultipleSignature multisig = new XMLMultipleSignature(file);
			Document document = multisig.getDocument();
			Element[] parallelsignatureelements = multisig.getParallelSignatureElements();
			// Parallel signatures are enough on their own. Otherwise the document is searched for
			// a ds:Signature before any text is produced.
			if (parallelsignatureelements.length >= 1) {

				xmlsig_str = CommonUtils.CreateStringFromDocument(document);
			}
			else {

				Element sigelement = CommonUtils.FindElement(document.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
				if (sigelement != null) {

					xmlsig_str = CommonUtils.CreateStringFromDocument(document);
				}
			}

		}
		catch (Exception e) {
		}

		return xmlsig_str;
	}

	/**
	 * Az xml dokumentumban az ellenjegyző bejegyzések, a több ds:Signature bejegyzés, illetve a cs névterű MultipleSignature gyökérelem alapján
	 * állapítja meg, hogy többes aláírásról van-e szó.
	 * 
	 * @return
	 */

	public static boolean IsMultipleSignature(Document xmlsigdoc) {

		// Three tests run in order, and any of them can return true. The first looks for a
		// xades:CounterSignature in the v1.2.2 or the v1.3.2 namespace, the second for a second
		// ds:Signature, and the third for a MultipleSignature root carrying the cs namespace
		// declaration. XPath errors are swallowed, so the next test still runs.
		Document document = xmlsigdoc;

		boolean ismultiplesignature = false;

		// //xades:CounterSignature (v1.2.2, v1.3.2)

		try {

			// The detached namespaceContext element only binds the xades prefix for XPathAPI. It
			// is rebound to the second XAdES namespace before the second query.
			Element nscontext = document.createElementNS(null, "namespaceContext");
			nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.2.2#");
			Element countersignatureelement = (Element) XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
			if (countersignatureelement != null) {

				ismultiplesignature = true;
				return ismultiplesignature;
			}

			nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
			countersignatureelement = (Element) XPathAPI.selectSingleNode(document, "//xades:CounterSignature[1]", nscontext);
			if (countersignatureelement != null) {

				ismultiplesignature = true;
				return ismultiplesignature;
			}
		}
		catch (Throwable t) {
		}

		// /ds:Signature[n] >= 2

		try {

			Element nscontext = document.createElementNS(null, "namespaceContext");
			nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
			// XPath positional predicates count per parent. //ds:Signature[2] matches only when
			// some element has at least two ds:Signature children, so two signatures under
			// different parents do not make this test true.
			Element signatureelement = (Element) XPathAPI.selectSingleNode(document, "//ds:Signature[2]", nscontext);
			if (signatureelement != null) {

				ismultiplesignature = true;
				return ismultiplesignature;
			}
		}
		catch (Throwable t) {
		}

		// cs névtér a gyökérelemen és MultipleSignature gyökérelem

		Element rootelement = document.getDocumentElement();
		String dsigxmlns = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/", "http://www.w3.org/2000/09/xmldsig#");
		String xadesxmlns122 = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/", "http://uri.etsi.org/01903/v1.2.2#");
		String xadesxmlns132 = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/", "http://uri.etsi.org/01903/v1.3.2#");
		String csxmlns = rootelement.getAttributeNS("http://www.w3.org/2000/xmlns/", "http://www.telvilia.hu/ns/cs#");

		// Each root attribute whose value is one of the known namespace URIs overwrites the
		// matching variable with the attribute's name, e.g. xmlns:cs. Only the cs value decides
		// the result below.
		NamedNodeMap namednodemap = rootelement.getAttributes();
		int n = namednodemap.getLength();
		for (int i = 0; i < n; i++) {

			Node item = namednodemap.item(i);
			if (item instanceof Attr) {

				Attr attr = (Attr) item;
				if ("http://www.w3.org/2000/09/xmldsig#".equals(attr.getValue())) {

					dsigxmlns = attr.getName();
				}
				else if ("http://uri.etsi.org/01903/v1.2.2#".equals(attr.getValue())) {

					xadesxmlns122 = attr.getName();
				}
				else if ("http://uri.etsi.org/01903/v1.3.2#".equals(attr.getValue())) {

					xadesxmlns132 = attr.getName();
				}
				else if ("http://www.telvilia.hu/ns/cs#".equals(attr.getValue())) {

					csxmlns = attr.getName();
				}
			}
		}

		boolean iscs = false;
		if (!UTIL_.Empty(csxmlns)) {
			iscs = true;
		}

		// The cs declaration alone is not enough; the root's local name must also be
		// MultipleSignature.
		if (iscs && rootelement.getLocalName().equals("MultipleSignature")) {

			ismultiplesignature = true;
		}

		return ismultiplesignature;
	}

	/**
	 * A CRL kiadójának nevéből, a kiadás dátumából és az aktuális időből .crl kiterjesztésű fájlnevet hozunk létre
	 * 
	 * @param crl
	 * @return
	 */
	public static String CreateFileNameForCRL(X509CRL crl) {

		// Builds CN_yyyyMMdd_millis.crl. Spaces, slashes, backslashes and quotes are removed from
		// the issuer CN and accents are stripped, e.g. "Test CA 1" becomes "TestCA1". The
		// thisUpdate day and the current time in milliseconds follow, so saving one CRL twice
		// gives distinct names.
		String issuer = crl.getIssuerDN().getName();
		String dn = ParseCommonName(issuer);
		String pattern = Util.Replace(dn, " ", "");
		pattern = Util.Replace(pattern, "/", "");
		pattern = Util.Replace(pattern, "\\", "");
		pattern = Util.Replace(pattern, "\"", "");
		pattern = Util.Replace(pattern, "'", "");
		pattern = UTIL_Text.ToNonAccent(pattern);

		// The SHORT date instance is only a container; applyPattern replaces its locale pattern
		// with yyyyMMdd, and lenient parsing is switched off.
		SimpleDateFormat dateformat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		dateformat.setLenient(false);
		dateformat.applyPattern("yyyyMMdd");
		String datestr = dateformat.format(crl.getThisUpdate());

		StringBuffer sb = new StringBuffer();
		sb.append(pattern).append("_").append(datestr).append("_").append((new Date()).getTime()).append(".crl");

		String filename = sb.toString();
		return filename;
	}

	/**
	 * A tanúsítvány tulajdonosának nevéből, lejárati dátumából és sorszámából .cer kiterjesztésű fájlnevet hozunk létre
	 * 
	 * @param cert
	 * @return
	 */
	public static String CreateFileNameForCert(X509Certificate cert) {

		// Same cleaning as for CRLs, but from the subject CN, followed by the notAfter day and the
		// decimal serial number. For example, "Signer 01" with serial 4660 gives
		// Signer01_<yyyyMMdd>_4660.cer, and the name is stable for a given certificate.
		String dn = ParseSubjectCommonName(cert);
		String pattern = Util.Replace(dn, " ", "");
		pattern = Util.Replace(pattern, "/", "");
		pattern = Util.Replace(pattern, "\\", "");
		pattern = Util.Replace(pattern, "\"", "");
		pattern = Util.Replace(pattern, "'", "");
		pattern = UTIL_Text.ToNonAccent(pattern);

		SimpleDateFormat dateformat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		dateformat.setLenient(false);
		dateformat.applyPattern("yyyyMMdd");
		String datestr = dateformat.format(cert.getNotAfter());

		StringBuffer sb = new StringBuffer();
		sb.append(pattern).append("_").append(datestr).append("_").append(cert.getSerialNumber()).append(".cer");

		String filename = sb.toString();
		return filename;
	}

	/**
	 * Megállapítja a megadott (parent) elem localname nevű gyermek elemeinek a számát
	 * 
	 * @param parent
	 * @param localname
	 * @return
	 */
	public static int ChildCountOf(Node parent, String localname) {

		// Counts direct children only, matching on local name and ignoring the namespace. Text and
		// comment nodes have a null local name and never count.
		int number = 0;

		for (Node sibling = parent.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {

			if (localname.equals(sibling.getLocalName())) {
				number++;
			}
		}

		return number;
	}

	/**
	 * Beállítja a c gyűjtemény InputComboField és InputTextArea komponenseinek szélességét a maximálisra, de legfeljebb a képernyő szélességének 50%-ára.
	 * 
	 * @param c
	 */
	public static void AdjustInputComboFieldsSize(Collection c) {
		
		// Delegates with a cap of 50 percent of the screen width.
		AdjustInputComboFieldsSize(c, 50);
	}

	/**
	 * Beállítja a c gyűjtemény InputComboField és InputTextArea komponenseinek szélességét a maximálisra, de legfeljebb a képernyő szélességének maxpercent%-ára.
	 * 
	 * @param c
	 * @param maxpercent
	 */
	public static void AdjustInputComboFieldsSize(Collection c, int maxpercent) {

		// First pass: finds the widest preferred width among InputComboFields and the scroll panes
		// of InputTextAreas. Other objects in the collection are ignored.
		int w = 0;
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof InputComboField) {
				InputComboField inputcombofield = (InputComboField) o;
				Dimension d = inputcombofield.getPreferredSize();
				w = Math.max(w, d.width);
			}
			else if (o instanceof InputTextArea) {
				InputTextArea inputtextarea = (InputTextArea) o;
				JScrollPane scroll = inputtextarea.getScrollPane();
				Dimension d = scroll.getPreferredSize();
				w = Math.max(w, d.width);
			}
		}

		// szélesség limitálás, hogy ne kerüljön ki a jobb szélen
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer cap, e.g. 1920 px at 50 percent gives 960. A widest field of 1200 is cut to 960,
		// while one of 700 stays at 700.
		int x = ((screensize.width * maxpercent) / 100);
		if (w > x) {
			w = x;
		}

		// Second pass: every matching field gets the same width and keeps its preferred height.
		// Unlike the RowPanel variant, no revalidate is issued, so layout is left to the caller.
		it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof InputComboField) {
				InputComboField inputcombofield = (InputComboField) o;
				Dimension d = inputcombofield.getPreferredSize();
				d.width = w;
				inputcombofield.setPreferredSize(d);
			}
			else if (o instanceof InputTextArea) {
				InputTextArea inputtextarea = (InputTextArea) o;
				JScrollPane scroll = inputtextarea.getScrollPane();
				Dimension d = scroll.getPreferredSize();
				d.width = w;
				scroll.setPreferredSize(d);
			}
		}
	}

	/**
	 * Beállítja a komponensek szélességét a maximálisra, de legfeljebb a képernyő szélességének 50%-ára.
	 * 
	 * @param rowpanel
	 */
	public static void AdjustInputComboFieldsSize(RowPanel rowpanel) {
		
		// Delegates with a cap of 50 percent of the screen width.
		AdjustInputComboFieldsSize(rowpanel, 50);
	}

	/**
	 * Beállítja a komponensek szélességét a maximálisra, de legfeljebb a képernyő szélességének maxpercent%-ára.
	 * 
	 * @param rowpanel
	 * @param maxpercent
	 */
	public static void AdjustInputComboFieldsSize(RowPanel rowpanel, int maxpercent) {

		// a rightside InputComboField,InputTextArea componensek szélességeinek a
		// maximálisra állítása

		int w = 0;

		// Only the right-hand components of the panel are measured and resized; the left-hand
		// labels are untouched.
		int n = rowpanel.getRightComponentCount();
		for (int i = 0; i < n; i++) {

			Component c = rowpanel.getRightComponentAt(i);

			if (c instanceof InputComboField) {

				InputComboField inputcombofield = (InputComboField) c;
				Dimension d = inputcombofield.getPreferredSize();

				w = Math.max(w, d.width);
			}
			else if (c instanceof InputTextArea) {

				InputTextArea inputtextarea = (InputTextArea) c;
				JScrollPane scroll = inputtextarea.getScrollPane();

				Dimension d = scroll.getPreferredSize();

				w = Math.max(w, d.width);
			}
		}

		// szelesseg limitalas, hogy ne keruljon ki a jobb szelen
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = ((screensize.width * maxpercent) / 100);
		if (w > x) {
			w = x;
		}

		for (int i = 0; i < n; i++) {

			Component c = rowpanel.getRightComponentAt(i);

			if (c instanceof InputComboField) {

				InputComboField inputcombofield = (InputComboField) c;
				Dimension d = inputcombofield.getPreferredSize();

				d.width = w;
				inputcombofield.setPreferredSize(d);
			}
			else if (c instanceof InputTextArea) {

				InputTextArea inputtextarea = (InputTextArea) c;
				JScrollPane scroll = inputtextarea.getScrollPane();

				Dimension d = scroll.getPreferredSize();
				d.width = w;
				scroll.setPreferredSize(d);
			}
		}

		// Revalidation lets the panel lay out again with the new preferred widths.
		rowpanel.revalidate();
	}

	/**
	 * Megállapítja a left komponensek maximális szélességét.
	 * 
	 * @param rowpanellist
	 * @return
	 */
	public static int GetMaxWidthOfLeft(List rowpanellist) {

		// JComponents report their preferred width. Other AWT components fall back to their
		// current size, which is zero before they have been laid out.
		int w = 0;

		int m = rowpanellist.size();
		for (int j = 0; j < m; j++) {

			RowPanel rowpanel = (RowPanel) rowpanellist.get(j);
			int n = rowpanel.getLeftComponentCount();
			for (int i = 0; i < n; i++) {

				Component c = rowpanel.getLeftComponentAt(i);
				Dimension d = c.getSize();
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					d = jc.getPreferredSize();
				}

				w = Math.max(w, d.width);
			}
		}

		return w;
	}

	/**
	 * Beállítja a left komponensek szélességét a maximálisra.
	 * 
	 * @param rowpanellist
	 */
	public static void ResizeLeft(List rowpanellist) {

		// Aligns the left column across rows. Every left JComponent gets the widest width from
		// GetMaxWidthOfLeft, set both as preferred and as current size. Plain AWT components are
		// measured but not resized.
		int w = GetMaxWidthOfLeft(rowpanellist);

		int m = rowpanellist.size();
		for (int j = 0; j < m; j++) {

			RowPanel rowpanel = (RowPanel) rowpanellist.get(j);
			int n = rowpanel.getLeftComponentCount();
			for (int i = 0; i < n; i++) {

				Component c = rowpanel.getLeftComponentAt(i);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Dimension d = jc.getPreferredSize();
					d.width = w;
					jc.setPreferredSize(d);
					jc.setSize(d);
				}
			}
		}
	}

	/**
	 * A megadott fájl kiterjesztését adja vissza kisbetűsen, kiterjesztés nélküli fájlnál null
	 * 
	 * @param file
	 * @return
	 */
	public static String ExtensionOf(File file) {

		// Takes the text after the last dot, in lower case. "Report.TAR.GZ" gives "gz", "name."
		// gives "", ".profile" gives "profile", and a name without a dot gives null.
		if (file == null) {
			return null;
		}

		String name = file.getName();
		if (name != null) {

			int index = name.lastIndexOf('.');
			if (index < 0) {
				return null;
			}

			return name.substring(index + 1).toLowerCase();
		}

		return null;
	}

	/**
	 * Hex fingerprint of the certificate's DER encoding, written as uppercase byte pairs joined by
	 * colons through ToString, so 20 SHA-1 bytes give 59 characters.
	 * SearchForCertificateBySHA1FingerPrint compares against exactly this form.
	 */
	public static String GetSHA1FingerPrint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {

		StringBuffer sb = new StringBuffer();

		MessageDigest messagedigest = null;
		messagedigest = java.security.MessageDigest.getInstance("SHA-1");
		messagedigest.update(certificate.getEncoded());

		byte[] digest = messagedigest.digest();
		sb.append(CommonUtils.ToString(digest));

		return sb.toString();
	}

	/**
	 * Same format with the 16-byte MD5 digest, 47 characters.
	 */
	public static String GetMD5FingerPrint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {

		StringBuffer sb = new StringBuffer();

		MessageDigest messagedigest = null;
		messagedigest = java.security.MessageDigest.getInstance("MD5");
		messagedigest.update(certificate.getEncoded());

		byte[] digest = messagedigest.digest();
		sb.append(CommonUtils.ToString(digest));

		return sb.toString();
	}

	/**
	 * Same format with the 32-byte SHA-256 digest, 95 characters. EqualsCertificate compares these
	 * strings.
	 */
	public static String GetSHA256FingerPrint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {

		StringBuffer sb = new StringBuffer();

		MessageDigest messagedigest = null;
		messagedigest = java.security.MessageDigest.getInstance("SHA-256");
		messagedigest.update(certificate.getEncoded());

		byte[] digest = messagedigest.digest();
		sb.append(CommonUtils.ToString(digest));

		return sb.toString();
	}

	/**
	 * Whole array with a separator chosen by the caller.
	 */
	public static String ToString(byte[] bytes, String delim) {

		return ToString(bytes, 0, bytes.length, delim);
	}

	/**
	 * Whole array with colon separators, e.g. {0x0A, 0xFF} gives "0A:FF".
	 */
	public static String ToString(byte[] bytes) {

		return ToString(bytes, 0, bytes.length);
	}

	/**
	 * A slice with the default colon separator.
	 */
	public static String ToString(byte[] bytes, int off, int len) {

		return ToString(bytes, off, len, ":");
	}

	public static String ToString(byte[] bytes, int off, int len, String delim) {

		if ((bytes == null) && (off == -1) && (len == 1)) {

			return null;
		}
		// A slice running past the end is clamped to the array: length 4, off 2 and len 5 make len
		// 2, so only the last two bytes are printed.
		if (bytes.length < (off + len)) {
			len = bytes.length - off;
		}

		// A capacity of two per byte covers the hex digits; the separators grow the buffer as
		// needed.
		StringBuffer sb = new StringBuffer(2 * len);

		boolean first = true;

		// The first flag puts separators only between bytes, never before the first byte or after
		// the last.
		for (int k = 0; k < len; k++) {

			if (first) {
				first = false;
			}
			else {

				sb.append(delim);
			}

			sb.append(CommonUtils.ToString(bytes[off + k]));

		}

		return sb.toString();
	}

	public static String ToString(byte b) {

		StringBuffer sb = new StringBuffer(2);

		// High and low nibbles are masked separately, which also drops the sign extension of
		// negative bytes. 0xAF gives i = 10 and j = 15, printed as "AF", and digits above 9 use
		// uppercase letters.
		int i = (b & 0xf0) >> 4;
		int j = b & 0x0f;
		sb.append(new Character((char) (i <= 9 ? '0' + i : 'A' + i - 10)));
		sb.append(new Character((char) (j <= 9 ? '0' + j : 'A' + j - 10)));

		return sb.toString();
	}

	/**
	 * Three sources, each later one overriding the earlier. CERT_.ParseDN comes first. A manual
	 * scan of the DN text follows when that gives nothing. When XAdES 1.4.1 support is detected, a
	 * reflective call runs last, and its first CN value replaces any earlier result.
	 */
	public static String ParseCommonName(String dn) {

		String commonname = CERT_.ParseDN(dn, "CN");

		if (UTIL_.Empty(commonname)) {

			// ha a CERT_.ParseDN nem talált CN-t, kézzel keresünk a DN-ben
			String s = new String(dn);
			int i1 = s.indexOf("CN");
			if (i1 > -1) {
				int i2 = s.indexOf(",", i1);
				if (i2 > -1) {
					String x = UTIL_.Substr(s, i1 + 1 + 3);
					commonname = UTIL_.Substr(x, 1, i2 - i1 - 3);
				}
				else {
					String x = UTIL_.Substr(s, i1 + 1 + 3);
					commonname = x;
				}
			}
		}

		// XAdES-1.4.1 elérhetősége esetén reflexióval kérdezem le a CN-t

		if (IsXAdES141Available()) {

			// The helper class is loaded through the class loader of this library's own code.
			ClassLoader cl = EmptyOperationCallback().getClass().getClassLoader();

			try {

				Class clazz = cl.loadClass("hu.telvilia.jce.provider.addendum.Util");

				Class[] parameterTypes = { cl.loadClass("java.lang.String"), cl.loadClass("java.lang.String") };
				// The second argument is the attribute OID for the common name, the same attribute
				// CERT_.ParseDN was asked for by its short name.
				Object[] parameterValues = { dn, "2.5.4.3" };
				Method method = clazz.getMethod("GetAttributeValuesFromX509Name", parameterTypes);

				method.setAccessible(true);

				Object o = method.invoke(null, parameterValues);
				Vector v = (Vector) o;
				// An empty vector keeps the earlier result. Any reflection failure, such as a
				// missing class or method, is swallowed with the same effect.
				if (v.size() > 0) {

					commonname = (String) v.elementAt(0);
				}

			}
			catch (Throwable t) {
			}
		}

		return commonname;
	}

	/**
	 * Same three-stage lookup as ParseCommonName, for the O attribute and its OID.
	 */
	public static String ParseOrganization(String dn) {

		String organization = CERT_.ParseDN(dn, "O");

		if (UTIL_.Empty(organization)) {

			// ha a CERT_.ParseDN nem talált O-t, kézzel keresünk a DN-ben
			String s = new String(dn);
			int i1 = s.indexOf("O");
			if (i1 > -1) {
				int i2 = s.indexOf(",", i1);
				if (i2 > -1) {
					String x = UTIL_.Substr(s, i1 + 1 + 3);
					organization = UTIL_.Substr(x, 1, i2 - i1 - 3);
				}
				else {
					String x = UTIL_.Substr(s, i1 + 1 + 3);
					organization = x;
				}
			}
		}

		// XAdES-1.4.1 elérhetősége esetén reflexióval kérdezem le az O-t

		if (IsXAdES141Available()) {

			ClassLoader cl = EmptyOperationCallback().getClass().getClassLoader();

			try {

				Class clazz = cl.loadClass("hu.telvilia.jce.provider.addendum.Util");

				Class[] parameterTypes = { cl.loadClass("java.lang.String"), cl.loadClass("java.lang.String") };
				Object[] parameterValues = { dn, "2.5.4.10" };
				Method method = clazz.getMethod("GetAttributeValuesFromX509Name", parameterTypes);

				method.setAccessible(true);

				Object o = method.invoke(null, parameterValues);
				Vector v = (Vector) o;
				if (v.size() > 0) {

					organization = (String) v.elementAt(0);
				}
			}
			catch (Throwable t) {
			}
		}

		return organization;
	}

	public static String ParseCommonNamePlusOrganization(String dn) {

		// Joins CN and organisation as "CN, O". The organisation part and its comma are left out
		// when it is empty, e.g. "Signer 01, Example Org" or just "Signer 01".
		String s1 = ParseCommonName(dn);
		String s2 = ParseOrganization(dn);

		StringBuffer sb = new StringBuffer();
		sb.append(s1);
		if (!UTIL_.Empty(s2)) {
			sb.append(", ").append(s2);
		}

		return sb.toString();
	}

	/**
	 * Subject CN through ParseCommonName. The TSA name fallback and the certificate file names
	 * rely on it.
	 */
	public static String ParseSubjectCommonName(X509Certificate certificate) {

		return CommonUtils.ParseCommonName(certificate.getSubjectDN().getName());
	}

	public static String ParseIssuerCommonName(X509Certificate certificate) {

		return CommonUtils.ParseCommonName(certificate.getIssuerDN().getName());
	}

	/**
	 * RSA kulcsnál a modulusból számított bitméret, DSA esetén a g paraméterből. Egyéb esetben -1
	 * 
	 * @return
	 */
	public static int GetKeyLength(PublicKey publickey) {

		// RSA gives the modulus bit length, e.g. 2048. For DSA the bit length of the generator g
		// is returned. Every other key type gives -1.
		int keylength = -1;

		if (publickey instanceof RSAPublicKey) {
			RSAPublicKey rsapublickey = (RSAPublicKey) publickey;
			BigInteger modulus = rsapublickey.getModulus();
			keylength = modulus.bitLength();
		}
		else if (publickey instanceof DSAPublicKey) {
			DSAPublicKey dsapublickey = (DSAPublicKey) publickey;
			BigInteger g = dsapublickey.getParams().getG();
			keylength = g.bitLength();
		}

		return keylength;
	}

	public static boolean IsSelfSigned(X509Certificate certificate) {

		boolean selfsigned = false;

		// Name equality is only the first test; the certificate must also verify under its own
		// public key. A certificate that names itself as issuer but was signed by another key is
		// therefore not self-signed, and any verify exception means false.
		if (!(certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))) {

			selfsigned = false;

		}
		else {

			try {

				PublicKey publickey = certificate.getPublicKey();
				certificate.verify(publickey);

				selfsigned = true;

			}
			catch (Exception e) {

				selfsigned = false;
			}
		}

		return selfsigned;
	}

	/**
	 * Megállapítja, hogy a targetcertificate-et az issuercertificate írta-e alá.
	 * 
	 * @param targetcertificate
	 * @param issuercertificate
	 * @return
	 */
	public static boolean IsSignedBy(X509Certificate targetcertificate, X509Certificate issuercertificate) {

		// Convenience overload that checks against the issuer certificate's public key.
		return IsSignedBy(targetcertificate, issuercertificate.getPublicKey());
	}

	/**
	 * Megállapítja, hogy a targetcertificate a publickey-el szemben verifikál.
	 * 
	 * @param targetcertificate
	 * @param publickey
	 * @return
	 */
	public static boolean IsSignedBy(X509Certificate targetcertificate, PublicKey publickey) {

		boolean retval = false;
		try {

			// verify throws on a bad signature, an unknown algorithm or a provider problem. All of
			// these become false, so false does not tell a wrong issuer apart from a broken setup.
			targetcertificate.verify(publickey);

			retval = true;
		}
		catch (Exception e) {
		}

		return retval;
	}

	/**
	 * Megállapítja, hogy a targetcrl-t az issuercertificate írta-e alá.
	 * 
	 * @param targetcrl
	 * @param issuercertificate
	 * @return
	 */
	public static boolean IsSignedBy(X509CRL targetcrl, X509Certificate issuercertificate) {

		// CRL counterpart, checked against the issuer certificate's public key.
		return IsSignedBy(targetcrl, issuercertificate.getPublicKey());
	}

	/**
	 * Megállapítja, hogy a targetcrl a publickey-el szemben verifikál.
	 * 
	 * @param targetcrl
	 * @param publickey
	 * @return
	 */
	public static boolean IsSignedBy(X509CRL targetcrl, PublicKey publickey) {

		boolean retval = false;
		try {

			// As with certificates, every exception from verify is reported as false.
			targetcrl.verify(publickey);

			retval = true;
		}
		catch (Exception e) {
		}

		return retval;
	}

	/**
	 * A library file kiterjesztését megállapítja.
	 * 
	 * @return
	 */
	public static String DetermineLibraryFileExtension() {

		// Windows is tested before macOS; every other system gets so.
		if (UTIL_.UnderWindows()) {
			return "dll";
		}

		if (UTIL_.UnderMacOSX()) {
			return "dylib";
		}

		return "so";
	}

	/**
	 * A libraryname native library-t megkeresi a java.library.path könyvtáraiban
	 * 
	 * @param libraryname
	 * @return
	 */
	public static String IsLibraryFileExists(String libraryname) {

		// There are three kinds of result. A file found on java.library.path gives its absolute
		// path. A successful System.loadLibrary gives a message text. Otherwise the result is "".
		// LookForTelviliaPKCS11 treats any non-empty value as found.
		String retval = "";

		File file = null;

		StringBuffer sb = new StringBuffer();

		String javalibrarypath = null;
		String userhome = null;
		StringTokenizer stok = null;

		// A bare name such as PKCS11bridge is mapped to the platform file name by
		// System.mapLibraryName. A name containing a dot is used as given.
		String filename = new String(libraryname);
		if (libraryname.indexOf(".") < 0) {
			filename = System.mapLibraryName(libraryname);
		}

		// keresem java-library-path-ban
		try {

			javalibrarypath = System.getProperty("java.library.path");
			// Each directory on java.library.path is probed for the file, and the first hit
			// returns its absolute path.
			stok = new StringTokenizer(javalibrarypath, File.pathSeparator);

			while (stok.hasMoreTokens()) {

				String dir = stok.nextToken();

				file = new File(dir, filename);
				boolean found = file.exists();
				if (found) {

					return file.getAbsolutePath();
				}
			}

		}
		catch (Exception e) {

		}

		// kísérletezek a loadLibrary-vel
		if (libraryname.indexOf(".") < 0) {

			// loadLibrary is tried only for bare, relative names. Success loads the library into
			// this JVM as a side effect. An UnsatisfiedLinkError falls through to the user-home
			// step.
			file = new File(libraryname);
			if (!file.isAbsolute()) {

				try {

					System.loadLibrary(libraryname);

					sb.setLength(0);
					sb.append("* native library successfully loaded: ");
					sb.append(filename);
					sb.append(" *");

					return sb.toString();

				}
				catch (UnsatisfiedLinkError e) {

				}
			}
		}

		try {

			javalibrarypath = System.getProperty("java.library.path");
			userhome = System.getProperty("user.home");
			// If user.home is already on the path, the first probe has covered it and the empty
			// result is returned.
			if (javalibrarypath.indexOf(userhome) >= 0) {

				return retval;
			}

			// a user home hozzáfűzése a java.library.path-hoz
			sb.setLength(0);
			sb.append(javalibrarypath);
			if (sb.length() > 0) {

				sb.append(File.pathSeparator);
			}
			sb.append(userhome);

			// The extended path is set inside doPrivileged, so the property change runs with this
			// code's own permissions when a security manager is active.
			final String newjavalibrarypath = sb.toString();

			AccessController.doPrivileged(new PrivilegedAction() {

				public Object run() {

					System.setProperty("java.library.path", newjavalibrarypath);
					return null;
				}
			});

			// The second probe runs only if the property now contains user.home. It can find a
			// library copied there earlier by the PKCS#11 lookup below.
			if (System.getProperty("java.library.path").indexOf(userhome) > 0) {

				// keresem java-library-path-ban
				try {

					javalibrarypath = System.getProperty("java.library.path");
					stok = new StringTokenizer(javalibrarypath, File.pathSeparator);

					while (stok.hasMoreTokens()) {

						String dir = stok.nextToken();

						file = new File(dir, filename);
						boolean found = file.exists();
						if (found) {

							return file.getAbsolutePath();
						}
					}
				}
				catch (Exception e) {
				}
			}

		}
		catch (Throwable t) {

			// Any Throwable is printed to standard output, and the empty result is returned.
			System.out.println("'Got throwable in IsLibraryFileExists, " + t.getClass().getName() + ": " + t.getMessage());
		}

		return retval;
	}

	/**
	 * Megpróbálja megkeresni a PKCS11bridge native library-t, szükség esetén a classpath-ról kimásolja
	 * 
	 * @return
	 */
	public static String LookForTelviliaPKCS11() {

		StringBuffer sb = new StringBuffer();

		// Any non-empty lookup result, either a path or a load message, counts as found and is
		// wrapped in a status line.
		String pkcs11nativefullpath = IsLibraryFileExists("PKCS11bridge");
		if (!UTIL_.Empty(pkcs11nativefullpath)) {

			sb.setLength(0);
			sb.append("found ");
			sb.append(pkcs11nativefullpath);
			sb.append(", OK");

			return sb.toString();
		}

		// a java.library.path-on nem szerepel, megvizsgálom, hogy a classpath-on
		// jar-ban rajta van-e

		sb.append(System.mapLibraryName("PKCS11bridge"));
		sb.append(" was not found on java.library.path\n");

		ClassLoader cl = EmptyOperationCallback().getClass().getClassLoader();
		// The native file is looked up as a resource whose path depends on the operating system.
		// This first stream only tests whether the resource is present.
		InputStream is = cl.getResourceAsStream(Get_PKCS11bridge_ResourceName());
		if (is != null) {

			// a classpath-on van

			sb.append("a2csapifull.jar is present on the CLASSPATH\n");

			// A 64 KiB copy buffer, shared by both copy attempts.
			byte[] buffer3 = new byte[65536];
			int bytesread = 0;

			String dir = null;
			File directory = null;
			boolean foundwin32folder = false;

			try {

				String javalibrarypath = System.getProperty("java.library.path");
				StringTokenizer stok = new StringTokenizer(javalibrarypath, File.pathSeparator);

				while (stok.hasMoreTokens()) {

					dir = stok.nextToken();

					directory = new File(dir);
					// The first existing java.library.path directory whose lower-cased name
					// contains system32 becomes the copy target. The loop breaks there, so
					// directory keeps it.
					if (directory.exists() && dir.toLowerCase().indexOf("system32") > -1) {

						foundwin32folder = true;
						break;
					}
				}

				// copied gates the fallback: the user-home copy runs only when the
				// system-directory copy was skipped or failed.
				boolean copied = false;
				String realname = System.mapLibraryName("PKCS11bridge");

				// másolás a system32 könyvtárba

				if (foundwin32folder) {
					try {

						// The file is written under the mapped platform name so that later
						// loadLibrary calls or path probes find it. A fresh resource stream is
						// opened because each copy reads its stream to the end.
						File tofile = new File(directory, realname);
						OutputStream out = new BufferedOutputStream(new FileOutputStream(tofile));

						is = cl.getResourceAsStream(Get_PKCS11bridge_ResourceName());
						while ((bytesread = is.read(buffer3)) != -1) {

							out.write(buffer3, 0, bytesread);
						}
						out.flush();
						out.close();
						is.close();

						copied = true;
						sb.append(tofile.getName());
						sb.append(" has been copied to " + directory.getAbsolutePath() + "\n");

					}
					catch (Throwable t) {
					}
				}

				// másolás a user home könyvtárba

				if (!copied) {
					// The fallback target is user.home, the directory that IsLibraryFileExists
					// appends to java.library.path.
					try {

						directory = new File(System.getProperty("user.home"));
						File tofile = new File(directory, realname);
						OutputStream out = new BufferedOutputStream(new FileOutputStream(tofile));

						is = cl.getResourceAsStream(Get_PKCS11bridge_ResourceName());
						while ((bytesread = is.read(buffer3)) != -1) {

							out.write(buffer3, 0, bytesread);
						}
						out.flush();
						out.close();
						is.close();

						copied = true;
						sb.append(tofile.getName());
						sb.append(" has been copied to " + directory.getAbsolutePath() + "\n");

					}
					catch (Throwable t) {

						// A failed home copy is described in the report rather than thrown.
						sb.append("Unable to copy ");
						sb.append(realname);
						sb.append(" to ");
						sb.append(directory);
						sb.append("\n");
						sb.append(t.getClass().getName());
						sb.append(": ");
						sb.append(t.getMessage());
						sb.append("\n");
					}
				}

				// Closes the stream opened last; the streams in the copy blocks are already closed
				// after a successful copy.
				if (is != null) {

					is.close();
				}
			}
			catch (Throwable t) {

				sb.append("Error at LookForTelviliaPKCS11\n");
				sb.append(t.getClass().getName());
				sb.append(t.getMessage());
				sb.append("\n");

			}

			String s = sb.toString();
			if (s.length() > 0) {

				s = UTIL_.Substr(s, 1, s.length() - 1);
			}

			return s; // az utolsó karakter levágva
		}
		else {

			// a classpath-on nincs

			sb.append("a2csapifull.jar is not present on the CLASSPATH");
			// Without the resource, only the not-found report is returned and nothing is copied.
			return sb.toString();
		}
	}

	private static String Get_PKCS11bridge_ResourceName() {

		// Resource paths differ for Windows, macOS and all other systems. The lookup opens them
		// through this library's class loader.
		if (UTIL_.UnderWindows()) {

			return "telvilia/bale/pkcs11/bridge/native/win32/PKCS11bridge.dll";
		}
		else if (UTIL_.UnderMacOSX()) {

			return "telvilia/bale/pkcs11/bridge/native/macosx_universal/libPKCS11bridge.jnilib";
		}
		else {

			return "telvilia/bale/pkcs11/bridge/native/linux/libPKCS11bridge.so";
		}
	}

	/**
	 * Verifikációs eredmény rövid szöveges reprezentációjára való kiiratás készítése
	 * 
	 * @param result
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public static String ShortVerificationResult(XMLSignatureVerificationResult result, String title) throws Exception {

		// Builds a tab-indented report. It holds a header, the system date, result, format, ids,
		// info fields and stamped time. The claimed time is shown only when no stamped time
		// exists. The signer description, the non-MMM info and a filtered full info follow.
		String signercertinfo = "";
		if (result.getSignerOrSigningCertificate() != null) {

			signercertinfo = Util.CertificateDescription(result.getSignerOrSigningCertificate());
		}

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);

		if (title == null) {

			sb.append("\n\t\t ======== VERIFICATION RESULT ========");
		}
		else {

			sb.append("\n\t\t ======== " + title + " =======");
		}
		sb.append("\n\t\t system date:          " + Util.FormatDate(new Date()));
		sb.append("\n\t\t result:               " + result.getResult());

		sb.append("\n\t\t explored format type: ");
		// Format codes map to labels: 0 and 3 are the MMM variants, and 1, 2 and 4 are XAdES
		// 1.2.2, 1.3.2 and 1.4.1. Any other value prints ???.
		if (result.getExploredFormatType() == 0) {
			sb.append("MMM v1.0");
		}
		else if (result.getExploredFormatType() == 3) {
			sb.append("MMM v2.0");
		}
		else if (result.getExploredFormatType() == 1) {
			sb.append("standard XAdES v1.2.2");
		}
		else if (result.getExploredFormatType() == 2) {
			sb.append("standard XAdES v1.3.2");
		}
		else if (result.getExploredFormatType() == 4) {
			sb.append("standard XAdES v1.4.1");
		}
		else {

			sb.append("???");
		}

		sb.append("\n\t\t signatureId:          " + result.getIdAndTarget());
		sb.append("\n\t\t invalidInfo:          " + result.getInvalidInfo());
		sb.append("\n\t\t incompleteInfo:       " + result.getIncompleteInfo());
		sb.append("\n\t\t stampedSigningTime:   " + result.getStampedSigningTime());
		if (result.getStampedSigningTime() == null) {
			sb.append("\n\t\t claimedSigningTime:   " + result.getSigningTime());
		}

		sb.append("\n\t\t endOfGracePeriod:     " + result.getEndOfGracePeriod());

		sb.append("\n\t\t unsigned properties:  ");
		// Unsigned properties are detected by saving and re-parsing the result's XML in
		// ContainsUnsignedProperties.
		if (CommonUtils.ContainsUnsignedProperties(result)) {
			sb.append("present");
		}
		else {
			sb.append("not present");
		}
		sb.append("\n\t\t exceptions count:     " + result.getExceptions().length);
		sb.append("\n\t\t isChangedDuringVerification: " + result.isChangedDuringVerification());

		if (!Util.Empty(signercertinfo)) {
			sb.append("\n\t\t --------------- signer ---------------");
			sb.append("\n" + signercertinfo);
		}

		if (!Util.Empty(result.getNotMMMInfo())) {
			sb.append("\n\t\t ------------ not MMM info ------------");
			sb.append("\n" + result.getNotMMMInfo());
		}

		if (!Util.Empty(result.getFullInfo())) {
			sb.append("\n\t\t ------------- full info --------------");

			sb.append("\n");

			result.getFullInfo();
			// The tokenizer starts with whitespace delimiters, but each nextToken("\n") call
			// switches it to newlines, so whole lines come back.
			StringTokenizer stok = new StringTokenizer(result.getFullInfo());
			while (stok.hasMoreTokens()) {

				String line = stok.nextToken("\n");
				if (UTIL_.Empty(line)) {

					continue;
				}

				// After the first error line, only lines starting with [add, [parse, [check or
				// [remove are kept, so other detail lines under the error are dropped. The inner
				// loop consumes the rest of the text.
				if (line.indexOf("Error at signature verification") > -1) {
					// a hibasor utan csak az [add, [parse, [check, [remove kezdetu sorok maradnak

					sb.append(line).append("\n");

					while (stok.hasMoreTokens()) {

						line = stok.nextToken("\n");
						if (line.startsWith("[add") || line.startsWith("[parse") || line.startsWith("[check") || line.startsWith("[remove")) {
							sb.append(line).append("\n");
						}
					}

				}
				else {

					sb.append(line).append("\n");
				}

			}

			// The closing rule has no leading newline because the last kept line already ends with
			// one.
			sb.append("\t\t ======================================");

		}
		else {
			sb.append("\n\t\t ======================================");
		}

		return sb.toString();
	}

	/**
	 * Verifikációs eredmény szöveges reprezentációjára való kiiratás készítése
	 * 
	 * @param result
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public static String PrintVerificationResult(XMLSignatureVerificationResult result, String title) throws Exception {

		// Long form of the same report. The full info is printed unfiltered, and a full stack
		// trace from UTIL_.GetStackTrace follows for each recorded exception.
		String signercertinfo = "";
		if (result.getSignerOrSigningCertificate() != null) {

			signercertinfo = Util.CertificateDescription(result.getSignerOrSigningCertificate());
		}

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);

		if (title == null) {

			sb.append("\n\t\t ======== VERIFICATION RESULT ========");
		}
		else {

			sb.append("\n\t\t ======== " + title + " =======");
		}
		sb.append("\n\t\t system date:          " + Util.FormatDate(new Date()));
		sb.append("\n\t\t result:               " + result.getResult());

		sb.append("\n\t\t explored format type: ");
		if (result.getExploredFormatType() == 0) {
			sb.append("MMM v1.0");
		}
		else if (result.getExploredFormatType() == 3) {
			sb.append("MMM v2.0");
		}
		else if (result.getExploredFormatType() == 1) {
			sb.append("standard XAdES v1.2.2");
		}
		else if (result.getExploredFormatType() == 2) {
			sb.append("standard XAdES v1.3.2");
		}
		else if (result.getExploredFormatType() == 4) {
			sb.append("standard XAdES v1.4.1");
		}
		else {

			sb.append("???");
		}

		sb.append("\n\t\t signatureId:          " + result.getIdAndTarget());
		sb.append("\n\t\t invalidInfo:          " + result.getInvalidInfo());
		sb.append("\n\t\t incompleteInfo:       " + result.getIncompleteInfo());
		sb.append("\n\t\t stampedSigningTime:   " + result.getStampedSigningTime());
		if (result.getStampedSigningTime() == null) {
			sb.append("\n\t\t claimedSigningTime:   " + result.getSigningTime());
		}

		sb.append("\n\t\t endOfGracePeriod:     " + result.getEndOfGracePeriod());

		sb.append("\n\t\t unsigned properties:  ");
		if (CommonUtils.ContainsUnsignedProperties(result)) {
			sb.append("present");
		}
		else {
			sb.append("not present");
		}
		sb.append("\n\t\t exceptions count:     " + result.getExceptions().length);
		sb.append("\n\t\t isChangedDuringVerification: " + result.isChangedDuringVerification());

		if (!Util.Empty(signercertinfo)) {
			sb.append("\n\t\t --------------- signer ---------------");
			sb.append("\n" + signercertinfo);
		}

		if (!Util.Empty(result.getNotMMMInfo())) {
			sb.append("\n\t\t ------------ not MMM info ------------");
			sb.append("\n" + result.getNotMMMInfo());
		}

		sb.append("\n\t\t ------------- full info --------------");
		sb.append("\n" + result.getFullInfo());
		sb.append("\n\t\t ======================================");

		// Each exception gets its own section, closed by a rule.
		Exception[] exceptions = result.getExceptions();
		int n = exceptions.length;
		for (int i = 0; i < n; i++) {

			Exception e = exceptions[i];

			sb.append("\n");
			sb.append(UTIL_.GetStackTrace(e));
			sb.append("\n\t\t ======================================");
		}

		return sb.toString();
	}

	/**
	 * Aláírás elemzési eredmény kiiratása, rövid
	 * 
	 * @param result
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public static String ShortAnalysisResult(SignatureAnalysisResult result, String title) throws Exception {

		// Passes false, so exceptions are shown through ShortStackTraceWithTab.
		return PrintAnalysisResult(result, title, false);
	}

	/**
	 * Aláírás elemzési eredmény kiiratása
	 * 
	 * @param result
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public static String PrintAnalysisResult(SignatureAnalysisResult result, String title) throws Exception {

		// Also passes false, so its output is the same as ShortAnalysisResult's.
		return PrintAnalysisResult(result, title, false);
	}

	/**
	 * Report for an analysis result. It shows identification and signature details, then the
	 * signer, placement and role data and the policy. Every non-empty certificate, CRL, OCSP and
	 * time-stamp group follows, then the signed references. The exceptions come last, in full when
	 * excdetail is true and in compact form otherwise.
	 */
	private static String PrintAnalysisResult(SignatureAnalysisResult result, String title, boolean excdetail) throws Exception {

		String signercertinfo = "";
		if (result.getSignerOrSigningCertificate() != null) {

			signercertinfo = Util.CertificateDescription(result.getSignerOrSigningCertificate());
		}

		StringBuffer sb = new StringBuffer();
		sb.setLength(0);

		if (title == null) {

			sb.append("\n\t\t ======== ANALYSIS RESULT ========");
		}
		else {

			sb.append("\n\t\t ======== " + title + " =======");
		}
		sb.append("\n\t\t system date:          " + Util.FormatDate(new Date()));

		sb.append("\n\t\t explored format type: ");
		if (result.getExploredFormatType() == 0) {
			sb.append("MMM v1.0");
		}
		else if (result.getExploredFormatType() == 3) {
			sb.append("MMM v2.0");
		}
		else if (result.getExploredFormatType() == 1) {
			sb.append("standard XAdES v1.2.2");
		}
		else if (result.getExploredFormatType() == 2) {
			sb.append("standard XAdES v1.3.2");
		}
		else if (result.getExploredFormatType() == 4) {
			sb.append("standard XAdES v1.4.1");
		}
		else {

			sb.append("???");
		}

		sb.append("\n\t\t signatureId:          " + result.getIdAndTarget());
		sb.append("\n\t\t signatureType:        " + result.getSignatureType());
		sb.append("\n\t\t signatureMethod:      " + result.getSignatureMethod());
		sb.append("\n\t\t stampedSigningTime:   " + result.getStampedSigningTime());
		if (result.getStampedSigningTime() == null) {
			sb.append("\n\t\t claimedSigningTime:   " + result.getSigningTime());
		}

		// The exception-count line appears only when at least one exception was recorded.
		if (result.getExceptions().length > 0) {

			sb.append("\n\t\t exceptions count:     " + result.getExceptions().length);
		}

		// The signer block appears only when the result carries a certificate description.
		if (!Util.Empty(signercertinfo)) {
			sb.append("\n\t\t --------------- Signer ----------------------------------------------------------------------------");
			sb.append("\n" + signercertinfo);
		}

		if (result.getSignatureProductionPlace() != null) {
			sb.append("\n" + result.getSignatureProductionPlace());
		}

		if (result.getSignerClaimedRoles() != null) {
			sb.append("\n" + result.getSignerClaimedRoles());
		}

		if (result.getSignerCertifiedRoles() != null) {
			sb.append("\n" + result.getSignerCertifiedRoles());
		}

		// SignaturePolicyIdentifier
		if (result.getSignaturePolicyIdentifier() != null) {
			sb.append("\n\t\t --------------- SignaturePolicyIdentifier----------------------------------------------------------");
			sb.append("\n" + result.getSignaturePolicyIdentifier());
		}

		// Each group is numbered from 1 together with its size, e.g. "2/3: " for the second of
		// three certificates.
		if (result.getCertificates().size() > 0) {

			sb.append("\n\t\t --------------- Certificates from KeyInfo,CompleteCertificateRefs,CertificateValues ---------------");
			ArrayList list = result.getCertificates();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509Certificate cert = (X509Certificate) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CertificateDescription(cert));
			}
		}

		// The attribute-authority, time-stamp validation data, CRL and OCSP groups below use the
		// same numbered layout, with CRL and OCSP descriptions in place of certificate ones.
		if (result.getAACertificates().size() > 0) {

			sb.append("\n\t\t --------------- Certificates from AttributeCertificateRefs,AttrAuthoritiesCertValues --------------");
			ArrayList list = result.getAACertificates();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509Certificate cert = (X509Certificate) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CertificateDescription(cert));
			}
		}

		if (result.getTSVDCertificates().size() > 0) {
			sb.append("\n\t\t --------------- Certificates from xadesv141:TimeStampValidationData -------------------------------");
			ArrayList list = result.getTSVDCertificates();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509Certificate cert = (X509Certificate) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CertificateDescription(cert));
			}
		}

		if (result.getCRLs().size() > 0) {
			sb.append("\n\t\t --------------- CRLs from CompleteRevocationRefs,RevocationValues ---------------------------------");
			ArrayList list = result.getCRLs();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509CRL crl = (X509CRL) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CRLDescription(crl));
			}
		}

		if (result.getAACRLs().size() > 0) {
			sb.append("\n\t\t --------------- CRLs from AttributeRevocationRefs,AttributeRevocationValues -----------------------");
			ArrayList list = result.getAACRLs();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509CRL crl = (X509CRL) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CRLDescription(crl));
			}
		}

		if (result.getTSVDCRLs().size() > 0) {
			sb.append("\n\t\t --------------- CRLs from xadesv141:TimeStampValidationData ---------------------------------------");
			ArrayList list = result.getTSVDCRLs();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				X509CRL crl = (X509CRL) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(Util.CRLDescription(crl));
			}
		}

		if (result.getOCSPResponses().size() > 0) {
			sb.append("\n\t\t --------------- OCSP responses from CompleteRevocationRefs,RevocationValues -----------------------");
			ArrayList list = result.getOCSPResponses();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				OCSPResponse_ ocsp = (OCSPResponse_) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(OCSPUtils.OCSPResponseDescription(ocsp));
			}
		}

		if (result.getAAOCSPResponses().size() > 0) {
			sb.append("\n\t\t --------------- OCSP responses from AttributeRevocationRefs,AttributeRevocationValues -------------");
			ArrayList list = result.getAAOCSPResponses();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				OCSPResponse_ ocsp = (OCSPResponse_) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(OCSPUtils.OCSPResponseDescription(ocsp));
			}
		}

		if (result.getTSVDOCSPResponses().size() > 0) {
			sb.append("\n\t\t --------------- OCSP responses from xadesv141:TimeStampValidationData -----------------------------");
			ArrayList list = result.getTSVDOCSPResponses();
			int n = list.size();
			for (int i = 0; i < n; i++) {
				OCSPResponse_ ocsp = (OCSPResponse_) list.get(i);
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(OCSPUtils.OCSPResponseDescription(ocsp));
			}
		}

		if (result.getAllDataObjectsTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from AllDataObjectsTimeStamp ------------------------------------------");
			TimeStampResp[] timestamps = result.getAllDataObjectsTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				// A time stamp whose encoding or description fails is listed as "?", so the
				// numbering stays continuous.
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		if (result.getIndividualDataObjectsTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from IndividualDataObjectsTimeStamp -----------------------------------");
			TimeStampResp[] timestamps = result.getIndividualDataObjectsTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		if (result.getSignatureTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from SignatureTimeStamp -----------------------------------------------");
			TimeStampResp[] timestamps = result.getSignatureTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		if (result.getSigAndRefsTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from SigAndRefsTimeStamp ----------------------------------------------");
			TimeStampResp[] timestamps = result.getSigAndRefsTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		if (result.getRefsOnlyTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from RefsOnlyTimeStamp ------------------------------------------------");
			TimeStampResp[] timestamps = result.getRefsOnlyTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		if (result.getArchiveTimeStamps().length > 0) {
			sb.append("\n\t\t --------------- Time stamps from ArchiveTimeStamp -------------------------------------------------");
			TimeStampResp[] timestamps = result.getArchiveTimeStamps();
			int n = timestamps.length;
			for (int i = 0; i < n; i++) {
				String s = "?";
				try {
					s = TimeStampUtils.TimeStampDescription(timestamps[i].getEncoded());
				}
				catch (Throwable t) {
				}
				sb.append("\n").append(i + 1).append("/").append(n).append(": ").append(s);
			}
		}

		// getAllReferencesObjectMap(), getAllReferencesStringMap()

		if (result.getAllReferencesObjectMap().size() > 0) {

			sb.append("\n\t\t --------------- Signed references -----------------------------------------------------------------");
			SortedMap omap = result.getAllReferencesObjectMap();
			SortedMap smap = result.getAllReferencesStringMap(); // reference id -> URI

			// References are listed in the object map's key order. Each id's URI is looked up in
			// the parallel string map, and null is printed when it is absent.
			Iterator it = omap.keySet().iterator();
			int i = 0;
			int n = omap.size();
			while (it.hasNext()) {

				String referenceid = (String) it.next();
				sb.append("\n").append(i + 1).append("/").append(n).append(": Id=").append(referenceid).append(" URI=").append(smap.get(referenceid));

				Object o = omap.get(referenceid);
				if (o == null) {
					sb.append("null");
				}
				else {

					sb.append(o);

					boolean detail = true;
					if (o instanceof DetachedToBeSignedInfo || o instanceof InsideToBeSignedInfo) {
						detail = false; // ezeknél nincs további részletezés
					}

					// An object may implement both interfaces, in which case both parts are
					// appended.
					if (detail) {

						// WithCommitmentTypeIndication,WithDataObjectFormat
						// esetén a CommitmentTypeIndication és a DataObjectFormat kiírása

						if (o instanceof WithCommitmentTypeIndication) {

							WithCommitmentTypeIndication wcti = (WithCommitmentTypeIndication) o;

							sb.append(" CommitmentTypeIndication: ").append(wcti.getCommitmentTypeIndication());
						}
						if (o instanceof WithDataObjectFormat) {

							WithDataObjectFormat wdof = (WithDataObjectFormat) o;

							sb.append(" DataObjectFormat: ").append(wdof.getDataObjectFormat());
						}
					}

				}

				i++;
			}
		}

		sb.append("\n\t\t ======================================");

		Exception[] exceptions = result.getExceptions();
		int n = exceptions.length;
		for (int i = 0; i < n; i++) {

			Exception e = exceptions[i];

			sb.append("\n");
			// excdetail chooses between the full trace and the compact tab-indented cause chain.
			if (excdetail) {

				sb.append(UTIL_.GetStackTrace(e));
			}
			else {

				sb.append(CommonUtils.ShortStackTraceWithTab(e));
			}
			sb.append("\n\t\t ======================================");
		}

		return sb.toString();
	}

	/**
	 * Megállapítja, hogy a fájl (vagy zip fájl esetén a benne levő aláírás bejegyzés) xml aláírást tartalmaz-e. Ha sb nem null, abba kerül az xml
	 * dokumentum. A file paraméter nem lehet null.
	 * 
	 * @param file
	 * @param sb
	 * @return
	 */
	public static boolean ContainsXMLSignature(File file, StringBuffer sb) {

		// The file is first parsed as XML. If no signature is found there and the name ends in
		// .zip, the signature entry of the archive is unpacked and checked the same way.
		boolean found = false;

		FileInputStream fis = null;
		try {

			fis = new FileInputStream(file);

			XMLMultipleSignature multisig = new XMLMultipleSignature(fis);

			// getFirstSignatureElement covers the layouts XMLMultipleSignature recognises;
			// FindElement is the broader search over the whole document.
			if (multisig.getFirstSignatureElement() != null) {

				found = true;
			}

			Document xmlsigdoc = multisig.getDocument();

			if (!found) {

				// esetleg
				Element sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
				if (sigelement != null) {

					found = true;
				}
			}

			// The serialised document is appended whenever parsing succeeded, even if no signature
			// was found.
			if (sb != null) {

				sb.append(CommonUtils.CreateStringFromDocument(xmlsigdoc));
			}

		}
		catch (Exception e) {

		}
		finally {

			// If the FileInputStream could not be opened, fis is null and the resulting exception
			// is swallowed here.
			try {
				fis.close();
				fis = null;
			}
			catch (Exception e) {
			}
		}

		// The zip route is tried only when the XML test failed and the extension matches, compared
		// case-insensitively.
		if (!found && file.getName().toLowerCase().endsWith(".zip")) {

			UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(), file);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// unZipSignatureEntryTo reports whether the archive has a signature entry, and
				// only then is its content parsed.
				if (unzipoperation.unZipSignatureEntryTo(baos)) {

					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					Document xmlsigdoc = Util.ReadDocumentFrom(bais);
					XMLMultipleSignature multisig = new XMLMultipleSignature(xmlsigdoc);
					if (multisig.getFirstSignatureElement() != null) {

						found = true;
					}
					if (!found) {

						Element sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
						if (sigelement != null) {

							found = true;
						}
					}

					if (sb != null) {

						sb.append(CommonUtils.CreateStringFromDocument(xmlsigdoc));
					}
				}
			}
			catch (Exception e) {
			}
		}

		return found;
	}

	/**
	 * A megadott fájlból Document-el tér vissza, ha abban xml-signature fedezhető fel, ellenkező esetben null-al.
	 * 
	 * @param file
	 * @return
	 */
	public static Document GetXMLSignatureDocument(File file) {

		// Reuses ContainsXMLSignature to get the text and parses it again into a fresh Document.
		// Any failure returns null.
		Document xmlsigdoc = null;

		StringBuffer sb = new StringBuffer();
		if (ContainsXMLSignature(file, sb)) {

			try {

				xmlsigdoc = CommonUtils.CreateDocumentFromString(sb.toString());
			}
			catch (Exception e) {
			}
		}

		return xmlsigdoc;
	}

	/**
	 * Megállapítja, hogy a bytetömb (vagy zip tartalom esetén a benne levő aláírás bejegyzés) xml aláírást tartalmaz-e. Ha sb nem null, abba kerül az
	 * xml dokumentum.
	 * 
	 * @param bytes
	 * @param sb
	 * @return
	 */
	public static boolean ContainsXMLSignature(byte[] bytes, StringBuffer sb) {

		// Byte-array counterpart. Without a file name to go by, the zip route depends on whether
		// the bytes yield a non-empty entry list.
		boolean found = false;

		ByteArrayInputStream bais = null;
		try {

			bais = new ByteArrayInputStream(bytes);

			XMLMultipleSignature multisig = new XMLMultipleSignature(bais);

			Document xmlsigdoc = multisig.getDocument();

			if (multisig.getFirstSignatureElement() != null) {

				found = true;
			}

			if (!found) {

				// esetleg
				Element sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
				if (sigelement != null) {

					found = true;
				}
			}

			if (sb != null) {

				sb.append(CommonUtils.CreateStringFromDocument(xmlsigdoc));
			}

		}
		catch (Exception e) {

		}
		finally {

			// The catch also absorbs a close on a stream that was never created.
			try {

				bais.close();
				bais = null;
			}
			catch (Exception e) {
			}
		}

		boolean maybezip = false;

		try {

			// zip tartalom-e: van-e benne bejegyzés
			UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(), new ByteArrayInputStream(bytes), 0);
			Vector zipentries = unzipoperation.getZipEntriesNoSize();
			if (zipentries.size() > 0) {

				maybezip = true;
			}
		}
		catch (Throwable t) {
		}

		if (!found && maybezip) {

			try {

				// A new UnZipOperation over a new stream is needed, because the listing above has
				// consumed the first one.
				UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(), new ByteArrayInputStream(bytes), 0);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (unzipoperation.unZipSignatureEntryTo(baos)) {

					bais = new ByteArrayInputStream(baos.toByteArray());
					Document xmlsigdoc = Util.ReadDocumentFrom(bais);
					XMLMultipleSignature multisig = new XMLMultipleSignature(xmlsigdoc);
					if (multisig.getFirstSignatureElement() != null) {

						found = true;
					}
					if (!found) {

						Element sigelement = CommonUtils.FindElement(xmlsigdoc.getDocumentElement(), "http://www.w3.org/2000/09/xmldsig#", "Signature");
						if (sigelement != null) {

							found = true;
						}
					}

					if (sb != null) {

						sb.append(CommonUtils.CreateStringFromDocument(xmlsigdoc));
					}
				}
			}
			catch (Exception e) {
			}
		}

		return found;
	}

	/**
	 * A megadott bytetömbből Document-el tér vissza, ha abban xml-signature fedezhető fel, ellenkező esetben null-al.
	 * 
	 * @param bytes
	 * @return
	 */
	public static Document GetXMLSignatureDocument(byte[] bytes) {

		// Same as the file variant: the text from ContainsXMLSignature is parsed again, and null
		// is returned on any failure.
		Document xmlsigdoc = null;

		StringBuffer sb = new StringBuffer();
		if (ContainsXMLSignature(bytes, sb)) {

			try {

				xmlsigdoc = CommonUtils.CreateDocumentFromString(sb.toString());
			}
			catch (Exception e) {
			}
		}

		return xmlsigdoc;
	}

	/**
	 * A java.vendor alapján megállapítja, hogy Sun java fut-e
	 * 
	 * @return
	 */
	public static boolean IsSunJava() {

		// Compares the start of java.vendor with a fixed prefix. A missing property makes
		// startsWith throw, and the result is false.
		boolean retval = false;
		try {

			if (System.getProperty("java.vendor").startsWith("Sun Microsystems")) {

				retval = true;
			}
		}
		catch (Exception e) {
		}
		return retval;
	}

	public static boolean IsIbmJava() {

		// Same prefix test with another vendor string; a missing property gives false.
		boolean retval = false;
		try {

			if (System.getProperty("java.vendor").startsWith("IBM Corporation")) {

				retval = true;
			}
		}
		catch (Exception e) {
		}
		return retval;
	}

	public static boolean IsAppleJava() {

		// Same prefix test with a third vendor string.
		boolean retval = false;
		try {

			if (System.getProperty("java.vendor").startsWith("Apple Computer")) {

				retval = true;
			}
		}
		catch (Exception e) {
		}

		return retval;
	}

	/**
	 * Megkeresi a context node alatt a megadott namespace-es, prefixű, localname nevű első elemet
	 * 
	 * @param contextnode
	 * @param namespace
	 * @param prefix
	 * @param localname
	 * @param logger
	 * @return
	 */
	public static Element XPathFind(Node contextnode, String namespace, String prefix, String localname, Log logger) {

		// Delegates with index 1, the first position in XPath's 1-based counting.
		return XPathFind(contextnode, namespace, prefix, localname, 1, logger);
	}

	/**
	 * Builds "//prefix:localname[index]" and evaluates it from the context node. The positional
	 * predicate counts among siblings, so index 2 finds an element that is the second of its kind
	 * under its own parent, not the second in the document. The first match in document order, or
	 * null, is returned.
	 */
	public static Element XPathFind(Node contextnode, String namespace, String prefix, String localname, int index, Log logger) {

		Element element = null;

		StringBuffer sb = new StringBuffer();

		sb.append("//");
		sb.append(prefix);
		sb.append(":");
		sb.append(localname);
		sb.append("[");
		sb.append(index);
		sb.append("]");

		try {

			// namespace context elem a prefix feloldásához
			Element nscontext = contextnode.getOwnerDocument().createElementNS(null, "namespaceContext");
			nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespace);

			element = (Element) XPathAPI.selectSingleNode(contextnode, sb.toString(), nscontext);
		}
		catch (Throwable t) {
		}

		// The debug text is built only when a logger is given and has debug enabled. It includes
		// the element's Id when there is one.
		if (logger != null && logger.isDebugEnabled()) {

			StringBuffer log = new StringBuffer();
			log.append("XPathFind(");
			log.append(sb);
			log.append(") returns: ");
			log.append(element);

			if (element != null) {

				String id = XMLUtils.GetIdOf(element);
				if (!Util.Empty(id)) {

					log.append(", Id=");
					log.append(id);
				}
			}

			logger.debug(log);
		}

		return element;
	}

	/**
	 * kikeresi a startnode alatt az első (namespace,localname) element-et
	 * 
	 * @param startnode
	 * @param namespace
	 * @param localname
	 * @return
	 */
	public static Element FindElement(Node startnode, String namespace, String localname) {

		// Index 0 asks for the first match.
		return FindElement(startnode, namespace, localname, 0);
	}

	// 0<=index

	public static Element FindElement(Node startnode, String namespace, String localname, int index) {

		// A null start node gives null.
		if (startnode == null) {

			return null;
		}

		// From a Document node, its direct children are checked first, so a matching document
		// element is found this way.
		if (startnode.getNodeType() == Node.DOCUMENT_NODE) {

			Element element = FindChildElement(startnode, namespace, localname, index);
			if (element != null) {

				return element;
			}
		}

		// Depth-first walk that looks, at each element, for the index-th matching child (0-based)
		// and returns it. The first element with more than index matches wins, e.g. index 1 gives
		// the second ds:Signature child of the first element holding two. The start node itself is
		// never returned, only children of visited nodes.
		Node startparent = startnode.getParentNode();
		Node processednode = null;
		while (true) {

			if (startnode == null)
			{

				return null;
			}

			// Only element nodes are inspected; text and comment nodes are just passed through.
			if (startnode.getNodeType() == Node.ELEMENT_NODE) {

				Element startelement = (Element) startnode;
				int count = XMLUtils.ChildCountOf(startelement, namespace, localname);

				if (count > index) {

					return XMLUtils.GetChildElementOf(startelement, namespace, localname, index);
				}
			}

			// mélységi bejárás: első gyermek, majd testvér
			processednode = startnode;
			startnode = startnode.getFirstChild();
			if (startnode == null) {

				startnode = processednode.getNextSibling();
			}

			while (startnode == null) // visszalépés a szülőkön át a következő testvérig
			{

				processednode = processednode.getParentNode();
				if (processednode == startparent) // visszaértünk a kiindulási szintre, nincs találat
				{

					return null;
				}

				startnode = processednode.getNextSibling();
			}

		}
	}

	/**
	 * Scans direct children in order. The namespace must equal the element's, and a null namespace
	 * matches only elements without one. result counts the matches from 0 until it reaches index.
	 */
	public static Element FindChildElement(Node node, String namespace, String localname, int index) {

		NodeList nodelist = node.getChildNodes();
		int n = nodelist.getLength();
		int result = -1;

		for (int i = 0; i < n; i++) {

			Node anode = nodelist.item(i);
			if (anode.getNodeType() == Node.ELEMENT_NODE) {

				String ns = anode.getNamespaceURI();
				String ln = anode.getLocalName();

				if ((namespace != null && ns != null && namespace.equals(ns)) || (namespace == null && ns == null)) {

					if (localname.equals(ln)) {

						if (++result == index) {

							return (Element) anode;
						}

					}
				}
			}
		}

		return null;
	}

	/**
	 * Szétdarabolja a szöveget len-nél nem hosszabb sorokra. Elválasztó karakterek: ' |\n'!
	 * 
	 * @param text
	 * @param len
	 * @return
	 */
	public static List WrapText(String text, int len) {

		// Default delimiters are space, vertical bar and newline.
		return WrapText(text, len, " |\n");
	}

	/**
	 * Szétdarabolja a szöveget len-nél nem hosszabb sorokra.
	 * 
	 * @param text
	 * @param len
	 * @param delims
	 * @return
	 */
	public static List WrapText(String text, int len, String delims) {

		ArrayList list = new ArrayList();

		if (UTIL_.Empty(text)) {

			return list;
		}

		// The tokenizer is created with the default whitespace delimiters, but nextToken(delims)
		// switches to the given set on every call.
		StringTokenizer stok = new StringTokenizer(text);
		StringBuffer line = new StringBuffer();
		String word = null;

		while (stok.hasMoreTokens()) {

			word = stok.nextToken(delims);

			// A word fits while line length plus word length stays below len; the appended space
			// is not counted. With len 10, "aaa bbb ccc" gives "aaa bbb " and then "ccc ". A first
			// word of at least len characters pushes an empty line before it.
			if ((line.length() + word.length()) < len) {

				line.append(word);
				line.append(" ");

			}
			else {

				list.add(new String(line));
				line.setLength(0);

				line.append(word);
				line.append(" ");
			}
		}

		// The last partial line is added after the loop.
		list.add(line);
		return list;
	}

	/**
	 * A megadott tanúsítvány közönséges végfelhasználói tanúsítványként tekinthető-e?
	 * 
	 * @param certificate
	 * @return
	 */
	public static boolean IsEndCertificate(X509Certificate certificate) {

		boolean retval = false;

		// getBasicConstraints returns -1 for certificates that are not CAs, so every certificate
		// without CA basic constraints counts as an end certificate.
		if (certificate.getBasicConstraints() == -1) {

			retval = true;
		}

		return retval;
	}

	/**
	 * A megadott tanúsítvány intermediate tanúsítványként tekinthető-e?
	 * 
	 * @param certificate
	 * @return
	 */
	public static boolean IsIntermediateCertificate(X509Certificate certificate) {

		boolean retval = false;

		// CA certificates with the keyCertSign bit count as intermediate, unless IsSelfSigned
		// makes them roots. A missing key-usage extension throws on indexing, and the result stays
		// false.
		if (certificate.getBasicConstraints() > -1) {

			// megvizsgaljuk a keyUsage bitmezőt...

			try {

				boolean[] keyusage = certificate.getKeyUsage();
				if (keyusage[5]) {
					retval = true;
				}

				// self-signed esetén root, nem intermediate
				if (IsSelfSigned(certificate)) {

					retval = false;
				}
			}
			catch (Throwable t) {
			}
		}

		return retval;
	}

	/**
	 * A megadott tanúsítvány root tanúsítványként tekinthető-e?
	 * 
	 * @param certificate
	 * @return
	 */
	public static boolean IsRootCertificate(X509Certificate certificate) {

		boolean retval = false;

		// A root needs the same CA and keyCertSign conditions plus a genuine self-signature.
		if (certificate.getBasicConstraints() > -1) {

			// megvizsgaljuk a keyUsage bitmezőt...

			try {

				boolean[] keyusage = certificate.getKeyUsage();
				if (keyusage[5]) {

					retval = true;
				}

				// csak self-signed
				if (!IsSelfSigned(certificate)) {

					retval = false;
				}
			}
			catch (Throwable t) {
			}
		}

		return retval;
	}

	/**
	 * Megállapítja, hogy a tanúsítvány keyUsage-e alapján aláírásra (digital signature vagy non repudiation) szolgál-e
	 * 
	 * @param certificate
	 * @return
	 */
	public static boolean CheckKeyUsageInSignerCertificate(X509Certificate certificate) {

		boolean retval = false;

		// getKeyUsage is null without the extension. The indexing inside the try then throws, and
		// the result is false.
		boolean[] keyusage = certificate.getKeyUsage();

		try {

			if (keyusage[1] || keyusage[0]) {

				retval = true;
			}

		}
		catch (Exception e) {
		}

		return retval;
	}

	/**
	 * Visszaadja, hogy milyen ellenőrzés legyen a keyusage-re
	 * 
	 * @param certificate
	 * @return
	 */
	public static int AdaptiveKeyUsageCheckType(X509Certificate certificate) {

		// Maps the key-usage pattern to a check code. Non-repudiation alone gives 2 and
		// digitalSignature alone gives 4. digitalSignature with other bits gives 3, and
		// non-repudiation with other bits but without digitalSignature gives 1. Any other pattern,
		// a missing extension, or an array shorter than nine bits keeps the default 2.
		int retval = 2;

		try {

			boolean[] keyusage = certificate.getKeyUsage();

			if (!keyusage[0] && keyusage[1] && !keyusage[2] && !keyusage[3] && !keyusage[4] && !keyusage[5] && !keyusage[6] && !keyusage[7] && !keyusage[8]) {

				// csak non repudiation

				retval = 2;
			}
			else if (keyusage[0] && !keyusage[1] && !keyusage[2] && !keyusage[3] && !keyusage[4] && !keyusage[5] && !keyusage[6] && !keyusage[7] && !keyusage[8]) {

				// csak digital signature

				retval = 4;
			}
			else if (keyusage[0]) {

				// digital signature más bitekkel együtt
				retval = 3;
			}
			else if (keyusage[1]) {

				// non repudiation más bitekkel együtt
				retval = 1;
			}

		}
		catch (Exception e) {
		}

		return retval;
	}

	/**
	 * SHA-1 ujjlenyomat alapján keres a trust anchor, intermediate, other ee, personal cert registry-ben.
	 * 
	 * @param control
	 * @param sha1fingerprint
	 * @return
	 * @throws LoginException
	 */
	public static X509Certificate SearchForCertificateBySHA1FingerPrint(A2ApiControl control, String sha1fingerprint) throws LoginException {

		// Registries are searched in a fixed order: trust anchors, intermediates, other end-entity
		// certificates, then personal ones. The first hit wins, so a certificate held in two
		// registries is returned from the earlier one.
		X509Certificate certificate = null;

		// trust anchor-ok között
		certificate = SearchForCertificateBySHA1FingerPrint(control.serviceGetTrustAnchorRegistry().getAll(), sha1fingerprint);
		if (certificate != null) {
			return certificate;
		}

		// intermediate cert-ek között
		certificate = SearchForCertificateBySHA1FingerPrint(control.serviceGetIntermediateCertRegistry().getAll(), sha1fingerprint);
		if (certificate != null) {
			return certificate;
		}

		// other ee -k között
		certificate = SearchForCertificateBySHA1FingerPrint(control.serviceGetOtherEECertRegistry().getAll(), sha1fingerprint);
		if (certificate != null) {
			return certificate;
		}

		// personal ee-k között
		certificate = SearchForCertificateBySHA1FingerPrint(control.serviceGetPersonalEECertRegistry().getAll(), sha1fingerprint);

		return certificate;
	}

	/**
	 * SHA-1 ujjlenyomat alapján keres a gyűjteményben
	 * 
	 * @param c
	 * @param sha1fingerprint
	 * @return
	 */
	public static X509Certificate SearchForCertificateBySHA1FingerPrint(Collection c, String sha1fingerprint) {

		// The collection may hold X509Certificate or TrustAnchor entries; other objects, and
		// anchors without a certificate, are skipped. The fingerprint must use
		// GetSHA1FingerPrint's uppercase colon form, and a null fingerprint never matches.
		X509Certificate certificate = null;
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			X509Certificate cert = null;

			if (o instanceof X509Certificate) {
				cert = (X509Certificate) o;
			}
			else if (o instanceof TrustAnchor) {
				TrustAnchor ta = (TrustAnchor) o;
				cert = ta.getTrustedCert();
			}

			if (cert == null) {
				continue;
			}

			String s = "";
			try {
				// If fingerprinting fails, the empty string is compared, which matches only an
				// empty search value.
				s = CommonUtils.GetSHA1FingerPrint(cert);
			}
			catch (Exception e) {
			}

			if (s.equals(sha1fingerprint)) {
				certificate = cert;
				break;
			}
		}

		return certificate;
	}

	/**
	 * Visszaadja az ismert tanusitványokat listában
	 * 
	 * @param control
	 * @return
	 * @throws LoginException
	 */
	public static List GetAllKnownCertificates(A2ApiControl control) throws LoginException {

		// Concatenates the four registries in the same order as the fingerprint search. A
		// certificate held in more than one registry appears more than once.
		List list = new ArrayList();

		AddCertificatesToList(control.serviceGetTrustAnchorRegistry().getAll(), list);
		AddCertificatesToList(control.serviceGetIntermediateCertRegistry().getAll(), list);
		AddCertificatesToList(control.serviceGetOtherEECertRegistry().getAll(), list);
		AddCertificatesToList(control.serviceGetPersonalEECertRegistry().getAll(), list);

		return list;
	}

	/**
	 * Unwraps TrustAnchors to their certificates and appends them without removing duplicates.
	 */
	public static void AddCertificatesToList(Collection c, List list) {

		X509Certificate certificate = null;
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			X509Certificate cert = null;

			if (o instanceof X509Certificate) {
				cert = (X509Certificate) o;
			}
			else if (o instanceof TrustAnchor) {
				TrustAnchor ta = (TrustAnchor) o;
				cert = ta.getTrustedCert();
			}

			if (cert != null) {
				list.add(cert);
			}
		}
	}

	/**
	 * Megállapítja, hogy a XAdES-1.3.2 támogatás elérhető-e
	 */
	public static boolean IsXAdES132Available() {

		boolean available = false;
		try {

			// Support is inferred from XMLUtils: format code 2 must map to the v1.3.2 namespace.
			// Any Throwable means unavailable.
			if ("http://uri.etsi.org/01903/v1.3.2#".equals(XMLUtils.GetXAdESNamespace(2))) {

				available = true;
			}
		}
		catch (Throwable t) {
		}

		return available;
	}

	/**
	 * Megállapítja, hogy a XAdES-1.4.1 támogatás elérhető-e
	 */
	public static boolean IsXAdES141Available() {

		boolean available = false;
		try {

			// Format code 4 is the one the reports print as XAdES v1.4.1. If StrictCheckFormatType
			// throws for it, the result is false.
			XMLSignatureFactory.StrictCheckFormatType(4);
			available = true;
		}
		catch (Throwable t) {
		}

		return available;
	}

	/**
	 * Üzenetablak megjelenítése az AWT eseményszálon; a '|' karakterek sortörésre cserélődnek.
	 * 
	 * @param comp
	 * @param app
	 * @param message
	 * @param title
	 * @param type JOptionPane.QUESTION_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE, ERROR_MESSAGE vagy PLAIN_MESSAGE
	 * @param icon
	 */
	public static void CreateMessageDialog(final Component comp, final App app, String message, String title, final int type, final Icon icon) {

		// Bars mark line breaks. "| " is replaced before "|" so the space after a bar does not
		// begin the next line; "a| b|c" becomes the three lines a, b and c.
		message = UTIL_Text.Replace(message, "| ", UTIL_.CRLF);
		message = UTIL_Text.Replace(message, "|", UTIL_.CRLF);

		// The read-only text area wraps at word boundaries within the scroll-pane size chosen
		// below.
		JTextArea textarea = new JTextArea(message);
		textarea.setEditable(false);
		textarea.setLineWrap(true);
		textarea.setWrapStyleWord(true);

		CreateMessageDialog(comp, app, textarea, title, type, icon);
	}

	public static void CreateMessageDialog(final Component comp, final App app, Object message, String title, final int type, final Icon icon) {

		if (title == null) {

			// A null title becomes the translated default caption.
			title = app.getAssistant().translateIt("Tájékoztatás");
		}

		if (!(message instanceof JScrollPane) && message instanceof JTextArea) {

			JTextArea textarea = (JTextArea) message;

			String text = textarea.getText();

			// The line count decides the scroll-pane size. CRLF pairs are counted first, and bare
			// newlines only when there are none. No break gives 25 by 10, one to four breaks give
			// 40 by 10, and five or more use GUI_'s default sizing.
			int crlf = UTIL_Text.CountOfOccurence(text, UTIL_.CRLF);
			if (crlf == 0) {
				crlf = UTIL_Text.CountOfOccurence(text, "\n");
			}

			if (crlf == 0) {
				// egy sorosak

				message = GUI_.CreateScrollPane((Component) message, 25, 10);

			}
			else if (crlf > 0 && crlf < 5) {

				message = GUI_.CreateScrollPane((Component) message, 40, 10);

			}
			else {

				message = GUI_.CreateScrollPane(textarea);
			}

		}

		// Final copies let the Runnable capture the arguments.
		final App app_ = app;
		final Object message_ = message;
		final String title_ = title;
		final int type_ = type;
		final Component comp_ = comp;
		final Icon icon_ = icon;

		Runnable r = new Runnable() {

			public void run() {

				// The parent is the dialog containing comp, else its frame, else the App's main
				// panel, so the message is placed relative to the window that asked for it.
				Component c = app_.getMainPanel();
				if (comp_ != null) {

					Dialog d = AppAssistant.GetParentDialog(comp_);
					if (d != null) {

						c = d;
					}
					else {

						Frame f = AppAssistant.GetParentFrame(comp_);
						if (f != null) {

							c = f;
						}
					}
				}

				// dialógusból hívva rövid várakozás a megjelenítés előtt
				if (comp_ instanceof Dialog) {

					UTIL_.LittleSleep(100);
				}

				if (icon_ == null) {

					JOptionPane.showMessageDialog(c, message_, title_, type_);
				}
				else {

					JOptionPane.showMessageDialog(c, message_, title_, type_, icon_);
				}
			}
		};

		// invokeLater returns at once, and the dialog is shown later on the event thread, so the
		// calling thread is not blocked.
		SwingUtilities.invokeLater(r);

	}

	/**
	 * Security provider információ
	 * 
	 * @return
	 */
	public static String SecurityProvidersInfo() {

		// Short form, without each provider's info text.
		return SecurityProvidersInfo(false);
	}

	public static String SecurityProvidersInfo(boolean detail) {

		String CRLF = "\n";
		String TAB = "\t";

		StringBuffer sb = new StringBuffer();

		sb.append(CRLF);
		sb.append("Installed Security Providers: ");

		StringBuffer sb1 = new StringBuffer();

		// A failure while reading the version properties drops the whole Java part, leaving no
		// half-written text.
		try {

			sb1.append(" [Java: ");
			sb1.append(System.getProperty("java.version"));
			sb1.append(" (");
			sb1.append(System.getProperty("java.runtime.version"));
			sb1.append(")");
			sb1.append("]");

		}
		catch (Exception e) {

			sb1.setLength(0);
		}

		sb.append(sb1);

		// display the providers
		Provider[] providers = Security.getProviders();
		int length = providers.length;
		for (int i = 0; i < length; i++) {

			sb.append(CRLF);
			sb.append(TAB);

			sb.append(i + 1);
			sb.append(": ");

			sb.append(providers[i].getName());
			sb.append(", ");
			sb.append(providers[i].getVersion());

			if (detail) {

				sb.append("  (");
				sb.append(providers[i].getInfo());
				sb.append(")");
			}
		}

		sb.append(CRLF);

		return sb.toString();
	}

	/**
	 * Megállapítja, hogy az adott osztálynevű security provider telepítve van-e
	 * 
	 * @param classname
	 * @return
	 */
	public static boolean IsKnownSecurityProvider(String classname) {

		boolean found = false;

		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {

			// Compares the provider's class name exactly, so a subclass does not match.
			if (providers[i].getClass().getName().equals(classname)) {

				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * JCE keystore lekérdezése
	 * 
	 * @param keystoretype
	 * @return
	 * @throws KeyStoreException
	 */
	public static KeyStore GetKeyStoreInstance(String keystoretype) throws KeyStoreException {

		Provider provider = null;
		String type = keystoretype;

		// Only PKCS12, in any letter case, is redirected to the provider registered under the name
		// in the code, and only if it is installed; the type is then uppercased for it. Any other
		// type, or a missing provider, uses the default lookup with the type as given, and
		// KeyStoreException propagates.
		if (keystoretype.equalsIgnoreCase("PKCS12") && Security.getProvider("TelviliaCryptoProvider") != null) {

			provider = Security.getProvider("TelviliaCryptoProvider");

			type = keystoretype.toUpperCase();
		}

		KeyStore keystore = null;

		if (provider == null) {

			keystore = KeyStore.getInstance(type);
		}
		else {

			keystore = KeyStore.getInstance(type, provider);
		}

		return keystore;
	}

	/**
	 * A megadott string alapértelmezett kódolású byte-jait UTF-8-ként értelmezi
	 * 
	 * @param s
	 * @return
	 */
	public static String ToUTF8(String s) {

		if (s == null) {
			return null;
		}

		try {
			// getBytes uses the platform default charset, and those bytes are then decoded as
			// UTF-8. ASCII text comes back unchanged, while other characters depend on the default
			// charset.
			byte bytes[] = s.getBytes();
			return new String(bytes, "UTF-8");

		}
		catch (IOException ioe) {
			// An unsupported encoding returns the exception message as the text instead of
			// throwing.
			return "" + ioe.getMessage();
		}
	}

	/**
	 * A felhasznált api verziók string reprezentációja
	 * 
	 * @return
	 */
	public static String ApiVersions() {

		// Each description is fetched inside its own try, so a failing source is skipped while the
		// others still appear, joined by CRLF.
		StringBuffer sb = new StringBuffer();

		try {
			sb.append(A2ApiVersion.Description());
		}
		catch (Throwable t) {
		}
		try {

			String s = ApiVersion.Description();
			if (!UTIL_.Empty(sb)) {

				sb.append(UTIL_.CRLF);
			}
			sb.append(s);
		}
		catch (Throwable t) {
		}
		// These two descriptions are reached by class name through reflection, so no compile-time
		// link to those classes exists.
		try {

			String s = (String) Class.forName("hu.telvilia.tsl.api.ApiVersion").getMethod("Description").invoke(null); // optional module, absent from the tree
			if (!UTIL_.Empty(sb)) {

				sb.append(UTIL_.CRLF);
			}
			sb.append(s);
		}
		catch (Throwable t) {
		}
		try {

			String s = (String) Class.forName("hu.telvilia.cryptosigno.api.pdf.ApiVersion").getMethod("Description").invoke(null); // optional module, absent from the tree
			if (!UTIL_.Empty(sb)) {

				sb.append(UTIL_.CRLF);
			}
			sb.append(s);
		}
		catch (Throwable t) {
		}

		return sb.toString();
	}

	/**
	 * Rövid stack trace készítése, null esetén \n a default separator
	 * 
	 * @param throwable
	 * @return
	 */
	public static String ShortStackTrace(Throwable throwable) {

		// The separator defaults to a newline.
		return ShortStackTrace(throwable, null);
	}

	public static String ShortStackTrace(Throwable throwable, String separator) {

		String sep = "\n";
		if (separator != null) {
			sep = separator;
		}

		StringBuffer sb = new StringBuffer();
		// Walks the cause chain, writing each throwable as class name plus message, e.g. "x.A:
		// outer\ny.B: inner\n". A separator follows every entry, including the last.
		while (throwable != null) {

			sb.append(throwable.getClass().getName());
			if (throwable.getMessage() != null) {

				String message = throwable.getMessage();

				// For the three unknown-issuer exception types, only the message's first line is
				// kept, dropping everything after the first newline.
				if (throwable instanceof UnknownCertificateIssuerException || throwable instanceof UnknownCRLIssuerException || throwable instanceof UnknownTrustAnchorException) {

					StringTokenizer stok = new StringTokenizer(message);
					if (stok.hasMoreTokens()) {

						String line = stok.nextToken("\n");
						message = line;
					}
				}

				sb.append(": ");
				sb.append(message);
			}
			sb.append(sep);

			throwable = throwable.getCause();
		}

		return sb.toString();
	}

	/**
	 * Rövid, tabulátorral behúzott stack trace készítése, null esetén \n a default separator
	 * 
	 * @param throwable
	 * @return
	 */
	public static String ShortStackTraceWithTab(Throwable throwable) {

		// The separator defaults to a newline.
		return ShortStackTraceWithTab(throwable, null);
	}

	public static String ShortStackTraceWithTab(Throwable throwable, String separator) {

		String sep = "\n";
		if (separator != null) {
			sep = separator;
		}

		StringBuffer sb = new StringBuffer();
		while (throwable != null) {

			// Same chain walk as ShortStackTrace, with a tab before each class name to fit the
			// tab-indented report layout.
			sb.append("\t").append(throwable.getClass().getName());
			if (throwable.getMessage() != null) {

				String message = throwable.getMessage();

				if (throwable instanceof UnknownCertificateIssuerException || throwable instanceof UnknownCRLIssuerException || throwable instanceof UnknownTrustAnchorException) {

					StringTokenizer stok = new StringTokenizer(message);
					if (stok.hasMoreTokens()) {

						String line = stok.nextToken("\n");
						message = line;
					}
				}

				sb.append(": ");
				sb.append(message);
			}
			sb.append(sep);

			throwable = throwable.getCause();
		}

		return sb.toString();
	}

	/**
	 * Rövid, sorszámos stack trace készítése, null esetén \n a default separator
	 * 
	 * @param throwable
	 * @return
	 */
	public static String ShortStackTraceWithLineNumber(Throwable throwable) {

		return ShortStackTraceWithLineNumber(throwable, null);
	}

	public static String ShortStackTraceWithLineNumber(Throwable throwable, String separator) {

		// Defaults to three frames per throwable.
		return ShortStackTraceWithLineNumber(throwable, separator, 3);
	}

	/**
	 * The first throwable prints only its message, without its class name. Each cause adds a
	 * "Caused by" line with class and message. Frames are indented by two spaces per nesting
	 * level.
	 */
	public static String ShortStackTraceWithLineNumber(Throwable throwable, String separator, int deepness) {

		String sep = "\n";
		if (separator != null) {
			sep = separator;
		}

		StringBuffer sb = new StringBuffer();

		Throwable t = throwable;
		int j = 1;
		while (t != null) {

			if (j > 1) {
				sb.append("\nCaused by: ").append(t.getClass().getName()).append(": ");
			}
			sb.append(t.getMessage());

			StackTraceElement[] trace = t.getStackTrace();

			if (trace != null) {
				for (int i = 0; i < trace.length; i++) {

					String classname = trace[i].getClassName();

					sb.append(sep);
					sb.append(UTIL_.Replicate("  ", j));
					sb.append(classname);
					// A frame's full text is added only when its line number is non-negative.
					// Frames without a known line show just the class name.
					if (trace[i].getLineNumber() >= 0) {

						sb.append(" (").append(trace[i]).append(")");
					}

					// With deepness 3 and ten frames, three frames are printed, followed by "... 7
					// more". Shorter traces print completely without the marker, and deepness 0 or
					// less prints every frame.
					if (deepness > 0 && (i + 1) == deepness) {

						sb.append(sep);
						sb.append(UTIL_.Replicate("  ", j));
						sb.append("... ");
						sb.append(trace.length - (i + 1)).append(" more");

						break;
					}
				}
			}

			t = t.getCause();
			j++;
		}

		return sb.toString();
	}

	/**
	 * 2 dátum ugyanazt mutatja e
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean EqualsDate(Date date1, Date date2) {

		// Two nulls are equal and a single null is not. Otherwise Date.equals compares the
		// millisecond values.
		if (date1 == null) {

			if (date2 == null) {
				return true;
			}

			return false;
		}

		if (date2 == null) {

			if (date1 == null) {
				return true;
			}

			return false;
		}

		return date1.equals(date2);
	}

	/**
	 * 2 tanusítvány egyenlő e, ujjlenyomat alapján
	 * 
	 * @param certificate1
	 * @param certificate2
	 * @return
	 */
	public static boolean EqualsCertificate(X509Certificate certificate1, X509Certificate certificate2) {

		// Two nulls are equal and a single null is not. Otherwise the SHA-256 fingerprints are
		// compared, so equal encodings mean equal certificates.
		if (certificate1 == null) {
			if (certificate2 == null) {
				return true;
			}
			return false;
		}
		if (certificate2 == null) {
			if (certificate1 == null) {
				return true;
			}
			return false;
		}

		// Distinct placeholders make any fingerprint failure compare unequal.
		String s1 = "a";
		String s2 = "b";
		try {
			s1 = CommonUtils.GetSHA256FingerPrint(certificate1);
			s2 = CommonUtils.GetSHA256FingerPrint(certificate2);
		}
		catch (Throwable t) {
		}

		return s1.equals(s2);
	}

	/**
	 * Rövidíti a filenevet, ha az hosszabb mint a megadott
	 * 
	 * @param filename
	 * @param maxlen
	 * @return
	 */
	public static String ShortenFileName(String filename, int maxlen) {

		if (UTIL_.Empty(filename)) {
			return filename;
		}
		if (filename.length() <= maxlen) {
			return filename;
		}

		try {

			// Cuts measure = len - maxlen + 3 characters around the middle and inserts "...".
			// Length 20 and maxlen 10 give halflen 10, measure 13, start 4 and end 17, so 4 + 3 +
			// 3 = 10 characters remain.
			int len = filename.length();
			int halflen = len / 2;
			int measure = len - maxlen + 3;
			int halfmeasure = measure / 2;

			int start = halflen - halfmeasure;
			int end = start + measure;

			StringBuffer sb = new StringBuffer();
			sb.append(filename.substring(0, start));
			sb.append("...");
			sb.append(filename.substring(end));

			return sb.toString();

		}
		catch (Throwable t) {
		}

		// Reached when substring throws, e.g. when maxlen is so small that start becomes negative;
		// the name is then returned unshortened.
		return filename;
	}

	/**
	 * Rövidíti a filenevet, ha az hosszabb mint a megadott (3 részre osztva)
	 * 
	 * @param filename
	 * @param maxlen
	 * @return
	 */
	public static String ShortenFileNameTierce(String filename, int maxlen) {

		if (UTIL_.Empty(filename)) {
			return filename;
		}
		if (filename.length() <= maxlen) {
			return filename;
		}

		try {

			// The cut starts near the first third. Length 20 and maxlen 10 give a third of 6,
			// measure 13, start 2 and end 15, keeping 2 + "..." + 5 = 10 characters.
			int len = filename.length();
			int halflen = len / 3;
			int measure = len - maxlen + 3;
			int halfmeasure = measure / 3;

			int start = halflen - halfmeasure;
			int end = start + measure;

			StringBuffer sb = new StringBuffer();
			sb.append(filename.substring(0, start));
			sb.append("...");
			sb.append(filename.substring(end));

			return sb.toString();

		}
		catch (Throwable t) {

		}

		return filename;
	}

	/**
	 * Visszaadja a tanusítvány subject alternative names mezőjéből a DNS-nevet!
	 * 
	 * @param cert
	 * @return
	 */
	public static String GetDNSNameFromSubjectAlternativeNames(X509Certificate cert) {

		// Returns "" when there are no alternative names or parsing them fails.
		String dnsname = new String();

		Collection c = null;
		try {
			c = cert.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException e1) {
		}

		if (c != null) {

			Iterator it = c.iterator();

			// Each entry is a two-element list of type code and value. The loop does not stop at a
			// match, so with several dNSName entries the last one is returned.
			while (it.hasNext()) {

				List list = (List) it.next();

				Integer ii = (Integer) list.get(0);
				int i = ii.intValue();

				if (i == 2) { // 0: otherName, 1: rfc822Name, 2: dNSName

					dnsname = (String) list.get(1);
				}

			}
		}

		return dnsname;
	}

	public static boolean IsPDFFile(File file) throws IOException {

		boolean retval = false;

		// The first four bytes are compared with the ASCII PDF header. A shorter file leaves zero
		// bytes in the buffer and never matches.
		byte[] pdfdesc = "%PDF".getBytes("UTF-8");

		FileInputStream fis = new FileInputStream(file);
		try {

			byte[] bytes = new byte[4];
			fis.read(bytes);

			// The stream is closed and nulled inside the try, so the finally block closes it only
			// after an exception. A failed open throws IOException to the caller.
			fis.close();
			fis = null;

			if (Arrays.equals(pdfdesc, bytes)) {

				retval = true;
			}

		}
		finally {

			if (fis != null) {

				try {
					fis.close();
					fis = null;
				}
				catch (IOException e) {
				}
			}
		}

		return retval;
	}

	/**
	 * reflectiont használva TimeStampType_v141 példányosítás
	 * 
	 * @param element
	 * @param baseuri
	 * @return
	 * @throws ApiXMLException
	 */
	public static TimeStampType GetTimeStampType_v141Instance(Element element, String baseuri) throws ApiXMLException {

		// Builds the v1.4.1 TimeStampType subclass by reflection, but only when
		// IsXAdES141Available is true. Otherwise, or on any reflective failure, null is returned.
		TimeStampType timestamptype = null;

		if (CommonUtils.IsXAdES141Available()) {

			CommonUtils cu = new CommonUtils();
			ClassLoader cl = cu.getClass().getClassLoader();

			try {

				Class clazz = cl.loadClass("hu.telvilia.cryptosigno.api.a2.xml.xades.TimeStampType_v141");

				Class[] parameterTypes = { cl.loadClass("org.w3c.dom.Element"), cl.loadClass("java.lang.String") };
				Object[] parameterValues = { element, baseuri };
				Constructor constructor = clazz.getConstructor(parameterTypes);

				timestamptype = (TimeStampType) constructor.newInstance(parameterValues);
			}
			catch (InvocationTargetException e) {

				// An ApiXMLException thrown by the constructor is unwrapped and rethrown, so
				// callers see the parse error. Other constructor exceptions are swallowed and give
				// null.
				if (e.getTargetException() instanceof ApiXMLException) {
					throw (ApiXMLException) e.getTargetException();
				}
			}
			catch (Throwable t) {

			}
		}

		return timestamptype;
	}

	/**
	 * Tanúsítványok válogatása típusuk szerint
	 * 
	 * @param allcertificates
	 * @param rootcertificates
	 * @param intermediatecertificates
	 */
	public static void SortOutCertificates(Collection allcertificates, Collection rootcertificates, Collection intermediatecertificates) {

		// Sorts into roots and intermediates only; end-entity and other certificates are dropped.
		SortOutCertificates(allcertificates, rootcertificates, intermediatecertificates, null, null);
	}

	/**
	 * Tanúsítványok válogatása típusuk szerint
	 * 
	 * @param allcertificates
	 * @param rootcertificates
	 * @param intermediatecertificates
	 * @param endcertificates
	 * @param othercertificates
	 */
	public static void SortOutCertificates(Collection allcertificates, Collection rootcertificates, Collection intermediatecertificates, Collection endcertificates,
			Collection othercertificates) {

		// Each certificate goes to the first class that matches, in the order root, intermediate,
		// end, other. A null target collection drops that class, and contains keeps duplicates
		// out. A CA certificate without keyCertSign, or without a key-usage extension, is none of
		// the first three and lands in other.
		Iterator it = allcertificates.iterator();
		while (it.hasNext()) {

			X509Certificate certificate = (X509Certificate) it.next();
			boolean added = false;

			if (CommonUtils.IsRootCertificate(certificate)) {

				if (rootcertificates != null && !rootcertificates.contains(certificate)) {
					rootcertificates.add(certificate);
				}

				continue;
			}

			if (CommonUtils.IsIntermediateCertificate(certificate)) {

				if (intermediatecertificates != null && !intermediatecertificates.contains(certificate)) {
					intermediatecertificates.add(certificate);
				}

				continue;
			}

			if (CommonUtils.IsEndCertificate(certificate)) {

				if (endcertificates != null && !endcertificates.contains(certificate)) {
					endcertificates.add(certificate);
				}

				continue;
			}

			if (othercertificates != null && !othercertificates.contains(certificate)) {
				othercertificates.add(certificate);
			}
		}
	}

	/**
	 * tanusitvanyok kiirasa sorszamozva
	 * 
	 * @param c
	 * @param title
	 * @return
	 */
	public static String PrintCertificatesFrom(Collection c, String title) {

		// Lists each certificate as "i/n: description", counting from 1, after an optional title
		// line. Every element is cast to X509Certificate.
		int n = c.size();
		int i = 1;

		StringBuffer sb = new StringBuffer();
		if (!UTIL_.Empty(title)) {

			sb.append("--- ").append(title).append(" ---").append("\n");
		}

		Iterator it = c.iterator();
		while (it.hasNext()) {

			X509Certificate certificate = (X509Certificate) it.next();

			sb.append(i).append("/").append(n).append(": ").append(Util.CertificateDescription(certificate)).append("\n");

			i++;
		}

		return sb.toString();
	}

	public static String X509SubjectName2XMLString(X509Certificate x509certificate) {

		String s = RFC2253Parser.normalize(x509certificate.getSubjectDN().getName());
		if (s.indexOf(".2.5.4.17") > -1) {

			s = Util.Replace(s, ".2.5.4.17", "2.5.4.17");
		}
		if (s.indexOf("2.5.4.17") > -1) {

			s = Util.Replace(s, "2.5.4.17", "PostalCode");
		}

		return s;
	}

	public static String X509IssuerName2XMLString(X509Certificate x509certificate) {

		// Issuer counterpart with the same postal-code rewrite.
		String s = RFC2253Parser.normalize(x509certificate.getIssuerDN().getName());
		if (s.indexOf(".2.5.4.17") > -1) {

			s = Util.Replace(s, ".2.5.4.17", "2.5.4.17");
		}
		if (s.indexOf("2.5.4.17") > -1) {

			s = Util.Replace(s, "2.5.4.17", "PostalCode");
		}

		return s;
	}

	public static String X509IssuerName2XMLString(X509CRL x509crl) {

		// CRL issuer counterpart with the same postal-code rewrite.
		String s = RFC2253Parser.normalize(x509crl.getIssuerDN().getName());
		if (s.indexOf(".2.5.4.17") > -1) {

			s = Util.Replace(s, ".2.5.4.17", "2.5.4.17");
		}
		if (s.indexOf("2.5.4.17") > -1) {

			s = Util.Replace(s, "2.5.4.17", "PostalCode");
		}

		return s;
	}

	/**
	 * Visszaadja a string-nek azt a részét, ami az utolsó pont után következik
	 * 
	 * @param str
	 * @return
	 */
	public static String SubstringFollowingLastDot(String str) {

		// Returns "" when str has no dot. str must not be null.
		String retval = "";
		int index = str.lastIndexOf(".");
		if (index > -1) {

			retval = UTIL_.Substr(str, index + 1 + 1);
		}

		return retval;
	}

	/**
	 * Megállapítja, hogy van-e az aláírásban unsigned properties bejegyzés
	 * 
	 * @param signatureelement
	 * @return
	 */
	public static boolean ContainsUnsignedProperties(Element signatureelement) {

		boolean retval = false;

		// A null element, no object with qualifying properties, or no UnsignedProperties each give
		// false.
		if (signatureelement != null) {

			Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(signatureelement);
			if (objectelement != null) {

				Element unsignedpropertieselement = XMLUtils.SelectUnsignedPropertiesFromObject(objectelement);
				if (unsignedpropertieselement != null) {

					retval = true;
				}
			}
		}

		return retval;
	}

	/**
	 * Megállapítja, hogy van-e a verifikált aláírásban unsigned properties bejegyzés
	 * 
	 * @param verificationresult
	 * @return
	 */
	public static boolean ContainsUnsignedProperties(XMLSignatureVerificationResult verificationresult) {

		boolean retval = false;

		try {

			// The result's XML is written to memory and its signature element is parsed back. Then
			// the same object and UnsignedProperties lookup as in the Element overload is run. Any
			// failure gives false.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			verificationresult.saveXMLTo(baos);

			Element signatureelement = Util.ReadSignatureElementFrom(new ByteArrayInputStream(baos.toByteArray()));
			if (signatureelement != null) {

				Element objectelement = XMLUtils.SelectObjectWithQualifyingProperties(signatureelement);
				if (objectelement != null) {

					Element unsignedpropertieselement = XMLUtils.SelectUnsignedPropertiesFromObject(objectelement);
					if (unsignedpropertieselement != null) {

						retval = true;
					}
				}
			}
		}
		catch (Throwable t) {
		}

		return retval;
	}
}
