/*
 * Reports a failure tied to one extension, carrying its object identifier and critical flag
 * alongside the message.
 */
package telvilia.tsa.asn.x509;

import telvilia.tsa.asn.Asn1ObjectIdentifier;

public class X509ExtensionException extends X509Exception {
	boolean critical;
	Asn1ObjectIdentifier oid;

	public X509ExtensionException(Asn1ObjectIdentifier oid, boolean critical, String msg) {
		super(msg);
		this.oid = oid;
		this.critical = critical;
	}
	
	public boolean isCritical() {
		return this.critical;
	}
	
	public Asn1ObjectIdentifier getOid() {
		return this.oid;
	}
}
