/*
 * Turns a double-click on a LabelAndText into a CERTIFICATE_SELECTED property change fired on its
 * parent panel, with that item's certificate as the new value.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LabelAndTextClickListener extends MouseAdapter {
    private final OCSPViewerPanel.LabelAndText labelAndText;

    LabelAndTextClickListener(OCSPViewerPanel.LabelAndText labelAndText) {
        this.labelAndText = labelAndText;
    }

    public void mouseClicked(MouseEvent e) {
        // Without a parent panel there is nowhere to fire, so the click is ignored; single clicks
        // never fire.
        if (this.labelAndText.ParentPanel != null) {
            if (e.getClickCount() == 2) {
                labelAndText.ParentPanel.firePropertyChange(
                        "CERTIFICATE_SELECTED", null,
                        this.labelAndText.Certificate);
            }
        }
    }
}
