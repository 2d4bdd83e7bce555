/*
 * Builds, from an existing table model, the model of a shadow table whose fields mirror the
 * original table's fields but point at the shadow table's name and ID, with sequence, counter,
 * identity and auto-increment settings removed from the copies. The constructor lets the
 * superclass load the original table, then keeps its name and ID, overwrites TableName and TableID
 * with the shadow values, and rebuilds DBFieldsVector and VisualFieldsVector through
 * createNewDBFields, createNewVisualFields and doUpdateIn. When the shadow name starts with Op_,
 * seven operation columns (OpCode, OpDate, OpRID, ChainedRID and three signature/time-stamp
 * fields) are placed ahead of the copied columns in both vectors, and the copied fields are
 * renumbered to sit behind them. createIndexScript reads the original table's stored index scripts
 * and rewrites them for the shadow table, adding OpRID to UNIQUE constraints.
 */
package telvilia.sql;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import telvilia.ext.Translator;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class SqlShadowTableModel extends SqlTableModel {

	protected static String COMPONENT_INFO_ChainedSignature;
	protected static String COMPONENT_INFO_LogSignature;
	protected static String COMPONENT_INFO_LogTimeStamp;

	static {
		// Built once at class load; only the ChainedSignature descriptor sets a Y-percent size,
		// while the other two name the table they belong to.
		StringBuffer sb = new StringBuffer();
		sb.append("<PROPERTIES>");
		sb.append("<PROPERTY key='enabled'   value='true'/>");
		sb.append("<PROPERTY key='Component' value='telvilia.gui.InputTextAreaSized'/>");
		sb.append("<PROPERTY key='Y-percent' value='10'/>");
		sb.append("</PROPERTIES>");
		COMPONENT_INFO_ChainedSignature = sb.toString();

		StringBuffer sbSignature = new StringBuffer();
		sbSignature.append("<PROPERTIES>");
		sbSignature.append("<PROPERTY key='enabled'   value='true'/>");
		sbSignature.append("<PROPERTY key='Component' value='telvilia.gui.InputServerSignatureField'/>");
		sbSignature.append("<PROPERTY key='TableName' value='@TABLENAME@'/>");
		sbSignature.append("</PROPERTIES>");
		COMPONENT_INFO_LogSignature = sbSignature.toString();

		StringBuffer sbTimeStamp = new StringBuffer();
		sbTimeStamp.append("<PROPERTIES>");
		sbTimeStamp.append("<PROPERTY key='enabled'   value='true'/>");
		sbTimeStamp.append("<PROPERTY key='Component' value='telvilia.gui.InputServerTimeStampField'/>");
		sbTimeStamp.append("<PROPERTY key='TableName' value='@TABLENAME@'/>");
		sbTimeStamp.append("</PROPERTIES>");
		COMPONENT_INFO_LogTimeStamp = sbTimeStamp.toString();
	}

	/**
	 * Name and ID of the table this model was loaded from, kept because the constructor overwrites
	 * the inherited TableName and TableID; doUpdateIn and createIndexScript search for these
	 * values when rewriting text.
	 */
	protected String OriginalTableName;
	protected String OriginalTableID;

	/**
	 * Shadow table name, at most 30 characters after the constructor's check, and its ID, which is
	 * the original ID with one trailing underscore.
	 */
	protected String ShadowTableName;
	protected String ShadowTableID;

	/**
	 * The superclass loads the original table by originalname and sets TableID; for an Op_ table
	 * both RID and DateFirstApp must exist among the loaded fields, because they are looked up by
	 * name and copied.
	 */
	public SqlShadowTableModel(String category, String shadowtablename, String originalname, JDBC database, Translator translator) throws SqlException {
		super(category, originalname, database, translator); // get TableID
		OriginalTableName = new String(originalname);
		OriginalTableID = new String(TableID);
		// Names longer than 30 characters are cut to 30 with UTIL_.Left before being used as
		// TableName.
		if (shadowtablename.length() <= 30) {
			ShadowTableName = new String(shadowtablename);
		}
		else {
			ShadowTableName = new String(UTIL_.Left(shadowtablename, 30));
		}
		// Example: original ID T12 gives shadow ID T12_, which is the base for the sequence name
		// SEQ_T12_ and for the index-name rewriting in createIndexScript.
		ShadowTableID = new String(new StringBuffer().append(OriginalTableID).append("_").toString());
		TableName = new String(ShadowTableName); // overwriting TableName with ShadowTableName
		TableID = new String(ShadowTableID); // overwriting TableID with ShadowTableID
		// History settings inherited from the original table are reset for the shadow model: empty
		// history table name, signing level 0 and no time stamping.
		HistoryTableName = new String();
		HistoryTableSigningLevel = 0;
		HistoryTableTimeStampingEnabled = false;

		// adding new "operation fields" to DBField vector

		boolean ophistory = false;
		// Only a name beginning with the exact, case-sensitive prefix Op_ selects the
		// operation-history layout; any other name gets a plain field-for-field copy.
		if (ShadowTableName.startsWith("Op_")) {
			ophistory = true;
		}

		if (!ophistory) {
			// Each helper reads the vector the superclass loaded for the original table before
			// that vector is replaced by its result.
			DBFieldsVector = createNewDBFields(); // recreate
			VisualFieldsVector = createNewVisualFields(); // recreate
		} // not ophistory
		else {
			Vector newdbfields = new Vector();
			// copy RID
			DBField dbfield = super.getDBFieldByName("RID");
			// Each operation column starts as a copy of the original RID field (OpDate from
			// DateFirstApp) and then overrides what differs; the lookups run while DBFieldsVector
			// still holds the original fields, since it is only replaced after the copying loop.
			DBField dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 1;
			dbfi.ColumnName = "OpRID";
			// OpRID becomes the shadow table's own identity, fed by the sequence SEQ_ plus the
			// shadow ID, e.g. SEQ_T12_, while the copied unique ID further down loses its identity
			// flags.
			dbfi.AutoIncrementSEQ = new StringBuffer().append("SEQ_").append(ShadowTableID).toString();
			dbfi.IsUniqID = true;
			dbfi.IsRigidReadOnly = true;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = true;
			dbfi.IsIdentity = true;
			dbfi.IsDefinitelyWritable = false;
			dbfi.IsReadOnly = true;
			dbfi.IsWritable = false;
			newdbfields.addElement(dbfi);
			// copy DateFirstApp
			dbfield = super.getDBFieldByName("DateFirstApp");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			// OpDate keeps DateFirstApp's type, length and flags and only changes table, position
			// and name.
			dbfi.OrdinalNumber = 2;
			dbfi.ColumnName = "OpDate";
			newdbfields.addElement(dbfi);
			// copy RID
			dbfield = super.getDBFieldByName("RID");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 3;
			dbfi.ColumnName = "OpCode";
			// OpCode uses the RID copy only as a template: its type becomes CHAR of length 6, its
			// Java class is looked up for that type, and it is writable with no sequence or
			// identity.
			dbfi.ColType = "char";
			dbfi.ColumnType = Types.CHAR;
			dbfi.ColumnTypeName = dbfi.ColType;
			dbfi.ColumnClassName = SqlTypeTranslator.SqlToJava(dbfi.ColumnType);
			dbfi.ColLength = 6;
			dbfi.AutoIncrementSEQ = "";
			dbfi.IsUniqID = false;
			dbfi.IsUniqName = false;
			dbfi.IsRigidReadOnly = false;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = false;
			dbfi.IsIdentity = false;
			dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
			dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
			dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
			newdbfields.addElement(dbfi);
			// copy RID
			dbfield = super.getDBFieldByName("RID");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 4;
			dbfi.ColumnName = "ChainedRID";
			dbfi.ColAllowNulls = true;
			dbfi.AutoIncrementSEQ = "";
			dbfi.IsUniqID = false;
			dbfi.IsUniqName = false;
			dbfi.IsRigidReadOnly = false;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = false;
			dbfi.IsIdentity = false;
			dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
			// IsNullable is derived from ColAllowNulls, set true just above, so ChainedRID is
			// reported as ResultSetMetaData.columnNullable while keeping RID's column type.
			if (dbfi.ColAllowNulls) dbfi.IsNullable = ResultSetMetaData.columnNullable;
			else dbfi.IsNullable = ResultSetMetaData.columnNullableUnknown;
			dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
			dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
			newdbfields.addElement(dbfi);
			// copy RID
			dbfield = super.getDBFieldByName("RID");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 5;
			dbfi.ColumnName = "ChainedSignature";
			// ChainedSignature, LogSignature and LogTimeStamp are built the same way as nullable,
			// writable CLOB columns whose Java class comes from SqlTypeTranslator for Types.CLOB.
			dbfi.ColType = "text - CLOB";
			dbfi.ColumnType = Types.CLOB;
			dbfi.ColumnTypeName = dbfi.ColType;
			dbfi.ColumnClassName = SqlTypeTranslator.SqlToJava(dbfi.ColumnType);
			dbfi.ColAllowNulls = true;
			dbfi.AutoIncrementSEQ = "";
			dbfi.IsUniqID = false;
			dbfi.IsUniqName = false;
			dbfi.IsRigidReadOnly = false;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = false;
			dbfi.IsIdentity = false;
			dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
			if (dbfi.ColAllowNulls) dbfi.IsNullable = ResultSetMetaData.columnNullable;
			else dbfi.IsNullable = ResultSetMetaData.columnNullableUnknown;
			dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
			dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
			newdbfields.addElement(dbfi);
			// copy RID
			dbfield = super.getDBFieldByName("RID");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 6;
			dbfi.ColumnName = "LogSignature";
			dbfi.ColType = "text - CLOB";
			dbfi.ColumnType = Types.CLOB;
			dbfi.ColumnTypeName = dbfi.ColType;
			dbfi.ColumnClassName = SqlTypeTranslator.SqlToJava(dbfi.ColumnType);
			dbfi.ColAllowNulls = true;
			dbfi.AutoIncrementSEQ = "";
			dbfi.IsUniqID = false;
			dbfi.IsUniqName = false;
			dbfi.IsRigidReadOnly = false;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = false;
			dbfi.IsIdentity = false;
			dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
			if (dbfi.ColAllowNulls) dbfi.IsNullable = ResultSetMetaData.columnNullable;
			else dbfi.IsNullable = ResultSetMetaData.columnNullableUnknown;
			dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
			dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
			newdbfields.addElement(dbfi);
			// copy RID
			dbfield = super.getDBFieldByName("RID");
			dbfi = new DBField(dbfield);
			dbfi.TableID = ShadowTableID;
			dbfi.TableName = ShadowTableName;
			dbfi.OrdinalNumber = 7;
			dbfi.ColumnName = "LogTimeStamp";
			dbfi.ColType = "text - CLOB";
			dbfi.ColumnType = Types.CLOB;
			dbfi.ColumnTypeName = dbfi.ColType;
			dbfi.ColumnClassName = SqlTypeTranslator.SqlToJava(dbfi.ColumnType);
			dbfi.ColAllowNulls = true;
			dbfi.AutoIncrementSEQ = "";
			dbfi.IsUniqID = false;
			dbfi.IsUniqName = false;
			dbfi.IsRigidReadOnly = false;
			dbfi.HasCounter = false;
			dbfi.CounterName = "";
			dbfi.IsAutoIncrement = false;
			dbfi.IsIdentity = false;
			dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
			if (dbfi.ColAllowNulls) dbfi.IsNullable = ResultSetMetaData.columnNullable;
			else dbfi.IsNullable = ResultSetMetaData.columnNullableUnknown;
			dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
			dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
			newdbfields.addElement(dbfi);
			// copy DBField vector and add them
			Vector v = createNewDBFields();
			int n = v.size();
			DBField uniqnamedbfi = null;
			for (int i = 0; i < n; i++) {
				dbfi = (DBField)v.elementAt(i);
				dbfi.OrdinalNumber = newdbfields.size() + 1;
				// Any copied field flagged as the unique ID stops being an identity and becomes
				// plainly writable, since OpRID now holds that role in the shadow table.
				if (dbfi.IsUniqID) {
					dbfi.AutoIncrementSEQ = "";
					dbfi.IsUniqID = false;
					dbfi.IsRigidReadOnly = false;
					dbfi.IsAutoIncrement = false;
					dbfi.IsIdentity = false;
					dbfi.IsDefinitelyWritable = true; // !ReadOnly && !Autoinc
					dbfi.IsReadOnly = false; // !RigidReadOnly && !HasCounter && !IsIdentity
					dbfi.IsWritable = true; // IsDefinitelyWriteable || IsReadOnly
				}
				newdbfields.add(dbfi);
				// If several fields are flagged IsUniqName, the last one found is the one whose
				// derived name is rewritten below.
				if (dbfi.IsUniqName) uniqnamedbfi = dbfi;
			}
			DBFieldsVector = newdbfields;
			// update derived name if exists
			if (uniqnamedbfi != null) {
				String derivedExpr = "";
				String separator = "";
				String columnExpr;
				// An existing DerivedName is kept as the trailing part instead of the plain
				// a.-qualified column name.
				if (!UTIL_.Empty(uniqnamedbfi.DerivedName)) columnExpr = uniqnamedbfi.DerivedName;
				else columnExpr = new StringBuffer().append("a.").append(uniqnamedbfi.ColumnName).toString();
				derivedExpr = "";
				if (database.getServerType() == DCT.ORACLE) {
					derivedExpr = "a.OpCode||': '||to_char(a.OpDate,'YYYY-MM-DD HH24:MI:SS')||' ['||to_char(a.OpRID)||']'";
					separator = "||' '||";
				}
				else if (database.getServerType() == DCT.MSSQL) {
					derivedExpr = "a.OpCode+': '+convert(varchar,a.OpDate,121)+' ['+convert(varchar,a.OpRID)+']'";
					separator = "+' '+";
				}
				else if (database.getServerType() == DCT.DB2) {
					derivedExpr = "a.OpCode||': '||TO_CHAR(a.OpDate,'YYYY-MM-DD HH24:MI:SS')||' ['||CAST(a.OpRID AS CHAR)||']'";
					separator = "||' '||";
				}
				else if (database.getServerType() == DCT.DERBY) {
					derivedExpr = "a.OpCode||': '||TO_CHAR(a.OpDate,'yyyy-MM-dd HH:mm:ss')||' ['||INT2STR(a.OpRID)||']'";
					separator = "||' '||";
				}
				uniqnamedbfi.DerivedName = new StringBuffer().append(derivedExpr).append(separator).append(columnExpr).toString();
				uniqnamedbfi.HasDerivedName = true;
			}

			// Labels, tooltips, help texts and the tab title are translated against the dictionary
			// named Category plus TCV; with a null translator the built-in texts are used
			// unchanged.
			String dictid = new StringBuffer().append(Category).append("TCV").toString(); // is the Tables' dictionary
			// adding new "operation fields" to VisualField vector

			Vector newvisualfields = new Vector();

			// Each operation field is kept in its own variable so the seven can be inserted at the
			// front later in a fixed order, independent of the order they are built in; all are
			// read-only and on tab 1.
			VisualField vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "OpRID";
			vifi.ForDesc = "m\u0171velet azonos\u00edt\u00f3";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = vifi.ForDesc;
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = vifi.ForDesc;
			vifi.IsSearchable = true;
			vifi.IsFastSearchable = true;
			// Search order puts OpDate first, OpCode second and OpRID third; the copied fields are
			// shifted by 3 below to stay behind them.
			vifi.SearchOrder = 3;
			vifi.TabNO = 1;
			vifi.LineNoNo = 1;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 3;
			vifi.IsReadOnly = true;
			VisualField opridvifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "OpDate";
			vifi.ForDesc = "m\u0171velet id\u0151pontja";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = vifi.ForDesc;
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = vifi.ForDesc;
			vifi.IsSearchable = true;
			vifi.IsFastSearchable = true;
			vifi.SearchOrder = 1;
			vifi.TabNO = 1;
			vifi.LineNoNo = 1;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 2;
			vifi.IsReadOnly = true;
			VisualField opdatevifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "OpCode";
			vifi.ForDesc = "m\u0171velet t\u00edpusa";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = "m\u0171velet";
			if (translator != null) vifi.ForLabel = translator.translateFor(vifi.ForLabel, dictid);
			vifi.ForToolTip = vifi.ForDesc;
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = vifi.ForDesc;
			vifi.IsSearchable = true;
			vifi.IsFastSearchable = true;
			vifi.SearchOrder = 2;
			vifi.TabNO = 1;
			vifi.LineNoNo = 1;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = true;
			vifi.IsLabelAfterField = false;
			// OpCode is the first input and the first label on its line, ahead of OpDate (input 2)
			// and OpRID (input 3).
			vifi.InputOrder = 1;
			vifi.IsReadOnly = true;
			VisualField opcodevifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "ChainedRID";
			vifi.ForDesc = "l\u00e1ncolt napl\u00f3sor";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = "Az eggyel megel\u0151z\u0151 rekord egyedi azonos\u00edt\u00f3j\u00e1ra.";
			if (translator != null) vifi.ForToolTip = translator.translateFor(vifi.ForToolTip, dictid);
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = "Az eggyel megel\u0151z\u0151 rekord elektronikus al\u00e1\u00edr\u00e1sa be van foglalva |ennek a rekordnak az elektronikus al\u00e1\u00edr\u00e1s\u00e1ba. \u00cdgy b\u00e1rmely k\u00e9t egym\u00e1st |k\u00f6vet\u0151 rekord egy\u00fcttesen hiteles\u00edthet\u0151.";
			if (translator != null) vifi.ForHelp = translator.translateFor(vifi.ForHelp, dictid);
			vifi.IsSearchable = false;
			vifi.IsFastSearchable = false;
			vifi.SearchOrder = 0;
			vifi.TabNO = 1;
			// ChainedRID and the signature fields use LineNoNo 0 and SearchOrder 0, values the
			// shifting loop below leaves as zero, and are not searchable.
			vifi.LineNoNo = 0;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 4;
			vifi.IsReadOnly = true;
			VisualField chainedridvifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "ChainedSignature";
			vifi.ForDesc = "l\u00e1ncolt al\u00e1\u00edr\u00e1s";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = "Az eggyel megel\u0151z\u0151 rekord elektronikus al\u00e1\u00edr\u00e1sa.";
			if (translator != null) vifi.ForToolTip = translator.translateFor(vifi.ForToolTip, dictid);
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = "Az eggyel megel\u0151z\u0151 rekord elektronikus al\u00e1\u00edr\u00e1sa be van foglalva |ennek a rekordnak az elektronikus al\u00e1\u00edr\u00e1s\u00e1ba. \u00cdgy b\u00e1rmely k\u00e9t egym\u00e1st |k\u00f6vet\u0151 rekord egy\u00fcttesen hiteles\u00edthet\u0151.";
			if (translator != null) vifi.ForHelp = translator.translateFor(vifi.ForHelp, dictid);
			vifi.IsSearchable = false;
			vifi.IsFastSearchable = false;
			vifi.SearchOrder = 0;
			vifi.TabNO = 1;
			vifi.LineNoNo = 0;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 5;
			vifi.IsReadOnly = true;
			vifi.ComponentInfo = new String(COMPONENT_INFO_ChainedSignature);
			VisualField chainedsignaturevifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "LogSignature";
			vifi.ForDesc = "elektronikus al\u00e1\u00edr\u00e1s";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = "A bejegyz\u00e9shez tartoz\u00f3 elektronikus al\u00e1\u00edr\u00e1s, amely biztos\u00edtja a bejegyz\u00e9s megv\u00e1ltoztathatatlans\u00e1g\u00e1t.";
			if (translator != null) vifi.ForToolTip = translator.translateFor(vifi.ForToolTip, dictid);
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = "A bejegyz\u00e9shez tartoz\u00f3 elektronikus al\u00e1\u00edr\u00e1s, amely biztos\u00edtja a bejegyz\u00e9s megv\u00e1ltoztathatatlans\u00e1g\u00e1t.";
			if (translator != null) vifi.ForHelp = translator.translateFor(vifi.ForHelp, dictid);
			vifi.IsSearchable = false;
			vifi.IsFastSearchable = false;
			vifi.SearchOrder = 0;
			vifi.TabNO = 1;
			vifi.LineNoNo = 0;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 6;
			vifi.IsReadOnly = true;
			vifi.ComponentInfo = new String(COMPONENT_INFO_LogSignature);
			// The @TABLENAME@ placeholder is filled with the shadow table name, e.g. Op_ORDERS, so
			// the component descriptor names this table.
			vifi.ComponentInfo = UTIL_Text.Replace(vifi.ComponentInfo, "@TABLENAME@", ShadowTableName);
			VisualField logsignaturevifi = vifi;

			vifi = new VisualField();
			vifi.TableName = ShadowTableName;
			vifi.FieldName = "LogTimeStamp";
			vifi.ForDesc = "id\u0151b\u00e9lyeg";
			if (translator != null) vifi.ForDesc = translator.translateFor(vifi.ForDesc, dictid);
			vifi.ForLabel = vifi.ForDesc;
			vifi.ForToolTip = "A bejegyz\u00e9s tartalm\u00e1hoz k\u00e9rt id\u0151b\u00e9lyeg.";
			if (translator != null) vifi.ForToolTip = translator.translateFor(vifi.ForToolTip, dictid);
			vifi.ForStatus = vifi.ForDesc;
			vifi.ForHelp = "A bejegyz\u00e9s tartalm\u00e1hoz k\u00e9rt id\u0151b\u00e9lyeg.";
			if (translator != null) vifi.ForHelp = translator.translateFor(vifi.ForHelp, dictid);
			vifi.IsSearchable = false;
			vifi.IsFastSearchable = false;
			vifi.SearchOrder = 0;
			vifi.TabNO = 1;
			vifi.LineNoNo = 0;
			vifi.WithoutLabel = false;
			vifi.IsFirstLabel = false;
			vifi.IsLabelAfterField = false;
			vifi.InputOrder = 7;
			vifi.IsReadOnly = true;
			vifi.ComponentInfo = new String(COMPONENT_INFO_LogTimeStamp);
			vifi.ComponentInfo = UTIL_Text.Replace(vifi.ComponentInfo, "@TABLENAME@", ShadowTableName);
			// Only LogTimeStamp carries the tab title for tab 1, the tab that holds all the
			// operation fields.
			vifi.ForTabTitle = "M\u0171velet \u00e9s hiteles\u00edt\u00e9se";
			if (translator != null) vifi.ForTabTitle = translator.translateFor(vifi.ForTabTitle, dictid);
			VisualField logtimestampvifi = vifi;

			// copy VisualField vector and add them, shifted after the operation fields
			v = createNewVisualFields();
			n = v.size();
			for (int i = 0; i < n; i++) {
				vifi = (VisualField)v.elementAt(i);
				vifi.TabNO++;
				if (vifi.LineNoNo != 0) vifi.LineNoNo++;
				if (vifi.InputOrder != 0) vifi.InputOrder += 7;
				if (vifi.SearchOrder != 0) vifi.SearchOrder += 3;
				newvisualfields.add(vifi);
			}
			// operation fields go to the front
			newvisualfields.insertElementAt(logtimestampvifi, 0);
			newvisualfields.insertElementAt(logsignaturevifi, 0);
			newvisualfields.insertElementAt(chainedsignaturevifi, 0);
			newvisualfields.insertElementAt(chainedridvifi, 0);
			newvisualfields.insertElementAt(opridvifi, 0);
			newvisualfields.insertElementAt(opdatevifi, 0);
			newvisualfields.insertElementAt(opcodevifi, 0);
			VisualFieldsVector = newvisualfields;
		} // ophistory
	}

	/**
	 * The superclass copies the inherited state and the four name and ID fields are duplicated
	 * here; each of them in other must be non-null, since new String throws on null.
	 */
	public SqlShadowTableModel(SqlShadowTableModel other) {
		super(other);

		OriginalTableName = new String(other.OriginalTableName);
		OriginalTableID = new String(other.OriginalTableID);

		ShadowTableName = new String(other.ShadowTableName);
		ShadowTableID = new String(other.ShadowTableID);
	}

	/**
	 * Rewrites table-qualified references by replacing OriginalTableName followed by a dot with
	 * ShadowTableName followed by a dot through UTIL_Text.Replace, e.g. ORDERS.Amount becomes
	 * Op_ORDERS.Amount; a table name without the dot is left as it is.
	 */
	private String doUpdateIn(String s, VisualField visualfield) {
		String oldpattern = new StringBuffer().append(OriginalTableName).append(".").toString();
		String newpattern = new StringBuffer().append(ShadowTableName).append(".").toString();
		s = UTIL_Text.Replace(s, oldpattern, newpattern);
		return s;
	}

	/**
	 * Returns copies of DBFieldsVector aimed at the shadow table, keeping type, ordinal and
	 * uniqueness flags but clearing sequence, counter, identity, auto-increment and rigid
	 * read-only settings; the current vector itself is not modified.
	 */
	private Vector createNewDBFields() {
		Vector newdbfields = new Vector();
		int n = DBFieldsVector.size();
		for (int i = 0; i < n; i++) {
			DBField oldfield = (DBField)DBFieldsVector.elementAt(i);
			DBField dbfield = new DBField(oldfield);
			dbfield.TableID = ShadowTableID;
			dbfield.TableName = ShadowTableName;
			dbfield.AutoIncrementSEQ = "";
			dbfield.IsRigidReadOnly = false;
			dbfield.HasCounter = false;
			dbfield.CounterName = "";
			dbfield.IsAutoIncrement = false;
			dbfield.IsIdentity = false;
			newdbfields.addElement(dbfield);
		}
		return newdbfields;
	}

	/**
	 * Returns copies of VisualFieldsVector set to the shadow table, with the component, rule,
	 * validate and uniqueness descriptors passed through doUpdateIn; null or empty descriptors, as
	 * judged by UTIL_.Empty, are copied unchanged.
	 */
	private Vector createNewVisualFields() {
		Vector newvisualfields = new Vector();
		int n = VisualFieldsVector.size();
		for (int i = 0; i < n; i++) {
			VisualField oldfield = (VisualField)VisualFieldsVector.elementAt(i);
			VisualField visualfield = new VisualField(oldfield);
			visualfield.TableName = ShadowTableName;

			// updating ComponentInfo

			if (!UTIL_.Empty(visualfield.ComponentInfo)) {
				String s = visualfield.ComponentInfo;
				visualfield.ComponentInfo = doUpdateIn(s, visualfield);
			}

			// updating RuleInfo

			if (!UTIL_.Empty(visualfield.RuleInfo)) {
				String s = visualfield.RuleInfo;
				visualfield.RuleInfo = doUpdateIn(s, visualfield);
			}

			// updating ValidateInfo

			if (!UTIL_.Empty(visualfield.ValidateInfo)) {
				String s = visualfield.ValidateInfo;
				visualfield.ValidateInfo = doUpdateIn(s, visualfield);
			}

			// updating UniqInfo

			if (!UTIL_.Empty(visualfield.UniqInfo)) {
				String s = visualfield.UniqInfo;
				visualfield.UniqInfo = doUpdateIn(s, visualfield);
			}

			newvisualfields.addElement(visualfield);
		}
		return newvisualfields;
	}

	/**
	 * Returns the shadow table's index script as statements separated and terminated by |. The
	 * stored IndexInfo texts for the original table are read from the table named Category plus
	 * TCD, joined, and rewritten so table and index names point at the shadow table.
	 */
	public String createIndexScript(JDBC database) throws Exception {
		String retval = null;
		StringBuffer sb = new StringBuffer();
		String TCDtablename = new StringBuffer().append(Category).append("TCD").toString();
		SqlQueryModel query = SqlQueryModel.newInstance(database.getServerType());
		query.addColumn("IndexInfo");
		query.addFromClause(TCDtablename);
		SqlColumnSet columnset = new SqlColumnSet();
		columnset.addForWhereColumn("TableName", OriginalTableName, Types.VARCHAR, SqlSelect.WHERE_EQUALS);
		columnset.setQueryModel(query);
		SqlSelect select = new SqlSelect(columnset);
		Vector v = database.doCommands(new SqlCommandSet(select));
		// The command set holds only the select, so its result is the first element; the loop
		// reads column 0, IndexInfo, of each row and skips empty values.
		SqlResult result = (SqlResult)v.elementAt(0); // result of select
		int n = result.ResultVector.size();
		String indexinfo = null;
		for (int i = 0; i < n; i++) {
			SqlRow row = result.getRowAt(i);
			indexinfo = row.getCellValueAtAsString(0); // result of query
			if (!UTIL_.Empty(indexinfo)) {
				sb.append(indexinfo);
				sb.append(UTIL_.CRLF);
			}
		} // for indexinfos
		
		// Windows and Unix line breaks both become the | separator and a non-empty script is made
		// to end with one; when no stored index text exists the script stays empty and an empty
		// string is returned.
		String s = UTIL_Text.Replace(sb.toString(), "\r\n", "|");
		s = UTIL_Text.Replace(s, "\n", "|"); // an extra, just in case
		if (!UTIL_.Empty(s)) {
			if (!s.endsWith("|")) s = new StringBuffer().append(s).append("|").toString(); // adding an extra "|" to the end, just in case 
		}

		// need to replace
		// OriginalTableName with ShadowTableName and
		// "_" + OriginalTableID + "_" with "_" + ShadowTableID + "_"
		// original index creation scripts should work

		String oldpattern = new StringBuffer().append(" ").append(OriginalTableName).append(" ").toString();
		// The table name is replaced only where a space stands on both sides, e.g. ' ORDERS '
		// becomes ' Op_ORDERS '. Index names of the form prefix_ID_suffix take the shadow ID, e.g.
		// IX_T12_1 becomes IX_T12__1, because the shadow ID already ends with an underscore.
		String newpattern = new StringBuffer().append(" ").append(ShadowTableName).append(" ").toString();
		s = UTIL_Text.Replace(s, oldpattern, newpattern);
		oldpattern = new StringBuffer().append("_").append(OriginalTableID).append("_").toString();
		newpattern = new StringBuffer().append("_").append(ShadowTableID).append("_").toString();
		s = UTIL_Text.Replace(s, oldpattern, newpattern);

		// we should add OpRID to UNIQUE index definition

		StringTokenizer stok = new StringTokenizer(s);
		// The tokenizer starts with default whitespace delimiters, but each nextToken call
		// switches them to |, so each item is a whole statement; empty items between adjacent |
		// are skipped.
		sb.setLength(0);
		while (stok.hasMoreTokens()) {
			String item = stok.nextToken("|");
			String uppercaseitem = item.toUpperCase();
			// In any statement containing both ALTER TABLE and UNIQUE, compared in upper case,
			// closing parentheses get ,OpRID in front, so UNIQUE (Code) becomes UNIQUE
			// (Code,OpRID) and several shadow rows may share the same Code as long as their OpRID
			// differs.
			if (uppercaseitem.indexOf("ALTER TABLE") > -1) { // indexes attached to tables 
				if (uppercaseitem.indexOf("UNIQUE") > -1) {
					item = UTIL_Text.Replace(item, ")", ",OpRID)");
				}
			}
			// Tokens never contain the | delimiter, so each statement gets its separator back and
			// the script keeps ending with |.
			if (!item.endsWith("|")) item = new StringBuffer().append(item).append("|").toString();
			sb.append(item);
		}
		s = sb.toString();
		retval = s;
		return retval;
	}

}
