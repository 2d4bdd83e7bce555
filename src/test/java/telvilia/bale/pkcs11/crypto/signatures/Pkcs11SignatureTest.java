package telvilia.bale.pkcs11.crypto.signatures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import telvilia.bale.pkcs11.SoftHsmToken;
import telvilia.bale.pkcs11.bridge.objects.RSAPrivateKey;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.keypairgenerators.Pkcs11KeyPairGenerationSpec;

/** Signatures made on the token with key pairs generated there, verified with the JDK. */
public class Pkcs11SignatureTest {

  private static final byte[] DATA = "signed on the token".getBytes();

  private static Pkcs11Provider provider;
  private static KeyPair rsa;

  @BeforeClass
  public static void generateKeyPairs() throws Exception {
    provider = SoftHsmToken.provider();

    telvilia.bale.pkcs11.bridge.objects.RSAPublicKey rsaPub = new telvilia.bale.pkcs11.bridge.objects.RSAPublicKey();
    rsaPub.getModulusBits().setLongValue(Long.valueOf(2048));
    rsaPub.getPublicExponent().setByteArrayValue(new byte[] {1, 0, 1});
    rsaPub.getVerify().setBooleanValue(Boolean.TRUE);
    rsaPub.getEncrypt().setBooleanValue(Boolean.TRUE);
    RSAPrivateKey rsaPriv = new RSAPrivateKey();
    rsaPriv.getSign().setBooleanValue(Boolean.TRUE);
    rsaPriv.getDecrypt().setBooleanValue(Boolean.TRUE);
    rsa = generate("RSA", rsaPub, rsaPriv);
  }

  private static KeyPair generate(String algorithm, telvilia.bale.pkcs11.bridge.objects.PublicKey pub,
      telvilia.bale.pkcs11.bridge.objects.PrivateKey priv) throws Exception {
    pub.getToken().setBooleanValue(Boolean.FALSE);
    priv.getToken().setBooleanValue(Boolean.FALSE);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);
    kpg.initialize(new Pkcs11KeyPairGenerationSpec(provider.getTokenManager(), pub, priv, false, true));
    return kpg.generateKeyPair();
  }

  private static byte[] signOnToken(String algorithm, KeyPair pair) throws Exception {
    Signature s = Signature.getInstance(algorithm, provider);
    s.initSign(pair.getPrivate());
    s.update(DATA);
    return s.sign();
  }

  private static PublicKey jdkRsaKey() throws Exception {
    RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
  }

  @Test
  public void rsaPkcs1SignaturesWithSha1AndSha256VerifyInTheJdk() throws Exception {
    for (String alg : new String[] {"SHA1withRSA", "SHA256withRSA"}) {
      Signature v = Signature.getInstance(alg, "SunRsaSign");
      v.initVerify(jdkRsaKey());
      v.update(DATA);
      assertTrue(alg, v.verify(signOnToken(alg, rsa)));
    }
  }

  @Test
  public void rsaPssSignatureVerifiesInTheJdk() throws Exception {
    byte[] sig = signOnToken("SHA256withRSAPSS", rsa);
    Signature v = Signature.getInstance("RSASSA-PSS");
    v.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC));
    v.initVerify(jdkRsaKey());
    v.update(DATA);
    assertTrue(v.verify(sig));
  }

  @Test
  public void aChangedMessageDoesNotVerifyOnTheToken() throws Exception {
    byte[] sig = signOnToken("SHA256withRSA", rsa);
    Signature v = Signature.getInstance("SHA256withRSA", provider);
    v.initVerify(rsa.getPublic());
    v.update("another message".getBytes());
    assertFalse(v.verify(sig));
  }

  @Test
  public void aBufferedSignatureSignsAndVerifiesEachMessageAlone() throws Exception {
    Signature s = Signature.getInstance("RawRSA", provider);
    s.initSign(rsa.getPrivate());
    s.update("first".getBytes());
    byte[] first = s.sign();
    s.update("second".getBytes());
    byte[] second = s.sign();
    s.initSign(rsa.getPrivate());
    s.update("second".getBytes());
    assertArrayEquals(s.sign(), second);

    Signature v = Signature.getInstance("RawRSA", provider);
    v.initVerify(rsa.getPublic());
    v.update("first".getBytes());
    assertTrue(v.verify(first));
    v.update("second".getBytes());
    assertTrue(v.verify(second));
  }

  @Test(timeout = 60000)
  public void ecdsaSignatureVerifiesInTheJdk() throws Exception {
    byte[] prime256v1 = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07};
    telvilia.bale.pkcs11.bridge.objects.ECDSAPublicKey ecPub = new telvilia.bale.pkcs11.bridge.objects.ECDSAPublicKey();
    ecPub.getEcdsaParams().setByteArrayValue(prime256v1);
    ecPub.getVerify().setBooleanValue(Boolean.TRUE);
    telvilia.bale.pkcs11.bridge.objects.ECDSAPrivateKey ecPriv = new telvilia.bale.pkcs11.bridge.objects.ECDSAPrivateKey();
    ecPriv.getSign().setBooleanValue(Boolean.TRUE);
    KeyPair ec = generate("EC", ecPub, ecPriv);
    byte[] sig = signOnToken("SHA256withECDSA", ec);

    // the token gives the point as an OCTET STRING holding 04 || x || y
    byte[] point = ((telvilia.bale.pkcs11.bridge.objects.ECDSAPublicKey)
        ((telvilia.bale.pkcs11.crypto.keys.Pkcs11Key) ec.getPublic()).getKeyObject()).getEcPoint().getByteArrayValue();
    byte[] xy = java.util.Arrays.copyOfRange(point, point.length - 64, point.length);
    java.security.AlgorithmParameters ap = java.security.AlgorithmParameters.getInstance("EC");
    ap.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
    java.security.spec.ECParameterSpec spec = ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
    PublicKey jdkKey = KeyFactory.getInstance("EC").generatePublic(new java.security.spec.ECPublicKeySpec(
        new java.security.spec.ECPoint(new java.math.BigInteger(1, java.util.Arrays.copyOf(xy, 32)),
            new java.math.BigInteger(1, java.util.Arrays.copyOfRange(xy, 32, 64))), spec));
    Signature v = Signature.getInstance("SHA256withECDSA", "SunEC");
    v.initVerify(jdkKey);
    v.update(DATA);
    assertTrue(v.verify(sig));

    // and the token verifies it back from its ASN.1 form
    Signature t = Signature.getInstance("SHA256withECDSA", provider);
    t.initVerify(ec.getPublic());
    t.update(DATA);
    assertTrue(t.verify(sig));
  }
}
