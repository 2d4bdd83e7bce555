/*
 * Declares the single accessor through which a component exposes its XmlResourceBundle.
 */
package hu.telvilia.cryptosigno.app.common.gui.xrb;

import hu.telvilia.cryptosigno.app.common.XmlResourceBundle;

public interface ComponentWithXRB
{
  public XmlResourceBundle getXRB ();
  
}
