package telvilia.bale.pkcs11.crypto.keyagreements;

import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.spec.Pkcs11Spec;

/**
 * The Pkcs11KeyAgreementSpec is an algorithm parameter specification
 * for Pkcs11KeyAgreement engines.
 *
 * It holds the token manager, the key template, and the session parameters.
 *
 */
public class Pkcs11KeyAgreementSpec extends Pkcs11Spec implements AlgorithmParameterSpec {

    /* the key template to be used for the resulting secret key */
    protected Key keyTemplate;
    
    /**
     * Convenience constructor for key agreement specifications
     *
     * @param tokenManager the TokenManager for this specification
     *
     * @param keyTemplate the key template for the derived secret key
     *
     * @param useROSession whether to open a read-only session
     *
     * @param useUserSession whether to use an authorized user session
     *
     */
    public Pkcs11KeyAgreementSpec(TokenManager tokenManager, Key keyTemplate, boolean useROSession, boolean useUserSession) {
        // Pkcs11Spec holds the token manager and the session flags. The engine reads them through
        // getTokenManager, isUseROSession and isUseUserSession.
        super(tokenManager, useROSession, useUserSession);
        // The reference is kept, so later changes by the caller show up in later derives.
        this.keyTemplate = keyTemplate;
    }  // public Pkcs11KeyAgreementSpec(TokenManager tokenManage ...

    /**
     * the key template for the derived secret key
     *
     * @return the key template
     *
     */
    public Key getKeyTemplate() {
        // The same object is passed as the template to deriveKey on every doPhase using this spec.
        return keyTemplate;
    }
}  // public class Pkcs11KeyAgreementSpec extends Pkcs11Spec implements AlgorithmParameterSpec {
