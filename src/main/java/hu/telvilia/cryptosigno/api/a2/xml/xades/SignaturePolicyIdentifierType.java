package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SPUserNotice;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SigPolicyQualifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;

import java.util.Vector;

import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES SignaturePolicyIdentifier:
 * <pre>
 *   &lt;SignaturePolicyIdentifier&gt;
 *     &lt;SignaturePolicyImplied/&gt;
 *   or
 *     &lt;SignaturePolicyId&gt;
 *       &lt;SigPolicyId&gt;(ObjectIdentifierType)&lt;/SigPolicyId&gt;
 *       &lt;ds:Transforms/&gt;?
 *       &lt;SigPolicyHash&gt;ds:DigestMethod ds:DigestValue&lt;/SigPolicyHash&gt;
 *       &lt;SigPolicyQualifiers&gt;&lt;SigPolicyQualifier&gt;SPURI | SPUserNotice&lt;/SigPolicyQualifier&gt;+&lt;/SigPolicyQualifiers&gt;?
 *     &lt;/SignaturePolicyId&gt;
 *   &lt;/SignaturePolicyIdentifier&gt;
 * </pre>
 * A qualifier object with both an SPURI and a user notice is written as two SigPolicyQualifier
 * elements.
 */
public class SignaturePolicyIdentifierType extends XMLType
{
  protected SignaturePolicyIdentifier SignaturePolicyIdentifier;

  public SignaturePolicyIdentifierType(SignaturePolicyIdentifier spi) throws NullPointerException
  {
    if (spi == null)
    {
      throw new NullPointerException("null signaturepolicyidentifier");
    }
    SignaturePolicyIdentifier = spi;
  }

  public SignaturePolicyIdentifierType(Element el, String baseuri) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    try
    {
      Element id = XMLUtils.GetChildElementOf(el, ns, TAG_SignaturePolicyId, 0);
      if (id == null)
      {
        if (XMLUtils.GetChildElementOf(el, ns, TAG_SignaturePolicyImplied, 0) == null)
        {
          throw new ApiXMLException("Neither SignaturePolicyId nor SignaturePolicyImplied in SignaturePolicyIdentifier");
        }
        SignaturePolicyIdentifier = new SignaturePolicyIdentifier();
      }
      else
      {
        Element oid = XMLUtils.GetChildElementOf(id, ns, TAG_SigPolicyId, 0);
        Element hash = XMLUtils.GetChildElementOf(id, ns, TAG_SigPolicyHash, 0);
        if (oid == null || hash == null)
        {
          throw new ApiXMLException("SignaturePolicyId without SigPolicyId or SigPolicyHash");
        }
        Transforms transforms = null;
        Element ts = XMLUtils.GetChildElementOf(id, NAMESPACE_SPEC_XMLDSIG, TAG_Transforms, 0);
        if (ts != null)
        {
          transforms = new Transforms();
          int n = XMLUtils.ChildCountOf(ts, NAMESPACE_SPEC_XMLDSIG, TAG_Transform);
          for (int i = 0; i < n; i++)
          {
            transforms.addTransform(XMLUtils.GetChildElementOf(ts, NAMESPACE_SPEC_XMLDSIG, TAG_Transform, i).getAttributeNS(null, "Algorithm"));
          }
        }
        SignaturePolicyIdentifier = new SignaturePolicyIdentifier(new ObjectIdentifierType(oid, baseuri).getObjectIdentifier(),
            transforms, ReadDigestAlgURI(hash), Base64.decode(ReadDigestValue(hash)));
        Element qs = XMLUtils.GetChildElementOf(id, ns, TAG_SigPolicyQualifiers, 0);
        int n = qs == null ? 0 : XMLUtils.ChildCountOf(qs, ns, TAG_SigPolicyQualifier);
        for (int i = 0; i < n; i++)
        {
          Element q = XMLUtils.GetChildElementOf(qs, ns, TAG_SigPolicyQualifier, i);
          Element spuri = XMLUtils.GetChildElementOf(q, ns, TAG_SPURI, 0);
          Element notice = XMLUtils.GetChildElementOf(q, ns, TAG_SPUserNotice, 0);
          SPUserNotice userNotice = null;
          if (notice != null)
          {
            Element ref = XMLUtils.GetChildElementOf(notice, ns, TAG_NoticeRef, 0);
            Element text = XMLUtils.GetChildElementOf(notice, ns, TAG_ExplicitText, 0);
            userNotice = new SPUserNotice(ref == null ? null : new NoticeReferenceType(ref, baseuri).getNoticeRef(),
                text == null ? null : XMLUtils.GetTextFromIgnoreEmptyLines(text));
          }
          if (spuri != null || userNotice != null)
          {
            SignaturePolicyIdentifier.addSigPolicyQualifier(new SigPolicyQualifier(
                spuri == null ? null : XMLUtils.GetTextFromIgnoreEmptyLines(spuri).trim(), userNotice));
          }
        }
      }
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to parse SignaturePolicyIdentifierType element", ex);
    }
    TheState = 1;
    TheElement = el;
  }

  public SignaturePolicyIdentifier getSignaturePolicyIdentifier()
  {
    return SignaturePolicyIdentifier;
  }

  public String getBaseLocalName()
  {
    return TAG_SignaturePolicyIdentifier;
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    Element elem;
    try
    {
      String ns = getXAdESNamespace();
      SignaturePolicyIdentifier spi = SignaturePolicyIdentifier;
      elem = createElementInCorrectNamespace(doc);
      elem.appendChild(doc.createTextNode("\n"));
      if (spi.isImplicit())
      {
        elem.appendChild(CreateElementInNamespace(doc, ns, TAG_SignaturePolicyImplied));
      }
      else
      {
        Element id = CreateElementInNamespace(doc, ns, TAG_SignaturePolicyId);
        id.appendChild(doc.createTextNode("\n"));
        ObjectIdentifierType oid = new ObjectIdentifierType(spi.getSigPolicyId());
        oid.setXAdESVersion(getXAdESVersion());
        oid.setBaseLocalName(TAG_SigPolicyId);
        id.appendChild(oid.createElement(doc));
        id.appendChild(doc.createTextNode("\n"));
        Transforms transforms = spi.getTransforms();
        if (transforms != null && transforms.size() > 0)
        {
          Element ts = CreateElementInNamespace(doc, NAMESPACE_SPEC_XMLDSIG, TAG_Transforms);
          for (int i = 0; i < transforms.size(); i++)
          {
            Element t = CreateElementInNamespace(doc, NAMESPACE_SPEC_XMLDSIG, TAG_Transform);
            t.setAttributeNS(null, "Algorithm", (String) transforms.elementAt(i));
            ts.appendChild(t);
          }
          id.appendChild(ts);
          id.appendChild(doc.createTextNode("\n"));
        }
        id.appendChild(createDigestAlgAndValue(doc, TAG_SigPolicyHash, spi.getDigestAlgURI(), spi.getDigestValue()));
        id.appendChild(doc.createTextNode("\n"));
        Vector qualifiers = spi.getSigPolicyQualifiers();
        if (qualifiers.size() > 0)
        {
          Element qs = CreateElementInNamespace(doc, ns, TAG_SigPolicyQualifiers);
          qs.appendChild(doc.createTextNode("\n"));
          for (int i = 0; i < qualifiers.size(); i++)
          {
            SigPolicyQualifier q = (SigPolicyQualifier) qualifiers.elementAt(i);
            if (q.getSPURI() != null)
            {
              Element qe = CreateElementInNamespace(doc, ns, TAG_SigPolicyQualifier);
              qe.appendChild(CreateTextElement(doc, ns, TAG_SPURI, q.getSPURI()));
              qs.appendChild(qe);
              qs.appendChild(doc.createTextNode("\n"));
            }
            if (q.getSPUserNotice() != null)
            {
              Element qe = CreateElementInNamespace(doc, ns, TAG_SigPolicyQualifier);
              Element notice = CreateElementInNamespace(doc, ns, TAG_SPUserNotice);
              notice.appendChild(doc.createTextNode("\n"));
              if (q.getSPUserNotice().getNoticeRef() != null)
              {
                NoticeReferenceType ref = new NoticeReferenceType(q.getSPUserNotice().getNoticeRef());
                ref.setXAdESVersion(getXAdESVersion());
                notice.appendChild(ref.createElement(doc));
                notice.appendChild(doc.createTextNode("\n"));
              }
              if (q.getSPUserNotice().getExplicitText() != null)
              {
                notice.appendChild(CreateTextElement(doc, ns, TAG_ExplicitText, q.getSPUserNotice().getExplicitText()));
                notice.appendChild(doc.createTextNode("\n"));
              }
              qe.appendChild(notice);
              qs.appendChild(qe);
              qs.appendChild(doc.createTextNode("\n"));
            }
          }
          id.appendChild(qs);
          id.appendChild(doc.createTextNode("\n"));
        }
        elem.appendChild(id);
      }
      elem.appendChild(doc.createTextNode("\n"));
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create SignaturePolicyIdentifierType element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
