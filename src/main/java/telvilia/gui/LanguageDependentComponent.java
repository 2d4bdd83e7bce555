/*
 * Declares a single no-argument callback that implementing components must define.
 */
package telvilia.gui;

public interface LanguageDependentComponent
{

    public void updateOnLanguageChange();

}
