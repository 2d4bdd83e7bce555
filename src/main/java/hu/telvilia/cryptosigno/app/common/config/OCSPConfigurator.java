package hu.telvilia.cryptosigno.app.common.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.GUI_;
import telvilia.gui.InputField;
import telvilia.gui.LabelWithGradientPaint;
import telvilia.gui.Table2;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * Settings of the OCSP revocation checks: whether OCSP is used, the time limit of a request, and
 * a list of OCSP responders. Each responder is kept in a file of its own
 * (<code>config/ocsp/responders/responder_N.cfg</code> under the persistent data folder) and is
 * edited by an {@link OCSPItemConfigurator OCSPItemConfigurator}.
 */
public class OCSPConfigurator extends AbstractConfigurator
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator");

  protected static final String CARD_CHOOSE_ITEM = "ChooseItem";
  protected static final String CARD_SHOW_ITEM = "ShowItem";
  protected static final String ITEMS_DIR_NAME = "config/ocsp/responders";

  public static final String OCSP_ENABLED = "OCSP_ENABLED";
  public static final String OCSP_TIMEOUT = "OCSP_TIMEOUT";

  public static final String ITEM_FILENAME = "ITEM_FILENAME";
  public static final String ITEM_NAME = "ITEM_NAME";
  public static final String ITEM_ENABLED = "ITEM_ENABLED";
  public static final String OCSP_URL = "OCSP_URL";
  public static final String OCSP_RESPONDER_CERT = "OCSP_RESPONDER_CERT";


  public OCSPConfigurator(App app)
  {
    this(app, "config/ocsp", "config.cfg");
  }

  public OCSPConfigurator(App app, String subdir, String filename) throws NullPointerException
  {
    this(app, subdir, filename, (ConfigSigner) null);
  }

  public OCSPConfigurator(App app, String subdir, String filename, ConfigSigner configsigner) throws NullPointerException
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

  protected OCSPConfigurator(ConfigSigner configsigner)
  {
    super(configsigner);
  }

  public Vector getConfigEntries()
  {
    Vector v = new Vector();
    ConfigEntry ce = new ConfigEntry(OCSP_ENABLED, Assistant.translateIt("OCSP ellenőrzés engedélyezése / tiltása"), "true");
    ce.setLabelText(Assistant.translateIt("OCSP ellenőrzés:"));
    v.addElement(ce);
    ce = new ConfigEntry(OCSP_TIMEOUT, Assistant.translateIt("OCSP kérés időkorlátja másodpercben"), "30");
    ce.setLabelText(Assistant.translateIt("Időkorlát (mp):"));
    v.addElement(ce);
    return v;
  }

  public void furtherDefaultConfig(Properties props) throws NormalAppAlertException
  {
  }

  public ConfigSettingsPanel createSettingsPanel()
  {
    return new CSP(this, Assistant.translateIt("OCSP"));
  }

  public String getConfiguratorName()
  {
    return "OCSPConfigurator";
  }

  /** The time limit must be a positive whole number of seconds. */
  public void checkConfig() throws NormalAppAlertException
  {
    StringBuffer bad = new StringBuffer();
    if (!IsPositiveInteger(getProperty(OCSP_TIMEOUT)))
      Assistant.addError(bad, "időkorlát");
    if (!UTIL_.Empty(bad))
    {
      StringBuffer sb = new StringBuffer();
      sb.append(Assistant.translateIt("A következő adatok megadása hibás:"));
      sb.append(UTIL_.CRLF);
      sb.append(bad);
      throw new NormalAppAlertException(sb.toString());
    }
  }

  static boolean IsPositiveInteger(String s)
  {
    if (UTIL_.Empty(s))
      return false;
    try
    {
      return Integer.parseInt(s.trim()) > 0;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  public boolean isOCSPEnabled()
  {
    return "true".equalsIgnoreCase(getProperty(OCSP_ENABLED));
  }

  /** Time limit of one request in milliseconds (30 s when unset or bad). */
  public int getTimeoutMillis()
  {
    String s = getProperty(OCSP_TIMEOUT);
    return IsPositiveInteger(s) ? Integer.parseInt(s.trim()) * 1000 : 30000;
  }

  protected File getItemsDir()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getAssistant().getPersistentDataFolderName());
    sb.append(File.separator);
    sb.append(ITEMS_DIR_NAME);
    return new File(sb.toString());
  }

  /**
   * Reads the responder files. The list receives the highest file number in use, so that a new
   * responder gets the next one. Files that cannot be read are skipped.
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
      if (!filename.startsWith("responder_") || !filename.endsWith(".cfg"))
        continue;
      int k = 0;
      try
      {
        k = Integer.parseInt(UTIL_Text.Replace(UTIL_Text.Replace(filename, "responder_", ""), ".cfg", ""));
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

  /** The responders that are enabled, in file order. */
  public Vector getEnabledItemProperties() throws Exception
  {
    Vector v = loadItemProperties((List) null);
    Vector enabled = new Vector();
    for (int i = 0; i < v.size(); i++)
    {
      Properties p = (Properties) v.elementAt(i);
      if ("true".equalsIgnoreCase(p.getProperty(ITEM_ENABLED)))
        enabled.addElement(p);
    }
    return enabled;
  }

  protected OCSPItemConfigurator newItemConfiguratorInstance(App app, String filename)
  {
    return new OCSPItemConfigurator(app, filename);
  }

  protected boolean deleteItem(String filename)
  {
    return new File(getItemsDir(), filename).delete();
  }

  /**
   * Sends an OCSP request to the responder and reads its answer. With a responder certificate the
   * request asks for the status of that certificate; without one an empty request is sent, which
   * a responder answers with an error status. Returns a readable summary of the answer.
   */
  public static String TestResponder(String url, X509Certificate respondercert, int timeoutmillis) throws Exception
  {
    OCSPReqGenerator gen = new OCSPReqGenerator();
    if (respondercert != null)
      gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, respondercert, respondercert.getSerialNumber()));
    OCSPReq req = gen.generate();
    byte[] body = req.getEncoded();

    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(timeoutmillis);
    con.setReadTimeout(timeoutmillis);
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/ocsp-request");
    con.setRequestProperty("Accept", "application/ocsp-response");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      OutputStream os = con.getOutputStream();
      try
      {
        os.write(body);
      }
      finally
      {
        os.close();
      }
      int code = con.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " " + con.getResponseMessage());
      InputStream is = con.getInputStream();
      try
      {
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0;)
          bos.write(buf, 0, n);
      }
      finally
      {
        is.close();
      }
    }
    finally
    {
      con.disconnect();
    }

    OCSPResp resp = new OCSPResp(bos.toByteArray());
    StringBuffer sb = new StringBuffer();
    sb.append("responseStatus=").append(resp.getStatus()).append(" (").append(StatusName(resp.getStatus())).append(")");
    if (resp.getStatus() == OCSPRespStatus.SUCCESSFUL && resp.getResponseObject() instanceof BasicOCSPResp)
    {
      BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
      SingleResp[] singles = basic.getResponses();
      for (int i = 0; i < singles.length; i++)
      {
        Object status = singles[i].getCertStatus();
        sb.append(", certStatus=");
        if (status == null)
          sb.append("good");
        else if (status instanceof RevokedStatus)
          sb.append("revoked");
        else if (status instanceof UnknownStatus)
          sb.append("unknown");
        else
          sb.append(status);
      }
    }
    return sb.toString();
  }

  static String StatusName(int status)
  {
    switch (status)
    {
      case OCSPRespStatus.SUCCESSFUL: return "successful";
      case OCSPRespStatus.MALFORMED_REQUEST: return "malformedRequest";
      case OCSPRespStatus.INTERNAL_ERROR: return "internalError";
      case OCSPRespStatus.TRY_LATER: return "tryLater";
      case OCSPRespStatus.SIGREQUIRED: return "sigRequired";
      case OCSPRespStatus.UNAUTHORIZED: return "unauthorized";
      default: return "?";
    }
  }

  static X509Certificate ReadCertificate(String filename) throws Exception
  {
    FileInputStream fis = new FileInputStream(filename);
    try
    {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
    }
    finally
    {
      fis.close();
    }
  }

  /** Shows the responder list in a modal dialog; a read-only list has no edit buttons. */
  protected void showItemsDialog(Component parent, boolean editable)
  {
    AppAssistant ass = getAssistant();
    Window w = parent == null ? null : javax.swing.SwingUtilities.getWindowAncestor(parent);
    JDialog dialog = new JDialog(w == null ? ass.getApp().getFrame() : w, ass.translateIt("OCSP szolgáltatók"));
    dialog.setModal(true);
    OCSPItemChooseAndShowPanel panel = new OCSPItemChooseAndShowPanel(this, editable);
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(panel, BorderLayout.CENTER);
    dialog.setSize(700, 450);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    dialog.dispose();
  }

  /** Tests every enabled responder in turn and shows the answers. */
  protected void testEnabledItems(Component parent)
  {
    AppAssistant ass = getAssistant();
    try
    {
      Vector v = getEnabledItemProperties();
      if (v.size() == 0)
        throw new NormalAppAlertException(ass.translateIt("Nincs engedélyezett OCSP szolgáltató."));
      try
      {
        getConfigManager().getProxyConfigurator().applyProxySettings();
      }
      catch (Throwable t) {}
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < v.size(); i++)
      {
        Properties p = (Properties) v.elementAt(i);
        sb.append(p.getProperty(ITEM_NAME, "")).append(": ");
        try
        {
          String cert = p.getProperty(OCSP_RESPONDER_CERT);
          X509Certificate c = UTIL_.Empty(cert) ? null : ReadCertificate(cert);
          sb.append(TestResponder(p.getProperty(OCSP_URL), c, getTimeoutMillis()));
        }
        catch (Throwable t)
        {
          sb.append(t.toString());
        }
        sb.append(UTIL_.CRLF);
      }
      ass.normalAppMessage(parent, sb.toString());
    }
    catch (Throwable t)
    {
      ass.errorWindow(parent, ass.translateIt("Hiba"), ass.translateIt("OCSP teszt nem sikerült."), t);
    }
  }


  //---------------------------------------------------------------------------

  /**
   * Settings panel: the fields of the configurator and three buttons: edit the responders, test the
   * enabled responders, list the responders read-only.
   */
  public static class CSP extends ConfigSettingsPanel
  {
    protected JButton ItemsButton;
    protected JButton TestButton;
    protected JButton ShowItemsButton;

    public CSP(OCSPConfigurator configurator, String paneltitle)
    {
      super(configurator, paneltitle);
    }

    protected void initGUI2()
    {
      AppAssistant ass = getAssistant();
      ItemsButton = ButtonFactory.CreateButton(ButtonFactory.OPTIONS, ass.getApp(), "OCSP szolgáltatók", "OCSP szolgáltatók szerkesztése",
          "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CSP.ItemsButton");
      TestButton = ButtonFactory.CreateButton(ButtonFactory.START, ass.getApp(), "teszt", "engedélyezett OCSP szolgáltatók tesztje",
          "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CSP.TestButton");
      ShowItemsButton = ButtonFactory.CreateButton(ButtonFactory.VIEW, ass.getApp(), "lista", "OCSP szolgáltatók megtekintése",
          "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CSP.ShowItemsButton");
      ButtonPanel.add(ItemsButton, 0);
      ButtonPanel.add(TestButton, 1);
      ButtonPanel.add(ShowItemsButton, 2);
      ItemsButton.addActionListener(new OCSPItemsButtonListener(this));
      TestButton.addActionListener(new OCSPTestButtonListener(this));
      ShowItemsButton.addActionListener(new OCSPShowItemsButtonListener(this));
    }

    protected OCSPConfigurator getOCSPConfigurator()
    {
      return (OCSPConfigurator) Configurator;
    }

    void event_1()
    {
      getOCSPConfigurator().showItemsDialog(this, true);
    }

    void event_2()
    {
      final CSP csp = this;
      Thread t = new Thread(new Runnable() {
        public void run() { getOCSPConfigurator().testEnabledItems(csp); }
      });
      t.start();
    }

    void event_3()
    {
      getOCSPConfigurator().showItemsDialog(this, false);
    }

    public JButton getItemsButton() { return ItemsButton; }
    public JButton getTestButton() { return TestButton; }
    public JButton getShowItemsButton() { return ShowItemsButton; }
  }


  //---------------------------------------------------------------------------

  /** One OCSP responder: name, on/off, URL and the responder's certificate file. */
  public static class OCSPItemConfigurator extends AbstractConfigurator
  {
    public OCSPItemConfigurator(App app, String filename)
    {
      super(app, ITEMS_DIR_NAME, filename);
    }

    public Vector getConfigEntries()
    {
      Vector v = new Vector();
      ConfigEntry ce = new ConfigEntry(ITEM_NAME, Assistant.translateIt("OCSP szolgáltató neve"), null);
      ce.setLabelText(Assistant.translateIt("Név:"));
      v.addElement(ce);
      ce = new ConfigEntry(ITEM_ENABLED, Assistant.translateIt("engedélyezés / tiltás"), "true");
      ce.setLabelText(Assistant.translateIt("Engedélyezve:"));
      v.addElement(ce);
      ce = new ConfigEntry(OCSP_URL, Assistant.translateIt("OCSP szolgáltatás URL"), null);
      ce.setLabelText(Assistant.translateIt("URL:"));
      v.addElement(ce);
      ce = new ConfigEntry(OCSP_RESPONDER_CERT, Assistant.translateIt("OCSP válaszadó tanúsítványának fájlja"), null);
      ce.setLabelText(Assistant.translateIt("Válaszadó tanúsítványa:"));
      v.addElement(ce);
      return v;
    }

    public void furtherDefaultConfig(Properties props) throws NormalAppAlertException
    {
    }

    public ConfigSettingsPanel createSettingsPanel()
    {
      ConfigSettingsPanel csp = new ItemCSP(this, Assistant.translateIt("OCSP szolgáltató"));
      csp.getCancelButton().setIcon(ButtonFactory.LoadIcon(ButtonFactory.PREV, getClass().getClassLoader()));
      csp.getCancelButton().setText(Assistant.translateIt("vissza"));
      return csp;
    }

    public String getConfiguratorName()
    {
      return "OCSPItemConfigurator";
    }

    /** Name and URL are mandatory; the URL must be http or https; a given certificate file must be readable. */
    public void checkConfig() throws NormalAppAlertException
    {
      StringBuffer mandatory = new StringBuffer();
      StringBuffer bad = new StringBuffer();
      if (UTIL_.Empty(getProperty(ITEM_NAME)))
        Assistant.addError(mandatory, "név");
      String url = getProperty(OCSP_URL);
      if (UTIL_.Empty(url))
        Assistant.addError(mandatory, "URL");
      else
      {
        try
        {
          String protocol = new URL(url).getProtocol();
          if (!"http".equals(protocol) && !"https".equals(protocol))
            Assistant.addError(bad, "URL");
        }
        catch (MalformedURLException e)
        {
          Assistant.addError(bad, "URL");
        }
      }
      String cert = getProperty(OCSP_RESPONDER_CERT);
      if (!UTIL_.Empty(cert))
      {
        try
        {
          ReadCertificate(cert);
        }
        catch (Exception e)
        {
          Assistant.addError(bad, "válaszadó tanúsítványa");
        }
      }
      StringBuffer sb = new StringBuffer();
      if (!UTIL_.Empty(mandatory))
      {
        sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
        sb.append(UTIL_.CRLF);
        sb.append(mandatory);
      }
      if (!UTIL_.Empty(sb) && !UTIL_.Empty(bad))
      {
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.CRLF);
      }
      if (!UTIL_.Empty(bad))
      {
        sb.append(Assistant.translateIt("A következő adatok megadása hibás:"));
        sb.append(UTIL_.CRLF);
        sb.append(bad);
      }
      if (!UTIL_.Empty(sb))
        throw new NormalAppAlertException(sb.toString());
    }

    /** Tests the responder with the saved settings. */
    public String test(int timeoutmillis) throws Exception
    {
      String cert = getProperty(OCSP_RESPONDER_CERT);
      X509Certificate c = UTIL_.Empty(cert) ? null : ReadCertificate(cert);
      return TestResponder(getProperty(OCSP_URL), c, timeoutmillis);
    }
  }

  /** Settings panel of a responder; the on/off entry is a check box. */
  public static class ItemCSP extends ConfigSettingsPanel
  {
    public ItemCSP(AbstractConfigurator configurator, String paneltitle)
    {
      super(configurator, paneltitle);
    }

    protected InputField createInputField(ConfigEntry configentry)
    {
      if (ITEM_ENABLED.equals(configentry.getKey()))
      {
        ConfigInputLogicalField f = new ConfigInputLogicalField();
        f.setToolTipText(configentry.getExplanation());
        f.setName(configentry.getKey());
        return f;
      }
      return super.createInputField(configentry);
    }
  }


  //---------------------------------------------------------------------------

  /** The list of responders (choose card) and the settings of one responder (show card). */
  public static class OCSPItemChooseAndShowPanel extends JPanel
  {
    protected CardPanel CardPanel;
    protected CardChooseItem CardChooseItem;
    protected CardShowItem CardShowItem;
    protected OCSPConfigurator Configurator;
    protected OCSPItemConfigurator ItemConfigurator;
    protected int LastUsedConfigFileNumber = -1;

    public OCSPItemChooseAndShowPanel(OCSPConfigurator configurator, boolean editable)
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
      Thread t = new Thread(new OCSPTableLoader(this));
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
          row.addElement(p.getProperty(ITEM_NAME, ""));
          row.addElement(p.getProperty(ITEM_ENABLED, ""));
          row.addElement(p.getProperty(ITEM_FILENAME));
          row.addElement(p.getProperty(OCSP_URL, ""));
          rows.addElement(row);
        }
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("OCSP szolgáltatók beolvasása nem sikerült."), t);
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
        throw new NormalAppAlertException(getAssistant().translateIt("Nincs OCSP szolgáltató kiválasztva."));
      return CardChooseItem.Table.getRowAt(rowindex).getCellValueAtAsString(2);
    }

    protected void selectConfigurator(String filename)
    {
      ItemConfigurator = Configurator.newItemConfiguratorInstance(getAssistant().getApp(), filename);
      ItemConfigurator.setConfigManager(Configurator.getConfigManager());
      ConfigSettingsPanel sp = ItemConfigurator.getSettingsPanel();
      // cancel turns into "back"; after a successful OK the list is shown again
      java.awt.event.ActionListener[] listeners = sp.getCancelButton().getActionListeners();
      for (int i = 0; i < listeners.length; i++)
        sp.getCancelButton().removeActionListener(listeners[i]);
      sp.getCancelButton().addActionListener(new OCSPItemCancelButtonListener(this));
      sp.getOkButton().addActionListener(new OCSPItemOkButtonListener(this));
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
        selectConfigurator("responder_" + (LastUsedConfigFileNumber + 1) + ".cfg");
        ItemConfigurator.createDefaultConfig();
        showItem(true);
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("Új OCSP szolgáltató felvétele nem sikerült."), t);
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
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("OCSP szolgáltató szerkesztése nem sikerült."), t);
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
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("OCSP szolgáltató megjelenítése nem sikerült."), t);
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
        int answer = ass.askingYesNo(this, ass.translateIt("Megerősítés"), ass.translateIt("Biztos, hogy törli a(z) {0} OCSP szolgáltatót ?", args));
        if (answer != JOptionPane.YES_OPTION)
          return;
        if (Configurator.deleteItem(filename))
          ass.normalAppMessage(this, ass.translateIt("A(z) {0} OCSP szolgáltató törlése megtörtént.", args));
        else
          throw new NormalAppAlertException(ass.translateIt("OCSP szolgáltató törlése nem sikerült."));
        doLoadTable();
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("OCSP szolgáltató törlése nem sikerült."), t);
      }
    }

    protected void doBack()
    {
      CardPanel.showCard(CARD_CHOOSE_ITEM);
      doLoadTable();
    }

    /** Tests the selected responder (on the show card: the one shown) on a thread of its own. */
    protected void doTest()
    {
      Thread t = new Thread(new OCSPItemTester(this));
      t.start();
    }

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
        String result = ItemConfigurator.test(Configurator.getTimeoutMillis());
        Object[] args = { result };
        ass.normalAppMessage(this, ass.translateIt("Az OCSP szolgáltató válasza: {0}", args));
      }
      catch (Throwable t)
      {
        ass.errorWindow(this, ass.translateIt("Hiba"), ass.translateIt("OCSP kérés teszt nem sikerült."), t);
      }
    }


    /** The responder list with test, new, edit and delete buttons. */
    public static class CardChooseItem extends JPanel
    {
      final OCSPItemChooseAndShowPanel panel;
      protected boolean IsEditable;
      protected JLabel HeaderLabel;
      protected JPanel HolderPanel;
      protected Table2 Table;
      protected ButtonPanel ButtonPanel;
      protected JButton TestButton;
      protected JButton NewButton;
      protected JButton EditButton;
      protected JButton DeleteButton;

      public CardChooseItem(OCSPItemChooseAndShowPanel panel, boolean editable)
      {
        super(new BorderLayout());
        this.panel = panel;
        IsEditable = editable;
        AppAssistant ass = panel.getAssistant();
        App app = ass.getApp();

        LabelWithGradientPaint header = new LabelWithGradientPaint();
        Font oldfont = header.getFont();
        header.setFont(new Font(oldfont.getName(), Font.BOLD, oldfont.getSize() + 10));
        header.setText(ass.translateIt("OCSP szolgáltató választása"));
        header.setInverseGradient(false);
        header.setBorder(BorderFactory.createLoweredBevelBorder());
        HeaderLabel = header;

        String[] columnnames = { ass.translateIt("név"), ass.translateIt("engedélyezve"), ass.translateIt("tárolás helye"), ass.translateIt("OCSP szolgáltatás URL") };
        int[] columnwidths = { 20, 10, 15, 40 };
        Table = new Table2(columnnames, columnwidths, app);
        JScrollPane pane = GUI_.CreateScrollPane(Table, 100, 100);
        HolderPanel = new JPanel(new BorderLayout());
        HolderPanel.add(pane, BorderLayout.CENTER);

        ButtonPanel = new ButtonPanel();
        TestButton = ButtonFactory.CreateButton(ButtonFactory.START, app, "teszt", "OCSP kérés teszt",
            "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CardChooseItem.TestButton");
        NewButton = ButtonFactory.CreateButton(ButtonFactory.ADD, app, "új", "új OCSP szolgáltató",
            "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CardChooseItem.NewButton");
        EditButton = ButtonFactory.CreateButton(ButtonFactory.PAGESETUP, app, "szerkeszt", "OCSP szolgáltató szerkesztése",
            "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CardChooseItem.EditButton");
        DeleteButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE, app, "töröl", "OCSP szolgáltató törlése",
            "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CardChooseItem.DeleteButton");
        ButtonPanel.add(TestButton);
        ButtonPanel.add(NewButton);
        ButtonPanel.add(EditButton);
        ButtonPanel.add(DeleteButton);
        // a read-only list offers the test alone
        NewButton.setVisible(editable);
        EditButton.setVisible(editable);
        DeleteButton.setVisible(editable);

        TestButton.addActionListener(new OCSPChooseCardTestButtonListener(this));
        NewButton.addActionListener(new OCSPChooseCardNewButtonListener(this));
        EditButton.addActionListener(new OCSPChooseCardEditButtonListener(this));
        DeleteButton.addActionListener(new OCSPChooseCardDeleteButtonListener(this));
        Table.getSelectionModel().addListSelectionListener(new OCSPChooseCardSelectionListener(this));
        Table.addMouseListener(new OCSPChooseCardDoubleClickListener(this));
        addComponentListener(new OCSPChooseCardResizeListener(this));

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
        SwingHelper.RunOnEventDispatchThread(new OCSPChooseCardButtonsEnabler(this, enabled));
      }
    }

    /** Holds the settings panel of one responder and a test button. */
    public static class CardShowItem extends JPanel
    {
      final OCSPItemChooseAndShowPanel panel;
      protected JPanel MainPanel;
      protected JButton TestButton;

      public CardShowItem(OCSPItemChooseAndShowPanel panel)
      {
        super(new BorderLayout());
        this.panel = panel;
        AppAssistant ass = panel.getAssistant();
        MainPanel = new JPanel(new BorderLayout());
        TestButton = ButtonFactory.CreateButton(ButtonFactory.START, ass.getApp(), "teszt", "OCSP kérés teszt a tárolt beállításokkal",
            "hu.telvilia.cryptosigno.app.common.config.OCSPConfigurator#CardShowItem.TestButton");
        TestButton.addActionListener(new OCSPShowCardTestButtonListener(this));
        ButtonPanel bp = new ButtonPanel();
        bp.add(TestButton);
        add(MainPanel, BorderLayout.CENTER);
        add(bp, BorderLayout.NORTH);
      }
    }
  }
}
