package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.AuthProvider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.bale.pkcs11.SoftHsmToken;

/** JAAS login with A2LoginModule to a PKCS#12 key store, the password given by TextLoginGUIComponent. */
public class A2LoginModuleTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static SignerKeyStore store;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        store = new SignerKeyStore(dir.getRoot());
    }

    private LoginContext context(char[] password) throws LoginException {
        return context(store.file.toURI().toString(), "PKCS12", null, password);
    }

    private LoginContext context(String url, String type, String provider, char[] password) throws LoginException {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("keyStoreURL", url);
        options.put("keyStoreType", type);
        if (provider != null) options.put("keyStoreProvider", provider);
        options.put("useFirstAlias", "true");
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(A2LoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        TextLoginGUIComponent gui = new TextLoginGUIComponent();
        gui.setIaaPwd(password);
        return new LoginContext("test", new Subject(), gui, config);
    }

    @Test
    public void logsInWithTheKeyStorePassword() throws Exception {
        LoginContext lc = context(SignerKeyStore.PASSWORD.clone());
        lc.login();
        Subject subject = lc.getSubject();
        X500Principal principal = subject.getPrincipals(X500Principal.class).iterator().next();
        assertEquals(store.certificate.getSubjectX500Principal(), principal);
        X500PrivateCredential credential = subject.getPrivateCredentials(X500PrivateCredential.class).iterator().next();
        assertEquals(store.certificate, credential.getCertificate());
        assertEquals("RSA", credential.getPrivateKey().getAlgorithm());
        lc.logout();
        assertTrue(subject.getPrivateCredentials(X500PrivateCredential.class).isEmpty());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        LoginContext lc = context("wrong-pass".toCharArray());
        try {
            lc.login();
            fail("logged in with a wrong password");
        } catch (LoginException expected) {
            // the key store does not open: PKCS#12 checks the password on load
            assertEquals("Error initializing keystore", expected.getMessage());
            assertTrue(expected.getCause() instanceof java.io.IOException);
        }
        assertTrue(lc.getSubject().getPrivateCredentials().isEmpty());
    }

    /** The signer key put on a SoftHSM2 token, logged in to through the JDK's PKCS#11 provider. */
    @Test
    public void logsInToASoftHsmTokenWithItsPin() throws Exception {
        long slot = SoftHsmToken.slotId(); // skips the test without SoftHSM2
        AuthProvider p11 = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name=a2login\nlibrary=" + SoftHsmToken.MODULE + "\nslot=" + slot);
        Security.addProvider(p11);
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(new FileInputStream(store.file), SignerKeyStore.PASSWORD);
            KeyStore token = KeyStore.getInstance("PKCS11", p11);
            token.load(null, SoftHsmToken.PIN.toCharArray());
            token.setKeyEntry("a2login", p12.getKey(SignerKeyStore.ALIAS, SignerKeyStore.PASSWORD), null,
                    p12.getCertificateChain(SignerKeyStore.ALIAS));

            p11.logout(); // the import logged the provider in

            try {
                context("NONE", "PKCS11", p11.getName(), "654321".toCharArray()).login();
                fail("logged in to the token with a wrong PIN");
            } catch (LoginException expected) {
            }
            LoginContext lc = context("NONE", "PKCS11", p11.getName(), SoftHsmToken.PIN.toCharArray());
            lc.login();
            X500PrivateCredential credential =
                    lc.getSubject().getPrivateCredentials(X500PrivateCredential.class).iterator().next();
            assertEquals(store.certificate, credential.getCertificate());
            lc.logout();
            token.load(null, SoftHsmToken.PIN.toCharArray());
            token.deleteEntry("a2login");
        } finally {
            Security.removeProvider(p11.getName());
        }
    }
}
