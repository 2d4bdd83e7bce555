package telvilia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

public class UTIL_TextTest
{
  @Test
  public void paramLinesOfTheProgramStart()
  {
    Hashtable h = new Hashtable();
    UTIL_Text.PutToHashFromParamLine(h, "locale=hu_HU");
    UTIL_Text.PutToHashFromParamLine(h, " time-stamping =false");
    UTIL_Text.PutToHashFromParamLine(h, "upload-url=http://127.0.0.1:8080/up?a=1&b=2");
    UTIL_Text.PutToHashFromParamLine(h, "xsl-url=");
    assertEquals("hu_HU", h.get("locale"));
    assertEquals("false", h.get("time-stamping"));
    assertEquals("http://127.0.0.1:8080/up?a=1&b=2", h.get("upload-url"));
    assertEquals("", h.get("xsl-url"));
  }

  @Test
  public void malformedParamLinesPutNothing()
  {
    Hashtable h = new Hashtable();
    UTIL_Text.PutToHashFromParamLine(h, "_EnableSplashWindow");
    UTIL_Text.PutToHashFromParamLine(h, "=value");
    UTIL_Text.PutToHashFromParamLine(h, "   =x");
    UTIL_Text.PutToHashFromParamLine(h, null);
    assertTrue(h.isEmpty());
  }

  @Test
  public void replaceAndCount()
  {
    assertEquals("KissAnna", UTIL_Text.Replace("Kiss Anna", " ", ""));
    assertEquals("yyyy.MM.dd", UTIL_Text.Replace("yy.MM.dd", "yy", "yyyy"));
    assertEquals("abc", UTIL_Text.Replace("abc", "", "x"));
    assertEquals(2, UTIL_Text.CountOfOccurence("a\u00A7b\u00A7c", "\u00A7"));
    assertEquals(1, UTIL_Text.CountOfOccurence("aaa", "aa"));
    assertEquals(0, UTIL_Text.CountOfOccurence(null, "a"));
  }

  @Test
  public void fileNamesAndAccents()
  {
    assertEquals("arvizturo tukorfurogep", UTIL_Text.ToNonAccent("\u00e1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p"));
    assertEquals("2026-12-17_03-25-48", UTIL_Text.ToFileName("2026-12-17 03-25-48"));
    assertEquals("E_alairo", UTIL_Text.ToFileName("E/al\u00e1\u00edr\u00f3"));
    assertFalse(UTIL_Text.ToFileName("a:b*c?").matches(".*[:*?].*"));
    assertEquals("Kiss.Anna", UTIL_Text.RemoveSpaces(" Kiss .Anna "));
    assertEquals("", UTIL_Text.RemoveSpaces(null));
  }

  @Test(expected = IOException.class)
  public void emptyPasswordGivesNoKey() throws IOException
  {
    UTIL_.GenerateKey("", 128);
  }
}
