package telvilia.gui.plaf.kunststoff;

import java.awt.Color;

/**
 * The gradients of the Kunststoff look and feel: the light reflection painted over the upper half
 * of components and the shadow over their lower half, as translucent colors.
 */
public class KunststoffGradientTheme
{
  public String getName()
  {
    return "Default Kunststoff Gradient Theme";
  }

  /** The upper (reflection) color of component gradients */
  public Color getComponentGradientColorReflection()
  {
    return new Color(255, 255, 255, 96);
  }

  /** The lower (shadow) color of component gradients */
  public Color getComponentGradientColorShadow()
  {
    return new Color(0, 0, 0, 24);
  }

  /** The upper color of text component gradients (none: transparent) */
  public Color getTextComponentGradientColorReflection()
  {
    return new Color(0, 0, 0, 0);
  }

  public Color getTextComponentGradientColorShadow()
  {
    return new Color(0, 0, 0, 16);
  }
}
