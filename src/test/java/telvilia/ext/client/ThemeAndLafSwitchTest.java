package telvilia.ext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import org.junit.Test;

import telvilia.cert.PKIManager;
import telvilia.coll.Identity;
import telvilia.gui.GUI_;
import telvilia.gui.StatusLine;
import telvilia.gui.ThemeManager;
import telvilia.gui.plaf.VariableTheme;
import telvilia.gui.plaf.kunststoff.KunststoffButtonUI;
import telvilia.gui.plaf.kunststoff.KunststoffLookAndFeel;
import telvilia.sql.JDBC;

/** The theme and look-and-feel switch of AbstractApp on a real frame (run under Xvfb). */
public class ThemeAndLafSwitchTest
{
  /** The smallest application: the switch needs no more than the frame. */
  static class TestApp extends AbstractApp
  {
    JFrame Frame;
    public boolean isApplet() { return false; }
    public Applet getApplet() { return null; }
    public App getInstance() { return this; }
    public Frame getFrame() { return Frame; }
    public Container getRootComponent() { return Frame; }
    public JPanel getMainPanel() { return null; }
    public StatusLine getStatusLine() { return null; }
    public AppAssistant getAssistant() { return null; }
    public void minimalLoading() {}
    public Component getWaitingComponent() { return null; }
    public JDBC newJDBCInstance(String s) { return null; }
    public JDBC newJDBCInstance(String s, String t) { return null; }
    public void releaseJDBC(JDBC j) {}
    public Integer getAppAliasUserCode() { return null; }
    public Integer getLoginUserCode() { return null; }
    public String getLoginUserName() { return ""; }
    public Identity getLoginUserIdentity() { return null; }
    public String getLoginUserFirstName() { return ""; }
    public String getLoginUserLastName() { return ""; }
    public boolean isHelpSystemActivated() { return false; }
    public PageFormat getPageFormat() { return null; }
    public String getAppShortName() { return "TestApp"; }
    public String getAppFullName() { return "Test App"; }
    public String getAppVersion() { return "1"; }
    public String getAppCfgFilename() { return null; }
    public HelpBroker getHelpBroker() { return null; }
    public HelpSet getHelpSet() { return null; }
    public void endOfUsing() {}
    public void endOfUsingWithConfirm() {}
    public PKIManager getPKIManager() { return null; }
  }

  @Test
  public void kunststoffWithAThemeFileThenMetal() throws Exception
  {
    final TestApp app = new TestApp();
    final MetalTheme theme = ThemeManager.GetTheme("SnowLimit");
    assertTrue(theme instanceof VariableTheme);
    assertEquals("SnowLimit", theme.getName());
    // an unknown name falls back to the preferred theme
    assertEquals("SnowLimit", ThemeManager.GetTheme("no such theme").getName());

    final JButton[] button = new JButton[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      app.Frame = new JFrame("theme test");
      button[0] = new JButton("OK");
      app.Frame.getContentPane().add(button[0]);
      app.Frame.pack();
      app.Frame.setVisible(true);

      app.setNewLAFandTheme("Kunststoff", theme);
      SwingUtilities.updateComponentTreeUI(app.Frame);
    } });

    assertTrue(UIManager.getLookAndFeel() instanceof KunststoffLookAndFeel);
    assertEquals("Kunststoff", UIManager.getLookAndFeel().getName());
    assertEquals("SnowLimit", app.getCurrentUIThemeName());
    assertEquals(theme, MetalLookAndFeel.getCurrentTheme());
    assertTrue(button[0].getUI() instanceof KunststoffButtonUI);
    // the colors of the theme file reach the framework's widgets
    assertEquals(new Color(200, 215, 235), GUI_.COLOR_TableSelBack);
    assertEquals(new Color(80, 100, 130), ((VariableTheme) theme).getPrimaryControlDarkShadow());

    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
      button[0].setSize(200, 100);
      button[0].paint(img.getGraphics());
      app.setNewLAF("Metal");
      SwingUtilities.updateComponentTreeUI(app.Frame);
    } });
    assertEquals(MetalLookAndFeel.class, UIManager.getLookAndFeel().getClass());
    assertEquals("Metal", app.getCurrentUI());
    assertNotNull(button[0].getUI());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      app.Frame.dispose();
      // leave the JVM's default look for the tests after this one
      MetalLookAndFeel.setCurrentTheme(new javax.swing.plaf.metal.OceanTheme());
      try { UIManager.setLookAndFeel(new MetalLookAndFeel()); } catch (Exception e) { throw new RuntimeException(e); }
    } });
  }
}
