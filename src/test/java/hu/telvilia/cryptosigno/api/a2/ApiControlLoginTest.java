package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ApiControl.login of the API's control to a PKCS#12 key store. The API's startup refuses here (no
 * licence), so the test begins behind it, in the state a run is in after that refusal. The IAA
 * certificate check at login stays in force: it refuses the test's certificate, whose issuer no
 * licence lists.
 */
public class ApiControlLoginTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static SignerKeyStore store;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        store = new SignerKeyStore(dir.getRoot());
        StartupRefused.enter();
    }

    @AfterClass
    public static void restoreStartupState() {
        StartupRefused.leave();
    }

    private ApiControl control(char[] password) throws Exception {
        return control(password, "1");
    }

    private ApiControl control(char[] password, String attempts) throws Exception {
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
        p.setProperty(A2ApiModel.USE_FIRST_ALIAS_OF_KEYSTORE, "true");
        p.setProperty(A2ApiModel.LOGIN_GUI_COMPONENT, TextLoginGUIComponent.class.getName());
        p.setProperty(A2ApiModel.MAX_UNSUCCESSFUL_AUTH_ATTEMPTS, attempts);
        A2ApiModelIAA model = new A2ApiModelIAA(p);
        ((TextLoginGUIComponent) model.getLoginGUIComponent()).setIaaPwd(password);
        return model.getApiControl();
    }

    @Test
    public void opensTheKeyStoreAndTheIAACheckRefusesTheTestCertificate() throws Exception {
        ApiControl control = control(SignerKeyStore.PASSWORD.clone());
        try {
            control.login();
            fail("a certificate of no licensed issuer logged in");
        } catch (LoginDeniedNotProperCertificateException expected) {
            // the key was read: the refusal names the key store's certificate
            assertTrue(expected.getMessage(), expected.getMessage().contains("CN=Test Signer"));
        }
        assertFalse(control.isLoggedIn());
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        ApiControl control = control("wrong-pass".toCharArray());
        try {
            control.login();
            fail("logged in with a wrong password");
        } catch (LoginDeniedNotProperCertificateException e) {
            fail("the key store opened with a wrong password");
        } catch (LoginException expected) {
        }
        assertFalse(control.isLoggedIn());
    }

    @Test
    public void anInterruptStopsTheRetries() throws Exception {
        ApiControl control = control("wrong-pass".toCharArray(), "3");
        Thread.currentThread().interrupt(); // the user cancels while the login retries
        try {
            control.login();
            fail("logged in with a wrong password");
        } catch (LoginException expected) {
        } finally {
            assertTrue("the interrupt was lost", Thread.interrupted());
        }
        assertFalse(control.isLoggedIn());
    }
}
