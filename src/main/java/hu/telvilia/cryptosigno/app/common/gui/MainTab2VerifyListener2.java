/*
 * Action listener that behaves like MainTab2VerifyListener: each action event, whatever its source
 * or command, triggers doVerify on the MainTab2Panel held since construction.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainTab2VerifyListener2 implements ActionListener {
    private final OCSPViewerPanel.MainTab2Panel mainTab2Panel;

    /**
     * Listener for invoking the verification process.
     */
    MainTab2VerifyListener2(OCSPViewerPanel.MainTab2Panel mainTab2Panel) {
        this.mainTab2Panel = mainTab2Panel;
    }

    public void actionPerformed(final ActionEvent e) {
        mainTab2Panel.doVerify();
    }
}
