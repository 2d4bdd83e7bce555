package hu.telvilia.cryptosigno.api.a2.ac.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.jce.provider.TelviliaCryptoProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.AttributeCertificateHolder;
import org.bouncycastle.x509.AttributeCertificateIssuer;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.Test;

public class AttributeCertificate_Test
{
    @Test
    public void equalCopiesHashAlikeAndTheIssuerIsFoundByKeyId() throws Exception
    {
        if (Security.getProvider("TelviliaCryptoProvider") == null)
        {
            Security.addProvider(new TelviliaCryptoProvider());
        }
        KeyPair caKp = TestCerts.keyPair();
        X509Certificate ca = TestCerts.selfSigned(caKp, "CN=AA,O=Test,C=HU");
        // a renewed authority: the same name with another key
        X509Certificate renewed = TestCerts.selfSigned(TestCerts.keyPair(), "CN=AA,O=Test,C=HU");
        X509Certificate ee = TestCerts.endEntity(TestCerts.keyPair(), ca, caKp);
        Date notBefore = new Date(System.currentTimeMillis() - 60000);

        X509V2AttributeCertificateGenerator gen = new X509V2AttributeCertificateGenerator();
        gen.setHolder(new AttributeCertificateHolder(ee));
        gen.setIssuer(new AttributeCertificateIssuer(ca.getSubjectX500Principal()));
        gen.setSerialNumber(BigInteger.valueOf(7));
        gen.setNotBefore(notBefore);
        gen.setNotAfter(new Date(notBefore.getTime() + 3600000L));
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addAttribute(new X509Attribute("2.5.24.72", new DERUTF8String("signer")));
        gen.addExtension("2.5.29.35", false, new AuthorityKeyIdentifierStructure(ca));
        byte[] encoded = gen.generate(caKp.getPrivate(), "TelviliaCryptoProvider").getEncoded();

        AttributeCertificate_ ac = new AttributeCertificate_(encoded);
        assertEquals(1, new HashSet(Arrays.asList(ac, new AttributeCertificate_(encoded))).size());
        assertSame(ca, ac.searchForIssuerPKC(Arrays.asList(renewed, ca)));
    }
}
