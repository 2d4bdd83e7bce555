/*
 * Represents a certificate revocation list by reusing the Certificate3 structure, with a
 * TbsCertList in place of the to-be-signed certificate. The nested TbsCertList lays out the signed
 * fields in encoding order: optional version, signature algorithm, issuer, this-update time,
 * optional next-update time, optional revoked entries and tagged extensions. Each outer accessor
 * casts the to-be-signed part to TbsCertList and reads its package-level fields directly, so every
 * accessor depends on the constructor having installed that subclass.
 */
package telvilia.sig.asn.x509;

import java.math.BigInteger;

import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.SequenceOf;

/**
* Certificate revocation list; TbsCertList holds the signed fields.
*/

public class CertificateList extends Certificate3
{
	static Class crlEntryClass;
	public CertificateList()
	{
		this.setTbsCertificate(new TbsCertList(this, "tbsCertList"));
	}

	public CertificateList(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public void addRevokedCertificate(RevokedCertificate revokedCertificate)
	{
		// The revoked list is created in the TbsCertList constructor, so appending works on a
		// freshly built list before any decoding.
		this.getRevokedCertificates().addComponent(revokedCertificate);
	}

	public Extensions getCrlExtensions()
	{
		return ((TbsCertList)this.getTbsCertificate()).crlExtensions;
	}

	public X500Name getIssuer()
	{
		return ((TbsCertList)this.getTbsCertificate()).issuer;
	}

	public Time getNextUpdate()
	{
		return ((TbsCertList)this.getTbsCertificate()).nextUpdate;
	}

	public RevokedCertificate getRevokedCertificate(int index)
	{
		SequenceOf revokedCertificates = ((TbsCertList)this.getTbsCertificate()).revokedCertificates;
		return (RevokedCertificate)revokedCertificates.getComponentAt(index);
	}

	public RevokedCertificate findRevokedCertificate(BigInteger serialNumber)
	{
		SequenceOf revokedCertificates = ((TbsCertList)this.getTbsCertificate()).revokedCertificates;
		for (int i = 0; i < this.getRevokedCount(); i++)
		{
			RevokedCertificate rc = this.getRevokedCertificate(i);
			// Serial numbers are compared by value through each entry's user certificate field.
			// The first match is returned; null is returned when nothing matches or the list is
			// empty.
			if (rc.getUserCertificate().getValue().equals(serialNumber))
			{
				return rc;
			}
		}
		return null;
	}

	public int getRevokedCount()
	{
		SequenceOf revokedCertificates = ((TbsCertList)this.getTbsCertificate()).revokedCertificates;
		// Returns 0 rather than failing if the list reference is null.
		return revokedCertificates != null ? revokedCertificates.getComponentCount() : 0;
	}

	public SequenceOf getRevokedCertificates()
	{
		return ((TbsCertList)this.getTbsCertificate()).revokedCertificates;
	}

	public Time getThisUpdate()
	{
		return ((TbsCertList)this.getTbsCertificate()).thisUpdate;
	}

	public AlgorithmIdentifier2 getSignature2()
	{
		return ((TbsCertList)this.getTbsCertificate()).signature;
	}

	public Version getVersion()
	{
		return ((TbsCertList)this.getTbsCertificate()).version;
	}

	public static class TbsCertList extends Sequence
	{
		Version version = null;
		AlgorithmIdentifier2 signature = null;
		X500Name issuer = null;
		Time thisUpdate = null;
		Time nextUpdate = null;
		SequenceOf revokedCertificates = null;
		Extensions crlExtensions = null;
		private final CertificateList outer;

		public TbsCertList(CertificateList outer)
		{
	        this.outer = outer;
			this.version = null;
			this.signature = null;
			this.issuer = null;
			this.thisUpdate = null;
			this.nextUpdate = null;
			this.revokedCertificates = null;
			this.crlExtensions = null;

			this.version = new Version("version");
			// Version is optional, so a list without it still decodes.
			this.version.setOptional(true);
			this.addComponent(this.version);

			this.signature = new AlgorithmIdentifier2("signature");
			this.addComponent(this.signature);

			this.issuer = new X500Name("issuer");
			this.addComponent(this.issuer);

			this.thisUpdate = new Time("thisUpdate");
			this.addComponent(this.thisUpdate);

			this.nextUpdate = new Time("nextUpdate");
			this.nextUpdate.setOptional(true);
			this.addComponent(this.nextUpdate);

			this.revokedCertificates = new SequenceOf("revokedCertificates");
			// List elements are built from CRLEntry, which is loaded once by name and cached in
			// the outer class's static field.
			this.revokedCertificates.setComponentClass(CertificateList.crlEntryClass == null 
				? CertificateList.crlEntryClass = CertificateList.loadClass("telvilia.sig.asn.x509.CRLEntry")
				: CertificateList.crlEntryClass);
			this.revokedCertificates.setOptional(true);
			this.addComponent(this.revokedCertificates);

			this.crlExtensions = new Extensions("crlExtensions");
			// The extensions are wrapped in an explicit context-specific tag 0, which sets them
			// apart from the optional components before them.
			this.crlExtensions.setTag(CONTEXT, 0, EXPLICIT, true);
			this.addComponent(this.crlExtensions);
		}

		public TbsCertList(CertificateList outer, String identifier)
		{
			this(outer);
			this.setIdentifier(identifier);
		}
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
}
