package telvilia.gui;

import java.awt.Component;

/**
 * A panel that holds the real input component (and its helpers, e.g. a button).
 */
public interface ComponentOnPanel
{
  /** The input component on the panel */
  public Component getRealComponent();
}
