package telvilia.gui.plaf.themes.fix;

import javax.swing.plaf.ColorUIResource;

import telvilia.gui.plaf.SizedFontMetalTheme;

/**
 * A high contrast Metal theme with very large (20 point) bold fonts.
 */
public class ThemeBigContrastMetal extends SizedFontMetalTheme
{
  public ThemeBigContrastMetal()
  {
    super("BigContrast", 20);
  }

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
