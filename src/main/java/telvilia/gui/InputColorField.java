package telvilia.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A color input: a swatch of the chosen color; a click opens the color chooser popup under it.
 */
public class InputColorField extends JPanel
{
  /** The color of a field with no color chosen */
  public static final Color NOT_KNOWN_COLOR = new Color(0, 0, 0, 0);

  protected Color TheColor = NOT_KNOWN_COLOR;
  protected boolean EditableState = true;
  protected PopupColorChooser Chooser;

  public InputColorField()
  {
    setBorder(BorderFactory.createLoweredBevelBorder());
    setPreferredSize(new Dimension(40, 20));
    setOpaque(true);
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        if (Chooser != null && Chooser.isShown()) Chooser.hideIt();
        else showPopup();
      }
    });
  }

  public Color getColor()
  {
    return TheColor;
  }

  public void setColor(Color c)
  {
    TheColor = c == null ? NOT_KNOWN_COLOR : c;
    setBackground(TheColor);
    repaint();
  }

  public boolean isEditableState()
  {
    return EditableState;
  }

  public void setEditableState(boolean b)
  {
    EditableState = b;
  }

  /** Opens the color chooser under the field (an editable field only). */
  public void showPopup()
  {
    if (!EditableState) return;
    if (Chooser == null) Chooser = new PopupColorChooser(this);
    if (!NOT_KNOWN_COLOR.equals(TheColor)) Chooser.updateGUI(TheColor);
    Chooser.showIt(this);
  }
}
