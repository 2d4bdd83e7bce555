package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES ObjectIdentifierType (ObjectIdentifier, CommitmentTypeId, SigPolicyId):
 * <pre>
 *   &lt;ObjectIdentifier&gt;
 *     &lt;Identifier Qualifier="..."/&gt;
 *     &lt;Description/&gt;?
 *     &lt;DocumentationReferences&gt;&lt;DocumentationReference/&gt;+&lt;/DocumentationReferences&gt;?
 *   &lt;/ObjectIdentifier&gt;
 * </pre>
 */
public class ObjectIdentifierType extends XMLType
{
  protected ObjectIdentifier ObjectIdentifier;
  protected String BaseLocalName = "ObjectIdentifier";

  public ObjectIdentifierType(ObjectIdentifier oi) throws NullPointerException
  {
    if (oi == null)
    {
      throw new NullPointerException("null objectidentifier");
    }
    ObjectIdentifier = oi;
  }

  public ObjectIdentifierType(Element el, String baseuri) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    try
    {
      Element id = XMLUtils.GetChildElementOf(el, ns, TAG_Identifier, 0);
      if (id == null)
      {
        throw new ApiXMLException("No Identifier in " + el.getLocalName());
      }
      IdentifierType identifier = new IdentifierType(id, baseuri);
      String description = null;
      Element d = XMLUtils.GetChildElementOf(el, ns, TAG_Description, 0);
      if (d != null)
      {
        description = XMLUtils.GetTextFromIgnoreEmptyLines(d);
      }
      String[] references = null;
      Element refs = XMLUtils.GetChildElementOf(el, ns, TAG_DocumentationReferences, 0);
      if (refs != null)
      {
        int n = XMLUtils.ChildCountOf(refs, ns, TAG_DocumentationReference);
        references = new String[n];
        for (int i = 0; i < n; i++)
        {
          references[i] = XMLUtils.GetTextFromIgnoreEmptyLines(XMLUtils.GetChildElementOf(refs, ns, TAG_DocumentationReference, i)).trim();
        }
      }
      ObjectIdentifier = new ObjectIdentifier(identifier.getIdentifier(), description, references);
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to parse ObjectIdentifierType element", ex);
    }
    BaseLocalName = el.getLocalName();
    TheState = 1;
    TheElement = el;
  }

  public ObjectIdentifier getObjectIdentifier()
  {
    return ObjectIdentifier;
  }

  /** The element name to write: ObjectIdentifier by default, CommitmentTypeId, SigPolicyId. */
  public void setBaseLocalName(String name)
  {
    BaseLocalName = name;
  }

  public String getBaseLocalName()
  {
    return BaseLocalName;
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
      IdentifierType id = new IdentifierType(ObjectIdentifier.getIdentifier());
      id.setXAdESVersion(getXAdESVersion());
      elem.appendChild(id.createElement(doc));
      elem.appendChild(doc.createTextNode("\n"));
      if (ObjectIdentifier.getDescription() != null)
      {
        elem.appendChild(CreateTextElement(doc, ns, TAG_Description, ObjectIdentifier.getDescription()));
        elem.appendChild(doc.createTextNode("\n"));
      }
      String[] refs = ObjectIdentifier.getDocumentationReferences();
      if (refs != null && refs.length > 0)
      {
        Element r = CreateElementInNamespace(doc, ns, TAG_DocumentationReferences);
        r.appendChild(doc.createTextNode("\n"));
        for (int i = 0; i < refs.length; i++)
        {
          r.appendChild(CreateTextElement(doc, ns, TAG_DocumentationReference, refs[i]));
          r.appendChild(doc.createTextNode("\n"));
        }
        elem.appendChild(r);
        elem.appendChild(doc.createTextNode("\n"));
      }
    }
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create ObjectIdentifierType element", ex);
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
