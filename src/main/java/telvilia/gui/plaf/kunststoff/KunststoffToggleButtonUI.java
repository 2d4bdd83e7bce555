package telvilia.gui.plaf.kunststoff;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Metal's toggle button with the Kunststoff gradient over its face.
 */
public class KunststoffToggleButtonUI extends MetalToggleButtonUI
{
  private static final KunststoffToggleButtonUI INSTANCE = new KunststoffToggleButtonUI();

  public static ComponentUI createUI(JComponent c)
  {
    return INSTANCE;
  }

  public void update(Graphics g, JComponent c)
  {
    AbstractButton b = (AbstractButton) c;
    if (!(b.isContentAreaFilled() && c.isOpaque()))
    {
      super.update(g, c);
      return;
    }
    // background, then the gradient, then the text and icon over them
    g.setColor(c.getBackground());
    g.fillRect(0, 0, c.getWidth(), c.getHeight());
    {
      KunststoffGradientTheme gt = KunststoffLookAndFeel.getCurrentGradientTheme();
      KunststoffUtilities.drawGradient(g, new Rectangle(0, 0, c.getWidth(), c.getHeight()),
          gt.getComponentGradientColorReflection(), gt.getComponentGradientColorShadow(), true);
    }
    paint(g, c);
  }
}
