package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.security.cert.X509CRL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content model:
 * <pre>
 *   &lt;RevocationValues Id="..."&gt;
 *     &lt;CRLValues&gt;&lt;EncapsulatedCRLValue Id="..."/&gt;+&lt;/CRLValues&gt;?
 *     &lt;OCSPValues&gt;&lt;EncapsulatedOCSPValue Id="..."/&gt;+&lt;/OCSPValues&gt;?
 *   &lt;/RevocationValues&gt;
 * </pre>
 * The Ids are optional; an id array, when given, pairs with its value array by index.
 */
public class RevocationValuesType extends XMLType
{
  protected X509CRL[] CRLs;
  protected String[] CRLIds;
  protected OCSPResponse_[] OCSPResponses;
  protected String[] OCSPIds;

  public RevocationValuesType(X509CRL[] crls, String[] crlIds) throws NullPointerException, IllegalArgumentException
  {
    this(crls, crlIds, null, null);
  }

  public RevocationValuesType(X509CRL[] crls, String[] crlIds, OCSPResponse_[] ocsps, String[] ocspIds)
    throws NullPointerException, IllegalArgumentException
  {
    CRLs = crls == null ? new X509CRL[0] : crls;
    OCSPResponses = ocsps == null ? new OCSPResponse_[0] : ocsps;
    if (CRLs.length == 0 && OCSPResponses.length == 0)
    {
      throw new NullPointerException("neither crls nor ocsp responses");
    }
    if (crlIds != null && crlIds.length != CRLs.length)
    {
      throw new IllegalArgumentException("crls and their ids should be the same size");
    }
    if (ocspIds != null && ocspIds.length != OCSPResponses.length)
    {
      throw new IllegalArgumentException("ocsp responses and their ids should be the same size");
    }
    CRLIds = crlIds == null ? new String[CRLs.length] : crlIds;
    OCSPIds = ocspIds == null ? new String[OCSPResponses.length] : ocspIds;
  }

  public RevocationValuesType(Element el, String baseuri) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    try
    {
      Vector crls = new Vector(), crlIds = new Vector(), ocsps = new Vector(), ocspIds = new Vector();
      Element values = XMLUtils.GetChildElementOf(el, ns, "CRLValues", 0);
      int n = values == null ? 0 : XMLUtils.ChildCountOf(values, ns, "EncapsulatedCRLValue");
      for (int i = 0; i < n; i++)
      {
        Element v = XMLUtils.GetChildElementOf(values, ns, "EncapsulatedCRLValue", i);
        crls.addElement(new EncapsulatedPKIDataType(v, baseuri).getCRL());
        crlIds.addElement(v.getAttributeNS(null, "Id"));
      }
      values = XMLUtils.GetChildElementOf(el, ns, "OCSPValues", 0);
      n = values == null ? 0 : XMLUtils.ChildCountOf(values, ns, "EncapsulatedOCSPValue");
      for (int i = 0; i < n; i++)
      {
        Element v = XMLUtils.GetChildElementOf(values, ns, "EncapsulatedOCSPValue", i);
        OCSPResponse_ r = new EncapsulatedPKIDataType(v, baseuri).getOCSPResponse();
        // a response that could not be read is left out
        if (r != null)
        {
          ocsps.addElement(r);
          ocspIds.addElement(v.getAttributeNS(null, "Id"));
        }
      }
      CRLs = (X509CRL[]) crls.toArray(new X509CRL[crls.size()]);
      CRLIds = (String[]) crlIds.toArray(new String[crlIds.size()]);
      OCSPResponses = (OCSPResponse_[]) ocsps.toArray(new OCSPResponse_[ocsps.size()]);
      OCSPIds = (String[]) ocspIds.toArray(new String[ocspIds.size()]);
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to parse " + getBaseLocalName() + " element", ex);
    }
    TheState = 1;
    TheElement = el;
  }

  public X509CRL[] getCRLs()
  {
    return CRLs;
  }

  public String[] getCRLIds()
  {
    return CRLIds;
  }

  public OCSPResponse_[] getOCSPResponses()
  {
    return OCSPResponses;
  }

  public String[] getOCSPIds()
  {
    return OCSPIds;
  }

  public String getBaseLocalName()
  {
    return "RevocationValues";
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
      if (CRLs.length > 0)
      {
        Element values = CreateElementInNamespace(doc, ns, "CRLValues");
        values.appendChild(doc.createTextNode("\n"));
        for (int i = 0; i < CRLs.length; i++)
        {
          EncapsulatedPKIDataType v = new EncapsulatedPKIDataType(CRLs[i]);
          appendValue(doc, values, v, CRLIds[i]);
        }
        elem.appendChild(values);
        elem.appendChild(doc.createTextNode("\n"));
      }
      if (OCSPResponses.length > 0)
      {
        Element values = CreateElementInNamespace(doc, ns, "OCSPValues");
        values.appendChild(doc.createTextNode("\n"));
        for (int i = 0; i < OCSPResponses.length; i++)
        {
          EncapsulatedPKIDataType v = new EncapsulatedPKIDataType(OCSPResponses[i]);
          appendValue(doc, values, v, OCSPIds[i]);
        }
        elem.appendChild(values);
        elem.appendChild(doc.createTextNode("\n"));
      }
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create " + getBaseLocalName() + " element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }

  private void appendValue(Document doc, Element values, EncapsulatedPKIDataType v, String id) throws ApiXMLException
  {
    v.setXAdESVersion(getXAdESVersion());
    Element e = v.createElement(doc);
    if (id != null && id.length() > 0)
    {
      e.setAttributeNS(null, "Id", id);
    }
    values.appendChild(e);
    values.appendChild(doc.createTextNode("\n"));
  }
}
