/*
 * Collects the restriction lines stored under one parameter name in a Properties set and parses
 * each into a Restriction, keeping their order. A key with the plain name wins; otherwise numbered
 * keys are read from 1 upward. keyStr joins the elements' keys with "|".
 */
package telvilia.sql.client;

import java.util.Properties;
import java.util.Vector;

import telvilia.ext.client.App;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;

public class Restrictions {

  private Vector Elements; // Restriction
 
  public Restrictions(final Properties params, 
                      final App app) throws SqlException {
  
    this(params, "Restriction", app);
  } // Restrictions


  public Restrictions(final Properties params, 
                      final String paramname, 
                      final App app) throws SqlException {
    Elements = new Vector();
    Vector v = new Vector(); 
    // With both "Restriction" and "Restriction1" present only the plain key is read; with neither
    // the list stays empty.
    if (params.getProperty(paramname)!= null) {
      v.addElement(new String(params.getProperty(paramname)));
    } else if (params.getProperty(new StringBuffer().append(paramname).append("1").toString()) != null) {
      int i = 1;
      boolean end = false;
      // Stops at the first missing number, so Restriction1, Restriction2 and Restriction4 yield
      // two elements.
      while (!end) {
        String key = new StringBuffer().append(paramname).append(i).toString();
        if (params.getProperty(key)!= null) {
          v.addElement(new String(params.getProperty(key)));
        } else {
          end = true;
        }
        i++;
      }
    }
    int n = v.size();
    for (int i = 0; i < n; i++) {
      String line = (String)v.elementAt(i);
      // One bad line throws SqlException out of the constructor, so no partly filled object is
      // returned.
      Restriction restriction = new Restriction(line, paramname, app);
      Elements.addElement(restriction);
    }
  }


  public Restriction getRestrictionAt(int index) {
    return (Restriction) Elements.elementAt(index);
  }

  public int size() {
    return Elements.size();
  }


  /**
   * Two elements give their keyStr results as "first|second"; no elements give an empty string.
   */
  public String keyStr() {
    StringBuffer sb = new StringBuffer();
    int n = size();
    for (int i = 0; i < n; i++) {
      if (sb.length()>0){ sb.append("|");}
      Restriction restriction = getRestrictionAt(i);
      sb.append(restriction.keyStr());
    }
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    int n = size();
    for (int i = 0; i < n; i++) {
      Restriction restriction = getRestrictionAt(i);
      sb.append(restriction.toString());
      sb.append(UTIL_.CRLF);
    }
    return sb.toString();
  }


}
