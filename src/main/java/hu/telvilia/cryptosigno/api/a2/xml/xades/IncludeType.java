package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.List;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A class representing the <code>IncludeType</code> XML  element in the XAdES namespace
* <p> This class encapsulates the object representing the <code>IncludeType</code> XML
* element in the XAdES namespace. The XML element looks like this:
* <pre> &lt;element name='Include' type='xades:IncludeType'/&gt;
*  &lt;complexType name='IncludeType' mixed='true'&gt;
*   &lt;attribute name='URI' type='anyURI'/&gt;
*   &lt;attribute name='referencedData' type='boolean'&gt;
*  &lt;/complexType&gt;
* </pre> 
* This object is built manually creating an instance of the object and passing the 
* URI as the constructor parameter. Once created, the properties cannot be changed.
*/
public class IncludeType extends XMLType {
    protected String URI;
    protected boolean ReferencedData;
    protected String BaseURI;

    /** Constructor
    * @throws NullPointerException If the argument is null
    */
    public IncludeType(String uri) throws NullPointerException {
        this(uri, false);
    }

    /** Constructor
    * @throws NullPointerException If the first argument is null
    */
    public IncludeType(String uri, boolean referenced) throws NullPointerException {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }
        this.URI = uri;
        this.ReferencedData = referenced;
    }


    /** Returns the URI
    */
    public String getURI() {
        return this.URI;
    }

    /** Returns the "referencedData" flag
    */
    public boolean getReferencedData() {
        return this.ReferencedData;
    }


    /** Constructor
    * @param element Must not be null, otherwise a NullPointerException is thrown
    * @param baseuri Base URI of the signature document, needed when referenced data is parsed
    * @throws ApiXMLException If the element contains bad content
    */
    public IncludeType(Element element, String baseuri) throws ApiXMLException {
        // Stored before the namespace check and the parse, because getBaseURI later returns it for
        // URI resolution.
        this.BaseURI = baseuri;
        this.checkXAdESNamespace(element);
        try {
            String uri = null;
            boolean referenced = false;

            uri = element.getAttributeNS(null, "URI");
            if (Util.Empty(uri)) {
                throw new ApiXMLException("Mandatory URI attribute missing");
            }

            String rd = element.getAttributeNS(null, "referencedData");
            // "true" in any letter case, or "1", sets the flag. An absent attribute or any other
            // value leaves it false.
            if (rd.equalsIgnoreCase("true") || rd.equals("1")) {
                referenced = true;
            }
            this.URI = uri;
            this.ReferencedData = referenced;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to parse IncludeType element", ex);
        }
        this.TheState = 1;
        this.TheElement = element;
    }


    /** Returns localname of the element ("Include")
    */
    public String getBaseLocalName() {
        return "Include";
    }


    /** Creates a DOM element representing the XAdES "Include" element
    * <p> This DOM element may be inserted into a XAdES XML document tree. 
    * @throws ApiXMLException If any error occurs
    * @param doc The target DOM document
    */
    public Element createElement(Document doc) throws ApiXMLException {
        this.TheElement = null;
        Element element = null;

        try {
            element = this.createElementInCorrectNamespace(doc);
            element.setAttributeNS(null, "URI", this.URI);
            // The attribute is written only when true. The parser reads its absence as false, so
            // both forms round-trip.
            if (this.ReferencedData) element.setAttributeNS(null, "referencedData", "true");
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to create IncludeType element: "+this.getBaseLocalName(), ex);
        }
        this.TheState = 0;
        this.TheElement = element;
        return this.TheElement;
    }


    /** Returns the Base URI if this object was parsed. If built manually a BadApiUsageException is thrown.
    */
    public String getBaseURI() throws BadApiUsageException {
        // Only parsed instances (state 1) carry a base URI and an element. The resolution methods
        // call this first to reject manually built instances.
        if (this.TheState!=1) {
            throw new BadApiUsageException("Should be used only if the IncludeType instance created with the parsing constructor");
        }
        return this.BaseURI;
    }


    /** Returns the resolved bytes referenced by this object
    * @param resolvers List of resolvers for the ds:Reference objects (ResourceResolverSpi or ReferenceResolver objects) 
    * or null if there are no resolvers 
    * @param c14nmethod Canonicalization method for the referenced bytes (if any)
    * @throws ApiXMLException If any error occurs, including a manually built object or a bad argument
    */
    public byte[] getReferencedBytes(String c14nmethod, List resolvers) throws ApiXMLException {
        StringBuffer sb = new StringBuffer();
        try {
            // Non-Referenced data
            if (!this.getReferencedData()) {
                // Without referencedData, the URI attribute itself is resolved against the base
                // URI and then canonicalized.
                return this.resolveInput(c14nmethod).getBytes();
            }

            // Referenced data
            Element sigelement = null;
            // Walks up from this element to the nearest enclosing ds:Signature. The search stops
            // at the first match.
            Node node = this.getElement();
            while (node.getParentNode()!=null) {
                node = node.getParentNode();
                if (node.getNodeType()==Node.ELEMENT_NODE && "http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
                    && "Signature".equals(node.getLocalName())) {
                    sigelement = (Element)node;
                    break;
                }
            }

            String Id = Util.Substr(this.getURI(), 2);
            boolean Idfound = false;

            XASSignature sig = new XASSignature(sigelement, this.getBaseURI());

            sig.setFollowNestedManifests(false);

            // Each entry must be a ResourceResolverSpi or a ReferenceResolver; the latter is
            // wrapped in an adapter. Any other type aborts, and here that BadApiUsageException
            // comes out wrapped in an ApiXMLException.
            if (resolvers!=null) {
                int size = resolvers.size();
                for (int i=0; i<size; i++) {
                    if (resolvers.get(i) instanceof ResourceResolverSpi) {
                        sig.addResourceResolver((ResourceResolverSpi)resolvers.get(i));
                    }
                    else if (resolvers.get(i) instanceof ReferenceResolver) {
                        ReferenceResolver a2refr = (ReferenceResolver)resolvers.get(i); 
                        sig.addResourceResolver(new A2XMLResolverReference(a2refr));
                    }
                    else {
                        throw new BadApiUsageException("Bad object type in 'referenceresolvers' at index "+ i +" "+ resolvers.get(i).getClass().getName());
                    }
                } 
            }

            SignedInfo SI = sig.getSignedInfo();
            Reference ref = null;
            int size = SI.getLength();
            // The first Reference in SignedInfo whose Id matches is used.
            for (int i=0; i<size; i++) {
                ref = SI.item(i);
                if (Id.equals(ref.getId())) {
                    Idfound = true;
                    break;
                }
            }
            // Without a match, ref still holds the last Reference, or null if SignedInfo is empty.
            // So the flag, not ref, decides.
            if (!Idfound) {
                sb.setLength(0); 
                sb.append("Reference with Id ");
                sb.append(this.URI);
                sb.append(" is not found in this document");
                throw new ApiXMLException(sb.toString());
            }
            return ref.getReferencedBytes();
        }
        catch (Exception ex) {
            throw new ApiXMLException("Error at getReferencedBytes", ex);
        }
    }


    private XMLSignatureInput resolveInput(String c14nmethod) throws BadApiUsageException, ApiXMLException, Exception {
        XMLSignatureInput input = this.resolveUriInput();
        String c14nmethodURI = c14nmethod;
        // A null or empty method falls back to Canonical XML 1.0 without comments.
        if (Util.Empty(c14nmethodURI)) { 
            c14nmethodURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
        }
        return this.applyTransform(input, c14nmethodURI);
    }


    private XMLSignatureInput resolveUriInput() throws BadApiUsageException, ApiXMLException {
        String BaseURI = this.getBaseURI();
        Attr uriAttr = this.getElement().getAttributeNodeNS(null, "URI"); 
        uriAttr.getNodeValue(); 
        try {
            ResourceResolver resourceResolver = ResourceResolver.getInstance(uriAttr, BaseURI);
            return resourceResolver.resolve(uriAttr, BaseURI);
        }
        catch (Exception ex) {
            throw new ApiXMLException(ex.getMessage());
        }
    }


    private XMLSignatureInput applyTransform(XMLSignatureInput input, String c14nmethod) throws BadApiUsageException, ApiXMLException, Exception {
        // Called only for its check: it throws BadApiUsageException for a manually built instance
        // before the element is used.
        this.getBaseURI();
        Document theDoc = this.getElement().getOwnerDocument();
        XMLSignatureInput c14nInput = input;
        try {
            // Builds a transform list holding the single canonicalization step, in the document
            // that owns this element.
            Transforms transforms = new Transforms(theDoc);
            transforms.addTransform(c14nmethod);
            c14nInput = transforms.performTransforms(input);
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to apply canonicalization transform", ex);
        }
        return c14nInput;
    }


    /** Updates the given digest stream with the resolved bytes referenced by this object
    * <p>This method can produce data usually needed for the DigestAlgAndValueType sequence or the
    * DigestValue field.
    * @param digest The stream to get the data
    * @param c14nmethod Canonicalization method for the referenced bytes (if any)
    * @param resolvers List of resolvers for the ds:Reference objects (ResourceResolverSpi or ReferenceResolver objects) 
    * or null if there are no resolvers 
    * @throws BadApiUsageException If the object was built manually or any bad argument is specified
    * @throws ApiXMLException If any error occurs
    */
    public void updateDigestWithReferencedBytes(DigestOutputStream digest, String c14nmethod, List resolvers) throws BadApiUsageException, ApiXMLException {
        StringBuffer sb = new StringBuffer();
        try {
            // Non-Referenced data
            if (!this.getReferencedData()) {
                byte[] b = this.resolveInput(c14nmethod).getBytes();
                // Copies the resolved bytes into the digest stream in 64 KiB chunks. An empty
                // result writes nothing.
                byte buf[] = new byte[65536]; 
                int len = 0;
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                while ( (len=bis.read(buf)) != -1) {
                    digest.write(buf, 0, len);
                }
                digest.flush();
                return;
            }

            // Referenced data
            Element sigelement = null;
            Node node = this.getElement();
            while (node.getParentNode()!=null) {
                node = node.getParentNode();
                if (node.getNodeType()==Node.ELEMENT_NODE && "http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
                    && "Signature".equals(node.getLocalName())) {
                    sigelement = (Element)node;
                    break;
                }
            }

            String Id = Util.Substr(this.getURI(), 2);
            boolean Idfound = false;

            XASSignature sig = new XASSignature(sigelement, this.getBaseURI());

            sig.setFollowNestedManifests(false);

            // Same resolver rules as in getReferencedBytes, but here a BadApiUsageException
            // reaches the caller unwrapped.
            if (resolvers!=null) {
                int size = resolvers.size();
                for (int i=0; i<size; i++) {
                    if (resolvers.get(i) instanceof ResourceResolverSpi) {
                        sig.addResourceResolver((ResourceResolverSpi)resolvers.get(i));
                    }
                    else if (resolvers.get(i) instanceof ReferenceResolver) {
                        ReferenceResolver a2refr = (ReferenceResolver)resolvers.get(i); 
                        sig.addResourceResolver(new A2XMLResolverReference(a2refr));
                    }
                    else {
                        throw new BadApiUsageException("Bad object type in 'referenceresolvers' at index "+ i +" "+ resolvers.get(i).getClass().getName());
                    }
                } 
            }

            SignedInfo SI = sig.getSignedInfo();
            Reference ref = null;
            int size = SI.getLength();
            for (int i=0; i<size; i++) {
                ref = SI.item(i);
                if (Id.equals(ref.getId())) {
                    Idfound = true;
                    break;
                }
            }
            if (!Idfound) {
                sb.setLength(0); 
                sb.append("Reference with Id ");
                sb.append(this.URI);
                sb.append(" is not found in this document");
                throw new ApiXMLException(sb.toString());
            }

            // This buffer must be flushed below, or bytes still held in it would never reach the
            // digest.
            OutputStream bos = new BufferedOutputStream(digest);
            // Takes the Reference's contents before transformation and applies the Reference's own
            // transforms to them.
            XMLSignatureInput c14nInput = this.getReferenceInput(ref, c14nmethod, null);
            c14nInput.updateOutputStream(bos);
            bos.flush();
        }
        catch (BadApiUsageException preex) {
            throw preex;
        }
        catch (ApiXMLException preex) {
            throw preex;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Transformation error at updateDigestWith", ex);
        }
    }



    /**
     * Fetches the Reference's contents before any transform, then runs its transform chain with no
     * digest stream.
     */
    private XMLSignatureInput getReferenceInput(Reference ref, String c14nmethod, OutputStream digest) throws BadApiUsageException, ApiXMLException, Exception {
        XMLSignatureInput input = this.fetchReferenceContents(ref);
        String c14nmethodURI = c14nmethod;
        if (Util.Empty(c14nmethodURI)) { 
            c14nmethodURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
        }
        return this.applyReferenceTransforms(ref, input, c14nmethodURI, digest);
    }


    private XMLSignatureInput fetchReferenceContents(Reference ref) throws BadApiUsageException, ApiXMLException {
        try {
            return ref.getContentsBeforeTransformation();
        }
        catch (Exception ex) {
            throw new ApiXMLException("Error in getContentsBeforeTransformation", ex);
        }
    }


    private XMLSignatureInput applyReferenceTransforms(Reference ref, XMLSignatureInput input, String c14nmethod, OutputStream digest) throws BadApiUsageException, ApiXMLException, Exception {
        // Called only for its check against a manually built instance.
        this.getBaseURI();
        this.getElement().getOwnerDocument();
        XMLSignatureInput c14nInput = input;
        try {
            Transforms transforms = ref.getTransforms();
            // A Reference without transforms yields its contents unchanged.
            if (transforms != null) c14nInput = transforms.performTransforms(input, digest);
            else c14nInput = input;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to apply reference transforms", ex);
        }
        return c14nInput;
    }
}
