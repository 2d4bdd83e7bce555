package hu.telvilia.crypto;

import java.security.SecureRandom;

/**
 * Base of the generators that draw from a random source.
 */
public class SecureRandomBase
{
    protected SecureRandom random = new SecureRandom();

    public void init(SecureRandom random)
    {
        this.random = (random != null) ? random : new SecureRandom();
    }
}
