package hu.telvilia.cryptosigno.app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * Recognising encrypted files and their recipients. Encrypting and decrypting themselves run in
 * the signature API behind its IAA licence check, so the file here carries the recipient header
 * of the encrypted format (as the API writes it) for two test certificates, followed by content.
 */
public class CryptoUtilsTest {

  static void writeHeader(File f, X509Certificate... certs) throws Exception {
    DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
    for (int i = 0; i < certs.length; i++) {
      byte[] enc = certs[i].getEncoded();
      dos.writeInt(certs.length);
      dos.writeInt(enc.length);
      dos.write(enc);
      dos.writeInt(16);
      dos.write(new byte[16]);
      dos.writeInt(20);
      dos.write(new byte[20]);
      dos.writeInt(5);
      dos.writeChars("a.pdf");
      dos.writeLong(System.currentTimeMillis());
      dos.writeInt(16);
      dos.write(new byte[16]);
    }
    dos.write("ciphertext".getBytes("US-ASCII"));
    dos.close();
  }

  @Test
  public void encryptedFileAndItsRecipientsAreRecognised() throws Exception {
    A2TestPki pki = new A2TestPki();
    File dir = Files.createTempDirectory("crypto").toFile();
    File enc = new File(dir, "a.pdf.enc");
    writeHeader(enc, pki.good, pki.revoked);
    assertTrue(CryptoUtils.IsEncryptedFile(enc));
    assertArrayEquals(new X509Certificate[] { pki.good, pki.revoked }, CryptoUtils.GetEncryptedForCertificates(enc));

    File plain = new File(dir, "a.pdf");
    Files.write(plain.toPath(), "%PDF-1.4 plain".getBytes("US-ASCII"));
    assertFalse(CryptoUtils.IsEncryptedFile(plain));
    assertEquals(0, CryptoUtils.GetEncryptedForCertificates(plain).length);
    assertFalse("a missing file is not encrypted", CryptoUtils.IsEncryptedFile(new File(dir, "none")));
  }
}
