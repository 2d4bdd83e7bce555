package telvilia.gui.plaf.themes.fix;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A black and white Metal theme.
 */
public class ThemeContrastMetal extends DefaultMetalTheme
{
  private final FontUIResource ControlFont = new FontUIResource("Dialog", Font.BOLD, 12);
  private final FontUIResource SystemFont = new FontUIResource("Dialog", Font.PLAIN, 12);
  private final FontUIResource SubFont = new FontUIResource("Dialog", Font.PLAIN, 10);

  public String getName()
  {
    return "Contrast";
  }

  public FontUIResource getControlTextFont() { return ControlFont; }
  public FontUIResource getMenuTextFont() { return ControlFont; }
  public FontUIResource getWindowTitleFont() { return ControlFont; }
  public FontUIResource getSystemTextFont() { return SystemFont; }
  public FontUIResource getUserTextFont() { return SystemFont; }
  public FontUIResource getSubTextFont() { return SubFont; }

  protected ColorUIResource getPrimary1()
  {
    return new ColorUIResource(0, 0, 0);
  }

  protected ColorUIResource getPrimary2()
  {
    return new ColorUIResource(64, 64, 64);
  }

  protected ColorUIResource getPrimary3()
  {
    return new ColorUIResource(192, 192, 192);
  }

  protected ColorUIResource getSecondary1()
  {
    return new ColorUIResource(0, 0, 0);
  }

  protected ColorUIResource getSecondary2()
  {
    return new ColorUIResource(96, 96, 96);
  }

  protected ColorUIResource getSecondary3()
  {
    return new ColorUIResource(255, 255, 255);
  }
}
