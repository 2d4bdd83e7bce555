/*
 * Models a certificate extension as an identifier, a criticality flag that is optional and
 * defaults to false, and the extension content held as encoded bytes in an octet string.
 * setExtnValue encodes any ASN.1 object and places the resulting bytes in the value field, so the
 * octet string carries a nested encoding.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.AsnBoolean;
import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.EncodeException;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

public class Extension extends Sequence
{
	private ObjectIdentifier extnId = null;
	private AsnBoolean critical = null;  // BOOLEAN DEFAULT FALSE,
	private OctetString extnValue = null;

	public Extension()
	{
		this.extnId = new ObjectIdentifier("extnID");
		this.addComponent(this.extnId);

		this.critical = new AsnBoolean("critical");
		this.critical.setOptional(true);
		this.critical.setDefaultValue(new Boolean(false));
		this.addComponent(this.critical);

		this.extnValue = new OctetString("extnValue");
		this.addComponent(this.extnValue);
	}

	public Extension(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public AsnBoolean getCriticalBoolean()
	{
		return this.critical;
	}

	public void setCritical(boolean critical)
	{
		this.getCriticalBoolean().setValue(new Boolean(critical));
	}

	public Boolean getCritical()
	{
		return (Boolean)this.critical.getValue();
	}

	public ObjectIdentifier getExtnId()
	{
		return this.extnId;
	}

	public OctetString getExtnValue()
	{
		return this.extnValue;
	}

	public byte[] getExtnBytes()
	{
		return (byte[])this.extnValue.getValue();
	}

	public void setExtnValue(AsnObject extension) throws EncodeException
	{
		byte[] value = extension.encode();
		// A temporary octet string is filled and then copied in, so the field object registered as
		// a component in the constructor stays the same object.
		OctetString os = new OctetString("extensionAsnObjectValue");
		os.setValue(value);
		this.getExtnValue().copyOf(os);
	}
}
