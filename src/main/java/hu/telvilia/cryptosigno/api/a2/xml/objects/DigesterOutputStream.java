/*
 * Updates the MessageDigest with each written byte and forwards the bytes to a sink that keeps
 * nothing.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * <p>A digest kiszámítására szolgál.</p>
 */
public class DigesterOutputStream extends DigestOutputStream
{
    public DigesterOutputStream(MessageDigest digest)
    {
        super(new EmptyByteArrayOutputStream(), digest);
    }

}
