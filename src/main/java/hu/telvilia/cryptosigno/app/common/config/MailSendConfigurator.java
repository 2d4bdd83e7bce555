/*
 * Holds the mail-sending settings: it defines the config entries (server, port, TLS, accounts,
 * sender, password, debug flag, alert recipients), validates them, and turns them into a
 * SendMailData and a javax.mail Authenticator. The nested settings panel adds a test button.
 * Pressing it validates the settings, opens a modal dialog, and on a background thread saves the
 * config, applies proxy settings and sends a test mail to the alert addresses. During the send,
 * System.out is redirected into the dialog's text area. The test body is an HTML resource with the
 * date and host details filled in, and it is sent as multipart/related with an optional inline
 * image.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.mail.SendMailData;
import hu.telvilia.cryptosigno.app.common.mail.SendMailOperation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.CardPanel;
import telvilia.gui.InputField;
import telvilia.gui.InputPassword2Field;
import telvilia.gui.InputTextArea;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/** Levél küldéssel kapcsolatos beállítások. */
public class MailSendConfigurator extends AbstractConfigurator
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.MailSendConfigurator");

  /**
   * Property keys, used both to declare the entries in getConfigEntries and to read values back.
   * The static helpers read the same names through string literals such as "mail_port", which
   * equal these constants.
   */
  public static final String mail_debug = "mail_debug";
  public static final String mail_user = "mail_user";
  public static final String mail_host = "mail_host";
  public static final String mail_port = "mail_port";
  public static final String use_tls = "use_tls";
  public static final String mail_transport = "mail_transport";
  public static final String Sender = "Sender";
  public static final String SenderName = "SenderName";
  public static final String Recipients = "Recipients";
  public static final String XMailer = "XMailer";

  /**
   * user and mail_user are separate keys. checkConfig requires both, but only mail_user goes into
   * SendMailData and into the authenticators.
   */
  public static final String user = "user";
  /**
   * The stored pwd value is passed through UTIL_.DecodeBase64 before it reaches
   * PasswordAuthentication.
   */
  public static final String pwd = "pwd";

  public static final String AlertEmails = "AlertEmails";

  public MailSendConfigurator(App app)
  {
    // Uses subdir "config/mailsend", file "config.cfg" and no config signer.
    this(app, "config/mailsend", "config.cfg");
  }

  public MailSendConfigurator(App app, String subdir, String filename) throws NullPointerException
  {
    this(app, subdir, filename, (ConfigSigner) null);
  }

  /**
   * Only app and filename are null-checked, so subdir may be null. Assistant must be set before
   * the panels are built, because createSettingsPanel calls Assistant.translateIt. That is why the
   * panel creation comes last.
   */
  public MailSendConfigurator(App app, String subdir, String filename, ConfigSigner configsigner)
    throws NullPointerException
  {
    this(configsigner);
    if (app == null)
    {
      throw new NullPointerException("null app");
    }

    if (filename == null)
    {
      throw new NullPointerException("null filename");
    }

    this.Assistant = app.getAssistant();
    SubDir = subdir;
    FileName = filename;

    // Two separate panel instances are built on the event dispatch thread: one for normal use and
    // one for modal use.
    Runnable r = new Runnable()
      {
        public void run()
        {
          SettingsPanel = createSettingsPanel();
          ModalSettingsPanel = createSettingsPanel();
        }
      };

    SwingHelper.RunOnEventDispatchThread(r);
  }

  protected MailSendConfigurator(ConfigSigner configsigner)
  {
    super(configsigner);
  }

  /**
   * Builds the entries in display order. The third constructor argument is the default value: port
   * "25", use_tls "false", transport "smtp", mail_debug "false", AlertEmails "". A null default
   * leaves the entry without one.
   */
  public Vector getConfigEntries()
  {
    Vector v = new Vector();
    App app = getAssistant().getApp();

    ConfigEntry configentry;


    configentry = new ConfigEntry(mail_host, Assistant.translateIt("levelező szerver IP cím vagy DNS név"), null);
    configentry.setLabelText(Assistant.translateIt("Levelező szerver:"));
    v.addElement(configentry);

    configentry = new ConfigEntry(mail_port, Assistant.translateIt("levelező szerver port"), "25");
    configentry.setLabelText(Assistant.translateIt("port"));
    v.addElement(configentry);

    configentry = new ConfigEntry(use_tls, Assistant.translateIt("TLS használata"), "false");
    configentry.setLabelText(Assistant.translateIt("TLS használata:"));
    v.addElement(configentry);

      configentry = new ConfigEntry(user, Assistant.translateIt("felhasználói név (fiók) a levelező szerverhez"), null);
      configentry.setLabelText(Assistant.translateIt("Fiók:"));
      v.addElement(configentry);

      configentry = new ConfigEntry(mail_transport, Assistant.translateIt("levél küldési protokoll"), "smtp");
      configentry.setLabelText(Assistant.translateIt("Küldési protokoll:"));
      v.addElement(configentry);

      configentry = new ConfigEntry(Sender, Assistant.translateIt("küldő e-mail címe"), null);
      configentry.setLabelText(Assistant.translateIt("Küldő e-mail cím:"));
      v.addElement(configentry);

      configentry = new ConfigEntry(SenderName, Assistant.translateIt("küldő neve (levelező programok ezt a nevet jelenítik meg feladóként)"), null);
      configentry.setLabelText(Assistant.translateIt("Küldő neve:"));
      v.addElement(configentry);


    configentry = new ConfigEntry(mail_user, Assistant.translateIt("felhasználói név"), null);
    configentry.setLabelText(Assistant.translateIt("Felhasználó:"));
    v.addElement(configentry);

    configentry = new ConfigEntry(pwd, Assistant.translateIt("jelszó a levelező szerverhez"), null);
    configentry.setLabelText(Assistant.translateIt("Jelszó:"));
    // Marks the entry as a password. CSP.createInputField builds an InputPassword2Field for this
    // key, and checkConfig later casts to that type.
    configentry.isPassword(true);
    v.addElement(configentry);


    configentry = new ConfigEntry(mail_debug, Assistant.translateIt("levelező kliens üzenetek megjelenítése"), "false");
    configentry.setLabelText(Assistant.translateIt("Mail debug:"));
    v.addElement(configentry);


    // The semicolon-separated list stored here becomes the Recipients of the test mail sent by
    // sendMail.
    configentry = new ConfigEntry(AlertEmails, Assistant.translateIt("riasztáshoz adminisztrátorok e-mail címei (';' elválasztással)"), "");
    configentry.setLabelText(Assistant.translateIt("Adminisztrátorok:"));
    v.addElement(configentry);

    return v;
  }

  /**
   * Adds nothing beyond the defaults already given in getConfigEntries.
   */
  public void furtherDefaultConfig(Properties properties) throws NormalAppAlertException
  {
  }

  public ConfigSettingsPanel createSettingsPanel()
  {
    ConfigSettingsPanel panel;
    // this is passed twice: once as the MailSendConfigurator owner, whose sendMail the test uses,
    // and once as the generic configurator the base panel works with.
    panel = new CSP(this, this, Assistant.translateIt("Levél küldéssel kapcsolatos paraméterek"));
    return panel;
  }

  public String getConfiguratorName()
  {
    return "MailSendConfigurator";
  }

  /**
   * Collects missing required values into empty and malformed values into bad, then builds a
   * single message. It throws NormalAppAlertException only if at least one problem was found. The
   * required keys are mail_host, mail_user, user, mail_transport and Sender.
   */
  public void checkConfig() throws NormalAppAlertException
  {
    StringBuffer empty = new StringBuffer();
    StringBuffer bad = new StringBuffer();

    String value;

    value = getProperty(mail_host);
    if (UTIL_.Empty(value))
    {
      Assistant.addError(empty, "levelező szerver");
    }

    value = getProperty(mail_user);
    if (UTIL_.Empty(value))
    {
      Assistant.addError(empty, "felhasználói név");
    }

    value = getProperty(user);
    if (UTIL_.Empty(value))
    {
      Assistant.addError(empty, "fiók");
    }

    value = getProperty(mail_transport);
    if (UTIL_.Empty(value))
    {
      Assistant.addError(empty, "küldési protokoll");
    }

    value = getProperty(Sender);
    if (UTIL_.Empty(value))
    {
      Assistant.addError(empty, "küldő e-mail címe");
    }

    // The port is optional, but if given it must parse as an int. "25a" is reported, while "70000"
    // passes because only the format is checked.
    if (!UTIL_.Empty(getProperty(mail_port)))
    {
      try
      {
        Integer.parseInt(getProperty(mail_port));
      }
      catch (NumberFormatException nfe)
      {
        Assistant.addError(bad, "levelező szerver port nem numerikus érték");
      }
    }

    // The password check reads the settings panel's input field, not the stored property. It fails
    // when the password and its confirmation in the panel differ.
    ConfigSettingsPanel CSP = getSettingsPanel();
    InputPassword2Field passwordfield = (InputPassword2Field) CSP.getInputField(pwd);
    if (!passwordfield.isValidContent())
    {
      Assistant.addError(bad, "jelszó és megerősítése nem azonos");
    }

    StringBuffer sb = new StringBuffer();

    if (!UTIL_.Empty(empty))
    {
      sb.append(Assistant.translateIt("A következő adatok megadása kötelező:"));
      sb.append(UTIL_.CRLF);
      sb.append(empty);
    }

    // The blank-line separator is added only after a "missing" section. When only bad values
    // exist, the message starts directly with the "hibás" heading.
    if (!UTIL_.Empty(sb))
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
    {
      throw new NormalAppAlertException(sb.toString());
    }
  }

  /**
   * Runs loadAndCheckModalIfNecessary before reading any property. Port and TLS are copied only
   * when non-empty, so otherwise SendMailData keeps its own field values. Recipients and Subject
   * are not set here; sendMail fills them.
   */
  public SendMailData createSendMailData()
  {
    loadAndCheckModalIfNecessary();

    SendMailData sendmaildata = new SendMailData();

    sendmaildata.mail_debug = getProperty(mail_debug);
    sendmaildata.mail_host = getProperty(mail_host);
    if (!UTIL_.Empty(getProperty("mail_port")))
    {
      sendmaildata.mail_port = getProperty("mail_port");
    }

    if (!UTIL_.Empty(getProperty(use_tls)))
    {
      sendmaildata.use_tls = getProperty(use_tls);
    }

    sendmaildata.mail_transport_protocol = getProperty(mail_transport);
    sendmaildata.mail_user = getProperty(mail_user);
    sendmaildata.Sender = getProperty(Sender);
    sendmaildata.SenderName = getProperty(SenderName);

    return (sendmaildata);
  }

  /**
   * Static variant that reads from the given Properties, with no loading or checking step. The
   * same empty-value rule applies to port and TLS.
   */
  public static SendMailData CreateSendMailData(Properties props)
  {
    SendMailData sendmaildata = new SendMailData();
    sendmaildata.mail_debug = props.getProperty(mail_debug);
    sendmaildata.mail_host = props.getProperty(mail_host);
    if (!UTIL_.Empty(props.getProperty("mail_port")))
    {
      sendmaildata.mail_port = props.getProperty("mail_port");
    }

    if (!UTIL_.Empty(props.getProperty("use_tls")))
    {
      sendmaildata.use_tls = props.getProperty("use_tls");
    }

    sendmaildata.mail_transport_protocol = props.getProperty("mail_transport");
    sendmaildata.mail_user = props.getProperty("mail_user");
    sendmaildata.Sender = props.getProperty("Sender");
    sendmaildata.SenderName = props.getProperty("SenderName");

    return (sendmaildata);
  }

  /**
   * Returns null when both pwd and mail_user are empty, so the caller then gets no authenticator.
   * Otherwise the credentials are read from the properties each time javax.mail asks for them, not
   * when the authenticator is created. An empty pwd gives a null password.
   */
  public Authenticator createAuthenticator()
  {
    loadAndCheckModalIfNecessary();

    Authenticator authenticator = null;
    if (!Util.Empty(getProperty(pwd)) || !Util.Empty(getProperty(mail_user)))
    {
      authenticator = new Authenticator()
        {
          public PasswordAuthentication getPasswordAuthentication()
          {
            String user = getProperty(mail_user);
            String jelszo = null;
            if (!UTIL_.Empty(getProperty(pwd)))
            {
              jelszo = UTIL_.DecodeBase64(getProperty(pwd));
            }
            return new PasswordAuthentication(user, jelszo);
          }
        };
    }
    return authenticator;
  }

  /**
   * Unlike createAuthenticator, this always returns an authenticator, even when props holds no
   * user or password. props is final so the anonymous class can read it at request time.
   */
  public static Authenticator CreateAuthenticator(final Properties props)
  {
    Authenticator authenticator = new Authenticator()
      {
        public PasswordAuthentication getPasswordAuthentication()
        {
          String user = props.getProperty(MailSendConfigurator.mail_user);
          String jelszo = null;
          if (!UTIL_.Empty(props.getProperty(MailSendConfigurator.pwd)))
          {
            jelszo = UTIL_.DecodeBase64(props.getProperty(MailSendConfigurator.pwd));
          }
          return new PasswordAuthentication(user, jelszo);
        }
      };
    return authenticator;
  }

  /* settings panel */
  public static class CSP extends ConfigSettingsPanel
  {
    /**
     * Set by initGUI2 and placed first in the panel's button row.
     */
    protected JButton TestButton;

    final MailSendConfigurator owner;

    public CSP(MailSendConfigurator owner, AbstractConfigurator configurator, String paneltitle)
      throws NullPointerException
    {
      super(configurator, paneltitle);
      this.owner = owner;
    }


    /**
     * mail_debug and use_tls get logical (boolean) fields. pwd gets a double-entry password field
     * with room for 1000 characters, shown at half the panel text width minus 5; for example, a
     * text width of 60 shows 25 columns. Every other key falls back to the base class. Every field
     * receives its entry key as its component name.
     */
    protected InputField createInputField(ConfigEntry configentry)
    {
      AppAssistant ass = getAssistant();
      int textwidth = Configurator.getSettingsPanelTextWidth();
      InputField inputfield = null;

      if (configentry.getKey().equals(mail_debug))
      {
        ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
        inputlogicalfield.setToolTipText(configentry.getExplanation());
        inputfield = inputlogicalfield;
      }
      else if (configentry.getKey().equals(pwd))
      {
        int col = 1000;
        int visiblecol = textwidth / 2 - 5;
        InputPassword2Field inputpasswordfield = new InputPassword2Field(ass.getApp(), col, visiblecol);
        inputpasswordfield.setToolTipText(configentry.getExplanation());
        inputfield = inputpasswordfield;
      }
      else if (configentry.getKey().equals(use_tls))
      {
        ConfigInputLogicalField inputlogicalfield = new ConfigInputLogicalField();
        inputlogicalfield.setToolTipText(configentry.getExplanation());
        inputfield = inputlogicalfield;
      }
      else
      {
        inputfield = super.createInputField(configentry);
      }
      inputfield.setName(configentry.getKey());
      return inputfield;
    }


    /** Overrideli, hogy saját gombokat alakítson ki. */
    protected void initGUI2()
    {
      AppAssistant ass = getAssistant();

      JButton testbutton = ButtonFactory.CreateButton(
        ButtonFactory.REPAIR,
        ass.getApp(), "teszt",
        "teszt",
        "hu.telvilia.cryptosigno.app.common.config.MailSendConfigurator#TestButton");

      testbutton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          test();
        }
      });

      // jobbról balra sorbarakás
      TestButton = testbutton;
      // Index 0 puts the test button ahead of the buttons already in ButtonPanel.
      ButtonPanel.add(TestButton, 0);
    }

    /**
     * Beállításokból küldhető egy teszt levél
     */
    public void test()
    {
      AppAssistant ass = getAssistant();

      try
      {
        Configurator.checkConfig();
      }
      catch (NormalAppAlertException nale)
      {
        ass.normalAppMessage(this, nale.getMessage());
        return;
      }

      JDialog dialog = createModalDialog();
      SwingHelper.SetVisible(dialog, true);
    }

    /**
     * Builds the dialog on the event dispatch thread through a Worker, then collects it. Any
     * exception from the build or the result is rethrown wrapped in a RuntimeException.
     */
    protected JDialog createModalDialog()
    {
      Worker worker = new Worker()
        {
          protected Object doWork() throws Throwable
          {
            return createModalDialog_();
          }
        };

      SwingHelper.RunOnEventDispatchThread(worker);

      JDialog dialog = null;
      try
      {
        dialog = (JDialog) worker.getResult();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      return dialog;
    }

    // eventually it would run on the EventDispatchThread this way
    protected JDialog createModalDialog_()
    {
      AppAssistant ass = getAssistant();
      JDialog dialog = null;
      final JDialog dialog_;

      //parenting
      Window parentwindow = null;

      Dialog parentdialog = AppAssistant.GetParentDialog(this);
      if (parentdialog != null)
      {
        parentwindow = parentdialog;
        dialog = new JDialog(parentdialog, true);
      }
      else
      {
        parentwindow = ass.getApp().getFrame();
        dialog = new JDialog(ass.getApp().getFrame(), true);
      }
      dialog_ = dialog;
      dialog_.setTitle(ass.translateIt("Levél küldés teszt"));

      // Read-only 50 by 50 area. It shows the progress text and, through FilteredStream, anything
      // printed to System.out during the send.
      final InputTextArea textarea = new InputTextArea(50, 50);
      textarea.setEditableState(false);
      final CardPanel cardpanel = new CardPanel();
      cardpanel.addCard(textarea, "TEXT");

      ButtonPanel buttonpanel = new ButtonPanel();
      JButton NextButton = ButtonFactory.CreateButton(
        ButtonFactory.NEXT,
        ass.getApp(),
        "bezár", "ablak bezárása",
        "hu.telvilia.cryptosigno.app.common.config.MailSendConfigurator#CSP.NextButton");
      buttonpanel.add(NextButton);

      NextButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Only hides the dialog; it does not stop a send that is still running.
          dialog_.setVisible(false);
        }
      });

      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(cardpanel, BorderLayout.CENTER);
      dialog.getContentPane().add(buttonpanel, BorderLayout.SOUTH);
      dialog.pack();

      dialog.setLocationRelativeTo(parentwindow);

      // This runs on its own thread, which starts before the dialog is returned and shown. The
      // text area is updated through SwingHelper rather than directly.
      Runnable r = new Runnable()
        {
          public void run()
          {
            AppAssistant ass = getAssistant();
            StringBuffer sb = new StringBuffer();
            boolean ok = false;

            try
            {
              cardpanel.showCard("TEXT");
              sb.append(ass.translateIt("Levél küldése ..."));
              sb.append(UTIL_.CRLF);
              SwingHelper.SetText(textarea, sb);

              // The config is saved before the send. A failure while saving lands in the same
              // catch and is reported in the text area like a send failure.
              Configurator.saveConfig();

              // a művelet idejére a megfelelő proxy beállítások léptethetők érvénybe
              try
              {
                // Errors from applying the proxy settings are swallowed, so the send is still
                // attempted with whatever network settings are in effect.
                Configurator.getConfigManager().getProxyConfigurator().applyProxySettings();
              } catch (Throwable t) {}

              owner.sendMail(textarea);
              ok = true;
            }
            catch (Throwable t)
            {
              cardpanel.showCard("TEXT");
              sb.setLength(0);
              sb.append(textarea.getText());
              sb.append(UTIL_.CRLF);
              sb.append(ass.translateIt("Levél küldése nem sikerült:"));
              sb.append(UTIL_.CRLF);
              sb.append(UTIL_.FullStackTrace(t));
              SwingHelper.SetTextAndCaretToEnd(textarea, sb);
            }
          }
        };
      // a küldés külön szálon fut
      Thread t = new Thread(r);
      t.start();

      return dialog;
    }

  } //class CSP


  /**
   * In-memory javax.activation DataSource used for the inline image part. It is an inner class, so
   * each instance needs an enclosing MailSendConfigurator. StartIndex lets a byte array that
   * begins with a header block be served without those headers.
   */
  public class ByteArrayDataSource implements DataSource
  {
    private byte[] Bytes = null;
    private String ContentType = null;
    private int StartIndex = 0;
    private int ContentCalls = 0;
    private String Name = null;

    /**
     * Serializes the whole multipart into bytes and keeps its content type, starting at offset 0.
     */
    public ByteArrayDataSource(MimeMultipart data) throws java.io.IOException, MessagingException
    {
      super();
      ContentCalls = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      data.writeTo(baos);
      setData(baos.toByteArray(), data.getContentType());
    }


    public ByteArrayDataSource(byte[] data) throws MessagingException
    {
      super();
      ContentCalls = 0;
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      InternetHeaders headers = new InternetHeaders(bais);
      // InternetHeaders consumes the header block from the stream, so StartIndex is the offset
      // just past it. For a 100-byte array whose headers use 40 bytes, available() leaves 60,
      // StartIndex becomes 40, and getInputStream yields the last 60 bytes. A missing Content-Type
      // header means plain US-ASCII text.
      String type = headers.getHeader("Content-Type", null);
      if (type == null) type = "text/plain; charset=us-ascii";
      setData(data, type, data.length - bais.available());
    }

    public ByteArrayDataSource(byte[] data, String type)
    {
      super();
      ContentCalls = 0;
      setData(data, type);
    }

    public String getContentType()
    {
      return ContentType;
    }

    /**
     * Each call returns a fresh stream over the same array from StartIndex onward, so the data can
     * be read repeatedly. setData stores the array reference as given.
     */
    public InputStream getInputStream() throws java.io.IOException
    {
      return new ByteArrayInputStream(Bytes, StartIndex, Bytes.length - StartIndex);
    }

    public void setName(String s)
    {
      // new String(s) throws NullPointerException when s is null. Without a name, getName returns
      // a fixed default text.
      Name = new String(s);
    }

    public String getName()
    {
      if (Name == null)
      {
        return "ByteArrayDataSource default name";
      }
      return Name;
    }
    /**
     * The source is read-only, so any request for an output stream throws
     * UnsupportedOperationException.
     */
    public OutputStream getOutputStream() throws java.io.IOException
    {
      throw new UnsupportedOperationException();
    }

    private void setData(byte[] data, String type)
    {
      setData(data, type, 0);
    }

    private void setData(byte[] data, String type, int index)
    {
      Bytes = data;
      ContentType = type;
      StartIndex = index;
    }
  }


  /**
   * FilterOutputStream whose array writes are decoded with the platform default charset and
   * appended to the text area, instead of reaching the wrapped ByteArrayOutputStream. Only the
   * array overloads are overridden; write(int) is inherited and goes to the wrapped stream.
   */
  public static class FilteredStream extends FilterOutputStream
  {
    InputTextArea TextArea;
    private final MailSendConfigurator owner;

    public FilteredStream(MailSendConfigurator owner, InputTextArea ita, OutputStream out)
    {
      super(out);
      this.owner = owner;
      TextArea = ita;
    }

    public void write(byte[] b) throws IOException
    {
      String str = new String(b);
      StringBuffer sb = new StringBuffer();
      sb.append(TextArea.getTheText());
      sb.append(str);
      SwingHelper.SetTextAndCaretToEnd(TextArea, sb.toString());
    }

    /**
     * Each write replaces the area's content with the old text plus the new chunk, and moves the
     * caret to the end.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
      String str = new String(b, off, len);
      StringBuffer sb = new StringBuffer();
      sb.append(TextArea.getTheText());
      sb.append(str);
      SwingHelper.SetTextAndCaretToEnd(TextArea, sb.toString());
    }
  }

  /**
   * Swaps System.out for a PrintStream over FilteredStream for the duration of the send. The
   * finally block restores the original stream even when the send throws.
   */
  protected void sendMail(InputTextArea textarea) throws Throwable
  {
    //Stream kiíratás DEBUG MODE

    FilteredStream FStream = new FilteredStream(this, textarea, new ByteArrayOutputStream());
    PrintStream ps = new PrintStream(FStream);
    PrintStream orig_system_out = System.out;

    try
    {
      System.setOut(ps);

      AppAssistant ass = getAssistant();
      StringBuffer sb = new StringBuffer();

      // The working folder is the tmp subfolder of the persistent data folder. The send operation
      // saves the message there as TestEmail.eml because setSave is true.
      sb.append(ass.getPersistentDataFolderName());

      sb.append(File.separator);
      sb.append("tmp");
      File workingfolder = new File(sb.toString());
      File tmpfile = new File(workingfolder,"tmp.tmp"); // azért kell mert a lenti létrehoz egy könyvtárt (tmp.tmp név nélkül)
      Util.EnsureDirectoryCreation(tmpfile);
      SendMailData maildata = createSendMailData();
      Authenticator authenticator = createAuthenticator();

      SendMailOperation sendmailoperation = new SendMailOperation(CommonUtils.EmptyOperationCallback(), authenticator);
      // a file létrehozásához kell ez a working folder
      sendmailoperation.setWorkingFolder(workingfolder);
      sendmailoperation.setOutputFileName("TestEmail.eml");
      sendmailoperation.setSave(true);

      // The same Date is used for the subject and for the @ErrorDate@ placeholder in the body, so
      // both show the same formatted time.
      Date date = new Date();

      maildata.Recipients = getProperty(AlertEmails);

      sb.setLength(0);
      sb.append("TESZT levél ");
      sb.append(Util.FormatDateLong(date));
      String subject = sb.toString();
      maildata.Subject = subject;

      MimeMultipart mailmimemultipart = createMailMimeMultipart(date);

      sendmailoperation.setMailData(maildata);
      sendmailoperation.setMailMimeMultipart(mailmimemultipart);

      // The operation returns either an Exception, which is rethrown so the test thread's catch
      // reports it, or the built message.
      Object o = sendmailoperation.performOperationOnThisThread();

      if (o instanceof Exception)
        throw (Exception) o;

      MimeMessage mailmessage = (MimeMessage) o;
    }
    finally
    {
      System.setOut(orig_system_out);
    }
  }


  protected MimeMultipart createMailMimeMultipart(Date date) throws Throwable
  {
    StringBuffer sb = new StringBuffer();
    String body = createHtmlBody("resources/common/mail/TestEmail.html");
    InetAddress ia;
    String errordate = Util.FormatDateLong(date);
    sb.setLength(0);
    sb.append(UTIL_.GetOperatingSystemInfo());
    try
    {
      ia = InetAddress.getLocalHost();
      InetAddress inetadresses[] = InetAddress.getAllByName(ia.getHostName());
      String ipaddress;
      sb.append("\n");
      for (int i = 0; i < inetadresses.length; i++)
      {
        ia = inetadresses[i];
        ipaddress = ia.getHostAddress();
        sb.append(i + 1);
        sb.append(": ");
        sb.append(ia.getHostAddress());
        sb.append("/");
        sb.append(ia.getHostName());
        sb.append("\n");
      }
    }
    catch (Throwable t)
    {
    }
    String serverinfo = SendMailData.RemakeTextToHTML(sb.toString());
    body = UTIL_Text.Replace(body, "@ErrorDate@", errordate);
    body = UTIL_Text.Replace(body, "@ServerInfo@", serverinfo);
    MimeMultipart mailmimemultipart = createMailBody(body);
    return (mailmimemultipart);
  }

  /**
   * Reads the classpath resource in 4 KB chunks and decodes it as ISO-8859-2. A missing resource
   * yields a null stream, so the first read throws NullPointerException.
   */
  public String createHtmlBody(String resourcename) throws IOException
  {
    ClassLoader cl = getClass().getClassLoader();
    InputStream is = cl.getResourceAsStream(resourcename);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024 * 4];
    int n;
    while ((n = is.read(buffer, 0, buffer.length)) != -1)
    {
      baos.write(buffer, 0, n);
    }
    is.close();
    byte[] bytes = baos.toByteArray();
    String html = new String(bytes, "iso-8859-2");
    return html;
  }

  /**
   * The HTML part is always added first. When the body mentions Splash.jpg, that image is loaded
   * from the classpath, every occurrence of the name is rewritten to cid:image1, and the image is
   * attached as a second part. This lets the HTML reference resolve to the inline part inside the
   * multipart/related message.
   */
  public MimeMultipart createMailBody(String body) throws MessagingException, IOException
  {
    ClassLoader cl = this.getClass().getClassLoader();
    InputStream is = null;
    ByteArrayOutputStream baos = null;
    ByteArrayDataSource bads = null;
    String contenttype;
    int bytesread = 0;
    byte[] bufer = new byte[1024 * 4];
    MimeBodyPart bodypart11 = null;
    MimeBodyPart bodypart12 = null;
    final String IMAGE1 = "Splash.jpg";

    if (body.indexOf(IMAGE1) > -1)
    {
      is = cl.getResourceAsStream("resources/common/mail/Splash.jpg");

      baos = new ByteArrayOutputStream();
      try
      {
        // The finally block closes the resource stream even if a read fails.
        while ((bytesread = is.read(bufer, 0, bufer.length)) != -1)
        {
          baos.write(bufer, 0, bytesread);
        }
      }
      finally
      {
        is.close();
      }
      byte[] data = baos.toByteArray();
      body = UTIL_Text.Replace(body, "Splash.jpg", "cid:image1");
      bads = new ByteArrayDataSource(data, "application/octet-stream");
      bads.setName("image1");

      bodypart11 = new MimeBodyPart();
      bodypart11.setDataHandler(new DataHandler(bads));
      // The Content-ID value inside the angle brackets must match the cid:image1 reference written
      // into the body.
      bodypart11.setHeader("Content-ID", "<image1>");
    }

    MimeMultipart multipart;
    multipart = new MimeMultipart("related");

    MimeBodyPart bodypart1 = new MimeBodyPart();

    // Matches the ISO-8859-2 decoding used in createHtmlBody, so the template's characters are
    // declared with the same charset.
    contenttype = "text/html; charset=iso-8859-2";
    bodypart1.setContent(body, contenttype);
    multipart.addBodyPart(bodypart1);

    if (bodypart11 != null)
    {
      multipart.addBodyPart(bodypart11);
    }

    if (bodypart12 != null)
    {
      multipart.addBodyPart(bodypart12);
    }

    return multipart;
  }


} //MailSendConfigurator
