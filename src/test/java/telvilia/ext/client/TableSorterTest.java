package telvilia.ext.client;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import telvilia.sql.SqlRow;

public class TableSorterTest
{
  private static SqlRow row(int i, String name, int n)
  {
    SqlRow r = new SqlRow(i);
    r.addElement(name);
    r.addElement(Integer.valueOf(n));
    return r;
  }

  @Test
  public void sortsByColumnAndMapsRowsBothWays()
  {
    TableModel model = new TableModel(new String[] { "N\u00e9v", "Sz\u00e1m" });
    TableSorter sorter = new TableSorter(model);
    Vector rows = new Vector();
    rows.add(row(0, "\u00c1gnes", 10));
    rows.add(row(1, "Zolt\u00e1n", 2));
    rows.add(row(2, "Bence", 33));
    model.setData(rows);
    assertEquals(-1, sorter.getLastSortedColumnIndex());

    sorter.sortByColumn(1, true);   // numbers by value, not as text
    assertEquals("Zolt\u00e1n", sorter.getValueAtAsString(0, 0));
    assertEquals("Bence", sorter.getValueAtAsString(2, 0));
    assertEquals(1, sorter.getRealRowIndex(0));
    assertEquals(0, sorter.getVisibleRowIndex(1));

    sorter.sortByColumn(0, false);  // text by the collator, descending
    assertEquals(TableSorter.DESCENDING, sorter.getLastSortedColumnState());
    assertEquals("Zolt\u00e1n", sorter.getValueAtAsString(0, 0));
    assertEquals("\u00c1gnes", sorter.getValueAtAsString(2, 0));

    // a row added to the model is placed by the last sort
    model.addRow(row(3, "Csaba", 5));
    assertEquals("Csaba", sorter.getValueAtAsString(1, 0));
    sorter.deleteRow(0);
    assertEquals(3, model.getRowCount());
    assertEquals("Bence", sorter.getValueAtAsString(1, 0));
  }
}
