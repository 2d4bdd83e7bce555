package telvilia.gui;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel painted on the vertical gradient of its background (see LabelWithGradientPaint).
 */
public class PanelWithGradientPaint extends JPanel
{
  public PanelWithGradientPaint()
  {
    super();
  }

  public PanelWithGradientPaint(LayoutManager layout)
  {
    super(layout);
  }

  protected void paintComponent(Graphics g)
  {
    if (isOpaque())
    {
      LabelWithGradientPaint.PaintGradient(this, g, false);
    }
  }
}
