package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.MainHolderPanel_;

/**
 * The panel that holds the main view of this application: the cards in its centre, the status
 * line and the login status at its bottom (see Main_.setupMainHolderPanel and endOfLoading).
 */
public class MainHolderPanel extends MainHolderPanel_
{
  public MainHolderPanel()
  {
    super();
  }
}
