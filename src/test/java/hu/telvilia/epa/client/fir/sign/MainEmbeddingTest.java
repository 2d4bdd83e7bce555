package hu.telvilia.epa.client.fir.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calls a host page or program uses to embed the signing program: SetXmlText, the
 * XmlSignatureReady listener and GetXMLSignature. Needs a display (xvfb-run).
 */
public class MainEmbeddingTest
{
   private static Main main;

   private static String userhome;

   @BeforeClass
   public static void create() throws Exception
   {
      // The program keeps its settings under ~/.fira: a folder of the test's own.
      userhome = System.getProperty("user.home");
      File home = Files.createTempDirectory("fira-home").toFile();
      System.setProperty("user.home", home.getAbsolutePath());
      main = new Main(false, null);
   }

   @AfterClass
   public static void restore()
   {
      System.setProperty("user.home", userhome);
   }

   @Test
   public void signatureReachesTheListenerAndGetXMLSignature()
   {
      final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
      main.addXmlSignatureReadyListener(events::add);
      Main.SetXmlText("<a/>");

      main.setXmlSignature("<ds:Signature/>");

      assertEquals("<ds:Signature/>", Main.GetXMLSignature());
      assertEquals(1, events.size());
      assertEquals("XmlSignatureReady", events.get(0).getPropertyName());
      assertEquals("<ds:Signature/>", events.get(0).getNewValue());
   }

   @Test
   public void newXmlTextClearsTheSignature()
   {
      main.setXmlSignature("<ds:Signature/>");

      Main.SetXmlText("<b/>");

      assertNull(Main.GetXMLSignature());
      assertEquals("<b/>", Main.XML_TEXT);
   }

   @Test
   public void emptySignatureIsNotAnnounced()
   {
      final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
      main.addXmlSignatureReadyListener(events::add);

      main.setXmlSignature("");

      assertEquals("", Main.GetXMLSignature());
      assertTrue(events.isEmpty());
   }
}
