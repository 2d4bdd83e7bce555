package telvilia.bale.pkcs11.crypto.signatures;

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
    v.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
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
}
