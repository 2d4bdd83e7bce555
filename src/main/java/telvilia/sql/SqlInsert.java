/*
 * A command that inserts one row built from a column set and can render it as readable text. The
 * constructor copies the given column set, so later changes to the caller's set do not affect this
 * command.
 */
package telvilia.sql;

import java.util.Enumeration;

import telvilia.util.UTIL_;

public class SqlInsert extends SqlAbstractCommand {

	
	public SqlInsert(SqlColumnSet columnset)
	{
		ColumnSet = new SqlColumnSet(columnset);
		PurposeFlag = 0;
	}
		
	public SqlInsert(SqlInsert insert)
	{
		this(insert.getColumnSet());
		PurposeFlag = insert.PurposeFlag;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("{SqlInsert: ");

		sb.append("ColumnSet=");
		sb.append(ColumnSet);

		sb.append("}");

		return sb.toString();
	}
	
	/**
	 * The table name is taken from the first column. Each column then goes on its own line as
	 * "<FQName>=<value>", and the list ends with ")". With no columns, the result is "INSERT INTO
	 * )".
	 */
	public String likeSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");

		int i = 0;

		for (Enumeration enu = ColumnSet.elements(); enu.hasMoreElements();) {
			SqlColumn column = (SqlColumn) enu.nextElement();
			
			if(i == 0) {
				sb.append(column.TableName);
				
				sb.append(" (");
			}
						
			sb.append(UTIL_.CRLF);
			
			sb.append(column.getFQName());
			sb.append("=");
			
			// SQL expression for the new value if given, otherwise the text value
			if(!UTIL_.Empty(column.SQLforNewValue))
				sb.append(column.SQLforNewValue);
			else
				sb.append(column.NewStringValue);
			
			i++;
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
}
