package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs tokens on the client side with the signer key of the API control's session, and verifies
 * them with the control's signature factory.
 */
public class NRTokenClientSideSigner extends AbstractNRTokenSigner {

    public NRTokenClientSideSigner(A2ApiControl control, XMLSignContext signcontext) throws NullPointerException {
        super(control, signcontext, null);
    }

    public NRTokenClientSideSigner(A2ApiControl control, XMLSignContext signcontext, XMLVerifyContext verifycontext) throws NullPointerException {
        super(control, signcontext, verifycontext);
    }

    protected Document createSignatureDocument(XMLSignContext signcontext) throws Exception {
        return getControl().serviceCreateSignatureDocument(signcontext);
    }

    protected XMLSignatureVerificationResult verifySignatureElement(Element signatureelement, String baseuri) throws Exception {
        return getControl().serviceGetXMLSignatureFactory().verifySignatureElement(getVerifyContext(), signatureelement, baseuri);
    }
}
