/*
 * Shows the rows of one database table in a sortable Swing table and turns mouse and key input
 * into view, new, same-as, modify and delete requests sent to the schema manager. At construction,
 * resolveParams reads the schema manager's parameters into a row filter, an extra WHERE fragment
 * and a sort column, which doLoadTable then uses to build its query. Loading first selects only
 * the unique ID column, then fetches each full record by ID and keeps it in LastLoadedRecords, in
 * load order. The edit helpers write cell values back into those kept records as new values, and
 * the nested renderer swaps code values for names looked up in another table.
 */
package telvilia.dat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.ext.client.TableModel;
import telvilia.gui.InputField;
import telvilia.gui.PopupMenu;
import telvilia.gui.Table2;
import telvilia.sql.DBField;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.sql.client.Restriction;
import telvilia.sql.client.Restrictions;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class Table3 extends Table2 implements MouseListener,KeyListener
{
  /**
   * The DBFields, VisualFields and InputFields arrays run in parallel and are indexed by real
   * (model) column index, so entry i of each describes the same column.
   */
  protected DBField[] DBFields;
  protected VisualField[] VisualFields;
  protected InputField[] InputFields;
  protected InputManager InputManager;
  protected SchemaManager_2 SchemaManager;
  /**
   * Stays null when the parameters hold no TableRelation entries; doLoadTable then adds no column
   * filters.
   */
  protected SqlColumnSet Relation = null;
  /**
   * Holds the TableWhereAnd text with the login placeholders already filled in; the search-panel
   * placeholders stay until doLoadTable.
   */
  protected String RelationWhereAnd = null;
  protected JPanel HolderPanel;
  protected PopupMenu MenuPopup;
  protected PopupMenu HolderMenuPopup;

  /**
   * Holds one SqlColumnSet per loaded row, in the order the query returned them, so an index here
   * is a load index, not a view row.
   */
  protected Vector LastLoadedRecords;
  /**
   * Kept together with UniqNameOnSearchPanel so doReloadTable can repeat the last load with the
   * same search-panel selection.
   */
  protected Object IDOnSearchPanel;
  protected String UniqNameOnSearchPanel;
  protected String DefaultOrderFieldName;

  /**
   * The fields must be assigned before resolveParams, because it reads SchemaManager and
   * InputManager. createPopupMenu runs before the customizePopupMenu hook, so a subclass can
   * change the finished menus.
   */
  public Table3(String[] columnnames, App app, DBField[] dbfields, VisualField[] visualfields, InputField[] inputfields, InputManager inputmanager, SchemaManager_2 schemamanager, JPanel holderpanel)
    throws Exception
  {
    super(columnnames, app);
    setShowGrid(true);
    setSortingEnabled(true);
    enableColumnVisibilityGUI(true);
    this.DBFields = dbfields;
    this.VisualFields = visualfields;
    this.InputFields = inputfields;
    this.InputManager = inputmanager;
    this.SchemaManager = schemamanager;
    this.HolderPanel = holderpanel;
    resolveParams();
    createPopupMenu();
    customizePopupMenu();
    addMouseListener(this);
    addKeyListener(this);
  }

  /**
   * Any exception thrown here propagates out of the constructor, so a bad parameter stops the
   * table from being built.
   */
  protected void resolveParams()
    throws Exception
  {
    Relation = null;
    RelationWhereAnd = null;
    StringBuffer error = new StringBuffer();
    Properties params = SchemaManager.getParams();
    App app = SchemaManager.getAssistant().getApp();
    // Each restriction read from the TableRelation parameter becomes one parametric WHERE column,
    // provided its field name is known to the model.
    Restrictions restrictions = new Restrictions(params, "TableRelation", app);
    int n = restrictions.size();
    if(n > 0)
    {
      Relation = new SqlColumnSet();
      for(int i = 0; i < n; i++)
      {
        Restriction restriction = restrictions.getRestrictionAt(i);
        DBField field = InputManager.getDBOModel().getDBField(restriction.FieldName);
        if(field != null)
        {
          Relation.addForWhereColumnParametric(field, restriction.Value, restriction.WhereType);
        }
        else
        {
          error.append("Bad 'TableRelation' parameter, field not exists: ");
          error.append(restriction.FieldName);
          error.append(" ");
          error.append("(");
          error.append(restriction.toString());
          error.append(")");
        }
      }
    }

    // Unknown fields are collected first and thrown together after the loop, so a single message
    // lists every bad TableRelation entry.
    if(error.length() > 0)
      throw new IllegalArgumentException(error.toString());

    // ''TableWhereAnd'' support
    if(params.getProperty("TableWhereAnd") != null)
    {
      String whereand = params.getProperty("TableWhereAnd");
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserCode@@", "" + app.getLoginUserCode());
      // The user name is quote-doubled and wrapped in quotes, so a name ab'c is inserted as
      // 'ab''c'. The user code and the group IDs are inserted without quotes.
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserName@@", "'" + escapeSqlLiteral(app.getLoginUserName()) + "'");
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserGroupIDs@@", app.getLoginUserGroupIDs());
      RelationWhereAnd = new String(whereand);
    }

    // TableDefaultOrder
    InputManager im = getInputManager();
    if(params.getProperty("TableDefaultOrder") != null)
    {
      String fieldname = params.getProperty("TableDefaultOrder");
      // The configured name is passed through FQNameAmend and must resolve to a known DBField;
      // otherwise construction fails, naming the amended column.
      String fieldfqname = FillFactory.FQNameAmend(fieldname, im);
      DBField dbf = im.getDBField(fieldfqname);
      if(dbf == null)
        throw new IllegalArgumentException("Bad parameter 'TableDefaultOrder', unknown column: " + fieldfqname);
      DefaultOrderFieldName = fieldfqname;
    }
    else
    {
      // With no TableDefaultOrder, rows are ordered by the model's unique-name field.
      DefaultOrderFieldName = im.getDBOModel().getUniqNameField().getFQName();
    }
  }

  /**
   * Both menus call startOperation with the operation codes listed above it. The holder-panel menu
   * offers only code 1, because clicks on empty space have no row to act on.
   */
  protected void createPopupMenu()
  {
    AppAssistant ass = SchemaManager.getAssistant();
    // MenuPopup
    MenuPopup = new PopupMenu();
    JMenuItem newitem = new JMenuItem(ass.translateIt("új"));
    newitem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          startOperation(1);
        }
      }
      );
    MenuPopup.add(newitem);
    JMenuItem sameasitem = new JMenuItem(ass.translateIt("olyan, mint"));
    sameasitem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          startOperation(2);
        }
      }
      );
    MenuPopup.add(sameasitem);
    JMenuItem modifyitem = new JMenuItem(ass.translateIt("módosítás"));
    modifyitem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          startOperation(3);
        }
      }
      );
    MenuPopup.add(modifyitem);

    JMenuItem deleteitem = new JMenuItem(ass.translateIt("törlés"));
    deleteitem.addActionListener(
        new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        startOperation(4);
      }
    }
    );
    MenuPopup.add(deleteitem);

    // HolderMenuPopup
    HolderMenuPopup = new PopupMenu();
    JMenuItem newitem2 = new JMenuItem(ass.translateIt("új"));
    newitem2.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          startOperation(1);
        }
      }
      );
    HolderMenuPopup.add(newitem2);
  }

  /**
   * Empty hook, called from the constructor once both menus exist; subclasses override it to add
   * or remove items.
   */
  protected void customizePopupMenu()
  {
  }

  public InputManager getInputManager()
  {
    return InputManager;
  }

  public SchemaManager_2 getSchemaManager_2()
  {
    return SchemaManager;
  }

  public InputField getInputField(int realcolindex)
  {
    return InputFields[realcolindex];
  }

  public DBField getDBField(int realcolindex)
  {
    return DBFields[realcolindex];
  }

  public VisualField getVisualField(int realcolindex)
  {
    return VisualFields[realcolindex];
  }

  public AppAssistant getAssistant()
  {
    return SchemaManager.getAssistant();
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  /**
   * isPopupTrigger fires on press on some platforms and on release on others, so mouseReleased
   * repeats this check. The row menu appears only when the right click lands on the row already
   * selected.
   */
  public void mousePressed(MouseEvent e)
  {
    if(SchemaManager.isReadOnly()) return;
    if(getColumnSelectionAllowed()) return;
    if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1))
    {
      int x = e.getX();
      int y = e.getY();

      int selectedrow = getSelectedRow();
      // get the row index at this point
      int pointrow = rowAtPoint(new Point( x, y ));
      // check if the rightclick happened on the selected row
      if(selectedrow == pointrow)
      {
        MenuPopup.show(e.getComponent(), x, y);
      }
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    if(SchemaManager.isReadOnly()) return;
    if(getColumnSelectionAllowed()) return;
    if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1))
    {
      int x = e.getX();
      int y = e.getY();

      int selectedrow = getSelectedRow();
      // get the row index at this point
      int pointrow = rowAtPoint(new Point( x, y ));
      // check if the rightclick happened on the selected row
      if(selectedrow == pointrow)
      {
        MenuPopup.show(e.getComponent(), x, y);
      }
    }
  }

  /**
   * A double click opens the selected row for viewing. Nothing happens with no selection or in
   * column-selection mode.
   */
  public void mouseClicked(MouseEvent e)
  {
    int selectedrow = getSelectedRow();
    if(selectedrow == -1) return;
    if(getColumnSelectionAllowed()) return;
    if(e.getClickCount() == 2)
    {
      startOperation(0);
    }
  }

  public void keyTyped(KeyEvent e)
  {
  }

  /**
   * Enter opens the selected row for viewing. Numpad 0 is the keyboard way to open the row menu,
   * placed 3 pixels inside the selected cell, and it obeys the same read-only and column-selection
   * rules as a right click.
   */
  public void keyPressed(KeyEvent e)
  {
    int selectedrow = getSelectedRow();
    if(selectedrow == -1) return;
    int keycode = e.getKeyCode();
    if(keycode == KeyEvent.VK_ENTER && !getColumnSelectionAllowed())
      startOperation(0);

    else if(keycode == KeyEvent.VK_NUMPAD0) {
      // show the popup menu at the selected cell
      int row = getSelectedRow(); int col = getSelectedColumn();
      if(row > -1 && col > -1 && !SchemaManager.isReadOnly() && !getColumnSelectionAllowed()) {
        Rectangle r = getCellRect(row, col, true);
        int x = r.x + 3;
        int y = r.y + 3;
        MenuPopup.show(this, x, y);
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
  }

  // 0: view, 1: new, 2: same as, 3: modify, 4: delete
  protected void startOperation(int oper)
  {
    Object id = getSelectedID();
    String name = getSelectedName();
    if(oper == 0) {
      SchemaManager.startViewOperation(id, name, null);
    }
    else if(oper == 1) {
      SchemaManager.startNew(id,name);
    }
    else if(oper == 2) {
      SchemaManager.startSameas(id,name);
    }
    else if(oper == 3) {
      SchemaManager.startModify(id,name);
    }
    else if(oper == 4) {
      SchemaManager.startDelete(id,name);
    }

  }

  /**
   * Called for clicks on the surrounding panel, not on rows, so it needs no selected row and shows
   * only the holder menu. Read-only mode suppresses it.
   */
  public void mousePressedOnHolderPanel(MouseEvent e)
  {
    if(SchemaManager.isReadOnly()) return;
    if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1))
    {
      int x = e.getX();
      int y = e.getY();
      HolderMenuPopup.show(e.getComponent(), x, y);
    }
  }

  public void mouseReleasedOnHolderPanel(MouseEvent e)
  {
    if(SchemaManager.isReadOnly()) return;
    if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1))
    {
      int x = e.getX();
      int y = e.getY();
      HolderMenuPopup.show(e.getComponent(), x, y);
    }
  }


  /**
   * Returns the cell in the column whose DBField has the same fully qualified name as the model's
   * unique ID field. It returns null if no row is selected, if the model throws, or if no column
   * carries that field.
   */
  protected Object getSelectedID()
  {
    // find id field
    Object id = null;
    int rowindex = getSelectedRow();
    if(rowindex == -1) return null;
    DBField uniqidfield = null;
    try { uniqidfield = getInputManager().getDBOModel().getUniqIDField(); } catch(SqlException e) {}
    if(uniqidfield == null) return null;
    getRowAt(rowindex);
    for(int colindex = 0; colindex < DBFields.length; colindex++)
    {
      if(DBFields[colindex].getFQName().equals(uniqidfield.getFQName()))
      {
        id = getCellValueAt(rowindex, colindex);
        break;
      }
    }
    return id;
  }

  /**
   * Works like getSelectedID but matches the unique-name field and returns the cell as a string.
   */
  protected String getSelectedName()
  {
    // find name field
    String name = null;
    int rowindex = getSelectedRow();
    if(rowindex == -1) return null;
    DBField uniqnamefield = null;
    try { uniqnamefield = getInputManager().getDBOModel().getUniqNameField(); } catch(SqlException e) {}
    if(uniqnamefield == null) return null;
    getRowAt(rowindex);
    for(int colindex = 0; colindex < DBFields.length; colindex++)
    {
      if(DBFields[colindex].getFQName().equals(uniqnamefield.getFQName()))
      {
        name = getCellValueAtAsString(rowindex, colindex);
        break;
      }
    }
    return name;
  }

  /**
   * Works like getSelectedID but for the given row index instead of the selection.
   */
  protected Object getIDFromRow(int rowindex)
  {
    Object id = null;
    DBField uniqidfield = null;
    try { uniqidfield = getInputManager().getDBOModel().getUniqIDField(); } catch(SqlException e) {}
    if(uniqidfield == null) return null;
    getRowAt(rowindex);
    for(int colindex = 0; colindex < DBFields.length; colindex++)
    {
      if(DBFields[colindex].getFQName().equals(uniqidfield.getFQName()))
      {
        id = getCellValueAt(rowindex, colindex);
        break;
      }
    }
    return id;
  }

  protected String getNameFromRow(int rowindex)
  {
    String name = null;
    DBField uniqnamefield = null;
    try { uniqnamefield = getInputManager().getDBOModel().getUniqNameField(); } catch(SqlException e) {}
    if(uniqnamefield == null) return null;
    getRowAt(rowindex);
    for(int colindex = 0; colindex < DBFields.length; colindex++)
    {
      if(DBFields[colindex].getFQName().equals(uniqnamefield.getFQName()))
      {
        name = getCellValueAtAsString(rowindex, colindex);
        break;
      }
    }
    return name;
  }


  /**
   * The load runs in two steps. One query selects only the unique ID column, filtered and ordered
   * by DefaultOrderFieldName. Then selectRecordsByID fetches each full record, so n matching rows
   * cost n + 1 database round trips.
   */
  public void doLoadTable(Object id, String uniqname)
    throws SqlException
  {
    // apply Relation if any, ie load into the table only the relevant rows
    IDOnSearchPanel = id;
    UniqNameOnSearchPanel = uniqname;
    App app = SchemaManager.getAssistant().getApp();
    SqlColumnSet columnset = new SqlColumnSet();
    SqlQueryModel query = SqlQueryModel.newInstance(InputManager.getDatabase().getServerType());

    query.addColumn(InputManager.getDBOModel().getUniqIDField().getFQName());
    query.addFromClause(InputManager.getDBOModel().getTblName());
    query.setOrderByClause(DefaultOrderFieldName);
    // Relation stuff
    if(Relation != null) {
      Enumeration E = Relation.elements();
      while(E.hasMoreElements())
      {
        SqlColumn column = (SqlColumn)E.nextElement();
        DBField dbfield = DBField.NewInstance();
        dbfield.ColumnName = column.ColumnName;
        dbfield.TableName = column.TableName;
        dbfield.ColumnType = column.ColumnType;
        dbfield.ColumnClassName = column.ColumnClassName;
        String oldvalue = column.OldStringValue;
        // A placeholder is replaced only when it makes up the whole relation value, unlike
        // TableWhereAnd below, where tokens are replaced inside the text.
        if(oldvalue.equals("@@LoginUserCode@@"))
          oldvalue = "" + app.getLoginUserCode();
        else if(oldvalue.equals("@@LoginUserName@@"))
          oldvalue = app.getLoginUserName();
        else if(oldvalue.equals("@@LoginUserGroupIDs@@"))
          oldvalue = app.getLoginUserGroupIDs();
        else if(oldvalue.equals("@@SearchPanel.getSelectedName@@"))
          oldvalue = uniqname;
        else if(oldvalue.equals("@@SearchPanel.getSelectedID@@"))
          oldvalue = "" + id;
        // Each relation filter is copied into a fresh columnset with the placeholder resolved, so
        // the stored Relation keeps its placeholders for later reloads.
        columnset.addForWhereColumn(dbfield, oldvalue, column.ForWhereType);
      }
    }
    // ''TableWhereAnd''
    String whereand = RelationWhereAnd;
    // The login tokens were already filled in by resolveParams, so in practice this step fills the
    // search-panel tokens. The name is quote-doubled but not wrapped in quotes, so the template
    // must supply its own quotes.
    if(!UTIL_.Empty(whereand)) {
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserCode@@", "" + app.getLoginUserCode());
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserName@@", "'" + escapeSqlLiteral(app.getLoginUserName()) + "'");
      whereand = UTIL_Text.Replace(whereand, "@@LoginUserGroupIDs@@", app.getLoginUserGroupIDs());
      if(uniqname != null)
        whereand = UTIL_Text.Replace(whereand, "@@SearchPanel.getSelectedName@@", escapeSqlLiteral(uniqname));
      if(id != null)
        whereand = UTIL_Text.Replace(whereand, "@@SearchPanel.getSelectedID@@", "" + id);
      query.addWhereClause(whereand);
    }
    // The query model carries the table, ID column, order and where fragment, while the columnset
    // adds the relation filters. The select uses the first command result.
    columnset.setQueryModel(query);
    SqlSelect select = new SqlSelect(columnset);
    Vector commandresults = InputManager.getDatabase().doCommands(new SqlCommandSet(select));
    SqlResult result = (SqlResult)commandresults.elementAt(0);

    // Old rows are cleared and LastLoadedRecords is rebuilt, so load index i in the table always
    // matches element i of that vector.
    clearData();

    LastLoadedRecords = new Vector();
    int countofrecords = result.ResultVector.size();
    Vector rows = new Vector();
    for(int i = 0; i < countofrecords; i++)
    {
      SqlRow row = result.getRowAt(i);
      Object rid = row.getCellValueAt(0);
      Vector recordresults = InputManager.getDBOModel().selectRecordsByID(InputManager.getDatabase(), rid);
      SqlColumnSet record = (SqlColumnSet)recordresults.elementAt(0);
      rows.addElement(translateRow(i, record));
      LastLoadedRecords.addElement(record);
    }
    updateTableData(rows);
    // An empty result is reported to the table panel after the model update, so it can react to a
    // table that loaded with no rows.
    if(countofrecords == 0)
      SchemaManager.getTableOnPanel().getTablePanel().notifyTableIsEmptyAfterLoading();
  }

  /**
   * Doubles each single quote so the value stays inside a SQL string literal, for example ab'c
   * becomes ab''c. Null is returned unchanged.
   */
  private static String escapeSqlLiteral(String s)
  {
    if(s == null) return null;
    return UTIL_Text.Replace(s, "'", "''");
  }

  /**
   * A load always returns rows in the default order, so reSortByLast then restores the sort the
   * user last applied.
   */
  public void doReloadTable()
    throws SqlException
  {
    doLoadTable(IDOnSearchPanel,UniqNameOnSearchPanel);
    reSortByLast();
  }

  /**
   * Builds the display row from each record's old (database) values in DBFields order and tags it
   * with load index i. Every DBFields entry must exist in the record, or getByFQName yields
   * nothing to read.
   */
  protected SqlRow translateRow(int index, SqlColumnSet record)
  {
    SqlRow row = new SqlRow(index);
    int n = DBFields.length;
    for(int i = 0; i < n; i++)
    {
      SqlColumn column = record.getByFQName(DBFields[i].getFQName());
      row.addElement(column.OldValue);
    }
    return row;
  }

  protected void applyNewValuesFromRow(SqlRow row, SqlColumnSet record)
    throws SqlException
  {
    int n = DBFields.length;
    for(int i = 0; i < n; i++)
    {
      SqlColumn column = record.getByFQName(DBFields[i].getFQName());
      Object value = row.getCellValueAt(i);
      column.setNewValue(value);
      record.replaceColumn(column);
    }
  }

  /**
   * The record is chosen by the index translateRow gave the row at load time, not by its view
   * position. Every column then gets the row's cell value as its new value, and the record is
   * returned for saving.
   */
  public SqlColumnSet loadNewValuesFromRow(SqlRow row)
    throws SqlException
  {
    SqlColumnSet record = (SqlColumnSet)LastLoadedRecords.elementAt(row.getIndex());
    getInputManager();
    int n = DBFields.length;
    for(int i = 0; i < n; i++)
    {
      SqlColumn column = record.getByFQName(DBFields[i].getFQName());
      Object value = row.getCellValueAt(i);
      column.setNewValue(value);
      record.replaceColumn(column);
    }
    return record;
  }

  /**
   * rowindex is a load index into LastLoadedRecords and colindex a real column index into
   * DBFields. Only the new value changes; the old value stays for comparison or undo.
   */
  public void storeNewValue(int rowindex, int colindex, Object value)
    throws SqlException
  {
    SqlColumnSet record = (SqlColumnSet)LastLoadedRecords.elementAt(rowindex);
    DBField dbfi = DBFields[colindex];
    SqlColumn column = record.getByFQName(dbfi.getFQName());
    column.setNewValue(value);
    record.replaceColumn(column);
  }

  /**
   * Undoes a single cell edit by copying the column's old value back into its new value.
   */
  public void restoreNewValueWithOld(int rowindex, int colindex)
    throws SqlException
  {
    SqlColumnSet record = (SqlColumnSet)LastLoadedRecords.elementAt(rowindex);
    DBField dbfi = DBFields[colindex];
    SqlColumn column = record.getByFQName(dbfi.getFQName());
    column.setNewValue(column.OldValue);
    record.replaceColumn(column);
  }

  /**
   * Column widths are fitted in a task queued on the event dispatch thread, after the model
   * update, so the measuring sees the new rows.
   */
  protected void updateTableData(Vector rows)
  {
    // Modelle frissítése
    SwingHelper.UpdateTableData(this, rows, HolderPanel, 3);
    // megj. szélesség állítása
    Runnable r = new Runnable(){
        public void run(){
          setColumnsSizeToFitContentByCellRenderer(Table3.this,HolderPanel);
        }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * The target width is the panel's current size, or its preferred size if that is wider. With no
   * panel, the table's preferred viewport size is used.
   */
  public void setColumnsSizeToFitContentByCellRenderer(Table3 table,JComponent panel)
  {
    TableModel tablemodel = TableModel.GetTableModelOfTable(table);
    JLabel label = new JLabel();
    FontMetrics fm = label.getFontMetrics( label.getFont() );
    TableColumn column = null;
    Dimension d = null;
    if(panel == null) {
      d = table.getPreferredScrollableViewportSize();
    }
    else {
      d = panel.getSize();
      Dimension pd = panel.getPreferredSize();
      if(pd.width > d.width) {
        d = pd;
      }
    }
    int fullwidth = d.width;
    int sumwidth = 0;
    String s = "";
    int nn = getColumnCount();
    int mm = getRowCount();
    int l = 0;
    int max = 0;
    // loop through all columns
    for (int col = 0; col < nn; col++)
    {
      // maximális szélesség
      max = 0;
      // check all rows
      for (int row = 0; row < mm; row++)
      {
        // hosszt mérünk tartalom szerint
        try {
          s = tablemodel.getValueAtAsString(row,col);
          l = fm.stringWidth(s);
        } catch(Exception e) {
          l = 0;
        }
        // The width that counts is the renderer component's preferred width for the real value, so
        // formatting and icons are included. A renderer failure counts as zero.
        TableCellRenderer tablecellrenderer = table.getCellRenderer(row, col);
        // hosszt mérünk cellaprenderer szerint
        try {
          Component c = tablecellrenderer.getTableCellRendererComponent(table,
              tablemodel.getValueAt(row,col),
              false,
              false,
              row,
              col);
          l = c.getPreferredSize().width;
        }
        catch(Exception e) {
          l = 0;
        }
        max = Math.max(max,l);
      }
      column = table.getColumnModel().getColumn(col);
      String columnheader = (String)column.getHeaderValue();
      // oszlopfej méret
      TableCellRenderer tcr = column.getHeaderRenderer();
      Component c = tcr.getTableCellRendererComponent(table,"columnheader",false,false,0,col);
      Font headerfont = c.getFont();
      FontMetrics headerfm = table.getFontMetrics(headerfont);
      l = headerfm.stringWidth(columnheader);
      max = Math.max(max,l);
      // beállítja
      column.setPreferredWidth(max+10);
      // összeadja
      sumwidth += column.getPreferredWidth();
      sumwidth += table.getColumnModel().getColumnMargin();
    }
    // extra hely kitöltése
    try {
      // Any leftover width goes to the last column. For example, with fullwidth 500, sumwidth 420,
      // a last column of 100 and a margin of 1, the last column becomes 80 + 100 - 1 = 179. Errors
      // here, such as having no columns, are swallowed.
      if(sumwidth < fullwidth) {
        l = fullwidth - sumwidth;
        column = table.getColumnModel().getColumn(nn-1);
        l += column.getPreferredWidth();
        l -= table.getColumnModel().getColumnMargin();
        column.setPreferredWidth(l+0);
      }
    } catch(Exception e) { }

    // Auto-resize is turned off so the computed widths stay as set; when the columns are wider
    // than the view, it scrolls sideways.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.getTableHeader().resizeAndRepaint();
  }

  //
  // ColumnVisibility
  //
  protected boolean isColumnInvisibleEnabled(String columnname, int columnindex)
  {
    // Returns false for the unique ID and unique name columns, so the column-visibility controls
    // cannot hide them; every other column may be hidden.
    boolean retval = true;
    if(DBFields[columnindex].IsUniqID) retval = false;
    if(DBFields[columnindex].IsUniqName) retval = false;
    return retval;
  }

  protected void setColumnVisibility(int colindex, boolean visible, TableCellRenderer renderer)
  {
    super.setColumnVisibility(colindex,visible,renderer);
  }

  protected TableCellRenderer getTableCellRenderer()
  {
    return new CellRenderer();
  }

  //
  // CellRenderer
  //
  public static class CellRenderer extends telvilia.gui.TableCellRenderer
  {
    /**
     * For columns whose DBField has IsCodeInOtherTable set, the displayed code is replaced by the
     * name loaded from the other table, and the tooltip shows it too. This runs a database lookup
     * each time such a cell is rendered.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent(table,
                                      value,isSelected,hasFocus,row,column);
      JComponent component = null;
      JLabel label = null;
      try {
        component = (JComponent)c;
        label = (JLabel)component;
        Table3 table3 = (Table3)table;
        // The view column is mapped to its real index first, so hidden or moved columns still find
        // the right DBField.
        int colindex = table3.getRealColumnIndex(column);
        DBField dbfield = table3.getDBField(colindex);
        String whereclauseinothertable = null;
        if(dbfield.WhereClauseInOtherTable != null) {
          whereclauseinothertable = new String(dbfield.WhereClauseInOtherTable);
          // Rewrites the alias prefix b. into the other table's name, so b.active becomes
          // partner.active when OtherTable is partner. The \b boundary leaves ab.x untouched, and
          // quoteReplacement keeps $ or \ in the table name literal.
          whereclauseinothertable = whereclauseinothertable.replaceAll("\\bb\\.", Matcher.quoteReplacement(dbfield.OtherTable + "."));
        }
        if(dbfield.IsCodeInOtherTable && value != null) {
          if(UTIL_.Empty(value.toString()) == false) {
            JDBC jdbc = ((Table3)table).getSchemaManager_2().getDatabase();
            String code = value.toString();
            String codefieldname = dbfield.OtherTable + "." + dbfield.CodeInOtherTable;
            String namefieldname = dbfield.OtherTable + "." + dbfield.NameInOtherTable;
            String name = telvilia.sql.SqlUtils.LoadNameToID(jdbc,code,codefieldname,namefieldname,null,whereclauseinothertable);
            label.setText(name);
            label.setHorizontalAlignment(SwingConstants.LEFT);
            label.setToolTipText(name);
          }
        }
      }
      catch(Exception exc) {
        // A failed cast or lookup is reported through RunError, and the component keeps the text
        // set by the base renderer.
        UTIL_.RunError("Error at getTableCellRendererComponent",exc);
      }
      return component;
    }
  }

}
