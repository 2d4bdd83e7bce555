/*
 * Manages three on/off settings that choose which key store types may be used: the cryptographic
 * device, the software key store file and the Windows certificate store. Each setting is stored as
 * the string "true" or "false". getConfigEntries and furtherDefaultConfig supply the same
 * defaults: true, true and false. The nested CSP panel shows each setting as an enabled/disabled
 * combo box and locks the Windows store to "false" off Windows.
 * createPropertiesForChooseSignerKeyComponent copies the current values out, and actionOk fires a
 * property change so listeners can read the new settings.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.util.UTIL_;

/**
 A használható kulcstároló típusok (kriptográfiai eszköz, szoftveres kulcstároló,
 Windows tanúsítványtár) engedélyezésének konfigurációja.

 @see hu.telvilia.cryptosigno.app.common.config.ConfigManager
 @see hu.telvilia.cryptosigno.app.common.config.ConfigEntry
 @see hu.telvilia.cryptosigno.app.common.config.ConfigSettingsPanel
 */

public class KeyStoreTypesConfigurator
    extends AbstractConfigurator
{

    /**
     * The logger is keyed by the fully qualified class name as a literal string, so renaming the
     * class does not change the log category.
     */
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.KeyStoreTypesConfigurator");

    /**
     * These keys name the properties in the stored file and the input fields in CSP. Their values
     * must be one of the combo ids "true" or "false".
     */
    public static final String ENABLE_MSCAPI = "enable.MSCAPI";
    public static final String ENABLE_P12FILE = "enable.P12File";
    public static final String ENABLE_P11DEVICE = "enable.P11Device";

    /**
     * Uses the subdirectory config/keystoretypes and the file config.cfg, with no config signer.
     */
    public KeyStoreTypesConfigurator(App app)
    {
        this (app, "config/keystoretypes", "config.cfg");
        return;
    }

    public KeyStoreTypesConfigurator(App app, String subdir, String filename)
        throws NullPointerException
    {
        this (app, subdir, filename, (ConfigSigner) null);
        return;
    }

    /**
     * The delegation to the protected constructor must come first. Only app and filename are
     * checked, so a null subdir is accepted. Assistant must be set before the panels are built,
     * because createSettingsPanel calls Assistant.translateIt for the title. Two separate panel
     * instances are created on the event dispatch thread, one for normal use and one for modal
     * use.
     */
    public KeyStoreTypesConfigurator(App app, String subdir, String filename, ConfigSigner configsigner)
        throws NullPointerException
    {
        this(configsigner);

        if (app == null) {
            throw new NullPointerException("null app");
        }

        if (filename == null) {
            throw new NullPointerException("null filename");
        }

        Assistant = app.getAssistant();
        SubDir = subdir;
        FileName = filename;

        Runnable r =
            new Runnable() {
                public void run() {

                    SettingsPanel = createSettingsPanel();
                    ModalSettingsPanel = createSettingsPanel();

                    return;

                }
            };

        SwingHelper.RunOnEventDispatchThread(r);

        return;

    }

    /**
     * Only hands the signer to the base class, and leaves Assistant, SubDir and FileName unset. A
     * caller using it directly must assign those before building panels.
     */
    protected KeyStoreTypesConfigurator(ConfigSigner configsigner)
    {
        super(configsigner);
        return;
    }

    /**
     * The third ConfigEntry argument is the default value. Entries are added in a fixed order:
     * cryptographic device, software key store, Windows certificate store. Only the Windows store
     * starts out disabled ("false").
     */
    public Vector getConfigEntries()
    {

        Vector v = new Vector();

        getAssistant().getApp();

        ConfigEntry configentry;

        configentry = new ConfigEntry(ENABLE_P11DEVICE,
            Assistant.translateIt("kriptográfiai eszközök használatának engedélyezése/tiltása"),
            "true");
        configentry.setLabelText(Assistant.translateIt("Kriptográfiai eszközök használata:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(ENABLE_P12FILE,
            Assistant.translateIt("szoftveres kulcstárolók használatának engedélyezése/tiltása"),
            "true");
        configentry.setLabelText(Assistant.translateIt("Szoftveres kulcstárolók használata:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(ENABLE_MSCAPI,
            Assistant.translateIt("Windows tanúsítványtár használatának engedélyezése/tiltása"),
            "false");
        configentry.setLabelText(Assistant.translateIt("Windows tanúsítványtár használata:"));
        v.addElement(configentry);

        return v;

    }

    /**
     * Fills in a key only when UTIL_.Empty reports its current value empty. Values already present
     * are kept unchanged. The defaults must stay in step with the ones in getConfigEntries.
     */
    public void furtherDefaultConfig(Properties properties)
        throws NormalAppAlertException
    {

        if (UTIL_.Empty(properties.getProperty(ENABLE_P11DEVICE))) {
            properties.setProperty(ENABLE_P11DEVICE, "true");
        }

        if (UTIL_.Empty(properties.getProperty(ENABLE_P12FILE))) {
            properties.setProperty(ENABLE_P12FILE, "true");
        }

        if (UTIL_.Empty(properties.getProperty(ENABLE_MSCAPI))) {
            properties.setProperty(ENABLE_MSCAPI, "false");
        }

        return;

    }

    /**
     * Passes this twice: once as the typed owner kept by CSP, and once as the configurator handed
     * to the base panel.
     */
    public ConfigSettingsPanel createSettingsPanel()
    {
        return new CSP(this, this, Assistant.translateIt("Kulcstárolók használata"));
    }

    /**
     * The returned name is also used as the property name of the change event fired in actionOk.
     */
    public String getConfiguratorName()
    {
        return "KeyStoreTypesConfigurator";
    }

    /**
     * Builds one alert text with a "mandatory" section followed by a "wrong" section. It throws
     * NormalAppAlertException only if that text ends up non-empty.
     */
    public void checkConfig()
        throws NormalAppAlertException
    {

        StringBuffer empty = new StringBuffer();
        StringBuffer bad = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        if (!UTIL_.Empty(empty)) {
            sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
            sb.append(UTIL_.CRLF);
            sb.append(empty);
        }

        // The blank-line separator is added only when the mandatory section was written, so a
        // message with only the "wrong" section does not start with empty lines.
        if (!UTIL_.Empty(sb)) {
            sb.append(UTIL_.CRLF);
            sb.append(UTIL_.CRLF);
        }

        if (!UTIL_.Empty(bad)) {
            sb.append(Assistant.translateIt("A következő adatok megadása hibás:"));
            sb.append(UTIL_.CRLF);
            sb.append(bad);
        }

        if (!UTIL_.Empty(sb)) {
            throw new NormalAppAlertException(sb.toString());
        }

    }

    /**
     * Properties.setProperty throws NullPointerException for a null value, so each of the three
     * keys must resolve to a value here.
     */
    public Properties createPropertiesForChooseSignerKeyComponent()
    {

        Properties props = new Properties();

        props.setProperty(ENABLE_MSCAPI, getProperty(ENABLE_MSCAPI));

        props.setProperty(ENABLE_P12FILE, getProperty(ENABLE_P12FILE));

        props.setProperty(ENABLE_P11DEVICE, getProperty(ENABLE_P11DEVICE));

        return props;
    }

    /**
     * The old value "" differs from the configurator name used as the new value, so the change
     * event is not suppressed as an unchanged value.
     */
    public void actionOk()
    {
        super.actionOk();
        firePropertyChange(this.getConfiguratorName(), "", this.getConfiguratorName());
    }

    protected static class CSP
        extends ConfigSettingsPanel
    {
        private final KeyStoreTypesConfigurator owner;

        public CSP(KeyStoreTypesConfigurator owner, AbstractConfigurator configurator, String paneltitle)
            throws NullPointerException
        {
            super(configurator, paneltitle);
            this.owner = owner;
            return;
        }

        /**
         * The three enable keys get identical combo boxes with ids "true" and "false" and
         * translated labels. Any other key falls back to the base field. Every field is then given
         * its key as its component name.
         */
        protected InputField createInputField(ConfigEntry configentry)
        {

            InputField inputfield;

            AppAssistant ass = getAssistant();

            Configurator.getSettingsPanelTextWidth();

            inputfield = null;

            if (configentry.getKey().equals(ENABLE_MSCAPI)) {

                InputComboField inputcombofield = new InputComboField();

                inputcombofield.addItem("true", ass.translateIt("engedélyezve"));
                inputcombofield.addItem("false", ass.translateIt("tiltva"));
                inputcombofield.setToolTipText(configentry.getExplanation());

                inputfield = inputcombofield;

            }
            else if (configentry.getKey().equals(ENABLE_P12FILE)) {

                InputComboField inputcombofield = new InputComboField();

                inputcombofield.addItem("true", ass.translateIt("engedélyezve"));
                inputcombofield.addItem("false", ass.translateIt("tiltva"));
                inputcombofield.setToolTipText(configentry.getExplanation());

                inputfield = inputcombofield;

            }
            else if (configentry.getKey().equals(ENABLE_P11DEVICE)) {

                InputComboField inputcombofield = new InputComboField();

                inputcombofield.addItem("true", ass.translateIt("engedélyezve"));
                inputcombofield.addItem("false", ass.translateIt("tiltva"));
                inputcombofield.setToolTipText(configentry.getExplanation());

                inputfield = inputcombofield;

            }
            else {
                inputfield = super.createInputField(configentry);
            }

            inputfield.setName(configentry.getKey());

            return inputfield;

        }

        /**
         * Applies the Windows-only restriction when the panel is first built. refreshGUI applies
         * it again after every reload.
         */
        protected void initGUi2()
        {
            event_1();
            return;
        }

        public void refreshGUI(Properties props)
        {
            // super.refreshGUI runs first so that loaded values cannot overwrite the forced
            // "false" set by event_1.
            super.refreshGUI(props);
            event_1();
            return;
        }

        // a Windows tanúsítványtár csak Windows alatt választható
        protected void event_1()
        {

            // The cast relies on createInputField having built the Windows store field as an
            // InputComboField.
            InputComboField inputcombofield = (InputComboField) InputFieldsMap.get(ENABLE_MSCAPI);

            if (UTIL_.UnderWindows()) {
                inputcombofield.setEnabled(true);
            }
            else {
                // "false" is selected before the field is disabled, so the panel holds "false" on
                // other systems even if the stored value was "true".
                inputcombofield.setSelectedID("false");
                inputcombofield.setEnabled(false);
            }

            return;

        }

    }

}
