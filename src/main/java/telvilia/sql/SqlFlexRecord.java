/*
 * Describes how one table takes part in a flexible record: its where clause, table-level flags,
 * text prefixes and four lists of fields. Each field list arrives as an Info* string. applyInfos
 * parses each non-empty string with SqlUtils.ParseIntoProperties into a sorted map. Every
 * constructor ends by calling applyInfos, so the maps always match the Info* strings present at
 * that point. Changing an Info* string afterwards needs another call to applyInfos.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import telvilia.util.UTIL_;

public class SqlFlexRecord 
	implements Serializable {	
	
	// zero by default
	int PieceNO;
	
	String TableName;
	boolean IsActuating;
	String FlexWhereClause;
	boolean IsAllFieldsFromTable;
	
	boolean IsReadOnlyTable;
	boolean IsExcludedTable;
	
	boolean IsOnlyOneTab;
	
	boolean IsOnSameTab;
	
	String ForTabTitlePrefix;
	String ForDescPrefix;

	String InfoVisibleReadOnlyFields;
	String InfoNonVisibleFields;
	String InfoExcludedFields;
	String InfoIncludedFieldAssignments;
	
	String UniqIDFieldName;
	String UniqNameFieldName;
	
	// filled by applyInfos from the Info* strings
	SortedMap VisibleReadOnlyFields;
	SortedMap NonVisibleFields;
	SortedMap ExcludedFields;
	SortedMap IncludedFieldAssignments;

	// **********************************************************
	
	public SqlFlexRecord(String tablename) throws SqlException{
		TableName = new String(tablename);
		IsActuating = false;		
		FlexWhereClause = new String();
		IsAllFieldsFromTable = false;
		IsReadOnlyTable = false;
		IsExcludedTable = false;
		IsOnlyOneTab = false;
		IsOnSameTab = false;
		ForTabTitlePrefix = new String();
		ForDescPrefix = new String();
		
		InfoVisibleReadOnlyFields = new String();
		InfoNonVisibleFields = new String();
		InfoExcludedFields = new String();
		InfoIncludedFieldAssignments = new String();

		UniqIDFieldName = new String();
		UniqNameFieldName = new String();
		
	
		applyInfos();
	}

	/**
	 * The piece number and where clause are set after the main constructor, so the maps are built
	 * from empty Info* strings.
	 */
	public SqlFlexRecord(int pieceno, String tablename, String whereclause) throws SqlException
	{
		this(tablename);
		PieceNO = pieceno;
		FlexWhereClause = whereclause;
	}
	
	public SqlFlexRecord(String tablename, String whereclause) throws SqlException
	{
		this(tablename);
		FlexWhereClause = whereclause;
	}
	
	/**
	 * The main constructor first builds empty maps from blank Info* strings. After the other
	 * record's strings are copied, applyInfos runs again to rebuild the maps from them.
	 */
	public SqlFlexRecord(SqlFlexRecord other) throws SqlException
	{
		this(other.TableName);
		
		PieceNO = other.PieceNO;
		
		TableName = new String(other.TableName);
		IsActuating = other.IsActuating;
		FlexWhereClause = new String(other.FlexWhereClause);
		IsAllFieldsFromTable = other.IsAllFieldsFromTable;
		IsReadOnlyTable = other.IsReadOnlyTable;
		IsExcludedTable = other.IsExcludedTable;
		IsOnlyOneTab = other.IsOnlyOneTab;
		IsOnSameTab = other.IsOnSameTab;
		ForTabTitlePrefix = new String(other.ForTabTitlePrefix);
		ForDescPrefix = new String(other.ForDescPrefix);

		InfoVisibleReadOnlyFields = new String(other.InfoVisibleReadOnlyFields);
		InfoNonVisibleFields = new String(other.InfoNonVisibleFields);
		InfoExcludedFields = new String(other.InfoExcludedFields);
		InfoIncludedFieldAssignments = new String(other.InfoIncludedFieldAssignments);

		UniqIDFieldName = new String(other.UniqIDFieldName);
		UniqNameFieldName = new String(other.UniqNameFieldName);
		
		applyInfos();
	}
		
	/**
	 * Creates four new maps each time, so earlier entries never carry over. An Info* string that
	 * UTIL_.Empty reports as empty leaves its map empty. Otherwise each parsed key/value pair is
	 * copied into the map.
	 */
	void applyInfos() throws SqlException
	{
		VisibleReadOnlyFields = new TreeMap();
		NonVisibleFields = new TreeMap();
		ExcludedFields = new TreeMap();
		IncludedFieldAssignments = new TreeMap();
		
		Properties props = null;
		Iterator it = null;
		
		if(!UTIL_.Empty(InfoVisibleReadOnlyFields)) {
			props = SqlUtils.ParseIntoProperties(InfoVisibleReadOnlyFields); 
					
			it = props.keySet().iterator();			
		   	// Keys go into a TreeMap, so iteration and toString list the fields in key order,
		   	// whatever order the text gave them.
		   	while (it.hasNext()) {
		   		String key = (String)it.next();
		   		String value = props.getProperty(key);		   		
		   		VisibleReadOnlyFields.put(new String(key), new String(value));
		   	}
		}
		
		if(!UTIL_.Empty(InfoNonVisibleFields)) {
			props = SqlUtils.ParseIntoProperties(InfoNonVisibleFields); 
			
			it = props.keySet().iterator();			
		   	while (it.hasNext()) {
		   		String key = (String)it.next();
		   		String value = props.getProperty(key);		   		
		   		NonVisibleFields.put(new String(key), new String(value));
		   	}
		}

		if(!UTIL_.Empty(InfoExcludedFields)) {
			props = SqlUtils.ParseIntoProperties(InfoExcludedFields); 

			it = props.keySet().iterator();			
		   	while (it.hasNext()) {
		   		String key = (String)it.next();
		   		String value = props.getProperty(key);		   		
		   		ExcludedFields.put(new String(key), new String(value));
		   	}
		}
		
		if(!UTIL_.Empty(InfoIncludedFieldAssignments)) {
			props = SqlUtils.ParseIntoProperties(InfoIncludedFieldAssignments); 

			it = props.keySet().iterator();			
		   	while (it.hasNext()) {
		   		String key = (String)it.next();
		   		String value = props.getProperty(key);		   		
		   		IncludedFieldAssignments.put(new String(key), new String(value));
		   	}
		}		
	}
	
	/**
	 * Prints the piece number, table, actuating flag and where clause on one line, then each of
	 * the four maps on its own line.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("{SqlFlexRecord: ");
		
		sb.append(" ");
		sb.append(PieceNO);
		
		sb.append(",");
		sb.append(TableName);
		
		sb.append(",");
		sb.append(IsActuating);
		
		sb.append(",");
		sb.append(FlexWhereClause);

		sb.append(UTIL_.CRLF);
		sb.append("IncludedFieldAssignments=[");
		sb.append(IncludedFieldAssignments.toString());
		sb.append("]");
		
		sb.append(UTIL_.CRLF);
		sb.append("VisibleReadOnlyFields=[");
		sb.append(VisibleReadOnlyFields.toString());
		sb.append("]");

		sb.append(UTIL_.CRLF);		
		sb.append("NonVisibleFields=[");		
		sb.append(NonVisibleFields.toString());
		sb.append("]");

		sb.append(UTIL_.CRLF);
		sb.append("ExcludedFields=[");
		sb.append(ExcludedFields.toString());
		sb.append("]");
		
		sb.append("}");
		
		return sb.toString();
		
	} // end method
			
} // end class
