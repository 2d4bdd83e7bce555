package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.MainPanel_;
import hu.telvilia.epa.client.fir.sign.gui.CardsPanel;

import telvilia.ext.client.App;

/**
 * Main panel; creates the cards panel of the application.
 */
public class MainPanel extends MainPanel_
{
  public MainPanel() throws Exception {
    super();
  }

  /**
   * Supplies this application's own cards panel, built for the given app.
   */
  protected CardsPanel_ createCardPanel(App app) throws Exception {
    return new CardsPanel(app);
  }
  
}
