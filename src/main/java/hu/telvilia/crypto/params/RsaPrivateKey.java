package hu.telvilia.crypto.params;

import java.math.BigInteger;

/**
 * An RSA private key: modulus and private exponent.
 */
public class RsaPrivateKey
    extends RsaPublicKey
{
    public RsaPrivateKey(BigInteger modulus, BigInteger privateExponent)
    {
        super(true, modulus, privateExponent);
    }
}
