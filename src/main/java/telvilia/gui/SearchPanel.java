package telvilia.gui;

import javax.swing.JPanel;

/**
 * The panel of a data panel's layers that holds its search desk.
 */
public class SearchPanel extends JPanel
{
}
