package telvilia.ext;

/**
 * Translates the program's (Hungarian) texts to the current language.
 */
public interface Translator
{
  /** The translation of the text, or the text marked as untranslated. */
  public String translateIt(String toTranslate);

  /** The translation, formatted with the arguments (MessageFormat). */
  public String translateIt(String toTranslate, Object[] args);

  /** The translation taken from the given dictionaries. */
  public String translateFor(String toTranslate, String dictIDs);
}
