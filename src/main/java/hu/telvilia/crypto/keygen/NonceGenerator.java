package hu.telvilia.crypto.keygen;

import hu.telvilia.crypto.SecureRandomBase;
import hu.telvilia.crypto.params.WeakKeyFilter;

/**
 * Nonce generator.
 */
public class NonceGenerator
    extends SecureRandomBase
{
    /**
     * Generates random 8-byte values until one is found that is not a weak key.
     *
     * @return the 8-byte value
     */
    public byte[] generateNonce()
    {
        byte[] nonce = new byte[8];
        do
        {
            random.nextBytes(nonce);
            // Parity is set before the weak-key test, so the bytes tested are the bytes returned.
            // Any value flagged as weak is drawn again.
            WeakKeyFilter.setParity(nonce);
        }   while (WeakKeyFilter.isWeakKey(nonce, 0));
        
        return nonce;
    }
}
