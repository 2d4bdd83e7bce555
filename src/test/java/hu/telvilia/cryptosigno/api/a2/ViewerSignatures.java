package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * For the viewer tests of app.common.gui: a XAdES signature made with a key the test makes, and
 * its verification, through the factory behind the licence and IAA checks (as A2XMLSignatureTest).
 */
public final class ViewerSignatures
{
  public final A2ApiControlImpl control;
  public final XMLSignContext context;
  public final String xml;
  public final String baseuri;
  public final X509Certificate signer;

  public ViewerSignatures(File dir) throws Exception
  {
    Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair caKeys = kpg.generateKeyPair();
    KeyPair eeKeys = kpg.generateKeyPair();
    X509Certificate ca = certificate("CN=Viewer CA", caKeys, "CN=Viewer CA", caKeys.getPrivate(), true);
    signer = certificate("CN=Viewer Signer", eeKeys, "CN=Viewer CA", caKeys.getPrivate(), false);
    char[] pin = "secret".toCharArray();
    File p12 = new File(dir, "viewer.p12");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("signer", eeKeys.getPrivate(), pin, new Certificate[] {signer, ca});
    FileOutputStream out = new FileOutputStream(p12);
    ks.store(out, pin);
    out.close();
    Properties p = new Properties();
    p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
    p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, p12.getAbsolutePath());
    control = (A2ApiControlImpl) new A2ApiModelIAA(p).getControl();
    control.trustAnchorRegistry.add(ca);

    context = new XMLSignContext();
    context.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
        new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
    File target = new File(dir, "XMLSignature.xml");
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    Util.WriteTo(new A2XMLSignatureFactory(control).createSignatureDocument(context, target, eeKeys.getPrivate(),
        new X509Certificate[] {signer, ca}, null), signed, true);
    xml = signed.toString("UTF-8");
    baseuri = target.toURI().toURL().toString();
  }

  /** The signature with one character of the signed document changed. */
  public String broken()
  {
    return xml.replaceFirst("PGRvYz50", "PGRvYz5U");
  }

  public XMLSignatureVerificationResult verify(String signaturexml) throws Exception
  {
    return new A2XMLSignatureFactory(control).verifySingleSignature(new XMLVerifyContext(context),
        new ByteArrayInputStream(signaturexml.getBytes("UTF-8")), baseuri);
  }

  private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey,
                                             boolean isCA) throws Exception
  {
    X509V3CertificateGenerator g = new X509V3CertificateGenerator();
    g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
    g.setSubjectDN(new X500Principal(subject));
    g.setIssuerDN(new X500Principal(issuer));
    g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
    g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    g.setPublicKey(keys.getPublic());
    g.setSignatureAlgorithm("SHA256withRSA");
    g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
    g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(isCA
        ? KeyUsage.keyCertSign | KeyUsage.cRLSign
        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    return g.generate(issuerKey, "BC");
  }
}
