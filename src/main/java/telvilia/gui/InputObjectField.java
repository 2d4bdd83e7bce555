package telvilia.gui;

/**
 * An input field whose value is an object (not its text).
 */
public interface InputObjectField
{
  public Object getTheObject();

  public void setTheObject(Object object);
}
