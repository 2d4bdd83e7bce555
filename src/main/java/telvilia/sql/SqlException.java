/*
 * An exception that carries its own SqlError and, optionally, the original exception. getMessage
 * and getDetailDesc read their text from the SqlError.
 */
package telvilia.sql;

import java.io.Serializable;

import telvilia.util.UTIL_;

/**
 * To hold error information for SQL
 */
 public class SqlException extends Exception implements Serializable{
	

	private SqlError Error;
	private Exception Exc;

	/**
	 * With a non-null cause, the error's cause and message are passed, together with the
	 * exception, to UTIL_.RunError as soon as the object is built.
	 */
	public SqlException(SqlError error, Exception e) {
		// keeps its own copy of the error object
		if(error != null)
			Error = new SqlError(error);
		else
			Error = new SqlError(); // by this means, not Null
					
		if(e != null) {
			Exc = e;
			UTIL_.RunError(Error.getCausedBy() + UTIL_.CRLF + Error.getErrorMessage(), e);
		}
	}
	
	public SqlException(String causedby, String message) {
		this(new SqlError(causedby, message), null);
	}
	
	/**
	 * The SqlError gets an empty cause and the throwable's class name as its message.
	 * UTIL_.RunError is not called on this path.
	 */
	public SqlException(Throwable t) {
		Error = new SqlError("", t.getClass().getName());
		
		if(t instanceof Exception)
			Exc = (Exception) t;
		else
			Exc = new Exception(t);
			
	} // end constructor 
	
	public Exception getOrigException()
	{
		return Exc;
	}
	
	public SqlError getSqlError()
	{
		return Error;
	}
	
	/**
	 * Returns the SqlError's error text, not the message held by the Exception superclass.
	 */
	public String getMessage() {
		return Error.getErrorMessage();
	}
	
	public String getDetailDesc()
	{
		StringBuffer log = new StringBuffer();
		
		log.append("SQL EXCEPTION, CAUSED BY:");
		log.append(UTIL_.CRLF);
		log.append(UTIL_.TAB);
		log.append(getSqlError().getCausedBy());
		log.append(UTIL_.CRLF);
		log.append(UTIL_.TAB);
		log.append(getSqlError().getErrorMessage());
		log.append(UTIL_.CRLF);
		log.append(UTIL_.GetStackTrace(this));
		log.append(UTIL_.CRLF);
		
		return log.toString();
	} // end method
	
}
