package telvilia.gui.plaf.themes.fix;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * The Metal theme for presentations: Metal colors with large (16 point) fonts.
 */
public class ThemePresentationMetal extends SizedFontMetalTheme
{
  public ThemePresentationMetal()
  {
    super("Presentation", 16);
  }
}
