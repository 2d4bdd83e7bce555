package telvilia.tsa.asn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads BER/DER encoded values element by element from a stream, without building the whole
 * value in memory. Entering a constructed value (readSequence, openTagged, ...) gives a new
 * Asn1InputStream over its contents; it ends where the contents end (after their length, or
 * at the end-of-contents octets of the indefinite form).
 */
public class Asn1InputStream extends FilterInputStream {

    private static final int END = -1;

    /** The enclosing stream; null for the stream made over plain input. */
    private final Asn1InputStream parent;
    /** The input of the outermost stream; peeked octets are pushed back into it. */
    private final PushbackInputStream root;
    /** Octets left in the contents; -1 for indefinite length. */
    private long remaining;

    public Asn1InputStream(InputStream in) {
        super(in);
        parent = null;
        root = new PushbackInputStream(in, 16);
        remaining = -1;
    }

    private Asn1InputStream(Asn1InputStream parent, long length) {
        super(parent);
        this.parent = parent;
        this.root = parent.root;
        this.remaining = length;
    }

    /* ---------------------------------------------------------------- octets */

    public int read() throws IOException {
        if (remaining == 0)
            return -1;
        int b = parent == null ? root.read() : parent.read();
        if (b != -1 && remaining > 0)
            remaining--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (remaining == 0)
            return -1;
        if (remaining > 0 && len > remaining)
            len = (int) remaining;
        int n = parent == null ? root.read(b, off, len) : parent.read(b, off, len);
        if (n > 0 && remaining > 0)
            remaining -= n;
        return n;
    }

    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n && read() != -1)
            done++;
        return done;
    }

    public int available() throws IOException {
        int a = root.available();
        return remaining >= 0 && remaining < a ? (int) remaining : a;
    }

    public boolean markSupported() {
        return false;
    }

    private void unread(int b) throws IOException {
        if (parent == null)
            root.unread(b);
        else
            parent.unread(b);
        if (remaining >= 0)
            remaining++;
    }

    /** Closing a stream over contents leaves the enclosing stream open. */
    public void close() throws IOException {
        if (parent == null)
            root.close();
    }

    /* ---------------------------------------------------------------- tags */

    /**
     * Returns the number of the next tag without reading it, or -1 at the end of the contents
     * (end of input, end of the length, or the end-of-contents octets).
     */
    public int nextTag() throws IOException {
        int b = read();
        if (b == -1)
            return END;
        if (b == 0) {
            int c = read();
            if (c != -1)
                unread(c);
            unread(b);
            if (c == 0 || c == -1)
                return END;
            return 0;
        }
        int number = b & 0x1f;
        if (number != 0x1f) {
            unread(b);
            return number;
        }
        int[] more = new int[5];
        int n = 0;
        number = 0;
        int c;
        do {
            c = read();
            if (c == -1 || n == more.length)
                throw new IOException("ASN.1: invalid tag");
            more[n++] = c;
            number = (number << 7) | (c & 0x7f);
        } while ((c & 0x80) != 0);
        while (n > 0)
            unread(more[--n]);
        unread(b);
        return number;
    }

    public int peekTag() throws IOException {
        return nextTag();
    }

    /** True if the next value has a context-specific tag. */
    public boolean hasImplicitTag() throws IOException {
        int b = read();
        if (b == -1)
            return false;
        unread(b);
        return (b & 0xc0) == Asn1Tag.CONTEXT;
    }

    /**
     * Reads the tag of the next value and returns its number; the value stays to be read as if
     * it had the universal tag given (with its constructed bit kept), as is done for IMPLICIT
     * tagging.
     */
    public int readTagNumber(int universalTag) throws IOException {
        int b = read();
        if (b == -1)
            throw new IOException("ASN.1: unexpected end of input reading a tag");
        if ((b & 0x1f) == 0x1f)
            throw new IOException("ASN.1: implicit tag number too large");
        unread((b & 0x20) | universalTag);
        return b & 0x1f;
    }

    /** Reads identifier and length: {identifier octet, tag number, length (-1 indefinite)}. */
    private int[] readHeader() throws IOException {
        int b = read();
        if (b == -1)
            throw new IOException("ASN.1: unexpected end of input reading a tag");
        int number = b & 0x1f;
        if (number == 0x1f) {
            number = 0;
            int c;
            do {
                c = read();
                if (c == -1)
                    throw new IOException("ASN.1: unexpected end of input reading a tag");
                number = (number << 7) | (c & 0x7f);
            } while ((c & 0x80) != 0);
        }
        int l = read();
        if (l == -1)
            throw new IOException("ASN.1: unexpected end of input reading a length");
        int length;
        if (l < 0x80) {
            length = l;
        } else if (l == 0x80) {
            if ((b & 0x20) == 0)
                throw new IOException("ASN.1: indefinite length of a primitive value");
            length = -1;
        } else {
            int n = l & 0x7f;
            if (n > 4)
                throw new IOException("ASN.1: too large length");
            length = 0;
            while (n-- > 0) {
                int c = read();
                if (c == -1)
                    throw new IOException("ASN.1: unexpected end of input reading a length");
                length = (length << 8) | c;
            }
            if (length < 0)
                throw new IOException("ASN.1: invalid length");
        }
        return new int[] { b, number, length };
    }

    private Asn1InputStream enter(int[] header) {
        return new Asn1InputStream(this, header[2]);
    }

    /* ---------------------------------------------------------------- values */

    /** Reads the header of a SEQUENCE and returns a stream over its contents. */
    public Asn1InputStream readSequence() throws IOException {
        int[] h = readHeader();
        if (h[0] != 0x30)
            throw new IOException("ASN.1: SEQUENCE expected, found tag " + h[1]);
        return enter(h);
    }

    public Asn1InputStream enterSequence() throws IOException {
        return readSequence();
    }

    /** Reads the header of the next constructed value, whatever its tag, and returns a stream over its contents. */
    public Asn1InputStream getContentStream() throws IOException {
        int[] h = readHeader();
        if ((h[0] & 0x20) == 0)
            throw new IOException("ASN.1: constructed value expected, found tag " + h[1]);
        return enter(h);
    }

    /** Reads the header of an explicitly tagged value and returns a stream over the tagged value. */
    public Asn1InputStream openTagged() throws IOException {
        int[] h = readHeader();
        if ((h[0] & 0xe0) != 0xa0)
            throw new IOException("ASN.1: constructed context-specific tag expected, found " + Integer.toHexString(h[0]));
        return enter(h);
    }

    /** Opens the [0] EXPLICIT content of a ContentInfo. */
    public Asn1InputStream openContent() throws IOException {
        int[] h = readHeader();
        if (h[0] != 0xa0)
            throw new IOException("ASN.1: [0] content expected, found " + Integer.toHexString(h[0]));
        return enter(h);
    }

    public Asn1ObjectIdentifier readObjectIdentifier() throws IOException {
        Asn1Type value;
        try {
            value = DerCodec.readObject(this);
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
        if (!(value instanceof Asn1ObjectIdentifier))
            throw new IOException("ASN.1: OBJECT IDENTIFIER expected, found " + value.getTag());
        return (Asn1ObjectIdentifier) value;
    }

    public Asn1ObjectIdentifier readOid() throws IOException {
        return readObjectIdentifier();
    }

    public Asn1ObjectIdentifier readContentType() throws IOException {
        return readObjectIdentifier();
    }

    /**
     * Reads the header of an OCTET STRING and returns its value as a stream; the constructed
     * form is read piece by piece.
     */
    public InputStream getOctetStream() throws IOException {
        int[] h = readHeader();
        if (h[1] != 4 || (h[0] & 0xc0) != 0)
            throw new IOException("ASN.1: OCTET STRING expected, found tag " + h[1]);
        Asn1InputStream contents = enter(h);
        if ((h[0] & 0x20) == 0)
            return contents;
        return new ChunkedInputStream(this, contents);
    }

    /**
     * Returns the next piece of the constructed OCTET STRING whose contents this stream reads,
     * or null after the last one.
     */
    public byte[] readChunk() throws IOException {
        if (nextTag() == END) {
            finish();
            return null;
        }
        int[] h = readHeader();
        if (h[1] != 4)
            throw new IOException("ASN.1: OCTET STRING piece expected, found tag " + h[1]);
        if ((h[0] & 0x20) != 0) {
            // A constructed piece: its pieces in turn, joined.
            Asn1InputStream inner = enter(h);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] piece;
            while ((piece = inner.readChunk()) != null)
                out.write(piece);
            return out.toByteArray();
        }
        byte[] piece = new byte[h[2]];
        int off = 0;
        while (off < piece.length) {
            int n = read(piece, off, piece.length - off);
            if (n < 0)
                throw new IOException("ASN.1: unexpected end of input in an OCTET STRING");
            off += n;
        }
        return piece;
    }

    /** Reads over the rest of the contents, and the end-of-contents octets of the indefinite form. */
    public void finish() throws IOException {
        if (remaining >= 0) {
            while (remaining > 0) {
                if (read() == -1)
                    throw new IOException("ASN.1: unexpected end of input");
            }
            return;
        }
        while (nextTag() != END)
            skipValue();
        // the end-of-contents octets, unless the input simply ended
        int a = read();
        if (a != -1)
            read();
        remaining = 0;
    }

    /** Reads over the next value. */
    public void skipValue() throws IOException {
        enter(readHeader()).finish();
    }
}
