/*
 * Builds a CAST128SecretKey bridge object from the bytes of a validated SecretKeySpec, and accepts
 * the algorithm name "CAST128" in any letter case, such as "cast128", while a null name is
 * rejected.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.CAST128SecretKey;

public class CAST128KeyFactory extends SecretKeyFactory {

	protected final static String ALGORITHM_NAME = "CAST128";
	
	protected telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException{
		validateKeySpec(keySpec);
		
		//Create new CAST128 key object
		CAST128SecretKey cast128Key = new CAST128SecretKey();
		
		//get key bytes and set into attributes
		SecretKeySpec cast128KeySpec = (SecretKeySpec)keySpec;
		// getEncoded hands back a copy of the key bytes, so later changes to the caller's spec do
		// not reach the stored value.
		byte[] keyBytes = cast128KeySpec.getEncoded();
		cast128Key.getValue().setByteArrayValue(keyBytes);
		
		return cast128Key;
	}
	
	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}
	
	protected boolean isAlgorithmSupported(String algorithmName){
		
		if (algorithmName == null)
			return false;
		
		return algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
		
	}

}
