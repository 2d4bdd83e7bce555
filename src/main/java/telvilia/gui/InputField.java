package telvilia.gui;

/**
 * An input field of the framework's forms: text fields, areas, combos, check boxes, and the
 * panels holding one of these.
 */
public interface InputField
{
  /** True if the field holds no value */
  public boolean isEmpty();

  /** The value as text (trimmed) */
  public String getTheText();

  public void setTheText(String text);

  public String getText();

  public void setText(String text);

  /** May the user change the value? */
  public boolean isEditableState();

  public void setEditableState(boolean editable);

  public void setEnabled(boolean enabled);

  public String getName();

  public void setName(String name);

  public void requestFocus();
}
