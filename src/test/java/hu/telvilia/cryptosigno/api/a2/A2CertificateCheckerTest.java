package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;

import java.security.cert.CertPathBuilderException;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Certificate paths built and validated over the trust anchor, intermediate and personal stores. */
public class A2CertificateCheckerTest {

    static A2TestPki pki;
    static A2ApiControlImpl control;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = A2TestPki.shared();
        control = TestControl.shared();
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
        control.personalEECertRegistry.add(pki.good);
    }

    @Test
    public void pathOfTrustedCertificate() throws Exception {
        CertPathBuilderAndValidatorResult result =
            control.certificateChecker.buildAndValidateCertPathWithoutRevocationCheck(pki.good, new Date(), 1);
        assertEquals(pki.root, result.getTrustAnchor().getTrustedCert());
        assertEquals(2, result.getBuilderResult().getCertPath().getCertificates().size());
        assertEquals(pki.sub, control.certificateChecker.issuerOfCertificate(pki.good));
    }

    @Test
    public void untrustedChainIsRefused() throws Exception {
        try {
            control.certificateChecker.buildAndValidateCertPathWithoutRevocationCheck(pki.foreignEE, new Date(), 1);
            fail("path to an untrusted root accepted");
        } catch (CertPathBuilderException expected) {
        }
    }

    @Test
    public void keyUsageOfOperationIsChecked() throws Exception {
        control.certificateChecker.checkKeyUsage(pki.good, 3);
        try {
            // the OCSP signer has no nonRepudiation bit
            control.certificateChecker.checkKeyUsage(pki.ocspSigner, 1);
            fail("signing key usage accepted without nonRepudiation");
        } catch (CertificateKeyUsageException expected) {
            assertTrue(expected.getMessage().startsWith("nonRepudiation"));
        }
    }
}
