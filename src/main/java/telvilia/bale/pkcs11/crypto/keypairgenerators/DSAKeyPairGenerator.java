/*
 * Generates DSA key pairs on a PKCS#11 token through the flow in Pkcs11KeyPairGenerator. When a
 * DSAParameterSpec is supplied, its p, q and g become the prime, subprime and base of the public
 * key template, which is merged with the caller's public template. Otherwise the caller's
 * templates are used as they are. The private template always comes from the caller, through the
 * inherited builder.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.DSAPublicKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;

public class DSAKeyPairGenerator extends Pkcs11KeyPairGenerator
{
	public DSAKeyPairGenerator()
	{}
		
	protected telvilia.bale.pkcs11.bridge.objects.Object createPublicTemplate(Pkcs11KeyPairGenerationSpec spec)
	{
	    telvilia.bale.pkcs11.bridge.objects.Object pub = null;
        
        AlgorithmParameterSpec aps = spec.getAlgorithmParameterSpec();
        // Only the public template receives domain parameters; a null spec falls to the else
        // branch and returns the caller's template, which may be null.
        if (aps != null && aps instanceof DSAParameterSpec)
        {
            DSAParameterSpec dsaps = (DSAParameterSpec) aps;
            byte P[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getP());
            byte Q[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getQ());
            byte G[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getG());

            DSAPublicKey pubTemplate = new DSAPublicKey();
            pubTemplate.getPrime().setByteArrayValue(P);
            pubTemplate.getSubprime().setByteArrayValue(Q);
            pubTemplate.getBase().setByteArrayValue(G);

            PublicKey userPubTemplate = this.spec.getPublicKeyTemplate();

            SearchTemplate st = new SearchTemplate();
            st.addAllPresentAttributes(pubTemplate);
            if (userPubTemplate != null) st.addAllPresentAttributes(userPubTemplate);
            pub = st;
        } else {
            pub = this.spec.getPublicKeyTemplate();
        }
        
        return pub;
	}
	
	protected Mechanism getMechanism()
	{
		return Mechanism.DSA_KEY_PAIR_GEN;
	}
	
	/**
	 * Runs from initialize before any session is opened, so a wrong parameter type fails early,
	 * while a null spec is allowed.
	 */
	protected void checkParams(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException
	{
		if(aps != null) 
		{	  
		  if(!(aps instanceof DSAParameterSpec)) 
		  {
			 throw new InvalidAlgorithmParameterException("DSAKeyPairGenerator accepts only DSAParameterSpec, but current is " + aps);
		  }
		}
	 }
}
