package hu.telvilia.epa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.a2.A2LoginModule;
import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.api.a2.SignerKeyStore;
import hu.telvilia.cryptosigno.app.common.gui.xrb.ChooseSignerKeyComponent;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.awt.Component;
import java.awt.Container;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500PrivateCredential;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.ext.LingualTranslator;

/**
 * The signer key chosen on the wizard's first card (EPAChooseSignerKeyComponent, set up as
 * CardChooseSignerKey sets it up) from a PKCS#12 file the test makes: the choice becomes the signer
 * key settings, and the key store they name opens, with the provider they name, only with its
 * password. The API model that takes these settings at signing is behind the licence step, so the
 * login is made as that model configures its login module. Needs a display (xvfb-run).
 */
public class SignerKeyChoiceTest
{
   @ClassRule
   public static TemporaryFolder dir = new TemporaryFolder();

   private static final String PREFIX = ChooseSignerKeyComponent.class.getName();

   @Test(timeout = 60000)
   public void chosenPkcs12FileOpensOnlyWithItsPassword() throws Exception
   {
      // in the older PKCS#12 format (SHA-1 MAC, 3DES/RC2), which the provider the wizard names
      // reads: it does not read the PBES2/HMAC-SHA256 files of current tools
      System.setProperty("keystore.pkcs12.legacy", "true");
      SignerKeyStore store;
      try
      {
         store = new SignerKeyStore(dir.getRoot());
      }
      finally
      {
         System.clearProperty("keystore.pkcs12.legacy");
      }
      Properties props = new Properties();
      props.setProperty("enable.MSCAPI", "false");
      props.setProperty("enable.P12File", "true");
      props.setProperty("enable.P11Device", "false");
      props.setProperty("ToolBar.Placement", "North");
      props.setProperty("Icon.Size", "32");
      EPAChooseSignerKeyComponent component = new EPAChooseSignerKeyComponent(props);
      component.exploreSigningKeys();
      // the choice of an earlier run, as the card hands it over from the saved settings
      Properties saved = new Properties();
      saved.setProperty(PREFIX + ".LastUsedOption", ChooseSignerKeyComponent.ACTION_P12FILE);
      saved.setProperty(PREFIX + ".P12Panel.FileChooser.LastSelectedFile", store.file.getAbsolutePath());
      component.loadSettingsFromPersistentData(saved);

      assertEquals(store.file, component.getSelectedObject());
      Properties signerkey = component.createPropertiesForSetSignerKeyData(true);
      assertEquals("PKCS12", signerkey.getProperty("PSE_TYPE"));
      assertEquals("file:" + store.file.getAbsolutePath(), signerkey.getProperty("PKCS12_KEYSTORE_URL"));

      try
      {
         login(signerkey, "wrong-pass".toCharArray());
         fail("the chosen key store opened with a wrong password");
      }
      catch(LoginException expected)
      {
      }
      Subject subject = login(signerkey, SignerKeyStore.PASSWORD.clone());
      X500PrivateCredential credential = subject.getPrivateCredentials(X500PrivateCredential.class).iterator().next();
      assertEquals(store.certificate, credential.getCertificate());
      assertTrue(subject.getPrincipals().size() > 0);
   }

   @Test(timeout = 60000)
   public void lowerRowChosenAfterAnUpperOneShowsItsCertificate() throws Exception
   {
      DialogLoginGUIComponent.SetTranslator(new LingualTranslator(new ListResourceBundle()
      {
         protected Object[][] getContents() { return new Object[0][]; }
      }));
      A2TestPki pki = A2TestPki.shared();
      final DialogLoginGUIComponent.CertificateFeedbackPanel feedback = new DialogLoginGUIComponent.CertificateFeedbackPanel();
      final ChooseSignerKeyComponent.CertificateTable table = new ChooseSignerKeyComponent.CertificateTable(
            new String[] {"", "", "", ""}, new int[] {40, 40, 10, 10}, new JPanel(), null, null, feedback);
      table.addCertificateToTable(pki.good);
      table.addCertificateToTable(pki.foreignEE);
      // the arrow key down: the upper row, then the lower one
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
         table.setRowSelectionInterval(0, 0);
         table.setRowSelectionInterval(1, 1);
      } });
      assertEquals(pki.foreignEE, table.getSelectedCertificate());
      assertTrue(shows(feedback, "Foreign User"));
      assertFalse(shows(feedback, "Good User"));
   }

   private static boolean shows(Container c, String text)
   {
      for(Component k : c.getComponents())
      {
         if(k instanceof JLabel && text.equals(((JLabel) k).getText())) return true;
         if(k instanceof Container && shows((Container) k, text)) return true;
      }
      return false;
   }

   /** The login of the signing step: A2LoginModule with the key store settings of the choice. */
   private static Subject login(Properties signerkey, char[] password) throws LoginException
   {
      final Map<String, String> options = new HashMap<String, String>();
      options.put("keyStoreURL", signerkey.getProperty("PKCS12_KEYSTORE_URL"));
      options.put("keyStoreType", "PKCS12");
      options.put("keyStoreProvider", signerkey.getProperty("PKCS12_PROVIDER_NAME"));
      options.put("chooseAliasFromKeyStore", signerkey.getProperty("CHOOSE_ALIAS_FROM_KEYSTORE"));
      Configuration config = new Configuration()
      {
         public AppConfigurationEntry[] getAppConfigurationEntry(String name)
         {
            return new AppConfigurationEntry[] {new AppConfigurationEntry(A2LoginModule.class.getName(),
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
         }
      };
      TextLoginGUIComponent gui = new TextLoginGUIComponent();
      gui.setIaaPwd(password);
      LoginContext lc = new LoginContext("signing", new Subject(), gui, config);
      lc.login();
      return lc.getSubject();
   }
}
