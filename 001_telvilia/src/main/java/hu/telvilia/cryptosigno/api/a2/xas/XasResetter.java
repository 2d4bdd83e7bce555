package hu.telvilia.cryptosigno.api.a2.xas;

import java.io.InputStream;

import org.apache.xml.security.Init;

/**
 * Initializes the XML Security library (algorithms, transforms, resolvers, prefixes). The
 * library reads its configuration only once per class loader and offers no way to load another;
 * a configuration stream handed over here is therefore only checked to be readable, and the
 * library's configuration is the one in force.
 */
public class XasResetter {

    private static boolean initialized = false;

    private XasResetter() {
    }

    /** Initializes the library if it is not yet, with the configuration of config (may be null). */
    public static synchronized void initialize(InputStream config) throws java.io.IOException {
        if (config != null) {
            config.available();
        }
        if (!Init.isInitialized()) {
            Init.init();
        }
        initialized = true;
    }

    /** Forgets the earlier initialization, then initializes again with config. */
    public static synchronized void reset(InputStream config) throws java.io.IOException {
        reset();
        initialize(config);
    }

    /** Forgets the earlier initialization; the next initialize runs again. */
    public static synchronized void reset() {
        initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return initialized && Init.isInitialized();
    }
}
