package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.CRLExpiredException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509CRL;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** CRLs loaded over HTTP and LDAP, checked by A2CRLChecker and used from the CRL registry. */
public class A2CRLCheckerTest {

    static A2TestPki pki;
    static A2ApiControlImpl control;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = A2TestPki.shared();
        control = TestControl.shared();
        control.trustAnchorRegistry.add(pki.root);
        control.intermediateCertRegistry.add(pki.sub);
    }

    @Test
    public void crlOverHttp() throws Exception {
        final byte[] crl = pki.crl().getEncoded();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sub.crl", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        server.start();
        try {
            X509CRL loaded = XMLSignatureFactory.LoadCRLFromURL(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/sub.crl");
            control.crlChecker.checkCRL(loaded);
            assertEquals(pki.sub.getSubjectX500Principal(), loaded.getIssuerX500Principal());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void crlOverLdapRevokesCertificate() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test,c=HU");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add(new Entry("o=Test,c=HU", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Test")));
        ldap.add(new Entry("cn=Test Sub CA,o=Test,c=HU", new Attribute("objectClass", "top", "cRLDistributionPoint"),
            new Attribute("cn", "Test Sub CA"), new Attribute("certificateRevocationList;binary", pki.crl().getEncoded())));
        ldap.startListening();
        try {
            X509CRL loaded = XMLSignatureFactory.LoadCRLFromURL(
                "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Test%20Sub%20CA,o=Test,c=HU");
            control.crlChecker.checkCRL(loaded);
            X509CRL rootCrl = pki.rootCrl();
            control.crlRegistry.add(loaded);
            control.crlRegistry.add(rootCrl);
            try {
                control.certificateChecker.buildAndValidateCertPath(pki.good, 1);
                try {
                    control.certificateChecker.buildAndValidateCertPath(pki.revoked, 1);
                    fail("revoked certificate validated");
                } catch (CertPathBuilderException expected) {
                    // the builder validates each candidate path: the revocation is its cause
                    assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("revocation"));
                }
            } finally {
                // the registry is shared by every control of the JVM
                control.crlRegistry.remove(loaded);
                control.crlRegistry.remove(rootCrl);
            }
        } finally {
            ldap.shutDown(true);
        }
    }

    @Test(expected = CRLExpiredException.class)
    public void expiredCrlIsCaught() throws Exception {
        long now = System.currentTimeMillis();
        control.crlChecker.checkCRL(pki.crl(new Date(now - 48 * A2TestPki.HOUR), new Date(now - 24 * A2TestPki.HOUR)));
    }

    @Test
    public void crlWithoutNextUpdateIsChecked() throws Exception {
        control.crlChecker.checkCRL(pki.crl(new Date(System.currentTimeMillis() - A2TestPki.HOUR), null));
    }

    @Test
    public void crlSignedByAnotherKeyIsRefused() throws Exception {
        try {
            // same issuer name, other key: a signature or unknown-issuer failure, as the stores
            // hold one or more certificates of that name
            control.crlChecker.checkCRL(new A2TestPki().crl());
            fail("CRL of another key accepted");
        } catch (GeneralSecurityException expected) {
        }
    }
}
