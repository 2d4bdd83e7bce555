/*
 * Turns a SecretKeySpec into a CAST3SecretKey bridge object that holds the spec's encoded bytes,
 * after the inherited validateKeySpec check; the algorithm name must equal "CAST3", ignoring case.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.CAST3SecretKey;

public class CAST3KeyFactory extends SecretKeyFactory {

	protected final static String ALGORITHM_NAME = "CAST3";
	
	protected telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException{
		validateKeySpec(keySpec);
		
		//Create new CAST3 key object
		CAST3SecretKey cast3Key = new CAST3SecretKey();
		
		//Get key bytes and set into attributes
		SecretKeySpec cast3KeySpec = (SecretKeySpec)keySpec;
		byte[] keyBytes = cast3KeySpec.getEncoded();
		cast3Key.getValue().setByteArrayValue(keyBytes);
		
		return cast3Key;
	}
	
	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}
	
	protected boolean isAlgorithmSupported(String algorithmName){
		
		// A null name returns false instead of throwing, so a spec with no algorithm name fails as
		// unsupported, while "Cast3" and "CAST3" both pass.
		if (algorithmName == null)
			return false;
		
		return algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
		
	}
	

}
