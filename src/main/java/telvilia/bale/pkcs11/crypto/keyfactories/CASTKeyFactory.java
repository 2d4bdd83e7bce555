/*
 * Produces a CASTSecretKey bridge object whose value attribute holds the bytes of a validated
 * SecretKeySpec, and answers algorithm checks for "CAST" in any letter case.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.CASTSecretKey;

public class CASTKeyFactory extends SecretKeyFactory {

	protected final static String ALGORITHM_NAME = "CAST";
	
	protected telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException{
		validateKeySpec(keySpec);
		
		//Create new CAST key object
		CASTSecretKey castKey = new CASTSecretKey();
		
		//Get key bytes and set into attributes
		SecretKeySpec castKeySpec = (SecretKeySpec)keySpec;
		byte[] keyBytes = castKeySpec.getEncoded();
		castKey.getValue().setByteArrayValue(keyBytes);
		
		return castKey;
	}
	
	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}
	
	protected boolean isAlgorithmSupported(String algorithmName){
		
		if (algorithmName == null)
			return false;
		
		// The match is on the whole name, so "CAST128" or "CAST3" returns false here, as does
		// null.
		return algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
		
	}


}
