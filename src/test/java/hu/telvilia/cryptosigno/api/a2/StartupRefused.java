package hu.telvilia.cryptosigno.api.a2;

/**
 * Puts the API in the state a run is in after its startup refused (it stops at its licence step:
 * resources/LICENCE.jar is not there), so that a test begins behind that check; gives the earlier
 * state back afterwards for the other tests of the JVM.
 */
final class StartupRefused {

    private static int initStatus;
    private static boolean initialized, onlyCrypto;

    static void enter() {
        A2ApiInit.IsInitialized(); // waits for a startup another test began
        initStatus = A2ApiInit.getInitStatus();
        initialized = A2ApiInit.initialized;
        onlyCrypto = A2ApiInit.onlyCrypto;
        A2ApiInit.onlyCrypto = false;
        A2ApiInit.setInitialized(false);
        A2ApiInit.setInitStatus(-99);
    }

    static void leave() {
        A2ApiInit.onlyCrypto = onlyCrypto;
        A2ApiInit.setInitialized(initialized);
        A2ApiInit.setInitStatus(initStatus);
    }
}
