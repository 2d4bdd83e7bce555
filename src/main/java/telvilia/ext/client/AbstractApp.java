/*
 * Serves as the abstract base applet for the application's clients and provides three things:
 * Swing look-and-feel and Metal theme switching, HTML summaries of an X.509 user certificate, and,
 * under Java Web Start, helpers that add self-signed signer roots to the cacerts keystore and
 * install desktop shortcuts. Theme handling starts in initLAF. It records the preferred theme,
 * probes for Ocean, applies Kunststoff, may override the choice from the configuration, and then
 * hands off to setNewTheme or setNewLAF. Those two share the CurrentUI, CurrentUIThemeName and
 * CurrentUITheme fields and call mandatoryInitLAF first. They wrap each switch in
 * GUI_.BeforeChangeLAF and AfterChangeLAF and refresh MainMenu when the switch succeeds.
 * Subclasses supply the frame, assistant, login data and database access through the abstract
 * methods.
 */
package telvilia.ext.client;

import com.sun.javaws.LocalApplicationProperties;
import com.sun.javaws.LocalInstallHandler;
import com.sun.javaws.cache.CachedApplication;
import com.sun.javaws.cache.InstallCache;
import com.sun.javaws.jnl.LaunchDesc;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import telvilia.cert.CERT_;
import telvilia.cert.PKIManager;
import telvilia.coll.Identity;
import telvilia.coll.Util;
import telvilia.gui.GUI_;
import telvilia.gui.StatusLine;
import telvilia.gui.ThemeManager;
import telvilia.gui.plaf.kunststoff.KunststoffGradientTheme;
import telvilia.gui.plaf.kunststoff.KunststoffLookAndFeel;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

import sun.awt.AppContext;

/**
 * Absztrakt szülőosztály minden Telvilia applet osztály számára.
 * Minden Telvilia alkalmazás esetén applet.</br>
 *
 * @see AppAssistant
 */

public abstract class AbstractApp extends JApplet implements App 
{
  /** Debug mód ? */
  protected static boolean DEBUG = false;

  /** Az aktuális UI típusa (pl. Metal) */
  protected String CurrentUI;

  /** Az aktuális UI témájának neve (esetünkben pl. Ocean) */
  protected String CurrentUIThemeName;

  /** Az aktuális UI témája (esetünkben pl. Ocean) */
  protected MetalTheme CurrentUITheme;

  /** Az "Ocean" theme */  
  protected MetalTheme OceanTheme;

  /** Az előnyben részesített theme neve. */
  protected String PreferredThemeName;

  /** A program aktuális menü struktúrája */
  protected AbstractAppMenu MainMenu;

  /** 
   * Mandatory Init LAF megtörtént ? true - Igen. Olyan setNewLAF, setNewLAFandTheme, setNewTheme
   * híváskor, ahol szükséges, ez mindenképpen lefut, elkerülve, hogy üresen maradjanak a szükséges
   * osztálykészletek (kunststoff, stb.)
   */
  protected static boolean MIF_HAPPENED = false;

  /** konstruktor */
  public AbstractApp() 
  {
    // Hands this applet to a new MacOSXSupport object before anything else runs. The object is not
    // kept in a field.
    new MacOSXSupport(this);

  // Debug info:
  Properties javaprops = System.getProperties();
  // Builds one line of the form "JAVA version=...,specification.version=...,runtime.version=..."
  // from the system properties. It prints the line regardless of DEBUG. A missing property is
  // appended as "null".
  StringBuffer sb = new StringBuffer();
  sb.setLength(0);
  sb.append("JAVA ");
  sb.append("version=");
  sb.append(javaprops.get("java.version"));
  sb.append(",");
  sb.append("specification.version=");
  sb.append(javaprops.get("java.specification.version"));
  sb.append(",");
  sb.append("runtime.version=");
  sb.append(javaprops.get("java.runtime.version"));
  System.out.println(sb.toString());

  } // konstruktor

  /** DebugMessage */
  protected static void DebugMessage(String message)
  {
    // DEBUG is static, so it switches this output on or off for every instance at once, including
    // the static JNLP helpers below.
    if (DEBUG)
    {
      System.out.println(message) ;
    }
  } // DebugMessage

  /** Az aktuális String LAF beállítása.
   * Ha a paraméterként átadott LAF név "Kunststoff" vagy "Metal"
   * és az előnyben részesített téma olyan, amilyen a konfig fájlban
   * beállított, akkor a konfig fájl tartalmát veszi figyelembe !
   * @param preferredthemename: a User alapértelmezésben kért 'Metal' téma (szöveg)
   */
  protected void initLAF(String preferredthemename)
  {
    // Passes useconfig as true, so a LAF and theme saved in the configuration win over the
    // preferred theme whenever both saved values are non-empty.
    initLAF(preferredthemename, true);
  } // initLAF

  /** Az aktuális String LAF beállítása.
   * @param preferredthemename: a User alapértelmezésben kért 'Metal' téma (szöveg)
   * @param useconfig: legyen-e a futó konfig file által előirányozott téma használva ?
   */
  protected void initLAF(String preferredthemename, boolean useconfig)
  {
    // This copy runs before the try block. A null preferredthemename therefore throws
    // NullPointerException to the caller instead of being reported through Util.RunError.
    PreferredThemeName = new String(preferredthemename);

    try
    {
   // Keresés OceanTheme létezésére  
   OceanTheme = null;

     // Reads "currentMetalTheme" from the AppContext and keeps it only if its class is exactly
     // javax.swing.plaf.metal.OceanTheme. When nothing is stored there, the getClass call throws
     // NullPointerException, which is swallowed like the security and class-loading failures, so
     // OceanTheme stays null and isOceanThemeSupported reports false.
     try
     {
       // Milyen felületek odaérhetők el ?
       Class.forName("sun.awt.AppContext");
       OceanTheme = (MetalTheme)AppContext.getAppContext().get("currentMetalTheme");

       if (DEBUG) DebugMessage("AbstractApp.initLAF: supported " + OceanTheme.getClass().getName());

       if (!OceanTheme.getClass().getName().equals("javax.swing.plaf.metal.OceanTheme"))
       {
         OceanTheme = null;
       }
       if (DEBUG) DebugMessage("AbstractApp.initLAF: OceanTheme=" + OceanTheme);
     }
     catch(SecurityException se) {;}
     catch(ClassNotFoundException cnfe) {;}
     catch(NullPointerException e) {;}

     // Applies Kunststoff with the preferred theme straight away, so a usable look is installed
     // even if the configuration below yields nothing.
     CurrentUI = "Kunststoff";
     CurrentUIThemeName = PreferredThemeName;
     CurrentUITheme = ThemeManager.GetTheme(CurrentUIThemeName);

     setNewTheme(CurrentUITheme);

     // The assistant is used only when useconfig is true. A null assistant at that point ends in
     // the outer catch and is reported as a LAF error.
     AppAssistant ass = this.getAssistant();

     if (useconfig)
     {
    // Config file betöltése
    String key = UTIL_Text.ToFileName(this.getAppShortName());
    Hashtable hash = ass.loadConfigParameters();

    // Alkalmazás aktuális UI típusának betöltése: "Kunststoff" vagy "Metal"
    String currentui = ass.getConfigParameter(key + ".LAF", hash);

    // Alkalmazás aktuális UI Themájának neve betöltése
    String currentuithemename = ass.getConfigParameter(key + ".Theme", hash);

    // Ha rendben a betöltés, elrakjuk az értékeket
    if  (!UTIL_.Empty(currentui) && !UTIL_.Empty(currentuithemename))
    {
      if (DEBUG) DebugMessage("AbtsractApp.initLAF: from config: " + currentui + " " + currentuithemename);
      CurrentUI = currentui;
      CurrentUIThemeName = currentuithemename;
    }
     }

     // Looks the theme up again because the configuration may have changed CurrentUIThemeName. For
     // non-Metal LAFs such as "Windows" the result is still stored and later passed to
     // BeforeChangeLAF.
     CurrentUITheme = ThemeManager.GetTheme(CurrentUIThemeName);

     // Kunststoff and Metal depend on a theme, so they go through setNewTheme, which dispatches on
     // CurrentUI. Any other saved name, such as "Nimbus" or a Substance class name, goes through
     // setNewLAF.
     if (CurrentUI.equals("Kunststoff") || CurrentUI.equals("Metal"))
     {
    setNewTheme(CurrentUITheme);
     }
     else
     {
    setNewLAF(CurrentUI);
     }
    }
    catch (Exception exc)
    {
   // Any exception here, from ThemeManager, the configuration or a LAF switch, is reported rather
   // than thrown. Whatever look was last installed stays active.
   Util.RunError("Error at initializing LAF: ", exc);
    }

  } // initLAF

  /** Mandatory init LAF !! Kunststoff-os dolgoknak mindenképpen kell történnie !
   * Ha nem történt, most megtörténik.
   */
  protected void mandatoryInitLAF()
  {
   // The flag is static, so this setup runs at most once for all instances that share this class,
   // not once per applet.
   if (!MIF_HAPPENED)
   {
     // UIDefaults looks up the "ClassLoader" entry when it loads UI delegate classes. Registering
     // this class's loader lets the Kunststoff delegates be found from the applet's classpath.
     UIManager.put("ClassLoader", getClass().getClassLoader());  
     // The instance itself is discarded. Only its construction and the static theme setters that
     // follow take effect.
     new KunststoffLookAndFeel();   
     MetalTheme theme0 = new DefaultMetalTheme();   
     KunststoffLookAndFeel.setCurrentGradientTheme(new KunststoffGradientTheme());    
     KunststoffLookAndFeel.setCurrentTheme(theme0);   
      
      MIF_HAPPENED = true;
   }
  } // mandatoryInitLAF
  
  /** Ocean téma létének lekérdezése.
   * @return true, ha az OceanTheme létezik
   */
  public boolean isOceanThemeSupported()
  {
    // Reports true only after initLAF has found the Ocean theme. Before initLAF runs it is always
    // false.
    return (OceanTheme != null);
  } // isOceanThemeSupported

  /** Nimbus LAF létének lekérdezése.
   * @return true, ha a Nimbus szerepel az installed Look&Feel-ek között, különben false
   */
  public boolean isNimbusLAFSupported()
  {
    boolean retval = false;
     try
     {
       // Scans the installed LAFs for the display name "Nimbus" and stops at the first match. Any
       // Throwable, such as a missing class on an older runtime, results in false.
       UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();

       for (int i = 0; i < infos.length; i++)
       {
         UIManager.LookAndFeelInfo info = infos[i];

         if ("Nimbus".equals(info.getName()))
         {
           retval = true;

           break;
         }
       }
     }
     catch (Throwable t) {} // Nincs Nimbus L&F osztály

    return retval;
  } // isNimbusLAFSupported
  
  /** Substance support létének lekérdezése.
   * @return true, ha a Substance szerepel az installed Look & Feelek között, különben false
   */
  public boolean isSubstanceLAFSupported()
  {
    return GUI_.IsSubstanceLAFSupported();  
  } // isSubstanceLAFSupported
  
  /** Az aktuális String LAF beállítása. Paraméter-listája:
   * "Metal", Kunststoff, "Motif", "Windows", "Ocean", "GTK", "Macintosh", "Nimbus", "Substance", etc.
   */
  public void setNewLAF(String lafname)
  {
    if (DEBUG) DebugMessage("AbstractApp.setNewLAF(" + lafname + ")");
    
    // Runs the one-time Kunststoff setup first, so its static themes exist even when switching
    // straight to a non-Kunststoff LAF.
    mandatoryInitLAF();

    boolean ok = true;

    // Records whether BeforeChangeLAF ran and returned true. AfterChangeLAF is called only in that
    // case, which keeps the two paired even when setLookAndFeel throws after BeforeChangeLAF.
    boolean beforechangelafhappened = false;

    try
    {
    // Each branch stores the requested name in CurrentUI before loading, so CurrentUI names the
    // request even if loading fails. A name that matches no branch changes nothing, but the menu
    // is still refreshed because ok stays true.
    if (lafname.equals("Windows"))
    {
      CurrentUI = lafname;
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (lafname.equals("Motif"))
    {
      CurrentUI = lafname;
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: com.sun.java.swing.plaf.motif.MotifLookAndFeel");
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (lafname.equals("Metal"))
    {
      CurrentUI = lafname;
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: javax.swing.plaf.metal.MetalLookAndFeel");
      UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (lafname.equals("Kunststoff"))
    {
      CurrentUI = lafname;
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      // Unlike the Kunststoff branch of setNewTheme, no Metal theme is set here. Kunststoff
      // therefore keeps whatever theme was last passed to KunststoffLookAndFeel.setCurrentTheme.
      UIManager.put("ClassLoader", getClass().getClassLoader());    

      KunststoffLookAndFeel laf = new KunststoffLookAndFeel();  

      KunststoffLookAndFeel.setCurrentGradientTheme(new KunststoffGradientTheme()); 
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: telvilia.gui.plaf.kunststoff.KunststoffLookAndFeel");
      UIManager.setLookAndFeel(laf);
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (lafname.equals("Ocean"))
    {
      CurrentUI = lafname;
      // Passes a null theme, so setNewTheme takes its Ocean branch. That branch does nothing when
      // no Ocean theme was detected. setNewTheme calls MainMenu.changeLF itself, and this method
      // calls it again at the end.
      setNewTheme(null);
    }     
    else if (lafname.equals("GTK"))  
    {  
      CurrentUI = lafname;  
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      // Loads GTK reflectively, so a runtime without it fails with ClassNotFoundException. That
      // failure lands in the Throwable handler below.
      Class clazz = Class.forName("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");  
      Object laf = clazz.newInstance();  
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
      UIManager.setLookAndFeel((LookAndFeel) laf);  
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }     
    else if (lafname.equals("Macintosh"))  
    {  
      CurrentUI = lafname;  
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: " + telvilia.ext.client.MacOSXSupport.MacOSX_SystemLookAndFeelClassName);
      // The class name comes from MacOSXSupport.MacOSX_SystemLookAndFeelClassName.
      UIManager.setLookAndFeel(telvilia.ext.client.MacOSXSupport.MacOSX_SystemLookAndFeelClassName);  
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }      
    else if (lafname.equals("Nimbus"))  
    {  
      CurrentUI = lafname;  
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      // A Matal L&F téma hatására: default metal téma legyen
      javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: javax.swing.plaf.nimbus.NimbusLookAndFeel");
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (GUI_.IsSubstanceLAF(lafname))
    { 
      CurrentUI = lafname;  
      beforechangelafhappened = GUI_.BeforeChangeLAF(lafname, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: " + lafname);
      UIManager.setLookAndFeel(lafname);
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    }
    catch (Throwable t)
    {
      // The failure is reported through the assistant and not rethrown. Callers such as
      // substanceLAFSelectedAction see no exception and return success.
      ok = false;
      this.getAssistant().RunError("Error loading LAF: ", t);
    }
    // A Metal LAF theme után itt lesz a változás bejegyezve
    if (beforechangelafhappened)
    {
      GUI_.AfterChangeLAF(CurrentUI, CurrentUITheme);
    }
    // The menu is refreshed only when no Throwable occurred, and it receives this app so it can
    // restyle itself.
    if (ok && (MainMenu != null))
    {
    MainMenu.changeLF(this);
    }
  } // setNewLAF

  /** Az aktuális LAF és a LAF theme beállítása.
   */
  public void setNewLAFandTheme(String lafname, MetalTheme theme)
  {
    if (DEBUG) DebugMessage("AbstractApp.setNewLAFandTheme(" + lafname + "," + theme + ")");
    // CurrentUI is set without checking and setNewTheme then dispatches on it. For example,
    // ("Metal", t) applies t under Metal and ("Windows", t) ignores t. ("Motif", t) falls into the
    // Metal fallback, which rewrites CurrentUI to "Metal".
    CurrentUI = lafname;
    setNewTheme(theme);
  } // setNewLAFandTheme

  /** Az aktuális MetalTheme beállítása.
   */
  public void setNewTheme(MetalTheme theme)
  {
    if (DEBUG) DebugMessage("AbstractApp.setNewTheme: CurrentUI=" + CurrentUI + " CurrentUIThemeName=" +
        CurrentUIThemeName + " theme=" + theme);

    // Ensures the Kunststoff static themes exist before any branch below installs a LAF.
    mandatoryInitLAF();

    boolean error = false;
    // The assistant is used only to report failures in the catch blocks.
    AppAssistant ass = this.getAssistant();

    boolean ok = true;

    boolean beforechangelafhappened = false;

    try
    {

    // Dispatches on CurrentUI, not on the theme. Kunststoff applies the given theme. Windows,
    // Macintosh and Nimbus ignore it and leave CurrentUIThemeName and CurrentUITheme unchanged.
    // Every other value reaches the final else.
    if (CurrentUI.equals("Kunststoff"))
    {
      CurrentUI = "Kunststoff";
      // A null theme throws NullPointerException here, before any LAF change. The handler's own
      // theme.getName() then fails too, so the original exception goes to Util.RunExcOrErr.
      CurrentUIThemeName = theme.getName();
      CurrentUITheme = theme;
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);

      UIManager.put("ClassLoader", getClass().getClassLoader());     

      KunststoffLookAndFeel laf = new KunststoffLookAndFeel();  

      KunststoffLookAndFeel.setCurrentGradientTheme(new KunststoffGradientTheme());
      // Sets the theme on KunststoffLookAndFeel before setLookAndFeel installs the new instance.
      KunststoffLookAndFeel.setCurrentTheme(theme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: telvilia.gui.plaf.kunststoff.KunststoffLookAndFeel");

      UIManager.setLookAndFeel(laf);
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (CurrentUI.equals("Windows"))
    {
      CurrentUI = "Windows";
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (CurrentUI.equals("Macintosh"))
    {
      CurrentUI = "Macintosh";
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: " + telvilia.ext.client.MacOSXSupport.MacOSX_SystemLookAndFeelClassName);
      UIManager.setLookAndFeel(telvilia.ext.client.MacOSXSupport.MacOSX_SystemLookAndFeelClassName);
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else if (CurrentUI.equals("Nimbus"))
    {
      CurrentUI = "Nimbus";
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
      // A Matal L&F téma hatására: default metal téma legyen
      javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: javax.swing.plaf.nimbus.NimbusLookAndFeel");
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else
    {
    // A null theme or CurrentUI "Ocean" selects Ocean. Without a detected OceanTheme the branch
    // does nothing: BeforeChangeLAF is not called, ok stays true and the menu is still refreshed.
    if ((theme == null) || (CurrentUI.equals("Ocean"))) // Ocean theme
    {
      if (OceanTheme != null)
      {
        theme = OceanTheme;    
        CurrentUI = "Ocean";
        CurrentUIThemeName = "Ocean";
        CurrentUITheme = theme;
        beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
        MetalLookAndFeel.setCurrentTheme(theme);
        if (DEBUG) DebugMessage("UIManager.setLookAndFeel: javax.swing.plaf.metal.MetalLookAndFeel");
        UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
      }
    } // Ocean theme
    else if (GUI_.IsSubstanceLAF(CurrentUI))
    {
      // Used when CurrentUI holds a Substance class name. The theme argument is ignored, and
      // CurrentUIThemeName and CurrentUITheme keep their previous values.
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
      // A Metal L&F téma hatására: default metal téma legyen
      MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: " + CurrentUI);
      UIManager.setLookAndFeel(CurrentUI);
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    }
    else // Metal theme
    {
      // Any remaining CurrentUI, such as "Motif" or "GTK", is rewritten to "Metal" and the given
      // theme is applied. Calling this method while on Motif therefore switches to Metal.
      CurrentUI = "Metal";
      CurrentUIThemeName = theme.getName();
      CurrentUITheme = theme;
      beforechangelafhappened = GUI_.BeforeChangeLAF(CurrentUI, CurrentUITheme);
      MetalLookAndFeel.setCurrentTheme(theme);
      
      if (DEBUG) DebugMessage("UIManager.setLookAndFeel: javax.swing.plaf.metal.MetalLookAndFeel");
      UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
      if (DEBUG) DebugMessage("          " + UIManager.getLookAndFeel().getName());
    } // Metal theme
    }
    } //try
    catch (Exception e)
    {
      // Exceptions and Errors are handled the same way. ok is set to false, so the menu is not
      // refreshed. The translated message, filled with the theme name, is shown over the frame
      // through the assistant. If reporting itself fails, for example because the theme is null,
      // the original problem goes to Util.RunExcOrErr.
      ok = false;
      error = true;

    try
    {    
      Object a[] = new Object[1];
      a[0] = theme.getName();

      String s = ass.translateIt("A(z) {0} téma aktivizálása nem sikerült.", a);
      ass.normalAppError(this.getFrame(), s, e);
    }  
    catch (Throwable t)
    {
          Util.RunExcOrErr(e);  
    }  
    }
    catch (Error err)
    {
      ok = false;
      error = true;
    try
    {  
      Object a[] = new Object[1];
      a[0] = theme.getName();

      String s = ass.translateIt("A(z) {0} téma aktivizálása nem sikerült.", a);
      // An Error is wrapped in a new Exception that carries only its text before it is handed to
      // normalAppError.
      ass.normalAppError(this.getFrame(), s, new Exception(err.toString()));
    }
    catch (Throwable t)
      {
          Util.RunExcOrErr(err);  
      }
    }
    catch (Throwable th)
    {
      throw th;
    }

    // A Metal LAF theme után itt lesz a változás bejegyezve
    if (beforechangelafhappened)
    {
      // Runs even when setLookAndFeel failed after BeforeChangeLAF, using the CurrentUI and
      // CurrentUITheme values already updated by the branch.
      GUI_.AfterChangeLAF(CurrentUI, CurrentUITheme);
    }
    if (ok && (MainMenu != null))
    {
    MainMenu.changeLF(this);
    }

  } // setNewTheme

  /** Az aktuális LAF témájának visszaadása, ha az aktuális LAF Metal alapú, különben null.
   */
  public MetalTheme getCurrentTheme()
  {
      MetalTheme theme = null;

      // Returns the stored theme only while the installed LAF is a MetalLookAndFeel. Under Windows
      // or Nimbus it returns null, whereas getCurrentUITheme returns the stored theme regardless.
      if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
      {
        theme = CurrentUITheme;
      }

      return theme;
  } // getCurrentTheme

  /** Action, kerüljön sor a téma kiválasztására.
   * @param themename: az új téma neve
   */
  public boolean themeSelectedAction(String themename)
  {
    if (DEBUG) DebugMessage("AbstractApp.themeSelectedAction: CurrentUI=" + CurrentUI + " CurrentUIThemeName=" +
        CurrentUIThemeName + " theme=" + themename);

    boolean ok = false;

    AppAssistant ass = this.getAssistant();

    // The catch below covers Exception only. The normal cursor is restored unless an Error
    // escapes.
    ass.setWaitCursor();

    try
    {
        // An unknown name gives a null theme. Under Kunststoff, setNewTheme then fails and reports
        // the error. Under Metal, the null selects the Ocean branch. Under any other LAF, the code
        // switches to Kunststoff and falls back to PreferredThemeName.
        MetalTheme theme =  ThemeManager.GetTheme(themename);

        if  (!CurrentUI.equals("Kunststoff") && !CurrentUI.equals("Metal"))
        {
            CurrentUI = "Kunststoff";

            if  (theme == null)
            {
                theme = ThemeManager.GetTheme(PreferredThemeName);
            }
        }

        setNewTheme(theme);

        // setNewTheme reports its own failures instead of throwing, so true here means only that
        // it returned, not that the theme was applied.
        ok = true;
    }
    catch (Exception exc)
    {
        ok = false;
    }

    ass.setNormalCursor();

    return ok;

  } // themeSelectedAction

  /** Action, kerüljön sor a Substance LAF kiválasztására.
   * @param lafclassname: az új LAF osztálynév  
   */
  public boolean substanceLAFSelectedAction(String lafclassname)
  {
    if (DEBUG) DebugMessage("AbstractApp.substanceLAFSelectedAction: CurrentUI=" + CurrentUI + " CurrentUIThemeName=" +
        CurrentUIThemeName + " LAF class name=" + lafclassname);

    boolean ok = false;

    AppAssistant ass = this.getAssistant();
    ass.setWaitCursor();

    try
    {
      // If the class name is already current, nothing is done and true is still returned. Because
      // setNewLAF catches its own failures, a failed load also returns true.
      if (!CurrentUI.equals(lafclassname))  
      {
        setNewLAF(lafclassname);  
      }
      
      ok = true;
    }
    catch (Exception exc)
    {
        ok = false;
    }

    ass.setNormalCursor();

    return ok;
  } // substanceLAFSelectedAction
  
  /** Getters */
  
  /** * Az UI típusát adja vissza.
   * @return a currentui
   */
  public String getCurrentUI() {
    return  CurrentUI;
  } /* getCurrentUI*/

   /** * Az UI Theme nevét adja vissza.
    * @return a currentuithemename
    */
  public String getCurrentUIThemeName() {
    return  CurrentUIThemeName;
  } /* getCurrentUIThemeName*/

  /** Az UI Theme-et adja vissza.
   * @return a currentuitheme
   */
  public MetalTheme getCurrentUITheme() {
    // This field may hold a theme even when the installed LAF is not Metal-based. Use
    // getCurrentTheme when that distinction matters.
    return  CurrentUITheme;
  } /* getCurrentUITheme*/

  /** Visszaadja az alkalmazás menüszerkezetét.
   * @return a mainmenu
   */
  public AbstractAppMenu getMainMenu() {
    return  MainMenu;
  } /* getMainMenu*/

  /** Felhasználói tanúsítványának HTML formátumú nyomtatása.
   * @param usercertificate: a felhasználói tanúsítvány
   * @param title: cím
   * @return html stringgé formálás */
  public String userCertificateInHtml(X509Certificate usercertificate, String title)
  {
    AppAssistant ass = this.getAssistant();

    StringBuffer html = new StringBuffer();

    // A null certificate yields a minimal page that holds only the translated "not available"
    // text.
    if (usercertificate == null)
    {
      html.append("<HTML>");
      html.append("<BODY>");
      html.append(ass.translateIt("A tanúsítvány nem áll rendelkezésre."));
      html.append("</BODY>");
      html.append("</HTML>");
    }
    else
    {
      // getName returns the subject DN in RFC 2253 form. CERT_.ParseDN is called on it once for
      // each attribute name below.
      String subject = usercertificate.getSubjectX500Principal().getName();
      usercertificate.getIssuerX500Principal().getName();

      html.append("<HTML>");
      html.append("<BODY>");
      html.append("<p>");
      html.append("<b><c>");

      // A null title is replaced by a translated default. With title "X" the output begins
      // "<b><c>X</b></c><br>" followed by the CN. With an empty title it begins "<b><c>" + CN +
      // "</b></c>", so the CN itself is shown bold.
      if (title == null)
      {
        title = ass.translateIt("A jogos felhasználó:");
      }

      if (title.length() != 0)
      {
        html.append(title);
        html.append("</b></c>");
        html.append("<br>");
      }

      if (title.length() != 0)
      {
        html.append(CERT_.ParseDN(subject, "CN"));
      }
      else
      {
        html.append(CERT_.ParseDN(subject, "CN"));
        html.append("</b></c>");
      }

      html.append("<br>");

      // OU, O, L and ST are added only when ParseDN gives a non-empty value, each followed by a
      // line break. Missing attributes therefore leave no blank lines.
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "OU")))
      {
        html.append(CERT_.ParseDN(subject, "OU"));
        html.append("<br>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "O")))
      {
        html.append(CERT_.ParseDN(subject, "O"));
        html.append("<br>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "L")))
      {
        html.append(CERT_.ParseDN(subject, "L"));
        html.append("<br>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "ST")))
      {
        html.append(CERT_.ParseDN(subject, "ST"));
        html.append("<br>");
      }

      html.append(ass.translateIt("A tanúsítvány sorozatszáma:"));
      html.append(" ");
      // The serial number is a BigInteger and is appended in its decimal form.
      html.append(usercertificate.getSerialNumber());
      html.append("<br>");

      html.append(ass.translateIt("Érvényessége:"));
      html.append(" ");
      html.append(UTIL_.GetFormattedShortDate(usercertificate.getNotBefore()));
      html.append(" - ");
      html.append(UTIL_.GetFormattedShortDate(usercertificate.getNotAfter()));
      html.append("<br>");

      try
      {
        // checkValidity compares against the current time. A not-yet-valid certificate and an
        // expired one get different warnings, and a valid one adds nothing.
        usercertificate.checkValidity();
      }
      catch (CertificateNotYetValidException cnyv)
      {
        html.append(ass.translateIt("A tanúsítvány még nem érvényes !"));
        html.append("</br>");
      }
      catch (CertificateExpiredException cee)
      {
        html.append(ass.translateIt("A tanúsítvány érvényessége lejárt !"));
        html.append("</br>");
      }

      html.append("</p>");
      html.append("</BODY>");
      html.append("</HTML>");
    } // else

    return  html.toString();
  } // userCertificateInHtml

  /** Felhasználói tanúsítványának HTML formátumú nyomtatása. 
   * @param usercertificate: a felhasználói tanúsítvány
   * @param title: cím
   * @return html stringgé formálás 
   */
  public String userCertificateDetails(X509Certificate usercertificate, String title)
  {
    AppAssistant ass = this.getAssistant();

    StringBuffer html = new StringBuffer();

    // Uses the same layout rules as userCertificateInHtml, but places each item in its own
    // paragraph and adds an issuer section.
    if (usercertificate == null)
    {
      html.append("<HTML>");
      html.append("<BODY>");
      html.append(ass.translateIt("A felhasználói tanúsítvány nem áll rendelkezésre."));
      html.append("</BODY>");
      html.append("</HTML>");
    }
    else
    {
      String subject = usercertificate.getSubjectX500Principal().getName();
      String issuer = usercertificate.getIssuerX500Principal().getName();
      
      html.append("<HTML>");
      html.append("<BODY>");
      html.append("<p><b><c>");

      if (title == null)
      {
        title = ass.translateIt("A jogos felhasználó:");
      }

      // With a non-empty title, the title closes its bold paragraph and the CN opens a new one.
      // With an empty title the CN is written inside the bold tags opened above.
      if (title.length() != 0)
      {
        html.append(title);
        html.append("</b></c></p>");
      }

      if (title.length() != 0)
      {
        html.append("<p>");
        html.append(CERT_.ParseDN(subject, "CN"));
      }
      else
      {
        html.append(CERT_.ParseDN(subject, "CN"));
        html.append("</b></c>");
      }
      
      html.append("</p>");

      if (!UTIL_.Empty(CERT_.ParseDN(subject, "OU")))
      {
        html.append("<p>");
        html.append(CERT_.ParseDN(subject, "OU"));
        html.append("</p>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "O")))
      {
        html.append("<p>");
        html.append(CERT_.ParseDN(subject, "O"));
        html.append("</p>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "L")))
      {
        html.append("<p>");
        html.append(CERT_.ParseDN(subject, "L"));
        html.append("</p>");
      }
      if (!UTIL_.Empty(CERT_.ParseDN(subject, "ST")))
      {
        html.append("<p>");
        html.append(CERT_.ParseDN(subject, "ST"));
        html.append("</p>");
      }

      html.append("<p>");
      html.append(ass.translateIt("A tanúsítvány sorozatszáma:"));
      html.append(" ");
      html.append(usercertificate.getSerialNumber());
      html.append("</p>");

      html.append("<p>");
      html.append(ass.translateIt("Érvényessége:"));
      html.append(" ");
      html.append(UTIL_.GetFormattedShortDate(usercertificate.getNotBefore()));
      html.append(" - ");
      html.append(UTIL_.GetFormattedShortDate(usercertificate.getNotAfter()));
      html.append("</p>");

      try
      {
        usercertificate.checkValidity();
      }
      catch (CertificateNotYetValidException cnyv)
      {
        html.append("<p>");
        html.append(ass.translateIt("A tanúsítvány még nem érvényes !"));
        html.append("</p>");
      }
      catch (CertificateExpiredException cee)
      {
        html.append("<p>");
        html.append(ass.translateIt("A tanúsítvány érvényessége lejárt !"));
        html.append("</p>");
      }
      
      // This heading is appended as a fixed string and does not go through translateIt, unlike the
      // other labels.
      html.append("<p><b><c>A tanúsítványt kibocsájtotta:</b></c></p>");
      
      html.append("<p>");
      // Unlike the subject block, issuer attributes are appended without an emptiness check, so
      // each gets a paragraph whatever ParseDN returns.
      html.append(CERT_.ParseDN(issuer, "CN"));
      html.append("</p>");

      html.append("<p>");
      html.append(CERT_.ParseDN(issuer, "OU"));
      html.append("</p>");

      html.append("<p>");
      html.append(CERT_.ParseDN(issuer, "O"));
      html.append("</p>");
      
      html.append("<p>");
      html.append(CERT_.ParseDN(issuer, "L"));
      html.append("</p>");
      
      html.append("<p>");
      html.append(CERT_.ParseDN(issuer, "ST"));
      html.append("</p>");

      html.append("</BODY>");
      html.append("</HTML>");
    } // else

    return  html.toString();
  } // userCertificateDetails

  /** Minden aláíró self-signed root tanúsítványt rátenni a JNLP cacerts store-ra.
   * @param obj: az osztályt, amelynél lennie kell a cert-eknek
   */
  protected static void AddCertificatesToJNLP(Object obj)
  {
    Vector certificates = new Vector();

    // getSigners returns null for an unsigned class. In that case the method returns and nothing
    // is written.
    Object[] signers = obj.getClass().getSigners();
    if (signers == null)
    {
      return;
    }
    
    int i;

    for (i = 0; i < signers.length; i++)
    {
      Object signer = signers[i];
      certificates.addElement(signer);    
    }
    
    int n = certificates.size();
    Vector cacerts = new Vector();

    for (i = 0; i < n; i++)
    {
      Object signer = certificates.elementAt(i);
      if (signer instanceof X509Certificate)
      {
        X509Certificate cert = (X509Certificate)signer;

        // Keeps only X509 certificates whose subject equals their issuer and whose signature
        // verifies with their own public key. Any verification failure silently drops that
        // certificate.
        boolean selfsigned = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());

        if (selfsigned)
        {
          try
          {
            cert.verify(cert.getPublicKey());

            cacerts.add(cert);        
          }
          catch(Exception e) {}      
        }
      }    
    }  

    // The keystore is modified only when the class was loaded by com.sun.jnlp.JNLPClassLoader,
    // that is, under Java Web Start. For any other loader the collected certificates are
    // discarded.
    java.lang.ClassLoader cl = obj.getClass().getClassLoader();
    String classloadername = cl.getClass().getName();

    try
    {
      if (classloadername.equals("com.sun.jnlp.JNLPClassLoader"))
      {
        Properties sysprops = System.getProperties();
        // The target is the file "cacerts" in the directory given by the jnlpx.home property, and
        // it must already exist and be readable. Loading with a null password skips the keystore
        // integrity check.
        String jnlphome = (String)sysprops.get("jnlpx.home");
        if (!UTIL_.Empty(jnlphome))
        {
          File file = new File(jnlphome, "cacerts");
          if (file.exists() && file.canRead())
          {
            KeyStore keystore = KeyStore.getInstance("JKS", "SUN");
            FileInputStream fis = new FileInputStream(file);

            keystore.load(fis, null);
            fis.close();

            Enumeration enu = keystore.aliases();
            String alias;

            while (enu.hasMoreElements())
            {
              alias = (String)enu.nextElement();
            }
          // Itt beletoljuk az eddig gyűjtött cert-eket            
            n = cacerts.size();
            for (i = 0; i < n; i++)
            {
              X509Certificate cert = (X509Certificate)cacerts.elementAt(i);
              // The alias is the CN with spaces removed and then lowercased, so "Example Root CA"
              // becomes "examplerootca". If the store already holds the unlowered form
              // "ExampleRootCA", the alias becomes that form followed by the decimal serial
              // number. An alias that is already present is skipped, which avoids duplicates
              // across runs.
              String commonname = CERT_.ParseCommonName(cert.getSubjectX500Principal().getName());
              commonname = UTIL_Text.Replace(commonname, " ", "");
              alias = commonname.toLowerCase();

              if (keystore.containsAlias(commonname))  
              {
                alias = commonname + cert.getSerialNumber();  
              }

              if (!keystore.containsAlias(alias))  
              {
                try
                {
                  // A certificate that cannot be stored is skipped, and the rest are still
                  // processed.
                  keystore.setCertificateEntry(alias, cert);
                }
                catch(Exception e) {}
              }
            }

            // The whole keystore is written back to the same file under the password in this
            // literal, even when no certificate was added. It is then read again from disk.
            char pwd[] = "KEYSTORE_PASSWORD".toCharArray();
            FileOutputStream fos = new FileOutputStream(file);
            keystore.store(fos, pwd);
            fos.flush();
            fos.close();

            // reloading
            keystore = KeyStore.getInstance("JKS", "SUN");
            fis = new FileInputStream(file);

            keystore.load(fis, null);
            fis.close();
            enu = keystore.aliases();

            while (enu.hasMoreElements())
            {
              alias = (String)enu.nextElement();
            }
          }
        }    
      }
    }
    catch(Exception e)
    {
      // IO, keystore and provider failures are reported through Util.RunExcOrErr and not thrown to
      // the caller.
      Util.RunExcOrErr(e);  
    }  
  } // AddCertificatesToJNLP

  /** JNLP parancsikon létrehozása a még nem telepített, megadott jnlp fájlokhoz.
   * @param obj: az osztály, amelynek a class loaderét vizsgáljuk
   * @param window: a parent window 
   * @param jnlpfilenames: a jnlp filenamek, ahányszor a search találja a szó egyezést, fut az installálás
   */
  protected static void CreateJNLPShortCut(Object obj, Window window, String[] jnlpfilenames)
  {
    java.lang.ClassLoader cl = obj.getClass().getClassLoader();
    String classloadername = cl.getClass().getName();

    try
    {
      // Like AddCertificatesToJNLP, this acts only under the Web Start class loader. Elsewhere it
      // does nothing.
      if (classloadername.equals("com.sun.jnlp.JNLPClassLoader"))
      {
        InstallCache ic = InstallCache.getCache();
        Iterator it = ic.getCachedApplications();

        if (it != null)
        {
          while (it.hasNext())
          {
            Object o = it.next();
            CachedApplication ca = (CachedApplication)o;
            LaunchDesc ld = ca.getLaunchDescriptor();
            LocalApplicationProperties lap = ca.getLocalApplicationProperties();

            // Printed only when DEBUG is true, because DebugMessage checks the flag.
            DebugMessage("ld: " + ld);

            if (ld != null)
            {
              boolean found = false;
              String s = ld.toString();
              
              // A cached application matches when any given file name occurs as a substring of its
              // launch descriptor's text. An empty array matches nothing. Each matching
              // application is handled separately, so several cached copies can each be installed.
              for (int i = 0; i < jnlpfilenames.length; i++)
              {
                if (s.indexOf(jnlpfilenames[i]) >= 0)
                {
                  found = true;
                  
                  break;
                }
              }

              if (found)
              {
                // Refreshes the local properties before isLocallyInstalled is checked, so the
                // check is not based on stale cached state.
                lap.refreshIfNecessary();

                if (!lap.isLocallyInstalled())
                {
                  DebugMessage("Will install JNLP shortcut ...");

                  LocalInstallHandler lih = LocalInstallHandler.getInstance();

                  // Installs the shortcut for this launch descriptor, with the given window as the
                  // parent of any dialog. Any Throwable, including a class mismatch in the cache,
                  // is reported by the handler below.
                  lih.install(window, ld, lap);

                  DebugMessage("JNLP shortcut installed, OK.");
                }
                else
                {
                  DebugMessage("JNLP shortcut already installed");  
                } 
              }
            } // if launch descriptor      
          } // while
        }
      }
    }
    catch(Throwable t)
    {
      Util.RunExcOrErr(t);  
    }  
  } // CreateJNLPShortCut

  /**
   * Subclasses supply the hosting context. This class itself calls getAssistant, getFrame and
   * getAppShortName from its theme and certificate code. getAssistant must return a usable object
   * before initLAF, setNewTheme or the selection actions run.
   */
  public abstract boolean isApplet();  
  public abstract Applet getApplet();  
  public abstract App getInstance();
  public abstract Frame getFrame();
  public abstract Container getRootComponent();
  public abstract JPanel getMainPanel();
  public abstract StatusLine getStatusLine(); 
  public abstract AppAssistant getAssistant();

  public abstract void minimalLoading();
  public abstract Component getWaitingComponent();
  public abstract JDBC newJDBCInstance(String strUsageName) throws SqlException;
  public abstract JDBC newJDBCInstance(String strControlRequest, String strUsageName) throws SqlException;
  public abstract void releaseJDBC(JDBC JDB) throws SqlException;
  public abstract Integer getAppAliasUserCode();
  public abstract Integer getLoginUserCode();
  public abstract String getLoginUserName();  
  public abstract Identity getLoginUserIdentity();  
  public abstract String getLoginUserFirstName();  
  public abstract String getLoginUserLastName();  

  public String getLoginUserGroupIDs()
  {
    // Returns an empty string by default. Subclasses that know the user's groups override it.
    return "";  
  }  

  public abstract boolean isHelpSystemActivated();
  public abstract PageFormat getPageFormat();
  public abstract String getAppShortName();
  public abstract String getAppFullName();
  public abstract String getAppVersion();
  public abstract String getAppCfgFilename();
  public abstract HelpBroker getHelpBroker();
  public abstract HelpSet getHelpSet();
  public abstract void endOfUsing();
  public abstract void endOfUsingWithConfirm();

  /** PKI Manager lekérése 
   * @throws NoSuchProviderException 
  */
  public abstract PKIManager getPKIManager() throws NoSuchProviderException;

} // AbstractApp public class
