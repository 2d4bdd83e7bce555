/*
 * Renders a parsed ASN.1 object tree as indented, human-readable text. dumpAsString accepts a
 * DERObject, or any DEREncodable, which it converts to a DERObject. It passes that object to
 * dumpObject with an empty prefix. dumpObject picks a branch by runtime type and recurses into
 * sequences, sets and tagged objects, and, when asked, into the contents of DER octet strings,
 * adding one indent per level. Object identifiers are labelled through GetOIDDesc, a fixed table
 * from dotted OIDs to names, and the caller's nl string serves as the line separator.
 */
package hu.telvilia.jce.provider.addendum;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.Enumeration;

public class ASN1Dump
{
    /**
     * Added to the prefix once per nesting level, so a child of a top-level sequence starts with
     * four spaces and a grandchild with eight.
     */
    private static String  indent = "    ";

	/**
	 * Returns one or more lines for obj, each starting with prefix; containers recurse with prefix
	 * plus indent. includeContent matters only for DER octet strings, whose bytes it asks to be
	 * parsed and shown as nested ASN.1.
	 */
	static String dumpObject(
		String			prefix,
		DERObject		obj,
		String			nl,
		boolean			includeContent)
	{
		if (obj instanceof ASN1Sequence)
		{
			StringBuffer buf = new StringBuffer();
			Enumeration		e = ((ASN1Sequence)obj).getObjects();
			String			tab = prefix + indent;

			buf.append(prefix);
			// BER is tested before DER, so an object matching both checks gets the BER label; any
			// other sequence is labelled plainly.
			if (obj instanceof BERSequence)
			{
				buf.append("BER Sequence");
			}
			else if (obj instanceof DERSequence)
			{
				buf.append("DER Sequence");
			}
			else
			{
				buf.append("Sequence");
			}
			buf.append(nl);
			while (e.hasMoreElements())
			{
				Object      o = e.nextElement();

				// A Java null, or an element equal to a DERNull, prints a bare NULL line at the
				// child indent instead of recursing.
				if (o == null || o.equals(new DERNull()))
				{
					buf.append(tab);
					buf.append("NULL");
					buf.append(nl);
				}
				else if (o instanceof DERObject)
				{
					buf.append(dumpObject(tab, (DERObject)o, nl, includeContent));
				}
				else
				{
					// Elements that are not DERObjects are cast to DEREncodable and converted with
					// getDERObject before the recursive call.
					buf.append(dumpObject(tab, ((DEREncodable)o).getDERObject(), nl, includeContent));
				}
			}
			return buf.toString();
		}
		else if (obj instanceof DERTaggedObject)
		{
			StringBuffer buf = new StringBuffer();
			String			tab = prefix + indent;

			buf.append(prefix);
			// Same BER-before-plain ordering as for sequences; the cast below is guaranteed by the
			// enclosing DERTaggedObject check.
			if (obj instanceof BERTaggedObject)
			{
				buf.append("BER Tagged [");
			}
			else
			{
				buf.append("Tagged [");
			}

      			DERTaggedObject	o = (DERTaggedObject)obj;

			buf.append(Integer.toString(o.getTagNo()));
			buf.append("]");
			// Implicit tags get a marker, so an implicit tag 0 prints "Tagged [0] IMPLICIT " with
			// a trailing space before nl, while an explicit one prints "Tagged [0]".
			if (!o.isExplicit())
			{
				buf.append(" IMPLICIT ");
			}
			buf.append(nl);
			
			// An empty tagged object has no inner object to dump, so a literal EMPTY line at the
			// child indent stands in for it.
			if (o.isEmpty())
			{
	      			buf.append(tab);
				buf.append("EMPTY");
				buf.append(nl);
			}
			else
			{
	      			buf.append(dumpObject(tab, o.getObject(), nl, includeContent));
			}

			return buf.toString();
		}
		else if (obj instanceof BERSet)
		{
			// This branch precedes the DERSet one, so an object matching both checks is labelled
			// BER Set.
			StringBuffer buf = new StringBuffer();
			Enumeration		e = ((ASN1Set)obj).getObjects();
			String			tab = prefix + indent;

			buf.append(prefix);
			buf.append("BER Set");
			buf.append(nl);
			while (e.hasMoreElements())
			{
				Object o = e.nextElement();
				
				// Only a Java null prints NULL here; unlike the sequence branch, a DERNull element
				// is passed to dumpObject like any other element.
				if (o == null)
				{
					buf.append(tab);
					buf.append("NULL");
					buf.append(nl);
				}
				else if (o instanceof DERObject)
				{
					buf.append(dumpObject(tab, (DERObject)o, nl, includeContent));
				}
				else
				{
					buf.append(dumpObject(tab, ((DEREncodable)o).getDERObject(), nl, includeContent));
				}
			}
			return buf.toString();
		}
		else if (obj instanceof DERSet)
		{
			// Same walk as the BER set branch, differing only in the label.
			StringBuffer buf = new StringBuffer();
			Enumeration		e = ((ASN1Set)obj).getObjects();
			String			tab = prefix + indent;

			buf.append(prefix);
			buf.append("DER Set");
			buf.append(nl);
			while (e.hasMoreElements())
			{
				Object o = e.nextElement();
				
				if (o == null)
				{
					buf.append(tab);
					buf.append("NULL");
					buf.append(nl);
				}
				else if (o instanceof DERObject)
				{
					buf.append(dumpObject(tab, (DERObject)o, nl, includeContent));
				}
				else
				{
					buf.append(dumpObject(tab, ((DEREncodable)o).getDERObject(), nl, includeContent));
				}
			}
			return buf.toString();
		}
		else if (obj instanceof DERObjectIdentifier)
		{
			String strOid = ((DERObjectIdentifier)obj).getId();
			return prefix + "ObjectIdentifier(" + ((DERObjectIdentifier)obj).getId() + ")" + GetOIDDesc(strOid) + nl;
		}
		else if (obj instanceof DERBoolean)
		{
			return prefix + "Boolean(" + ((DERBoolean)obj).isTrue()+ ")" + nl;
		}
		else if (obj instanceof DERInteger)
		{
			// getValue gives a BigInteger, so integers of any size print in full decimal.
			return prefix + "Integer(" + ((DERInteger)obj).getValue() + ")" + nl;
		}
		else if (obj instanceof BERConstructedOctetString)
		{
			// Constructed BER octet strings report only their octet count and are never expanded,
			// whatever includeContent says; this branch precedes the DEROctetString one, so it
			// wins for objects matching both.
			return prefix + "BER Constructed Octet String" + "[" + ((ASN1OctetString)obj).getOctets().length + "] " + nl;
		}
		else if (obj instanceof DEROctetString)
		{
			// Without includeContent only the length is shown, e.g. a 20-byte string prints "DER
			// Octet String[20] ".
			if (!includeContent) {
				return prefix + "DER Octet String" + "[" + ((ASN1OctetString)obj).getOctets().length + "] " + nl;
			}
			StringBuffer buf = new StringBuffer();
			buf.append(prefix + "DER Octet String" + "[" + ((ASN1OctetString)obj).getOctets().length + "] " + nl);
			// With includeContent the octets are parsed as one ASN.1 object and dumped between
			// marker lines one indent deeper. The nested dump passes false, so octet strings
			// inside it show only their length and expansion stops after one level.
			ASN1InputStream bIn = new ASN1InputStream(((ASN1OctetString)obj).getOctets());
			DERObject obj2 = null;
			try {
			    obj2 = bIn.readObject();
			    String tab = prefix + indent;
			    buf.append(tab+"--- encapsulates ---"+nl);
			    // readObject returns null when the octets are empty, leaving just the two marker
			    // lines.
			    buf.append(obj2 == null ? "" : dumpObject(tab, obj2, nl, false));
			    buf.append(tab+"--------------------"+nl);
			} catch ( IOException ex ) {
			    // If parsing throws, no marker lines are written and the exception message is
			    // appended with no prefix or nl, so the next output continues on the same line.
			    buf.append(ex.getMessage());
			}
			return buf.toString();
		}
		else if (obj instanceof DERBitString)
		{
			// Shows the byte count of the bit string's data and its number of unused pad bits,
			// e.g. "DER Bit String[3, 4] " for 3 bytes with 4 pad bits.
			return prefix + "DER Bit String" + "[" + ((DERBitString)obj).getBytes().length + ", " + ((DERBitString)obj).getPadBits() + "] " + nl;
		}
		else if (obj instanceof DERIA5String)
		{
			// Each string type prints its decoded text in parentheses, then a space before nl.
			return prefix + "IA5String(" + ((DERIA5String)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERUTF8String)
		{
			return prefix + "UTF8String(" + ((DERUTF8String)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERPrintableString)
		{
			return prefix + "PrintableString(" + ((DERPrintableString)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERVisibleString)
		{
			return prefix + "VisibleString(" + ((DERVisibleString)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERBMPString)
		{
			return prefix + "BMPString(" + ((DERBMPString)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERT61String)
		{
			return prefix + "T61String(" + ((DERT61String)obj).getString() + ") " + nl;
		}
		else if (obj instanceof DERUTCTime)
		{
			// Both time types print the string getTime returns inside parentheses.
			return prefix + "UTCTime(" + ((DERUTCTime)obj).getTime() + ") " + nl;
		}
		else if (obj instanceof DERGeneralizedTime)
		{
			return prefix + "GeneralizedTime(" + ((DERGeneralizedTime)obj).getTime() + ") " + nl;
		}
		else if (obj instanceof DERUnknownTag)
		{
			// The tag is written in lowercase hex by Integer.toString with radix 16 and the
			// contents as hex via Hex.encode, e.g. tag 10 with bytes 0x01 0xFF gives "Unknown a
			// 01ff".
			return prefix + "Unknown " + Integer.toString(((DERUnknownTag)obj).getTag(), 16) + " " + new String(Hex.encode(((DERUnknownTag)obj).getData())) + nl;
		}
		else
		{
			// Any type not matched above prints its toString on a single line.
			return prefix + obj.toString() + nl;
		}
	}

	/**
	 * Shortcut that never expands octet-string contents.
	 */
	public static String dumpAsString(
		Object obj,
		String nl)
	{
		return dumpAsString(obj, nl, false);
	}
	
	/**
	 * Entry point for a whole tree: the empty prefix leaves top-level lines unindented, and a
	 * DEREncodable wrapper is first converted with getDERObject.
	 */
	public static String dumpAsString(
		Object obj,
		String nl,
		boolean includeContent)
	{
		if (obj instanceof DERObject)
		{
			return dumpObject("", (DERObject)obj, nl, includeContent);
		}
		else if (obj instanceof DEREncodable)
		{
			return dumpObject("", ((DEREncodable)obj).getDERObject(), nl, includeContent);
		}
		
		// Objects that are neither DERObject nor DEREncodable are not dumped; the message uses
		// their toString instead.
		return "unknown object type " + obj.toString();
	}

	/**
	 * Maps an exact dotted OID string to a short name through a chain of equals tests. Anything
	 * unlisted, including children of listed arcs such as 2.5.4.3.1, returns the empty string.
	 * Most names carry a leading space so the caller can append them directly after a closing
	 * parenthesis.
	 */
	public static String GetOIDDesc(String strOID) {
		String strDesc = "";
		if (strOID.equals("2.5.4.3")) {
			strDesc = " id-at-commonName";
		} else if (strOID.equals("2.5.4.4")) {
			strDesc = " id-at-surname";
		} else if (strOID.equals("2.5.4.5")) {
			strDesc = " id-at-serialNumber";
		} else if (strOID.equals("2.5.4.6")) {
			strDesc = " id-at-countryName";
		} else if (strOID.equals("2.5.4.7")) {
			strDesc = " id-at-localityName";
		} else if (strOID.equals("2.5.4.8")) {
			strDesc = " id-at-stateOrProvinceName";
		} else if (strOID.equals("2.5.4.9")) {
			strDesc = " id-at-streetAddress";
		} else if (strOID.equals("2.5.4.10")) {
			strDesc = " id-at-organizationName";
		} else if (strOID.equals("2.5.4.11")) {
			strDesc = " id-at-organizationalUnitName";
		} else if (strOID.equals("2.5.4.12")) {
			strDesc = " id-at-title";
		} else if (strOID.equals("2.5.4.13")) {
			strDesc = " id-at-description";
		} else if (strOID.equals("2.5.4.14")) {
			strDesc = " id-at-searchGuide";
		} else if (strOID.equals("2.5.4.15")) {
			strDesc = " id-at-businessCategory";
		} else if (strOID.equals("2.5.4.16")) {
			strDesc = " id-at-postalAddress";
		} else if (strOID.equals("2.5.4.17")) {
			strDesc = " id-at-postalCode";
		} else if (strOID.equals("2.5.4.18")) {
			strDesc = " id-at-postOfficeBox";
		} else if (strOID.equals("2.5.4.19")) {
			strDesc = " id-at-physicalDeliveryOfficeName";
		} else if (strOID.equals("2.5.4.20")) {
			strDesc = " id-at-telephoneNumber";
		} else if (strOID.equals("2.5.4.21")) {
			strDesc = " id-at-telexNumber";
		} else if (strOID.equals("2.5.4.22")) {
			strDesc = " id-at-teletexTerminalIdentifier";
		} else if (strOID.equals("2.5.4.23")) {
			strDesc = " id-at-facsimileTelephoneNumber";
		} else if (strOID.equals("2.5.4.24")) {
			strDesc = " id-at-x121Address";
		} else if (strOID.equals("2.5.4.25")) {
			strDesc = " id-at-internationalISDNNumber";
		} else if (strOID.equals("2.5.4.26")) {
			strDesc = " id-at-registeredAddress";
		} else if (strOID.equals("2.5.4.27")) {
			strDesc = " id-at-destinationIndicator";
		} else if (strOID.equals("2.5.4.28")) {
			strDesc = " id-at-preferredDeliveryMethod";
		} else if (strOID.equals("2.5.4.29")) {
			strDesc = " id-at-presentationAddress";
		} else if (strOID.equals("2.5.4.30")) {
			strDesc = " id-at-supportedApplicationContext";
		} else if (strOID.equals("2.5.4.31")) {
			strDesc = " id-at-member";
		} else if (strOID.equals("2.5.4.32")) {
			strDesc = " id-at-owner";
		} else if (strOID.equals("2.5.4.33")) {
			strDesc = " id-at-roleOccupant";
		} else if (strOID.equals("2.5.4.34")) {
			strDesc = " id-at-seeAlso";
		} else if (strOID.equals("2.5.4.35")) {
			strDesc = " id-at-userPassword";
		} else if (strOID.equals("2.5.4.36")) {
			strDesc = " id-at-userCertificate";
		} else if (strOID.equals("2.5.4.37")) {
			strDesc = " id-at-cACertificate";
		} else if (strOID.equals("2.5.4.38")) {
			strDesc = " id-at-authorityRevocationList";
		} else if (strOID.equals("2.5.4.39")) {
			strDesc = " id-at-certificateRevocationList";
		} else if (strOID.equals("2.5.4.40")) {
			strDesc = " id-at-crossCertificatePair";
		} else if (strOID.equals("2.5.4.41")) {
			strDesc = " id-at-name";
		} else if (strOID.equals("2.5.4.42")) {
			strDesc = " id-at-givenName";
		} else if (strOID.equals("2.5.4.43")) {
			strDesc = " id-at-initials";
		} else if (strOID.equals("2.5.4.44")) {
			strDesc = " id-at-generationQualifier";
		} else if (strOID.equals("2.5.4.45")) {
			strDesc = " id-at-uniqueIdentifier";
		} else if (strOID.equals("2.5.4.46")) {
			strDesc = " id-at-dnQualifier";
		} else if (strOID.equals("2.5.4.47")) {
			strDesc = " id-at-enchancedSearchGuide";
		} else if (strOID.equals("2.5.4.48")) {
			strDesc = " id-at-protocolInformation";
		} else if (strOID.equals("2.5.4.49")) {
			strDesc = " id-at-distinguishedName";
		} else if (strOID.equals("2.5.4.50")) {
			strDesc = " id-at-uniqueMember";
		} else if (strOID.equals("2.5.4.51")) {
			strDesc = " id-at-houseIdentifier";
		} else if (strOID.equals("2.5.4.52")) {
			strDesc = " id-at-supportedAlgorithms";
		} else if (strOID.equals("2.5.4.53")) {
			strDesc = " id-at-deltaRevocationList";
		} else if (strOID.equals("2.5.4.58")) {
			strDesc = " id-at-attributeCertificate";
		} else if (strOID.equals("2.5.4.65")) {
			strDesc = " id-at-pseudonym";
		} else if (strOID.equals("2.5.29.35")) {
			// Certificate extension OIDs under 2.5.29 follow, mixed with PKIX arcs under
			// 1.3.6.1.5.5.7; each test compares the whole string, so the order of the branches
			// does not change the result.
			strDesc = " id-ce-authorityKeyIdentifier";
		} else if (strOID.equals("2.5.29.14")) {
			strDesc = " id-ce-subjectKeyIdentifier";
		} else if (strOID.equals("2.5.29.15")) {
			strDesc = " id-ce-keyUsage";
		} else if (strOID.equals("2.5.29.16")) {
			strDesc = " id-ce-privateKeyUsagePeriod";
		} else if (strOID.equals("2.5.29.32")) {
			strDesc = " id-ce-certificatePolicies";
		} else if (strOID.equals("2.5.29.32.0")) {
			// 2.5.29.32.0 needs its own entry because matching is on the whole string, not on
			// prefixes.
			strDesc = " anyPolicy";
		} else if (strOID.equals("1.3.6.1.5.5.7.2")) {
			strDesc = " id-qt";
		} else if (strOID.equals("1.3.6.1.5.5.7.2.1")) {
			strDesc = " id-qt-cps";
		} else if (strOID.equals("1.3.6.1.5.5.7.2.2")) {
			strDesc = " id-qt-unotice";
		} else if (strOID.equals("2.5.29.33")) {
			strDesc = " id-ce-policyMappings";
		} else if (strOID.equals("2.5.29.17")) {
			strDesc = " id-ce-subjectAltName";
		} else if (strOID.equals("2.5.29.18")) {
			strDesc = " id-ce-issuerAltName";
		} else if (strOID.equals("2.5.29.9")) {
			strDesc = " id-ce-subjectDirectoryAttributes";
		} else if (strOID.equals("2.5.29.19")) {
			strDesc = " id-ce-basicConstraints";
		} else if (strOID.equals("2.5.29.30")) {
			strDesc = " id-ce-nameConstraints";
		} else if (strOID.equals("2.5.29.36")) {
			strDesc = " id-ce-policyConstraints";
		} else if (strOID.equals("2.5.29.37")) {
			strDesc = " id-ce-extKeyUsage";
		} else if (strOID.equals("2.5.29.37.0")) {
			strDesc = " anyExtendedKeyUsage";
		} else if (strOID.equals("1.3.6.1.5.5.7.3")) {
			strDesc = " id-kp";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.1")) {
			strDesc = " id-kp-serverAuth";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.2")) {
			strDesc = " id-kp-clientAuth";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.3")) {
			strDesc = " id-kp-codeSigning";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.4")) {
			strDesc = " id-kp-emailProtection";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.5")) {
			strDesc = " id-kp-ipsecEndSystem";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.6")) {
			strDesc = " id-kp-ipsecTunnel";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.7")) {
			strDesc = " id-kp-ipsecUser";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.8")) {
			strDesc = " id-kp-timeStamping";
		} else if (strOID.equals("1.3.6.1.5.5.7.3.9")) {
			strDesc = " id-kp-OCSPSigning";
		} else if (strOID.equals("2.5.29.31")) {
			strDesc = " id-ce-cRLDistributionPoint";
		} else if (strOID.equals("2.5.29.54")) {
			strDesc = " id-ce-inhibitAnyPolicy";
		} else if (strOID.equals("2.5.29.46")) {
			strDesc = " id-ce-freshestCRL";
		} else if (strOID.equals("1.3.6.1.5.5.7.1")) {
			strDesc = " id-pe";
		} else if (strOID.equals("1.3.6.1.5.5.7.1.1")) {
			strDesc = " id-pe-authorityInfoAccess";
		} else if (strOID.equals("1.3.6.1.5.5.7.48")) {
			strDesc = " id-ad";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.2")) {
			strDesc = " id-ad-caIssuers";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.1")) {
			strDesc = " id-ad-ocsp";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.1.2")) {
			strDesc = " id-pkix-ocsp-nonce";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.1.3")) {
			strDesc = " id-pkix-ocsp-crl";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.1.5")) {
			strDesc = " id-pkix-ocsp-nocheck";
		} else if (strOID.equals("1.3.6.1.5.5.7.1.11")) {
			strDesc = " id-pe-subjectInfoAccess";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.5")) {
			strDesc = " id-ad-caRepository";
		} else if (strOID.equals("1.3.6.1.5.5.7.48.3")) {
			strDesc = " id-ad-timeStamping";
		} else if (strOID.equals("1.3.6.1.5.5.7.1.3")) {
			strDesc = " id-pe-qcStatements";
		} else if (strOID.equals("1.3.6.1.5.5.7.11")) {
			strDesc = " id-qcs";
		} else if (strOID.equals("1.3.6.1.5.5.7.11.1")) {
			strDesc = " id-qcs-pkixQCSyntax-v1";
		} else if (strOID.equals("1.3.6.1.5.5.7.11.2")) {
			strDesc = " id-qcs-pkixQCSyntax-v2";
		} else if (strOID.equals("0.4.0.1862.1")) {
			// Qualified-certificate statement OIDs under 0.4.0.1862.1.
			strDesc = " id-etsi-qcs";
		} else if (strOID.equals("0.4.0.1862.1.1")) {
			strDesc = " id-etsi-qcs-QcCompliance";
		} else if (strOID.equals("0.4.0.1862.1.2")) {
			strDesc = " id-etsi-qcs-QcLimitValue";
		} else if (strOID.equals("0.4.0.1862.1.3")) {
			strDesc = " id-etsi-qcs-QcRetentionPeriod";
		} else if (strOID.equals("0.4.0.1862.1.4")) {
			strDesc = " id-etsi-qcs-QcSSCD";
		} else if (strOID.equals("1.3.6.1.5.5.7.1.4")) {
			strDesc = " id-pe-ac-auditIdentity";
		} else if (strOID.equals("2.5.29.55")) {
			strDesc = " id-ce-targetInformation";
		} else if (strOID.equals("2.5.29.56")) {
			strDesc = "id-ce-noRevAvail";
		} else if (strOID.equals("1.2.840.113549.1.1.5")) {
			// Two RSA algorithm identifiers end the table: SHA-1 with RSA signature and plain RSA
			// encryption.
			strDesc = " SHA1withRSA";
		} else if (strOID.equals("1.2.840.113549.1.1.1")) {
			strDesc = " RSA encryption";
		}
		// An empty result means no branch matched, and dumpObject then adds nothing after the OID.
		return strDesc;
	}
}
