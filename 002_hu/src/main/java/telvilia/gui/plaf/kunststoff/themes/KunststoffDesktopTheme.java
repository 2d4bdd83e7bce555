package telvilia.gui.plaf.kunststoff.themes;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Kunststoff theme for desktop screens: Metal colors, 12 point fonts.
 */
public class KunststoffDesktopTheme extends DefaultMetalTheme
{
  private final FontUIResource ControlFont = new FontUIResource("Dialog", Font.BOLD, 12);
  private final FontUIResource SystemFont = new FontUIResource("Dialog", Font.PLAIN, 12);
  private final FontUIResource SubFont = new FontUIResource("Dialog", Font.PLAIN, 10);

  public String getName()
  {
    return "Kunststoff desktop";
  }

  public FontUIResource getControlTextFont() { return ControlFont; }
  public FontUIResource getMenuTextFont() { return ControlFont; }
  public FontUIResource getWindowTitleFont() { return ControlFont; }
  public FontUIResource getSystemTextFont() { return SystemFont; }
  public FontUIResource getUserTextFont() { return SystemFont; }
  public FontUIResource getSubTextFont() { return SubFont; }
}
