package hu.telvilia.epa.client.fir.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.epa.client.GUIU_;
import hu.telvilia.epa.client.Main_;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import telvilia.ext.LingualTranslatorSupport;

/**
 * The start as the README gives it: Main.main with key=value arguments (the loading then stops, as
 * in a run, where the IAA key store of the licence is missing), and the version check behind it,
 * against a stand-in of VERSION_URL on 127.0.0.1. Needs a display (xvfb-run).
 */
public class MainStartTest
{
   private static Main main;

   private static String userhome;

   private static File xml;

   private static HttpServer server;

   private static volatile String versionFile;

   private static final AtomicInteger versionRequests = new AtomicInteger();

   @BeforeClass
   public static void start() throws Exception
   {
      userhome = System.getProperty("user.home");
      File home = Files.createTempDirectory("fira-home").toFile();
      System.setProperty("user.home", home.getAbsolutePath());
      xml = new File(home, "adat.xml");
      FileWriter w = new FileWriter(xml);
      w.write("<a><b>x</b></a>");
      w.close();

      Main.main(new String[] {"_EnableSplashWindow=false", "locale=de", "_LAF=Metal", "_Theme=Contrast",
            "_IconSize=24", "xml-url=file:" + xml.getAbsolutePath(), "time-stamping=127.0.0.1:3318",
            "upload-url=http://127.0.0.1:8099/up?a=b", "_EnableShowConfirmExitDialog=yes", "noequalsign",
            "=novalue"});
      main = (Main) Main.sharedInstance();
      main.addAppExitListener(e -> { });

      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/fira/version.properties", exchange -> {
         versionRequests.incrementAndGet();
         byte[] body = versionFile.getBytes(StandardCharsets.ISO_8859_1);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      Main.VERSION_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/fira/version.properties";
   }

   @AfterClass
   public static void stop()
   {
      server.stop(0);
      System.setProperty("user.home", userhome);
   }

   @Test(timeout = 30000)
   public void argumentsBecomeTheSettings()
   {
      assertNotNull("the start stopped before its model", main.getModel());
      assertEquals("file:" + xml.getAbsolutePath(), main.getModel().getInputParameter("xml-url"));
      assertEquals("127.0.0.1:3318", main.getModel().getInputParameter("time-stamping"));
      // only the first '=' splits name from value
      assertEquals("http://127.0.0.1:8099/up?a=b", main.getModel().getInputParameter("upload-url"));
      assertFalse(Main_._EnableSplashWindow);
      assertEquals(24, Main_._IconSize);
      assertEquals(24, GUIU_.GetIconSize());
      assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
      assertEquals("telvilia.gui.plaf.themes.fix.ThemeContrastMetal", MetalLookAndFeel.getCurrentTheme().getClass().getName());
      assertEquals(Locale.GERMAN, LingualTranslatorSupport.GetLocale());
      // no help-url given: the bundled help page
      assertTrue(main.getModel().getInputParameter("help-url").endsWith("resources/epa/client/fir/sign/help/help.html"));
   }

   @Test(timeout = 30000)
   public void malformedArgumentsAreDropped()
   {
      assertNull(main.getModel().getInputParameter("noequalsign"));
      assertNull(main.getModel().getInputParameter(""));
      // a value other than true/false keeps the default
      assertTrue(Main_._EnableShowConfirmExitDialog);
   }

   @Test(timeout = 30000)
   public void newerVersionIsAnnounced() throws Exception
   {
      versionFile = "MajorVersion=1.1.2\nMinorVersion=2012.01.01\n";

      runVersionCheck();

      JDialog dialog = null;
      for (int i = 0; i < 100 && dialog == null; i++)
      {
         Thread.sleep(100);
         dialog = dialogShowing(Main.HOMEPAGE_URL);
      }
      assertNotNull("no notice of the newer version", dialog);
      assertTrue(textOf(dialog).contains("1.1.2.2012.01.01"));
      final JDialog shown = dialog;
      SwingUtilities.invokeAndWait(shown::dispose);
   }

   @Test(timeout = 30000)
   public void sameVersionIsNotAnnounced() throws Exception
   {
      versionFile = "MajorVersion=1.1.1\nMinorVersion=2011.03.11\n";
      int before = versionRequests.get();

      runVersionCheck();

      assertEquals(before + 1, versionRequests.get());
      Thread.sleep(500);
      SwingUtilities.invokeAndWait(() -> { });
      assertNull(dialogShowing(Main.HOMEPAGE_URL));
   }

   /**
    * The check endOfLoading starts on a thread of its own, after the loading that stops here at the
    * missing IAA key store: its Runnable, run behind that step.
    */
   private static void runVersionCheck() throws Exception
   {
      Constructor<?> c = Class.forName(Main.class.getName() + "$1").getDeclaredConstructor(Main.class);
      c.setAccessible(true);
      Thread t = new Thread((Runnable) c.newInstance(main));
      t.start();
      t.join(20000);
      assertFalse("the version check hangs", t.isAlive());
   }

   private static JDialog dialogShowing(String text)
   {
      for (Window w : Window.getWindows())
         if (w instanceof JDialog && w.isShowing() && textOf(w).contains(text))
            return (JDialog) w;
      return null;
   }

   private static String textOf(Component c)
   {
      StringBuilder sb = new StringBuilder();
      if (c instanceof JLabel)
         sb.append(((JLabel) c).getText()).append('\n');
      if (c instanceof JTextComponent)
         sb.append(((JTextComponent) c).getText()).append('\n');
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            sb.append(textOf(child));
      return sb.toString();
   }
}
