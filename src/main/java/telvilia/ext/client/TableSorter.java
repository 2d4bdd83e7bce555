package telvilia.ext.client;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import telvilia.sql.SqlRow;

/**
 * A sorted view of a framework TableModel. A click on a column header sorts by that column,
 * a second click on the same column reverses the order. Row indexes given to and returned by
 * this class are view (visible) indexes unless the name says "real".
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
  /** States of the last sorted column */
  public static final int ASCENDING = 0;
  public static final int DESCENDING = 1;

  protected TableModel Model;
  /** View index -> real (model) index */
  protected int[] Indexes = new int[0];
  protected int LastSortedColumn = -1;
  protected int LastSortedState = ASCENDING;
  protected boolean SortingEnabled = true;
  protected App MainApp;
  protected Collator TextCollator = Collator.getInstance();

  public TableSorter(TableModel model)
  {
    Model = model;
    model.addTableModelListener(this);
    reallocateIndexes();
  }

  public TableModel getModel()
  {
    return Model;
  }

  public void setMainApp(App app)
  {
    MainApp = app;
  }

  public void setSortingEnabled(boolean enabled)
  {
    SortingEnabled = enabled;
  }

  public boolean getSortingEnabled()
  {
    return SortingEnabled;
  }

  /** -1 while no column has been sorted */
  public int getLastSortedColumnIndex()
  {
    return LastSortedColumn;
  }

  /** ASCENDING (0) or DESCENDING (1) */
  public int getLastSortedColumnState()
  {
    return LastSortedState;
  }

  protected void reallocateIndexes()
  {
    int n = Model.getRowCount();
    Indexes = new int[n];
    for (int i = 0; i < n; i++) Indexes[i] = i;
  }

  public void tableChanged(TableModelEvent e)
  {
    reallocateIndexes();
    if (LastSortedColumn > -1 && SortingEnabled && LastSortedColumn < Model.getColumnCount())
    {
      sort(LastSortedColumn, LastSortedState == ASCENDING);
    }
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW) fireTableStructureChanged();
    else fireTableDataChanged();
  }

  public int getRowCount()
  {
    return Indexes.length;
  }

  public int getColumnCount()
  {
    return Model.getColumnCount();
  }

  public String getColumnName(int column)
  {
    return Model.getColumnName(column);
  }

  public Class getColumnClass(int column)
  {
    return Model.getColumnClass(column);
  }

  public int getRealRowIndex(int visiblerowindex)
  {
    if (visiblerowindex < 0 || visiblerowindex >= Indexes.length) return -1;
    return Indexes[visiblerowindex];
  }

  public int getVisibleRowIndex(int realrowindex)
  {
    for (int i = 0; i < Indexes.length; i++)
    {
      if (Indexes[i] == realrowindex) return i;
    }
    return -1;
  }

  public Object getValueAt(int row, int column)
  {
    return Model.getValueAt(Indexes[row], column);
  }

  public String getValueAtAsString(int row, int column)
  {
    return Model.getValueAtAsString(Indexes[row], column);
  }

  public void setValueAt(Object value, int row, int column)
  {
    Model.setValueAt(value, Indexes[row], column);
  }

  public void deleteRow(int visiblerowindex)
  {
    Model.deleteRow(Indexes[visiblerowindex]);
  }

  public void modifyRow(SqlRow row, int visiblerowindex)
  {
    Model.modifyRow(row, Indexes[visiblerowindex]);
  }

  /** Compares two cells: numbers, dates and booleans by value, anything else as text. */
  protected int compare(Object a, Object b)
  {
    if (a == null && b == null) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Number && b instanceof Number)
    {
      double d1 = ((Number) a).doubleValue();
      double d2 = ((Number) b).doubleValue();
      return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
    }
    if (a instanceof Date && b instanceof Date)
    {
      return ((Date) a).compareTo((Date) b);
    }
    if (a instanceof Boolean && b instanceof Boolean)
    {
      return ((Boolean) a).compareTo((Boolean) b);
    }
    return TextCollator.compare(a.toString(), b.toString());
  }

  protected void sort(final int column, final boolean ascending)
  {
    Integer[] idx = new Integer[Indexes.length];
    for (int i = 0; i < idx.length; i++) idx[i] = Integer.valueOf(Indexes[i]);
    Arrays.sort(idx, new Comparator<Integer>() {
      public int compare(Integer r1, Integer r2)
      {
        int c = TableSorter.this.compare(Model.getValueAt(r1.intValue(), column), Model.getValueAt(r2.intValue(), column));
        if (c == 0) c = r1.intValue() - r2.intValue();
        return ascending ? c : -c;
      }
    });
    for (int i = 0; i < idx.length; i++) Indexes[i] = idx[i].intValue();
  }

  /** Sorts the view by the column. */
  public void sortByColumn(int column, boolean ascending)
  {
    LastSortedColumn = column;
    LastSortedState = ascending ? ASCENDING : DESCENDING;
    sort(column, ascending);
    fireTableChanged(new TableModelEvent(this));
  }

  /** A click on a header sorts by its column; clicking the sorted column again reverses it. */
  public void addMouseListenerToHeaderInTable(final JTable table)
  {
    table.setColumnSelectionAllowed(false);
    MouseAdapter listener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        if (!SortingEnabled || e.getClickCount() != 1 || e.getButton() != MouseEvent.BUTTON1) return;
        TableColumnModel columnmodel = table.getColumnModel();
        int viewcolumn = columnmodel.getColumnIndexAtX(e.getX());
        if (viewcolumn < 0) return;
        int column = table.convertColumnIndexToModel(viewcolumn);
        if (column < 0) return;
        boolean ascending = !(column == LastSortedColumn && LastSortedState == ASCENDING);
        Cursor old = table.getCursor();
        table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
          sortByColumn(column, ascending);
        }
        finally
        {
          table.setCursor(old);
        }
      }
    };
    JTableHeader th = table.getTableHeader();
    if (th != null) th.addMouseListener(listener);
  }
}
