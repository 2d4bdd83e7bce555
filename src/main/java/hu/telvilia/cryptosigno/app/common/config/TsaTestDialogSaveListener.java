package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import telvilia.ext.client.AppAssistant;

class TsaTestDialogSaveListener implements ActionListener {
	private final JDialog dialog;
	private final AppAssistant ass;
	private final TimeStampViewerPanel timeStampViewerPanel;
	private final CSP2 csp2;

	TsaTestDialogSaveListener(CSP2 csp2, JDialog dialog, AppAssistant ass, TimeStampViewerPanel timeStampViewerPanel) {
		this.csp2 = csp2;
		this.dialog = dialog;
		this.ass = ass;
		this.timeStampViewerPanel = timeStampViewerPanel;
	}

	public void actionPerformed(ActionEvent e) {
		// The dialog is hidden only after DialogDoSave returns; if it throws, the dialog stays
		// open.
		XMLTreeViewerPanel.DialogDoSave(dialog, ass.getApp(), timeStampViewerPanel);
		dialog.setVisible(false);
	}
}
