/*
 * Builds and shows a non-modal error window for an exception. The window is owned by the nearest
 * parent dialog of the given component, or else by the application frame. A SqlException replaces
 * the message with its SqlError cause and error text, and opens no window unless that error is
 * set. The window starts with the message and two buttons: one hides and disposes it, the other
 * rewrites the text with the exception message and full stack trace, enlarges the view,
 * repositions the window and hides itself. All of this happens in the constructor.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import telvilia.ext.client.AppAssistant;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;

///////////////////////////////////////////////////////////////////////////////
// DialogForAppError
//   
///////////////////////////////////////////////////////////////////////////////
public class DialogForAppError
{
	// DATA OBJECTS
	JDialog Dialog;
	JTextArea Text;
	
	// CONSTRUCTOR ///////////////////////////////////////////////////////////////
	public DialogForAppError(Component comp, AppAssistant assistant, String title,
		String message, final Exception exc)
	{
		// An empty title falls back to a default passed through translateIt.
		if ( UTIL_.Empty( title)) { title = assistant.translateIt("Hiba !"); }
		
		// special behaviour for sqlexception
		boolean showwarningsalso = false;
		if ( exc instanceof SqlException)
		{
			SqlError sqlerror = ((SqlException)exc).getSqlError();
			boolean error = false;
			boolean showdialog = false;
			if ( sqlerror.hasError())
			{
				error = true;
				showdialog = true;
			}
			// If true show wawrnings also
			if ( showwarningsalso && sqlerror.hasWarning()) 
			{
				showdialog = true;
			}
			// With showwarningsalso false, only hasError() opens the dialog; a SqlException
			// carrying just warnings returns from the constructor before any window is built.
			if ( !showdialog) { return; }
			
			StringBuffer sb = new StringBuffer();
			sb.append( "CAUSED BY:");
			sb.append( UTIL_.CRLF);
			sb.append( sqlerror.getCausedBy());
			sb.append( UTIL_.CRLF);
			sb.append( sqlerror.getErrorMessage());
			message = sb.toString();
		}
		// Final copies so the anonymous listeners below can read them.
		final String finalMessage = message;
		final Exception finalExc = exc;

		Dialog d = AppAssistant.GetParentDialog( comp);
		// The third argument false makes the dialog non-modal, so show() at the end returns at
		// once.
		if ( d != null) { Dialog = new JDialog( d, title, false); }
		else { Dialog = new JDialog( assistant.getApp().getFrame(), title, false); }
		Dialog.setName( getClass().getName());

		// set accessibility
		try
		{ assistant.setAccessibility( Dialog, "hibaüzenet ablak", 
			"Normál hibaüzenetet megjelenítő ablak", "telvilia.gui.DialogForAppError"); }
		catch (Throwable t) {}

		JPanel holderpanel = new JPanel ( new BorderLayout());
		JTextArea Text = new JTextArea();
		Text.setText( message);
		Text.setEditable( false);
		Text.setLineWrap( true);
		Text.setWrapStyleWord( true);
		// The first view wraps the text area in a scroll pane built with 50 and 30; the detail
		// view reuses the same text area with 50 and 60.
		JScrollPane scroll = GUI_.CreateScrollPane( Text, 50, 30);
		JPanel buttonpanel = new JPanel(true);
		final JTextArea finalText = Text;
		final JDialog finalDialog = Dialog;
		final JPanel finalHolder = holderpanel;
		final JPanel finalButtonPanel = buttonpanel;
		final AppAssistant finalAssistant = assistant;
		JButton button1 = ButtonFactory.CreateButton( ButtonFactory.NEXT,
			assistant.getApp(),
			"tovább",
			"ezt az ablakot bezáró nyomógomb",
			"telvilia.gui.DialogForAppError#CloseButton");
		buttonpanel.add( button1);
		button1.addActionListener( new ActionListener()
			{ public void actionPerformed( ActionEvent e)
				{
					Dialog.setVisible( false);
					Dialog.dispose();
				}
			});
		JButton button2 = ButtonFactory.CreateButton( ButtonFactory.MOREINFORMATION,
			assistant.getApp(),
			"részletek",
			"részletes információt megjelenítő nyomógomb",
			"telvilia.gui.DialogForAppError#DetailButton");
		buttonpanel.add( button2);
		button2.addActionListener( new ActionListener()
			{ public void actionPerformed( ActionEvent e)
				{
					// Detail text: the original message and a blank line, then the exception
					// message if it differs from the message (or toString() when it has none),
					// then the full stack trace.
					StringBuffer sb = new StringBuffer( finalMessage);
					if ( !UTIL_.Empty(sb))
					{
						sb.append( UTIL_.CRLF);
						sb.append( UTIL_.CRLF);
					}
					if ( finalExc.getMessage() != null)
					{
						if ( !finalExc.getMessage().equals( finalMessage)) 
						{ sb.append( finalExc.getMessage()); }
					} else { sb.append( finalExc.toString()); }
					if ( !UTIL_.Empty(sb)) { sb.append( UTIL_.CRLF); }
					sb.append( UTIL_.FullStackTrace( finalExc));
					finalText.setText( sb.toString());
					// Caret at 0 so the view opens at the top of the long text.
					finalText.setCaretPosition( 0);
					// The holder is rebuilt around the same text area and button panel; revalidate
					// and repaint make the change show on the open window.
					finalHolder.removeAll();
					finalHolder.add( GUI_.CreateScrollPane( finalText, 50, 60));
					finalHolder.add( finalButtonPanel, BorderLayout.SOUTH);
					finalHolder.revalidate();
					finalHolder.repaint();

					// centralization
					Frame frame = finalAssistant.getApp().getFrame();
					Dimension screensize = frame.getSize();
					// The offset from the app frame is 25% of its width and 20% of its height: a
					// 1200x800 frame at (100,50) puts the dialog at (400,210).
					long x = screensize.width * 25 / 100;
					long y = screensize.height * 20 / 100;
					Point loc = frame.getLocationOnScreen();
					finalDialog.pack();
					finalDialog.setLocation( loc.x + (int)x, loc.y + (int)y);

					((JButton)e.getSource()).setVisible( false);
				}
			});

		holderpanel.add( scroll, BorderLayout.CENTER);
		holderpanel.add( buttonpanel, BorderLayout.SOUTH);

		Dialog.getContentPane().setLayout( new BorderLayout());
		Dialog.getContentPane().add( holderpanel, BorderLayout.CENTER);

		// centralization
		Frame frame = assistant.getApp().getFrame();
		Dimension screensize = frame.getSize();
		long x = screensize.width * 25 / 100;
		// The first placement uses 35% of the frame height, so the small dialog sits lower than
		// the expanded detail view will.
		long y = screensize.height * 35 / 100;
		Point loc = frame.getLocationOnScreen();
		Dialog.pack();
		Dialog.setLocation( loc.x + (int)x, loc.y + (int)y);

		// show() is the older Window method, equivalent to setVisible(true).
		Dialog.show();
	}
}
///////////////////////////////////////////////////////////////////////////////
