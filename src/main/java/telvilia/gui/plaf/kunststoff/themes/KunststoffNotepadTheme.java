package telvilia.gui.plaf.kunststoff.themes;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * The Kunststoff theme for small (notebook) screens: Metal colors, 11 point fonts.
 */
public class KunststoffNotepadTheme extends SizedFontMetalTheme
{
  public KunststoffNotepadTheme()
  {
    super("Kunststoff notebook", 11);
  }
}
