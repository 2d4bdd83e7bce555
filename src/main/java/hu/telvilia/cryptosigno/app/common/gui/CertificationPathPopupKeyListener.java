/*
 * Opens the certification path tree's popup menu from the keyboard. When a row is selected and
 * numeric keypad 0 is pressed, the menu appears 3 pixels right of and below the top-left corner of
 * the first selected row.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import telvilia.gui.PopupMenu;

class CertificationPathPopupKeyListener extends KeyAdapter {

	private final CertificateViewerPanel.CertificationPathPanel certificationPathPanel;
	private final PopupMenu popupmenu;

	CertificationPathPopupKeyListener(CertificateViewerPanel.CertificationPathPanel p_CertificationPathPanel, PopupMenu p_PopupMenu) {
		certificationPathPanel = p_CertificationPathPanel;
		popupmenu = p_PopupMenu;
	}

	public void keyPressed(KeyEvent e) {
		// With no selection there is no row to anchor the menu to, so the key is ignored.
		int rowno = certificationPathPanel.Tree.getMinSelectionRow();
		if (rowno == -1) {
			return;
		}

		if (e.getKeyCode() == KeyEvent.VK_NUMPAD0) {
			int ii = certificationPathPanel.Tree.getMinSelectionRow();
			int jj = certificationPathPanel.Tree.getMinSelectionRow();
			Rectangle r = certificationPathPanel.Tree.getRowBounds(ii);
			int x = r.x + 3;
			int y = r.y + 3;
			certificationPathPanel.showPopupMenu(popupmenu, ii, jj, x, y);
		}
	}
}
