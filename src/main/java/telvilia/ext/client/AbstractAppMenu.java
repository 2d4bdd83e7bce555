/*
 * Keeps a menu bar's look-and-feel radio items and its two optional submenus, one for themes and
 * one for Substance look and feels, in step with the application's current UI. changeLF runs on
 * the event dispatch thread: it refreshes the application's component tree, then lafChangedByApp
 * reselects items by comparing names from app.getCurrentUI() and app.getCurrentUIThemeName().
 * ThemesMenu builds grouped items from ThemeManager, with each theme's native name as the action
 * command. SubstanceLAFMenu builds a fixed list, with each look-and-feel class name as the action
 * command. A click passes that command to the application, and if the application returns false
 * the submenu reselects its fallback item.
 */
package telvilia.ext.client;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedMap;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import telvilia.gui.ThemeManager;
import telvilia.gui.plaf.ThemeItem;

/**
 * Menu bar base for the client applications, keeping the look and feel
 * and theme menu items in sync with the application's current UI.
 */
public class AbstractAppMenu extends JMenuBar
{
	/**
	 * Radio items for individual look and feels, set by subclasses. lafChangedByApp dereferences
	 * metal, motif, windows and kunst without a null check, so those four must exist before it
	 * runs; the mac, ocean, gtk and nimbus items may stay null.
	 */
	protected JRadioButtonMenuItem macMenuItem;
	protected JRadioButtonMenuItem metalMenuItem;
	protected JRadioButtonMenuItem motifMenuItem;
	protected JRadioButtonMenuItem windowsMenuItem;
	protected JRadioButtonMenuItem kunstMenuItem;
	protected JRadioButtonMenuItem oceanMenuItem;
	protected JRadioButtonMenuItem gtkMenuItem;
	protected JRadioButtonMenuItem nimbusMenuItem;
	
	/**
	 * Optional submenus; when one is null, lafChangedByApp skips its resync.
	 */
	protected ThemesMenu ThemesSubMenu;
	protected SubstanceLAFMenu SubstanceLAFSubMenu;

	/**
	 * Queues the work through SwingHelper onto the event dispatch thread, so this method may be
	 * called from any thread. Any exception from the UI refresh or the resync is swallowed. In
	 * that case the menu may keep its old selection and the caller is not told.
	 */
	public void changeLF(final AbstractApp app)
    {
        SwingHelper.RunOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Runs first so every component under the application's root picks up the
                    // installed look and feel; lafChangedByApp afterwards changes only selection
                    // state.
                    SwingUtilities.updateComponentTreeUI(app.getRootComponent());
					lafChangedByApp(app);
                }
                catch (Exception ex) {}
            }
        });
    }
	
	/**
	 * Chooses each selection by exact, case-sensitive string match against the current UI name.
	 * For example, a current UI of "Motif" selects motifMenuItem and clears metal, windows, kunst,
	 * gtk, mac and nimbus.
	 */
	protected void lafChangedByApp(AbstractApp app) {
		if (AbstractApp.DEBUG)  AbstractApp.DebugMessage("AbstractAppMenu.lafChangedByApp: CurrentUI=" +
			app.getCurrentUI() + " CurrentUIThemeName=" + app.getCurrentUIThemeName());
		
		String currentui = app.getCurrentUI();
		metalMenuItem.setSelected(currentui.equals("Metal"));
		motifMenuItem.setSelected(currentui.equals("Motif"));
		windowsMenuItem.setSelected(currentui.equals("Windows"));
		kunstMenuItem.setSelected(currentui.equals("Kunststoff"));
		// Ocean is cleared first and set only when both the UI name and the theme name equal
		// "Ocean". With UI "Ocean" and any other theme, the item stays unselected.
		if (oceanMenuItem != null) {
			oceanMenuItem.setSelected(false);
			if (currentui.equals("Ocean") && app.getCurrentUIThemeName().equals("Ocean")) {
				oceanMenuItem.setSelected(true);
			}
		}
		if (gtkMenuItem != null) {
			gtkMenuItem.setSelected(currentui.equals("GTK"));
		}
		if (macMenuItem != null) {
			macMenuItem.setSelected(currentui.equals("Macintosh"));
		}
		if (nimbusMenuItem != null) {
			nimbusMenuItem.setSelected(currentui.equals("Nimbus"));
		}
		
		// Walks every theme item in the shared button group and selects the one whose action
		// command equals the current theme name. This match is case-sensitive, while the
		// ThemesMenu constructor ignores case for its initial selection.
		if (ThemesSubMenu != null) {
			Enumeration enu = ThemesSubMenu.ButtonGroup.getElements();
			while (enu.hasMoreElements()) {
				JRadioButtonMenuItem item = (JRadioButtonMenuItem) enu.nextElement();
				if (item.getActionCommand().equals(app.getCurrentUIThemeName()) ) item.setSelected(true);
				else item.setSelected(false);
			}
			
		}
		// The Substance submenu entry itself is marked selected whenever the current UI class name
		// starts with org.jvnet.substance, so the parent entry shows which family is active. The
		// items are then matched against the full class name.
		if (SubstanceLAFSubMenu != null) {
			SubstanceLAFSubMenu.setSelected(false);
			if (currentui.startsWith("org.jvnet.substance")) {
				SubstanceLAFSubMenu.setSelected(true);
			}
			Enumeration enu = SubstanceLAFSubMenu.ButtonGroup.getElements();
			while (enu.hasMoreElements()) {
				JRadioButtonMenuItem item = (JRadioButtonMenuItem) enu.nextElement();
				if (item.getActionCommand().equals(app.getCurrentUI()) ) item.setSelected(true);
				else item.setSelected(false);
			}
		}
	}
	
	/**
	 * The menu label name of this submenu should be translated previously!
	 * 
	 * Note: the action command of each item is the theme's native name,
	 * which must stay unique and unchanged in the program.
	 */
	public static class ThemesMenu extends JMenu implements ActionListener
	{
		/**
		 * App receives the user's choice; Ass is the application's assistant, which is handed to
		 * ThemeManager for the translated names.
		 */
		AbstractApp App; AppAssistant Ass;
		
		/**
		 * Item whose native name matches ThemeManager's preferred theme name, ignoring case; it
		 * stays null if no theme matches.
		 */
		JRadioButtonMenuItem PrefItem;
		/**
		 * One group spans the items of all group submenus, so at most one theme is selected in the
		 * whole menu.
		 */
		ButtonGroup ButtonGroup;
		
		//Ctrl+0..9, then Ctrl+Shift+0..9, then Ctrl+Alt+0..9
		KeyStroke[] Accelerators = { KeyStroke.getKeyStroke(KeyEvent.VK_0 , Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_1 , Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_2, Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_3 , Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_4 , Event.CTRL_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_5 , Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_6, Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_7 , Event.CTRL_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_8 , Event.CTRL_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_9 , Event.CTRL_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_0 , Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_1 , Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_2, Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_3 , Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_4 , Event.CTRL_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_5 , Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_6, Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_7 , Event.CTRL_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_8 , Event.CTRL_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_9 , Event.CTRL_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_0 , Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_1 , Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_2, Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_3 , Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_4 , Event.CTRL_MASK | Event.ALT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_5 , Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_6, Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_7 , Event.CTRL_MASK | Event.ALT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_8 , Event.CTRL_MASK | Event.ALT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_9 , Event.CTRL_MASK | Event.ALT_MASK) };
		
		/**
		 * The menu label name of this submenu should be translated previously!
		 * 
		 * @param text A szovegnek mar a nyelvfuggo forditasanak a vegeredmenyet
		 * ird ide! A menupont actionCommand-ja azonban a LF neve lesz,
		 * amely a programban egyedi! Szoval a szoveg MEGVALTOZHAT es a LF neve MARADJON!
		 * @param app the program which owns this menu.
		 */
		public ThemesMenu(String text, AbstractApp app) {
			// Groups come in the sorted order of their translated names, one submenu each, and the
			// themes inside a group are also in sorted translated order.
			super(text);
			App = app;
			Ass = app.getAssistant();
			
			ButtonGroup = new ButtonGroup();
			// i counts items across all groups, so the accelerators continue from one submenu into
			// the next. The 1st theme gets Ctrl+0, the 11th Ctrl+Shift+0 and the 21st Ctrl+Alt+0.
			// The array has 30 entries, so from the 31st theme on items get no accelerator.
			int i = 0;
			SortedMap groups = ThemeManager.GetGroupNames(Ass);
			Iterator grit = groups.keySet().iterator();
			while (grit.hasNext()) {
				String translatedgroupname = (String) grit.next();
				// The map's values are the untranslated group names, which is what
				// GetThemeNamesForGroup takes.
				String originalgroupname = (String) groups.get(translatedgroupname);
				
				JMenu submenu = new JMenu(translatedgroupname);
				add(submenu);
				
				SortedMap themesmap = ThemeManager.GetThemeNamesForGroup(Ass, originalgroupname);
				Iterator it = themesmap.keySet().iterator();
				while (it.hasNext()) {
					String translatedname = (String) it.next();
					ThemeItem themeitem = (ThemeItem) (themesmap.get(translatedname));
					JRadioButtonMenuItem item1 = new JRadioButtonMenuItem(translatedname);
					if (i < Accelerators.length) item1.setAccelerator(Accelerators[i]);
					if (themeitem.NativeName.equalsIgnoreCase(app.getCurrentUIThemeName())) item1.setSelected(true);
					else item1.setSelected(false);
					// If several themes match the preferred name, the last one built becomes
					// PrefItem.
					if (themeitem.NativeName.equalsIgnoreCase(ThemeManager.GetPreferredThemeName())) {
						PrefItem = item1;
					}
					// actionPerformed forwards this native name, and lafChangedByApp compares
					// against it, so it must not be the translated label.
					item1.setActionCommand(themeitem.NativeName);
					item1.addActionListener(this); //get click
					ButtonGroup.add(item1);
					submenu.add(item1);
					i++;
				}
			}
		}
		
		/**
		 * Acts only when the clicked item is now selected, so the application is not called on
		 * deselection. If themeSelectedAction returns false, PrefItem is reselected and the
		 * group's single selection moves back to it.
		 */
		public void actionPerformed(ActionEvent e) {
			JRadioButtonMenuItem rb = (JRadioButtonMenuItem) e.getSource();
			String name = e.getActionCommand();
			if (rb.isSelected() && (! App.themeSelectedAction(name))) {
				setPrefThemeSelected();
			}

		}
		
		/**
		 * Reselects the preferred theme item, e.g. when the chosen theme could not be applied.
		 */
		void setPrefThemeSelected() {
			if (PrefItem != null) {
				PrefItem.setSelected(true);
			}
		}
	}
	
	
	/**
	 * The About, Preferences and Quit hooks below return false by default, and the About and
	 * Preferences handlers have empty bodies.
	 */
	public boolean isHandleAboutOnMacOSX() {
		return false;
	}
	
	/**
	 * override, of course, if you need it
	 */
	public void handleAboutOnMacOSX(AbstractApp app) {
	}
	
	public boolean isHandlePreferencesOnMacOSX() {
		return false;
	}
	
	/**
	 * override, of course, if you need it
	 */
	public void handlePreferencesOnMaxOSX(AbstractApp app) {
	}

	/**
	 * Also false by default, although handleQuitOnMaxOSX already has a body: it hands the quit to
	 * the application's confirmation path.
	 */
	public boolean isHandleQuitOnMacOSX() {
		return false;
	}
	
	/**
	 * override, of course, if you need it
	 */
	public void handleQuitOnMaxOSX(AbstractApp app) {
		//ask for confirmation, do not lose data
		app.endOfUsingWithConfirm();
	}
	
	
	/**
	 * Menu for choosing a Substance look and feel, grouped into submenus.
	 */
	public static class SubstanceLAFMenu extends JMenu implements ActionListener
	{
		/**
		 * App receives the chosen class name; Ass supplies the translated submenu labels.
		 */
		AbstractApp App; AppAssistant Ass;
		
		/**
		 * Item of the look and feel that was current when the menu was built. It is null if none
		 * of the listed class names matched. No later successful change updates it.
		 */
		JRadioButtonMenuItem PrefItem;
		/**
		 * The group can come from the caller, so these items may be mutually exclusive with radio
		 * items outside this menu.
		 */
		ButtonGroup ButtonGroup;
		
		//Ctrl+Alt+Shift with 0..9, then A..Z without V
		KeyStroke[] Accelerators = { KeyStroke.getKeyStroke(KeyEvent.VK_0 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_1 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_2, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_3 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_4 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_5 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_6, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_7 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_8 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_9 , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_A , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_B , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_D , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_E , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_F , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_G, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_H , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_I , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_J , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_K , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_L , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_M, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_N , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_O , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_P , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_Q , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_R , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_T , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_U , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK),
									KeyStroke.getKeyStroke(KeyEvent.VK_W , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_X , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_Y, Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ),
									KeyStroke.getKeyStroke(KeyEvent.VK_Z , Event.CTRL_MASK | Event.ALT_MASK | Event.SHIFT_MASK ) };
		
		/**
		 * Builds six fixed submenus whose labels are translated through Ass. i runs across all of
		 * them, giving 21 items: Raven gets Ctrl+Alt+Shift+0, and Silver, at index 20, gets
		 * Ctrl+Alt+Shift+K. That leaves 14 of the 35 keystrokes unused.
		 */
		public SubstanceLAFMenu(String text, AbstractApp app, ButtonGroup buttongroup) {
			super(text);
			App = app;
			Ass = app.getAssistant();
			
			ButtonGroup = buttongroup;
			// Without a caller-supplied group, the items are exclusive only among themselves.
			if (ButtonGroup == null) ButtonGroup = new ButtonGroup();
			
			int i = 0;
			JMenu submenu = new JMenu(Ass.translateIt("alap"));
			add(submenu);
			submenu.add(createMenuItem("Raven", "org.jvnet.substance.skin.SubstanceRavenLookAndFeel", i++));
			submenu.add(createMenuItem("Raven Graphite", "org.jvnet.substance.skin.SubstanceRavenGraphiteLookAndFeel", i++));
			submenu.add(createMenuItem("Raven Graphite Glass", "org.jvnet.substance.skin.SubstanceRavenGraphiteGlassLookAndFeel", i++));
			// Reusing the submenu variable is fine because each JMenu has already been added to
			// this menu.
			submenu = new JMenu(Ass.translateIt("krém"));
			add(submenu);
			submenu.add(createMenuItem("Creme", "org.jvnet.substance.skin.SubstanceCremeLookAndFeel", i++));
			submenu.add(createMenuItem("Creme Coffee", "org.jvnet.substance.skin.SubstanceCremeCoffeeLookAndFeel", i++));
			submenu = new JMenu(Ass.translateIt("üzleti"));
			add(submenu);
			submenu.add(createMenuItem("Business", "org.jvnet.substance.skin.SubstanceBusinessLookAndFeel", i++));
			submenu.add(createMenuItem("Business Blue Steel", "org.jvnet.substance.skin.SubstanceBusinessBlueSteelLookAndFeel", i++));
			submenu.add(createMenuItem("Business Black Steel", "org.jvnet.substance.skin.SubstanceBusinessBlackSteelLookAndFeel", i++));
			submenu = new JMenu(Ass.translateIt("hivatali"));
			add(submenu);
			submenu.add(createMenuItem("Office Blue", "org.jvnet.substance.skin.SubstanceOfficeBlue2007LookAndFeel", i++));
			submenu.add(createMenuItem("Office Silver", "org.jvnet.substance.skin.SubstanceOfficeSilver2007LookAndFeel", i++));
			submenu = new JMenu(Ass.translateIt("nebula"));
			add(submenu);
			submenu.add(createMenuItem("Nebula", "org.jvnet.substance.skin.SubstanceNebulaLookAndFeel", i++));
			submenu.add(createMenuItem("Nebula Brick Wall", "org.jvnet.substance.skin.SubstanceNebulaBrickWallLookAndFeel", i++));
			
			submenu = new JMenu(Ass.translateIt("vegyes"));
			add(submenu);
			submenu.add(createMenuItem("Autumn", "org.jvnet.substance.skin.SubstanceAutumnLookAndFeel", i++));
			submenu.add(createMenuItem("Aqua", "org.jvnet.substance.skin.SubstanceMistAquaLookAndFeel", i++));
			submenu.add(createMenuItem("Challenger Deep Look", "org.jvnet.substance.skin.SubstanceChallengerDeepLookAndFeel", i++));
			submenu.add(createMenuItem("Emerald Dusk", "org.jvnet.substance.skin.SubstanceEmeraldDuskLookAndFeel", i++));
			submenu.add(createMenuItem("Legacy", "org.jvnet.substance.SubstanceLegacyDefaultLookAndFeel", i++));
			submenu.add(createMenuItem("Magma", "org.jvnet.substance.skin.SubstanceMagmaLookAndFeel", i++));
			submenu.add(createMenuItem("Moderate", "org.jvnet.substance.skin.SubstanceModerateLookAndFeel", i++));
			submenu.add(createMenuItem("Sahara", "org.jvnet.substance.skin.SubstanceSaharaLookAndFeel", i++));
			submenu.add(createMenuItem("Silver", "org.jvnet.substance.skin.SubstanceMistSilverLookAndFeel", i++));
			
		}

		/**
		 * Creates, selects and groups one item but does not place it; the caller adds the returned
		 * item to its submenu. The item is selected and recorded as PrefItem only when the class
		 * name exactly equals the application's current UI at that moment.
		 */
		protected JRadioButtonMenuItem createMenuItem(String text, String lafclassname, int index) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(text);
			if (index < Accelerators.length) item.setAccelerator(Accelerators[index]);
			
			if (lafclassname.equals(App.getCurrentUI())) {
				item.setSelected(true);
				PrefItem = item;
			}
			else item.setSelected(false);
			
			// substanceLAFSelectedAction receives this class name, and lafChangedByApp matches it
			// against getCurrentUI().
			item.setActionCommand(lafclassname);
			item.addActionListener(this); //get click
			ButtonGroup.add(item);
			return item;
		}
		
		
		/**
		 * Follows the same pattern as ThemesMenu. It ignores deselection, and when
		 * substanceLAFSelectedAction returns false it falls back to the look and feel that was
		 * current at construction.
		 */
		public void actionPerformed(ActionEvent e) {
			JRadioButtonMenuItem rb = (JRadioButtonMenuItem) e.getSource();
			String name = e.getActionCommand();
			if (rb.isSelected() && (! App.substanceLAFSelectedAction(name))) {
				setPrefSelected();
			}

		}
		
		/**
		 * Reselects the item of the look and feel active at creation, e.g. when the chosen one could not be applied.
		 */
		void setPrefSelected() {
			if (PrefItem != null) {
				PrefItem.setSelected(true);
			}
		}
		
		
	}

}
