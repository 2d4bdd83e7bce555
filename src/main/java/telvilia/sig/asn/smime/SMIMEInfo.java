/*
 * Models an S/MIME capability entry as an ASN.1 sequence of an object identifier followed by an
 * optional open-typed parameters slot. A decode listener on the identifier calls updateParameters,
 * so the parameters slot is given a concrete type chosen from the identifier that was just read.
 */
package telvilia.sig.asn.smime;

import telvilia.sig.asn.Any;
import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.DecodeListener;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.cms.CmsOids;

/**
 *
 * SMIMEInfo =: SEQUENCE {
 *   infoID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY infoID OPTIONAL
 * }
 *
 */
public class SMIMEInfo extends Sequence
{
	private ObjectIdentifier infoId = null;
	private Any parameters = null;

	public SMIMEInfo()
	{
		this.infoId = new ObjectIdentifier("InfoID");
		this.addComponent(this.infoId);

		this.parameters = new Any("Parameters");
		this.parameters.setOptional(true);
		this.addComponent(this.parameters);
		infoId.addDecodeListener(new DecodeListener()
		{
			public void objectDecoded(AsnObject object)
			{
				updateParameters();
			}
		});
	}

	public SMIMEInfo(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public void updateParameters()
	{
		// Only RC2-CBC gets a concrete integer type here; for any other identifier the slot keeps
		// whatever actual type it already had.
		if (this.getInfoId().equals(CmsOids.RC2_CBC))
		{
			this.parameters.setActual(new AsnInteger("IntegerParameter"));
		}
	}

	public ObjectIdentifier getInfoId()
	{
		return this.infoId;
	}

	public Any getParameters()
	{
		return this.parameters;
	}
}
