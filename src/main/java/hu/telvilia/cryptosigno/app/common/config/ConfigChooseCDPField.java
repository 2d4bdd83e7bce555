/*
 * A Swing panel holds an editable text field for a CRL distribution point URL, a button that opens
 * a modal certificate-registry dialog, and a button that clears the field. Picking a certificate
 * in the dialog, through a CERT_SELECTED property event or a tab's OK button, calls
 * setTextByCertificate. That method writes the certificate's first distribution point starting
 * with "http" into the field and, when an issuer field is linked, fills it with the issuer that
 * the config manager's certificate checker finds. The dialog is built lazily, once, and then
 * reused; which tabs it shows follows four enable flags read on every show. Most InputField
 * methods forward to the inner text field.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ComponentOnPanel;
import telvilia.gui.InputField;
import telvilia.gui.InputTextField;
import telvilia.gui.LinePanel;

/** Panel with a text field holding a CRL distribution point URL. <br>
 * A button brings up a dialog to choose a certificate from the registry whose CDP fills the field,
 * another button clears the field.
 */
public class ConfigChooseCDPField extends JPanel implements InputField,ComponentOnPanel
	{
	protected JPanel HolderPanel;
	protected InputTextField CDPTextField;
	/**
	 * Optional linked field for the issuer of the chosen certificate; its content is only ever
	 * derived, so every path that assigns it also makes it non-editable.
	 */
	protected ConfigChooseCertField IssuerCertField;
	protected JButton ChooseCertButton;
	protected JButton DeleteFieldContentButton;
	protected AbstractConfigurator Configurator;
	/**
	 * Enable flags for the registry tabs; setVisible_ reads them each time the dialog opens, so a
	 * change takes effect on the next show even after the dialog exists.
	 */
	protected boolean EnableChooseFromRoot;
	protected boolean EnableChooseFromIntermed;
	protected boolean EnableChooseFromOtherEE;
	protected boolean EnableChooseFromPersonal;
	/**
	 * Stays null until the first showDialog call; updateUI and the close-button listeners rely on
	 * it being assigned by then.
	 */
	protected ConfigChooseCDPFieldDialog Dialog;
	/**
	 * Assigned as a side effect of the dialog constructor, so it is null until the dialog has been
	 * created.
	 */
	protected CertRegistryTabPanel CertRegistryTabPanel;

	public ConfigChooseCDPField(AbstractConfigurator configurator)
		{
		this(configurator,null);
		}
	
	/**
	 * Passing a null issuercertfield is allowed and simply disables all issuer handling.
	 */
	public ConfigChooseCDPField(AbstractConfigurator configurator,ConfigChooseCertField issuercertfield)
		{
		super(new BorderLayout());
		
		Configurator = configurator;
		AppAssistant ass = getAssistant();
		
		// Checked up front because getConfigManager later casts the app to AppWithConfigManager
		// when the configurator has no manager of its own; failing here surfaces the problem at
		// construction instead of on first use.
		if (!(ass.getApp() instanceof AppWithConfigManager))
			throw new IllegalArgumentException("configurator.getAssistant().getApp() must be instance of AppWithConfigManager");
		
		HolderPanel = new LinePanel();

		int textwidth = Configurator.getSettingsPanelTextWidth();
		CDPTextField = new InputTextField("",1000,textwidth);
		CDPTextField.setEditableState(true);
		IssuerCertField = issuercertfield;
		if (IssuerCertField!=null)
			IssuerCertField.setEditableState(false);
		
		ChooseCertButton = ButtonFactory.CreateButton(ButtonFactory.ADDRESSDIR,ass.getApp(),"v\u00E1laszt\u00E1s","tan\u00FAs\u00EDtv\u00E1ny v\u00E1laszt\u00E1sa nyilv\u00E1ntart\u00E1sb\u00F3l",ConfigChooseCDPField.class.getName()+"#ChooseCertButton");
		ChooseCertButton.setMnemonic(KeyEvent.VK_L);
		ChooseCertButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					doChooseCert();
					}
				}
			);

		DeleteFieldContentButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE,ass.getApp(),"t\u00F6rl\u00E9s","a mez\u0151 tartalm\u00E1nak t\u00F6rl\u00E9se",ConfigChooseCDPField.class.getName()+"#DeleteFieldContentButton");
		DeleteFieldContentButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					// A null certificate makes setTextByCertificate clear both the URL field and
					// the issuer field without filling anything.
					setTextByCertificate(null);
					}
				}
			);
		
		// By default only the root tab is offered in the dialog.
		EnableChooseFromRoot = true;
		EnableChooseFromIntermed = false;
		EnableChooseFromOtherEE = false;
		EnableChooseFromPersonal = false;

		HolderPanel.add(CDPTextField);
		HolderPanel.add(ChooseCertButton);
		HolderPanel.add(DeleteFieldContentButton);
		add(HolderPanel);

		revalidate();
		
		// give the text field and the buttons the same height
		int h = CDPTextField.getPreferredSize().height;
		// The tallest of the text field and the choose button sets the shared height, and the
		// delete button is not consulted; for example a field of 22 px and a button of 26 px make
		// all three 26 px high.
		h = Math.max(h,ChooseCertButton.getPreferredSize().height);

		Dimension d;

		d = CDPTextField.getPreferredSize();
		d.height = h;
		CDPTextField.setPreferredSize(d);
		// setSize applies the height right away, while setPreferredSize keeps it for later
		// layouts.
		CDPTextField.setSize(d);

		d = ChooseCertButton.getPreferredSize();
		d.height = h;
		ChooseCertButton.setPreferredSize(d);
		ChooseCertButton.setSize(d);

		d = DeleteFieldContentButton.getPreferredSize();
		d.height = h;
		DeleteFieldContentButton.setPreferredSize(d);
		DeleteFieldContentButton.setSize(d);

		// Lays the holder out again using the adjusted preferred sizes.
		revalidate();
		}

	public String getText()
		{
		return getTheText();
		}

	public void setText(String text)
		{
		setTheText(text);
		}

	public String getTheText()
		{
		return CDPTextField.getTheText();
		}

	public void setTheText(String text)
		{
		CDPTextField.setTheText(text);
		// Moving the caret to the start keeps the beginning of a long URL visible.
		CDPTextField.setCaretPosition(0);
		}

	public String getSelectedText()
		{
		return CDPTextField.getSelectedText();
		}

	public int getSelectionEnd()
		{
		return CDPTextField.getSelectionEnd();
		}

	public int getSelectionStart()
		{
		return CDPTextField.getSelectionStart();
		}

	public void select(int selStart,int selEnd)
		{
		 CDPTextField.select(selStart,selEnd);
		}

	public void selectAll()
		{
		CDPTextField.selectAll();
		}

	public void setEditable(boolean flag)
		{
		setEditableState(flag);
		}

	/**
	 * The issuer field is forced back to non-editable even when flag is true, while both buttons
	 * follow flag.
	 */
	public void setEditableState(boolean flag)
		{
		CDPTextField.setEditableState(flag);
		if (IssuerCertField!=null)
			IssuerCertField.setEditableState(false);
		ChooseCertButton.setEnabled(flag);
		DeleteFieldContentButton.setEnabled(flag);
		}

	public boolean isEditableState()
		{
		return CDPTextField.isEditable();
		}

	public boolean isFocused()
		{
		return CDPTextField.isFocused();
		}

	public void enableDefaultColors(boolean flag)
		{
		CDPTextField.enableDefaultColors(flag);
		if (IssuerCertField!=null)
			IssuerCertField.enableDefaultColors(flag);
		}

	public void enableFocusChangeColoring(boolean flag)
		{
		CDPTextField.enableFocusChangeColoring(flag);
		if (IssuerCertField!=null)
			IssuerCertField.enableFocusChangeColoring(flag);
		}

	public boolean isValidContent()
		{
		return CDPTextField.isValidContent();
		}

	public void setFocusReceivingEnabled(boolean enabled)
		{
		CDPTextField.setFocusReceivingEnabled(enabled);
		}

	public void transferFocus()
		{
		CDPTextField.transferFocus();
		}

	public boolean isEmpty()
		{
		return CDPTextField.isEmpty();
		}
	
	public boolean isEnabled()
		{
		boolean enabled = true;
		// Any Throwable is swallowed and the panel then reports enabled, which also covers a call
		// made before CDPTextField is assigned during construction.
		try { enabled = CDPTextField.isEnabled(); } catch (Throwable t) { }
		return enabled;
		}
	
	/**
	 * Unlike setEditableState, this also passes the state on to the issuer field.
	 */
	public void setEnabled(boolean enabled)
		{
		CDPTextField.setEnabled(enabled);
		if (IssuerCertField!=null)
			IssuerCertField.setEnabled(enabled);
		ChooseCertButton.setEnabled(enabled);
		DeleteFieldContentButton.setEnabled(enabled);
		}

	public void requestFocus()
		{
		CDPTextField.requestFocus();
		}

	public Component getRealComponent()
		{
		return CDPTextField;
		}

	public JComponent getRealComponentAsJComponent()
		{
		return CDPTextField;
		}

	public void setEnableChooseFromRoot(boolean enable)
		{
		EnableChooseFromRoot = enable;
		}

	public boolean getEnableChooseFromRoot()
		{
		return EnableChooseFromRoot;
		}

	public void setEnableChooseFromIntermed(boolean enable)
		{
		EnableChooseFromIntermed = enable;
		}

	public boolean getEnableChooseFromIntermed()
		{
		return EnableChooseFromIntermed;
		}

	public void setEnableChooseFromOtherEE(boolean enable)
		{
		EnableChooseFromOtherEE = enable;
		}

	public boolean getEnableChooseFromOtherEE()
		{
		return EnableChooseFromOtherEE;
		}

	public void setEnableChooseFromPersonal(boolean enable)
		{
		EnableChooseFromPersonal = enable;
		}

	public boolean getEnableChooseFromPersonal()
		{
		return EnableChooseFromPersonal;
		}

	public AppAssistant getAssistant()
		{
		return Configurator.getAssistant();
		}
	
	/**
	 * The configurator's own manager is preferred; the fallback cast is safe only because the
	 * constructor rejected apps that are not AppWithConfigManager.
	 */
	public ConfigManager getConfigManager()
		{
		ConfigManager configmanager = null;
		if (Configurator.getConfigManager()!=null)
			configmanager = Configurator.getConfigManager();
		else
			{
			AppWithConfigManager appwcm = (AppWithConfigManager) getAssistant().getApp();
			configmanager = appwcm.getConfigManager();
			}
		return configmanager;
		}
	
	/**
	 * The name is kept on the inner text field rather than on the panel, so getName returns the
	 * field's name.
	 */
	public void setName(String name)
		{
		CDPTextField.setName(name);
		}
	
	public String getName()
		{
		return CDPTextField.getName();
		}

	public void setIssuerCertField(ConfigChooseCertField issuercertfield)
		{
		IssuerCertField = issuercertfield;
		if (IssuerCertField!=null)
			IssuerCertField.setEditableState(false);
		}
	
	public ConfigChooseCertField getIssuerCertField()
		{
		return IssuerCertField;
		}
	
	protected void setTextByCertificate(X509Certificate certificate)
		{
		// Both fields are cleared first, so a certificate without a matching distribution point
		// leaves them empty.
		CDPTextField.setText("");
		if (IssuerCertField!=null) IssuerCertField.setText("");
	
		if (certificate!=null)
			{
			String[] cdps = Util.GetCRLDistributionPoints(certificate,null);
				
			// the first http distribution point is taken
			for (int i=0;i<cdps.length;i++)
				if (cdps[i].toLowerCase().startsWith("http"))
					{
					CDPTextField.setText(cdps[i]);
					break;
					}

			if (IssuerCertField!=null)
				{
				// Any failure while looking up the issuer is ignored, and the issuer field then
				// stays empty.
				IssuerCertField.setText("");
				try
					{
					X509Certificate issuercert = getConfigManager().getControl().serviceGetCertificateChecker().issuerOfCertificate(certificate);
					if (issuercert!=null)
						IssuerCertField.setTextByCertificate(issuercert);
					}
				catch(Exception e) {}
				}
			}
		
		CDPTextField.setCaretPosition(0);
		}

	protected void doChooseCert()
		{
		// showDialog runs on a new thread so the button's action listener returns at once, and the
		// Swing work inside showDialog is handed to SwingHelper.RunOnEventDispatchThread.
		Runnable r = new Runnable()
			{
			public void run()
				{
				showDialog();
				}	
			};
			
		Thread t = new Thread(r);
		t.start();
		}
	
	public void showDialog()
		{
		// The null check and the creation happen under the panel's lock, so two quick clicks that
		// start two threads are serialized here.
		synchronized (this)
		{
		if (Dialog==null)
			{
			try
				{
				// A wait cursor is shown while the dialog is built, and the finally block restores
				// the normal cursor even if construction throws.
				getAssistant().setWaitCursor();
				
				Runnable r = new Runnable()
					{
					public void run()
						{
						Dialog = new ConfigChooseCDPFieldDialog(ConfigChooseCDPField.this);
						}
					};
					
				SwingHelper.RunOnEventDispatchThread(r);
				}
			finally
				{
				getAssistant().setNormalCursor();
				}
			}
		}
		
		// This runs outside the lock, so a modal show does not hold the panel's monitor, and the
		// title is translated again on every show.
		Dialog.showWithTitle(getAssistant().translateIt("Tan\u00fas\u00edtv\u00e1ny v\u00e1laszt\u00e1sa"));
		}
	
	/**
	 * A ConfigManager3 gets the database-backed registry panel, and any other manager gets the
	 * file-backed one; both get scrolling tabs and a close button that hides Dialog, which has
	 * been assigned by the time anyone can click it.
	 */
	protected CertRegistryTabPanel createCertRegistryTabPanel()
		{
		CertRegistryTabPanel crt = null;
		
		if (getConfigManager() instanceof ConfigManager3)
			{
			ConfigManager3 configmanager3 = (ConfigManager3) getConfigManager();
			CertDatabaseRegistryTabPanel certregistrytabpanel = new CertDatabaseRegistryTabPanel(configmanager3);
			certregistrytabpanel.setCloseButtonVisible(true);
			certregistrytabpanel.addCloseButtonActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						Dialog.setVisible(false);
						}
					}
				);
			certregistrytabpanel.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			crt = certregistrytabpanel;
			}
		else
			{
			CertFilesRegistryTabPanel certregistrytabpanel = new CertFilesRegistryTabPanel(getConfigManager());
			certregistrytabpanel.setCloseButtonVisible(true);
			certregistrytabpanel.addCloseButtonActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						Dialog.setVisible(false);
						}
					}
				);
			certregistrytabpanel.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			crt = certregistrytabpanel;
			}
		
		return crt;
		}
	
	public void updateUI()
		{
		super.updateUI();
		if (Dialog!=null) SwingUtilities.updateComponentTreeUI(Dialog);
		}

	/**
	 * A modal dialog that wraps the owner's registry tab panel and writes the chosen certificate
	 * back through owner.setTextByCertificate.
	 */
	protected static class ConfigChooseCDPFieldDialog
		extends JDialog
		{
		protected boolean AlreadyPacked;
		final ConfigChooseCDPField owner;
		
		protected ConfigChooseCDPFieldDialog(final ConfigChooseCDPField owner)
			{
			// Modal and parented to the application frame, so showing it blocks input to that
			// frame.
			super(owner.getAssistant().getApp().getFrame(),"",true);
			this.owner = owner;
			addWindowListener
				(
				new WindowAdapter()
					{
					// Closing only hides the dialog, so the dialog and its loaded tables are kept
					// for reuse.
					public void windowClosing(WindowEvent e)
						{
						setVisible(false);
						}					
					}
				);
			
			owner.CertRegistryTabPanel = owner.createCertRegistryTabPanel();
			
			// ROOT and INTERMED always exist; the END check then selects between two registry
			// layouts, a single END tab or separate OTHEREE and PERSONAL tabs.
			owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").setEnableViewOperationOnTableRowDoubleClick(false);
			owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").setEnableViewOperationOnTableRowDoubleClick(false);
			if (owner.CertRegistryTabPanel.getCertificateRegistryPanel("END")==null)
				{
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").setEnableViewOperationOnTableRowDoubleClick(false);
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").setEnableViewOperationOnTableRowDoubleClick(false);
				}
			else
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").setEnableViewOperationOnTableRowDoubleClick(false);
				
			// One listener is shared by every tab; the event's new value is cast to
			// X509Certificate, then written into the fields before the dialog hides.
			PropertyChangeListener pcl =
				new PropertyChangeListener()
					{
					public void propertyChange(PropertyChangeEvent e)
						{
						if ("CERT_SELECTED".equals(e.getPropertyName()))
							{
							X509Certificate cert = (X509Certificate) e.getNewValue();
							owner.setTextByCertificate(cert);
							setVisible(false);
							}
						}
					};
				
			owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").addPropertyChangeListener("CERT_SELECTED",pcl);
			owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").addPropertyChangeListener("CERT_SELECTED",pcl);
			if (owner.CertRegistryTabPanel.getCertificateRegistryPanel("END")==null)
				{
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").addPropertyChangeListener("CERT_SELECTED",pcl);
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").addPropertyChangeListener("CERT_SELECTED",pcl);
				}
			else
				owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").addPropertyChangeListener("CERT_SELECTED",pcl);

			JButton okbutton;
			
			// Each tab's OK button is made visible and reads that tab's own selected certificate,
			// which may be null, and then clears the fields.
			okbutton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").getOkButton();
			okbutton.setVisible(true);
			okbutton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("ROOT").getSelectedCertificate();
						owner.setTextByCertificate(cert);
						setVisible(false);
						}
					}
				);

			okbutton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").getOkButton();
			okbutton.setVisible(true);
			okbutton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("INTERMED").getSelectedCertificate();
						owner.setTextByCertificate(cert);
						setVisible(false);
						}
					}
				);
			
			if (owner.CertRegistryTabPanel.getCertificateRegistryPanel("END")==null)
				{
				okbutton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").getOkButton();
				okbutton.setVisible(true);
				okbutton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent e)
							{
							X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("OTHEREE").getSelectedCertificate();
							owner.setTextByCertificate(cert);
							setVisible(false);
							}
						}
					);
				okbutton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").getOkButton();
				okbutton.setVisible(true);
				okbutton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent e)
							{
							X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("PERSONAL").getSelectedCertificate();
							owner.setTextByCertificate(cert);
							setVisible(false);
							}
						}
					);
				}
			else
				{
				okbutton = owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").getOkButton();
				okbutton.setVisible(true);
				okbutton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent e)
							{
							X509Certificate cert = owner.CertRegistryTabPanel.getCertificateRegistryPanel("END").getSelectedCertificate();
							owner.setTextByCertificate(cert);
							setVisible(false);
							}
						}
					);
				}
			
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(owner.CertRegistryTabPanel.getComponent(),BorderLayout.CENTER);

			// This call goes through the overridden setVisible, so the setup in setVisible_ runs
			// only for a true value.
			setVisible(false);
			}	
		
		public void showWithTitle(String translatedtitle)
			{
			setTitle(translatedtitle);
			setVisible(true);
			}
			
		/**
		 * Every show and hide, including calls from the background thread and from listeners, is
		 * routed through the event dispatch thread helper.
		 */
		public void setVisible(final boolean visible)
			{
			Runnable r = new Runnable()
				{
				public void run()
					{
					setVisible_(visible);
					}
				};
			SwingHelper.RunOnEventDispatchThread(r);
			}
			
		protected void setVisible_(boolean visible)
			{
			try
				{
				if (visible)
					{
					owner.CertRegistryTabPanel.setTabVisibility("ROOT",owner.getEnableChooseFromRoot());
					owner.CertRegistryTabPanel.setTabVisibility("INTERMED",owner.getEnableChooseFromIntermed());

					if (owner.CertRegistryTabPanel.getCertificateRegistryPanel("END")==null)
						{
						owner.CertRegistryTabPanel.setTabVisibility("OTHEREE",owner.getEnableChooseFromOtherEE());
						owner.CertRegistryTabPanel.setTabVisibility("PERSONAL",owner.getEnableChooseFromPersonal());
						}
					else
						{
						// In the single END layout, the tab is shown when either the other
						// end-entity flag or the personal flag is set.
						boolean b = owner.getEnableChooseFromOtherEE() || owner.getEnableChooseFromPersonal();
						owner.CertRegistryTabPanel.setTabVisibility("END",b);
						}
					
					// Packing, size capping and table loading happen only on the first show, and
					// later shows reuse the size and the loaded data.
					if (!AlreadyPacked)
						{
						pack();
						// limit the dialog to 90% of the screen size
						Dimension d = getSize();
						Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
						// The size is capped at 90% of the screen in each direction; for example a
						// 1920x1080 screen allows at most 1728x972.
						int xx = screensize.width*90/100;
						int yy = screensize.height*90/100;
						if (d.width>xx) d.width = xx;
						if (d.height>yy) d.height = yy;
						setSize(d);
						AlreadyPacked = true;
						owner.CertRegistryTabPanel._doLoadTable();
						}

					// Any earlier selection is reset on each show; the (String) cast picks that
					// overload of setSelectedCertificate.
					owner.CertRegistryTabPanel.setSelectedCertificate((String)null);	
					setLocationRelativeTo(owner.getAssistant().getApp().getFrame());
					}
				super.setVisible(visible);
				}
			catch(Throwable t)
				{
				// Errors during showing or hiding go to the config manager's handler, with the
				// owner panel passed along.
				owner.getConfigManager().handleThrowable(owner,t);
				}
			}
		}
	}
