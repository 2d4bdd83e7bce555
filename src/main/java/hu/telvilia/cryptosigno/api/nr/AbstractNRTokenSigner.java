package hu.telvilia.cryptosigno.api.nr;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The common part of the token signers: the token becomes the root element of an enveloped
 * signature (the ds:Signature is appended to the NRToken and signs it by its Id), and the
 * signature of a token is verified as a signature element of its document. How the signature
 * document is made and how a signature element is verified is left to the subclass.
 */
public abstract class AbstractNRTokenSigner implements NRTokenSigner, NR_XMLStructure {

    /** Enveloped signature type of XMLSignContext. */
    protected static final int TYPE_ENVELOPED = 1;

    protected A2ApiControl Control;
    protected XMLSignContext SignContext;
    protected XMLVerifyContext VerifyContext;

    /**
     * @param verifycontext the verification settings; if null, they are taken from signcontext
     */
    public AbstractNRTokenSigner(A2ApiControl control, XMLSignContext signcontext, XMLVerifyContext verifycontext) throws NullPointerException {
        if (control == null) {
            throw new NullPointerException("null control");
        }
        if (signcontext == null) {
            throw new NullPointerException("null signcontext");
        }
        this.Control = control;
        this.SignContext = signcontext;
        this.VerifyContext = verifycontext != null ? verifycontext : new XMLVerifyContext(signcontext);
    }

    public A2ApiControl getControl() {
        return Control;
    }

    public XMLSignContext getSignContext() {
        return SignContext;
    }

    public XMLVerifyContext getVerifyContext() {
        return VerifyContext;
    }

    /** Creates the signature document of the given context (its root element is the token). */
    protected abstract Document createSignatureDocument(XMLSignContext signcontext) throws Exception;

    /** Verifies one signature element of a document. */
    protected abstract XMLSignatureVerificationResult verifySignatureElement(Element signatureelement, String baseuri) throws Exception;

    public Element signTokenElement(Element tokenelement) throws ApiException {
        if (tokenelement == null) {
            throw new NullPointerException("null tokenelement");
        }
        if (Util.Empty(XMLUtils.GetIdOf(tokenelement))) {
            throw new ApiXMLException("The token to sign has no Id");
        }
        if (Util.GetChildElementOf(tokenelement, NAMESPACE_SPEC_XMLDSIG, TAG_Signature, 0) != null) {
            throw new ApiXMLException("The token is signed already");
        }
        // A copy of the settings, so that the caller's context does not keep this token.
        XMLSignContext context = new XMLSignContext(SignContext, false);
        context.setType(TYPE_ENVELOPED);
        // The Ids of the signature are made from this one, so that the signatures of the tokens
        // of one list do not share Ids.
        context.setIdAndTarget(XMLUtils.GetIdOf(tokenelement) + "_Signature");
        context.setRootElement(new AnyElement(tokenelement));
        try {
            context.setStandardAuxData("NoDocumentComment", Boolean.TRUE);
        } catch (UnsupportedOperationException e) {
            // a format without aux data keeps its comment before the token, outside the element
        }
        Document document;
        try {
            document = createSignatureDocument(context);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Unable to sign the token", e);
        }
        Element signed = document.getDocumentElement();
        if (signed == null || Util.GetChildElementOf(signed, NAMESPACE_SPEC_XMLDSIG, TAG_Signature, 0) == null) {
            throw new ApiXMLException("The signature document holds no signed token");
        }
        return signed;
    }

    public XMLSignatureVerificationResult verifyTokenElement(Element tokenelement, String baseuri) throws ApiException {
        if (tokenelement == null) {
            throw new NullPointerException("null tokenelement");
        }
        Element signature = Util.GetChildElementOf(tokenelement, NAMESPACE_SPEC_XMLDSIG, TAG_Signature, 0);
        if (signature == null) {
            throw new ApiXMLException("The token is not signed");
        }
        try {
            return verifySignatureElement(signature, baseuri);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("Unable to verify the token", e);
        }
    }
}
