package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field;
import hu.telvilia.cryptosigno.app.common.gui.CertificateViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.TimeStampViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;
import hu.telvilia.cryptosigno.app.gui.DialogLoginGUIComponent;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalTheme;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import telvilia.cert.PKIManager;
import telvilia.coll.Identity;
import telvilia.coll.Util;
import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.LogRecord;
import telvilia.ext.ObfuscatedClass;
import telvilia.ext.RigidOrdinal;
import telvilia.ext.client.AbstractApp;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.ext.client.UnlimitedCryptoPolicyInstaller;
import telvilia.gui.GUI_;
import telvilia.gui.StatusLine;
import telvilia.gui.ThemeManager;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * A FIRA kliens komponens globális megvalósító osztálya.
 *
 */
public abstract class Main_ extends AbstractApp implements ObfuscatedClass, AppWithConfigManager
    {
    /**
     * Ha igaz, akkor a splash ablak betöltésre kerül az indítás alatt.
     * <br>Alapértelmezett érték: true
     */
    static public boolean _EnableSplashWindow = true;

		/**
     * Ha igaz, akkor a főmenü legördítő része is megjelenik. 
     * <br>Alapértelmezett érték: true
     */
    public static boolean _EnableMenu = true;

		/**
     * Ha igaz, akkor a program leállításakor egy megerősítő dialógus jelenik meg, egyébként nem. 
     * <br>Alapértelmezett érték: true
     */
    public static boolean _EnableShowConfirmExitDialog = true;

		/**
     * Az ikonok mérete.
     * <br>Alapértelmezett érték: 32
     */
    public static int _IconSize = 32;

		/**
     * Lehessen ikon méretet állítani. 
     * <br>Alapértelmezett érték: true
     */
    public static boolean _EnableIconSizeMenu = true;

		/**
     * Ha be van állítva, akkor a L&F beállítása nem módosul.
     * <br>Alapértelmezett érték: null
     */
    public static String _CurrentUI = null;

    /**
     * A súgó URL paraméter neve.
     */
    public static final String __HELP_URL = "help-url";

    public static int XMLTABPANEL_TAB_POS = 3;

    /**
     * Az ablak kezdő szélessége a képernyő szélességének százalékában.
     */
    static final int X_SIZE_PERCENT = 95;

    /**
     * Az ablak kezdő magassága a képernyő magasságának százalékában.
     */
    static final int Y_SIZE_PERCENT = 85;

    /**
     * Runs once when the class is loaded, before any instance exists. It sets shared options of
     * the viewer, login and PKCS#11 components for the whole JVM.
     */
    static
      {
      // Uses the value of _IconSize at class load time. The constructor applies it again, so a
      // value set before construction still takes effect.
      GUIU_.SetIconSize(_IconSize);

      XMLSigVerifierPanel.EnableFullView(false);
      CertificateViewerPanel.EnableAsn1View(false);
      TimeStampViewerPanel.EnableAsn1View(false);
      XMLTreeViewerPanel.EnableC14N(false);
      XMLSigVerifierPanel.EnableBigSigVerIcons(true);
      DialogLoginGUIComponent.SetCertificateFeedbackPanelType(DialogLoginGUIComponent.CERT_FEEDBACK_TYPE_1);
      ConfigPkcs11Field.Set_SMARTCARD_OR_TOKEN_TYPES_RESOURCE("resources/common/config/SmartcardOrTokenTypes.dat");
      ConfigPkcs11Field.EnableSlotIDTextFieldVisibility(false);
      ConfigPkcs11Field.EnableExploreButtonVisibility(false);
      } 

    protected Locale SingleLocale = null;
   
		
		/**
     * Az alkalmazás üzleti logikai típusú beállításait és adatait kezelő modell példánya.
     */
    protected Model_ Model;
   
		/**
     * Ha az alkalmazás önálló ablakban jelenik meg, akkor annak a példánya.
     */
    protected JFrame Frame;

		/**
     * Applet formájában az applet példány.
     */
    protected JApplet Applet;
   
		/**
     * Igaz, ha az alkalmazás applet.
     */
    protected boolean IsApplet;

		/**
     * Ha jelenleg az alkalmazás aktív.
     */
    protected boolean IsActive;

		/**
     * Hányszor volt indítva az applet.
     */
    protected int AppletStartedCount=0;
   
		/**
     * Igaz, ha keret ad az alkalmazásnak megjelenítési felületet. Csak applet esetében. 
     */
    protected final boolean HasFrame=false;

		/**
     * Betöltéskor megjelenő splash. 
     */
    protected JWindow SplashWindow;

		/**
     * Segédosztály példány.
     * @see telvilia.util.UTIL_
     */
    protected UTIL_ U;

		/**
     * Segédosztály példány.
     */
    protected Assistant_ Ass;

		/**
     * A fő nézetet tartalmazó panel.
     */
    protected MainHolderPanel_ MainHolderPanel;

		/**
     * A betöltés végén a fő nézetet tartalmazó panel közepére kerülő panel.
     */
    public JPanel HolderPanel;

		/**
     * A fő panel.
     */
    public MainPanel_ MainPanel;
   
		/**
     * Állapotsor komponens.
     */
    protected StatusLine StatusLine;

		/**
     * A login státusz kijelző komponens.
     */
    protected LoginStatusPanel_ LoginStatusPanel;

		/**
     * Általános zár objektum a szinkronizáláshoz.
     */
    protected Object Lock = new Object();
   
		/**
     * Az alkalmazás neve.
     */
    protected String Title =new String(""); 

		/**
     * Ha igaz, akkor a kilépést megerősítő ablak megjelenítve.
     */
    protected boolean IsExitWindowVisible;

		/**
     * Alvási időköz.
     */
    protected static final int SLEEP_INTERVAL = 2000;


    /**
     * Igaz, ha a korlátlan erősségű kriptográfia elérhető.
     */
    static protected boolean UNLIMITED_CRYPTO=false;

		/**
     * A betöltéskor a splash ablakban megjelenő kép méretei. 
     */
    public static int SPLASH_X=240, SPLASH_Y=355;

		/**
     * Az alkalmazást elindító program aktuális munkakönyvtára.
     */
    protected String RunDir;

		/**
     * Az alkalmazást elindító felhasználó saját könyvtára.
     */
    protected String HomeDir;   

		/**
     * Az alkalmazáshoz tartozó log kezelő példánya.
     *
     */
    protected Logger AppLogger;

		/**
     * Az alkalmazás konfigurációjához kapcsolódó osztály példánya.
     * Megvalósítja a GUI konfigurációs műveleteket, biztosítja a konfigurációs
     * adatok kezelését, ezen keresztül érhetőek el.
     *
     */
    protected EPAConfigManager_ ConfigManager;

		/**
     * Ha igaz, akkor az ablak méretének és helyének beállítása tiltva van.
     */
    protected boolean DisableSizingToLastKnown;

		/**
     * Külsőleg vezérelt app kilépés hallgatója.
     */
    protected PropertyChangeListener AppExitListener;

    public Main_()
      {
      GUIU_.SetIconSize(_IconSize);
      }
    
   /**
    * Elkészíti az {@link AppAssistant} példányt.
    */
    abstract public void createAssistant(App app);
			

    /** Futtatás. */
		public static void main(String[] args)     
      { throw new AbstractMethodError("hu.telvilia.epa.client.Main_ is abstract, main method is not implemented"); }


		/**
     * Visszaadja az alkalmazás képeit tartalmazó mappa elérési útját.
     */
    public String getMediaFolder()
      {
      String s = "medias/images/epa/client/Main_";
      return s;
      }

		/**
     * Létrehozza és megjeleníti a splash ablakot.
     * @return Az elkészült ablak, vagy null, ha a splash ablak tiltva van.
     *
     */
    private static JWindow CreateSplashWindow()
      {
      // Ha nem kell a splash, ne csináld meg
      if( _EnableSplashWindow==false )     return null;

      // The image is looked up through this class's class loader, so it must be on the classpath,
      // not in the file system.
      RigidOrdinal theobject=new RigidOrdinal();

      Color color0= new Color(139,93,61);

      // Kép elérése (csak a classpathon)
      String imagefilename = "medias/images/epa/client/Main_/Splash.jpg";

      // Hozd létre az önálló WINDOW-t
      JWindow splashwindow=new JWindow();

      Dimension screensize =
          Toolkit.getDefaultToolkit().getScreenSize();


      // Képbeolvasás
      URL url = theobject.getClass().getClassLoader().getResource(imagefilename);

      ImageIcon imageicon = new ImageIcon(url);


      // Az eredeti kép
      Image image = imageicon.getImage();

      // The static fields receive the unscaled image size, replacing the 240x355 defaults.
      SPLASH_X=imageicon.getIconWidth();
      SPLASH_Y=imageicon.getIconHeight();

      // 33 %-a hadd legyen a képernyőnek
      int x=screensize.width*33/100;
      int y=screensize.height*33/100;

      // A max méret lesz
      int maxx=x;
      int maxy=y;
      int iconheight=imageicon.getIconHeight();
      int iconwidth=imageicon.getIconWidth();


      int w=-1;
      int h=-1;
      // Only the larger side gets a target size. The other stays -1, so getScaledInstance keeps
      // the aspect ratio. For example, a 240x355 image on a 1080-high screen is scaled to height
      // 356 and about 240 wide. A square image takes the width branch.
      if( iconheight>iconwidth )     h=maxy; else w=maxx;

      // Átméretezés a hosszabbik oldal szerint, a -1 megtartja a képarányt
      Image scaledimage=image.getScaledInstance( w, h, Image.SCALE_SMOOTH);
      imageicon.setImage( scaledimage  );


      // label legyen képpel
      JLabel label = new JLabel( imageicon );

      Color color1= new Color(128,128,128);
      Color color2= new Color(0,0,0);
      Border raisedbevel = BorderFactory.createBevelBorder(BevelBorder.RAISED, color1, color2 );
      Border loweredbevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED, color1, color2 );
      Border compound = BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);
      label.setBorder( compound );

      // contentpanel elhelyezés
      splashwindow.getContentPane().add( label,"Center");
      splashwindow.pack();

      // centralizálás
      screensize =
          Toolkit.getDefaultToolkit().getScreenSize();
      Dimension d2 = splashwindow.getSize();

      // Centers the packed window. For example, a 242x358 window on 1920x1080 lands at (839,361).
      Point location =new Point((screensize.width - d2.width)/2,
                                (screensize.height - d2.height)/2);
      splashwindow.setLocation(location);


      splashwindow.setVisible(true);
      splashwindow.toFront();

      return splashwindow;
      }

		/**
     * Elrejti a splash ablakot.
     * Altalaban meghivasra kerul: {@link #endOfLoading}. 
     *
     * Csak akkor hajtódik végre, ha létezik a splash ablak.
     */
    protected void hideSplashWindow()
      {
      // Does nothing when no splash window was created, for example when splash is disabled.
      if( SplashWindow==null )     return;
     
      // Zárd be a splash ablakot új szálon.
      Runnable r=
        new Runnable()
          {
          public void run()
            {
            // kis szunet fontos lehet
            UTIL_.LittleSleep(10);

            // The field is read when the thread runs, not when it is scheduled. It is non-null
            // here because the method returned early otherwise.
            JWindow splash=SplashWindow;

            // Most ellenőrizd le.
            if( splash.isShowing() )
              {
              splash.setVisible(false);
              splash.dispose();
              }
            }
          };
      Thread t=new Thread(r);
      t.start();
      }

    protected void initLAF()
      {
      if( !isApplet() )
        super.initLAF( "Pool" );
      else
        super.initLAF( "Pool" );
      }

			/**
     * Elkészíti az alkalmazás legördülő menürészét.
     */
		abstract public void createMainMenu();
		
		/**
     * @return A főmenü objektum {@link Menu_} típusként.
     */
		public Menu_ getMenu()    { return (Menu_)MainMenu; }

    /**
     * Applet esetén beolvassa az applet paramétereit.
     *
     * Ezután megtörténik az {@link #initialize} hívása is.
     */
    public void init()
      {
      // Only applets read parameters here. For a standalone application this method does nothing.
      if( IsApplet )
        {
        Vector parnames = new Vector();
        parnames.addElement( new String("locale") );
        parnames.addElement( new String(__HELP_URL) );

        // Bejövő értékek felvétele a hashbe
        Hashtable inputparameters = new Hashtable();

        try
          {
          for( int i=0, n=parnames.size(); i<n; i++ )
            {
            String name=(String)parnames.elementAt( i );
            String value=getParameter( name );

            // Ha értelmes
            if( value != null )     UTIL_Text.PutToHashFromParamLine(inputparameters,name+"="+value);
            }
          }
        catch( Exception exc )
          {
          // A failure is only reported. initialize still runs with whatever was collected.
          UTIL_.RunError( "Cannot read applet parameters");
          }

				initialize( inputparameters );
        }
      }

    protected abstract void createModel( Hashtable inputparameters );

    /**
     * Beállítja az alkalmazás súgó azonosítóját.
     */
		protected abstract void setHelpIDForApp();

    /**
     * Az alkalmazás indítását követően hívódik meg.
     *
     * Az alkalmazás konstruktora, vagy az applet init() metódusa után következik.
     * Elvégzi az alkalmazás model és GUI elemeinek előkészítését.
     * @param inputparameters Az indításkor a program paraméterei
     *
     */
    public void initialize(Hashtable inputparameters)
      {
      IsExitWindowVisible = false;

      try
        {
        Properties sysprops= System.getProperties();

        RunDir=(String)sysprops.get("user.dir");
        HomeDir=(String)sysprops.get("user.home");

        System.out.println( UTIL_.GetOperatingSystemInfo() );
        System.out.println( "java.home  : "+System.getProperty("java.home") );
        System.out.println( "java.vendor: "+(String)sysprops.get("java.vendor") );
        System.out.println( "user.dir   : "+RunDir );
        System.out.println( "user.home  : "+HomeDir );
        System.out.println( "on Windows : "+UTIL_.UnderWindows() );
        System.out.println( "java.class.path  : "+System.getProperty("java.class.path"));
        System.out.println( "java.library.path: "+System.getProperty("java.library.path"));
        }
      catch( Exception e )
        {
        }

      boolean logactivated = false;

      if( !logactivated )
        {
        // Logging elindítása
        AppLogger = Logger.getLogger("FIRA");

        // Log4j konfiguráció betöltése
        try
          {
          // Ass must already be assigned here. The Log4j configuration is read as a file URL from
          // the persistent data folder.
          String resource = "file:///" + Ass.getPersistentDataFolderName() + "/log4j.properties";
          URL configFileResource = new URL( resource );
          PropertyConfigurator.configure(configFileResource);
          }
        catch ( Exception e )
          {
          // If configuration fails, the error is reported and logging is still activated below.
          Util.RunError( "Unable to configure Log4j", e );
          }

        Util.ActivateForAppWithLog4j( "FIRA", AppLogger );
        AppLogger.info("Logging started.");
        }
        
      // The model is created before the look and feel, the locale and the frame are set up.
      createModel( inputparameters );
      
      U.setUnderDevelop(false);
      UTIL_.setGlobalUnderDevelop(false);

      telvilia.coll.Properties.setUnderDevelop(false);

      // Look and feel beállítása
		  initLAF();

      setHelpIDForApp();

      // Lokalizáció paraméter
      String locale = (String)inputparameters.get("locale");
      // The locale parameter is optional. If CreateLocale yields null, the GUI locale stays
      // unchanged.
      if( locale!=null )
        {
        SingleLocale =
            LingualTranslatorSupport.CreateLocale( locale );
        if( SingleLocale!=null )     GUI_.InitLocale( SingleLocale );
        }

      // Elkészítem az app keretet
      createAppletFrame();

      // Az appcím beállítása
      if( IsApplet )     Title =getApplicationName();


      // 1. Shutdown hooks
      Thread shutdownHookThread =
        new Thread()
          {
          public void run()
            {
            Util.Log("<- Start ShutDownHooks activity",LogRecord.INFO);

            // At JVM exit, cleanup runs with flag=true and forced=true, whichever way the exit was
            // triggered.
            cleanUp( true, true);

            Util.Log("-> End ShutDownHooks activity",LogRecord.INFO);
            }
          };

      // Regisztráljuk a ShutdownHook szálat
			Runtime runtime = Runtime.getRuntime();
      runtime.addShutdownHook( shutdownHookThread );


      // 2. Korlátlan erősségű kriptográfia telepítése háttérszálon
      Runnable cryptoInstallTask = new Runnable()
          {
          // Sets the flag to true only when the installer returns without an exception. An empty
          // result means the policy was already present.
          public void run()
            {
          try     {
                  UnlimitedCryptoPolicyInstaller installer=new UnlimitedCryptoPolicyInstaller();
                  Vector v = installer.doInstall();
                  int n = v.size();

                  String log = new String();

                  if (n==0)
                    {
                    log = "Unlimited Strength Cryptography detected, OK.";
                    }
                  else
                    {
                    log = "Unlimited Strength Cryptography installed: " + v + " OK.";
                    }
                  Util.Log( log,LogRecord.CONFIG);

                  isUnlimitedCryptoAvailable(true);

                  } catch( Exception e )
                         {
                         Util.RunError( "Unable to install Unlimited Strength Cryptography", e );
                         }
          }
        };

        Thread cryptoInstallThread =
          new Thread( cryptoInstallTask ,"Unlimited Crypto Installer");
        // This thread runs concurrently with minimalLoading. The flag may still be false when
        // minimalLoading checks it, and that check then runs its own synchronous install.
        cryptoInstallThread.start();

      // 3. Create Main Panel
      setupMainHolderPanel();

      DialogLoginGUIComponent.SetAppAssistant( getAssistant());
      
      DialogLoginGUIComponent.SetTranslator( getAssistant());
      // The root component depends on the frame, so this must come after createAppletFrame.
      DialogLoginGUIComponent.SetRootComponent( getRootComponent());

      // A betöltő dolgok elintézése
      minimalLoading();
      }

  protected abstract void createConfigManager();

  public void endOfLoading()
    {
    Dimension screensize;

    screensize=Toolkit.getDefaultToolkit().getScreenSize();

    // Kezdő beállítás: 95%,85%, hely 0,0
    int x=screensize.width* X_SIZE_PERCENT /100,  y=screensize.height* Y_SIZE_PERCENT /100;

    Dimension size = new Dimension(x,y);
    Point location = new Point(0,0);

    // Applied once at (0,0), which centers the window, before the stored values are looked at.
    setSizeAndLocation(x,y,0,0);

    setResizingEnabled(true);
    
			Hashtable hash = Ass.loadConfigParameters();
	    if( Frame!=null )
	      {
	      // Az utoljára elmentett méret és hely
	      String sizex = Ass.getConfigParameter( getClassName()+".size.x", hash );
	      String sizey = Ass.getConfigParameter( getClassName()+".size.y", hash );
	      String locx = Ass.getConfigParameter( getClassName()+".location.x", hash );
	      String locy = Ass.getConfigParameter( getClassName()+".location.y", hash );
	      // The saved geometry is used only when all four keys are present and all four parse as
	      // integers. One bad value keeps the computed default, because size and location are
	      // replaced only after every parse succeeds.
	      if( UTIL_.Empty(sizex)==false && UTIL_.Empty(sizey)==false
	          && UTIL_.Empty(locx)==false && UTIL_.Empty(locy)==false
	         )
	        {
	        Dimension savedsize = new Dimension();
	        Point savedloc = new Point();
	        try
	          {
	          savedsize.width = Integer.parseInt(sizex);
	          savedsize.height = Integer.parseInt(sizey);
	          savedloc.x = Integer.parseInt(locx);
	          savedloc.y = Integer.parseInt(locy);
	          size = savedsize;
	          location = savedloc;
	          }
	        catch(NumberFormatException ex)     {}
	        }
	      }
    
    // Applies the saved or default geometry. Resizing is re-enabled because minimalLoading locked
    // it during loading.
    setSizeAndLocation( size.width, size.height, location.x, location.y );
    setResizingEnabled(true);

    // The center panel is added only now, after loading, below the status area set up by
    // setupMainHolderPanel.
    MainHolderPanel.add( HolderPanel, "Center");

    MainHolderPanel.revalidate();
    MainHolderPanel.repaint();

    // Panel megjelenítése: frissítés
    showApp();

    changeLAFafterLogin();

    hideSplashWindow();

    // The reset lets initialization run again. The root frame must be set before Init so the
    // library's dialogs have a parent.
    A2ApiInit.ResetInitialization();
    A2ApiInit.SetRootFrame(getFrame());
    A2ApiInit.Init();
    boolean b = A2ApiInit.IsInitialized();
    hu.telvilia.cryptosigno.api.Util.InitOrgApacheXml();
    CommonUtils.LookForTelviliaPKCS11();

      // Custom XML namespace preferences
      try {
          // If registering a namespace prefix fails, the error is ignored and loading continues.
          XMLUtils.SetDefaultPrefixForNamespace("http://uri.etsi.org/01903/v1.2.2#", "xades");
          XMLUtils.SetDefaultPrefixForNamespace("http://www.telvilia.hu/ns/cs#", "cs");
      } catch (ApiXMLException ex) {
      }

    createConfigManager();
    
    if( getFrame()!=null)   getFrame().toFront();
    MainPanel.showIt();

    refreshLook();
    // Covers an applet, or a panel with no own frame, that sits inside an outer Frame. The whole
    // tree is refreshed for the new look and feel.
    if( Frame==null && getFrame()!=null )
      SwingUtilities.updateComponentTreeUI(getFrame());  
    }

    protected void createAppletFrame()
      {
      }
   
		/**
     * Létrehozza az alkalmazás megjelenését biztosító főablakot.
     */
    protected void createFrame()
      {
      // setDefaultLookAndFeelDecorated affects only windows created after the call. This frame
      // therefore gets native decorations, while frames and dialogs created later get
      // look-and-feel decorations.
      JFrame.setDefaultLookAndFeelDecorated( false );
        JDialog.setDefaultLookAndFeelDecorated( true );

      Frame=new JFrame( Title );
      JFrame.setDefaultLookAndFeelDecorated( true );
        JDialog.setDefaultLookAndFeelDecorated( true );

      Frame.setName(getClass().getName());

      // JOptionPane dialogs opened with a null parent are attached to this frame.
      JOptionPane.setRootFrame( Frame );

       // Az X kattintás ne csináljon semmit, a bezárást a listener kezeli
          Frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      // Ablak lezárási szabályozása
      Frame.addWindowListener(
          new WindowAdapter()
            {
            public void windowClosing( WindowEvent e )
              {
              // Further close clicks are ignored while the confirm dialog is open, so dialogs do
              // not stack.
              if( IsExitWindowVisible==true )     return;

              boolean confirm=true;
              synchronized( Lock )
                {
                }


              if( confirm==true )
                {
                endOfUsingWithConfirm();
                }
              else
                {
                endOfUsing();
                }
              }
            });
      

      // Az ablak ikonbeállítás
      String imagefilename=this.getMediaFolder()+"/MainIcon_16.png";
      Image icon =
           Ass.loadImage(imagefilename);


      Frame.setIconImage(icon);
      }

    /**
     * Megjeleníti az alkalmazást, azaz a fő panel tartalmát.
     */
    protected void showApp()
      {
      getContentPane().removeAll();

      getContentPane().add((Component)MainHolderPanel);

      // Focus
      MainPanel.requestFocus();
      MainPanel.requestFocusInWindow();

      if( IsApplet==true )
        {
        validate();
        setVisible(true);
        }
      else
        {
        validate();
        setVisible(true);
        if (Frame != null)
          {
          Frame.validate();
          Frame.setVisible(true);
          }
        }
      }

    protected abstract MinimalLoader_ createMinimalLoader();
              
    /**
     * Az alkalmazás inicializálása előtt megjeleníti a betöltő panelt,
     * majd háttérszálon elindítja a betöltést.
     */
    public void minimalLoading()
      {
      final MinimalLoader_ loader=createMinimalLoader();

      JPanel holderpanel = new JPanel(new BorderLayout());

      holderpanel.setLayout(new BorderLayout());

      holderpanel.add( loader, "South");

      // During loading the frame shows only the loader. An applet also gets the title and, if
      // enabled, the splash image in the center.
      getContentPane().removeAll();
      if( Frame!=null)
        {
        getContentPane().add( holderpanel,"Center");
        }
        else // Applet
            {
            holderpanel.add(new JLabel(Title),"North");
            holderpanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), ""));
            holderpanel.revalidate();

            if( _EnableSplashWindow )
              {
              // Méretek elkérése
              Dimension screensize =Toolkit.getDefaultToolkit().getScreenSize();

              RigidOrdinal theobject=new RigidOrdinal();
              String imagefilename = getMediaFolder()+"/Splash.jpg";

              URL url = theobject.getClass().getClassLoader().getResource(imagefilename);

              ImageIcon imageicon = new ImageIcon(url);

              // Az eredeti kép:
              Image image = imageicon.getImage();

              SPLASH_X=imageicon.getIconWidth();
              SPLASH_Y=imageicon.getIconHeight();

              // 33 %-a hadd legyen a képernyőnek
              int x=screensize.width*33/100;
              int y=screensize.height*33/100;

              // A max méret lesz
              int maxx=x;
              int maxy=y;
              int iconheight=imageicon.getIconHeight();
              int iconwidth=imageicon.getIconWidth();


              int w=-1;
              int h=-1;
              if( iconheight>iconwidth )     h=maxy; else w=maxx;

              // Átméretezés a hosszabbik oldal szerint, a -1 megtartja a képarányt
              Image scaledimage=image.getScaledInstance( w, h, Image.SCALE_SMOOTH);
              imageicon.setImage( scaledimage  );

              // label legyen képpel
              JLabel label = new JLabel( imageicon );

              // Fehér háttér
              JPanel panel=(JPanel)getContentPane();
              panel.setBackground( Color.WHITE );
              panel.setForeground( Color.WHITE );
              label.setBackground( Color.WHITE );
              label.setForeground( Color.WHITE );

              getContentPane().add( label, "Center");
              }
            }

      getContentPane().validate();
      getContentPane().repaint();

      validate();
      setVisible(true);


      // Kijelzési beállítás
      Dimension screensize =Toolkit.getDefaultToolkit().getScreenSize();
      // Resizing stays locked until endOfLoading enables it again.
      setResizingEnabled( false );

      // Without an own frame the current size of the component is kept.
      Dimension framesize = getSize();
      if (Frame != null)
        framesize = Frame.getSize();

      // Centers the frame. For example, an 800x600 frame on 1920x1080 goes to (560,240).
      int x=(screensize.width-framesize.width)/2, y=(screensize.height-framesize.height)/2;
      setSizeAndLocation(framesize.width,framesize.height,x,y);


      // Crypto ellenőrzés
      if( IsUnlimitedCryptoAvailable()==false )
        {
        UnlimitedCryptoPolicyInstaller installer = new UnlimitedCryptoPolicyInstaller();

        try
          {
          installer.doInstall();
          } catch (Throwable t)    {
          boolean closed = installer.showNotInstalledFatalAppError(getAssistant());
            if( closed )
              {
              endOfUsing();
              }
            }
          }


      // A betöltés indítása
      Runnable r=
        new Runnable()
          {
          public void run()
            {
            loader.doWork();
            }
          };

      // Loading runs on a named background thread, not on the event dispatch thread.
      Thread t=new Thread(r,"Minimal loader");
      t.start();
      }

    /**
     * Visszaadja az alkalmazás megosztott példányát.
     */
    public App getInstance()  { return MainImpl.sharedInstance(); }

    /**
     * @return Igaz, ha az alkalmazás applet.
     *
     */
    public boolean isApplet()   { return IsApplet; }


    protected abstract void createMainHolderPanel();

    /**
     * Létrehozza a login státuszkijelző panelt.
     */
    protected abstract void createLoginStatusPanel();


    /**
     * A fő nézetet tartalmazó panelt és az állapotsort elkészítő metódus.
     */
    protected void setupMainHolderPanel()
      {
      // UIManager texts are read when a file chooser is built, so they are set before any panel
      // that creates one.
      customizeFileChoosers();

      // The subclass must assign MainHolderPanel here, because it is used below.
      createMainHolderPanel();

      // Status line, alul
      Icon statuslineicon=Ass.loadImageIcon("medias/images/epa/client/Main_/EmptyIcon.gif", "státusz sor");
      StatusLine = new StatusLine( statuslineicon );

      JPanel panel = new JPanel(new BorderLayout());
     	panel.add( (Component)StatusLine, BorderLayout.CENTER );

 			// Login státusz panel
			createLoginStatusPanel();
			Component logincomponent=LoginStatusPanel;
			panel.add(logincomponent, BorderLayout.EAST);

      MainHolderPanel.add( panel, BorderLayout.SOUTH);
      }


		/**
     * Az ablak vagy a panel méretének és helyének beállítása.
     * Ha a hely (0,0), akkor az ablak középre kerül.
     */
    protected void setSizeAndLocation( int sx, int sy, int lx, int ly )
      {
      // While disabled, every size and location request is ignored, including centering during
      // loading and restoring the saved geometry.
      if ( DisableSizingToLastKnown )   return;
      // Negative sizes are clamped to zero.
      if( sx<0)     sx=0;
      if( sy<0)     sy=0;


      if( Frame!=null )
        {
        Frame.setSize(sx, sy);
        // A location of exactly (0,0) means "center on screen". A window saved at the top-left
        // corner therefore reopens centered.
        if (lx==0 && ly==0)
          Frame.setLocationRelativeTo(null);
        else
        	Frame.setLocation(lx, ly);
        }

      // Applet alapu
      else
        {
        setSize(sx,sy);

        // For an applet, the main panel's preferred size follows the parent container. A parent
        // must exist when this runs.
        MainHolderPanel.setPreferredSize( getParent().getSize() );
        }
      }


      /**
       * Az ablak átméretezését engedi vagy tiltja.
       *
       * @param enabled Engedélyezve
       *
       */
      protected void setResizingEnabled(boolean enabled)
        {
        if( Frame!=null)     Frame.setResizable(enabled);
        }

      /**
       * A fő panel megjelenítési frissítése.
       */
      public void refreshLook()
        {
        MainHolderPanel.validate();

        MainHolderPanel.repaint();
        }

      /**
       * Megerősítést kér a kilépéshez, ha engedélyezett, majd meghívja az {@link #endOfUsing} metódust.
       */
      public void endOfUsingWithConfirm()
        {
        if( !_EnableShowConfirmExitDialog )     {     endOfUsing(); return;     }

        synchronized(Lock)
          {
          // Set under Lock before the dialog opens. windowClosing reads it to ignore repeated
          // close requests.
          IsExitWindowVisible=true;
          }

        Ass.setWaitCursor();

        String title = Ass.translateIt("Kilépés megerősítése");
        String question = Ass.translateIt("Biztos, hogy kilép ?");
        // Only answer 0 ends the application. Any other answer, including closing the dialog,
        // keeps it running.
        int answer = Ass.askingYesNo(this,title,question);

        if( answer==AppAssistant.ANSWER_YES )
          {
          endOfUsing();
          }

        // Cleared after the dialog, including when the user declines, so the next close request
        // asks again.
        synchronized(Lock)   {     IsExitWindowVisible=false;     }
        }  
  
  
      /**
       * Konfigurációt ment, lásd {@link #cleanUp}.
       */
      public void endOfUsing()
        {
        endOfUsing(true);
        }
      
      /**
       * Takarítás után elmenti a beállításokat és kilép az alkalmazásból.
       */
      public void endOfUsing(boolean flag)
        {
        Ass.setWaitCursor();

        boolean forced=false;
        // A call with flag=false is treated as a forced cleanup.
        if( !flag )     forced=true;

        // Whether the application exits or the applet content is cleared depends on this result.
        // The configuration is saved either way.
        boolean end = cleanUp(flag, forced);

        // 1. Config mentés
        try
          {
          Hashtable hash = Ass.loadConfigParameters();
          // Stored keys are prefixed with the short name converted by ToFileName. The same key is
          // written both per user and globally.
          String key=UTIL_Text.ToFileName( getAppShortName());
          
        	// Saves the look and feel and theme that changeLAFafterLogin reads back at the next
        	// start.
        	Ass.setConfigParameter( key+".LAF", CurrentUI, hash );
        	Ass.setConfigParameter( key+".Theme", CurrentUIThemeName, hash );

          // Programs global parameter file
        	Ass.setGlobalConfigParameter( key+".LAF", CurrentUI, hash );
        	Ass.setGlobalConfigParameter( key+".Theme", CurrentUIThemeName, hash );

          // Store tooltip selection
          String tooltipenabled = UTIL_.StringValueOfLogical
            ( getMenu().ToolTipCBMenuItem.isSelected() );
          Ass.setConfigParameter( key+".TooltipEnabled", tooltipenabled, hash );
          // And global too
          Ass.setGlobalConfigParameter( key+".TooltipEnabled", tooltipenabled, hash );
          
            // Méret
          if( Frame!=null )
            {
            Dimension d = Frame.getSize();
            // These keys match the ones read in endOfLoading. getClassName returns a constant, so
            // subclasses share one stored geometry.
            Ass.setConfigParameter( getClassName()+".size.x", ""+d.width, hash );
            Ass.setConfigParameter( getClassName()+".size.y", ""+d.height, hash );
            Point location=Frame.getLocation();
            Ass.setConfigParameter( getClassName()+".location.x", ""+location.x, hash );
            Ass.setConfigParameter( getClassName()+".location.y", ""+location.y, hash );
            }

          // Any failure while saving is ignored so that exiting is never blocked. The finally
          // block always restores the cursor.
          Ass.saveConfigParameters( hash );
          }
        catch( Throwable t )            {         }
        finally
          {
          Ass.setNormalCursor();
          }

        if( end )
          if( IsApplet==true )
            {
            // An applet is not stopped, only emptied; the browser controls its lifetime.
            getContentPane().removeAll();
            getContentPane().validate();
            getContentPane().repaint();
            }
          else
            {
           // With an exit listener set, the JVM is not stopped here and the listener takes over
           // shutdown. Without one, System.exit also starts the shutdown hook registered in
           // initialize, so cleanUp runs a second time.
           if( AppExitListener == null )
            {
               System.exit(0);
            }           
            else
            {
              AppExitListener.propertyChange( new PropertyChangeEvent(this, "AppExit", null, null) );
            }
          }
        }

    public Applet getApplet()    {      return Applet;   }

    /** Applethez kötődő infó. */
    public String getAppletInfo()
      {
      StringBuffer inf = new StringBuffer();
      String CRLF = "\r\n";
      Calendar calendar = new GregorianCalendar();
      int fullyear = calendar.get(Calendar.YEAR);
      Object[] args={getAppVersion()};
      inf.append(getApplicationName());
      inf.append(CRLF);
      // {0} is replaced by the application version.
      inf.append(Ass.translateIt("Verzió: {0}",args));
      return inf.toString();
      }

    /**
     * Alkalmazás rövid neve, általában egy sztring konstans.
     */
    public String getAppShortName()
      {
      return ("fira");
      }

    /**
     * Alkalmazás teljes neve: név és verzió.
     */    
     public String getAppFullName()
      {
      Calendar calendar = new GregorianCalendar();
      int fullyear = calendar.get(Calendar.YEAR);

      StringBuffer sb = new StringBuffer();
      sb.append( getApplicationName() );
      sb.append(" ");
      sb.append( getAppVersion() );
      return sb.toString();
      }


    /**
     * Alkalmazás verziószáma.
     */
    abstract public String getAppVersion();

    /**
     * Alkalmazás konfigurációt tartalmazó fájljának neve.
     */
    public String getAppCfgFilename()
      {
      return ("fira.cfg");
      }

    public HelpBroker getHelpBroker()    {      return (HelpBroker)null;    }

    public HelpSet getHelpSet()    {      return (HelpSet)null;    }

    /**
     * A root komponens:
     * <ul>
     * <li>applet formájában maga az applet példánya,</li>
     * <li>egyéb esetben a keret, ha az létezik,</li>
     * <li>minden más esetben a fő panel.</li>
     * </ul>
     */
		public Container getRootComponent()
      {
      if( IsApplet==true )   return Applet;

      Frame frame=getFrame();
      if( frame!=null )   return frame;

      else   return MainHolderPanel;
      
      }

    public String getClassName()    { return "hu.telvilia.epa.Main_"; }

    /** A panel, melyen keresztül a felhasználó az alkalmazás alap panel nézetét éri el. */
    public JPanel getMainPanel()    {      return MainHolderPanel;    }

    /**
     * A keret, melyen keresztül a felhasználó az alkalmazás alap panel nézetét éri el (ha létezik).
     */
    public Frame getFrame()
      {
      // Walks up from the applet to the first enclosing Frame, such as a browser window. Returns
      // null if there is none.
      if( IsApplet)
        {
        Container parent;
        for(parent=getApplet();
            parent!=null && !(parent instanceof Frame);
            parent=parent.getParent());

        // Applet beágyazódhatott keretbe
        if (parent != null)
          return (Frame)parent;

        return null;
        }
      else
        {
        if (Frame != null)
          return Frame;


        Container parent;
        // Without an own frame, the enclosing Frame, if any, is searched from this component
        // upward.
        for(parent=this;
            parent!=null && !(parent instanceof Frame);
            parent=parent.getParent());

        if (parent != null)
          return (Frame)parent;

        return null;
        }
      }

    /** Az állapotsor. */
    public StatusLine getStatusLine()
      {      return StatusLine;
      }

		/**
     * Az applet indításakor hívódik meg.
     */
     public void start()
      {
      IsActive=true;
      
      U.out("start() called.");

      // Before the model exists, the start is not counted.
      if( Model==null )     return;

      try
        {
        // Melyik indítás ez?
        int logincount=0;
        try
          {
          // A missing or non-Integer counter is treated as 0, so the first start records 1.
          logincount=((Integer)(Model.Objs.get("login.c"))).intValue();
          }
        catch(Exception e )     {}
        logincount++;

        Model.Objs.put("login.c",new Integer(logincount));
        Model.Objs.put("stopped",new Boolean(false));
        }
      catch( Exception e )
        {
        Assistant_.RunError("Unable to restart applet",e );
        }          
      }


      /**
       * Az applet leállításakor hívódik meg.
       */
      public void stop()
        {
          IsActive=false;
          U.out("stop() called.");
        Model.Objs.put(new String("stopped"),new Boolean(true));
        }


      /**
       * Az applet megszüntetésekor hívódik meg.
       */
      public void destroy()
        {
        U.out("destroy() called.");

        try
          {
            endOfUsing();
            }
          catch( Exception e )     {UTIL_.RunExc(e);}

          }


  /**
   * Synchronized because it is called both from the exit path and from the shutdown hook thread.
   * It always returns true, so callers always go on to exit or clear the applet.
   */
  protected synchronized boolean cleanUp( boolean flag, boolean forced )
    {
    StringBuffer sb = new StringBuffer();
    sb.append("<- Start cleanUp with flag=");
    sb.append(flag);
    sb.append(",forced=");
    sb.append(forced);
    Util.Log(sb.toString(),LogRecord.INFO);

    if ( flag )
      {
      synchronized( Lock )
        {
        }
      }

    Util.Log("-> End cleanUp",LogRecord.INFO);
    return true;
    }

    /**
     * Visszaadja az alkalmazás {@link AppAssistant} példányát.
     */
		public AppAssistant getAssistant()
      {
      return Ass;
      }


    /**
     * Betöltés alatt megjelenő komponens.
     */
    public Component getWaitingComponent()
      {
      JPanel panel = new JPanel(new FlowLayout());
      JLabel label = new JLabel(Ass.translateIt("Betöltés folyamatban ..."));
      panel.add(label);
      return panel;
      }


    /**
     * Nincs adatbázis kapcsolat, mindig null.
     *
     */
    public JDBC newJDBCInstance(String name) throws SqlException
      {
      return null;
      }

    /**
     * Nincs adatbázis kapcsolat, mindig null.
     */
    public JDBC newJDBCInstance(String name,String zone) throws SqlException
      {
      return null;
      }

    /**
     * Kapcsolat bezárás.
     */
    public void releaseJDBC(JDBC jdbc) throws SqlException
      {
      }

    /**
     * Az app felhasználó kódja, mindig 1.
     */
    public Integer getAppAliasUserCode()
      {    return new Integer("1");
      }

    /**
     * A bejelentkezett felhasználó kódja, mindig 1.
     */
    public Integer getLoginUserCode()
      { return new Integer("1");
      }


    /**
     * A bejelentkezett felhasználó neve.
     */
    public String getLoginUserName()
      { return "";
      }

    public Identity getLoginUserIdentity()    { return null; }
    
    /**
     * Keresztnév.
     */
    public String getLoginUserFirstName()
      { return "";
      }

    /**
     * Vezetéknév.
     */
    public String getLoginUserLastName()
      { return "";
      }

    /**
     * Jelzi, hogy aktív-e a rendszer segítő mechanizmusa.
     */
    public boolean isHelpSystemActivated()
      { return false;
      }

    /**
     * A nyomtatáshoz az oldalbeállítási adatokat szolgáltatja.
     */
    public PageFormat getPageFormat()
      {   return getMenu().ThePageFormat;
      }


    protected void customizeFileChoosers()
    {
      UIManager.put("FileChooser.acceptAllFileFilterText", Ass.translateIt("minden fájl (*.*)"));
      UIManager.put("FileChooser.cancelButtonText", Ass.translateIt("mégsem"));
      UIManager.put("FileChooser.cancelButtonToolTipText", Ass.translateIt("ablak bezárása"));
      UIManager.put("FileChooser.detailsViewButtonToolTipText", Ass.translateIt("részletek"));
      UIManager.put("FileChooser.directoryDescriptionText", Ass.translateIt("könyvtár"));
      UIManager.put("FileChooser.fileDescriptionText", Ass.translateIt("fájl"));
      UIManager.put("FileChooser.fileNameLabelText", Ass.translateIt("Fájl név:"));
      UIManager.put("FileChooser.filesOfTypeLabelText", Ass.translateIt("Fájl típus:"));
      UIManager.put("FileChooser.helpButtonText", Ass.translateIt("segítség"));
      UIManager.put("FileChooser.helpButtonToolTipText", Ass.translateIt("segítség"));
      UIManager.put("FileChooser.listViewButtonToolTipText", Ass.translateIt("lista"));
      UIManager.put("FileChooser.lookInLabelText", Ass.translateIt("Hely:"));
      UIManager.put("FileChooser.newFolderErrorText", Ass.translateIt("Új könyvtár létrehozása nem sikerült."));
      UIManager.put("FileChooser.newFolderToolTipText", Ass.translateIt("új könyvtár létrehozása"));
      UIManager.put("FileChooser.openButtonText", Ass.translateIt("megnyitás"));
      UIManager.put("FileChooser.openButtonToolTipText", Ass.translateIt("kijelölt fájl megnyitása"));
      UIManager.put("FileChooser.openDialogTitleText", Ass.translateIt("Megnyitás"));
      UIManager.put("FileChooser.saveButtonText", Ass.translateIt("mentés"));
      UIManager.put("FileChooser.saveButtonToolTipText", Ass.translateIt("kijelölt fájl(ok) mentése"));
      UIManager.put("FileChooser.saveDialogTitleText", Ass.translateIt("Mentés"));
      UIManager.put("FileChooser.updateButtonText", Ass.translateIt("frissítés"));
      UIManager.put("FileChooser.updateButtonToolTipText", Ass.translateIt("Könyvtár lista frissítése"));
      UIManager.put("FileChooser.upFolderToolTipText", Ass.translateIt("egy szinttel feljebb"));

      UIManager.put("FileChooser.directoryOpenButtonText", Ass.translateIt("megnyitás"));
      UIManager.put("FileChooser.saveInLabelText", Ass.translateIt("Mentés helye:"));

      UIManager.put("FileChooser.fileNameHeaderText", Ass.translateIt("név"));
      UIManager.put("FileChooser.fileSizeHeaderText", Ass.translateIt("méret"));
      UIManager.put("FileChooser.fileTypeHeaderText", Ass.translateIt("típus"));
      UIManager.put("FileChooser.fileDateHeaderText", Ass.translateIt("dátum"));
      UIManager.put("FileChooser.fileAttrHeaderText", Ass.translateIt("attr."));
      UIManager.put("FileChooser.cancelButtonText", Ass.translateIt("mégsem"));
      UIManager.put("FileChooser.cancelButtonToolTipText", Ass.translateIt("ablak bezárása"));
  };

    /**
     * Beállítja, hogy elérhető-e a korlátlan erősségű kriptográfia.
     */
    protected void isUnlimitedCryptoAvailable(boolean available)
      {
      UNLIMITED_CRYPTO=available;
      }

    /**
     * Igaz, ha elérhető a korlátlan erősségű kriptográfia.
     */
    public static boolean IsUnlimitedCryptoAvailable()
      {
      return UNLIMITED_CRYPTO;
      }

    public PKIManager getPKIManager() throws NoSuchProviderException
      {
			throw new NoSuchProviderException("Not implemented");
			}

    /**
     * Az L&F és témájának beállítása, ha a {@link #_CurrentUI} nincs megadva.
     */
    					protected void initLAF( String preferredthemename, boolean useconfig )
      {
      // With _CurrentUI set, the look and feel chosen elsewhere is kept and no theme is applied
      // here.
      if (_CurrentUI != null)
        return;
      super.initLAF( preferredthemename, useconfig);
      }

    /**
     * Login után betölti a konfigurációból az L&F, a téma és a tooltip beállításokat.
     */

    protected void changeLAFafterLogin()
      {
      // An explicitly set _CurrentUI takes precedence over the stored configuration, so nothing is
      // loaded.
      if (_CurrentUI != null)
        return;
      try
        {
        boolean themechanged = false, lafchanged = false, changed = false;

        String key=UTIL_Text.ToFileName( getAppShortName());
        Hashtable hash = Ass.loadConfigParameters();
        String currentui = Ass.getConfigParameter( key+".LAF", hash );
        String currentuithemename = Ass.getConfigParameter( key+".Theme", hash );

        // Téma csak Metal és Kunststoff L&F esetén
        if( (currentui.equals( "Metal" ) ||
        currentui.equals( "Kunststoff" ))
            &&
            !CurrentUIThemeName.equals( currentuithemename ))
          {
          changed = true;
          themechanged = true;
          CurrentUITheme = ThemeManager.GetTheme( currentuithemename);
          CurrentUIThemeName = currentuithemename;
          }
        if( !currentui.equals( CurrentUI ) )
          {
          changed = true;
          lafchanged = true;
          CurrentUI = currentui;
          }

        String tooltipenabled = Ass.getConfigParameter( key+".TooltipEnabled", hash );
        if( !UTIL_.Empty( tooltipenabled ) )
          {
          boolean te = UTIL_.LogicalValueOfString( tooltipenabled );
          SwingHelper.SetSelected( getMenu().ToolTipCBMenuItem, te );
          }

        // The tooltip setting above has already been applied even when neither the look and feel
        // nor the theme changed.
        if( !changed )
          return;

        final boolean themechanged_ = themechanged;
        final boolean lafchanged_ = lafchanged;
        final MetalTheme theme = CurrentUITheme;
        // SwingUtilities.invokeAndWait must not be called from the event dispatch thread, hence
        // the direct branch. The menu refresh is done only in the other branch.
        if( SwingUtilities.isEventDispatchThread() )
          {
          if( lafchanged_ )
            setNewLAF( CurrentUI );
          if( themechanged_ )
            setNewTheme( theme );
          }
        else
          {
          Runnable r = new Runnable() {
            @Override
            public void run()
              {
                if( lafchanged_ )
                  setNewLAF( CurrentUI );
                if( themechanged_ )
                  setNewTheme( theme );
                // Menü frissítés
                try
                  {
                  getMenu().changeLF( Main_.this);
                  } catch( Exception e)      {       }
              }
            };
          try
            {
            // Blocks until the new look and feel and theme are applied on the event dispatch
            // thread.
            SwingUtilities.invokeAndWait( r );
            } catch( Exception e)
                   {
                   UTIL_.RunExc( e );
                   }
          }
        } catch( Exception e)
               {
               Assistant_.RunError( "Error loading L&F: ", e );
               }
      }

    public Logger getLogger()   {   return AppLogger;   }

    /**
     * Visszaadja az alkalmazás konfigurációs példányát.
     */
    public ConfigManager getConfigManager()  {   return ConfigManager;   }

    /**
     * Login státuszkijelző.
     */
    public LoginStatusPanel_ getLoginStatusPanel() { return LoginStatusPanel; }
    
    /**
     * Az alkalmazás model példányát visszaadó módszer.
     */
  	public Model_ getModel() {    return Model;  }

		/**
     * Be/ki kapcsolja a súgót. 
     */
    public void setHelpVisibility(boolean visible)    { MainPanel.setHelpVisibility(visible );  }

    /**
     * A súgón megjelenítendő tartalom azonosítója a link kattintás hatására.  
     * @param url azonosító
     */
    public void helpHyperlinkUpdate(String url)    { MainPanel.helpHyperlinkUpdate(url);   }

    /**
     * Az alkalmazás neve.
     */
    public abstract String getApplicationName();

    /**
     * Engedélyezi vagy tiltja az ablak méretének és helyének beállítását.    
     */
    public void enableSizingToLastKnown( boolean enable)    {   DisableSizingToLastKnown=!enable;    }

    /**
     * Külsőleg vezérelt app kilépés hallgatójának beállítása.
     */
    public void addAppExitListener(PropertyChangeListener listener) { AppExitListener = listener; }
  }
