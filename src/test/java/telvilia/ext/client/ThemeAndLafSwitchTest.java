package telvilia.ext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import org.junit.Test;

import hu.telvilia.cryptosigno.app.common.gui.ViewerTestApp;

import telvilia.gui.GUI_;
import telvilia.gui.ThemeManager;
import telvilia.gui.plaf.VariableTheme;
import telvilia.gui.plaf.kunststoff.KunststoffButtonUI;
import telvilia.gui.plaf.kunststoff.KunststoffLookAndFeel;

/** The theme and look-and-feel switch of AbstractApp on a real frame (run under Xvfb). */
public class ThemeAndLafSwitchTest
{
  @Test
  public void kunststoffWithAThemeFileThenMetal() throws Exception
  {
    final ViewerTestApp app = new ViewerTestApp();
    final MetalTheme theme = ThemeManager.GetTheme("SnowLimit");
    assertTrue(theme instanceof VariableTheme);
    assertEquals("SnowLimit", theme.getName());
    // an unknown name falls back to the preferred theme
    assertEquals("SnowLimit", ThemeManager.GetTheme("no such theme").getName());

    final JButton[] button = new JButton[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      button[0] = new JButton("OK");
      app.MainPanel.add(button[0]);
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
