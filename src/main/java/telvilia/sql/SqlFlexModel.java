/*
 * Builds a table model for a named flex, which combines several database tables, from metadata
 * rows in category-prefixed Flex, FlexPiece and FlexItem tables. The first constructor finds the
 * flex row, falling back to other categories listed in GlxyInnerCodes. processFlexPieces then
 * turns each piece row into a SqlFlexRecord in FlexRecordSet and, for whole-table pieces, loads
 * that table's DBOModel into three parallel temporary vectors. finalWorkOut merges those vectors
 * into DBFieldsVector and VisualFieldsVector, and finalCheck rejects configured field names that
 * match no merged field.
 */
package telvilia.sql;

import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

import telvilia.coll.Util;
import telvilia.ext.LogRecord;
import telvilia.ext.Translator;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class SqlFlexModel extends SqlTableModel {

  /**
   * Parallel to VectorOfVisualFieldsVectors and VectorOfTableNames: index i of all three belongs
   * to the same whole-table piece, in PieceNO order. They are filled in processFlexPieces, read in
   * finalWorkOut and set to null at the end of the constructor.
   */
  private transient Vector VectorOfDBFieldsVectors;
  private transient Vector VectorOfVisualFieldsVectors;

  private transient Vector VectorOfTableNames;

  /**
   * Loads the flex definition through database and translator, both used without null checks.
   * Throws SqlException when no category holds exactly one matching Flex row or when finalCheck
   * finds unknown field names.
   */
  public SqlFlexModel(String category, String name, JDBC database, Translator translator) throws SqlException {
    super();

    // Default category, used when the caller passes an empty category.
    Category = new String("Glxy");
    if (!UTIL_.Empty(category)) Category = category;
    Description = new String();
    TableID = new String();
    HistoryTableName = new String();
    HistoryTableSigningLevel = 0;
    HistoryTableTimeStampingEnabled = false;
    TableName = new String();
    ViewName = new String();
    FlexName = new String();

    DBFieldsVector = new Vector();
    VisualFieldsVector = new Vector();
    FlexRecordSet = new SqlFlexRecordSet();
        
    // The four columns are read back by position, in this order, right after the flex row is
    // found.
    SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
    query.addColumn(Category + "Flex.FlexName");
    query.addColumn(Category + "Flex.FlexID");
    query.addColumn(Category + "Flex.ForFlexDesc");
    query.addColumn(Category + "Flex.HandleAsView");
    query.setFromClause(Category + "Flex");

    SqlColumnSet columnset = new SqlColumnSet();
    columnset.addForWhereColumn("FlexName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
    columnset.setQueryModel(query);

    SqlCommand select = new SqlSelect(columnset);

    Vector results = database.doCommands(new SqlCommandSet(select));
    SqlResult result = (SqlResult)results.elementAt(0);

    // Zero rows and several rows both count as not found.
    boolean found = (result.ResultVector.size() == 1);

    // Not in the given category: search the flex in the known model categories
    if (!found) {
      Vector categorynames = new Vector();
      query = SqlQueryModel.newInstance(database.getServerType());
      query.addColumn("GlxyInnerCodes.Meaning1");
      query.setFromClause("GlxyInnerCodes");
      // Categories are tried in descending RID order, and the first whose Flex table has exactly
      // one matching row wins.
      query.addOrderByClause("RID", "DESC");

      columnset = new SqlColumnSet();
      columnset.addForWhereColumn("Type", "PG_Model_Category", Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      columnset.setQueryModel(query);
      select = new SqlSelect(columnset);
      results = database.doCommands(new SqlCommandSet(select));
      result = (SqlResult)results.elementAt(0);

      int n = result.ResultVector.size();
      int i = 0;
      for (i=0; i<n; i++) {
        SqlRow row = result.getRowAt(i);
        categorynames.addElement(new String(UTIL_.StringValueOf(row.getCellValueAt(0))));
      }
 
      n = categorynames.size();
      for (i=0; i<n; i++) {
        String cat = (String)categorynames.elementAt(i);
        query = SqlQueryModel.newInstance(database.getServerType());
        query.addColumn(cat + "Flex.FlexName");
        query.addColumn(cat + "Flex.FlexID");
        query.addColumn(cat + "Flex.ForFlexDesc");
        query.addColumn(cat + "Flex.HandleAsView");
        query.setFromClause(cat + "Flex");
    
        columnset = new SqlColumnSet();
        columnset.addForWhereColumn("FlexName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
        columnset.setQueryModel(query);
    
        select = new SqlSelect(columnset);
    
        results = database.doCommands(new SqlCommandSet(select));
        result = (SqlResult)results.elementAt(0);

        // Each pass replaces result, so after the loop result holds the last category's answer, or
        // the matching one if the loop broke.
        found = (result.ResultVector.size() == 1);

        if (found) {
          // Category changes only on a match, so a failed search leaves the requested category for
          // the error message and dictid.
          Category = cat;
          break;
        }
      }
    }

    String dictid = Category + "Flex";

    // Checks whichever result was queried last: the first query when that matched or when no
    // categories are listed, otherwise the final fallback query.
    if (result.ResultVector.size() != 1) {
      StringBuffer sb = new StringBuffer();
      sb.append("'");sb.append(name);sb.append("'");
      sb.append(" flex doesn't exist in ");sb.append(Category);sb.append("Flex");
      SqlError error = new SqlError(name, sb.toString());
      throw new SqlException(error, null);
    }

    SqlRow row = (SqlRow)result.ResultVector.elementAt(0);
    String flexname;
    String handleasview;
    boolean isview;
    int i = 0;
    flexname = UTIL_.StringValueOf(row.getCellValueAt(i++));
    // The FlexID value is read only to move the column index past it.
    UTIL_.StringValueOf(row.getCellValueAt(i++));
    Description = translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(i++)), dictid);
    handleasview = UTIL_.StringValueOf(row.getCellValueAt(i++));
    isview = UTIL_.LogicalValueOfString(handleasview);

    // Exactly one of ViewName and FlexName receives the flex name; the other stays empty.
    if (isview) {
      ViewName = flexname;
      FlexName = "";
    } else {
      ViewName = "";
      FlexName = flexname;
    }

    VectorOfDBFieldsVectors = new Vector();
    VectorOfVisualFieldsVectors = new Vector();
    VectorOfTableNames = new Vector();

    // Order matters: processFlexPieces fills FlexRecordSet and the parallel vectors, finalWorkOut
    // needs both, and finalCheck needs the DBFieldsVector that finalWorkOut builds.
    processFlexPieces(name, database, translator);
    finalWorkOut(database);
    finalCheck();

    // The vectors are only construction scratch space; they are transient and dropped once the
    // model is built.
    VectorOfDBFieldsVectors = null;
    VectorOfVisualFieldsVectors = null;
    VectorOfTableNames = null;
  }

  /**
   * Copies another model without any database access; the temporary vectors stay null, so the
   * loading steps of the other constructor are not run.
   */
  public SqlFlexModel(SqlTableModel other) {
    super(other);
  }
    
  /**
   * Reads every FlexPiece row of the flex and stores one SqlFlexRecord per row in FlexRecordSet.
   */
  private void processFlexPieces(String name, JDBC database, Translator translator) throws SqlException {
    StringBuffer sb = new StringBuffer();

    SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
    query.addColumn(Category + "FlexPiece.PieceNO");
    query.addColumn(Category + "FlexPiece.TableName");
    query.addColumn(Category + "FlexPiece.FlexWhereClause");
    query.addColumn(Category + "FlexPiece.IsAllFieldsFromTable");
    query.addColumn(Category + "FlexPiece.IsReadOnlyTable");
    query.addColumn(Category + "FlexPiece.IsExcludedTable");
    query.addColumn(Category + "FlexPiece.IsOnlyOneTab");
    query.addColumn(Category + "FlexPiece.IsOnSameTab");
    query.addColumn(Category + "FlexPiece.ForTabTitlePrefix");
    query.addColumn(Category + "FlexPiece.ForDescPrefix");
    query.addColumn(Category + "FlexPiece.VisibleReadOnlyFields");
    query.addColumn(Category + "FlexPiece.NonVisibleFields");
    query.addColumn(Category + "FlexPiece.ExcludedFields");
    query.addColumn(Category + "FlexPiece.IncludedFieldAssignments");
    query.addColumn(Category + "FlexPiece.IsActuating");
    query.setFromClause(Category + "FlexPiece");
    // PieceNO order decides which actuating piece sets TableName last and the order of the
    // parallel vectors that finalWorkOut numbers from.
    query.addOrderByClause(Category + "FlexPiece.PieceNO");
 
    String dictid = Category + "FlexPiece";

    SqlColumnSet columnset = new SqlColumnSet();
    columnset.addForWhereColumn("FlexName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
    columnset.setQueryModel(query);

    SqlCommand select = new SqlSelect(columnset);

    Vector results = database.doCommands(new SqlCommandSet(select));
    SqlResult result = (SqlResult)results.elementAt(0);

    int n = result.ResultVector.size();
    for (int i=0; i<n; i++) {
      SqlRow row = (SqlRow)result.ResultVector.elementAt(i);
      // Cells are read by position, matching the addColumn order above: 0 PieceNO, 1 TableName, 2
      // FlexWhereClause, up to 14 IsActuating.
      String tablename = UTIL_.StringValueOf(row.getCellValueAt(1));

      SqlFlexRecord flexrecord = new SqlFlexRecord(tablename);
      flexrecord.PieceNO = UTIL_.IntValueOf(row.getCellValueAt(0));
      flexrecord.FlexWhereClause = UTIL_.StringValueOf(row.getCellValueAt(2));
      flexrecord.IsAllFieldsFromTable = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(3));
      flexrecord.IsReadOnlyTable = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(4));
      flexrecord.IsExcludedTable = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(5));
      flexrecord.IsOnlyOneTab = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(6));
      flexrecord.IsOnSameTab = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(7));
      // Both prefixes are translated with the FlexPiece dictionary, while the flex description
      // uses the Flex dictionary.
      flexrecord.ForTabTitlePrefix = translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(8)), dictid);
      flexrecord.ForDescPrefix = translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(9)), dictid);
      flexrecord.InfoVisibleReadOnlyFields = UTIL_.StringValueOf(row.getCellValueAt(10));
      flexrecord.InfoNonVisibleFields = UTIL_.StringValueOf(row.getCellValueAt(11));
      flexrecord.InfoExcludedFields = UTIL_.StringValueOf(row.getCellValueAt(12));
      flexrecord.InfoIncludedFieldAssignments = UTIL_.StringValueOf(row.getCellValueAt(13));
      flexrecord.IsActuating = UTIL_.LogicalValueOfString(row.getCellValueAtAsString(14));
      // Called once every Info string is set, before the record is logged or stored.
      flexrecord.applyInfos();

      if (Util.GetLogLevel() >= -10000) {
        sb.setLength(0);
        sb.append("After applyInfos: ");sb.append(flexrecord.toString());
        Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
      }

      FlexRecordSet.addFlex(flexrecord);

      // When several pieces are actuating, the last in PieceNO order sets TableName; when none is,
      // it stays the empty string.
      if (flexrecord.IsActuating) TableName = new String(tablename);

      if (flexrecord.IsAllFieldsFromTable) {
        // The three addElement calls must stay together so that each index refers to the same
        // table in all parallel vectors.
        DBOModel dbomodel = new DBOModel(Category, tablename, database, translator);
        VectorOfTableNames.addElement(tablename);
        VectorOfDBFieldsVectors.addElement(dbomodel.getDBFieldsInVector());
        VectorOfVisualFieldsVectors.addElement(dbomodel.getVisualFieldsInVector());

        flexrecord.UniqIDFieldName = dbomodel.getUniqIDField().getFQName();
        flexrecord.UniqNameFieldName = dbomodel.getUniqNameField().getFQName();
      } else {
        // Pieces that do not take all fields from their table contribute nothing to the parallel
        // vectors, so finalWorkOut never sees them.
        processFlexItems(name, database, translator);
      }
    }

    FlexRecordSet.getActuatingFlex();
  }

  /**
   * For every record already in FlexRecordSet, queries the FlexItem rows of this flex and that
   * record's table, ordered by ItemNO.
   */
  private void processFlexItems(String name, JDBC database, Translator translator) throws SqlException  
  {
    Iterator it = FlexRecordSet.values().iterator();
    while (it.hasNext()) {
      SqlFlexRecord flexrecord = (SqlFlexRecord)it.next();
      String tablename = flexrecord.TableName;

      SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
      query.addColumn(Category + "FlexItem.RID");
      query.addColumn(Category + "FlexItem.PieceNO");
      query.addColumn(Category + "FlexItem.FlexName");
      query.addColumn(Category + "FlexItem.TableName");
      query.addColumn(Category + "FlexItem.ItemNO");
      query.addColumn(Category + "FlexItem.FieldName");
      query.setFromClause(Category + "FlexItem");
      query.addOrderByClause(Category + "FlexItem.ItemNO");
    
      SqlColumnSet columnset = new SqlColumnSet();
      columnset.addForWhereColumn("FlexName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      columnset.addForWhereColumn("TableName", tablename, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
      columnset.setQueryModel(query);
      SqlCommand select = new SqlSelect(columnset);
    
      Vector results = database.doCommands(new SqlCommandSet(select));
      SqlResult result = (SqlResult)results.elementAt(0);
    
      int n = result.ResultVector.size();
      for (int i=0; i<n; i++) {
        SqlRow row = (SqlRow)result.ResultVector.elementAt(i);

      }
    }
  }

  /**
   * Merges each whole-table piece's fields into the model's own vectors, in piece order. It
   * applies the piece's exclusions, read-only rules, tab and order offsets, prefixes and
   * assignment rules on the way.
   */
  private void finalWorkOut(JDBC database) throws SqlException {
    int n = VectorOfDBFieldsVectors.size();
    StringBuffer sb = new StringBuffer();

    // lasttabno is never reassigned, so same-tab pieces after the first always land on tab 1.
    int lasttabno = 1;
    // Holds the value getMaxTabNo returned for the previous piece's visual fields, read after that
    // piece's tabs were shifted; it is 0 for the first piece.
    int plustabno = 0;

    for (int i=0; i<n; i++) {
      String tablename = (String)VectorOfTableNames.elementAt(i);
      // The record is looked up by table name, so it is whatever FlexRecordSet holds under that
      // name.
      SqlFlexRecord flexrecord = FlexRecordSet.getFlex(tablename);

      Vector dbfieldsvector = (Vector)VectorOfDBFieldsVectors.elementAt(i);
      int m = dbfieldsvector.size();
      int j = 0;
      for (j=0; j<m; j++) {
        DBField dbfield = (DBField)dbfieldsvector.elementAt(j);
        String fqname = dbfield.getFQName();
        if (flexrecord.IsAllFieldsFromTable) {
          // A field of an excluded table, or one named in ExcludedFields, becomes rigidly
          // read-only and not writable, but it is still added to DBFieldsVector.
          if (flexrecord.IsExcludedTable) {
            dbfield.IsRigidReadOnly = true;
            dbfield.IsReadOnly = dbfield.IsRigidReadOnly;
            dbfield.IsWritable = !dbfield.IsRigidReadOnly;
          }
  
          if (flexrecord.ExcludedFields.containsKey(fqname)) {
            dbfield.IsRigidReadOnly = true;
            dbfield.IsReadOnly = dbfield.IsRigidReadOnly;
            dbfield.IsWritable = !dbfield.IsRigidReadOnly;
  
            if (Util.GetLogLevel() >= -10000) {
              sb.setLength(0);
              sb.append("ExcludedField applied to DBField: ");sb.append(dbfield.getFQName());
              Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
            }
          }
        }

        // Ordinals run from 1 across all pieces; for example, a first piece with 4 fields takes 1
        // to 4 and the next piece's first field gets 5. The ordinal is set on the source field
        // before NewInstance is called with it.
        dbfield.OrdinalNumber = DBFieldsVector.size() + 1;
        DBFieldsVector.addElement(DBField.NewInstance(dbfield));
      }

      // Offset per piece that keeps the orders of the pieces apart
      int plus = 1000000;

      Vector visualfieldsvector = (Vector)VectorOfVisualFieldsVectors.elementAt(i);
      m = visualfieldsvector.size();
      for (j=0; j<m; j++) {
        VisualField visualfield = (VisualField)visualfieldsvector.elementAt(j);
        String fqname = visualfield.getFQName();
        if (flexrecord.IsAllFieldsFromTable) {
          if (flexrecord.IsReadOnlyTable) visualfield.IsReadOnly = true;

          // Example with plustabno 3: a one-tab piece 2 puts all fields on tab 4, while piece 1
          // uses its own PieceNO, 1. A multi-tab piece shifts each tab by 3, so tab 2 becomes 5. A
          // same-tab piece after piece 1 is forced onto lasttabno.
          if (flexrecord.IsOnlyOneTab) {
            if (!flexrecord.IsOnSameTab) {
              int tabno = flexrecord.PieceNO;

              if (flexrecord.PieceNO > 1) {
                tabno = plustabno + 1;  
              }
              visualfield.TabNO = tabno;
            } else {
              if (flexrecord.PieceNO > 1) {
                int tabno = lasttabno;
                visualfield.TabNO = tabno;
              }
            }
          } else {
            if (!flexrecord.IsOnSameTab) { 
              visualfield.TabNO+=plustabno;
            } else {
              if (flexrecord.PieceNO > 1) {
                int tabno = lasttabno;
                visualfield.TabNO = tabno;
              }
            }
          }

          // Only a non-empty title receives a prefix: a one-tab piece replaces it with the prefix,
          // and others get, for example, "Orders: Address" from prefix "Orders" and title
          // "Address".
          if (!UTIL_.Empty(visualfield.ForTabTitle) && !UTIL_.Empty(flexrecord.ForTabTitlePrefix)) {
            if (flexrecord.IsOnlyOneTab) {
              visualfield.ForTabTitle = flexrecord.ForTabTitlePrefix;
            } else {
              visualfield.ForTabTitle = flexrecord.ForTabTitlePrefix + ": " + visualfield.ForTabTitle;
            }
          }

          if (!UTIL_.Empty(visualfield.ForDesc) && !UTIL_.Empty(flexrecord.ForDescPrefix)) {
            visualfield.ForDesc = flexrecord.ForDescPrefix + " " + visualfield.ForDesc;
          }

          // Searchable fields get plus times PieceNO added, so piece 2 with SearchOrder 5 becomes
          // 2000005. Non-searchable ones are reset to 0. The pieces stay apart only while each
          // order is below 1000000.
          if (visualfield.IsSearchable) {
            visualfield.SearchOrder = plus*flexrecord.PieceNO + visualfield.SearchOrder;
          } else {
            visualfield.SearchOrder = 0;
          }

          // Zero input and line orders stay zero instead of being shifted into the piece's range.
          if (visualfield.InputOrder != 0) visualfield.InputOrder = plus*flexrecord.PieceNO + visualfield.InputOrder; 
          if (visualfield.LineNoNo != 0) visualfield.LineNoNo = plus*flexrecord.PieceNO + visualfield.LineNoNo; 

          if (flexrecord.VisibleReadOnlyFields.containsKey(fqname)) {
            visualfield.IsReadOnly = true;

            if (Util.GetLogLevel() >= -10000) {
              sb.setLength(0);
              sb.append("VisibleReadOnlyField applied to VisualField: ");sb.append(visualfield.getFQName());
              Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
            }
          }

          // Runs after the tab and input order shifts, so a non-visible field ends with TabNO and
          // InputOrder 0 whatever was computed above.
          if (flexrecord.NonVisibleFields.containsKey(fqname)) {
            visualfield.TabNO = 0;
            visualfield.InputOrder = 0;

            if (Util.GetLogLevel() >= -10000) {
              sb.setLength(0);
              sb.append("NonVisibleField applied to VisualField: ");sb.append(visualfield.getFQName());
              Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
            }
          }

          // The rule text picks one of three forms: a rule containing "@" fills from another input
          // field, one containing the section sign fills from a subquery, and anything else is a
          // fixed value.
          if (flexrecord.IncludedFieldAssignments.containsKey(fqname)) {
            String rule = (String)flexrecord.IncludedFieldAssignments.get(fqname);

            if (rule.indexOf("@") != -1) {
              // Every "@" is removed; for example, "@Customer.Name" becomes the Input value
              // Customer.Name.
              String withinputfieldname = UTIL_Text.Replace(rule, "@", "");
              StringBuffer ruleText = new StringBuffer();
              ruleText.append("<PROPERTIES>");
              ruleText.append("<PROPERTY key='Filler' value='telvilia.dat.FillWithOtherInputFields'/>");
              ruleText.append("<PROPERTY key='When' value='allways'/>");
              ruleText.append("<PROPERTY key='Input' value='");ruleText.append(withinputfieldname);ruleText.append("'/>");
              ruleText.append("</PROPERTIES>");
              visualfield.RuleInfo = ruleText.toString();
              visualfield.HasRuleInfo = true;

              if (Util.GetLogLevel() >= -10000) {
                sb.setLength(0);
                sb.append("===");sb.append(UTIL_.CRLF);
                sb.append("IncludedFieldAssignments type @ applied to VisualField: ");sb.append(visualfield.getFQName());sb.append(UTIL_.CRLF);
                sb.append(visualfield.RuleInfo);
                sb.append("===");sb.append(UTIL_.CRLF);
                Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
              }
            } else {
              if (rule.indexOf("\u00a7") != -1) {
                // Every section sign is removed, and the rest must equal the fully qualified name
                // of a field returned by super.getDBFieldsVector(); the first equal name is used.
                String withdbfieldname = UTIL_Text.Replace(rule, "\u00a7", "");

                DBField withdbfield = null;
                
                Vector dbFields = super.getDBFieldsVector();
                int fieldCount = dbFields.size();
                for (int ii = 0; ii < fieldCount; ii++) {
                  DBField field = (DBField)dbFields.elementAt(ii);
                  if (field.getFQName().equals(withdbfieldname)) {
                    withdbfield = field;
                    break;
                  }
                }

                
                // An unmatched name stops the whole model build, with the rule text as the error's
                // subject.
                if (withdbfield == null) {
                  SqlError se = new SqlError(rule, "Error at processing IncludedFieldAssignments");
                  throw new SqlException(se, null);
                }

                // Builds a subquery selecting that field from its own table under this piece's
                // FlexWhereClause, then wraps its SQL in parentheses.
                SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
                query.addColumn(withdbfield.getFQName());
                query.addFromClause(withdbfield.TableName);
                query.addWhereClause(flexrecord.FlexWhereClause);

                StringBuffer ruleText = new StringBuffer();
                ruleText.append("(");
                ruleText.append(query.getSQL());
                ruleText.append(")");

                // The subquery goes to the DB field whose name matches this visual field, not to
                // the visual field itself.
                DBField thedbfield = getDBFieldByFQName(visualfield.getFQName());
                thedbfield.SQLforNewValue = ruleText.toString();

                if (Util.GetLogLevel() >= -10000) {
                  sb.setLength(0);
                  sb.append("===");sb.append(UTIL_.CRLF);
                  sb.append("IncludedFieldAssignments type \u00a7 applied to VisualField: ");sb.append(visualfield.getFQName());sb.append(": ");sb.append(thedbfield.SQLforNewValue);sb.append(UTIL_.CRLF);
                  sb.append("===");sb.append(UTIL_.CRLF);
                  Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
                }
              } else {
                // The whole rule text is used unchanged as the fill value.
                StringBuffer ruleText = new StringBuffer();
                ruleText.append("<PROPERTIES>");
                ruleText.append("<PROPERTY key='Filler' value='telvilia.dat.FillWithValue'/>");
                ruleText.append("<PROPERTY key='When' value='allways'/>");
                ruleText.append("<PROPERTY key='Value' value='");ruleText.append(rule);ruleText.append("'/>");
                ruleText.append("</PROPERTIES>");
                visualfield.RuleInfo = ruleText.toString();
                visualfield.HasRuleInfo = true;

                if (Util.GetLogLevel() >= -10000) {
                  sb.setLength(0);
                  sb.append("===");sb.append(UTIL_.CRLF);
                  sb.append("IncludedFieldAssignments type FIX applied to VisualField: ");sb.append(visualfield.getFQName());sb.append(": ");sb.append(visualfield.RuleInfo);sb.append(UTIL_.CRLF);
                  sb.append("===");sb.append(UTIL_.CRLF);
                  Util.Log("SqlFlexModel", sb.toString(), LogRecord.DEBUG);
                }
              }
            }
          }
        }

        // Added after all changes, so the copy carries the shifted tabs, orders and rules.
        VisualFieldsVector.addElement(new VisualField(visualfield));
      }

      // Read after this piece's loop, so the next piece's offset includes the shifts just applied.
      plustabno = getMaxTabNo(visualfieldsvector);
    }
  }

  /**
   * Checks every key in every record's four field maps against the merged DB fields. All unknown
   * names are collected, one per line, into a single SqlException instead of failing on the first.
   * Because only whole-table pieces add fields, names from other pieces' tables are reported as
   * unknown.
   */
  private void finalCheck() throws SqlException {
    StringBuffer error = new StringBuffer();

    Iterator it1 = FlexRecordSet.values().iterator();
    while (it1.hasNext()) {
      SqlFlexRecord flexrecord = (SqlFlexRecord)it1.next();

      String tablename = flexrecord.TableName;

      String item = "VisibleReadOnlyFields";
      Iterator it2 = flexrecord.VisibleReadOnlyFields.keySet().iterator();
      while (it2.hasNext()) {
        String fqname = (String)it2.next();
        if (!found(fqname)) {
          // A line break goes only between messages, so the first message has none in front of it.
          if (!UTIL_.Empty(error)) error.append(UTIL_.CRLF);
          error.append("Unknown field '");error.append(fqname);error.append("'");
          error.append(" at ");error.append(item);error.append(".");
        }
      }

      item = "NonVisibleFields";
      it2 = flexrecord.NonVisibleFields.keySet().iterator();
      while (it2.hasNext()) {
        String fqname = (String)it2.next();
        if (!found(fqname)) {
          if (!UTIL_.Empty(error)) error.append(UTIL_.CRLF);
          error.append("Unknown field '");error.append(fqname);error.append("'");
          error.append(" at ");error.append(item);error.append(".");
        }
      }

      item = "ExcludedFields";
      it2 = flexrecord.ExcludedFields.keySet().iterator();
      while (it2.hasNext()) {
        String fqname = (String)it2.next();
        if (!found(fqname)) {
          if (!UTIL_.Empty(error)) error.append(UTIL_.CRLF);
          error.append("Unknown field '");error.append(fqname);error.append("'");
          error.append(" at ");error.append(item);error.append(".");
        }
      }

      item = "IncludedFieldAssignments";
      it2 = flexrecord.IncludedFieldAssignments.keySet().iterator();
      while (it2.hasNext()) {
        String fqname = (String)it2.next();
        if (!found(fqname)) {
          if (!UTIL_.Empty(error)) error.append(UTIL_.CRLF);
          error.append("Unknown field '");error.append(fqname);error.append("'");
          error.append(" at ");error.append(item);error.append(".");
        }
      }

    }

    if (!UTIL_.Empty(error)) {
      StringBuffer sb = new StringBuffer();
      sb.append("Maladjusted content of ");sb.append(Category);sb.append("FlexPiece");
      SqlError se = new SqlError(sb.toString(), error.toString());
      throw new SqlException(se, null);
    }
  }
  
  /**
   * Exact, case-sensitive match of fqname against the fully qualified names in DBFieldsVector;
   * returns false when that vector is empty.
   */
  private boolean found(String fqname) {
    boolean found = false;

    Vector fields = DBFieldsVector;
    int n = fields.size();
    for (int i=0; i<n; i++) {
      DBField dbfield = (DBField)fields.elementAt(i);

      if (dbfield.getFQName().equals(fqname)) {
        found = true;
        break;
      }
    }

    return found;
  }

}
