/*
 * Shows an XML document in the inherited tree viewer after first parsing its root element into a
 * TokenListType, which stays available through getTokenListType.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import telvilia.ext.client.App;

public class NRTokensViewerPanel extends XMLTreeViewerPanel
{
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.NRTokensViewerPanel");


	protected TokenListType TokenListType;


	public NRTokensViewerPanel(App app)
	{
		super(app);
	}

	public NRTokensViewerPanel(App app,int expandlevel)
	{
		super(app,expandlevel);
	}

	public NRTokensViewerPanel(App app,int expandlevel,boolean addshownsprefix)
	{
		super(app,expandlevel,addshownsprefix);
	}


	/**
	 * Parsing runs before display, so a document that TokenListType rejects is never shown; the
	 * ApiXMLException is rethrown as an IllegalArgumentException with the original as its cause,
	 * and the previous TokenListType is kept.
	 */
	public void setContent(Document document)
	{
		try
		{
			TokenListType = new TokenListType(document.getDocumentElement(),"NRTokens.xml");
		}
		catch (ApiXMLException e)
		{
			IllegalArgumentException iae = new IllegalArgumentException(e.getMessage());
			iae.initCause(e);
			throw iae;
		}

		setContent(document.getDocumentElement());
	}

	public TokenListType getTokenListType()
	{
		return TokenListType;
	}

}
