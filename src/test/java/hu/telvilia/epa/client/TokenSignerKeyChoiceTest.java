package hu.telvilia.epa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.a2.A2LoginModule;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.ListResourceBundle;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500PrivateCredential;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.bale.pkcs11.SoftHsmToken;
import telvilia.ext.LingualTranslator;

/**
 * A SoftHSM2 token chosen as the signer key on the wizard's first card (EPAChooseSignerKeyComponent):
 * the card finds the token's signer certificate through ConfigPkcs11Field and the bridge, the
 * choice becomes a PKCS#11 provider over the token's slot, and the token's key opens only with its
 * PIN. The API model that takes these settings is behind the licence step, so the login is made as
 * that model configures its login module for a PKCS#11 choice. Needs a display (xvfb-run).
 */
public class TokenSignerKeyChoiceTest
{
   @ClassRule
   public static TemporaryFolder dir = new TemporaryFolder();

   @Test(timeout = 120000)
   public void chosenTokenOpensOnlyWithItsPin() throws Exception
   {
      long slot = SoftHsmToken.slotId();
      X509Certificate cert = SoftHsmToken.importSigner(dir.newFolder(), "key chooser test");
      // the bridge's native library under the name the card looks for, and SoftHSM2's library
      File natives = SoftHsmToken.bridgeLibraryFolder(dir.newFolder());
      System.setProperty("java.library.path",
            natives.getPath() + File.pathSeparator + new File(SoftHsmToken.MODULE).getParent());

      // the program's start hands its translator to the card's certificate panel
      DialogLoginGUIComponent.SetTranslator(new LingualTranslator(new ListResourceBundle()
      {
         protected Object[][] getContents() { return new Object[0][]; }
      }));
      Properties props = new Properties();
      props.setProperty("enable.MSCAPI", "false");
      props.setProperty("enable.P12File", "false");
      props.setProperty("enable.P11Device", "true");
      props.setProperty("ToolBar.Placement", "North");
      props.setProperty("Icon.Size", "32");
      EPAChooseSignerKeyComponent component = new EPAChooseSignerKeyComponent(props);
      component.exploreSigningKeys();
      // the one signer key found is chosen without asking
      assertTrue(component.checkIfOnlyOneSigningKeyFound());
      assertEquals(cert, component.getSelectedObject());

      Properties signerkey = component.createPropertiesForSetSignerKeyData(true);
      assertEquals("PKCS11", signerkey.getProperty("PSE_TYPE"));
      assertEquals(Long.toString(slot), signerkey.getProperty("slot"));
      assertEquals(SoftHsmToken.MODULE, signerkey.getProperty("library"));

      try
      {
         login(signerkey, "999999".toCharArray());
         fail("the chosen token opened with a wrong PIN");
      }
      catch(LoginException expected)
      {
         assertTrue(expected.getMessage(), expected.getMessage().indexOf("CKR_PIN_INCORRECT") >= 0);
      }
      Subject subject = login(signerkey, SoftHsmToken.PIN.toCharArray());
      X500PrivateCredential credential = subject.getPrivateCredentials(X500PrivateCredential.class).iterator().next();
      assertEquals(cert, credential.getCertificate());
      assertEquals("RSA", credential.getPrivateKey().getAlgorithm());
   }

   /** The login of the signing step for a PKCS#11 choice (as A2ApiModel.buildConfigurationEntry). */
   private static Subject login(Properties signerkey, char[] pin) throws LoginException
   {
      final Map<String, String> options = new HashMap<String, String>();
      options.put("keyStoreURL", "NONE");
      options.put("keyStoreType", "PolysysPkcs11KeyStore");
      options.put("keyStoreProvider", signerkey.getProperty("TELVILIA_PKCS11_PROVIDER_NAME"));
      options.put("keyStoreCertDigest", signerkey.getProperty("KEYSTORE_CERT_DIGEST"));
      Configuration config = new Configuration()
      {
         public AppConfigurationEntry[] getAppConfigurationEntry(String name)
         {
            return new AppConfigurationEntry[] {new AppConfigurationEntry(A2LoginModule.class.getName(),
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
         }
      };
      TextLoginGUIComponent gui = new TextLoginGUIComponent();
      gui.setIaaPwd(pin);
      LoginContext lc = new LoginContext("signing", new Subject(), gui, config);
      lc.login();
      return lc.getSubject();
   }
}
