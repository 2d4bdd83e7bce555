/*
 * Encodes and decodes ASN.1 objects. Encoding goes through ReversedByteArrayOutputStream:
 * encodeObject writes the content first, then the length and the tag, and each helper emits its
 * bytes last-to-first, so the finished array reads tag, length, content. Decoding wraps the input
 * in a CountingInputStream so readObject can report how many bytes it consumed. It reads the
 * identifier and length, then hands the rest to the object's own decode.
 */
package telvilia.tsa.asn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DerCodec {
    private final static int BUFFER_SIZE = 8192;

    /**
     * Two zero bytes that form the end-of-contents marker closing an indefinite-length encoding.
     */
    private final static byte[] END_OF_CONTENTS = new byte[2];

    private static boolean debug = false;

    protected static void encodeTo(Asn1Type inObj, OutputStream outStream,
                                   boolean ignoreContainer)
            throws IOException {
        // For indefinite objects, the tag, the 128 length byte and the end marker are written
        // directly around the content that writeTo(..., true) produces. ignoreContainer drops all
        // three and leaves the content only. Definite objects are written as one block from
        // encodeToBytes.
        if (inObj.isIndefinite()) {
            if (!ignoreContainer) {
                // write tag
                ReversedByteArrayOutputStream tagStream = new ReversedByteArrayOutputStream(BUFFER_SIZE);
                writeTag(inObj, tagStream);
                outStream.write(tagStream.toByteArray());
                // define indefinite
                outStream.write(128);
            }
            // write contents
            inObj.writeTo(outStream, true);
            if (!ignoreContainer)
                outStream.write(END_OF_CONTENTS);
        } else
            outStream.write(encodeToBytes(inObj));
    } // encodeTo


    public static void encode(Asn1Type inObj, OutputStream outStream)
            throws IOException {
        encodeTo(inObj, outStream, false);
        outStream.flush();
    } // encode

    static void writeTag(Asn1Type inObj, OutputStream outStream)
            throws IOException {
        // Emits the identifier last-to-first. Tag numbers up to 30 fit in the low five bits;
        // larger ones set those bits to 31 and follow with base-128 groups. Example: tag 200
        // writes 0x48, then 0x81, then the identifier byte, which read backwards gives identifier,
        // 81, 48. Bit 32 marks constructed, and tagClass supplies the top two bits.
        int i = inObj.getTag().number;
        int j = i > 30 ? 31 : i;
        int k = j;
        if (inObj.isConstructed())
            k |= 32;
        k |= inObj.getTag().tagClass;
        if (i > 30) {
            int i1 = 0;
            for (; i != 0; i >>>= 7) {
                int i2 = i & 127;
                outStream.write(i2 | i1);
                i1 = 128;
            }

        }
        outStream.write(k);
    } // writeTag


    static void writeEndMarker(Asn1Type inObj, OutputStream outStream)
            throws IOException {
        if (inObj.isIndefinite())
            outStream.write(END_OF_CONTENTS);
    } // writeEndMarker


    static void writeLength(Asn1Type inObj, int inLen, OutputStream outStream)
            throws IOException {
        // Indefinite objects get the single byte 128 whatever inLen is. Lengths 0 to 127 use the
        // short form. Otherwise leading zero bytes are dropped and the first byte is 128 plus the
        // count, so 300 builds 0x82, 0x01, 0x2C.
        if (inObj != null && inObj.isIndefinite()) {
            outStream.write(128);
            return;
        }
        if (inLen >= 0 && inLen <= 127) {
            outStream.write(inLen);
            return;
        }
        int i = 1;
        byte lengthOctets[] = new byte[5];
        for (int j = 3; j >= 0; j--) {
            byte b = (byte) (inLen >>> j * 8);
            if (b != 0 || i != 1)
                lengthOctets[i++] = b;
        }

        lengthOctets[0] = (byte) (128 | i - 1);
        outStream.write(lengthOctets, 0, i);
    } // writeLength


    static void encodeObject(Asn1Type inObj, OutputStream outStream,
                             boolean ignoreContainer)
            throws IOException {
        // outStream must be a ReversedByteArrayOutputStream, since the content length is measured
        // as its growth in size() across writeTo. The end marker is written before the content so
        // that it follows the content in final order; the tag is written last so that it ends up
        // in front.
        if (!ignoreContainer)
            writeEndMarker(inObj, outStream);
        int k = ((ReversedByteArrayOutputStream) outStream).size();
        inObj.writeTo(outStream, false);
        if (!ignoreContainer) {
            int j = ((ReversedByteArrayOutputStream) outStream).size() - k;
            writeLength(inObj, j, outStream);
            writeTag(inObj, outStream);
        }
    } // encodeObject


    static void encodeObject(Asn1Type inObj, OutputStream outStream)
            throws IOException {
        encodeObject(inObj, outStream, false);
    } // encodeObject

    public static byte[] encodeToBytes(Asn1Type inObj) {
        ReversedByteArrayOutputStream reversedbytearrayoutputstream = new ReversedByteArrayOutputStream(BUFFER_SIZE);
        // Locking on inObj keeps concurrent encodings of the same object from overlapping. An
        // IOException becomes a RuntimeException.
        synchronized (inObj) {
            try {
                encodeObject(inObj, reversedbytearrayoutputstream);
            } catch (IOException ioexception) {
                throw new RuntimeException(ioexception.getMessage());
            }
        }
        return reversedbytearrayoutputstream.toByteArray();
    } // encodeToBytes


    // Read length used in ber/der decode
    static int readLength(InputStream inStream)
            throws IOException, CodingException {
        // Returns the content length, or -1 for the indefinite form. The long form reads up to
        // four big-endian octets, so 0x82 0x01 0x00 gives 256. More than four octets, or a
        // four-octet value with the top bit set, throws CodingException.
        int inByte = inStream.read();
        if (inByte == -1)
            throw new IOException("Length error: - unexpected EOF");
        // Short form length
        if (inByte <= 127)
            return inByte;
        // Return infinite if Indefinite length detected
        if (inByte == 128) {
            if (debug)
                System.out.println("DER.ReadLength: indefinite format detected.");
            return -1;
        }
        // Find ASN.1 length. The number of length bytes are determined by the first byte
        int ix = inByte & 0X7F;
        if (ix > 4)
            throw new CodingException("Length error: too large ASN.1 object: " + ix);

        int result = 0;
        // Read octets
        while (ix-- > 0)
            result = result << 8 | inStream.read() & 0xFF;
        if (result < 0)
            throw new CodingException("Length error: invalid ASN.1 length: " + result);
        return result;
    }

    //
    // Decodes one object from the stream and stores the number of bytes read in result[0]
    static Asn1Type readObject(InputStream inStream, int result[])
            throws IOException, CodingException {
        // Returns the decoded object and stores the bytes consumed in result[0]. That count comes
        // from CountingInputStream, so the stream passed in must be one.
        Asn1Type asn1object = null;
        boolean constructed = false;
        try {
            // Save current stream position
            int start = ((CountingInputStream) inStream).getCount();
            // Read identifier and ...
            int inByte = inStream.read();
            if (inByte == -1)
                throw new CodingException("Unable to read tag: unexpected EOF");
            inByte = inByte & 0XFF;
            // Test if constructed

            if ((inByte & 0X20) > 0)
                constructed = true;
            // Create Asn1Tag instance
            int inTag = 0;
            // Set Asn1Tag type
            int tagtype = Asn1Tag.UNIVERSAL;
            // The top two identifier bits select the tag class, matched against the Asn1Tag
            // constants.
            switch (inByte & 0XC0) {
                case Asn1Tag.PRIVATE: // 11000000
                    tagtype = Asn1Tag.PRIVATE;
                    break;
                case Asn1Tag.CONTEXT: // 10000000
                    tagtype = Asn1Tag.CONTEXT;
                    break;
                case Asn1Tag.APPLICATION: // 01000000
                    tagtype = Asn1Tag.APPLICATION;
                    break;
                default:
                    tagtype = Asn1Tag.UNIVERSAL;
                    break;
            }
            //
            if ((inByte & 0X1F) == 0X1F) {
                inTag = 0;
                do {
                    inTag <<= 7;
                    inByte = inStream.read();
                    if (inByte == -1)
                        throw new CodingException("Unable to read tag: unexpected EOF");
                    inTag |= inByte & 0X7F;
                } while ((inByte & 0X80) != 0);
            } else
                inTag = inByte & 0X1F;
            // Read length
            int len = readLength(inStream);
            if (debug)
                if (len < 0)
                    System.out.println("DER.ReadIn: INFINITE LENGTH - tag: " + inTag);
            try {
                // Create the object for the decoded tag
                asn1object = Asn1Tag.createInstance(new Asn1Tag(inTag, "Decoded value", tagtype));
            } catch (InstantiationException ex) {
                // Unknown tags of type 192 or 64 fall back to the object for tag 0
                if (tagtype == Asn1Tag.PRIVATE ||
                        tagtype == Asn1Tag.APPLICATION) {
                    // Unknown PRIVATE or APPLICATION tags fall back to the tag-0 object, and an
                    // Asn1Any keeps the original tag. For other classes no object is created, and
                    // the failure reaches the caller as a CodingException through the outer catch.
                    asn1object = Asn1Tag.createInstance(new Asn1Tag(0, "Unknown Tag"));
                    if (asn1object instanceof Asn1Any)
                        ((Asn1Any) asn1object).anyTag =
                                new Asn1Tag(inTag, "Unknown Tag", tagtype);
                }
            }
            // The constructed flag is set before decode so that decode can use it; a length of -1
            // passes the indefinite form on to decode.
            asn1object.constructed = constructed;
            asn1object.decode(len, inStream);
            result[0] = ((CountingInputStream) inStream).getCount() - start;
            return asn1object;
        } catch (IOException ex1) {
            throw ex1;
        } catch (Exception ex2) {
            throw new CodingException("Unable to create ASN.1 object: " + ex2.getMessage());
        }
    } // readObject


    public static Asn1Type decodeBytes(byte bytes[])
            throws CodingException {
        // Empty input is rejected. Only the first object is decoded, and any bytes after it are
        // left unread.
        if (bytes == null || bytes.length == 0)
            throw new CodingException("null bytes");
        int bytesRead[] = new int[1];
        try {
            return readObject(new CountingInputStream(new ByteArrayInputStream(bytes)), bytesRead);
        } catch (IOException ioexception) {
            throw new CodingException("Unable to decode ASN.1 object from bytes: " +
                    ioexception.getMessage());
        }
    } // decodeBytes

    public static Asn1Type readObject(InputStream instream)
            throws IOException, CodingException {
        int bytesRead[] = new int[1];
        // Wraps the stream because the private readObject needs a CountingInputStream to report
        // the bytes consumed.
        return readObject(new CountingInputStream(instream), bytesRead);
    } // readObject

} // class DerCodec
