package telvilia.dais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import telvilia.sql.DerbyTestBase;

public class DAISTest extends DerbyTestBase
{
    private void codes() throws Exception
    {
        sql("CREATE TABLE GlxyCountry (RID INTEGER, Country2Code VARCHAR(2))",
            "CREATE TABLE DaisDevice (RID INTEGER, Code VARCHAR(10))",
            "CREATE TABLE GlxyOrgUnit (RID INTEGER, Code VARCHAR(10))",
            "CREATE TABLE DaisDocTypeDef (RID INTEGER, ForShortName VARCHAR(40), Code VARCHAR(10), LifeCycle INTEGER)",
            "INSERT INTO GlxyCountry VALUES (36, 'HU'), (49, 'DE')",
            "INSERT INTO DaisDevice VALUES (7, 'PRN1')",
            "INSERT INTO GlxyOrgUnit VALUES (3, 'HQ')",
            "INSERT INTO DaisDocTypeDef VALUES (12, 'Invoice', 'INV', 5)");
    }

    @Test
    public void idsAreDiagnosedFromTheFileName() throws Exception
    {
        codes();
        Vector v = DAIS_.DiagnoseIDsFromFileName("/in/deprn1_HQ_INV_0001.pdf", Jdbc, "DaisDocument");
        assertEquals("", v.elementAt(4));
        assertEquals(49, ((Integer)v.elementAt(0)).intValue());
        assertEquals(7, ((Integer)v.elementAt(1)).intValue());
        assertEquals(3, ((Integer)v.elementAt(2)).intValue());
        assertEquals(12, ((Integer)v.elementAt(3)).intValue());
        assertEquals("Invoice", DAIS_.DetermineDocTypeShortName(12, Jdbc, "DaisDocument"));
    }

    @Test
    public void unknownCodesAreLogged() throws Exception
    {
        codes();
        Vector v = DAIS_.DiagnoseIDsFromFileName("HUSCAN_XX_INV_0002.pdf", Jdbc, "DaisDocument");
        assertEquals(36, ((Integer)v.elementAt(0)).intValue());
        assertEquals(0, ((Integer)v.elementAt(1)).intValue());
        assertEquals(0, ((Integer)v.elementAt(2)).intValue());
        assertEquals(12, ((Integer)v.elementAt(3)).intValue());
        String log = (String)v.elementAt(4);
        assertTrue(log, log.contains("Code 'SCAN' not found in DaisDevice table"));
        assertTrue(log, log.contains("Code 'XX' not found in GlxyOrgUnit table"));
    }
}
