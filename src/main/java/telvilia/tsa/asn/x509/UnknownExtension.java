/*
 * Wraps a v3 extension known only by its object identifier, storing whatever ASN.1 value init
 * supplies and returning it unchanged for encoding.
 */
package telvilia.tsa.asn.x509;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;

public class UnknownExtension extends V3Extension {

	private Asn1Type asn1Object;
	private Asn1ObjectIdentifier oid;

	public UnknownExtension(Asn1ObjectIdentifier anOID) {
		oid = anOID;
	}
	
	public void init(Asn1Type anAsn1Object) {
		asn1Object = anAsn1Object;
	}

	public String getName() {
		return oid.getOID();
	}

	/**
	 * Hashes by identifier alone, so two instances with the same identifier share a hash code even
	 * when their values differ.
	 */
	public int hashCode() {
		return oid.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return oid;
	}

	public Asn1Type toAsn1Object() {
		return asn1Object;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("UnknownExtension:     ").append(oid).append("\n");
		// Throws NullPointerException if init was never called.
		sb.append(asn1Object.toString());
		sb.append("\n");
		return sb.toString();
	}

}
