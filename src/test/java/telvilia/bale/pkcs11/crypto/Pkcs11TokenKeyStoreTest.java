package telvilia.bale.pkcs11.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import telvilia.bale.pkcs11.SoftHsmToken;

/** The token as a KeyStore: a key with its certificate put on the token and read back. */
public class Pkcs11TokenKeyStoreTest {

  private static X509Certificate selfSigned(KeyPair pair, String cn) throws Exception {
    X509V3CertificateGenerator g = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=" + cn);
    g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
    g.setIssuerDN(name);
    g.setSubjectDN(name);
    g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
    g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    g.setPublicKey(pair.getPublic());
    g.setSignatureAlgorithm("SHA256withRSA");
    return g.generate(pair.getPrivate());
  }

  @Test
  public void aKeyEntryIsStoredOnTheTokenAndReadBack() throws Exception {
    Pkcs11Provider provider = SoftHsmToken.provider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    kpg.initialize(2048);
    KeyPair pair = kpg.generateKeyPair();
    X509Certificate cert = selfSigned(pair, "bale keystore test");

    Pkcs11TokenKeyStore ks = provider.getTokenManager().getKeyStore();
    ks.setKeyEntry("signer", pair.getPrivate(), null, new Certificate[] {cert});

    // a fresh view of the token lists what is stored there
    Pkcs11TokenKeyStore again = provider.getTokenManager().getKeyStore();
    assertTrue(Collections.list(again.aliases()).contains("signer"));
    assertTrue(again.isKeyEntry("signer"));
    assertEquals(cert, again.getCertificate("signer"));
    Key key = again.getKey("signer", null);
    assertTrue(key instanceof PrivateKey);
    assertEquals("RSA", key.getAlgorithm());

    // the stored key signs on the token for the stored certificate
    Signature s = Signature.getInstance("SHA256withRSA", provider);
    s.initSign((PrivateKey) key);
    s.update(new byte[] {1, 2, 3});
    byte[] sig = s.sign();
    Signature v = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    v.initVerify(again.getCertificate("signer"));
    v.update(new byte[] {1, 2, 3});
    assertTrue(v.verify(sig));
  }

  @Test
  public void aTrustedCertificateEntryIsNotAKeyEntryAndCanBeDeleted() throws Exception {
    Pkcs11Provider provider = SoftHsmToken.provider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    kpg.initialize(2048);
    X509Certificate ca = selfSigned(kpg.generateKeyPair(), "bale trusted test");

    Pkcs11TokenKeyStore ks = provider.getTokenManager().getKeyStore();
    ks.setCertificateEntry("trusted", ca);
    assertTrue(ks.isCertificateEntry("trusted"));
    assertFalse(ks.isKeyEntry("trusted"));
    assertEquals("trusted", provider.getTokenManager().getKeyStore().getCertificateAlias(ca));

    ks.deleteEntry("trusted");
    assertFalse(provider.getTokenManager().getKeyStore().containsAlias("trusted"));

    // a key store opened afresh deletes an entry that is on the token as its first step
    ks.setCertificateEntry("trusted", ca);
    provider.getTokenManager().getKeyStore().deleteEntry("trusted");
    assertFalse(provider.getTokenManager().getKeyStore().containsAlias("trusted"));
  }
}
