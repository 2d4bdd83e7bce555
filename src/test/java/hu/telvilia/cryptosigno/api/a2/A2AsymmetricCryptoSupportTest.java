package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Encryption of data for recipients and its decryption, as serviceDoEncrypt, serviceDoDecrypt and
 * serviceDoDecryptAndEncryptFor do behind their login and licence checks.
 */
public class A2AsymmetricCryptoSupportTest {

    static final byte[] DATA = "Titkos adat a teszthez / secret test data".getBytes();

    static A2TestPki pki;
    static A2AsymmetricCryptoSupport crypto;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = A2TestPki.shared();
        crypto = new A2AsymmetricCryptoSupport(TestControl.shared());
    }

    /** Encrypts, then writes the digest of the data at the positions handed back, as callers do. */
    private static byte[] encryptFor(byte[] data, Certificate... recipients) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        int[] positions = crypto.encrypt(new ByteArrayInputStream(data), data.length, out, recipients, md5, null);
        byte[] enc = out.toByteArray();
        byte[] digest = md5.digest();
        for (int position : positions)
            System.arraycopy(digest, 0, enc, position, digest.length);
        return enc;
    }

    private static byte[] decrypt(byte[] enc, Certificate cert, java.security.PrivateKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.decrypt(new ByteArrayInputStream(enc), enc.length, out, cert, key, MessageDigest.getInstance("MD5"), true, null);
        return out.toByteArray();
    }

    @Test
    public void encryptForRecipientsAndDecrypt() throws Exception {
        byte[] enc = encryptFor(DATA, pki.good, pki.foreignEE);
        assertArrayEquals(DATA, decrypt(enc, pki.good, pki.goodKeys.getPrivate()));
        assertArrayEquals(DATA, decrypt(enc, pki.foreignEE, pki.foreignEEKeys.getPrivate()));
    }

    @Test
    public void decryptsFromAStreamOfShortReads() throws Exception {
        byte[] enc = encryptFor(DATA, pki.good);
        // at most 100 bytes a read and nothing available ahead, as from a pipe or a socket
        FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(enc)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
            public int available() {
                return 0;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.decrypt(trickle, enc.length, out, pki.good, pki.goodKeys.getPrivate(), MessageDigest.getInstance("MD5"), true, null);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    public void decryptAndEncryptForAnother() throws Exception {
        byte[] enc = encryptFor(DATA, pki.good);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.decryptAndEncryptForInternal(pki.foreignEE, new ByteArrayInputStream(enc), enc.length, out,
            pki.good, pki.goodKeys.getPrivate(), null, false);
        assertArrayEquals(DATA, decrypt(out.toByteArray(), pki.foreignEE, pki.foreignEEKeys.getPrivate()));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        byte[] enc = encryptFor(DATA, pki.good);
        try {
            decrypt(enc, pki.revoked, pki.revokedKeys.getPrivate());
            fail("decrypted for a certificate that is no recipient");
        } catch (AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException expected) {
        }
    }
}
