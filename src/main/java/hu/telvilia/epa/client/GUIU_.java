/*
 * Static icon helpers built around one global icon size. Icon names contain an XX placeholder that
 * is replaced with that size. Customize loads size-specific normal, disabled and rollover icons
 * for the add and remove buttons of a file chooser.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSigned;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_Text;

public abstract class GUIU_
{
  /**
   * A global mutable default of 24. Every later GetIconName call uses whatever value was last set.
   */
  protected static int ICON_SIZE = 24;

  public static void SetIconSize(int iconsize)
  {
    // Only 16, 24, 32 and 48 are accepted; any other value throws and leaves the current size
    // unchanged.
    if ((iconsize != 16) && (iconsize != 24) && (iconsize != 32)
        && (iconsize != 48))
    {
      throw new IllegalArgumentException("Invalid iconsize: " + iconsize);
    }

    ICON_SIZE = iconsize;
  }

  public static int GetIconSize()
  {
    return ICON_SIZE;
  }

  public static String GetIconName(String name)
  {
    // At size 48, for example, "stop_XX.png" becomes "stop_48.png".
    return UTIL_Text.Replace(name, "XX", ICON_SIZE + "");
  }

  /**
   * Each icon is applied only when loadImageIcon returns non-null, so a missing image leaves that
   * button's existing icon in place.
   */
  public static void Customize(ChooseFilesToBeSigned choosefilestobesigned)
  {
    AppAssistant ass = choosefilestobesigned.getAssistant();
    ImageIcon icon = null;
    ImageIcon disabledicon = null;
    ImageIcon rollovericon = null;

    // ADD FILE button
    JButton addbutton = choosefilestobesigned.getAddButton();

    // icon
    String s = GetIconName("add_file_XX.png");
    icon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (icon != null)
    {
      addbutton.setIcon(icon);
    }

    // disabled icon
    s = GetIconName("add_file_disabled_XX.png");
    disabledicon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (disabledicon != null)
    {
      addbutton.setDisabledIcon(disabledicon);
    }

    // rollover icon
    s = GetIconName("add_file_rollover_XX.png");
    rollovericon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (rollovericon != null)
    {
      addbutton.setRolloverIcon(rollovericon);
    }

    // REMOVE FILE button
    JButton removebutton = choosefilestobesigned.getRemoveButton();

    // icon
    s = GetIconName("delete_file_XX.png");
    icon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (icon != null)
    {
      removebutton.setIcon(icon);
    }

    // disabled icon
    s = GetIconName("delete_file_disabled_XX.png");
    disabledicon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (disabledicon != null)
    {
      removebutton.setDisabledIcon(disabledicon);
    }

    // rollover icon
    s = GetIconName("delete_file_rollover_XX.png");
    rollovericon = ass.loadImageIcon("medias/images/epa/common/gui/"
        + "ChooseFilesToBeSigned/" + s, "");

    if (rollovericon != null)
    {
      removebutton.setRolloverIcon(rollovericon);
    }
  }

}
