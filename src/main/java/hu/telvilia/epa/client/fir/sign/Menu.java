/*
 * Gives the base menu the splash image path under Main's media folder and its fully qualified
 * class name.
 */
package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.Menu_;

/**
 * Main menu.
 */

public class Menu extends Menu_
{
  protected String getSplashImageFilename()
  {
  	return Main.sharedInstance().getMediaFolder() + "/Splash.jpg";
  }
  
  public String getClassName()
  {
    return "hu.telvilia.epa.client.fir.sign.Menu";
  }
}
