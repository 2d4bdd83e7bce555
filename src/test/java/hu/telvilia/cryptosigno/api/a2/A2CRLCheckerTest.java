package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class A2CRLCheckerTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static A2TestPki pki;
    static A2ApiControlImpl control;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = new A2TestPki();
        control = TestControl.create(dir.getRoot());
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
    }

    @Test
    public void currentCrlPasses() throws Exception {
        control.crlChecker.checkCRL(pki.crl());
    }
}
