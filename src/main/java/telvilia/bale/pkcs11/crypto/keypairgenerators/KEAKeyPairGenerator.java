/*
 * Generates KEA key pairs on a PKCS#11 token and accepts domain parameters in a DSAParameterSpec.
 * Its public template builder copies p, q and g into a DSAPublicKey template as prime, subprime
 * and base, then adds the attributes of the caller's public template. Without a spec, the caller's
 * template is used alone. The private template comes unchanged from the inherited builder, and
 * initialize rejects any parameter spec that is not a DSAParameterSpec.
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

public class KEAKeyPairGenerator extends Pkcs11KeyPairGenerator
{
	//------------------------------------------------------------------------
	//	CLASS MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	CONSTRUCTORS
	//------------------------------------------------------------------------
	public KEAKeyPairGenerator()
	{}
	
	//------------------------------------------------------------------------
	//	STATIC METHODS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE METHODS
	//------------------------------------------------------------------------
	protected telvilia.bale.pkcs11.bridge.objects.Object createPublicTemplate(Pkcs11KeyPairGenerationSpec spec)
	{
	    telvilia.bale.pkcs11.bridge.objects.Object pub = null;
        
        AlgorithmParameterSpec aps = spec.getAlgorithmParameterSpec();
        // The parameters are read from the argument but the caller's template from the field spec;
        // generateKeyPair passes that field, so the two match.
        if (aps != null && aps instanceof DSAParameterSpec)
        {
            DSAParameterSpec dsaps = (DSAParameterSpec) aps;
            // Each of p, q and g is converted by UTIL before being stored as a byte-array
            // attribute.
            byte P[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getP());
            byte Q[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getQ());
            byte G[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getG());

            DSAPublicKey pubTemplate = new DSAPublicKey();
            pubTemplate.getPrime().setByteArrayValue(P);
            pubTemplate.getSubprime().setByteArrayValue(Q);
            pubTemplate.getBase().setByteArrayValue(G);

            PublicKey userPubTemplate = this.spec.getPublicKeyTemplate();

            // A new SearchTemplate collects the generated attributes first and then those present
            // in the caller's template, if there is one.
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
		return Mechanism.KEA_KEY_PAIR_GEN;
	}
	
	protected void checkParams(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException
	{
		if(aps != null) 
		{	  
		  // A null spec passes, so the templates alone can describe the key.
		  if(!(aps instanceof java.security.spec.DSAParameterSpec)) 
		  {
			 throw new InvalidAlgorithmParameterException("KEAKeyPairGenerator accepts only DSAParameterSpec, but current is " + aps);
		  }
		}
	 }
}
