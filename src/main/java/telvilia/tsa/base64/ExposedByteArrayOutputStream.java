/*
 * Avoids copying where possible: toByteArray hands out the internal array itself when it is
 * exactly full, and asInputStream reads the first count bytes in place.
 */
package telvilia.tsa.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ExposedByteArrayOutputStream
  extends    ByteArrayOutputStream
{
  public ExposedByteArrayOutputStream() {
    super();
  }
  public ExposedByteArrayOutputStream(int size) {
    super(size);
  }
  public byte[] toByteArray() {
    // The returned array is then shared with the stream rather than copied.
    if(this.buf.length == this.count) return this.buf;

    return super.toByteArray();
  }
  public InputStream asInputStream() {
    return new ByteArrayInputStream(this.buf, 0, this.count);
  }
}
