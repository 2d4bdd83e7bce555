/*
 * A JFileChooser whose hidden-file setting is shared by all instances and whose preferred size can
 * follow a percentage of the application frame or the screen. SetShowHiddenFiles stores a static
 * flag and fires a property change on a shared JLabel. Each chooser registers a listener there
 * during setup and switches its own file hiding when the flag changes. Several setters are routed
 * through SwingHelper.RunOnEventDispatchThread, and setUI forces the FileChooser.readOnly UI
 * default to false before each UI install.
 */
package telvilia.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.ComponentUI;

import telvilia.ext.client.SwingHelper;

//
///////////////////////////////////////////////////////////////////////////
// FileChooser                                                               
//                                                                           
// FileChooser extends Swing.JFileChooser.     
//                                                                           
///////////////////////////////////////////////////////////////////////////
public class FileChooser
       extends JFileChooser
{
	// chnage types ///////////////////////////////////////////////////////////////
	public static final String PROPERTY_SHOW_HIDDEN_FILES_CHANGED = 
		"PROPERTY_SHOW_HIDDEN_FILES_CHANGED";

	// DATA OBJECTS ///////////////////////////////////////////////////////////////
	// shared notifier: every file chooser listens on it for setting changes
	private static JLabel PROPERTY_CHANGE_SUPPORT = new JLabel();
	/**
	 * Read by each chooser in setup; change it through SetShowHiddenFiles so that open choosers
	 * are notified.
	 */
	protected static boolean SHOW_HIDDEN_FILES = false;
	// default values for x & y positioning
	protected static int X_PERCENT = 80;
	protected static int Y_PERCENT = 70;
	// try to preferredsize to be forced
	protected boolean ForcedPreferredSize = true;
	/**
	 * Each new instance copies the static defaults; changing the statics later does not resize
	 * existing choosers.
	 */
	protected int X_Percent = FileChooser.X_PERCENT;
	protected int Y_Percent = FileChooser.Y_PERCENT;
	protected Frame AppFrame;

	// CONSTRUCTOR ///////////////////////////////////////////////////////////////
	// try to use the default file system view, according to the installed UI
	public FileChooser() { this( (File)null, (FileSystemView)null); }
	public FileChooser( String currentDirectoryPath) { this( currentDirectoryPath, (FileSystemView)null); }
	public FileChooser( File currentDirectory) { this( currentDirectory, (FileSystemView)null); }
	public FileChooser( FileSystemView fsv) { this( (File)null, fsv); }

	public FileChooser( File currentDirectory, FileSystemView fsv)
	{
		// setup runs a second time here, after the field initializers; the client-property guard
		// keeps it from adding a second listener.
		this.setup( fsv);
		this.setCurrentDirectory( currentDirectory);
	}

	public FileChooser( String currentDirectoryPath, FileSystemView fsv)
	{
		this.setup( fsv);
		if ( currentDirectoryPath == null)
		{ this.setCurrentDirectory( (File)null); }
		else
		{
			// A path string becomes a File through FileSystemViewExtended's view, not through the
			// fsv argument.
			FileSystemView view = FileSystemViewExtended.getFileSystemView();
			this.setCurrentDirectory( view.createFileObject( currentDirectoryPath));
		}
	}

	/**
	 * Overrides JFileChooser.setup, which the JFileChooser constructor also calls before this
	 * class's fields are initialized. So this method uses only parameters, statics and client
	 * properties.
	 */
	protected void setup( FileSystemView view)
	{
		try
		{
			if (view == null) { view = FileSystemView.getFileSystemView(); }
			setFileSystemView( view);
			updateUI();
			// Selects the accept-all filter when it is in use; setFileFilter here goes through
			// this class's override.
			if (isAcceptAllFileFilterUsed()) { setFileFilter( getAcceptAllFileFilter()); }
			// attach listeners, once: setup runs from the JFileChooser constructor and again from ours
			if ( getClientProperty( PROPERTY_SHOW_HIDDEN_FILES_CHANGED) == null)
				PROPERTY_CHANGE_SUPPORT.addPropertyChangeListener( new PropertyChangeListener()
				{ public void propertyChange( PropertyChangeEvent evt)
					{
						// Only this property is handled; the new value must be a Boolean, and true
						// means hidden files are shown, so hiding is turned off.
						if ( evt.getPropertyName().equals( PROPERTY_SHOW_HIDDEN_FILES_CHANGED))
						{
							boolean showhiddenfiles = 
								((Boolean)evt.getNewValue()).booleanValue();
							if ( showhiddenfiles)
							{ FileChooser.this.setFileHidingEnabled( false); }
							else
							{ FileChooser.this.setFileHidingEnabled( true); }
						}
					}
				});
			// Marks this instance as registered; the guard above checks this marker before adding
			// the listener.
			putClientProperty( PROPERTY_SHOW_HIDDEN_FILES_CHANGED, Boolean.TRUE);
			// Applies the current shared flag to this chooser, since the listener only reacts to
			// later changes.
			boolean showhiddenfiles = GetShowHiddenFiles();
			if ( showhiddenfiles)
			{ setFileHidingEnabled( false); }
			else
			{ setFileHidingEnabled( true); }
		}
		catch ( Throwable t10)
		{
			// Any failure in the custom setup falls back to JFileChooser's own setup with the same
			// view.
			super.setup( view);
		}
	}

	public void setPreferredForcedSize( int x, int y)
	{
		// Setting percentages also turns forced sizing on.
		this.ForcedPreferredSize = true;
		this.X_Percent = x;
		this.Y_Percent = y;
	}
	public void enablePreferredForcedSize()
	{ this.ForcedPreferredSize = true; }
	public void disablePreferredForcedSize()
	{ this.ForcedPreferredSize = false; }
	public boolean isPreferredForcedSize()
	{ return this.ForcedPreferredSize; }
	public void setAppFrame( Frame frame)
	{ this.AppFrame = frame; }
	public Dimension getPreferredSize()
	{
		if ( this.ForcedPreferredSize)
		{
			// The percentages apply to the app frame when one is set, otherwise to the screen: at
			// the default 80/70, a 1920x1080 screen gives 1536x756.
			Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
			if ( this.AppFrame != null) { screensize = this.AppFrame.getSize(); }
			long x = screensize.width * this.X_Percent / 100;
			long y = screensize.height * this.Y_Percent / 100;
			return new Dimension( (int)x, (int)y);
		}
		else
		{ return super.getPreferredSize(); }
	}

	// STATIC SETTINGS ///////////////////////////////////////////////////////////
	public static void SetShowHiddenFiles( boolean showhiddenfiles)
	{
		boolean oldvalue = FileChooser.SHOW_HIDDEN_FILES;
		boolean newvalue = 	showhiddenfiles;
		SHOW_HIDDEN_FILES = showhiddenfiles;
		// JComponent.firePropertyChange sends nothing when the old and new values are equal, so
		// setting the current value again notifies no chooser.
		PROPERTY_CHANGE_SUPPORT.firePropertyChange( PROPERTY_SHOW_HIDDEN_FILES_CHANGED,
			oldvalue, newvalue);
	}

	public static boolean GetShowHiddenFiles()
	{ return SHOW_HIDDEN_FILES; }
	///////////////////////////////////////////////////////////////////////////////
	public void setSelectedFile(final File file)
	{
		Runnable r = new Runnable()
			{
				// FileChooser.super targets JFileChooser's method, so the runnable does not
				// re-enter this override; the setters below follow the same pattern.
				public void run() { FileChooser.super.setSelectedFile( file); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void setSelectedFiles(final File[] selectedFiles)
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.setSelectedFiles( selectedFiles); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void setCurrentDirectory(final File dir)
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.setCurrentDirectory( dir); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void rescanCurrentDirectory()
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.rescanCurrentDirectory(); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void setFileSelectionMode(final int mode)
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.setFileSelectionMode( mode); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void setFileFilter(final FileFilter filter)
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.setFileFilter( filter); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	public void setFileView(final FileView fileView)
	{
		Runnable r = new Runnable()
			{
				public void run() { FileChooser.super.setFileView( fileView); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
	protected void setUI( ComponentUI newUI)
	{
		// UIManager defaults are global, so this value applies to every file chooser UI installed
		// afterwards, not only to this class.
		UIManager.put( "FileChooser.readOnly", Boolean.FALSE);
		super.setUI(newUI);
	}
}
///////////////////////////////////////////////////////////////////////////
