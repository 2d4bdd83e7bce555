package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the non-repudiation tokens: names read from certificates, and the reading and writing
 * of EANR elements.
 */
public class NRUtil implements NR_XMLStructure {

    /** OID of the emailAddress attribute of a distinguished name. */
    protected static final String OID_EMAIL = "1.2.840.113549.1.9.1";

    /** rfc822Name tag of a subject alternative name. */
    protected static final int SAN_RFC822 = 1;

    /**
     * The value of the first attribute named type (e.g. "CN", "O", "OU", or an OID) in the subject
     * of the certificate, or null if there is none.
     */
    public static String GetSubjectAttribute(X509Certificate certificate, String type) {
        if (certificate == null) {
            return null;
        }
        try {
            String rfc2253 = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, new java.util.HashMap() {{
                put(OID_EMAIL, "EMAILADDRESS");
            }});
            LdapName ldapname = new LdapName(rfc2253);
            List rdns = ldapname.getRdns();
            // LdapName lists the RDNs from the last to the first; the first of the name is wanted.
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn) rdns.get(i);
                if (rdn.getType().equalsIgnoreCase(type)) {
                    Object value = rdn.getValue();
                    if (value instanceof byte[]) {
                        return null;
                    }
                    return value.toString();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The common name of the subject, or the whole subject name if it has no CN. */
    public static String GetCommonName(X509Certificate certificate) {
        String cn = GetSubjectAttribute(certificate, "CN");
        if (cn == null && certificate != null) {
            cn = certificate.getSubjectX500Principal().getName();
        }
        return cn;
    }

    /**
     * The e-mail address of the subject: the first rfc822Name of the subject alternative names, or
     * the emailAddress attribute of the subject name; null if there is none.
     */
    public static String GetSubjectEmail(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            Collection names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (Iterator it = names.iterator(); it.hasNext();) {
                    List name = (List) it.next();
                    if (((Integer) name.get(0)).intValue() == SAN_RFC822) {
                        return (String) name.get(1);
                    }
                }
            }
        } catch (Exception e) {
            // a bad extension gives no address from there
        }
        return GetSubjectAttribute(certificate, "EMAILADDRESS");
    }

    // ---------------------------------------------------------------- XML

    /** A new EANR element with the eanr prefix. */
    public static Element CreateElement(Document doc, String localname) {
        return doc.createElementNS(NAMESPACE_SPEC_EANR, PREFIX_EANR + ":" + localname);
    }

    /** A new EANR element holding text; with a null text nothing is made and null returned. */
    public static Element CreateTextElement(Document doc, String localname, String text) {
        if (text == null) {
            return null;
        }
        Element e = CreateElement(doc, localname);
        e.appendChild(doc.createTextNode(text));
        return e;
    }

    /** Appends child (and a line break) to parent; a null child is skipped. */
    public static void Append(Element parent, Node child) {
        if (child == null) {
            return;
        }
        parent.appendChild(child);
        parent.appendChild(parent.getOwnerDocument().createTextNode("\n"));
    }

    /** Appends a text element; nothing for a null text. */
    public static void AppendText(Element parent, String localname, String text) {
        Append(parent, CreateTextElement(parent.getOwnerDocument(), localname, text));
    }

    /** Appends a date element in Zulu form; nothing for a null date. */
    public static void AppendDate(Element parent, String localname, Date date) {
        if (date != null) {
            AppendText(parent, localname, Util.FormatZuluDate(date));
        }
    }

    /** The first EANR child element named localname, or null. */
    public static Element GetChild(Element parent, String localname) {
        return Util.GetChildElementOf(parent, NAMESPACE_SPEC_EANR, localname, 0);
    }

    /** The first EANR child element named localname; an ApiXMLException if there is none. */
    public static Element GetMandatoryChild(Element parent, String localname) throws ApiXMLException {
        Element child = GetChild(parent, localname);
        if (child == null) {
            throw new ApiXMLException("No " + localname + " in " + parent.getLocalName());
        }
        return child;
    }

    /** Every EANR child element named localname, in document order. */
    public static List GetChildren(Element parent, String localname) {
        List list = new ArrayList();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && NAMESPACE_SPEC_EANR.equals(n.getNamespaceURI())
                    && localname.equals(n.getLocalName())) {
                list.add(n);
            }
        }
        return list;
    }

    /** The first child element of any name, or null. */
    public static Element GetFirstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The trimmed text of the first EANR child named localname, or null if there is none. */
    public static String GetChildText(Element parent, String localname) {
        Element child = GetChild(parent, localname);
        if (child == null) {
            return null;
        }
        return GetText(child);
    }

    /** The trimmed text content of the element. */
    public static String GetText(Element element) {
        String s = element.getTextContent();
        return s == null ? null : s.trim();
    }

    /** The date in the first EANR child named localname, or null; a bad date is an ApiXMLException. */
    public static Date GetChildDate(Element parent, String localname) throws ApiXMLException {
        String s = GetChildText(parent, localname);
        if (s == null) {
            return null;
        }
        Date d = Util.ParseZuluDate(s);
        if (d == null) {
            throw new ApiXMLException("Bad date in " + localname + ": " + s);
        }
        return d;
    }

    /** Checks that element is the EANR element named localname. */
    public static void CheckElement(Element element, String localname) throws ApiXMLException {
        if (element == null) {
            throw new NullPointerException("null element");
        }
        if (!NAMESPACE_SPEC_EANR.equals(element.getNamespaceURI()) || !localname.equals(element.getLocalName())) {
            throw new ApiXMLException("Not an EANR " + localname + " element: {" + element.getNamespaceURI() + "}"
                    + element.getLocalName());
        }
    }
}
