package telvilia.tsa.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This builds a chained enumeration / vector.  Basically it takes one Enumeration 
 * / vector allows new Enumeration / vector elements to be chained onto it.
 */
public class ChainedEnumeration implements Enumeration {
/**
 * current is the enumeration being drained. remaining yields the enumerations still to come.
 */
private Enumeration current;
private Enumeration remaining;
  
  /**
   * Put the first enumeration into the chain, followed by the second enumeration 
   * @param e1 One enumeration to put into the vector to be chained
   * @param e2 Second enumeration to put into the vector to be chained
   */
  public ChainedEnumeration (Enumeration e1, Enumeration e2) {
    Vector v = new Vector();
    v.addElement(e1);
    v.addElement(e2);
    remaining = v.elements();
  }
	
	/**
	 * Create chained enumeration
	 * @param e1 enumeration of the enumerations to chain
	 */
  public ChainedEnumeration (Enumeration e1) {
    // Every element of e1 must itself be an Enumeration, or advancing throws ClassCastException.
    remaining = e1;
  }
  
  public Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException("No more elements");
    }
    // hasMoreElements has just positioned current on an enumeration with an element left.
    return current.nextElement();
  }

  public boolean hasMoreElements() {
    // Skips empty and null inner enumerations. Once everything is exhausted, remaining is set to
    // null, so later calls return false at once.
    while (current == null || !current.hasMoreElements()) {
      current = null;
      if (remaining == null || !remaining.hasMoreElements()) {
        remaining = null;
        return false;
      }
      current = (Enumeration) remaining.nextElement();
    }
    return true;
  }
  
}
