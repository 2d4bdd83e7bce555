/*
 * Deletes one row of the table named by its columns and can render that delete as readable SQL
 * text. The row is picked by the identity column's old value.
 */
package telvilia.sql;

import java.util.Enumeration;

import telvilia.util.UTIL_;

public class SqlDelete extends SqlAbstractCommand {
	
	public SqlDelete(SqlColumnSet columnset)
	{
		ColumnSet = new SqlColumnSet(columnset);
		PurposeFlag = 0;
	}
		
	/**
	 * Copies the column set through the main constructor, then carries over PurposeFlag, which
	 * that constructor resets to 0.
	 */
	public SqlDelete(SqlDelete delete)
	{
		this(delete.getColumnSet());
		PurposeFlag = delete.PurposeFlag;
	}
	
	public String toString() {
		return "{SqlDelete}";
	}
	
	/**
	 * The table name comes from the first column only. With an identity column, the text is
	 * "DELETE FROM <table>", a line break, then "WHERE <identity FQName>=<OldValue>". Without an
	 * identity column, the condition is "...". With no columns at all, no table name is written.
	 */
	public String likeSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ");
		
		int i = 0;
		int j = 0;

		for (Enumeration enu = ColumnSet.elements(); enu.hasMoreElements();) {
			SqlColumn column = (SqlColumn) enu.nextElement();
			
			if(i == 0) {
				sb.append(column.TableName);				
				sb.append(" ");
			}
			
			i++;
		}
		
		sb.append(UTIL_.CRLF);
		
		sb.append("WHERE ");
		// SPECIFY IDENTITY WHERE CLAUSE
		if (ColumnSet.getIdentityColumn() == null) {
			sb.append("...");
		} else {
			SqlColumn identity = ColumnSet.getIdentityColumn();
			sb.append(identity.getFQName());
			sb.append("=");
			sb.append(identity.OldValue);
		}
		
		return sb.toString();
		
	}
	
}
