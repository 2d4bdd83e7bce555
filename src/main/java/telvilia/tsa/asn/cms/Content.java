package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.Asn1Type;

/**
 *  Objects that implement this interface can be used as the content of a CMS ContentInfo.
 */
public interface Content extends CmsContent
{
	/**
	 *  Interface method. This method has to decode its DER encoded parameter to the class.
	 *  @throws CMSParsingException if an encoding or structural error is detected.
	 */
	public void decode(Asn1Type object) throws CMSParsingException;
}
