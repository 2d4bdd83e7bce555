package hu.telvilia.cert;

import static org.junit.Assert.*;

import hu.telvilia.jce.provider.TelviliaCryptoProvider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.AttributeCertificateHolder;
import org.bouncycastle.x509.AttributeCertificateIssuer;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.Test;

public class X509AttributeCertificateObjectTest
{
    private static final String ROLE = "2.5.24.72";

    @Test
    public void readsARealAttributeCertificate() throws Exception
    {
        if (Security.getProvider("TelviliaCryptoProvider") == null)
        {
            Security.addProvider(new TelviliaCryptoProvider());
        }
        KeyPair caKp = TestCerts.keyPair();
        X509Certificate ca = TestCerts.selfSigned(caKp, "CN=AA,O=Test,C=HU");
        X509Certificate ee = TestCerts.endEntity(TestCerts.keyPair(), ca, caKp);
        Date notBefore = new Date((System.currentTimeMillis() / 1000 - 60) * 1000);

        X509V2AttributeCertificateGenerator gen = new X509V2AttributeCertificateGenerator();
        gen.setHolder(new AttributeCertificateHolder(ee));
        gen.setIssuer(new AttributeCertificateIssuer(ca.getSubjectX500Principal()));
        gen.setSerialNumber(BigInteger.valueOf(99));
        gen.setNotBefore(notBefore);
        gen.setNotAfter(new Date(notBefore.getTime() + 3600000L));
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addAttribute(new X509Attribute(ROLE, new DERUTF8String("signer")));
        gen.addExtension("2.5.29.35", false, new AuthorityKeyIdentifierStructure(ca));
        byte[] encoded = gen.generate(caKp.getPrivate(), "TelviliaCryptoProvider").getEncoded();

        X509CertExt ac = new X509AttributeCertificateObject(encoded);
        assertEquals(2, ac.getVersion());
        assertEquals(BigInteger.valueOf(99), ac.getSerialNumber());
        assertEquals(notBefore, ac.getNotBefore());
        ac.checkValidity();
        try { ac.checkValidityAt(new Date(notBefore.getTime() - 1000)); fail(); }
        catch (CertificateNotYetValidException expected) { }

        CertSubject holder = ac.getSubject();
        assertTrue(holder.match(ee));
        assertFalse(holder.match(ca));
        assertEquals(ee.getSerialNumber(), holder.getSerialNumber());
        assertEquals(ca.getSubjectX500Principal(), holder.getBaseCertificateIssuer()[0]);

        CertIssuer issuer = ac.getIssuer();
        assertEquals(ca.getSubjectX500Principal(), issuer.getIssuerNames()[0]);
        assertTrue(issuer.match(ca));
        assertNull(issuer.getBaseCertificateID());

        CertExtension[] roles = ac.getExtensionsByName(ROLE);
        assertEquals(1, roles.length);
        assertEquals("signer", ((DERUTF8String) roles[0].getValues()[0]).getString());
        assertNull(ac.getKeyUsage());

        // the extension readers take it as an X509Base
        Vector aki = hu.telvilia.jce.provider.addendum.Util.GetAuthorityKeyIdentifier((X509Base) ac);
        assertTrue(aki.contains(ca.getSerialNumber()));

        ac.verify(caKp.getPublic(), "TelviliaCryptoProvider");
        try { ac.verify(ee.getPublicKey(), "TelviliaCryptoProvider"); fail(); }
        catch (GeneralSecurityException expected) { }
    }
}
