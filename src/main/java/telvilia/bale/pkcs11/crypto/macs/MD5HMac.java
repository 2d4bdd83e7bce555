package telvilia.bale.pkcs11.crypto.macs;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Binds the HmacMD5 name to the token's MD5_HMAC mechanism and a 16-byte MAC length for Pkcs11Mac.
 */
public class MD5HMac extends Pkcs11Mac
{
	protected String getAlgorithmName (){return algorithmName;}
	protected Mechanism getMechanism (){return Mechanism.MD5_HMAC;}
	protected int getMacLength (){return 16;}

	protected static String algorithmName = "HmacMD5";
}
