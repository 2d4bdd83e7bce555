package hu.telvilia.cryptosigno.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertPathBuilderException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CertPathWizard over the API's certificate checker, made by its factory for a signed document the
 * test makes: issuers are found by name and signature; building a validated path needs XAdES 1.4.1
 * support (A2-API 2.3.0), which this API does not have, so the wizard gives no path.
 */
public class CertPathWizardTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void findsIssuersAndGivesNoPathWithoutXAdES141() throws Exception
  {
    A2TestPki pki = A2TestPki.shared();
    CertificateChecker checker = ViewerSignatures.SharedChecker();
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    CertPathWizard wizard;
    try {
      wizard = new CertPathWizardFactory().createCertPathWizard(checker, CommonUtils.CreateDocumentFromString(sig.xml), sig.baseuri);
    }
    finally {
      sig.close();
    }

    // the issuer must have the issuer name and have signed the certificate: a certificate of the
    // same name but another key is no issuer
    List candidates = Arrays.asList(new Object[] {pki.foreignRoot, new TrustAnchor(pki.root, null), pki.sub});
    assertEquals(pki.sub, CertPathWizard.FindIssuer(pki.good, candidates));
    assertEquals(pki.root, CertPathWizard.FindIssuer(pki.sub, candidates));
    assertEquals(pki.sub, CertPathWizard.FindIssuer(pki.crl(), candidates));
    assertEquals(pki.foreignRoot, CertPathWizard.FindIssuer(pki.foreignEE, candidates));
    assertNull(CertPathWizard.FindIssuer(pki.foreignEE, Arrays.asList(new Object[] {pki.root, pki.sub})));
    assertNull(CertPathWizard.FindIssuer(pki.good, Arrays.asList(new Object[] {new A2TestPki().sub})));

    String printed = CertPathWizard.PrintCertChain(new X509Certificate[] {pki.good, pki.sub, pki.root}, "chain");
    assertTrue(printed, printed.contains("Good User") && printed.contains("Test Root CA"));

    assertTrue(!CommonUtils.IsXAdES141Available());
    assertNull(wizard.buildCertChain(pki.good));
    assertNull(wizard.buildAndValidateCertPath(pki.good));
  }

  /**
   * The wizard's path building through the checker (without revocation check): the test CA's
   * certificate gets a path up to its root; a certificate of an untrusted root is refused.
   */
  @Test(timeout = 60000)
  public void buildsAPathOverTheTestCAAndRefusesAnUntrustedOne() throws Exception
  {
    A2TestPki pki = A2TestPki.shared();
    CertificateChecker checker = ViewerSignatures.SharedChecker();
    Date now = new Date();
    CertPathBuilderAndValidatorResult result = CertPathWizard.BuildAndValidateCertPathWithoutRevocationCheck(checker, pki.good, now, -1, null, null);
    assertEquals(pki.root, result.getTrustAnchor().getTrustedCert());
    assertEquals(Arrays.asList(new Object[] {pki.good, pki.sub}), result.getBuilderResult().getCertPath().getCertificates());
    try {
      CertPathWizard.BuildAndValidateCertPathWithoutRevocationCheck(checker, pki.foreignEE, now, -1, null, null);
      fail("path to an untrusted root");
    }
    catch (CertPathBuilderException expected) {
    }
  }

  /**
   * Trusted-list paths: the issuer walk ends over two CAs of the list that certify each other, and
   * a chain to the cross root whose target is on the list gives the target once.
   */
  @Test(timeout = 60000)
  public void crossCertifiedTrustedCAsEndTheWalkAndThePartialChainHasNoDuplicate() throws Exception
  {
    KeyPair akeys = TestCerts.keyPair(), bkeys = TestCerts.keyPair();
    X509Certificate a = crossCA("CN=Cross A,O=Test,C=HU", akeys, "CN=Cross B,O=Test,C=HU", bkeys);
    X509Certificate b = crossCA("CN=Cross B,O=Test,C=HU", bkeys, "CN=Cross A,O=Test,C=HU", akeys);
    X509Certificate ee = TestCerts.endEntity(TestCerts.keyPair(), a, akeys);
    X509Certificate last = CertPathWizard.FindLastKnownIssuer(ee, Arrays.asList(new Object[] {a, b}));
    assertTrue(String.valueOf(last), a.equals(last) || b.equals(last));

    A2TestPki pki = A2TestPki.shared();
    CertPathWizard wizard = new CertPathWizard(ViewerSignatures.SharedChecker(), Arrays.asList(new Object[] {pki.good}), null, null);
    X509Certificate[] partial = wizard.partialCertChainEndingOnTL(new X509Certificate[] {pki.good, pki.sub, CertPathWizard.CROSS_CA_ROOT_CERTIFICATE});
    assertEquals(Arrays.asList(new Object[] {pki.good}), Arrays.asList(partial));
  }

  /** A CA certificate of subject with its own key, issued and signed by the issuer. */
  private static X509Certificate crossCA(String subject, KeyPair keys, String issuer, KeyPair issuerkeys) throws Exception
  {
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSerialNumber(BigInteger.valueOf(System.nanoTime() & 0xffffffffL));
    gen.setIssuerDN(new X500Principal(issuer));
    gen.setSubjectDN(new X500Principal(subject));
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    gen.addExtension("2.5.29.19", true, new BasicConstraints(true));
    return gen.generate(issuerkeys.getPrivate());
  }
}
