/*
 * Static helpers that move values between GUI input fields and SqlColumn objects. SetNewValue
 * reads a field and stores a converted object as the column's new value. The two SetInputField
 * methods write a column's old or new value back into a field. Each wraps unexpected failures in a
 * SqlException built from the column's toString.
 */
package telvilia.sql.client;

import telvilia.gui.InputComboField;
import telvilia.gui.InputDateField;
import telvilia.gui.InputDateTimeField;
import telvilia.gui.InputDateTimeMillisField;
import telvilia.gui.InputField;
import telvilia.gui.InputFieldComponent;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputObjectField;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_O;

public class SqlClient {

  public static void SetNewValue(SqlColumn column, InputField inputfield) throws SqlException {
    Object o = null;
    // An empty field still sets a value: CreateObject receives the column class name with a null
    // source.
    if (inputfield.isEmpty()) {
      column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, null));
    } else {
      try {
        // The first matching instanceof test decides the source, so a field matching several of
        // these types is read by the earliest branch: date fields give getDate, object fields
        // getTheObject, the rest getTheText.
        if (inputfield instanceof InputDateTimeMillisField) {
          o = ((InputDateTimeMillisField)inputfield).getDate();
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, o));
        } else if (inputfield instanceof InputDateTimeField) {
          o = ((InputDateTimeField)inputfield).getDate();
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, o));
        } else if (inputfield instanceof InputDateField) {
          o = ((InputDateField)inputfield).getDate();
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, o));
        } else if (inputfield instanceof InputFieldComponent) {
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, inputfield.getTheText()));
        } else if (inputfield instanceof InputComboField) {
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, inputfield.getTheText()));
        } else if (inputfield instanceof InputObjectField) {
          InputObjectField infi = (InputObjectField)inputfield;
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, infi.getTheObject()));
        } else if (inputfield instanceof InputTextField ||
                   inputfield instanceof InputTextArea ||
                   inputfield instanceof InputLogicalField) {
          column.setNewValue(UTIL_O.CreateObject(column.ColumnClassName, inputfield.getTheText()));
        } else {
          // Any field type not listed above ends here, before setNewValue, and leaves the column
          // unchanged.
          throw new Exception(new StringBuffer().append("Not supported InputField: ")
                              .append(inputfield.getClass().getName()).toString()); 
        }
      } catch (SqlException e) {
        // A SqlException is rethrown as is so its own error is kept; any other exception is
        // wrapped below with the column description.
        throw e;
      } catch (Exception e) {
        SqlError error = new SqlError(column.toString(), "Couldn't do setNewValue");
        throw new SqlException(error, e);
      }
    }
  } // SetNewValue


  public static void SetInputFieldByColumn(InputField inputfield, SqlColumn column) 
    throws SqlException {
    try {
      String s = null;
      Object o = null;
      s = column.OldStringValue;
      o = column.OldValue;
      // Object fields receive OldValue directly, even when it is null; other fields get
      // OldStringValue only when OldValue is non-null, and an empty text otherwise.
      if (inputfield instanceof InputObjectField) {
        InputObjectField infi = (InputObjectField)inputfield;
        infi.setTheObject(column.OldValue);
      } else if (o != null) {
        inputfield.setTheText(column.OldStringValue);
      } else {
        inputfield.setTheText("");
      }
   } catch (Exception e) {
     SqlError error = new SqlError(column.toString(), "Couldn't do setInputFieldByColumn");
     throw new SqlException(error, e);
   }
  } // SetInputFieldByColumn



  /**
   * Same as SetInputFieldByColumn but fills the field from NewValue and NewStringValue.
   */
  public static void SetInputFieldByColumnNewValue(InputField inputfield, SqlColumn column) 
    throws SqlException {
    try {
      String s = null;
      Object o = null;
      s = column.NewStringValue;
      o = column.NewValue;
      if (inputfield instanceof InputObjectField) {
        InputObjectField infi = (InputObjectField)inputfield;
        infi.setTheObject(column.NewValue);
      } else if (o != null) {
        inputfield.setTheText(column.NewStringValue);
      } else {
        inputfield.setTheText("");
      }
   } catch (Exception e) {
     SqlError error = new SqlError(column.toString(), "Couldn't do SetInputFieldByColumnNewValue");
     throw new SqlException(error, e);
   }
  } // SetInputFieldByColumnNewValue




}
