package hu.telvilia.cryptosigno.app.common.config;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileView;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.HeaderPanel;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;

/**
 * Registry panel of the settings dialog: a table of the registered items with view, import,
 * export and remove buttons, and a details card that the view operation fills. Subclasses make
 * the table, load it (_doLoadTable) and do the operations.
 */
public abstract class AbstractRegistryPanel extends JPanel
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel");

  public static final String CARD_TABLE = "CARD_TABLE";
  public static final String CARD_DETAILS = "CARD_DETAILS";

  protected ConfigManager ConfigManager;
  protected String PanelTitle;
  protected HeaderPanel HeaderPanel;
  protected CardPanel MainCardsPanel;
  protected JPanel TableHolderPanel;
  protected Table2 Table;
  protected ButtonPanel ButtonPanel;
  protected JButton ViewButton;
  protected JButton ImportButton;
  protected JButton ExportButton;
  protected JButton RemoveButton;
  protected JButton OkButton;
  protected JButton CloseButton;
  protected JButton BackButton;
  protected FileChooser FileChooser;
  protected boolean ReadOnly;
  protected boolean EnableViewOperationOnTableRowDoubleClick = true;


  public AbstractRegistryPanel(ConfigManager configmanager, String paneltitle) throws NullPointerException
  {
    super(new BorderLayout());
    if (configmanager == null)
      throw new NullPointerException("null configmanager");
    ConfigManager = configmanager;
    PanelTitle = paneltitle;
    initGUI();
  }

  protected void initGUI()
  {
    AppAssistant ass = getAssistant();

    HeaderPanel = new HeaderPanel();
    HeaderPanel.setText(PanelTitle);
    add(HeaderPanel, BorderLayout.NORTH);

    // table card
    JPanel tablecard = new JPanel(new BorderLayout());
    TableHolderPanel = new JPanel(new BorderLayout());
    Table = createTable(TableHolderPanel);
    TableCellRenderer tcr = createTableCellRenderer();
    if (tcr != null)
    {
      TableColumnModel tcm = Table.getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++)
        tcm.getColumn(i).setCellRenderer(tcr);
    }
    JScrollPane pane = GUI_.CreateScrollPane(Table, 100, 100);
    TableHolderPanel.add(pane, BorderLayout.CENTER);
    tablecard.add(TableHolderPanel, BorderLayout.CENTER);

    ButtonPanel = new ButtonPanel();
    ViewButton = ButtonFactory.CreateButton(ButtonFactory.VIEW, ass.getApp(), "megtekintés", "kiválasztott elem megtekintése",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#ViewButton");
    ImportButton = ButtonFactory.CreateButton(ButtonFactory.IMPORT, ass.getApp(), "import", "elem importálása fájlból",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#ImportButton");
    ExportButton = ButtonFactory.CreateButton(ButtonFactory.EXPORT, ass.getApp(), "export", "kiválasztott elem mentése fájlba",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#ExportButton");
    RemoveButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE, ass.getApp(), "eltávolít", "kiválasztott elem eltávolítása",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#RemoveButton");
    OkButton = ButtonFactory.CreateButton(ButtonFactory.OK, ass.getApp(), "OK", "kiválasztott elem elfogadása",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#OkButton");
    CloseButton = ButtonFactory.CreateButton(ButtonFactory.CANCEL, ass.getApp(), "bezár", "bezárás",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#CloseButton");
    ButtonPanel.add(ViewButton);
    ButtonPanel.add(ImportButton);
    ButtonPanel.add(ExportButton);
    ButtonPanel.add(RemoveButton);
    ButtonPanel.add(OkButton);
    ButtonPanel.add(CloseButton);
    // the OK and close buttons are shown by the users of the panel (choose dialogs, config manager)
    OkButton.setVisible(false);
    CloseButton.setVisible(false);
    tablecard.add(ButtonPanel, BorderLayout.SOUTH);

    // details card
    JPanel detailscard = new JPanel(new BorderLayout());
    ButtonPanel backpanel = new ButtonPanel();
    BackButton = ButtonFactory.CreateButton(ButtonFactory.PREV, ass.getApp(), "vissza", "vissza a táblázathoz",
        "hu.telvilia.cryptosigno.app.common.config.AbstractRegistryPanel#BackButton");
    backpanel.add(BackButton);
    detailscard.add(backpanel, BorderLayout.SOUTH);

    MainCardsPanel = new CardPanel();
    MainCardsPanel.addCard(tablecard, CARD_TABLE);
    MainCardsPanel.addCard(detailscard, CARD_DETAILS);
    add(MainCardsPanel, BorderLayout.CENTER);

    ViewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { doView(); }
    });
    ImportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { runOperation(new Op() { public void run() throws Exception { doImportOperation(); } }); }
    });
    ExportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { runOperation(new Op() { public void run() throws Exception { doExportOperation(); } }); }
    });
    RemoveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { runOperation(new Op() { public void run() throws Exception { doRemoveOperation(); } }); }
    });
    BackButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { MainCardsPanel.showCard(CARD_TABLE); }
    });
    Table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && Table.getSelectedRow() > -1)
          tableRowDoubleClicked();
      }
    });
  }

  private interface Op { void run() throws Exception; }

  private void runOperation(Op op)
  {
    try
    {
      op.run();
    }
    catch (Throwable t)
    {
      getConfigManager().handleThrowable(this, t);
    }
  }

  /** The table of the panel; the renderer from createTableCellRenderer is put on every column. */
  protected abstract Table2 createTable(JPanel tableholderpanel);

  protected TableCellRenderer createTableCellRenderer()
  {
    return null;
  }

  /** Loads the table on the calling thread. */
  protected abstract void _doLoadTable() throws Exception;

  protected abstract void doViewOperation() throws Exception;

  protected abstract void doImportOperation() throws Exception;

  protected abstract void doExportOperation() throws Exception;

  protected abstract void doRemoveOperation() throws Exception;

  /**
   * Loads the table on a new thread, so the caller does not wait; a failure goes to the config
   * manager.
   */
  public void doLoadTable()
  {
    Runnable r = new Runnable() {
      public void run() {
        try
        {
          _doLoadTable();
        }
        catch (Throwable t)
        {
          getConfigManager().handleThrowable(AbstractRegistryPanel.this, t);
        }
      }
    };
    Thread t = new Thread(r);
    t.start();
  }

  /** Called by the config manager when the panel is shown. */
  public void notifyShowed()
  {
    MainCardsPanel.showCard(CARD_TABLE);
    doLoadTable();
  }

  /** A double click on a row shows the row when that is enabled. */
  protected void tableRowDoubleClicked()
  {
    if (EnableViewOperationOnTableRowDoubleClick)
      doView();
  }

  /** Shows the selected row on the details card. */
  protected void doView()
  {
    try
    {
      if (Table.getSelectedRow() == -1)
        throw new NormalAppAlertException(getAssistant().translateIt("Nincs kiválasztott elem."));
      doViewOperation();
      MainCardsPanel.showCard(CARD_DETAILS);
    }
    catch (Throwable t)
    {
      getConfigManager().handleThrowable(this, t);
    }
  }

  public void setEnableViewOperationOnTableRowDoubleClick(boolean enable)
  {
    EnableViewOperationOnTableRowDoubleClick = enable;
  }

  public boolean getEnableViewOperationOnTableRowDoubleClick()
  {
    return EnableViewOperationOnTableRowDoubleClick;
  }

  /** A read-only panel hides the import and remove buttons. */
  public void setReadOnly(boolean readonly)
  {
    ReadOnly = readonly;
    ImportButton.setVisible(!readonly);
    RemoveButton.setVisible(!readonly);
  }

  public boolean isReadOnly()
  {
    return ReadOnly;
  }

  public FileChooser getFileChooser()
  {
    if (FileChooser == null)
    {
      FileChooser = new FileChooser();
      FileChooser.setAppFrame(getAssistant().getApp().getFrame());
    }
    FileChooser.resetChoosableFileFilters();
    FileChooserFilter filter = getFileChooserFilter();
    if (filter != null)
      FileChooser.setFileFilter(filter);
    FileView fileview = getFileChooserFileView();
    if (fileview != null)
      FileChooser.setFileView(fileview);
    FileChooser.setSelectedFile(new File(""));
    return FileChooser;
  }

  public FileView getFileChooserFileView()
  {
    return null;
  }

  public FileChooserFilter getFileChooserFilter()
  {
    return null;
  }

  public AppAssistant getAssistant()
  {
    return ConfigManager.getAssistant();
  }

  public ConfigManager getConfigManager()
  {
    return ConfigManager;
  }

  public String getPanelTitle()
  {
    return PanelTitle;
  }

  public HeaderPanel getHeaderPanel()
  {
    return HeaderPanel;
  }

  public JButton getOkButton()
  {
    return OkButton;
  }

  public JButton getCloseButton()
  {
    return CloseButton;
  }
}
