package hu.telvilia.crypto.params;

import org.bouncycastle.crypto.params.DESParameters;

/**
 * Tests of 8-byte DES key values: odd parity, weak and semi-weak keys.
 */
public class WeakKeyFilter
    extends DESParameters
{
    private WeakKeyFilter(byte[] key)
    {
        super(key);
    }

    /**
     * Sets the low bit of each byte so that every byte has odd parity.
     */
    public static void setParity(byte[] bytes)
    {
        setOddParity(bytes);
    }
}
