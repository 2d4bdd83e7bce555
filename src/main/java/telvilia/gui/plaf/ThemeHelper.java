package telvilia.gui.plaf;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import telvilia.util.UTIL_;

/**
 * Fills a VariableTheme with its default colors and fonts, looks them up, and overrides them from
 * the text of a .theme file (colors as "r,g,b", fonts as "name,style,size").
 */
public class ThemeHelper
{
  /** The basic colors (Metal's defaults, and the darkest/lightest shades beside them) */
  static final Object[][] BASIC_COLORS = {
    { "white", new Color(255, 255, 255) },
    { "black", new Color(0, 0, 0) },
    { "primary0", new Color(51, 51, 102) },
    { "primary1", new Color(102, 102, 153) },
    { "primary2", new Color(153, 153, 204) },
    { "primary3", new Color(204, 204, 255) },
    { "secondary0", new Color(51, 51, 51) },
    { "secondary1", new Color(102, 102, 102) },
    { "secondary2", new Color(153, 153, 153) },
    { "secondary3", new Color(204, 204, 204) },
    { "secondary4", new Color(230, 230, 230) },
  };

  /** The colors of the framework's own components (input fields, tables) */
  static final Object[][] GUI_COLORS = {
    { "ForeNotFocused", new Color(0, 0, 0) },
    { "BackNotFocused", new Color(255, 255, 255) },
    { "ForeFocused", new Color(0, 0, 0) },
    { "BackFocused", new Color(255, 255, 204) },
    { "TableSelFore", new Color(0, 0, 0) },
    { "TableSelBack", new Color(204, 204, 255) },
    { "TableUnselFore", new Color(0, 0, 0) },
    { "TableUnselBack", new Color(255, 255, 255) },
    { "TableHeaderFore", new Color(0, 0, 0) },
    { "TableHeaderBack", new Color(204, 204, 204) },
  };

  static final Object[][] FONTS = {
    { "controlTextFont", new Font("Dialog", Font.BOLD, 12) },
    { "systemTextFont", new Font("Dialog", Font.PLAIN, 12) },
    { "userTextFont", new Font("Dialog", Font.PLAIN, 12) },
    { "menuTextFont", new Font("Dialog", Font.BOLD, 12) },
    { "windowTitleFont", new Font("Dialog", Font.BOLD, 12) },
    { "subTextFont", new Font("Dialog", Font.PLAIN, 10) },
  };

  /**
   * Puts the defaults into the theme: nothing (INSTALL_NO); the basic colors, the GUI colors and
   * the fonts (INSTALL_BASICONLY); and also the derived colors (INSTALL_FULL).
   */
  public void installDefaultsInto(VariableTheme theme, int installtype)
  {
    if (installtype == VariableTheme.INSTALL_NO) return;
    for (int i = 0; i < BASIC_COLORS.length; i++)
    {
      String name = (String) BASIC_COLORS[i][0];
      theme.Data.put(name, new ThemeObject(ThemeObject.TYPE_COLOR, name, new ColorUIResource((Color) BASIC_COLORS[i][1]), true));
    }
    for (int i = 0; i < FONTS.length; i++)
    {
      String name = (String) FONTS[i][0];
      theme.Data.put(name, new ThemeObject(ThemeObject.TYPE_FONT, name, new FontUIResource((Font) FONTS[i][1]), true));
    }
    for (int i = 0; i < GUI_COLORS.length; i++)
    {
      String name = (String) GUI_COLORS[i][0];
      theme.GUIcolors.put(name, new ThemeObject(ThemeObject.TYPE_COLOR, name, new ColorUIResource((Color) GUI_COLORS[i][1]), false));
    }
    if (installtype == VariableTheme.INSTALL_FULL)
    {
      theme.addNonBasicColors();
    }
  }

  /** The entry of the theme under the name (its colors and fonts first, then its GUI colors) */
  static ThemeObject Find(VariableTheme theme, String name)
  {
    ThemeObject o = (ThemeObject) theme.Data.get(name);
    if (o == null) o = (ThemeObject) theme.GUIcolors.get(name);
    return o;
  }

  /** The color under the name, null if the theme has none */
  public ColorUIResource GetColorOf(VariableTheme theme, String name)
  {
    ThemeObject o = Find(theme, name);
    if (o == null || o.Type != ThemeObject.TYPE_COLOR) return null;
    return (ColorUIResource) o.Value;
  }

  /** The font under the name, null if the theme has none */
  public FontUIResource GetFontOf(VariableTheme theme, String name)
  {
    ThemeObject o = Find(theme, name);
    if (o == null || o.Type != ThemeObject.TYPE_FONT) return null;
    return (FontUIResource) o.Value;
  }

  /** The names of the GUI colors of the theme */
  public Vector GetGUIColorNames(VariableTheme theme)
  {
    return Names(theme.GUIcolors, ThemeObject.TYPE_COLOR, null);
  }

  /** The names of the basic (or the derived) colors of the theme */
  public Vector GetColorNames(VariableTheme theme, boolean basic)
  {
    return Names(theme.Data, ThemeObject.TYPE_COLOR, Boolean.valueOf(basic));
  }

  /** The names of the fonts of the theme (all fonts are basic) */
  public Vector GetFontNames(VariableTheme theme, boolean basic)
  {
    return Names(theme.Data, ThemeObject.TYPE_FONT, Boolean.valueOf(basic));
  }

  private static Vector Names(Hashtable table, int type, Boolean basic)
  {
    Vector v = new Vector();
    for (Enumeration e = table.elements(); e.hasMoreElements();)
    {
      ThemeObject o = (ThemeObject) e.nextElement();
      if (o.Type == type && (basic == null || o.Basic == basic.booleanValue())) v.addElement(o.Name);
    }
    java.util.Collections.sort(v);
    return v;
  }

  /**
   * Sets the entry of the theme under the key from the text: a color "r,g,b" or a font
   * "name,style,size", as the entry of the same name in fulltheme says. A key that fulltheme does
   * not know is ignored.
   */
  public void UpdateThemeBy(VariableTheme theme, VariableTheme fulltheme, String key, String value)
  {
    ThemeObject model = Find(fulltheme, key);
    if (model == null || value == null) return;
    Object v;
    if (model.Type == ThemeObject.TYPE_COLOR)
      v = new ColorUIResource(UTIL_.CreateColorFromText(value.trim()));
    else
      v = new FontUIResource(UTIL_.CreateFontFromText(value.trim()));
    ThemeObject o = new ThemeObject(model.Type, key, v, model.Basic);
    if (fulltheme.GUIcolors.containsKey(key)) theme.GUIcolors.put(key, o);
    else theme.Data.put(key, o);
  }
}
