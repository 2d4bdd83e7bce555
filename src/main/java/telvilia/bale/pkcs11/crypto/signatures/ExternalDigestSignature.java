package telvilia.bale.pkcs11.crypto.signatures;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * Generic abstract implementation for digest signatures based on Pkcs11.
 * Digesting is done in the software delegate message digest engine.
 */

public abstract class ExternalDigestSignature extends Pkcs11Signature 
	{
	protected static String digestName = "SHA";
	
	protected abstract Mechanism getMechanism();

	protected MessageDigest messageDigest;

	protected MessageDigest getMessageDigest() 
		throws Pkcs11ProviderException 
		{
		DelegationManager delegationManager;
		
		if(tokenManager != null)
			delegationManager = tokenManager.getProvider().getDelegationManager();
		else
			delegationManager = Pkcs11Provider.GetGlobalDelegationManager();
		
		String digestName = getDigestName();
		MessageDigest messageDigest = delegationManager.getMessageDigest(digestName);

		if(messageDigest == null)
			throw new Pkcs11ProviderException(
					"Unable to get delegate message digest engine for "+digestName);
		
		return messageDigest;
		}
	
	protected abstract String getDigestName();
	
	protected ExternalDigestSignature() throws Pkcs11ProviderException
		{
		super();
		}

	protected void initPrivateKey(PrivateKey privateKey) throws InvalidKeyException
		{
		super.initPrivateKey(privateKey);
		if(messageDigest == null)
			messageDigest = getMessageDigest();
		else
			messageDigest.reset();
		}
	
	protected void initPublicKey(PublicKey publicKey) throws InvalidKeyException
		{
		super.initPublicKey(publicKey);
		if(messageDigest == null)
			messageDigest = getMessageDigest();
		else
			messageDigest.reset();
		}
	
	/**
     * Signs the input data.
	 *
     * The digest computed so far is encoded and signed on the token with 
     * the mechanism associated with this object. The signature is returned 
     * as a <code>byte[]</code>
     * @exception SignatureException if there is an error signing data, 
	 * if the signature object is not initialized or not in sign state.
     * @return byte[] containing the signed data.
     * @exception Pkcs11ProviderException if the signature operation 
	 * could not be reinitialized.
	 *
     **/
	protected byte[] sign() throws SignatureException
		{		
		// Validations and state modifications (1: sign state)
		if (state != STATE_SIGN)
			throw new SignatureException("Signature object "+
					"is not in sign state");
		if (!initialized)
			throw new SignatureException("Signature object is not initialized");
		if(!operationActive)
			{
			try
				{
				initOperation();
				}
			catch (InvalidKeyException e)
				{
				throw new Pkcs11ProviderException(
						"Could not reinitialize PKCS#11 signature for next operation: "
				+e.toString());
				}
			}
		
		// Definitions
		byte[] encodedDigest;
		byte[] signature = null;

		encodedDigest = messageDigest.digest();
		encodedDigest = encodeDigest(encodedDigest);
		
		// Continue operation. (Do, Finish)
		try
			{
					// returns signed data
			signature = session.sign(encodedDigest);
			operationActive = false;
			}
		catch (TokenException e)
			{
			throw new SignatureException(e.toString());
			}
		finally
			{
			releaseSession();
			}
		
		return signature;
		}

	protected void updateByte(byte b) throws SignatureException
		{
		if (!initialized)
			throw new SignatureException("Signature object is not initialized");
			
		messageDigest.update(b);
		}
		
	protected void update(byte[] data, int offset, int length)
		throws SignatureException
		{
		if (!initialized)
			throw new SignatureException("Signature object is not initialized");
			
		messageDigest.update(data, offset, length);
		}
		
	/**
	 * Verifies the passed-in signature against the digest computed so far.
	* @param signature the signature bytes to be verified.
	 * @exception SignatureException if
	 * the Signature object is not in verify state, if it is not 
	 * initialized or if a token error other than an invalid signature occurred.
	 * @return boolean representing the status of the signature: <br>
	 * <code>true</code> if the signature was verified.
	 * <code>false</code> if the signature has been not verified.
	 * @exception Pkcs11ProviderException if the signature operation 
	 * could not be reinitialized.
	 */
	protected boolean verify(byte[] signature) throws SignatureException
		{
		boolean result = false;
		
		// Validations and state modifications (2: verify state)
		if (state != STATE_VERIFY)
			throw new SignatureException(
				"Signature object not in verify state");
		if (!initialized)
			throw new SignatureException("Signature object not initialized");

		if(!operationActive)
			{
			try
				{
				initOperation();
				}
			catch (InvalidKeyException e)
				{
				throw new Pkcs11ProviderException(
						"Could not reinitialize PKCS#11 signature for next operation: "
				+e.toString());
				}
			}
		
		// Definitions
		byte[] encodedDigest;

		encodedDigest = messageDigest.digest();
		encodedDigest =
			encodeDigest(encodedDigest);
		
		try
			{
			session.verify(encodedDigest, signature);
			result = true;
			operationActive = false;
			}
		catch (PKCS11Exception e)
			{
			// 192 = CKR_SIGNATURE_INVALID
			if(e.getErrorCode() == 192L)
				{
				result = false;
				operationActive = false;
				}
			else
				throw new SignatureException(e.toString());
			}
		catch (TokenException e)
			{
			throw new SignatureException(e.toString());
			}
		finally
			{
			releaseSession();
			}
		
		return result;
		}

	/**
	 * Returns additional encoding if needed.
	 * @param digest byte[]
	 * @return byte[]
	 * @throws Pkcs11ProviderException
	 */
	protected byte[] encodeDigest(byte[] digest) throws Pkcs11ProviderException
		{
		return digest;
		}

	static byte[] buildDigestInfo(String digestOid, byte[] encodedDigest)
		throws Pkcs11ProviderException
		{
		byte[] result = null;
		try
			{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DEROutputStream dOut = new DEROutputStream(bOut);

			// Data type
			DERObjectIdentifier dOid = new DERObjectIdentifier(digestOid);
			AlgorithmIdentifier dAlgID = new AlgorithmIdentifier(dOid, null);
			DigestInfo dInfo = new DigestInfo(dAlgID, encodedDigest);

			dOut.writeObject(dInfo);

			result = bOut.toByteArray();
			}
		catch(Throwable t)
			{
			throw new Pkcs11ProviderException(t.getMessage());
			}
		return result;
		}

	}
