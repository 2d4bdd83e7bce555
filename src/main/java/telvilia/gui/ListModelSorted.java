/*
 * Keeps list items ordered by their toString text. The TreeMap is the real store, and every read
 * builds a fresh Vector from its values. Each change updates the map, then clears and refills the
 * inherited DefaultListModel storage so that the unoverridden getSize stays in step. This refill
 * also fires the superclass removal and addition events before any explicit contentsChanged. Index
 * arguments to the insertion methods are ignored, because an item's position follows from the sort
 * order.
 */
package telvilia.gui;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * Az elemek szöveges alakja alapján rendezett ListModel objektum
 */
public class ListModelSorted extends DefaultListModel
{
/**
 * Keyed by toString, so a second item with the same text replaces the first: adding objects
 * printed as "b", "a", "a" leaves two entries, ordered "a", "b".
 */
private SortedMap ItemsInMap = new TreeMap();

private Vector getElementsInVector()
{
   Vector v = new Vector(ItemsInMap.size());
   // feltöltjük a vektort
   Iterator it = ItemsInMap.values().iterator();
   while (it.hasNext()) {
      v.addElement( it.next() );
   }
   return v;	
}

/**
 * Feltölti a vektorból a listmodelt
 */
private void setElementsFromVector(Vector v)
{
   super.clear();
   
   int n = v.size();
   for (int i = 0; i < n; i++) {
      super.addElement( v.elementAt(i) );
   }
}

/**
 * Reads from the map rather than the refilled storage; an out-of-range index throws
 * ArrayIndexOutOfBoundsException from the Vector.
 */
public Object getElementAt(int index)
{
   Vector v = getElementsInVector();
   return v.elementAt(index);
}

public Enumeration elements()
{
   return getElementsInVector().elements();
}

public int indexOf(Object elem)
{
   return getElementsInVector().indexOf(elem);
}

public int indexOf(Object elem, int index)
{
   return getElementsInVector().indexOf(elem, index);
}

public int lastIndexOf(Object elem)
{
   return getElementsInVector().lastIndexOf(elem);
}

public int lastIndexOf(Object elem, int index)
{
   return getElementsInVector().lastIndexOf(elem, index);
}

public Object elementAt(int index)
{
   return getElementsInVector().elementAt(index);
}

public Object firstElement()
{
   return getElementsInVector().firstElement();
}

public Object lastElement()
{
   return getElementsInVector().lastElement();
}

public void setElementAt(Object obj, int index)
{
   Vector v = getElementsInVector();
   Object o = v.elementAt(index);
   // The old element is found by position and removed by its text key; the event reports the new
   // element's sorted position, not the given index.
   ItemsInMap.remove(o.toString());
   
   ItemsInMap.put( obj.toString(), obj );
   
   v = getElementsInVector();
   int i = v.indexOf(obj);
   setElementsFromVector(v);
   
   fireContentsChanged(this, i, i);
}


public void removeElementAt(int index)
{
   Vector v = getElementsInVector();
   Object o = v.elementAt(index);
   ItemsInMap.remove(o.toString());
   
   v = getElementsInVector();
   setElementsFromVector(v);
}

public void insertElementAt(Object obj, int index)
{
   ItemsInMap.put( obj.toString(), obj );
   
   Vector v = getElementsInVector();
   setElementsFromVector(v);
   int i = v.indexOf(obj);
   
   fireContentsChanged(this, i, i);
}

public void addElement(Object obj)
{
   ItemsInMap.put( obj.toString(), obj );
   
   Vector v = getElementsInVector();
   setElementsFromVector(v);
   int i = v.indexOf(obj);
   
   fireContentsChanged(this, i, i);
}

public boolean removeElement(Object obj)
{
   boolean removed = false;
   Vector v = getElementsInVector();
   int index = v.indexOf(obj);
   // The element is found through equals on the sorted copy, then removeElementAt drops it through
   // its text key.
   if (index > -1) {
      removed = true;
      removeElementAt(index);
   }
   return removed;
}

public void removeAllElements()
{
   ItemsInMap.clear();
   setElementsFromVector( getElementsInVector() );
}

public Object get(int index)
{
   return getElementsInVector().elementAt(index);
}

public Object set(int index, Object element)
{
   Vector v = getElementsInVector();
   Object o = v.elementAt(index);
   ItemsInMap.remove(o.toString());
   
   ItemsInMap.put( element.toString(), element );
   
   v = getElementsInVector();
   int i = v.indexOf(element);
   setElementsFromVector(v);
   
   fireContentsChanged(this, i, i);
   
   return o;
}

public void add(int index, Object element)
{
   // The index argument is unused; the element lands at its sorted position, which the event
   // reports.
   ItemsInMap.put( element.toString(), element );
   
   Vector v = getElementsInVector();
   int i = v.indexOf(element);
   setElementsFromVector(v);
   
   fireContentsChanged(this, i, i);
}
public Object remove(int index)
{
   Vector v = getElementsInVector();
   Object o = v.elementAt(index);
   
   removeElementAt(index);
   
   return o;
}

public void clear()
{
   ItemsInMap.clear();
   setElementsFromVector( getElementsInVector() );
}

public void removeRange(int fromIndex, int toIndex)
{
   Vector v = getElementsInVector();
   // Walks from toIndex down to fromIndex, both inclusive, so earlier positions in the copy stay
   // valid as later ones are dropped; removing positions 1 to 2 of [a, b, c, d] leaves [a, d]. The
   // explicit event covers only the entry before the range and is skipped when fromIndex is 0.
   for (int i = toIndex; i >= fromIndex; i--) {
      Object o = v.elementAt(i);
      ItemsInMap.remove(o.toString());
      v.removeElementAt(i);
   }
   setElementsFromVector( getElementsInVector() );
   
   // törlés utáni esemény indítása
   if (fromIndex > 0)
      fireContentsChanged(this, fromIndex-1, fromIndex-1);
}

}
