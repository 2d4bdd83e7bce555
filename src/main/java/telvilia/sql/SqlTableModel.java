/*
 * Builds an in-memory description of one database table from catalog tables whose names start with
 * a category prefix. The constructor first finds the table's row in <Category>Tables, trying the
 * categories listed in GlxyInnerCodes when the first lookup fails. It then calls createAllFields,
 * which sends the TCD and TCV selects together and turns each TCD row into a DBField and each TCV
 * row into a VisualField. Category is shared state that names every catalog table and translation
 * dictionary, so it must be settled before any field is built. The accessors, lookups and
 * createIndexScript all read the state that construction leaves behind.
 */
package telvilia.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import telvilia.ext.Translator;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

////////////////////////////////////////////////////////////////////////////
//  CLASS SqlTableModel
//==========================================================================
public class SqlTableModel implements Serializable
{
	/**
	 * Comes from the ForTableDesc cell and is replaced by its translation when a Translator is
	 * supplied.
	 */
	protected String Description           ;
	/**
	 * Copied into every DBField built by createOneTcd, together with TableName.
	 */
	protected String TableID               ;
	/**
	 * Holds only the text part of the catalog's HistoryTableName cell. The signing level and
	 * timestamping flag are parsed from the same cell into the next two fields.
	 */
	protected String HistoryTableName      ;
	protected int    HistoryTableSigningLevel;
	protected boolean HistoryTableTimeStampingEnabled;
	/**
	 * Prefix for the Tables, TCD and TCV catalog names and for the translation dictionary ids. It
	 * defaults to "Glxy" and may be switched during construction.
	 */
	protected String Category;

	/**
	 * TableName is read back from the catalog row. The catalog constructor leaves ViewName and
	 * FlexName empty, and toString prints each of the three only when it is non-empty.
	 */
	public String    TableName             ;
	public String    ViewName              ;
	public String    FlexName              ;

	/**
	 * DBFieldsVector holds DBField objects in the TCD ColID order. VisualFieldsVector holds
	 * VisualField objects in the TCV InputOrder order.
	 */
	protected Vector DBFieldsVector        ;
	protected Vector VisualFieldsVector    ;
	/**
	 * Created empty by the catalog constructor and only copied by the copy constructor.
	 */
	protected SqlFlexRecordSet FlexRecordSet;

	//----------------------------------------------------------
	public SqlTableModel(String category, String name, JDBC database, Translator translator) throws SqlException
	{
		// Catalog tables are named by prefixing the category, such as GlxyTables, GlxyTCD and
		// GlxyTCV. "Glxy" is the default when no category is given.
		Category = new String("Glxy");
		if(!UTIL_.Empty(category))
		Category = category;

		// Strings start as empty rather than null. The copy constructor passes each of them to new
		// String(...), and that would throw on a null value.
		Description     = new String()        ;
		TableID         = new String()        ;
		HistoryTableName= new String()        ;
		HistoryTableSigningLevel = 0;
		HistoryTableTimeStampingEnabled = false;

		TableName       = new String()        ;
		ViewName        = new String()        ;
		FlexName        = new String()        ;
		DBFieldsVector  = new Vector()        ;
		VisualFieldsVector = new Vector()     ;
		FlexRecordSet   = new SqlFlexRecordSet();

		SqlQueryModel query;
		// The query model is built for the connected server type, so the generated SQL follows
		// that server's dialect.
		query = SqlQueryModel.newInstance(database.getServerType());
		query.addColumn(Category+"Tables.TableName");
		query.addColumn(Category+"Tables.TableID");
		query.addColumn(Category+"Tables.ForTableDesc");
		query.addColumn(Category+"Tables.HistoryTableName");
		query.setFromClause(Category+"Tables");

		SqlColumnSet  columnset  = new SqlColumnSet();
		SqlCommand    select;
		// Filters the catalog on TableName equal to the requested name.
		columnset.addForWhereColumn("TableName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
		columnset.setQueryModel(query);

		select    = new SqlSelect(columnset);

		// doCommands returns one SqlResult per command in the set. With a single select, element 0
		// is its result.
		Vector v = database.doCommands(new SqlCommandSet(select));
		SqlResult result;
		result = (SqlResult)v.elementAt(0);
		// A match needs exactly one row. Zero rows and duplicate rows are both treated as not
		// found, so the fallback categories are searched.
		boolean found = (result.ResultVector.size() == 1);
		if(!found) // trying Model Categories
		{
			Vector categorynames = new Vector();
			// GlxyInnerCodes rows of Type PG_Model_Category list the other category prefixes, one
			// per row in Meaning1.
			query = SqlQueryModel.newInstance(database.getServerType());
			query.addColumn("GlxyInnerCodes.Meaning1");
			query.setFromClause("GlxyInnerCodes");
			// Candidate categories are tried in descending RID order and the first one holding
			// exactly one row wins. GlxyInnerCodes itself is always read under the Glxy prefix.
			query.addOrderByClause("RID","DESC");

			columnset = new SqlColumnSet();
			columnset.addForWhereColumn("Type","PG_Model_Category", Types.VARCHAR, SqlSelect.WHERE_EQUALS);
			columnset.setQueryModel(query);

			select    = new SqlSelect(columnset);

			v = database.doCommands(new SqlCommandSet(select));
			result = (SqlResult)v.elementAt(0);

			int n = result.ResultVector.size();
			int i=0;
			for(i=0;i<n;i++)
			{
				SqlRow row = result.getRowAt(i);
				// Each Meaning1 cell is converted to a String and stored as a candidate prefix.
				categorynames.addElement(new String( UTIL_.StringValueOf( row.getCellValueAt(0) ) ) );

			}
			n = categorynames.size();
			for(i=0;i<n;i++)
			{
				String cat = (String)categorynames.elementAt(i);
				// Same four columns and filter as the first lookup, with only the prefix changed.
				// The later positional reads therefore stay valid for either result.
				query = SqlQueryModel.newInstance(database.getServerType());
				query.addColumn(cat+"Tables.TableName");
				query.addColumn(cat+"Tables.TableID");
				query.addColumn(cat+"Tables.ForTableDesc");
				query.addColumn(cat+"Tables.HistoryTableName");
				query.setFromClause(cat+"Tables");

				columnset = new SqlColumnSet();
				columnset.addForWhereColumn("TableName", name, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
				columnset.setQueryModel(query);

				select    = new SqlSelect(columnset);

				v = database.doCommands(new SqlCommandSet(select));
				result = (SqlResult)v.elementAt(0);
				found = (result.ResultVector.size() == 1);

				if(found)
				{
					// Category is replaced only on a match, so later TCD/TCV reads and translation
					// dictionaries use the category where the table was actually found.
					Category = cat ; break;
				}
			}
		}

		// found holds the outcome of the last lookup that ran. It is false if the fallback list
		// was empty or no candidate had exactly one row.
		if(!found)
		{
			// Category still holds the requested or default prefix here, so the message reads like
			// "'Orders' table doesn't exist in GlxyTables".
			StringBuffer sb = new StringBuffer();
			sb.append("'");
			sb.append(name);
			sb.append("' table doesn't exist in ");
			sb.append(Category);
			sb.append("Tables");
			SqlError error = new SqlError(name, sb.toString());
			// Construction stops here, so no field lists are built for a missing table.
			throw new SqlException(error, null);
		}


		// Cells are read by position in the order the four columns were added. Both the first
		// query and the fallback query use the same column order.
		SqlRow row = (SqlRow)result.ResultVector.elementAt(0);
		int ii = 0;
		TableName       = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		TableID         = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		Description     = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		// The single HistoryTableName cell carries the name, the signing level and the
		// timestamping flag, so it is parsed three times.
		String historytableinfo = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		// DetermineText, DetermineSigningLevel and DetermineTimeStampingEnabled each read their
		// own part of the same string.
		HistoryTableName = SqlUtils.DetermineText(historytableinfo);
		HistoryTableSigningLevel = SqlUtils.DetermineSigningLevel(historytableinfo);
		HistoryTableTimeStampingEnabled = SqlUtils.DetermineTimeStampingEnabled(historytableinfo);


		if(translator != null)
		{
			// The table description uses the dictionary "<Category>Tables", for example
			// "GlxyTables".
			String dictid = Category+"Tables";
			Description = translator.translateFor(Description, dictid ) ;
		}

		// This must run after TableName, TableID and Category are final, because every DBField
		// copies TableName and TableID and the TCD/TCV table names are built from Category.
		createAllFields(name,database,translator);
	}
	//----------------------------------------------------------
	public SqlTableModel(SqlTableModel other)
	{
		// Falls back to "Glxy" when the source has an empty category, matching the catalog
		// constructor's default.
		Category = new String("Glxy");
		if(!UTIL_.Empty(other.Category))
		Category = other.Category;

		// Every string field is copied, and the source's values must not be null.
		Description     = new String(other.Description)          ;
		TableID         = new String(other.TableID)              ;
		HistoryTableName= new String(other.HistoryTableName)     ;
		HistoryTableSigningLevel = other.HistoryTableSigningLevel;
		HistoryTableTimeStampingEnabled = other.HistoryTableTimeStampingEnabled;
		TableName       = new String(other.TableName)            ;
		ViewName        = new String(other.ViewName)             ;
		FlexName        = new String(other.FlexName)             ;

		// Fresh Vectors are built, so adding or removing elements in one model's list does not
		// change the other model's list. Each element is passed through DBField.NewInstance or the
		// VisualField constructor.
		DBFieldsVector  = new Vector();
		int i,n;
		n = other.DBFieldsVector.size();
		for(i=0;i<n;i++)
		{
			DBField dbfield = (DBField)other.DBFieldsVector.elementAt(i);
			DBFieldsVector.addElement(DBField.NewInstance(dbfield));
		}
		VisualFieldsVector = new Vector() ;
		n = other.VisualFieldsVector.size();
		for(i=0;i<n;i++)
		{
			VisualField vifi = (VisualField)other.VisualFieldsVector.elementAt(i);
			VisualFieldsVector.addElement(new VisualField(vifi));
		}

		// The flex record set is built from the source's set through its own constructor.
		FlexRecordSet   = new SqlFlexRecordSet(other.FlexRecordSet);
	}
	//----------------------------------------------------------
	protected SqlTableModel()
	{}
	//----------------------------------------------------------
	protected void createAllFields(String tableName,JDBC database,Translator translator) throws SqlException
	{
		// Every DBField is created before any VisualField, because the length fallback and the LOB
		// lookup below search DBFieldsVector.
		int i,n;
		SqlSelect select1 = createTcdSelect(tableName,database);
		SqlSelect select2 = createTcvSelect(tableName,database);

		// Both selects go out in one SqlCommandSet. Results come back in command order, with
		// element 0 for TCD and element 1 for TCV.
		SqlCommandSet commandset = new SqlCommandSet();
		commandset.addElement(select1);
		commandset.addElement(select2);

		Vector v = database.doCommands(commandset);
		SqlResult result1;
		result1 = (SqlResult)v.elementAt(0);

		// Rows arrive ordered by ColID, so DBFieldsVector follows that order.
		Vector rows1 = result1.ResultVector;

		int nn1 = rows1.size();
		for (int ii = 0; ii < nn1; ii++)
		{
			SqlRow row = (SqlRow)rows1.elementAt(ii);
			DBField dbfield = createOneTcd(row,database);
			DBFieldsVector.addElement(dbfield);
		}

		SqlResult result2;
		result2 = (SqlResult)v.elementAt(1);

		// Rows arrive ordered by InputOrder, so VisualFieldsVector follows that order.
		Vector rows2 = result2.ResultVector;

		int nn2 = rows2.size();
		for (int ii = 0; ii < nn2; ii++)
		{
			SqlRow row = (SqlRow)rows2.elementAt(ii);
			VisualField vifield = createOneTcv(row,translator);
			// VisibleColLength comes from DifferentColLength. A zero there borrows ColLength from
			// the first DBField with the same column name and a non-zero length, and stays 0 if
			// none matches.
			if(vifield.VisibleColLength == 0) // unknown, yet
			{
				n = DBFieldsVector.size();
				for(i=0;i<n;i++)
				{
					DBField dbfield = (DBField)DBFieldsVector.elementAt(i);
					// Matching uses the plain column name, which is case-sensitive.
					if(dbfield.ColumnName.equals(vifield.FieldName) && dbfield.ColLength != 0)
					{
						vifield.VisibleColLength = dbfield.ColLength; break;
					}
				}
			}
			// check for LOB
			try
			{
				// If the lookup or the LOB audit throws, the field is still added without that
				// adjustment. This includes the case where no DBField has the same fully qualified
				// name.
				DBField dbfi = getDBFieldByFQName(vifield.getFQName());
				// The audit receives the matching DBField, the visual field and the server type,
				// and may change the visual field before it is added.
				SqlUtils.AuditLOBtype(dbfi, vifield, database.getServerType());
			}
			catch(Exception e)
			{
			}
			VisualFieldsVector.addElement(vifield);
		}
	}
	//----------------------------------------------------------
	protected SqlSelect createTcdSelect(String tableName,JDBC database) throws SqlException
	{
		// The columns must stay in this order, because createOneTcd reads each cell by position.
		SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
		query.addColumn(Category+"TCD.ColID");
		query.addColumn(Category+"TCD.ColName");
		query.addColumn(Category+"TCD.ColType");
		// Meaning2 and Meaning3 come from the GlxyInnerCodes row joined on ColType.
		query.addColumn("GlxyInnerCodes.Meaning2");
		query.addColumn("GlxyInnerCodes.Meaning3");
		query.addColumn(Category+"TCD.ColLength");
		query.addColumn(Category+"TCD.ColPrec");
		query.addColumn(Category+"TCD.ColScale");
		query.addColumn(Category+"TCD.ColAllowNulls");

		query.addColumn(Category+"TCD.ColDefaultType");
		query.addColumn(Category+"TCD.ColDefaultValue");

		query.addColumn(Category+"TCD.AutoIncrementSEQ");

		query.addColumn(Category+"TCD.IsUniqID");
		query.addColumn(Category+"TCD.IsUniqName");
		query.addColumn(Category+"TCD.HasDerivedName");
		query.addColumn(Category+"TCD.DerivedName");

		query.addColumn(Category+"TCD.IsCodeInOtherTable");
		query.addColumn(Category+"TCD.OtherTable");
		query.addColumn(Category+"TCD.CodeInOtherTable");
		query.addColumn(Category+"TCD.NameInOtherTable");
		query.addColumn(Category+"TCD.WhereClauseInOtherTable");

		query.addColumn(Category+"TCD.IsRigidReadOnly");

		query.addColumn(Category+"TCD.HasCounter");
		query.addColumn(Category+"TCD.CounterName");

		query.addColumn(Category+"TCD.IsRedName");
		query.addColumn(Category+"TCD.RedInfo");

		// Both TCD and GlxyInnerCodes are listed in the FROM part, and the setWhereClause line
		// gives the join condition.
		query.setFromClause(Category+"TCD");
		// This is an inner join on GlxyInnerCodes.Meaning1 = ColType restricted to Type 0011_1. A
		// TCD column whose ColType has no such code row is left out of the model entirely. Rows
		// come back ordered by ColID.
		query.addFromClause("GlxyInnerCodes");
		query.setWhereClause("GlxyInnerCodes.Meaning1="+Category+"TCD.ColType");
		query.setOrderByClause(Category+"TCD.ColID");

		SqlColumnSet  columnset  = new SqlColumnSet();
		SqlSelect     select;
		// Two equality filters are added: the code type for the joined table and the requested
		// table name.
		columnset.addForWhereColumn("GlxyInnerCodes.Type","0011_1",Types.VARCHAR,SqlSelect.WHERE_EQUALS);
		columnset.addForWhereColumn(Category+"TCD.TableName",tableName,Types.VARCHAR, SqlSelect.WHERE_EQUALS);
		columnset.setQueryModel(query);

		select    = new SqlSelect(columnset);

		return(select);
	}
	//----------------------------------------------------------
	protected DBField createOneTcd(SqlRow row,JDBC database) throws SqlException
	{
		// A new DBField is filled from one TCD row. Every read advances ii, so the reads must
		// follow the column order of createTcdSelect.
		DBField dbfield = DBField.NewInstance();

		// Every field carries the table identity that the catalog lookup produced.
		dbfield.TableID                  = TableID;
		dbfield.TableName                =TableName;
		int ii = 0;
		// OrdinalNumber takes ColID, the same value that orders the rows.
		dbfield.OrdinalNumber            = UTIL_.IntValueOf                (row.getCellValueAt(ii++));
		dbfield.ColumnName               = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.ColType                  = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		// ColumnType is Meaning2 of the joined code row, taken as the java.sql.Types number that
		// SqlToJava maps to a class name.
		dbfield.ColumnType               = UTIL_.IntValueOf                (row.getCellValueAt(ii++));
		// The Meaning3 cell is read and dropped only to advance the index. Removing this read
		// misaligns every later field.
		UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		// ColumnTypeName keeps the catalog's ColType code string, not the name of a JDBC type.
		dbfield.ColumnTypeName           = dbfield.ColType;
		dbfield.ColumnClassName          = SqlTypeTranslator.SqlToJava(dbfield.ColumnType);
		dbfield.ColLength                = UTIL_.IntValueOf                (row.getCellValueAt(ii++));
		dbfield.Precision                = UTIL_.IntValueOf                (row.getCellValueAt(ii++));
		dbfield.Scale                    = UTIL_.IntValueOf                (row.getCellValueAt(ii++));
		dbfield.ColAllowNulls            = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.ColDefaultType           = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.ColDefaultValue          = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.AutoIncrementSEQ         = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.IsUniqID                 = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.IsUniqName               = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.HasDerivedName           = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.DerivedName              = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.IsCodeInOtherTable       = UTIL_.LogicalValueOfString((String)row.getCellValueAt(ii++));
		dbfield.OtherTable               = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.CodeInOtherTable         = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.NameInOtherTable         = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.WhereClauseInOtherTable  = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.IsRigidReadOnly          = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.HasCounter               = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.CounterName              = UTIL_.StringValueOf             (row.getCellValueAt(ii++));
		dbfield.IsRedName                = UTIL_.LogicalValueOfString      (row.getCellValueAt(ii++));
		dbfield.RedInfo                  = UTIL_.StringValueOf             (row.getCellValueAt(ii++));

		// The label starts as the column name. No label text is read from TCD.
		dbfield.ColumnLabel              = dbfield.ColumnName;
		dbfield.IsAutoIncrement          = false;
		// Any non-empty sequence name marks the column auto-increment.
		if(!UTIL_.Empty(dbfield.AutoIncrementSEQ))
		dbfield.IsAutoIncrement = true;
		// IsIdentity, IsReadOnly and the two writable flags are derived from the catalog flags,
		// not from database metadata. IsReadOnly and IsWritable are always opposites.
		dbfield.IsIdentity               = dbfield.IsUniqID;
		dbfield.IsDefinitelyWritable     = !dbfield.IsRigidReadOnly;
		// The boolean is mapped onto the JDBC ResultSetMetaData nullability constants.
		if(dbfield.ColAllowNulls)
		dbfield.IsNullable = ResultSetMetaData.columnNullable;
		else
		dbfield.IsNullable = ResultSetMetaData.columnNoNulls;
		dbfield.IsReadOnly               = dbfield.IsRigidReadOnly;
		dbfield.IsWritable               = !dbfield.IsRigidReadOnly;


		// When DerivedName parses into key/value pairs, the entry for the current server type
		// replaces it. If that key is missing, the derived name is switched off. A value that
		// yields no pairs is kept unchanged.
		if(dbfield.HasDerivedName)
		{
			Properties props  = SqlUtils.ParseIntoProperties(dbfield.DerivedName);
			if(props.size() > 0)
			{
				// The lookup key is the server type converted to its string name by DCT.
				String key   = DCT.DecodeServerTypeFromIntToString(database.getServerType());
				String value = props.getProperty(key);
				if(value == null)
				dbfield.HasDerivedName = false;
				else
				dbfield.DerivedName = value;
			}
		}
		// Same per-server selection for the where clause. A missing key turns off
		// IsCodeInOtherTable, while the unmatched where clause text stays in place.
		if(!UTIL_.Empty(dbfield.WhereClauseInOtherTable))
		{
			Properties props  = SqlUtils.ParseIntoProperties(dbfield.WhereClauseInOtherTable);
			if(props.size() > 0)
			{
				String key   = DCT.DecodeServerTypeFromIntToString(database.getServerType());
				String value = props.getProperty(key);
				if(value == null)
				dbfield.IsCodeInOtherTable = false;
				else
				dbfield.WhereClauseInOtherTable = value;
			}
		}
		return (dbfield);
	}
	//----------------------------------------------------------
	protected SqlSelect createTcvSelect(String tableName,JDBC database) throws SqlException
	{
		// Column names are unqualified because only the single TCV table is queried. createOneTcv
		// reads them by position in this order.
		SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
		query.addColumn("TableName");
		query.addColumn("FieldName");
		query.addColumn("ForDesc");
		query.addColumn("ForLabel");
		query.addColumn("ForToolTip");
		query.addColumn("ForStatus");
		query.addColumn("ForHelp");
		query.addColumn("IsSearchable");
		query.addColumn("IsFastSearchable");
		query.addColumn("SearchOrder");
		query.addColumn("TabNO");
		query.addColumn("ForTabTitle");
		query.addColumn("LineNoNo");
		query.addColumn("WithoutLabel");
		query.addColumn("IsFirstLabel");
		query.addColumn("IsLabelAfterField");
		query.addColumn("InputOrder");
		query.addColumn("DifferentColLength");
		query.addColumn("EditPicture");
		query.addColumn("ComponentInfo");
		query.addColumn("LayoutInfo");
		query.addColumn("IsReadOnly");
		query.addColumn("HasRuleInfo");
		query.addColumn("RuleInfo");
		query.addColumn("HasValidateInfo");
		query.addColumn("ValidateInfo");
		query.addColumn("HasUniqInfo");
		query.addColumn("UniqInfo");
		query.addColumn("Dependency");

		// The TCV table follows the same category prefix as the TCD table.
		query.setFromClause(Category+"TCV");
		query.setOrderByClause("InputOrder");

		SqlColumnSet  columnset  = new SqlColumnSet();
		SqlSelect     select;
		// TCV rows are filtered by the same table name that was passed to createTcdSelect.
		columnset.addForWhereColumn("TableName", tableName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
		columnset.setQueryModel(query);

		select    = new SqlSelect(columnset);

		return(select);
	}
	//----------------------------------------------------------
	protected VisualField  createOneTcv(SqlRow row,Translator translator)
	{
		// Cells are read by position. Each line must match the column order of createTcvSelect.
		VisualField vifield = new VisualField();
		int ii = 0;
		// The dictionary is keyed by the current Category, so translation follows the category
		// where the table was found.
		String dictid = Category+"TCV";

		vifield.TableName                = UTIL_.StringValueOf (row.getCellValueAt(ii++));
		vifield.FieldName                = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.ForDesc                  = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.ForLabel                 = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.ForToolTip               = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.ForStatus                = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.ForHelp                  = UTIL_.StringValueOf( row.getCellValueAt(ii++) );
		vifield.IsSearchable             = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.IsFastSearchable         = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.SearchOrder              = UTIL_.IntValueOf     (row.getCellValueAt(ii++));
		vifield.TabNO                    = UTIL_.IntValueOf     (row.getCellValueAt(ii++));
		vifield.ForTabTitle              = UTIL_.StringValueOf  (row.getCellValueAt(ii++));
		vifield.LineNoNo                 = UTIL_.IntValueOf     (row.getCellValueAt(ii++));
		vifield.WithoutLabel             = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.IsFirstLabel             = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.IsLabelAfterField        = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.InputOrder               = UTIL_.IntValueOf     (row.getCellValueAt(ii++));
		// DifferentColLength fills VisibleColLength. A 0 here is filled in later by
		// createAllFields when a DBField with the same name has a length.
		vifield.VisibleColLength         = UTIL_.IntValueOf     (row.getCellValueAt(ii++));
		vifield.EditPicture              = UTIL_.StringValueOf  (row.getCellValueAt(ii++));
		// ComponentInfo is cleared when its enabled setting is false. See ReConsiderComponentInfo.
		vifield.ComponentInfo            = ReConsiderComponentInfo(UTIL_.StringValueOf(row.getCellValueAt(ii++)));
		vifield.LayoutInfo               = UTIL_.StringValueOf      (row.getCellValueAt(ii++));
		vifield.IsReadOnly               = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.HasRuleInfo              = UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
		vifield.RuleInfo                 = UTIL_.StringValueOf      ( row.getCellValueAt(ii++) );
		vifield.HasValidateInfo          = UTIL_.LogicalValueOfString  (row.getCellValueAt(ii++));
		vifield.ValidateInfo             = UTIL_.StringValueOf      (row.getCellValueAt(ii++));
		vifield.HasUniqInfo              = UTIL_.LogicalValueOfString  ( row.getCellValueAt(ii++) );
		vifield.UniqInfo                 = UTIL_.StringValueOf  ( row.getCellValueAt(ii++) );
		vifield.Dependency               = UTIL_.StringValueOf  ( row.getCellValueAt(ii++) );

		// Only the six display texts are translated. Names, rules and layout data stay as stored.
		if(translator != null)
		{
			vifield.ForTabTitle = translator.translateFor(vifield.ForTabTitle, dictid ) ;
			vifield.ForDesc    = translator.translateFor(vifield.ForDesc   , dictid ) ;
			vifield.ForLabel   = translator.translateFor(vifield.ForLabel  , dictid ) ;
			vifield.ForToolTip = translator.translateFor(vifield.ForToolTip, dictid ) ;
			vifield.ForStatus  = translator.translateFor(vifield.ForStatus , dictid ) ;
			vifield.ForHelp    = translator.translateFor(vifield.ForHelp   , dictid ) ;
		}

		return vifield;
	}
	//----------------------------------------------------------
	public static String ReConsiderComponentInfo(String origcomponentinfo)
	{
		// Returns the text exactly as stored, with its original case, unless the enabled setting
		// is false. In that case it returns an empty string. An empty input is returned unchanged.
		String retval = origcomponentinfo;
		if(UTIL_.Empty(origcomponentinfo))
		return retval;

		String ci = origcomponentinfo.toLowerCase();
		// format: [key='value']
		if(ci.indexOf("key='enabled'")  >= 0)
		{
			try
			{
				// Parsing runs on the lower-cased copy, so the key is looked up as "enabled"
				// whatever its stored case.
				Properties props = SqlUtils.ParseIntoProperties(ci);
				// Any value other than "false" (compared ignoring case), including a missing one,
				// keeps the original text.
				String value     = (String)props.get("enabled");
				if("false".equalsIgnoreCase(value))
				retval = "";
			}
			catch(Exception e)
			{
				;
			}
		}
		return retval;
	}
	//----------------------------------------------------------
	boolean needThisField(String fieldname)
	{
		// Returns false only for the three exact names ModByUser, DateLastMod and DateFirstApp,
		// compared case-sensitively. Every other name returns true.
		boolean retval = true    ;
		String name = fieldname;
		if(
				name.equals("ModByUser") ||
				name.equals("DateLastMod") ||
				name.equals("DateFirstApp")
		)
		retval = false;
		return retval;
	}
	//----------------------------------------------------------
	public  Vector getDBFieldsVector()
	{
		// Returns the model's own Vector, not a copy, so changes made through it change this
		// model.
		return DBFieldsVector;
	}
	//----------------------------------------------------------
	public String getDescText()
	{
		return Description;
	}
	//----------------------------------------------------------
	public Vector getVisualFieldsVector()
	{
		// Returns the live list, the same way getDBFieldsVector does.
		return VisualFieldsVector;
	}
	//----------------------------------------------------------
	public int getMaxTabNo()
	{
		return getMaxTabNo(VisualFieldsVector);
	}
	//----------------------------------------------------------
	protected int getMaxTabNo(Vector visualfieldsvector)
	{
		// Only fields with a non-zero InputOrder count. For example, {TabNO 2, InputOrder 5} and
		// {TabNO 3, InputOrder 0} give 2. An empty list, or one with only negative tab numbers,
		// gives 0.
		int n = visualfieldsvector.size();
		int max = 0; int i,k;
		for(i=0;i<n;i++)
		{
			VisualField item = (VisualField)visualfieldsvector.elementAt(i);
			k = item.TabNO;
			if(item.InputOrder != 0)
			max = Math.max (max,k);
		}
		return max;
	}
	//----------------------------------------------------------
	protected int getMaxSearchOrder(Vector visualfieldsvector)
	{
		// This pass also writes to the items. Any non-searchable field has its SearchOrder reset
		// to 0 before the maximum is taken. For example, {searchable, 4} and {not searchable, 7}
		// give 4 and leave the second item with 0.
		int n = visualfieldsvector.size();
		int max = 0; int i,k;
		for(i=0;i<n;i++)
		{
			VisualField item = (VisualField)visualfieldsvector.elementAt(i);
			if(item.IsSearchable != true)
			item.SearchOrder = 0;
			k = item.SearchOrder;
			max = Math.max (max,k);
		}
		return max;
	}
	//----------------------------------------------------------
	protected int getMaxInputOrder(Vector visualfieldsvector)
	{
		// The largest InputOrder, or 0 when the list is empty or every value is at most 0.
		int n = visualfieldsvector.size();
		int max = 0; int i,k;
		for(i=0;i<n;i++)
		{
			VisualField item = (VisualField)visualfieldsvector.elementAt(i);
			k = item.InputOrder;
			max = Math.max (max,k);
		}
		return max;
	}
	//----------------------------------------------------------
	protected int getMaxLineNoNo(Vector visualfieldsvector)
	{
		// The largest LineNoNo, found with the same 0-based rule as getMaxInputOrder.
		int n = visualfieldsvector.size();
		int max = 0; int i,k;
		for(i=0;i<n;i++)
		{
			VisualField item = (VisualField)visualfieldsvector.elementAt(i);
			k = item.LineNoNo;
			max = Math.max (max,k);
		}
		return max;
	}
	//----------------------------------------------------------
	protected DBField getDBFieldByFQName(String fqname)
	{
		// Linear search that returns the first DBField whose getFQName equals the argument, or
		// null when none matches.
		DBField dbfield = null;
		int n = DBFieldsVector.size();
		for(int i=0;i<n;i++)
		{
			DBField dbfi = (DBField)DBFieldsVector.elementAt(i);
			if(dbfi.getFQName().equals(fqname))
			{
				dbfield = dbfi;
				break;
			}
		}
		return dbfield;
	}
	//----------------------------------------------------------
	protected DBField getDBFieldByName(String name)
	{
		// Compares ColumnName exactly and case-sensitively. Returns the first match or null.
		DBField dbfield = null;
		int n = DBFieldsVector.size();
		for(int i=0;i<n;i++)
		{
			DBField dbfi = (DBField)DBFieldsVector.elementAt(i);
			if(dbfi.ColumnName.equals(name))
			{
				dbfield = dbfi;
				break;
			}
		}
		return dbfield;
	}
	//----------------------------------------------------------
	protected VisualField getVisualFieldByFQName(String fqname)
	{
		// Same first-match-or-null search over the visual fields, by getFQName.
		VisualField visualfield = null;
		int n = VisualFieldsVector.size();
		for(int i=0;i<n;i++)
		{
			VisualField vifi = (VisualField)VisualFieldsVector.elementAt(i);
			if(vifi.getFQName().equals(fqname))
			{
				visualfield = vifi;
				break;
			}
		}
		return visualfield;
	}
	//----------------------------------------------------------
	protected VisualField getVisualFieldByName(String name)
	{
		// Compares FieldName exactly. Returns the first match or null.
		VisualField visualfield = null;
		int n = VisualFieldsVector.size();
		for(int i=0;i<n;i++)
		{
			VisualField vifi = (VisualField)VisualFieldsVector.elementAt(i);
			if(vifi.FieldName.equals(name))
			{
				visualfield = vifi;
				break;
			}
		}
		return visualfield;
	}
	//----------------------------------------------------------
	public String getHistoryTableName()
	{
		// Returns only the name part parsed from the catalog cell. The signing level and the
		// timestamping flag have their own getters.
		return HistoryTableName;
	}
	//----------------------------------------------------------
	public int getHistoryTableSigningLevel()
	{
		return HistoryTableSigningLevel;
	}
	//-----------------------------------------------------------------
	public boolean getHistoryTableTimeStampingEnabled()
	{
		return HistoryTableTimeStampingEnabled;
	}
	//----------------------------------------------------------
	public String getCategory()
	{
		// After construction this is the category where the table was actually found, which may
		// differ from the one requested.
		return Category;
	}
	//----------------------------------------------------------
	public String toString()
	{
		int i,n;
		// The header lists each non-empty name followed by a comma. After the header comes one
		// line per DBField, and visual fields are not included.
		StringBuffer sb = new StringBuffer();
		sb.append("{SqlTableModel: ");
		if(!UTIL_.Empty(TableName))
		{
			sb.append   ("TABLE="  );
			sb.append   (TableName );
			sb.append   ( "," );
		}
		if(!UTIL_.Empty(FlexName))
		{
			sb.append   ("FLEX="  );
			sb.append   (FlexName );
			sb.append   ( "," );
		}
		if(!UTIL_.Empty(ViewName))
		{
			sb.append   ("VIEW="  );
			sb.append   (ViewName );
			sb.append   ( "," );
		}
		sb.append(UTIL_.CRLF);
		n = DBFieldsVector.size();
		for(i=0;i<n;i++)
		{
			DBField field = (DBField)DBFieldsVector.elementAt(i);
			sb.append(field.toString());
			sb.append(UTIL_.CRLF);
		}
		sb.append("}");
		return(sb.toString());
	}
	//----------------------------------------------------------
	public String createIndexScript(JDBC database) throws Exception
	{
		// Reads IndexInfo from every TCD row of this table, using the current Category and the
		// TableName read from the catalog.
		String retval = null;
		// Each non-empty IndexInfo is appended with UTIL_.CRLF after it, and empty ones are
		// skipped. Rows "A", "" and "B" therefore collect as A, CRLF, B, CRLF before the line
		// breaks become "|".
		StringBuffer sb = new StringBuffer();

		String TCDtablename = Category+"TCD";
		SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
		query.addColumn("IndexInfo");
		query.addFromClause(TCDtablename);

		SqlColumnSet  columnset = new SqlColumnSet();
		SqlCommand    select;
		columnset.addForWhereColumn("TableName", TableName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
		columnset.setQueryModel(query);

		select    = new SqlSelect(columnset);

		Vector v = database.doCommands(new SqlCommandSet(select));
		SqlResult result;
		result = (SqlResult)v.elementAt(0);

		// With no rows, or only empty IndexInfo values, nothing is appended and the method returns
		// an empty string.
		int n = result.ResultVector.size();
		String indexinfo = null;
		for(int i=0;i<n;i++)
		{
			SqlRow row = result.getRowAt(i);
			indexinfo = row.getCellValueAtAsString(0);
			if(!UTIL_.Empty(indexinfo))
			{
				sb.append(indexinfo);
				sb.append(UTIL_.CRLF);
			}
		}
		String s = sb.toString();
		// "\r\n" is replaced before a lone "\n". In the other order, a Windows line break would
		// leave "\r|" behind.
		s = UTIL_Text.Replace(s, "\r\n", "|");
		s=   UTIL_Text.Replace(s, "\n", "|");
		// A non-empty result always ends with "|", so "A|B" becomes "A|B|". Nothing is appended
		// when no row had IndexInfo.
		if(!UTIL_.Empty(s) && !s.endsWith("|")) s = s+"|";
		retval = s;
		return retval;
	}
	//----------------------------------------------------------
}
