package telvilia.gui.plaf;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme of one font size: bold controls, menus and titles, plain text, and sub text two
 * points smaller. The fixed themes name it and their size, and may change the colors.
 */
public abstract class SizedFontMetalTheme extends DefaultMetalTheme
{
  private final String Name;
  private final FontUIResource ControlFont;
  private final FontUIResource SystemFont;
  private final FontUIResource SubFont;

  protected SizedFontMetalTheme(String name, int size)
  {
    Name = name;
    ControlFont = new FontUIResource("Dialog", Font.BOLD, size);
    SystemFont = new FontUIResource("Dialog", Font.PLAIN, size);
    SubFont = new FontUIResource("Dialog", Font.PLAIN, size - 2);
  }

  public String getName()
  {
    return Name;
  }

  public FontUIResource getControlTextFont() { return ControlFont; }
  public FontUIResource getMenuTextFont() { return ControlFont; }
  public FontUIResource getWindowTitleFont() { return ControlFont; }
  public FontUIResource getSystemTextFont() { return SystemFont; }
  public FontUIResource getUserTextFont() { return SystemFont; }
  public FontUIResource getSubTextFont() { return SubFont; }
}
