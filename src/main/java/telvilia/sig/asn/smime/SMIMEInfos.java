/*
 * Holds an ordered list of S/MIME capability entries and offers helpers to append and query them.
 * Decoded elements are built from the SMIMEInfo class, which is loaded once by name and cached in
 * a static field. addInfoWithBitSize builds on addInfo, and both containment checks share one loop
 * that compares identifiers and, when asked, an integer parameter.
 */
package telvilia.sig.asn.smime;

import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.SequenceOf;

/**
 *
 * SMIMEInfos ::= SEQUENCE OF SMIMEInfo
 *
 */
public class SMIMEInfos extends SequenceOf
{
	static Class smimeInfoClass;
	public SMIMEInfos()
	{
		this.setComponentClass(SMIMEInfos.smimeInfoClass == null 
			? SMIMEInfos.smimeInfoClass = SMIMEInfos.loadClass("telvilia.sig.asn.smime.SMIMEInfo")
			: SMIMEInfos.smimeInfoClass);
	}

	public SMIMEInfos(String name)
	{
		this();
		this.setIdentifier("SMIMEInfos" + ":" + name);
	}

	public SMIMEInfo addInfo(ObjectIdentifier oid)
	{
		SMIMEInfo info = new SMIMEInfo("SMIMEInfo");
		// The identifier is copied into the new entry's own field, so the entry does not share the
		// caller's object.
		info.getInfoId().copyOf(oid);
		this.addComponent(info);
		return info;
	}

	public SMIMEInfo addInfoWithBitSize(ObjectIdentifier oid, int bitSize)
	{
		SMIMEInfo info = this.addInfo(oid);
		AsnInteger bitCount = new AsnInteger("InfoBitSize");
		// The int is converted with MakeValue before storing, and the new integer replaces
		// whatever actual type the parameters slot held.
		bitCount.setValue(AsnInteger.MakeValue(bitSize));
		info.getParameters().setActual(bitCount);
		return info;
	}

	public SMIMEInfo getInfo(int index)
	{
		return (SMIMEInfo)this.getComponentAt(index);
	}

	public boolean containsInfo(ObjectIdentifier oid)
	{
		// Passing -1 makes any parameters match, so only the identifier is compared.
		return this.containsInfoWithValue(oid, -1);
	}

	// A value of -1 matches any parameters.
	public boolean containsInfoWithValue(ObjectIdentifier oid, int value)
	{
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			SMIMEInfo info = this.getInfo(i);
			if (info.getInfoId().equals(oid))
			{
				if (value == -1)
				{
					return true;
				}
				else if ((info.getParameters().getActual() instanceof AsnInteger)
					&& ((AsnInteger)info.getParameters().getActual()).getIntValue() == value)
				{
					return true;
				}
			}
		}
		return false;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			// A missing class is rethrown as an Error, so the failure surfaces as an unchecked
			// error from the constructor.
			throw new NoClassDefFoundError(classNotFoundException.getMessage());
		}
	}
}
