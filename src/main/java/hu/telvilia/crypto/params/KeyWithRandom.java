package hu.telvilia.crypto.params;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.security.SecureRandom;

/**
 * Key parameters together with the random source to use with them.
 */
public class KeyWithRandom
    extends ParametersWithRandom
{
    public KeyWithRandom(CipherParameters parameters, SecureRandom random)
    {
        super(parameters, random);
    }
}
