/*
 * Provides a sortable, single-selection table whose columns can be hidden and shown again while
 * each full SqlRow is kept. Every row is stored whole in DataVector, and only its visible cells
 * are copied into a TableModel wrapped by a TableSorter, which is what the JTable displays;
 * Column_Indexes maps each visible column position back to its real index. Row methods take view
 * (sorted) row indexes and turn them into DataVector positions through the sorter. Changing
 * visibility builds a fresh model and sorter, after which the stored rows must be loaded again;
 * the nested dialog does this by setting every column's visibility, clearing the data and
 * re-adding each kept row.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.TableModel;
import telvilia.ext.client.TableSorter;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

/**
  * 
  * <p>Class 'Table2' extends 'Table' with the following features:</p>
  * <ul>
  *     <li>ability to define invisible columns,
  *     user can modify column visibility with a GUI (if requested)</li>
  *     <li>setting of a fixed size in pixels for a column</li>
  *     <li>single row selection</li>
  *     <li>sorting capability</li>
  * </ul>
  * 
  * <p>Developers should note the following:</p>
  * <ul>
  *     <li>The underlying data model (JTable::getModel) contains only the visible columns,
  *     the complete rows are kept in 'DataVector'</li>
  *     <li>'getValueAt()' and 'setValueAt()' use visible column indexes,
  *     'getCellValueAt()' and 'setCellValueAt()' use real column indexes</li>
  * </ul>
  * 
*/

public class Table2 extends Table {

   private static final int GAP = 0;
   /**
    * Model holding only the visible cells; a new instance replaces it on every visibility change,
    * so a reference obtained earlier through getExtTableModel no longer belongs to the displayed
    * table.
    */
   protected TableModel ExtTableModel;
   /**
    * Sorter that wraps ExtTableModel and is installed as this JTable's model; it maps view rows to
    * model rows and is also rebuilt on every visibility change.
    */
   protected TableSorter ExtTableSorter;
   /**
    * Owner and centering reference for the visibility dialog; taken from the assistant when an App
    * is given, otherwise null unless setParentFrame is called.
    */
   protected Frame ParentFrame;

   /**
    * Full rows, hidden cells included, in model order; positions here match the model rows, which
    * is why view row indexes go through getRealRowIndex before indexing it.
    */
   protected java.util.Vector DataVector;

   boolean[] Column_Visibility;
   protected String[] Column_Names;
   /**
    * Pixel width per real column; only the pixel constructor fills real values, the others store
    * 1, and it is read only when SizingType is 3.
    */
   int[] Column_Pixels;
   /**
    * Percent width per real column, filled only by the percent constructor and null otherwise.
    */
   int[] Column_Widths;
   /**
    * Preferred width per real column, null until setPreferredWidths receives an array.
    */
   int[] Column_Pref_Widths;
   /**
    * Maps a visible column position to its real column index; slots past the visible count hold
    * -1. Example: three columns with column 1 hidden give {0, 2, -1}.
    */
   int[] Column_Indexes;
   /**
    * Set only when an App is given; while null, no accessibility data is registered and the
    * visibility GUI cannot be enabled.
    */
   AppAssistant Ass;
   /**
    * Header listener installed by enableColumnVisibilityGUI and null while the GUI is off; it also
    * owns the dialog.
    */
   MA MouseClickOnHeaderListener = null;
   /**
    * When set, addRow, deleteRow, modifyRow and setData also call updateData with this panel,
    * rebuilding the view from the full rows.
    */
   protected JPanel TableHolderPanel;
   
   int SizingType; // 0: percent widths, 2: no preset widths, 3: fixed pixel widths

   /**
    * Entry shown in the dialog lists, pairing a column name with its real index; equality uses
    * both fields, so a freshly built object matches an existing list entry, which contains and
    * removeElement rely on.
    */
   class TableColumnObject {

      String Name;
      int Index;

      TableColumnObject(String name, int index) {
         Name = name;
         Index = index;
      }

      public boolean equals(Object other) {
         if (other == null) {
            return false;
         }
         if (!(other instanceof TableColumnObject)) {
            return false;
         }
         TableColumnObject otco = (TableColumnObject) other;
         return Name.equals(otco.Name) && Index == otco.Index;
      }

      /**
       * The dialog lists display the column name through this.
       */
      public String toString() {
         return Name;
      }
   }

   /**
    * Percent-sized table without an App, so the visibility dialog cannot be enabled on it.
    */
   public Table2(String[] columnnames, int[] columnwidths) {
      this(columnnames, columnwidths, (App) null);
   }

   /**
    * Percent sizing: columnwidths gives one percent per column and is read for every column, so it
    * must be at least as long as columnnames.
    */
   public Table2(String[] columnnames, int[] columnwidths, App app) {

      // The sorter has to exist before super runs, hence the static factory; the model it wraps is
      // read back below through getModel.
      super(CreateTableSorter(columnnames, columnwidths));

      if (app != null) {
         Ass = app.getAssistant();
      } 

      // Runs only after Ass is set, so the accessibility data can be registered.
      initialize();

      TableSorter tablesorter = (TableSorter) getModel();
      TableModel tablemodel = tablesorter.getModel();
      ExtTableSorter = tablesorter;
      ExtTableModel = tablemodel;

      Table2 table = this;

      // set custom cell renderer for the columns
      javax.swing.table.TableCellRenderer renderer = getTableCellRenderer();

      // Every column gets the renderer from the overridable getTableCellRenderer;
      // setColumnVisibility repeats this for the rebuilt columns.
      TableColumnModel tcm = getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++) {
         tcm.getColumn(i).setCellRenderer(renderer);
      }

      // Header clicks go to the sorter; with reordering off, view column positions stay equal to
      // model positions, which is what Column_Indexes maps.
      tablesorter.addMouseListenerToHeaderInTable(table);
      tablesorter.setMainApp(app);
      table.getTableHeader().setReorderingAllowed(false);

      // single row selection
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // size columns in percent
      SizingType = 0;

      // The model learns the sizing type before initTable applies the widths.
      tablemodel.setColumnSizingType(0);

      tablemodel.initTable(table);

      DataVector = new java.util.Vector();

      // One slot per real column, starting with all columns visible and the identity index
      // mapping.
      Column_Visibility = new boolean[tcm.getColumnCount()];
      Column_Names = new String[tcm.getColumnCount()];
      Column_Pixels = new int[tcm.getColumnCount()];
      Column_Widths = new int[tcm.getColumnCount()];
      Column_Indexes = new int[tcm.getColumnCount()];

      for (int j = 0; j < tcm.getColumnCount(); j++) {
         this.Column_Visibility[j] = true;
         this.Column_Names[j] = new String(columnnames[j]);
         this.Column_Pixels[j] = 1;
         this.Column_Widths[j] = columnwidths[j];
         this.Column_Indexes[j] = j;
      }

      // Without an assistant ParentFrame stays null unless setParentFrame supplies it.
      if (Ass != null) {
         ParentFrame = Ass.getParentFrame(this);
      }

   }

   /**
    * Percent sizing plus preferred widths; initTable runs a second time so the widths stored after
    * the first initialization take effect.
    */
   public Table2(String[] columnnames, int[] columnwidths, App app, int[] prefwidths) {
      this(columnnames, columnwidths, app);
      setPreferredWidths(prefwidths);
      // re-initialize so the preferred widths are applied
      ExtTableModel.initTable(this);
   }

   /**
    * Table without preset widths and without an App.
    */
   public Table2(String[] columnnames) {
      this(columnnames, (App) null);
   }

   /**
    * Sizing type 2 keeps no width array, so Column_Widths stays null and setColumnVisibility
    * passes no percents.
    */
   public Table2(final String[] columnnames, App app) {

      super(CreateTableSorter(columnnames));

      if (app != null) {
         Ass = app.getAssistant();

         app.getAssistant();
      }

      initialize();

      TableSorter tablesorter = (TableSorter) getModel();
      TableModel tablemodel = tablesorter.getModel();
      ExtTableSorter = tablesorter;
      ExtTableModel = tablemodel;

      Table2 t = this;

      // set custom cell renderer for the columns
      javax.swing.table.TableCellRenderer renderer = getTableCellRenderer();

      TableColumnModel tcm = t.getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++) {
         tcm.getColumn(i).setCellRenderer(renderer);
      }

      tablesorter.addMouseListenerToHeaderInTable(t);
      tablesorter.setMainApp(app);
      t.getTableHeader().setReorderingAllowed(false);

      // single row selection
      t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // size columns without preset widths
      SizingType = 2;

      tablemodel.setColumnSizingType(2);

      tablemodel.initTable(t);

      DataVector = new java.util.Vector();

      Column_Visibility = new boolean[tcm.getColumnCount()];
      Column_Names = new String[tcm.getColumnCount()];
      Column_Pixels = new int[tcm.getColumnCount()];
      Column_Widths = null;
      Column_Indexes = new int[tcm.getColumnCount()];

      for (int j = 0; j < tcm.getColumnCount(); j++) {
         this.Column_Visibility[j] = true;
         this.Column_Names[j] = new String(columnnames[j]);
         this.Column_Pixels[j] = 1;
         this.Column_Indexes[j] = j;
      }

      if (Ass != null) {
         ParentFrame = Ass.getParentFrame(this);
      }

   }

   /**
    * Pixel sizing: app must not be null because its assistant is used at once, and
    * columnwidthsinpixel needs one entry per column; the pixels are kept for getPreferredWidth and
    * for rebuilding after visibility changes.
    */
   public Table2(String[] columnnames, App app, int[] columnwidthsinpixel) {

      super(CreateTableSorter(columnnames));

      Ass = app.getAssistant();

      app.getAssistant();

      initialize();

      TableSorter tablesorter = (TableSorter) getModel();
      TableModel tablemodel = tablesorter.getModel();
      ExtTableSorter = tablesorter;
      ExtTableModel = tablemodel;

      Table2 t = this;

      // set custom cell renderer for the columns
      javax.swing.table.TableCellRenderer renderer = getTableCellRenderer();

      TableColumnModel tcm = getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++) {
         tcm.getColumn(i).setCellRenderer(renderer);
      }

      tablesorter.addMouseListenerToHeaderInTable(t);
      tablesorter.setMainApp(app);
      t.getTableHeader().setReorderingAllowed(false);

      // single row selection
      t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // size columns as pixels are set
      SizingType = 3;

      // Pixels are handed over before initTable, which then sizes the columns.
      tablemodel.setColumnSizesInPixel(columnwidthsinpixel);

      tablemodel.initTable(t);

      DataVector = new java.util.Vector();

      Column_Visibility = new boolean[tcm.getColumnCount()];
      Column_Names = new String[tcm.getColumnCount()];
      Column_Pixels = new int[tcm.getColumnCount()];
      Column_Widths = null;
      Column_Indexes = new int[tcm.getColumnCount()];

      for (int j = 0; j < tcm.getColumnCount(); j++) {
         this.Column_Visibility[j] = true;
         this.Column_Names[j] = new String(columnnames[j]);
         this.Column_Pixels[j] = columnwidthsinpixel[j];
         this.Column_Indexes[j] = j;
      }

      ParentFrame = Ass.getParentFrame(this);

   }

   /**
    * Hook called by each constructor once Ass is known; without an App it registers nothing.
    */
   protected void initialize() {
      if (Ass != null) {
         Ass.setAccessibility(this, "Táblázat", "Táblázat rejtett oszlopokkal", "telvilia.gui.Table2");
      } 
   }

   public void setParentFrame(Frame frame) {
      this.ParentFrame = frame;
   }

   public void setTableHolderPanel(JPanel tableholderpanel) {
      this.TableHolderPanel = tableholderpanel;
   }

   /**
    * Keeps a copy indexed by real column so setColumnVisibility can project it later, and passes
    * the given array to the current model; null clears the stored copy and leaves the model
    * untouched.
    */
   public void setPreferredWidths(int[] prefwidths) {

      if (prefwidths == null) {
         Column_Pref_Widths = null;
         return;
      }

      Column_Pref_Widths = new int[prefwidths.length];

      for (int i = 0; i < prefwidths.length; i++) {
         Column_Pref_Widths[i] = prefwidths[i];
      }

      ExtTableModel.setPreferredWidths(prefwidths);

   }

   /**
    * Static because they run inside the super(...) call, before the instance exists.
    */
   private static TableSorter CreateTableSorter(String[] columnnames) {
      return new TableSorter(new TableModel(columnnames));
   }

   private static TableSorter CreateTableSorter(String[] columnnames, int[] columnwidths) {
      return new TableSorter(new TableModel(columnnames, columnwidths));
   }

   /**
    * Overridable source of the cell renderer used at construction and after each visibility
    * change.
    */
   protected javax.swing.table.TableCellRenderer getTableCellRenderer() {
      return new TableCellRenderer();
   }

   /**
    * Changes one column and rebuilds the model at once; the new model is empty, so rows must be
    * loaded again afterwards, as applyChanges does with clearData and addRow.
    */
   public void setColumnVisibility(int colindex, boolean visible) {
      setColumnVisibility(colindex, visible, getTableCellRenderer());
   }

   /**
    * Resets the index map, collects names and width values of the visible columns in real order,
    * creates and installs a new TableModel and TableSorter, then reapplies renderers, header sort
    * listener, main app, sizing type, preferred widths and pixels before initTable.
    */
   protected void setColumnVisibility(int colindex, boolean visible, javax.swing.table.TableCellRenderer renderer) {

      Column_Visibility[colindex] = visible;

      int n = Column_Names.length;
      int i = 0;
      // Filling with -1 first leaves no stale real index in slots past the new visible count.
      for (i = 0; i < n; i++) {
         Column_Indexes[i] = -1;
      }

      int visiblecolumncount = getVisibleColumnCount();
      String[] columnnames = new String[visiblecolumncount];
      int[] columnpixels = new int[visiblecolumncount];
      int[] columnpercents = new int[visiblecolumncount];
      int[] columnprefwidths = new int[visiblecolumncount];
      int k = 0;

      // k counts visible columns, so the arrays fill in real column order. Example: visibility
      // {true, false, true} collects columns 0 and 2 and sets Column_Indexes to {0, 2, -1}.
      for (i = 0; i < n; i++) {
         if (getColumnVisibility(i)) {
            Column_Indexes[k] = i;
            columnnames[k] = Column_Names[i];
            if (Column_Pixels != null) {
               columnpixels[k] = Column_Pixels[i];
            } 
            if (Column_Widths != null) {
               columnpercents[k] = Column_Widths[i];
            } 
            if (Column_Pref_Widths != null) {
               columnprefwidths[k] = Column_Pref_Widths[i];
            } 
            k++;
         }
      }

      // Only percent sizing passes widths to the model constructor; types 2 and 3 get theirs, if
      // any, through the calls below.
      if (SizingType != 0) {
         ExtTableModel = new TableModel(columnnames);
      } else {
         ExtTableModel = new TableModel(columnnames, columnpercents);
      } 

      ExtTableSorter = new TableSorter(ExtTableModel);
      setModel(ExtTableSorter);

      // init comes from Table and runs after setModel, so it works on the new sorter.
      init();

      // set custom cell renderer for the columns
      TableColumnModel tcm = getColumnModel();
      for (i = 0; i < tcm.getColumnCount(); i++) {
         tcm.getColumn(i).setCellRenderer(renderer);
      }

      TableSorter tablesorter = ExtTableSorter;
      TableModel tablemodel = ExtTableModel;
      Table2 t = this;

      tablesorter.addMouseListenerToHeaderInTable(t);

      if (Ass != null) {
         tablesorter.setMainApp(Ass.getApp());
      }

      // apply the sizing type
      tablemodel.setColumnSizingType(SizingType);

      if (this.Column_Pref_Widths != null) {
         tablemodel.setPreferredWidths(columnprefwidths);
      }

      if (SizingType == 3) {
         tablemodel.setColumnSizesInPixel(columnpixels);
      }

      tablemodel.initTable(this);

      t.getTableHeader().setReorderingAllowed(false);

   }

   /**
    * Takes a real column index.
    */
   public boolean getColumnVisibility(int colindex) {
      return (Column_Visibility[colindex]);
   }

   /**
    * Hook asked by the dialog before hiding a column; returning false keeps that column visible
    * and names it in a message. This version allows every column.
    */
   protected boolean isColumnInvisibleEnabled(String columnname, int columnindex) {
      return true;
   }

   /**
    * Pixel sizing sums the pixels of visible columns, e.g. {100, 50, 80} with column 1 hidden
    * gives 180; other sizing types return the viewport preferred width.
    */
   public int getPreferredWidth() {

      if (SizingType != 3) {
         return getPreferredScrollableViewportSize().width;
      } 

      int n = Column_Names.length;
      int width = 0;

      for (int i = 0; i < n; i++) {
         if (Column_Visibility[i]) {
            width += Column_Pixels[i];
         }
      }

      return width;

   }

   public int getVisibleColumnCount() {

      int n = Column_Names.length;
      int k = 0;

      for (int i = 0; i < n; i++) {
         if (Column_Visibility[i]) {
            k++;
         }
      }

      return k;

   }

   public int getLastSortedColumnIndex() {
      return ExtTableSorter.getLastSortedColumnIndex();
   }

   public int getLastSortedColumnState() {
      return ExtTableSorter.getLastSortedColumnState();
   }

   /**
    * Repeats the last header sort: state 1 sorts descending and any other state ascending; nothing
    * happens when no column was sorted (index -1) or sorting is off.
    */
   public void reSortByLast() {
      if (this.getLastSortedColumnIndex() > -1 && ExtTableSorter.getSortingEnabled()) {
         boolean ascending = true;
         int i = getLastSortedColumnState();
         TableSorter sorter = ExtTableSorter;
         if (i == 1) {
            ascending = false;
         }
         ExtTableSorter.sortByColumn(getLastSortedColumnIndex(), ascending);
      } 
   }

   /**
    * Converts a view row to its model row, which is also its DataVector position.
    */
   public int getRealRowIndex(int visiblerowindex) {
      return ExtTableSorter.getRealRowIndex(visiblerowindex);
   }

   public int getVisibleRowIndex(int realrowindex) {
      return ExtTableSorter.getVisibleRowIndex(realrowindex);
   }

   /**
    * Takes a visible column position; positions past the visible count give -1.
    */
   public int getRealColumnIndex(int visiblecolindex) {
      return Column_Indexes[visiblecolindex];
   }

   /**
    * Linear search in Column_Indexes; -1 means the real column is hidden. Example: with map {0, 2,
    * -1}, real index 2 gives 1 and real index 1 gives -1.
    */
   public int getVisibleColumnIndex(int realcolindex) {

      int i = 0;
      int retval = -1;

      for (i = 0; i < Column_Indexes.length; i++) {
         if (Column_Indexes[i] == realcolindex) {
            retval = i;
            break;
         }
      }

      return retval;

   }

   /**
    * Returns the internal array itself, so changes by the caller alter the mapping.
    */
   public int[] getRealColumnIndexes() {
      return Column_Indexes;
   }

   /**
    * DataVector gets a new Vector rather than being emptied, so a reference held to the old one
    * keeps its rows, which applyChanges relies on.
    */
   public void clearData() {
      DataVector = new Vector();
      ExtTableModel.clearData();
   }

   public void setSortingEnabled(boolean enabled) {
      ExtTableSorter.setSortingEnabled(enabled);
   }

   public boolean getSortingEnabled() {
      return ExtTableSorter.getSortingEnabled();
   }

   /**
    * Stores the full row, then adds to the model a copy holding only the visible cells with the
    * same SqlRow index; i runs over newrow's cells and indexes Column_Visibility, so a row may not
    * have more cells than there are columns.
    */
   public void addRow(SqlRow newrow) {

      DataVector.addElement(newrow);

      SqlRow row = new SqlRow(newrow.getIndex());
      int n = newrow.size();

      for (int i = 0; i < n; i++) {
         if (getColumnVisibility(i)) {
            row.addElement(newrow.getCellValueAt(i));
         }
      }

      ExtTableModel.addRow(row);

      // update the view automatically if wished
      if (TableHolderPanel != null) {
         // With a holder panel every stored row is projected again and the view rebuilt with the
         // current sizing type.
         updateData(DataVector, TableHolderPanel, SizingType);
      }

   }

   /**
    * rowindex is a view row; its DataVector position is looked up before the sorter deletes the
    * row, since the deletion changes that mapping.
    */
   public void deleteRow(int rowindex) {
      DataVector.remove(ExtTableSorter.getRealRowIndex(rowindex));
      ExtTableSorter.deleteRow(rowindex);
      if (TableHolderPanel != null) {
         updateData(DataVector, TableHolderPanel, SizingType);
      }

   }

   /**
    * Replaces the full row at the model position of view row rowindex and gives the sorter a copy
    * restricted to visible cells.
    */
   public void modifyRow(SqlRow newrow, int rowindex) {
      DataVector.setElementAt(newrow, ExtTableSorter.getRealRowIndex(rowindex));

      SqlRow row = new SqlRow(newrow.getIndex());
      int n = newrow.size();

      for (int i = 0; i < n; i++) {
         if (getColumnVisibility(i)) {
            row.addElement(newrow.getCellValueAt(i));
         }
      }

      ExtTableSorter.modifyRow(row, rowindex);
      if (TableHolderPanel != null) {
         updateData(DataVector, TableHolderPanel, SizingType);
      }

   }

   /**
    * Returns the stored full row object itself, hidden cells included, for a view row index.
    */
   public SqlRow getRowAt(int rowindex) {
      int realindex = ExtTableSorter.getRealRowIndex(rowindex);
      return (SqlRow) DataVector.elementAt(realindex);
   }

   /**
    * colindex is a real column index; the stored row is changed in place, then modifyRow refreshes
    * its visible copy.
    */
   public void setCellValueAt(int rowindex, int colindex, Object value) {
      SqlRow row = getRowAt(rowindex);
      row.setCellValueAt(colindex, value);
      modifyRow(row, rowindex);
   }

   public Object getCellValueAt(int rowindex, int colindex) {
      SqlRow row = getRowAt(rowindex);
      return row.getCellValueAt(colindex);
   }

   public String getCellValueAtAsString(int rowindex, int colindex) {
      SqlRow row = getRowAt(rowindex);
      return row.getCellValueAtAsString(colindex);
   }

   /**
    * Reads through the sorter, so rowindex is a view row and the column a visible position; hidden
    * cells cannot be reached this way.
    */
   public Object getValueAt(int rowindex, int visiblecolindex) {
      return ExtTableSorter.getValueAt(rowindex, visiblecolindex);
   }

   public String getValueAtAsString(int rowindex, int visiblecolindex) {
      return ExtTableSorter.getValueAtAsString(rowindex, visiblecolindex);
   }

   /**
    * Writes through the sorter using a visible column position.
    */
   public void setValueAt(Object aValue, int rowindex, int visiblecolindex) {
      ExtTableSorter.setValueAt(aValue, rowindex, visiblecolindex);
   }

   // modify: add rows, do not include invisible columns
   public void setData(java.util.Vector newdata) {

      // The caller's vector becomes DataVector itself, so later addRow, deleteRow and modifyRow
      // change it.
      DataVector = newdata;
      java.util.Vector newrows = new java.util.Vector();

      int m = newdata.size();
      int n = Column_Names.length;

      // Each row is projected to its visible cells, keeping its SqlRow index; an empty vector
      // gives an empty table.
      for (int j = 0; j < m; j++) {

         SqlRow origrow = (SqlRow) newdata.elementAt(j);
         SqlRow newrow = new SqlRow(origrow.getIndex());

         for (int i = 0; i < n; i++) {
            if (getColumnVisibility(i)) {
               newrow.addElement(origrow.getCellValueAt(i));
            } 
         }

         newrows.addElement(newrow);

      }

      super.setData(newrows);

      if (this.TableHolderPanel != null) {
         updateData(DataVector, TableHolderPanel, SizingType);
      }

   }

   // modify: add rows, do not include invisible columns
   public void updateData(java.util.Vector newdata, JPanel panel) {

      // Same projection as setData, handed to Table's updateData together with the panel.
      DataVector = newdata;
      java.util.Vector newrows = new java.util.Vector();

      int m = newdata.size();
      int n = Column_Names.length;

      for (int j = 0; j < m; j++) {

         SqlRow origrow = (SqlRow) newdata.elementAt(j);
         SqlRow newrow = new SqlRow(origrow.getIndex());

         for (int i = 0; i < n; i++) {
            if (getColumnVisibility(i)) {
               newrow.addElement(origrow.getCellValueAt(i));
            } 
         }

         newrows.addElement(newrow);
      }

      super.updateData(newrows, panel);
   }

   // modify: add rows, do not include invisible columns
   public void updateData(java.util.Vector newdata, JPanel panel, int type) {

      // Same projection, passing the sizing type on to Table's updateData; the row methods call
      // this with DataVector itself.
      DataVector = newdata;
      java.util.Vector newrows = new java.util.Vector();

      int m = newdata.size();
      int n = Column_Names.length;

      for (int j = 0; j < m; j++) {

         SqlRow origrow = (SqlRow) newdata.elementAt(j);
         SqlRow newrow = new SqlRow(origrow.getIndex());

         for (int i = 0; i < n; i++) {
            if (getColumnVisibility(i)) {
               newrow.addElement(origrow.getCellValueAt(i));
            } 
         }

         newrows.addElement(newrow);
      }

      super.updateData(newrows, panel, type);

   }

   /**
    * One listener handles both mouse and key events on the header; without an App it throws
    * UnsupportedOperationException, because the dialog needs the assistant. Disabling removes and
    * drops the listener, and the dialog with it.
    */
   public void enableColumnVisibilityGUI(boolean enabled) {

      if (Ass == null) {
         throw new java.lang.UnsupportedOperationException("Use the proper constructor with providing App object");
      } 
      if (enabled) {
         MouseClickOnHeaderListener = new MA(this);
         getTableHeader().addMouseListener(MouseClickOnHeaderListener);
         getTableHeader().addKeyListener(MouseClickOnHeaderListener);
      } else if (MouseClickOnHeaderListener != null) {
         getTableHeader().removeMouseListener(MouseClickOnHeaderListener);
         getTableHeader().removeKeyListener(MouseClickOnHeaderListener);
         MouseClickOnHeaderListener = null;
      } 

   }

   /**
    * Opens the dialog from code; does nothing while the GUI is disabled.
    */
   public void showColumnVisibilityDialog() {

      if (MouseClickOnHeaderListener != null) {
         MouseClickOnHeaderListener.showDialog();
      } 

   }

   public TableModel getExtTableModel() {
      return ExtTableModel;
   }

   @Override
   public void updateUI() {

      // The dialog is a separate window, so its look and feel is refreshed explicitly after the
      // table's own.
      super.updateUI();
      if (MouseClickOnHeaderListener != null && MouseClickOnHeaderListener.Dialog != null) {
         SwingUtilities.updateComponentTreeUI(MouseClickOnHeaderListener.Dialog);
      }

   }

   /**
    * Header listener: a popup trigger or a single right click, on release or on click, or the
    * numeric keypad 0 key while the header has focus, opens the visibility dialog.
    */
   static class MA extends KeyAdapter implements MouseListener {

      D Dialog;
      private final Table2 table;

      MA(Table2 table) {
         this.table = table;
      }

      public void mouseReleased(MouseEvent e) {

         if (e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)) {
            showDialog();
         } 

      }

      public void mouseClicked(MouseEvent e) {

         if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
            showDialog();
         } 

      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void keyPressed(KeyEvent e) {

         int keycode = e.getKeyCode();
         if (keycode == KeyEvent.VK_NUMPAD0) {
            showDialog();
         } 

      }

      /**
       * The dialog is built once and reused; being modal, its setVisible blocks until OK or Cancel
       * hides it, and only then does applyChanges read the answer.
       */
      private void showDialog() {

         if (Dialog == null) {
            Dialog = new D(table);
         }

         Dialog.showDialog();
         Dialog.applyChanges();

      }

   }

   /**
    * Modal dialog with a hidden list on the left and a visible list on the right, moved between by
    * arrow buttons or double clicks; Answer is 0 after OK and 1 after Cancel, and starts at 0.
    */
   static class D extends JDialog {

      JButton OkButton;
      JButton CancelButton;
      int Answer;

      List NonVisibleList;
      DefaultListModel NonVisibleListModel;
      java.util.Vector NonVisibleColumns;

      List VisibleList;
      DefaultListModel VisibleListModel;
      java.util.Vector VisibleColumns;

      JButton AddButton;
      JButton RemoveButton;
      private final Table2 table;

      D(Table2 table) {

         super(table.ParentFrame, "", true);
         this.table = table;

         setResizable(false);
         // Closing the window does nothing, so the dialog is left through OK or Cancel, each of
         // which sets Answer.
         setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

         ButtonPanel buttonpanel = new ButtonPanel();

         OkButton = ButtonFactory.CreateButton(ButtonFactory.OK, table.Ass.getApp(), "OK", "művelet elvégzése", "telvilia.gui.Table2#OkButton");
         buttonpanel.add(OkButton);
         OkButton.addActionListener(
                 new ActionListener() {
                     @Override
                    public void actionPerformed(ActionEvent e) {
                       Answer = 0;
                       setVisible(false);
                    }
                 }
         );

         CancelButton = ButtonFactory.CreateButton(ButtonFactory.CANCEL, table.Ass.getApp(), "mégsem", "bezárja ezt az ablakot", "telvilia.gui.Table2#CancelButton");
         buttonpanel.add(CancelButton);
         CancelButton.addActionListener(
                 new ActionListener() {
                     @Override
                    public void actionPerformed(ActionEvent e) {
                       Answer = 1;
                       setVisible(false);
                    }
                 }
         );

         // create main panel
         Container c = getContentPane();
         c.setLayout(new BorderLayout());
         c.add(this.createMainPanel(), BorderLayout.CENTER);
         c.add(buttonpanel, BorderLayout.SOUTH);

         c.validate();

      }

      /**
       * Builds the two-list layout; selection changes refresh the button states, and a double
       * click selects the item under the pointer and moves it to the other list.
       */
      private JPanel createMainPanel() {

         AddButton = ButtonFactory.CreateButton(ButtonFactory.NEXT_16, table.Ass.getApp(), null, "hozzáadás nyomógomb", "telvilia.gui.Table2#AddButton");
         AddButton.setActionCommand("AddButton");
         AddButton.addActionListener(
                 new ActionListener() {
                     @Override
                    public void actionPerformed(ActionEvent e) {
                       addVisible();
                    }
                 }
         );

         RemoveButton = ButtonFactory.CreateButton(ButtonFactory.PREV_16, table.Ass.getApp(), null, "eltávolítás nyomógomb", "telvilia.gui.Table2#RemoveButton");
         RemoveButton.setActionCommand("RemoveButton");
         RemoveButton.addActionListener(
                 new ActionListener() {
                     @Override
                    public void actionPerformed(ActionEvent e) {
                       removeVisible();
                    }
                 }
         );

         // panel for the invisible columns
         NonVisibleListModel = new DefaultListModel();
         NonVisibleList = new List(NonVisibleListModel);
         table.Ass.setAccessibility(NonVisibleList, "rejtett oszlopok", "rejtett oszlopok (lista)", "telvilia.gui.Table2#NonVisibleList");
         NonVisibleList.addListSelectionListener(
                 new ListSelectionListener() {
                     @Override
                    public void valueChanged(ListSelectionEvent e) {
                       updateView();
                    }
                 }
         );
         NonVisibleList.addMouseListener(
                 new MouseAdapter() {
                     @Override
                    public void mouseClicked(MouseEvent e) {
                       if (e.getClickCount() == 2) {
                          // Any exception from selecting or moving the clicked item is swallowed.
                          try {
                             int index = NonVisibleList.locationToIndex(e.getPoint());
                             NonVisibleList.setSelectedIndex(index);
                             addVisible();
                          } catch (Exception exc) {
                          }
                       }
                    }
                 }
         );

         // panel for the visible columns
         VisibleListModel = new DefaultListModel();
         VisibleList = new List(VisibleListModel);
         table.Ass.setAccessibility(VisibleList, "látható oszlopok", "látható oszlopok (lista)", "telvilia.gui.Table2#VisibleList");
         VisibleList.addListSelectionListener(
                 new ListSelectionListener() {
                     @Override
                    public void valueChanged(ListSelectionEvent e) {
                       updateView();
                    }
                 }
         );
         VisibleList.addMouseListener(
                 new MouseAdapter() {
                     @Override
                    public void mouseClicked(MouseEvent e) {
                       if (e.getClickCount() == 2) {
                          try {
                             int index = VisibleList.locationToIndex(e.getPoint());
                             VisibleList.setSelectedIndex(index);
                             removeVisible();
                          } catch (Exception exc) {
                          }
                       }
                    }
                 }
         );

         // Both lists show one row per column, capped at 10; more entries scroll.
         int count = table.Column_Names.length;
         if (count > 10) {
            count = 10;
         }
         NonVisibleList.setVisibleRowCount(count);
         VisibleList.setVisibleRowCount(count);

         JPanel cell1 = new JPanel(new BorderLayout());
         cell1.add(new JLabel(table.Ass.translateIt("Rejtett oszlopok:")), BorderLayout.NORTH);
         cell1.add(new JScrollPane(NonVisibleList), BorderLayout.CENTER);

         // Four-row grid with a spacer label above each arrow button.
         int rows = 4;
         int columns = 1;

         JPanel grid = new JPanel(new GridLayout(rows, columns));
         grid.add(new JLabel("   "));
         grid.add(AddButton);
         grid.add(new JLabel("   "));
         grid.add(RemoveButton);

         JPanel cell2 = new JPanel(new FlowLayout());
         cell2.add(grid, BorderLayout.CENTER);

         JPanel cell3 = new JPanel(new BorderLayout());
         cell3.add(new JLabel(table.Ass.translateIt("Látható oszlopok:")), BorderLayout.NORTH);
         cell3.add(new JScrollPane(VisibleList), BorderLayout.CENTER);

         JPanel line = new JPanel(new BorderLayout());
         line.add(cell1, BorderLayout.WEST);
         line.add(cell2, BorderLayout.CENTER);
         line.add(cell3, BorderLayout.EAST);
         line.setBorder(GUI_.GetEmptyBorder());

         JPanel panel = new JPanel(new BorderLayout());
         panel.add(line, BorderLayout.CENTER);

         return panel;

      }

      /**
       * Moves every selected hidden column to the end of the visible list; list order does not
       * affect the table, since applyChanges walks the columns by real index.
       */
      final void addVisible() {

         Object[] items = NonVisibleList.getSelectedValues();
         int n = items.length;

         for (int i = 0; i < n; i++) {

            TableColumnObject tco = (TableColumnObject) items[i];

            synchronized (this.VisibleList) {
               if (!VisibleListModel.contains(tco)) {
                  VisibleListModel.addElement(tco);
               }
            }

            synchronized (this.NonVisibleList) {
               if (NonVisibleListModel.contains(tco)) {
                  NonVisibleListModel.removeElement(tco);
               }
            }

         }

         updateView();

      }

      /**
       * Columns refused by isColumnInvisibleEnabled are named in a message; if no allowed column
       * remains, or the allowed ones would hide every visible column, nothing moves. Example: 3
       * visible, all 3 selected and allowed gives yes size 3 >= 3, so it returns unchanged.
       */
      final void removeVisible() {

         Object[] items = VisibleList.getSelectedValues();
         int n = items.length;

         // A single visible column can never be hidden.
         if (VisibleListModel.size() == 1) {
            return;
         }

         java.util.Vector yes = new Vector();
         java.util.Vector no = new Vector();

         for (int i = 0; i < n; i++) {
            TableColumnObject tco = (TableColumnObject) items[i];
            if (table.isColumnInvisibleEnabled(tco.Name, tco.Index)) {
               yes.addElement(tco);
            } else {
               no.addElement(tco);
            }
         }

         // One tab-indented line per refused name goes into the message.
         if (no.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(UTIL_.CRLF);
            n = no.size();
            for (int i = 0; i < n; i++) {
               TableColumnObject tco = (TableColumnObject) no.elementAt(i);
               sb.append(UTIL_.TAB);
               sb.append(tco.Name);
               sb.append(UTIL_.CRLF);
            }
            Object[] args = {sb.toString()};
            String message = table.Ass.translateIt("A következő oszlopok nem rejthetők el: {0}", args);
            table.Ass.normalAppMessage(table, message);
         }

         if (yes.size() < 1 || yes.size() >= VisibleListModel.size()) {
            return;
         }

         n = yes.size();

         for (int i = 0; i < n; i++) {

            TableColumnObject tco = (TableColumnObject) yes.elementAt(i);

            synchronized (this.VisibleList) {
               if (VisibleListModel.contains(tco)) {
                  VisibleListModel.removeElement(tco);
               }
            }

            synchronized (this.NonVisibleList) {
               if (!NonVisibleListModel.contains(tco)) {
                  NonVisibleListModel.addElement(tco);
               }
            }

         }

         updateView();

      }

      /**
       * A lone hidden column is selected automatically; Remove needs a selection and at least two
       * visible columns, Add needs a hidden selection.
       */
      final void updateView() {

         int all = NonVisibleListModel.size();
         if (all == 1) {
            NonVisibleList.setSelectedIndex(0);
         }

         Object[] items = VisibleList.getSelectedValues();
         int selectedcount = items.length;
         boolean enabled = selectedcount != 0;
         RemoveButton.setEnabled(enabled);

         items = NonVisibleList.getSelectedValues();
         selectedcount = items.length;
         enabled = selectedcount != 0;
         AddButton.setEnabled(enabled);

         all = VisibleListModel.size();
         if (all == 1) {
            RemoveButton.setEnabled(false);
         }

      }

      /**
       * Refills both lists from the table's current visibility each time, so edits left behind by
       * a Cancel are dropped.
       */
      private void beforeShowInit() {

         NonVisibleListModel.removeAllElements();
         VisibleListModel.removeAllElements();

         int n = table.Column_Names.length;

         for (int i = 0; i < n; i++) {
            TableColumnObject tco = table.new TableColumnObject(table.Column_Names[i], i);
            if (table.getColumnVisibility(i)) {
               VisibleListModel.addElement(tco);
            } else {
               NonVisibleListModel.addElement(tco);
            }
         }

         updateView();

      }

      /**
       * Buttons are re-enabled, lists refilled, and the window sized and centered on ParentFrame
       * before the blocking setVisible.
       */
      void showDialog() {
         setTitle(table.Ass.translateIt("Oszlopok láthatósága"));
         OkButton.setEnabled(true);
         CancelButton.setEnabled(true);
         this.beforeShowInit();
         pack();
         setLocationRelativeTo(table.ParentFrame);
         setVisible(true);
      }

      /**
       * On OK it keeps a reference to the current rows, sets each column's visibility from the
       * visible list (each call rebuilds the model), then clears the table and re-adds each kept
       * row through addRow, which projects it onto the new columns. The reference must be taken
       * before clearData replaces DataVector; Cancel changes nothing.
       */
      void applyChanges() {

         // apply visible change
         if (Answer == 0) {

            Vector v = table.DataVector;
            int m = v.size();

            int n = table.Column_Names.length;

            for (int i = 0; i < n; i++) {
               // A new object with the same name and index equals the list entry, so contains
               // finds it.
               TableColumnObject tco = table.new TableColumnObject(table.Column_Names[i], i);
               if (this.VisibleListModel.contains(tco)) {
                  table.setColumnVisibility(i, true);
               } else {
                  table.setColumnVisibility(i, false);
               }
            }

            table.clearData();

            for (int j = 0; j < m; j++) {
               SqlRow row = (SqlRow) v.elementAt(j);
               table.addRow(row);
            }

         }
      }
   }
}
