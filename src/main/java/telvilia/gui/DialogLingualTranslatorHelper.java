/*
 * A modal dialog that asks the user for a missing translation while the translator that called it
 * waits. notFound puts the source text in the Hungarian field and each supported locale's current
 * translation in its own field, then shows the dialog. next() stores the requested locale's field
 * in the LingualTranslatorSupport, sets State to READY and hides the dialog; notFound then returns
 * that field's text. The state, the current field and locale, and the pending text are shared
 * between the waiting caller and the button handlers through synchronized accessors.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import telvilia.ext.LingualTranslator;
import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.TranslatorHelper;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class DialogLingualTranslatorHelper
	   extends JDialog
implements TranslatorHelper
{

	// Implements interface TranslatorHelper ////////////////////////////////////
  // The components of the interface /////////////////////////////////////////
	private static int NOT_READY = 0;
	private static int READY = 1;
	/**
	 * When true, waitForReady logs a line on each half-second poll.
	 */
	private static boolean WAIT_LOG = true;
	App App;
	AppAssistant Ass;
	Locale[] Locales;
	StatusLine StatusLine;
	JTabbedPane TabPanel;
	JPanel Panel1;
	JPanel Panel2;
	JButton SaveAllButton;
	JButton NextButton;
	InputTextField HUTextField;
	/**
	 * TextFields[i] holds the translation for Locales[i].
	 */
	InputTextField[] TextFields;
	Locale CurrentLocale;
	InputTextField CurrentField;
	LingualTranslator Translator;
	LingualTranslatorSupport TranslatorSupport;
	/**
	 * NOT_READY while notFound waits, READY once next() accepts a translation.
	 */
	int State;
	String ActualNotFound;

 	public DialogLingualTranslatorHelper
		(String resourcename, App app, Locale[] localestosupport)
	{
		// A modal dialog owned by the app frame, so setVisible(true) blocks its caller until the
		// dialog is hidden.
		super( app.getFrame(), "Lingual Translator Helper Dialog", true);
		try
		{
			this.App = app;
			this.Ass = app.getAssistant();
			this.Locales = localestosupport;
			this.TranslatorSupport = new LingualTranslatorSupport
				(resourcename, Locales);
			this.State = NOT_READY;
			// The window close control does nothing: only next() hides the dialog, after READY is
			// set, so notFound's wait ends.
			setDefaultCloseOperation( DO_NOTHING_ON_CLOSE);

			// Sizing and centering relative to the app frame
			pack();
			validate();
			Frame frame = App.getFrame();
			Point loc = new Point();
			Dimension screensize;
			if ( frame != null)
			{
				loc = frame.getLocationOnScreen();
				screensize = frame.getSize();
			}
			else
			{ screensize = Toolkit.getDefaultToolkit().getScreenSize(); }
			// The size is 80% by 50% of the frame (or of the screen when there is no frame),
			// centred on it: a 1000x600 frame at (0,0) gives an 800x300 dialog at (100,150).
			long x = screensize.width * 80 / 100;
			long y = screensize.height * 50 / 100;
			setSize( (int)x, (int)y);
			// Reads back the size actually applied, which is what the centring uses.
			Dimension d = this.getSize();
			x = (screensize.width - d.width) / 2;
			y = (screensize.height - d.height) / 2;
			setLocation( loc.x + (int)x, loc.y + (int)y);
			setVisible( false);

			Panel1 = new JPanel( new BorderLayout());
			Panel2 = new JPanel( new BorderLayout());

			initPanel1();
			initPanel2();

			JPanel holderpanel = new JPanel( new BorderLayout());
			TabPanel = new JTabbedPane();
			TabPanel.addTab( "Missing translation", Panel1);
			TabPanel.addTab( "Maintenance", Panel2);
			holderpanel.add( TabPanel, BorderLayout.CENTER);

			StatusLine = new StatusLine( load_ImageIcon(
					"telvilia/medias/images/gui/ButtonFactory/addressdir.gif"));
			holderpanel.add( StatusLine, BorderLayout.SOUTH);
			getContentPane().setLayout( new BorderLayout());
			getContentPane().add( holderpanel, BorderLayout.CENTER);
		}
		catch( Exception e1)
		{
			// Construction failures go to the assistant's error window, and if that also fails, to
			// UTIL_.RunExc.
			try { app.getAssistant().errorWindow(this, e1); }
			catch( Exception e2) { UTIL_.RunExc(e2); }
		}
	}

	private void initPanel1()
	{
		RowPanel rowpanel = GUI_.CreateRowPanelMiddleGap();
		rowpanel.addLeft( new JLabel( "Hungarian"));
		this.HUTextField = new InputTextField( "", 100);
		rowpanel.addRight( this.HUTextField);
		this.TextFields = new InputTextField[ Locales.length];
		for ( int i = 0; i < Locales.length; i++ )
		{
			rowpanel.addLeft( new JLabel( Locales[i].getDisplayLanguage()));
			this.TextFields[i] = new InputTextField( "", 100);
			rowpanel.addRight( this.TextFields[i]);
		}
		ButtonPanel buttonpanel = new ButtonPanel();
		NextButton = new Button( "next");
		NextButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e)
				{
					next();
				}
			});
		buttonpanel.add( NextButton);
		SaveAllButton = new Button( "save");
		SaveAllButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e)
				{
					saveAll();
				}
			});
		buttonpanel.add( SaveAllButton);
		Panel1.add( rowpanel, BorderLayout.CENTER);
		Panel1.add( buttonpanel, BorderLayout.SOUTH);
	}

	private void initPanel2()
	{

	}

	private void wait_Message( String msg)
	{
		this.StatusLine.showPermanent( msg);
	}

	private void clearWaitMessage()
	{
		this.StatusLine.clear();
	}

	private void saveAll()
	{
		try
		{
			// Saves one locale at a time behind a status message; an exception skips the remaining
			// locales, and finally clears the status line either way.
			for ( int i = 0; i < Locales.length; i ++ )
			{
				wait_Message( "Saving translation from memory to file for Locale: " +
					Locales[i].toString() + "...");
				this.TranslatorSupport.save( Locales[i]);
			}
		}
		catch( Exception e)
		{
			this.Ass.errorWindow( this, e);
		}
		finally
		{
			clearWaitMessage();
		}
	}

	private void next()
	{
		String toTranslate = this.getActualNotFound();
		String translated = this.getCurrentField().getText();
		// An empty field leaves State NOT_READY and the dialog open, so the waiting caller keeps
		// waiting until text is entered.
		if ( !UTIL_.Empty( translated))
		{
			this.TranslatorSupport.setTranslation
				( toTranslate, translated, getCurrentLocale());
			// READY is set before hiding, so the thread in notFound sees it once setVisible
			// returns.
			this.setState( READY);
			setVisible( false);
		}
	}

	private InputTextField getField( Locale locale)
	{
		InputTextField field = null;
		String s = locale.toString();
		// Locales are compared by toString; with no break, the last duplicate wins, and null is
		// returned for a locale not in Locales.
		for ( int i = 0; i < Locales.length; i++ )
		{
			if( Locales[i].toString().equals( s))
			{
				field = TextFields[i];
			}
		}
		return field;
	}

	private synchronized void setCurrentField( Locale locale)
	{
		if( locale != null)
		{
			this.CurrentField = getField( locale);
			this.CurrentLocale = locale;
		}
		else
		{
			this.CurrentField = null;
			this.CurrentLocale = null;
		}
	}

	private synchronized InputTextField getCurrentField()
	{
		return this.CurrentField;
	}

	private synchronized Locale getCurrentLocale()
	{
		return this.CurrentLocale;
	}

	private synchronized void setState( int state)
	{
		this.State = state;
	}

	private synchronized int getState()
	{
		return this.State;
	}

	private synchronized void setActualNotFound( String notfound)
	{
		this.ActualNotFound = notfound;
	}

	private synchronized String getActualNotFound()
	{
		return this.ActualNotFound;
	}

	/**
	 * Polls State every 500 ms until it is READY; there is no timeout, so the caller stays blocked
	 * until next() accepts a translation.
	 */
	protected void waitForReady()
	{
		boolean ready = false;
		do
		{
			ready = ( this.getState() == READY);
			if( !ready )
			{
				if( WAIT_LOG )
				{
					UTIL_.OUT( "WAITFORREADY: waiting for end [" +
						this.getActualNotFound() + "] on " + " " +
						Thread.currentThread().getName() + "");
				}
				UTIL_.LittleSleep( 500);
			}
		}	while ( !ready );
	}

	private ImageIcon load_ImageIcon( String filename)
	{
		ClassLoader cl = null;
		URL url = null;
		ImageIcon icon = null;
		try
		{
			// The path is resolved through this class's class loader; any Exception or Error is
			// passed to UTIL_.RunError and the result stays null.
			cl = getClass().getClassLoader();
			url = cl.getResource( filename);
			icon = new ImageIcon( url, "");
		}
		catch ( Exception e)
		{
			UTIL_.RunError(
				 "Error trying to load imageicon " +
				 filename + ", URL=" + url + ", CL=" + cl);
		}
		catch ( Error e)
		{
			UTIL_.RunError(
				"Error trying to load imageicon " +
				filename + ", URL=" + url + ", CL=" + cl);
		}
		return icon;
	}
	// Implements interface TranslatorHelper ////////////////////////////////////
	public void confideLingualTranslator( LingualTranslator translator)
	{
		this.Translator = translator;
	}

	// Returns the bundle of the desired Locale from the translator support.
	public PropertyResourceBundle createBundle( String resourcename,
		Locale locale)
	{
		// resourcename is not used; the bundle comes from the TranslatorSupport built from the
		// constructor's resource name.
		return this.TranslatorSupport.getBundle( locale);
	}

	// Call back if a resouce translation is not found. The help dialog get
	// opened, and waits
	// to gat filled on GUI all translated fields. When its filled, the entered
	// text is retirned,
	// and the source gets translated
	public String notFound( String toTranslate, Locale locale)
	{
		// The state is reset before showing, so a READY left by an earlier request cannot end this
		// wait early.
		this.setState( NOT_READY);
		this.setActualNotFound( toTranslate);
		this.setCurrentField( locale);
		this.HUTextField.setText( toTranslate);
		for ( int i = 0; i < Locales.length; i++ )
		{
			// Each locale field is pre-filled with whatever translation TranslatorSupport already
			// holds.
			String translated = this.TranslatorSupport.getTranslation
				( toTranslate, Locales[i]);
			this.TextFields[i].setText( translated);
		}
		// synchron modal call from the source Translator
		setVisible( true);
		// we return the result from the filed !
		InputTextField field = this.getCurrentField();
		field.requestFocus();
		// Returns only after next() has set READY; the current field is then cleared, and the text
		// read back is what next() stored.
		this.waitForReady();
		this.setCurrentField( null);
		return field.getText();
	}
	///////////////////////////////////////////////////////////////////////////////
}
