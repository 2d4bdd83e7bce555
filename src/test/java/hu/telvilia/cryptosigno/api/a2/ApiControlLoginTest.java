package hu.telvilia.cryptosigno.api.a2;

import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.util.Properties;

import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiControlLoginTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static SignerKeyStore store;

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        store = new SignerKeyStore(dir.getRoot());
    }

    @Test
    public void explore() throws Exception {
        Properties p = new Properties();
        p.setProperty("PSE_TYPE", "PKCS12");
        p.setProperty("PKCS12_KEYSTORE_URL", store.file.toURI().toString());
        p.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "true");
        p.setProperty("LOGIN_GUI_COMPONENT", TextLoginGUIComponent.class.getName());
        p.setProperty("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", "1");
        A2ApiModelIAA model = new A2ApiModelIAA(p);
        TextLoginGUIComponent gui = (TextLoginGUIComponent) model.getLoginGUIComponent();
        gui.setIaaPwd(SignerKeyStore.PASSWORD.clone());
        ApiControl control = model.getApiControl();
        try {
            control.login();
            fail("logged in");
        } catch (LoginException e) {
            e.printStackTrace(System.out);
        }
    }
}
