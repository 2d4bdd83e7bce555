/*
 * Common contract for CMS content types: each reports its content-type OID, carries a block size,
 * decodes from a stream and encodes to an ASN.1 object.
 */
package telvilia.tsa.asn.cms;

import java.io.IOException;
import java.io.InputStream;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;

public interface CmsContent {

	public Asn1ObjectIdentifier getContentType();

	public void setBlockSize(int blockSize);

	public int getBlockSize();

	public void decode(InputStream is) throws CMSParsingException, IOException;
	public Asn1Type toAsn1Object() throws CMSException;
	public String toString(boolean verbose);
}
