/*
 * Describes one result-set column: its JDBC metadata, an old and a new value with their string
 * forms, and flags for use in WHERE clauses. Callers fill the public fields from driver metadata,
 * then store values through setOldValue, setNewValue or setOldAndNewValue, which convert each
 * value with UTIL_O.CreateObject and cache a display string. isChanged and isReallyChanged compare
 * the stored pair to see whether the column was edited. equals and equalsForJDBC compare column
 * structure rather than values, the second one also naming the first field that differs.
 */
package telvilia.sql;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import telvilia.util.UTIL_;
import telvilia.util.UTIL_O;

public class SqlColumn implements Serializable
{
	public final static int OLD_VALUE = 1;
	public final static int NEW_VALUE = 2;

	/**
	 * Shared by every instance; only createStringValueFor uses it, to render values of DATE
	 * columns.
	 */
	private static SimpleDateFormat FORMATTER
			= (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
	static{
		// Replaces the locale's short pattern, so dates always come out as four-digit year, month
		// and day joined by hyphens, whatever the default locale's style.
		FORMATTER.applyPattern("yyyy-MM-dd");
	}

	public int OrdinalNumber;
	public String CatalogName;
	public String ColumnClassName;
	public int ColumnDisplaySize;
	public String ColumnLabel;
	public String ColumnName;
	public int ColumnType;
	public String ColumnTypeName;
	public int Precision;
	public int Scale;
	public String SchemaName;
	public String TableName;
	public String AutoIncrementSEQ;
	public boolean IsAutoIncrement;
	public boolean IsIdentity;
	public boolean IsCaseSensitive;
	public boolean IsCurrency;
	public boolean IsDefinitelyWritable;
	/**
	 * Holds one of the java.sql.ResultSetMetaData nullability constants rather than a boolean.
	 */
	public int IsNullable;
	public boolean IsReadOnly;
	public boolean IsSearchable;
	public boolean IsSigned;
	public boolean IsWritable;
	public Object OldValue;
	public Object NewValue;
	public String OldStringValue;
	public String NewStringValue;

	/**
	 * When set, toFormattedString prints only the name, ForWhereType and old value.
	 */
	public boolean ForWhere;
	public int ForWhereType;
	public String SQLforNewValue;

	public boolean IsDefinitelyReadable;
	public String ActuateString;

	/**
	 * String fields start empty rather than null, so equals, getFQName and the copy constructor
	 * can call methods on them; only ActuateString starts null. The column starts writable and not
	 * read-only.
	 */
	public SqlColumn(final int no){
		OrdinalNumber = no;
		CatalogName = new String();
		ColumnClassName = new String();
		ColumnDisplaySize = 0;
		ColumnLabel = new String();
		ColumnName = new String();
		ColumnType = 0;
		ColumnTypeName = new String();
		Precision = 0;
		Scale = 0;
		SchemaName = new String();
		TableName = new String();
		AutoIncrementSEQ = new String();
		IsAutoIncrement = false;
		IsIdentity = false;
		IsCaseSensitive = false;
		IsCurrency = false;
		IsDefinitelyWritable = true;
		IsNullable = java.sql.ResultSetMetaData.columnNullableUnknown;
		IsReadOnly = false;
		IsSearchable = true;
		IsSigned = true;
		IsWritable = true;
		OldValue = null;
		NewValue = null;
		OldStringValue = new String();
		NewStringValue = new String();
		ForWhere = false;
		ForWhereType = SqlSelect.WHERE_ALL;
		SQLforNewValue = new String();
		IsDefinitelyReadable = true;
		ActuateString = null;
	}

	/**
	 * CatalogName, SchemaName, TableName and ActuateString are null-checked before copying; the
	 * other String fields are dereferenced directly. AutoIncrementSEQ and SQLforNewValue share the
	 * source's reference.
	 */
	public SqlColumn(final SqlColumn sc){
		OrdinalNumber = sc.OrdinalNumber;
		if(sc.CatalogName == null){
			CatalogName = null;
		}else{
			CatalogName = new String(sc.CatalogName);
		}
		ColumnClassName = new String(sc.ColumnClassName);
		ColumnDisplaySize = sc.ColumnDisplaySize;
		ColumnLabel = new String(sc.ColumnLabel);
		ColumnName = new String(sc.ColumnName);
		ColumnType = sc.ColumnType;
		ColumnTypeName = new String(sc.ColumnTypeName);
		Precision = sc.Precision;
		Scale = sc.Scale;
		if(sc.SchemaName == null){
			SchemaName = null;
		}else{
			SchemaName = new String(sc.SchemaName);
		}
		if(sc.TableName == null){
			TableName = null;
		}else{
			TableName = new String(sc.TableName);
		}
		AutoIncrementSEQ = sc.AutoIncrementSEQ;
		IsAutoIncrement = sc.IsAutoIncrement;
		IsIdentity = sc.IsIdentity;
		IsCaseSensitive = sc.IsCaseSensitive;
		IsCurrency = sc.IsCurrency;
		IsDefinitelyWritable = sc.IsDefinitelyWritable;
		IsNullable = sc.IsNullable;
		IsReadOnly = sc.IsReadOnly;
		IsSearchable = sc.IsSearchable;
		IsSigned = sc.IsSigned;
		IsWritable = sc.IsWritable;
		try{
			// Values are rebuilt through UTIL_O.CreateObject, with the source column as its first
			// argument, rather than sharing the source's objects.
			OldValue = UTIL_O.CreateObject(sc,sc.OldValue);
			NewValue = UTIL_O.CreateObject(sc,sc.NewValue);
		}catch(SqlException sqle){
		}
		OldStringValue = new String(sc.OldStringValue);
		NewStringValue = new String(sc.NewStringValue);
		
		ForWhere = sc.ForWhere;
		ForWhereType = sc.ForWhereType;
		SQLforNewValue = sc.SQLforNewValue;
		IsDefinitelyReadable = sc.IsDefinitelyReadable;
		ActuateString = null;
		if(sc.ActuateString != null){
			ActuateString = new String(sc.ActuateString);
		}
	}

	public static SqlColumn NewInstance(final SqlColumn sqlcolumn){
		return new SqlColumn(sqlcolumn);
	}

	/**
	 * Null gives an empty string. Otherwise toString is used, except that a Date in a DATE column
	 * is formatted with FORMATTER. java.sql.Date and Timestamp are Date subclasses, so they
	 * qualify too; a TIMESTAMP column keeps toString.
	 */
	private String createStringValueFor(final Object value){
		String stringvalue = new String();
		if(value != null){
			stringvalue = value.toString();
			if(ColumnType == java.sql.Types.DATE
						&& value instanceof Date){
				Date date = (Date)value;
				stringvalue = FORMATTER.format(date);
			}
		}
		return stringvalue;
	}

	/**
	 * The string form comes from the raw argument, not from the converted object. If CreateObject
	 * throws, neither field changes.
	 */
	public void setOldValue(final Object value) throws SqlException
	{
		OldValue = UTIL_O.CreateObject(this, value);
		OldStringValue = createStringValueFor(value);
	}

	public void setNewValue(final Object value) throws SqlException
	{
		NewValue = UTIL_O.CreateObject(this, value);
		NewStringValue = createStringValueFor(value);
	}

	/**
	 * CreateObject runs once per side, so the two fields may hold distinct objects; isChanged then
	 * depends on their equals. If the old side throws, the new side is left untouched.
	 */
	public void setOldAndNewValue(final Object value) throws SqlException
	{
		this.setOldValue(value);
		this.setNewValue(value);
	}

	/**
	 * A table ORDERS and column ID give "ORDERS.ID". When UTIL_.Empty reports the table name
	 * empty, the bare column name is returned.
	 */
	public String getFQName(){
		if(UTIL_.Empty(TableName)){
			return ColumnName;
		}else{
			return new StringBuffer().append(TableName).append(".").append(ColumnName).toString();
		}
	}

	/**
	 * Both null means unchanged, exactly one null means changed, and otherwise OldValue.equals
	 * decides. So "abc" against "abc " counts as changed.
	 */
	public boolean isChanged()
	{
		boolean changed = false;
		if (this.OldValue == null)
		{
			if (this.NewValue == null)
				changed = false;
			else
				changed = true;
		}
		else if (this.NewValue == null)
		{
			changed = true;
		}
		else if (this.OldValue.equals(this.NewValue))
		{
			changed = false;
		}
		else
		{
			changed = true;
		}
		return changed;
	}

	/**
	 * Refines isChanged only when both values are Strings, by stripping trailing spaces (not tabs
	 * or leading spaces). "abc  " against "abc" gives false here, while isChanged gives true. Any
	 * other type pair keeps the isChanged result.
	 */
	public boolean isReallyChanged()
	{
		boolean retval = isChanged();
		if(!retval) return retval;

		if(OldValue != null && NewValue != null
				&& OldValue instanceof String
				&& NewValue instanceof String ){

			String olds = (String)OldValue;
			while(olds.endsWith(" ")){
				olds = olds.substring(0,olds.length()-1);
			}
			String news = (String)NewValue;
			while(news.endsWith(" ")){
				news = news.substring(0,news.length()-1);
			}

			retval = !olds.equals(news);
		}
		return retval;
	}

	/**
	 * Compares structure only: the name ignoring case, type, display size, class name and the
	 * three key/nullability flags. Values, ordinal and table name are not compared.
	 */
	public boolean equals(final Object o)
	{
		boolean same = false;
		if (o == null){ return same; }
		if (o.getClass() != this.getClass()){ return same; }
	
		SqlColumn oi = (SqlColumn)o;
		if ((this.ColumnName.equalsIgnoreCase(oi.ColumnName))
				&& (this.ColumnType == oi.ColumnType)
				&& (this.ColumnDisplaySize == oi.ColumnDisplaySize)
				&& (this.ColumnClassName.equals(oi.ColumnClassName))
				&& (this.IsAutoIncrement == oi.IsAutoIncrement)
				&& (this.IsIdentity == oi.IsIdentity)
				&& (this.IsNullable == oi.IsNullable))
		{
			same =  true;
		}
	
		return same;
	}

	/**
	 * Consistent with equals: uses the same fields, and only the length of ColumnName.
	 */
	public int hashCode()
	{
		int h = (ColumnName == null) ? 0 : ColumnName.length();
		h = 31 * h + ColumnType;
		h = 31 * h + ColumnDisplaySize;
		h = 31 * h + ((ColumnClassName == null) ? 0 : ColumnClassName.hashCode());
		h = 31 * h + (IsAutoIncrement ? 1 : 0);
		h = 31 * h + (IsIdentity ? 1 : 0);
		h = 31 * h + IsNullable;
		return h;
	}

	/**
	 * which is cleared first and then receives the name of the first mismatching field, or nothing
	 * on a match. A null or differently classed argument returns false with which left empty.
	 */
	public boolean equalsForJDBC(final Object o, StringBuffer which)
	{
		boolean same = false;
		if(which != null) which.setLength(0);
		SqlColumn oi = null;

		if ((o != null) && (o.getClass() == this.getClass()))
		{
			oi = (SqlColumn)o;
			if ((this.ColumnName.equalsIgnoreCase(oi.ColumnName))
					&& (this.IsAutoIncrement == oi.IsAutoIncrement)
					&& (this.IsIdentity == oi.IsIdentity)
					&& (this.IsNullable == oi.IsNullable)){
				same =  true;
			}else if(which != null){
				// Only the first differing field among these four is recorded, in this order of
				// checks.
				if(!this.ColumnName.equalsIgnoreCase(oi.ColumnName)){
					which.append("ColumnName");
				}else if(this.IsAutoIncrement != oi.IsAutoIncrement){
					which.append("IsAutoIncrement");
				}else if(this.IsIdentity != oi.IsIdentity){
					which.append("IsIdentity");
				}else if(this.IsNullable != oi.IsNullable){
					which.append("IsNullable");
				}
			}
		}
		// Besides stopping on a mismatch, this guarantees oi is non-null for the type checks
		// below.
		if(same == false){ return false; }

		boolean sametype = false;
		boolean examdisplaysize = true;
		if(this.ColumnType == oi.ColumnType){
			sametype = true;
			// Identical LOB types skip the display-size comparison.
			if(this.ColumnType == java.sql.Types.CLOB){
				examdisplaysize = false;
			}else if(this.ColumnType == java.sql.Types.BLOB){
				examdisplaysize = false;
			}
		} // end if(this.ColumnType == oi.ColumnType)

		// Different types still match within the groups DATE/TIMESTAMP, VARCHAR/LONGVARCHAR,
		// INTEGER/NUMERIC and DECIMAL/NUMERIC. A compatible pair never compares display size.
		// INTEGER against DECIMAL matches no group and fails.
		if(!sametype){
			if((this.ColumnType == java.sql.Types.DATE)
					|| (this.ColumnType == java.sql.Types.TIMESTAMP)){
				if((oi.ColumnType == java.sql.Types.DATE)
						|| (oi.ColumnType == java.sql.Types.TIMESTAMP)){
					sametype = true;
					examdisplaysize = false;
				}
			}else if((this.ColumnType == java.sql.Types.VARCHAR)
				        || (this.ColumnType == java.sql.Types.LONGVARCHAR)){
				if((oi.ColumnType == java.sql.Types.VARCHAR)
						|| (oi.ColumnType == java.sql.Types.LONGVARCHAR)){
					sametype = true;
					examdisplaysize = false;
				}
			}else if((this.ColumnType == java.sql.Types.INTEGER)
							|| (this.ColumnType == java.sql.Types.NUMERIC)){
				if((oi.ColumnType == java.sql.Types.INTEGER)
							|| (oi.ColumnType == java.sql.Types.NUMERIC)){
					sametype = true;
					examdisplaysize = false;
				}
			}
			
			// A separate if rather than else-if, so NUMERIC is tried against both groups. Trace
			// for NUMERIC against DECIMAL: the INTEGER/NUMERIC branch is entered but DECIMAL fails
			// it, then this test succeeds.
			if((this.ColumnType == java.sql.Types.DECIMAL)
					|| (this.ColumnType == java.sql.Types.NUMERIC)){
				if((oi.ColumnType == java.sql.Types.DECIMAL)
						|| (oi.ColumnType == java.sql.Types.NUMERIC)){
					sametype = true;
					examdisplaysize = false;
				}
			}
			
			if(sametype == false){
				same = false;
				if(which != null) which.append("ColumnType");
			}
		} // end if(sametype == false)

		// Two VARCHAR columns of size 20 and 40 fail here and record "ColumnDisplaySize". VARCHAR
		// 20 against LONGVARCHAR 40 passes, because examdisplaysize was cleared.
		if(same && examdisplaysize){
			if(this.ColumnDisplaySize != oi.ColumnDisplaySize){
				same = false;
				if(which != null) which.append("ColumnDisplaySize");
			}
		}
		return same;
	}

	/**
	 * Keeps the three writability flags consistent: read-only clears both writable flags, and the
	 * reverse sets them.
	 */
	public void setIsReadOnly(final boolean isreadonly){
		IsReadOnly = isreadonly;
		IsDefinitelyWritable = !IsReadOnly;
		IsWritable = !IsReadOnly;
	}
	
	/**
	 * Single-line summary of metadata; unlike toFormattedString it never includes values.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{SqlColumn: ");
		sb.append("NO=");sb.append(OrdinalNumber);	
		sb.append(",ColumnName=");sb.append(ColumnName);
		sb.append(",IsAutoIncrement=");sb.append(IsAutoIncrement);
		sb.append(",IsIdentity=");sb.append(IsIdentity);
		sb.append(",IsReadOnly=");sb.append(IsReadOnly);
		sb.append(",IsWritable=");sb.append(IsWritable);
		sb.append(",ColumnType=");sb.append(ColumnType);
		sb.append(",ColumnTypeName=");sb.append(ColumnTypeName);
		sb.append(",ColumnClassName=");sb.append(ColumnClassName);
		sb.append(",Precision=");sb.append(Precision);
		sb.append(",Scale=");sb.append(Scale);
		sb.append(",TableName=");sb.append(TableName);
		sb.append(",IsSearchable=");sb.append(IsSearchable);
		sb.append(",IsNullable=");sb.append(IsNullable);
		sb.append("}");
		return sb.toString();
	}
	/**
	 * Sets IsIdentity, the same flag that equals and equalsForJDBC compare.
	 */
	public void isUniqID(final boolean isuniqid){
		IsIdentity = isuniqid;
	}

	/**
	 * Each labelled field up to Precision is passed to UTIL_.Pad with a fixed width. TableName and
	 * the values are appended unpadded after them.
	 */
	public String toFormattedString()
	{
		int Length_NO = 6;
		int Length_COLUMNNAME = 41;
		int Length_ISAUTOINCREMENT = 21;
		int Length_ISREADONLY = 16;
		int Length_ISWRITABLE = 16;
		int Length_COLUMNTYPE = 41;
		int Length_COLUMNTYPENAME = 41;
		int Length_COLUMNCLASSNAME = 41;
		int Length_PRECISION = 13;
		StringBuffer sb = new StringBuffer();
		sb.append("{SqlColumn: ");
		if(!ForWhere){
			sb.append(UTIL_.Pad("NO=" + OrdinalNumber, Length_NO)); sb.append(",");
			sb.append(UTIL_.Pad("ColumnName=" + ColumnName, Length_COLUMNNAME)); sb.append(",");
			sb.append(UTIL_.Pad("IsAutoIncrement=" + IsAutoIncrement, Length_ISAUTOINCREMENT)); sb.append(",");
			sb.append(UTIL_.Pad("IsReadOnly=" + IsReadOnly, Length_ISREADONLY)); sb.append(",");
			sb.append(UTIL_.Pad("IsWritable=" + IsWritable, Length_ISWRITABLE)); sb.append(",");
			sb.append(UTIL_.Pad("ColumnType=" + ColumnType, Length_COLUMNTYPE)); sb.append(",");
			sb.append(UTIL_.Pad("ColumnTypeName=" + ColumnTypeName, Length_COLUMNTYPENAME)); sb.append(",");
			sb.append(UTIL_.Pad("ColumnClassName=" + ColumnClassName, Length_COLUMNCLASSNAME)); sb.append(",");
			sb.append(UTIL_.Pad("Precision=" + Precision, Length_PRECISION));
			sb.append(",TableName="); sb.append(TableName);
			sb.append(",OldStringValue="); sb.append(OldStringValue);
			sb.append(",OldValue="); sb.append(OldValue);
			sb.append(",NewStringValue="); sb.append(NewStringValue);
			sb.append(",NewValue="); sb.append(NewValue);
		}else{
			sb.append("ColumnName="); sb.append(ColumnName);
			sb.append(",ForWhereType="); sb.append(SqlSelect.WhereTypeToString(ForWhereType));
			sb.append(",OldValue="); sb.append(OldValue);
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Only NO and ColumnName go through UTIL_.Pad. Passing true drops the name, for listings where
	 * the caller shows it elsewhere.
	 */
	public String toFormattedString2(final boolean withoutcolumnname)
	{
		int Length_NO = 6;
		int Length_COLUMNNAME = 41;
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(UTIL_.Pad("NO=" + OrdinalNumber, Length_NO)); sb.append(",");
		if(!withoutcolumnname){
			sb.append(UTIL_.Pad("ColumnName=" + ColumnName, Length_COLUMNNAME)); sb.append(",");
		}
		sb.append("IsNullable=" + IsNullable); sb.append(",");
		sb.append("IsAutoIncrement=" + IsAutoIncrement); sb.append(",");
		sb.append("IsReadOnly=" + IsReadOnly); sb.append(",");
		sb.append("ColumnType=" + ColumnType); sb.append(",");
		sb.append("ColumnTypeName=" + ColumnTypeName); sb.append(",");
		sb.append("ColumnClassName=" + ColumnClassName); sb.append(",");
		sb.append("ColumnDisplaySize=" + ColumnDisplaySize); sb.append(",");
		sb.append("Precision=" + Precision); sb.append(",");
		sb.append("Scale=" + Scale);
		sb.append("}");
		return sb.toString();
	}
}
