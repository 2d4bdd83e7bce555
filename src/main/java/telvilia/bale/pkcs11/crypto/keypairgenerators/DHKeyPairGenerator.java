/*
 * Builds the PKCS#11 templates for Diffie-Hellman key pair generation from an optional
 * javax.crypto DHParameterSpec and feeds them into the generation flow of Pkcs11KeyPairGenerator.
 * That flow calls checkParams during initialize, and it calls both template builders on each
 * generateKeyPair. The prime and base go into the public template, and a positive exponent length
 * goes into the private template; each is merged with the caller's template when one was given.
 * Without a DHParameterSpec, or on the private side when L is not positive, the caller's templates
 * pass through unchanged and may be null.
 */
package telvilia.bale.pkcs11.crypto.keypairgenerators;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.UTIL;
import telvilia.bale.pkcs11.bridge.objects.DHPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.DHPublicKey;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.bridge.objects.SearchTemplate;

/**
 * Implementation of PKCS#11 defined Diffie-Hellman (DH) key pair generator.
 */
public class DHKeyPairGenerator extends Pkcs11KeyPairGenerator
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

	//------------------------------------------------------------------------
	//	STATIC METHODS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE METHODS
	//------------------------------------------------------------------------

	protected telvilia.bale.pkcs11.bridge.objects.Object createPrivateTemplate(Pkcs11KeyPairGenerationSpec spec)
	{
		// Parameters are read from the argument, while the caller's template below comes from the
		// field spec; generateKeyPair passes that field, so both are the same object.
		AlgorithmParameterSpec aps = spec.getAlgorithmParameterSpec();
	 	telvilia.bale.pkcs11.bridge.objects.Object priv = null;
	 	
	 	if(aps != null && aps instanceof DHParameterSpec) {
	    	DHParameterSpec dhps = (DHParameterSpec) aps;

	    	DHPrivateKey privTemplate = new DHPrivateKey();			
	    	// L is the bit length of the private value in DHParameterSpec; it is 0 when the spec
	    	// was built from p and g alone.
	    	int L = dhps.getL();
	    	if(L > 0) 
	    	{	    		
	    		// Example: a spec with L = 160 yields a template whose value-bits attribute is
	    		// 160, which asks the token for a 160-bit private value.
	    		privTemplate.getValueBits().setLongValue(new Long(L));
	    		PrivateKey userPrivTemplate = this.spec.getPrivateKeyTemplate();
	    		
	    		SearchTemplate st = new SearchTemplate();
	    		// The generated attributes are added before those present in the caller's
	    		// template, so a null caller template still yields a template holding the value
	    		// bits.
	    		st.addAllPresentAttributes(privTemplate);
	    		if(userPrivTemplate != null) {
	    			st.addAllPresentAttributes(userPrivTemplate);
	    		}
	    		priv = st;  
			} else {
	    		priv = this.spec.getPrivateKeyTemplate();
	    	}
		} else {
			priv = this.spec.getPrivateKeyTemplate();
		}
	 	
	 	return priv;
	 }

	protected telvilia.bale.pkcs11.bridge.objects.Object createPublicTemplate(Pkcs11KeyPairGenerationSpec spec) 
	{
	 	AlgorithmParameterSpec aps = spec.getAlgorithmParameterSpec();
	 	telvilia.bale.pkcs11.bridge.objects.Object pub = null;
	 	
	 	if(aps != null && aps instanceof DHParameterSpec) {
	    	DHParameterSpec dhps = (DHParameterSpec) aps;

	    	// Prime and base are converted by UTIL into byte arrays before being set on a fresh DH
	    	// public key template.
	    	byte P[] = UTIL.UnsignedBigIntegerToByteArray(dhps.getP());
	    	byte G[] = UTIL.UnsignedBigIntegerToByteArray(dhps.getG());
	    
	    	DHPublicKey pubTemplate = new DHPublicKey();
	    	pubTemplate.getPrime().setByteArrayValue(P);			
	    	pubTemplate.getBase().setByteArrayValue(G);
	
	    	PublicKey userPubTemplate = this.spec.getPublicKeyTemplate();
	
	    	SearchTemplate st = new SearchTemplate();
	    	st.addAllPresentAttributes(pubTemplate);
	    	if(userPubTemplate != null) {
	    		st.addAllPresentAttributes(userPubTemplate);
	    	}
	    	pub = st; 
		} else {
			pub = this.spec.getPublicKeyTemplate();
		}
	 	
	 	return pub; 
	}
	
	protected Mechanism getMechanism()
	{
		return Mechanism.DH_PKCS_KEY_PAIR_GEN;
	}
	
	/**
	 * A null spec is accepted, so the templates alone can carry the domain parameters; any other
	 * type is refused during initialize.
	 */
	protected void checkParams(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException
	 {
		if(aps != null) 
		{	  
		  if(!(aps instanceof DHParameterSpec)) 
		  {
			 throw new InvalidAlgorithmParameterException("DHKeyPairGenerator accepts only DHParameterSpec, but current is: " + aps);
		  }
		}
	 }
}
