/*
 * Names the content encryption algorithm identifier as an AlgorithmIdentifier2 subtype; all
 * structure comes from the superclass.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.x509.AlgorithmIdentifier2;

/**
 * 
 *   <PRE>
 *   ContentEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 *   </PRE> 
 *
 */
public class ContentEncryptionAlgorithm extends AlgorithmIdentifier2 {

	/**
	 * Constructor
	 */
	public ContentEncryptionAlgorithm(String identifier) {
		super(identifier);
	}

}
