package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Identifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A class representing an <code>IdentifierType</code> element in the XAdES namespace
* <p> It encapsulates an Identifier XML element, which appears as a URI or
* a URN. This class is built with passing an Identifier object as the constructor
* parameter
*/
public class IdentifierType extends XMLType {
    protected Identifier Identifier;

    /** Constructor
    * <br> If ident==null, the constructor throws a NullPointerException
    */
    public IdentifierType(Identifier ident) throws NullPointerException {
        if (ident == null) {
            throw new NullPointerException("null identifier");
        }
        this.Identifier = ident;
    }


    /** Returns the Identifier
    */
    public Identifier getIdentifier() {
        return this.Identifier;
    }


    /** Constructor
    * @param element Must not be null, otherwise a NullPointerException is thrown
    * @param baseuri Not used (should be null)
    * @throws ApiXMLException If the element contains bad content
    */
    public IdentifierType(Element element, String baseuri) throws ApiXMLException {
        // The namespace check runs outside the try, so its failure is not wrapped in the parse
        // error.
        this.checkXAdESNamespace(element);
        try {
            Identifier ident = null;

            // An absent or empty Qualifier means the text is a plain URI.
            String qualifier = element.getAttributeNS(null, "Qualifier");
            if (Util.Empty(qualifier)) { 
                String uri = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                ident = new Identifier(uri);
            }
            else {
                String urn = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                // Only the exact value OIDAsURI selects the URI form of an OID. Any other
                // non-empty qualifier is read as OIDAsURN.
                if (qualifier.equals("OIDAsURI")) {
                    ident = new Identifier(urn, null);
                }
                else {
                    ident = new Identifier(null, urn);
                }
            }

            this.Identifier = ident;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to parse IdentifierType element", ex);
        }
        // State 1 marks a parsed instance; createElement sets 0 instead.
        this.TheState = 1;
        this.TheElement = element;
    }


    /** Returns localname of the element ("Identifier")
    */
    public String getBaseLocalName() {
        return "Identifier";
    }


    /** Creates a DOM element representing the XAdES Identifier element
    * @throws ApiXMLException If any error occurs
    * @param doc The target DOM document
    */
    public Element createElement(Document doc) throws ApiXMLException {
        // Cleared first so that a failed build leaves no element from an earlier call.
        this.TheElement = null;
        Element element = null;
        try {
            element = this.createElementInCorrectNamespace(doc);

            Identifier ident = this.getIdentifier();
            // Checked in the order byURI, OIDAsURI, then OIDAsURN. The Qualifier is written only
            // for OIDs, so the parsing constructor reads the same form back.
            if (ident.byURI()) {
                element.appendChild(doc.createTextNode(ident.getURI()));
            }
            else if (ident.getOIDAsURI()!=null) {
                element.setAttributeNS(null, "Qualifier", "OIDAsURI");
                element.appendChild(doc.createTextNode(ident.getOIDAsURI()));
            }
            else {
                element.setAttributeNS(null, "Qualifier", "OIDAsURN");
                element.appendChild(doc.createTextNode(ident.getOIDAsURN()));
            }
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to create IdentifierType element", ex);
        }
        this.TheState = 0;
        this.TheElement = element;
        return this.TheElement;
    }
}
