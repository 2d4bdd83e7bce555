package hu.telvilia.crypto.params;

import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHValidationParameters;

import java.math.BigInteger;

/**
 * A safe prime p = 2q + 1 with its generator g, the prime q and the cofactor j.
 */
public class SafePrimeParameters
    extends DHParameters
{
    public SafePrimeParameters(BigInteger p, BigInteger g, BigInteger q, BigInteger j, DHValidationParameters validation)
    {
        super(p, g, q, j, validation);
    }
}
