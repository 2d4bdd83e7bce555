package telvilia.gui.plaf.themes.fix;

import javax.swing.plaf.ColorUIResource;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * A black and white Metal theme.
 */
public class ThemeContrastMetal extends SizedFontMetalTheme
{
  public ThemeContrastMetal()
  {
    super("Contrast", 12);
  }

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
