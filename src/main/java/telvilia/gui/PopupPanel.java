package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * A panel shown as a popup just under its owner component (showIt), and hidden again (hideIt).
 */
public class PopupPanel extends JPanel
{
  protected Popup ThePopup;

  public PopupPanel()
  {
    super(new BorderLayout());
    setVisible(false);
  }

  /** Gives the panel its preferred size. */
  public void pack()
  {
    Dimension d = getPreferredSize();
    setSize(d);
    validate();
  }

  /** Shows the panel under the owner (left edges aligned); an owner not on screen shows nothing. */
  public void showIt(Component owner)
  {
    hideIt();
    if (owner == null || !owner.isShowing()) return;
    Point p = owner.getLocationOnScreen();
    setVisible(true);
    pack();
    ThePopup = PopupFactory.getSharedInstance().getPopup(owner, this, p.x, p.y + owner.getHeight());
    ThePopup.show();
  }

  public void hideIt()
  {
    if (ThePopup != null)
    {
      ThePopup.hide();
      ThePopup = null;
    }
    setVisible(false);
  }

  /** True while the popup is shown */
  public boolean isShown()
  {
    return ThePopup != null;
  }
}
