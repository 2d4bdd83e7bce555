/*
 * Shows a signed token in a vertical split pane, with a form of read-only fields above and a
 * TokenViewerPanel with the token XML below. setContent first parses the XML text as a token list
 * and keeps only the last token; if that fails, it parses the text as a single token. It then
 * fills the viewer, titles both halves after the purpose name when an assistant is available, and
 * calls updateRowPanelWith to rebuild the form for that purpose. The parsed list and token stay in
 * fields for the getters, and each change ends with refreshView, which relays out this panel and
 * the application's main panel.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.ExpirationInformation;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Purpose;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RetrievalPetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.api.nr.xml.objects.ValidityPeriodNotification;
import hu.telvilia.cryptosigno.app.common.nr.NROperationUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputDateTimeField;
import telvilia.gui.InputTextField;
import telvilia.gui.RowPanel;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

public class PurposePanel extends JPanel {
    /**
     * May be null; the NullPointerException catches below then leave the assistant null and skip
     * the main-panel refresh.
     */
    protected App App;
    /**
     * Replaced by a fresh instance on every updateRowPanelWith, so a reference to an older
     * instance no longer points at the shown form.
     */
    protected RowPanel RowPanel;
    protected JPanel UpperPanel;
    protected TokenViewerPanel ViewerPanel;
    protected JPanel LowerPanel;
    protected JSplitPane SplitPanel;
    /**
     * Zero-sized component used only as the argument when measuring the TitledBorder height in
     * updateRowPanelWith.
     */
    protected JPanel NullPanel;
    
    /**
     * Set only when setContent parsed a token list; stays null for single-token input.
     */
    protected TokenListType TokenListType;
    /**
     * The token shown: the last one of a list, or the single parsed token.
     */
    protected Token Token;
    
    public PurposePanel(App app) {
        super(new BorderLayout());
        this.App = app;

        this.RowPanel = GUI_.CreateRowPanelWithNoBorderNarrowGap();
        this.ViewerPanel = new TokenViewerPanel(app);
        this.UpperPanel = new JPanel(new BorderLayout());
        this.LowerPanel = new JPanel(new BorderLayout());
        // Form on top, viewer below; the divider is later moved to fit the form exactly.
        this.SplitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, UpperPanel, LowerPanel);
        this.SplitPanel.setOneTouchExpandable(true);
        this.SplitPanel.setDividerLocation(0.2);
        this.NullPanel = new JPanel();
        // All four sizes are zeroed so this panel adds nothing when it is passed to the border
        // measurement.
        this.NullPanel.setSize(new Dimension(0, 0));
        this.NullPanel.setMinimumSize(new Dimension(0, 0));
        this.NullPanel.setMaximumSize(new Dimension(0, 0));
        this.NullPanel.setPreferredSize(new Dimension(0, 0));
        
        this.UpperPanel.add(this.RowPanel, BorderLayout.CENTER);
        this.LowerPanel.add(this.ViewerPanel, BorderLayout.CENTER);
        
        this.add(this.SplitPanel, BorderLayout.CENTER);
    }
    
    public void clearContent() {
        // Both halves get a fresh border from GUI_, which replaces the purpose titles set by
        // setContent.
        this.UpperPanel.setBorder(GUI_.GetTitledBorder());
        // Only the components are removed; the RowPanel instance is kept until the next
        // updateRowPanelWith.
        this.RowPanel.removeAll();
        this.LowerPanel.setBorder(GUI_.GetTitledBorder());
        this.ViewerPanel.emptyTree();
        this.refreshView();
    }
    
    public void setContent(String xmltext) throws ParserConfigurationException, SAXException, TransformerException, IOException {
        AppAssistant ass = null;
        // A null App throws NullPointerException here; the assistant is then null, so the titles
        // below are skipped.
        try { ass = this.App.getAssistant(); } catch (NullPointerException e) { ass = null; }
        
        // Reset first so that a failed parse leaves both getters returning null rather than the
        // previous content.
        this.TokenListType = null;
        this.Token = null;
        
        // for every token, display only the *last* token
        boolean onlyone = false;
        // Default viewer text is the whole input, which is what is shown when the input holds a
        // single token.
        String viewerText = new String(xmltext);
    	Token token = null;
    	try {
    		ByteArrayOutputStream baos;
            baos = new ByteArrayOutputStream();
            baos.write(xmltext.getBytes("UTF-8"));
            // The text is turned into UTF-8 bytes because ReadDocumentFrom reads from a stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            Document document = Util.ReadDocumentFrom(bais);
            
            // tokenlist
            TokenListType tokenlisttype = new TokenListType(document.getDocumentElement(), "NRTokens.xml");
            int size = tokenlisttype.getTokenList().size();
            Element element = tokenlisttype.getTokenTypeElementAt(size-1);
            // With a list of three tokens, size is 3 and index 2, the last token, is both shown
            // and kept.
            token = tokenlisttype.getTokenAt(size-1);
            baos = new ByteArrayOutputStream();
            // The last token's element is written back to text, so the viewer shows only that
            // token rather than the whole list.
            Util.WriteTo(element, baos, true);
            viewerText = new String(baos.toByteArray(), "UTF-8");
            this.TokenListType = tokenlisttype;
            this.Token = token;
    	} catch (Exception e) {
    		// only one token
    		onlyone = true;
    		// Any failure of the list parse leads here, and the same text is parsed again as one
    		// token; a read failure on this second pass propagates to the caller.
    		ByteArrayOutputStream baos;
            baos = new ByteArrayOutputStream();
            baos.write(xmltext.getBytes("UTF-8"));
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            Document document = Util.ReadDocumentFrom(bais);
    		try {
    			TokenType tokentype = new TokenType(document.getDocumentElement(), "NRTokens.xml");
    			token = tokentype.getToken();
                this.Token = token;
    		} catch (ApiXMLException exc) {
    			// ApiXMLException is rethrown as an IOException carrying only its message; the
    			// viewer and the form are not yet touched at this point.
    			throw new IOException(exc.getMessage());
    		}
    	}
    	// The viewer is filled before the form, so it still shows the token if updateRowPanelWith
    	// then throws for an unsupported purpose.
    	this.ViewerPanel.setContent(viewerText);

    	if (ass != null) {
	    	// The assistant-aware purpose name is used only for the titles; updateRowPanelWith
	    	// picks its fields with the one-argument overload.
	    	String purposename = NROperationUtils.GetPurposeName(token, ass);
	    	{
		    	// The upper title puts the capitalised name into a translated pattern; the lower
		    	// title is the capitalised name alone.
		    	Object[] args = {UTIL_.Capitalize(purposename)};
		    	String title = ass.translateIt("{0} adatai", args);
		    	TitledBorder titledborder = GUI_.GetTitledBorder();
		    	titledborder.setTitle(title);
		    	this.UpperPanel.setBorder(titledborder);
	    	}
	
	    	{
		    	TitledBorder titledborder = GUI_.GetTitledBorder();
		    	String title = UTIL_.Capitalize(purposename);
		    	titledborder.setTitle(title);
		    	this.LowerPanel.setBorder(titledborder);
	    	}
    	}
    	
    	// Runs after the borders are set, because its divider calculation reads UpperPanel's
    	// border.
    	this.updateRowPanelWith(token);
        this.refreshView();
    }

    /**
     * Rebuilds RowPanel as a new instance, choosing fields by the internal purpose name. An
     * unsupported purpose throws IllegalArgumentException after UpperPanel has already been
     * emptied. The divider counts the border height only when UpperPanel carries a TitledBorder,
     * set by clearContent or by setContent with an assistant.
     */
    protected void updateRowPanelWith(Token token) {
        // This check runs before UpperPanel is emptied, so a null token leaves the current form
        // visible.
        if (token == null) {
			throw new NullPointerException("null token");
		}
        this.UpperPanel.removeAll();
        this.RowPanel = GUI_.CreateRowPanelWithNoBorderNarrowGap();
        // This internal name is compared below against fixed identifiers; the assistant is used
        // only to translate labels.
        String  purposename = NROperationUtils.GetPurposeName(token);
        Purpose purpose     = token.getSignedTokenProperties().getPurpose();
        RegistryId registryid = NROperationUtils.GetRegistryId(purpose);
        AppAssistant ass = null;
        try { ass = this.App.getAssistant(); } catch (NullPointerException e) { ass = null; }
    	if (purposename.equals("RolloutAffirmation")) {
        	UpdateRowPanelWithRegistryId(this.RowPanel, registryid, ass);
    	} else if (purposename.equals("ValidityPeriodNotification")) {
	    	// Relies on this purpose name coming with a ValidityPeriodNotification object; any
	    	// other class makes the cast throw ClassCastException.
	    	final ValidityPeriodNotification notification = (ValidityPeriodNotification) purpose;
	    	int n = notification.getExpirationInformationList().size();
	    	String text1 = "Iktatószám:";
	    	if (ass != null) { text1 = ass.translateIt(text1); }
			String text2 = "Dátum:";
			if (ass != null) { text2 = ass.translateIt(text2); }
	    	// Rows are collected as SqlRows first, with cell 0 holding the registry number and
	    	// cell 1 the expiration date, and are read back by those indexes below.
	    	Vector rows = new Vector();
	    	int i;
	    	for (i=0; i<n; ++i) {
	    		ExpirationInformation expinf = notification.getExpirationInformationAt(i);
	    		SqlRow row = new SqlRow(i);
	    		row.addElement(expinf.getRegistryId().getRegistryNumber());
	    		row.addElement(expinf.getExpirationDate());
	    		rows.addElement(row);
	    	}
	    	JPanel tableholderpanel = null;
			// One header row plus one row per expiration, in two columns: three entries give a 4
			// by 2 grid of 8 components, filled left to right.
			tableholderpanel = new JPanel(new GridLayout(n+1, 2, 0, 0));
			tableholderpanel.add(new JLabel(text1));
            tableholderpanel.add(new JLabel(text2));
	    	for (i=0; i<n; ++i) {
				SqlRow row = (SqlRow) rows.elementAt(i);
				// These casts assume the registry number is a String and the expiration date a
				// Date.
				String _registrynumber = (String) row.getCellValueAt(0);
				Date date = (Date) row.getCellValueAt(1);
				InputTextField textfield = new InputTextField(_registrynumber, 1000, 20);
				textfield.setEditableState(false);
				tableholderpanel.add(textfield);
				textfield = new InputTextField(Util.FormatDate(date), 1000, 20);
				textfield.setEditableState(false);
				tableholderpanel.add(textfield);
			}
	    	// The whole table goes into the right column, with no label on the left.
	    	this.RowPanel.addRight(tableholderpanel);
    	} else if (purposename.equals("LendPetition")) {
        	UpdateRowPanelWithRegistryId(this.RowPanel, registryid, ass);
    	} else if (purposename.equals("RetrievalPetition")) {
            RetrievalPetition petition = (RetrievalPetition) purpose;
    		// A non-null registry id list is shown as registry numbers; otherwise the petition's
    		// from and to dates are shown.
    		if (petition.getRegistryIdList() != null) {
            	List _registryidlist = petition.getRegistryIdList();
            	int n = _registryidlist.size();
    	    	String text1 = "iktatószámok";
    	    	if (ass != null) { text1 = ass.translateIt(text1); }
    			String text2 = "Iktatószámok:";
    			if (ass != null) { text2 =  ass.translateIt(text2); }
            	// One column with one read-only field per registry number; an empty list gives
            	// GridLayout(0, 1), which is allowed and leaves the table empty.
            	JPanel tableholderpanel = new JPanel(new GridLayout(n, 1, 0, 0));
            	for (int i=0; i<n; ++i) {
            		RegistryId _registryid = (RegistryId) _registryidlist.get(i);
    				InputTextField textfield = new InputTextField(_registryid.getRegistryNumber(), 1000, 20);
    				tableholderpanel.add(textfield);
                    textfield.setEditableState(false);
            	}
            	this.RowPanel.addLeft(new JLabel(text2));
            	this.RowPanel.addRight(tableholderpanel);
    		} else {
    			String text1 = "Kezdő időpont:";
    			if (ass != null) { text1 = ass.translateIt(text1); }
    			String text2 = "Befejező időpont:";
    			if (ass != null) { text2 = ass.translateIt(text2); }
    			InputDateTimeField fromdateinclusive = new InputDateTimeField();
                fromdateinclusive.setEditableState(false);
 				fromdateinclusive.setDate(petition.getFromDateInclusive());
    	    	this.RowPanel.addLeft(new JLabel(text1));
    	    	this.RowPanel.addRight(fromdateinclusive);
    			InputDateTimeField todateinclusive = new InputDateTimeField();
                todateinclusive.setEditableState(false);
    			todateinclusive.setDate(petition.getToDateInclusive());
    	    	this.RowPanel.addLeft(new JLabel(text2));
    	    	this.RowPanel.addRight(todateinclusive);
    		}
    	} else if (purposename.equals("RolloutPetition")) {
        	UpdateRowPanelWithRegistryId(this.RowPanel, registryid, ass);
    	} else if (purposename.equals("StoragePetition")) {
            UpdateRowPanelWithRegistryId(this.RowPanel, registryid, ass);
        } else {
            throw new IllegalArgumentException("Not supported token type: "+purpose.getClass().getName());
    	}
        // The new RowPanel is added and revalidated first, so the preferred size read next
        // reflects the rows just built.
        this.UpperPanel.add(this.RowPanel, BorderLayout.CENTER);
        this.RowPanel.revalidate();
        this.UpperPanel.revalidate();
        Dimension d = this.RowPanel.getPreferredSize();
        Dimension dmin = new Dimension(d);
        // Minimum height 0 on both panels lets the one-touch divider collapse the form completely,
        // while the width stays at the preferred width.
        d.height = 0;
        this.RowPanel.setMinimumSize(d);
        this.UpperPanel.setMinimumSize(d);
        
        this.RowPanel.revalidate();
        this.UpperPanel.revalidate();
        // The divider is set to the form's preferred height plus the titled border height measured
        // against NullPanel; for example, a form of 90 with a border of 20 gives 110.
        int height = this.RowPanel.getPreferredHeight();
        if (this.UpperPanel.getBorder() instanceof TitledBorder) {
            Dimension borderdim = ((TitledBorder) this.UpperPanel.getBorder()).getMinimumSize(this.NullPanel);
            height += borderdim.height;
        }
        this.SplitPanel.setDividerLocation(height);
        this.SplitPanel.revalidate();
        this.SplitPanel.repaint();
    }

    /**
     * Adds three read-only rows, each with its label on the left and its field on the right:
     * organization, organization unit and registry number; registryid must not be null.
     */
    public static void UpdateRowPanelWithRegistryId(RowPanel rowpanel, RegistryId registryid, AppAssistant assistant) {
    	String text1 = "Szervezet:";
    	if (assistant != null) { text1 = assistant.translateIt(text1); }
    	String text2 = "Szervezeti egység:";
		if (assistant != null) { text2 = assistant.translateIt(text2); }
		String text3 = "Iktatószám:";
		if (assistant != null) { text3 = assistant.translateIt(text3); }
		rowpanel.addLeft(new JLabel(text1));
		InputTextField textfield = new InputTextField(registryid.getOrganization(), 1000, 40);
		textfield.setEditableState(false);
		rowpanel.addRight(textfield);
		rowpanel.addLeft(new JLabel(text2));
		textfield = new InputTextField(registryid.getOrganizationUnit(), 1000, 40);
		textfield.setEditableState(false);
		rowpanel.addRight(textfield);
		rowpanel.addLeft(new JLabel(text3));
		textfield = new InputTextField(registryid.getRegistryNumber(), 1000, 40);
		textfield.setEditableState(false);
		rowpanel.addRight(textfield);
    }
    
    /**
     * Relays out this panel and then the main panel; a null App or main panel throws
     * NullPointerException, which is swallowed after the local refresh has run.
     */
    public void refreshView() {
        this.revalidate();
        this.repaint();
        try {
            this.App.getMainPanel().revalidate();
            this.App.getMainPanel().repaint();
        } catch (NullPointerException e) {
            // no mainpanel
        }
    }

    /**
     * Null unless the last setContent parsed the input as a token list.
     */
    public TokenListType getTokenListType() {
        return this.TokenListType;
    }
    
    public Token getToken() {
        return this.Token;
    }
}
