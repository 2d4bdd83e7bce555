/*
 * Keeps a process-wide registry that maps a skin type and skin ID to an image file name, and
 * builds SkinPanel instances from it. prepare reads numbered SkinID/SkinImage pairs from a
 * resource bundle into SKINS once per type. It also remembers the applet URL or the application
 * directory used to resolve files. createSkinPanel looks the name up, falling back to the global
 * type, and putGlobalSkinData adds entries under the global type. Every method here touches the
 * shared static maps and fields only while holding LOCKABLE, so prepare for a type must run before
 * panels of that type are created.
 */
package telvilia.gau;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import telvilia.util.UTIL_;

public class SkinPanelFactory {

    // Fields

    static String GLOBAL_TYPE = new String();

    /**
     * Keys are type + "_" + skinid, so type "main" and ID "back" give "main_back". Values are
     * image file names relative to the applet URL or to the base directory.
     */
    static SortedMap SKINS = new TreeMap(); // String -> String

    static String APP_BASE_DIR = null;
    static URL APPLET_URL = null;
    static Object LOCKABLE = new Object();
    static SortedMap TYPES = new TreeMap();

    public static void prepare(String type,
                               String propfilename,
                               boolean isglobal,
                               URL appleturl,
                               String appbasedir) {
        // Note: appleturl can be null for applications

        synchronized (LOCKABLE) {
            // The global type is recorded before the already-registered check, so a repeated call
            // with isglobal still switches the global fallback to this type.
            if (isglobal)
                GLOBAL_TYPE = new String(type);
            // Each type loads its bundle only once, and a later call for the same type changes
            // nothing else.
            if (TYPES.containsKey(type))
                return;

            if (appbasedir != null)
                APP_BASE_DIR = new String(appbasedir);
            if (appleturl != null) {
                try {
                    APPLET_URL = new URL(appleturl.toString());
                } catch (MalformedURLException mue) {
                    ;
                }
            }

            // Reading parameters from the properties file

            ResourceBundle PROP = null;
            try {
                PROP = ResourceBundle.getBundle(propfilename);
            } catch (MissingResourceException e) {
                UTIL_.RunError(propfilename + " properties file not found.",
                               e);
            }

            String key = new String();
            String value = new String();
            String skinid = new String();
            String skinfile = new String();

            // Entries are numbered from 1 and read until the first number that lacks either key.
            // With 1.* and 2.* present but 3.SkinID absent, two skins are stored. A gap such as a
            // missing 2.* hides 3.* and every later entry.
            int ii = 1;
            boolean end = false;
            while (!end) {
                try {
                    key = "" + ii + ".SkinID";
                    value = PROP.getString(key);
                    skinid = value;

                    key = "" + ii + ".SkinImage";
                    value = PROP.getString(key);
                    skinfile = value;

                    SKINS.put(new String(type + "_" + skinid),
                              new String(skinfile));

                    ii++;
                } catch (MissingResourceException e) {
                    end = true;
                }
            }

            // The type is registered only after all its skins are read, and this entry is what the
            // containsKey check above tests.
            TYPES.put(new String(type), new String(propfilename));
        } // synchronized
    }

    public static SkinPanel createSkinPanel(String type, String skinid) {
        String skinfilename = getSkinFileName(type, skinid);

        // An unknown skin is reported, but the caller still gets a panel built with a null image
        // rather than null.
        if (skinfilename == null) {
            UTIL_.RunError("Unknown skin: " + type + "," + skinid);
            Image image = null;
            return new SkinPanel(image);
        }

        SkinPanel skin;
        synchronized (LOCKABLE) {
            if (APPLET_URL != null)
                skin = new SkinPanel(APPLET_URL, skinfilename);
            else
                skin = new SkinPanel("file:///" + APP_BASE_DIR + "/" + skinfilename);
        }

        return skin;
    }

    /**
     * Falls back to the global type's entry for the same id and returns null if neither type has
     * one. This method locks LOCKABLE.
     */
    private static String getSkinFileName(String type,
            String skinid) {
        // Returns null if not found

        synchronized (LOCKABLE) {
            String key = new String(type + "_" + skinid);
            String filename = (String) SKINS.get(key);
            if (filename == null) {
                // Not found, trying with Global 

                key = new String(GLOBAL_TYPE + "_" + skinid);
                filename = (String) SKINS.get(key);
            }

            return filename;
        }
    }

    public static void putGlobalSkinData(String skinid, String skinfilename) {
        synchronized (LOCKABLE) {
            // The key uses the global type in effect at call time. Entries added before the global
            // prepare therefore sit under a different prefix than later lookups use.
            String key = new String(GLOBAL_TYPE + "_" + skinid);
            String value = new String(skinfilename);

            SKINS.put(key, value);
        }
    }

    public static String getContentAsString() {
        synchronized (LOCKABLE) {
            return "[telvilia.gau.SkinPanelFactory: TYPES=" + TYPES + "    SKINS=" + SKINS
                   + "]";
        }
    }

}
// class SkinPanelFactory
