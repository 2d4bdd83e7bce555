/*
 * Implements the Diffie-Hellman hooks for the token-backed key agreement. It accepts only
 * DHPrivateKey objects as own keys and DHPublicKey objects as peer keys. It builds the
 * DH_PKCS_DERIVE mechanism, whose parameters carry the peer's public value. The base class calls
 * these hooks from init and doPhase, and the algorithm name selects the software delegate.
 */
package telvilia.bale.pkcs11.crypto.keyagreements;

import java.security.InvalidKeyException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.objects.DHPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.DHPublicKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.parameters.DHPkcsDeriveParameters;

/**
 * The JCE Diffie-Hellman key agreement engine for PKCS11 calling the
 * C_DeriveKey() function.
 *
 */

public class DHKeyAgreement extends Pkcs11KeyAgreement {
    
    protected static String algorithmName = "DiffieHellman";
    
    protected Mechanism mechanism;
    
    protected void checkPrivateKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException("null Key");
        }
        if (!(key instanceof DHPrivateKey)) {
            throw new InvalidKeyException("Key must be instance of DHPrivateKey");
        }
    }
    
    protected void checkPublicKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException("null Key");
        }
        if (!(key instanceof DHPublicKey)) {
            throw new InvalidKeyException("Key must be instance of DHPublicKey");
        }
    }
    
    protected String getAlgorithmName() {
        return algorithmName;
    }
    
    /**
     * The mechanism is rebuilt only while mechanismPending is set, which a new init turns on. The
     * base class calls this after storing peerKeyObject, so the clone receives the peer's public
     * value; later calls return the cached mechanism. Cloning leaves the shared constant
     * unmodified.
     */
    protected Mechanism deriveMechanism() {
        if (mechanismPending) {
            Mechanism mech = mechanism;
            mech = (Mechanism)(Mechanism.DH_PKCS_DERIVE.clone());
            if (peerKeyObject != null) {
                // initialize the parameters with the public value
                DHPublicKey key = (DHPublicKey)peerKeyObject;
                byte[] pubval = key.getValue().getByteArrayValue();
                mech.setParameters(new DHPkcsDeriveParameters(pubval));
            }
            mechanism = mech;
            mechanismPending = false;
        }
        return mechanism;
    }
    
    protected Mechanism[] getMechanisms() {
        if (mechanismsCache == null) {
            mechanismsCache = new Mechanism[] { Mechanism.DH_PKCS_DERIVE };
        }
        return mechanismsCache;
    }
}
