/*
 * An insert the server signs, defaulting to CHAINED signing with timestamping off. Building one
 * from a column set checks three rules, each failing with a SqlException whose cause is
 * "createInsertSignedByServer". All columns must share one table, that table must have an identity
 * column, and at least one column must name a table.
 */
package telvilia.sql;

import java.util.Enumeration;

public class SqlInsertSignedByServer extends SqlInsert implements SqlCommandSignedByServer{

	private int SigningLevel;
	private boolean TimeStampingEnabled;
	
	public SqlInsertSignedByServer(SqlColumnSet columnset) throws SqlException
	{
		super(columnset);
		
		SigningLevel = CHAINED;
		TimeStampingEnabled = false;
		
		StringBuffer sb = new StringBuffer();
		String tablename = "";
				
		// The checks read the caller's column set, which super has already copied into ColumnSet.
		SqlColumnSet record = columnset;
		
		// each field in the same table?
		for (Enumeration enu = record.elements(); enu.hasMoreElements();) {
			SqlColumn column = (SqlColumn) enu.nextElement();
			
			// The table name is taken from the first column whose table name is non-empty. For
			// example, columns from A, A, B fail at B with the message naming "A,B".
			if(tablename.length() == 0) 
				tablename = column.TableName;
			
			if(! column.TableName.equals(tablename)) {
				sb.setLength(0);
				sb.append("More than one table included in SqlInsertSignedByServer: ");
				sb.append(tablename);
				sb.append(",");
				sb.append(column.TableName);
				sb.append(" !");
								
				throw new SqlException(new SqlError("createInsertSignedByServer",
						sb.toString()), null);
			}
		}
		
		// The table should have identity attribute
		if (tablename.length() > 0 && record.getIdentityColumn() == null) {
			sb.setLength(0);
			sb.append(tablename);
			sb.append(" table does not have IDENTITY column");
			
			throw new SqlException(new SqlError("createInsertSignedByServer",
					sb.toString()), null);
		}

		// at least table name should exist
		if (tablename.length() == 0) {
			sb.setLength(0);
			sb.append("No column included in SqlInsertSignedByServer");
			throw new SqlException(new SqlError("createInsertSignedByServer",
					sb.toString()), null);
		}

	}
	
	/**
	 * Copies through SqlInsert's copy constructor, then the signing level and timestamping flag.
	 * The table and identity checks are not repeated here.
	 */
	public SqlInsertSignedByServer(SqlInsertSignedByServer insert)
	{
		super(insert);		
		this.setSigningLevel(insert.getSigningLevel());
		this.setTimeStampingEnabled(insert.isTimeStampingEnabled());
	}
	
	
	// **********************************************************
	
	public void setSigningLevel(int signingtype)
	{
		SigningLevel = signingtype;
	}
	
	public int getSigningLevel()
	{
		return SigningLevel;		
	}	
	
	// **********************************************************
	
	public boolean isTimeStampingEnabled() {
		return TimeStampingEnabled;
	}
	
	public void setTimeStampingEnabled(boolean enabled) {
		TimeStampingEnabled = enabled;
	}

	// **********************************************************
	
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("{SqlInsertSignedByServer: ");

		sb.append("ColumnSet=");
		sb.append(ColumnSet);

		sb.append("\n");
		sb.append("SigningLevel=");
		sb.append(getSigningLevel());
		sb.append(", TimeStampingEnabled=");
		sb.append(isTimeStampingEnabled());

		sb.append("}");

		return sb.toString();
	}
	
}
