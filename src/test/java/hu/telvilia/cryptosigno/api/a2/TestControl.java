package hu.telvilia.cryptosigno.api.a2;

import java.io.File;
import java.util.Properties;

/**
 * An A2ApiControlImpl over a PKCS#12 key store made for the tests. Its services stop at the
 * licence check; the tests use the checkers and registries behind it.
 */
final class TestControl {

    static A2ApiControlImpl create(File dir) throws Exception {
        // only the crypto part: the startup refuses this Java version otherwise
        A2ApiInit.Init(true);
        if (!A2ApiInit.IsInitialized())
            throw new IllegalStateException("A2-API did not initialize");
        SignerKeyStore store = new SignerKeyStore(dir);
        Properties p = new Properties();
        p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
        p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
        return (A2ApiControlImpl) A2ApiModel.GetInstance(p).getControl();
    }
}
