package telvilia.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A label painted on a vertical gradient: from a lighter shade of its background at the top to
 * the background at the bottom, or the other way round when the gradient is inverse.
 */
public class LabelWithGradientPaint extends JLabel
{
  protected boolean InverseGradient = false;

  public LabelWithGradientPaint()
  {
    super();
  }

  public LabelWithGradientPaint(String text)
  {
    super(text);
  }

  public void setInverseGradient(boolean inverse)
  {
    InverseGradient = inverse;
    repaint();
  }

  public boolean isInverseGradient()
  {
    return InverseGradient;
  }

  protected void paintComponent(Graphics g)
  {
    PaintGradient(this, g, InverseGradient);
    super.paintComponent(g);
  }

  /** Fills the component with the gradient of its background. */
  static void PaintGradient(javax.swing.JComponent c, Graphics g, boolean inverse)
  {
    Color base = c.getBackground();
    if (base == null) base = UIManager.getColor("Panel.background");
    if (base == null) base = Color.lightGray;
    Color light = Lighter(base);
    Color top = inverse ? base : light;
    Color bottom = inverse ? light : base;
    Graphics2D g2 = (Graphics2D) g.create();
    try
    {
      g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
      g2.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
    finally
    {
      g2.dispose();
    }
  }

  /** Half way between the color and white */
  static Color Lighter(Color c)
  {
    return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2, c.getAlpha());
  }
}
