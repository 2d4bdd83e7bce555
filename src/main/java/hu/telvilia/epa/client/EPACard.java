/*
 * Extends the back/next card with a bold, bevelled gradient header label at the north of
 * MainPanel; setHeaderText changes that label's text.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons;
import hu.telvilia.cryptosigno.app.common.gui.CardsPanel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import telvilia.gui.LabelWithGradientPaint;

public class EPACard extends CardWithBackNextButtons
{
    protected JLabel HeaderLabel;

    public EPACard(AppWithConfigManager app, String cardname,
                      CardsPanel cardspanel) throws Exception
    {
        super(app, cardname, cardspanel);
    }

    protected void initGUI() throws Exception
    {
        super.initGUI();

        getAssistant();

        LabelWithGradientPaint header = new LabelWithGradientPaint();

        Font oldfont = header.getFont();
        // The header font is the label's default size plus 10 points in bold, so a 12-point
        // default becomes 22 points.
        Font newfont = new Font(oldfont.getName(), Font.BOLD,
                oldfont.getSize() + 10);

        header.setFont(newfont);

        header.setInverseGradient(false);
        header.setBorder(BorderFactory.createLoweredBevelBorder());

        HeaderLabel = header;
        MainPanel.add(header, BorderLayout.NORTH);
    }

    /**
     * Shows the text exactly as given, so callers pass text that is already translated.
     * HeaderLabel is null until initGUI has run.
     */
    public void setHeaderText(String tanslatedtext)
    {
        HeaderLabel.setText(tanslatedtext);
    }


}
