/*
 * A JPanel whose only addition is that it is created with a BorderLayout.
 */
package hu.telvilia.epa.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class MainHolderPanel_ extends JPanel
{
  public MainHolderPanel_()
  {
    super(new BorderLayout());
  }
}
