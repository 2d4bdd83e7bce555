/*
 * Reads a byte array as a stream that exposes its buffer and position, so decoders can start
 * mid-array and check where a constructed object ends.
 */
package telvilia.sig.asn;

import java.io.ByteArrayInputStream;

public class DecodeStream extends ByteArrayInputStream {
  public DecodeStream(byte octets[]) {
    super(octets);
  }

  public DecodeStream(byte[] octets, int offset) {
    this(octets);
    pos = offset;
  }

  /**
   * A negative end marks indefinite length, which ends at two zero octets that are skipped here.
   */
  public void assertEnd(int end) throws DecodeException {
    if (!atEnd(end))
      throw new DecodeException("unread data in constructed object.");

    if (end >= 0) {
      if (pos > end) {
        throw new DecodeException("overread data in constructed object.");
      }
    } else {
      skip(2);
    }
  }

  public boolean atEnd(int end) {
    if (end < 0) {
      return (buf[pos] == 0) && (buf[pos+1] == 0);
    }

    return pos >= end;
  }

  public byte[] getBytes() {
    return buf;
  }

  public int getPosition() {
    return pos;
  }
}
