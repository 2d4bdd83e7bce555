/*
 * Describes PKCS #12 password-based encryption parameters as a two-component ASN.1 sequence: a
 * salt octet string followed by an iteration count integer. The accessors return the component
 * objects themselves, for reading or filling in.
 */
package telvilia.sig.asn.pkcs12;

import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

public class PbeParameters extends Sequence
{
    private OctetString    salt       = null;
    private AsnInteger     iterations = null;
    
    public PbeParameters()
    {
        salt = new OctetString("salt");
        
        // Components are added in encoding order, salt before iterations.
        addComponent(salt);
        
        iterations = new AsnInteger("iterations");
        
        addComponent(iterations);
    }
    
    public PbeParameters(String identifier)
    {
        this();
        
        setIdentifier(identifier);
    }

    /**
     * @return Returns the iterations.
     */
    public AsnInteger getIterations()
    {
        return iterations;
    }

    /**
     * @return Returns the salt.
     */
    public OctetString getSalt()
    {
        return salt;
    }
}
