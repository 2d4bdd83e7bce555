/*
 * Encodes the bytes written to it as base64 text on the wrapped stream, with CRLF starting a new
 * line after 64 characters. Both write methods pass their input to encodeBytes. encodeBytes stages
 * the input in a fixed 1024-byte buffer and emits four characters for each complete three-byte
 * group. It carries the last zero to two bytes over to the front of the buffer. flush emits those
 * carried bytes as the final padded group.
 */
package telvilia.tsa.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64EncoderStream
  extends    FilterOutputStream
{
  /* 6 bit to ascii text table */
  static final byte[] ENCODE_TABLE = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
        'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
        'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
        'w', 'x', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '+', '/',
        '='
  };

  /**
   * Characters written on the current output line; a group that starts when this reaches 64 is
   * preceded by CRLF.
   */
  private int groupCount;

  /**
   * Between calls, the count (0 to 2) of leftover bytes at the front of buffer; inside encodeBytes
   * it also serves as the read position of the next group.
   */
  private int pendingCount;
  /**
   * Number of valid bytes in buffer during a round of encodeBytes: those newly copied plus those
   * carried over.
   */
  private int limit;
  private byte[] buffer;
  private byte singleByte[] = new byte[1];

  private static final byte[] LINE_SEPARATOR = { '\r', '\n' };
  private static final int BUFFER_SIZE = 1024;

  public Base64EncoderStream(OutputStream out) {
    super(out);

    buffer = new byte[BUFFER_SIZE];

    limit = -1;
    pendingCount = 0;
    groupCount = 0;
  }

  public synchronized void write(byte[] data, int offset, int length)
    throws IOException
  {
    encodeBytes(data, offset, length);
  }

  public synchronized void write(int data) throws IOException {
    singleByte[0] = (byte) data;
    encodeBytes(singleByte, 0, 1);
  }

  void encodeBytes(byte[] src, int offset, int length) throws IOException {
    while(length > 0) {
      // Copy as much input as fits after the carried-over bytes; for example, 2 pending bytes and
      // 5000 input bytes copy 1022 bytes this round.
      limit = Math.min(BUFFER_SIZE - pendingCount, length);
      System.arraycopy(src, offset, buffer, pendingCount, limit);
      length -= limit;
      offset += limit;
      // limit now counts every valid byte, and pendingCount restarts as the scan position from the
      // buffer start.
      limit += pendingCount;
      pendingCount = 0;

      // Each full three-byte group becomes four table indexes; for example, 'M','a','n' (0x4D,
      // 0x61, 0x6E) give 19, 22, 5 and 46, which is "TWFu".
      while((pendingCount + 3) <= limit) {
        int c1 = encodeFirstChar (buffer, pendingCount);
        int c2 = encodeSecondChar(buffer, pendingCount);
        int c3 = encodeThirdChar (buffer, pendingCount);
        int c4 = encodeFourthChar(buffer, pendingCount);

        /*
         * Actual encoding...
         */
        switch(groupCount) {
          default:
            out.write(ENCODE_TABLE[c1]);
            out.write(ENCODE_TABLE[c2]);
            out.write(ENCODE_TABLE[c3]);
            out.write(ENCODE_TABLE[c4]);
            groupCount += 4;
            break;

          case 63:
            out.write(ENCODE_TABLE[c1]);
            out.write(LINE_SEPARATOR);
            out.write(ENCODE_TABLE[c2]);
            out.write(ENCODE_TABLE[c3]);
            out.write(ENCODE_TABLE[c4]);
            groupCount = 3;
            break;

          case 62:
            out.write(ENCODE_TABLE[c1]);
            out.write(ENCODE_TABLE[c2]);
            out.write(LINE_SEPARATOR);
            out.write(ENCODE_TABLE[c3]);
            out.write(ENCODE_TABLE[c4]);
            groupCount = 2;
            break;

          case 61:
            out.write(ENCODE_TABLE[c1]);
            out.write(ENCODE_TABLE[c2]);
            out.write(ENCODE_TABLE[c3]);
            out.write(LINE_SEPARATOR);
            out.write(ENCODE_TABLE[c4]);
            groupCount = 1;
            break;

          // The line is full, so CRLF goes first and the new line starts with this group's four
          // characters.
          case 64:
            out.write(LINE_SEPARATOR);
            out.write(ENCODE_TABLE[c1]);
            out.write(ENCODE_TABLE[c2]);
            out.write(ENCODE_TABLE[c3]);
            out.write(ENCODE_TABLE[c4]);
            groupCount = 4;
            break;
        }

        pendingCount += 3;
      }

      byte[] temp = buffer;

      // Move the leftover bytes to the front and zero the rest of the first three slots. The next
      // round then appends after them, and flush encodes the missing bytes as zero bits.
      for(int i = 0; i < 3; i++) {
        if(i < (limit - pendingCount)) {
          temp[i] = buffer[pendingCount + i];
        } else {
          temp[i] = 0;
        }
      }

      pendingCount = limit - pendingCount;
    }
  }

  private static final int encodeFourthChar(byte[] src, int offset) {
    return (src[offset + 2] & 0x3f);
  }

  private final int encodeThirdChar(byte[] src, int offset) {
    return (((src[offset + 1] & 0x0F) << 2) |
           ((src[offset + 2] & 0xC0) >>> 6));
  }

  private final int encodeSecondChar(byte[] src, int offset) {
    return (((src[offset] & 0x03) << 4) | ((src[offset + 1]& 0xF0) >>>  4));
  }

  private final int encodeFirstChar(byte[] src, int offset) {
    return ((src[offset] & 0xFC) >> 2);
  }

  public synchronized void flush() throws IOException {
    // The padded tail also needs a fresh line if the current one is already full.
    if(pendingCount > 0 && groupCount == 64) {
      out.write(LINE_SEPARATOR);
      groupCount = 4;
    }

    // One leftover byte yields two characters plus "==", and two yield three characters plus "=".
    // For example, a lone 0x4D with the next slot zeroed gives 19 and 16, which is "TQ==".
    switch(pendingCount) {
      default:
        break;

      case 1:
        out.write(ENCODE_TABLE[encodeFirstChar (buffer, 0)]);
        out.write(ENCODE_TABLE[encodeSecondChar(buffer, 0)]);
        out.write('=');
        out.write('=');
        break;

      case 2:
        out.write(ENCODE_TABLE[encodeFirstChar (buffer, 0)]);
        out.write(ENCODE_TABLE[encodeSecondChar(buffer, 0)]);
        out.write(ENCODE_TABLE[encodeThirdChar (buffer, 0)]);
        out.write('=');
        break;
    }

    // The leftovers are dropped, so data written after a flush starts a new group.
    pendingCount = 0;
  }
}
