package telvilia.sig.der;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DER objects: identifier octet, definite length, contents.
 */
public class DEROutputStream2 extends FilterOutputStream
{
  public DEROutputStream2(OutputStream os)
  {
    super(os);
  }

  private void writeLength(int length) throws IOException
  {
    if (length > 127)
    {
      int size = 1;
      int val = length;

      while ((val >>>= 8) != 0)
      {
        size++;
      }

      write((byte)(size | 0x80));

      for (int i = (size - 1) * 8; i >= 0; i -= 8)
      {
        write((byte)(length >> i));
      }
    }
    else
    {
      write((byte)length);
    }
  }

  /**
   * Writes one object given its identifier octet and its content octets.
   */
  public void writeEncoded(int tag, byte[] bytes) throws IOException
  {
    write(tag);
    writeLength(bytes.length);
    write(bytes);
  }

  public void write(byte[] bytes) throws IOException
  {
    out.write(bytes, 0, bytes.length);
  }

  /**
   * Writes a DERName, or the DER object of a DEREncodable2; null is written as NULL.
   */
  public void writeObject(Object obj) throws IOException
  {
    if (obj == null)
    {
      writeEncoded(0x05, new byte[0]);
    }
    else if (obj instanceof DERName)
    {
      ((DERName)obj).encode(this);
    }
    else if (obj instanceof DEREncodable2)
    {
      ((DEREncodable2)obj).toDERObject().encode(this);
    }
    else
    {
      throw new IOException("object not DEREncodable2: " + obj.getClass().getName());
    }
  }
}
