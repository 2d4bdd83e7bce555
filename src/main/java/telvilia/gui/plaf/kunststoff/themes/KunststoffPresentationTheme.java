package telvilia.gui.plaf.kunststoff.themes;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * The Kunststoff theme for presentations: Metal colors, 18 point fonts.
 */
public class KunststoffPresentationTheme extends SizedFontMetalTheme
{
  public KunststoffPresentationTheme()
  {
    super("Kunststoff presentation", 18);
  }
}
