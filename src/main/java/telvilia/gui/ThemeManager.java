package telvilia.gui;

import java.io.InputStream;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.plaf.metal.MetalTheme;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.plaf.ThemeItem;
import telvilia.gui.plaf.VariableTheme;
import telvilia.util.UTIL_;

/** Provider for Metal themes, fixed or variable.
 * <P>
 * This collection handles all theme-related works, basically, builds up a collection of
 * themes with their properties, queries their names and descriptions, and reports
 * which one is the preferred one.
 */
public class ThemeManager
{
   /**
    * Sorted set of ThemeItem, relying on ThemeItem's natural ordering; items that compare equal
    * are kept once. It also serves as the lock for every rebuild.
    */
   private static SortedSet THEME_DEFS = new TreeSet();
   /**
    * Lookup by ThemeItem.NativeName, filled from THEME_DEFS at the end of each build; GetTheme()
    * reads it.
    */
   static SortedMap THEMES_MAP = new TreeMap();
   
   /** Initializes the 'themes' definition SortedSet structure.
     * The specified Assistant will be used for translating the theme group names. If null, the
     * application's assistant is used when available; otherwise the group names stay untranslated.
     */
   private static void initialize(AppAssistant assistant) {
     // Not forced: builds only while THEME_DEFS is empty, so a later assistant has no effect until
     // ReInitialize() is called.
     initialize(assistant, false);
   }
    
   /** Forces rebuilding of the theme definitions. */
   public static void ReInitialize() {
     initialize((AppAssistant) null, true);
   }
   
   /** Forces rebuilding of the theme definitions, using the specified Assistant for translations. */
   public static void ReInitialize(AppAssistant assistant) {
     initialize(assistant, true);
   }

   /**
    * Both collections are cleared and refilled under the THEME_DEFS lock, so two concurrent first
    * calls cannot add the entries twice.
    */
   private static void initialize(AppAssistant assistant, boolean reinit) {
    synchronized(THEME_DEFS) {
    
     // If forced re-init, clear
     if (reinit) {
      // Clearing both lets the emptiness check below fall through, so group names are translated
      // again with the given assistant.
      THEME_DEFS.clear();
      THEMES_MAP.clear();
     }
     
     // Already built: the existing group-name translations are kept.
     if (THEME_DEFS.size() > 0) return;
     
     //
     // (1) Set-up group-names
     //
     String s_alap = "alap";
     String s_kunststoff = "kunststoff";
     String s_szinek = "sz\u00ednek";
     String s_hangulatok = "hangulatok";
     
     // Any NullPointerException while looking up the application's assistant is swallowed, leaving
     // assistant null and the group names as written.
     if (assistant == null)
      try {
       assistant = AppAssistant.GetApp().getAssistant();
      }
      catch (NullPointerException npe) {}
     
     // Only group names depend on the assistant; human names always go through the static
     // AppAssistant.Translate().
     if (assistant != null) {
      s_alap = assistant.translateIt("alap");
      s_kunststoff = assistant.translateIt("kunststoff");
      s_szinek = assistant.translateIt("sz\u00ednek");
      s_hangulatok = assistant.translateIt("hangulatok");
     }
    
     //
     // (2) Set-up theme definitions
     //
     THEME_DEFS .add( new ThemeItem("JAVA default", AppAssistant.Translate("szok\u00e1sos"), "javax.swing.plaf.metal.DefaultMetalTheme", s_alap ));
     // GetTheme() instantiates entries whose IsClass is set and reads the others as classpath
     // resources. The dotted names here are classes, the slash paths are .theme property files. An
     // entry whose NativeName equals GetPreferredThemeName() must stay, as GetTheme() falls back
     // to it.
     THEME_DEFS .add( new ThemeItem("Presentation", AppAssistant.Translate("bemutat\u00f3"), "telvilia.gui.plaf.themes.fix.ThemePresentationMetal", s_alap ));
     THEME_DEFS .add( new ThemeItem("BigContrast", AppAssistant.Translate("nincs k\u00e9zn\u00e9l a szem\u00fcvegem"), "telvilia.gui.plaf.themes.fix.ThemeBigContrastMetal", s_alap ));
     THEME_DEFS .add( new ThemeItem("Projector800x600", AppAssistant.Translate("projektor (800x600)"), "telvilia/gui/plaf/themes/variable/Projector800x600.theme", s_alap));
     THEME_DEFS .add( new ThemeItem("Kunststoff desktop", AppAssistant.Translate("asztal"), "telvilia.gui.plaf.kunststoff.themes.KunststoffDesktopTheme", s_kunststoff));
     THEME_DEFS .add( new ThemeItem("Kunststoff notebook", AppAssistant.Translate("notebook"), "telvilia.gui.plaf.kunststoff.themes.KunststoffNotepadTheme", s_kunststoff));
     THEME_DEFS .add( new ThemeItem("Kunststoff presentation", AppAssistant.Translate("prezent\u00e1ci\u00f3"), "telvilia.gui.plaf.kunststoff.themes.KunststoffPresentationTheme", s_kunststoff));
     THEME_DEFS .add( new ThemeItem("Contrast", AppAssistant.Translate("fekete-feh\u00e9r"), "telvilia.gui.plaf.themes.fix.ThemeContrastMetal", s_szinek ));
     THEME_DEFS .add( new ThemeItem("Auburn", AppAssistant.Translate("\u00d3-arany"), "telvilia/gui/plaf/themes/variable/Auburn.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("Gold", AppAssistant.Translate("arany"), "telvilia/gui/plaf/themes/variable/Gold.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("Steel", AppAssistant.Translate("ac\u00e9l"), "telvilia/gui/plaf/themes/variable/Steel.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("Lilac", AppAssistant.Translate("orgona"), "telvilia/gui/plaf/themes/variable/Lilac.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("PastelGreen", AppAssistant.Translate("pasztellz\u00f6ld"), "telvilia/gui/plaf/themes/variable/PastelGreen.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("Bourdon", AppAssistant.Translate("bord\u00f3 (nagy bet\u0171m\u00e9ret)"), "telvilia/gui/plaf/themes/variable/Bourdon.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("BlackAndRed", AppAssistant.Translate("piros-fekete"), "telvilia/gui/plaf/themes/variable/BlackAndRed.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("GrayAndPink", AppAssistant.Translate("sz\u00fcrke-r\u00f3zsasz\u00edn"), "telvilia/gui/plaf/themes/variable/GrayAndPink.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("DarkBlue", AppAssistant.Translate("s\u00f6t\u00e9tk\u00e9k"), "telvilia/gui/plaf/themes/variable/DarkBlue.theme", s_szinek));
     THEME_DEFS .add( new ThemeItem("Capuccino", AppAssistant.Translate("capuccino"), "telvilia/gui/plaf/themes/variable/Capuccino.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("BlackCoffee", AppAssistant.Translate("er\u0151s k\u00e1v\u00e9 cukor n\u00e9lk\u00fcl"), "telvilia/gui/plaf/themes/variable/BlackCoffee.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Jaffa", AppAssistant.Translate("jaffa"), "telvilia/gui/plaf/themes/variable/Jaffa.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("BlueSky", AppAssistant.Translate("b\u00e1r\u00e1nyfelh\u0151"), "telvilia/gui/plaf/themes/variable/BlueSky.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Punch", AppAssistant.Translate("puncsfagylalt"), "telvilia/gui/plaf/themes/variable/Punch.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Spectrum", AppAssistant.Translate("spektrum"), "telvilia/gui/plaf/themes/variable/Spectrum.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("SnowLimit", AppAssistant.Translate("h\u00f3hat\u00e1r"), "telvilia/gui/plaf/themes/variable/SnowLimit.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Carib", AppAssistant.Translate("karib tenger"), "telvilia/gui/plaf/themes/variable/Carib.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Uranium", AppAssistant.Translate("ur\u00e1nium"), "telvilia/gui/plaf/themes/variable/Uranium.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("RainForest", AppAssistant.Translate("es\u0151erd\u0151"), "telvilia/gui/plaf/themes/variable/RainForest.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Pepita", AppAssistant.Translate("pepita"), "telvilia/gui/plaf/themes/variable/Pepita.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("Pool", AppAssistant.Translate("medence"), "telvilia/gui/plaf/themes/variable/Pool.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("EU", AppAssistant.Translate("EU"), "telvilia/gui/plaf/themes/variable/EU.theme", s_hangulatok));
     THEME_DEFS .add( new ThemeItem("YellowtailDamselfish", AppAssistant.Translate("s\u00e1rgafark\u00fa koralls\u00fcg\u00e9r"), "telvilia/gui/plaf/themes/variable/YellowtailDamselfish.theme", s_hangulatok));
     
     // Keyed by NativeName; if two items share a NativeName, the later one in set order replaces
     // the earlier.
     Iterator it = THEME_DEFS.iterator();
     while (it.hasNext()) {
      ThemeItem i = (ThemeItem) it.next();
      THEMES_MAP.put(i.NativeName, i);
     }
    }
   }

   /** Returns the set of available theme group-names, sorted. */
   public static SortedMap GetGroupNames(AppAssistant assistant) {
     initialize(assistant);
     
     // Key and value are the same group name, so duplicates collapse and the result is sorted in
     // case-sensitive String order.
     TreeMap map = new TreeMap();
     
     Iterator it = THEME_DEFS.iterator();
     while (it.hasNext()) {
      ThemeItem item = (ThemeItem) it.next();
      map.put( new String(item.GroupName), new String(item.GroupName) );
     }
     
     return(map);
   }
   
   /** Returns a mapping of human-readable theme names to their theme items, for the specified Group Name.
    * If the specified Group Name is empty, the whole theme-collection will be returned instead.
    * The mapping is sorted by the human-readable names.
    */
   public static SortedMap GetThemeNamesForGroup(AppAssistant assistant, String groupname) {
     // Uses the lazy initialize(), so a different assistant here does not retranslate existing
     // group names.
     initialize(assistant);
     
     TreeMap map = new TreeMap();
     // An empty groupname returns every theme. Otherwise the group match ignores case.
     boolean is_all = true;
     
     // Check if all Themes, or by group
     if (!UTIL_.Empty(groupname)) {
      is_all = false;
     }
     
     // Build up sorted mapping of theme-names and theme items
     Iterator it = THEME_DEFS.iterator();
     while (it.hasNext()) {
      ThemeItem item = (ThemeItem) it.next();
     
      if (is_all) {
        map.put( new String(item.HumanName), item);
      } else 
      if (item.GroupName.equalsIgnoreCase(groupname)) {
        // Keyed by HumanName: themes with equal human names keep only the last one met.
        map.put( new String(item.HumanName), item);
      }
     }
     
     return(map);
   }
   
   /** Returns the name of the theme to be used by default. */
   public static String GetDefaultThemeName() {
     return("Kunststoff default");
   }

   /** Returns the name by which the 'preferred' theme is identified.
     * The usage depends on the Application, but normally this theme is used in the code as
     * a fallback theme in case the selected theme could not be created.
     * <P>
     * The calling program should not rely on this function's return, because this will be returned
     * by the GetPreferredTheme() function anyway.
     */
   public static String GetPreferredThemeName() {
     return("SnowLimit");
   }
   
   public static MetalTheme GetPreferredTheme() throws Exception {
     return(GetTheme(GetPreferredThemeName()));
   }
   
   /**
    * Any failure, including an unknown id_name (null item), a missing class or a missing resource
    * stream, returns GetPreferredTheme() instead.
    */
   public static MetalTheme GetTheme(String id_name) throws Exception {
    initialize((AppAssistant) null);
    
    MetalTheme theme = null;
    
    try {
     ThemeItem item = (ThemeItem) THEMES_MAP.get(id_name);
     if (item.IsClass) {
      String classname = item.ClassOrThemeName;
      Class theclass = Class.forName(classname);
      Object theinstance = theclass.newInstance();
      theme = (MetalTheme) theinstance;
     } else {
      // This instance is used only to obtain VariableTheme's class loader. Resource names are
      // therefore absolute classpath paths without a leading slash.
      VariableTheme fulltheme = new VariableTheme("full", VariableTheme.INSTALL_FULL);

      String resourcename = item.ClassOrThemeName;
      ClassLoader cl = fulltheme.getClass().getClassLoader();
      InputStream in = cl.getResourceAsStream(resourcename);
      PropertyResourceBundle resource;
      try {
       resource = new PropertyResourceBundle(in);
      } finally {
       if (in != null) in.close();
      }
      theme = new VariableTheme(resource);
     }
     
    } catch (Exception e) {
     theme = GetPreferredTheme();
    }
    
    return(theme);
   }
}
