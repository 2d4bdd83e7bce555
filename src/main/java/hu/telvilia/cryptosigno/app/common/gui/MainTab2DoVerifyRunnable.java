/*
 * Runnable that calls doVerify_ on the MainTab2Panel given at construction, so that call can be
 * passed wherever a Runnable is expected.
 */
package hu.telvilia.cryptosigno.app.common.gui;

class MainTab2DoVerifyRunnable implements Runnable {
    private final OCSPViewerPanel.MainTab2Panel mainTab2Panel;

    MainTab2DoVerifyRunnable(OCSPViewerPanel.MainTab2Panel mainTab2Panel) {
        this.mainTab2Panel = mainTab2Panel;
    }

    public void run() {
        mainTab2Panel.doVerify_();
    }
}
