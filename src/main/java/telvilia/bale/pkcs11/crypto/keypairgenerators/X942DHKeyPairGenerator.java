/*
 * Generates X9.42 Diffie-Hellman key pairs on a PKCS#11 token and takes the domain parameters p, q
 * and g from a DSAParameterSpec. Those values fill the prime, subprime and base of a DSAPublicKey
 * template, which is merged with the caller's public template. Without a spec, the caller's
 * template is returned alone. The private template is the caller's, from the inherited builder.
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

public class X942DHKeyPairGenerator extends Pkcs11KeyPairGenerator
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
	public X942DHKeyPairGenerator() {}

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
        // A null spec, which checkParams allows, reaches the else branch, so the result is the
        // caller's template or null.
        if (aps != null && aps instanceof DSAParameterSpec)
        {
            DSAParameterSpec dsaps = (DSAParameterSpec) aps;
            // Each parameter is converted by UTIL and stored as a byte-array attribute on a fresh
            // template.
            byte P[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getP());
            byte Q[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getQ());
            byte G[] = UTIL.UnsignedBigIntegerToByteArray(dsaps.getG());

            DSAPublicKey pubTemplate = new DSAPublicKey();
            pubTemplate.getPrime().setByteArrayValue(P);
            pubTemplate.getSubprime().setByteArrayValue(Q);
            pubTemplate.getBase().setByteArrayValue(G);

            PublicKey userPubTemplate = this.spec.getPublicKeyTemplate();

            // Generated attributes are added first, then those present in the caller's template if
            // one was given.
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
		return Mechanism.X9_42_DH_KEY_PAIR_GEN;
	}
	
	/**
	 * Runs during initialize before a session is opened, so a wrong type fails without touching
	 * the token.
	 */
	protected void checkParams(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException
	{
		if(aps != null) 
		{	  
			if(!(aps instanceof DSAParameterSpec)) 
			{
				throw new InvalidAlgorithmParameterException("X942DHKeyPairGenerator accepts only DSAParameterSpec, but current is " + aps);
			}
		}
	}
}
