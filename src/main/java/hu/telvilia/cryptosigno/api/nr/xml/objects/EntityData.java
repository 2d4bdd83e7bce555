package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A party of the token (subject, generator, requester): its name, e-mail address and certificate.
 * <pre>
 *   &lt;Subject&gt;&lt;Name/&gt;&lt;EmailAddress/&gt;?
 *     &lt;EntityCertificate&gt;
 *       &lt;CertID&gt;&lt;CertDigest&gt;ds:DigestMethod ds:DigestValue&lt;/CertDigest&gt;
 *         &lt;IssuerSerial&gt;ds:X509IssuerName ds:X509SerialNumber&lt;/IssuerSerial&gt;&lt;/CertID&gt;
 *       &lt;EncapsulatedX509Certificate/&gt;
 *     &lt;/EntityCertificate&gt;
 *   &lt;/Subject&gt;
 * </pre>
 * When read, the certificate must match its CertID.
 */
public class EntityData implements NR_XMLStructure {

    protected X509Certificate Certificate;
    protected String Name;
    protected String EmailAddress;

    /** Name is the subject name of the certificate, the e-mail address is the subject's. */
    public EntityData(X509Certificate certificate) throws NullPointerException {
        this(certificate, null, null);
    }

    /** A null name is the subject name of the certificate, a null e-mail the subject's address. */
    public EntityData(X509Certificate certificate, String name, String emailaddress) throws NullPointerException {
        if (certificate == null) {
            throw new NullPointerException("null certificate");
        }
        this.Certificate = certificate;
        this.Name = name != null ? name : certificate.getSubjectX500Principal().toString();
        this.EmailAddress = emailaddress != null ? emailaddress : NRUtil.GetSubjectEmail(certificate);
    }

    public EntityData(Element element) throws ApiXMLException {
        if (element == null) {
            throw new NullPointerException("null element");
        }
        try {
            this.Name = NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_Name));
            this.EmailAddress = NRUtil.GetChildText(element, TAG_EmailAddress);
            Element ec = NRUtil.GetMandatoryChild(element, TAG_EntityCertificate);
            String b64 = NRUtil.GetText(NRUtil.GetMandatoryChild(ec, TAG_EncapsulatedX509Certificate));
            this.Certificate = (X509Certificate) Util.CertificateFromBytes(Base64.decode(b64));
            Element certid = NRUtil.GetChild(ec, TAG_CertID);
            if (certid != null) {
                checkCertID(certid);
            }
        } catch (ApiXMLException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiXMLException("Unable to read " + element.getLocalName(), e);
        }
    }

    /** Compares the digest, issuer and serial number of the CertID with the certificate. */
    protected void checkCertID(Element certid) throws ApiXMLException {
        Element digest = NRUtil.GetMandatoryChild(certid, TAG_CertDigest);
        Element method = Util.GetChildElementOf(digest, NAMESPACE_SPEC_XMLDSIG, TAG_DigestMethod, 0);
        Element value = Util.GetChildElementOf(digest, NAMESPACE_SPEC_XMLDSIG, TAG_DigestValue, 0);
        if (method == null || value == null) {
            throw new ApiXMLException("Incomplete CertDigest");
        }
        String expected = XMLSignatureFactory.Base64EncodedDigestOf(Certificate, method.getAttributeNS(null, "Algorithm"));
        String got = NRUtil.GetText(value).replaceAll("\\s", "");
        if (!expected.equals(got)) {
            throw new ApiXMLException("The certificate does not match its CertDigest");
        }
        Element is = NRUtil.GetMandatoryChild(certid, TAG_IssuerSerial);
        Element in = Util.GetChildElementOf(is, NAMESPACE_SPEC_XMLDSIG, TAG_X509IssuerName, 0);
        Element sn = Util.GetChildElementOf(is, NAMESPACE_SPEC_XMLDSIG, TAG_X509SerialNumber, 0);
        if (in == null || sn == null
                || !new X500Principal(NRUtil.GetText(in)).equals(Certificate.getIssuerX500Principal())
                || !new BigInteger(NRUtil.GetText(sn)).equals(Certificate.getSerialNumber())) {
            throw new ApiXMLException("The certificate does not match its IssuerSerial");
        }
    }

    public X509Certificate getCertificate() {
        return Certificate;
    }

    public String getName() {
        return Name;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    /** Writes the entity in an element named localname (Subject, Generator or Requester). */
    public Element createElement(Document doc, String localname) throws ApiXMLException {
        Element e = NRUtil.CreateElement(doc, localname);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.AppendText(e, TAG_Name, Name);
        NRUtil.AppendText(e, TAG_EmailAddress, EmailAddress);
        Element ec = NRUtil.CreateElement(doc, TAG_EntityCertificate);
        ec.appendChild(doc.createTextNode("\n"));

        Element certid = NRUtil.CreateElement(doc, TAG_CertID);
        certid.appendChild(doc.createTextNode("\n"));
        Element digest = NRUtil.CreateElement(doc, TAG_CertDigest);
        digest.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns:ds", NAMESPACE_SPEC_XMLDSIG);
        Element method = doc.createElementNS(NAMESPACE_SPEC_XMLDSIG, "ds:" + TAG_DigestMethod);
        method.setAttributeNS(null, "Algorithm", DIGEST_ALG_SHA256);
        digest.appendChild(method);
        Element value = doc.createElementNS(NAMESPACE_SPEC_XMLDSIG, "ds:" + TAG_DigestValue);
        value.appendChild(doc.createTextNode(XMLSignatureFactory.Base64EncodedDigestOf(Certificate, DIGEST_ALG_SHA256)));
        digest.appendChild(value);
        NRUtil.Append(certid, digest);
        Element is = NRUtil.CreateElement(doc, TAG_IssuerSerial);
        is.setAttributeNS(NAMESPACE_SPEC_NS, "xmlns:ds", NAMESPACE_SPEC_XMLDSIG);
        Element in = doc.createElementNS(NAMESPACE_SPEC_XMLDSIG, "ds:" + TAG_X509IssuerName);
        in.appendChild(doc.createTextNode(Certificate.getIssuerX500Principal().getName()));
        is.appendChild(in);
        Element sn = doc.createElementNS(NAMESPACE_SPEC_XMLDSIG, "ds:" + TAG_X509SerialNumber);
        sn.appendChild(doc.createTextNode(Certificate.getSerialNumber().toString()));
        is.appendChild(sn);
        NRUtil.Append(certid, is);
        NRUtil.Append(ec, certid);

        try {
            NRUtil.AppendText(ec, TAG_EncapsulatedX509Certificate, Base64.encode(Certificate.getEncoded()));
        } catch (Exception x) {
            throw new ApiXMLException("Unable to encode the certificate", x);
        }
        NRUtil.Append(e, ec);
        return e;
    }
}
