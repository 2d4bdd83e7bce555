package telvilia.ext.client;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import telvilia.sql.SqlRow;

/**
 * The table model of the framework's tables: named columns, rows of SqlRow, and the way the
 * columns are sized (0: percent widths, 2: no preset widths, 3: fixed pixel widths).
 */
public class TableModel extends AbstractTableModel
{
  protected String[] ColumnNames;
  /** Percent widths (sizing type 0) */
  protected int[] ColumnWidths;
  /** Pixel widths (sizing type 3) */
  protected int[] ColumnPixels;
  protected int[] PreferredWidths;
  protected int SizingType = 2;
  protected Vector Data = new Vector();

  public TableModel(String[] columnnames)
  {
    ColumnNames = columnnames;
  }

  public TableModel(String[] columnnames, int[] columnwidths)
  {
    ColumnNames = columnnames;
    ColumnWidths = columnwidths;
    SizingType = 0;
  }

  /** The framework model under the table's model (itself or the one its TableSorter sorts).
   * @throws ClassCastException if the table has another kind of model */
  public static TableModel GetTableModelOfTable(JTable table)
  {
    javax.swing.table.TableModel model = table.getModel();
    if (model instanceof TableSorter)
    {
      model = ((TableSorter) model).getModel();
    }
    return (TableModel) model;
  }

  public int getColumnCount()
  {
    return ColumnNames.length;
  }

  public String getColumnName(int column)
  {
    return ColumnNames[column];
  }

  public int getRowCount()
  {
    return Data.size();
  }

  public Object getValueAt(int row, int column)
  {
    SqlRow r = (SqlRow) Data.elementAt(row);
    if (column >= r.size()) return null;
    return r.getCellValueAt(column);
  }

  /** The cell as text; "" for a missing cell. */
  public String getValueAtAsString(int row, int column)
  {
    Object o = getValueAt(row, column);
    return o == null ? "" : o.toString();
  }

  public void setValueAt(Object value, int row, int column)
  {
    ((SqlRow) Data.elementAt(row)).setCellValueAt(column, value);
    fireTableCellUpdated(row, column);
  }

  public SqlRow getRow(int row)
  {
    return (SqlRow) Data.elementAt(row);
  }

  public void addRow(SqlRow row)
  {
    Data.addElement(row);
    fireTableRowsInserted(Data.size() - 1, Data.size() - 1);
  }

  public void deleteRow(int row)
  {
    Data.removeElementAt(row);
    fireTableRowsDeleted(row, row);
  }

  public void modifyRow(SqlRow newrow, int row)
  {
    Data.setElementAt(newrow, row);
    fireTableRowsUpdated(row, row);
  }

  public void clearData()
  {
    Data = new Vector();
    fireTableDataChanged();
  }

  /** The rows (SqlRow) to show; the vector is copied. */
  public void setData(Vector newdata)
  {
    Data = new Vector(newdata);
    fireTableDataChanged();
  }

  /** Sets the rows and fits the columns of the table again, then lays out the panel. */
  public void updateData(Vector newdata, JTable table, JPanel panel)
  {
    updateData(newdata, table, panel, SizingType);
  }

  public void updateData(Vector newdata, JTable table, JPanel panel, int type)
  {
    setData(newdata);
    SizingType = type;
    initTable(table);
    if (panel != null)
    {
      panel.revalidate();
      panel.repaint();
    }
  }

  public void setColumnSizingType(int type)
  {
    SizingType = type;
  }

  public int getColumnSizingType()
  {
    return SizingType;
  }

  public void setColumnSizesInPixel(int[] pixels)
  {
    ColumnPixels = pixels;
    SizingType = 3;
  }

  public void setPreferredWidths(int[] prefwidths)
  {
    PreferredWidths = prefwidths;
  }

  /** Sizes the columns of the table by the sizing type. */
  public void initTable(JTable table)
  {
    TableColumnModel tcm = table.getColumnModel();
    int n = Math.min(tcm.getColumnCount(), ColumnNames.length);
    if (SizingType == 3 && ColumnPixels != null)
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      for (int i = 0; i < n && i < ColumnPixels.length; i++)
      {
        TableColumn column = tcm.getColumn(i);
        column.setPreferredWidth(ColumnPixels[i]);
        column.setWidth(ColumnPixels[i]);
      }
    }
    else if (SizingType == 0 && ColumnWidths != null)
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      int total = table.getWidth() > 0 ? table.getWidth() : table.getPreferredScrollableViewportSize().width;
      for (int i = 0; i < n && i < ColumnWidths.length; i++)
      {
        int w = total * ColumnWidths[i] / 100;
        if (PreferredWidths != null && i < PreferredWidths.length && PreferredWidths[i] > 0)
        {
          w = PreferredWidths[i];
        }
        tcm.getColumn(i).setPreferredWidth(Math.max(w, 1));
      }
    }
    else
    {
      table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      if (PreferredWidths != null)
      {
        for (int i = 0; i < n && i < PreferredWidths.length; i++)
        {
          tcm.getColumn(i).setPreferredWidth(PreferredWidths[i]);
        }
      }
    }
  }
}
