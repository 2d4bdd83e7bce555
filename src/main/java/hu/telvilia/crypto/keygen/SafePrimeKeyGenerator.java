/*
 * Builds SafePrimeParameters from two primes made by PrimeGenerator and a value that
 * selectGenerator picks for them. init must supply bit length, certainty and random source before
 * generateKeyPair uses them.
 */
package hu.telvilia.crypto.keygen;

import hu.telvilia.crypto.params.SafePrimeParameters;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Safe prime generator.
 */
public class SafePrimeKeyGenerator
{
    private int bitLength;
    private int certainty;
    private SecureRandom random;

    /**
     * Shared constant passed as the fourth constructor argument of every result.
     */
    private static final BigInteger TWO = BigInteger.valueOf(2);

    public void init(int bitLength, int certainty, SecureRandom random)
    {
        this.bitLength = bitLength;
        this.certainty = certainty;
        this.random = random;
    }

    public SafePrimeParameters generateKeyPair()
    {
        BigInteger[] p2q2 = PrimeGenerator.generatePrimes(bitLength, certainty, random);

        BigInteger p = p2q2[0];
        BigInteger q = p2q2[1];

        BigInteger a = PrimeGenerator.selectGenerator(p,q, random);

        return new SafePrimeParameters(p,a, q, TWO, null);
    }
}
