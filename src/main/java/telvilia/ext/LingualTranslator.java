/*
 * Translates keys through a ResourceBundle for one locale and marks missing entries with a ???
 * prefix. With a TranslatorHelper, the translator registers itself with the helper, asks it for a
 * bundle when the standard lookup fails and lets it decide the text for missing keys. In that
 * mode, lookups are serialised on the lock returned by getLock. Without a helper, an optional
 * fallback bundle supplies text, still marked with ???, when the main bundle lacks a key.
 */
package telvilia.ext;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import telvilia.coll.Util;
import telvilia.util.UTIL_;

public class LingualTranslator implements Translator {

  protected TranslatorHelper Helper;
  
  protected String ResourceName;
  
  protected ResourceBundle Bundle;
  
  protected ResourceBundle FallbackBundle;
  
  protected Object Lock = new Object();

  protected Locale ActualLocale;
  
  
  public LingualTranslator(String resourcename, Locale locale, TranslatorHelper helper) {
      super();
      ResourceName = new String( resourcename);
      ActualLocale = locale;
      if(helper != null) {
        Helper = helper;
        Helper.confideLingualTranslator( this);
      }
      // A missing bundle is requested from the helper, and with no helper Bundle stays null; other
      // failures are reported through Util.RunExcOrErr.
      try {
          try {
              Bundle = ResourceBundle.getBundle( resourcename, locale);
          } catch (MissingResourceException e) {
              Bundle = null;
              if(Helper != null) Bundle = Helper.createBundle( resourcename, locale);
          }
      } catch (Exception e) {
    	  Util.RunExcOrErr( e);
      }
  }

  /**
   * No helper, resource name or locale is set here, so translateIt always takes the path without a
   * helper.
   */
  public LingualTranslator(ResourceBundle resourcebundle) {
      super();
      Bundle = resourcebundle;
  }
  
  public void setFallbackBundle(ResourceBundle fallbackbundle) {
      FallbackBundle = fallbackbundle;
  }

  public String translateIt(String toTranslate) {
    String translated = toTranslate;
    if(!UTIL_.Empty(toTranslate)) {
       if(Helper != null) {
          try {
             // Lookups in this path hold the lock exposed by getLock, so other code can
             // synchronise with them.
             synchronized(getLock()) {
                translated = Bundle.getString(toTranslate);
             }
          } catch (MissingResourceException e) {
              if(Helper != null) {
                 // The helper decides what text a missing key gets.
                 translated = Helper.notFound(toTranslate, ActualLocale);
              } else {
                 translated = new String( "???" +  toTranslate);
              }
          } catch(Exception e) {
        	  Util.RunExcOrErr ( e);
           translated = new String( "???" +  toTranslate);
          }
       } else { // !Helper
          try {
              translated = Bundle.getString(toTranslate);
          } catch (MissingResourceException e) {
			boolean fallbackfound = false;
			if(FallbackBundle != null) {
				try {
					translated = FallbackBundle.getString(toTranslate);
					fallbackfound = true;
					// A fallback hit is still marked, so key title with fallback text Title
					// returns ???Title.
					translated = new String("???" + translated);
				} catch(MissingResourceException e2) {
				}
			}
			if(!fallbackfound) {
				translated = new String( "???" + toTranslate);
			}
          } catch(Exception e) {
        	  // A null Bundle ends up here through its NullPointerException and yields ??? plus
        	  // the key.
        	  Util.RunExcOrErr ( e);
           translated = new String( "???" + toTranslate);
          }
       }
    }
    return translated;
  }

  /** A MessageFormat formazza a sztringet a paramreterekkel */
  public String translateIt(String toTranslate, Object[] args) {
      String translated = translateIt (toTranslate);
      return MessageFormat.format(translated, args);
  }
  
  /** A dictIDs-t figyelmen kivul hagyja */
  public String translateFor(String toTranslate, String dictIDs) {
      return translateIt( toTranslate);
  }
  
  public final Object getLock() {
    return Lock;
  }

}
