package hu.telvilia.cryptosigno.api.a2.xml.dsig;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLStructure;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import org.apache.xml.security.utils.IdResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** XMLSignature base class.<p>
 *
 * Provides access to the contexts, the base URI and the owner document
 * of a signature through methods instead of public data members.
 */
public abstract class XMLSignature implements
	XMLStructure {

	/** Returns the SignContext object used to create this XMLSignature.
	 * @return   this object's SignContext
	 */
	public abstract XMLSignContext getSignContext();

	/** Returns the VerifyContext object used to create this XMLSignature.
	 * @return   this object's VerifyContext
	 */
	public abstract XMLVerifyContext getVerifyContext();

	/** Returns the SignatureContext object used to create this XMLSignature.
	 * @return   this object's SignatureContext
	 */
	public abstract  XMLSignatureContext getSignatureContext();

	/** Returns the base URI used to create this XMLSignature.
	 * E.g. it is the URI of the file form which this object is created.
	 * @return the base URI
	 */
	public abstract String getBaseURI();

	/** Returns the containing document.
	 *
	 * @return The containing document.
	 */
	public abstract Document getOwnerDocument();

	/**
	 * Sets the Id attribute. If the element has no Id yet, then the method sets the Id
	 * attibuute of the element to Id and the same value is associated with the element via
	 * {@link IdResolver}.
	 * @param element   The owner element
	 * @param Id   The id of the owner Signature element
	 */
	public static void SupplyIdFor(Element element, String Id){
		// An existing Id is kept and the Id argument is ignored. Registering with IdResolver lets
		// same-document references such as "#Id" find the element even when the attribute is not
		// declared as an ID type.
		if (Util.Empty(XMLUtils.GetIdOf(element))) {
			// The attribute is set without a namespace, matching the non-namespaced Id lookups
			// used elsewhere.
			element.setAttributeNS(null, "Id", Id);
			IdResolver.registerElementById(element, Id);
		}
	}

}
