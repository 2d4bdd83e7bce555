package telvilia.tsa.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The objects in an enumeration are retrieved form an array.
 */
public class ArrayEnumeration implements Enumeration
{
  private Object[] array;
  private int position;
  private int length;

  /**
   * Only array constructor, the complete array will be added.
   */
  public ArrayEnumeration(Object[] array)
  {
    this.array = array;
    length = array.length;
    position = 0;
  }

  /**
   * Creates an <code>Enumeration</code> for <i>length</i> number of first elements in the array.
   */
  public ArrayEnumeration(Object[] array, int length)
  {
    this.array = array;
    // length is not checked against array.length. The array is not copied, so later changes to it
    // are seen.
    this.length = length;
    position = 0;
  }

  /**
   * Enumerates elements from the array.
   *
   * @exception NoSuchElementException if array index is out of range
   */
  synchronized public Object nextElement()
  {
    // Synchronized so position++ is atomic between threads. The separate hasMoreElements check is
    // not atomic with it.
    if (position < length)
    {
      return array[position++];
    }
    StringBuffer buf = new StringBuffer();
    buf.append("Array index out of range: ");
    buf.append(position);
    buf.append(" >= ");
    buf.append(length);
    throw new NoSuchElementException(buf.toString());
  }

  /**
   * This controls if nextElement may be invoked or not.
   */
  public boolean hasMoreElements()
  {
    return (position < length);
  }
}
