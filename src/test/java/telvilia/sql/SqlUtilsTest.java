package telvilia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class SqlUtilsTest
{
    @Test
    public void settingsTextIsReadIntoProperties() throws Exception
    {
        Properties p = SqlUtils.ParseIntoProperties(
            "<PROPERTIES><PROPERTY key='Filler' value='telvilia.dat.FillWithValue'/>\n"
            + "<property key=\"Value\" value=\"it's\" /><PROPERTY key='Empty'/></PROPERTIES>");
        assertEquals(3, p.size());
        assertEquals("telvilia.dat.FillWithValue", p.getProperty("Filler"));
        assertEquals("it's", p.getProperty("Value"));
        assertEquals("", p.getProperty("Empty"));
        assertEquals(0, SqlUtils.ParseIntoProperties("no settings here").size());
    }

    @Test
    public void propertyWithoutKeyIsAnError()
    {
        try
        {
            SqlUtils.ParseIntoProperties("<PROPERTIES><PROPERTY value='x'/></PROPERTIES>");
            fail("a PROPERTY without key must be refused");
        }
        catch (SqlException e)
        {
            assertEquals("ParseIntoProperties", e.getSqlError().getCausedBy());
        }
    }

    @Test
    public void historySettingsWithoutKeyAreNotTakenForATableName()
    {
        try
        {
            SqlUtils.DetermineText("<PROPERTY key='Name' value='PartnerHistory'/><PROPERTY value='SIMPLE'/>");
            fail("a history setting with a PROPERTY without key must be refused");
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("PROPERTY without key"));
        }
    }
}
