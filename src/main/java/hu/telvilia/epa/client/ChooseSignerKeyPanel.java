/*
 * Lets the user choose whether the signing key lives in a key store file (.pfx or .p12) or on a
 * PKCS11 cryptographic device, then checks that choice and saves it to the signer key
 * configuration. initGUI builds the controls, either into the holder card's main panel or into
 * this panel, and updateGUIContent resets the radio buttons and the card shown. notifyShowed
 * preselects from the stored configuration, then from the keystore type and value given to
 * initGUI. next_ guards next__, which reads the selection and filters the certificates found on a
 * device. If suitable certificates span several slots it asks for one in a modal dialog, then
 * reports missing or bad data or writes, checks, saves and reloads the configuration.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field;
import hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator;
import hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;
import hu.telvilia.epa.EPA;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.gui.ButtonPanelOC;
import telvilia.gui.CardPanel;
import telvilia.gui.ComboBoxWithID;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.RadioButton;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class ChooseSignerKeyPanel extends JPanel
{
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.ChooseSignerKeyPanel");

	/**
	 * Values accepted as the keystore type passed to initGUI; notifyShowed compares KeystoreType
	 * against them to preselect file or device mode.
	 */
	public static final String _KEYSTORE_FILE="file";
	public static final String _KEYSTORE_DEVICE="device";

	protected AppAssistant Assistant;

	protected CardWithBackNextButtons HolderCard;
	protected DialogModalWait        ModalDialog;

	protected RadioButton           PseTypePkcs12;
	protected RadioButton           PseTypePkcs11;
	protected CardPanel             CardPanel;
	protected InputFileNameField    Pkcs12FileNameField;
	protected InputComboField       Pkcs11Combo;

	/**
	 * Written by the OK and Cancel listeners of the certificate choice dialog and read in next__
	 * once setVisible returns.
	 */
	protected int                   Option;
	/**
	 * Set only on the path that shows the certificate choice dialog; next__ clears it first, so on
	 * every other path getSignerCertificate returns null.
	 */
	protected X509Certificate       SignerCertificate;
	/**
	 * Both keystore fields are stored by initGUI and only read later by notifyShowed, where they
	 * override the stored configuration.
	 */
	protected String                KeystoreType;
	protected String                KeystoreValue;

	/**
	 * With a null holder card the GUI is built at once; otherwise the caller must call initGUI
	 * before notifyShowed, updateGUIContent or next_, since these use the components it creates. A
	 * null wait dialog is replaced by DialogModalWait.GetInstance.
	 */
	public ChooseSignerKeyPanel(AppWithConfigManager app_,CardWithBackNextButtons holdercard,DialogModalWait modaldialog_) throws Exception
	{
		super(new BorderLayout());

		Assistant=app_.getAssistant();
		HolderCard=holdercard;

		ModalDialog=modaldialog_;
		if(ModalDialog==null)
		{
			ModalDialog=DialogModalWait.GetInstance(app_,this);
		}

		if(holdercard==null)
		{
			initGUI();
		}
	}

	public AppAssistant getAssistant() { return Assistant; }

	public void initGUI() throws Exception
	{
		initGUI(null,null);
	}

	/**
	 * Builds a radio pair for the keystore type and a card panel with an empty card, a file card
	 * and a device card, so that only the inputs for the selected type are visible.
	 */
	public void initGUI(String keystoretype,String keystorevalue) throws Exception
	{
		KeystoreType=keystoretype;
		KeystoreValue=keystorevalue;

		AppAssistant ass=getAssistant();

		RowPanel rowpanel1=GUI_.CreateRowPanelWithNoBorderMiddleGap();
		TitledBorder titledborder;
		titledborder=GUI_.GetTitledBorder();
		titledborder.setTitle(ass.translateIt("Kulcstároló típusa"));
		rowpanel1.setBorder(titledborder);
		ButtonGroup buttongroup1=new ButtonGroup();
		PseTypePkcs12=new RadioButton(ass.getApp(),"fájl",
		                              "kulcs tárolása fájlban",
		                              "hu.telvilia.epa.client.ChooseSignerKeyPanel#PseTypePkcs12");
		PseTypePkcs12.setSelected(false);
		buttongroup1.add(PseTypePkcs12);
		rowpanel1.addLeft(createSpacer());
		rowpanel1.addRight(PseTypePkcs12);
		PseTypePkcs11=new RadioButton(ass.getApp(),"kriptográfiai eszköz",
		                              "kulcs tárolása fájlban",
		                              "hu.telvilia.epa.client.ChooseSignerKeyPanel#PseTypePkcs11");
		PseTypePkcs11.setSelected(false);
		buttongroup1.add(PseTypePkcs11);
		rowpanel1.addLeft(createSpacer());
		rowpanel1.addRight(PseTypePkcs11);

		RowPanel rowpanel2=GUI_.CreateRowPanelWithNoBorderMiddleGap();
		titledborder=GUI_.GetTitledBorder();
		titledborder.setTitle(ass.translateIt("Kulcstároló adatai"));
		rowpanel2.setBorder(titledborder);
		CardPanel=new CardPanel();
		JPanel emptypanel=new JPanel();
		JPanel panelpkcs12=new JPanel(new GridLayout(2,1));
		JPanel panelpkcs11=new JPanel(new GridLayout(2,1));
		CardPanel.addCard(emptypanel,"empty");
		CardPanel.addCard(panelpkcs12,"pkcs12");
		CardPanel.addCard(panelpkcs11,"pkcs11");
		rowpanel2.addLeft(createSpacer());
		rowpanel2.addRight(CardPanel);

		Pkcs12FileNameField=new InputFileNameField(1000,30);
		Pkcs12FileNameField.getRealComponentAsJComponent().setToolTipText(ass.translateIt("a kulcsot tároló pfx vagy p12 fájl"));
		panelpkcs12.add(new JLabel(ass.translateIt("Fájl:")));
		panelpkcs12.add(Pkcs12FileNameField);
		FileChooser filechooser=Pkcs12FileNameField.getFileChooser();
		filechooser.setPreferredForcedSize(60,40);

		String[] sa={"pfx","p12"};
		String desc=ass.translateIt("kulcstároló fájlok");
		filechooser.setFileFilter(new FileChooserFilter(sa,desc));
		JButton filechooserbutton=Pkcs12FileNameField.getShowFileChooserButton();
		filechooserbutton.setIcon(ass.loadImageIcon("medias/images/epa/telvilia/gui/InputFileNameField/file_chooser_16.png",""));
		filechooserbutton.setDisabledIcon(ass.loadImageIcon("medias/images/epa/telvilia/gui/InputFileNameField/file_chooser_disabled_16.png",""));
		filechooserbutton.setRolloverIcon(ass.loadImageIcon("medias/images/epa/telvilia/gui/InputFileNameField/file_chooser_rollover_16.png",""));

		// Each combo entry's text is a device name and its ID is the library path, as next__ reads
		// them back.
		Pkcs11Combo=ConfigPkcs11Field.ExplorePKCS11DevicesToCombo();
		panelpkcs11.add(new JLabel(ass.translateIt("Kriptográfiai eszköz:")));
		panelpkcs11.add(Pkcs11Combo);

	 	JPanel panel=new JPanel(new BorderLayout());
		panel.add(rowpanel1,"North");
		panel.add(rowpanel2,"Center");

		// Inside a wizard card the content goes into the card's main panel, not into this panel.
		if(HolderCard!=null)
		{
			HolderCard.getMainPanel().add(panel,"Center");
		}
		else
		{
			setLayout(new BorderLayout());
			add(panel,"Center");
		}

		// updateGUIContent runs before the listeners below are attached, so its initial selection
		// does not go through them and it shows the matching card itself.
		updateGUIContent();
		revalidate();
		repaint();

		// The buttons share a ButtonGroup, so each listener only has to show its own card when its
		// button becomes selected.
		PseTypePkcs12.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(PseTypePkcs12.isSelected())
				{
					CardPanel.showCard("pkcs12");
				}
			}
		});
		PseTypePkcs11.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(PseTypePkcs11.isSelected())
				{
					CardPanel.showCard("pkcs11");
				}
			}
		});
	}

	public void reinit()
	{
		updateGUIContent();
	}

	/**
	 * Clears both radio buttons and asks ConfigPkcs11Field for the device list again; the new
	 * combo is used only for its item count. With zero devices the file type is forced and the
	 * device button disabled, so the file card shows; with one or more devices neither is selected
	 * and the empty card stays.
	 */
	public void updateGUIContent()
	{
		PseTypePkcs12.setEnabled(true);
		PseTypePkcs12.setSelected(false);
		PseTypePkcs11.setEnabled(true);
		PseTypePkcs11.setSelected(false);
		InputComboField pkcs11devicescombo=ConfigPkcs11Field.ExplorePKCS11DevicesToCombo();
		if(pkcs11devicescombo.getItemCount()==0)
		{
			PseTypePkcs12.setSelected(true);
			PseTypePkcs11.setEnabled(false);
		}
		CardPanel.showCard("empty");
		if(PseTypePkcs12.isSelected())
		{
			CardPanel.showCard("pkcs12");
		}
		if(PseTypePkcs11.isSelected())
		{
			CardPanel.showCard("pkcs11");
		}
	}

	/**
	 * loadConfig failures are caught, and the panel then goes on with whatever properties the
	 * configurator returns.
	 */
	public void notifyShowed()
	{
		SignerKeyConfigurator signerkeyconfigurator=getConfigManager().getSignerKeyConfigurator();
		try
		{
			signerkeyconfigurator.loadConfig();
		}
		catch(IOException e)
		{
		}
		catch(SignatureException e)
		{
		}
		String psetype=signerkeyconfigurator.getProperty("PSE_TYPE");

		// doClick fires the action listeners above, which show the card for the stored type.
		// "name" holds the device name that next__ saved earlier.
		if("PKCS12".equalsIgnoreCase(psetype))
		{
			Pkcs12FileNameField.setTheText(signerkeyconfigurator.getProperty("PKCS12_KEYSTORE_URL"));
			PseTypePkcs12.doClick();
		}
		else
		if("PKCS11".equalsIgnoreCase(psetype))
		{
			Pkcs11Combo.setSelectedText(signerkeyconfigurator.getProperty("name"));
			PseTypePkcs11.doClick();
		}

		// Runs after the stored configuration, so a type and value given to initGUI win. Here the
		// selection is set directly, without doClick, so the card must be shown explicitly.
		if(!UTIL_.Empty(KeystoreType))
		{
			if(_KEYSTORE_FILE.equals(KeystoreType))
			{
				PseTypePkcs12.setSelected(true);
				CardPanel.showCard("pkcs12");
				if(!UTIL_.Empty(KeystoreValue))
				{
					Pkcs12FileNameField.setText(KeystoreValue);
				}
			}
			if(_KEYSTORE_DEVICE.equals(KeystoreType))
			{
				PseTypePkcs11.setSelected(true);
				CardPanel.showCard("pkcs11");
				if(!UTIL_.Empty(KeystoreValue))
				{
					Pkcs11Combo.setSelectedText(KeystoreValue);
				}
			}
		}
	}
	
	/**
	 * Any Throwable from next__ hides the wait dialog, which may still be up from the device
	 * probe, and goes to the config manager's handler; the result is then false.
	 */
	public boolean next_()
	{
		boolean retval=false;
		
		final AppAssistant ass=getAssistant();
		
		try
		{
			retval=next__();
		}
		catch(Throwable t)
		{
			ModalDialog.hideIt();
			getConfigManager().handleThrowable(this,t,ass.translateIt("Kriptográfiai eszköz felderítése nem sikerült."));
		}
		return retval;
	}
	
	/**
	 * Returns true only when every check passes and the configuration was saved and reloaded.
	 * Every error path shows an alert or returns early and gives false.
	 */
	protected boolean next__()
	{
        SignerCertificate=null;

		SignerKeyConfigurator signerkeyconfigurator=getConfigManager().getSignerKeyConfigurator();

		StringBuffer sb1=new StringBuffer();

		// psetype stays empty when neither radio button is selected, which is reported below as a
		// missing field.
		String psetype="";
		if(PseTypePkcs12.isSelected()) psetype="PKCS12";
		if(PseTypePkcs11.isSelected()) psetype="PKCS11";
		String pkcs12filename=Pkcs12FileNameField.getTheText();
		String pkcs11devicename       ="";
		String pkcs11libraryfilename  ="";
		String origslotid=signerkeyconfigurator.getProperty("slot");
		// The library path is made absolute and its separators changed to '/', so on Windows
		// C:\lib\p11.dll becomes C:/lib/p11.dll. A NullPointerException leaves the values assigned
		// so far; they are null-guarded before being saved.
		try
		{
			pkcs11devicename  =Pkcs11Combo.getSelectedText();
			pkcs11libraryfilename=Pkcs11Combo.getSelectedID();
			File file=new File(pkcs11libraryfilename);
			String filename=file.getAbsolutePath();
			pkcs11libraryfilename=UTIL_Text.Replace(filename,File.separator,"/");
		}
		catch(NullPointerException e)
		{
		}
		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("psetype               : "+psetype              );
			LOGGER.debug("pkcs12filename        : "+pkcs12filename       );
			LOGGER.debug("pkcs11devicename      : "+pkcs11devicename     );
			LOGGER.debug("pkcs11libraryfilename : "+pkcs11libraryfilename);
			LOGGER.debug("origslotid            : "+origslotid           );
		}

		// empty collects required fields left blank and bad collects invalid ones; both feed the
		// single alert built at the end.
		StringBuffer empty=new StringBuffer();
		StringBuffer bad  =new StringBuffer();
		AppAssistant ass=getAssistant();
		if(Util.Empty(psetype))
		{
			ass.addError(empty,"kulcstároló típusa");
		}

		if("PKCS12".equals(psetype))
		{
			if(UTIL_.Empty(pkcs12filename))
			{
				ass.addError(empty,"kulcstároló fájl");
			}
		}
		else
		if("PKCS11".equals(psetype))
		{
			if(UTIL_.Empty(pkcs11devicename))
			{
				ass.addError(empty,"kriptográfiai eszköz neve");
			}
			if(UTIL_.Empty(pkcs11libraryfilename))
			{
				ass.addError(empty,"kriptográfiai eszközt kezelő könyvtár");
			}
		}
		// -1 means no slot found. properslotid becomes the first slot holding a qualifying
		// certificate, or the one picked in the dialog.
		long slotid=-1;
		long properslotid=-1;
		boolean propercert=false;
		StringBuffer _desc =new StringBuffer();
		StringBuffer _error=new StringBuffer();
		// The device is probed only in PKCS11 mode and with a known library; otherwise the method
		// goes straight to the message assembly.
		if("PKCS11".equals(psetype) && !UTIL_.Empty(pkcs11libraryfilename))
		{
			Vector certsvector=new Vector();

			DialogModalWait modaldialog=ModalDialog;
			modaldialog.setMessage(ass.translateIt("Kriptográfiai eszköz vizsgálata folyamatban ..."));
			modaldialog.showIt();
			// The wait dialog is shown only for this call. certsvector comes back holding
			// two-element vectors of a Long slot number and an X509Certificate, and _desc and
			// _error receive text for the alert.
			slotid=ConfigPkcs11Field.ExploreSlotID(pkcs11libraryfilename,signerkeyconfigurator,certsvector,_desc,_error);
			if(LOGGER.isDebugEnabled())
			{
				StringBuffer logsb=new StringBuffer();
				logsb.append("After ConfigPkcs11Field.ExploreSlotID:");
				logsb.append("\n\t slotid=");
				logsb.append(slotid);
				logsb.append("\n\t desc=");
				logsb.append(_desc);
				logsb.append("\n\t error=");
				logsb.append(_error);
				logsb.append("\n\n");
				LOGGER.debug(logsb);
			}
			modaldialog.hideIt();

			boolean ok=true;
			// A -1 slot counts as an unrecognised device only when no error text came back. With
			// error text the certificate checks still run.
			if(_error.length()<=0 && slotid==-1)
			{
				ass.addError(bad,"kriptográfiai eszköz nem ismerhető fel");
				ok=false;
			}

    	    ComboBoxWithID certificatescombo=new ComboBoxWithID();
    	    Vector certificatesvector=new Vector();
			Object initialSelectionValue=null;

			if(ok)
			{
				if(certsvector.size()==0)
				{
					ass.addError(bad,"a kriptográfiai eszköz nem tartalmaz tanúsítványt");
				}
				else
				{
					boolean allcertificateinsameslot=true;
					TreeSet slotset=new TreeSet();
					int n=certsvector.size();
					for(int i=0;i<n;i++)
					{
						Vector v=(Vector)certsvector.elementAt(i);
						Long long_=(Long)v.elementAt(0);
						X509Certificate x509certificate=(X509Certificate)v.elementAt(1);
						if(LOGGER.isDebugEnabled())
						{
							sb1.setLength(0);
							sb1.append("[");
							sb1.append(i);
							sb1.append("] ");
							sb1.append("Certificate found in PKCS#11 device: ");
							sb1.append("slot=");
							sb1.append(long_);
							sb1.append(" ");
							sb1.append(Util.CertificateDescription(x509certificate));
							LOGGER.debug(sb1);
						}

						// A certificate qualifies only if it is an end certificate and passes both
						// the key usage and the policy check. Non-qualifying ones are logged but
						// skipped.
						if(   EPA.IsEndCertificate(x509certificate)
						   && EPAClientUtils.CheckKeyUsage(x509certificate)
						   && EPAClientUtils.CheckCertificatePolicy(x509certificate)
						  )
						{
							propercert=true;
							if(properslotid==-1)
							{
								properslotid=long_.longValue();
							}
							// The combo ID is the slot number and the text shows CN, serial and
							// slot. certificatesvector is filled in the same order, so a combo
							// index also indexes the certificate.
							slotset.add(long_);
							String id=""+long_;
							sb1.setLength(0);
							sb1.append("CN=");
							sb1.append(CommonUtils.ParseSubjectCommonName(x509certificate));
							sb1.append(" [");
							sb1.append(x509certificate.getSerialNumber());
							sb1.append("]");
							sb1.append(" (");
							sb1.append(ass.translateIt("slot:"));
							sb1.append(long_);
							sb1.append(")");
							String text=sb1.toString();
							certificatescombo.addItem(id,text);
							certificatesvector.addElement(x509certificate);
							if(id.equals(origslotid))
							{
								initialSelectionValue=new String(text);
							}
						}
					}
					// The choice dialog appears only when qualifying certificates lie in two or
					// more distinct slots. Slots 1 and 3 trigger it; two certificates both in slot
					// 1 do not, and slot 1 is used.
					if(slotset.size()>1)
					{
						allcertificateinsameslot=false;
					}

					if(allcertificateinsameslot==false)
					{
						if(certificatescombo.getItemCount()>1)
						{
							{
								Icon icon=ass.loadImageIcon("medias/images/epa/client/CardChooseSignerKey_/SmartcardToken.gif","");
								String title=ass.translateIt("Válasszon aláíró tanúsítványt !");
								Object[] args={Pkcs11Combo.getSelectedText()};
								String message=ass.translateIt("{0} kulcstárolóban levő aláírás célú tanúsítványok:",args);
								JPanel messagepanel=new JPanel(new BorderLayout());
									{
										JPanel panel1=new JPanel(new GridLayout(2,1));
										{
											JLabel label=new JLabel(message);
											label.setIcon(icon);
											panel1.add(label,"North");
											panel1.add(certificatescombo,"Center");
											panel1.setBorder(GUI_.GetEmptyBorder(5,5,5,5));
										}
										messagepanel.add(panel1,"North");
									}
									final DialogLoginGUIComponent.CertificateFeedbackPanel certfeedbackpanel=new DialogLoginGUIComponent.CertificateFeedbackPanel();
									final TitledBorder titledborder;
									{
										JPanel panel2=new JPanel(new BorderLayout());
											{
												titledborder=GUI_.GetTitledBorder();
												JPanel panel3=new JPanel(new BorderLayout());
												panel3.add(certfeedbackpanel,"Center");
												panel3.setBorder(titledborder);
												panel2.add(panel3);
												panel2.setBorder(GUI_.GetEmptyBorder(5,5,5,5));
											}
											messagepanel.add(panel2,"Center");
									}
			
								messagepanel.revalidate();
			
								{
									// The combo is widened to the preferred width of a 40-column
									// text field, and the feedback panel gets the same width.
									JTextField x=new JTextField(40);
									Dimension d=x.getPreferredSize();
									int w=d.width;
									d=certificatescombo.getPreferredSize();
									d.width=w;
									certificatescombo.setPreferredSize(d);
									certfeedbackpanel.setPreferredWidth(d.width);
								}
			
								certfeedbackpanel.setCertificate(null);
								messagepanel.revalidate();
			
								// The feedback panel starts on the first qualifying certificate,
								// index 0 of certificatesvector, which also becomes
								// SignerCertificate until the user picks another entry.
								if(certificatesvector.size()>0)
								{
									X509Certificate certificate=(X509Certificate)certificatesvector.elementAt(0);
									certfeedbackpanel.setCertificate(certificate);
									if(Util.ContainsQcCompliance(certificate))
									{
										titledborder.setTitle(getAssistant().translateIt("Minősített tanúsítvány"));
									}
									else
									{
										titledborder.setTitle(getAssistant().translateIt("Fokozott biztonságú tanúsítvány"));
									}
									messagepanel.revalidate();
									messagepanel.repaint();
									SignerCertificate=(X509Certificate)certificatesvector.elementAt(0);
								}
			
								// Deselection events are ignored. On a selection the certificate
								// at the same index is stored and shown, and the border title is
								// set by whether it contains a QC compliance statement.
								certificatescombo.addItemListener(new ItemListener()
								{
									public void itemStateChanged(ItemEvent e)
									{
										if(e.getStateChange()!=ItemEvent.SELECTED)
										{
											return;
										}
										X509Certificate certificate=(X509Certificate)certificatesvector.elementAt(certificatescombo.getSelectedIndex());
										SignerCertificate=certificate;
										certfeedbackpanel.setCertificate(certificate);
										if(Util.ContainsQcCompliance(certificate))
										{
											titledborder.setTitle(getAssistant().translateIt("Minősített tanúsítvány"));
										}
										else
										{
											titledborder.setTitle(getAssistant().translateIt("Fokozott biztonságú tanúsítvány"));
										}
									}
								});

								// Modal dialog owner: the enclosing dialog if there is one, else
								// the enclosing frame, else the application frame.
								// setVisible(true) blocks until an OK or Cancel handler disposes the
								// dialog or the window is closed.
								Dialog parentdialog=AppAssistant.GetParentDialog(this);
								JDialog dialog_=null;
								if(parentdialog!=null)
								{
									dialog_=new JDialog(parentdialog,true);
								}
								else
								{
									Frame parentframe=AppAssistant.GetParentFrame(this);
									if(parentframe==null)
									{
										parentframe=ass.getApp().getFrame();
									}
									dialog_=new JDialog(parentframe,true);
								}
								final JDialog dialog=dialog_;

								dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
								dialog.setTitle(title);
								dialog.getContentPane().setLayout(new BorderLayout());
								{
									final ButtonPanelOC buttonpanel=new ButtonPanelOC();
									buttonpanel.initWithDefaults(ass.getApp(),
									                             "hu.telvilia.epa.client.ChooseSignerKeyPanel#Dialog_OkButton",
									                             "hu.telvilia.epa.client.ChooseSignerKeyPanel#Dialog_CancelButton");
									dialog.getContentPane().add(buttonpanel,"South");
									buttonpanel.OkButton.setText(ass.translateIt("tanúsítvány kiválasztása"));
									buttonpanel.OkButton.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent e)
										{
											Option=0;
											dialog.dispose();
										}
									});
									buttonpanel.CancelButton.setText(ass.translateIt("vissza"));
									buttonpanel.CancelButton.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent e)
										{
											Option=1;
											dialog.dispose();
										}
									});
								}
								dialog.getContentPane().add(messagepanel,"Center");
			
								dialog.pack();
								dialog.setResizable(true);
								if(HolderCard==null)
								{
									dialog.setLocationRelativeTo(this);
								}
								else
								{
									dialog.setLocationRelativeTo(HolderCard);
								}
								// 0: ok, 1: cancel, -1: dialog closed without a choice
								Option=-1;
								dialog.setVisible(true);
								// Cancel or closing the window returns false before any property
								// is written.
								if(Option!=0)
								{
									return false;
								}
							}

							// The chosen entry's ID is its slot number. If it does not parse, the
							// first qualifying slot is kept.
							String id=certificatescombo.getSelectedID();
							try
							{
								properslotid=Long.parseLong(id);
							}
							catch(NumberFormatException e)
							{
							}
						}
					}
				}

				if(!propercert)
				{
					ass.addError(bad,"nincs jelen közigazgatási, ügyfélhez kapcsolódó aláíró tanúsítvány");
				}
				// Device properties are set here, before the error check below, so they stay in
				// the configurator even when the alert path returns false.
				if(properslotid!=-1)
				{
					signerkeyconfigurator.setProperty("PSE_TYPE" ,psetype);
					signerkeyconfigurator.setProperty("name"     ,pkcs11devicename);
					signerkeyconfigurator.setProperty("library"  ,pkcs11libraryfilename);
					signerkeyconfigurator.setProperty("slot"     ,""+properslotid);
				}
			}
		}
		 
		// Required fields come first, then invalid ones with the probe's error and description
		// text. The text from the probe appears only when bad is non-empty.
		StringBuffer sb=new StringBuffer();
		if(!UTIL_.Empty(empty))
		{
			sb.append(ass.translateIt("A következő adatok megadása kötelező:"));
			sb.append(UTIL_.CRLF);
			sb.append(empty);
		}
		if(!UTIL_.Empty(sb))
		{
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
		}

		if(!UTIL_.Empty(bad))
		{
			sb.append(ass.translateIt("A következő adatok megadása hibás:"));
			sb.append(UTIL_.CRLF);
			sb.append(bad);
			sb.append(UTIL_.CRLF);
			sb.append(UTIL_.CRLF);
			if(_error.length()>0)
			{
				sb.append(ass.translateIt("A hiba:"));
				sb.append(UTIL_.CRLF);
				sb.append(_error);
				sb.append(UTIL_.CRLF);
				sb.append(UTIL_.CRLF);
			}
			if(_desc.length()>0)
			{
				sb.append(ass.translateIt("További információ:"));
				sb.append(UTIL_.CRLF);
				sb.append(_desc);
			}
		}
		// Any collected message means failure: it is shown as an alert and nothing is saved.
		if(!UTIL_.Empty(sb))
		{
			ass.normalAppAlert(this,sb.toString());
			return false;
		}

		if(pkcs11devicename     ==null) pkcs11devicename     ="";
		if(pkcs11libraryfilename==null) pkcs11libraryfilename="";
		// Both the file and the device fields are written whatever the type, so the PKCS12 path
		// also stores the combo's device name and library. The slot is written only on the device
		// path above.
		signerkeyconfigurator.setProperty("PSE_TYPE" ,psetype);
		signerkeyconfigurator.setProperty("PKCS12_KEYSTORE_URL",pkcs12filename);
		signerkeyconfigurator.setProperty("name"     ,pkcs11devicename     );
		signerkeyconfigurator.setProperty("library"  ,pkcs11libraryfilename);

		// The PKCS11 config file always lives in the configurator's folder under a fixed name, and
		// its path must be set before createPkcs11ConfigFile is called.
		File pkcs11configfile=new File(signerkeyconfigurator.getAbsoluteFolderName(),"pkcs11_config.cfg");
		signerkeyconfigurator.setProperty("PKCS11_CONFIG_FILE",pkcs11configfile.getAbsolutePath());
		signerkeyconfigurator.createPkcs11ConfigFile();

		try
		{
			// checkConfig reports problems as NormalAppAlertException, whose message is shown as
			// is.
			signerkeyconfigurator.checkConfig();
		}
		catch(NormalAppAlertException nale)
		{
			getAssistant().normalAppAlert(this,nale.getMessage());
			return false;
		}

		try
		{
			// Reloading right after saving makes the configurator hold what was written.
			signerkeyconfigurator.saveConfig();
			signerkeyconfigurator.loadConfig();
		}
		catch(IOException e)
		{
			getAssistant().normalAppAlert(this,getAssistant().translateIt("A beállítások mentése nem sikerült.")+UTIL_.CRLF+e.getMessage());
			return false;
		}
		catch(SignatureException e)
		{
			getAssistant().normalAppAlert(this,getAssistant().translateIt("A beállítások mentése nem sikerült.")+UTIL_.CRLF+e.getMessage());
			return false;
		}
		getConfigManager().forceNewControl();
		return true;
	}

	public X509Certificate getSignerCertificate()
	{
		return SignerCertificate;
	}

	/**
	 * Assumes the application implements AppWithConfigManager and its manager is an
	 * EPAConfigManager_; otherwise the casts throw ClassCastException.
	 */
	public EPAConfigManager_ getConfigManager()
	{
		App app=getAssistant().getApp();
		AppWithConfigManager appwithconfigmanager=(AppWithConfigManager)app;
		ConfigManager configmanager=appwithconfigmanager.getConfigManager();
		return (EPAConfigManager_)configmanager;
	}

	/**
	 * The 20-pixel left and right empty border indents the radio buttons and the card panel in
	 * their rows.
	 */
	private JPanel createSpacer()
	{
		JPanel panel=new JPanel();
		panel.setBorder(GUI_.GetEmptyBorder(0,20,0,20));
		return panel;
	}
}
