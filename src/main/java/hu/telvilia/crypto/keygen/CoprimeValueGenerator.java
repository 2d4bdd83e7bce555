/*
 * Draws random values shorter than an RSA public modulus until one is greater than one and coprime
 * with it. init must run first: it takes the key and random source from a KeyWithRandom wrapper,
 * or the parameter itself as the key with a new SecureRandom, and refuses private keys.
 */
package hu.telvilia.crypto.keygen;

import org.bouncycastle.crypto.CipherParameters;
import hu.telvilia.crypto.params.KeyWithRandom;
import hu.telvilia.crypto.params.RsaPrivateKey;
import hu.telvilia.crypto.params.RsaPublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Selects a coprimes at random subject to the restriction
 */
public class CoprimeValueGenerator
{
    private static BigInteger ZERO = BigInteger.valueOf(0);
    private static BigInteger ONE = BigInteger.valueOf(1);

    private RsaPublicKey key;
    private SecureRandom random;

    public void init(CipherParameters param)
    {
        if (param instanceof KeyWithRandom)
        {
            KeyWithRandom p = (KeyWithRandom)param;

            this.key = (RsaPublicKey)p.getParameters();
            this.random = p.getRandom();
        }
        else
        {
            this.key = (RsaPublicKey)param;
            this.random = new SecureRandom();
        }

        if(key instanceof RsaPrivateKey)
        {
            throw new IllegalArgumentException("generator requires RSA public key");
        }
    }
    /**
     * Generates a nummber which is coprime with the public RSA component.
     * @return the number
     */
    public BigInteger generateCoprime()
    {
        if (key == null)
        {
            throw new IllegalStateException("generator not initialised");
        }
        BigInteger a;
        BigInteger b = key.getModulus();

        // One bit fewer than the modulus keeps every draw below it: a modulus of 3233 has 12 bits,
        // so each draw stays under 2048.
        int bitLength = b.bitLength() - 1;

        do
        {
            // Redraws zero, one and any value sharing a factor with the modulus; with 3233 = 61 ×
            // 53, a draw of 61 repeats.
            a = new BigInteger(bitLength, random);
        }
        while (a.equals(ZERO) || a.equals(ONE) || !a.gcd(b).equals(ONE));

        return a;
    }
}
