/*
 * Action listener that forwards every action event to doVerify on the MainTab2Panel held since
 * construction; the event's source and command are ignored.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainTab2VerifyListener implements ActionListener {
    private final OCSPViewerPanel.MainTab2Panel mainTab2Panel;

    MainTab2VerifyListener(OCSPViewerPanel.MainTab2Panel mainTab2Panel) {
        this.mainTab2Panel = mainTab2Panel;
    }

    public void actionPerformed(final ActionEvent e) {
        mainTab2Panel.doVerify();
    }
}
