package hu.telvilia.lc.client.aha;

import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.lc.LCUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JPanel;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.Button;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.util.UTIL_;

/**
 * A licenc információs párbeszédablak tartalma: a licenc nélküli időszak adatai,
 * a megrendelés állapota és a műveletek gombjai (a LicenceManager kezelői).
 */
public class LicenceMainPanel extends JPanel {

	LicenceManager Manager;

	MultiLinePanel InfoPanel;

	Button NextButton;
	Button ExitButton;
	Button DownloadLicenceButton;
	Button MakeOrderButton;
	Button ShowOrderButton;
	Button ShowLicenceAgreementButton;

	public LicenceMainPanel ( LicenceManager manager ) {
		super(new BorderLayout());
		this.Manager = manager;
		AppAssistant ass = manager.getAssistant();
		setBorder(GUI_.GetEmptyBorder());

		this.InfoPanel = new MultiLinePanel("");
		add(this.InfoPanel, BorderLayout.CENTER);

		this.NextButton = new Button(ass.translateIt("Tovább"));
		this.ExitButton = new Button(ass.translateIt("Kilépés"));
		this.DownloadLicenceButton = new Button(ass.translateIt("Licenc letöltése"));
		this.MakeOrderButton = new Button(ass.translateIt("Megrendelés"));
		this.ShowOrderButton = new Button(ass.translateIt("Megrendelés megtekintése"));
		this.ShowLicenceAgreementButton = new Button(ass.translateIt("Licencszerződés"));

		this.NextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleNextButton(); }
		});
		this.ExitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleExitButton(); }
		});
		this.DownloadLicenceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleDownloadLicenceButton(); }
		});
		this.MakeOrderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleMakeOrderButton(); }
		});
		this.ShowOrderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleShowOrderButton(); }
		});
		this.ShowLicenceAgreementButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { Manager.handleShowLicenceAgreementButton(); }
		});

		ButtonPanel buttons = new ButtonPanel();
		buttons.add(this.ShowLicenceAgreementButton);
		buttons.add(this.MakeOrderButton);
		buttons.add(this.ShowOrderButton);
		buttons.add(this.DownloadLicenceButton);
		buttons.add(this.NextButton);
		buttons.add(this.ExitButton);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * A kezelő aktuális állapotából frissíti a szöveget és a gombok láthatóságát.
	 * Tovább csak a licenc nélküli időszakon belül vagy sikeres licenc letöltés után lehet.
	 */
	public void updateGUI () {
		LicenceManager m = this.Manager;
		AppAssistant ass = m.getAssistant();
		StringBuffer sb = new StringBuffer();
		Object[] name = {m.AhaFullName};
		sb.append(ass.translateIt("A(z) {0} használatához licenc szükséges.||", name));
		if ( m.LicenceException != null && !UTIL_.Empty(m.LicenceException.getMessage()) ) {
			sb.append(m.LicenceException.getMessage()).append("||");
		}
		if ( m.AhaInstallationDate != null ) {
			Object[] args = {LCUtils.FormatDate(m.AhaInstallationDate), LCUtils.FormatDate(m.AhaNotAfter)};
			sb.append(ass.translateIt("Telepítés ideje: {0}| Licenc nélküli használat vége: {1}|", args));
		}
		if ( m.AhaIn30Days ) {
			Object[] args = {String.valueOf(m.AhaDaysLeft)};
			sb.append(ass.translateIt("Licenc nélkül még {0} napig használható.|", args));
		} else {
			sb.append(ass.translateIt("A licenc nélküli időszak lejárt, az aláírás nem engedélyezett.|"));
		}
		if ( m.isTestCertificate() ) {
			sb.append(ass.translateIt("Teszt tanúsítvány.|"));
		}
		Date orderdate = m.getDateOfSignedOrder();
		if ( orderdate == null ) {
			orderdate = m.getDateOfUnsignedOrder();
		}
		if ( orderdate != null ) {
			Object[] args = {LCUtils.FormatDate(orderdate)};
			sb.append(ass.translateIt("Megrendelés ideje: {0}|", args));
		}
		if ( !UTIL_.Empty(m.getOrderInfoURL()) ) {
			Object[] args = {m.getOrderInfoURL()};
			sb.append(ass.translateIt("Megrendelési információk: {0}|", args));
		}
		this.InfoPanel.setText(sb.toString());

		boolean ordered = m.isUnsignedOrderExists() || m.isSignedOrderExists();
		this.MakeOrderButton.setVisible(!ordered);
		this.ShowOrderButton.setVisible(ordered);
		this.ShowLicenceAgreementButton.setVisible(!UTIL_.Empty(m.getLicenceAgreementURL()));
		this.NextButton.setVisible(m.AhaIn30Days || m.isSuccessfulLicenceDownloadHappened());
		revalidate();
	}

}
