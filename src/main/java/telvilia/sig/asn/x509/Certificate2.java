/*
 * Models an X.509 certificate as an ASN.1 sequence whose signed part is a nested TbsCertificate
 * built in the constructor. The TbsCertificate adds its ten components in a fixed order, and that
 * order is the order in which they are encoded and decoded. Each getter reaches a field by casting
 * getTbsCertificate() to TbsCertificate. The name getters call X500NameAttributes.initialize()
 * before looking up an attribute OID. setAlgorithm keeps the outer algorithm and the signed
 * signature field in step.
 */
package telvilia.sig.asn.x509;

import java.util.Date;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.x500.X500NameAttributes;

/**
* X.509 certificate; TbsCertificate holds the signed fields.
*/
public class Certificate2 extends Certificate3
{
	/**
	 * Installs a TbsCertificate, which every getter casts to, so it must not be swapped for
	 * another type.
	 */
	public Certificate2()
	{
		this.setTbsCertificate(new TbsCertificate(this, "tbs"));
	}

	public Certificate2(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public Extensions getExtensions()
	{
		// The outer class may read the private fields of its static nested class directly, so
		// TbsCertificate needs no getters of its own.
		return ((TbsCertificate)this.getTbsCertificate()).extensions;
	}

	public X500Name getIssuer()
	{
		return((TbsCertificate)this.getTbsCertificate()).issuer;
	}

	/**
	 * initialize() runs before commonNameOid is read, so the attribute OIDs are set up before use.
	 */
	public String getIssuerName()
	{
		X500NameAttributes.initialize();
		return this.getIssuer().getValueByOid(X500NameAttributes.commonNameOid);
	}

	public UniqueIdentifier getIssuerUniqueId()
	{
		return((TbsCertificate)this.getTbsCertificate()).issuerUniqueId;
	}

	public Version2 getSerialNumber()
	{
		return((TbsCertificate)this.getTbsCertificate()).serialNumber;
	}

	public X500Name getSubject()
	{
		return((TbsCertificate)this.getTbsCertificate()).subject;
	}

	public String getSubjectName()
	{
		X500NameAttributes.initialize();
		// Returns the subject's common-name value, found by OID through the same
		// initialize-then-lookup path as getIssuerName.
		return this.getSubject().getValueByOid(X500NameAttributes.commonNameOid);
	}

	/**
	 * Reads the subject's emailAddress attribute.
	 */
	public String getSubjectAttribute()
	{
		X500NameAttributes.initialize();
		return this.getSubject().getValueByOid(X500NameAttributes.emailAddressOid);
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
	{
		return((TbsCertificate)this.getTbsCertificate()).subjectPublicKeyInfo;
	}

	public UniqueIdentifier getSubjectUniqueId()
	{
		return((TbsCertificate)this.getTbsCertificate()).subjectUniqueId;
	}

	public AlgorithmIdentifier2 getSignatureAlgorithm()
	{
		return((TbsCertificate)this.getTbsCertificate()).signature;
	}

	public Date getNotAfter()
	{
		// The Time value is cast to Date, so a value of any other type would throw
		// ClassCastException here; getNotBefore reads its value the same way.
		return(Date)this.getValidity().getNotAfter().getValue();
	}

	public Date getNotBefore()
	{
		return(Date)this.getValidity().getNotBefore().getValue();
	}

	public Validity getValidity()
	{
		return((TbsCertificate)this.getTbsCertificate()).validity;
	}

	public Version getVersion()
	{
		return((TbsCertificate)this.getTbsCertificate()).version;
	}

	/**
	 * Mirrors the outer algorithm into the signed signature field, since X.509 requires both
	 * AlgorithmIdentifiers to match.
	 */
	public void setAlgorithm(ObjectIdentifier oid, AsnObject value)
	{
		super.setAlgorithm(oid, value);
		// Both updates act on the existing signature component, so it keeps its place among the
		// TbsCertificate's components and only its OID and parameter contents change.
		this.getSignatureAlgorithm().getAlgorithm().copyOf(oid);
		this.getSignatureAlgorithm().getParameters().setActual(value);
	}

	public static class TbsCertificate extends Sequence
	{
		private Version version;
		private Version2 serialNumber;
		private AlgorithmIdentifier2 signature;
		private X500Name issuer;
		private Validity validity;
		private X500Name subject;
		private SubjectPublicKeyInfo subjectPublicKeyInfo;
		private UniqueIdentifier issuerUniqueId;
		private UniqueIdentifier subjectUniqueId;
		private Extensions extensions;
		private final Certificate2 outer;

		/**
		 * Field order follows the X.509 TBSCertificate and must not change.
		 */
		public TbsCertificate(Certificate2 outer)
		{
	        // The enclosing certificate is kept here, and Certificate2 passes itself when it
	        // builds its TbsCertificate.
	        this.outer = outer;
			this.version = null;
			this.serialNumber = null;
			this.signature = null;
			this.issuer = null;
			this.validity = null;
			this.subject = null;
			this.subjectPublicKeyInfo = null;
			this.issuerUniqueId = null;
			this.subjectUniqueId = null;
			this.extensions = null;

			this.version = new Version("version");
			// Context-specific tag [0] with a default of v1, as in X.509.
			this.version.setTag(CONTEXT, 0, EXPLICIT, true);
			this.version.setDefaultValue(Version.V1);
			this.addComponent(this.version);

			this.serialNumber = new Version2("serialNumber");
			this.addComponent(this.serialNumber);

			// Once this component's OID decodes, its listener retypes the parameters, so the
			// signature's parameters decode as the type chosen for that OID.
			this.signature = new AlgorithmIdentifier2("signature");
			this.addComponent(this.signature);

			this.issuer = new X500Name("issuer");
			this.addComponent(this.issuer);

			this.validity = new Validity("validity");
			this.addComponent(this.validity);

			this.subject = new X500Name("subject");
			this.addComponent(this.subject);

			this.subjectPublicKeyInfo = new SubjectPublicKeyInfo("subjectPublicKeyInfo");
			this.addComponent(this.subjectPublicKeyInfo);

			this.issuerUniqueId = new UniqueIdentifier("issuerUniqueID");
			// Unique IDs use context-specific tags [1] and [2] and extensions use [3], matching
			// X.509.
			this.issuerUniqueId.setTag(CONTEXT, 1, IMPLICIT, true);
			this.addComponent(this.issuerUniqueId);

			this.subjectUniqueId = new UniqueIdentifier("subjectUniqueID");
			this.subjectUniqueId.setTag(CONTEXT, 2, IMPLICIT, true);
			this.addComponent(this.subjectUniqueId);

			this.extensions = new Extensions("extensions");
			this.extensions.setTag(CONTEXT, 3, EXPLICIT, true);
			this.addComponent(this.extensions);
		}

		public TbsCertificate(Certificate2 outer, String identifier)
		{
			// Runs the full build first, so the identifier is set on a sequence that already holds
			// all its components.
			this(outer);
			this.setIdentifier(identifier);
		}
	}
}
