package telvilia.sig.pki.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import telvilia.sig.asn.x509.Certificate2;

public class X509V3CertificateGeneratorTest {

    @Test
    public void generatesACertificateTheJdkReadsAndVerifies() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        KeyPair user = kpg.generateKeyPair();
        Date from = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        Date to = new Date(from.getTime() + 30L * 86400000L);

        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(4711));
        gen.setIssuerDN("CN=Teszt CA, O=Telvilia, C=HU");
        gen.setSubjectDN("CN=Teszt Elek, O=Telvilia, C=HU");
        gen.setNotBefore(from);
        gen.setNotAfter(to);
        gen.setPublicKey(user.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        gen.setKeyUsage(new boolean[] {true, true, false, false, false, false, false});
        gen.setBasicConstraints(false, 0);
        gen.addSubjectKeyIdentifier(user.getPublic());
        gen.setSubjectEmail("elek@example.org");
        gen.setSubjectDNSName("elek.example.org");
        X509Certificate cert = gen.generateX509Certificate(ca.getPrivate());

        cert.verify(ca.getPublic());
        cert.checkValidity();
        assertEquals("CN=Teszt Elek,O=Telvilia,C=HU", cert.getSubjectX500Principal().getName());
        assertEquals("CN=Teszt CA,O=Telvilia,C=HU", cert.getIssuerX500Principal().getName());
        assertEquals(BigInteger.valueOf(4711), cert.getSerialNumber());
        assertEquals(3, cert.getVersion());
        assertEquals(from, cert.getNotBefore());
        assertEquals(to, cert.getNotAfter());
        assertArrayEquals(user.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1] && !cert.getKeyUsage()[2]);
        assertEquals(-1, cert.getBasicConstraints());
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.15"));
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        assertTrue(names.toString(), names.contains(Arrays.asList(1, "elek@example.org")));
        assertTrue(names.toString(), names.contains(Arrays.asList(2, "elek.example.org")));

        // and back into the project's own structure
        Certificate2 asn = WrappedCertificate.JavaToAsn(cert);
        assertEquals(from, asn.getNotBefore());
        assertEquals(to, asn.getNotAfter());
        assertEquals(cert, WrappedCertificate.AsnToJava(asn));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void refusesASignatureAlgorithmItCannotName() throws Exception {
        new X509V3CertificateGenerator().setSignatureAlgorithm("SHA256withECDSA");
    }
}
