package telvilia.ext;

import java.io.Serializable;

/**
 * A byte payload kept as its own copy.
 */
public class ByteArray implements Serializable
{
  private byte[] Content;

  public ByteArray(byte[] data)
  {
    Content = data == null ? null : data.clone();
  }

  /** A copy of the bytes */
  public byte[] getContent()
  {
    return Content == null ? null : Content.clone();
  }
}
