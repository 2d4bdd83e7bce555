package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

  /**
   * Content model:
   * <pre>
   *    &lt;element name="CertificateValues" type="xades:CertificateValuesType"/&gt;
   *    &lt;complexType name="CertificateValuesType"&gt;
   *      &lt;choice minOccurs="1" maxOccurs="unbounded"&gt;
   *        &lt;element name="EncapsulatedX509Certificate" type="xades:EncapsulatedPKIDataType"/&gt;
   *        &lt;element name="OtherCertificate" type="xades:AnyType"/&gt;
   *      &lt;/choice&gt;
   *      &lt;attribute name="Id" type="ID" use="optional"/&gt;
   *    &lt;/complexType&gt;
   * </pre>
   */
public class CertificateValuesType extends XMLType
{
  // ----------------------------------------------------------------------------------------------------
  // Data members.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Data module object this class encodes/decodes.
   * Always contain the data. The parser class always decodes the content.
   */
  protected X509Certificate[] Certificates;

  /**
   * Ids of the data module objects this class decodes.
   * The Ids can be null because this is an optional attribute.
   */
  protected String[] Ids;

  // ----------------------------------------------------------------------------------------------------
  // Methods.
  // ----------------------------------------------------------------------------------------------------

  /**
   * Constructor used by the instrumented data module users.
   * Element will be generated in an XML context.
   * @param certs The "CertificateValue" data module object.
   * @throws NullPointerException If the certificates are null or empty.
   */
  public CertificateValuesType(final X509Certificate[] certs) throws NullPointerException
  {
	    // Rejecting null and empty arrays keeps the schema's minOccurs="1" choice satisfied,
	    // because createElement writes one child per array entry.
	    if (certs == null)
    {
	      throw new NullPointerException("null certificates");
    }
	  // An empty array is also reported as NullPointerException, not IllegalArgumentException.
	  if (certs.length == 0)
    {
	      throw new NullPointerException("empty certificates");
    }
	  // The array is kept as given, not copied, so later changes by the caller appear in the
	  // generated element. getCertificates returns this same array.
	  Certificates = certs;
  }
  /**
   * Constructor used by the instrumented data module users.
   * Element will be generated in an XML context.
   * @param certs The "CertificateValue" data module object.
   * @param ids The Id attributes, one per certificate.
   * @throws NullPointerException If a parameter is null or empty.
   * @throws IllegalArgumentException If the arrays differ in size.
   */
  public CertificateValuesType(final X509Certificate[] certs,
                               final String[] ids)
                               throws NullPointerException,
                                      IllegalArgumentException
  {
    // The certificate checks run first, so a null or empty certs array is reported before any
    // problem with ids.
    this(certs);

    if (ids == null)
    {
      throw new NullPointerException("null ids");
    }

    if (ids.length == 0)
    {
      throw new NullPointerException("empty ids");
    }

    // createElement pairs Ids with Certificates by index, so equal lengths keep Ids[i] in range.
    if (Certificates.length != ids.length)
    {
      throw new IllegalArgumentException("Should be the same size");
    }

    Ids = ids;
  }

  // ----------------------------------------------------------------------------------------------------
  public X509Certificate[] getCertificates()
  {
    return Certificates;
  }

  // ----------------------------------------------------------------------------------------------------
  public String[] getIds()
  {
    return Ids;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Constructor used by the parsers.
   * @param el The enclosing element.
   * @param xadesVer The XAdES version.
   * @throws ApiXMLException If the enclosing element is not valid.
   */
  public CertificateValuesType(final Element el,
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
      // Process all certificate entries
      //
      Vector certs = new Vector();
      Vector ids = new Vector();
      // Only EncapsulatedX509Certificate children are read. OtherCertificate entries allowed by
      // the choice are not collected.
      int n = XMLUtils.ChildCountOf(elem, xadesNamespace, "EncapsulatedX509Certificate");

      for (int i = 0; i < n; i++)
      {
        Element thisCert = XMLUtils.GetChildElementOf(elem, xadesNamespace, "EncapsulatedX509Certificate", i);
        certs.addElement(new EncapsulatedPKIDataType(thisCert, xadesVer).getCertificate());
        // One Id is added per certificate, so after parsing both arrays have the same length and
        // order.
        ids.addElement(thisCert.getAttributeNS(null, "Id"));
      }

      // Set data module objects
      //
      n = certs.size();
      Certificates = new X509Certificate[n];

      for (int i = 0; i < n; i++)
      {
        Certificates[i] = (X509Certificate)certs.elementAt(i);
      }

      n = ids.size();
      Ids = new String[n];

      for (int i = 0; i < n; i++)
      {
        Ids[i] = (String)ids.elementAt(i);
      }
    }
    // Catch, re-raise.
    //
    catch (ApiXMLException ex)
    {
      // Rethrown unchanged so errors from EncapsulatedPKIDataType keep their own message and are
      // not wrapped twice.
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure, such as a DOM or cast error, is wrapped with this element's name.
      throw new ApiXMLException("Unable to parse CertificateValuesType element", ex);
    }

    // Post.
    //
    TheState = 1;
    TheElement = elem;

    // Exit.
    //
    return;
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * CertificateValues.
   */
  public String getBaseLocalName()
  {
    return "CertificateValues";
  }

  // ----------------------------------------------------------------------------------------------------
  /**
   * Creates the element from the contained data module objects.
   * Should be called by the containing XMLType instance.
   * @return The XML element wrapper containing the XML fragment.
   * @throws ApiXMLException If the contained data module objects could not be transformed or
   * the object members not contain required data.
   */
  public Element createElement(final Document dOc) throws ApiXMLException
  {
    // Initialize.
    //
    Element elem = null;
    // Cleared first so a failed build leaves no stale element from an earlier call.
    TheElement = null;

    // Main block.
    //
    try
    {
      elem = createElementInCorrectNamespace(dOc);
      elem.appendChild(dOc.createTextNode("\n"));

      for (int i = 0; i < Certificates.length; i++)
      {
        EncapsulatedPKIDataType cert = new EncapsulatedPKIDataType(Certificates[i]);
        // Each child takes this element's XAdES version so the namespaces of parent and children
        // agree.
        cert.setXAdESVersion(getXAdESVersion());
        Element el = cert.createElement(dOc);
        elem.appendChild(el);
        //
        // Id is optional
        //
        if (Ids != null && Ids[i] != null && Ids[i].length() > 0)
        {
          // Ids is null only after the one-argument constructor, and then no Id attributes are
          // written. Otherwise its length equals Certificates.length; an empty Id, as parsed from
          // an entry without the attribute, is not written.
          el.setAttributeNS(null, "Id", Ids[i]);
        }
        elem.appendChild(dOc.createTextNode("\n"));
      }
    }
    // Catch, rethrow.
    //
    catch (Exception ex)
    {
      throw new ApiXMLException("Unable to create CertificateValuesType element: "
                                + getBaseLocalName(), ex);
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
