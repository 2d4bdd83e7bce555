package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509CRL;

import org.apache.xml.security.utils.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES CRLRef:
 * <pre>
 *   &lt;CRLRef&gt;
 *     &lt;DigestAlgAndValue&gt;ds:DigestMethod ds:DigestValue&lt;/DigestAlgAndValue&gt;
 *     &lt;CRLIdentifier URI="..."&gt;&lt;Issuer/&gt;&lt;IssueTime/&gt;&lt;Number/&gt;?&lt;/CRLIdentifier&gt;
 *   &lt;/CRLRef&gt;
 * </pre>
 * When parsed, the CRL is looked up by its digest in the RevocationValues of the enclosing
 * Signature, then through the URI.
 */
public class CRLRefType extends XMLType
{
  protected X509CRL CRL;
  protected String DigestAlgURI;
  protected String DigestValue;
  protected String CRLURI;

  public CRLRefType(X509CRL crl, String digestAlgURI, String uri) throws NullPointerException
  {
    if (crl == null)
    {
      throw new NullPointerException("null crl");
    }
    CRL = crl;
    DigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(digestAlgURI);
    CRLURI = uri;
  }

  public CRLRefType(Element el, String baseuri) throws ApiXMLException
  {
    this(el, baseuri, (StringBuffer) null);
  }

  public CRLRefType(Element el, String baseuri, StringBuffer verbose) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    Element digest = XMLUtils.GetChildElementOf(el, ns, "DigestAlgAndValue", 0);
    if (digest == null)
    {
      throw new ApiXMLException("CRLRef without DigestAlgAndValue");
    }
    DigestAlgURI = ReadDigestAlgURI(digest);
    DigestValue = ReadDigestValue(digest);
    Element id = XMLUtils.GetChildElementOf(el, ns, "CRLIdentifier", 0);
    Attr uriAttr = id == null ? null : id.getAttributeNodeNS(null, "URI");
    CRLURI = uriAttr == null ? null : uriAttr.getValue();
    CRL = XMLSignatureFactory.ResolveCRL(uriAttr, el, baseuri, DigestValue, DigestAlgURI, verbose);
    TheState = 1;
    TheElement = el;
  }

  public X509CRL getCRL()
  {
    return CRL;
  }

  public String getCRLURI()
  {
    return CRLURI;
  }

  public String getDigestAlgURI()
  {
    return DigestAlgURI;
  }

  /** True when DigestAlgAndValue matches the digest of the CRL. */
  public boolean checkDigest()
  {
    if (CRL == null)
    {
      return false;
    }
    if (DigestValue == null)
    {
      return true;
    }
    try
    {
      return MessageDigest.isEqual(Base64.decode(DigestValue), DigestOf(CRL.getEncoded(), DigestAlgURI));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public String getBaseLocalName()
  {
    return "CRLRef";
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    Element elem;
    try
    {
      String ns = getXAdESNamespace();
      elem = createElementInCorrectNamespace(doc);
      elem.appendChild(doc.createTextNode("\n"));
      elem.appendChild(createDigestAlgAndValue(doc, "DigestAlgAndValue", DigestAlgURI, DigestOf(CRL.getEncoded(), DigestAlgURI)));
      elem.appendChild(doc.createTextNode("\n"));
      Element id = CreateElementInNamespace(doc, ns, "CRLIdentifier");
      if (CRLURI != null)
      {
        id.setAttributeNS(null, "URI", CRLURI);
      }
      id.appendChild(doc.createTextNode("\n"));
      id.appendChild(CreateTextElement(doc, ns, "Issuer", CRL.getIssuerX500Principal().getName()));
      id.appendChild(doc.createTextNode("\n"));
      id.appendChild(CreateTextElement(doc, ns, "IssueTime", Util.FormatZuluDate(CRL.getThisUpdate())));
      id.appendChild(doc.createTextNode("\n"));
      BigInteger number = CRLNumber(CRL);
      if (number != null)
      {
        id.appendChild(CreateTextElement(doc, ns, "Number", number.toString()));
        id.appendChild(doc.createTextNode("\n"));
      }
      elem.appendChild(id);
      elem.appendChild(doc.createTextNode("\n"));
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create CRLRefType element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }

  /** The cRLNumber extension of crl, or null. */
  private static BigInteger CRLNumber(X509CRL crl) throws java.io.IOException
  {
    byte[] ext = crl.getExtensionValue(X509Extensions.CRLNumber.getId());
    if (ext == null)
    {
      return null;
    }
    DEROctetString os = (DEROctetString) new ASN1InputStream(ext).readObject();
    return ((DERInteger) new ASN1InputStream(os.getOctets()).readObject()).getValue();
  }
}
