/*
 * Builds a wizard card with navigation and help buttons whose icons follow the current icon size.
 * initGUI reads the "help-url" input parameter. If that value is non-empty and parses as a URL, it
 * adds a help toggle button to the west of ButtonPanelHolder. Each time the card is shown,
 * notifyShowed reloads the icons and sends MainImpl a help link pointing at an anchor for this
 * card. The first time the card is shown, it also registers with the main menu so that
 * ICON_SIZE_CHANGED events reload the icons. HelpButton stays null when there is no valid help
 * URL, and every help path checks for that.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.util.UTIL_;

public class BaseCard_ extends EPACard implements PropertyChangeListener
{
  /**
   * notifyShowed runs on every display, so this flag keeps the card from registering with the menu
   * more than once.
   */
  private boolean PropertyChangeListenerAdded;

  protected String HelpURL;
  protected JButton HelpButton;
  /**
   * Tracks the help state that help() last sent to MainImpl; updateHelpButton picks the icon set
   * and tooltip from it.
   */
  protected boolean IsHelpVisible;

  public BaseCard_(AppWithConfigManager app, String cardname,
                  CardsPanel_ cardspanel) throws Exception
  {
    super(app, cardname, cardspanel);
  }

  protected void initGUI() throws Exception
  {
    super.initGUI();

    IsHelpVisible = false;

    if (!UTIL_.Empty(MainImpl.sharedInstance().getModel().getInputParameter(
        "help-url")))
    {
      HelpURL = MainImpl.sharedInstance().getModel().getInputParameter("help-url");
      try
      {
        // The URL is built only to validate HelpURL; a MalformedURLException skips button
        // creation, so HelpButton stays null.
        new URL(HelpURL);

        HelpButton = ButtonFactory.CreateButton(5,
            Assistant.getApp(), "", "segítség",
            "hu.telvilia.epa.client.citizen.sign.gui.BaseCard#HelpButton");

        HelpButton.setMnemonic('S');
        JPanel panel = new JPanel(new FlowLayout());

        panel.add(HelpButton);
        ButtonPanelHolder.add(panel, BorderLayout.WEST);

        HelpButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            help();
          }
        });

        HelpButton.setVisible(true);
        HelpButton.setBorderPainted(false);
        // Help starts out as visible whenever the button exists, so the first click hides it.
        IsHelpVisible = true;
      }
      catch (MalformedURLException e)
      {
        UTIL_.RunExcOrErr(e);
      }
    }
  }

  /**
   * GetIconName puts the current icon size in place of XX, so at size 32 "arrow_left_XX.png" loads
   * "arrow_left_32.png". The method runs on show and on icon-size change.
   */
  public void customizeButtons()
  {
    AppAssistant ass = getAssistant();

    // set alternate button icons
    BackButton.setIcon(ass.loadImageIcon("medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_left_XX.png"), ""));
    BackButton.setDisabledIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_left_disabled_XX.png"), ""));
    BackButton.setRolloverIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_left_rollover_XX.png"), ""));

    NextButton.setIcon(ass.loadImageIcon("medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_right_XX.png"), ""));
    NextButton.setDisabledIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_right_disabled_XX.png"), ""));
    NextButton.setRolloverIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("arrow_right_rollover_XX.png"), ""));

    ExitButton.setIcon(ass.loadImageIcon("medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("stop_XX.png"), ""));
    ExitButton.setDisabledIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("stop_disabled_XX.png"), ""));
    ExitButton.setRolloverIcon(ass.loadImageIcon(
        "medias/images/epa/client/BaseCard_/"
        + GUIU_.GetIconName("stop_rollover_XX.png"), ""));

    // update help button
    if (HelpButton != null)
    {
      updateHelpButton();
    }
  }

  public void notifyShowed()
  {
    customizeButtons();

    if (HelpButton != null)
    {
      String rel = null;

      // The first card links to the "top" anchor. Any other card derives its anchor from its
      // runtime class name, so each subclass gets its own anchor.
      if ((CardsPanel != null) && (CardsPanel.getActualCardNO() == 1))
      {
        rel = "top";
      }
      else
      {
        String classname = getClass().getName();
        int index = classname.lastIndexOf(".");
        rel = UTIL_.Substr(classname, index + 2);
      }

      StringBuffer sb = new StringBuffer();
      sb.append(HelpURL);
      sb.append("#");
      sb.append(rel);
      // The resulting link has the form HelpURL + "#" + rel.
      MainImpl.sharedInstance().helpHyperlinkUpdate(sb.toString());
    }

    if (!PropertyChangeListenerAdded)
    {
      // Registers with the menu so that propertyChange receives ICON_SIZE_CHANGED events.
      MainImpl.sharedInstance().getMenu().addPropertyChangeListener(this);

      PropertyChangeListenerAdded = true;
    }

    revalidate();
  }

  public void iconSizeChanged()
  {
    customizeButtons();
    revalidate();
    repaint();
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals("ICON_SIZE_CHANGED"))
    {
      Integer newvalue = (Integer) e.getNewValue();
      Integer oldvalue = (Integer) e.getOldValue();

      // Both values are cast to Integer, so other value types throw. Icons are reloaded only when
      // the size actually differs, for example 24 to 32.
      if (newvalue.intValue() != oldvalue.intValue())
      {
        iconSizeChanged();
      }
    }
  }

  /**
   * Flips the local flag, tells MainImpl to show or hide help, and then swaps the button's icons
   * to match the new state.
   */
  protected void help()
  {
    IsHelpVisible = !IsHelpVisible;
    MainImpl.sharedInstance().setHelpVisibility(IsHelpVisible);
    updateHelpButton();
  }

  protected void updateHelpButton()
  {
    if (HelpButton == null)
    {
      return;
    }

    AppAssistant ass = getAssistant();

    // While help is shown, the button offers the "off" icons and a hide tooltip; otherwise it
    // offers the "on" icons and a show tooltip.
    if (IsHelpVisible)
    {
      HelpButton.setIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_off_XX.png"), ""));
      HelpButton.setDisabledIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_off_disabled_XX.png"), ""));
      HelpButton.setRolloverIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_off_rollover_XX.png"), ""));
      HelpButton.setToolTipText(ass.translateIt("súgó elrejtése"));
    }
    else
    {
      HelpButton.setIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_on_XX.png"), ""));
      HelpButton.setDisabledIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_on_disabled_XX.png"), ""));
      HelpButton.setRolloverIcon(ass.loadImageIcon(
          "medias/images/epa/client/BaseCard_/"
          + GUIU_.GetIconName("help_on_rollover_XX.png"), ""));
      HelpButton.setToolTipText(ass.translateIt("súgó megjelenítése"));
    }
  }
}
