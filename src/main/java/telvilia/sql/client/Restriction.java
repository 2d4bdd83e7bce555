/*
 * Parses one restriction line, a field name, a where type and an optional value separated by
 * commas, into a field, a SqlSelect where-type code and a value. Login-user placeholders in the
 * value are replaced from the App before validation. A line that fails validation raises
 * SqlException instead of producing an object. keyStr and toString render the parsed parts back as
 * text.
 */
package telvilia.sql.client;

import telvilia.ext.client.App;
import telvilia.sql.SqlException;
import telvilia.sql.SqlSelect;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class Restriction {

  public String FieldName;

  public int WhereType;

  public String Value;

  public String ParamName; // parameter name, "Restriction" by default

  public Restriction(final String line, 
                     final App app) throws SqlException {
    this(line, "Restriction", app);
  } // Restriction


  public Restriction(String line, 
                     final String paramname, 
                     final App app ) throws SqlException {
    String fieldname;
    int wheretype;
    String wheretypestring;
    String value;
    ParamName = paramname;
    StringBuffer sb = new StringBuffer();
    sb.append("Bad '");
    sb.append(paramname);
    sb.append("' parameter, line=");
    sb.append(" (");
    sb.append(line);
    sb.append(")");
    // The message is built before line is reassigned below, so it quotes the line exactly as
    // given.
    String msg2 = sb.toString();
    int j;
    j = line.indexOf(",");
    fieldname = UTIL_.Substr(line, 1, j).trim();
    line = UTIL_.Substr(line, (j + 2)).trim();
    // Only the first comma after the field name separates the where type from the value, so a
    // value such as "1,2,3" stays whole.
    j = line.indexOf(",");
    if (j != -1) { // wheretype and value
      wheretypestring = UTIL_.Substr(line, 1, j).trim();
      value = UTIL_.Substr(line, (j + 2)).trim();
    } else { // wheretype only
      wheretypestring = line;
      value = "" ;
    }
    // username substitutions
    if (!UTIL_.Empty(value)) {
      // Runs before the check below, so the check sees the expanded value; user code and name are
      // joined by string concatenation, so a null turns into the text "null".
      value = UTIL_Text.Replace(value, "@@LoginUserCode@@", ""+app.getLoginUserCode());
      value = UTIL_Text.Replace(value, "@@LoginUserName@@", ""+app.getLoginUserName());
      value = UTIL_Text.Replace(value, "@@LoginUserGroupIDs@@", app.getLoginUserGroupIDs());
    }

    // check wheretype string
    boolean ok = false;
    // -1 marks an unrecognised where-type string, which is rejected whatever the value.
    wheretype = SqlSelect.WhereTypeFromString(wheretypestring);
    if (wheretype != -1) { // valid wheretype 
      if (!UTIL_.Empty(value)) { // non-empty value
        ok   = true;
      } else {
        // these where types are accepted without a value
        if ((wheretype == SqlSelect.WHERE_ALL) || 
            (wheretype == SqlSelect.WHERE_LOGICAL_TRUE) ||
            (wheretype == SqlSelect.WHERE_LOGICAL_FALSE) ||
            (wheretype == SqlSelect.WHERE_ISNULL) ||
            (wheretype == SqlSelect.WHERE_ISNOTNULL)) {
          ok = true;
        }
      }
    }

    if (!ok) {
      throw new SqlException(paramname, msg2);
    } else {
      FieldName = new String(fieldname);
      WhereType = wheretype;
      Value = new String(value);
    }

  } // Restriction


  /**
   * Same text as toString but without the parameter name and braces; the value and its comma are
   * omitted when the value is empty.
   */
  public String keyStr() {
    StringBuffer sb = new StringBuffer();
    sb.append(FieldName);
    sb.append(",");
    sb.append(SqlSelect.WhereTypeToString(WhereType));
    if (!UTIL_.Empty(Value)) {
      sb.append(",");
      sb.append(Value);
    }
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    sb.append(ParamName);
    sb.append(": ");
    sb.append(FieldName);
    sb.append(",");
    sb.append(SqlSelect.WhereTypeToString(WhereType));
    if (!UTIL_.Empty(Value)) {
      sb.append(",");
      sb.append(Value);
    }
    sb.append("}");
    return sb.toString();
  }

}
