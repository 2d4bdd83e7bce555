package telvilia.gui;

import telvilia.dat.InputManager;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.VisualField;

/**
 * An input field that a data panel makes from the component information of a visual field:
 * InputFieldComponentFactory creates it with its no-argument constructor, then calls create.
 */
public interface InputFieldComponent extends InputField
{
  /** Sets the field up from the component information text (PROPERTIES) and returns it. */
  public InputField create(String xml, JDBC database, VisualField visualfield, InputManager im)
    throws SqlException;
}
