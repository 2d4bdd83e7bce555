package telvilia.gui.plaf.kunststoff.themes;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * The Kunststoff theme for desktop screens: Metal colors, 12 point fonts.
 */
public class KunststoffDesktopTheme extends SizedFontMetalTheme
{
  public KunststoffDesktopTheme()
  {
    super("Kunststoff desktop", 12);
  }
}
