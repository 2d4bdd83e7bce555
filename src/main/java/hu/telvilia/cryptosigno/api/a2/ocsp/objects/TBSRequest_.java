/*
 * Holds an OCSP TBSRequest decoded from DER bytes or a stream and re-encodes it on demand.
 * IOExceptions become the API's decode or encode exceptions.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A mellékelt OCSP TBSRequest tárol és ennek kiolvasásához használható
 * segédosztály
 */

public class TBSRequest_ {
  private TBSRequest request;
  public TBSRequest_ (byte[] encoded) throws OCSPDecodeException {
      // The byte-array form only wraps the bytes and delegates to the stream constructor.
      this(new ByteArrayInputStream(encoded));
  }
  public TBSRequest_ (InputStream in) throws OCSPDecodeException {
      try {
          // Only the first ASN.1 object is read, so any trailing data in the stream is left
          // unread.
          request = TBSRequest.getInstance(new ASN1InputStream(in).readObject());
      } catch (IOException e) {
          throw new OCSPDecodeException("Unable to decode TBSRequest", e);
      }
  }
  public byte[] getEncoded() throws OCSPEncodeException {
      try {
        return request.getEncoded();
    } catch (IOException e) {
        throw new OCSPEncodeException("Error at encoding TBSRequest", e);
    }
  }
}
