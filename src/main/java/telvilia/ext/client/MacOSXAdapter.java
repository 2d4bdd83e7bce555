/*
 * Connects the Mac OS X application menu to the app's main menu. Register, reached by reflection,
 * creates the shared Application and a single adapter, then adds the About and Preferences items
 * the main menu asks for. Each handler forwards only when the main menu opts in for that event.
 */
package telvilia.ext.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Mac OS X Support for Java Applications.
 */
public class MacOSXAdapter extends ApplicationAdapter
{
	/**
	 * Shared by all Register calls and created once; later calls keep the adapter, and with it the
	 * app, from the first call.
	 */
	private static MacOSXAdapter Adapter;
	private static Application Application;
	private AbstractApp App;
	//this method registers application menubar./menu event handler methods, if these events are needed by telvilia APIs:
	public static void Register(final AbstractApp app)
	{
		if (Application == null) Application = new Application();
		if (Adapter == null) Adapter = new MacOSXAdapter(app);
		Application.addApplicationListener(Adapter);
		if(Adapter.App != null && Adapter.App.getMainMenu() != null)
		{
			if(Adapter.App.getMainMenu().isHandlePreferencesOnMacOSX()) 
			{
				Application.addPreferencesMenuItem();
				Application.setEnabledPreferencesMenu(true);
			}
			if(Adapter.App.getMainMenu().isHandleAboutOnMacOSX())
			{
				Application.addAboutMenuItem();
				Application.setEnabledAboutMenu(true);
			}
		}
		System.out.println("MacOSXAdapter: " + app.getAppShortName() + " app successfully registered in Mac OS X Java Environment.");
	}
	private MacOSXAdapter(final AbstractApp app)
	{
		this.App = app;
	}
	public void handleAbout(ApplicationEvent ae)
	{
		if(App != null && App.getMainMenu() != null && App.getMainMenu().isHandleAboutOnMacOSX())
		{
			ae.setHandled(true);
			App.getMainMenu().handleAboutOnMacOSX(App);
		}
	}
	public void handlePreferences(ApplicationEvent ae) 
	{
		if(App != null && App.getMainMenu() != null && App.getMainMenu().isHandlePreferencesOnMacOSX())
		{
			ae.setHandled(true);
			App.getMainMenu().handlePreferencesOnMaxOSX(App);
		}
	}
	public void handleQuit(ApplicationEvent ae)
	{  	
		// Marks the quit event unhandled before delegating, so the main menu's quit handler
		// decides whether the app exits.
		if(App != null && App.getMainMenu() != null && App.getMainMenu().isHandleQuitOnMacOSX())
		{
			ae.setHandled(false);
			App.getMainMenu().handleQuitOnMaxOSX(App);
		}
	}
}
