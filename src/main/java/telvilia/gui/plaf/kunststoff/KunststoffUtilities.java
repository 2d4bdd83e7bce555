package telvilia.gui.plaf.kunststoff;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the Kunststoff gradients.
 */
public class KunststoffUtilities
{
  private KunststoffUtilities() {}

  /** Paints the reflection over the upper half of r and the shadow over its lower half. */
  public static void drawGradient(Graphics g, Rectangle r, Color reflection, Color shadow, boolean vertical)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    try
    {
      Color clear = new Color(0, 0, 0, 0);
      if (vertical)
      {
        int half = r.height / 2;
        g2.setPaint(new GradientPaint(r.x, r.y, reflection, r.x, r.y + half, clear));
        g2.fillRect(r.x, r.y, r.width, half);
        g2.setPaint(new GradientPaint(r.x, r.y + half, clear, r.x, r.y + r.height, shadow));
        g2.fillRect(r.x, r.y + half, r.width, r.height - half);
      }
      else
      {
        int half = r.width / 2;
        g2.setPaint(new GradientPaint(r.x, r.y, reflection, r.x + half, r.y, clear));
        g2.fillRect(r.x, r.y, half, r.height);
        g2.setPaint(new GradientPaint(r.x + half, r.y, clear, r.x + r.width, r.y, shadow));
        g2.fillRect(r.x + half, r.y, r.width - half, r.height);
      }
    }
    finally
    {
      g2.dispose();
    }
  }
}
