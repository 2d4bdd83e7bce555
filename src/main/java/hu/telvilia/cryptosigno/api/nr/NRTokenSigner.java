package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;

import org.w3c.dom.Element;

/**
 * Signs non-repudiation tokens and verifies their signatures.
 */
public interface NRTokenSigner {

    /**
     * Signs an NRToken element with an enveloped XML signature.
     *
     * @param tokenelement the unsigned NRToken element; it must have an Id
     * @return the signed copy of the element (with its ds:Signature child), in a document of its own
     */
    public Element signTokenElement(Element tokenelement) throws ApiException;

    /**
     * Verifies the signature of an NRToken element.
     *
     * @param tokenelement the signed NRToken element, in its document
     * @param baseuri base URI of the document
     * @return the verification result
     * @throws ApiException if the token has no signature, or the verification cannot be made
     */
    public XMLSignatureVerificationResult verifyTokenElement(Element tokenelement, String baseuri) throws ApiException;
}
