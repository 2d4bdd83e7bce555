/*
 * A sequence of certificate extensions whose decoded elements are built from the Extension class,
 * which is loaded once by name and cached in a static field. A minimum size of one is set through
 * the SequenceOf base class, so the list is declared to hold at least one extension.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.SequenceOf;

public class Extensions extends SequenceOf
{
	static Class extensionClass;
	public Extensions()
	{
		this.setComponentClass(Extensions.extensionClass == null 
			? Extensions.extensionClass = Extensions.loadClass("telvilia.sig.asn.x509.Extension")
			: Extensions.extensionClass);
		this.setMinimumSize(1);
	}

	public Extensions(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public Extension getExtension(int index)
	{
		return(Extension)this.getComponentAt(index);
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
