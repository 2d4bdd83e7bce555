package telvilia.sig.asn.cms;

import telvilia.sig.asn.x509.AlgorithmIdentifier2;

/**
 * CMS SignatureAlgorithm
 *
 * <PRE>
 *   SignatureAlgorithmIdentifier ::= AlgorithmIdentifier
 * </PRE>
 *
 */
public class SignatureAlgorithm2 extends AlgorithmIdentifier2 {

    /**
     * Constructor
     */
    public SignatureAlgorithm2(String identifier) {
        // Names the signature algorithm, such as CmsOids.DSA_WITH_SHA1.
        super(identifier);
    }
}
