/*
 * An abstract Main_ subclass that keeps a static shared instance. The constructor sets AWT display
 * properties and records the applet flag and splash window. It then publishes itself through
 * sharedInstance() and finally creates the assistant for that instance.
 */
package hu.telvilia.epa.client;

import java.awt.Toolkit;

import javax.swing.JWindow;

import telvilia.util.UTIL_;

public abstract class MainImpl extends Main_
{
  /**
   * Holds the most recently constructed instance and stays null until a constructor has run.
   */
  protected static MainImpl SINGLE_INSTANCE;

  public MainImpl()
  {
    // The no-argument form treats the program as an applet with no splash window.
    this(true, null);
  }

  public MainImpl(boolean isapplet, JWindow splashwindow)
  {
    // disable AWT background erasing
    System.setProperty("sun.awt.noerasebackground", "true");

    // set the layout to dynamic
    Toolkit.getDefaultToolkit().setDynamicLayout(true);

    // Must be assigned before createAssistant(sharedInstance()) below; otherwise that call would
    // receive the previous instance, or null.
    SINGLE_INSTANCE = this;
    IsApplet = isapplet;
    Applet = this;
    SplashWindow = splashwindow;

    AddCertificatesToJNLP(this);

    U = new UTIL_();
    U.setUnderDevelop(false);

    createAssistant(sharedInstance());
  }

  public static MainImpl sharedInstance()
  {
    return SINGLE_INSTANCE;
  }
}
