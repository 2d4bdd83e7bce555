package hu.telvilia.cryptosigno.api.a2;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * An A2ApiControlImpl over a PKCS#12 key store made for the tests. The start-up checks of the
 * A2-API (integrity, licence) refuse this build, so the model is made directly and the tests use
 * the checkers and registries that lie behind those checks.
 */
final class TestControl {

    private static A2ApiControlImpl shared;

    /** One control for the tests in a JVM: its stores are shared by every control anyway. */
    static synchronized A2ApiControlImpl shared() throws Exception {
        if (shared == null)
            shared = create(Files.createTempDirectory("a2control").toFile());
        return shared;
    }

    static A2ApiControlImpl create(File dir) throws Exception {
        return (A2ApiControlImpl) model(dir).getControl();
    }

    /** An API model over a new test key store in dir. */
    static A2ApiModelIAA model(File dir) throws Exception {
        SignerKeyStore store = new SignerKeyStore(dir);
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
        p.setProperty(A2ApiModel.LOGIN_GUI_COMPONENT, "hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent");
        return new A2ApiModelIAA(p);
    }
}
