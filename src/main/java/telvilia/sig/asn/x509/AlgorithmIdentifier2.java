/*
 * Models an algorithm identifier: an object identifier followed by an optional open-typed
 * parameters slot whose concrete type depends on the identifier. A decode listener on the
 * identifier calls updateParameters, which maps the decoded value to the parameter type to expect.
 * RC2 gets RC2 parameters, the DES variants get raw octets for the IV, DSA gets DSS parameters,
 * and the six PKCS #12 password-based schemes get PBE parameters. DSA with SHA-1 gets no
 * parameters, and every other identifier gets NULL. When a value is being built for encoding, the
 * identifier must be set before updateParameters is called, because the method reads it.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.Any;
import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.DecodeListener;
import telvilia.sig.asn.Null;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.cms.CmsOids;
import telvilia.sig.asn.cms.Rc2Parameters;
import telvilia.sig.asn.cms.RawOctets;
import telvilia.sig.asn.pkcs12.Pkcs12Ids;
import telvilia.sig.asn.pkcs12.PbeParameters;

/**
* AlgorithmIdentifier ::= SEQUENCE {
*         algorithm             OBJECT IDENTIFIER,
*         parameters            ANY DEFINED BY algorithm OPTIONAL  }
*-- contains a value of the type
*-- registered for use with the
*-- algorithm object identifier value
*/
public class AlgorithmIdentifier2 extends Sequence
{
	private ObjectIdentifier algorithm = null;
	private Any parameters = null;

	public AlgorithmIdentifier2()
	{
		this.algorithm = new ObjectIdentifier("algorithm");
		this.addComponent(this.algorithm);

		this.parameters = new Any("parameters");
		this.parameters.setOptional(true);
		this.addComponent(this.parameters);
		algorithm.addDecodeListener(new DecodeListener()
		{
			public void objectDecoded(AsnObject object)
			{
				updateParameters();
			}
		});
	}

	public AlgorithmIdentifier2(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public void updateParameters()
	{
		// The branches are tested in order; the first matching constant decides the type, which
		// replaces any actual value set earlier.
		if (this.getAlgorithm().equals(CmsOids.RC2_CBC))
		{
			this.parameters.setActual(new Rc2Parameters("rc2cbcParameter"));
		}
		else if (this.getAlgorithm().equals(CmsOids.DES_EDE3_CBC))
		{
			this.parameters.setActual(new RawOctets("iv"));
		}
		else if (this.getAlgorithm().equals(CmsOids.DES_CBC))
		{
			this.parameters.setActual(new RawOctets("iv"));
		}
		else if (this.getAlgorithm().equals(CmsOids.DSA))
		{
			this.parameters.setActual(new DSSParameters("dssParms"));
		}
		else if (this.getAlgorithm().equals(CmsOids.DSA_WITH_SHA1))
		{
			// DSA with SHA-1 leaves the optional slot with no actual value instead of an ASN.1
			// NULL.
			this.parameters.setActual(null);
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And128BitRc4))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And40BitRc4))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And3KeyTripleDesCbc))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And2KeyTripleDesCbc))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And128BitRc2Cbc))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else if (this.getAlgorithm().equals(Pkcs12Ids.pbeWithSha1And40BitRc2Cbc))
		{
			this.parameters.setActual(new PbeParameters("pkcs-12PbeParams"));
		}
		else
		{
			// Every identifier not matched above falls back to an ASN.1 NULL.
			this.parameters.setActual(new Null("null"));
		}
	}

	/**
	 * Writes an ASN.1 NULL as the parameters, as the RSA and digest algorithms require.
	 */
	public void setNullParameters()
	{
		this.parameters.setActual(new Null("null"));
	}

	public ObjectIdentifier getAlgorithm()
	{
		return this.algorithm;
	}

	public Any getParameters()
	{
		return this.parameters;
	}
}
