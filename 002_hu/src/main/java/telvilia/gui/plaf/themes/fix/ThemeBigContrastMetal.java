package telvilia.gui.plaf.themes.fix;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A high contrast Metal theme with very large (20 point) bold fonts.
 */
public class ThemeBigContrastMetal extends DefaultMetalTheme
{
  private final FontUIResource ControlFont = new FontUIResource("Dialog", Font.BOLD, 20);
  private final FontUIResource SystemFont = new FontUIResource("Dialog", Font.PLAIN, 20);
  private final FontUIResource SubFont = new FontUIResource("Dialog", Font.PLAIN, 18);

  public String getName()
  {
    return "BigContrast";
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
    return new ColorUIResource(0, 0, 160);
  }

  protected ColorUIResource getPrimary3()
  {
    return new ColorUIResource(255, 255, 0);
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
