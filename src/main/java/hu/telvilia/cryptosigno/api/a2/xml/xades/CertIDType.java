package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XAdES CertIDType, the "Cert" element of SigningCertificate, CertRefs and the attribute
 * certificate refs:
 * <pre>
 *   &lt;Cert URI="..."&gt;
 *     &lt;CertDigest&gt;ds:DigestMethod ds:DigestValue&lt;/CertDigest&gt;
 *     &lt;IssuerSerial&gt;ds:X509IssuerName ds:X509SerialNumber&lt;/IssuerSerial&gt;
 *   &lt;/Cert&gt;
 * </pre>
 * When parsed, the referenced certificate is looked up in the given certificates, then through
 * the URI, then in the registries of the API control, then among the certificates of the
 * enclosing Signature (KeyInfo and CertificateValues).
 */
public class CertIDType extends XMLType
{
  protected X509Certificate Certificate;
  protected String DigestAlgURI;
  protected String CertURI;
  protected String DigestValue;
  protected String IssuerName;
  protected String SerialNumber;

  /**
   * @param cert the referenced certificate
   * @param digestAlgURI digest method of CertDigest
   * @param uri the URI attribute, or null for none
   */
  public CertIDType(X509Certificate cert, String digestAlgURI, String uri) throws NullPointerException
  {
    if (cert == null)
    {
      throw new NullPointerException("null certificate");
    }
    Certificate = cert;
    DigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(digestAlgURI);
    CertURI = uri;
    IssuerName = cert.getIssuerX500Principal().getName();
    SerialNumber = cert.getSerialNumber().toString();
  }

  public CertIDType(Element el, String baseuri) throws ApiXMLException
  {
    this(el, baseuri, null, null, null);
  }

  public CertIDType(Element el, String baseuri, A2ApiControl control, StringBuffer verbose) throws ApiXMLException
  {
    this(el, baseuri, control, null, verbose);
  }

  public CertIDType(Element el, String baseuri, A2ApiControl control, X509Certificate[] certs, StringBuffer verbose) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    try
    {
      Element digest = XMLUtils.GetChildElementOf(el, ns, "CertDigest", 0);
      Element issuerSerial = XMLUtils.GetChildElementOf(el, ns, "IssuerSerial", 0);
      if (digest == null || issuerSerial == null)
      {
        throw new ApiXMLException("Cert element without CertDigest or IssuerSerial");
      }
      DigestAlgURI = ReadDigestAlgURI(digest);
      DigestValue = ReadDigestValue(digest);
      IssuerName = XMLUtils.GetTextFromIgnoreEmptyLines(XMLUtils.GetChildElementOf(issuerSerial, NAMESPACE_SPEC_XMLDSIG, TAG_X509IssuerName, 0)).trim();
      SerialNumber = XMLUtils.GetTextFromIgnoreEmptyLines(XMLUtils.GetChildElementOf(issuerSerial, NAMESPACE_SPEC_XMLDSIG, TAG_X509SerialNumber, 0)).trim();
      Attr uriAttr = el.getAttributeNodeNS(null, "URI");
      CertURI = uriAttr == null ? null : uriAttr.getValue();
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to parse CertIDType element", ex);
    }

    Certificate = resolve(el, baseuri, control, certs, verbose);

    TheState = 1;
    TheElement = el;
  }

  private X509Certificate resolve(Element el, String baseuri, A2ApiControl control, X509Certificate[] certs, StringBuffer verbose) throws ApiXMLException
  {
    StringBuffer errors = new StringBuffer();
    if (certs != null && certs.length > 0)
    {
      try
      {
        return XMLSignatureFactory.ResolveCertificate(certs, IssuerName, SerialNumber, DigestValue, DigestAlgURI, verbose);
      }
      catch (Exception e)
      {
        errors.append(e.getMessage()).append("; ");
      }
    }
    if (!Util.Empty(CertURI))
    {
      try
      {
        return XMLSignatureFactory.ResolveCertificate(el.getAttributeNodeNS(null, "URI"), baseuri, verbose);
      }
      catch (Exception e)
      {
        errors.append(e.getMessage()).append("; ");
      }
    }
    if (control != null)
    {
      try
      {
        return XMLSignatureFactory.ResolveCertificate(control, IssuerName, SerialNumber, DigestValue, DigestAlgURI, verbose);
      }
      catch (Exception e)
      {
        errors.append(e.getMessage()).append("; ");
      }
    }
    X509Certificate[] inSignature = CertificatesOfSignature(el);
    if (inSignature.length > 0)
    {
      try
      {
        return XMLSignatureFactory.ResolveCertificate(inSignature, IssuerName, SerialNumber, DigestValue, DigestAlgURI, verbose);
      }
      catch (Exception e)
      {
        errors.append(e.getMessage());
      }
    }
    throw new ApiXMLException("Unable to resolve certificate (" + IssuerName + ", " + SerialNumber + "): " + errors);
  }

  /** The certificates in ds:X509Certificate and EncapsulatedX509Certificate elements of the Signature holding el. */
  static X509Certificate[] CertificatesOfSignature(Element el)
  {
    Node n = el;
    while (n != null && !(NAMESPACE_SPEC_XMLDSIG.equals(n.getNamespaceURI()) && TAG_Signature.equals(n.getLocalName())))
    {
      n = n.getParentNode();
    }
    List found = new ArrayList();
    if (n != null)
    {
      addCertificates(found, ((Element) n).getElementsByTagNameNS(NAMESPACE_SPEC_XMLDSIG, TAG_X509Certificate));
      addCertificates(found, ((Element) n).getElementsByTagNameNS(NAMESPACE_SPEC_XADES, "EncapsulatedX509Certificate"));
      addCertificates(found, ((Element) n).getElementsByTagNameNS(NAMESPACE_SPEC_XADES_132, "EncapsulatedX509Certificate"));
    }
    return (X509Certificate[]) found.toArray(new X509Certificate[found.size()]);
  }

  private static void addCertificates(List list, NodeList elements)
  {
    for (int i = 0; i < elements.getLength(); i++)
    {
      try
      {
        String text = XMLUtils.GetTextFromIgnoreEmptyLines(elements.item(i));
        list.add(Util.CertificateFromBytes(Base64.decode(text)));
      }
      catch (Exception e)
      {
        // not a certificate: skipped
      }
    }
  }

  public X509Certificate getCertificate()
  {
    return Certificate;
  }

  public String getDigestAlgURI()
  {
    return DigestAlgURI;
  }

  public String getCertURI()
  {
    return CertURI;
  }

  /** True when the CertDigest matches the digest of the certificate. */
  public boolean checkDigest()
  {
    if (Certificate == null)
    {
      return false;
    }
    if (DigestValue == null)
    {
      return true;
    }
    try
    {
      return DigestValue.equals(Base64NoBreaks(DigestOf(Certificate.getEncoded(), DigestAlgURI)));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** Cert. */
  public String getBaseLocalName()
  {
    return "Cert";
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    Element elem;
    try
    {
      elem = createElementInCorrectNamespace(doc);
      if (CertURI != null)
      {
        elem.setAttributeNS(null, "URI", CertURI);
      }
      elem.appendChild(doc.createTextNode("\n"));
      elem.appendChild(createDigestAlgAndValue(doc, "CertDigest", DigestAlgURI, DigestOf(Certificate.getEncoded(), DigestAlgURI)));
      elem.appendChild(doc.createTextNode("\n"));
      Element is = CreateElementInNamespace(doc, getXAdESNamespace(), TAG_IssuerSerial);
      is.appendChild(doc.createTextNode("\n"));
      is.appendChild(CreateTextElement(doc, NAMESPACE_SPEC_XMLDSIG, TAG_X509IssuerName, IssuerName));
      is.appendChild(doc.createTextNode("\n"));
      is.appendChild(CreateTextElement(doc, NAMESPACE_SPEC_XMLDSIG, TAG_X509SerialNumber, new BigInteger(SerialNumber).toString()));
      is.appendChild(doc.createTextNode("\n"));
      elem.appendChild(is);
      elem.appendChild(doc.createTextNode("\n"));
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create CertIDType element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
