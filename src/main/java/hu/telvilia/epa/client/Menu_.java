/*
 * Builds the application's Swing menu bar: a File menu (page setup, options dialog, exit), a
 * look-and-feel menu with radio items, a theme submenu, a tooltip toggle and an optional icon-size
 * submenu, and a Help menu with a manual link and an About entry. All menus are assembled once in
 * the constructor, which uses the shared application object from MainImpl.sharedInstance() and its
 * assistant for translated labels and accessibility data. The listeners act on that same shared
 * object when they fire: UIListener switches the look and feel, and About creates one AboutDialog
 * on first use and keeps it in AboutBox. updateUI carries a look change on to that dialog and to
 * the configuration manager. Subclasses supply the splash image name and, on macOS, may take over
 * About and Quit through the isHandle... methods, which removes the matching menu entries.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.epa.client.fir.sign.Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import telvilia.ext.ObfuscatedClass;
import telvilia.ext.client.AbstractApp;
import telvilia.ext.client.AbstractAppMenu;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.BrowserLauncher;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.MultimediaPanel;
import telvilia.gui.ThemeManager;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public abstract class Menu_ extends AbstractAppMenu
  implements ObfuscatedClass
{
  /**
   * Property name fired by the icon-size listener with the old and new sizes as Integer values, so
   * listeners on this menu bar can react after GUIU_.SetIconSize has run.
   */
  public static final String PROPERTY_ICON_SIZE_CHANGED= "ICON_SIZE_CHANGED";

  /**
   * Null until the first About action creates the dialog, then reused for every later showing;
   * updateUI checks for null before refreshing it.
   */
  protected AboutDialog AboutBox;
  /**
   * Starts as the printer's default page and is replaced by whatever the page-setup dialog
   * returns, so the last chosen format is kept for the life of the menu bar.
   */
  protected PageFormat ThePageFormat;
  /**
   * Tooltip toggle; its initial state comes from the configuration parameters read in the
   * constructor.
   */
  protected JCheckBoxMenuItem ToolTipCBMenuItem;
  /**
   * Set in the constructor to the 'Segítség' menu; protected, so subclasses can reach it.
   */
  protected JMenu HelpMenu;

  /**
   * Platform menu-shortcut modifier (Command on macOS, Ctrl on most other systems), combined with
   * every accelerator set below.
   */
  static int MENU_MASK= Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

  public Menu_()
  {
    super();
    Main_ sw= MainImpl.sharedInstance();
    JMenu menu;
    JMenuItem mi;
    final AppAssistant ass;
    AppAssistant assistant;
    String s;
    // Fetched before any menu exists so that the page-setup action always has a format to pass to
    // the dialog.
    ThePageFormat= PrinterJob.getPrinterJob().defaultPage();
    assistant= sw.getAssistant();
    assistant.setAccessibility(this,
      "Legördülő menük", "legördülő menük",
      "hu.telvilia.epa.client.Menu_");
    ass= assistant;

    // On macOS, when a subclass reports that it handles Quit itself, the whole File menu is left
    // out, including page setup and the options item.
    boolean needfilemenu= true;
    if (UTIL_.UnderMacOSX())
    {
      if (isHandleQuitOnMacOSX())
        needfilemenu= false;
    }
    if (needfilemenu)
    {
      // 'Fájl' menü
      s= assistant.translateIt("Fájl");
      menu= add(new JMenu(s));
      assistant.setAccessibility(menu,
        "'Fájl' menü", "A 'Fájl' menü",
        "hu.telvilia.epa.client.Menu_#FileMenu"
      );
      menu.setMnemonic('F');

      // Oldalbeállítás menüpont
      s= assistant.translateIt("Oldalbeállítás");
      mi= new JMenuItem(s);
      assistant.setAccessibility(mi,
        "oldalbeállítás menüpont", "Az oldalbeállítás menüpont",
        "hu.telvilia.epa.client.Menu_#FileMenuPageSetupMenuItem"
      );
      mi.setMnemonic('O');
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          final PrinterJob pj= PrinterJob.getPrinterJob();
          // pageDialog returns the format it was given when the user cancels and a new format on
          // OK, so this assignment either keeps or updates the stored format.
          ThePageFormat= pj.pageDialog(ThePageFormat);
        }
      });
      menu.add(mi);

      // Beállítások menüpont
      s= assistant.translateIt("Beállítások");
      mi= new JMenuItem(s);
      assistant.setAccessibility(mi,
        "beállítások menüpont", "Beállítások menüpont",
        "hu.telvilia.epa.client.Menu_#OptionsMenuItem"
      );
      mi.setAccelerator(KeyStroke.getKeyStroke('B', MENU_MASK));
      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          // The shared instance is looked up again at click time rather than captured from the
          // constructor.
          Main_ sw= MainImpl.sharedInstance();
          sw.getConfigManager().showDialog();
        }
      });
      menu.add(mi);

      menu.add(new JSeparator());

      // 'Kilépés' menüpont
      s= assistant.translateIt("Kilép");
      mi= new JMenuItem(s);
      assistant.setAccessibility(mi,
        "kilép menüpont", "Kilépés a programból menüpont",
        "hu.telvilia.epa.client.Menu_#FileMenuExitMenuItem"
      );
      mi.setMnemonic('K');
      mi.setAccelerator(KeyStroke.getKeyStroke('X', MENU_MASK));
      // Exit goes through endOfUsingWithConfirm, so the user is asked before the program ends.
      mi.addActionListener(new Exit());
      menu.add(mi);
    }
    

    // 'Látvány' menü
    s= assistant.translateIt("Látvány");
    menu= add(new JMenu(s));
    assistant.setAccessibility(menu,
      "'Látvány' menü", "A 'Látvány' menü",
      "hu.telvilia.epa.client.Menu_#OptionsMenu"
    );
    menu.setMnemonic('L');
    // A single ButtonGroup holds every look-and-feel radio item, so choosing one deselects the
    // rest. Each item is preselected by comparing the current LookAndFeel name, for example
    // "CDE/Motif" for the Motif entry.
    ButtonGroup group= new ButtonGroup();
    UIListener toggleUIListener= new UIListener();

                // 'Java típusú látvány' menüpont
                s= assistant.translateIt("Java típusú látvány");
                // JMenu.add returns the component it was given, so this cast always succeeds; the
                // same holds for the other casts of menu.add results below.
                metalMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(s));
                assistant.setAccessibility(metalMenuItem,
                  "Java típusú látvány menüpont", "A Java típusú látvány menüpont",
                  "hu.telvilia.epa.client.Menu_#OptionsMenuLAFJava"
                );
                metalMenuItem.setSelected(
                  UIManager.getLookAndFeel().getName().equals("Metal")
                );
                group.add(metalMenuItem); metalMenuItem.addItemListener(toggleUIListener);
                metalMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, MENU_MASK));

                // 'Motif típusú látvány' menüpont
                s= assistant.translateIt("Motif típusú látvány");
                motifMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(s));
                assistant.setAccessibility(motifMenuItem,
                  "Motif típusú látvány menüpont", "A Motif típusú látvány menüpont",
                  "hu.telvilia.epa.client.Menu_#OptionsMenuLAFMotif"
                );
                motifMenuItem.setSelected(
                  UIManager.getLookAndFeel().getName().equals("CDE/Motif")
                );
                group.add(motifMenuItem); motifMenuItem.addItemListener(toggleUIListener);
                motifMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, MENU_MASK));

                // 'Windows típusú látvány' menüpont
                s= assistant.translateIt("Windows típusú látvány");
                windowsMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(s));
                assistant.setAccessibility(windowsMenuItem,
                  "Windows típusú látvány menüpont", "A Windows típusú látvány menüpont",
                  "hu.telvilia.epa.client.Menu_#OptionsMenuLAFWindows"
                );
                windowsMenuItem.setSelected(
                  UIManager.getLookAndFeel().getName().equals("Windows")
                );
                group.add(windowsMenuItem); windowsMenuItem.addItemListener(toggleUIListener);
                windowsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, MENU_MASK));
                // The Windows entry is still shown on other systems but disabled there.
                windowsMenuItem.setEnabled(UTIL_.UnderWindows());

                // 'Kunststoff típusú látvány' menüpont
                s= assistant.translateIt("Kunststoff típusú látvány");
                kunstMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(s));
                assistant.setAccessibility(kunstMenuItem,
                  "Kunststoff típusú látvány menüpont", "A Kunststoff típusú látvány menüpont",
                  "hu.telvilia.epa.client.Menu_#OptionsMenuLAFKunststoff"
                );
                kunstMenuItem.setSelected(
                  UIManager.getLookAndFeel().getName().equals("Kunststoff")
                );
                group.add(kunstMenuItem); kunstMenuItem.addItemListener(toggleUIListener);
                kunstMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, MENU_MASK));

                // The Ocean and Nimbus entries appear only when the shared app reports support.
                // Their preselection compares sw.getCurrentUI() rather than the LookAndFeel name,
                // because Ocean is a Metal theme and the LookAndFeel name alone would report
                // Metal.
                if (sw.isOceanThemeSupported())
                {
                  // 'Óceán típusú látvány' menüpont
                  oceanMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(ass.translateIt("Óceán típusú látvány")));
                  ass.setAccessibility(oceanMenuItem,
                    "Óceán típusú látvány menüpont", "Az Óceán típusú látvány menüpont",
                    "hu.telvilia.epa.client.Menu_#OptionsMenuLAFOcean"
                  );
                  oceanMenuItem.setSelected(sw.getCurrentUI().equals("Ocean"));
                  group.add(oceanMenuItem);
                  // The action command is set, but UIListener identifies the item by reference,
                  // not by this string.
                  oceanMenuItem.setActionCommand("Ocean");
                  oceanMenuItem.addItemListener(toggleUIListener);
                  oceanMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, MENU_MASK));
                }

                if (UTIL_.UnderMacOSX())
                {
                  // 'Macintosh típusú látvány' menüpont
                  macMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(assistant.translateIt("Macintosh típusú látvány")));
                  assistant.setAccessibility(macMenuItem,
                    "Macintosh típusú látvány menüpont", "A Macintosh típusú látvány menüpont",
                    "hu.telvilia.epa.client.Menu_#OptionsMenuLAFMacintosh"
                  );
                  // Matches any LookAndFeel whose name starts with "mac os", ignoring case.
                  macMenuItem.setSelected(
                    UIManager.getLookAndFeel().getName().toLowerCase().startsWith("mac os")
                  );
                  group.add(macMenuItem); macMenuItem.addItemListener(toggleUIListener);
                  macMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, MENU_MASK));
                }

                if (sw.isNimbusLAFSupported())
                {
                  // 'Nimbus látvány' menüpont
                  nimbusMenuItem= (JRadioButtonMenuItem)menu.add(new JRadioButtonMenuItem(ass.translateIt("Nimbus látvány")));
                  ass.setAccessibility(nimbusMenuItem,
                    "Nimbus látvány menüpont", "A Nimbus látvány menüpont",
                    "hu.telvilia.epa.client.Menu_#OptionsMenuLAFNimbus"
                  );
                  nimbusMenuItem.setSelected(sw.getCurrentUI().equals("Nimbus"));
                  group.add(nimbusMenuItem);
                  nimbusMenuItem.setActionCommand("Nimbus");
                  nimbusMenuItem.addItemListener(toggleUIListener);
                  nimbusMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, MENU_MASK));
                }

                menu.addSeparator();
                // 'Téma' almenü
                ThemesSubMenu= new ThemesMenu(ass.translateIt("Téma"), sw);
                assistant.setAccessibility(ThemesSubMenu,
                  "'Téma' almenü", "A 'Téma' almenü",
                  "hu.telvilia.epa.client.Menu_#OptionsMenuThemesSubMenu"
                );
                menu.add(ThemesSubMenu);

                menu.addSeparator();
                // 'Tooltip' menüpont
                s= assistant.translateIt("felbukkanó feliratok megjelenítése");
                ToolTipCBMenuItem= (JCheckBoxMenuItem)menu.add(new JCheckBoxMenuItem(s));
                assistant.setAccessibility(ToolTipCBMenuItem,
                  "felbukkanó feliratok megjelenítése", "felbukkanó feliratok megjelenítésének engedélyezése",
                  "hu.telvilia.epa.client.Menu_#ToolTipCBMenuItem"
                );
                ToolTipCBMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, MENU_MASK));
                // It is selected before the listener is attached, so this call fires no event. The
                // configured value is applied after the listener exists: false fires
                // itemStateChanged, which turns ToolTipManager off, while true changes nothing.
                ToolTipCBMenuItem.setSelected(true);
                ToolTipCBMenuItem.addItemListener(new ItemListener() {
                  public void itemStateChanged(ItemEvent e)
                  {
                    ToolTipManager.sharedInstance().setEnabled(ToolTipCBMenuItem.isSelected());
                  }
                });
                // állapot beállítása a konfigurációs paraméterek szerint
                boolean enabled= true;
                {
                  // The key is the app's class name plus ".tooltip.enabled"; a missing or empty
                  // value keeps the default of true.
                  Hashtable hash= assistant.loadConfigParameters();
                  String enables= assistant.getConfigParameter(sw.getClassName()+".tooltip.enabled", hash);
                  if (!UTIL_.Empty(enables)) enabled= UTIL_.LogicalValueOfString(enables);
                  ToolTipCBMenuItem.setSelected(enabled);
                }

        // The icon-size submenu exists only when the static Main_._EnableIconSizeMenu flag is set.
        if (Main_._EnableIconSizeMenu)
        {
          menu.addSeparator();

          // Ikonok méretét beállító almenü
          JMenu iconsizemenu= (JMenu)menu.add(new JMenu(assistant.translateIt("Ikonok mérete")));
          ButtonGroup bgroup= new ButtonGroup();
          // One listener is shared by all four size items and takes the new size from the item's
          // label, so "24" becomes 24. It does not check getStateChange, so it runs for
          // deselection events as well as selections.
          ItemListener menuitemlistener= new ItemListener()
          {
            public void itemStateChanged(ItemEvent e)
            {
              Main_ sw= MainImpl.sharedInstance();
              JRadioButtonMenuItem rb= (JRadioButtonMenuItem)e.getSource();
              String s= rb.getText();
              try
              {
                int i= Integer.parseInt(s);
                int oldiconsize= GUIU_.GetIconSize();
                int newiconsize= i;

                // The wait cursor covers the resize. The generic catch restores the normal cursor
                // before reporting, while a non-numeric label is ignored silently.
                sw.Ass.setWaitCursor();

                GUIU_.SetIconSize(i);
                // firePropertyChange sends nothing when the old and new values are equal, so
                // choosing 24 while the size is already 24 notifies no one, though refreshLook
                // still runs.
                firePropertyChange(PROPERTY_ICON_SIZE_CHANGED, new Integer(oldiconsize), new Integer(newiconsize));
                sw.Ass.setNormalCursor();
                sw.refreshLook();
              }
              catch (NumberFormatException exc) { }
              catch (Exception exc) { sw.Ass.setNormalCursor(); sw.Ass.RunError("Could not change icon size", exc); }
            }
          };
          JRadioButtonMenuItem menuitem;

          menuitem= (JRadioButtonMenuItem)iconsizemenu.add(new JRadioButtonMenuItem("16"));
          menuitem.addItemListener(menuitemlistener); bgroup.add(menuitem);
          // The current size's item is selected after the listener is attached, so during
          // construction the listener runs once for it, reapplies the same size and calls
          // refreshLook.
          if (GUIU_.GetIconSize() == 16) menuitem.setSelected(true);
          menuitem= (JRadioButtonMenuItem)iconsizemenu.add(new JRadioButtonMenuItem("24"));
          menuitem.addItemListener(menuitemlistener); bgroup.add(menuitem);
          if (GUIU_.GetIconSize() == 24) menuitem.setSelected(true);
          menuitem= (JRadioButtonMenuItem)iconsizemenu.add(new JRadioButtonMenuItem("32"));
          menuitem.addItemListener(menuitemlistener); bgroup.add(menuitem);
          if (GUIU_.GetIconSize() == 32) menuitem.setSelected(true);
          menuitem= (JRadioButtonMenuItem)iconsizemenu.add(new JRadioButtonMenuItem("48"));
          menuitem.addItemListener(menuitemlistener); bgroup.add(menuitem);
          if (GUIU_.GetIconSize() == 48) menuitem.setSelected(true);
        }

    // 'Segítség' menü
    s= assistant.translateIt("Segítség");
    menu= add(new JMenu(s));
    ass.setAccessibility(menu,
      "'Segítség' menü", "A 'Segítség' menü",
      "hu.telvilia.epa.client.Menu_#HelpMenu"
    );
    menu.setMnemonic('E');
    // The manual item is added only when the "help-url" input parameter is non-empty; otherwise
    // the Help menu starts with About.
    HelpMenu= menu;
    // 'Útmutató' menüpont
    s= assistant.translateIt("Útmutató");
    mi= new JMenuItem(s);
    mi.setMnemonic('P');
    assistant.setAccessibility(mi,
      "útmutató menüpont", "az útmutató menüpont",
      "hu.telvilia.epa.client.Menu_#HelpMenuUserManualsMenuItem"
    );
    mi.setMnemonic('A');
    Main_ sw_= MainImpl.sharedInstance();
    if (!UTIL_.Empty(sw_.getModel().getInputParameter("help-url")))
    {
      menu.add(mi);

      menu.add(new JSeparator());

      mi.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // First tries to open the fixed manual address Main.HELP_PDF_URL. Only if that throws
          // does it open the "help-url" parameter, with "file:" replaced by nothing, so
          // "file:/docs/x.pdf" becomes "/docs/x.pdf". A second failure is ignored.
          try
          {
            // a kézikönyv megnyitása
            BrowserLauncher.openURL(Main.HELP_PDF_URL);
          }
          catch (Exception exc1)
          {
            try
            {
              // a paraméterként megadott URL megnyitása a böngészőben
              String url= MainImpl.sharedInstance().getModel().getInputParameter("help-url");
              if (url.startsWith("file:")) url= UTIL_Text.Replace(url, "file:", "");
              BrowserLauncher.openURL(url);
            }
            catch (Exception exc2) { }
          }
        }
      });
    }

    // On macOS the About entry is left out when a subclass handles About through the system menu.
    boolean needabout= true;
    if (UTIL_.UnderMacOSX())
    {
      if (isHandleAboutOnMacOSX())
        needabout= false;
    }
    if (needabout)
    {
      // 'Névjegy' menüpont
      s= assistant.translateIt("Névjegy");
      mi= new JMenuItem(s);
      assistant.setAccessibility(mi,
        "névjegy menüpont", "A névjegy menüpont",
        "hu.telvilia.epa.client.Menu_#HelpMenuAboutMenuItem"
      );
      mi.setMnemonic('N');
      mi.addActionListener(new About());
      menu.add(mi);
    }
  }

  /**
   * Classpath resource name of the image shown in the About dialog; it is resolved through the
   * class loader in AboutDialog.createGUI.
   */
  protected abstract String getSplashImageFilename();

  /**
   * Also refreshes the About dialog, which is a separate window outside this menu bar's component
   * tree, and the configuration manager when it exists, so both follow a look-and-feel change.
   */
  public void updateUI()
  {
    super.updateUI();
    if (AboutBox != null) SwingUtilities.updateComponentTreeUI(AboutBox);
    Main_ sw= MainImpl.sharedInstance();
    if (sw.ConfigManager != null) sw.ConfigManager.updateUI();
  }



/***** Osztályban megvalósított interface-ek ********************************/
  public String getClassName()
  {
    // Fixed name, the same prefix used in the accessibility IDs above.
    return "hu.telvilia.epa.client.Menu_";
  }



/***** Belső osztályok *******************************************************/
/*****************************************************************************/
  protected class About implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The dialog is built on first use under a wait cursor and then reused, so its GUI is
      // created only once.
      Main_ sw= MainImpl.sharedInstance();

      if (AboutBox == null)
      {
        sw.Ass.setWaitCursor();
        AboutBox= new AboutDialog();
        sw.Ass.setNormalCursor();
      }

      Dimension screensize;
      Frame frame= sw.getFrame();
      if (frame != null)
      {
        // Ha van keret: ennek a mérete számít
        screensize= frame.getSize();
      }
      else
      {
        // No frame to center to. Use the whole screen.
        screensize= java.awt.Toolkit.getDefaultToolkit().getScreenSize();
      }

      int x= screensize.width*25/100;
      int y= screensize.height*25/100;
      AboutBox.pack();
      // With a null frame, setLocationRelativeTo centres the dialog on the screen instead of on
      // the frame.
      AboutBox.setLocationRelativeTo(frame);
      AboutBox.setVisible(true);
    }
  }

/*****************************************************************************/
  protected class AboutDialog extends JDialog
  {
    /**
     * Refilled by setVisible each time the dialog is shown.
     */
    JTextArea TextArea;

    AboutDialog()
    {
      // Non-modal and owned by the application frame, so the main window stays usable while it is
      // open.
      super(MainImpl.sharedInstance().getFrame(), MainImpl.sharedInstance().getAssistant().translateIt("Névjegy"), /*modal=*/false);
      createGUI();
    }

    private void createGUI()
    {
      Main_ sw= MainImpl.sharedInstance();
      AppAssistant ass= sw.getAssistant();

      JTextArea text= new JTextArea();
      ass.setAccessibility(text,
        "névjegy", "a program névjegye",
        "hu.telvilia.epa.client.Menu_#AboutBox"
      );
      text.setLineWrap(true);
      text.setWrapStyleWord(true);
      text.setCaretPosition(0); // cursor fel
      this.TextArea= text;

      // Multimedia panel for the splash image
      MultimediaPanel multipanel= new MultimediaPanel();
      // Resolved through the class loader, so the name is taken relative to the classpath root,
      // with no leading slash.
      URL url= this.getClass().getClassLoader().getResource(getSplashImageFilename());
      multipanel.setImageURL(url);
      Dimension screensize= Toolkit.getDefaultToolkit().getScreenSize();
      int x= screensize.width*25/100;
      int y= screensize.height*25/100;
      // a szélesség a SPLASH_X/SPLASH_Y arányt követi
x= y* Main_.SPLASH_X/ Main_.SPLASH_Y;
      // Height is a quarter of the screen height, and the line above derives the width from the
      // SPLASH_X/SPLASH_Y ratio using integer arithmetic. For example, a 1080-pixel screen gives y
      // = 270, and a 4:3 ratio gives x = 270*4/3 = 360.
      Dimension d= new Dimension(x, y);
      multipanel.setPreferredSize(d);
      multipanel.setMinimumSize(d);
      multipanel.setResizeType(0);

      // FlowLayout lets the image panel keep its preferred size instead of being stretched to fill
      // its grid cell.
      JPanel multiholder= new JPanel(new FlowLayout());
      multiholder.add(multipanel);

      // Panel for both the splash image and the text in the centerpanel
      JPanel centerpanel= new JPanel(new GridLayout(2, 1));
      // Multimedia panel for the splash image
      centerpanel.add(multiholder);
      // Scroller with the text
      JScrollPane scroll= GUI_.CreateScrollPane(this.TextArea, 50, 25);
      // The 2x1 grid gives the image and the scrolling text equal halves of the centre area.
      centerpanel.add(scroll);

      JPanel holderpanel= new JPanel(new BorderLayout());
      holderpanel.add(centerpanel, BorderLayout.CENTER);
      JPanel buttonpanel;
      holderpanel.add(buttonpanel= new ButtonPanel(), BorderLayout.SOUTH);
      // The close button only hides the dialog, so the About listener can show the same instance
      // again.
      JButton button= ButtonFactory.CreateButton(4, ass.getApp(), "bezár",
        "a névjegy ablakot bezáró nyomógomb",
        "hu.telvilia.epa.client.Menu_#CloseAboutBoxButton"
      );
      button.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            AboutDialog.this.setVisible(false);
          }
        }
      );
      buttonpanel.add(button);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(holderpanel, BorderLayout.CENTER);
      ((JPanel)getContentPane()).setBorder(
        GUI_.GetTitledBorder()
      );
    }

    /**
     * Rebuilds the text on every showing so that the provider list and version data are current,
     * and moves the caret back to the start so the view opens at the top.
     */
    public void setVisible(boolean visible)
    {
      if (visible)
      {
        TextArea.setText(createText());
        TextArea.setCaretPosition(0); // cursor fel
      }
      super.setVisible(visible);
    }

    /**
     * Joins lines separated by UTIL_.CRLF: app info, the Kunststoff license note, the Java version
     * with the runtime version in parentheses, one numbered line per security provider, then API
     * versions after a blank line. Each section has its own try, so a failure cuts that section
     * short without losing the others.
     */
    protected String createText()
    {
      AppAssistant ass= MainImpl.sharedInstance().getAssistant();

      StringBuffer sb= new StringBuffer();

      sb.append(MainImpl.sharedInstance().getAppletInfo());
      sb.append(UTIL_.CRLF);
      sb.append(ass.translateIt(
        "A Kunststoff látvány használatát LGPL licence engedélyezi."
      ));
      sb.append(UTIL_.CRLF);

      try
      {
        Properties javaprops= System.getProperties();
        sb.append("JAVA: ");
        sb.append(javaprops.get("java.version"));
        try
        {
          // If the property is absent, StringBuffer appends the text "null" inside the
          // parentheses.
          String runtimeversion= (String)javaprops.get("java.runtime.version");
          sb.append(" (");
          sb.append(runtimeversion);
          sb.append(")");
        }
        catch (Exception exc_) { }
        sb.append(UTIL_.CRLF);
      }
      catch (Exception exc) { }

      // Cryptographic providers
      try
      {
        StringBuffer sb_= new StringBuffer();
        Provider providers[]= Security.getProviders();
        for (int i= 0, n= providers.length; i < n; i++)
        {
          // The buffer is reused and cleared on each pass. Numbering starts at 1, giving lines
          // like "  1: name,version  (info)".
          sb_.setLength(0);
          sb_.append("  "); sb_.append(i+1); sb_.append(": "); sb_.append(providers[i].getName());
          sb_.append(","); sb_.append(providers[i].getVersion());
          sb_.append("  ("); sb_.append(providers[i].getInfo()); sb_.append(")");
          sb_.append(UTIL_.CRLF);
          sb.append(sb_);
        }
      }
      catch (Exception exc) { }

      // API versions
      try
      {
        String s= CommonUtils.ApiVersions();
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.CRLF);
        sb.append(s);
      }
      catch (Exception exc) { }

      return sb.toString();
    }
  }

/*****************************************************************************/
  protected class Exit implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Asks for confirmation before the program ends.
      MainImpl.sharedInstance().endOfUsingWithConfirm();
    }
  }

/*****************************************************************************/
  protected class UIListener implements ItemListener
  {
    @Override
    public void itemStateChanged(ItemEvent e)
    {
      // Finds which item fired by reference and acts only when that item is selected, so the
      // deselection event from the previously chosen item does nothing. Metal and Kunststoff also
      // reapply the current theme through ThemeManager.
      Main_ sw= MainImpl.sharedInstance();

    sw.Ass.setWaitCursor();
      JRadioButtonMenuItem rb= (JRadioButtonMenuItem)e.getSource();
      try
      {
        // Items that were never created, such as the Mac entry on other systems, leave their
        // fields unmatched, so these comparisons simply fail for them.
        if (rb.isSelected() && rb.equals(windowsMenuItem))
        {
          sw.setNewLAF("Windows");
        }
        else if (rb.isSelected() && rb.equals(macMenuItem))
        {
          sw.setNewLAF("Macintosh");
        }
        else if (rb.isSelected() && rb.equals(motifMenuItem))
        {
          sw.setNewLAF("Motif");
        }
        else if (rb.isSelected() && rb.equals(metalMenuItem))
        {
          sw.setNewLAFandTheme("Metal", ThemeManager.GetTheme(sw.getCurrentUIThemeName()));
        }
        else if (rb.isSelected() && rb.equals(kunstMenuItem))
        {
          sw.setNewLAFandTheme("Kunststoff", ThemeManager.GetTheme(sw.getCurrentUIThemeName()));
        }
        else if (rb.isSelected() && rb.equals(oceanMenuItem))
        {
          sw.setNewLAF("Ocean");
        }
        else if (rb.isSelected() && rb.equals(nimbusMenuItem))
        {
          sw.setNewLAF("Nimbus");
        }
        else if (rb.isSelected() && rb.equals(gtkMenuItem))
        {
          // Any Throwable from the GTK switch is turned into UnsupportedLookAndFeelException so
          // that it takes the Metal fallback below.
          try { sw.setNewLAF("GTK"); } catch (Throwable t) { throw new UnsupportedLookAndFeelException("Unsupported LAF: GTK"); }
        }
      }
      catch (UnsupportedLookAndFeelException exc)
      {
        // An unsupported look disables its item and falls back to Metal with the current theme;
        // any other exception disables the item and reports the error.
        rb.setEnabled(false);
        try { sw.setNewLAFandTheme("Metal", ThemeManager.GetTheme(sw.getCurrentUIThemeName())); }
        catch (Exception exc_) { sw.Ass.RunError("Could not load LookAndFeel", exc_); }
      }
      catch (Exception exc)
      {
        rb.setEnabled(false);
        sw.Ass.RunError("Could not load LookAndFeel", exc);
      }
    // Restores the normal cursor after both the success path and the handled failures.
    sw.Ass.setNormalCursor();
    }
  }



  /**
   * The default false keeps About in the Help menu. A subclass that returns true drops the entry,
   * and handleAboutOnMacOSX then opens the same dialog through a new About listener.
   */
  public boolean isHandleAboutOnMacOSX() { return false; }
  public void handleAboutOnMacOSX(AbstractApp app)
  {
    // open about box
    Menu_.About about= new Menu_.About();
    // Synthetic event; About.actionPerformed does not read it.
    about.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "about"));
  }

  /**
   * The default false reports that Preferences is not handled here.
   */
  public boolean isHandlePreferencesOnMacOSX() { return false; }


  /**
   * Returning true removes the whole File menu in the constructor; quitting then goes through
   * app.endOfUsingWithConfirm.
   */
  public boolean isHandleQuitOnMacOSX() { return false; }
  public void handleQuitOnMaxOSX(AbstractApp app)
  {
    app.endOfUsingWithConfirm();
  }
}
