package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.security.MessageDigest;

import org.apache.xml.security.utils.Base64;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.X509Name;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES OCSPRef:
 * <pre>
 *   &lt;OCSPRef&gt;
 *     &lt;OCSPIdentifier URI="..."&gt;&lt;ResponderID/&gt;&lt;ProducedAt/&gt;&lt;/OCSPIdentifier&gt;
 *     &lt;DigestAlgAndValue&gt;ds:DigestMethod ds:DigestValue&lt;/DigestAlgAndValue&gt;
 *   &lt;/OCSPRef&gt;
 * </pre>
 * ResponderID holds the name as text in XAdES 1.2.2 and a ByName or ByKey child in 1.3.2. When
 * parsed, the response is looked up by its digest in the RevocationValues of the enclosing
 * Signature, then through the URI.
 */
public class OCSPRefType extends XMLType
{
  protected OCSPResponse_ OCSPResponse;
  protected String DigestAlgURI;
  protected String DigestValue;
  protected String OCSPResponseURI;

  public OCSPRefType(OCSPResponse_ response, String digestAlgURI, String uri) throws NullPointerException
  {
    if (response == null)
    {
      throw new NullPointerException("null ocspresponse");
    }
    OCSPResponse = response;
    DigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(digestAlgURI);
    OCSPResponseURI = uri;
  }

  public OCSPRefType(Element el, String baseuri) throws ApiXMLException
  {
    this(el, baseuri, (StringBuffer) null);
  }

  public OCSPRefType(Element el, String baseuri, StringBuffer verbose) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    Element digest = XMLUtils.GetChildElementOf(el, ns, "DigestAlgAndValue", 0);
    if (digest == null)
    {
      throw new ApiXMLException("OCSPRef without DigestAlgAndValue");
    }
    DigestAlgURI = ReadDigestAlgURI(digest);
    DigestValue = ReadDigestValue(digest);
    Element id = XMLUtils.GetChildElementOf(el, ns, "OCSPIdentifier", 0);
    Attr uriAttr = id == null ? null : id.getAttributeNodeNS(null, "URI");
    OCSPResponseURI = uriAttr == null ? null : uriAttr.getValue();
    OCSPResponse = XMLSignatureFactory.ResolveOCSPResponse(uriAttr, el, baseuri, DigestValue, DigestAlgURI, verbose);
    TheState = 1;
    TheElement = el;
  }

  public OCSPResponse_ getOCSPResponse()
  {
    return OCSPResponse;
  }

  public String getOCSPResponseURI()
  {
    return OCSPResponseURI;
  }

  public String getDigestAlgURI()
  {
    return DigestAlgURI;
  }

  /** True when DigestAlgAndValue matches the digest of the response. */
  public boolean checkDigest()
  {
    if (OCSPResponse == null)
    {
      return false;
    }
    if (DigestValue == null)
    {
      return true;
    }
    try
    {
      return MessageDigest.isEqual(Base64.decode(DigestValue), DigestOf(OCSPResponse.getEncoded(), DigestAlgURI));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public String getBaseLocalName()
  {
    return "OCSPRef";
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    Element elem;
    try
    {
      String ns = getXAdESNamespace();
      BasicOCSPResponse basic = OCSPResponse.getBasicOCSPResponse().toASN1Object();
      elem = createElementInCorrectNamespace(doc);
      elem.appendChild(doc.createTextNode("\n"));
      Element id = CreateElementInNamespace(doc, ns, "OCSPIdentifier");
      if (OCSPResponseURI != null)
      {
        id.setAttributeNS(null, "URI", OCSPResponseURI);
      }
      id.appendChild(doc.createTextNode("\n"));
      Element responder = CreateElementInNamespace(doc, ns, "ResponderID");
      ResponderID rid = basic.getTbsResponseData().getResponderID();
      ASN1TaggedObject tagged = (ASN1TaggedObject) rid.toASN1Object();
      if (tagged.getTagNo() == 1)
      {
        String name = X509Name.getInstance(tagged, true).toString();
        responder.appendChild(getXAdESVersion() == 132 ? CreateTextElement(doc, ns, "ByName", name) : doc.createTextNode(name));
      }
      else
      {
        String key = Base64.encode(ASN1OctetString.getInstance(tagged, true).getOctets());
        responder.appendChild(getXAdESVersion() == 132 ? CreateTextElement(doc, ns, "ByKey", key) : doc.createTextNode(key));
      }
      id.appendChild(responder);
      id.appendChild(doc.createTextNode("\n"));
      id.appendChild(CreateTextElement(doc, ns, "ProducedAt",
          Util.FormatZuluDate(basic.getTbsResponseData().getProducedAt().getDate())));
      id.appendChild(doc.createTextNode("\n"));
      elem.appendChild(id);
      elem.appendChild(doc.createTextNode("\n"));
      elem.appendChild(createDigestAlgAndValue(doc, "DigestAlgAndValue", DigestAlgURI, DigestOf(OCSPResponse.getEncoded(), DigestAlgURI)));
      elem.appendChild(doc.createTextNode("\n"));
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create OCSPRefType element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
