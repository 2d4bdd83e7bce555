package telvilia.gui.plaf.kunststoff;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Kunststoff look and feel: Metal (with the current Metal theme) whose buttons carry a light
 * gradient given by the current KunststoffGradientTheme.
 */
public class KunststoffLookAndFeel extends MetalLookAndFeel
{
  private static KunststoffGradientTheme GradientTheme = new KunststoffGradientTheme();

  public static void setCurrentGradientTheme(KunststoffGradientTheme theme)
  {
    if (theme != null) GradientTheme = theme;
  }

  public static KunststoffGradientTheme getCurrentGradientTheme()
  {
    return GradientTheme;
  }

  public String getName()
  {
    return "Kunststoff";
  }

  public String getID()
  {
    return "Kunststoff";
  }

  public String getDescription()
  {
    return "Kunststoff: the Metal look and feel with gradients";
  }

  public boolean isNativeLookAndFeel()
  {
    return false;
  }

  public boolean isSupportedLookAndFeel()
  {
    return true;
  }

  protected void initClassDefaults(UIDefaults table)
  {
    super.initClassDefaults(table);
    String p = "telvilia.gui.plaf.kunststoff.";
    table.put("ButtonUI", p + "KunststoffButtonUI");
    table.put("ToggleButtonUI", p + "KunststoffToggleButtonUI");
  }
}
