package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

  /**
   * Content:
   * <pre>
   *    &lt;complexType name="DataObjectFormatType"&gt;
   *      &lt;sequence&gt;
   *        &lt;element name="Description" type="string" minOccurs="0"/&gt;
   *        &lt;element name="ObjectIdentifier" type="xades:ObjectIdentifierType" minOccurs="0"/&gt;
   *        &lt;element name="MimeType" type="string" minOccurs="0"/&gt;
   *        &lt;element name="Encoding" type="string" minOccurs="0"/&gt;
   *      &lt;/sequence&gt;
   *      &lt;attribute name="ObjectReference" type="xades:ObjectReference" use="required"/&gt;
   *    &lt;/complexType&gt;
   * </pre>
   */
public class DataObjectFormatType extends XMLType
{
  // ----------------------------------------------------------------------------------------------------
  // Data members.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Data module object this class encodes/decodes.
   * Always contain the data. The parser class always decode the content.
   */
  protected DataObjectFormat DataObjectFormat;

  /**
   * Part of the data module object this class encodes/decodes.
   * Should contain data in case of parsing!
   */
  protected String ObjectReference;

  // ----------------------------------------------------------------------------------------------------
  // Methods.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Constructor used by the instrumented data module user.
   * Element will be generated in an XML context.
   * @param dfo The DateObjectFormat object to encode in the XML fragment.
   * @param objRef The ObjectReference attribute.
   * @throws NullPointerException If the DataObjectFormat or the ObjectReference is null.
   * @throws IllegalArgumentException If the ObjectReference does not start with '#'.
   */
  public DataObjectFormatType(final DataObjectFormat dfo,
                              final String objRef)
                              throws NullPointerException,
                                     IllegalArgumentException
  {
    // Initialize.
    //
    if ( dfo == null )
    {
    	throw new NullPointerException("null dataobjectformat");
    }
    if ( objRef == null )
    {
    	throw new NullPointerException("null objectreference");
    }

    // Only same-document references with a '#' prefix are accepted. A lone "#" also passes.
    if (!objRef.startsWith("#"))
    {
      throw new IllegalArgumentException("bad objectreference: " +
                                         objRef);
    }

    // Post.
    //
    DataObjectFormat = dfo;
    // Both values are stored as given. Together with the null checks this makes getObjectReference
    // non-null for built objects.
    ObjectReference = objRef;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Return the data module object this instance handles.
   */
  public DataObjectFormat getDataObjectFormat()
  {
    return DataObjectFormat;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Returns the data module object ObjectReference attribute.
   * Always defined!
   */
  public String getObjectReference()
  {
    return ObjectReference;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Constructor used by the parsers.
   * @param el The enclosing element.
   * @param xadesVer The XAdES version.
   * @throws ApiXMLException If the enclosing element is not valid.
   */
  public DataObjectFormatType(final Element el,
                              final String xadesVer)
                              throws ApiXMLException
  {
    // Enter.
    //
    Element elem = el;

    // Initialize.
    //
    String xadesNamespace = checkXAdESNamespace(el);

    // Main block.
    //
    try
    {
      // Initialize.
      //
      Element aux = null;
      String desc = null;
      ObjectIdentifier oid = null;
      String mime = null;
      String encod = null;

      // The schema makes ObjectReference required, so if Util.Empty reports it empty, parsing
      // stops before any child is read.
      String objRef = el.getAttributeNS(null, "ObjectReference");
      if ( Util.Empty(objRef) )
      {
    	  // Thrown inside the try, and the ApiXMLException handler rethrows it unchanged.
    	  throw new ApiXMLException("Mandatory ObjectReference attribute missing");
      }

      // Get the Description if any:
      //
      if ((aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "Description", 0)) != null)
      {
        // Each optional child is looked up on its own at index 0. Only the first occurrence is
        // read, and the input order is not checked.
        desc = XMLUtils.GetTextFromIgnoreEmptyLines(aux);
      }

      // Get the ObjectIdentifier if any:
      //
      if ((aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "ObjectIdentifier", 0)) != null)
      {
        oid = (new ObjectIdentifierType(aux, xadesVer)).getObjectIdentifier();
      }

      // Get the MimeType if any:
      //
      if ((aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "MimeType", 0)) != null)
      {
        mime = XMLUtils.GetTextFromIgnoreEmptyLines(aux);
      }

      // Get the Encoding if any:
      //
      if ((aux = XMLUtils.GetChildElementOf(elem, xadesNamespace, "Encoding", 0)) != null)
      {
        encod = XMLUtils.GetTextFromIgnoreEmptyLines(aux);
      }

      // Create
      //
      DataObjectFormat = new DataObjectFormat(desc, oid, mime, encod);
      // Missing children leave their values null in the DataObjectFormat.
      ObjectReference = objRef;
    }
    // Catch, re-raise.
    //
    catch (ApiXMLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create DataObjectFormatType element", ex);
    }

    // Post.
    //
    TheState = 0;
    TheElement = elem;

    // Exit.
    //
    return;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * DataObjectFormat.
   */
  public String getBaseLocalName()
  {
    return "DataObjectFormat";
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Creates the element from the contained data module objects.
   * Should be called by an XMLType instance.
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
      // The ObjectReference attribute is always written, since both constructors reject a missing
      // value.
      elem = createElementInCorrectNamespace(dOc);
      DataObjectFormat dfo = getDataObjectFormat();

      // Add the ObjectReference:
      //
      elem.setAttributeNS(null, "ObjectReference", ObjectReference);
      elem.appendChild(dOc.createTextNode("\n"));

      // Add the Description if any:
      //
      String aux = dfo.getDescription();
      // Description is left out when Util.Empty reports it empty. MimeType and Encoding below are
      // written whenever they are non-null, even if empty.
      if ( !Util.Empty(aux) )
      {
    	  Element desc = CreateElementInNamespace(dOc, getXAdESNamespace(), "Description");
    	  desc.appendChild(dOc.createTextNode(aux));
   	      elem.appendChild(desc);
   	      elem.appendChild(dOc.createTextNode("\n"));
      }

      // Add the ObjectIdentifier if any:
      //
      ObjectIdentifier oi = dfo.getObjectIdentifier();
      // Children are appended in the schema's sequence order: Description, ObjectIdentifier,
      // MimeType, Encoding. Reordering these blocks gives an element the schema rejects.
      if (oi != null)
      {
        ObjectIdentifierType oit = new ObjectIdentifierType(oi);
        oit.setXAdESVersion(getXAdESVersion());
        elem.appendChild(oit.createElement(dOc));
        elem.appendChild(dOc.createTextNode("\n"));
      }

      // Add the MimeType if any:
      //
      aux = dfo.getMimeType();

      if (aux != null)
      {
    	  Element mt = CreateElementInNamespace(dOc, getXAdESNamespace(), "MimeType");
          mt.appendChild(dOc.createTextNode(aux));
          elem.appendChild(mt);
          elem.appendChild(dOc.createTextNode("\n"));
      }

      // Add the Encoding if any:
      //
      aux = dfo.getEncoding();

      if (aux != null)
      {
        Element enc = CreateElementInNamespace(dOc, getXAdESNamespace(), "Encoding");
        enc.appendChild(dOc.createTextNode(aux));
        elem.appendChild(enc);
        elem.appendChild(dOc.createTextNode("\n"));
      }
    }
    // Catch, rethrow.
    //
    catch (Exception ex)
    {
      // There is only one handler, so an ApiXMLException from ObjectIdentifierType is wrapped
      // again with this message.
      throw new ApiXMLException("Unable to create DataObjectFormatType element", ex);
    }

    // Post.
    //
    TheState = 0;
    TheElement = elem;

    // Exit.
    //
    return elem;
  }
}
