/*
 * Holds one ASN.1 message in two cached forms, the decoded Asn1Type tree and its DER bytes, and
 * converts between them lazily through DerCodec. parse reads raw binary or base64 text, with or
 * without a PEM header line, and records which in format. getEncoded and getObject fill in
 * whichever form is missing on demand. clearEncoded and clearObject each build the other form
 * first, so one form is always kept. dump and toString print the tree with indentation.
 */
package telvilia.tsa.asn;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import telvilia.tsa.base64.ContentDecoder;
import telvilia.tsa.base64.PemInputStream;
import telvilia.tsa.util.UTIL;

public class Asn1Message {
    /** Constant indicating binary format of message */
    public final static int BINARY = 1;

    /** Constant indicating base64 format of message */
    public final static int BASE64 = 2;

    /** The PEM_BEGIN identifier */
    public final static String PEM_BEGIN = "-----BEGIN";

    /**
     * CR and LF are the bytes that end a PEM header line while parse skips it.
     */
    private static final int CR = 13;
    private static final int LF = 10;

    /**
     * parse compares this with the first ten bytes it reads to detect a PEM header line.
     */
    private static final byte PEM_BEGIN_BYTES[] =
            {45, 45, 45, 45, 45, 66, 69, 71, 73, 78};
    private int format = BINARY;
    /**
     * For parsed input this holds the bytes the decoder recorded while reading, not a re-encoding
     * of the tree.
     */
    private byte encoded[];
    private Asn1Type object;

    public Asn1Message() {
    }

    public Asn1Message(byte[] inBytes) throws CodingException {
        if (inBytes == null)
            throw new CodingException("null bytes");

        // Reading from a byte array can only fail by running out of data, so any IOException is
        // reported as an unexpected EOF.
        try {
            parse(new ByteArrayInputStream(inBytes));
        } catch (IOException ioexception) {
            throw new CodingException("Unexpected EOF");
        }
    }

    public Asn1Message(InputStream inStream) throws CodingException, IOException {
        if (inStream == null)
            throw new IOException("null InputStream");
        parse(inStream);
    }

    public Asn1Message(Asn1Type asn1object) throws CodingException {
        if (asn1object == null)
            throw new CodingException("null asn1object");
        object = asn1object;
    }

    public void write(OutputStream outStream) throws IOException {
        outStream.write(getEncoded());
    }

    public byte[] getEncoded() {
        // The bytes are encoded once and cached. The result is null only when neither form is set,
        // which can happen after the no-argument constructor.
        if (encoded == null) {
            if (object == null)
                return null;
            encoded = DerCodec.encodeToBytes(object);
        }
        return encoded;
    }

    public Asn1Type getObject() {
        // The tree is decoded from the cached bytes on first use. Decoding errors surface as
        // RuntimeException, and having neither form throws NullPointerException.
        try {
            if (object == null)
                if (encoded == null)
                    throw new NullPointerException("ASN.1 array not set");
                else
                    object = DerCodec.decodeBytes(encoded);
            return object;
        } catch (CodingException codingexception) {
            throw new RuntimeException(codingexception.toString());
        }
    }

    /**
     * Recurses into sequences and prints each child on its own line, indented two more spaces per
     * level. A CodingException while walking the components stops descent into that sequence but
     * keeps the text already appended.
     */
    private static String dump(Asn1Type asn1object, String inStr) {
        if (asn1object == null)
            return "";
        String tempStr = inStr.concat("  ");
        StringBuffer stringbuffer = new StringBuffer(asn1object.toString());
        stringbuffer.append("\n");
        if (asn1object instanceof Asn1Sequence)
            try {
                for (int i = 0; i < asn1object.getComponentCount2(); i++) {
                    stringbuffer.append(tempStr);
                    stringbuffer.append(dump(asn1object.getComponentAt2(i), tempStr));
                }

            } catch (CodingException codingexception) {
                // Do nothing
            }
        return stringbuffer.toString();
    }

    public static String dump(Asn1Type asn1object) {
        return dump(asn1object, "");
    }

    public int getFormat() {
        return format;
    }

    /**
     * Returns the full tag, length and content bytes of the first element inside the outer
     * sequence, which must itself be a sequence. Example with 30 08 30 03 02 01 05: the inner tag
     * sits at index 2, its length 3 is read at index 3 and the content starts at 4, so 3 + 4 - 2 =
     * 5 bytes (30 03 02 01 05) are copied.
     */
    public byte[] getFirstSequence() throws CodingException {
        byte bytes[] = getEncoded();
        if (bytes == null)
            throw new CodingException("null object");
        int i = 0;
        if (bytes[i++] != 48)
            throw new CodingException("Not an Asn1Sequence");
        int contentOffset[] = new int[1];
        readLength(bytes, i, contentOffset);
        i = contentOffset[0];
        if (bytes[i] != 48)
            throw new CodingException("No Asn1Sequence in Asn1Sequence");
        int k = readLength(bytes, i + 1, contentOffset);
        // This stops the copy from running past the end of the array when the inner length is too
        // large.
        if (k < 0 || k > bytes.length - contentOffset[0])
            throw new CodingException("Invalid ASN.1 length: " + k);
        byte sequence[] = new byte[k + contentOffset[0] - i];
        System.arraycopy(bytes, i, sequence, 0, k + contentOffset[0] - i);
        return sequence;
    }

    public Asn1Type getComponent(int inTag) throws CodingException {
        return getObject().getComponentAt2(inTag);
    }

    private void parse(InputStream instream) throws IOException, CodingException {
        // A pushback capacity of 20 leaves room to push back the ten-byte head and the single
        // peeked byte.
        PushbackInputStream pushbackinputstream = new PushbackInputStream(instream, 20);
        byte head[] = new byte[10];
        int encodedLength = -1;
        int bytesRead = pushbackinputstream.read(head);
        // With fewer than six head bytes no length hint is computed, so ContentDecoder receives
        // -1.
        if (bytesRead >= 6) {
            encodedLength = readLength(head);
        }
        boolean isPemEncoded = UTIL.EqualsBlock(head, PEM_BEGIN_BYTES);
        FilterInputStream inputstream;
        if (isPemEncoded) {
            int c;
            // Skips the rest of the PEM header line so that PemInputStream starts at the base64
            // body.
            for (c = pushbackinputstream.read(); c != CR && c != LF && c != -1; c = pushbackinputstream.read())
                ;
            if (c == -1)
                throw new IOException("Unexpected EOF");
            // After a CR one more byte is consumed, which is the LF of a CRLF line ending.
            if (c == CR)
                pushbackinputstream.read();
            format = BASE64;
            inputstream = new PemInputStream(pushbackinputstream);
        } else {
            if (bytesRead > 0)
                pushbackinputstream.unread(head, 0, bytesRead);
            // Peeks at the first byte. A value in either of the two ranges is treated as base64
            // text without a header; any other value is treated as binary DER.
            int initialByte = pushbackinputstream.read();
            pushbackinputstream.unread(initialByte);
            if (initialByte >= 65 && initialByte <= 77 ||
                    initialByte >= 103 && initialByte <= 122) {
                format = BASE64;
                inputstream = new PemInputStream(pushbackinputstream);
            } else {
                format = BINARY;
                inputstream = pushbackinputstream;
            }
        }
        ContentDecoder derinputstream =
                new ContentDecoder((InputStream) inputstream, encodedLength);
        object = DerCodec.readObject(derinputstream);
        // The cached bytes are the ones ContentDecoder recorded while readObject consumed the
        // stream.
        encoded = derinputstream.getRecordedBytes();
        if (isPemEncoded) {
            // After PEM content, ten bytes and the rest of that line are skipped, so the stream is
            // left past the line that follows the decoded content.
            pushbackinputstream.skip(10L);
            int c;
            for (c = pushbackinputstream.read(); c != CR && c != LF && c != -1; c = pushbackinputstream.read())
                ;
            if (c == CR)
                pushbackinputstream.read();
        }
    }

    public byte[] getMd5() {
        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            // The digest is computed over the cached or freshly encoded DER bytes. An unavailable
            // MD5 provider becomes a RuntimeException.
            messagedigest.update(getEncoded());
            return messagedigest.digest();
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException("MD5 MessageDigest is not available");
        }

    }

    /**
     * Computes the total length of the first element, header included, from the head bytes alone.
     * It returns -1 when that can't be known: high tag number form, indefinite length, more than
     * four length octets, or overflow. Example: 30 05 gives 7; 30 82 01 00 gives 256 + 4 = 260,
     * where k ends at 4, the header size.
     */
    private static int readLength(byte[] inBytes) {
        if ((inBytes[0] & 255 & 31) == 31) {
            return -1;
        }
        int i = inBytes[1] & 255;
        if (i < 128) {
            return i + 2;
        }
        if (i == 128)
            return -1;
        int j = i & 127;
        if (j < 1 || j > 4)
            return -1;
        int k = 2;
        for (i = 0; j-- > 0; i = i << 8 | inBytes[k++] & 255)
            ;
        if (i < 0 || i > Integer.MAX_VALUE - k)
            return -1;
        return i + k;
    }

    /**
     * Returns the content length read at inPos and stores the content offset in outLenBytes[0].
     * For the indefinite form (128) it scans forward for two consecutive zero bytes and returns
     * the distance to them; running off the array becomes a CodingException. For the long form it
     * reads up to four big-endian octets and rejects a negative result.
     */
    private static int readLength(byte[] inBytes, int inPos, int outLenBytes[])
            throws CodingException {
        int i = inBytes[inPos++] & 255;
        if (i <= 127) {
            outLenBytes[0] = inPos;
            return i;
        }
        if (i == 128) {
            outLenBytes[0] = inPos;
            int j = inPos;
            try {
                // Search for the two zero bytes ending the contents
                while (inBytes[j] != 0 || inBytes[j + 1] != 0)
                    j++;
            } catch (Exception exception) {
                throw new CodingException("Unable to decode ASN.1 indefinite format: " +
                        exception.toString());
            }
            return j - inPos;
        }
        int i1 = 0;
        int j1 = i & 127;
        if (j1 > 4)
            throw new CodingException("Too large ASN.1 object");
        for (i1 = 0; j1-- > 0; i1 = i1 << 8 | inBytes[inPos++] & 255)
            ;
        if (i1 < 0)
            throw new CodingException("Invalid ASN.1 length: " + i1);
        outLenBytes[0] = inPos;
        return i1;
    }

    public int size() throws CodingException {
        return getObject().getComponentCount2();
    }

    public void clearEncoded() {
        // Decodes first so that the tree survives dropping the bytes. The next getEncoded then
        // re-encodes from the tree.
        getObject();
        encoded = null;
    }

    public void clearObject() {
        // Encodes first so that the bytes survive dropping the tree. The next getObject then
        // decodes them again.
        getEncoded();
        object = null;
    }

    public String toString() {
        return dump(getObject(), "");
    }
} // class Asn1Message
