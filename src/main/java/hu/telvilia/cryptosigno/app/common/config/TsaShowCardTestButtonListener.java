package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator2.SecondaryTimeStampHandlersPanel.CardShowProfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TsaShowCardTestButtonListener implements ActionListener
{
  private final CardShowProfile cardShowProfile;

  TsaShowCardTestButtonListener(CardShowProfile cardShowProfile)
  {
    this.cardShowProfile = cardShowProfile;
  }

  public void actionPerformed(ActionEvent e)
  {
    // Same as the choose-profile test button, but reads the digest algorithm from this card's
    // combo.
    cardShowProfile.panel.doTest(cardShowProfile.DigestAlgForTimeStampsCombo.getSelectedID());
  }
}
