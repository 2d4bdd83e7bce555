package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import telvilia.coll.Util;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

public class HtmlPanel extends JPanel implements HyperlinkListener {


	/**
	 * DISABLED and SHOW_INCONTENT are both 0, so a panel of either type shows
	 * STANDARD_ERROR_MESSAGE in the pane after an IOException.
	 */
	public static final int CONSOLE_ERROR_ENABLED= 1, CONSOLE_ERROR_DISABLED=0, 
		CONSOLE_ERROR_SHOW_INCONTENT = 0;
	static final String STANDARD_ERROR_MESSAGE  = "Cannot open the Internet site";
	protected JEditorPane html;
	
	protected JScrollPane ScrollPane;
	public URL url;
	int ConsoleErrorEnabled = CONSOLE_ERROR_ENABLED;
	public static final Border loweredBorder = new SoftBevelBorder (SoftBevelBorder.LOWERED);
	public static final Border emptyBorder10 = new EmptyBorder (10,10,10,10);

	// Without URL
	public HtmlPanel () {
		this ((URL)null);
	}
	
	public HtmlPanel (int type) {
		this ((URL)null);
		ConsoleErrorEnabled = type;
	}
	
	// With an initial URL, which may be null
	public HtmlPanel (URL theurl) {
		super ();
		this.setOpaque (false);
		this.setBorder (emptyBorder10);
		this.setLayout (new BorderLayout());

		url = theurl;
		try {
			if (url != null) {
				html = new JEditorPane (url );
			}
			else {
				html = new JEditorPane ();
			}
		} catch (Exception e) {
			UTIL_.RunError ("Error making HtmlPanel", e);
			html = new JEditorPane ();
		}
		html.setEditable (false);
		html.addHyperlinkListener (this);
		JScrollPane SPane = new JScrollPane ();
		SPane.setBorder (loweredBorder);
		this.ScrollPane = SPane;
		JViewport vp = SPane.getViewport ();
		vp.add(html);
		this.add (SPane, BorderLayout.CENTER);
	} 



	public void setAccessibleDescription (String name) {
		this.getAccessibleContext().setAccessibleDescription (name);
	}

	
	public void setAccessibleName (String name) {
		this.getAccessibleContext().setAccessibleName (name);
	}

	public JEditorPane getJEditorPane () {
		return html;
	}

	public JScrollPane getJScrollPane () {
		return ScrollPane;
	}

	// The following may be called on a background thread
	public void setURL(final URL url) {
		Runnable r = new Runnable() {
			public void run () {
					// Forced before loading so the page is rendered as HTML.
					html.setContentType("text/html"); // In case loading an HTML doc.
					HtmlPanel.this.url = url;
					linkActivated(HtmlPanel.this.url);
			}
		};
		SwingHelper.RunOnEventDispatchThread (r);
	}

	public void setURL (final URL base, final String rel) {
		Runnable r = new Runnable () {
			public void run () {
				try {
					url = new URL (base, rel);
					linkActivated(url);
				} catch (MalformedURLException e) {
					if (ConsoleErrorEnabled == CONSOLE_ERROR_ENABLED)
					Util.RunError ("Error loading html "+ base + "," + rel, e);
				} catch (Exception e) {
					if (ConsoleErrorEnabled == CONSOLE_ERROR_ENABLED)
					Util.RunError ("Error loading html"+ base + "," + rel, e);
				}
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}


	/** Called when the HyperlinkListener receives a hyperlink event.
	 *  Loads the URL in a new thread.
	 */

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			linkActivated(e.getURL());
		}
	}

	
	/**
	 * Calls from the hyperlink and Swing components will be done on the
	 * event-dispatching thread.
	 */

	protected void linkActivated(URL u) {
		// This cursor is handed to PageLoader, which restores it after the load. The wait cursor
		// stays until then.
		Cursor c = html.getCursor();
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		html.setCursor(waitCursor);
		// On the event thread the loader starts on a new thread so the caller returns at once.
		// PageLoader.run then moves setPage back onto the event thread. From other threads it is
		// queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread(new PageLoader(u, c));
			t.start();
		} else {
			SwingUtilities.invokeLater(new PageLoader(u, c));
		}
	}

	/**
	 * Each loader runs twice. First with a URL to load the page, then, after finally clears url,
	 * with url null to restore the cursor.
	 */
	class PageLoader implements Runnable {

		URL url;
		Cursor cursor;

		PageLoader(URL u, Cursor c) {
			url = u;
			cursor = c;
		}

		public void run() {
			Runnable r = new Runnable() {
				public void run () {
					run_ ();
				}
			};
			SwingHelper.RunOnEventDispatchThread (r);
		}

		private void run_ () {

			// If the saved cursor was itself the wait cursor, for example from a click during an
			// earlier load, the default cursor is used so the wait cursor is not left on.
			if (url == null) {	// Just cursor cleared, no content to load
				// restore the original cursor
				if (!cursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))) {
					html.setCursor(cursor);
				}
				else {
					html.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				Container parent = html.getParent();
					// This following lines are crucial to paint entire Component on screen
				RepaintLater rl = new RepaintLater (parent);
			} 
			else {
				
				// Get the current document (before loading new one)
				// in case an exception occurs.
				Document doc = html.getDocument();
				// The previous document is kept so that a failed load can put it back.
				try {

				html.setPage(url);
				
				// The return still runs finally, so the cursor restore is scheduled after a
				// successful load too.
				return;

				} catch (IOException ioe) {
					html.setDocument(doc);
					{
						getToolkit().beep();
						if (ConsoleErrorEnabled == CONSOLE_ERROR_ENABLED) { 
							Util.RunError ("Got IOException in PageLoader", ioe); 
						}
						else if (ConsoleErrorEnabled == CONSOLE_ERROR_SHOW_INCONTENT) { 
							html.setText(STANDARD_ERROR_MESSAGE);
						}
					} 
				} catch (Throwable t) {
				} finally {
					// schedule the cursor to revert after the paint has happend.
					url = null;
					// Clearing url makes the requeued run take the cursor branch. Being queued
					// after setPage, it runs after the paint events already posted.
					SwingUtilities.invokeLater(this);
				}

			}

		}
	}
	
	


	/** Set HTML content and scroll back to the top
	 */

	public void setHtmlText (final String content) {
		Runnable r = new Runnable () {
			public void run () {
				html.setContentType ("text/html"); 
				// A fresh HTMLEditorKit is installed before setText, so the new content is parsed
				// as HTML.
				html.setEditorKit (new javax.swing.text.html.HTMLEditorKit ()); 
				html.setText (content);

				Container parent = html.getParent();
					// This following lines are crucial to paint entire Component on screen
				RepaintLater rl = new RepaintLater (parent);

            // Both scrollbars go to their minimum and the caret to 0, so new content shows from
            // the top left.
            try {
                ScrollPane.getHorizontalScrollBar().setValue
                    (ScrollPane.getHorizontalScrollBar().getMinimum());
                ScrollPane.getVerticalScrollBar().setValue
                    (ScrollPane.getVerticalScrollBar().getMinimum());
            }
            		// Overkill: any failure while resetting the scrollbars is ignored
				catch (Throwable t) { }
				html.setCaretPosition(0);
			}
		};
		SwingHelper.RunOnEventDispatchThread (r);
	}


	/** Set the background color of the html text-canvas
	 */

	public void setBackgroundColor (Color c) {
		html.setBackground (c);
	}


	public void setForegroundColor (Color c) {
		html.setForeground (c);
	}


	public void setText (final String content) {
		Runnable r = new Runnable () {
			public void run () {
				html.setText (content);
				Container parent = html.getParent();
					// This following lines are crucial to paint entire Component on screen
				RepaintLater rl = new RepaintLater (parent);
			}
		};
		SwingHelper.RunOnEventDispatchThread (r);
	}

	public String toString () {
		return "{telvilia.ext.HtmlPanel: "+ url + "}";
	}
}
