package hu.telvilia.cryptosigno.app.common.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.GUI_;
import telvilia.gui.LabelWithGradientPaint;
import telvilia.gui.Table2;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * Settings of the VIAZ identification services: a list of services, each kept in a file of its
 * own (<code>config/viaz/services/service_N.cfg</code> under the persistent data folder) and edited
 * by a {@link VIAZItemConfigurator VIAZItemConfigurator}.
 */
public class VIAZConfigurator extends AbstractConfigurator
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator");

  protected static final String CARD_CHOOSE_ITEM = "ChooseItem";
  protected static final String CARD_SHOW_ITEM = "ShowItem";
  protected static final String ITEMS_DIR_NAME = "config/viaz/services";

  public static final String VIAZ_ENABLED = "VIAZ_ENABLED";
  public static final String ITEM_FILENAME = "ITEM_FILENAME";


  public VIAZConfigurator(App app)
  {
    this(app, "config/viaz", "config.cfg");
  }

  public VIAZConfigurator(App app, String subdir, String filename) throws NullPointerException
  {
    this(app, subdir, filename, (ConfigSigner) null);
  }

  public VIAZConfigurator(App app, String subdir, String filename, ConfigSigner configsigner) throws NullPointerException
  {
    this(configsigner);
    if (app == null)
      throw new NullPointerException("null app");
    if (filename == null)
      throw new NullPointerException("null filename");
    Assistant = app.getAssistant();
    SubDir = subdir;
    FileName = filename;

    Runnable r = new Runnable() {
      public void run() {
        SettingsPanel = createSettingsPanel();
        ModalSettingsPanel = createSettingsPanel();
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  protected VIAZConfigurator(ConfigSigner configsigner)
  {
    super(configsigner);
  }

  public Vector getConfigEntries()
  {
    Vector v = new Vector();
    ConfigEntry ce = new ConfigEntry(VIAZ_ENABLED, Assistant.translateIt("VIAZ azonosítás engedélyezése / tiltása"), "false");
    ce.setLabelText(Assistant.translateIt("VIAZ azonosítás (true / false):"));
    v.addElement(ce);
    return v;
  }

  public void furtherDefaultConfig(Properties props) throws NormalAppAlertException
  {
  }

  public ConfigSettingsPanel createSettingsPanel()
  {
    return new CSP(this, Assistant.translateIt("VIAZ"));
  }

  public String getConfiguratorName()
  {
    return "VIAZConfigurator";
  }

  /** The switch takes true or false alone. */
  public void checkConfig() throws NormalAppAlertException
  {
    String s = getProperty(VIAZ_ENABLED);
    if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s))
    {
      StringBuffer bad = new StringBuffer();
      Assistant.addError(bad, "VIAZ azonosítás");
      throw new NormalAppAlertException(Assistant.translateIt("A következő adatok megadása hibás:") + UTIL_.CRLF + bad);
    }
  }

  public boolean isVIAZEnabled()
  {
    return "true".equalsIgnoreCase(getProperty(VIAZ_ENABLED));
  }

  protected File getItemsDir()
  {
    return new File(getAssistant().getPersistentDataFolderName() + File.separator + ITEMS_DIR_NAME);
  }

  /**
   * Reads the service files. The list receives the highest file number in use, so that a new
   * service gets the next one. Files that cannot be read are skipped.
   */
  public Vector loadItemProperties(List list) throws Exception
  {
    Vector v = new Vector();
    int last = 0;
    File dir = getItemsDir();
    File[] files = dir.exists() ? dir.listFiles() : new File[0];
    for (int i = 0; i < files.length; i++)
    {
      String filename = files[i].getName();
      if (!filename.startsWith("service_") || !filename.endsWith(".cfg"))
        continue;
      int k = 0;
      try
      {
        k = Integer.parseInt(UTIL_Text.Replace(UTIL_Text.Replace(filename, "service_", ""), ".cfg", ""));
        last = Math.max(last, k);
      }
      catch (NumberFormatException nfe) {}
      if (k <= 0)
        continue;
      FileInputStream fis = null;
      try
      {
        fis = new FileInputStream(files[i]);
        Properties p = new Properties();
        p.load(fis);
        p.setProperty(ITEM_FILENAME, filename);
        v.addElement(p);
      }
      catch (IOException e)
      {
        LOGGER.error("cannot read " + files[i], e);
      }
      finally
      {
        if (fis != null) try { fis.close(); } catch (IOException e) {}
      }
    }
    if (list != null)
      list.add(new Integer(last));
    return v;
  }

  protected VIAZItemConfigurator newItemConfiguratorInstance(App app, String filename)
  {
    return new VIAZItemConfigurator(app, ITEMS_DIR_NAME, filename);
  }

  protected boolean deleteItem(String filename)
  {
    return new File(getItemsDir(), filename).delete();
  }

  /** Shows the service list in a modal dialog. */
  protected void showItemsDialog(Component parent)
  {
    AppAssistant ass = getAssistant();
    Window w = parent == null ? null : javax.swing.SwingUtilities.getWindowAncestor(parent);
    JDialog dialog = new JDialog(w == null ? ass.getApp().getFrame() : w, ass.translateIt("VIAZ szolgáltatások"));
    dialog.setModal(true);
    VIAZItemChooseAndShowPanel panel = new VIAZItemChooseAndShowPanel(this, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(panel, BorderLayout.CENTER);
    dialog.setSize(700, 450);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    dialog.dispose();
  }


  //---------------------------------------------------------------------------

  /** Settings panel: the fields of the configurator and a button that opens the service list. */
  public static class CSP extends ConfigSettingsPanel
  {
    protected JButton ItemsButton;

    public CSP(VIAZConfigurator configurator, String paneltitle)
    {
      super(configurator, paneltitle);
    }

    protected void initGUI2()
    {
      AppAssistant ass = getAssistant();
      ItemsButton = ButtonFactory.CreateButton(ButtonFactory.OPTIONS, ass.getApp(), "VIAZ szolgáltatások", "VIAZ szolgáltatások szerkesztése",
          "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CSP.ItemsButton");
      ButtonPanel.add(ItemsButton, 0);
      ItemsButton.addActionListener(new CSP_ButtonListener(this));
    }

    void event_1()
    {
      ((VIAZConfigurator) Configurator).showItemsDialog(this);
    }

    public JButton getItemsButton() { return ItemsButton; }
  }


  //---------------------------------------------------------------------------

  /** The list of services (choose card) and the settings of one service (show card). */
  public static class VIAZItemChooseAndShowPanel extends JPanel
  {
    protected CardPanel CardPanel;
    protected CardChooseItem CardChooseItem;
    protected CardShowItem CardShowItem;
    protected VIAZConfigurator Configurator;
    protected VIAZItemConfigurator ItemConfigurator;
    protected int LastUsedConfigFileNumber = -1;

    public VIAZItemChooseAndShowPanel(VIAZConfigurator configurator, boolean editable)
    {
      super(new BorderLayout());
      Configurator = configurator;
      CardPanel = new CardPanel();
      CardChooseItem = new CardChooseItem(this, editable);
      CardShowItem = new CardShowItem(this);
      CardPanel.add(CardChooseItem, CARD_CHOOSE_ITEM);
      CardPanel.add(CardShowItem, CARD_SHOW_ITEM);
      add(CardPanel, BorderLayout.CENTER);
      doLoadTable();
    }

    public AppAssistant getAssistant()
    {
      return Configurator.getAssistant();
    }

    protected void doLoadTable()
    {
      Thread t = new Thread(new VIAZItemChooseAndShowPanel_doLoadTable(this));
      t.start();
    }

    protected void _doLoadTable()
    {
      AppAssistant ass = getAssistant();
      CardChooseItem.setButtonsEnabled(false);
      LastUsedConfigFileNumber = -1;
      Vector rows = new Vector();
      try
      {
        List list = new ArrayList();
        Vector v = Configurator.loadItemProperties(list);
        LastUsedConfigFileNumber = ((Integer) list.get(0)).intValue();
        for (int i = 0; i < v.size(); i++)
        {
          Properties p = (Properties) v.elementAt(i);
          SqlRow row = new SqlRow(i);
          row.addElement(p.getProperty(VIAZItemConfigurator.ITEM_NAME, ""));
          row.addElement(p.getProperty(VIAZItemConfigurator.ITEM_ENABLED, ""));
          row.addElement(p.getProperty(ITEM_FILENAME));
          row.addElement(p.getProperty(VIAZItemConfigurator.VIAZ_URL, ""));
          rows.addElement(row);
        }
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("VIAZ szolgáltatások beolvasása nem sikerült."), t);
      }
      final Vector tablerows = rows;
      SwingHelper.RunOnEventDispatchThread(new Runnable() {
        public void run() {
          SwingHelper.UpdateTableData(CardChooseItem.Table, tablerows, CardChooseItem.HolderPanel, 0);
          CardChooseItem.handleTableSelection();
        }
      });
    }

    protected String getSelectedFileName() throws NormalAppAlertException
    {
      int rowindex = CardChooseItem.Table.getSelectedRow();
      if (rowindex == -1)
        throw new NormalAppAlertException(getAssistant().translateIt("Nincs VIAZ szolgáltatás kiválasztva."));
      return CardChooseItem.Table.getRowAt(rowindex).getCellValueAtAsString(2);
    }

    protected void selectConfigurator(String filename)
    {
      ItemConfigurator = Configurator.newItemConfiguratorInstance(getAssistant().getApp(), filename);
      ItemConfigurator.setConfigManager(Configurator.getConfigManager());
      ConfigSettingsPanel sp = ItemConfigurator.getSettingsPanel();
      // cancel turns into "back"; after a successful OK the list is shown again
      ActionListener[] listeners = sp.getCancelButton().getActionListeners();
      for (int i = 0; i < listeners.length; i++)
        sp.getCancelButton().removeActionListener(listeners[i]);
      sp.getCancelButton().addActionListener(new VIAZItemChooseAndShowPanel_BackButtonListener(this));
      sp.getOkButton().addActionListener(new VIAZItemChooseAndShowPanel_OkButtonListener(this));
    }

    protected void showItem(boolean editable)
    {
      ConfigSettingsPanel sp = ItemConfigurator.getSettingsPanel();
      sp.setEditableState(editable);
      sp.getOkButton().setVisible(editable);
      sp.getReloadButton().setVisible(editable);
      CardShowItem.MainPanel.removeAll();
      CardShowItem.MainPanel.add(sp, BorderLayout.CENTER);
      CardShowItem.revalidate();
      CardPanel.showCard(CARD_SHOW_ITEM);
    }

    protected void doNew()
    {
      AppAssistant ass = getAssistant();
      try
      {
        if (LastUsedConfigFileNumber == -1)
          throw new NormalAppAlertException(ass.translateIt("A tárolt lista sérült, vagy a táblázat nincs frissítve."));
        selectConfigurator("service_" + (LastUsedConfigFileNumber + 1) + ".cfg");
        ItemConfigurator.createDefaultConfig();
        showItem(true);
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("Új VIAZ szolgáltatás felvétele nem sikerült."), t);
      }
    }

    protected void doEdit()
    {
      AppAssistant ass = getAssistant();
      try
      {
        selectConfigurator(getSelectedFileName());
        ItemConfigurator.loadConfig();
        showItem(true);
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("VIAZ szolgáltatás szerkesztése nem sikerült."), t);
      }
    }

    protected void doView()
    {
      AppAssistant ass = getAssistant();
      try
      {
        selectConfigurator(getSelectedFileName());
        ItemConfigurator.loadConfig();
        showItem(false);
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("VIAZ szolgáltatás megjelenítése nem sikerült."), t);
      }
    }

    protected void doDelete()
    {
      AppAssistant ass = getAssistant();
      try
      {
        int rowindex = CardChooseItem.Table.getSelectedRow();
        String filename = getSelectedFileName();
        Object[] args = { CardChooseItem.Table.getRowAt(rowindex).getCellValueAtAsString(0) };
        int answer = ass.askingYesNo(this, ass.translateIt("Megerősítés"), ass.translateIt("Biztos, hogy törli a(z) {0} VIAZ szolgáltatást ?", args));
        if (answer != JOptionPane.YES_OPTION)
          return;
        if (Configurator.deleteItem(filename))
          ass.normalAppMessage(this, ass.translateIt("A(z) {0} VIAZ szolgáltatás törlése megtörtént.", args));
        else
          throw new NormalAppAlertException(ass.translateIt("VIAZ szolgáltatás törlése nem sikerült."));
        doLoadTable();
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("VIAZ szolgáltatás törlése nem sikerült."), t);
      }
    }

    protected void doBack()
    {
      CardPanel.showCard(CARD_CHOOSE_ITEM);
      doLoadTable();
    }

    protected void doTest()
    {
      Thread t = new Thread(new VIAZItemChooseAndShowPanel_doTest(this));
      t.start();
    }

    /** Tests the selected service (on the show card: the one shown) with its stored settings. */
    protected void _doTest()
    {
      AppAssistant ass = getAssistant();
      try
      {
        if (!CardShowItem.isShowing())
        {
          selectConfigurator(getSelectedFileName());
          ItemConfigurator.loadConfig();
        }
        try
        {
          Configurator.getConfigManager().getProxyConfigurator().applyProxySettings();
        }
        catch (Throwable t) {}
        ItemConfigurator.showTestDialog(this);
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("VIAZ teszt nem sikerült."), t);
      }
    }


    /** The service list with test, new, edit and delete buttons. */
    public static class CardChooseItem extends JPanel
    {
      final VIAZItemChooseAndShowPanel panel;
      protected boolean IsEditable;
      protected JLabel HeaderLabel;
      protected JPanel HolderPanel;
      protected Table2 Table;
      protected ButtonPanel ButtonPanel;
      protected JButton TestButton;
      protected JButton NewButton;
      protected JButton EditButton;
      protected JButton DeleteButton;

      public CardChooseItem(VIAZItemChooseAndShowPanel panel, boolean editable)
      {
        super(new BorderLayout());
        this.panel = panel;
        IsEditable = editable;
        AppAssistant ass = panel.getAssistant();
        App app = ass.getApp();

        LabelWithGradientPaint header = new LabelWithGradientPaint();
        Font oldfont = header.getFont();
        header.setFont(new Font(oldfont.getName(), Font.BOLD, oldfont.getSize() + 10));
        header.setText(ass.translateIt("VIAZ szolgáltatás választása"));
        header.setInverseGradient(false);
        header.setBorder(BorderFactory.createLoweredBevelBorder());
        HeaderLabel = header;

        String[] columnnames = { ass.translateIt("név"), ass.translateIt("engedélyezve"), ass.translateIt("tárolás helye"), ass.translateIt("VIAZ szolgáltatás URL") };
        int[] columnwidths = { 20, 10, 15, 40 };
        Table = new Table2(columnnames, columnwidths, app);
        JScrollPane pane = GUI_.CreateScrollPane(Table, 100, 100);
        HolderPanel = new JPanel(new BorderLayout());
        HolderPanel.add(pane, BorderLayout.CENTER);

        ButtonPanel = new ButtonPanel();
        TestButton = ButtonFactory.CreateButton(ButtonFactory.START, app, "teszt", "VIAZ teszt",
            "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CardChooseItem.TestButton");
        NewButton = ButtonFactory.CreateButton(ButtonFactory.ADD, app, "új", "új VIAZ szolgáltatás",
            "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CardChooseItem.NewButton");
        EditButton = ButtonFactory.CreateButton(ButtonFactory.PAGESETUP, app, "szerkeszt", "VIAZ szolgáltatás szerkesztése",
            "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CardChooseItem.EditButton");
        DeleteButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE, app, "töröl", "VIAZ szolgáltatás törlése",
            "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CardChooseItem.DeleteButton");
        ButtonPanel.add(TestButton);
        ButtonPanel.add(NewButton);
        ButtonPanel.add(EditButton);
        ButtonPanel.add(DeleteButton);
        NewButton.setVisible(editable);
        EditButton.setVisible(editable);
        DeleteButton.setVisible(editable);

        TestButton.addActionListener(new CardChooseItem_TestButtonListener(panel));
        NewButton.addActionListener(new CardChooseItem_NewButtonListener(panel));
        EditButton.addActionListener(new CardChooseItem_EditButtonListener(panel));
        DeleteButton.addActionListener(new CardChooseItem_DeleteButtonListener(panel));
        Table.getSelectionModel().addListSelectionListener(new CardChooseItem_ListSelectionListener(this));
        Table.addMouseListener(new ItemTable_MouseAdapter(this, panel));
        addComponentListener(new CardChooseItem_ComponentAdapter(this));

        add(header, BorderLayout.NORTH);
        add(HolderPanel, BorderLayout.CENTER);
        add(ButtonPanel, BorderLayout.SOUTH);
        handleTableSelection();
      }

      /** New is always on; test, edit and delete need a selected row. */
      public void handleTableSelection()
      {
        ListSelectionModel model = Table.getSelectionModel();
        boolean empty = model.isSelectionEmpty();
        TestButton.setEnabled(!empty);
        NewButton.setEnabled(true);
        EditButton.setEnabled(!empty);
        DeleteButton.setEnabled(!empty);
      }

      /** Keeps the table as wide as the card. */
      public void updateSizes()
      {
        Dimension d = HolderPanel.getSize();
        if (d.width > 0)
          Table.setPreferredScrollableViewportSize(new Dimension(d.width, Math.max(d.height - 30, 50)));
        HolderPanel.revalidate();
      }

      /** Turns the four buttons on or off on the event dispatch thread. */
      public void setButtonsEnabled(boolean enabled)
      {
        SwingHelper.RunOnEventDispatchThread(new CardChooseItem_setButtonsEnabled(this, enabled));
      }
    }

    /** Holds the settings panel of one service and a test button. */
    public static class CardShowItem extends JPanel
    {
      final VIAZItemChooseAndShowPanel panel;
      protected JPanel MainPanel;
      protected JButton TestButton;

      public CardShowItem(VIAZItemChooseAndShowPanel panel)
      {
        super(new BorderLayout());
        this.panel = panel;
        AppAssistant ass = panel.getAssistant();
        MainPanel = new JPanel(new BorderLayout());
        TestButton = ButtonFactory.CreateButton(ButtonFactory.START, ass.getApp(), "teszt", "VIAZ teszt a tárolt beállításokkal",
            "hu.telvilia.cryptosigno.app.common.config.VIAZConfigurator#CardShowItem.TestButton");
        TestButton.addActionListener(new CardShowItem_TestButtonListener(panel));
        ButtonPanel bp = new ButtonPanel();
        bp.add(TestButton);
        add(MainPanel, BorderLayout.CENTER);
        add(bp, BorderLayout.NORTH);
      }
    }
  }
}
