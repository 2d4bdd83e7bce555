/*
 * An integer holding the version of a certificate or revocation list. toString prints v1, v2 or v3
 * for the values 0, 1 and 2, and falls back to the integer's own text for any other value.
 */
package telvilia.sig.asn.x509;

import java.math.BigInteger;

import telvilia.sig.asn.AsnInteger;

/**
* Version ::= INTEGER  { v1(0), v2(1), v3(2) }
*/
public class Version extends AsnInteger
{
	public static final BigInteger V1 = new BigInteger("0");
	public static final BigInteger V2 = new BigInteger("1");
	public static final BigInteger V3 = new BigInteger("2");
	public Version()
	{
	}

	public Version(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public String toString()
	{
		if (V1.equals(this.getValue()))
		{
			return "v1";
		}
		else if (V2.equals(this.getValue()))
		{
			return "v2";
		}
		else if (V3.equals(this.getValue()))
		{
			return "v3";
		}
		return super.toString();
	}
}
