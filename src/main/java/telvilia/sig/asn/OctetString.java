/*
 * Holds an ASN.1 OCTET STRING as raw bytes; two instances are equal when their byte contents
 * match.
 */
package telvilia.sig.asn;

import java.util.Arrays;

public class OctetString extends AbstractDataString {
  public OctetString() {
    super();
    setType(OCTET_STRING);
  }

  public OctetString(String identifier) {
    this();
    setIdentifier(identifier);
  }

  /**
   * Copies the content bytes out of the shared buffer; for example, offset 2 and length 3 yield
   * buffer bytes 2, 3 and 4.
   */
  protected byte[] readBytes() {
    byte[] buf = decodeTag.getOctets();
    int o = decodeTag.getContentOffset();
    int l = decodeTag.getContentLength();

    byte[] b = new byte[l];

    System.arraycopy(buf,o,b,0,l);

    return b;
  }

  public boolean equals(Object o) {
    if (!(o instanceof OctetString)) return false;
    OctetString os = (OctetString) o;
    return Arrays.equals(encodeContents(),os.encodeContents());
  }

  protected byte[] encodeContents() {
    return (byte[]) getValue();
  }


  public String toString() {
    return ((byte[]) getValue()).length + " octets";
  }
}
