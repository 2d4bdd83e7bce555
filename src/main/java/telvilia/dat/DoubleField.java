package telvilia.dat;

import telvilia.gui.InputField;
import telvilia.gui.InputTextField;
import telvilia.sql.DBField;
import telvilia.sql.VisualField;

/**
 * The input fields of a field that holds a code of another table: the code field (named by the
 * field's fully qualified name) and, before it, the field showing the name that belongs to the
 * code (named TABLE.__COLUMN).
 */
public class DoubleField
{
    public InputField CodeInputField;
    public InputField NameInputField;
    public VisualField CodeVisualField;
    public VisualField NameVisualField;

    public DoubleField(DBField dbfield, VisualField vifi, InputManager im)
    {
        CodeVisualField = vifi;
        CodeInputField = new InputTextField(dbfield, vifi);
        CodeInputField.setName(vifi.getFQName());

        NameVisualField = new VisualField(vifi);
        NameVisualField.FieldName = "__" + vifi.FieldName;
        NameVisualField.EditPicture = new String();
        NameVisualField.VisibleColLength = 0;
        DBField namefield = new DBField(dbfield.TableName, "__" + dbfield.ColumnName, "varchar");
        namefield.ColLength = Math.max(dbfield.ColLength, 40);
        NameInputField = new InputTextField(namefield, NameVisualField);
        NameInputField.setName(NameVisualField.getFQName());
    }
}
