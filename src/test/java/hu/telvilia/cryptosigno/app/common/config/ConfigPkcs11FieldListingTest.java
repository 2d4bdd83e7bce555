package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.bale.pkcs11.SoftHsmToken;

/**
 * ConfigPkcs11Field's slot and certificate listing through the bridge on a SoftHSM2 token. The
 * listing first looks for the bridge's native library (libPKCS11bridge.so) on java.library.path;
 * the run provides it as a link to the JDK's libj2pkcs11.so.
 */
public class ConfigPkcs11FieldListingTest
{
   @ClassRule
   public static TemporaryFolder dir = new TemporaryFolder();

   @Test(timeout = 120000)
   public void listsTheSlotTheTokenAndItsCertificate() throws Exception
   {
      long slot = SoftHsmToken.slotId();
      X509Certificate cert = SoftHsmToken.importSigner(dir.newFolder(), "config field test");

      // without the bridge's native library the listing stops at once and says so
      System.setProperty("java.library.path", dir.newFolder().getPath());
      StringBuffer error = new StringBuffer();
      assertEquals(-1L, ConfigPkcs11Field.ExploreSlotID(SoftHsmToken.MODULE, 1, null, null, error));
      assertTrue(error.toString(), error.indexOf("libPKCS11bridge.so") >= 0);

      File natives = SoftHsmToken.bridgeLibraryFolder(dir.newFolder());
      System.setProperty("java.library.path", natives.getPath());
      Vector certs = new Vector();
      StringBuffer desc = new StringBuffer();
      error.setLength(0);
      // opertype 1: a signer key (non-repudiation, or else digital signature)
      long found = ConfigPkcs11Field.ExploreSlotID(SoftHsmToken.MODULE, 1, certs, desc, error);

      assertEquals(error.toString(), 0, error.length());
      assertEquals(slot, found);
      assertTrue(desc.toString(), desc.indexOf("<<< Slot with ID: " + slot + ">>>") >= 0);
      assertTrue(desc.toString(), desc.indexOf("Label: " + SoftHsmToken.LABEL) >= 0);
      String head = "<<< Slot with ID: " + slot + ">>>";
      assertEquals("the report is given once", desc.indexOf(head), desc.lastIndexOf(head));
      assertEquals(1, certs.size());
      assertEquals(Long.valueOf(slot), ((Vector) certs.get(0)).get(0));
      assertEquals(cert, ((Vector) certs.get(0)).get(1));
   }
}
