/*
 * Starts and configures the signing application, either as a standalone program through main or as
 * an applet through init. Both paths collect startup parameters into a Hashtable and pass it to
 * initialize, which lowercases the keys, sets display switches as static flags on Main_, and then
 * calls the superclass. The create methods hand this package's model, menu, loader, config manager
 * and panels to the base class. After loading, a background thread downloads a version properties
 * file and shows a notice when it differs from the running version. The XML text and its signature
 * are kept in static fields, and one listener is told when a non-empty signature is stored.
 */
package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;
import hu.telvilia.epa.client.GUIU_;
import hu.telvilia.epa.client.MainImpl;
import hu.telvilia.epa.client.Main_;
import hu.telvilia.epa.client.MinimalLoader_;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import telvilia.ext.RigidOrdinal;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ThemeManager;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * The main class.
 */

public final class Main extends MainImpl
{
  /**
   * endOfLoading compares MajorVersion and MinorVersion one by one with the downloaded properties,
   * and getAppVersion joins them with a dot.
   */
  protected final String MajorVersion = "1.1.1";
  protected final String MinorVersion = "2011.03.11";
  
  /**
   * endOfLoading reads this on a background thread as a Java properties document that should hold
   * MajorVersion and MinorVersion keys.
   */
  protected static String VERSION_URL = "http://www.vendor.example/fira/version.properties";
	public static String HOMEPAGE_URL = "http://www.vendor.example/fira/";
	public static String ORDER_INFO_URL = "http://www.vendor.example/fira/dokumentumok/LicencIgenyles.htm";
	public static String LICENCE_AGREMENT_URL = "http://www.vendor.example/fira/dokumentumok/LicencFeltetelek.htm";
  public static String HELP_PDF_URL = "http://docs.vendor.example/fira/FIRA_User_Guide.pdf";	
   
  // Maximum size
  public static final String _MaxSizeForInside = "4m";
  public static final String _MaxSizeForUpLoad = "256m";
	public static final int _CardShowXML_TabCount = 1;	
	/**
	 * Defaults to true; initialize changes it only when the lowercased
	 * _ShowUseThisKeyStoreInTheFuture parameter is exactly "true" or "false".
	 */
	public static boolean _ShowUseThisKeyStoreInTheFuture = true;
	
  // *********************************************
  // Input parameter names
  // *********************************************
  public static final String __XML_URL = "xml-url";
  /**
   * init reads these names as applet parameters; they are already lower case, so the lowercasing
   * in initialize leaves them unchanged.
   */
  public static final String __XSL_URL = "xsl-url";
  public static final String __FILE_URLS = "file-urls";
  public static final String __UPLOAD_URL = "upload-url";
  public static final String __UPLOAD_FILENAME = "upload-filename";
  public static final String __TIME_STAMPING = "time-stamping";
  public static final String __KEYSTORE_TYPE = "keystore-type";
  public static final String __KEYSTORE_VALUE = "keystore-value";
  public static final String __PASS_SIGNERKEYCHOOSER = "pass-signerkeychooser";
  
  /**
   * Static, so every instance shares it; SetXmlText replaces it and clears the signature at the
   * same time.
   */
  public static String XML_TEXT = null; 
  public static String FILE_URLS = null; 
  /**
   * Null until setXmlSignature stores a value; SetXmlText and the two-argument constructor set it
   * back to null.
   */
  public static String XML_SIGNATURE = null; // The XML signature
  // ------------------------------------------------
  // Whether a 'file urls' input parameter is enabled.
  public static final boolean IS_ENABLED_FILE_URLS_INPUT_PARAMETER = false;
  
  /**
   * Only one listener is kept; addXmlSignatureReadyListener replaces any earlier one.
   */
  protected PropertyChangeListener XmlSignatureReadyListener;

  /**
   * Runs once when the class is loaded, so these settings are in place before main or any
   * constructor runs.
   */
  static
  {
    DEBUG = false;
    DialogLoginGUIComponent.SetShowIdentifiedUserName(false);
  }
  
  public Main()  {
		super();
	}

	public Main(boolean isApplet, JWindow splashwindow)  {
		super(isApplet, splashwindow);
		// The signature field is static, so this clears any value left by an earlier instance in
		// the same JVM.
		XML_SIGNATURE = null;
	}
	
  public void createAssistant(App app)
  {
    Ass = new Assistant(app);
  }
	
	/**
	 * Main: Starts the application
	 *
	 * @param args  the input parameter list  
	 */  	
  	public static void main(java.lang.String[] args)  
	{
  		try
  		{  	
      
        // ------------------------------------------
        // The screen blinking, while full repaint happened is disabled.
	      // ------------------------------------------
	      System.setProperty("sun.awt.noerasebackground", "true");
        Toolkit.getDefaultToolkit().setDynamicLayout(true);
        // Each argument goes to UTIL_Text.PutToHashFromParamLine; init passes lines built as
        // name=value to the same helper, so command-line arguments are expected in that form.
        Hashtable props = new Hashtable();
        if (args.length != 0)
        {
          for(int i=0; i<args.length; i++)
            UTIL_Text.PutToHashFromParamLine(props, args[i]);
        } 
        // Tries the mixed-case key first and then the lowercase one, because raw arguments keep
        // their case until initialize lowercases them; any value other than exactly "true" or
        // "false" leaves Main_._EnableSplashWindow as it was.
        String enablesplashwindow = (String) props.get("_EnableSplashWindow");
        if (UTIL_.Empty(enablesplashwindow)) enablesplashwindow = (String) props.get("_EnableSplashWindow".toLowerCase());
        System.out.println("~~~ fir.sign.Main.main: enablesplashwindow=" + enablesplashwindow);
  			if ("false".equals(enablesplashwindow))
          Main_._EnableSplashWindow = false;
        else if ("true".equals(enablesplashwindow))
          Main_._EnableSplashWindow = true;

  			// The splash flag has to be settled here, before the instance is built, because the
  			// window is passed to the constructor; CreateSplashWindow returns null when the splash
  			// is disabled.
  			JWindow splashwindow = CreateSplashWindow();
		  	Main sw = new Main(false, splashwindow);
        sw.Title = sw.getApplicationName();
        sw.createFrame();

        // The wait cursor covers initialize; the default cursor comes back only when initialize
        // returns normally.
        sw.Frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        sw.Frame.getContentPane().removeAll();
        sw.Frame.getContentPane().setLayout(new BorderLayout());
      	// The content pane is emptied and this Main panel is added as its only, centred component.
      	sw.Frame.getContentPane().add(sw, BorderLayout.CENTER);
        sw.initialize(props);
        sw.Frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      catch (Throwable t)
      {
        // Any Throwable from setup is printed to standard output, and main then returns.
        System.out.println(UTIL_.FullStackTrace(t));
      }
  	}
  
  public String getMediaFolder()
  {
    String s = "medias/images/epa/client/fir/sign/Main";
    return s;
  }
  
  public String getAppVersion()
  {
    return MajorVersion + "." + MinorVersion;
  }
	
  /**
   * Returns null when the splash is disabled; otherwise the image is looked up on the classpath
   * through RigidOrdinal's class loader, so the path is relative to the classpath root.
   */
  public static JWindow CreateSplashWindow()
  {
  	if (!_EnableSplashWindow)
  		return null;
  
    RigidOrdinal theobject = new RigidOrdinal();

    Color mypurple = new Color(139, 93, 61);
    String imagefilename = "medias/images/epa/client/fir/sign/Main/Splash.jpg";
      
    JWindow splashwindow = new JWindow();
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    
    // Load the splash image and read its size: 
    URL url = theobject.getClass().getClassLoader().getResource(imagefilename);
    ImageIcon imageicon = new ImageIcon(url);
    Image image = imageicon.getImage();
  	// SPLASH_X and SPLASH_Y keep the image's original size, before any scaling.
  	SPLASH_X = imageicon.getIconWidth();
    SPLASH_Y = imageicon.getIconHeight();
  
  	// Limit the image to a third of the screen
  	int x = (screensize.width*33)/100;
    // A third of the screen in integer arithmetic; on a 1920x1080 screen, x = 1920*33/100 = 633
    // and y = 356.
    int y = (screensize.height*33)/100;
  	
  	int maxx = x;
    int maxy = y;
    int iconheight = imageicon.getIconHeight();
    int iconwidth = imageicon.getIconWidth();
  
    int w=-1, h=-1;
  	// Only the longer side is fixed; the other stays -1 so getScaledInstance keeps the aspect
  	// ratio, e.g. a 600x400 image on 1920x1080 gets w=633, h=-1 and a height of about 422; a small
  	// image is scaled up.
  	if (iconheight > iconwidth)
  	{
     h = maxy;
   }
  	else
  	{
     w = maxx;
   }
  	
  	Image scaledimage = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
  	
  	imageicon.setImage(scaledimage);
    
  	JLabel label = new JLabel(imageicon);
  	
    Color color1 = new Color(128, 128, 128);
    Color color2 = new Color(0, 0, 0);
    Border raisedbevel = BorderFactory.createBevelBorder(BevelBorder.RAISED, color1, color2);
    Border loweredbevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED, color1, color2);
    // The raised bevel forms the outer border and the lowered bevel the inner one.
    Border compound = BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);
    label.setBorder(compound);
  	splashwindow.getContentPane().add(label, BorderLayout.CENTER);
  	// pack sizes the window to the scaled label, and that size is read below for centring.
  	splashwindow.pack();
  	splashwindow.setVisible(true);
    screensize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d2 = splashwindow.getSize();
    // Centres the window with integer division; a 633x422 window on a 1920x1080 screen lands at
    // (643, 329).
    Point location = new Point((screensize.width - d2.width) / 2, (screensize.height - d2.height) / 2);
    splashwindow.setLocation(location);
    splashwindow.toFront();
  	return splashwindow;
  }
	
	public void createMainMenu()
  {
    MainMenu = new Menu();
  }
	
  protected void initLAF()
  {
  	// Keys are read in lower case because initialize has already lowercased every parameter key.
  	String lafname = getModel().getInputParameter("_LAF".toLowerCase());
  	String themename = getModel().getInputParameter("_Theme".toLowerCase());
    System.out.println("~~~ fir.sign.Main.initLAF: lafname=" + lafname + ", themename=" + themename);
    boolean handled = false;
  	if (!UTIL_.Empty(lafname))
  	{
 			if (UTIL_.Empty(themename))
 			{
 				setNewLAF(lafname);
        handled = true;
      }
 			else if ((lafname.equals("Kunststoff")) || (lafname.equals("Metal")))
      {
        try {
   				setNewLAFandTheme(lafname, ThemeManager.GetTheme(themename));
          handled = true;
        } catch (Exception e) {
        }
      }
      else
      {
        setNewLAF(lafname);
        handled = true;
      }
 		}  
    if (!handled)
    {
    	// Applet and standalone runs both fall back to BlackAndRed.
    	if (!isApplet())
    		super.initLAF("BlackAndRed");
    	else
    		super.initLAF("BlackAndRed");
    }
  }
  
  /** This function is called on loading, if the login user has been identified.  */
  protected void changeLAFafterLogin()
  {
  	String lafname = getModel().getInputParameter("_LAF".toLowerCase());
  	String themename = getModel().getInputParameter("_Theme".toLowerCase());
    System.out.println("~~~ fir.sign.Main.changeLAFafterLogin: lafname=" + lafname + ", themename=" + themename);
    // When a LAF parameter was given, the superclass change after login is skipped, so the chosen
    // look stays.
    if (!UTIL_.Empty(lafname))
    	return;
    
    super.changeLAFafterLogin();
  }

  public void init()
  {
    System.out.println("~~~ fir.sign.Main.init: IsApplet=" + IsApplet);
  	// Does work only in applet mode; a standalone run calls initialize from main instead.
  	if (IsApplet)
  	{
  		new String();
  		// Only the names in this list are read from the applet; names whose getParameter result is
  		// null are skipped, and mixed-case names are lowercased later by initialize.
  		Vector parnames = new Vector();
    	parnames.addElement(new String("locale"));
    	parnames.addElement(new String("help-url"));
    	parnames.addElement(new String(__XML_URL));
    	parnames.addElement(new String(__XSL_URL));
    	parnames.addElement(new String(__UPLOAD_URL));
    	parnames.addElement(new String(__UPLOAD_FILENAME));
    	parnames.addElement(new String(__KEYSTORE_TYPE));
    	parnames.addElement(new String(__KEYSTORE_VALUE));
    	parnames.addElement(new String(__PASS_SIGNERKEYCHOOSER));
    	parnames.addElement(new String(__TIME_STAMPING));

    	parnames.addElement("_EnableSplashWindow");
    	parnames.addElement("_EnableMenu");
    	parnames.addElement("_EnableShowConfirmExitDialog");
    	parnames.addElement("_IconSize");
    	parnames.addElement("_EnableIconSizeMenu");

    	parnames.addElement("_LAF");
    	parnames.addElement("_Theme");
    	
    	parnames.addElement("_ShowUseThisKeyStoreInTheFuture");
  		
  		Hashtable inputparameters = new Hashtable();
  		try
  		{
  			int n = parnames.size();
  			for (int i=0; i<n; i++)
  			{
  		    String name = (String) parnames.elementAt(i);
  		    String value = getParameter(name);
  		    if (value != null)
  		      UTIL_Text.PutToHashFromParamLine(inputparameters, name + "=" + value);
  		  }
  		}
  		catch(Exception exc1)
  		{
  		    // On failure an error is reported, but initialize still runs with the parameters
  		    // collected so far.
  		    UTIL_.RunError("Cannot read applet parameters");
  		}
  		initialize(inputparameters);
  	}
  }
  
  protected void createModel(Hashtable inputparameters)
  {
    System.out.println("~~~ fir.sign.Main.createModel");
  	Model = new Model(inputparameters);
  }

  protected void setHelpIDForApp()
  {
    Ass.setAccessibility(
  		this,
    	"Aláíró alkalmazás",
  	  "Aláíró alkalmazás",
  	  "hu.telvilia.epa.client.fir.sign.Main");
  }
  
  protected void createConfigManager()
  {
  	ConfigManager = new EPAConfigManager(this);
  }

  protected MinimalLoader_ createMinimalLoader()
  {
    // This loader's doWork builds the holder panel, the main panel and the menu.
    return new MinimalLoader();
  }
  
  protected void createMainHolderPanel()
  {
  	MainHolderPanel = new MainHolderPanel();
  }
  
  /** Creates the status panel object */
  protected void createLoginStatusPanel()
  {
  	LoginStatusPanel = new LoginStatusPanel(Ass);
  }
  
  public String getClassName()
  {
    return "hu.telvilia.epa.client.fir.sign.Main";
  }
  
  // Normalizes the input parameters and applies the startup options
  public void initialize(Hashtable inputparameters)
  { 	
    System.out.println("~~~ fir.sign.Main.initialize: inputparameters=" + inputparameters);
  	// Make all parameters lower case
  	Hashtable parameters = new Hashtable();
		// If two keys differ only in case, whichever is enumerated last wins, and Hashtable gives
		// no fixed order.
		for (Enumeration enumeration = inputparameters.keys(); enumeration.hasMoreElements(); )
		{
			String key = (String) enumeration.nextElement();
			String value = (String) inputparameters.get(key);
			parameters.put(key.toLowerCase(), value);
    }
		inputparameters = parameters;
    String key, value;

  	// if "help-url" = none, there is no help url.
  	key = "help-url";
  	// "none" removes help-url; an empty or missing value is replaced by the bundled help page when
  	// that resource is on the classpath, and otherwise stays as it is.
  	value = (String) inputparameters.get(key);
  	if ("none".equals(value))
  		inputparameters.remove(key);
  	else if (UTIL_.Empty(value))
  	{
  		URL url = getClass().getClassLoader().getResource("resources/epa/client/fir/sign/help/help.html");
  		if (url != null)
  		{
  			value = url.toString();
  			inputparameters.put(key, value);
  		}
  	}
		// Each switch below changes its Main_ flag only for exactly "true" or "false"; other
		// spellings such as "TRUE" keep the current value.
		key = "_EnableSplashWindow".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		if ("false".equals(value))
      Main_._EnableSplashWindow = false;
    else if ("true".equals(value))
      Main_._EnableSplashWindow = true;

		key = "_EnableMenu".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		if ("false".equals(value))
      Main_._EnableMenu = false;
    else if ("true".equals(value))
      Main_._EnableMenu = true;

		key = "_EnableShowConfirmExitDialog".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		if ("false".equals(value))
      Main_._EnableShowConfirmExitDialog = false;
    else if ("true".equals(value))
      Main_._EnableShowConfirmExitDialog = true;

		key = "_IconSize".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		// Only 16, 24, 32 and 48 are accepted; any other value keeps the current Main_._IconSize,
		// which is passed to GUIU_.SetIconSize either way.
		if ("16".equals(value))
      Main_._IconSize = 16;
    else if ("24".equals(value))
      Main_._IconSize = 24;
    else if ("32".equals(value))
      Main_._IconSize = 32;
    else if ("48".equals(value))
      Main_._IconSize = 48;
    GUIU_.SetIconSize(Main_._IconSize);
  		
		key = "_EnableIconSizeMenu".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		if ("false".equals(value))
      Main_._EnableIconSizeMenu = false;
    else if ("true".equals(value))
      Main_._EnableIconSizeMenu = true;
		
		key = "_ShowUseThisKeyStoreInTheFuture".toLowerCase();
		value = (String) inputparameters.get(key);
		System.out.println("\n" + key + "=" + value);
		if ("false".equals(value))
      _ShowUseThisKeyStoreInTheFuture = false;
    else if ("true".equals(value))
      _ShowUseThisKeyStoreInTheFuture = true;
  	
    // Runs after all flags are set and receives the lowercased map, not the caller's original one.
    super.initialize(inputparameters);
  }
  
  public void endOfLoading() {
    // The base class finishes loading first; the version check then runs on its own thread, so a
    // slow or unreachable server does not hold up this call.
    super.endOfLoading();
    Runnable r = new Runnable() {
    public void run() {
    AppAssistant ass = getAssistant();
    try {
      URL url = new URL(VERSION_URL);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
      InputStream is = connection.getInputStream();
      try {
      byte[] buffer = new byte[2048];
      
      int bytesread = 0;
      while((bytesread = is.read(buffer)) != -1) {
        baos.write(buffer, 0, bytesread);
      }
      } finally {
      is.close();
      }
      } finally {
      connection.disconnect();
      }
      String s = new String(baos.toByteArray());
      getLogger().debug("Newest version:\n" + s);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      Properties versionproperties = new Properties();
      // Properties.load on a byte stream reads the bytes as ISO 8859-1.
      versionproperties.load(bais);
      String majorversion = versionproperties.getProperty("MajorVersion");
      String minorversion = versionproperties.getProperty("MinorVersion");
      // A notice appears whenever either part differs, not only when the remote version is newer;
      // e.g. remote 1.1.2 against local 1.1.1 shows it, and so does an older remote version.
      if (!(Main.this.MajorVersion).equals(majorversion) || !minorversion.equals(Main.this.MinorVersion)) {
      // Positions 0 to 4 fill the {0} to {4} placeholders of the translated texts; the homepage
      // address is wrapped in single quotes.
      Object[] args = {majorversion, minorversion, Main.this.MajorVersion, Main.this.MinorVersion, "'" + HOMEPAGE_URL + "'"};  
      StringBuffer sb = new StringBuffer();
      sb.append(ass.translateIt("A programnak megjelent az újabb verziója: |        {0}.{1}", args));
      sb.append(ass.translateIt("|Jelenleg futó verzió: |        {2}.{3}", args));
      sb.append(ass.translateIt("|Látogasson el a {4} honlapra| és telepítse a legújabb verziót.", args));
      MultiLinePanel multilinepanel = new MultiLinePanel(sb.toString());
      ass.normalAppMessage(Main.this, ass.translateIt("Tájékoztatás"), multilinepanel);
      }
    }
    catch(Throwable t) {
      // Network, read and parse failures, like any other Throwable, are only logged, and no
      // message is shown.
      getLogger().error("Unable to determine newest version from " + VERSION_URL, t);
    }
    }};
    Thread t = new Thread(r);
    t.start();
  }
  
  /**
   * Sets the xml text to be signed and clears the previous signature.
   */ 
	public static void SetXmlText(String xmltext)
	{
  	// The signature is cleared first, so GetXMLSignature returns null until a signature for the
  	// new text is stored.
  	XML_SIGNATURE = null;
		XML_TEXT = xmltext;
	}

  /**
   * Stores the signature and notifies the listener when it is not empty.
   */ 
	public void setXmlSignature(String xmlsigstr)
	{
		XML_SIGNATURE = xmlsigstr;
		// The listener is called only for a non-empty signature, and the event always gives null
		// as the old value.
		if (!UTIL_.Empty(XML_SIGNATURE) && XmlSignatureReadyListener != null)
		{
			XmlSignatureReadyListener.propertyChange(
  			new PropertyChangeEvent(this, "XmlSignatureReady", null, XML_SIGNATURE));
  	}
	}

  /**
   * Returns the signature, or null while it is not ready.
   */ 
	public static String GetXMLSignature()
	{
		return XML_SIGNATURE;
	}

	public void addXmlSignatureReadyListener(PropertyChangeListener listener)
	{
		XmlSignatureReadyListener = listener;
	}
  
  /**
   * Application name.
   */
  public String getApplicationName()
  {
    // The name is passed through translation; main also uses it as the frame title.
    return Ass.translateIt("FIRA Elektronikus Aláírás Termék");
  }

}
