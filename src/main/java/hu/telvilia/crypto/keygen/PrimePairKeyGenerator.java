/*
 * Produces a PrimePair from PrimeGenerator output: the first prime, plus a value that
 * selectGenerator chooses from both primes. init must set bit length, certainty and random source
 * before generateKeyPair reads them.
 */
package hu.telvilia.crypto.keygen;

import hu.telvilia.crypto.params.PrimePair;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Paired prime generator.
 */
public class PrimePairKeyGenerator
{
    private int bitLength;
    private int certainty;
    private SecureRandom random;

    public void init(int bitLength, int certainty, SecureRandom random)
    {
        this.bitLength = bitLength;
        this.certainty = certainty;
        this.random = random;
    }

    public PrimePair generateKeyPair()
    {
        BigInteger[] p2q2 = PrimeGenerator.generatePrimes(bitLength, certainty, random);

        BigInteger p = p2q2[0];
        BigInteger q = PrimeGenerator.selectGenerator(p, p2q2[1], random);

        return new PrimePair(p,q);
    }
}
