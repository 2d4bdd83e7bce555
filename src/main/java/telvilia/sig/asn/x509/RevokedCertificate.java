/*
 * Models one revoked-certificate entry: the serial of the revoked certificate, the revocation time
 * and optional per-entry extensions, in encoding order. The serial field's value is what
 * CertificateList.findRevokedCertificate compares against a requested serial number.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.Sequence;

public class RevokedCertificate extends Sequence
{
	private Version2 userCertificate = null;
	private Time revocationDate = null;
	private Extensions crlEntryExtensions = null;
	public RevokedCertificate()
	{
		this.userCertificate = new Version2("userCertificate");
		this.addComponent(this.userCertificate);

		this.revocationDate = new Time("revocationDate");
		this.addComponent(this.revocationDate);

		this.crlEntryExtensions = new Extensions("crlEntryExtensions");
		this.crlEntryExtensions.setOptional(true);
		this.addComponent(this.crlEntryExtensions);
	}

	public RevokedCertificate(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public Extensions getCrlEntryExtensions()
	{
		return this.crlEntryExtensions;
	}

	public Time getRevocationDate()
	{
		return this.revocationDate;
	}

	public Version2 getUserCertificate()
	{
		return this.userCertificate;
	}
}
