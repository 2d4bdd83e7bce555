package telvilia.bale.pkcs11.crypto.keypairgenerators;

import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.spec.Pkcs11Spec;

/**
 * Argument for Pkcs11KeyPairGenerator.initialize. It holds the token manager and session flags
 * kept by Pkcs11Spec, optional public and private key templates, and an optional
 * algorithm-specific spec.
 */
public class Pkcs11KeyPairGenerationSpec
	extends Pkcs11Spec
	implements AlgorithmParameterSpec
{
	//------------------------------------------------------------------------
	//	CLASS MEMBERS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE MEMBERS
	//------------------------------------------------------------------------
	protected PrivateKey privateKeyTemplate;
	protected PublicKey publicKeyTemplate;
	protected AlgorithmParameterSpec parameterSpec;
	
	//------------------------------------------------------------------------
	//	CONSTRUCTORS
	//------------------------------------------------------------------------
	/**
	 * 
	 * @param tokenManager
	 * @param publicKeyTemplate
	 * @param privateKeyTemplate
	 * @param useROSession
	 * @param useUserSession
	 */
	public Pkcs11KeyPairGenerationSpec(TokenManager tokenManager, 
								PublicKey publicKeyTemplate,
								PrivateKey privateKeyTemplate,
								boolean useROSession,
								boolean useUserSession)
	{
		// This constructor leaves parameterSpec null, which every checkParams accepts. Generators
		// then use the user templates only.
		super(tokenManager, useROSession, useUserSession);		
		this.publicKeyTemplate = publicKeyTemplate;
		this.privateKeyTemplate = privateKeyTemplate;
	}
	
	/**
	 * 
	 * @param tokenManager
	 * @param parameterSpec
	 * @param publicKeyTemplate
	 * @param privateKeyTemplate
	 * @param useROSession
	 * @param useUserSession
	 */
	public Pkcs11KeyPairGenerationSpec(TokenManager tokenManager,
								AlgorithmParameterSpec parameterSpec, 
								PublicKey publicKeyTemplate,
								PrivateKey privateKeyTemplate,
								boolean useROSession,
								boolean useUserSession)
	{
		super(tokenManager, useROSession, useUserSession);
		// Any spec type is stored here. It is checked against the generator's checkParams during
		// initialize.
		this.parameterSpec = parameterSpec;
		this.publicKeyTemplate = publicKeyTemplate;
		this.privateKeyTemplate = privateKeyTemplate;
	}
	
	//------------------------------------------------------------------------
	//	STATIC METHODS
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	//	INSTANCE METHODS
	//------------------------------------------------------------------------
	public AlgorithmParameterSpec getAlgorithmParameterSpec()
	{
		// May be null.
		return parameterSpec;
	}

	/**
	 * Returns PKCS#11 private key template for key pair generation, or null if template is not provided
	 * @return
	 */
	public PrivateKey getPrivateKeyTemplate()
	{
		return privateKeyTemplate;
	}
	
	/**
	 * Returns PKCS#11 public key template for key pair generation, or null if template is not provided
	 * @return
	 */
	public PublicKey getPublicKeyTemplate()
	{
		return publicKeyTemplate;
	}
}
