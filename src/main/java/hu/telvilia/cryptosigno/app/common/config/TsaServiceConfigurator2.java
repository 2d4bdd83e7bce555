/*
 * Configures access to time stamp services as one primary profile plus any number of numbered
 * secondary profile files, and turns these profiles into time stamp handlers. The configurator
 * reads secondary profiles from profile_N.cfg files under the persistent data folder. It builds a
 * settings panel whose second tab lists, creates, edits, deletes and tests those profiles through
 * nested TsaConfigurator instances that share the owner's ConfigManager. Static and instance
 * factories assemble a MultipleTimeStampHandler, which tries each handler in list order until one
 * returns a response with a granted status. Handlers that fail with a request error go into a
 * registry shared by every instance in the JVM.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.TimeStampRequestException;
import hu.telvilia.cryptosigno.api.TimeStampVerifyException;
import hu.telvilia.cryptosigno.api.a2.timestamp.AbstractTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.DefaultTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DigesterOutputStream;
import hu.telvilia.cryptosigno.api.a2.xml.objects.MessageImprint;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.SynchronizedTreeMap;
import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.ComboBoxWithID;
import telvilia.gui.GUI_;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.InputPassword2Field;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;
import telvilia.gui.LabelWithGradientPaint;
import telvilia.gui.TabPanel;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
* Handles configuration data for signature time stamp services with a primary
* profile and multiple secondary profiles.
* Use {@link #CreateMultipleTimeStampHandler CreateMultipleTimeStampHandler} to create a
* {@link MultipleTimeStampHandler MultipleTimeStampHandler} either from configuration files
* or from profile properties.
* The secondary profiles are stored in the <code>config/tsaservice/secondary</code> directory
* under the persistent data folder.
*/
public class TsaServiceConfigurator2
  extends TsaServiceConfigurator
{

  /**
   * Card names under which SecondaryTimeStampHandlersPanel registers its two cards; every showCard
   * call must use these same strings.
   */
  protected static final String CARD_CHOOSE_PROFILE = "ChooseProfile";
  protected static final String CARD_SHOW_PROFILE = "ShowProfile";
  /**
   * Path relative to the persistent data folder. loadSecondaryProperties and deleteSecondary join
   * it to that folder with File.separator, and TsaConfigurator uses it as its subdirectory, so
   * nested configurators work on the files the list reads.
   */
  protected static final String SECONDARY_DIR_NAME = "config/tsaservice/secondary";
  /**
   * Key that loadSecondaryProperties adds in memory to each loaded profile, holding the bare file
   * name such as profile_3.cfg. The table's third column and the later configurator lookup depend
   * on it.
   */
  public static final String PROFILE_FILENAME = "PROFILE_FILENAME";
  public static final String PROFILE_NAME = "PROFILE_NAME";
  /**
   * Compared with "true" ignoring case. Every factory here treats a missing value as "false", so
   * only explicitly enabled secondary profiles are used.
   */
  public static final String PROFILE_ENABLED = "PROFILE_ENABLED";
  /**
   * Set through setReadOnly. SecondaryTimeStampHandlersPanel.initGUI also reads it, so the mode
   * reaches a secondary panel even when that panel is built after the call.
   */
  protected boolean ReadOnly;

  /**
   * Constructor. Delegates to {@link #TsaServiceConfigurator2 TsaServiceConfigurator2(App,String,String)}.
   * @param app App
   * @see #TsaServiceConfigurator2 TsaServiceConfigurator2(App,String,String)
   */
  public TsaServiceConfigurator2(App app) {
    // Default subdirectory and file name of the primary profile.
    this(app, "config/tsaservice", "config.cfg");
  }

  /**
   * Constructor. Delegates to {@link #TsaServiceConfigurator2(App, String, String, ConfigSigner) TsaServiceConfigurator2(App,String,String, ConfigSigner)} with <code>ConfigSigner</code> argument set to <code>null</code>.
   * @param app App
   * @param subdir String
   * @param filename String
   * @throws NullPointerException if <code>app</code> or <code>filename</code> is <code>null</code>.
   * @see #TsaServiceConfigurator2(App, String, String, ConfigSigner) TsaServiceConfigurator2(App,String,String, ConfigSigner)
   */
  public TsaServiceConfigurator2(App app, String subdir, String filename)
    throws
    NullPointerException {
    this(app, subdir, filename, (ConfigSigner) null);
  }

  /**
   * Constructor.
   * @param app App is needed to get an {@link AppAssistant AppAssistant} reference to getting common resources.
   * @param subdir String name of the configuration subdirectory of this configurator.
   * @param filename String name of configuration file related to the identifier of this configurator.
   * @param configsigner ConfigSigner
   * @throws NullPointerException  for except cases:
   * <ul>
   *   <li>If <code>app</code> is <code>null</code>.</li>
   *   <li>If <code>filename</code> is <code>null</code>.</li>
   * </ul>
   */
  public TsaServiceConfigurator2(
    App app,
    String subdir,
    String filename,
    ConfigSigner configsigner)
    throws
    NullPointerException {

    // The protected one-argument constructor runs first, so the superclass is set up with the
    // signer before the null checks below run.
    this(configsigner);

    if (app == null) {

      throw new NullPointerException("null app");
    }

    if (filename == null) {

      throw new NullPointerException("null filename");
    }

    // These fields must be set before the panels are created, because createSettingsPanel reads
    // Assistant for the panel title.
    Assistant = app.getAssistant();
    SubDir = subdir;
    FileName = filename;

    //Creating and storing the settings panels:
    //-----------------------------------------
    Runnable r = new Runnable() {

      public void run() {

        // Two independent panels are built from the same configurator and stored as SettingsPanel
        // and ModalSettingsPanel. actionReload, setReadOnly and loadSecondaryProperties update
        // both of them.
        SettingsPanel = TsaServiceConfigurator2.this.createSettingsPanel();
        ModalSettingsPanel = TsaServiceConfigurator2.this.createSettingsPanel();
      }
    };

    // The panels are Swing components, so they are constructed on the event dispatch thread
    // through this helper.
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * Constructor.
   * @param configsigner ConfigSigner
   * @see TsaServiceConfigurator TsaServiceConfigurator#TsaServiceConfigurator(ConfigSigner)
   */
  protected TsaServiceConfigurator2(ConfigSigner configsigner) {

    super(configsigner);
  }

  /**
   * Do further default configuration (new entries for example).
   * @param properties Properties
   * @throws NormalAppAlertException NormalAppAlertException
   */
  public void furtherDefaultConfig(Properties properties)
    throws
    NormalAppAlertException {
  }

  /**
   * Creates a <code>CSP2</code> settings panel.
   * @return ConfigSettingsPanel
   */
  public ConfigSettingsPanel createSettingsPanel() {

    // The CSP2 receives this configurator twice: once as owner of the secondary profiles panel and
    // once as the generic configurator of the base settings panel.
    return new CSP2(this, this, Assistant.translateIt(
      "Időbélyegzés paraméterek"));
  }

  /**
   * Returns the name of this configurator.
   * @return String
   */
  public String getConfiguratorName() {

    return "TsaServiceConfigurator2";
  }

  /**
   * Reloads the config data and the secondary profiles table of both settings panels.
   * @see SecondaryTimeStampHandlersPanel#doLoadTable()
   */
  public void actionReload() {

    // The superclass reloads the primary profile, and then the secondary table of each panel is
    // refreshed. Each panel has its own try block, so a failure in one panel is logged and the
    // other panel still reloads.
    super.actionReload();

    try {

      CSP2 sp2 = (CSP2) this.SettingsPanel;
      sp2.SecondaryPanel.doLoadTable();
    }

    catch (Exception e) {

      LOGGER.error(e);
    }

    try {

      CSP2 sp2Modal = (CSP2) this.ModalSettingsPanel;
      sp2Modal.SecondaryPanel.doLoadTable();
    }

    catch (Exception ex) {

      LOGGER.error(ex);
    }
  }

  /**
   * Creates a {@link MultipleTimeStampHandler MultipleTimeStampHandler} composed of
   * the primary profile and all enabled secondary profiles.
   * @param loadandcheckmodalifnecessary boolean
   * @return TimeStampHandler
   * @throws MalformedURLException MalformedURLException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   * @throws KeyManagementException KeyManagementException
   */
  public hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler
    createTimeStampHandler(boolean loadandcheckmodalifnecessary)
    throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException {

    // When asked, the primary configuration is loaded and checked before its properties are read;
    // the secondary configurators get the same treatment in the loop.
    if (loadandcheckmodalifnecessary == true) {

      this.loadAndCheckModalIfNecessary();
    }

    //Creating TimeStampHandler with default configuration:
    //-----------------------------------------------------
    ArrayList list = new ArrayList();
    // The primary profile always goes first. MultipleTimeStampHandler therefore tries it before
    // any secondary profile and uses it for digesting and toString.
    Properties p = this.getKeysAndValues();
    DefaultTimeStampHandler primarytsh = this.CreateDefaultTimeStampHandler(p);
    list.add(primarytsh);

    //Creating TimeStampHandlers for profiles:
    //----------------------------------------
    Vector v = this.loadSecondaryTsaConfigurators();
    // Secondary configurators come in the order of the directory listing, and that order is the
    // retry order. Disabled profiles are still loaded but not added. Example: profile_1 enabled,
    // profile_2 disabled, profile_3 enabled gives primary, then profile_1 and profile_3 in listing
    // order.
    int n = v.size();

    for (int i = 0; i < n; i++) {

      TsaConfigurator tc = (TsaConfigurator) v.elementAt(i);

      if (loadandcheckmodalifnecessary) {

        tc.loadAndCheckModalIfNecessary();
      }

      Properties profileprop = tc.getKeysAndValues();

      if ("true".equalsIgnoreCase(profileprop.getProperty(PROFILE_ENABLED,
        "false"))) {

        DefaultTimeStampHandler dtsh = this.CreateDefaultTimeStampHandler(
          profileprop);
        list.add(dtsh);
      }
    }

    // The list always holds at least the primary handler, so the empty-list check in the
    // constructor does not fire here; the one-argument constructor turns on skipping of
    // out-of-order handlers.
    return new MultipleTimeStampHandler(list);
  }

  /**
   * Creates a <code>DefaultTimeStampHandler</code> depending on the <code>profilename</code> argument.
   * If the <code>profilename</code> is <code>[primary]</code> the default profile is used, otherwise
   * the enabled secondary profile denoted by the <code>profilename</code> parameter.
   *
   * @param loadandcheckmodalifnecessary boolean
   * @param profilename String
   * @return TimeStampHandler
   * @throws MalformedURLException MalformedURLException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   * @throws KeyManagementException KeyManagementException
   */
  public hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler
    createTimeStampHandler(boolean loadandcheckmodalifnecessary, String
                           profilename)
    throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException {

    if (loadandcheckmodalifnecessary == true) {

      this.loadAndCheckModalIfNecessary();
    }

    // Unlike the overload above, every secondary profile's properties are collected, enabled or
    // not; CreateTimeStampHandler then filters them by enabled flag and name.
    Properties primaryprop = this.getKeysAndValues();
    Vector secondaryconfigurators = this.loadSecondaryTsaConfigurators();
    //The profiles are passed on as properties:
    Vector secondarypropslist = new Vector();
    int n = secondaryconfigurators.size();

    for (int i = 0; i < n; i++) {

      TsaConfigurator tc = (TsaConfigurator) secondaryconfigurators.elementAt(i);

      if (loadandcheckmodalifnecessary) {

        tc.loadAndCheckModalIfNecessary();
      }

      secondarypropslist.addElement(tc.getKeysAndValues());
    }

    // A name of "[primary]" returns the primary handler. Otherwise the first enabled profile whose
    // PROFILE_NAME equals the name wins, and when none matches the call ends in a
    // NullPointerException.
    return
      CreateTimeStampHandler(profilename, primaryprop, secondarypropslist);
  }

  /**
   * Throws an <code>UnsupportedOperationException</code>.
   * @param loadandcheckmodalifnecessary boolean
   * @return DefaultTimeStampHandler
   * @throws MalformedURLException MalformedURLException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   * @throws KeyManagementException KeyManagementException
   */
  public DefaultTimeStampHandler createDefaultTimeStampHandler(boolean
    loadandcheckmodalifnecessary)
    throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException {

    // Callers always get this exception; single or composite handlers of this configurator come
    // only from createTimeStampHandler.
    throw new UnsupportedOperationException(
      "Unsupported, use the createTimeStampHandler method of this configurator");
  }

  /**
   * Returns {@link Properties Properties} for each secondary profile.
   * @return Vector
   * @see #loadSecondaryProperties loadSecondaryProperties(AppAssistant assistant, List list)
   */
  public Vector getSecondaryProperties() {

    Vector v = null;

    try {

      // A null list means the highest profile number is not reported. Any failure is swallowed and
      // null is returned instead of a Vector, so callers must check for null.
      v = loadSecondaryProperties(this.getAssistant(), (List) null);
    } catch (Exception e) {}

    return v;
  }

  /**
   * Builds <code>Properties</code> for secondary profiles.
   * @param assistant AppAssistant
   * @param list List receives the last used profile file number
   * @throws Exception Exception
   * @return Vector
   * @see #getSecondaryProperties getSecondaryProperties()
   */
  protected Vector loadSecondaryProperties(AppAssistant assistant,
                                           List list) throws Exception {

    //Setting the test buttons visibility:
    //------------------------------------

    try {

      // Reading the profiles also refreshes the test controls, which are shown only when
      // checkFileAccessible returns true. Each panel has its own try block. A failure, for example
      // when a panel's secondary cards have not been built yet, is logged and does not stop the
      // load.
      CSP2 sp2 = (CSP2) this.SettingsPanel;
      sp2.setTestButtonVisibility(this.checkFileAccessible());
    }

    catch (Exception e) {

      LOGGER.error(e);
    }

    try {

      CSP2 sp2Modal = (CSP2) this.ModalSettingsPanel;
      sp2Modal.setTestButtonVisibility(this.checkFileAccessible());
    }

    catch (Exception ex) {

      LOGGER.error(ex);
    }

    Vector v = new Vector();
    StringBuffer sb = new StringBuffer();
    AppAssistant ass = assistant;
    int index = 0;
    FileInputStream fis = null;
    // Highest N seen among profile_N.cfg names. It stays 0 when no such file exists and is handed
    // back through list, so a new profile can take N + 1.
    int lastusedconfigfilenumber = 0;

    try {

      sb.setLength(0);
      sb.append(ass.getPersistentDataFolderName());
      sb.append(File.separator);
      sb.append(SECONDARY_DIR_NAME);
      File configdir = new File(sb.toString());

      // A missing directory is not an error: the result is empty and 0 is reported as the last
      // used number.
      if (configdir.exists() == false) {

        if (list != null) {

          list.add(new Integer(lastusedconfigfilenumber));
        }

        return v;
      }

      File files[] = configdir.listFiles();
      int n = files.length;

      // An empty directory is handled the same way as a missing one.
      if (n == 0) {

        if (list != null) {

          list.add(new Integer(lastusedconfigfilenumber));
        }

        return v;
      }

      Vector extlist = new Vector();

      for (int i = 0; i < n; i++) {

        File file = files[i];
        String filename = file.getName();

        // Only names that start with "profile" and end with ".cfg" count. After "profile_" and
        // ".cfg" are removed, the rest must parse as a positive integer. Example: profile_12.cfg
        // gives 12, while profile.cfg or profile_x.cfg leave k at 0 and are skipped.
        if (filename.startsWith("profile") && filename.endsWith(".cfg")) {

          String s = new String(filename);
          s = UTIL_Text.Replace(s, "profile_", "");
          s = UTIL_Text.Replace(s, ".cfg", "");
          int k = 0;

          try {

            k = Integer.parseInt(s);
            // The maximum is taken before the file is read. A number therefore counts as used in
            // this call even if its file turns out empty, unreadable or is deleted below.
            lastusedconfigfilenumber = Math.max(lastusedconfigfilenumber, k);
          }

          catch (NumberFormatException nfe) {}

          if (k > 0) {

            try {

              // The stream is kept in the outer variable so that the inner catch and the outer
              // finally can both close it if loading fails midway.
              fis = new FileInputStream(file);
              Properties p = new Properties();
              p.load(fis);
              fis.close();
              fis = null;
              String profilename = p.getProperty(PROFILE_NAME, "");
              String enabled = p.getProperty(PROFILE_ENABLED);
              String serverip = p.getProperty("TSA_ADDRESS");
              String serverport = p.getProperty("TSA_PORT");
              String serverurl = p.getProperty("TSA_URL");

              // Files with zero or one property are treated as unusable and removed from disk, so
              // they never reach the table or the handler factories.
              if ( (p.size() == 0) || (p.size() == 1)) { //Empty or single entry profile file ...

                file.delete(); //... gets deleted
              }

              else {

                // Only the file name is stored, not a path. deleteSecondary and
                // newTsaConfiguratorInstance resolve it against the secondary directory again.
                p.setProperty(PROFILE_FILENAME, filename);
                v.addElement(p);
              }
            }

            catch (Exception ee) { //Errors of a single profile file are ignored.

              // A bad file only loses its own entry, and the loop goes on with the next file.
              if (fis != null) {

                try {

                  fis.close();
                } catch (IOException ioe) {}

                fis = null;
              }
            }
          }
        }
      }

    } catch (Exception e) {

      // Any failure outside the per-file handling propagates to the caller, and in that case
      // nothing is added to list.
      lastusedconfigfilenumber = -1;
      throw e;
    }

    finally {

      if (fis != null) {

        try {

          fis.close();
          fis = null;
        } catch (IOException ioe) {}
      }
    }

    // On each normal return the list receives exactly one Integer; _doLoadTable reads it with
    // list.get(0).
    if (list != null) {

      list.add(new Integer(lastusedconfigfilenumber));
    }

    return v;
  }

  /**
   * Creates new configurator instance.
   * @param app App
   * @param filename String
   * @return TsaConfigurator
   */
  protected TsaConfigurator newTsaConfiguratorInstance(App app,
    String filename)
    throws
    PasswordEncryptDecryptException {

    // The new configurator gets this configurator's password handler, so secondary profiles use
    // the same PasswordHandler as the primary one.
    return new TsaConfigurator(app, filename, (this.getPasswordHandler()));
  }

  /**
   * Builds the absolute path of a secondary profile file and deletes it. The result is false
   * whenever File.delete fails, including when the file does not exist.
   */
  protected boolean deleteSecondary(App app, String filename) throws Exception {

    StringBuffer sb = new StringBuffer();
    sb.append(app.getAssistant().getPersistentDataFolderName());
    sb.append(File.separator);
    sb.append(SECONDARY_DIR_NAME);
    sb.append(File.separator);
    sb.append(filename);
    File file = new File(sb.toString());
    return file.delete();
  }

  /**
   * Loads secondary profiles and return them into a vector of
   * new {@link TsaConfigurator TsaConfigurator} instances.
   * @return Vector
   */
  protected Vector loadSecondaryTsaConfigurators() {

    Vector v = new Vector();
    AppAssistant ass = this.getAssistant();

    try {

      // The properties only supply file names. Each TsaConfigurator then reads its own file
      // through loadConfig, and later callers use the values from that load.
      Vector vv = loadSecondaryProperties(ass, (List) null);
      int n = vv.size();

      for (int i = 0; i < n; i++) {

        Properties p = (Properties) vv.elementAt(i);
        String profilename = p.getProperty(PROFILE_NAME, "");
        String cfgfilename = p.getProperty(PROFILE_FILENAME);
        TsaConfigurator tc = this.newTsaConfiguratorInstance(ass.getApp(),
          cfgfilename);
        tc.loadConfig();
        tc.isConfigExist();
        // Each secondary configurator gets the ConfigManager this configurator uses.
        tc.setConfigManager(this.ConfigManager);
        v.addElement(tc);
      }

      return v;
    }

    catch (Throwable t) {

      // Any failure, even while loading a single profile, discards all profiles. The user sees an
      // error window and an empty Vector comes back, so createTimeStampHandler then uses the
      // primary profile alone.
      ass.errorWindow(getParentComponent(),
                      ass.translateIt("Hiba"),
                      ass.translateIt("Profilok beolvasása nem sikerült."), t);
      return new Vector();
    }
  }

  /**
   * Sets the read only mode of the secondary profiles panels.
   * @param readonly boolean
   */
  public void setReadOnly(boolean readonly) {

    // Only the button row of the choose-profile card is hidden, so the table can still be browsed
    // and double-click viewing still works. Failures are ignored; panels whose cards are not built
    // yet pick up the flag later in initGUI.
    this.ReadOnly = readonly;

    try {

      CSP2 sp2 = (CSP2) this.SettingsPanel;
      sp2.SecondaryPanel.CardChooseProfile.ButtonPanel.setVisible(!
        ReadOnly);
    }

    catch (Throwable t) {}

    try {

      CSP2 sp2Modal = (CSP2) ModalSettingsPanel;
      sp2Modal.SecondaryPanel.CardChooseProfile.ButtonPanel.setVisible(!
        ReadOnly);
    }

    catch (Throwable t) {}
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * GUI.
   */
  public static class CSP2
    extends ConfigSettingsPanel {

    protected javax.swing.JButton TestButton;
    protected ComboBoxWithID DigestAlgForTimeStampsCombo;
    protected TabPanel TabPanel;
    protected javax.swing.JPanel Panel1;
    protected JPanel Panel2;
    protected SecondaryTimeStampHandlersPanel SecondaryPanel;

    /**
     * Set on the first selection of the secondary tab, so the profile panel is built and loaded
     * once, and only if the user opens that tab.
     */
    protected boolean Initialized;
    /**
     * The configurator that owns the secondary profiles. It is passed to the secondary panel, and
     * the test dialog uses its ConfigManager.
     */
    final TsaServiceConfigurator2 owner;

    public CSP2(TsaServiceConfigurator2 owner, AbstractConfigurator configurator,
         String paneltitle)
        throws
        NullPointerException {

      super(configurator, paneltitle);
      this.owner = owner;
    }

    protected void initGUI() {

      // The superclass builds RowPanel, ButtonPanel and HeaderPanel. removeAll below detaches them
      // so they can be placed into the first tab instead.
      super.initGUI();

      AppAssistant ass = getAssistant();
      TabPanel = new TabPanel(ass.getApp());
      Panel1 = new JPanel(new BorderLayout());
      Panel2 = new JPanel(new BorderLayout());
      SecondaryPanel = new SecondaryTimeStampHandlersPanel(owner);

      this.removeAll();
      Panel1.add(RowPanel, BorderLayout.CENTER);
      Panel1.add(ButtonPanel, BorderLayout.SOUTH);

      // Index 0 holds the primary profile and index 1 the secondary profiles; the change listener
      // below depends on index 1.
      TabPanel.addTab(ass.translateIt("Elsődleges profil"), Panel1);
      TabPanel.addTab(ass.translateIt("Másodlagos profilok"), Panel2);

      if (HeaderPanel != null) {

        this.add(HeaderPanel, BorderLayout.NORTH);
      }

      this.add(TabPanel, BorderLayout.CENTER);
      this.revalidate();
      //The secondary profiles panel is initialized when its tab is first selected:
      TabPanel.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent e) {

          try {

            // initClass reports its own errors in a window. Any other failure is ignored and,
            // since Initialized is already true, is not retried on later tab changes.
            if (TabPanel.getSelectedIndex() == 1 && !Initialized) {

              Initialized = true;
              // owner is passed as the AbstractConfigurator, and the secondary panel casts it back
              // to TsaServiceConfigurator2 to load and delete profiles.
              SecondaryPanel.initClass(getAssistant().getApp(), owner);
              Panel2.add(SecondaryPanel, BorderLayout.CENTER);
              Panel2.revalidate();
            }
          } catch (Throwable t) {}
        }
      });
    }

    /**
     * Picks the field type by config key. Every field is named after its key.
     */
    protected InputField createInputField(ConfigEntry configentry) {

      AppAssistant ass = getAssistant();
      int textwidth = Configurator.getSettingsPanelTextWidth();
      InputField inputfield = null;

      if (configentry.getKey().equals("PFX_FILE")) {

        // The file chooser field is used only when local files can be accessed; otherwise the path
        // is typed as plain text. Both are created with a size of 1000.
        if (this.Configurator.checkFileAccessible()) {

          InputFileNameField inputfilenamefield = new InputFileNameField(1000, textwidth);
          inputfilenamefield.getRealComponentAsJComponent().setToolTipText(
            configentry.getExplanation());
          inputfield = inputfilenamefield;
        }

        else {

          InputTextField inputtextfield = new InputTextField("", 1000, textwidth);
          inputtextfield.setToolTipText(configentry.getExplanation());
          inputfield = inputtextfield;
        }
      }

      else

      if (configentry.getKey().equals("PFX_PWD")) {

        int col = 1000;
        // Password fields show half the text width minus 5 columns. For example, a text width of
        // 60 gives 25 visible columns.
        int visiblecol = (textwidth / 2) - 5;
        InputPassword2Field inputpasswordfield = new InputPassword2Field(ass.
          getApp(), col, visiblecol);
        inputpasswordfield.setToolTipText(configentry.getExplanation());
        inputfield = inputpasswordfield;
      }

      else

      if (configentry.getKey().equals("USER_PWD")) {

        int col = 1000;
        int visiblecol = (textwidth / 2) - 5;
        InputPassword2Field inputpasswordfield = new InputPassword2Field(ass.
          getApp(), col, visiblecol);
        inputpasswordfield.setToolTipText(configentry.getExplanation());
        inputfield = inputpasswordfield;
      }

      else {

        // Every other key uses the base field type.
        inputfield = super.createInputField(configentry);
      }
      //-----------------------------------------------------------------------

      inputfield.setName(configentry.getKey());
      return inputfield;

    }

    protected void initGUI2() {

      AppAssistant ass = getAssistant();
      // The test button and the digest selector join the primary tab's button row only when files
      // are accessible. Both are inserted at index 0, so the selector ends up before the button.
      JButton testbutton = ButtonFactory.CreateButton(ButtonFactory.REPAIR,
        ass.getApp(), "teszt", "teszt",
        "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#TestButton");
      testbutton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          test();
        }
      });

      DigestAlgForTimeStampsCombo = new InputComboField();
      ass.setAccessibility(DigestAlgForTimeStampsCombo,
                           "lenyomat algoritmus",
                           "időbélyeg kérés készítésénél használandó lenyomat képző algoritmus választó",
                           "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#DigestAlgForTimeStampsCombo");
      DigestAlgForTimeStampsCombo.addItem("SHA-1", "SHA-1");
      DigestAlgForTimeStampsCombo.addItem("SHA-256", "SHA-256");
      DigestAlgForTimeStampsCombo.addItem("SHA-384", "SHA-384");
      DigestAlgForTimeStampsCombo.addItem("SHA-512", "SHA-512");
      DigestAlgForTimeStampsCombo.addItem("MD5", "MD5");
      DigestAlgForTimeStampsCombo.addItem("RIPEMD160", "RipeMD160");
      // SHA-1 is preselected. The IDs added here are what the test passes on as the digest
      // algorithm name.
      DigestAlgForTimeStampsCombo.setSelectedID("SHA-1");

      TestButton = testbutton;

      if (this.Configurator.checkFileAccessible()) {

        ButtonPanel.add(TestButton, 0);
        ButtonPanel.add(DigestAlgForTimeStampsCombo, 0);
      }

    }

    public void clearGUI() {

      // Clearing the secondary table can fail when the secondary tab has never been opened, and
      // that failure is ignored.
      super.clearGUI();

      try {

        SecondaryPanel.clearTable();
      } catch (Exception e) {}
    }

    public JButton getTestButton() {

      return TestButton;
    }

    public ComboBoxWithID getDigestAlgForTimeStampsCombo() {

      return DigestAlgForTimeStampsCombo;
    }

    public void test() {

      final AppAssistant ass = getAssistant();

      try {

        // Validation runs first. An alert is shown inside this panel and no dialog opens; other
        // exceptions propagate.
        Configurator.checkConfig();
      }

      catch (NormalAppAlertException nale) {

        ass.normalAppMessage(this, nale.getMessage());
        return;
      }

      // The dialog is built on the event dispatch thread, and the time stamp request is started on
      // a background thread while the dialog is built.
      JDialog dialog = createModalDialog();
      SwingHelper.SetVisible(dialog, true);
    }

    protected JDialog createModalDialog() {

      //The dialog is created on the event dispatch thread:
      //---------------------------------------------------
      Worker worker = new Worker() {

        protected Object doWork() {

          // The Worker hands the dialog back to the caller. Any exception from getResult is
          // wrapped in a RuntimeException.
          return createModalDialog_();
        }
      };

      SwingHelper.RunOnEventDispatchThread(worker);
      JDialog dialog = null;

      try {

        dialog = (JDialog) worker.getResult();
        return dialog;
      }

      catch (Exception e) {

        throw new RuntimeException(e);
      }
    }

    protected JDialog createModalDialog_() {

      final AppAssistant ass = getAssistant();
      JDialog dialog = null;
      Window parentwindow = null;

      // The dialog's parent is the enclosing dialog when this panel sits in one, otherwise the
      // application frame; the dialog is then centred on that window.
      Dialog parentdialog = AppAssistant.GetParentDialog(CSP2.this);

      if (parentdialog != null) {

        parentwindow = parentdialog;
        dialog = new JDialog(parentdialog, true); //Modal

      }

      else {

        parentwindow = ass.getApp().getFrame();
        dialog = new JDialog( (ass.getApp().getFrame()), true); //Modal

      }
      //-----------------------------------------------------------------------

      final JDialog dialog_ = dialog;
      dialog_.setTitle(ass.translateIt("Időbélyeg kérés teszt"));
      InputTextArea textarea = new InputTextArea(50, 50);
      textarea.setEditableState(false);
      final TimeStampViewerPanel timestampviewerpanel = new TimeStampViewerPanel(
        ass.getApp(), owner.getConfigManager());
      final CardPanel cardpanel = new CardPanel();
      // The card panel has two cards: a read-only text area and the time stamp viewer. The
      // background request below switches to the viewer card.
      cardpanel.addCard(textarea, "TEXT");
      cardpanel.addCard(timestampviewerpanel, "TS");
      ButtonPanel buttonpanel = new ButtonPanel();

      JButton savebutton = ButtonFactory.CreateButton(ButtonFactory.SAVE,
        ass.getApp(), "ment", "időbélyeg mentése",
        "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SaveButton");
      buttonpanel.add(savebutton);
      savebutton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Nothing is saved until the viewer holds a DER time stamp; until then the button
          // returns at once.
          byte dertimestamp[] = timestampviewerpanel.getDerTimeStamp();

          if (dertimestamp == null) {

            return;
          }

          JFileChooser filechooser = new JFileChooser();
          filechooser.setDialogTitle(ass.translateIt("Időbélyeg mentése"));

          if (filechooser.showSaveDialog(dialog_) != JFileChooser.APPROVE_OPTION) {

            return;
          }

          File file = filechooser.getSelectedFile();
          FileOutputStream fos = null;

          try {

            // The DER bytes are written unchanged. If write or close throws before fos is cleared,
            // the finally block closes the stream.
            fos = new FileOutputStream(file);
            fos.write(dertimestamp);
            fos.close();
            fos = null;
          }

          catch (Throwable t) {

            ass.errorWindow(dialog_,
                            ass.translateIt("Hiba"),
                            ass.translateIt("Időbélyeg mentése nem sikerült."), t);
          }

          finally {

            if (fos != null) {

              try {

                fos.close();
                fos = null;
              } catch (IOException ioe) {}
            }
          }
        }
      });

      JButton nextbutton = ButtonFactory.CreateButton(ButtonFactory.NEXT,
        ass.getApp(), "bezár", "ablak bezárása",
        "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#NextButton");
      buttonpanel.add(nextbutton);
      nextbutton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          dialog_.dispose();
        }
      });

      //-----------------------------------------------------------------------
      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(cardpanel, BorderLayout.CENTER);
      dialog.getContentPane().add(buttonpanel, BorderLayout.SOUTH);
      dialog.pack();
      dialog.setLocationRelativeTo(parentwindow);

      final JButton savebutton_ = savebutton;
      final CardPanel cardpanel_ = cardpanel;
      final InputTextArea textarea_ = textarea;

      Runnable r = new Runnable() {

        public void run() {

          try {

            // The request runs on a new thread, so the modal dialog can appear without waiting for
            // the service. testTimeStamp gets the text area for progress text, the save button and
            // the selected digest ID. Failures are only printed as a stack trace.
            cardpanel_.showCard("TS");

            AppAssistant ass = getAssistant();
            ass.UpdateTextComponent(textarea_, "Időbélyeg kérése . . .");
            timestampviewerpanel.testTimeStamp(textarea_,
              savebutton_,
              CSP2.this.getDigestAlgForTimeStampsCombo().getSelectedID());
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      };

      // The thread starts before the caller makes the dialog visible, so the request may already
      // be running, or even finished, when the dialog appears.
      Thread t = new Thread(r);
      t.start();

      //-----------------------------------------------------------------------
      return dialog;
    }

    /**
     * Needs the secondary cards, which exist only after the secondary tab has been opened. Before
     * that, the primary controls change first and the exception that follows is logged by
     * loadSecondaryProperties.
     */
    public void setTestButtonVisibility(boolean visible) {

      this.TestButton.setVisible(visible);
      this.DigestAlgForTimeStampsCombo.setVisible(visible);

      this.SecondaryPanel.CardChooseProfile.TestButton.setVisible(visible);
      this.SecondaryPanel.CardShowProfile.TestButton.setVisible(visible);
      this.SecondaryPanel.CardChooseProfile.DigestAlgForTimeStampsCombo.setVisible(visible);
      this.SecondaryPanel.CardShowProfile.DigestAlgForTimeStampsCombo.setVisible(visible);
    }
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * Panel to list, create, edit, delete and test the secondary profiles.
   */
  public static class SecondaryTimeStampHandlersPanel
    extends JPanel {

    protected CardPanel CardPanel;
    protected CardChooseProfile CardChooseProfile;
    protected CardShowProfile CardShowProfile;
    /**
     * The nested configurator currently shown or tested; selectConfigurator and
     * createNewConfigurator replace it.
     */
    protected TsaConfigurator TsaConfigurator;
    protected AppAssistant Assistant;
    protected AbstractConfigurator Configurator; //full configurator of STSHP owner

    /**
     * Highest profile number found by the last table load: 0 when none exist, -1 while unknown or
     * after a failed load. getNewConfigFileName refuses to work with -1.
     */
    protected int LastUsedConfigFileNumber;
    private final TsaServiceConfigurator2 owner;

    public SecondaryTimeStampHandlersPanel(TsaServiceConfigurator2 owner) {

      super(new BorderLayout());
      this.owner = owner;
    }

    public void initClass(App app,
                          AbstractConfigurator configurator) {

      AppAssistant ass = app.getAssistant();
      Assistant = ass;
      Configurator = configurator;

      try {

        initGUI(ass);
        // -1 marks the number as unknown; the background load started by initGUI stores the real
        // value when it finishes.
        LastUsedConfigFileNumber = -1;
        this.revalidate();
        this.repaint();
      }

      catch (Throwable t) {

        // Construction errors are shown to the user rather than thrown, so the tab stays in place
        // with whatever was built.
        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Másodlagos profilok panel elkészítése nem sikerült."), t);
      }
    }

    public AppAssistant getAssistant() {

      return Assistant;
    }

    protected void initGUI(AppAssistant ass) throws Exception {

      CardPanel = new CardPanel();

      CardChooseProfile = new CardChooseProfile(this, ass);
      CardPanel.add(CardChooseProfile, CARD_CHOOSE_PROFILE);

      CardShowProfile = new CardShowProfile(this, ass);
      CardPanel.add(CardShowProfile, CARD_SHOW_PROFILE);
      //-----------------------------------------------------------------------

      this.setLayout(new BorderLayout());
      this.add(CardPanel, BorderLayout.CENTER);
      this.revalidate();
      this.repaint();
      // The table fills asynchronously. The read-only flag is applied here because setReadOnly may
      // have run before these cards existed.
      doLoadTable();

      // Reads the owner's flag directly, which is why Configurator must be a
      // TsaServiceConfigurator2.
      boolean readonly = ((TsaServiceConfigurator2) this.Configurator).ReadOnly;
      CardChooseProfile.ButtonPanel.setVisible(!readonly);
    }

    /**
     * Each call starts a new thread, so file reading never blocks the caller; two quick calls can
     * run at the same time.
     */
    protected void doLoadTable() {

      Runnable r = new Runnable() {

        public void run() {

          _doLoadTable();
        }
      };

      Thread t = new Thread(r);
      t.start();
    }

    protected void _doLoadTable() {

      this.clearTable();
      int index = 0;
      AppAssistant ass = getAssistant();
      // The choose-profile controls are disabled during the load. handleTableSelection at the end
      // enables New again, and also Test, Edit and Delete when a row is selected.
      this.CardChooseProfile.enableAll(false);
      LastUsedConfigFileNumber = 0;

      try {

        List list = new ArrayList();
        Vector v = ( (TsaServiceConfigurator2) Configurator).
          loadSecondaryProperties(ass, list);
        // loadSecondaryProperties adds exactly one Integer before each normal return, so index 0
        // exists here.
        Integer integer = (Integer) list.get(0);
        LastUsedConfigFileNumber = integer.intValue();
        int n = v.size();

        if (n == 0) {

          // With no profiles the table is cleared. clearTable also runs handleTableSelection, so
          // New stays usable.
          this.clearTable();
          return;
        }

        Vector rows = new Vector();

        for (int i = 0; i < n; i++) {

          SqlRow myrow = null;
          Properties p = (Properties) v.elementAt(i);
          String profilename = p.getProperty(PROFILE_NAME, "");
          String enabled = p.getProperty(PROFILE_ENABLED);
          String serverip = p.getProperty("TSA_ADDRESS");
          String serverport = p.getProperty("TSA_PORT");
          String serverurl = p.getProperty("TSA_URL");
          String filename = p.getProperty(PROFILE_FILENAME);
          // The cell order must match the headers in CardChooseProfile: name, enabled, file name,
          // URL, IP, port. Index 2, the file name, is read back by selectConfigurator and
          // doDelete, and the row index counts from 0.
          myrow = new SqlRow(index++);
          myrow.addElement(profilename);
          myrow.addElement(enabled);
          myrow.addElement(filename);
          myrow.addElement(serverurl);
          myrow.addElement(serverip);
          myrow.addElement(serverport);
          rows.addElement(myrow);
          // The table is refreshed after each added row with all rows so far, so rows appear one
          // by one as the profiles are processed.
          SwingHelper.
          UpdateTableData(this.CardChooseProfile.Table, rows,
                          this.CardChooseProfile.HolderPanel,
                          0);
        }

      } catch (Throwable t) {

        // A failure marks the number unknown, so no new file name can be issued from incomplete
        // data.
        LastUsedConfigFileNumber = -1;
        ass.errorWindow(this,
                        ass.translateIt("Hiba"),
                        ass.translateIt("Profilok beolvasása nem sikerült."),
                        t);
      }

      this.CardChooseProfile.handleTableSelection();
    }

    protected void clearTable() {

      // An empty row Vector empties the table; the selection handler then disables the buttons
      // that need a row.
      Vector rows = new Vector(); //resets content

      SwingHelper.
        UpdateTableData(this.CardChooseProfile.Table, rows,
                        this.CardChooseProfile.HolderPanel,
                        0);

      this.CardChooseProfile.handleTableSelection();
    }

    protected String getNewConfigFileName() throws NormalAppAlertException {

      AppAssistant ass = this.getAssistant();

      // -1 means the last table load failed or has not finished, so no number can be relied on.
      if (LastUsedConfigFileNumber == -1) {

        throw new NormalAppAlertException(ass.translateIt(
          "A tárolt profil sérült, vagy a táblázat nincs frissítve."));
      }

      // The new name is one above the highest number seen. For example, with profile_3.cfg and
      // profile_7.cfg on disk this gives profile_8.cfg.
      int i = LastUsedConfigFileNumber + 1;
      StringBuffer sb = new StringBuffer();
      sb.append("profile_");
      sb.append(i);
      sb.append(".cfg");
      return sb.toString();
    }

    protected void createNewConfigurator() throws NormalAppAlertException {

      String filename = this.getNewConfigFileName();

      try {

        this.TsaConfigurator = ( (TsaServiceConfigurator2) Configurator).
          newTsaConfiguratorInstance(
          this.getAssistant().getApp(), filename);
      }

      catch (PasswordEncryptDecryptException pede) {

        throw new NormalAppAlertException(this.getAssistant().translateIt(
          "Jelszavak visszafejtése vagy titkosítása nem sikerült."));
      }

      // A new profile starts from the default configuration rather than from a file. doNew then
      // places this configurator's settings panel in the show-profile card.
      this.TsaConfigurator.createDefaultConfig();
      this.TsaConfigurator.isConfigExist();
      ConfigManager configmanager = Configurator.getConfigManager();
      this.TsaConfigurator.setConfigManager(configmanager);


      // All existing cancel listeners are removed, so the back button only returns to the profile
      // list and reloads it through doBack.
      ActionListener[] listeners = this.TsaConfigurator.getSettingsPanel().getCancelButton().getActionListeners();

      for (int i=0; i < listeners.length; i++) {

        this.TsaConfigurator.getSettingsPanel().getCancelButton().removeActionListener(listeners[i]);
      }

      this.TsaConfigurator.getSettingsPanel().getCancelButton().addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          doBack();
        }
      });
    }

    protected void selectConfigurator() throws NormalAppAlertException,
      Exception {

      AppAssistant ass = getAssistant();
      // A selected row is required. The profile is found again by the file name in column 2 and
      // loaded freshly from its file.
      int rowindex = this.CardChooseProfile.Table.getSelectedRow();

      if (rowindex == -1) {

        throw new NormalAppAlertException(ass.translateIt("Nincs profil kiválasztva."));
      }

      SqlRow row = this.CardChooseProfile.Table.getRowAt(rowindex);

      String filename = row.getCellValueAtAsString(2);

      try {

        this.TsaConfigurator = ( (TsaServiceConfigurator2) Configurator).
          newTsaConfiguratorInstance(
          this.getAssistant().getApp(), filename);
      }

      catch (PasswordEncryptDecryptException pede) {

        throw new NormalAppAlertException(this.getAssistant().translateIt(
          "Jelszavak visszafejtése vagy titkosítása nem sikerült."));
      }

      this.TsaConfigurator.loadConfig();
      this.TsaConfigurator.isConfigExist();

      //------------------------------------------------------
      //Using the same configuration manager as the owner configurator
      ConfigManager configmanager = Configurator.getConfigManager();
      this.TsaConfigurator.setConfigManager(configmanager);
      //------------------------------------------------------
      ActionListener[] listeners = this.TsaConfigurator.getSettingsPanel().getCancelButton().getActionListeners();

      for (int i=0; i < listeners.length; i++) {

        this.TsaConfigurator.getSettingsPanel().getCancelButton().removeActionListener(listeners[i]);
      }

      this.TsaConfigurator.getSettingsPanel().getCancelButton().addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          doBack();
        }
      });
    }

    /**
     * The test runs on its own thread because it loads the profile and contacts the service. The
     * digest name comes from the combo of whichever card started it.
     */
    protected void doTest(String digestalgname) {

      Runnable r = new Runnable() {

        public void run() {

          _doTest(digestalgname);
        }
      };

      Thread t = new Thread(r);
      t.start();
    }

    protected void _doTest(String digestalgname) {

      AppAssistant ass = this.getAssistant();

      try {

        // The profile tested is always the row selected in the choose-profile table, even when the
        // test starts from the show-profile card.
        this.selectConfigurator();
        //-------------------------------------------------------------------
        //Setting the proxy settings
        try {

          ConfigManager configmanager = Configurator.getConfigManager();
          // The proxy settings of the shared ConfigManager are applied before the request; if
          // applying them fails, the test still goes on.
          configmanager.getProxyConfigurator().applyProxySettings();
        } catch (Throwable t) {}

        //-------------------------------------------------------------------
        TsaServiceConfigurator.CSP csp = (TsaServiceConfigurator.CSP)
            this.TsaConfigurator.getSettingsPanel();
        // The nested configurator's own panel runs the test with the chosen digest. Its test
        // controls are hidden, but the method is called directly.
        csp.test(digestalgname);

      } catch (Throwable t) {

        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Időbélyeg kérés teszt nem sikerült."), t);
      }
    }

    protected void doNew() {

      AppAssistant ass = this.getAssistant();

      try {

        // The new file name is issued first. If the last table load failed, the alert from
        // getNewConfigFileName ends up in the error window and the card does not change.
        this.createNewConfigurator();
        this.CardShowProfile.MainPanel.removeAll();
        // removeAll also drops the header added in CardShowProfile.initGUI, so the main panel then
        // holds only the current settings panel.
        this.CardShowProfile.MainPanel.add(this.TsaConfigurator.getSettingsPanel());
        this.CardPanel.showCard(CARD_SHOW_PROFILE);
      }

      catch (Throwable t) {

        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Új profil létrehozása nem sikerült."), t);
      }
    }

    protected void doView() {

      AppAssistant ass = this.getAssistant();

      try {

        this.selectConfigurator();
        // Viewing uses the same settings panel as editing, but read-only and with the OK and
        // reload buttons hidden; the back button stays available.
        this.TsaConfigurator.getSettingsPanel().setEditableState(false);
        this.CardShowProfile.MainPanel.removeAll();
        this.CardShowProfile.MainPanel.add(this.TsaConfigurator.
                                           getSettingsPanel());

        this.TsaConfigurator.getSettingsPanel().getOkButton().setVisible(false);
        this.TsaConfigurator.getSettingsPanel().getReloadButton().setVisible(
          false);

        this.CardPanel.showCard(CARD_SHOW_PROFILE);
      }

      catch (Throwable t) {

        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Profil megjelenítése nem sikerült."), t);
      }
    }

    protected void doEdit() {

      AppAssistant ass = this.getAssistant();

      try {

        // Editing loads the profile from its file again, and saving is left to the nested settings
        // panel's own buttons.
        this.selectConfigurator();
        this.CardShowProfile.MainPanel.removeAll();
        this.CardShowProfile.MainPanel.add(this.TsaConfigurator.
                                           getSettingsPanel());
        this.CardPanel.showCard(CARD_SHOW_PROFILE);
      }

      catch (Throwable t) {

        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Profil szerkesztése nem sikerült."), t);
      }
    }

    protected void doDelete() {

      AppAssistant ass = this.getAssistant();

      try {

        int rowindex = this.CardChooseProfile.Table.getSelectedRow();

        if (rowindex == -1) {

          throw new NormalAppAlertException(ass.translateIt(
            "Nincs profil kiválasztva."));
        }

        SqlRow row = this.CardChooseProfile.Table.getRowAt(rowindex);
        String profilename = row.getCellValueAtAsString(0);
        String filename = row.getCellValueAtAsString(2);
        // The profile name from column 0 fills the {0} placeholder of both the question and the
        // success message.
        Object args[] = new Object[] {
            profilename};
        String question = ass.translateIt("Biztos, hogy törli a(z) {0} profilt ?", args);
        String title = ass.translateIt("Megerősítés");
        int answer = ass.askingYesNo(this, title, question);

        // Only a YES_OPTION answer goes on to delete.
        if (answer != JOptionPane.YES_OPTION) {

          return;
        }

        // The file itself is deleted, and the table is then reloaded from disk so that it shows
        // what remains.
        boolean deleted = ( (TsaServiceConfigurator2) this.Configurator).
            deleteSecondary(ass.getApp(), filename);

        // When the delete fails, the error is shown and the table is not reloaded.
        if (deleted) {

          String message = ass.translateIt("A(z) {0} profil törlése megtörtént.", args);
          ass.normalAppMessage(this, message);
        }
        else {

          throw new NormalAppAlertException(ass.translateIt("Profil törlése nem sikerült."));
        }

        doLoadTable();

      }

      catch (Throwable t) {

        ass.errorWindow(this, ass.translateIt("Hiba"),
                        ass.translateIt(
          "Profil törlése nem sikerült."), t);
      }
    }

    /**
     * Going back always reloads the table, so a profile saved in the show-profile card appears at
     * once.
     */
    protected void doBack() {

      this.CardPanel.showCard(CARD_CHOOSE_PROFILE);
      this.doLoadTable();
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    /**
     * To choose the secondary profile(s).
     */
    public static class CardChooseProfile
      extends JPanel {

      protected AppAssistant Assistant;
      protected JPanel MainPanel;
      protected ButtonPanel ButtonPanel;
      protected JLabel HeaderLabel;
      protected JPanel HolderPanel;
      protected Table2 Table;
      protected JButton TestButton;
      protected ComboBoxWithID DigestAlgForTimeStampsCombo;
      protected JButton NewButton;
      protected JButton EditButton;
      protected JButton DeleteButton;
      /**
       * The owning panel whose do* methods the buttons call.
       */
      final SecondaryTimeStampHandlersPanel panel;

      public CardChooseProfile(SecondaryTimeStampHandlersPanel panel,
                               AppAssistant assistant) throws Exception {

        super(new BorderLayout());
        this.panel = panel;
        this.Assistant = assistant;
        MainPanel = new JPanel(new BorderLayout());
        ButtonPanel = new ButtonPanel();
        this.add(MainPanel, BorderLayout.CENTER);
        this.add(ButtonPanel, BorderLayout.SOUTH);
        // initGUI runs during construction and needs MainPanel and ButtonPanel, which are created
        // just above.
        initGUI();
      }

      public AppAssistant getAssistant() {

        return Assistant;
      }

      protected void initGUI() throws Exception {

        AppAssistant ass = getAssistant();
        App app = ass.getApp();

        LabelWithGradientPaint header = new LabelWithGradientPaint();
        Font oldfont = header.getFont();
        Font newfont = new Font(oldfont.getName(), Font.BOLD,
                                oldfont.getSize() + 10);
        header.setFont(newfont);
        header.setText(getAssistant().translateIt("Profil választása"));
        header.setInverseGradient(false);
        header.setBorder(BorderFactory.createLoweredBevelBorder());
        HeaderLabel = header;

        String columnnames[] = new String[] {
            ass.translateIt("név"), ass.translateIt("engedélyezve"),
            ass.translateIt("tárolás helye"),
            ass.translateIt("időbélyeg szolgáltatás URL"),
            ass.translateIt("időbélyeg szerver IP"),
            ass.translateIt("időbélyeg szerver port")
        };

        // Relative widths, one per column, in the same order as columnnames.
        int columnwidths[] = new int[] {
            20, 10, 10, 20, 20, 20};

        Table = new Table2(columnnames, columnwidths, ass.getApp());

        JScrollPane pane = GUI_.CreateScrollPane(Table, 100, 100);
        // A single renderer instance serves every column; TCR decides by column index what to
        // draw.
        TableCellRenderer tcr = new TCR(this.panel);
        TableColumnModel tcm = Table.getColumnModel();

        for (int i = 0; i < tcm.getColumnCount(); i++) {

          TableColumn tc = tcm.getColumn(i);
          tc.setCellRenderer(tcr);
        }

        HolderPanel = new JPanel(new BorderLayout());
        HolderPanel.add(pane, BorderLayout.CENTER);
        DigestAlgForTimeStampsCombo = new InputComboField();
        ass.setAccessibility(DigestAlgForTimeStampsCombo,
                             "lenyomat algoritmus",
                             "időbélyeg kérés készítésénél használandó lenyomat képző algoritmus választó",
                             "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardChooseProfile.DigestAlgForTimeStampsCombo");

        DigestAlgForTimeStampsCombo.addItem("SHA-1", "SHA-1");
        DigestAlgForTimeStampsCombo.addItem("SHA-256", "SHA-256");
        DigestAlgForTimeStampsCombo.addItem("SHA-384", "SHA-384");
        DigestAlgForTimeStampsCombo.addItem("SHA-512", "SHA-512");
        DigestAlgForTimeStampsCombo.addItem("MD5", "MD5");
        DigestAlgForTimeStampsCombo.addItem("RIPEMD160", "RipeMD160");
        DigestAlgForTimeStampsCombo.setSelectedID("SHA-1");

        // The test request uses the digest selected in the combo next to this button.
        TestButton = ButtonFactory.CreateButton(ButtonFactory.OPTIONS,
                                                app, "időbélyeg kérés teszt",
                                                "időbélyeg kérés teszt",
                                                "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardChooseProfile.TestButton");
        ButtonPanel.add(DigestAlgForTimeStampsCombo);
        ButtonPanel.add(TestButton);
        TestButton.setMnemonic('T');
        TestButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {

            String digestalgname = DigestAlgForTimeStampsCombo.getSelectedID();
            panel.doTest(digestalgname);
          }
        });

        NewButton = ButtonFactory.CreateButton(ButtonFactory.ADD, app,
                                               "új",
                                               "új profil készítése",
                                               "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardChooseProfile.NewButton");
        ButtonPanel.add(NewButton);
        NewButton.setMnemonic('J');
        NewButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {

            panel.doNew();
          }
        });

        EditButton = ButtonFactory.CreateButton(ButtonFactory.PAGESETUP,
                                                app, "szerkeszt",
                                                "profil szerkesztése",
                                                "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardChooseProfile.EditButton");
        ButtonPanel.add(EditButton);
        EditButton.setMnemonic('S');
        EditButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {

            panel.doEdit();
          }
        });

        DeleteButton = ButtonFactory.CreateButton(ButtonFactory.REMOVE,
          app, "töröl",
          "profil törlése",
          "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardChooseProfile.DeleteButton");
        ButtonPanel.add(DeleteButton);
        DeleteButton.setMnemonic('T');
        DeleteButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {

            panel.doDelete();
          }
        });

        ListSelectionModel model = this.Table.getSelectionModel();
        // Each selection change recomputes which buttons are enabled.
        model.addListSelectionListener(new ListSelectionListener() {

          public void valueChanged(ListSelectionEvent e) {

            handleTableSelection();
          }
        });

        //Double click shows the selected profile:
        Table.addMouseListener(new MouseAdapter() {

          public void mouseClicked(MouseEvent e) {

            // A double click opens the selected row read-only. Errors are ignored here because
            // doView reports its own.
            if (e.getClickCount() == 2) {

              try {

                panel.doView();
              } catch (Throwable t) {}
            }
          }
        });

        MainPanel.add(header, BorderLayout.NORTH);
        MainPanel.add(HolderPanel, BorderLayout.CENTER);

        // Runs once during construction, so the row buttons start disabled while the table is
        // empty.
        this.handleTableSelection();
      }

      public void handleTableSelection() {

        // Posted to the event dispatch thread because the background table loader also calls this
        // method.
        SwingHelper.RunOnEventDispatchThread(new Runnable() {

          public void run() {

        ListSelectionModel model = CardChooseProfile.this.Table.getSelectionModel();
        boolean empty = model.isSelectionEmpty();

        TestButton.setEnabled(!empty);
        // New never depends on the selection; Test, Edit and Delete need a selected row.
        NewButton.setEnabled(true);
        EditButton.setEnabled(!empty);
        DeleteButton.setEnabled(!empty);
          }
        });
      }

      public void enableAll(boolean enabled) {

        Runnable r = new Runnable() {

          public void run() {

            CardChooseProfile.this.HeaderLabel.setEnabled(enabled);
            CardChooseProfile.this.HolderPanel.setEnabled(enabled);
            CardChooseProfile.this.TestButton.setEnabled(enabled);
            CardChooseProfile.this.NewButton.setEnabled(enabled);
            CardChooseProfile.this.EditButton.setEnabled(enabled);
            CardChooseProfile.this.DeleteButton.setEnabled(enabled);

          }
        };

        // The change is posted to the event dispatch thread, so the background loader can call
        // this method safely for Swing.
        SwingHelper.RunOnEventDispatchThread(r);

      }
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    /**
     * To add a new profile or to edit or to view an existing profile.
     */
    public static class CardShowProfile
      extends JPanel {

      protected AppAssistant Assistant;
      /**
       * At first it holds the header. doNew, doView and doEdit clear it and put the current
       * profile's settings panel in its place.
       */
      protected JPanel MainPanel;
      protected JLabel HeaderLabel;
      protected JButton TestButton;
      protected ComboBoxWithID DigestAlgForTimeStampsCombo;

      final SecondaryTimeStampHandlersPanel panel;

      public CardShowProfile(SecondaryTimeStampHandlersPanel panel,
                             AppAssistant assistant) throws Exception {

        super(new BorderLayout());
        this.panel = panel;
        this.Assistant = assistant;
        MainPanel = new JPanel(new BorderLayout());
        this.add(MainPanel, BorderLayout.CENTER);
        initGUI();
      }

      public AppAssistant getAssistant() {

        return Assistant;
      }

      protected void initGUI() throws Exception {

        AppAssistant ass = getAssistant();
        App app = ass.getApp();

        LabelWithGradientPaint header = new LabelWithGradientPaint();
        Font oldfont = header.getFont();
        Font newfont = new Font(oldfont.getName(), Font.BOLD,
                                oldfont.getSize() + 10);
        header.setFont(newfont);
        header.setText(getAssistant().translateIt("Profil választása"));
        header.setInverseGradient(false);
        header.setBorder(BorderFactory.createLoweredBevelBorder());
        HeaderLabel = header;

        //-----------------------------------------------------------------------
        DigestAlgForTimeStampsCombo = new InputComboField();
        ass.setAccessibility(DigestAlgForTimeStampsCombo,
                             "lenyomat algoritmus",
                             "időbélyeg kérés készítésénél használandó lenyomat képző algoritmus választó",
                             "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardShowProfile.DigestAlgForTimeStampsCombo");

        DigestAlgForTimeStampsCombo.addItem("SHA-1", "SHA-1");
        DigestAlgForTimeStampsCombo.addItem("SHA-256", "SHA-256");
        DigestAlgForTimeStampsCombo.addItem("SHA-384", "SHA-384");
        DigestAlgForTimeStampsCombo.addItem("SHA-512", "SHA-512");
        DigestAlgForTimeStampsCombo.addItem("MD5", "MD5");
        DigestAlgForTimeStampsCombo.addItem("RIPEMD160", "RipeMD160");
        DigestAlgForTimeStampsCombo.setSelectedID("SHA-1");

        //-----------------------------------------------------------------------

        TestButton = ButtonFactory.CreateButton(ButtonFactory.OPTIONS,
                                                app,
                                                "időbélyeg kérés teszt",
                                                "időbélyeg kérés teszt",
                                                "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2#SecondaryTimeStampHandlersPanel.CardShowProfile.TestButton");
        TestButton.setMnemonic('T');
        TestButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {

            String digestalgname = DigestAlgForTimeStampsCombo.getSelectedID();
            // doTest reads the row selected in the choose-profile table rather than the profile
            // shown on this card.
            panel.doTest(digestalgname);
          }
        });

        //-----------------------------------------------------------------------
        MainPanel.add(header, BorderLayout.NORTH);
      }

    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    /**
     * Renders the "enabled" column as an icon and shows the file name
     * (with the full path as tooltip) for file values of the storage column.
     * @see javax.swing.table.DefaultTableCellRenderer
     */
    public static class TCR
      extends TableCellRenderer {

      protected ImageIcon TrueIcon;
      protected ImageIcon FalseIcon;

      private final SecondaryTimeStampHandlersPanel panel;

      public TCR(SecondaryTimeStampHandlersPanel panel) {

        super();
        this.panel = panel;

        TrueIcon = AppAssistant.LoadImageIcon(this,
                                              "telvilia/medias/images/gui/InputLogicalField/chkbox_on_disabled.gif",
                                              "");

      }

      public Component getTableCellRendererComponent(JTable table, Object
        value, boolean isSelected, boolean hasFocus, int row, int column) {

        Component comp = super.
          getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                                        column);

        if (comp instanceof JLabel) {

          JLabel label = (JLabel) comp;
          // Icon, text alignment and centring are reset on each call, so settings made for one
          // cell do not carry over to the next cell drawn with the same component.
          label.setIcon(null);
          label.setHorizontalAlignment(SwingConstants.LEFT);

          // Column 1 holds the enabled flag. Its text is hidden, and any value other than "true"
          // or "false" (ignoring case), null included, gets no icon.
          if (column == 1) {

            label.setText("");
            label.setHorizontalAlignment(SwingConstants.CENTER);

            if ("true".
                equalsIgnoreCase("" + value)) {

              label.setIcon(TrueIcon);
            }

            else

            if ("false".
                equalsIgnoreCase("" + value)) {

              label.setIcon(FalseIcon);

            }
          }

          else

          if (column == 2) {

            // _doLoadTable fills column 2 with Strings, so this branch changes the text only when
            // a File object is given: the name is shown and the full path goes to the tooltip.
            if (value instanceof File) {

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

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * Extends the configurator of signature time stamping configurator:
   * <ul>
   *   <li>inserts the profile name and the enabling entries</li>
   *   <li>turns the <code>CANCEL</code> button into a back button and hides the test controls</li>
   * </ul>
   */
  public static class TsaConfigurator
    extends TsaServiceConfigurator {

    protected static Log LOGGER = LogFactory.getLog(
      "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.TsaConfigurator");
    protected PasswordHandler PasswordHandler;

    public TsaConfigurator(App app, String filename, PasswordHandler passwordhandler) {

      // Each instance is bound to the secondary directory, so a profile named by
      // getNewConfigFileName lives where loadSecondaryProperties looks for it.
      super(app, TsaServiceConfigurator2.SECONDARY_DIR_NAME, filename);
      PasswordHandler = passwordhandler;
    }

    public PasswordHandler getPasswordHandler() throws PasswordEncryptDecryptException {
      return PasswordHandler;
    }

    public Vector getConfigEntries() {

      Vector v = super.getConfigEntries();
      AppAssistant ass = this.getAssistant();
      App app = ass.getApp();
      // The enabled entry is inserted at index 0 first, and the name entry then goes in front of
      // it, so the panel shows name, enabled, then the base entries.
      ConfigEntry configentry = new ConfigEntry(PROFILE_ENABLED,
        this.Assistant.translateIt("engedélyezés / tiltás"),
        "true");
      configentry.setLabelText(this.Assistant.translateIt("Engedélyezve:"));
      v.insertElementAt(configentry, 0);

      configentry = new ConfigEntry(PROFILE_NAME,
        this.Assistant.translateIt("profil neve"),
        null);
      configentry.setLabelText(this.Assistant.translateIt("Profil neve:"));
      v.insertElementAt(configentry, 0);

      int n = v.size();

      // All defaults are cleared except PROFILE_ENABLED, which defaults to "true". A new profile
      // therefore starts enabled, with every other field unset.
      for (int i = 0; i < n; i++) {

        configentry = (ConfigEntry) v.elementAt(i);

        if (configentry.getKey().equals(PROFILE_ENABLED)) {

          configentry.setDefaultValue("true");
        }

        else {

          configentry.setDefaultValue(null); //To be unset
        }
      }

      return v;
    }

    public void checkConfig() throws NormalAppAlertException {

      StringBuffer mandatory = new StringBuffer();
      StringBuffer bad = new StringBuffer();
      String profilename = this.getProperty(PROFILE_NAME);

      // The profile name is mandatory. An empty name produces an alert listing the missing item,
      // and the base checks do not run.
      if (UTIL_.Empty(profilename)) {

        Assistant.addError(mandatory, "profil neve");
      }

      StringBuffer sb = new StringBuffer();

      if (UTIL_.Empty(mandatory) == false) {

        sb.append(this.Assistant.translateIt("A következő adatok megadása kötelező:"));

        sb.append(UTIL_.CRLF);
        sb.append(mandatory);
      }

      if (UTIL_.Empty(sb) == false) {

        // Two line breaks separate the mandatory section from the section after it.
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.CRLF);
      }

      if (UTIL_.Empty(bad) == false) {

        sb.append(this.Assistant.translateIt("A következő adatok megadása hibás:"));

        sb.append(UTIL_.CRLF);
        sb.append(bad);
      }

      if (UTIL_.Empty(sb) == false) {

        throw new NormalAppAlertException(sb.toString());
      }

      // The base checks run only after the profile name has passed.
      super.checkConfig(); //configuration service check

    }

    public ConfigSettingsPanel createSettingsPanel() {

      ConfigSettingsPanel csp = super.createSettingsPanel();
      TsaServiceConfigurator.CSP sp = (TsaServiceConfigurator.CSP) csp;

      // Test controls are hidden in the nested panel, and cancel is turned into a back button;
      // SecondaryTimeStampHandlersPanel later replaces its listeners.
      sp.getTestButton().setVisible(false);
      sp.getDigestAlgForTimeStampsCombo().setVisible(false);

      sp.getCancelButton().setIcon(ButtonFactory.LoadIcon(ButtonFactory.PREV, this.getClass().getClassLoader()));
      sp.getCancelButton().setText(this.getAssistant().translateIt("vissza"));
      sp.getCancelButton().setToolTipText(this.getAssistant().translateIt("vissza az előző képernyőre"));

      return sp;

    }

  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * For getting a time stamp response from the first working
   * <code>TimeStampHandler</code> of a list of {@link AbstractTimeStampHandler AbstractTimeStampHandler}s.
   * This implementation uses a <code>SynchronizedTreeMap</code> <code>out of order</code> registry,
   * that contains the identifier strings (<code>toString()</code>) of the handlers.
   * If a handler is marked as <code>out of order</code>, it will not be tried again.
   * This behaviour can be switched off by the constructor argument <code>skipbad</code>.
   */
  public static class MultipleTimeStampHandler
    implements hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler {

    protected static Log LOGGER = LogFactory.getLog(
      "hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.MultipleTimeStampHandler");
    /**
     * Static, so a handler marked out of order by one instance is skipped by every instance with
     * SkipBad set in this JVM until Reset runs. Keys are toString values, so handlers with equal
     * toString share one entry.
     */
    protected static SynchronizedTreeMap OUT_OF_ORDER_TSA = new SynchronizedTreeMap();
    /**
     * When false, failures are still recorded in the registry, but the registry is never
     * consulted, so each handler is tried on every request.
     */
    protected boolean SkipBad;
    /**
     * Order matters: the first element serves digesting and toString, and requests try the
     * elements from index 0 upward.
     */
    protected List TimeStampHandlerList;

    /**
     * Constructor, delegates to {@link #MultipleTimeStampHandler(List, boolean)}.
     * @param timestamphandlerlist List
     * @throws NullPointerException NullPointerException
     * @throws IllegalArgumentException IllegalArgumentException
     * @see #MultipleTimeStampHandler(List, boolean)
     */
    public MultipleTimeStampHandler(List timestamphandlerlist) throws
      NullPointerException,
      IllegalArgumentException {

      this(timestamphandlerlist, true);
    }

    /**
     * Constructor.
     * @param timestamphandlerlist List
     * @param skipbad boolean
     * @throws NullPointerException NullPointerException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public MultipleTimeStampHandler(List timestamphandlerlist,
                                    boolean skipbad) throws
      NullPointerException,
      IllegalArgumentException {

      // Both a null and an empty list raise NullPointerException; an element of another type
      // raises IllegalArgumentException naming its index.
      if (timestamphandlerlist == null) {
        throw new NullPointerException("null timestamphandlerlist");
      }
      else if (timestamphandlerlist.size() == 0) {
        throw new NullPointerException("empty timestamphandlerlist");
      }

      SkipBad = skipbad;

      //Argument assertion:
      //-------------------
      int n = timestamphandlerlist.size();
      for (int i = 0; i < n; i++) {
        Object o = timestamphandlerlist.get(i);
        if (!(o instanceof AbstractTimeStampHandler)) {
          throw new IllegalArgumentException("Element at " + i +
                                             " is not instance of AbstractTimeStampHandler but " +
                                             o.getClass().getName());
        }
      }

      // The caller's list is stored as given, without copying.
      TimeStampHandlerList = timestamphandlerlist;
    }

    /**
     * Returns the element at position <code>index</code> in this list.
     * @param index int
     * @throws IndexOutOfBoundsException IndexOutOfBoundsException
     * @return AbstractTimeStampHandler
     */
    public AbstractTimeStampHandler getTimeStampHandlerAt(int index) throws
      IndexOutOfBoundsException {

      return (AbstractTimeStampHandler) TimeStampHandlerList.get(index);
    }

    /**
     * Returns the first TimeStampHandler in working order.
     * @throws TimeStampRequestException if none was found
     * @return AbstractTimeStampHandler
     */
    public AbstractTimeStampHandler getWorkingTimeStampHandler() throws
      TimeStampRequestException {

      AbstractTimeStampHandler timestamphandler_ = null;
      int n = TimeStampHandlerList.size();
      for (int i = 0; i < n; i++) {
        AbstractTimeStampHandler timestamphandler = this.getTimeStampHandlerAt(i);
        // Returns the first handler that is not registered; with SkipBad false this is always
        // index 0.
        if (this.inWorkingOrder(timestamphandler) == true) {
          timestamphandler_ = timestamphandler;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Returns: [" + timestamphandler_.toString() + "]");
          }
          break;
        }
        else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Skipped: [" + timestamphandler.toString() + "]");
          }
        }
      }

      // When every handler is registered as out of order, nothing can be returned until Reset
      // clears the registry.
      if (timestamphandler_ == null) {
        throw new TimeStampRequestException("TimeStampHandler in working order was not found");
      }
      else {
        return timestamphandler_;
      }
    }

    /**
     * Returns <code>true</code> if {@link #SkipBad SkipBad} is <code>false</code> or the handler
     * is not registered in {@link #OUT_OF_ORDER_TSA OUT_OF_ORDER_TSA}.
     * @return boolean
     * @see #SkipBad SkipBad
     * @see #OUT_OF_ORDER_TSA OUT_OF_ORDER_TSA
     */
    public boolean inWorkingOrder(AbstractTimeStampHandler timestamphandler) {

      boolean retval  = false;
      if (SkipBad == false) {
        retval = true;
      }
      else {
        String timestamphandlerstring = timestamphandler.toString();
        // A null lookup means the handler was never registered or the registry has been cleared
        // since.
        if (OUT_OF_ORDER_TSA.get(timestamphandlerstring) == null) {
          retval = true;
        }
        else {
          retval = false;
        }
      }
      return retval;
    }

    protected void outOfOrder(AbstractTimeStampHandler timestamphandler,
                              Exception origexc) {

      String timestamphandlerstring = timestamphandler.toString();
      // Key and value are the same string; only the presence of the key is checked.
      OUT_OF_ORDER_TSA.put(timestamphandlerstring, timestamphandlerstring);
      if (LOGGER.isDebugEnabled()) {

        StringBuffer sb = new StringBuffer();
        sb.append("TimeStampHandler [").append(timestamphandlerstring).append("]").append(" got exception:");
        // The short stack trace is built only when debug logging is on.
        sb.append(CommonUtils.ShortStackTrace(origexc));
        LOGGER.debug(sb.toString());
        LOGGER.debug("Out of order [" + timestamphandlerstring + "] registered.");
      }
    }

    /**
     * Clears {@link #OUT_OF_ORDER_TSA OUT_OF_ORDER_TSA}.
     * @see #OUT_OF_ORDER_TSA OUT_OF_ORDER_TSA
     */
    public static void Reset() {
      OUT_OF_ORDER_TSA.clear();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Out of order registry cleared.");
      }
    }

    /**
     * Delegates to <code>getTimeStampHandlerAt(0).createDigesterOutputStream()</code>.
     * @throws GeneralSecurityException GeneralSecurityException
     * @return DigesterOutputStream
     */
    public DigesterOutputStream createDigesterOutputStream() throws
      GeneralSecurityException {

      // Digesting always uses the first handler, whichever handler later serves the request; in
      // lists built by the configurator this is the primary profile.
      AbstractTimeStampHandler timestamphandler = this.getTimeStampHandlerAt(0);
      return timestamphandler.createDigesterOutputStream();
    }

    /**
     * Delegates to <code>getTimeStampHandlerAt(0).createDigesterOutputStream(digestalgname)</code>.
     * @param digestalgname String type of Algorithm to initialize {@link java.security.MessageDigest} instance used by the DigesterOutputStream
     * @throws GeneralSecurityException GeneralSecurityException
     * @return DigesterOutputStream
     */
    public DigesterOutputStream createDigesterOutputStream(String
      digestalgname) throws
      GeneralSecurityException {

      AbstractTimeStampHandler timestamphandler = this.getTimeStampHandlerAt(0);
      return timestamphandler.createDigesterOutputStream(digestalgname);
    }

    /**
     * Delegates to {@link #requestTimeStamp(byte[], String) requestTimeStamp(tobetimestamped, "SHA-1")}.
     * @param tobetimestamped byte[]
     * @throws TimeStampRequestException TimeStampRequestException
     * @throws TimeStampDecodeException TimeStampDecodeException
     * @throws TimeStampVerifyException TimeStampVerifyException
     * @return byte[]
     * @see #requestTimeStamp(byte[], String) requestTimeStamp(tobetimestamped,"SHA-1")
     */
    public byte[] requestTimeStamp(byte[] tobetimestamped) throws
      TimeStampRequestException,
      TimeStampDecodeException,
      TimeStampVerifyException {

      // SHA-1 is the fixed digest for this overload.
      return requestTimeStamp(tobetimestamped, "SHA-1");
    }

    /**
     * Tries to get a proper time stamp from the TimeStampHandlers in working order given in the
     * {@link #TimeStampHandlerList TimeStampHandlerList}.
     * If no time stamp was received, a <code>TimeStampRequestException</code> is thrown
     * with the last exception as cause.
     * @param tobetimestamped byte[]
     * @param digestalgname String
     * @throws TimeStampRequestException TimeStampRequestException
     * @throws TimeStampDecodeException TimeStampDecodeException
     * @throws TimeStampVerifyException TimeStampVerifyException
     * @return byte[]
     */
    public byte[] requestTimeStamp(byte[] tobetimestamped, String
      digestalgname) throws
      TimeStampRequestException,
      TimeStampDecodeException,
      TimeStampVerifyException {

      Exception lastexc = null;
      int n = TimeStampHandlerList.size();

      for (int i = 0; i < n; i++) {

        Exception exc = null;
        AbstractTimeStampHandler timestamphandler = this.getTimeStampHandlerAt(i);

        try {
          // Trace with handlers A, B, C and SkipBad true: A throws TimeStampRequestException and
          // is registered; B returns a response with a rejecting status and is passed over without
          // registration; C returns GRANTED, and its bytes are returned. The next call skips A at
          // once.
          if (inWorkingOrder(timestamphandler)) {
            byte[] retval = timestamphandler.requestTimeStamp(tobetimestamped, digestalgname);
            // A response that does not decode or has no granted status moves on to the next
            // handler. This handler is not marked, and the response does not become the reported
            // cause.
            if (isProperTimeStamp(retval, timestamphandler)) {
              return retval;
            }
            else {
              continue;
            }
          }
          else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Skipped: [" + timestamphandler.toString() + "]");
            }
            continue;
          }
        }
        catch (TimeStampRequestException e) {
          exc = e;
        }
        catch (TimeStampDecodeException e) {
          exc = e;
        }
        catch (TimeStampVerifyException e) {
          exc = e;
        }
        // Only request errors mark a handler out of order. Decode and verify errors are kept as
        // the last cause, but the handler stays eligible for later calls.
        lastexc = exc;
        if (exc instanceof TimeStampRequestException) {
          this.outOfOrder(timestamphandler, exc);
        }
      }
      // If every handler was skipped or gave an improper response, lastexc stays null and the
      // exception has no cause. n counts all handlers, skipped ones included.
      throw new TimeStampRequestException(
        "MultipleTimeStampHandler was unable to get time stamp from " + n +
        " configured TimeStampHandler", lastexc);
    }

    /**
     * Tries to get a proper time stamp from the TimeStampHandlers in working order given in the
     * {@link #TimeStampHandlerList TimeStampHandlerList}.
     * If no time stamp was received, a <code>TimeStampRequestException</code> is thrown
     * with the last exception as cause.
     * @param messageimprint MessageImprint
     * @throws TimeStampRequestException TimeStampRequestException
     * @throws TimeStampDecodeException TimeStampDecodeException
     * @throws TimeStampVerifyException TimeStampVerifyException
     * @return byte[]
     */
    public byte[] requestTimeStamp(MessageImprint messageimprint) throws
      TimeStampRequestException,
      TimeStampDecodeException,
      TimeStampVerifyException {

      Exception lastexc = null;
      int n = TimeStampHandlerList.size();

      for (int i = 0; i < n; i++) {

        Exception exc = null;
        AbstractTimeStampHandler timestamphandler = this.getTimeStampHandlerAt(i);

        try {
          if (inWorkingOrder(timestamphandler)) {
            // Same flow as the byte-array overload, except that the ready message imprint is
            // passed to each handler.
            byte[] retval = timestamphandler.requestTimeStamp(messageimprint);
            if (this.isProperTimeStamp(retval, timestamphandler)) {
              return retval;
            }
            else {
              continue;
            }
          }
          else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Skipped: [" + timestamphandler.toString() + "].");
            }
            continue;
          }
        }
        catch (TimeStampRequestException e) {
          exc = e;
        }
        catch (TimeStampDecodeException e) {
          exc = e;
        }
        catch (TimeStampVerifyException e) {
          exc = e;
        }
        lastexc = exc;
        if (exc instanceof TimeStampRequestException) {
          this.outOfOrder(timestamphandler, exc);
        }
      }

      throw new TimeStampRequestException(
        "MultipleTimeStampHandler was unable to get time stamp from " +
        n + " configured TimeStampHandler", lastexc);
    }

    /**
     * Decodes the DER formatted byte array to a <code>TimeStampResp</code>
     * instance and checks that the PKIStatus is granted or granted with modifications.
     * @param dertimestampresp byte[]
     * @param timestamphandler AbstractTimeStampHandler
     * @return boolean
     */
    public boolean isProperTimeStamp(byte[] dertimestampresp, AbstractTimeStampHandler timestamphandler) {
      boolean retval = false;
      try {
        // Any decoding error is swallowed and yields false, so undecodable bytes count as an
        // improper response.
        TimeStampResp timestampresp = new TimeStampResp(dertimestampresp);
        PKIStatusInfo pkistatusinfo = timestampresp.getPKIStatusInfo();
        // GRANTED and GRANTED_WITH_MODS are accepted. Any other status returns false and, with
        // debug logging on, logs the response details.
        if (pkistatusinfo.getPKIStatus().getStatus() == PKIStatus.GRANTED) {
          retval = true;
        }
        else
        if (pkistatusinfo.getPKIStatus().getStatus() == PKIStatus.GRANTED_WITH_MODS) {
          retval = true;
        }
        if (retval == false) {
          if (LOGGER.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Not a proper TimeStamp from ").append(timestamphandler.toString()).append("\n");
            sb.append(timestampresp.details());
            LOGGER.debug(sb.toString());
          }
        }
      }
      catch (Throwable t) {
      }
      return retval;
    }

    /**
     * Delegates to <code>getTimeStampHandlerAt(0).toString(dertimestamp)</code>.
     * @param dertimestamp byte[]
     * @throws TimeStampDecodeException TimeStampDecodeException
     * @return String
     */
    public String toString(byte[] dertimestamp) throws TimeStampDecodeException {

      this.getTimeStampHandlerAt(0);
      // Formatting is delegated to the first handler.
      return this.getTimeStampHandlerAt(0).toString(dertimestamp);
    }
  }

  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------

  /**
   * Creates a {@link MultipleTimeStampHandler MultipleTimeStampHandler} composed of the primary profile
   * and the enabled secondary profiles read from configuration files.
   * @param primarycfgfile String path of the primary profile configuration file
   * @param secondarycfgdir String path of the secondary profiles directory
   * @param skipbad boolean
   * @param passwordhandler PasswordHandler to decrypt the passwords of the primary profile
   * @throws MalformedURLException MalformedURLException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   * @throws KeyManagementException KeyManagementException
   * @throws IOException IOException
   * @return MultipleTimeStampHandler
   */
  public static MultipleTimeStampHandler CreateMultipleTimeStampHandler(
    String primarycfgfile,
    String secondarycfgdir,
    boolean skipbad,
    PasswordHandler passwordhandler) throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException,
    IOException {

    File file = null;
    FileInputStream fis = null;
    Properties p = null;
    DefaultTimeStampHandler dtsh = null;
    ArrayList list = new ArrayList();

    // The primary profile is optional here: an empty path or a missing file just leaves it out of
    // the list.
    if (UTIL_.Empty(primarycfgfile) == false) {

      file = new File(primarycfgfile);

      if (file.exists()) {

        p = new Properties();
        fis = new FileInputStream(file);
        try {
          p.load(fis);
        } finally {
          fis.close();
        }
        // Passwords are decrypted only for the primary profile; secondary properties go to the
        // handler factory as read.
        Properties newp = AbstractConfigurator.DecryptPasswords(p, passwordhandler);
        dtsh = CreateDefaultTimeStampHandler(newp);
        list.add(dtsh);

      }
    }

    if (UTIL_.Empty(secondarycfgdir) == false) {

      file = new File(secondarycfgdir);

      if (file.exists()) {

        File files[] = file.listFiles();
        int n = files.length;

        for (int i = 0; i < n; i++) {

          File f = files[i];
          String filename = f.getName();

          // Same naming rule as loadSecondaryProperties: profile_N.cfg with N greater than 0.
          // Unlike that method, no files are deleted, and read errors propagate as IOException.
          if (filename.startsWith("profile") && filename.endsWith(".cfg")) {

            String s = new String(filename);
            s = UTIL_Text.Replace(s, "profile_", "");
            s = UTIL_Text.Replace(s, ".cfg", "");
            int k = 0;

            try {

              k = Integer.parseInt(s);
            }

            catch (NumberFormatException nfe) {}

            if (k > 0) {

              fis = new FileInputStream(f);
              p = new Properties();
              try {
                p.load(fis);
              } finally {
                fis.close();
              }

              // Only enabled secondary profiles are added, after the primary one, in directory
              // listing order.
              if ("true".equalsIgnoreCase(p.getProperty(PROFILE_ENABLED, "false"))) {

                dtsh = CreateDefaultTimeStampHandler(p);
                list.add(dtsh);
              }
            }
          }
        }
      }
    }

    // If neither the primary file nor any enabled secondary profile was found, the empty list
    // makes the constructor throw NullPointerException.
    return new MultipleTimeStampHandler(list, skipbad);
  }

  /**
   * Builds the same composite handler from properties already in memory. A non-empty primary set
   * comes first, then each enabled entry of secondarypropslist in list order. Null or empty inputs
   * are skipped, and if nothing remains the constructor throws NullPointerException.
   */
  public static MultipleTimeStampHandler CreateMultipleTimeStampHandler(
    Properties primaryprops,
    List secondarypropslist,
    boolean skipbad) throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException,
    IOException {

    Properties p = null;
    DefaultTimeStampHandler dtsh = null;
    ArrayList list = new ArrayList();

    if (primaryprops != null) {
      if (primaryprops.size() > 0) {
        p = primaryprops;
        dtsh = CreateDefaultTimeStampHandler(p);
        list.add(dtsh);
      }
    }

    if (secondarypropslist != null) {
      if (secondarypropslist.size() > 0) {
        int n = secondarypropslist.size();
        for (int i = 0; i < n; i++) {
          p = (Properties) secondarypropslist.get(i);

          if ("true".equalsIgnoreCase(p.getProperty(PROFILE_ENABLED, "false"))) {
            dtsh = CreateDefaultTimeStampHandler(p);
            list.add(dtsh);
          }

        }
      }
    }

    return new MultipleTimeStampHandler(list, skipbad);
  }

  /**
   * Returns a single handler, not a composite. "[primary]" selects primaryprops; otherwise the
   * list is scanned in order for an enabled profile whose PROFILE_NAME equals profilename exactly.
   */
  public static hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler
    CreateTimeStampHandler(
    String profilename,
    Properties primaryprops,
    List secondarypropslist) throws
    MalformedURLException,
    NoSuchAlgorithmException,
    KeyManagementException {

    if ("[primary]".equals(profilename)) {

      return CreateDefaultTimeStampHandler(primaryprops);
    }

    hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler tsh = null;
    int n = secondarypropslist.size();

    for (int i = 0; i < n; i++) {

      Properties secondaryprop = (Properties) secondarypropslist.get(i);

      // A disabled profile never matches, even when its name does. When names are duplicated, the
      // first enabled profile in the list wins.
      if ("true".equalsIgnoreCase(secondaryprop.getProperty(PROFILE_ENABLED, "false"))
          &&
          profilename.equals(secondaryprop.getProperty(PROFILE_NAME, ""))) {

        tsh = CreateDefaultTimeStampHandler(secondaryprop);
        break;
      }
    }

    if (tsh == null) {

      // A missing profile is reported as a NullPointerException that carries the requested name.
      throw new NullPointerException("Secondary time stamp profile was not found with name: " + profilename);
    }

    return tsh;
  }
}
