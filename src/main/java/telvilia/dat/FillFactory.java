package telvilia.dat;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import telvilia.gui.InputField;
import telvilia.sql.DBField;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;

/**
 * Names of fields (TABLE.FIELD) as the data panels use them, and the fill rules of fields
 * (RuleInfo: &lt;PROPERTY key='Filler' value='telvilia.dat.FillWithValue'/&gt; with 'Value', or
 * 'telvilia.dat.FillWithOtherInputFields' with 'Input', the fields whose texts are joined, and
 * 'When': allways, new or modify).
 */
public class FillFactory
{
    public static final String FILL_WITH_VALUE = "telvilia.dat.FillWithValue";
    public static final String FILL_WITH_OTHER_INPUT_FIELDS = "telvilia.dat.FillWithOtherInputFields";

    /** "TABLE" of "TABLE.FIELD"; empty for a bare field name. */
    public static String TableNameOf(String fqname)
    {
        int dot = fqname.lastIndexOf('.');
        return (dot < 0) ? "" : fqname.substring(0, dot);
    }

    /** "FIELD" of "TABLE.FIELD". */
    public static String FieldNameOf(String fqname)
    {
        int dot = fqname.lastIndexOf('.');
        return (dot < 0) ? fqname : fqname.substring(dot + 1);
    }

    /**
     * The name of the data table that tablename means in the model of im: the table itself when
     * the model has fields in it, else the table of the model's category with that name
     * (category + tablename), else tablename unchanged.
     */
    public static String AmendOn(String tablename, InputManager im)
    {
        Vector fields = im.getDBOModel().getDBFieldsInVector();
        String amended = im.getDBOModel().getCategory() + tablename;
        boolean hasamended = false;
        for (int i = 0; i < fields.size(); i++)
        {
            DBField f = (DBField)fields.elementAt(i);
            if (f.TableName.equalsIgnoreCase(tablename)) return f.TableName;
            if (f.TableName.equalsIgnoreCase(amended)) hasamended = true;
        }
        return hasamended ? amended : tablename;
    }

    /** A field name made fully qualified: a bare name belongs to the model's table. */
    public static String FQNameAmend(String fieldname, InputManager im)
    {
        String table = TableNameOf(fieldname);
        if (table.length() == 0) return im.getDBOModel().getTblName() + "." + fieldname;
        return AmendOn(table, im) + "." + FieldNameOf(fieldname);
    }

    /** Does the rule apply at action (1 new, 3 modify)? */
    static boolean Applies(Properties rule, int action)
    {
        String when = rule.getProperty("When", "allways").trim().toLowerCase();
        if (when.equals("allways") || when.equals("always")) return true;
        if (when.equals("new")) return action == 1;
        if (when.equals("modify")) return action == 3;
        return false;
    }

    /** The value a fill rule gives, from the other input fields of im where it names them. */
    static String ValueOf(Properties rule, InputManager im) throws SqlException
    {
        String filler = SqlUtils.GetProperty(rule, "Filler").trim();
        if (filler.equals(FILL_WITH_VALUE))
            return SqlUtils.GetProperty(rule, "Value");
        if (filler.equals(FILL_WITH_OTHER_INPUT_FIELDS))
        {
            StringBuffer sb = new StringBuffer();
            StringTokenizer st = new StringTokenizer(SqlUtils.GetProperty(rule, "Input"), ",");
            while (st.hasMoreTokens())
            {
                InputField other = im.getInputField(FQNameAmend(st.nextToken().trim(), im));
                String text = other.getTheText();
                if (text == null || text.length() == 0) continue;
                if (sb.length() > 0) sb.append(" ");
                sb.append(text);
            }
            return sb.toString();
        }
        throw new SqlException("FillFactory", "Unknown filler: " + filler);
    }
}
