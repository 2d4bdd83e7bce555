/*
 * Loads the XML document to be signed, shows it for review in a wizard card, and keeps the user on
 * the card until they tick a confirmation box. initGUI builds one of two layouts, depending on
 * whether the "xsl-url" input parameter is set, and then calls contentInit. contentInit gets the
 * document through getDocument, stores it in ToBeSignedDocument and fills the viewer, either as a
 * tabbed XML view or as HTML made by an XSL transform. Load and transform failures are kept in two
 * exception fields, and notifyShowed turns them into fatal errors. getToBeSignedElement then hands
 * the root element to the signing steps.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTabViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;
import hu.telvilia.epa.SymmetricCryptoSupport;
import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.fir.sign.Main;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;
import telvilia.gui.HtmlPanel;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputTextArea;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

/**
 * Card which displays the document to be signed in xml format.
 */

public class CardShowXML extends BaseCard
{
	protected static Log LOGGER = LogFactory.getLog(CardShowXML.class);

	/**
	 * Read-only raw XML view, created only in the tabbed layout, which is used when no "xsl-url"
	 * parameter is given.
	 */
	protected InputTextArea XMLTextArea;

	/**
	 * Tabbed XML viewer; it stays null when "xsl-url" is set, and later code checks for null
	 * before using it.
	 */
	protected XMLTabViewerPanel XMLTabViewerPanel;

	/**
	 * HTML view that receives the transformed output or the plain XML text; it is created only
	 * when "xsl-url" is set.
	 */
	protected HtmlPanel HtmlPanel;

	/**
	 * Set by contentInit from getDocument; it stays null if loading failed, and
	 * getToBeSignedElement relies on it.
	 */
	protected Document ToBeSignedDocument;

	/**
	 * Confirmation checkbox: next refuses to advance unless it is selected, and notifyShowed and
	 * reinit clear it.
	 */
	protected InputLogicalField WillSign;

	/**
	 * Set by getDocument when the source cannot be read or parsed, and by contentInit when the
	 * transform fails; contentInit resets both fields before each load.
	 */
	protected Exception XMLDocumentNotAccessibleException;
	protected Exception XSLTransformException;

	/**
	 * Number of times the card has been shown; load errors from the first contentInit are reported
	 * only while this is zero.
	 */
	protected int ShowedCount = 0;
	/**
	 * Set by getDocument once the document comes from the file-chooser card; from then on every
	 * showing reloads and re-checks the content.
	 */
	protected boolean ChoosedFile;

	public CardShowXML (AppWithConfigManager app, String cardname, CardsPanel_ cardspanel) throws Exception
	{
		super (app, cardname, cardspanel);
	}

	protected void initGUI() throws Exception
	{
		super.initGUI ();
		AppAssistant assistant = getAssistant ();
		setHeaderText (assistant.translateIt ("Aláírandó adatszolgáltatás megtekintése"));
		boolean showtabpanel = false;
		// With no stylesheet URL, the document is shown in the tabbed XML viewer; otherwise only
		// the HTML panel is used.
		if (Main.sharedInstance ().getModel ().getInputParameter ("xsl-url") == null)
			showtabpanel = true;
		if (showtabpanel)
		{
			XMLTextArea = new InputTextArea ();
			assistant.setAccessibility (XMLTextArea, "XML", "XML szövegdoboz",
					"hu.telvilia.epa.client.fir.sign.gui.CardShowXML#XMLTextArea");
			XMLTextArea.activateFullScreenEditing (assistant, assistant.translateIt ("Szövegesen:"));
			XMLTextArea.enableFocusChangeColoring (false);
			// The text is display-only, so what the user reviews cannot be changed before signing.
			XMLTextArea.setEditableState (false);
			XMLTabViewerPanel = new XMLTabViewerPanel (assistant.getApp (), XMLTextArea, (XMLTreeViewerPanel) null, false);
			XMLTabViewerPanel.getTabPanel ().setTabPlacement (Main.XMLTABPANEL_TAB_POS);
			TitledBorder titledborder = GUI_.GetTitledBorder ();
			titledborder.setTitle (assistant.translateIt ("Adatszolgáltatás"));
			XMLTabViewerPanel.setBorder (titledborder);
			// Hides namespace prefixes in the tree view, so element names show without them.
			XMLTabViewerPanel.getTreeViewerPanel ().setShowNSPrefix (false);
		}
		if (showtabpanel)
		{
			if (Main.sharedInstance ().getModel ().getInputParameter ("xsl-url") != null)
			{
				HtmlPanel = new HtmlPanel ();
				JPanel panel = new JPanel (new BorderLayout ());
				panel.add (HtmlPanel, BorderLayout.CENTER);
				XMLTabViewerPanel.getTabPanel().insertTab (assistant.translateIt ("Adat nézet"), (Icon) null,
					panel, null, 0);
			}
			// Selects the first tab, so the card opens on that view.
			SwingHelper.SetSelectedTabIndex(XMLTabViewerPanel.getTabPanel(),0);
			MainPanel.add (XMLTabViewerPanel, BorderLayout.CENTER);
		}
		else
		{
			// Stylesheet layout: the HTML panel alone fills the centre of the card.
			HtmlPanel= new HtmlPanel ();
			JPanel panel = new JPanel (new BorderLayout ());
			panel.add (HtmlPanel, BorderLayout.CENTER);
			MainPanel.add (HtmlPanel, BorderLayout.CENTER);
		}
		WillSign = new InputLogicalField ();
		assistant.setAccessibility (WillSign, "aláírás megerősítése", "aláírás létrehozásának megerősítése",
				"hu.telvilia.epa.client.fir.sign.gui.CardShowFiles#WillSign");
		RowPanel rowpanel = GUI_.CreateRowPanelWithNoBorderMiddleGap ();
		rowpanel.addLeft (WillSign);
		// The checkbox sits on the left and the consent statement on the right, in a row placed
		// below the viewer.
		rowpanel.addRight (new MultiLinePanel (assistant.translateIt("Az adatszolgáltatás tartalmát jóváhagyom, azt elektronikus aláírásommal| kívánom ellátni.")));
		MainPanel.add (rowpanel,BorderLayout.SOUTH);
		// Runs last, because contentInit fills the panels built above.
		contentInit ();
	}

	protected void contentInit()
	{
		InputStream is = null;
		// Clears the errors from any earlier load, so notifyShowed reports only what this run
		// found.
		XMLDocumentNotAccessibleException = null;
		XSLTransformException = null;
		try
		{
			String xslurl = Main.sharedInstance ().getModel ().getInputParameter ("xsl-url");
			Document document = getDocument ();
			ToBeSignedDocument = document;
			// The tabbed viewer gets the document directly; when the document is null it is left
			// as it was.
			if (XMLTabViewerPanel != null && document != null)
			{
				XMLTabViewerPanel.setContent (document);
				SwingHelper.SetSelectedTabIndex(XMLTabViewerPanel.getTabPanel(),0);
			}
			if (document != null)
			{
			    if(!UTIL_.Empty(xslurl)){
    				try
    				{
    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
    					// The document is serialised to bytes so it can be fed to the transformer
    					// as a stream source.
    					Util.WriteTo(document, baos, true);
    					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    					// The stylesheet is read from the URL in the "xsl-url" parameter.
    					URL url = new URL (xslurl);
    					is = url.openStream ();
		                Transformer transformer = TransformerFactory.newInstance().newTransformer (new StreamSource (is));
		                // The HTML output goes to a temporary file that the JVM deletes on exit,
		                // and the panel then loads it by URL.
		                File htmlfile = File.createTempFile ("html", ".html");
		                htmlfile.createNewFile ();
		                htmlfile.deleteOnExit ();
		                FileOutputStream fos = new FileOutputStream (htmlfile);
		                try
		                {
		                	transformer.transform (new StreamSource (bais),new StreamResult (fos));
		                }
		                finally
		                {
		                	// Closes the output file even when the transform throws, before the
		                	// panel reads it.
		                	fos.close ();
		                }
		                HtmlPanel.setURL (htmlfile.toURL ());
    				}
    				catch (Exception e)
                    {
    					// A failed transform is recorded for notifyShowed, and the raw XML text is
    					// shown instead.
    					XSLTransformException = e;
    					HtmlPanel.setText (CommonUtils.CreateStringFromDocument(document));
                    }
			    } else if(HtmlPanel != null){
			    	HtmlPanel.setText (CommonUtils.CreateStringFromDocument(document));
			    }
			}
		}
		catch (Exception e)
		{
		    LOGGER.error("Got exception in contentInit",e);
		    // Any other failure is logged and reported through the assistant as a normal
		    // (non-fatal) error.
		    Assistant.normalAppErrorWT(this, "Adatszolgáltatás megjelenítése nem sikerült.",e);
		}
		finally{
		    try{
		        // Closes the stylesheet stream; any exception thrown while closing is ignored.
		        is.close();
		    } catch(Exception x){}
		}
	}

	public void next()
	{
		AppAssistant assistant = getAssistant ();
		// Shows an alert and stays on this card until the confirmation box is ticked.
		if (!WillSign.isSelected ())
        {
	        assistant.normalAppAlertWT( this, "Az adatszolgáltatás aláírása nincs megerősítve.");
	        return;
        }
		super.next ();
	}

	public void reinit()
	{
		// Empties the viewers and clears the confirmation before the base class resets, so a new
		// run starts blank.
		if (XMLTabViewerPanel != null)
			XMLTabViewerPanel.clearContent ();
		if (HtmlPanel != null)
			HtmlPanel.setText ("");
		WillSign.setSelected (false);
		super.reinit ();
	}

	public void notifyShowed()
	{
		super.notifyShowed ();
		// On the first showing, errors left by the contentInit call from initGUI become fatal
		// errors. Both checks append to the same buffer, so if both fields are set, the transform
		// text follows the access text.
		if (ShowedCount == 0)
		{
		    AppAssistant assistant = getAssistant ();
		    String title = assistant.translateIt ("Adatszolgáltatás tartalmi hiba");
		    StringBuffer message = new StringBuffer ();
		    CardsPanel cardspanel = (CardsPanel) getCardsPanel ();
            if (XMLDocumentNotAccessibleException != null)
            {
                // When inline XML text was supplied, the message quotes that text; otherwise it
                // names the "xml-url" source that could not be opened.
                if (!UTIL_.Empty(Main.XML_TEXT)){
            		message.append(assistant.translateIt("A tartalomból XML dokumentum nem állítható elő."));
    				message.append("\n\n\n");
    				message.append(Main.XML_TEXT);
            	} else {
                    message.append (assistant.translateIt ("Az adatszolgáltatás nem nyitható meg az alábbi címről:"));
                    message.append ("\n\n");
                    message.append (Main.sharedInstance ().getModel ().getInputParameter ("xml-url"));
            	}
                assistant.fatalAppError (title, message.toString (), XMLDocumentNotAccessibleException);
                // After a fatal error, ends the session through the main application.
                Main.sharedInstance ().endOfUsing ();
            }
            if (XSLTransformException != null)
            {
                message.append (assistant.translateIt ("Az adatszolgáltatás formázása nem sikerült."));
                message.append ("\n\n");
                message.append (XSLTransformException.getClass ().getName ());
                if (XSLTransformException.getMessage () != null)
                {
                    message.append (": ");
                    message.append (XSLTransformException.getMessage ());
                }
                assistant.fatalAppError (title, message.toString (), XSLTransformException);
                Main.sharedInstance ().endOfUsing ();
            }
		}
		ShowedCount++;

		// A document taken from the file-chooser card is reloaded on every showing, and its errors
		// are re-checked in the same way as above.
		if (ChoosedFile)
		{
			contentInit ();

			// TODO: code duplication
		    AppAssistant assistant = getAssistant ();
		    String title = assistant.translateIt ("Adatszolgáltatás tartalmi hiba");
		    StringBuffer message = new StringBuffer ();
            if (XMLDocumentNotAccessibleException != null)
            {
                if (!UTIL_.Empty(Main.XML_TEXT)){
            		message.append(assistant.translateIt("A tartalomból XML dokumentum nem állítható elő."));
    				message.append("\n\n\n");
    				message.append(Main.XML_TEXT);
            	} else {
                    message.append (assistant.translateIt ("Az adatszolgáltatás nem nyitható meg az alábbi címről:"));
                    message.append ("\n\n");
                    message.append (Main.sharedInstance ().getModel ().getInputParameter ("xml-url"));
            	}
                assistant.fatalAppError (title, message.toString (), XMLDocumentNotAccessibleException);
                Main.sharedInstance ().endOfUsing ();
            }
            if (XSLTransformException != null)
            {
                message.append (assistant.translateIt ("Az adatszolgáltatás formázása nem sikerült."));
                message.append ("\n\n");
                message.append (XSLTransformException.getClass ().getName ());
                if (XSLTransformException.getMessage () != null)
                {
                    message.append (": ");
                    message.append (XSLTransformException.getMessage ());
                }
                assistant.fatalAppError (title, message.toString (), XSLTransformException);
                Main.sharedInstance ().endOfUsing ();
            }
		}
		// Clears the confirmation on every showing, so the user must confirm again after returning
		// to this card.
		WillSign.setSelected (false);
	}

	/**
	 * Returns the document or null, trying sources in order: inline Main.XML_TEXT, the
	 * file-chooser card, an "xml-url" starting with "http" in any letter case, and then a local
	 * file or other URL. Failures are logged and stored in XMLDocumentNotAccessibleException
	 * instead of being thrown.
	 */
	public Document getDocument()
	{
		Document doc = null;
		String xmlurl = Main.sharedInstance ().getModel ().getInputParameter ("xml-url");
		CardsPanel cardspanel = (CardsPanel) getCardsPanel();
		try
		{
		    if(!UTIL_.Empty(Main.XML_TEXT)){
		    	doc = CommonUtils.CreateDocumentFromString(Main.XML_TEXT);
		    }
		    else if(cardspanel.enabledCardChooseFile()){
		    	// This branch sets ChoosedFile, which makes notifyShowed reload the content on
		    	// each showing.
		    	ChoosedFile = true;
		    	doc = cardspanel.getChooseFileCard().getXmlDocument();
		    }
			else if (!UTIL_.Empty (xmlurl) && xmlurl.toLowerCase ().startsWith ("http"))
			{
				InputStream is = null;
				try{
				URL url = new URL (xmlurl);
				is = url.openStream ();
				doc = Util.ReadDocumentFrom (is);
				} catch(Exception x){
					LOGGER.error("Got exception in getDocument",x);
					XMLDocumentNotAccessibleException = x;
				} finally{
					try{
						is.close();
						is = null;
					} catch(Exception x){}
				}
			}
			else
			{
				boolean encrypted = false;
				char[] pwd = new char[0];
				URL fileurl = null;
				// "xml-url" is first tried as a plain path; if that is not readable, it is tried
				// again with "file:" removed, for example "file:/data/a.xml" becomes
				// "/data/a.xml".
				File file = new File (xmlurl);
				if (file.exists() && file.canRead()){
				    try{fileurl = file.toURL();}catch(MalformedURLException mux){}
					// A ".txt" source is treated as encrypted. Its password is the characters of
					// "file:" plus the absolute path, for example "file:/data/a.txt".
					if(CommonUtils.ExtensionOf(file).equals("txt")){
						String fileUrl = "file:" + file.getAbsolutePath();
						encrypted = true;
						pwd = new char[fileUrl.length()];
						fileUrl.getChars(0, fileUrl.length(),pwd, 0);
					}
				} else{
					String path = Util.Replace (xmlurl, "file:", "");
					file = new File (path);
					if (file.exists() && file.canRead()){
					    try{fileurl = file.toURL();}catch(MalformedURLException mux){}
						if(CommonUtils.ExtensionOf(file).equals("txt")){
							String fileUrl = "file:" + file.getAbsolutePath();
							encrypted = true;
							pwd = new char[fileUrl.length()];
							fileUrl.getChars(0, fileUrl.length(),pwd, 0);
						}
					}
				}
				InputStream is = null;
				try{
		            URL url = null;
					// A readable local file is opened through its own URL; otherwise "xml-url" is
					// parsed as a URL, and a MalformedURLException reaches the outer catch.
					if(fileurl != null){
					    url = fileurl;
					}else
					url = new URL(xmlurl);

					is = url.openStream();
					if(encrypted){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The stream is decrypted fully into memory, and the plain bytes are then
						// parsed.
						SymmetricCryptoSupport.Decrypt(pwd,is,baos);
						is = new ByteArrayInputStream(baos.toByteArray());
					}
					doc = Util.ReadDocumentFrom(is);
				} finally{
					try{
						is.close();
					} catch(Exception x){}
					is = null;
				}

				// The encrypted source is deleted only after a successful read, because an
				// exception above skips this step.
				if(encrypted){
					boolean deleted = file.delete();
					LOGGER.debug("File "+file+" deleted: " + deleted);
				}
			}
		}
		catch (IOException e)
		{
		    LOGGER.error("Got exception in getDocument",e);
			XMLDocumentNotAccessibleException = e;
		}
		catch(Exception x){
		    LOGGER.error("Got exception in getDocument",x);
			XMLDocumentNotAccessibleException = x;
		}
		return doc;
	}

	/**
	 * Needs a loaded document; it throws if ToBeSignedDocument is null because loading failed.
	 */
	public Element getToBeSignedElement ()
	{
		return ToBeSignedDocument.getDocumentElement ();
	}

	/**
	 * Casts the application to AppWithConfigManager and its manager to EPAConfigManager; either
	 * cast throws ClassCastException if the runtime types differ.
	 */
	public EPAConfigManager getConfigManager()
	{
		App app = getCardsPanel ().getAssistant ().getApp ();
		AppWithConfigManager appwithconfigmanager = (AppWithConfigManager) app;
		ConfigManager configmanager = appwithconfigmanager.getConfigManager ();
		return (EPAConfigManager) configmanager;
	}
}
