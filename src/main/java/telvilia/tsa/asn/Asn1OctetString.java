package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

/**
 * The OCTET STRING type. With a chunk size the value is written in the constructed,
 * indefinite-length form, as primitive OCTET STRINGs of that many octets each; decoding
 * accepts both forms.
 */
public class Asn1OctetString extends ByteStringBase {

    private int chunkSize;
    private InputStream source;

    protected Asn1OctetString() {
        tag = Asn1Tag.OCTET_STRING;
    }

    public Asn1OctetString(byte[] value) {
        this();
        bytes = value;
    }

    public Asn1OctetString(byte[] value, int chunkSize) {
        this(value);
        setChunkSize(chunkSize);
    }

    /** The octets are read from the stream when the value is first needed. */
    public Asn1OctetString(InputStream value) {
        this();
        source = value;
    }

    public Asn1OctetString(InputStream value, int chunkSize) {
        this(value);
        setChunkSize(chunkSize);
    }

    private void setChunkSize(int size) {
        chunkSize = size;
        if (size > 0) {
            constructed = true;
            indefinite = true;
        }
    }

    public void setValue(Object value) {
        bytes = (byte[]) value;
        source = null;
    }

    public Object getValue() {
        if (source != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = source.read(buf)) > 0)
                    out.write(buf, 0, n);
                bytes = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Unable to read OCTET STRING content: " + e.getMessage());
            }
            source = null;
        }
        return bytes;
    }

    public int hashCode() {
        getValue();
        return super.hashCode();
    }

    public boolean equals(Object other) {
        getValue();
        if (other instanceof Asn1OctetString)
            ((Asn1OctetString) other).getValue();
        return super.equals(other);
    }

    protected void encode(OutputStream stream) throws IOException {
        byte[] value = (byte[]) getValue();
        if (chunkSize <= 0) {
            stream.write(value);
            return;
        }
        int chunks = (value.length + chunkSize - 1) / chunkSize;
        if (ascending) {
            for (int i = 0; i < chunks; i++)
                writeChunk(value, i, stream);
        } else {
            for (int i = chunks - 1; i >= 0; i--)
                writeChunk(value, i, stream);
        }
    }

    private void writeChunk(byte[] value, int index, OutputStream stream) throws IOException {
        int off = index * chunkSize;
        int len = Math.min(chunkSize, value.length - off);
        if (ascending) {
            stream.write(4);
            DerCodec.writeLength(null, len, stream);
            stream.write(value, off, len);
        } else {
            // The reversed stream puts later writes in front.
            stream.write(value, off, len);
            DerCodec.writeLength(null, len, stream);
            stream.write(4);
        }
    }

    protected void decode(int length, InputStream stream) throws IOException {
        if (!constructed) {
            super.decode(length, stream);
            return;
        }
        // Constructed form: the value is the concatenation of the inner OCTET STRINGs.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cnt = { 0 };
        try {
            if (length < 0) {
                indefinite = true;
                int c;
                while ((c = stream.read()) != 0) {
                    if (c == -1)
                        throw new IOException("OCTET STRING: unexpected EOF at indefinite length");
                    ((CountingInputStream) stream).unread(c);
                    out.write((byte[]) DerCodec.readObject(stream, cnt).getValue());
                }
                if (stream.read() != 0)
                    throw new IOException("OCTET STRING: second byte of end marker is not 0");
            } else {
                int counted = 0;
                while (counted < length) {
                    out.write((byte[]) DerCodec.readObject(stream, cnt).getValue());
                    counted += cnt[0];
                }
            }
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
        bytes = out.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(tag.getName());
        sb.append(" = ");
        byte[] value = (byte[]) getValue();
        sb.append(value == null ? "null" : UTIL.ToString(value));
        return sb.toString();
    }

    public static String ToString() {
        return Asn1OctetString.class.getName();
    }
}
