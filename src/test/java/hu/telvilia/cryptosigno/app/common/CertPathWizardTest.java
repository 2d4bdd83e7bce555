package hu.telvilia.cryptosigno.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;

import java.security.cert.CertPathBuilderException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
}
