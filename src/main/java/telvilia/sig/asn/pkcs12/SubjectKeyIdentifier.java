/*
 * Builds a key identifier octet string by hashing a subject public key with SHA-1.
 */
package telvilia.sig.asn.pkcs12;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifier extends OctetString
{
    
    public SubjectKeyIdentifier()
    {
        
    }

    public SubjectKeyIdentifier(String identifier)
    {
        this();
        
        setIdentifier(identifier);
    }
    
    public SubjectKeyIdentifier(SubjectPublicKeyInfo subjectPublicKeyInfo) throws NoSuchAlgorithmException
    {
        this("SubjectKeyIdentifier");
        
        // "SHA" is the standard JCA name for SHA-1 and gives a 20-byte value; if no provider
        // offers it, NoSuchAlgorithmException reaches the caller.
        MessageDigest sha = MessageDigest.getInstance("SHA");
        
        // Only the public key value is hashed, not the whole SubjectPublicKeyInfo; a value that is
        // not a byte[] throws ClassCastException.
        sha.update((byte[]) subjectPublicKeyInfo.getSubjectPublicKey().getValue());
        
        setValue(sha.digest());
    }
}
