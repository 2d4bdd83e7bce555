package telvilia.bale.pkcs11.crypto.macs;

import telvilia.bale.pkcs11.bridge.Mechanism;

/**
 * Binds the MacCAST name to the token's CAST_MAC mechanism and a 4-byte MAC length for Pkcs11Mac.
 */
public class CASTMac extends Pkcs11Mac
{
	protected String getAlgorithmName (){return algorithmName;}
	protected Mechanism getMechanism (){return Mechanism.CAST_MAC;}
	protected int getMacLength (){return 4;}

	protected static String algorithmName = "MacCAST";
}
