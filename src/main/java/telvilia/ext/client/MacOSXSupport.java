package telvilia.ext.client;

import java.lang.reflect.Method;

import javax.swing.UIManager;

import telvilia.coll.Util;
import telvilia.util.UTIL_;

public class MacOSXSupport
{
	/**
	 * Mac OS X Specific Functionality.
	 */
	public static String MacOSX_SystemLookAndFeelClassName = new String("apple.laf.AquaLookAndFeel");//note: this field initializes at Init()
	/**
	 * The screen menu bar properties are read when the first Swing menu bar is created, so this
	 * must run before any frame is built.
	 */
	public static void Init()
	{
		if (UTIL_.UnderMacOSX())
		{
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			// Only under Mac OS X is the Aqua default replaced. Elsewhere the field keeps that
			// class name.
			MacOSX_SystemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
		}
	}
	public MacOSXSupport(final AbstractApp app) /*Mac OS X ONLY!*/
	{
		if (UTIL_.UnderMacOSX())
		{
			Init();
			// Names the application menu after the app. It takes effect only if set before AWT
			// starts.
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", app.getAppShortName());
			try//loaded by reflection, so a system without EAWT only skips the about and preferences handlers
			{
				ClassLoader cl = app.getClass().getClassLoader();
				Class clazz = cl.loadClass("telvilia.ext.client.MacOSXAdapter");
				Class[] parameterTypes = {cl.loadClass("telvilia.ext.client.AbstractApp")};
				Object[] parameterValues = {app};
				Method method = clazz.getDeclaredMethod("Register", parameterTypes);//this throws exceptions:
				// Register is static, so the target argument is ignored.
				if(method != null)
					method.invoke(clazz, parameterValues);
			}
			catch (NoClassDefFoundError e)
			{
				System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + e + ")");
			}
			catch (ClassNotFoundException e)
			{
				System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + e + ")");
			}
			catch (Exception e)//other calling problems
			{
				Util.RunExcOrErr(e);
			}
		}
	}
}
