/*
 * Adapts a ReferenceResolver to the XML Security resolver interface, so that signature references
 * can be checked for and resolved through it. engineCanResolve accepts a URI when the resolver's
 * canResolve code is nonzero, but URIs pointing into the same document also need the resolver's
 * same-document permission. engineResolve asks for the code again and uses it to pick the form in
 * which the content is fetched and wrapped.
 */
package hu.telvilia.cryptosigno.api.a2.xas;

import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

public class A2XMLResolverReference extends ResourceResolverSpi {
    private static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.xas.A2XMLResolverReference");
   
    /**
     * Delegate that decides which URIs are handled and supplies their content.
     */
    ReferenceResolver resolver;
    public A2XMLResolverReference(ReferenceResolver theResolver)
    {
        resolver=theResolver;
    }
    
    public boolean engineCanResolve(Attr uri, String baseURI) {
        if (uri == null) {
            return false;
        }
        String uriValue = uri.getNodeValue();
        // Non-empty values not starting with "#" point outside the document; empty or "#" values
        // refer to the same document.
        if (!uriValue.equals("") && !uriValue.startsWith("#"))
        {
            return resolver.canResolve(uri, baseURI)==0?false:true;
        }
        else
        {
            if (resolver.canResolveSameDocumentURI())
                return resolver.canResolve(uri, baseURI)==0?false:true;
            else
                return false;
        }
    }
    
    public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
     try
     {
	    // Code 1 gives bytes, 2 a stream, 3 a file, 4 an element, and any other value a node set.
	    int resolveType= resolver.canResolve(uri, baseURI);
        if (resolveType==1)
        {
            return new XMLSignatureInput(resolver.resolveToByteArray(uri, baseURI));
        }
        else if(resolveType==2)
        {
            return new StreamSignatureInput(resolver.resolveToInputStream(uri, baseURI));
        }
        else if(resolveType==3)
        {
            return new StreamSignatureInput(resolver.resolveToFile(uri, baseURI));
        }
        else if(resolveType==4)
	    {
		    XMLSignatureInput result=new XMLSignatureInput(resolver.resolveToElement(uri, baseURI));
		    result.setMIMEType("text/xml");
			
		    try {
			    result.setSourceURI((new URI(new URI(baseURI), uri.getNodeValue())).toString());
		    } catch (URI.MalformedURIException ex) {
			    result.setSourceURI(baseURI);
		    }
            return result;
        }
        else 
	    {
            XMLSignatureInput result=new XMLSignatureInput(resolver.resolveToNodeSet(uri, baseURI));
		    result.setMIMEType("text/xml");
			
		    try {
			    result.setSourceURI((new URI(new URI(baseURI), uri.getNodeValue())).toString());
		    } catch (URI.MalformedURIException ex) {
			    result.setSourceURI(baseURI);
		    }
		    return result;
	    }
     }
     catch (Exception e)
     {
        // Every failure, including those from the resolver, surfaces as a
        // ResourceResolverException carrying the URI and base.
        throw new ResourceResolverException("generic.EmptyMessage", e, uri, baseURI);
     }
    }
}
