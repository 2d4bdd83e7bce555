package hu.telvilia.crypto.params;

import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RsaPublicKey
    extends RSAKeyParameters
{
    public RsaPublicKey(BigInteger modulus, BigInteger exponent)
    {
        super(false, modulus, exponent);
    }

    protected RsaPublicKey(boolean isPrivate, BigInteger modulus, BigInteger exponent)
    {
        super(isPrivate, modulus, exponent);
    }
}
