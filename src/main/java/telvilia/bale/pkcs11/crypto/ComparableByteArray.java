/*
 * Wraps a non-null byte array so it can be sorted and used as a key. compareTo orders arrays byte
 * by byte and, on a shared prefix, by length. equals and hashCode hand the contents to UTILS.
 */
package telvilia.bale.pkcs11.crypto;

import telvilia.bale.pkcs11.bridge.api.UTILS;

/** bytearray comparable object */
public class ComparableByteArray implements Comparable
{
  /** byte array */
  protected byte[] bytes;
  
  /** constructor from byte array */
  public ComparableByteArray(byte[] bytes)
  {
    super();
    if(bytes==null)
      throw new NullPointerException("null array");
    // The array is kept by reference, not copied, and getArray returns that same reference.
    this.bytes=bytes;
  }
  /////////////////////////////////////////////////
  // java.lang.Comparable interface start
  /////////////////////////////////////////////////
  public int compareTo(Object value)
  {
    ComparableByteArray oba=(ComparableByteArray)value;
    int result=0;
    for(int i=0; i<this.bytes.length;i++)
    {
      if(i>=oba.bytes.length)
        break;
      byte b1=this.bytes[i];
      byte b2=oba.bytes[i];
      // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
      if(b1<b2)
      {
        result=-1;
        break;
      }
      if(b1>b2)
      {
        result=1;
        break;
      }
    }
    // A zero result here means one array is a prefix of the other, so the shorter sorts first; for
    // example {1,2} against {1,2,3} gives -1.
    if(result==0)
    {
      if(this.bytes.length<oba.bytes.length)
        result=-1;
      else
      if(oba.bytes.length<this.bytes.length)
        result=1;
    }
    return(result);
  }
  /////////////////////////////////////////////////
  // java.lang.Comparable interface end
  /////////////////////////////////////////////////
  public boolean equals(Object obj)
  {
    boolean result=false;
    if(obj instanceof ComparableByteArray)
    {
      ComparableByteArray oba=(ComparableByteArray)obj;
      result=UTILS.Equals(this.bytes,oba.bytes);
    }
    return(result);
  }
  
  public byte[] getArray()
  {
    return(this.bytes);
  }
  public int hashCode()
  {
    return(UTILS.HashCode(this.bytes));
  }
}
