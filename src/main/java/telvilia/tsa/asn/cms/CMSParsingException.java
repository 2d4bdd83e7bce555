package telvilia.tsa.asn.cms;

/**
 *  This exception can be thrown if an error is found during CMS parsing.
 */
public class CMSParsingException extends CMSException
{
	/**
	 * Catching CMSException also catches this, since it is a subclass.
	 */
	public CMSParsingException()
	{
		super();
	}

	public CMSParsingException(String s)
	{
		super(s);
	}
}
