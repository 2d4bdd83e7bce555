package telvilia.tsa.asn;

import java.util.EventListener;

/**
 * Listener that should be informed about the encoding process.
 * Such components should implement this interface. The components
 * then can be registered at the entity that encodes the ASN object
 * trees. The EncodeListener objects will be notified just before
 * encoding the DER representation.
 * */
public interface EncodeListener extends EventListener
{
	/**
	 * Callback method that is called just before encoding an ASN.1 object
	 *
	 * @param asnObj  the object that will be encoded
	 * @param state   the argument registered together with the listener
	 * @exception  CodingException
	 * */
	public void onEncode (Asn1Type asnObj, int state) throws CodingException;
}
