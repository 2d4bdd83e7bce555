package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES SignatureProductionPlace: optional City, StateOrProvince, PostalCode and CountryName.
 * createElement gives null for a place with no parts.
 */
public class SignatureProductionPlaceType extends XMLType
{
  protected SignatureProductionPlace SignatureProductionPlace;

  public SignatureProductionPlaceType(SignatureProductionPlace place) throws NullPointerException
  {
    if (place == null)
    {
      throw new NullPointerException("null signatureproductionplace");
    }
    SignatureProductionPlace = place;
  }

  public SignatureProductionPlaceType(Element el, String baseuri) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    SignatureProductionPlace = new SignatureProductionPlace(text(el, ns, TAG_City), text(el, ns, TAG_StateOrProvince),
        text(el, ns, TAG_PostalCode), text(el, ns, TAG_CountryName));
    TheState = 1;
    TheElement = el;
  }

  private static String text(Element el, String ns, String name)
  {
    Element e = XMLUtils.GetChildElementOf(el, ns, name, 0);
    return e == null ? null : XMLUtils.GetTextFromIgnoreEmptyLines(e);
  }

  public SignatureProductionPlace getSignatureProductionPlace()
  {
    return SignatureProductionPlace;
  }

  public String getBaseLocalName()
  {
    return TAG_SignatureProductionPlace;
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    SignatureProductionPlace place = SignatureProductionPlace;
    if (place.isEmpty())
    {
      return null;
    }
    String ns = getXAdESNamespace();
    Element elem = createElementInCorrectNamespace(doc);
    elem.appendChild(doc.createTextNode("\n"));
    append(doc, elem, ns, TAG_City, place.getCity());
    append(doc, elem, ns, TAG_StateOrProvince, place.getStateOrProvince());
    append(doc, elem, ns, TAG_PostalCode, place.getPostalCode());
    append(doc, elem, ns, TAG_CountryName, place.getCountryName());
    TheState = 0;
    TheElement = elem;
    return elem;
  }

  private static void append(Document doc, Element elem, String ns, String name, String value)
  {
    if (value != null && value.trim().length() > 0)
    {
      elem.appendChild(CreateTextElement(doc, ns, name, value));
      elem.appendChild(doc.createTextNode("\n"));
    }
  }
}
