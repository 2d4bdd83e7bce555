package hu.telvilia.crypto.params;

import java.math.BigInteger;

/**
 * A prime p with the value q that belongs to it.
 */
public class PrimePair
{
    private final BigInteger p;
    private final BigInteger q;

    public PrimePair(BigInteger p, BigInteger q)
    {
        this.p = p;
        this.q = q;
    }

    public BigInteger getP()
    {
        return p;
    }

    public BigInteger getQ()
    {
        return q;
    }
}
