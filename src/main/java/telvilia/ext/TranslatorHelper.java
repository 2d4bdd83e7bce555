package telvilia.ext;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Helps a LingualTranslator: gives it a bundle it cannot load and the text of a missing translation.
 */
public interface TranslatorHelper
{
  /** Tells the helper which translator it serves. */
  public void confideLingualTranslator(LingualTranslator translator);

  /** A bundle for the resource and locale, when the translator cannot load one. */
  public ResourceBundle createBundle(String resourcename, Locale locale);

  /** The translation of a text the bundle lacks. */
  public String notFound(String toTranslate, Locale locale);
}
