/*
 * Declares one callback that hands an implementing component a chosen Locale.
 */
package telvilia.gui;

import java.util.Locale;

public interface LanguageChangerComponent
{

    public void languageSelected(Locale locale);

}
