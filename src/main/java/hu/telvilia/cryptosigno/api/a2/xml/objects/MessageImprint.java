package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.security.MessageDigest;

/**
 * The digest algorithm name and the digest of the data to be time-stamped.
 */
public class MessageImprint
{
    protected String AlgorithmName;
    protected byte[] DigestBytes;

    /**
     * Completes the digest of everything written to out so far.
     */
    public MessageImprint(DigesterOutputStream out)
    {
        MessageDigest md = out.getMessageDigest();
        this.AlgorithmName = md.getAlgorithm();
        this.DigestBytes = md.digest();
    }

    public String getAlgorithmName()
    {
        return this.AlgorithmName;
    }

    public byte[] getDigestBytes()
    {
        return this.DigestBytes;
    }
}
