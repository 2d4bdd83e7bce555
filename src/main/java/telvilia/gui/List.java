/*
 * JList showing five rows of fixed 150-pixel width, with the row height taken from a plain
 * JLabel's minimum height.
 */
package telvilia.gui;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;

public class List
   extends JList {

   static public final int LIST_CELL_WIDTH = 150;
   static public final int LIST_VISIBLE_ROWCOUNT = 5;


public List(DefaultListModel model)
{
   super(model);

   // méret beallítása
   setFixedCellWidth(LIST_CELL_WIDTH);
   setVisibleRowCount(LIST_VISIBLE_ROWCOUNT);
   initFixedCellHeight();

   // renderelő beállítása
   setCellRenderer(new ListCellRendererDefault());
}

public void initFixedCellHeight()
{
   JLabel label = new JLabel("ABC");
   super.setFixedCellHeight(label.getMinimumSize().height);
}

/**
 * Recomputes the row height after a look-and-feel change, since the new font may change the
 * label's height.
 */
public void updateUI()
{
   super.updateUI();
   initFixedCellHeight();
}
}
