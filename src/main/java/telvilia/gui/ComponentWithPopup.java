package telvilia.gui;

import java.awt.event.ComponentEvent;

/**
 * A component that shows a popup next to itself and must move it when it moves or is resized.
 */
public interface ComponentWithPopup
{
  public void componentMovedOrResized(ComponentEvent e);
}
