package telvilia.gui.plaf.themes.fix;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme for presentations: Metal colors with large (16 point) fonts.
 */
public class ThemePresentationMetal extends DefaultMetalTheme
{
  private final FontUIResource ControlFont = new FontUIResource("Dialog", Font.BOLD, 16);
  private final FontUIResource SystemFont = new FontUIResource("Dialog", Font.PLAIN, 16);
  private final FontUIResource SubFont = new FontUIResource("Dialog", Font.PLAIN, 14);

  public String getName()
  {
    return "Presentation";
  }

  public FontUIResource getControlTextFont() { return ControlFont; }
  public FontUIResource getMenuTextFont() { return ControlFont; }
  public FontUIResource getWindowTitleFont() { return ControlFont; }
  public FontUIResource getSystemTextFont() { return SystemFont; }
  public FontUIResource getUserTextFont() { return SystemFont; }
  public FontUIResource getSubTextFont() { return SubFont; }
}
