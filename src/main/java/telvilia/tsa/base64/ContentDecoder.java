/*
 * Passes reads through to the wrapped stream and appends whatever each read returned to a growable
 * in-memory copy, which getRecordedBytes returns afterwards.
 */
package telvilia.tsa.base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream filter that keeps a copy of every byte read,
 * making the recorded bytes available through getRecordedBytes().
 */

public class ContentDecoder
  extends    FilterInputStream
{
  private static final int DEFAULT_BUFFER_SIZE = 8192;
  ByteArrayOutputStream buffer;

  public ContentDecoder(InputStream in) {
    // A non-positive size selects the 8192-byte default.
    this(in, -1);
  }
  public ContentDecoder(InputStream in, int bufferSize) {
    super(in);

    if(bufferSize <= 0) {
      bufferSize = DEFAULT_BUFFER_SIZE;
    }

    this.buffer = new ExposedByteArrayOutputStream(bufferSize);
  }
  public int read() throws IOException {
    int c = this.in.read();
    if(c != -1) this.buffer.write(c);

    return c;
  }
  public int read(byte[] bytes, int off, int len) throws IOException {
    int c = this.in.read(bytes, off, len);
    // Only positive counts are recorded, so end of stream and empty reads add nothing.
    if(c > 0) this.buffer.write(bytes, off, c);

    return c;
  }
  public byte[] getRecordedBytes() {
    return this.buffer.toByteArray();
  }
}
