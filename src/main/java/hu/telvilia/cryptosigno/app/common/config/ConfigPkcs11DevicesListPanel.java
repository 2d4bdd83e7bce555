package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.ComboBoxWithID;
import telvilia.gui.GUI_;
import telvilia.gui.HeaderPanel;
import telvilia.gui.InputTextField;
import telvilia.gui.LabelWithGradientPaint;
import telvilia.gui.RowPanel;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * PKCS11 eszk&ouml;z&ouml;k kezel&eacute;se
 */
public class ConfigPkcs11DevicesListPanel extends JPanel
{
  
  /** Card for "choose profile". */
  protected static final java.lang.String CARD_CHOOSE = "choose";

  /** Card for "show profile". */
  protected static final java.lang.String CARD_SHOW = "show";

  /** Naplózó példány */
  protected static Log LOGGER =
    LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel");

  
  /** Segédobjektum. */
  protected AppAssistant Assistant;

  /** Panel fejléc. */
  protected HeaderPanel HeaderPanel;

  /** Panelkártyák. */
  protected CardPanel CardPanel;

  /** Panelkártya a profilok választására. */
  protected CardChooseProfile CardChooseProfile_2;

  /** Panelkártya a profilok megjelenítésére. */
  protected CardShowProfile CardShowProfile_2;

  /**
   * Adattagok. Kulcs-érték pár formájában (minden sor a táblába): devicename=libraryfile A devicename a
   * kriptográfiai eszköz neve, a libraryfile a PKCS#11 interfész natív könyvtár neve.
   */
  protected TreeMap DataMap = new TreeMap();
  
  
  /**
   * @param app az alkalmazás
   */
  public ConfigPkcs11DevicesListPanel (App app)
  {
    super(new BorderLayout());
    
    Assistant = app.getAssistant();
    
    initGUI();
    
  }

  
  /**
   * @return az asszisztens példány
   */
  public AppAssistant getAssistant ()
  {
    return Assistant;
  }


  /**
   * GUI felépítése.
   */
  protected void initGUI()
  {
    AppAssistant ass = getAssistant();
    
    HeaderPanel = new HeaderPanel();
    HeaderPanel.setText(getAssistant().translateIt("PKCS#11 eszközök"));
    add(HeaderPanel,
        BorderLayout.NORTH);
    
    CardPanel = new CardPanel();
    add(CardPanel,
        BorderLayout.CENTER);

    CardChooseProfile_2 = new CardChooseProfile(this);
    CardPanel.addCard(CardChooseProfile_2,
                      CARD_CHOOSE);

    CardShowProfile_2 = new CardShowProfile(this);
    CardPanel.addCard(CardShowProfile_2,
                      CARD_SHOW);
    
    doLoadTable();
    
    return;
  }
  
  
  /**
   * Értesítés arról, hogy a panel megjelent.
   */
  public void notifyShowed ()
  {
    
    CardPanel.showCard(CARD_CHOOSE);
    
    doLoadTable();
    
    return;
  }
  
  /**
   * Az eszköz-lista erőforrás neve. Nem Windows alatt a név és a kiterjesztés közé a platform natív
   * könyvtárainak kiterjesztése kerül.
   * 
   * @return az erőforrás neve
   */
  public String getResourceName()
  {
    String resourcename = ConfigPkcs11Field.Get_SMARTCARD_OR_TOKEN_TYPES_RESOURCE(); 
    if (!UTIL_.UnderWindows())
    {
      String extension = CommonUtils.ExtensionOf(new File(resourcename));
      String name = null;
      if (UTIL_.Empty(extension))
      {
        name = new String(resourcename);
      }
      else
      {
        int len = resourcename.length() - extension.length() - 1; // mert ott a pont is
        name = UTIL_.Left(resourcename, len);
      }
      
      StringBuffer sb = new StringBuffer();
      sb.append(name);
      sb.append(".");
      sb.append(CommonUtils.DetermineLibraryFileExtension());
      
      if (!UTIL_.Empty(extension))
      {
        sb.append(".");
        sb.append(extension);
      }
      
      resourcename = sb.toString();
    }
    
    return resourcename;
  }
  
  
  /**
   * A táblázat betöltése háttérszálon.
   */
  public void doLoadTable()
  {
    Runnable r = new Runnable()
    {
      public void run ()
      {
        _doLoadTable();
        
        return;
      }
    };
    
    Thread t = new Thread(r);
    t.start();
    
    return;
  }
  

  /**
   * A táblázat betöltése.
   */
  protected void _doLoadTable ()
  {
    AppAssistant ass = getAssistant();

    clearTable();

    CardChooseProfile_2.enableAll(false);

    int index = 0;
    TreeMap datamap = new TreeMap();
    try
    {
      Properties properties = new Properties();
      
      String resourcename = getResourceName();
      if (resourcename.startsWith("file:")) {
      
      File file = new File(resourcename);
      
      InputStream is = null;
      try
      {
        URL url = new URL(resourcename);
        is = url.openStream();
        properties.load(is);
        is.close();
        is = null;
      }
      finally
      {
        if (is != null)
        {
          try
          {
            is.close();
            is = null;
          }
          catch (IOException ioe)
          {
            ; // NOP
          }
        }
      }
      }
      
      TreeSet treeset = new TreeSet();
      Enumeration enumeration = properties.keys();
      while(enumeration.hasMoreElements())
      {
        Object o = enumeration.nextElement();
        treeset.add(o);
      }
      
      // Rendezetten
      Iterator it = treeset.iterator();
      
      Vector rows = new Vector();
      while (it.hasNext())
      {
        String devicename = (String) it.next();
        String libraryfile = properties.getProperty(devicename);
        
        SqlRow row = new SqlRow(index++);
  
        row.addElement(devicename);
        row.addElement(libraryfile);
        
        rows.addElement(row);
        
        datamap.put(devicename, libraryfile);
      }
      
      DataMap = datamap;
      
      SwingHelper.UpdateTableData(CardChooseProfile_2.Table, rows, CardChooseProfile_2.HolderPanel, 0);
    }
    catch (Throwable t)
    {
      ass.errorWindow(
      this,
      ass.translateIt("Hiba"),
      ass.translateIt("Profilok beolvasása nem sikerült."),
      t);
    }
    
    CardChooseProfile_2.handleTableSelection();
    
    return;
  }

  
  /**
   * A tábla adatainak törlése.
   */
  protected void clearTable()
  {
    Vector rows = new Vector();
    SwingHelper.UpdateTableData(CardChooseProfile_2.Table, rows, CardChooseProfile_2.HolderPanel, 0);
    
    CardChooseProfile_2.handleTableSelection();
    
    return;
  }
  
  
  /**
   * Eszköz tesztelése.
   */
  protected void doTest ()
  {
    final App app = getAssistant().getApp();
    if (app instanceof AppWithConfigManager)
    {
      ConfigManager configmanager = ((AppWithConfigManager) app).getConfigManager();
      SignerKeyConfigurator signerkeyconfigurator = configmanager.getSignerKeyConfigurator();
      if (signerkeyconfigurator == null)
      {
        ModelConfigurator modelconfigurator = configmanager.getModelConfigurator();
        if (modelconfigurator != null)
        {
          String url = getClass().getClassLoader().getResource("resources/common/config/signerkey/SignatureTest.PFX")
            .toString();
          
          signerkeyconfigurator = new SignerKeyConfiguratorFromURLResource(app, modelconfigurator, url, (char[]) null);
        }
      }
      
      if (signerkeyconfigurator != null)
      {
        int rowindex = CardChooseProfile_2.Table.getSelectedRow();
        if (rowindex == -1)
        {
          return;
        }
        
        SqlRow row = CardChooseProfile_2.Table.getRowAt(rowindex);
        String devicename = row.getCellValueAtAsString(0);
        String libraryfile = row.getCellValueAtAsString(1);

        ConfigPkcs11Field configpkcs11field = new ConfigPkcs11Field(signerkeyconfigurator);
        int n = configpkcs11field.DevicesCombo.getItemCount();
        boolean found = false;
        for (int i = 0; i < n; i++)
        {
          configpkcs11field.DevicesCombo.getIDAt(i);
          
          // Sorkeresés
          String text = configpkcs11field.DevicesCombo.getTextAt(i);
          if (text.equals(devicename))
          {
            configpkcs11field.DevicesCombo.setSelectedText(text);
            found = true;
            break;
          }
        }
        
        if (found)
        {
          configpkcs11field.showExploreSlotID();
        }
        
      }
      else
      {
        CardChooseProfile_2.TestButton.setVisible(false);
        CardChooseProfile_2.ButtonPanel.revalidate();
      }
      
    }
    
    return;
  }
  
  
  /**
   * Egy új profil elkészítésének kezdeményezése.
   */
  protected void doNew ()
  {
    AppAssistant ass = getAssistant();
    
    try
    {
      CardPanel.showCard(CARD_SHOW);
      CardShowProfile_2.startNew();
    }
    catch (Throwable t)
    {
      ass.errorWindow(
      this,
      ass.translateIt("Hiba"),
      ass.translateIt("Új profil létrehozása nem sikerült."),
      t);
    }
    
    return;
  }
  
  
  /**
   * Egy profil megjelenítésének kezdeményezése.
   */
  protected void doView ()
  {
    AppAssistant ass = getAssistant();
    
    try
    {
      CardPanel.showCard(CARD_SHOW);
      CardShowProfile_2.startView();
    }
    catch (Throwable t)
    {
      ass.errorWindow(
      this,
      ass.translateIt("Hiba"),
      ass.translateIt("Profil megjelenítése nem sikerült."),
      t);
    }
    
    return;
  }
  
  
  /**
   * Egy profil szerkesztésének kezdeményezése.
   */
  protected void doEdit ()
  {
    AppAssistant ass = getAssistant();
    
    try
    {
      CardPanel.showCard(CARD_SHOW);
      CardShowProfile_2.startModify();
    }
    catch (Throwable t)
    {
      ass.errorWindow(
      this,
      ass.translateIt("Hiba"),
      ass.translateIt("Profil szerkesztése nem sikerült."),
      t);
    }
    
    return;
  }
  
  
  /**
   * Profil törlésének kezdeményezése.
   */
  protected void doDelete ()
  {
    AppAssistant ass = getAssistant();
    
    try
    {
      // Ellenőrizzük, hogy mi van kiválasztva
      int rowindex = CardChooseProfile_2.Table.getSelectedRow();
      if (rowindex == -1)
      {
        throw new NormalAppAlertException(ass.translateIt("Nincs profil kiválasztva."));
      }
  
      // A törlésre szánt elem neve
      SqlRow row = CardChooseProfile_2.Table.getRowAt(rowindex);
      String devicename = row.getCellValueAtAsString(0);
      String libraryfile = row.getCellValueAtAsString(1);
      
      Object[] args = { devicename };
      String question = ass.translateIt("Biztos, hogy törli a(z) {0} profilt ?", args);
      String title = ass.translateIt("Megerősítés");
      int answer = ass.askingYesNo(this, title, question);
      if (answer != JOptionPane.YES_OPTION)
      {
        return;
      }
      
      // Törlés és a megmaradt adatok mentése
      boolean deleted = deleteItem(devicename);

      if (deleted)
      {
        String message = ass.translateIt("A(z) {0} profil törlése megtörtént.", args);
        ass.normalAppMessage(this, message);
      }
      
      // Frissítjük a megjelenített adatokat ...
      doLoadTable();
    }
    catch (Throwable t)
    {
      ass.errorWindow(
      this,
      ass.translateIt("Hiba"),
      ass.translateIt("Profil törlése nem sikerült."),
      t);
    }

    return;
  }

  
  /**
   * Egy elem törlése és a lista mentése.
   * 
   * @param devicename az eszköz neve
   * @return igaz, ha sikerült
   */
  protected boolean deleteItem (String devicename)
  {
    Object o = DataMap.remove(devicename);
    if (o != null)
    {
      return saveToFile(false);
    }
    
    return false;
  }
  
  
  /**
   * Mentés az eszköz-lista fájljába.
   * 
   * @return igazat ad, ha sikerült menteni
   */
  protected boolean saveToFile (boolean showmessage)
  {
    // Default (sikertelen)
    boolean ok = false;
  
    AppAssistant ass = getAssistant();
    App app = ass.getApp();
  
    File file = new File(getResourceName());
    
    Object[] args = { file.getName() };
  
    String appname = new StringBuffer().append(app.getAppShortName()).append(" ").append(app.getAppVersion())
      .toString();
    StringBuffer sb = new StringBuffer();
    sb.append(" ------------------------------------------------------");
    sb.append(UTIL_.CRLF);
    sb.append("# DO NOT EDIT! THIS FILE IS MACHINE GENERATED");
    sb.append(UTIL_.CRLF);
    sb.append(new StringBuffer().append("# ").append(appname).toString());
    sb.append("   ").append(Util.FormatDate(new Date()));
    sb.append(file.getName());
    sb.append(UTIL_.CRLF);
    sb.append("# ------------------------------------------------------");
    sb.append(UTIL_.CRLF);
    
    String header = sb.toString();
    FileOutputStream fos = null;
    try
    {
      URI uri = new URI(getResourceName());
      file = new File(uri);
      
      Properties properties = new Properties();
      
      // Kulcs-Érték párok kigyűjtése
      Iterator it = DataMap.keySet().iterator();
      while (it.hasNext())
      {
        Object key = it.next();
        String devicename = (String) key;
        String libraryfile = (String) DataMap.get(devicename);
        
        properties.setProperty(devicename, libraryfile);
      }
      
      fos = new FileOutputStream(file);
      properties.store(fos, header);
      fos.flush();
      fos.close();
      fos = null;
      ok = true;

      if (showmessage)
      {
        String message = ass.translateIt("{0} mentése megtörtént.", args);
        String title = ass.translateIt("Tájékoztatás");
        ass.modalAppMessage(JOptionPane.INFORMATION_MESSAGE, title, message, "OK", this);
      }
    }
    catch (Exception e)
    {
      String message = ass.translateIt("{0} mentése nem sikerült.", args);
      LOGGER.error(message, e);
      Assistant.normalAppAlert(this, message);
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
          fos = null;
        }
        catch (IOException ioe)
        {
          ; // NOP
        }
      }
    }
    
    return ok;
  }
  

  /**
   * Vissza a profilválasztó kártyára, a táblázat újratöltésével.
   */
  protected void doBack ()
  {
    CardPanel.showCard(CARD_CHOOSE);
    doLoadTable();

    return;
  }
  
  
  /**  
   * Profilok közül való választásra szolgál.
   */
  public static class CardChooseProfile    extends JPanel
  {
    /** Főpanel. */
    protected JPanel MainPanel;
    
    /** Gombsor-panel. */
    protected JPanel ButtonPanel;
    
    /** Címsor. */
    protected JLabel HeaderLabel;
    
    /** A tábla pozícióját megtartó panel. */
    protected JPanel HolderPanel;

    /** Tábla a fogadott profilokról. */
    protected Table2 Table;

    /** "eszköz teszt" gomb. */
    protected JButton TestButton;

    /** Timestamp protokollnál fogadni kívánt hash láb algoritmus azonosítója. */
    protected ComboBoxWithID DigestAlgForTimeStampsCombo;

    /** "Új" gomb. */
    protected JButton NewButton;

    /** "Szerkeszt" gomb. */
    protected JButton EditButton;

    /** "Töröl" gomb. */
    protected JButton DeleteButton;

    /** "Bezár" gomb. */
    protected JButton CloseButton;
    
    /** A külső panel. */
    final ConfigPkcs11DevicesListPanel owner;

    
    public CardChooseProfile (ConfigPkcs11DevicesListPanel owner)
    {
      super(new BorderLayout());
      this.owner = owner;
      
      MainPanel = new JPanel(new BorderLayout());
      ButtonPanel = new ButtonPanel();
      add(MainPanel, BorderLayout.CENTER);
      add(ButtonPanel, BorderLayout.SOUTH);
      
      initGUI();
    }


    protected void initGUI ()
    {
      AppAssistant ass = owner.getAssistant();
      final App app = ass.getApp();
      
      LabelWithGradientPaint header = new LabelWithGradientPaint();
      Font oldfont = header.getFont();
      Font newfont = new Font(oldfont.getName(), Font.BOLD, oldfont.getSize() + 10);
      header.setFont(newfont);
      header.setText(owner.getAssistant().translateIt("Profil választása"));
      header.setInverseGradient(false);
      header.setBorder(BorderFactory.createLoweredBevelBorder());
      HeaderLabel = header;
  
      final int columncount = 2;
      String[] columnnames = new String[columncount];
      columnnames[0] = ass.translateIt("eszköz");
      columnnames[1] = ass.translateIt("PKCS#11 interfész natív könyvtár");

      int[] columnwidths = new int[columncount];
      columnwidths[0] = 50;
      columnwidths[1] = 50;

      Table = new Table2(columnnames, columnwidths, ass.getApp());
      JScrollPane pane = GUI_.CreateScrollPane(Table, 100, 100);
      
      TCR renderer = new TCR(owner);
      TableColumnModel tcm = Table.getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++)
      {
        tcm.getColumn(i).setCellRenderer(renderer);
      }
      
      HolderPanel = new JPanel(new BorderLayout());
      HolderPanel.add(pane, BorderLayout.CENTER);
  
      TestButton =
        ButtonFactory.CreateButton(
          ButtonFactory.OPTIONS,
          app,
          "eszköz teszt",
          "eszköz teszt",
          "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel#CardChooseProfile_TestButton");
      ButtonPanel.add(TestButton);
      TestButton.setMnemonic(KeyEvent.VK_T);
      TestButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.doTest();
        }
      });
      
      NewButton =
        ButtonFactory.CreateButton(
          ButtonFactory.ADD,
          app,
          "új",
          "új profil készítése",
          "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel#CardChooseProfile_NewButton");
      ButtonPanel.add(NewButton);
      NewButton.setMnemonic(KeyEvent.VK_J);
      NewButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.doNew();
        }
      });
  
      EditButton =
        ButtonFactory.CreateButton(
          ButtonFactory.PAGESETUP,
          app,
          "szerkeszt",
          "profil szerkesztése",
          "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel#CardChooseProfile_EditButton");
      ButtonPanel.add(EditButton);
      EditButton.setMnemonic(KeyEvent.VK_S);
      EditButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.doEdit();
        }
      });
      
      DeleteButton =
        ButtonFactory.CreateButton(
          ButtonFactory.REMOVE,
          app,
          "töröl",
          "profil törlése",
          "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel#CardChooseProfile_DeleteButton");
      ButtonPanel.add(DeleteButton);
      DeleteButton.setMnemonic(KeyEvent.VK_T);
      DeleteButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.doDelete();
        }
      });
      
      CloseButton =
        ButtonFactory.CreateButton(
          ButtonFactory.CANCEL,
          app,
          "bezár",
          "ablak bezárása",
          "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel#CardChooseProfile_CloseButton");
      ButtonPanel.add(CloseButton);
      CloseButton.setMnemonic(KeyEvent.VK_X);
      CloseButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          if (app instanceof AppWithConfigManager)
          {
            ConfigManager configmanager = ((AppWithConfigManager) app).getConfigManager();
            configmanager.notifyActionCancel((AbstractConfigurator) null);
          }
        }
      });
      
      Table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged (ListSelectionEvent e)
        {
          if (e.getValueIsAdjusting())
          {
            return;
          }
          handleTableSelection();
        }
      });

      Table.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked (MouseEvent e)
        {
          if (e.getClickCount() == 2) // két kattintás
          {
            owner.doView();
          }
        }
      });
      
      if (app instanceof AppWithConfigManager)
      {
        TestButton.setVisible(true);
      }
      else
      {
        TestButton.setVisible(false);
        CloseButton.setVisible(false);
      }
      
      MainPanel.add(header, BorderLayout.NORTH);
      MainPanel.add(HolderPanel, BorderLayout.CENTER);

      handleTableSelection();
      
      return;
    }


    /**
     * Táblák választás figyelése.
     */
    public void handleTableSelection ()
    {
      SwingHelper.RunOnEventDispatchThread(new Runnable()
      {
        public void run ()
        {
      ListSelectionModel listselectionmodel = Table.getSelectionModel();
      boolean empty = listselectionmodel.isSelectionEmpty();
      TestButton.setEnabled(!empty);
      NewButton.setEnabled(true);
      EditButton.setEnabled(!empty);
      DeleteButton.setEnabled(!empty);
        }
      });
      
      return;
    }
    
    
    /**
     * Összes elem engedélyezése.
     * 
     * @param enabled
     */
    public void enableAll (boolean enabled)
    {
      Runnable r = new Runnable()
      {
        public void run ()
        {
          TestButton.setEnabled(enabled);
          NewButton.setEnabled(enabled);
          EditButton.setEnabled(enabled);
          DeleteButton.setEnabled(enabled);
        }
      };
      
      SwingHelper.RunOnEventDispatchThread(r);
      
      return;
    }

    
  }
  

  /**
   * Profil információk megjelenítésére szolgál.
   */
  public static class CardShowProfile extends JPanel
  {

    /** Főpanel. */
    protected JPanel MainPanel;
    
    /** Címsor. */
    protected JLabel HeaderLabel;

    /** A beviteli mezőket tartalmazó panel. */
    protected RowPanel RowPanel;

    /** Gombsor. */
    protected ButtonPanel ButtonPanel;

    /** ok gomb. */
    protected JButton OkButton;

    /** reload gomb. */
    protected JButton ReloadButton;

    /** mégsem gomb. */
    protected JButton CancelButton;

    /** vissza gomb. */
    protected JButton BackButton;

    /** kriptográfiai eszköz neve */
    protected InputTextField DeviceNameInputField;

    /** PKCS#11 interfész natív könyvtár */
    protected InputTextField LibraryFileInputField;

    /**
     * A végrehajtás típusa: 1 új elem, 3 meglévő elem, 0 megtekintés, -1 még nincs megadva.
     */
    protected int Operation;
    
    /** A külső panel. */
    final ConfigPkcs11DevicesListPanel owner;

    
    /**
     * Konstruktor
     * 
     * @param owner - a szülő panel
     */
    public CardShowProfile (ConfigPkcs11DevicesListPanel owner)
    {
      super(new BorderLayout());
      this.owner = owner;
      
      MainPanel = new JPanel(new BorderLayout());
      add(MainPanel, BorderLayout.CENTER);
      
      initGUI();
      
      Operation = -1;
    }

  
    protected void initGUI ()
    {
      AppAssistant ass = owner.getAssistant();
      App app = ass.getApp();
        
      LabelWithGradientPaint header = new LabelWithGradientPaint();
      Font oldfont = header.getFont();
      Font newfont = new Font(oldfont.getName(), Font.BOLD, oldfont.getSize() + 10);
      header.setFont(newfont);
      header.setText(owner.getAssistant().translateIt("Profil választása"));
      header.setInverseGradient(false);
      header.setBorder(BorderFactory.createLoweredBevelBorder());
      HeaderLabel = header;
      
      RowPanel = GUI_.CreateRowPanelMiddleGap();
      
      //
      // Eszköz neve
      DeviceNameInputField = new InputTextField("", 1000, 40);
      DeviceNameInputField.setToolTipText(ass.translateIt("kriptográfiai eszköz neve"));
      RowPanel.addLeft(new JLabel(ass.translateIt("Eszköz neve:")));
      RowPanel.addRight(DeviceNameInputField);

      //
      // PKCS#11 Könyvtár neve
      LibraryFileInputField = new InputTextField("", 1000, 40);
      LibraryFileInputField.setToolTipText(ass.translateIt("PKCS#11 interfész natív könyvtár"));
      RowPanel.addLeft(new JLabel(ass.translateIt("Natív könyvtár:")));
      RowPanel.addRight(LibraryFileInputField);
      
      ButtonPanel = new ButtonPanel();

      OkButton =
        ButtonFactory.CreateButton(
          ButtonFactory.OK,
          ass.getApp(),
          "OK",
          "befejezés a beállítások tárolásával",
          "hu.telvilia.cryptosigno.app.common.ConfigPkcs11DevicesListPanel#CardShowProfile_OkButton");
      ButtonPanel.add(OkButton);
      OkButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          endNewOrModify();
        }
      });

      ReloadButton =
        ButtonFactory.CreateButton(
          ButtonFactory.REFRESH,
          ass.getApp(),
          "megelőző",
          "megelőző beállítások",
          "hu.telvilia.cryptosigno.app.common.ConfigPkcs11DevicesListPanel#CardShowProfile_ReloadButton");
      ButtonPanel.add(ReloadButton);
      ReloadButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          switch (Operation)
          {
          case 1:
            DeviceNameInputField.setText("");
            LibraryFileInputField.setText("");
            break;
          case 3:
            {
              int rowindex = owner.CardChooseProfile_2.Table.getSelectedRow();
              SqlRow row = owner.CardChooseProfile_2.Table.getRowAt(rowindex);
              String devicename = row.getCellValueAtAsString(0);
              String libraryfile = row.getCellValueAtAsString(1);
              DeviceNameInputField.setText(devicename);
              LibraryFileInputField.setText(libraryfile);
            }
            break;
          }
        }
      });

      CancelButton =
        ButtonFactory.CreateButton(
          ButtonFactory.CANCEL,
          ass.getApp(),
          "mégsem",
          "befejezés a beállítások tárolása nélkül",
          "hu.telvilia.cryptosigno.app.common.ConfigPkcs11DevicesListPanel#CardShowProfile_CancelButton");
      ButtonPanel.add(CancelButton);
      CancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.CardPanel.showCard(CARD_CHOOSE);
        }
      });
        
      BackButton =
        ButtonFactory.CreateButton(
          ButtonFactory.PREV,
          ass.getApp(),
          "vissza",
          "vissza az előző képernyőre",
          "hu.telvilia.cryptosigno.app.common.ConfigPkcs11DevicesListPanel#CardShowProfile_BackButton");
      ButtonPanel.add(BackButton);
      BackButton.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          owner.CardPanel.showCard(CARD_CHOOSE);
        }
      });
        
      MainPanel.add(header, BorderLayout.NORTH);
      MainPanel.add(RowPanel, BorderLayout.CENTER);
      MainPanel.add(ButtonPanel, BorderLayout.SOUTH);

      return;
    }
  
  
    /**
     * Egy új információ beviteli előkészítése.
     */
    protected void startNew()
    {
      Operation = 1;
      
  
      DeviceNameInputField.setText("");
      LibraryFileInputField.setText("");
      
      DeviceNameInputField.setEditableState(true);
      LibraryFileInputField.setEditableState(true);
      
      OkButton.setVisible(true);
      ReloadButton.setVisible(true);
      CancelButton.setVisible(false);
      BackButton.setVisible(true);

      revalidate();
      
      return;
    }
  
  
    /**
     * Egy már meglévő hozzáférési információ bevitelének előkészítése.
     */
    protected void startModify()
    {
      AppAssistant ass = owner.getAssistant();
  
      // Ellenőrizzük, hogy mi van kiválasztva
      int rowindex = owner.CardChooseProfile_2.Table.getSelectedRow();
      if (rowindex == -1)
      {
        ass.normalAppAlert(this, ass.translateIt("Nincs profil kiválasztva."));
        return;
      }
      
      Operation = 3;
  
      // A megjelenítésre szánt elem neve
      SqlRow row = owner.CardChooseProfile_2.Table.getRowAt(rowindex);
      String devicename = row.getCellValueAtAsString(0);
      String libraryfile = row.getCellValueAtAsString(1);

      DeviceNameInputField.setText(devicename);
      LibraryFileInputField.setText(libraryfile);

      DeviceNameInputField.setEditableState(true);
      LibraryFileInputField.setEditableState(true);
      
      OkButton.setVisible(true);
      ReloadButton.setVisible(true);
      CancelButton.setVisible(false);
      BackButton.setVisible(true);

      revalidate();
      
      return;
    }
  
  
    /**
     * Egy már meglévő hozzáférési információ megjelenítésének előkészítése.
     */
    protected void startView()
    {
      AppAssistant ass = owner.getAssistant();
      
      Operation = 0;
  
      // Ellenőrizzük, hogy mi van kiválasztva
      int rowindex = owner.CardChooseProfile_2.Table.getSelectedRow();
      if (rowindex == -1)
      {
        ass.normalAppAlert(this, ass.translateIt("Nincs profil kiválasztva."));
        return;
      }
      
      Operation = 3;
  
      // A megjelenítésre szánt elem neve
      SqlRow row = owner.CardChooseProfile_2.Table.getRowAt(rowindex);
      String devicename = row.getCellValueAtAsString(0);
      String libraryfile = row.getCellValueAtAsString(1);

      DeviceNameInputField.setText(devicename);
      LibraryFileInputField.setText(libraryfile);
      
      DeviceNameInputField.setEditableState(false);
      LibraryFileInputField.setEditableState(false);
      
      OkButton.setVisible(false);
      ReloadButton.setVisible(false);
      CancelButton.setVisible(false);
      BackButton.setVisible(true);
  
      revalidate();
      
      return;
    }
  
  
    /**
     * Az új vagy módosított információ ellenőrzése és mentése.
     */
    protected void endNewOrModify ()
    {
      AppAssistant ass = owner.getAssistant();
      
      // A beállítások ellenőrzése ... 
      StringBuffer empty = new StringBuffer();
      StringBuffer bad = new StringBuffer();
      
      if (DeviceNameInputField.isEmpty())
      {
        ass.addError(empty, "kriptográfiai eszköz neve");
      }
      
      if (LibraryFileInputField.isEmpty())
      {
        ass.addError(empty, "PKCS#11 interfész natív könyvtár");
      }
      
      if (!DeviceNameInputField.isEmpty())
      {
        Object[] args = { DeviceNameInputField.getText() };
        
        // Összes sor
        int n = owner.CardChooseProfile_2.Table.getRowCount();
        
        // A tábla kiválasztott sora
        int rowindex = owner.CardChooseProfile_2.Table.getSelectedRow();
        
        boolean duplicated = false;
        
        for (int i = 0; i < n; i++)
        {
          SqlRow row = owner.CardChooseProfile_2.Table.getRowAt(i);
          
          // Default az, hogy nézzük a sort ...
          boolean docheck = true;
          
          // Szerkesztéskor a szerkesztett sort figyelmen kívül hagyjuk
          if (Operation == 3 && rowindex == i)
          {
            docheck = false;
          }
          
          if (docheck)
          {
            if (row.getCellValueAtAsString(0).equals(DeviceNameInputField.getText()))
            {
              duplicated = true;
              break;
            }
          }
        }
    
        if (duplicated)
        {
          AppAssistant.AddError(bad, ass.translateIt("{0} nevű eszköz már ismert.", args));
        }
      }
      
      if (!LibraryFileInputField.isEmpty())
      {
        String filename = LibraryFileInputField.getText();
        File file = new File(filename);
        Object[] args = { file.getName(), DeviceNameInputField.getText() };
        
        filename = UTIL_Text.Replace(filename, File.separator, "/");
        file = new File(filename);
        
        if (file.isAbsolute())
        {
          if (!file.exists())
          {
            AppAssistant.AddError(bad, ass.translateIt("Az eszközhöz a(z) {0} natív könyvtár nem érhető el.", args));
          }
        }
        else
        {
          if (UTIL_.Empty(ConfigPkcs11Field.IsLibraryFileExists(filename)))
          {
            AppAssistant.AddError(bad, ass.translateIt("Az eszközhöz a(z) {0} natív könyvtár nem érhető el.", args));
          }
        }
      }
      
      StringBuffer sb = new StringBuffer();
      
      if (!UTIL_.Empty(empty))
      {
        sb.append(owner.Assistant.translateIt("A következő adatok megadása kötelező:"));
        sb.append(UTIL_.CRLF);
        sb.append(empty);
      }
      
      if (!UTIL_.Empty(sb))
      {
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.CRLF);
      }
      
      if (!UTIL_.Empty(bad))
      {
        sb.append(owner.Assistant.translateIt("A következő adatok megadása hibás:"));
        sb.append(UTIL_.CRLF);
        sb.append(bad);
      }
      
      // Hibák jelzése, ha vannak
      if (!UTIL_.Empty(sb))
      {
        ass.normalAppAlert(this, sb.toString());
        return;
      }
  
      if (Operation == 1)
      {
        owner.DataMap.put(DeviceNameInputField.getText(), LibraryFileInputField.getText());
      }
      else // szerkesztés
      {
        int rowindex = owner.CardChooseProfile_2.Table.getSelectedRow();

        // A módosítandó elem neve
        SqlRow row = owner.CardChooseProfile_2.Table.getRowAt(rowindex);
        String devicename = row.getCellValueAtAsString(0);
        String libraryfile = row.getCellValueAtAsString(1);

        owner.DataMap.remove(devicename);
        owner.DataMap.put(DeviceNameInputField.getText(), LibraryFileInputField.getText());
        
      }
      
      owner.saveToFile(true);
      owner.doBack();
      
      return;
    }
    
  }
  

  /**
   * Cellarenderelő.
   */
  public static class TCR extends TableCellRenderer
  {
    private final ConfigPkcs11DevicesListPanel owner;

    
    public TCR (ConfigPkcs11DevicesListPanel owner)
    {
      super();

      this.owner = owner;
    }
    
    
    public Component
      getTableCellRendererComponent (JTable table,
                                     Object value,
                                     boolean isSelected,
                                     boolean hasFocus,
                                     int row,
                                     int column)
    {
      Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (comp instanceof JLabel)
      {
        JLabel label = (JLabel) comp;
        label.setIcon(null);

        label.setHorizontalAlignment(SwingConstants.LEFT);
        if (column == 0) // eszköz neve: nincs teendő
        {
        }
        else if (column == 1)
        {
          if (value instanceof File)
          {
            File file = (File) value;
            String s = file.getName();
            label.setText(s);
            label.setToolTipText(file.getAbsolutePath());
          }
        }
        
      }
      
      return comp;
    }
    
  }


  
  /**
   * Aláíró kulcs konfigurátor egy URL-en elérhető PKCS#12 kulcstárhoz.
   */
  public static class SignerKeyConfiguratorFromURLResource    extends SignerKeyConfigurator
  {
    
  
    /** Default */
    protected String SIGKeyStoreURL = null;
  
    private char[] SIGKeyStorePwd;
    

    /**
     * @param app
     * @param modelconfigurator
     * @param sigkeystoreurl null nem lehet.
     * @param sigkeystorepwd password
     */
    public SignerKeyConfiguratorFromURLResource (App app,
                                                 ModelConfigurator modelconfigurator,
                                                 String sigkeystoreurl,
                                                 char[] sigkeystorepwd)
    {
      super(app, modelconfigurator);
      
      if (sigkeystoreurl == null)
      {
        throw new NullPointerException("null sigkeystoreurl");
      }
      SIGKeyStoreURL = sigkeystoreurl;
      
      SIGKeyStorePwd = sigkeystorepwd;
      
      try
      {
        loadConfig();
      }
      catch (Exception e)
      {
        // NOP
      }
    }
    
  
    protected PersistentConfigHandler getPersistentConfigHandler ()
    {
      return new PCH();
    }
    
  
    public void furtherDefaultConfig (Properties properties) throws NormalAppAlertException
    {
    }
  
    
    public boolean checkFileAccessible ()
    {
      return false;
    }
    
    
    /**
     * Az aláíró kulcs adatainak beállítása a modellben.
     * 
     * @param model
     */
    public void applySignerKeyDataIn (A2ApiModel model) throws ApiModelException, ApiException
    {
      try
      {
        Properties props = getKeysAndValues();
      
        ModelConfigurator configurator = modelConfigurator;
        Properties modprops = ModelConfigurator.CreatePropertiesForA2ApiModel(props, getClass().getClassLoader());
        model.setSignerKeyData(modprops);
        
        Object o = model.getSigModel().getLoginGUIComponent(); 
        if (o instanceof TextLoginGUIComponent)
        {
          // PW
          TextLoginGUIComponent textloginguicomponent = (TextLoginGUIComponent) model.getLoginGUIComponent();
          textloginguicomponent.setSigPwd(SIGKeyStorePwd);
        }
      }
      catch (ApiException e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new ApiModelException(t);
      }
  
      return;
    }
  
    
    class PCH implements PersistentConfigHandler
    {
      
      public boolean isConfigExist ()
      {
        return true;
      }
      
      
      public void loadConfig () throws IOException
      {
        try
        {
          Props = new Properties();
          
          Props.setProperty("MAX_UNSUCCESSFUL_AUTH_ATTEMPTS","3");
          Props.setProperty("SHOW_RETAIN_IAA_CHECKBOX","true");
          Props.setProperty("INIT_RETAIN_IAA_CHECKBOX","true");
      
          Props.setProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE", "false");

          if (SIGKeyStorePwd != null)
          {
            Props.setProperty("LOGIN_GUI_COMPONENT", "hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent");
          }
          else
          {
            Props.setProperty("LOGIN_GUI_COMPONENT", "hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent");
          }
          
          Props.setProperty("PSE_TYPE", "PKCS12");
          Props.setProperty("CHOOSE_ALIAS_FROM_KEYSTORE", "true");
          Props.setProperty("USE_FIRST_ALIAS_OF_KEYSTORE", "false");
          Props.setProperty("KEYSTORE_ALIAS", "");
          Props.setProperty("PKCS12_KEYSTORE_URL", SIGKeyStoreURL);
          Props.setProperty("PKCS12_PROVIDER_NAME", Util.GetTelviliaProvider().getName());
          
          if (SignerKeyConfigurator.LOGGER.isDebugEnabled())
          {
            SignerKeyConfigurator.LOGGER.debug(new StringBuffer().append("configuration loaded:\n").append(Props).append("\n").toString());
          }
        }
        catch (Throwable t)
        {
          throw new IOException(new StringBuffer().append(t.getClass().getName()).append(": ").append(t.getMessage())
            .toString());
        }
        
        return;
      }
      
      
      public void saveConfig ()
      {
        if (SignerKeyConfigurator.LOGGER.isDebugEnabled())
          SignerKeyConfigurator.LOGGER.debug(new StringBuffer().append("configuration saved:\n").append(Props).append("\n").toString());
        return;
      }
      
    }
  
  
  }
  
}
