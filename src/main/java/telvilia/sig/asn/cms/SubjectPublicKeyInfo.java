package telvilia.sig.asn.cms;

import telvilia.sig.asn.BitString;
import telvilia.sig.asn.Sequence;

/**
 * The SubjectPublicKeyInfo structure holds a public key together
 * with its algorithm identifier.<p>
 *
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *     algorithm AlgorithmIdentifier,
 * 	   publicKey BIT STRING
 * }
 * </pre>
 */

public class SubjectPublicKeyInfo extends Sequence
{
    private telvilia.sig.asn.x509.AlgorithmIdentifier2 algorithm = null;
    private BitString publicKey = null;

    /**
     * Create an unnamed SubjectPublicKeyInfo ASN specialized instance
     */
    public SubjectPublicKeyInfo()
    {
	// Algorithm first, then key, matching the schema order that encoding and decoding follow.
	algorithm = new telvilia.sig.asn.x509.AlgorithmIdentifier2("algorithm");
	addComponent(algorithm);

	// The key is kept as a BIT STRING. How it is read depends on the algorithm above.
	publicKey = new BitString("publicKey");
	addComponent(publicKey);
    }

    /**
     * Create a named SubjectPublicKeyInfo ASN specialized instance
     *
     * @param identifier the identifier associated with this new instance
     */

    public SubjectPublicKeyInfo(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference to the algorithm within this instance
     *
     * @return an instance of the algorithm component
     */
    public telvilia.sig.asn.x509.AlgorithmIdentifier2 getAlgorithm()
    {
	return algorithm;
    }

    /**
     * Obtain a reference to the public key within this instance
     *
     * @return an instance of the public key component
     */
    public BitString getPublicKey()
    {
	return publicKey;
    }
}
