package telvilia.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class Base64Test
{
  @Test
  public void roundTripOverLines() throws IOException
  {
    byte[] data = new byte[1000];
    new Random(7).nextBytes(data);
    String text = Base64Encoder.encodeBuffer(data);
    String[] lines = text.split("\n");
    assertTrue(lines.length > 1);
    for (int i = 0; i < lines.length; i++) assertTrue(lines[i].length() <= 76);
    assertArrayEquals(data, Base64Decoder.decodeBuffer(text));
    assertEquals("QWxtYQ==", Base64Encoder.encode("Alma".getBytes()));
  }

  @Test
  public void malformedInputIsRefused()
  {
    try
    {
      Base64Decoder.decodeBuffer("QWx*YQ==");
      fail("a character outside the alphabet must be refused");
    }
    catch (IOException expected)
    {
    }
  }
}
