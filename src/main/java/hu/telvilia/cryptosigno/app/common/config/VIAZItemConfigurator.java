package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.InputField;
import telvilia.gui.InputTextField;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * One VIAZ identification service: name, on/off and the URL that takes the question forms. Its
 * test sends the personal data of a certificate holder, built into a question form, to the
 * service and shows the answer.
 */
public class VIAZItemConfigurator extends AbstractConfigurator
{
  public static final String ITEM_NAME = "ITEM_NAME";
  public static final String ITEM_ENABLED = "ITEM_ENABLED";
  public static final String VIAZ_URL = "VIAZ_URL";


  public VIAZItemConfigurator(App app, String subdir, String filename)
  {
    super(app, subdir, filename);
  }

  public Vector getConfigEntries()
  {
    Vector v = new Vector();
    ConfigEntry ce = new ConfigEntry(ITEM_NAME, Assistant.translateIt("VIAZ szolgáltatás neve"), null);
    ce.setLabelText(Assistant.translateIt("Név:"));
    v.addElement(ce);
    ce = new ConfigEntry(ITEM_ENABLED, Assistant.translateIt("engedélyezés / tiltás"), "true");
    ce.setLabelText(Assistant.translateIt("Engedélyezve:"));
    v.addElement(ce);
    ce = new ConfigEntry(VIAZ_URL, Assistant.translateIt("VIAZ szolgáltatás URL"), null);
    ce.setLabelText(Assistant.translateIt("URL:"));
    v.addElement(ce);
    return v;
  }

  public void furtherDefaultConfig(Properties props) throws NormalAppAlertException
  {
  }

  public ConfigSettingsPanel createSettingsPanel()
  {
    ConfigSettingsPanel csp = new CSP(this, Assistant.translateIt("VIAZ szolgáltatás"));
    csp.getCancelButton().setIcon(ButtonFactory.LoadIcon(ButtonFactory.PREV, getClass().getClassLoader()));
    csp.getCancelButton().setText(Assistant.translateIt("vissza"));
    return csp;
  }

  public String getConfiguratorName()
  {
    return "VIAZItemConfigurator";
  }

  /** Name and URL are mandatory; the URL must be http or https. */
  public void checkConfig() throws NormalAppAlertException
  {
    StringBuffer mandatory = new StringBuffer();
    StringBuffer bad = new StringBuffer();
    if (UTIL_.Empty(getProperty(ITEM_NAME)))
      Assistant.addError(mandatory, "név");
    String url = getProperty(VIAZ_URL);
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

  /**
   * Test dialog: the SHA-1 fingerprint of a registered certificate (its stored test data, if any,
   * fill the personal data panel) and the personal data; "send" posts the question form to the
   * service.
   */
  public void showTestDialog(Component parent)
  {
    final AppAssistant ass = getAssistant();
    Window w = parent == null ? null : javax.swing.SwingUtilities.getWindowAncestor(parent);
    final JDialog dialog = new JDialog(w == null ? ass.getApp().getFrame() : w, ass.translateIt("VIAZ teszt"));
    dialog.setModal(true);
    final ViazPersonalDataPanel personaldatapanel = new ViazPersonalDataPanel(ass.getApp(), getClass().getName());
    final InputTextField fingerprintfield = new ViazFingerprintField(this, "", 1000, 40, ass, personaldatapanel, dialog);
    fingerprintfield.setToolTipText(ass.translateIt("tanúsítvány SHA-1 ujjlenyomata"));

    JPanel north = new JPanel(new BorderLayout());
    north.add(new JLabel(ass.translateIt("Tanúsítvány ujjlenyomata:")), BorderLayout.WEST);
    north.add(fingerprintfield, BorderLayout.CENTER);

    ButtonPanel buttonpanel = new ButtonPanel();
    JButton sendbutton = ButtonFactory.CreateButton(ButtonFactory.SENDMESSAGE, ass.getApp(), "küldés", "kérdés küldése a VIAZ szolgáltatásnak",
        "hu.telvilia.cryptosigno.app.common.config.VIAZItemConfigurator#TestDialog.SendButton");
    JButton closebutton = ButtonFactory.CreateButton(ButtonFactory.CANCEL, ass.getApp(), "bezár", "bezárás",
        "hu.telvilia.cryptosigno.app.common.config.VIAZItemConfigurator#TestDialog.CloseButton");
    buttonpanel.add(sendbutton);
    buttonpanel.add(closebutton);
    sendbutton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try
        {
          String answer = sendTest(fingerprintfield.getTheText(), personaldatapanel);
          Object[] args = { answer };
          ass.normalAppMessage(dialog, ass.translateIt("A VIAZ szolgáltatás válasza: {0}", args));
        }
        catch (Throwable t)
        {
          getConfigManager().handleThrowable(dialog, t);
        }
      }
    });
    closebutton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { dialog.setVisible(false); }
    });

    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(north, BorderLayout.NORTH);
    dialog.getContentPane().add(personaldatapanel, BorderLayout.CENTER);
    dialog.getContentPane().add(buttonpanel, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  /**
   * Builds the question form of the personal data and the certificate with the given fingerprint,
   * keeps it as test data of that fingerprint and posts it to the service. Returns the HTTP status
   * and the answer.
   */
  public String sendTest(String fingerprint, ViazPersonalDataPanel personaldatapanel) throws Exception
  {
    AppAssistant ass = getAssistant();
    if (UTIL_.Empty(fingerprint))
      throw new NormalAppAlertException(ass.translateIt("A tanúsítvány ujjlenyomatának megadása kötelező."));
    if (!personaldatapanel.checkData(true))
      throw new NormalAppAlertException(ass.translateIt("A személyes adatok hiányosak."));
    X509Certificate certificate = CommonUtils.SearchForCertificateBySHA1FingerPrint(getConfigManager().getControl(), fingerprint.trim().toUpperCase());
    if (certificate == null)
      throw new NormalAppAlertException(ass.translateIt("Nincs ilyen ujjlenyomatú tanúsítvány."));

    Element element = personaldatapanel.createXMLfromData(certificate);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(bos));
    byte[] xml = bos.toByteArray();

    // test data of the fingerprint, read back by the fingerprint field
    File dir = new File(ass.getPersistentDataFolderName() + File.separator + "testdata" + File.separator + "viaz");
    Util.EnsureDirectoryCreation(new File(dir, "tmp.tmp"));
    FileOutputStream fos = new FileOutputStream(new File(dir, UTIL_Text.Replace(fingerprint.trim(), ":", "") + ".xml"));
    fos.write(xml);
    fos.close();

    HttpURLConnection con = (HttpURLConnection) new URL(getProperty(VIAZ_URL)).openConnection();
    try
    {
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    OutputStream os = con.getOutputStream();
    try
    {
      os.write(xml);
    }
    finally
    {
      os.close();
    }
    int code = con.getResponseCode();
    InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    if (is != null)
    {
      try
      {
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0;)
          answer.write(buf, 0, n);
      }
      finally
      {
        is.close();
      }
    }
    return "HTTP " + code + UTIL_.CRLF + new String(answer.toByteArray(), "UTF-8");
    }
    finally
    {
      con.disconnect();
    }
  }

  /** Settings panel of a service; the on/off entry is a check box. */
  public static class CSP extends ConfigSettingsPanel
  {
    public CSP(AbstractConfigurator configurator, String paneltitle)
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
}
