package hu.telvilia.jce.provider;

import static org.junit.Assert.*;

import hu.telvilia.cert.TestCerts;
import hu.telvilia.jce.provider.addendum.CG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.Collections;
import java.security.cert.X509Certificate;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;

public class TelviliaCryptoProviderTest
{
    @Test
    public void registersWhatItsCallersAskFor() throws Exception
    {
        // loaded by name, as api.Util, addendum.Util and CertPathWizard do
        Provider p = (Provider) Class.forName("hu.telvilia.jce.provider.TelviliaCryptoProvider").newInstance();
        assertEquals("TelviliaCryptoProvider", p.getName());
        if (Security.getProvider(p.getName()) == null)
        {
            Security.addProvider(p);
        }
        KeyPair kp = TestCerts.keyPair();
        X509Certificate cert = TestCerts.selfSigned(kp, "CN=Provider Test");

        CertificateFactory cf = CertificateFactory.getInstance("X.509", "TelviliaCryptoProvider");
        X509Certificate read = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        assertEquals(cert, read);
        assertEquals("SHA256WithRSAEncryption", p.getProperty("Alg.Alias.Signature." + cert.getSigAlgOID()));

        Signature sig = Signature.getInstance(cert.getSigAlgOID(), "TelviliaCryptoProvider");
        sig.initVerify(kp.getPublic());
        sig.update(cert.getTBSCertificate());
        assertTrue(sig.verify(cert.getSignature()));

        KeyStore ks = KeyStore.getInstance("PKCS12", "TelviliaCryptoProvider");
        ks.load(null, null);
        ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
        assertTrue(ks.isKeyEntry("k"));

        // certificate path building, as A2CertificateChecker asks of it
        X509Certificate ee = TestCerts.endEntity(TestCerts.keyPair(), cert, kp);
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(ee);
        PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(cert, null)), target);
        params.setRevocationEnabled(false);
        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Collections.singleton(ee)), "TelviliaCryptoProvider"));
        PKIXCertPathBuilderResult r = (PKIXCertPathBuilderResult)
            CertPathBuilder.getInstance("PKIX", "TelviliaCryptoProvider").build(params);
        assertEquals(Collections.singletonList(ee), r.getCertPath().getCertificates());
    }

    @Test
    public void cgReissuesACertificateUnderTheKeyStoresCa() throws Exception
    {
        KeyPair caKp = TestCerts.keyPair();
        X509Certificate crossRoot = TestCerts.selfSigned(caKp, "CN=Cross Root,C=HU");
        KeyPair subKp = TestCerts.keyPair();
        X509Certificate subCa = TestCerts.selfSigned(subKp, "CN=Sub CA,C=HU");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("ca", caKp.getPrivate(), "pw".toCharArray(), new X509Certificate[] { crossRoot });
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        ks.store(bin, "pw".toCharArray());

        SortedMap m = new TreeMap();
        m.put("InputCertificate", subCa);
        m.put("KeepOriginalSKIofInputCertificate", Boolean.TRUE);
        m.put("CA_6", bin.toByteArray());
        m.put("CA_5", "pw");
        StringBuffer log = new StringBuffer();
        X509Certificate cross = new CG(m).gcc(log);

        cross.verify(crossRoot.getPublicKey());
        assertEquals(subCa.getSubjectX500Principal(), cross.getSubjectX500Principal());
        assertEquals(crossRoot.getSubjectX500Principal(), cross.getIssuerX500Principal());
        assertEquals(subCa.getPublicKey(), cross.getPublicKey());
        assertEquals(subCa.getBasicConstraints(), cross.getBasicConstraints());
        assertArrayEquals(subCa.getExtensionValue("2.5.29.14"), cross.getExtensionValue("2.5.29.14"));
        assertTrue(log.toString(), log.indexOf("Cross Root") >= 0);

        m.put("CA_5", "wrong");
        try { new CG(m).gcc(log); fail(); } catch (java.io.IOException expected) { }
    }
}
