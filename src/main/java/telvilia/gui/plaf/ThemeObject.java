package telvilia.gui.plaf;

/**
 * One entry of a VariableTheme: a color (ColorUIResource) or a font (FontUIResource) under its
 * name, marked basic when the other entries are derived from it.
 */
public class ThemeObject
{
  public static final int TYPE_COLOR = 1;
  public static final int TYPE_FONT = 2;

  public int Type;
  public String Name;
  public Object Value;
  public boolean Basic;

  public ThemeObject(int type, String name, Object value, boolean basic)
  {
    Type = type;
    Name = name;
    Value = value;
    Basic = basic;
  }

  public String toString()
  {
    return Name + "=" + Value;
  }
}
