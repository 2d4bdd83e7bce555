/*
 * Manages the settings for receiving mail: server host, store protocol (default "imap"), a debug
 * flag, user name and password. checkConfig requires all four non-debug values and a password that
 * matches its confirmation in the settings panel. createFetchMailData and createAuthenticator each
 * call loadAndCheckModalIfNecessary and then read the stored values. The password goes into the
 * mail session only through the Authenticator and never into FetchMailData.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.mail.FetchMailData;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputField;
import telvilia.gui.InputPassword2Field;
import telvilia.util.UTIL_;

/**
 A levél fogadáshoz szükséges beállítások (levelező szerver, fogadási protokoll,
 felhasználó, jelszó) konfigurációja.

 @see hu.telvilia.cryptosigno.app.common.config.ConfigManager
 @see hu.telvilia.cryptosigno.app.common.config.ConfigEntry
 @see hu.telvilia.cryptosigno.app.common.config.ConfigSettingsPanel
 */

public class MailFetchConfigurator
    extends AbstractConfigurator
{

    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.MailFetchConfigurator");

    /**
     * These keys name both the stored properties and the matching input fields.
     */
    public static final String mail_debug = "mail_debug";
    public static final String mail_user = "mail_user";
    public static final String mail_host = "mail_host";
    public static final String mail_store_protocol = "mail_store_protocol";
    public static final String pwd = "pwd";

    /**
     * Uses the subdirectory config/mailfetch and the file config.cfg, with no config signer.
     */
    public MailFetchConfigurator(App app)
    {
        this (app, "config/mailfetch", "config.cfg");
        return;
    }

    public MailFetchConfigurator(App app, String subdir, String filename)
        throws NullPointerException
    {
        this (app, subdir, filename, (ConfigSigner) null);
        return;
    }

    /**
     * Delegates to the protected constructor first and checks only app and filename. It sets
     * Assistant before building the two panels on the event dispatch thread, because
     * createSettingsPanel translates its title through Assistant.
     */
    public MailFetchConfigurator(App app, String subdir, String filename, ConfigSigner configsigner)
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

    protected MailFetchConfigurator(ConfigSigner configsigner)
    {
        super(configsigner);
        return;
    }

    /**
     * Host, user and password have no default (null). The protocol defaults to "imap" and debug to
     * "false". The password entry is flagged as a password.
     */
    public Vector getConfigEntries()
    {

        Vector v = new Vector();

        getAssistant().getApp();

        ConfigEntry configentry;

        configentry = new ConfigEntry(mail_host,
            Assistant.translateIt("levelező szerver IP cím vagy DNS név"),
            null);
        configentry.setLabelText(Assistant.translateIt("Levelező szerver:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(mail_store_protocol,
            Assistant.translateIt("levél fogadási protokoll"),
            "imap");
        configentry.setLabelText(Assistant.translateIt("Fogadási protokoll:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(mail_debug,
            Assistant.translateIt("levelező kliens üzenetek megjelenítése"),
            "false");
        configentry.setLabelText(Assistant.translateIt("Mail debug:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(mail_user,
            Assistant.translateIt("felhasználói név"),
            null);
        configentry.setLabelText(Assistant.translateIt("Felhasználó:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(pwd,
            Assistant.translateIt("jelszó a levelező szerverhez"),
            null);
        configentry.setLabelText(Assistant.translateIt("Jelszó:"));
        configentry.isPassword(true);
        v.addElement(configentry);

        return v;

    }

    /**
     * Adds no defaults, so host, user and password stay empty until entered, and checkConfig
     * reports them as missing.
     */
    public void furtherDefaultConfig(Properties properties)
        throws NormalAppAlertException
    {
        return;
    }

    /**
     * This CSP keeps no typed owner. It only receives the configurator for the base panel.
     */
    public ConfigSettingsPanel createSettingsPanel()
    {
        return new CSP(this, Assistant.translateIt("Levél fogadással kapcsolatos paraméterek"));
    }

    public String getConfiguratorName()
    {
        return "MailFetchConfigurator";
    }

    //hiba esetén throwol NormalAppAlertException-t
    public void checkConfig()
        throws NormalAppAlertException
    {

        StringBuffer empty = new StringBuffer();
        StringBuffer bad = new StringBuffer();

        //kötelező
        String s = getProperty(mail_host);

        // Assistant.addError appends the named item to the empty buffer, which collects missing
        // mandatory values.
        if (UTIL_.Empty(getProperty(mail_host))) {
            Assistant.addError(empty, "levelező szerver");
        }

        //kötelező
        s = getProperty(mail_user);

        if (UTIL_.Empty(getProperty(mail_user))) {
            Assistant.addError(empty, "felhasználói név");
        }

        //kötelező
        s = getProperty(pwd);

        if (UTIL_.Empty(getProperty(pwd))) {
            Assistant.addError(empty, "jelszó");
        }

        //kötelező
        s = getProperty(mail_store_protocol);

        if (UTIL_.Empty(getProperty(mail_store_protocol))) {
            Assistant.addError(empty, "fogadási protokoll");
        }

        // Reads the confirmation state from the non-modal settings panel. The cast relies on CSP
        // having built the password field as an InputPassword2Field.
        ConfigSettingsPanel configsettingspanel = getSettingsPanel();

        InputPassword2Field passwordfield = (InputPassword2Field) configsettingspanel.getInputField(pwd);

        if (!passwordfield.isValidContent())
            Assistant.addError(bad, "jelszó és megerősítése nem azonos");

        // For example, a missing host plus a mismatched password gives the mandatory header, the
        // host item, a blank line, then the "wrong" header and the mismatch text.
        StringBuffer sb = new StringBuffer();

        if (!UTIL_.Empty(empty)) {
            sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
            sb.append(UTIL_.CRLF);
            sb.append(empty);
        }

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
     * The password is deliberately not copied here.
     */
    public FetchMailData createFetchMailData()
    {

        loadAndCheckModalIfNecessary();

        FetchMailData fmd = new FetchMailData();

        fmd.mail_debug = getProperty(mail_debug);
        fmd.mail_host = getProperty(mail_host);
        fmd.mail_store_protocol = getProperty(mail_store_protocol);
        fmd.mail_user = getProperty(mail_user);

        return fmd;

    }

    /**
     * Returns null when both user and password are empty. Otherwise the anonymous Authenticator
     * reads the properties again on each callback, so it uses the values current at that moment.
     * For example, a user with an empty password yields a PasswordAuthentication with a null
     * password.
     */
    public Authenticator createAuthenticator() {

        loadAndCheckModalIfNecessary();

        Authenticator auth = null;

        if (!Util.Empty(getProperty(pwd)) || !Util.Empty(getProperty(mail_user))) {
            auth = new javax.mail.Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    String username, pwd_;
                    username = getProperty(mail_user);
                    pwd_ = null;
                    // a jelszó Base64 kódolva van tárolva
                    if (!UTIL_.Empty(getProperty(pwd)))
                        pwd_ = UTIL_.DecodeBase64(getProperty(pwd));
                    return new PasswordAuthentication(username, pwd_);
                }
            };
        }

        return auth;

    }

    public static class CSP
        extends ConfigSettingsPanel
    {

        public CSP(AbstractConfigurator configurator, String paneltitle)
            throws NullPointerException
        {
            super(configurator, paneltitle);
            return;
        }

        /**
         * The debug key gets a logical field. The password key gets a double-entry password field
         * created with max 1000 and fix = textwidth / 2 - 5; with integer division, a textwidth of
         * 40 gives 15. Any other key falls back to the base field.
         */
        protected InputField createInputField(ConfigEntry configentry)
        {

            InputField inputfield;

            AppAssistant ass = getAssistant();

            int textwidth = Configurator.getSettingsPanelTextWidth();

            inputfield = null;

            if (configentry.getKey().equals(mail_debug)) {

                ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
                inputlogicalfield.setToolTipText(configentry.getExplanation());

                inputfield = inputlogicalfield;

            }
            else if (configentry.getKey().equals(pwd)) {

                int max = 1000, fix = textwidth / 2 - 5;

                InputPassword2Field inputpasswordfield = new InputPassword2Field(ass.getApp(), max, fix);
                inputpasswordfield.setToolTipText(configentry.getExplanation());

                inputfield = inputpasswordfield;

            }
            else
                inputfield = super.createInputField(configentry);

            // Each field carries its configuration key as its component name.
            inputfield.setName(configentry.getKey());

            return inputfield;

        }

    }

}
