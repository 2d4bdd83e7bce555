package telvilia.tsa.asn.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import telvilia.tsa.asn.common.AlgorithmIdentifier;

/**
 * Supplies the digests of a content: of the bytes set with setData, or else of the stream set
 * with setInputStream (read once, then kept).
 */
public class DigestProvider implements DigestCalculator {

    /** The content as a stream, when it is not held as bytes. */
    InputStream input;

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
        this.input = null;
    }

    public void setInputStream(InputStream input) {
        this.input = input;
        this.data = null;
    }

    /** The digested content, or null if none is set. */
    protected byte[] getDigestedData() throws IOException {
        if (data == null && input != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0)
                out.write(buf, 0, n);
            data = out.toByteArray();
        }
        return data;
    }

    public byte[] calculateDigest(AlgorithmIdentifier algId) throws NoSuchAlgorithmException {
        byte[] content;
        try {
            content = getDigestedData();
        } catch (IOException e) {
            throw new NoSuchAlgorithmException("Unable to read the content to digest: " + e.getMessage());
        }
        if (content == null)
            throw new NoSuchAlgorithmException("No content to digest");
        MessageDigest md = algId.getMessageDigestInstance();
        return md.digest(content);
    }
}
