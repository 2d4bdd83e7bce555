package hu.telvilia.crypto.keygen;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Safe primes and generators for the key generators of this package.
 */
public class PrimeGenerator
{
    private static final BigInteger ONE = BigInteger.valueOf(1);
    private static final BigInteger TWO = BigInteger.valueOf(2);

    /**
     * Finds a safe prime p = 2q + 1 of the given bit length, where q is prime too.
     *
     * @return { p, q }
     */
    static BigInteger[] generatePrimes(int bitLength, int certainty, SecureRandom random)
    {
        BigInteger p, q;
        int qLength = bitLength - 1;

        for (;;)
        {
            q = new BigInteger(qLength, 2, random);
            p = q.shiftLeft(1).add(ONE);
            if (p.bitLength() == bitLength && p.isProbablePrime(certainty)
                && (certainty <= 2 || q.isProbablePrime(certainty)))
            {
                break;
            }
        }
        return new BigInteger[] { p, q };
    }

    /**
     * Picks a generator of the subgroup of order q of Z*p, for the safe prime p = 2q + 1:
     * the square of a random h in [2, p - 2] that is not 1.
     */
    static BigInteger selectGenerator(BigInteger p, BigInteger q, SecureRandom random)
    {
        BigInteger pMinusTwo = p.subtract(TWO);
        BigInteger g;

        do
        {
            BigInteger h;
            do
            {
                h = new BigInteger(p.bitLength(), random);
            }
            while (h.compareTo(TWO) < 0 || h.compareTo(pMinusTwo) > 0);

            g = h.modPow(TWO, p);
        }
        while (g.equals(ONE));

        return g;
    }
}
