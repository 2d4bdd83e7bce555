/*
 * Lets the user pick where the signing key lives, either a PKCS#12 key file or a PKCS#11
 * cryptographic device, and writes that choice into a SignerKeyConfigurator. The GUI is built once
 * by initGUI, and updateGUIContent resets the radio buttons and the card shown under them.
 * notifyShowed preloads the saved configuration, and next_ validates the input, probes the device
 * for usable signing certificates and, when they span several slots, asks the user to pick one in
 * a modal dialog before saving and reloading the configuration. The dialog reports back through
 * the shared fields Option and SignerCertificate, which next__ reads after the dialog returns.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field;
import hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;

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
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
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
import telvilia.ext.Worker;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.ext.client.SwingHelper;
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
  /**
   * Shared by all instances; next__ writes its debug traces of the chosen values and the probed
   * certificates here.
   */
  protected static Log LOGGER=LogFactory.getLog(ChooseSignerKeyPanel.class.getName());

  /**
   * The constructors set these once. SignerKeyConfigurator is non-null only with the third
   * constructor, and ConfigManager is null exactly in that case.
   */
  protected AppAssistant                Assistant;
  protected ConfigManager               ConfigManager;
  protected SignerKeyConfigurator       SignerKeyConfigurator;

  // az alatta levo keret
  protected CardWithBackNextButtons     HolderCard;

  // varakoztato
  protected DialogModalWait             ModalDialog;

  /**
   * Both buttons share one ButtonGroup, so at most one is selected; psetype in next__ is derived
   * only from which one is.
   */
  protected RadioButton                 PseTypePkcs12;
  protected RadioButton                 PseTypePkcs11;

  /**
   * Holds three cards named "empty", "pkcs12" and "pkcs11"; the radio buttons switch between the
   * last two.
   */
  protected CardPanel                   CardPanel;

  protected InputFileNameField       Pkcs12FileNameField;
  /**
   * Filled once in initGUI; each item's ID is used as the PKCS#11 library path and its text as the
   * device name.
   */
  protected InputComboField          Pkcs11Combo;

  /**
   * Result of the certificate choice dialog: set to -1 before the dialog is shown, 0 for OK and 1
   * for Cancel. Closing the window leaves it at -1, which next__ treats like Cancel.
   */
  protected int                         Option;

  /**
   * Cleared at the start of next__ and set only by the certificate choice panel, so it is non-null
   * only after a multi-slot choice was offered.
   */
  protected X509Certificate             SignerCertificate;


  /**
   * Empty panel with 20 pixels of left and right padding, used as the left-hand cell of each row
   * so the controls appear indented.
   */
  private JPanel createSpacer()
   {JPanel panel=new JPanel();
    panel.setBorder(GUI_.GetEmptyBorder(0,20,0,20));
    return panel;
   }

  /**
   * Takes the assistant and config manager from the app. If no wait dialog is given, one is
   * obtained for this panel. The GUI is built here only when there is no holder card; otherwise
   * the caller must call initGUI.
   */
  public ChooseSignerKeyPanel(AppWithConfigManager app,
                              CardWithBackNextButtons holdercard,
                              DialogModalWait modaldialog
                             ) throws Exception
   {super(new BorderLayout());
    Assistant=app.getAssistant();
    ConfigManager=app.getConfigManager();
    SignerKeyConfigurator=null;

    HolderCard=holdercard;

    ModalDialog=modaldialog;
    if (ModalDialog==null)
     {ModalDialog=DialogModalWait.GetInstance(app,this);
     }

    if (holdercard==null)
     {initGUI();
     }
   }

  /**
   * Same as the app-based constructor, but with the assistant and config manager passed in
   * directly; the wait dialog is obtained through assistant.getApp().
   */
  public ChooseSignerKeyPanel(AppAssistant assistant,
                              ConfigManager configmanager,
                              CardWithBackNextButtons holdercard,
                              DialogModalWait modaldialog
                             ) throws Exception
   {super(new BorderLayout());
    Assistant=assistant;
    ConfigManager=configmanager;
    SignerKeyConfigurator=null;

    HolderCard=holdercard;

    ModalDialog=modaldialog;
    if (ModalDialog==null)
     {ModalDialog=DialogModalWait.GetInstance(assistant.getApp(),this);
     }

    if (holdercard==null)
     {initGUI();
     }
   }

  /**
   * Works without a config manager: getConfigManager returns null, so next_ reports failures by
   * logging and an alert, and next__ skips forceNewControl.
   */
  public ChooseSignerKeyPanel(AppAssistant assistant,
                              SignerKeyConfigurator signerkeyconfigurator,
                              CardWithBackNextButtons holdercard,
                              DialogModalWait modaldialog
                             ) throws Exception
   {super(new BorderLayout());
    Assistant=assistant;
    ConfigManager=null;
    SignerKeyConfigurator=signerkeyconfigurator;

    HolderCard=holdercard;

    ModalDialog=modaldialog;
    if (ModalDialog==null)
     {ModalDialog=DialogModalWait.GetInstance(assistant.getApp(),this);
     }

    if (HolderCard==null)
     {initGUI();
     }
   }


  public AppAssistant getAssistant()
   {return Assistant;
   }
  public ConfigManager getConfigManager()
   {return ConfigManager;
   }
  /**
   * The configurator given to the constructor takes precedence; otherwise it is fetched from the
   * config manager on every call.
   */
  public SignerKeyConfigurator getSignerKeyConfigurator()
   {if (SignerKeyConfigurator!=null)
     {return SignerKeyConfigurator;
     }
    return getConfigManager().getSignerKeyConfigurator();
   }
  
  
  
  /**
   * This function must be called only once.
   */
  public void initGUI() throws Exception
   {AppAssistant ass=getAssistant();

    // ---- pse type
    RowPanel rowpanel1=null;
    // With a holder card the rows get a wider gap than in the stand-alone panel.
    if (HolderCard!=null)
     {rowpanel1=GUI_.CreateRowPanelWithNoBorderMiddleGap();
     }
    else
     {rowpanel1=GUI_.CreateRowPanelWithNoBorderNarrowGap();
     }
    TitledBorder titledborder=GUI_.GetTitledBorder();
    titledborder.setTitle(ass.translateIt("Kulcstároló típusa"));
    rowpanel1.setBorder(titledborder);

    ButtonGroup buttongroup1=new ButtonGroup();
    // Both buttons start unselected; updateGUIContent then decides which one is selected and
    // enabled.
    PseTypePkcs12=new RadioButton(ass.getApp(),
                                  "fájl",
                                  "kulcs tárolása fájlban",
                                  "hu.telvilia.cryptosigno.app.common.gui.ChooseSignerKeyPanel#PseTypePkcs12");
    PseTypePkcs12.setSelected(false);
    buttongroup1.add(PseTypePkcs12);
    rowpanel1.addLeft(createSpacer());
    rowpanel1.addRight(PseTypePkcs12);

    PseTypePkcs11=new RadioButton(ass.getApp(),
                                  "kriptográfiai eszköz",
                                  "kriptográfiai eszközben",
                                  "hu.telvilia.cryptosigno.app.common.gui.ChooseSignerKeyPanel#PseTypePkcs11");
    PseTypePkcs11.setSelected(false);
    buttongroup1.add(PseTypePkcs11);
    rowpanel1.addLeft(createSpacer());
    rowpanel1.addRight(PseTypePkcs11);

    // ----- Pkcs12 or Pkcs11 or whaterver
    RowPanel rowpanel2=null;
    if (HolderCard!=null)
     {rowpanel2=GUI_.CreateRowPanelWithNoBorderMiddleGap();
     }
    else
     {rowpanel2=GUI_.CreateRowPanelWithNoBorderNarrowGap();
     }
    titledborder=GUI_.GetTitledBorder();
    titledborder.setTitle(ass.translateIt("Kulcstároló adatai"));
    rowpanel2.setBorder(titledborder);

    CardPanel=new CardPanel();

    JPanel emptypanel=new JPanel();
    // Two-row grid: the label sits above its input field.
    JPanel panelpkcs12=new JPanel(new GridLayout(2,1));
    JPanel panelpkcs11=new JPanel(new GridLayout(2,1));

    CardPanel.addCard(emptypanel,"empty");
    CardPanel.addCard(panelpkcs12,"pkcs12");
    CardPanel.addCard(panelpkcs11,"pkcs11");

    rowpanel2.addLeft(createSpacer());
    rowpanel2.addRight(CardPanel);

    // --- pkcs12 config info
    Pkcs12FileNameField=new InputFileNameField(1000,30);
    Pkcs12FileNameField.getRealComponentAsJComponent().
      setToolTipText(ass.translateIt("a kulcsot tároló pfx vagy p12 fájl"));
    panelpkcs12.add(new JLabel(ass.translateIt("Fájl:")));
    panelpkcs12.add(Pkcs12FileNameField);

    FileChooser filechooser=Pkcs12FileNameField.getFileChooser();
    filechooser.setPreferredForcedSize(60,40);
    // The file chooser shows only files ending in pfx or p12.
    String [] sa=new String [] {"pfx","p12"};
    String desc=ass.translateIt("kulcstároló fájlok");
    filechooser.setFileFilter(new FileChooserFilter(sa,desc));
    JButton filechooserbutton=Pkcs12FileNameField.getShowFileChooserButton();
    filechooserbutton.setIcon(ass.loadImageIcon("medias/images/common/gui/ChooseSignerKeyPanel/file_chooser_16.png",""));
    filechooserbutton.setDisabledIcon(ass.loadImageIcon("medias/images/common/gui/ChooseSignerKeyPanel/file_chooser_disabled_16.png",""));
    filechooserbutton.setRolloverIcon(ass.loadImageIcon("medias/images/common/gui/ChooseSignerKeyPanel/file_chooser_rollover_16.png",""));

    // --- pkcs11 config info
    Pkcs11Combo=ConfigPkcs11Field.ExplorePKCS11DevicesToCombo();

    panelpkcs11.add(new JLabel(ass.translateIt("Kriptográfiai eszköz:")));
    panelpkcs11.add(Pkcs11Combo);

    // layout
    JPanel panel=new JPanel(new BorderLayout());
    panel.add(rowpanel1,BorderLayout.NORTH);
    panel.add(rowpanel2,BorderLayout.CENTER);

    // Content goes either into the holder card's main panel or into this panel, never into both.
    if (HolderCard!=null)
     {HolderCard.getMainPanel().add(panel,BorderLayout.CENTER);
     }
    else
     {setLayout(new BorderLayout());
      add(panel,BorderLayout.CENTER);
     }

    // Runs before the action listeners below are attached, so it shows the right card explicitly
    // rather than relying on them.
    updateGUIContent();
    revalidate();
    repaint();


    // ---- actions
    PseTypePkcs12.addActionListener(new ActionListener()
                             {public void actionPerformed(ActionEvent e)
                               {if (PseTypePkcs12.isSelected())
                                 {CardPanel.showCard("pkcs12");
                                 }
                               }
                             });

    PseTypePkcs11.addActionListener(new ActionListener()
                            {public void actionPerformed(ActionEvent e)
                              {if (PseTypePkcs11.isSelected())
                                {CardPanel.showCard("pkcs11");
                                }
                              }
                            });

   }

  public void reinit()
   {updateGUIContent();
   }

  /**
   * Resets both buttons to enabled and unselected. If no PKCS#11 device is found, the file option
   * is preselected and the device option is disabled, so the "pkcs12" card is shown; otherwise
   * neither is selected and the "empty" card stays visible.
   */
  public void updateGUIContent()
   {PseTypePkcs12.setEnabled(true);
    PseTypePkcs12.setSelected(false);

    PseTypePkcs11.setEnabled(true);
    PseTypePkcs11.setSelected(false);

    InputComboField  pkcs11devicescombo=ConfigPkcs11Field.ExplorePKCS11DevicesToCombo();
    // Zero devices means a PKCS#11 choice could never pass validation, so it is offered only when
    // at least one device exists.
    if (pkcs11devicescombo.getItemCount()==0)
     {PseTypePkcs12.setSelected(true);
      PseTypePkcs11.setEnabled(false);
     }
    
    CardPanel.showCard("empty");

    if (PseTypePkcs12.isSelected())
     {CardPanel.showCard("pkcs12");
     }
    if (PseTypePkcs11.isSelected())
     {CardPanel.showCard("pkcs11");
     }
   }

  /**
   * This hook is called when the gui-part shows up.
   */
  public void notifyShowed()
   {Runnable r=new Runnable()
              {public void run()
                {SignerKeyConfigurator signerkeyconfigurator=getSignerKeyConfigurator();

                 // beolvassuk a config filet, de ha gond van vele, nem foglalkozunk vele
                 try
                  {signerkeyconfigurator.loadConfig();
                  }
                 catch (IOException e)
                  {
                  }
                 catch (SignatureException e)
                  {
                  }


                 String psetype=signerkeyconfigurator.getProperty("PSE_TYPE");

                 // The match ignores case; any other PSE_TYPE, or none, leaves the form unchanged.
                 // doClick selects the button and fires the action listener set up in initGUI,
                 // which shows the matching card.
                 if ("PKCS12".equalsIgnoreCase(psetype))
                  {Pkcs12FileNameField.setTheText(signerkeyconfigurator.getProperty("PKCS12_KEYSTORE_URL"));
                   PseTypePkcs12.doClick();
                  }
                 else if ("PKCS11".equalsIgnoreCase(psetype))
                  {Pkcs11Combo.setSelectedText(signerkeyconfigurator.getProperty("name"));
                   PseTypePkcs11.doClick();
                  }
                }
              };
    SwingHelper.RunOnEventDispatchThread(r);
   }


  /**
   * Return value of this function is true if the system should leave this
   * screen (and go to the next one or whereever).
   */
  public boolean next_()
   {boolean retval=false;
    AppAssistant ass=getAssistant();
    try
     {retval=next__();
     }
    catch (Throwable t)
     {ModalDialog.hideIt();
      // With a config manager the failure is handled there; without one it is logged and shown as
      // an alert followed by the throwable's text.
      if (getConfigManager()!=null)
       {getConfigManager().handleThrowable(this,
                                           t,
                                           ass.translateIt("Kriptográfiai eszköz felderítése nem sikerült.")
                                          );
       }
      else
       {LOGGER.error("next__ failed",t);
        ass.normalAppAlert(this,ass.translateIt("Kriptográfiai eszköz felderítése nem sikerült.")+UTIL_.CRLF+t);
       }
     }

    ModalDialog.hideIt();

    return retval;
   }

  protected boolean next__()
   {SignerCertificate=null;
    SignerKeyConfigurator signerkeyconfigurator=getSignerKeyConfigurator();
    StringBuffer sb1=new StringBuffer();

    // --- psetype
    String psetype="";
    // psetype stays empty when neither button is selected, which is reported below as a missing
    // entry.
    if (PseTypePkcs12.isSelected())
     {psetype="PKCS12";
     }
    if (PseTypePkcs11.isSelected())
     {psetype="PKCS11";
     }

    // --- pkcs12
    String pkcs12filename=Pkcs12FileNameField.getTheText();
    // --- pkcs11
    String pkcs11devicename="";
    String pkcs11libraryfilename="";
    String origslotid=signerkeyconfigurator.getProperty("slot");
    // With nothing selected the combo can yield a null ID, and new File(null) throws
    // NullPointerException; the catch leaves the nulls in place and the two lines after it turn
    // them into empty strings.
    try
     {pkcs11devicename=Pkcs11Combo.getSelectedText();
      pkcs11libraryfilename=Pkcs11Combo.getSelectedID();
      File file=new File(pkcs11libraryfilename);
      String filename=file.getAbsolutePath();
      // The absolute path is stored with forward slashes; for example, C:\tools\lib.dll becomes
      // C:/tools/lib.dll on Windows.
      pkcs11libraryfilename=UTIL_Text.Replace(filename,File.separator,"/");
     }
    catch (NullPointerException e)
     {
     }
    if (pkcs11devicename==null) pkcs11devicename="";
    if (pkcs11libraryfilename==null) pkcs11libraryfilename="";

    if (LOGGER.isDebugEnabled())
     {LOGGER.debug("psetype               : "+psetype);
      LOGGER.debug("pkcs12filename        : "+pkcs12filename);
      LOGGER.debug("pkcs11devicename      : "+pkcs11devicename);
      LOGGER.debug("pkcs11libraryfilename : "+pkcs11libraryfilename);
      LOGGER.debug("origslotid            : "+origslotid);
     }



    // empty collects missing mandatory entries and bad collects invalid ones; both are turned into
    // a single alert further down.
    StringBuffer empty=new StringBuffer();
    StringBuffer bad=new StringBuffer();
    AppAssistant ass=getAssistant();


    // --- The pse type.
    if (Util.Empty(psetype)) ass.addError(empty,"kulcstároló típusa");
    if ("PKCS12".equals(psetype))
     {if (UTIL_.Empty(pkcs12filename)) ass.addError(empty,"kulcstároló fájl");
     }
    else if ("PKCS11".equals(psetype))
     {if (UTIL_.Empty(pkcs11devicename)) ass.addError(empty,"kriptográfiai eszköz neve");
      if (UTIL_.Empty(pkcs11libraryfilename)) ass.addError(empty,"kriptográfiai eszközt kezelő könyvtár");
     }


    // ----------------------- check keystore
    long slotid=-1;
    long properslotid=-1;
    boolean propercert=false;

    StringBuffer _desc=new StringBuffer();
    StringBuffer _error=new StringBuffer();

    // only if pkcs11
    DialogModalWait modaldialog=ModalDialog;
    // The device is probed only for PKCS#11 with a library path, so a PKCS#12 choice skips
    // straight to the error checks.
    if ("PKCS11".equals(psetype) && !UTIL_.Empty(pkcs11libraryfilename))
     {Vector certsvector=new Vector();
      boolean ok;

      modaldialog.setMessage(ass.translateIt("Kriptográfiai eszköz vizsgálata folyamatban ..."));
      modaldialog.showIt();
      // certsvector is filled with one two-element Vector per certificate found, holding the slot
      // as a Long and then the X509Certificate; _desc and _error receive extra text for the alert.
      slotid=ConfigPkcs11Field.ExploreSlotID(pkcs11libraryfilename,
                                             signerkeyconfigurator,
                                             certsvector,
                                             _desc,
                                             _error
                                            );

      if (LOGGER.isDebugEnabled())
       {StringBuffer logsb=new StringBuffer();
        logsb.append("After ConfigPkcs11Field.ExploreSlotID:");
        logsb.append("\n\t slotid=").append(slotid);
        logsb.append("\n\t desc=").append(_desc);
        logsb.append("\n\t error=").append(_error);
        logsb.append("\n\n");
        LOGGER.debug(logsb);
       }
      modaldialog.hideIt();

      ok=true;
      // A -1 slot with no error text means the device was not recognised. If an error text exists,
      // ok stays true and that text is shown only when some other invalid entry is reported.
      if (_error.length()<=0 && slotid==-1)
       {ass.addError(bad,"kriptográfiai eszköz nem ismerhető fel");
        ok=false;
       }


      final Vector certificatesvector;
      final ComboBoxWithID certificatescombo;

      // amely szalon fut ez, az nem az event dispatch meg erre figyelt oda ez a konstrukcio.
      Worker worker=new Worker()
                     {protected Object doWork() throws Throwable
                       {return new ComboBoxWithID();
                       }
                     };
      // getResult rethrows any failure wrapped in a RuntimeException, which next_ catches.
      SwingHelper.RunOnEventDispatchThread(worker);
      ComboBoxWithID combo=null;
      try { combo=(ComboBoxWithID)worker.getResult(); }
      catch (Exception e) { throw new RuntimeException(e); }
      certificatescombo=combo;
      certificatesvector=new Vector();

      Object initialSelectionValue=null;
      boolean allcertificateinsameslot;
      if (ok)
       {if (certsvector.size()==0)
         {ass.addError(bad,"a kriptográfiai eszköz nem tartalmaz tanúsítványt");
         }
        else
         {allcertificateinsameslot=true;
          TreeSet slotset=new TreeSet();

          int n=certsvector.size();
          X509Certificate x509certificate;
          // search the proper signer certificates and get slotid.
          // if there is only one slotid which is proper then choose it without asking
          // otherwise ask which one to chose
          for (int i=0; i<n; i++)
           {Vector v=(Vector)certsvector.elementAt(i);
            Long long_=(Long)v.elementAt(0);
            x509certificate=(X509Certificate)v.elementAt(1);
            if (LOGGER.isDebugEnabled())
             {sb1.setLength(0);
              sb1.append("[").append(i).append("] ");
              sb1.append("Certificate found in PKCS#11 device: ");
              sb1.append("slot=").append(long_).append(" ");
              sb1.append(Util.CertificateDescription(x509certificate));
              LOGGER.debug(sb1);
             }
   
            if (isProperSignerCertificate(x509certificate))
             {propercert=true;
              if (properslotid==-1) properslotid=long_;
              slotset.add(long_);

              // The combo item ID is the slot number as text, for example "3", and the shown text
              // reads "CN=name [serial] (slot:3)".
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
              // The combo and certificatesvector are appended together, so a combo index is also
              // the index of its certificate; the choice panel's item listener relies on this.
              certificatescombo.addItem(id,text);
              certificatesvector.addElement(x509certificate);

              if (id.equals(origslotid))
               {initialSelectionValue=new String(text);
               }
             }
           }

          if (slotset.size()>1) allcertificateinsameslot=false;

          // The user is asked only when the proper certificates span more than one slot. For
          // example, two certificates in slot 0 give properslotid 0 with no dialog, while
          // certificates in slots 0 and 1 open the dialog.
          if (!allcertificateinsameslot && certificatescombo.getItemCount()>1)
           {// ask which to use
            JPanel messagepanel=createMessagePanel(certificatescombo,certificatesvector);
            Option=-1;
            showModalDialog(messagepanel);
            // Cancel or closing the dialog returns at once, with no alert and nothing saved.
            if (Option!=0) return false;

            // The ID is always a slot number written by this method, so parsing it back cannot
            // fail.
            String _id=certificatescombo.getSelectedID();
            try
             {properslotid=Long.parseLong(_id);
             }
            catch (NumberFormatException e)
             {/* impossible */
             }
           }
         }

        // An empty device also reaches this point, so the user then sees both the no-certificate
        // message and this one. isEPA only picks the wording.
        if (!propercert)
         {if (isEPA()) ass.addError(bad,"nincs jelen közigazgatási, ügyfélhez kapcsolódó aláíró tanúsítvány");
          else ass.addError(bad,"nincs jelen aláírás célra használható tanúsítvány");
         }
        // These properties are changed in memory before the error checks; they reach the file only
        // if the save below is reached. The "slot" property is written only here.
        if (properslotid!=-1)
         {signerkeyconfigurator.setProperty("PSE_TYPE",psetype);
          signerkeyconfigurator.setProperty("name",pkcs11devicename);
          signerkeyconfigurator.setProperty("library",pkcs11libraryfilename);
          signerkeyconfigurator.setProperty("slot",""+properslotid);
         }
       }
     }

    // ----------------------------- Error Checks
    StringBuffer sb=new StringBuffer();
    // Builds one alert: first the missing entries, then a blank line, then the invalid entries.
    // The probe's error and extra description are added only when there are invalid entries.
    if (!UTIL_.Empty(empty))
     {sb.append(ass.translateIt("A következő adatok megadása kötelező:"));
      sb.append(UTIL_.CRLF).append(empty);
     }
    if (!UTIL_.Empty(sb)) { sb.append(UTIL_.CRLF).append(UTIL_.CRLF); }
    if (!UTIL_.Empty(bad))
     {sb.append(ass.translateIt("A következő adatok megadása hibás:"));
      sb.append(UTIL_.CRLF).append(bad);

      sb.append(UTIL_.CRLF).append(UTIL_.CRLF);
      if (_error.length()>0)
       {sb.append(ass.translateIt("A hiba:"));
        sb.append(UTIL_.CRLF).append(_error);
        sb.append(UTIL_.CRLF).append(UTIL_.CRLF);
       }
      if (_desc.length()>0)
       {sb.append(ass.translateIt("További információ:"));
        sb.append(UTIL_.CRLF).append(_desc);
       }
     }
    // Any collected message keeps the user on this screen and nothing is saved.
    if (!UTIL_.Empty(sb))
     {ass.normalAppAlert(this,sb.toString());
      return false;
     }

    // ---------------------------------- save --------------------------------------------
    signerkeyconfigurator.setProperty("PSE_TYPE",psetype);
    signerkeyconfigurator.setProperty("PKCS12_KEYSTORE_URL",pkcs12filename);
    signerkeyconfigurator.setProperty("name",pkcs11devicename);
    signerkeyconfigurator.setProperty("library",pkcs11libraryfilename);

    // The PKCS#11 config file always lives in the configurator's folder under a fixed name and is
    // regenerated on every successful save.
    File pkcs11configfile=new File(signerkeyconfigurator.getAbsoluteFolderName(),
                                   "pkcs11_config.cfg");
    signerkeyconfigurator.setProperty("PKCS11_CONFIG_FILE",pkcs11configfile.getAbsolutePath());
    signerkeyconfigurator.createPkcs11ConfigFile();

    // By default the alias is chosen from the key store, and any previous alias or digest is
    // cleared.
    signerkeyconfigurator.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE","true");
    signerkeyconfigurator.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE","false");

    signerkeyconfigurator.setProperty("KEYSTORE_ALIAS","");
    signerkeyconfigurator.setProperty("KEYSTORE_CERT_DIGEST","");

    // With PKCS#11 the chosen certificate is identified by its SHA-256 fingerprint.
    if ("PKCS11".equals(psetype) &&
        SignerCertificate!=null
       )
     {signerkeyconfigurator.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE","false");
      signerkeyconfigurator.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE","false");

      signerkeyconfigurator.setProperty("KEYSTORE_ALIAS","");

      // If the fingerprint cannot be computed, the digest stays empty while alias selection stays
      // switched off.
      try
       {signerkeyconfigurator.setProperty("KEYSTORE_CERT_DIGEST",Util.SHA256FingerPrint(SignerCertificate));
       }
      catch (Throwable t)
       {// no effect
       }
     }

    // A final consistency check by the configurator; its message is shown as is and the user stays
    // on this screen.
    try
     {signerkeyconfigurator.checkConfig();
     }
    catch (NormalAppAlertException nale)
     {getAssistant().normalAppAlert(this,nale.getMessage());
      return false;
     }


    // Reloaded right after saving so the configurator reflects the file. I/O and signature errors
    // are shown as an alert and keep the user on this screen.
    try
     {signerkeyconfigurator.saveConfig();
      signerkeyconfigurator.loadConfig();
     }
    catch (IOException e)
     {getAssistant().normalAppAlert(this,getAssistant().translateIt("A beállítások mentése nem sikerült.")+UTIL_.CRLF+e.getMessage());
      return false;
     }
    catch (SignatureException e)
     {getAssistant().normalAppAlert(this,getAssistant().translateIt("A beállítások mentése nem sikerült.")+UTIL_.CRLF+e.getMessage());
      return false;
     }

    // Only the ConfigManager-based constructors get here with a manager to notify.
    if (getConfigManager()!=null)
     {getConfigManager().forceNewControl();
     }

    return true;
   }


  /**
   * A currently valid end certificate whose key usage allows signing.
   */
  protected boolean isProperSignerCertificate(X509Certificate x509certificate)
   {try { x509certificate.checkValidity(); }
    catch (CertificateExpiredException e) { return false; }
    catch (CertificateNotYetValidException e) { return false; }

    // Validity failures have already returned false; the end-certificate and key-usage checks are
    // left to CommonUtils.
    if (CommonUtils.IsEndCertificate(x509certificate) &&
        CommonUtils.CheckKeyUsageInSignerCertificate(x509certificate)
       )
     {return true;
     }
    return false;
   }

  /**
   * Always false here; a subclass can override it to switch the no-certificate message to the
   * wording for administrative certificates tied to the client.
   */
  protected boolean isEPA()
   {return false;
   }

  /**
   * Builds the choice panel on the event dispatch thread through a Worker; a failure is rethrown
   * wrapped in a RuntimeException.
   */
  protected JPanel createMessagePanel(final ComboBoxWithID certificatescombo,
                                      final Vector certificatesvector
                                     )
   {Worker worker=new Worker()
                   {protected Object doWork() throws Throwable
                     {return createMessagePanel_(certificatescombo,certificatesvector);
                     }
                   };
    SwingHelper.RunOnEventDispatchThread(worker);
    JPanel panel=null;
    try
     {panel=(JPanel)worker.getResult();
     }
    catch (Exception e)
     {throw new RuntimeException(e);
     }
    return panel;
   }

  /**
   * put together the possible signer certificates so the user can choose one
   */
  protected JPanel createMessagePanel_(ComboBoxWithID certificatescombo,
                                       final Vector certificatesvector
                                      )
   {AppAssistant ass=getAssistant();
    Icon icon=ass.loadImageIcon("medias/images/common/gui/ChooseSignerKeyPanel/SmartcardToken.gif","");
    // The heading names the currently selected device as the key store.
    Object args[]=new Object[] { Pkcs11Combo.getSelectedText() };
    String message=ass.translateIt("{0} kulcstárolóban levő aláírás célú tanúsítványok:",args);

    JPanel messagepanel=new JPanel(new BorderLayout());

    JPanel panel1=new JPanel(new GridLayout(2,1));
    JLabel label=new JLabel(message);
    label.setIcon(icon);
    // GridLayout ignores the BorderLayout constraints, so the label fills the first row and the
    // combo the second.
    panel1.add(label,BorderLayout.NORTH);
    panel1.add(certificatescombo,BorderLayout.CENTER);
    panel1.setBorder(GUI_.GetEmptyBorder(5,5,5,5));

    messagepanel.add(panel1,BorderLayout.NORTH);

    final DialogLoginGUIComponent.CertificateFeedbackPanel certfeedbackpanel=new DialogLoginGUIComponent.CertificateFeedbackPanel();
    final TitledBorder titledborder=GUI_.GetTitledBorder();

    JPanel panel2=new JPanel(new BorderLayout());
    panel2.setBorder(GUI_.GetEmptyBorder(5,5,5,5));

    JPanel panel3=new JPanel(new BorderLayout());
    panel3.add(certfeedbackpanel,BorderLayout.CENTER);
    panel3.setBorder(titledborder);
    panel2.add(panel3);

    messagepanel.add(panel2,BorderLayout.CENTER);

    messagepanel.revalidate();

    // The combo and the certificate details panel get the preferred width of a 40-column text
    // field, so the dialog width does not depend on how long the certificate texts are.
    JTextField texfield=new JTextField(40);
    Dimension d=texfield.getPreferredSize();
    // fix the width of the combo to equal with the width a of text field
    int w=d.width;
    d=certificatescombo.getPreferredSize();
    d.width=w;
    certificatescombo.setPreferredSize(d);
    certfeedbackpanel.setPreferredWidth(d.width);

    certfeedbackpanel.setCertificate(null);
    messagepanel.revalidate();
    // The first certificate matches the combo's initial selection. Setting SignerCertificate here
    // means that pressing OK without changing the selection still records a certificate.
    if (certificatesvector.size()>0)
     {X509Certificate certificate=(X509Certificate)certificatesvector.elementAt(0);
      certfeedbackpanel.setCertificate(certificate);
      // Qualified-compliance certificates get a different title from the others.
      if (Util.ContainsQcCompliance(certificate))
       {titledborder.setTitle(getAssistant().translateIt("Minősített tanúsítvány"));
       }
      else
       {titledborder.setTitle(getAssistant().translateIt("Fokozott biztonságú tanúsítvány"));
       }
      messagepanel.revalidate();
      messagepanel.repaint();
      SignerCertificate=certificate;
     }

    // Only SELECTED events are handled, so the deselection that comes with every change is
    // ignored. The selected index maps into certificatesvector because both were filled in the
    // same order.
    certificatescombo.addItemListener(new ItemListener()
                            {public void itemStateChanged(ItemEvent e)
                              {if (e.getStateChange()!=ItemEvent.SELECTED) return;
                               X509Certificate certificate=(X509Certificate)certificatesvector.elementAt(certificatescombo.getSelectedIndex());
                               SignerCertificate=certificate;
                               certfeedbackpanel.setCertificate(certificate);
                               if (Util.ContainsQcCompliance(certificate))
                                {titledborder.setTitle(getAssistant().translateIt("Minősített tanúsítvány"));
                                }
                               else
                                {titledborder.setTitle(getAssistant().translateIt("Fokozott biztonságú tanúsítvány"));
                                }
                              }
                            });


    return messagepanel;
   }

  /**
   * Hands the dialog to the event dispatch thread; next__ reads Option as soon as this returns.
   */
  protected void showModalDialog(final JPanel messagepanel)
   {Runnable r=new Runnable()
              {public void run()
                {showModalDialog_(messagepanel);
                }
              };
    SwingHelper.RunOnEventDispatchThread(r);
   }

  protected void showModalDialog_(final JPanel messagepanel)
   {AppAssistant ass=getAssistant();
    String title=ass.translateIt("Válasszon aláíró tanúsítványt !");
    // The dialog's owner is the enclosing dialog if there is one, otherwise the enclosing frame,
    // and failing both the application's frame.
    Dialog parentdialog=AppAssistant.GetParentDialog(this);
    final JDialog dialog;
    if (parentdialog!=null)
     {dialog=new JDialog(parentdialog,true);
     }
    else
     {Frame parentframe=AppAssistant.GetParentFrame(this);
      if (parentframe==null)
       {parentframe=ass.getApp().getFrame();
       }
      dialog=new JDialog(parentframe,true);
     }
    // The dialog is modal and disposed on close, and a window close sets no Option, which next__
    // treats as Cancel.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setTitle(title);
    dialog.getContentPane().setLayout(new BorderLayout());

    ButtonPanelOC buttonpanel=new ButtonPanelOC();
    buttonpanel.initWithDefaults(ass.getApp(),
                                 "hu.telvilia.cryptosigno.app.common.gui.ChooseSignerKeyPanel#Dialog_OkButton",
                                 "hu.telvilia.cryptosigno.app.common.gui.ChooseSignerKeyPanel#Dialog_CancelButton"
                                );
    dialog.getContentPane().add(buttonpanel,BorderLayout.SOUTH);
    buttonpanel.OkButton.setText(ass.translateIt("tanúsítvány kiválasztása"));
    // Each button records its choice in Option before disposing of the dialog; OK gives 0 and the
    // back button gives 1.
    buttonpanel.OkButton.addActionListener(new ActionListener()
                                    {public void actionPerformed(ActionEvent e)
                                      {Option=0;
                                       dialog.dispose();
                                      }
                                    });
    buttonpanel.CancelButton.setText(ass.translateIt("vissza"));
    buttonpanel.CancelButton.addActionListener(new ActionListener()
                                        {public void actionPerformed(ActionEvent e)
                                          {Option=1;
                                           dialog.dispose();
                                          }
                                        });

    dialog.getContentPane().add(messagepanel,BorderLayout.CENTER);
    dialog.pack();
    dialog.setResizable(true);
    // Centred over the holder card when there is one, since this panel then holds no visible
    // content.
    if (HolderCard==null)
     {dialog.setLocationRelativeTo(this);
     }
    else
     {dialog.setLocationRelativeTo(HolderCard);
     }
    dialog.setVisible(true);
   }

  /**
   * Null unless the most recent next__ offered the certificate choice dialog; with a single slot
   * no certificate is recorded.
   */
  public X509Certificate getSignerCertificate()
   {return SignerCertificate;
   }
 }
