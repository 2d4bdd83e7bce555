package telvilia.bale.pkcs11.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import telvilia.bale.pkcs11.SoftHsmToken;
import telvilia.bale.pkcs11.bridge.objects.AESSecretKey;
import telvilia.bale.pkcs11.bridge.objects.DES3SecretKey;
import telvilia.bale.pkcs11.bridge.objects.DHPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.bridge.objects.LongAttribute;
import telvilia.bale.pkcs11.bridge.objects.Attribute;
import telvilia.bale.pkcs11.crypto.keyagreements.Pkcs11KeyAgreementSpec;
import telvilia.bale.pkcs11.crypto.keyfactories.Pkcs11KeySpec;
import telvilia.bale.pkcs11.crypto.keygenerators.Pkcs11KeyGenerationSpec;
import telvilia.bale.pkcs11.crypto.keypairgenerators.Pkcs11KeyPairGenerationSpec;

/** Digests, ciphers, MACs, key and key-pair generation, key factories, DH and random numbers. */
public class Pkcs11EnginesTest {

  private static final byte[] DATA = "a message for the token's engines".getBytes();

  private static Pkcs11Provider provider;
  private static TokenManager tm;

  @BeforeClass
  public static void token() throws Exception {
    provider = SoftHsmToken.provider();
    tm = provider.getTokenManager();
  }

  private static void sessionKey(Key template) {
    template.getToken().setBooleanValue(Boolean.FALSE);
  }

  @Test
  public void sha256DigestOnTheTokenMatchesTheJdk() throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256", provider);
    md.update(DATA, 0, 10);
    md.update(DATA, 10, DATA.length - 10);
    assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(DATA), md.digest());
    // a digest right after another one, with no input in between, is the hash of nothing
    assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(), md.digest());
  }

  @Test
  public void aesKeyFromTheKeyFactoryEncryptsOnTheTokenForTheJdk() throws Exception {
    byte[] raw = new byte[16];
    new SecureRandom().nextBytes(raw);
    AESSecretKey template = new AESSecretKey();
    sessionKey(template);
    template.getEncrypt().setBooleanValue(Boolean.TRUE);
    template.getDecrypt().setBooleanValue(Boolean.TRUE);
    SecretKey key = SecretKeyFactory.getInstance("AES", provider).generateSecret(
        new Pkcs11KeySpec(new SecretKeySpec(raw, "AES"), tm, template, false, true));

    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    c.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] encrypted = c.doFinal(DATA);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
    jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"), iv);
    assertArrayEquals(DATA, jdk.doFinal(encrypted));
  }

  @Test
  public void generatedDes3KeyEncryptsAndDecryptsOnTheToken() throws Exception {
    DES3SecretKey template = new DES3SecretKey();
    sessionKey(template);
    template.getEncrypt().setBooleanValue(Boolean.TRUE);
    template.getDecrypt().setBooleanValue(Boolean.TRUE);
    KeyGenerator kg = KeyGenerator.getInstance("DESede", provider);
    kg.init(new Pkcs11KeyGenerationSpec(tm, template, false, true));
    SecretKey key = kg.generateKey();

    IvParameterSpec iv = new IvParameterSpec(new byte[8]);
    Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
    c.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] encrypted = c.doFinal(DATA);
    assertFalse(Arrays.equals(DATA, Arrays.copyOf(encrypted, DATA.length)));
    c.init(Cipher.DECRYPT_MODE, key, iv);
    assertArrayEquals(DATA, c.doFinal(encrypted));
  }

  @Test
  public void rsaKeyPairFromTheTokenDecryptsWhatTheJdkEncrypted() throws Exception {
    telvilia.bale.pkcs11.bridge.objects.RSAPublicKey pub = new telvilia.bale.pkcs11.bridge.objects.RSAPublicKey();
    sessionKey(pub);
    pub.getModulusBits().setLongValue(Long.valueOf(1024));
    pub.getEncrypt().setBooleanValue(Boolean.TRUE);
    RSAPrivateKey priv = new RSAPrivateKey();
    sessionKey(priv);
    priv.getDecrypt().setBooleanValue(Boolean.TRUE);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
    kpg.initialize(new Pkcs11KeyPairGenerationSpec(tm, pub, priv, false, true));
    KeyPair pair = kpg.generateKeyPair();

    RSAPublicKey tokenPub = (RSAPublicKey) pair.getPublic();
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(tokenPub.getModulus(), tokenPub.getPublicExponent())));
    byte[] encrypted = jdk.doFinal(DATA);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertArrayEquals(DATA, c.doFinal(encrypted));

    // initialised again after an update, the cipher decrypts only what it gets after that
    c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    c.update(encrypted, 0, 10);
    c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertArrayEquals(DATA, c.doFinal(encrypted));
  }

  @Test
  public void hmacMd5OnTheTokenMatchesTheJdk() throws Exception {
    telvilia.bale.pkcs11.bridge.objects.SecretKey template = new telvilia.bale.pkcs11.bridge.objects.SecretKey();
    sessionKey(template);
    template.getKeyType().setLongValue(Long.valueOf(Key.GENERIC_SECRET));
    ((LongAttribute) template.getAttributeTable().get(Attribute.VALUE_LEN)).setLongValue(Long.valueOf(16));
    template.getSign().setBooleanValue(Boolean.TRUE);
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    KeyGenerator kg = KeyGenerator.getInstance("GenericSecret", provider);
    kg.init(new Pkcs11KeyGenerationSpec(tm, template, false, true));
    SecretKey key = kg.generateKey();
    byte[] raw = key.getEncoded();
    assertNotNull(raw);

    Mac mac = Mac.getInstance("HmacMD5", provider);
    mac.init(key);
    mac.update(DATA);
    Mac jdk = Mac.getInstance("HmacMD5", "SunJCE");
    jdk.init(new SecretKeySpec(raw, "HmacMD5"));
    assertArrayEquals(jdk.doFinal(DATA), mac.doFinal());
  }

  @Test
  public void diffieHellmanOnTheTokenAgreesWithTheMath() throws Exception {
    KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("DH", "SunJCE");
    jdkGen.initialize(2048);
    DHParameterSpec params = ((DHPublicKey) jdkGen.generateKeyPair().getPublic()).getParams();
    KeyPair a = dhPair(params);
    KeyPair b = dhPair(params);

    byte[] ab = agree(a, b);
    assertArrayEquals(ab, agree(b, a));
    // one key agreement object agrees again with the same key after a first secret
    KeyAgreement ka = keyAgreement(a);
    ka.doPhase(b.getPublic(), true);
    ka.generateSecret();
    ka.doPhase(b.getPublic(), true);
    assertArrayEquals(ab, ka.generateSecret());
    BigInteger xa = new BigInteger(1, ((DHPrivateKey) ((telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey) a.getPrivate())
        .getKeyObject()).getValue().getByteArrayValue());
    BigInteger yb = ((DHPublicKey) b.getPublic()).getY();
    assertEquals(yb.modPow(xa, params.getP()), new BigInteger(1, ab));
  }

  private static KeyPair dhPair(DHParameterSpec params) throws Exception {
    telvilia.bale.pkcs11.bridge.objects.DHPublicKey pub = new telvilia.bale.pkcs11.bridge.objects.DHPublicKey();
    sessionKey(pub);
    DHPrivateKey priv = new DHPrivateKey();
    sessionKey(priv);
    priv.getDerive().setBooleanValue(Boolean.TRUE);
    priv.getSensitive().setBooleanValue(Boolean.FALSE);
    priv.getExtractable().setBooleanValue(Boolean.TRUE);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", provider);
    kpg.initialize(new Pkcs11KeyPairGenerationSpec(tm, params, pub, priv, false, true));
    return kpg.generateKeyPair();
  }

  private static byte[] agree(KeyPair own, KeyPair peer) throws Exception {
    KeyAgreement ka = keyAgreement(own);
    ka.doPhase(peer.getPublic(), true);
    return ka.generateSecret();
  }

  private static KeyAgreement keyAgreement(KeyPair own) throws Exception {
    telvilia.bale.pkcs11.bridge.objects.SecretKey template = new telvilia.bale.pkcs11.bridge.objects.SecretKey();
    sessionKey(template);
    template.getKeyType().setLongValue(Long.valueOf(Key.GENERIC_SECRET));
    ((LongAttribute) template.getAttributeTable().get(Attribute.VALUE_LEN)).setLongValue(Long.valueOf(256));
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman", provider);
    ka.init(own.getPrivate(), new Pkcs11KeyAgreementSpec(tm, template, false, true));
    return ka;
  }

  @Test
  public void secureRandomComesFromTheToken() throws Exception {
    SecureRandom r = SecureRandom.getInstance("SHA1PRNG", provider);
    byte[] first = new byte[32];
    byte[] second = new byte[32];
    r.nextBytes(first);
    r.nextBytes(second);
    assertFalse(Arrays.equals(first, second));
    assertFalse(Arrays.equals(new byte[32], first));
  }
}
