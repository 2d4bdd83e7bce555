package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

  /**
   * Content:
   * <pre>
   *    &lt;xsd:element name="XAdES" type="xades:CommitmentTypeIndication"/&gt;
   *    &lt;xsd:complexType name="CommitmentTypeIndication"&gt;
   *      &lt;xsd:sequence&gt;
   *        &lt;xsd:element name="CommitmentTypeId" type="xades:ObjectIdentifier"/&gt;
   *        &lt;xsd:choice&gt;
   *          &lt;xsd:element name="ObjectReference" type="xades:ObjectReference" maxOccurs="unbounded"/&gt;
   *          &lt;xsd:element name="AllSignedDataObjects"/&gt;
   *        &lt;/xsd:choice&gt;
   *        &lt;xsd:element name="CommitmentTypeQualifiers" minOccurs="0"/&gt;
   *      &lt;/xsd:sequence&gt;
   *    &lt;/xsd:complexType&gt;
   * </pre>
   */
public class CommitmentTypeIndicationType extends XMLType
{
  // ----------------------------------------------------------------------------------------------------
  // Data members.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Data module object this class encodes/decodes.
   * Always contain the data. The parser class always decodes the content.
   */
  protected CommitmentTypeIndication CommitmentTypeIndication;

  /**
   * Set of data module objects used to instrument the API client users.
   */
  protected Vector CommitmentTypeIndications;

  /**
   * Part of the whole data module object this class encodes/decodes.
   * Should contain proper data in case of parsing!
   */
  protected Vector ObjectReferences;

  // ----------------------------------------------------------------------------------------------------
  // Methods.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Constructor used by the instrumented data module users.
   * Element will be generated in an XML context.
   * @param commitmentTypeIndication The commitmentTypeIndication data module object.
   * @throws NullPointerException If the input data module object is null.
   */
  public CommitmentTypeIndicationType(final CommitmentTypeIndication commitmentTypeIndication)
                                      throws NullPointerException,
                                             IllegalArgumentException
  {
    // This form always stands for the AllSignedDataObjects variant, and only createElement accepts
    // it.
    if ( commitmentTypeIndication == null )
    {
      throw new NullPointerException("null commitmenttypeindication");
    }

    CommitmentTypeIndication = commitmentTypeIndication;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * This constructor generates <code>CommitmentTypeIndication</code> elements with
   * <code>ObjectReference</code>s.
   * @throws NullPointerException If the parameters are null.
   * @throws IllegalArgumentException If the parameter vectors are empty, their lengths are different
   * or an object reference is not a string starting with '#'.
   */
  public CommitmentTypeIndicationType(final Vector commitmentTypeIndications,
                                      final Vector objectReferences)
                                      throws NullPointerException,
                                             IllegalArgumentException
  {
    // This form leaves CommitmentTypeIndication null. createElement and createElements use that
    // null to tell the two forms apart.
    if ( commitmentTypeIndications == null )
    {
      throw new NullPointerException("null commitmenttypeindications");
    }

    if (objectReferences == null)
    {
      throw new NullPointerException("null objectreferences");
    }

    if ( commitmentTypeIndications.size() == 0 )
    {
      throw new IllegalArgumentException("commitmenttypeindications vector size is 0");
    }

    if ( objectReferences.size() == 0 )
    {
      throw new IllegalArgumentException("objectreferences vector size is 0");
    }

    // createElements pairs indications and references by index, one ObjectReference per
    // indication, so the sizes must match.
    if ( commitmentTypeIndications.size() != objectReferences.size() )
    {
      throw new IllegalArgumentException("Must be the same size");
    }

    // Create data
    //
    CommitmentTypeIndications = commitmentTypeIndications;

    // References are copied into a new vector, while the indications vector is stored as given.
    // Its element types are not checked here. A wrong type only shows up as a ClassCastException,
    // wrapped in ApiXMLException, when createElements runs.
    ObjectReferences = new Vector();

    for (int i = 0, n = objectReferences.size(); i < n; i++)
    {
      Object obj = objectReferences.elementAt(i);
      String ref = null;

      // A null entry also fails here, because instanceof is false for null.
      if ( !(obj instanceof String) )
      {
        throw new IllegalArgumentException("objectreferences should " +
                                           "contains strings");
      }

      ref = (String)obj;

      // Only same-document references with a '#' prefix pass. A lone "#" is also accepted.
      if (!ref.startsWith("#"))
      {
        throw new IllegalArgumentException("bad objectreference: " +
                                           ref);
      }

      // The ObjectReference attribute:
      //
      ObjectReferences.addElement(new String(ref));
    }
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * This method will return the <code>CommitmentTypeIndication</code> if the
   * XML element contained the <code>CommitmentTypeIndication</code> with
   * <code>AllSignedDataObjects</code> instead of several <code>CommitmentTypeIndication</code>s
   * with <code>ObjectReference</code>s.
   * Exactly only one of the
   * <code>getCommitmentTypeIndication()</code>,
   * <code>getCommitmentTypeIndications()</code> and
   * <code>getObjectReferences()</code> returns valid data.
   */
  public CommitmentTypeIndication getCommitmentTypeIndication()
  {
    return CommitmentTypeIndication;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Returns the data module object indications.
   * The order of the <code>CommitmentTypeIndication</code> elements is retained.
   * Exactly only one of the
   * <code>getCommitmentTypeIndication()</code>,
   * <code>getCommitmentTypeIndications()</code> and
   * <code>getObjectReferences()</code> returns valid data.
   */
  public Vector getCommitmentTypeIndications()
  {
    return CommitmentTypeIndications;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Returns the data module object ObjectReferences.
   * The order of the <code>ObjectReference</code> elements is retained.
   * Exactly only one of the
   * <code>getCommitmentTypeIndication()</code>,
   * <code>getCommitmentTypeIndications()</code> and
   * <code>getObjectReferences()</code> returns valid data.
   */
  public Vector getObjectReferences()
  {
    return ObjectReferences;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Constructor used by the parsers.
   * @param el The enclosing element.
   * @param xadesVer The XAdES version.
   * @throws ApiXMLException If the enclosing element is not valid.
   */
  public CommitmentTypeIndicationType(final Element el,
                                      final String xadesVer)
                                      throws ApiXMLException
  {
    // Enter.
    //
    Element elem = el;

    // This variable will point to the element which will be
    // the TheElement. In case of parsing several CommitmentTypeIndications
    // we will use the parent of the CommitmentTypeIndications.
    // We cannot use the array of the parsed element for it,
    // because we have no object model indicates it.
    // And unluckily the parent element could not be fetched simply,
    // because the parent element is shared between several XAdES elements.
    // For simplicity, in this special case we decide to do not modify
    // the TheElement object member.
    //
    Element auxElem = null;

    // Initialize.
    //
    String xadesNamespace = checkXAdESNamespace(el);

    // Main block.
    //
    try
    {
      // Initialize.
      //
        CommitmentTypeIndication cti = null;
        Element ctiId = null;
      String ctiUri = null;
      Vector ctis = null;
      Vector uris = null;
      boolean allSignedDataObjects = false;
      Element aux = null;

      // Only the element passed in is tested for AllSignedDataObjects. If it has one, that element
      // alone is parsed.
      if ((aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "AllSignedDataObjects", 0)) != null)
      {
        allSignedDataObjects = true;
        ctiId = XMLUtils.GetChildElementOf(elem, xadesNamespace, "CommitmentTypeId", 0);
        ObjectIdentifier commitmentTypeId = (new ObjectIdentifierType(ctiId, xadesVer)).getObjectIdentifier();
        cti = new CommitmentTypeIndication(commitmentTypeId);
        aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "CommitmentTypeQualifiers", 0);

        if (aux != null)
        {
          NodeList qualifierElements = aux.getChildNodes();
          int length = qualifierElements.getLength();

          for (int i = 0; i < length; i++)
          {
            // Only element children become qualifiers. Whitespace text and comments between them
            // are dropped.
            if (qualifierElements.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
              Element auxElem2 = (Element) qualifierElements.item(i);
              cti.addCommitmentTypeQualifier(new AnyElement(auxElem2));
            }
          }
        }
      }
      else
      {
        //
        // In this case the elem will be on a different element,
        // so change the TheElement value. All per piece
        // CommitmentTypeIndication elements are collected from the
        // parent of the subject element.
        //
        auxElem = (Element)el.getParentNode();
        // Every CommitmentTypeIndication sibling under the parent is read, including el itself. So
        // one parser call covers all per-reference indications, in document order.
        int counter = XMLUtils.ChildCountOf(auxElem, xadesNamespace, "CommitmentTypeIndication");

        // Initialize, exactly one of the contents.
        //
        ctis = new Vector();
        uris = new Vector();

        for (int i = 0; i < counter; i++)
        {
          // elem is reassigned on each pass. It never becomes TheElement in this branch, because
          // auxElem is non-null.
          elem = XMLUtils.GetChildElementOf(auxElem, xadesNamespace, "CommitmentTypeIndication", i);
          ctiId = XMLUtils.GetChildElementOf(elem, xadesNamespace, "CommitmentTypeId", 0);
          ObjectIdentifier commitmentTypeId = new ObjectIdentifierType(ctiId, xadesVer).getObjectIdentifier();
          cti = new CommitmentTypeIndication(commitmentTypeId);
          aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "CommitmentTypeQualifiers", 0);

          if (aux != null)
          {
            NodeList qualifierElements = aux.getChildNodes();
            int length = qualifierElements.getLength();

            for (int j = 0; j < length; j++)
            {
              if (qualifierElements.item(j).getNodeType() == Node.ELEMENT_NODE)
              {
                Element auxElem2 = (Element) qualifierElements.item(j);
                cti.addCommitmentTypeQualifier(new AnyElement(auxElem2));
              }
            }
          }
          ctis.addElement(cti);
          // Only the first ObjectReference of each indication is read. This gives the
          // one-reference-per-indication pairing that createElements expects.
          ctiUri = XMLUtils.GetTextFromIgnoreEmptyLines(XMLUtils.GetChildElementOf(elem, xadesNamespace, "ObjectReference", 0));
          uris.addElement(ctiUri);
        }   // End of for(all ctis)
      }   // End of else (not AllSignedDataObjects)

      // Exactly one of the two forms is stored, which keeps the getters' "only one returns valid
      // data" rule.
      if (allSignedDataObjects)
      {
        CommitmentTypeIndication = cti;
      }
      else
      {
        CommitmentTypeIndications = ctis;
        ObjectReferences = uris;
      }
    }
    // Catch, re-raise.
    //
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to parse CommitmentTypeIndicationType element", ex);
    }

    // Post.
    //
    TheState = 1;

    // auxElem is set only in the per-reference branch, and there TheElement is left as it was.
    if (auxElem == null)
    {
      TheElement = elem;
    }

    // Exit.
    //
    return;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * CommitmentTypeIndication.
   */
  public String getBaseLocalName()
  {
    return "CommitmentTypeIndication";
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Creates the element from the contained data module objects.
   * Should be called by an XMLType instance.
   * This method only creates <code>CommitmentTypeIndication</code> element
   * if those were created with <code>AllSignedDataObjects</code>!
   * @return The XML element wrapper containing the XML fragment.
   * @throws ApiXMLException If the contained data module objects could not be transformed.
   */
  public Element createElement(final Document dOc) throws ApiXMLException
  {
    // Initialize.
    //
    Element elem = null;
    TheElement = null;

    // Main block.
    // Initialize.
    //
    try
    {
      elem = createElementInCorrectNamespace(dOc);

      // All signed data objects
      //
      if (getCommitmentTypeIndication() == null)
      {
        // This is thrown inside the try, but the ApiXMLException handler rethrows it as is, so the
        // caller sees this message unwrapped.
        throw new ApiXMLException("Use createElements() method to create " +
                                    "per piece CommitmentTypeIndication elements");
      }
      else
      {
        CommitmentTypeIndication cti = getCommitmentTypeIndication();
        ObjectIdentifier oi = cti.getCommitmentTypeId();
        ObjectIdentifierType oit = new ObjectIdentifierType(oi);
        oit.setXAdESVersion(getXAdESVersion());
        oit.setBaseLocalName("CommitmentTypeId");
        // Children follow the schema sequence: CommitmentTypeId, then AllSignedDataObjects, then
        // the optional qualifiers.
        elem.appendChild(dOc.createTextNode("\n"));
        elem.appendChild(oit.createElement(dOc));
        elem.appendChild(dOc.createTextNode("\n"));
        elem.appendChild(CreateElementInNamespace(dOc,
                                                  getXAdESNamespace(),
                                                  "AllSignedDataObjects"));
        elem.appendChild(dOc.createTextNode("\n"));
        addCommitmentTypeQualifiersTo(elem, cti);
      }
    }
    // Catch, rethrow.
    //
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create CommitmentTypeIndicationType element", ex);
    }

    // Post.
    //
    TheState = 0;
    TheElement = elem;

    // Exit.
    //
    return elem;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Creates a set of elements from the contained data module objects.
   * Should be called by an XMLType instance.
   * This method only creates <code>CommitmentTypeIndication</code> element
   * if those were created with <code>ObjectReference</code>s!
   * @return The set of XML elements.
   * @throws ApiXMLException If the contained data module objects could not be transformed.
   */
  public Element[] createElements(final Document dOc) throws ApiXMLException
  {
    // Initialize.
    //
    Element[] elems = null;
    // Cleared up front. After success it stays null too, because several elements result and none
    // stands for this object alone.
    TheElement = null;

    // Main block.
    // Initialize.
    //
    try
    {
      // All signed data objects
      //
      if (getCommitmentTypeIndication() != null)
      {
        throw new ApiXMLException("Use createElement() method to create " +
                                    "AllSignedDataObjects type CommitmentTypeIndication element");
      }
      else
      {
        // Both vectors have equal size, whether they came from the two-argument constructor or
        // from the parser, which adds one of each per indication.
        int n = getCommitmentTypeIndications().size();
        elems = new Element[n];

        for (int i = 0; i < n; i++)
        {
          Element elem = createElementInCorrectNamespace(dOc);
          elem.appendChild(dOc.createTextNode("\n"));

          CommitmentTypeIndication cti =
          (CommitmentTypeIndication)CommitmentTypeIndications.elementAt(i);
          ObjectIdentifier oi = cti.getCommitmentTypeId();
          ObjectIdentifierType oit = new ObjectIdentifierType(oi);
          oit.setXAdESVersion(getXAdESVersion());
          oit.setBaseLocalName("CommitmentTypeId");
          elem.appendChild(oit.createElement(dOc));
          elem.appendChild(dOc.createTextNode("\n"));

          String sUri = (String)ObjectReferences.elementAt(i);
          Element rElem = CreateElementInNamespace(dOc,
                                                   getXAdESNamespace(),
                                                   "ObjectReference");

          // The reference is written as the text content of its own ObjectReference element.
          rElem.appendChild(dOc.createTextNode(sUri));
          elem.appendChild(rElem);
          elem.appendChild(dOc.createTextNode("\n"));
          // Qualifiers go last, as the schema sequence requires, after CommitmentTypeId and
          // ObjectReference.
          addCommitmentTypeQualifiersTo(elem, cti);
          elems[i] = elem;
        }
      }
    }
    // Catch, rethrow.
    //
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create CommitmentTypeIndicationType element", ex);
    }

    // Post.
    //
    TheState = 0;
    // Several elements are returned, so no single one is recorded as this object's element.
    TheElement = null;

    // Exit.
    //
    return elems;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Appends the <code>CommitmentTypeQualifiers</code> element with all qualifiers.
   * If no <code>CommitmentTypeQualifier</code>
   * element is defined, then no <code>CommitmentTypeQualifiers</code> will be generated.
   */
  protected void addCommitmentTypeQualifiersTo(final Element elem,
                                               final CommitmentTypeIndication cti)
  {
    // Initialize.
    //
    Document doc = elem.getOwnerDocument();
    Vector qualifiers = cti.getCommitmentTypeQualifiers();
    Element commitmentTypeQualifiers = null;
    int n = qualifiers.size();

    //
    // Create the CommitmentTypeQualifiers element if there is at least one
    // qualifier!
    //
    if (n > 0)
    {
      // The element is created only when there is at least one qualifier, so an empty
      // CommitmentTypeQualifiers element is never written.
      commitmentTypeQualifiers =
        CreateElementInNamespace(doc, getXAdESNamespace(), "CommitmentTypeQualifiers");
      elem.appendChild(commitmentTypeQualifiers);
      elem.appendChild(doc.createTextNode("\n"));
      commitmentTypeQualifiers.appendChild(doc.createTextNode("\n"));
    }

    // When n is 0 the body never runs, so the null commitmentTypeQualifiers is never touched.
    for (int i = 0; i < n; i++)
      {
        // The clone is imported deeply so it can be appended here even if the qualifier came from
        // another document. The stored element is never moved out of its own tree.
        commitmentTypeQualifiers.appendChild(
          doc.importNode(
            ((AnyElement) qualifiers.elementAt(i)).getElement().cloneNode(true), true));
        commitmentTypeQualifiers.appendChild(doc.createTextNode("\n"));
      }

    // Exit.
    //
    return;
  }

}
