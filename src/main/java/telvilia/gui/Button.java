package telvilia.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The framework's button. ButtonFactory records on it the button ID and the file name of its
 * normal icon.
 */
public class Button extends JButton
{
  /** The ButtonFactory ID of the button (0 if not made by the factory) */
  public int ID;
  /** The resource name of the normal icon (null if none) */
  public String NormalIconFileName;

  public Button()
  {
    super();
  }

  public Button(String text)
  {
    super(text);
  }

  public Button(Icon icon)
  {
    super(icon);
  }
}
