package telvilia.gui;

import java.awt.Color;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

import telvilia.dat.InputManager;
import telvilia.sql.JDBC;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;

/**
 * Makes the input fields named by the component information of visual fields, and gives the
 * borders of input components.
 */
public class InputFieldComponentFactory
{
  /** The key of the component's class in the component information */
  public static final String CLASS_KEY = "Class";

  private InputFieldComponentFactory() {}

  /**
   * The field of the class named in componentinfo (its 'Class' PROPERTY, or the whole text when
   * that is a bare class name), made with the no-argument constructor and set up by create.
   * @throws SqlException if no class is named, or it cannot be made, or it is no InputFieldComponent
   */
  public static InputField Produce(String componentinfo, JDBC database, VisualField visualfield, InputManager im)
    throws SqlException
  {
    String text = componentinfo == null ? "" : componentinfo.trim();
    String classname;
    if (text.indexOf('<') < 0)
    {
      classname = text;
    }
    else
    {
      Properties props = SqlUtils.ParseIntoProperties(text);
      classname = SqlUtils.GetProperty(props, CLASS_KEY).trim();
    }
    if (classname.length() == 0)
      throw new SqlException(new SqlError("InputFieldComponentFactory", "No component class in: " + componentinfo), null);
    Object o;
    try
    {
      o = Class.forName(classname).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new SqlException(new SqlError("InputFieldComponentFactory", "Cannot create " + classname + ": " + e), e);
    }
    if (!(o instanceof InputFieldComponent))
      throw new SqlException(new SqlError("InputFieldComponentFactory", classname + " is not an InputFieldComponent"), null);
    return ((InputFieldComponent) o).create(componentinfo, database, visualfield, im);
  }

  /** The border of a component without focus (as wide as the focused one, so nothing moves) */
  public static Border NormalBorder()
  {
    return BorderFactory.createEmptyBorder(2, 2, 2, 2);
  }

  /** The border of the component holding the focus */
  public static Border FocusedBorder()
  {
    Color c = UIManager.getColor("Button.focus");
    if (c == null) c = UIManager.getColor("textHighlight");
    if (c == null) c = Color.blue;
    return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(c, 1), BorderFactory.createEmptyBorder(1, 1, 1, 1));
  }
}
