package telvilia.tsa.util;

import java.util.Vector;

/**
 * A Vector constructed directly from an Object[].
 */
class ArrayVector extends Vector
{
  /**
   * Construct from array.
   */
  public ArrayVector(Object[] array)
  {
    // Capacity is about 10% above the length, e.g. 20 gives 22. Integer division makes 5 give 5.
    super((array.length * 11) / 10);
    // Elements are copied straight into elementData, skipping per-element adds.
    System.arraycopy(array, 0, elementData, 0, array.length);
    elementCount = array.length;
  }
}
