package hu.telvilia.epa.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.HtmlPanel;
import telvilia.util.UTIL_;

/**
 * Starts out showing only a wait animation. Subclasses build the cards panel, and showIt later
 * swaps the animation for the cards, with a help panel beside them when one was set up.
 */
public abstract class MainPanel_ extends JPanel
{
	// Protected fields
	protected CardsPanel_ CardPanel = null;

	protected JSplitPane SplitPanel = null;
	protected JPanel HelpHolderPanel = null;
	protected JLabel WaitingLabel = null;
	protected HTMLPanel HtmlPanel = null;
	
	protected boolean IsHelpShowing = false;
	protected Exception HelpNotAvailableException = null;
	
	public MainPanel_() throws Exception
	{
		// Call base class
		super (new BorderLayout());
		// Get the assistant
		AppAssistant assistant = MainImpl.sharedInstance().getAssistant();
		// Create please wait label
		Icon icon = assistant.loadImageIcon("medias/images/common/gui/DialogModalWait/gears.gif", "");
	     JLabel label = new JLabel(icon);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.CENTER);
		// Add the action panel  - here the wait label
		add(label, BorderLayout.CENTER);
		WaitingLabel = label;
		// Create the cards panel
		CardPanel = createCardPanel(assistant.getApp());
		IsHelpShowing = false;
		// Without a "help-url" input parameter, HelpHolderPanel stays null and showIt shows the
		// cards alone.
		if (UTIL_.Empty(MainImpl.sharedInstance().getModel().getInputParameter("help-url")))
			return;
		// Try to access the help url
		InputStream is = null;
		// The URL is opened only to check that it can be reached. The stream is closed at once,
		// and any failure is kept so the help panel can show it instead of the page.
		try {
			URL url = new URL(MainImpl.sharedInstance().getModel().getInputParameter("help-url"));
			is = url.openStream();
		}
		catch (Exception e) {
			HelpNotAvailableException = e;
		}
		finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				}
				catch (Exception e) {
				}
			}
		}
		// Create holder panel with border
		HelpHolderPanel = new JPanel (new BorderLayout());
		HelpHolderPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(),  ""));
		// Add HTML panel to the holder
		HtmlPanel = new HTMLPanel();
		HelpHolderPanel.add(HtmlPanel, BorderLayout.CENTER);
		if (HelpNotAvailableException == null) {
			try {
				// The same string already parsed once in the check above, so a
				// MalformedURLException is not expected here.
				URL url = new URL(MainImpl.sharedInstance().getModel().getInputParameter("help-url"));
				HtmlPanel.setURL(url);
				}
			catch (MalformedURLException e) {
				// CANNOT HAPPEN
				}
			}
		else {
			// Shows the failure as the exception class name plus its message when there is one,
			// e.g. "<html>java.net.UnknownHostException: host</html>".
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append(HelpNotAvailableException.getClass().getName());
			if (HelpNotAvailableException.getMessage() != null) {
				sb.append(": ");
				sb.append(HelpNotAvailableException.getMessage());
				}
			sb.append("</html>");
			HtmlPanel.setHtmlText(sb.toString());
			}
	}

	protected abstract CardsPanel_ createCardPanel(App app) throws Exception;
	
	/**
	 * Call this only after the constructor has finished. The cast below expects card 1 to be a
	 * BaseCard_.
	 */
	protected void showIt()
	{
		remove(WaitingLabel);
		if (HelpHolderPanel == null) {
			add(CardPanel, BorderLayout.CENTER);
			revalidate();
			repaint();
			IsHelpShowing = false;
		}
		else {
			SplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, HelpHolderPanel, CardPanel);
			SplitPanel.setOneTouchExpandable(true);
			// Gives the help side a third of any extra width when the pane is resized.
			SplitPanel.setResizeWeight(0.33d);
			add(SplitPanel, BorderLayout.CENTER);
			revalidate();
			repaint();
			IsHelpShowing = true;
		}
		
		CardPanel.showCard(1);
		
		// Request focus for the *Next* button of the first card
		Runnable r = new Runnable() {
			public void run() {
				BaseCard_ card = (BaseCard_) CardPanel.getCard(1);
				card.getNextButton().requestFocus();
				card.getNextButton().requestFocusInWindow();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	protected void setHelpVisibility(boolean visible)
	{
		if (visible == true)
			showHelpPanel();
		else
			hideHelpPanel();
	}

	/**
	 * A string that is not a valid URL is ignored and the current page stays.
	 */
	public void helpHyperlinkUpdate(String url )
	{
		try {
			URL helpUrl = new URL(url);
			HtmlPanel.setURL(helpUrl);
			}
		catch (Exception e)
		{
		  // Empty
		}
		revalidate();
		repaint();
	}
	
	protected void hideHelpPanel()
	{
		// Already hidden
		if (!IsHelpShowing)
			return;
		// Remove cards panel from the split panel
		SplitPanel.remove(CardPanel);
		// Remove split panel from the main panel
		remove(SplitPanel);
		// Add cards panel to the main panel - again
		add(CardPanel, BorderLayout.CENTER);
		// We are hidden
		IsHelpShowing = false;
		// So ...
		revalidate();
		repaint();
	}

	/**
	 * Relies on the SplitPanel built by showIt.
	 */
	protected void showHelpPanel()
	{
		// Already visible
		if (IsHelpShowing)
			return;
		// Remove cards panel from the main panel
		remove(CardPanel);
		// Add it to split panel
		SplitPanel.setRightComponent(CardPanel);
		// Add split panel to the main panel
		add(SplitPanel, BorderLayout.CENTER);
		// Now the splitter is showing
		IsHelpShowing = true;
		// Re-compute layout ...
		Component c = CardPanel.getActualCard();
		if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			jc.revalidate();
			jc.repaint();
			}
		CardPanel.revalidate();
		CardPanel.repaint();
		SplitPanel.revalidate();
		SplitPanel.repaint();
		revalidate();
		repaint();
	}

	/**
	 * HTML panel class w/ the required method
	 */
	protected class HTMLPanel extends HtmlPanel
	{
		public HTMLPanel ()
		{
			// Call base class
			super ();
		}
		
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			// Call base class
			super.hyperlinkUpdate(e);
		}
	}
}
