/*
 * Holds one look-and-feel choice: a native name, a display name, a class name or ".theme" file
 * name, and a group. The constructor copies each string and sets IsClass from the name's ending.
 * Equality and hashing use the first three names, while ordering uses NativeName alone.
 */
package telvilia.gui.plaf;

import telvilia.util.UTIL_;

public class ThemeItem implements Comparable
{
    public String NativeName;
    public String HumanName;
    public String ClassOrThemeName;
    public String GroupName;
    public boolean IsClass;         //False when ClassOrThemeName names a ".theme" file rather than a class

    public ThemeItem(String nativename, String humanname, String classorthemename, String groupname) {
        NativeName = new String(nativename);
        HumanName = new String(humanname);
        ClassOrThemeName = new String(classorthemename);
        GroupName = new String(groupname);
        IsClass = true;

        // The suffix is compared exactly, so "Dark.theme" clears IsClass but "Dark.THEME" leaves
        // it true.
        String suffix = UTIL_.Right(ClassOrThemeName, 6);
        if (suffix.equals(".theme"))
            IsClass = false;
    }

    public boolean equals(Object o) {
        boolean same = false;

        if (o != null) {
            // Exact class match means a subclass instance is never equal.
            if (o.getClass() == this.getClass()) {
                ThemeItem oi = (ThemeItem) o;
                if (oi == this)
                    same = true;
                else if ( ((oi.NativeName.equals(this.NativeName)) &&
                        (oi.HumanName.equals(this.HumanName))) &&
                        (oi.ClassOrThemeName.equals(this.ClassOrThemeName)))

                    same = true;
            }
        }

        return same;
    }

    public int hashCode() {
        // Mixes the same three fields equals checks, so equal items hash alike.
        int h = NativeName.hashCode();
        h = 31 * h + HumanName.hashCode();
        h = 31 * h + ClassOrThemeName.hashCode();
        return h;
    }

    public int compareTo(Object o) {
        // Null or another class yields 1; items sharing NativeName compare as 0 even when equals
        // is false.
        int retval = 1;

        if (o != null) {
            if (o.getClass() == this.getClass()) {
                ThemeItem oi = (ThemeItem) o;
                retval = NativeName.compareTo(oi.NativeName);
            }
        }

        return retval;
    }
}
