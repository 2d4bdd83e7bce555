package telvilia.sig.der;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads DER objects from a stream. SEQUENCE gives DERSequence2, SET gives DERSet2, INTEGER
 * IntegerObject, BIT STRING SignatureValue, OCTET STRING DEROctetString2, OBJECT IDENTIFIER
 * DERTag, IA5String DERIA5String, a context tag [n] TaggedObject; any other primitive is kept as
 * a plain DERName with its identifier and contents.
 */
public class DERInputStream2 extends FilterInputStream
{
  public DERInputStream2(InputStream is)
  {
    super(is);
  }

  private int readLength() throws IOException
  {
    int length = read();
    if (length < 0)
    {
      throw new EOFException("EOF found when length expected");
    }
    if (length == 0x80)
    {
      throw new IOException("indefinite length found (not DER)");
    }
    if (length > 127)
    {
      int size = length & 0x7f;
      if (size > 4)
      {
        throw new IOException("DER length more than 4 bytes");
      }
      length = 0;
      for (int i = 0; i < size; i++)
      {
        int next = read();
        if (next < 0)
        {
          throw new EOFException("EOF found reading length");
        }
        length = (length << 8) + next;
      }
      if (length < 0)
      {
        throw new IOException("corrupted stream - negative length found");
      }
    }
    return length;
  }

  private void readFully(byte[] bytes) throws IOException
  {
    int off = 0;
    while (off < bytes.length)
    {
      int n = read(bytes, off, bytes.length - off);
      if (n < 0)
      {
        throw new EOFException("EOF encountered in middle of object");
      }
      off += n;
    }
  }

  /**
   * Reads the next object; null at the end of the stream.
   */
  public DERName readObject() throws IOException
  {
    int tag = read();
    if (tag == -1)
    {
      return null;
    }
    if ((tag & 0x1f) == 0x1f)
    {
      throw new IOException("high tag numbers are not supported");
    }

    byte[] bytes = new byte[readLength()];
    readFully(bytes);

    return buildObject(tag, bytes);
  }

  private DERName buildObject(int tag, byte[] bytes) throws IOException
  {
    if ((tag & 0xc0) == 0x80)
    {
      return buildTagged(tag, bytes);
    }

    switch (tag)
    {
    case 0x30:
      DERSequence2 seq = new DERSequence2();
      DERInputStream2 sIn = new DERInputStream2(new ByteArrayInputStream(bytes));
      for (DERName obj = sIn.readObject(); obj != null; obj = sIn.readObject())
      {
        seq.addObject(obj);
      }
      return seq;
    case 0x31:
      DERSet2 set = new DERSet2();
      DERInputStream2 cIn = new DERInputStream2(new ByteArrayInputStream(bytes));
      for (DERName obj = cIn.readObject(); obj != null; obj = cIn.readObject())
      {
        set.addObject(obj);
      }
      return set;
    case 0x02:
      return new IntegerObject(bytes);
    case 0x03:
      return SignatureValue.fromContents(bytes);
    case 0x04:
      return new DEROctetString2(bytes);
    case 0x06:
      return new DERTag(bytes);
    case 0x16:
      return new DERIA5String(bytes);
    default:
      if ((tag & 0x20) != 0)
      {
        throw new IOException("unknown constructed tag " + tag);
      }
      return new DERName(tag, bytes);
    }
  }

  /**
   * A context tag's contents are read as one object when they hold exactly one (explicit
   * tagging), as a sequence of objects when they hold several, and as an octet string when the
   * tag is primitive; a tag without contents is empty.
   */
  private DERName buildTagged(int tag, byte[] bytes) throws IOException
  {
    int tagNumber = tag & 0x1f;

    if ((tag & 0x20) == 0)
    {
      return new TaggedObject(false, tagNumber, new DEROctetString2(bytes));
    }
    if (bytes.length == 0)
    {
      return new TaggedObject(false, tagNumber);
    }

    ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
    DERInputStream2 dIn = new DERInputStream2(bIn);
    DERName first = dIn.readObject();

    if (bIn.available() == 0)
    {
      return new TaggedObject(true, tagNumber, first);
    }

    DERSequence2 seq = new DERSequence2();
    seq.addObject(first);
    for (DERName obj = dIn.readObject(); obj != null; obj = dIn.readObject())
    {
      seq.addObject(obj);
    }
    return new TaggedObject(false, tagNumber, seq);
  }
}
