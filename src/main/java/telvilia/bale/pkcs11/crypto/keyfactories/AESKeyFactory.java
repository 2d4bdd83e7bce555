/*
 * Wraps AES key material from a SecretKeySpec in a new AESSecretKey bridge object after the
 * inherited spec check, and matches algorithm names against "AES" without regard to letter case.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.AESSecretKey;

public class AESKeyFactory extends SecretKeyFactory {
	
	protected final static String ALGORITHM_NAME = "AES";

	/**
	 * Validation runs before the cast, so a rejected spec never reaches it; the bytes from
	 * getEncoded become the new object's value attribute.
	 */
	protected telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException{
		validateKeySpec(keySpec);
		
		//Create new AES key object
		AESSecretKey aesKey = new AESSecretKey();
		
		//Get key bytes and set into attributes
		SecretKeySpec aesKeySpec = (SecretKeySpec)keySpec;
		byte[] keyBytes = aesKeySpec.getEncoded();
		aesKey.getValue().setByteArrayValue(keyBytes);
		
		return aesKey;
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
