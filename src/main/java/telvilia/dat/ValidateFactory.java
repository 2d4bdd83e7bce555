package telvilia.dat;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Vector;

import telvilia.gui.InputField;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * Checks the input fields that have a validation rule (VisualField.ValidateInfo, PROPERTY keys
 * 'Pattern' (a regular expression), 'MinLength', 'MaxLength', 'Min', 'Max' and 'Message', the
 * text shown when the value breaks the rule). Empty fields are left to the check for empty
 * fields.
 */
public class ValidateFactory
{
    /** The messages of the broken rules, one a line; empty when every value is valid. */
    public static String FillAndValidateAll(InputManager im) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        Vector visual = im.getDBOModel().getVisualFieldsInVector();
        for (int i = 0; i < visual.size(); i++)
        {
            VisualField vifi = (VisualField)visual.elementAt(i);
            if (!vifi.HasValidateInfo || UTIL_.Empty(vifi.ValidateInfo)) continue;
            InputField infi = im.getInputField(vifi.getFQName());
            String text = infi.getTheText();
            if (UTIL_.Empty(text)) continue;
            Properties rule = SqlUtils.ParseIntoProperties(vifi.ValidateInfo);
            if (!valid(text, rule))
            {
                if (sb.length() > 0) sb.append(UTIL_.CRLF);
                sb.append(vifi.fieldCapitalLabel()).append(" ");
                sb.append(rule.getProperty("Message", "'" + text + "' is not valid"));
            }
        }
        return sb.toString();
    }

    private static boolean valid(String text, Properties rule)
    {
        String pattern = rule.getProperty("Pattern");
        if (pattern != null && !text.matches(pattern)) return false;
        String min = rule.getProperty("MinLength");
        if (min != null && text.length() < Integer.parseInt(min.trim())) return false;
        String max = rule.getProperty("MaxLength");
        if (max != null && text.length() > Integer.parseInt(max.trim())) return false;
        String low = rule.getProperty("Min");
        String high = rule.getProperty("Max");
        if (low != null || high != null)
        {
            BigDecimal value;
            try
            {
                value = new BigDecimal(text.trim().replace(',', '.'));
            }
            catch (NumberFormatException e)
            {
                return false;
            }
            if (low != null && value.compareTo(new BigDecimal(low.trim())) < 0) return false;
            if (high != null && value.compareTo(new BigDecimal(high.trim())) > 0) return false;
        }
        return true;
    }
}
