/*
 * Shows four certificate registry panels as tabs and keeps them in step: root, intermediate, other
 * end-entity and personal, each addressed by the category strings "ROOT", "INTERMED", "OTHEREE"
 * and "PERSONAL". A category is mapped to its panel, tab index and translated title by matching
 * if-chains, so a new category must be added to every chain. A tab is hidden by removing it and
 * shown by appending it, and a category counts as visible only while its panel is a tab. When one
 * panel reports an added or removed certificate, the other visible panels reload. Table loading,
 * close-button listeners and the read-only flag are passed on to the panels.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509Certificate;
import java.util.Vector;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.TabPanel;

/**
 * Registers itself as property listener on every panel so a change in one registry can refresh the
 * others.
 */
public class CertFilesRegistryTabPanel extends TabPanel implements CertRegistryTabPanel, PropertyChangeListener {
	protected ConfigManager ConfigManager;
	protected RootCertificateFilesRegistryPanel RootCertRegistryPanel;
	protected IntermedCertificateFilesRegistryPanel IntermedCertRegistryPanel;
	protected OtherCertificateFilesRegistryPanel OtherCertRegistryPanel;
	protected PersonalCertificateFilesRegistryPanel PersonalCertRegistryPanel;
	/**
	 * Stays null until the first addCloseButtonActionListener call; it keeps the listeners so
	 * getCloseButtonActionListeners can report them.
	 */
	private Vector CloseButtonActionListeners;
	/**
	 * Reported by isReadOnly; only setReadOnly also passes a new value on to the four panels.
	 */
	protected boolean ReadOnly;

	public CertFilesRegistryTabPanel(ConfigManager configmanager) {
		this(configmanager, false);
	}

	/**
	 * When ordering is true the tabs run Root, Intermed, Other, Personal; when false they run in
	 * the reverse order.
	 */
	public CertFilesRegistryTabPanel(ConfigManager configmanager, boolean ordering) {
		super(configmanager.getAssistant().getApp());
		ConfigManager = configmanager;
		AppAssistant assistant = ConfigManager.getAssistant();
		// Create personal registry panel.
		PersonalCertRegistryPanel = new PersonalCertificateFilesRegistryPanel(configmanager);
		// Each panel's own header is hidden and the tab title names the category instead.
		PersonalCertRegistryPanel.getHeaderPanel().setVisible(false);
		// This listener drives propertyChange, which reloads the sibling panels after this one
		// changes.
		PersonalCertRegistryPanel.addPropertyChangeListener(this);
		// Create other registry panel.
		OtherCertRegistryPanel = new OtherCertificateFilesRegistryPanel(configmanager);
		OtherCertRegistryPanel.getHeaderPanel().setVisible(false);
		OtherCertRegistryPanel.addPropertyChangeListener(this);
		// Create intermed registry panel.
		IntermedCertRegistryPanel = new IntermedCertificateFilesRegistryPanel(configmanager);
		IntermedCertRegistryPanel.getHeaderPanel().setVisible(false);
		IntermedCertRegistryPanel.addPropertyChangeListener(this);
		// Create root registry panel.
		RootCertRegistryPanel = new RootCertificateFilesRegistryPanel(configmanager);
		RootCertRegistryPanel.getHeaderPanel().setVisible(false);
		RootCertRegistryPanel.addPropertyChangeListener(this);
		// Add tabs
		if (ordering) {
			// Root Intermed Other Personal
			addTab(getTitleOf("ROOT"), RootCertRegistryPanel);
			addTab(getTitleOf("INTERMED"), IntermedCertRegistryPanel);
			addTab(getTitleOf("OTHEREE"), OtherCertRegistryPanel);
			addTab(getTitleOf("PERSONAL"), PersonalCertRegistryPanel);
		} else {
			// Personal Other Intermed Root
			addTab(getTitleOf("PERSONAL"), PersonalCertRegistryPanel);
			addTab(getTitleOf("OTHEREE"), OtherCertRegistryPanel);
			addTab(getTitleOf("INTERMED"), IntermedCertRegistryPanel);
			addTab(getTitleOf("ROOT"), RootCertRegistryPanel);
		}
		// Set directly on the field, so the panels' own read-only state is not changed here.
		ReadOnly = true;
	}

	/**
	 * Gets the certificate registry panel corresponded to the category.
	 */
	public AbstractCertificateRegistryPanel getCertificateRegistryPanel(String which) {
		// An unknown or null category leaves this null.
		AbstractCertificateRegistryPanel certregistrypanel = null;
		if ("ROOT".equals(which)) {
			certregistrypanel = getRootCertRegistryPanel();
		}
		else if ("INTERMED".equals(which)) {
			certregistrypanel = getIntermedCertRegistryPanel();
		}
		else if ("OTHEREE".equals(which)) {
			certregistrypanel = getOtherCertRegistryPanel();
		}
		else if ("PERSONAL".equals(which)) {
			certregistrypanel = getPersonalCertRegistryPanel();
		}
		return certregistrypanel;
	}

	/**
	 * Returns the tab index of the corresponded category or -1 if not visible.
	 */
	public int getTabIndexOf(String which) {
		// -1 stays for an unknown category; for a known one, indexOfComponent gives -1 while its
		// panel is not a tab.
		int index = -1;
		if ("ROOT".equals(which)) {
			index = indexOfComponent(RootCertRegistryPanel);
		}
		else if ("INTERMED".equals(which)) {
			index = indexOfComponent(IntermedCertRegistryPanel);
		}
		else if ("OTHEREE".equals(which)) {
			index = indexOfComponent(OtherCertRegistryPanel);
		}
		else if ("PERSONAL".equals(which)) {
			index = indexOfComponent(PersonalCertRegistryPanel);
		}
		return index;
	}

	/**
	 * Sets the tab visibility of the corresponded category.
	 */
	public void setTabVisibility(String which, boolean visible) throws IndexOutOfBoundsException {
		Component c = getCertificateRegistryPanel(which);
		String title = getTitleOf(which);
		// Showing appends at the end, so the constructor's order is lost after a hide and show:
		// with ordering true, hiding then showing ROOT gives Intermed, Other, Personal, Root.
		int index = getTabIndexOf(which);
		if (visible) {
			// Both branches are guarded, so showing a shown tab or hiding a hidden one does
			// nothing and no duplicate tab is added.
			if (index == -1) {
				addTab(title, c);
			}
		}
		else {
			if (index > -1) {
				removeTabAt(index);
			}
		}
	}

	/**
	 * Checks if the corresponded category tab visible.
	 */
	public boolean isTabVisible(String which) {
		boolean retval = false;
		if (getTabIndexOf(which) > -1) {
			retval = true;
		}
		return retval;
	}

	/**
	 * Sets the selected certificate.
	 */
	public void setSelectedCertificate(String certsha1fingerprint) {
		// Panels are tried in the fixed order Root, Intermed, Other, Personal, whatever the tab
		// order. The first visible panel whose selection becomes non-null gets its tab selected,
		// and the later panels are not touched. If none matches, the selected tab stays as it was.
		if (isTabVisible("ROOT")) {
			RootCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (RootCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("ROOT"));
				return;
			}
		}
		if (isTabVisible("INTERMED")) {
			IntermedCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (IntermedCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("INTERMED"));
				return;
			}
		}
		if (isTabVisible("OTHEREE")) {
			OtherCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (OtherCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("OTHEREE"));
				return;
			}
		}
		if (isTabVisible("PERSONAL")) {
			PersonalCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (PersonalCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("PERSONAL"));
				return;
			}
		}
	}

	/**
	 * Sets the selected certificate.
	 */
	public void setSelectedCertificate(X509Certificate certificate) {
		// Same search as the fingerprint overload, but the match is by certificate object.
		if (isTabVisible("ROOT")) {
			RootCertRegistryPanel.setSelectedCertificate(certificate);
			if (RootCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("ROOT"));
				return;
			}
		}
		if (isTabVisible("INTERMED")) {
			IntermedCertRegistryPanel.setSelectedCertificate(certificate);
			if (IntermedCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("INTERMED"));
				return;
			}
		}
		if (isTabVisible("OTHEREE")) {
			OtherCertRegistryPanel.setSelectedCertificate(certificate);
			if (OtherCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("OTHEREE"));
				return;
			}
		}
		if (isTabVisible("PERSONAL")) {
			PersonalCertRegistryPanel.setSelectedCertificate(certificate);
			if (PersonalCertRegistryPanel.getSelectedCertificate() != null) {
				setSelectedIndex(getTabIndexOf("PERSONAL"));
				return;
			}
		}
	}

	protected String getTitleOf(String which) {
		// An unknown category returns the empty string; known titles go through translateIt.
		String title = "";
		AppAssistant assistant = ConfigManager.getAssistant();
		if ("ROOT".equals(which)) {
			title = assistant.translateIt("Gyökér tanúsítványok");
		}
		else if ("INTERMED".equals(which)) {
			title = assistant.translateIt("Közbenső tanúsítványok");
		}
		else if ("OTHEREE".equals(which)) {
			title = assistant.translateIt("Más személyek tanúsítványai");
		}
		else if ("PERSONAL".equals(which)) {
			title = assistant.translateIt("Személyes tanúsítványok");
		}
		return title;
	}

	protected RootCertificateFilesRegistryPanel getRootCertRegistryPanel() {
		return RootCertRegistryPanel;
	}

	protected IntermedCertificateFilesRegistryPanel getIntermedCertRegistryPanel() {
		return IntermedCertRegistryPanel;
	}

	protected OtherCertificateFilesRegistryPanel getOtherCertRegistryPanel() {
		return OtherCertRegistryPanel;
	}

	protected PersonalCertificateFilesRegistryPanel getPersonalCertRegistryPanel() {
		return PersonalCertRegistryPanel;
	}

	public void propertyChange(PropertyChangeEvent e) {
		// Only additions and removals matter. The reporting panel is found from the type of the
		// event's old value, not its source. That panel is not reloaded; the other three are
		// reloaded if visible. For example, an old value of type RootCertificateFilesRegistryPanel
		// reloads Intermed, Personal and Other. An old value of any other type does nothing.
		if ("CERT_ADDED".equals(e.getPropertyName()) || "CERT_REMOVED".equals(e.getPropertyName())) {
			if (e.getOldValue() instanceof RootCertificateFilesRegistryPanel) {
				if (isTabVisible("INTERMED")) {
					IntermedCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("PERSONAL")) {
					PersonalCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("OTHEREE")) {
					OtherCertRegistryPanel.doLoadTable();
				}
			}
			else if (e.getOldValue() instanceof IntermedCertificateFilesRegistryPanel) {
				if (isTabVisible("ROOT")) {
					RootCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("PERSONAL")) {
					PersonalCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("OTHEREE")) {
					OtherCertRegistryPanel.doLoadTable();
				}
			}
			else if (e.getOldValue() instanceof PersonalCertificateFilesRegistryPanel) {
				if (isTabVisible("ROOT")) {
					RootCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("INTERMED")) {
					IntermedCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("OTHEREE")) {
					OtherCertRegistryPanel.doLoadTable();
				}
			}
			else if (e.getOldValue() instanceof OtherCertificateFilesRegistryPanel) {
				if (isTabVisible("ROOT")) {
					RootCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("INTERMED")) {
					IntermedCertRegistryPanel.doLoadTable();
				}
				if (isTabVisible("PERSONAL")) {
					PersonalCertRegistryPanel.doLoadTable();
				}
			}
		}
	}

	public void notifyShowed() {
		// Being shown triggers the background reload of all visible tabs.
		doLoadTable();
	}

	public void doLoadTable() {
		// Runs on a new thread for each call, so the caller returns at once and calls made close
		// together can load at the same time. Visibility is checked on that thread.
		Runnable r = new Runnable() {
			public void run() {
				try {
					if (isTabVisible("ROOT")) {
						RootCertRegistryPanel._doLoadTable();
					}
					if (isTabVisible("INTERMED")) {
						IntermedCertRegistryPanel._doLoadTable();
					}
					if (isTabVisible("OTHEREE")) {
						OtherCertRegistryPanel._doLoadTable();
					}
					if (isTabVisible("PERSONAL")) {
						PersonalCertRegistryPanel._doLoadTable();
					}
				}
				catch (Throwable t) {
					// The first failing panel stops the loading of the later ones. The error is
					// reported through the configuration manager reached via the root panel, with
					// this tab panel as the component.
					RootCertRegistryPanel.getConfigManager().
						handleThrowable(CertFilesRegistryTabPanel.this, t);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Loads on the caller's thread in the order Root, Intermed, Other, Personal. The first
	 * exception propagates and skips the remaining panels.
	 */
	public void _doLoadTable() throws Exception {
		if (isTabVisible("ROOT")) {
			RootCertRegistryPanel._doLoadTable();
		}
		if (isTabVisible("INTERMED")) {
			IntermedCertRegistryPanel._doLoadTable();
		}
		if (isTabVisible("OTHEREE")) {
			OtherCertRegistryPanel._doLoadTable();
		}
		if (isTabVisible("PERSONAL")) {
			PersonalCertRegistryPanel._doLoadTable();
		}
	}

	/**
	 * Hidden tabs' panels are changed too, so a tab shown later matches.
	 */
	public void setCloseButtonVisible(boolean visible) {
		RootCertRegistryPanel.getCloseButton().setVisible(visible);
		IntermedCertRegistryPanel.getCloseButton().setVisible(visible);
		PersonalCertRegistryPanel.getCloseButton().setVisible(visible);
		OtherCertRegistryPanel.getCloseButton().setVisible(visible);
	}

	public ActionListener[] getCloseButtonActionListeners() {
		// Returns an empty array, not null, before any listener is added, and otherwise a new
		// array in the order the listeners were added.
		if (CloseButtonActionListeners == null) {
			return new ActionListener[0];
		}
		int n = CloseButtonActionListeners.size();
		ActionListener[] actionlisteners = new ActionListener[n];
		for (int i = 0; i < n; i++) {
			actionlisteners[i] = (ActionListener) CloseButtonActionListeners.elementAt(i);
		}
		return actionlisteners;
	}

	public void addCloseButtonActionListener(ActionListener l) {
		// A null listener is ignored. There is no duplicate check, so adding a listener twice
		// records and attaches it twice.
		if (l == null) {
			return;
		}
		// Register the actionlistener locally.
		if (CloseButtonActionListeners == null) {
			CloseButtonActionListeners = new Vector<ActionListener>();
		}
		CloseButtonActionListeners.addElement(l);
		// The listener is attached to all four panels' close buttons, whether their tabs are
		// visible or not.
		RootCertRegistryPanel.getCloseButton().addActionListener(l);
		IntermedCertRegistryPanel.getCloseButton().addActionListener(l);
		PersonalCertRegistryPanel.getCloseButton().addActionListener(l);
		OtherCertRegistryPanel.getCloseButton().addActionListener(l);
	}

	/**
	 * Lets callers of the interface place this panel in a container.
	 */
	public Component getComponent() {
		return this;
	}


	public boolean isReadOnly() {
		return ReadOnly;
	}

	/**
	 * Updates the flag and all four panels, including hidden ones.
	 */
	public void setReadOnly(boolean readonly) {
		ReadOnly = readonly;
		RootCertRegistryPanel.setReadOnly(readonly);
		IntermedCertRegistryPanel.setReadOnly(readonly);
		PersonalCertRegistryPanel.setReadOnly(readonly);
		OtherCertRegistryPanel.setReadOnly(readonly);
	}

}
