/*
 * Static helpers that find, count, insert and merge elements inside XML-DSig Signature trees
 * carrying XAdES qualifying properties in either the v1.2.2 or the v1.3.2 namespace. Most
 * selectors follow one chain: an Object holding QualifyingProperties, then UnsignedProperties,
 * then UnsignedSignatureProperties. They try v1.2.2 before v1.3.2 and turn a NullPointerException
 * anywhere on the way into a null result. Writers pair a BeforeElementFor method, which picks the
 * sibling a new unsigned property must precede, with AppendChildTo, which inserts it together with
 * newline text. Prefix helpers read and write the XML security library's static prefix maps, so
 * their effect is shared across the whole JVM.
 */
package hu.telvilia.cryptosigno.api.a2.xml;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.IdResolver;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Has only static members; the protected constructor keeps it from being created with new outside
 * its package and subclasses.
 */
public class XMLUtils {

  protected XMLUtils() {
  }

  /**
   * <p>Searches W3C DOM tree for a specified child element.</p>
   *
   * @param factor the element that contains the sought element
   * @param namespace sought element's namespace
   * @param find sought element's local name
   * @param factorOccurrenceOf ordinal number of the sought element within its parent
   * @return found child element or <code>null</code>
   */
  public static Element GetChildElementOf(Element factor, String namespace, String find,
                                          int factorOccurrenceOf) {

    return Util.GetChildElementOf(factor, namespace, find, factorOccurrenceOf);
  }

  /**
   * Searches the W3C DOM tree for a sibling element.
   *
   * @param first Specifies the starting sibling element
   * @param namespace sought element's namespace
   * @param find sought element's local name
   * @param factorOccurrenceOf ordinal number of found element (beginning from 0)
   * @return found sibling element or <code>null</code>
   */
  public static Element GetSiblingElementOf(Node first, String namespace, String find, int factorOccurrenceOf) {

    // The walk starts at first itself, so that node is counted too, and each match decrements
    // factorOccurrenceOf until it reaches zero. Example: siblings A, B, A with find A and
    // occurrence 1 skip the first A and return the second; asking for 2 runs off the end and gives
    // null.
    while (first != null) {
      // namespace and find must be non-null because equals is called on them; a node without a
      // namespace URI never matches.
      if (find.equals(first.getLocalName()) && namespace.equals(first.getNamespaceURI())) {
        if (factorOccurrenceOf == 0) {
          return (Element) first;
        } else {
          factorOccurrenceOf--;
        }
      }
      first = first.getNextSibling();
    }

    return null;
  }

  /**
   * Based on the Node object, this call returns the data of the first child that is of type
   * Node.TEXT_NODE.
   *
   * @param node Node Object
   * @return String of the node value
   */
  public static String GetTextFrom(Node node) {

    if (node == null)
      return null;

    // Advances over non-text children until it reaches a text node or the last child, so only the
    // first text child counts. Example: children <b/>, "x" yield "x"; a lone <b/> yields null
    // because the loop stops on the element.
    Node n = node.getFirstChild();
    while (n != null) {
      if (n.getNodeType() != Node.TEXT_NODE && n.getNextSibling() != null)
        n = n.getNextSibling();
      else
        break;
    }

    // CDATA sections are not TEXT_NODE, so text held only in CDATA gives null here.
    if (n != null && n.getNodeType() == Node.TEXT_NODE)
      return ((Text) n).getData();

    return null;
  }

  public static boolean IsEmptyLine(Node text) {

    // The argument must be a character data node such as text or a comment, or this cast throws
    // ClassCastException. Only data exactly equal to one newline counts as empty, so indentation
    // such as a newline followed by spaces does not.
    String line = ((CharacterData) text).getData();
    if (line == null)
      return true;

    if (line.equals("\n"))
      return true;

    return false;
  }

  public static String GetTextFromIgnoreEmptyLines(Node node) {

    if (node == null)
      return null;

    // Same walk as GetTextFrom, except that a text node holding just a newline is skipped while
    // another sibling follows. Example: children "\n", <x/>, "abc" return "abc", where GetTextFrom
    // would return "\n"; a lone "\n" that is the last child is still returned.
    Node n = node.getFirstChild();
    while (n != null) {
      if (n.getNodeType() == Node.TEXT_NODE && IsEmptyLine(n) && n.getNextSibling() != null) {
        n = n.getNextSibling();
        continue;
      }

      if (n.getNodeType() != Node.TEXT_NODE && n.getNextSibling() != null)
        n = n.getNextSibling();
      else
        break;
    }

    if (n != null && n.getNodeType() == Node.TEXT_NODE)
      return ((Text) n).getData();

    return null;
  }

  public static String GetCommentFromIgnoreEmptyLines(Node node) {

    if (node == null)
      return null;

    // Mirrors GetTextFromIgnoreEmptyLines for comment nodes: text nodes, whitespace included, are
    // passed over as non-comments, and a comment whose data is exactly a newline is skipped unless
    // it is the last child.
    Node n = node.getFirstChild();
    while (n != null) {
      if (n.getNodeType() == Node.COMMENT_NODE && IsEmptyLine(n) && n.getNextSibling() != null) {
        n = n.getNextSibling();
        continue;
      }

      if (n.getNodeType() != Node.COMMENT_NODE && n.getNextSibling() != null)
        n = n.getNextSibling();
      else
        break;
    }

    if (n != null && n.getNodeType() == Node.COMMENT_NODE)
      return ((Comment) n).getData();

    return null;
  }

  public static int ChildCountOf(Node toSearch, String namespace, String search) {

    int count = 0;
    // Counts direct children only, matching both local name and namespace URI. A null toSearch
    // throws NullPointerException at getFirstChild, which callers such as
    // SelectReferencesFromSignature catch.
    Node n = toSearch.getFirstChild();
    while (n != null) {
      if (search.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI()))
        count++;
      n = n.getNextSibling();
    }
    return count;
  }

  /**
   * Returns the Element matching the given id inside the Document. or <code>null</code> if not
   * found.
   * 
   * @param doc the Document to be searched
   * @param id the id of the element
   * @return Element matching the ID
   */
  public static Element GetElementById(Document doc, String id) {

    // The library setup runs before IdResolver is used; the resolution itself, including which
    // attributes count as IDs, is done inside the XML security library.
    initApacheXml();
    return IdResolver.getElementById(doc, id);
  }

  /**
   * Gets the value of the Id attribute of an Element
   * 
   * @param element the element
   * @return the value of the Id attribute
   */
  public static String GetIdOf(Element element) {

    // Reads only the unqualified Id attribute; an Id placed in a namespace is not seen here but is
    // collected by GetIdsOf.
    return element.getAttributeNS(null, "Id");
  }

  public static void SetIdOf(Element element, String id) {

    // An existing Id is kept unless Util.Empty treats it as empty, so repeated calls do not
    // replace the first value set.
    if (Util.Empty(GetIdOf(element)))
      element.setAttributeNS(null, "Id", id);
  }

  public static Element SelectObject(Element sign, int i) {

    initApacheXml();
    // The library's selectDsNode walks the siblings starting at the first child and returns the
    // i-th ds:Object, counting from 0.
    return org.apache.xml.security.utils.XMLUtils.selectDsNode(sign.getFirstChild(), "Object", i);
  }

  public static Element SelectObjectWithQualifyingProperties(Element sign) {

    Element ret = null;
    // Two full passes: every Object is checked for v1.2.2 QualifyingProperties before any is
    // checked for v1.3.2. Example: Object 0 holds v1.3.2 and Object 1 holds v1.2.2, so the first
    // pass returns Object 1.
    int cntObj = ChildCountOf(sign, "http://www.w3.org/2000/09/xmldsig#", "Object");
    for (int i = 0; i < cntObj; i++) {
      Element object = SelectObject(sign, i);
      if (ChildCountOf(object, "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties") > 0) {
        ret = object;
        break;
      }
    }

    if (ret == null) {
      // Reached only when no Object holds v1.2.2 QualifyingProperties; the count is recomputed,
      // though nothing changes the tree between the passes.
      cntObj = ChildCountOf(sign, "http://www.w3.org/2000/09/xmldsig#", "Object");
      for (int i = 0; i < cntObj; i++) {
        Element object = SelectObject(sign, i);
        if (ChildCountOf(object, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties") > 0) {
          ret = object;
          break;
        }
      }
    }

    return ret;
  }

  /**
   * Looks for the QualifyingProperties child in the XAdES v1.2.2 namespace, then in the v1.3.2 one.
   */
  public static Element SelectQualifyingPropertiesFromObject(Element objectOfQualifyingProperties) {

    Element ret = null;
    // Any NullPointerException from this lookup is swallowed, so the method answers null rather
    // than throwing and the v1.3.2 attempt still runs.
    try {
      ret =
          GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties", 0);
    } catch (NullPointerException e) {
    }

    if (ret == null) {
      try {
        ret =
            GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties", 0);
      } catch (NullPointerException e) {
      }
    }

    return ret;
  }

  public static Element SelectUnsignedPropertiesFromObject(Element objectOfQualifyingProperties) {

    Element ret = null;
    Element qualifyingProperties = null;

    try {
      // Both steps of one attempt use the same namespace, so a v1.2.2 QualifyingProperties holding
      // a v1.3.2 UnsignedProperties is found by neither attempt.
      qualifyingProperties = GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.2.2#",
          "QualifyingProperties", 0);
      ret = GetChildElementOf(qualifyingProperties, "http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties", 0);
    } catch (NullPointerException e) {
    }

    if (ret == null) {
      try {
        qualifyingProperties = GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.3.2#",
            "QualifyingProperties", 0);
        ret = GetChildElementOf(qualifyingProperties, "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties", 0);
      } catch (NullPointerException e) {
      }
    }

    return ret;
  }

  public static Element SelectUnsignedSignaturePropertiesFromObject(Element objectOfQualifyingProperties) {

    Element ret = null;
    Element qualifyingProperties = null;
    Element unsignedProperties = null;

    try {
      // Three lookups chained in one namespace; a missing link leaves ret null and any
      // NullPointerException is caught, so the v1.3.2 chain is tried next.
      qualifyingProperties = GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.2.2#",
          "QualifyingProperties", 0);
      unsignedProperties = GetChildElementOf(qualifyingProperties, "http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties", 0);
      ret = GetChildElementOf(unsignedProperties, "http://uri.etsi.org/01903/v1.2.2#", "UnsignedSignatureProperties", 0);
    } catch (NullPointerException e) {
    }

    if (ret == null) {
      try {
        qualifyingProperties = GetChildElementOf(objectOfQualifyingProperties, "http://uri.etsi.org/01903/v1.3.2#",
            "QualifyingProperties", 0);
        unsignedProperties = GetChildElementOf(qualifyingProperties, "http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties", 0);
        ret = GetChildElementOf(unsignedProperties, "http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties", 0);
      } catch (NullPointerException e) {
      }
    }

    return ret;
  }

  public static Element SelectUnsignedSignaturePropertiesFromSignature(Element signature) {

    Element ret = null;
    try {
      // A signature without a qualifying Object passes null into the next selector; any
      // NullPointerException that raises is caught and null is returned.
      ret =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
    } catch (NullPointerException e) {
    }
    return ret;
  }

  public static Element SelectSignedDataObjectPropertiesFromSignature(Element signature) {

    Element ret = null;
    // Unlike the unsigned selectors, nothing is caught here, and the namespace comes from
    // GetXAdESNamespace on the signature rather than from the Object found, with v1.2.2 again
    // checked first.
    Element obj = SelectObjectWithQualifyingProperties(signature);
    if (obj != null) {
      String ns = GetXAdESNamespace(signature);
      Element qualifyingProperties = GetChildElementOf(obj, ns, "QualifyingProperties", 0);
      Element signedPros = GetChildElementOf(qualifyingProperties, ns, "SignedProperties", 0);
      if (signedPros != null) {
        ret = GetChildElementOf(signedPros, ns, "SignedDataObjectProperties", 0);
      }
    }
    return ret;
  }

  public static Element SelectCompleteCertificateRefsFromSignature(Element signature) {

    Element ret = null;
    try {
      // Pattern shared by the selectors below: the namespace for the last step is read from the
      // UnsignedSignatureProperties element itself. When that element is missing,
      // GetXAdESNamespace dereferences null before the lookup runs, and the NullPointerException
      // is caught so null is returned.
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "CompleteCertificateRefs", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectAttributeCertificateRefsFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "AttributeCertificateRefs", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectCompleteRevocationRefsFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "CompleteRevocationRefs", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectAttributeRevocationRefsFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "AttributeRevocationRefs", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectCertificateValuesFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      // Only the first CertificateValues child is returned; later ones need GetChildElementOf with
      // a higher index.
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "CertificateValues", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectAttrAuthoritiesCertValuesFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "AttrAuthoritiesCertValues", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectRevocationValuesFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "RevocationValues", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectAttributeRevocationValuesFromSignature(Element signature) {

    Element ret = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "AttributeRevocationValues", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectFirstTimeStampFromObject(Element unsignedProperties) {

    Element ret = null;
    try {
      // The argument is searched for a QualifyingProperties child through
      // SelectUnsignedSignaturePropertiesFromObject; only the first SignatureTimeStamp is
      // returned.
      Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromObject(unsignedProperties);
      ret = GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "SignatureTimeStamp", 0);
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element SelectSignaturePolicyIdentifierFromObject(Element object) {

    Element ret = null;

    try {
      // v1.2.2 is tried first, and whichever QualifyingProperties is found fixes the namespace for
      // SignedProperties, SignedSignatureProperties and SignaturePolicyIdentifier beneath it. If
      // neither exists, GetXAdESNamespace receives null and its NullPointerException is caught,
      // giving null.
      Element qualifyingProperties =
          GetChildElementOf(object, "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties", 0);
      if (qualifyingProperties == null) {
        qualifyingProperties =
            GetChildElementOf(object, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties", 0);
      }
      String ns = GetXAdESNamespace(qualifyingProperties);
      Element signedProperties = GetChildElementOf(qualifyingProperties, ns, "SignedProperties", 0);
      Element signedSignatureProperties = GetChildElementOf(signedProperties, ns, "SignedSignatureProperties", 0);

      ret = GetChildElementOf(signedSignatureProperties, ns, "SignaturePolicyIdentifier", 0);
    } catch (NullPointerException e) {
    }
    return ret;
  }

  public static Element SelectSignatureValueFromSignature(Element signature) {

    // Direct child lookups in the ds namespace return only the first match, and nothing is caught
    // around them.
    return GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue", 0);
  }

  public static Element SelectKeyInfoFromSignature(Element signature) {

    return GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo", 0);
  }

  public static Element SelectSignedInfoFromSignature(Element signature) {

    return GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
  }

  public static String GetSignatureMethodAlgorithmFromSignature(Element signature) {

    String ret = null;
    // Every Exception is caught, not only NullPointerException, so a missing SignedInfo or
    // SignatureMethod yields null; a SignatureMethod without Algorithm gives whatever
    // getAttributeNS returns for an absent attribute.
    try {
      Element signedInfo = GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
      Element signatureMethod = GetChildElementOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 0);
      ret = signatureMethod.getAttributeNS(null, "Algorithm");
    } catch (Exception e) {
    }
    return ret;
  }

  public static List SelectReferencesFromSignature(Element signature) {

    // Returns a raw list of Reference elements in document order; it stays empty when the
    // SignedInfo lookup yields null, because ChildCountOf then throws and the exception is caught.
    ArrayList ret = new ArrayList();
    try {
      Element signedInfo = GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
      int cntRefs = ChildCountOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
      for (int loopi = 0; loopi < cntRefs; loopi++) {
        Element ref = GetChildElementOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference", loopi);
        ret.add(ref);
      }
    } catch (NullPointerException e) {
    }
    return ret;
  }

  public static Element SelectReferenceByURIFromSignature(Element signature, String URI) {

    Element ret = null;

    // No exception is caught here: a null SignedInfo makes ChildCountOf throw, and URI must be
    // non-null once any Reference exists. The first Reference whose unqualified URI attribute
    // equals URI wins.
    Element signedInfo = SelectSignedInfoFromSignature(signature);
    int cntRefs = ChildCountOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
    for (int loopi = 0; loopi < cntRefs; loopi++) {
      Element ref = GetChildElementOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference", loopi);
      String currURI = ref.getAttributeNS(null, "URI");
      if (URI.equals(currURI)) {
        ret = ref;
        break;
      }
    }

    return ret;
  }

  public static Element SelectReferenceByIdFromSignature(Element signature, String Id) {

    Element ret = null;

    // Same scan as SelectReferenceByURIFromSignature, comparing the unqualified Id attribute of
    // each Reference instead of its URI.
    Element signedInfo = SelectSignedInfoFromSignature(signature);
    int cntRefs = ChildCountOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
    for (int loopi = 0; loopi < cntRefs; loopi++) {
      Element ref = GetChildElementOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference", loopi);
      String currId = ref.getAttributeNS(null, "Id");
      if (Id.equals(currId)) {
        ret = ref;
        break;
      }
    }

    return ret;
  }

  // first is id, second is URI
  public static SortedMap GetReferencesFromSignature(Element signature) {

    // The TreeMap orders entries by Id, not by document order, and References sharing an Id
    // overwrite each other, so the later URI survives. Example: Ids r2 then r1 come back as r1,
    // r2.
    SortedMap ret = new TreeMap();
    try {
      Element signedInfo = GetChildElementOf(signature, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo", 0);
      int cntRefs = ChildCountOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
      for (int loopi = 0; loopi < cntRefs; loopi++) {
        Element ref = GetChildElementOf(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference", loopi);
        String id = ref.getAttributeNS(null, "Id");
        String uri = ref.getAttributeNS(null, "URI");
        ret.put(id, uri);
      }
    } catch (NullPointerException e) {
    }

    return ret;
  }

  public static Element AmendSignatureElementWithUnsignedSignaturePropertiesElement(Element signature, String ns) {

    Document doc = signature.getOwnerDocument();

    // Each level is get-or-create: existing containers are reused and only missing ones are
    // appended, so a second call returns the same UnsignedSignatureProperties. An Object is reused
    // only when it already holds QualifyingProperties in either version; otherwise a new Object is
    // appended at the end of signature.
    Element object = SelectObjectWithQualifyingProperties(signature);
    if (object == null) {
      // if there is no "Object" in the Signature, create one
      object = XMLType.CreateElementInNamespace(doc, "http://www.w3.org/2000/09/xmldsig#", "Object");
      // Each created element is framed by single newline text nodes, the exact data that
      // IsEmptyLine treats as empty, so the IgnoreEmptyLines readers pass over them.
      signature.appendChild(doc.createTextNode("\n"));
      signature.appendChild(object);
      signature.appendChild(doc.createTextNode("\n"));
    }

    // Looked up only in ns: an Object that holds QualifyingProperties in the other version gets a
    // second QualifyingProperties in ns beside it.
    Element qualifyingProperties = GetChildElementOf(object, ns, "QualifyingProperties", 0);
    if (qualifyingProperties == null) {
      // if there is no <xades:QualifyingProperties> in the Object, create one
      qualifyingProperties = XMLType.CreateElementInNamespace(doc, ns, "QualifyingProperties");
      object.appendChild(doc.createTextNode("\n"));
      object.appendChild(qualifyingProperties);
      object.appendChild(doc.createTextNode("\n"));
    }

    Element unsignedProperties = GetChildElementOf(qualifyingProperties, ns, "UnsignedProperties", 0);
    if (unsignedProperties == null) {
      // if there is no <xades:UnsignedProperties> in the
      // QualifyingProperties,
      // create one
      unsignedProperties = XMLType.CreateElementInNamespace(doc, ns, "UnsignedProperties");
      qualifyingProperties.appendChild(doc.createTextNode("\n"));
      qualifyingProperties.appendChild(unsignedProperties);
      qualifyingProperties.appendChild(doc.createTextNode("\n"));
    }

    Element unsignedSignatureProperties = null;
    unsignedSignatureProperties = GetChildElementOf(unsignedProperties, ns, "UnsignedSignatureProperties", 0);
    if (unsignedSignatureProperties == null) {
      unsignedSignatureProperties = XMLType.CreateElementInNamespace(doc, ns, "UnsignedSignatureProperties");

      unsignedProperties.appendChild(doc.createTextNode("\n"));
      unsignedProperties.appendChild(unsignedSignatureProperties);
      unsignedProperties.appendChild(doc.createTextNode("\n"));
    }

    return unsignedSignatureProperties;
  }

  public static boolean ContainsComplementaryTimeStamp(Element signature) {

    // The check on reference time stamps runs first and short-circuits; an ArchiveTimeStamp alone
    // is enough for true.
    if (ContainsRefsTimeStamp(signature))
      return true;

    if (ContainsArchiveTimeStamp(signature))
      return true;

    return false;
  }

  public static boolean ContainsRefsTimeStamp(Element signature) {

    // Both kinds of time stamp are looked up independently, each walking the chain from signature
    // again, and either one being present makes the result true.
    Element sigAndRefsTimeStamp = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      sigAndRefsTimeStamp =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "SigAndRefsTimeStamp", 0);
    } catch (NullPointerException e) {
    }

    Element refsOnlyTimeStamp = null;
    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      refsOnlyTimeStamp =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "RefsOnlyTimeStamp", 0);
    } catch (NullPointerException e) {
    }

    boolean ret = false;
    if (sigAndRefsTimeStamp != null)
      ret = true;

    if (refsOnlyTimeStamp != null)
      ret = true;

    return ret;
  }

  public static boolean ContainsArchiveTimeStamp(Element signature) {

    Element ret = null;

    try {
      Element unsignedSignaturePro =
          SelectUnsignedSignaturePropertiesFromObject(SelectObjectWithQualifyingProperties(signature));
      // Looks only in the UnsignedSignatureProperties reached through
      // SelectObjectWithQualifyingProperties; a missing chain gives false.
      ret =
          GetChildElementOf(unsignedSignaturePro, GetXAdESNamespace(unsignedSignaturePro), "ArchiveTimeStamp", 0);
    } catch (NullPointerException e) {
    }

    return ret != null;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForCounterSignature(Element signature) throws NullPointerException {

    // The result is the insertion point for AppendChildTo: the first element, in the fixed order
    // below, that must follow the new one. Unlike the selectors, a missing
    // UnsignedSignatureProperties is reported by throwing NullPointerException with a message.
    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");
    
    String ns = GetXAdESNamespace(unsignedSignaturePro);
    // For v1.3.2 no ordering is applied and null is returned, which AppendChildTo treats as
    // appending at the end.
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Candidates are tried in this order and the first kind present wins, even if a later kind
    // sits earlier in the document. Example: with only RevocationValues and ArchiveTimeStamp
    // present, the search passes eight absent kinds and returns RevocationValues.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "SignatureTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CompleteCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CompleteRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForSignatureTimeStamp(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // The candidate list starts after SignatureTimeStamp, so existing SignatureTimeStamps are
    // passed over and the new one goes in front of the first later kind found.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "CompleteCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CompleteRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForCompleteCertificateRefs(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Example: when CertificateValues is the only later kind present, the new
    // CompleteCertificateRefs is placed directly in front of it.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "CompleteRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForCompleteRevocationRefs(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Each BeforeElementFor method searches the part of the same order that follows its own kind;
    // here that part begins at AttributeCertificateRefs.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "AttributeCertificateRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForAttributeCertificateRefs(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Candidates begin at AttributeRevocationRefs; with none of the listed kinds present, null is
    // returned and the new element is appended.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationRefs", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForAttributeRevocationRefs(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Both reference time stamp kinds come first here, so a new AttributeRevocationRefs precedes
    // either of them when present.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "SigAndRefsTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForSigAndRefsTimeStamp(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Only RefsOnlyTimeStamp and the value containers follow SigAndRefsTimeStamp in this order.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "RefsOnlyTimeStamp", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForRefsOnlyTimeStamp(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Example: with only ArchiveTimeStamp present, four kinds are passed and the new
    // RefsOnlyTimeStamp is placed in front of the ArchiveTimeStamp.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "CertificateValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForCertificateValues(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Candidates start at RevocationValues, so existing CertificateValues are passed over and the
    // new one follows them.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "RevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForRevocationValues(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");

    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // The last three kinds of the order remain as candidates.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "AttrAuthoritiesCertValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * @return returns the next element if it is there; or <code>null</code> when should be appended
   */
  public static Element BeforeElementForAttrAuthoritiesCertValues(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");
    
    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    Element before = null;

    // Only AttributeRevocationValues and ArchiveTimeStamp can follow AttrAuthoritiesCertValues.
    before =
        GetChildElementOf(unsignedSignaturePro, ns, "AttributeRevocationValues", 0);

    if (before == null)
      before =
          GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);

    return before;
  }

  /**
   * Last in the order before ArchiveTimeStamp, so the only candidate is the first
   * ArchiveTimeStamp, and null means append.
   */
  public static Element BeforeElementForAttributeRevocationValues(Element signature) throws NullPointerException {

    Element unsignedSignaturePro = XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(signature);
    if (unsignedSignaturePro == null)
      throw new NullPointerException("UnsignedSignatureProperties element was not found");
    
    String ns = GetXAdESNamespace(unsignedSignaturePro);
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns))
      return null;

    return GetChildElementOf(unsignedSignaturePro, ns, "ArchiveTimeStamp", 0);
  }

  public static Node AppendChildTo(Element parent, Element child, Element before) throws NullPointerException {

    // Shorthand for the four-argument form, without the leading newline.
    return AppendChildTo(parent, child, before, false);
  }

  public static Node AppendChildTo(Element parent, Element child, Element before, boolean pretty) throws NullPointerException {

    Node retNode = null;
    String textNode = null;
    Document doc = parent.getOwnerDocument();
    // With before set, the result reads child, newline, before; before must be a child of parent,
    // as insertBefore requires. Without it, the child is appended and followed by a newline, with
    // another newline in front when pretty is true. The return value is whatever insertBefore or
    // appendChild returned.
    if (before != null) {
      retNode = parent.insertBefore(child, before);
      textNode = "\n";
      parent.insertBefore(doc.createTextNode(textNode), before);
    } else {
      if (pretty) {
        textNode = "\n";
        parent.appendChild(doc.createTextNode(textNode));
      }
      retNode = parent.appendChild(child);

      textNode = "\n";
      parent.appendChild(doc.createTextNode(textNode));
    }
    return retNode;
  }

  public static boolean UnsignedPropertiesManyToOne(Element signature) {

    // Merges the children of every later UnsignedSignatureProperties into the first one found
    // among the signature's Objects; returns false when no Object has one.
    boolean updateDone = false;

    Node removedChild = null;
    Element firstUnsignedProperties = null;
    Element unsignedProperties = null;

    int objectCount = ChildCountOf(signature, "http://www.w3.org/2000/09/xmldsig#", "Object");
    int firstObject = -1;
    for (int i = 0; i < objectCount; i++) {
      firstUnsignedProperties =
          SelectUnsignedSignaturePropertiesFromObject(SelectObject(signature, i));
      if (firstUnsignedProperties != null) {
        // firstObject holds the index after the first match, so the merge loop starts with the
        // next Object. Example: with three Objects and properties in 0 and 2, firstObject is 1,
        // Object 1 is skipped for having none, and Object 2's children move into Object 0.
        firstObject = i + 1;
        break;
      }
    }

    // no UnsignedProperties found in the Signature
    // nothing to do
    if (firstUnsignedProperties == null)
      return false;

    for (int i = firstObject; i < objectCount; i++) {

      unsignedProperties = SelectUnsignedSignaturePropertiesFromObject(SelectObject(signature, i));
      if (unsignedProperties == null)
        continue;
      // Set as soon as a later UnsignedSignatureProperties is found, even an empty one, so true
      // means a second container existed, not that any node moved.
      updateDone = true;

      // process all the children of unsignedProperties
      // move them to firstUnsignedProperties
      // remove them from their current place
      NodeList nl = unsignedProperties.getChildNodes();
      int count = nl.getLength();

      Node node = null;
      // getChildNodes is live, so removing while indexing it would shift later items; the children
      // are first copied into a Vector and then moved one by one. Every child moves, newline text
      // included, keeping its order at the end of the first container, while the emptied container
      // stays in its Object.
      Vector nodesToAdd = new Vector();
      for (int loopi = 0; loopi < count; loopi++) {
        node = nl.item(loopi);
        nodesToAdd.add(node);
      }

      for (int loopi = 0; loopi < count; loopi++) {
        node = (Node) nodesToAdd.elementAt(loopi);
        removedChild = unsignedProperties.removeChild(node);

        firstUnsignedProperties.appendChild(removedChild);
      }
    }

    return updateDone;
  }

  public static void SetDefaultPrefixForNamespace(String ns, String prefix) throws ApiXMLException {
    initApacheXml();

    try {
      // The library's exception is rewrapped as ApiXMLException, whose message names the requested
      // prefix and the prefix currently bound to ns.
      ElementProxy.setDefaultPrefix(ns, prefix);
    } catch (Exception e) {
      StringBuffer buf = new StringBuffer();
      buf.append(prefix);
      buf.append(" prefix is already assigned to ");
      buf.append(ElementProxy.getDefaultPrefix(ns));
      throw new ApiXMLException(buf.toString());
    }
  }

  public static String AddOrReplaceDefaultPrefixForNamespace(String ns, String prefix) throws ApiXMLException {
    initApacheXml();
    // The library refuses a prefix already bound to another namespace, so its two prefix maps
    // are written directly here.
    String old = (String) PrefixMap("_prefixMappings").put(ns, prefix);
    // The second map holds the declaration attribute name for each namespace: an empty prefix maps
    // to xmlns, and prefix ds maps to xmlns:ds. Both maps are written together, as
    // RemoveDefaultPrefixForNamespace removes them together; the return value is the previous
    // prefix, or null when there was none.
    PrefixMap("_prefixMappingsBindings").put(ns, prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix);
    return old;
  }

  private static java.util.Map PrefixMap(String field) throws ApiXMLException {
    try {
      // Reads a private static field of ElementProxy by reflection and returns the map itself, so
      // writes go straight into the library's state for the whole JVM; a missing field or refused
      // access becomes ApiXMLException.
      java.lang.reflect.Field f = ElementProxy.class.getDeclaredField(field);
      f.setAccessible(true);
      return (java.util.Map) f.get(null);
    } catch (Exception e) {
      throw new ApiXMLException("Unable to reach the prefix mappings of the XML security library", e);
    }
  }

  public static String GetDefaultPrefixForNamespace(String ns) {
    initApacheXml();
    return ElementProxy.getDefaultPrefix(ns);
  }

  public static String RemoveDefaultPrefixForNamespace(String ns) throws ApiXMLException {
    initApacheXml();
    // Both entries for ns are dropped; the returned value is the prefix that was mapped, or null
    // when none was.
    PrefixMap("_prefixMappingsBindings").remove(ns);
    return (String) PrefixMap("_prefixMappings").remove(ns);
  }

  public static void SetNamespaceSpecNS(Element element) {
    // Passes format type 1, which GetXAdESNamespace maps to the v1.2.2 namespace.
    SetNamespaceSpecNS(element, 1);
  }

  public static void SetNamespaceSpecNS(Element element, int xades) throws IllegalArgumentException {
    // Declares the ds and XAdES namespaces on element with the library's current default prefixes,
    // where a prefix that Util.Empty rejects gives the plain xmlns attribute. When both prefixes
    // are rejected, both declarations share that attribute and the XAdES one, set last, becomes
    // the default namespace.
    String xadesNS = GetXAdESNamespace(xades);
    String prefixDS = GetDefaultPrefixForNamespace("http://www.w3.org/2000/09/xmldsig#");
    String prefixXAdES = GetDefaultPrefixForNamespace(xadesNS);
    String attrDS = "xmlns";
    if (!Util.Empty(prefixDS)) {
      attrDS = "xmlns:" + prefixDS;
    }

    String attrXAdES = "xmlns";
    if (!Util.Empty(prefixXAdES)) {
      attrXAdES = "xmlns:" + prefixXAdES;
    }
    element.setAttributeNS("http://www.w3.org/2000/xmlns/", attrDS, "http://www.w3.org/2000/09/xmldsig#");
    element.setAttributeNS("http://www.w3.org/2000/xmlns/", attrXAdES, xadesNS);
  }

  // private methods

  private static void initApacheXml() {
    // Each public helper that uses ElementProxy, IdResolver or selectDsNode calls this first.
    Util.InitOrgApacheXml();
  }

  // ids

  public static boolean HasId(Element element) {
    // True when GetIdsOf finds at least one Id attribute, in any namespace, with a value
    // Util.Empty does not reject.
    boolean has = false;
    SortedMap ids = GetIdsOf(element);

    if (ids.size() > 0) {
      has = true;
    }

    return has;
  }

  public static SortedMap GetIdsOf(Element element) {
    // key: namespace
    // value: value of the attribute
    SortedMap ids = new TreeMap();

    // Collects every attribute whose local name is Id, keyed by namespace URI, with the empty
    // string standing for no namespace; values Util.Empty rejects are left out. Example: Id="a"
    // plus a namespaced Id="b" give two entries, and the sorted order puts the unqualified one
    // first.
    NamedNodeMap nnm = element.getAttributes();
    int len = nnm.getLength();
    for (int loopi = 0; loopi < len; loopi++) {
      Node node = nnm.item(loopi);

      if (!(node instanceof Attr))
        continue;

      Attr attr = (Attr) node;
      if ("Id".equals(attr.getLocalName())) {
        String ns = attr.getNamespaceURI();
        String val = attr.getValue();

        if (ns == null) {
          ns = "";
        }

        if (!Util.Empty(val)) {
          ids.put(ns, val);
        }
      }
    }

    return ids;
  }

  public static String GetIdFromIds(SortedMap ids) {
    String id = null;
    Set keys = ids.keySet();
    Iterator iterKeys = keys.iterator();
    // Walks the keys in sorted order and returns the value of the first key that Util.Empty does
    // not reject, or null when no key passes.
    while (iterKeys.hasNext()) {
      String ns = (String) iterKeys.next();
      if (!Util.Empty(ns)) {
        id = (String) ids.get(ns);
        break;
      }
    }

    return id;
  }

  public static boolean EqualsIdsOf(Element element, SortedMap ids) {
    boolean ret = true;

    // Only the element's own namespaces are checked: entries in ids with no counterpart on the
    // element are ignored, so an element without Ids equals any map. Example: element entries {""
    // to a} match a map holding {"" to a} plus another entry, but not one holding {"" to c}.
    SortedMap elemIds = GetIdsOf(element);
    SortedMap inIds = ids;

    Set keys = elemIds.keySet();
    Iterator iterKeys = keys.iterator();
    while (iterKeys.hasNext()) {
      String ns = (String) iterKeys.next();

      String elemVal = (String) elemIds.get(ns);
      // inVal is null when ids lacks this namespace, and equals then gives false.
      String inVal = (String) inIds.get(ns);

      if (!elemVal.equals(inVal)) {
        ret = false;
        break;
      }
    }

    return ret;
  }

  public static Element FindElementByIds(Node parent, SortedMap ids) {
    Element ret = null;
    Set keys = ids.keySet();
    Iterator iterKeys = keys.iterator();
    while (iterKeys.hasNext()) {
      String ns = (String) iterKeys.next();
      String id = (String) ids.get(ns);
      // Namespaces are tried in sorted key order and the first hit stops the search; the
      // empty-string key from GetIdsOf is turned back into null so the DOM lookup targets the
      // unqualified attribute.
      if ("".equals(ns)) {
        ns = null;
      }
      ret = FindElementById(parent, id, ns);

      if (ret != null) {
        break;
      }
    }

    return ret;
  }

  public static Element FindElementById(Node parent, String id, String ns) {
    return FindElementByLocalnameValueNamespace(parent, "Id", id, ns);
  }

  public static Element FindElementByLocalnameValueNamespace(Node parent, String localname, String value, String ns) {

    Element found = null;

    if (parent == null) {
      return null;
    }

    Node top = parent.getParentNode();
    Node n = null;
    // Walks nodes in document order starting at parent itself: down to the first child, else to
    // the next sibling, else up to an ancestor's next sibling, stopping on climbing back to
    // parent's own parent. Because siblings are followed from the start, parent's later siblings
    // and their subtrees are searched too. Example: for children A, B, C under R, starting at B
    // visits B, B's descendants, then C and its descendants.
    while (parent != null) {
      n = parent;

      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element el = ((Element) n);
        String attrVal = null;

        // Testing hasAttributeNS first means an absent attribute is never compared; value must be
        // non-null.
        if (el.hasAttributeNS(ns, localname)) {
          attrVal = el.getAttributeNS(ns, localname);
          if (value.equals(attrVal)) {
            found = (Element) n;
            break;
          }
        }
      }
      parent = parent.getFirstChild();
      if (parent == null)
        parent = n.getNextSibling();

      while (parent == null) {
        n = n.getParentNode();
        // Reaching top ends the inner loop with parent still null, which also ends the outer loop.
        if (n == top) {
          break;
        }
        parent = n.getNextSibling();
      }
    }

    return found;
  }

  public static void SetInvisibleId(Element element, String id) {
    // InvisibleId is a plain unqualified attribute; FindElementByInvisibleId searches for it with
    // the same walk as the Id lookups, and RemoveInvisibleId deletes it again.
    element.setAttributeNS(null, "InvisibleId", id);
  }

  public static String GetInvisibleId(Element element) {
    return element.getAttributeNS(null, "InvisibleId");
  }

  public static void RemoveInvisibleId(Element element) {
    element.removeAttributeNS(null, "InvisibleId");
  }

  public static Element FindElementByInvisibleId(Node parent, String id) {
    return FindElementByLocalnameValueNamespace(parent, "InvisibleId", id, null);
  }

  public static Element FindElement(Node parent, String ns, String localName) {
    return FindElement(parent, ns, localName, 0);
  }

  public static Element FindElement(Node parent, String ns, String localName, int number) {

    Element found = null;

    if (parent == null) {
      return null;
    }

    // Uses the same walk as FindElementByLocalnameValueNamespace but tests each visited element's
    // direct children: the first element with more than number matching children yields its child
    // at index number. The start node itself is never returned, only nodes below it or below its
    // later siblings. Example: number 1 passes an element with one match and stops at the first
    // with two, returning the second.
    Node top = parent.getParentNode();
    Node n = null;
    while (parent != null) {
      n = parent;

      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element el = ((Element) n);
        int count = XMLUtils.ChildCountOf(el, ns, localName);
        if (count > number) {
          found = XMLUtils.GetChildElementOf(el, ns, localName, number);
          break;
        }
      }
      parent = parent.getFirstChild();
      if (parent == null)
        parent = n.getNextSibling();

      while (parent == null) {
        n = n.getParentNode();
        if (n == top) {
          break;
        }
        parent = n.getNextSibling();
      }
    }

    return found;
  }

  public static int ChildCountWithNamespace(Node parent, String ns) {

    int count = 0;

    // Counts direct children of any node type whose namespace URI equals ns, which must be
    // non-null; text and comment children have no namespace and never count.
    Node child = parent.getFirstChild();
    while (child != null) {
      if (ns.equals(child.getNamespaceURI())) {
        count++;
      }
      child = child.getNextSibling();
    }

    return count;
  }

  public static int AllChildCountWithNamespace(Node parent, String ns) {

    int count = 0;

    if (parent == null) {
      return count;
    }

    // Sums ChildCountWithNamespace over every element the document-order walk visits, so each
    // matching node counts once, as a child of its parent. The start node itself is not counted,
    // while the children of parent's later siblings are.
    Node top = parent.getParentNode();
    Node n = null;
    while (parent != null) {
      n = parent;

      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element el = ((Element) n);
        count += XMLUtils.ChildCountWithNamespace(el, ns);
      }
      parent = parent.getFirstChild();
      if (parent == null)
        parent = n.getNextSibling();

      while (parent == null) {
        n = n.getParentNode();
        if (n == top) {
          break;
        }
        parent = n.getNextSibling();
      }
    }

    return count;
  }

  public static String GetXAdESNamespace(int formatType) throws IllegalArgumentException {

    String ret = null;

    // StrictCheckFormatType runs before the mapping: 0 and 1 give v1.2.2, 2 and 3 give v1.3.2, and
    // any other value that gets past the check leaves null.
    XMLSignatureFactory.StrictCheckFormatType(formatType);

    if (0 == formatType) {
      ret = "http://uri.etsi.org/01903/v1.2.2#";
    } else if (1 == formatType) {
      ret = "http://uri.etsi.org/01903/v1.2.2#";
    } else if (2 == formatType) {
      ret = "http://uri.etsi.org/01903/v1.3.2#";
    } else if (3 == formatType) {
      ret = "http://uri.etsi.org/01903/v1.3.2#";
    }

    return ret;
  }

  public static String GetXAdESNamespace(Node node) {
    // A null context means no fallback to a format type, so a node with no XAdES namespace on it
    // or below it yields null.
    return GetXAdESNamespace(node, (XMLVerifyContext) null);
  }

  public static String GetXAdESNamespace(Node node, XMLSignatureContext context) {

    String ret = null;
    Element obj = null;

    // Decision order: the node's own namespace if it is a XAdES one, then a QualifyingProperties
    // found by FindElement in v1.2.2 before v1.3.2, then the context's format type, else null.
    // node must be non-null, and the selectors above catch the NullPointerException a null node
    // raises here.
    if ("http://uri.etsi.org/01903/v1.2.2#".equals(node.getNamespaceURI())) {
      ret = node.getNamespaceURI();
    } else if ("http://uri.etsi.org/01903/v1.3.2#".equals(node.getNamespaceURI())) {
      ret = node.getNamespaceURI();
    } else {
      // FindElement inspects children of the nodes it walks, so a QualifyingProperties directly
      // under node or deeper, or under node's later siblings, is found.
      obj =
          FindElement(node, "http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties");
      if (obj != null) {
        ret = obj.getNamespaceURI();
      } else {
        obj =
            FindElement(node, "http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties");
        if (obj != null) {
          ret = obj.getNamespaceURI();
        } else if (context != null) {
          ret = GetXAdESNamespace(context.getFormatType());
        } else {
          ret = null;
        }
      }
    }

    return ret;
  }

  public static String GetRefTypeSignedProperties(String ns) {
    String ret = null;

    // Only the exact v1.3.2 namespace selects the type string without a version; any other value,
    // null included, gives the v1.2.2 one.
    if ("http://uri.etsi.org/01903/v1.3.2#".equals(ns)) {
      ret = "http://uri.etsi.org/01903#SignedProperties";
    } else {
      ret = "http://uri.etsi.org/01903/v1.2.2#SignedProperties";
    }

    return ret;
  }
}
