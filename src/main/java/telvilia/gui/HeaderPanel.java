package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The title strip of a settings panel: a bold, enlarged text on a gradient label.
 */
public class HeaderPanel extends JPanel
{
  protected LabelWithGradientPaint Label;

  public HeaderPanel()
  {
    super(new BorderLayout());
    Label = new LabelWithGradientPaint();
    Font f = Label.getFont();
    if (f != null) Label.setFont(f.deriveFont(Font.BOLD, f.getSize2D() + 4));
    Label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    add(Label, BorderLayout.CENTER);
    setBorder(BorderFactory.createLoweredBevelBorder());
  }

  public void setText(String text)
  {
    Label.setText(text);
  }

  public String getText()
  {
    return Label.getText();
  }
}
