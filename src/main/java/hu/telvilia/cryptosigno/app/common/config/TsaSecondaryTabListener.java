package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.CSP2;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvilia.ext.client.AppAssistant;

class TsaSecondaryTabListener implements ChangeListener {
	private final CSP2 csp2;

	TsaSecondaryTabListener(CSP2 csp2) {
		this.csp2 = csp2;
	}

	public void stateChanged(ChangeEvent e) {
		int index = csp2.TabPanel.getSelectedIndex();
		// The secondary panel is added and initialised only the first time tab 1 is shown; later
		// visits to that tab only reload its table.
		if ((index == 1) && (!csp2.Initialized)) {
			AppAssistant ass = csp2.getAssistant();
			csp2.Panel2.add(csp2.SecondaryPanel, BorderLayout.CENTER);
			csp2.SecondaryPanel.initClass(ass.getApp(), csp2.Configurator);
			csp2.Initialized = true;
		} else if ((index == 1) && (csp2.Initialized))
			csp2.SecondaryPanel.doLoadTable();
	}
}
