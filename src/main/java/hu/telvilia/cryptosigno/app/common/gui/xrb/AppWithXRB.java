/*
 * Declares what an application window offers its parts: the main JFrame, modal messages at plain,
 * warning, error and fatal levels anchored to a parent component, and persistent settings kept as
 * Properties. Through ComponentWithXRB it also supplies an XmlResourceBundle.
 */
package hu.telvilia.cryptosigno.app.common.gui.xrb;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;

public interface AppWithXRB extends ComponentWithXRB
{
  public JFrame getFrame ();
  
  public void showMessage (Component parent, String a_message);
  
  public void showMessage (Component parent, String a_message, String a_title);
  
  public void showMessage (Component parent, String a_message, JComponent item);
  
  public void showWarningMessage (Component parent, String a_message);
  
  public void showWarningMessage (Component parent, String a_message, String a_title);
  
  public void showErrorMessage (Component parent, String a_message);

  public void showErrorMessage (Component parent, String a_message, String a_title);

  public void showErrorMessage (Component parent, String a_message, String a_title, Throwable a_exc);
  
  public void showFatalErrorMessage (Component parent, String a_message, String a_title);
  
  public void showFatalErrorMessage (Component parent, String a_message, String a_title, String a_details, Throwable a_exc);

  /**
   * The whole settings set is read and written here as one Properties object, while
   * getPersistentData and setPersistentData below work on a single key.
   */
  public Properties loadPersistentData ();
  
  public boolean savePersistentData (Properties props);
  
  public String getPersistentData (String keyName);
  
  public void setPersistentData (String keyName, String keyValue);
}
