package hu.telvilia.crypto.keygen;

import static org.junit.Assert.*;

import hu.telvilia.crypto.params.KeyWithRandom;
import hu.telvilia.crypto.params.PrimePair;
import hu.telvilia.crypto.params.RsaPrivateKey;
import hu.telvilia.crypto.params.RsaPublicKey;
import hu.telvilia.crypto.params.SafePrimeParameters;
import hu.telvilia.crypto.params.WeakKeyFilter;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

public class KeyGeneratorsTest
{
    private static final BigInteger ONE = BigInteger.ONE;
    private final SecureRandom random = new SecureRandom();

    @Test
    public void coprimeIsCoprimeWithTheModulusAndBelowIt()
    {
        BigInteger n = BigInteger.probablePrime(256, random).multiply(BigInteger.probablePrime(256, random));
        CoprimeValueGenerator gen = new CoprimeValueGenerator();
        gen.init(new KeyWithRandom(new RsaPublicKey(n, BigInteger.valueOf(65537)), random));
        BigInteger a = gen.generateCoprime();
        assertEquals(ONE, a.gcd(n));
        assertTrue(a.compareTo(ONE) > 0 && a.bitLength() < n.bitLength());
    }

    @Test
    public void coprimeGeneratorRefusesPrivateKeyAndUninitialisedUse()
    {
        CoprimeValueGenerator gen = new CoprimeValueGenerator();
        try { gen.generateCoprime(); fail(); } catch (IllegalStateException expected) { }
        try { gen.init(new RsaPrivateKey(BigInteger.valueOf(77), BigInteger.valueOf(43))); fail(); }
        catch (IllegalArgumentException expected) { }
    }

    @Test
    public void nonceHasOddParityAndIsNotWeak()
    {
        NonceGenerator gen = new NonceGenerator();
        gen.init(random);
        byte[] nonce = gen.generateNonce();
        assertEquals(8, nonce.length);
        for (int i = 0; i < 8; i++)
        {
            assertEquals(1, Integer.bitCount(nonce[i] & 0xff) % 2);
        }
        assertFalse(WeakKeyFilter.isWeakKey(nonce, 0));
        assertTrue(WeakKeyFilter.isWeakKey(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 0));
    }

    @Test
    public void safePrimeParametersHoldPEqualsTwoQPlusOneAndAGeneratorOfOrderQ()
    {
        SafePrimeKeyGenerator gen = new SafePrimeKeyGenerator();
        gen.init(128, 20, random);
        SafePrimeParameters params = gen.generateKeyPair();
        BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
        assertEquals(128, p.bitLength());
        assertTrue(p.isProbablePrime(20) && q.isProbablePrime(20));
        assertEquals(p, q.shiftLeft(1).add(ONE));
        assertFalse(g.equals(ONE));
        assertEquals(ONE, g.modPow(q, p));
        assertEquals(BigInteger.valueOf(2), params.getJ());
    }

    @Test
    public void primePairHoldsSafePrimeAndSubgroupGenerator()
    {
        PrimePairKeyGenerator gen = new PrimePairKeyGenerator();
        gen.init(96, 20, random);
        PrimePair pair = gen.generateKeyPair();
        BigInteger p = pair.getP();
        BigInteger q = p.subtract(ONE).shiftRight(1);
        assertTrue(p.isProbablePrime(20) && q.isProbablePrime(20));
        assertEquals(ONE, pair.getQ().modPow(q, p));
        assertFalse(pair.getQ().equals(ONE));
    }
}
