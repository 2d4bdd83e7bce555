/*
 * Shows one XML signature document in a card with a bold header, an XMLTabViewerPanel built around
 * a read-only text area, and a back button. The SignatureFileChooserComponent supplies the
 * document, the assistant and the config manager, and is told through notifyEndSignatureView when
 * the user goes back. notifyShowed can first pass search directories, reference resolvers and a
 * base URI from a signature context to the tree viewer. It then loads the selected document on a
 * new thread under a wait cursor, and load failures go to the config manager's handleThrowable.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureContext;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.LabelWithGradientPaint;

/**
 * Card layout part for showing (reading) signature documents.
 */
public class SignatureViewerCard extends JPanel {
    protected JLabel HeaderLabel;
    protected ButtonPanel ButtonPanel;
    protected JButton BackButton;
    protected InputTextArea XMLSignatureTextArea;
    protected XMLTabViewerPanel XMLSignatureTabViewerPanel;
    /**
     * The assistant and the config manager are taken from here, so it must return a non-null
     * assistant before initGUI runs in the constructor.
     */
    protected SignatureFileChooserComponent ChooserComponent;

    /**
     * Constructs.
     */
    public SignatureViewerCard(SignatureFileChooserComponent signaturefilechoosercomponent) throws Exception {
        super(new BorderLayout());
        // Set before initGUI because initGUI calls getAssistant, which reads this field.
        this.ChooserComponent = signaturefilechoosercomponent;
        this.initGUI();
    }

    /**
     * Initializes this GUI.
     */
    protected void initGUI() throws Exception {
        AppAssistant ass = this.getAssistant();
        
        // header
        {
            LabelWithGradientPaint header = new LabelWithGradientPaint();
            Font oldfont = header.getFont();
            // Same font family, but bold and 6 points larger: 12 becomes 18.
            Font newfont = new Font(oldfont.getName(), Font.BOLD, oldfont.getSize()+6);
            header.setFont(newfont);
            header.setText(this.getAssistant().translateIt("Aláírás megjelenítése"));
            header.setInverseGradient(false);
            header.setBorder(BorderFactory.createLoweredBevelBorder());
            this.HeaderLabel = header;
        }

        {
            // view textarea window
            this.XMLSignatureTextArea = new InputTextArea();
            ass.setAccessibility(
                this.XMLSignatureTextArea,
                "elektronikus aláírás",
                "elektronikus aláírás szövegdoboz",
                "hu.telvilia.cryptosigno.app.common.gui.SignatureViewerCard#XMLSignatureTextArea");
            this.XMLSignatureTextArea.activateFullScreenEditing(ass, ass.translateIt("Az elektronikus aláírás:"));
            this.XMLSignatureTextArea.enableFocusChangeColoring(false);
            this.XMLSignatureTextArea.setEditableState(false);
            GUI_.SetHtmlTooltip(
                this.XMLSignatureTextArea,
                ass.translateIt("Az elektronikus aláírás."),
                ass.translateIt(""));
            // The text area goes into the tab viewer, and only the tab viewer is added to the
            // card; the area itself is never added directly.
            this.XMLSignatureTabViewerPanel = new XMLTabViewerPanel(ass.getApp(), XMLSignatureTextArea);
            this.XMLSignatureTabViewerPanel.getTabPanel().setTabPlacement(SwingConstants.BOTTOM);
            TitledBorder titledborder = GUI_.GetTitledBorder();
            titledborder.setTitle(ass.translateIt("Elektronikus aláírás"));
            this.XMLSignatureTabViewerPanel.setBorder(titledborder);
            this.XMLSignatureTabViewerPanel.getTreeViewerPanel().setShowNSPrefixOn();
        }
        
        // ButtonPanel
        this.ButtonPanel = new ButtonPanel();
        
        // buttons
        this.BackButton = ButtonFactory.CreateButton(18, ass.getApp(), "vissza", "vissza az előző képernyőre", "hu.telvilia.cryptosigno.app.common.gui.SignatureViewerCard#BackButton");
        // The back button can also be triggered with the V key mnemonic.
        this.BackButton.setMnemonic(KeyEvent.VK_V);
        this.ButtonPanel.add(this.BackButton);
        
        this.BackButton.addActionListener(
            new ActionListener() { public void actionPerformed(ActionEvent e) {
                // Leaving is delegated to the chooser component; the card itself changes nothing
                // about which view is shown.
                SignatureViewerCard.this.back();
            } });
        
        this.add(this.HeaderLabel, BorderLayout.NORTH);
        this.add(this.XMLSignatureTabViewerPanel, BorderLayout.CENTER);
        this.add(this.ButtonPanel, BorderLayout.SOUTH);
    }

    protected void back() {
        this.ChooserComponent.notifyEndSignatureView();
    }

    /**
     * init and clear do the same thing: they empty the viewer.
     */
    public void init() {
        this.XMLSignatureTabViewerPanel.clearContent();
    }

    public void clear() {
        this.XMLSignatureTabViewerPanel.clearContent();
    }

    public void notifyShowed(XMLSignatureContext signaturecontext, String baseuri) {
        // These settings are passed before notifyShowed starts the load, so they are already in
        // place when the document arrives.
        this.XMLSignatureTabViewerPanel.getTreeViewerPanel().setSearchDirectories(signaturecontext.getSearchDirectories());
        this.XMLSignatureTabViewerPanel.getTreeViewerPanel().setReferenceResolvers(signaturecontext.getReferenceResolvers());
        this.XMLSignatureTabViewerPanel.getTreeViewerPanel().setBaseURI(baseuri);
        this.notifyShowed();
    }

    public void notifyShowed() {
        // Each call starts its own thread, so the calling thread is not held up by fetching and
        // rendering the document.
        Runnable r = new Runnable() { public void run() {
            AppAssistant ass = SignatureViewerCard.this.getAssistant();
            ass.setWaitCursor(SignatureViewerCard.this); // start wait cursor
            SignatureViewerCard.this._notifyShowed();
            // _notifyShowed catches every Throwable from the load, so this line still runs after a
            // failed load and restores the normal cursor.
            ass.setNormalCursor(SignatureViewerCard.this); // end wait cursor
        } };
        Thread t = new Thread(r);
        t.start();
    }

    protected void _notifyShowed() {
        AppAssistant ass = this.getAssistant();
        // Cleared first so a failed load leaves an empty viewer instead of the previous signature.
        // The viewer is changed on the event dispatch thread only, as setContent does too.
        SwingHelper.RunOnEventDispatchThread(new Runnable() { public void run() {
            SignatureViewerCard.this.XMLSignatureTabViewerPanel.clearContent();
        } });
        try {
            // signature
            Document xmlsigdoc = this.ChooserComponent.getSelectedSignatureDocument();
            this.XMLSignatureTabViewerPanel.setContent(xmlsigdoc);
        } catch(Throwable t) {
            // The message is translated first; how the error is shown is left to the config
            // manager.
            this.getConfigManager().handleThrowable(this, t, ass.translateIt("Megjelenítés nem sikerült."));
        }
    }

    /**
     * The assistant is taken from the chooser component on every call and is not cached.
     */
    public AppAssistant getAssistant() {
        return this.ChooserComponent.getAssistant();
    }
 
    public ConfigManager getConfigManager() {
        return this.ChooserComponent.getConfigManager();
    }

    public JLabel getHeaderLabel() {
        return this.HeaderLabel;
    }

    public ButtonPanel getButtonPanel() {
        return this.ButtonPanel;
    }

    public JButton getBackButton() {
        return this.BackButton;
    }
}
