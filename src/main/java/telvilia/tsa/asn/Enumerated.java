/*
 * Represents an ASN.1 ENUMERATED as an int, stored as minimal two's-complement bytes. encode
 * writes the low byte first, which matches the last-to-first writing of encodeObject, and decode
 * rebuilds the int from big-endian bytes.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Enumerated extends Asn1Type {
    /**
     * Holds -1 until the value is set or decoded.
     */
    int value = -1;

    protected Enumerated() {
        tag = Asn1Tag.ENUMERATED;
    }

    public Enumerated(int i) {
        this();
        value = i;
    }

    public void setValue(Object obj) {
        value = ((Integer) obj).intValue();
    }

    public Object getValue() {
        return new Integer(value);
    }

    protected void encode(OutputStream outstream) throws IOException {
        // Shifts arithmetically and stops once the remainder is 0 or -1. One more sign byte is
        // written when the last byte's sign bit disagrees with that remainder. Example: 128 writes
        // 0x80 and then 0x00, giving 00 80 in final order; -1 writes a single 0xFF.
        int remaining = value;
        int lastByte;
        while (true) {
            outstream.write(remaining);
            lastByte = (byte) remaining;
            remaining >>= 8;
            if (remaining == 0 || remaining == -1) break;
        }
        if (remaining == 0 && lastByte < 0 || remaining == -1 && lastByte >= 0)
            outstream.write(remaining);
    }

    protected void decode(int inLength, InputStream inStream)
            throws CodingException, IOException {
        // Lengths above 5 are rejected. The first byte is sign-extended and the rest are appended
        // unsigned, so 00 80 gives 128, FF gives -1, and a zero length gives 0.
        if (inLength > 5) {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("Unable to decode Asn1Enumerated, length is to long: ");
            stringbuffer.append(inLength);
            stringbuffer.append(" (must be <5)");
            throw new CodingException(stringbuffer.toString());
        }
        value = inLength > 0 ? (byte) inStream.read() : 0;
        for (inLength -= 2; inLength >= 0; inLength--)
            value = value << 8 | inStream.read() & 0xff;
    }

    public String toString() {
        return super.toString() + value;
    }

    private Enumerated(RuntimePermission runtimepermission) {
    }

    private static String describeClass(String classname) {
        Enumerated derenum = new Enumerated(new RuntimePermission(classname));
        return derenum.getClass().getName();
    }

    public static String ToString() {
        return describeClass("-");
    }
}
