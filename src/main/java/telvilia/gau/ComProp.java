/*
 * Loads numbered keys from a resource bundle into the shared REGISTRY and answers lookups that
 * fall back from a local group to group "0". prepare reads global items 0.N.ComponentName,
 * PropertyName and PropertyValue for N = 1, 2 and up, then reads items 1 up to the highest global
 * index for each enabled local group. getPropAsString and getPropAsBoole read values, putLocalProp
 * and putGlobalProp add them, and the getComponentNamesStartsWith methods list component names of
 * one group. No write here replaces a value already stored, so the first value stored for a name
 * is the one kept.
 */
package telvilia.gau;

import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.util.UTIL_;

/**
 * Process-wide registry mapping group id string ("0" for global, "1".."n" for local groups) to
 * component name, then property name, then value. All access locks
 * LOCKABLE.
 */
public class ComProp {

    /**
     * Group ids are stored as strings such as "3", so the order is lexical: "10" sorts before "2".
     */
    static SortedMap REGISTRY = new TreeMap();
    static Object LOCKABLE = new Object();

/**
 * Betolti a propfilename nevu properti fileban levo global es lokalis parametereket es a registry-be teszi oket.
 * @param propfilename String
 */
public static void prepare(String propfilename) {

    // The whole load runs under the lock, so readers wait until this call has finished.
    synchronized (LOCKABLE) { // !

ResourceBundle PROP = null;
try {
    PROP = ResourceBundle.getBundle(propfilename);
}
catch( MissingResourceException e ) {
    // A missing bundle is reported through RunError and leaves the registry unchanged.
    UTIL_.RunError(propfilename+" properties file not found.",e);
    return;
}

    TreeMap map1 = null;
    TreeMap map2 = null;
    String componentname = new String();
    String propertyname = new String();
    String propertyvalue = new String();

    int localGroup = 0;

    int itemIndex = 1;
    int max = 0;
    boolean end = false;

    // GLOBAL

    while (! end) {
        // Global indexes must have no gaps: the first index with any of the three keys missing
        // ends the scan, so with items 1, 2 and 4, item 4 is never read and max ends as 2.
        try {
            componentname = PROP.getString("0."+itemIndex+".ComponentName");
            propertyname = PROP.getString("0."+itemIndex+".PropertyName");
            propertyvalue = PROP.getString("0."+itemIndex+".PropertyValue");

            if (REGISTRY.get("0") == null) {
                REGISTRY.put(new String("0"), new TreeMap());
            }
            map1 = (TreeMap)REGISTRY.get("0");
            if (map1.get(componentname) == null) { // 1-szor kell beirni a compo-t
                map1.put(new String(componentname), new TreeMap());
            }
            map2 = (TreeMap)map1.get(componentname);
            // A property already present, from an earlier prepare or a put, keeps its value.
            if (map2.get(propertyname) == null) {
                map2.put(new String(propertyname), new String(propertyvalue));
            }

            // max holds the last global index read and caps the local scan below.
            max = itemIndex;
            itemIndex++;
        }
        catch (MissingResourceException e) {
            end = true;
        }
    }

int countoflocals = 0;

// A missing or non-numeric NumberOfLocalGroups leaves the count at 0, so no local group is loaded.
try {
    String value = PROP.getString("NumberOfLocalGroups");
    countoflocals = Integer.parseInt(value);
}
catch (MissingResourceException e) {}
catch (NumberFormatException e) {
} // nem integer

// LOKALIS

localGroup = 1;
while (localGroup <= countoflocals) {

boolean exist = true;
String enabled = "FALSE";

    try {
        enabled = PROP.getString(localGroup+".Enabled");
    } catch (MissingResourceException e) {
        exist = false;
    }

    // A group is loaded only when its N.Enabled key exists and equals TRUE in any letter case.
    if (exist) if (enabled.equalsIgnoreCase("TRUE")) {

        if (REGISTRY.get(localGroup+"") == null) {
            REGISTRY.put(new String(localGroup+""), new TreeMap());
        }
        map1 = (TreeMap)REGISTRY.get(localGroup+"");

        itemIndex = 1;
        // Local items run from 1 to max, so a local group can hold no more items than the global
        // section. Gaps are allowed here: with max 3 and only 2.1 and 2.3 present, both are
        // loaded.
        while (itemIndex <= max) {

try {
            componentname = PROP.getString(localGroup+"."+itemIndex+".ComponentName");
            propertyname = PROP.getString(localGroup+"."+itemIndex+".PropertyName");
            propertyvalue = PROP.getString(localGroup+"."+itemIndex+".PropertyValue");

            if (map1.get(componentname) == null) {
                map1.put(new String(componentname), new TreeMap());
            }
            map2 = (TreeMap)map1.get(componentname);
            if (map2.get(propertyname) == null) {
                map2.put(new String(propertyname), new String(propertyvalue));
            }
} catch (MissingResourceException e) {
}
            itemIndex++;

        } // while

    } // enabled

    localGroup++;
} // while

    } // synchronized

} // prepare

    /**
     *
     * @param localgroupid int
     * @param componentname String
     * @param propertyname String
     * @return String
     */
public static String getPropAsString(int localgroupid, String componentname, String propertyname) {

    // Looks in the local group first and then in group "0"; the value comes back trimmed, and null
    // means the name is in neither. With localgroupid 0, both steps read the same group.
    String rets = null;
    TreeMap map1 = null;
    TreeMap map2 = null;
    boolean found = false;

    synchronized (LOCKABLE) {

        // LOKALIS

        map1= (TreeMap)REGISTRY.get(localgroupid+"");
        if (map1 == null) {
        }
        else {

            map2= (TreeMap)map1.get(componentname);
            if (map2 == null) {
            }
            else {

                rets= (String)map2.get(propertyname);
                if (rets == null) {
                }
                else {
                    rets = rets.trim();
                    found = true;
                }
            }
        }
        // GLOBAL

        if (! found) {
            map1= (TreeMap)REGISTRY.get("0");
            if (map1 == null) {
            }
            else {

                map2= (TreeMap)map1.get(componentname);
                if (map2 == null) {
                }
                else {

                    rets= (String)map2.get(propertyname);
                    if (rets == null) {
                    }
                    else {
                        rets = rets.trim();
                        found = true;
                    }
                }
            }
        }

    } // lock

    return rets;
}

    /**
     *
     * @param localgroupid int
     * @param componentname String
     * @param propertyname String
     * @return boolean
     */
public static boolean getPropAsBoole(int localgroupid, String componentname, String propertyname) {

    boolean retval = false;
    String s = getPropAsString(localgroupid,componentname,propertyname);
    // Anything UTIL_.Empty rejects gives false; otherwise only a case-insensitive TRUE gives true,
    // so "yes" or "1" give false.
    if (UTIL_.Empty(s)) return retval;

    if (s.equalsIgnoreCase("TRUE")) retval = true;

    return retval;
}

    /**
     *
     * @param localgroupid int
     * @param componentname String
     * @param propertyname String
     * @param propertyvalue String
     */
    public static void putLocalProp(int localgroupid, String componentname, String propertyname, String propertyvalue) {

    TreeMap map1 = null;
    TreeMap map2 = null;
    boolean found = false;

    synchronized (LOCKABLE) {

    // Group and component maps are created on demand; an existing property is left as it is, so
    // this cannot change a value that is already set.
    if (REGISTRY.get(localgroupid+"") == null) {
        REGISTRY.put(new String(localgroupid+""), new TreeMap());
    }

        map1 = (TreeMap)REGISTRY.get(localgroupid+"");

        if (map1.get(componentname) == null) {
            map1.put(new String(componentname), new TreeMap());
        }
        map2 = (TreeMap)map1.get(componentname);

        if (map2.get(propertyname) == null) {
            map2.put(new String(propertyname), new String(propertyvalue));
        }

    } // lock

    }

    public static void putGlobalProp(String componentname, String propertyname, String propertyvalue) {
        // Group 0 is the fallback for every local lookup.
        putLocalProp(0, componentname, propertyname, propertyvalue);
    }

    /**
     * Visszaadja a localgroupbol azon komponens neveket, amelyek a
     * patternel kezdodnek.
     * A master group-ban levoket nem adja hozza.
     * @param localgroupid int
     * @param pattern String
     */
public static Vector getComponentNamesStartsWithFromLocal(int localgroupid,
                                                          String pattern) {

    Vector v = new Vector();
    if (UTIL_.Empty(pattern)) return v;

    // Only the pattern is trimmed, not the stored names, and the prefix match is case-sensitive.
    pattern = pattern.trim();

    TreeMap map1 = null;
    TreeMap map2 = null;

    synchronized (LOCKABLE) {

        // LOKALIS

        map1= (TreeMap)REGISTRY.get(localgroupid+"");
        // Only the requested group is searched, with no global fallback; an unknown group gives an
        // empty Vector, and the names come back in the map's sorted order.
        if (map1 != null) {
            Iterator it;
            for (it = map1.keySet().iterator(); it.hasNext(); ) {
                String item = (String) it.next();
                if (item.startsWith(pattern)) {
                    v.addElement(new String(item));
                }

            }
        }

    } // lock

    return v;
}

    /**
     *
     * @param pattern String
     * @return Vector
     * @see ComProp#getComponentNamesStartsWithFromLocal
     */
    public static Vector getComponentNamesStartsWithFromGlobal(String pattern) {
        return getComponentNamesStartsWithFromLocal(0, pattern);
    }

    public static String getContentAsString() {
        // Reads the registry while holding LOCKABLE.
        synchronized (LOCKABLE) {
            return "[telvilia.gau.ComProp: REGISTRY="+REGISTRY+"]";
        }
    }
}
