/*
 * Opens the certification path tree's popup menu from the mouse, but only while a tree row is
 * selected. Both click and release are checked because the platform popup trigger can arrive on
 * either, and a single right-button click also counts.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import telvilia.gui.PopupMenu;

class CertificationPathPopupMouseListener extends MouseAdapter {

	private final CertificateViewerPanel.CertificationPathPanel certificationPathPanel;
	private final PopupMenu popupmenu;

	CertificationPathPopupMouseListener(CertificateViewerPanel.CertificationPathPanel p_CertificationPathPanel, PopupMenu p_PopupMenu) {
		certificationPathPanel = p_CertificationPathPanel;
		popupmenu = p_PopupMenu;
	}

	public void mouseClicked(MouseEvent e) {
		int rowno = certificationPathPanel.Tree.getMinSelectionRow();
		if (rowno == -1) {
			return;
		}

		if (e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && (e.getClickCount() == 1))) {
			certificationPathPanel.showPopupMenu(popupmenu, e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Same test as mouseClicked: with nothing selected, no menu is shown.
		int rowno = certificationPathPanel.Tree.getMinSelectionRow();
		if (rowno == -1) {
			return;
		}

		if (e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && (e.getClickCount() == 1))) {
			certificationPathPanel.showPopupMenu(popupmenu, e);
		}
	}
}
