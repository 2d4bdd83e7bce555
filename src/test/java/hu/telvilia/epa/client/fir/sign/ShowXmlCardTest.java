package hu.telvilia.epa.client.fir.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.epa.SymmetricCryptoSupport;
import hu.telvilia.epa.client.fir.sign.gui.CardShowXML;
import hu.telvilia.epa.client.fir.sign.gui.CardsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import telvilia.gui.InputLogicalField;

/**
 * The XML to be signed taken from 'xml-url' (a file, http on 127.0.0.1, an encrypted .txt), shown
 * through 'xsl-url' or as a tree, the approval tick of the card, and the approved XML signed with
 * the cards' sign context (behind the licence and IAA checks, as ViewerSignatures signs). The cards
 * are built as the loading builds them; the program's config manager (behind the missing IAA key
 * store) is not needed by these steps. Needs a display (xvfb-run).
 */
public class ShowXmlCardTest
{
   private static final String XML = "<Adat xmlns=\"urn:test\"><Tetel>negyvenketto</Tetel></Adat>";

   private static Main main;

   private static String userhome;

   private static File dir;

   @BeforeClass
   public static void create() throws Exception
   {
      userhome = System.getProperty("user.home");
      dir = Files.createTempDirectory("fira-home").toFile();
      System.setProperty("user.home", dir.getAbsolutePath());
      main = new Main(false, null);
      main.addAppExitListener(e -> { });
      // shown cards listen to the menu's icon size: model, look and feel and menu, in a run's order
      main.createModel(new Hashtable<String, String>());
      main.initLAF();
      main.createMainMenu();
   }

   @AfterClass
   public static void restore()
   {
      System.setProperty("user.home", userhome);
   }

   private static CardShowXML card(String... keyvalues) throws Exception
   {
      Hashtable<String, String> parameters = new Hashtable<String, String>();
      for (int i = 0; i < keyvalues.length; i += 2)
         parameters.put(keyvalues[i], keyvalues[i + 1]);
      main.createModel(parameters);
      CardsPanel cardspanel = new CardsPanel(main);
      assertNull("the file chooser card is built though xml-url is given", cardspanel.getChooseFileCard());
      return cardspanel.getCardShowXML();
   }

   private static File write(String name, String text) throws Exception
   {
      File file = new File(dir, name);
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   @Test(timeout = 60000)
   public void xmlFromAFileUrlIsShownAsATree() throws Exception
   {
      File file = write("adat.xml", XML);

      CardShowXML card = card("xml-url", "file:" + file.getAbsolutePath());

      assertEquals("Adat", card.getToBeSignedElement().getLocalName());
      JTree tree = find(card, JTree.class).get(0);
      String nodes = "";
      for (int i = 0; i < 50 && !nodes.contains("Tetel"); i++)
      {
         Thread.sleep(100);
         nodes = nodesOf(tree.getModel(), tree.getModel().getRoot());
      }
      assertTrue(nodes, nodes.contains("Adat") && nodes.contains("Tetel"));
   }

   @Test(timeout = 60000)
   public void xmlFromAnHttpUrlOnLoopback() throws Exception
   {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/adat.xml", exchange -> {
         byte[] body = XML.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try
      {
         CardShowXML card = card("xml-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/adat.xml");

         assertEquals("negyvenketto", card.getToBeSignedElement().getTextContent());
      }
      finally
      {
         server.stop(0);
      }
   }

   @Test(timeout = 60000)
   public void encryptedTxtInputIsDecryptedAndDeleted() throws Exception
   {
      File file = new File(dir, "adat.txt");
      char[] password = ("file:" + file.getAbsolutePath()).toCharArray();
      FileOutputStream out = new FileOutputStream(file);
      SymmetricCryptoSupport.Encrypt(password, new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), out);
      assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Tetel"));

      CardShowXML card = card("xml-url", file.getAbsolutePath());

      assertEquals("negyvenketto", card.getToBeSignedElement().getTextContent());
      assertFalse("the decrypted input stays on disk", file.exists());
   }

   @Test(timeout = 60000)
   public void encryptedTxtInputWithAnEmptyXslUrlIsShownAsText() throws Exception
   {
      File file = new File(dir, "adat5.txt");
      FileOutputStream out = new FileOutputStream(file);
      SymmetricCryptoSupport.Encrypt(("file:" + file.getAbsolutePath()).toCharArray(),
            new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), out);
      out.close();

      CardShowXML card = card("xml-url", file.getAbsolutePath(), "xsl-url", "");

      JEditorPane pane = find(card, JEditorPane.class).get(0);
      String text = "";
      for (int i = 0; i < 50 && !text.contains("negyvenketto"); i++)
      {
         Thread.sleep(100);
         text = pane.getDocument().getText(0, pane.getDocument().getLength());
      }
      assertTrue(text, text.contains("negyvenketto"));
   }

   @Test(timeout = 60000)
   public void xslUrlShowsTheDataThroughTheStyleSheet() throws Exception
   {
      File file = write("adat2.xml", XML);
      File xsl = write("adat.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xmlns:t=\"urn:test\"><xsl:template match=\"/\"><html><body><p>Adat: <xsl:value-of select=\"/t:Adat/t:Tetel\"/>"
            + "</p></body></html></xsl:template></xsl:stylesheet>");

      CardShowXML card = card("xml-url", file.getAbsolutePath(), "xsl-url", xsl.toURI().toString());

      assertTrue(find(card, JTree.class).isEmpty());
      JEditorPane pane = find(card, JEditorPane.class).get(0);
      String text = "";
      for (int i = 0; i < 50 && !text.contains("Adat: negyvenketto"); i++)
      {
         Thread.sleep(100);
         text = pane.getDocument().getText(0, pane.getDocument().getLength());
      }
      assertTrue(text, text.contains("Adat: negyvenketto"));
   }

   @Test(timeout = 60000)
   public void nextNeedsTheApprovalTick() throws Exception
   {
      File file = write("adat3.xml", XML);
      CardShowXML card = card("xml-url", file.getAbsolutePath());
      final CardsPanel cardspanel = (CardsPanel) card.getCardsPanel();
      SwingUtilities.invokeAndWait(() -> cardspanel.showCard(CardsPanel.SHOW_XML));

      card.next();

      JDialog alert = null;
      for (int i = 0; i < 50 && alert == null; i++)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
               alert = (JDialog) w;
      }
      assertNotNull("no warning that the approval is missing", alert);
      SwingUtilities.invokeAndWait(alert::dispose);
      assertEquals(CardsPanel.SHOW_XML, cardspanel.getActualCardName());

      find(card, InputLogicalField.class).get(0).setSelected(true);
      card.next();

      assertEquals(CardsPanel.SIGN_AND_TRANSMIT, cardspanel.getActualCardName());
   }

   @Test(timeout = 120000)
   public void theCardsSignatureHoldsAndCoversTheApprovedXml() throws Exception
   {
      CardShowXML card = card("xml-url", write("adat4.xml", "<Adat xmlns=\"urn:test\"><Osszeg>12500</Osszeg></Adat>").getAbsolutePath());
      ViewerSignatures sig = new ViewerSignatures(dir);
      try
      {
         // as CardSignAndTransmit.sign() hands the approved element on; its service call refuses here
         XMLSignContext signcontext = ((CardsPanel) card.getCardsPanel()).createSignContext(sig.settingControl());
         signcontext.setChildElement(new AnyElement(card.getToBeSignedElement()));
         ByteArrayOutputStream signed = new ByteArrayOutputStream();
         Util.WriteTo(sig.sign(signcontext), signed, true);
         String signature = signed.toString("UTF-8");

         assertTrue(signature, signature.contains("12500</Osszeg>"));
         assertEquals("VALID", sig.verify(signature).getResult());
         assertEquals("INVALID", sig.verify(signature.replace("12500", "12600")).getResult());
      }
      finally
      {
         sig.close();
      }
   }

   private static <T> List<T> find(Component c, Class<T> type)
   {
      List<T> found = new ArrayList<T>();
      if (type.isInstance(c))
         found.add(type.cast(c));
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            found.addAll(find(child, type));
      return found;
   }

   private static String nodesOf(TreeModel model, Object node)
   {
      StringBuilder sb = new StringBuilder(String.valueOf(node)).append('\n');
      for (int i = 0; i < model.getChildCount(node); i++)
         sb.append(nodesOf(model, model.getChild(node, i)));
      return sb.toString();
   }
}
