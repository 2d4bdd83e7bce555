/*
 * Holds one process-wide current locale with its short language code, and each instance loads one
 * resource bundle per requested locale. When the classpath lookup for a locale fails, the
 * constructor writes a one-entry properties file on disk and loads that instead. A lookup tries
 * the loaded bundle first, then an in-memory Properties map per locale that setTranslation fills;
 * save() merges that map into the locale's file. Both per-instance maps are keyed by
 * Locale.toString(), so later calls must pass a locale with the same string form. Static helpers
 * map between two-letter codes and Locale objects.
 */
package telvilia.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import telvilia.coll.Util;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/** A LingualTranslatorSupport osztály egységes alapot szolgáltat a
Locale-ek kezelésére. Az alkalmazás az InitLocale() meghívásával
állíthatja be az aktuális Locale-t.
Egy példány a ResourceName alapján betölti a támogatott nyelvekhez
tartozó resource fájlokat.
*/
public class LingualTranslatorSupport {

  /** Kezdetben a JVM default locale-je. */
  private static Locale LOCALE;

  /**
   * Derived from LOCALE by LanguageCode and kept in step by InitLocale; any locale that
   * LanguageCode does not recognize yields "hu".
   */
  private static String LANGUAGE_CODE;
  static{
    // Runs InitLocale during class loading, so both static fields are set before any getter can
    // run.
    InitLocale(java.util.Locale.getDefault());
  }

  /**
   * Sets both static fields together. For example, Locale("en","US") is not equal to
   * Locale.ENGLISH, so the stored code becomes "hu".
   */
  public static void InitLocale(Locale l){
    LOCALE = l;
    LANGUAGE_CODE = LanguageCode(LOCALE);
  }

  public static Locale GetLocale(){return LOCALE;}

  public static String GetLanguageCode(){return LANGUAGE_CODE;}



  /** A támogatott idegen nyelvek; a magyart a GetLocales() teszi hozzá. */
  static Locale[] LOCALES = {
    java.util.Locale.ENGLISH,
    java.util.Locale.GERMAN,
    java.util.Locale.FRENCH,
    java.util.Locale.ITALIAN, new Locale("es","ES")
  };





  /**
   * The locales passed to the constructor, in the order given.
   */
  Locale[] Locales;
  /**
   * Maps a locale string such as "en" or "es_ES" to its loaded ResourceBundle.
   */
  SortedMap LocaleAndBundle;
  /**
   * Per-locale translations added by setTranslation. Each map starts empty and lives only in
   * memory until save() is called.
   */
  SortedMap LocaleAndProperties;
  String ResourceName;

  /**
   * Throws IOException when creating, reading or parsing a fallback file fails; localestosupport
   * must not be null.
   */
  public LingualTranslatorSupport(
    String resourcename, Locale[] localestosupport
  )
    throws java.io.IOException, java.io.FileNotFoundException
  {
    StringBuffer sb = new StringBuffer();

    Locales = localestosupport;
    LocaleAndBundle = new TreeMap();
    LocaleAndProperties = new TreeMap();
    ResourceName = new String(resourcename);

    for(int i = 0; i < Locales.length; i++){

      ResourceBundle bundle = null;

// Ha nem talalja ezt ott, akkor megprobalja csinalni:
// Ha megis nem talalja, akkor kivetelt dob.

      boolean bundlefound = true;
      try{
       // Uses the standard ResourceBundle lookup, so the bundle found may come from a fallback or
       // base locale rather than an exact match.
       bundle = ResourceBundle.getBundle(resourcename, Locales[i]);
        sb.setLength(0);
        sb.append(Locales[i].toString());sb.append(": ");
        sb.append(resourcename);sb.append(" found.");
        Util.Log("Ling.Trans.Support",sb.toString(), LogRecord.DEBUG);
      }catch(MissingResourceException mre){
        bundlefound = false;
      }//catch

      if(!bundlefound){//Fogja, hogy mindjart csinaljuk!
        // The path is ResourceName passed through UTIL_Text.Replace(".", "/"), then "_", the
        // locale string and ".properties". It is resolved against the working directory; locale
        // es_ES, for example, gives the suffix "_es_ES.properties".
        String filename = new StringBuffer().append(
          UTIL_Text.Replace(resourcename,".","/")
        ).append("_").append(Locales[i].toString()).append(".properties")
        .toString();
        File file = new File(filename);

        // The placeholder entry "1"="1" makes a loadable file. A file that already exists is read
        // as it is, without being rewritten.
        if(!file.exists()){
// Amennyiben nem létezik ilyen properties fájl, akkor létrehozzuk azt.
// Kulcsa: "1", értéke pedig: "1".
          FileOutputStream fos = new FileOutputStream(file);
          Properties properties = new Properties();
          properties.put(new String("1"), new String("1"));
          properties.store(fos, Locales[i].toString());
          fos.flush(); fos.close();
        }//if

        FileInputStream fis = new FileInputStream(file);
        try{
          // The finally block closes the stream even when parsing throws.
          bundle = new PropertyResourceBundle(fis);
        }finally{
          fis.close();
        }
        sb.setLength(0);
        sb.append(Locales[i].toString());sb.append(": ");
        sb.append(file.getPath());sb.append(" created.");
        Util.Log("Ling.Trans.Support",sb.toString(), LogRecord.DEBUG);
      }//if(!bundlefound

      // Registers the bundle under its locale string, and an empty Properties under the same key.
      String key = Locales[i].toString();
      LocaleAndBundle.put(key, bundle);
      LocaleAndProperties.put(key, new Properties());
    }//for(int i
  }



  /**
   * Returns null for a locale whose string form was not among the constructor's locales.
   */
  public PropertyResourceBundle getBundle(Locale locale){
    String bundlekey = locale.toString();
    return (PropertyResourceBundle)LocaleAndBundle.get(bundlekey);
  }


  /**
   * Returns "" rather than null when neither source has the key. A value from the bundle that
   * UTIL_.Empty rejects also falls through to the in-memory map.
   */
  public String getTranslation(String toTranslate, Locale locale){
    String retval = "";
    String bundlekey = locale.toString();
    PropertyResourceBundle bundle = getBundle(locale);
    if(bundle != null){
      try{
        retval = bundle.getString(toTranslate);
      }catch(MissingResourceException e){
        ;// nincs a bundle-ben, lent keressük tovább
      }
    }//if

// Ha a bundle-ben nem talált, a setTranslation()-nel beállított
// fordítások között keresi.
    if(UTIL_.Empty(retval)){
      // Requires the locale to have been supported by the constructor, because the map holds
      // entries only for those keys.
      Properties props = (Properties)LocaleAndProperties.get(bundlekey);
      retval = props.getProperty(toTranslate);
      if(retval == null){retval = "";}
    }//if
    return retval;
  }//getTranslation





  /**
   * Stores the pair in memory only and replaces any earlier value for the same key; the file
   * changes only when save() runs.
   */
  public void setTranslation(
    String toTranslate, String translated, Locale locale
  ){
    String bundlekey = locale.toString();
    Properties props = (Properties)LocaleAndProperties.get(bundlekey);
    props.put(new String(toTranslate), new String(translated));
  }



  /**
   * Needs the locale's file to exist on disk, otherwise FileNotFoundException. That happens when
   * the bundle came from the classpath and no file was created. Entries held in memory override
   * file entries with the same key. The in-memory map is not cleared, so every later save writes
   * those entries again.
   */
  public void save(Locale locale) throws IOException, FileNotFoundException{
    String filename = new StringBuffer().append(
      UTIL_Text.Replace(ResourceName,".","/")
    ).append("_").append(locale.toString()).append(".properties")
    .toString();

// A létező Properties fájlt beolvassuk, hogy az új fordításokkal
// kiegészítve írjuk vissza.
    File file = new File(filename);
    FileInputStream fis = new FileInputStream(file);
    Properties origprops = new Properties();
    try{
      origprops.load(fis);
    }finally{
      fis.close();
    }

// Feltöltjük a LocaleAndProperties-ben tárolt fordításokkal:
    String bundlekey = locale.toString();
    Properties newprops = (Properties)LocaleAndProperties.get(bundlekey);

    Enumeration enu = newprops.propertyNames();
    while(enu.hasMoreElements()){
      String key = (String)enu.nextElement();
      String value = newprops.getProperty(key);
      origprops.put(new String(key), new String(value));
    }//while

    // Opened only after the read stream is closed; opening it truncates the file before store
    // writes the merged set.
    FileOutputStream fos = new FileOutputStream(file);
    origprops.store(fos, locale.toString());
    fos.flush(); fos.close();
  }//save



  /** Az ismert nyelvkódok. */
  public static String[] GetPossibleLanguageCodes(){
    // Builds a new array on each call, so callers may modify the result.
    String[] languagecodes = {"hu", "en", "de", "fr", "it", "es", "bg", "lt", "no", "zh"};
    return languagecodes;
  }//GetPossibleLanguageCodes



  /** Ismeretlen nyelvkód esetén null-t ad vissza. */
  public static Locale CreateLocale(String languagecode){
    // Matching ignores case, so "EN" gives Locale.ENGLISH. Codes en, de, fr and it map to
    // language-only constants; the others get a country as well. For each code in
    // GetPossibleLanguageCodes, LanguageCode(CreateLocale(code)) returns that code.
    Locale locale = null;

    if(languagecode.equalsIgnoreCase("hu")){
      locale = new java.util.Locale("hu", "HU");
    }else if(languagecode.equalsIgnoreCase("en")){
      locale = Locale.ENGLISH;
    }else if(languagecode.equalsIgnoreCase("de")){
      locale = Locale.GERMAN;
    }else if(languagecode.equalsIgnoreCase("fr")){
      locale = Locale.FRENCH;
    }else if(languagecode.equalsIgnoreCase("it")){
      locale = Locale.ITALIAN;
    }else if(languagecode.equalsIgnoreCase("es")){
      locale = new Locale("es","ES");
    }else if(languagecode.equalsIgnoreCase("bg")){
      locale = new Locale("bg","BG");
    }else if(languagecode.equalsIgnoreCase("lt")){
      locale = new Locale("lt","LT");
    }else if(languagecode.equalsIgnoreCase("no")){
      locale = new Locale("no","NO");
    }else if(languagecode.equalsIgnoreCase("zh")){
      locale = new Locale("zh","CN");
    }

    return locale;
  }//CreateLocale



  /** Ismeretlen Locale esetén "hu"-t ad vissza. */
  public static String LanguageCode(Locale locale){
    // "hu" is also the fallback for any unmatched locale. Hungarian itself matches only hu_HU;
    // en_US reaches the fallback and yields "hu".
    String retval = "hu";
    if(locale.equals(new Locale("hu", "HU"))){
      retval = "hu";
    }else if(locale.equals(Locale.ENGLISH)){
      retval = "en";
    }else if(locale.equals(Locale.GERMAN) || locale.equals(new Locale("de"))){
      retval = "de";
    }else if(locale.equals(Locale.FRENCH) || locale.equals(new Locale("fr"))){
      retval = "fr";
    }else if(locale.equals(Locale.ITALIAN) || locale.equals(new Locale("it"))){
      retval = "it";
    }else if(locale.equals(new Locale("es","ES"))||locale.equals(new Locale("es"))){
      retval = "es";
    }else if(locale.equals(new Locale("bg","BG"))||locale.equals(new Locale("bg"))){
      retval = "bg";
    }else if(locale.equals(new Locale("lt","LT"))||locale.equals(new Locale("lt"))){
      retval = "lt";
    }else if(locale.equals(new Locale("no","NO"))||locale.equals(new Locale("no"))){
      retval = "no";
    }else if(locale.equals(new Locale("zh","CN"))||locale.equals(new Locale("zh"))){
      retval = "zh";
    }

    return retval;
  }//LanguageCode



// TMX-ben a kínai nyelvkód "zh-cn".
  public static String TMXLanguageCode(String lc){
    // Only "zh" is rewritten; every other code, null included, is returned unchanged.
    if ("zh".equals(lc)) {
      return "zh-cn";
    }
    return lc;
  }//TMXLanguageCode



  /** A LOCALES elemei, a végén kiegészítve a magyar Locale-lel. */
  public static Locale[] GetLocales(){
    // Copies LOCALES into an array one slot longer and puts hu_HU last. With the five entries
    // shown, the result has six elements and hu_HU is at index 5.
    Locale[] locales = new Locale[LOCALES.length+1];
    for(int i = 0; i < LOCALES.length; i++){
      locales[i] = LOCALES[i];
    }//for i

    Locale hulocale = new Locale("hu", "HU");
    locales[LOCALES.length] = hulocale;

    return locales;
  }//GetLocales


}//class LingualTranslatorSupport
