package telvilia.ext;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LingualTranslatorTest
{
  @Test
  public void translatesWhatTheBundleHasAndMarksTheRest()
  {
    Translator t = new LingualTranslator("telvilia.ext.testmessages", Locale.ENGLISH, null);
    assertEquals("Cancel", t.translateIt("M\u00e9gse"));
    assertEquals("Could not activate the Gold theme.",
        t.translateIt("A(z) {0} t\u00e9ma aktiviz\u00e1l\u00e1sa nem siker\u00fclt.", new Object[] { "Gold" }));
    assertEquals("???Nincs ilyen", t.translateIt("Nincs ilyen"));
    assertEquals("", t.translateIt(""));
  }
}
