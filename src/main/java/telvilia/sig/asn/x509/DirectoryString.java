/*
 * Represents a directory string as an ASN.1 choice among UTF8, printable, IA5 and T61 string
 * alternatives, registered in that order. Whichever alternative is selected becomes the actual
 * component. getStringValue casts that component's value to String, so it relies on every
 * alternative storing a String value. The per-alternative getters return the fixed component
 * objects whether or not they were chosen.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.Choice;
import telvilia.sig.asn.IA5String;
import telvilia.sig.asn.PrintableString;
import telvilia.sig.asn.T61String;
import telvilia.sig.asn.UTF8String;

/**
* DirectoryString  ::=  CHOICE {
*         utf8String          UTF8String, 
*         printableString     PrintableString,
*         ia5String           IA5String,
*         t61String           T61String }
*/
public class DirectoryString extends Choice
{
	/**
	 * The fields carry the same names as their types; inside this class a bare name such as
	 * UTF8String still means the type wherever a type is expected.
	 */
	private UTF8String UTF8String = null;
	private PrintableString PrintableString = null;
	private IA5String IA5String = null;
	private T61String T61String = null;

	public DirectoryString()
	{
		this.UTF8String = new UTF8String("utf8String");
		this.addComponent(this.UTF8String);

		this.PrintableString = new PrintableString("printableString");
		this.addComponent(this.PrintableString);

		this.IA5String = new IA5String("ia5String");
		this.addComponent(this.IA5String);

		this.T61String = new T61String("t61String");
		this.addComponent(this.T61String);
	}

	public DirectoryString(String identifier)
	{
		this();
		this.setIdentifier(identifier);
	}

	public String getStringValue()
	{
		return (String)this.getActual().getValue();
	}

	public IA5String getIa5String()
	{
		return this.IA5String;
	}

	public PrintableString getPrintableString()
	{
		return this.PrintableString;
	}

	public T61String getT61String()
	{
		return this.T61String;
	}

	public UTF8String getUtf8String()
	{
		return this.UTF8String;
	}
}
