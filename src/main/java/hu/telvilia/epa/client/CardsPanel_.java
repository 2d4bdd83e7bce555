/*
 * Extends the card panel so that it can initialise every card, return the application's config
 * manager as the EPA type, and hand out one reusable wait dialog. The dialog is created lazily on
 * first request and reset on every request. updateUI keeps that dialog's look and feel in step
 * with the panel.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons;
import hu.telvilia.cryptosigno.app.common.gui.CardsPanel;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;

import javax.swing.SwingUtilities;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;

public class CardsPanel_ extends CardsPanel
{
  protected DialogModalWait ModalDialog;

  public CardsPanel_(App app) throws Exception
  {
    super(app);
  }

  public void initCards()
  {
    int n = getCardCount();

    // Cards are numbered from 1 to n inclusive. Each one is cast to CardWithBackNextButtons, so a
    // card of another type throws a ClassCastException.
    for (int i = 1; i <= n; i++)
    {
      CardWithBackNextButtons card = (CardWithBackNextButtons) getCard(i);
      card.init();
    }
  }

  /**
   * Casts the app to AppWithConfigManager and its manager to EPAConfigManager_; either cast throws
   * if the types differ.
   */
  public EPAConfigManager_ getConfigManager()
  {
    App app = getAssistant().getApp();
    AppWithConfigManager appwithconfigmanager = (AppWithConfigManager)app;
    ConfigManager configmanager = appwithconfigmanager.getConfigManager();

    return (EPAConfigManager_) configmanager;
  }

  public DialogModalWait getDialogModalWait()
  {
    AppAssistant ass = getAssistant();

    // The dialog is created once at 600×250 and reused on later calls.
    if (ModalDialog == null)
    {
      ModalDialog = DialogModalWait.GetInstance(ass.getApp(), this, 600, 250,
          true);
    }

    // The title, message and progress bar are reset on every call, so text from an earlier
    // operation does not carry over.
    ModalDialog.setTitle(ass.translateIt("Művelet"));
    ModalDialog.setMessage("");
    ModalDialog.setProgressBarIndeterminate(true);
    ModalDialog.setProgressBarVisible(true);

    return ModalDialog;
  }

  public void updateUI()
  {
    super.updateUI();

    if (ModalDialog != null)
    {
      // The dialog is not in this panel's component tree, so a look-and-feel change must be
      // applied to it explicitly.
      SwingUtilities.updateComponentTreeUI(ModalDialog);
    }
  }
}
