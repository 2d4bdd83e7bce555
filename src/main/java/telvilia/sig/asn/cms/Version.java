/*
 * Models CMSVersion as an AsnInteger subtype with BigInteger constants for versions 0 through 4.
 */
package telvilia.sig.asn.cms;

import java.math.BigInteger;

import telvilia.sig.asn.AsnInteger;

/**
 * <PRE>
 * CMSVersion ::= INTEGER  { v0(0), v1(1), v2(2), v3(3), v4(4) }
 * </PRE>
 */
public class Version extends AsnInteger {
	/**
	 * Shared immutable values for comparing or setting a version; VERSION_3, for example, is the
	 * value the KeyAgreeRecipientInfo schema fixes.
	 */
	public static final BigInteger VERSION_0 = new BigInteger("0");
	public static final BigInteger VERSION_1 = new BigInteger("1");
	public static final BigInteger VERSION_2 = new BigInteger("2");
	public static final BigInteger VERSION_3 = new BigInteger("3");
	public static final BigInteger VERSION_4 = new BigInteger("4");

	public Version() {
		super();
	}

	/**
	 * @param identifier
	 *            object identifier
	 */
	public Version(String identifier) {
		this();
		setIdentifier(identifier);
	}

}
