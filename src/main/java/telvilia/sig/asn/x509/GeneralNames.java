/*
 * A sequence of general names whose decoded elements are built from the GeneralName class, which
 * is loaded once by name and cached in a static field. A minimum size of one is set through the
 * SequenceOf base class, so the list is declared to hold at least one name.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.SequenceOf;

public class GeneralNames extends SequenceOf
{
	static Class generalNameClass;
	public GeneralNames()
	{
		this.setComponentClass(GeneralNames.generalNameClass == null 
			? GeneralNames.generalNameClass = GeneralNames.loadClass("telvilia.sig.asn.x509.GeneralName")
			: GeneralNames.generalNameClass);
		this.setMinimumSize(1);
	}

	public GeneralNames(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public GeneralName getGeneralName(int index)
	{
		return(GeneralName)this.getComponentAt(index);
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
