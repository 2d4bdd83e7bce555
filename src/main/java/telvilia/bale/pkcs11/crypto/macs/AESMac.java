package telvilia.bale.pkcs11.crypto.macs;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Binds the MacAES name to the token's AES_MAC mechanism and an 8-byte MAC length for Pkcs11Mac.
 */
public class AESMac extends Pkcs11Mac
{
	protected String getAlgorithmName (){return algorithmName;}
	protected Mechanism getMechanism (){return Mechanism.AES_MAC;}
	protected int getMacLength (){return 8;}

	protected static String algorithmName = "MacAES";
}
