package telvilia.ext.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The printable middle part of a list: a title panel over a table (PrintPreviewRenderer prints
 * the title once per page and the table rows page by page).
 */
public class MiddleOutput extends JPanel
{
  public JPanel TitlePanel;
  public JTable Table;

  public MiddleOutput(JPanel titlepanel, JTable table)
  {
    super(new BorderLayout());
    TitlePanel = titlepanel;
    Table = table;
    add(TitlePanel, BorderLayout.NORTH);
    add(new JScrollPane(Table), BorderLayout.CENTER);
  }
}
