package telvilia.gui;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The row of buttons at the bottom of dialogs and cards: the buttons stand centred, side by side.
 */
public class ButtonPanel extends JPanel
{
  public static final int HGAP = 10;
  public static final int VGAP = 5;

  public ButtonPanel()
  {
    super(new FlowLayout(FlowLayout.CENTER, HGAP, VGAP));
  }
}
