package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.app.common.gui.ViewerTestApp;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telvilia.ext.client.AppAssistant;

/**
 * The settings dialog under Xvfb with the configurators of the application: each saves a value
 * typed into its panel and reads it back, and refuses an entry that its check rejects.
 */
public class ConfigManagerDialogTest {

  /** An application whose persistent folder is a temporary one and whose messages are recorded. */
  static class App extends ViewerTestApp {
    final List<String> alerts = new ArrayList<String>();
    final List<String> messages = new ArrayList<String>();

    App(final File folder) throws Exception {
      Assistant = new AppAssistant(this) {
        public String translateFor(String code, String lingual_code) { return code; }
        public String translateIt(String code) { return code; }
        public Object requestService(Object source, String service, String command, Vector arguments) { return null; }
        public void changeLocaleTo(Locale locale) {}
        public String getPersistentDataFolderName() { return folder.getAbsolutePath(); }
        public void normalAppAlert(Component comp, String message) { alerts.add(message); }
        public void normalAppMessage(Component comp, String message) { messages.add(message); }
        public void modalAppMessage(int type, String title, String message, String label, Component c) { messages.add(message); }
      };
    }
  }

  File folder;
  App app;

  @Before
  public void setUp() throws Exception {
    folder = Files.createTempDirectory("settings").toFile();
    app = new App(folder);
  }

  @After
  public void tearDown() throws Exception {
    app.dispose();
  }

  AbstractConfigurator[] configurators() {
    return new AbstractConfigurator[] {
        new KeyStoreTypesConfigurator(app),
        new ProxyConfigurator(app),
        new TsaServiceConfigurator2(app),
        new MailSendConfigurator(app),
        new MailFetchConfigurator(app),
        new SignaturePolicyConfigurator(app),
        new SignatureProductionPlaceConfigurator(app),
        new SignerClaimedRolesConfigurator(app),
        new AdvancedOptionsConfigurator(app),
        new CRLDistributionPointsConfigurator(app),
        new OCSPConfigurator(app),
        new VIAZConfigurator(app),
        new DecryptorKeyConfigurator(app, new ModelConfigurator(app)) };
  }

  @Test
  public void dialogListsEveryConfigurator() throws Exception {
    final ConfigManager cm = new ConfigManager(app);
    AbstractConfigurator[] cs = configurators();
    for (int i = 0; i < cs.length; i++) cm.addConfigurator(cs[i]);
    assertEquals(cs.length, cm.getSize());
    cm.addConfigPkcs11DevicesListPanel(new ConfigPkcs11DevicesListPanel(app));
    cm.addCertRegistryTabPanel(new CertFilesRegistryTabPanel(cm));

    Thread t = new Thread(new Runnable() { public void run() { cm.showDialog(); } });
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100 && !cm.isDialogVisible(); i++) Thread.sleep(100);
    assertTrue(cm.isDialogVisible());
    final JList[] list = new JList[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { list[0] = find(cm.getDialog(), JList.class); } });
    assertEquals(cs.length + 2, list[0].getModel().getSize());
    assertEquals("OCSP", list[0].getModel().getElementAt(cs.length - 3));
    assertEquals("Tanúsítványok", list[0].getModel().getElementAt(cs.length + 1));
    final ConfigSettingsPanel[] shown = new ConfigSettingsPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { shown[0] = find(cm.getDialog(), ConfigSettingsPanel.class); } });
    assertTrue("the card of the selected row is shown", shown[0].isShowing());
    assertEquals(cs[0].getSettingsPanel().getPanelTitle(), shown[0].getPanelTitle());
    // each row chosen in turn shows its own page, also going back
    for (final int row : new int[] { cs.length - 3, 1, 0 }) {
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { list[0].setSelectedIndex(row); } });
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { shown[0] = find(cm.getDialog(), ConfigSettingsPanel.class); } });
      assertEquals(cs[row].getSettingsPanel().getPanelTitle(), shown[0].getPanelTitle());
      if (row != cs.length - 3) continue;
      // the dialog lies within the screen, and the OCSP page's OK button inside it can be pressed
      final Rectangle[] bounds = new Rectangle[2];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        JButton ok = shown[0].getOkButton();
        bounds[0] = cm.getDialog().getBounds();
        bounds[1] = ok.isShowing() ? new Rectangle(ok.getLocationOnScreen(), ok.getSize()) : null;
      } });
      assertTrue(bounds[0].toString(), new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()).contains(bounds[0]));
      assertTrue(bounds[0] + " " + bounds[1], bounds[1] != null && bounds[0].contains(bounds[1]));
    }

    // a double click on a row opens that configurator in a modal dialog of its own
    final AbstractConfigurator ocsp = cm.getConfiguratorAt(cs.length - 3);
    Thread m = new Thread(new Runnable() { public void run() { ocsp.showModal(); } });
    m.setDaemon(true);
    m.start();
    for (int i = 0; i < 100 && !ocsp.isDialogVisible(); i++) Thread.sleep(100);
    assertTrue(ocsp.isDialogVisible());
    ocsp.actionCancel();
    assertTrue(!ocsp.isDialogVisible());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { cm.getDialog().setVisible(false); } });
  }

  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c) && c.isShowing()) return type.cast(c);
    if (c instanceof java.awt.Container) {
      Component[] cs = ((java.awt.Container) c).getComponents();
      for (int i = 0; i < cs.length; i++) {
        T t = find(cs[i], type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Types the values into the panel and presses OK. */
  void typeAndOk(final AbstractConfigurator c, final String... keyAndValue) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      for (int i = 0; i < keyAndValue.length; i += 2)
        c.getSettingsPanel().getInputField(keyAndValue[i]).setTheText(keyAndValue[i + 1]);
    } });
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    c.actionOk();
  }

  @Test
  public void valuesAreSavedReadBackAndBadOnesRefused() throws Exception {
    ConfigManager cm = new ConfigManager(app);

    OCSPConfigurator ocsp = new OCSPConfigurator(app);
    cm.addConfigurator(ocsp);
    ocsp.createDefaultConfig();
    typeAndOk(ocsp, OCSPConfigurator.OCSP_TIMEOUT, "12");
    typeAndOk(ocsp, OCSPConfigurator.OCSP_TIMEOUT, "abc");
    assertTrue(app.alerts.toString(), app.alerts.get(app.alerts.size() - 1).contains("időkorlát"));
    OCSPConfigurator again = new OCSPConfigurator(app);
    again.loadConfig();
    assertEquals("12", again.getProperty(OCSPConfigurator.OCSP_TIMEOUT));
    assertEquals(12000, again.getTimeoutMillis());

    SignatureProductionPlaceConfigurator place = new SignatureProductionPlaceConfigurator(app);
    cm.addConfigurator(place);
    place.createDefaultConfig();
    typeAndOk(place, SignatureProductionPlaceConfigurator.CITY, "Szeged", SignatureProductionPlaceConfigurator.COUNTRY_NAME, "HU");
    SignatureProductionPlaceConfigurator place2 = new SignatureProductionPlaceConfigurator(app);
    place2.loadConfig();
    assertEquals("Szeged", place2.createSignatureProductionPlace().getCity());

    int before;
    ProxyConfigurator proxy = new ProxyConfigurator(app);
    cm.addConfigurator(proxy);
    proxy.createDefaultConfig();
    before = app.alerts.size();
    typeAndOk(proxy, ProxyConfigurator.HTTP_PROXYHOST, "127.0.0.1", ProxyConfigurator.HTTP_PROXYPORT, "");
    assertTrue(app.alerts.toString(), app.alerts.size() == before + 1 && app.alerts.get(before).contains("HTTP proxy szerver port"));
    typeAndOk(proxy, ProxyConfigurator.HTTP_PROXYPORT, "3128");
    ProxyConfigurator proxy2 = new ProxyConfigurator(app);
    proxy2.loadConfig();
    assertEquals("3128", proxy2.getProperty(ProxyConfigurator.HTTP_PROXYPORT));

    MailSendConfigurator mail = new MailSendConfigurator(app);
    cm.addConfigurator(mail);
    mail.createDefaultConfig();
    before = app.alerts.size();
    typeAndOk(mail, MailSendConfigurator.mail_host, "127.0.0.1", MailSendConfigurator.mail_port, "x25",
        MailSendConfigurator.mail_user, "alice", MailSendConfigurator.user, "alice", MailSendConfigurator.Sender, "alice@localhost");
    assertEquals(before + 1, app.alerts.size());
    assertTrue(app.alerts.get(before), app.alerts.get(before).contains("port"));
    MailSendConfigurator stored = new MailSendConfigurator(app);
    stored.loadConfig();
    assertEquals("the refused port is not stored", "25", stored.getProperty(MailSendConfigurator.mail_port));
    typeAndOk(mail, MailSendConfigurator.mail_port, "2525");
    MailSendConfigurator mail2 = new MailSendConfigurator(app);
    mail2.loadConfig();
    assertEquals("2525", mail2.createSendMailData().mail_port);
  }

  /** A double click on a row opens the configurator of that row, and none on the row of a panel that is not one. */
  @Test
  public void doubleClickOpensTheConfiguratorOfItsRow() throws Exception {
    ConfigManager cm = new ConfigManager(app);
    OCSPConfigurator ocsp = new OCSPConfigurator(app);
    ProxyConfigurator hidden = new ProxyConfigurator(app);
    cm.addConfigurator(ocsp);
    cm.addConfigPkcs11DevicesListPanel(new ConfigPkcs11DevicesListPanel(app));
    cm.addInvisibleConfigurator(hidden);
    doubleClick(cm, 1);
    assertTrue("the devices row opens no configurator", !hidden.isDialogVisible() && !ocsp.isDialogVisible());
    doubleClick(cm, 0);
    assertTrue(ocsp.isDialogVisible());
    ocsp.actionCancel();
  }

  /** Selects the row and double-clicks it; a modal dialog that this opens stays open. */
  static void doubleClick(final ConfigManager cm, final int row) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { cm.getList().setSelectedIndex(row); } });
    SwingUtilities.invokeLater(new Runnable() { public void run() {
      cm.getList().dispatchEvent(new MouseEvent(cm.getList(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
          InputEvent.BUTTON1_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
    } });
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
  }

  /** An edit stays unsaved when a later key is set to the value it already has. */
  @Test
  public void anEditStaysChangedUntilSaved() throws Exception {
    OCSPConfigurator ocsp = new OCSPConfigurator(app);
    ocsp.createDefaultConfig();
    ocsp.setProperty(OCSPConfigurator.OCSP_TIMEOUT, "12");
    ocsp.setProperty(OCSPConfigurator.OCSP_ENABLED, ocsp.getProperty(OCSPConfigurator.OCSP_ENABLED));
    assertTrue(ocsp.isChanged());
    ocsp.saveConfig();
    assertTrue(!ocsp.isChanged());
  }

  /** A panel made without a title shows the title given to it later. */
  @Test
  public void titleSetLaterOnAPanelMadeWithoutOne() throws Exception {
    final ConfigSettingsPanel[] panel = new ConfigSettingsPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new ConfigSettingsPanel(new SignatureProductionPlaceConfigurator(app), "");
      panel[0].setPanelTitle("Aláírás helye");
    } });
    assertEquals("Aláírás helye", panel[0].getHeaderPanel().getText());
    assertEquals(panel[0], panel[0].getHeaderPanel().getParent());
  }

  /** The decryptor settings' first run copies the demo key store, which opens with its password. */
  @Test
  public void decryptorSettingsCopyTheDemoKeyStore() throws Exception {
    DecryptorKeyConfigurator d = new DecryptorKeyConfigurator(app, new ModelConfigurator(app));
    d.createDefaultConfig();
    KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
    ks.load(new FileInputStream(d.getProperty("PKCS12_KEYSTORE_URL")), "demo".toCharArray());
    assertTrue(ks.isKeyEntry("DemoUser"));
  }
}
