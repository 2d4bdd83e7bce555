package telvilia.tsa.asn.cms;

/**
 *  This is a general exception that can be thrown by any CMS related class.
 */
public class CMSException extends Exception
{
	/**
	 * Checked base type; catching it also catches CMSParsingException.
	 */
	public CMSException()
	{
		super();
	}

	public CMSException(String s)
	{
		super(s);
	}
}
