/*
 * Maps Triple DES key material between JCE key specs and bridge key objects. createKeyObject runs
 * the overridden validateKeySpec, takes the bytes from a SecretKeySpec or a DESedeKeySpec, and
 * stores them in a DES2 or DES3 object chosen by length. convertToKeySpec goes the other way for
 * Pkcs11SecretKey inputs: it reads the value bytes and builds a SecretKeySpec, DESedeKeySpec or
 * Pkcs11KeySpec by exact class match. The spec classes are looked up by name once and kept in
 * static fields.
 */
package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import telvilia.bale.pkcs11.bridge.objects.DES2SecretKey;
import telvilia.bale.pkcs11.bridge.objects.DES3SecretKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.SecretKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11SecretKey;

/** Triple DES factory. Creates DES2 or DES3 key type according to key bytes length */ 
public class DESEDEKeyFactory extends SecretKeyFactory {

	protected final static String ALGORITHM_NAME = "DESede";
	
	protected telvilia.bale.pkcs11.bridge.objects.Object createKeyObject(KeySpec keySpec) throws InvalidKeySpecException{
		validateKeySpec(keySpec);
		
		SecretKey result = null;
		
		//Set key bytes
		byte []keyBytes = null;
		// A SecretKeySpec gives its bytes at whatever length it holds, while DESedeKeySpec.getKey
		// yields its 24 key bytes, so only the SecretKeySpec path can reach the 16-byte case.
		if (keySpec instanceof SecretKeySpec){
			SecretKeySpec desKeySpec = (SecretKeySpec)keySpec;
			keyBytes = desKeySpec.getEncoded();
		}
		else{
			if (keySpec instanceof DESedeKeySpec){
				DESedeKeySpec desedeKeySpec = (DESedeKeySpec)keySpec;
				keyBytes = desedeKeySpec.getKey();
			}
			else{
				throw new InvalidKeySpecException("KeySpec must be instance of SecretKeySpec or DESedeKeySpec");
			}
		}
		
		//Create DES3 or DES2 key object, depending on key bytes count
		if (keyBytes.length == 16){
			DES2SecretKey des2Key = new DES2SecretKey();
			des2Key.getValue().setByteArrayValue(keyBytes);
			
			result = des2Key;
		}
		else{
			DES3SecretKey des3Key = new DES3SecretKey();
			des3Key.getValue().setByteArrayValue(keyBytes);
			
			result = (SecretKey)des3Key;
		}
		return (telvilia.bale.pkcs11.bridge.objects.Object)result;
	}
	
	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}
	
	protected boolean isAlgorithmSupported(String algorithmName){
		
		if (algorithmName == null)
			return false;
		
		return algorithmName.equalsIgnoreCase(ALGORITHM_NAME);		
	}
	
	/**
	 * Only Pkcs11SecretKey inputs are converted, and the requested class is compared with ==
	 * against the cached Class objects, so a subclass of a supported spec type does not match and
	 * falls to the error branch.
	 */
	protected KeySpec convertToKeySpec(javax.crypto.SecretKey secretKey, Class keySpecType) throws InvalidKeySpecException{

		//Validate arguments
		if (secretKey == null)
			throw new NullPointerException("Null SecretKey");
		
		if (keySpecType == null)
			throw new NullPointerException("Null KeySpecClass");
		
		KeySpec result = null;
		
		//Check if secret key is compatible with this secret key factory
		if (secretKey instanceof Pkcs11SecretKey){
			
			Pkcs11SecretKey pkcs11SecretKey = (Pkcs11SecretKey)secretKey;
			
			//Get underlying key object
			Key keyObject = pkcs11SecretKey.getKeyObject();
			
			//Get key bytes
			byte[] keyBytes = getKeyValueBytes(keyObject);
			
			// The first comparison loads SecretKeySpec through classForName and stores it in the
			// static field, and later calls reuse the stored Class.
			if (keySpecType == (cachedSecretKeySpecClass != null? cachedSecretKeySpecClass : 
				(cachedSecretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec")))){
				//Create SecretKeySpec object
				result = new SecretKeySpec(keyBytes, getAlgorithmName());
			}
			else if (keySpecType == (cachedDESedeKeySpecClass != null? cachedDESedeKeySpecClass : 
				(cachedDESedeKeySpecClass = classForName("javax.crypto.spec.DESedeKeySpec")))){
				//Create DESedeKeySpec object
				try{
					// DESedeKeySpec needs at least 24 bytes, so a 16-byte value, as held by a
					// two-key DES2 key, makes the constructor throw InvalidKeyException, which is
					// rethrown as InvalidKeySpecException.
					result = new DESedeKeySpec(keyBytes);
				}
				catch(InvalidKeyException e)
				{
					StringBuffer message = new StringBuffer();
					message.append("Invalid KeySpec class: ");
					message.append(keySpecType.getName());
					message.append(". Must be javax.crypto.spec.SecretKeySpec.class, javax.crypto.spec.DESedeKeySpec.class or ");
					message.append("telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec.class !");
					
					throw new InvalidKeySpecException(message.toString());
				}
			}
			else if (keySpecType == (cachedPkcs11KeySpecClass != null? cachedPkcs11KeySpecClass : 
				(cachedPkcs11KeySpecClass = classForName("telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec")))){
				//Create Pkcs11KeySpec object
				SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, getAlgorithmName());
				// The public flag is the inverse of the key object's private attribute: a private
				// key gives bPublic false and bPrivate true.
				boolean bPrivate = keyObject.getPrivate().getBooleanValue();
				boolean bPublic = !bPrivate;
				result = new Pkcs11KeySpec(secretKeySpec, pkcs11SecretKey.getTokenManager(), null, bPublic, bPrivate);
			}
			else{
				StringBuffer message = new StringBuffer();
				message.append("Invalid KeySpec class: ");
				message.append(keySpecType.getName());
				message.append(". Must be javax.crypto.spec.SecretKeySpec.class or ");
				message.append("telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec.class !");
				
				throw new InvalidKeySpecException(message.toString());
			}
		}
		else{
			throw new InvalidKeySpecException("Key must be instance of Pkcs11SecretKey for this factory");
		}

		return result;		
		
	}

	/** Method for validating the key specification.
	 */
	protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
		
		//KeySpec must not be null
		if (keySpec == null)
			throw new NullPointerException("null KeySpec");
		
		//Now check if key spec is valid
		if (keySpec instanceof SecretKeySpec){
			SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
			
			//Check algorithm
			String algorithm = secretKeySpec.getAlgorithm();
			// The algorithm is checked before the format, so a spec that fails both reports only
			// the algorithm, and "desede" passes the case-insensitive match.
			if (!isAlgorithmSupported(algorithm)){
				StringBuffer message = new StringBuffer();
				message.append("Unsupported algorithm: ");
				message.append(algorithm);
				
				throw new InvalidKeySpecException(message.toString());
			}
			
			String format = secretKeySpec.getFormat();
			if (!isFormatSupported(format)){
				StringBuffer message = new StringBuffer();
				message.append("Unsupported key encoding format: ");
				message.append(format);
				
				throw new InvalidKeySpecException(message.toString());
			}
		}
		else{
			// A DESedeKeySpec is accepted as it is, with no algorithm or format check.
			if (!(keySpec instanceof DESedeKeySpec))
				throw new InvalidKeySpecException("The key spec must be instance of javax.crypto.spec.SecretKeySpec or javax.crypto.spec.DESedeKeySpec");			
		}
	}		
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lookup can sit
	 * inside the conditional expressions of convertToKeySpec.
	 */
	static Class classForName(String className){
		try{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Filled on first use by convertToKeySpec and shared by every instance of this class; null
	 * means the class has not been loaded yet.
	 */
	static Class cachedSecretKeySpecClass;
	static Class cachedDESedeKeySpecClass;
	static Class cachedPkcs11KeySpecClass;
	
}
