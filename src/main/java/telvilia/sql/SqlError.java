/*
 * Collects error and warning state for SQL work in two text buffers plus flags. The set methods
 * replace a buffer's text, while the add methods append to it with a separator line. Each setter
 * or adder also overwrites CausedBy, so CausedBy names only the most recent caller. setOK clears
 * everything.
 */
package telvilia.sql;

import java.io.Serializable;
import java.sql.SQLWarning;

import telvilia.util.UTIL_;

public class SqlError implements Serializable {

	    boolean HasError;
	    boolean HasWarning;
	    private String CausedBy;
	    private StringBuffer ErrorMessage;
	    private StringBuffer WarningMessage;

	    public SqlError(){
	    	HasError = false;
	        HasWarning = false;
	        CausedBy = null;
	        ErrorMessage = new StringBuffer();
	        WarningMessage = new StringBuffer();
	    }
	
	    /**
	     * Copies another error's flags, cause and both messages.
	     */
	    public SqlError(SqlError se)
	    {
	    	this();
	    	try {
	    		HasError = se.HasError;
	    		HasWarning = se.HasWarning;
	    		CausedBy = new String(se.CausedBy);
	    		ErrorMessage = new StringBuffer(se.getErrorMessage());
	    		WarningMessage = new StringBuffer(se.getWarningMessage());
	    	}
	    	catch(Exception e) {	    		
	    	}
	    }
	    
		public SqlError(String causedby, String errormessage) {
			this();
			HasError = true;
			HasWarning = false;
			CausedBy = new String(causedby);
			ErrorMessage = new StringBuffer(errormessage);
		}

		/**
		 * Replaces any earlier error text, whereas addError keeps it and appends.
		 */
		public void setError(String causedby, String errormessage) {
			HasError = true;
			CausedBy = new String(causedby);
			ErrorMessage.setLength(0);
			ErrorMessage.append(errormessage);
		}

		public void addError(String causedby, String errormessage) {
			HasError = true;
			CausedBy = new String(causedby);
			ErrorMessage.append("\n--- ERROR ---\n");
			ErrorMessage.append(errormessage);
		}

		/**
		 * Appends the exception's message followed by its stack trace, as produced by
		 * UTIL_.GetStackTrace.
		 */
		public void addError(String causedby, Exception exc) {
			HasError = true;
			CausedBy = new String(causedby);
			ErrorMessage.append("\n--- ERROR ---\n");
			ErrorMessage.append(exc.getMessage());
			ErrorMessage.append("\n");
			ErrorMessage.append(UTIL_.GetStackTrace(exc));
		}

		public void setWarning(String causedby, String warningmessage) {
			HasWarning = true;
			CausedBy = new String(causedby);
			WarningMessage.setLength(0);
			WarningMessage.append(warningmessage);
		}

		public void addWarning(String causedby, String warningmessage) {
			HasWarning = true;
			CausedBy = new String(causedby);
			WarningMessage.append(UTIL_.CRLF);
			WarningMessage.append("--- WARNING ---");
			WarningMessage.append(UTIL_.CRLF);
			WarningMessage.append(warningmessage);
		}

		/**
		 * A null warning changes nothing. Otherwise every warning in the chain reached through
		 * getNextWarning is appended with its state, message and error code.
		 */
		public void addWarning(String causedby, SQLWarning warning) {
			if (warning != null) {
				HasWarning = true;
				CausedBy = new String(causedby);
			}

			// a warning can be chained to further warnings
			while (warning != null) {
				WarningMessage.append("\n--- WARNING ---\n");
				WarningMessage.append("STATE: ");
				WarningMessage.append(warning.getSQLState());
				WarningMessage.append("\n");
				WarningMessage.append("MESSAGE: ");

				WarningMessage.append(warning.getMessage());
				WarningMessage.append("\n");
				WarningMessage.append("ERRORCODE: ");
				WarningMessage.append(warning.getErrorCode());

				warning = warning.getNextWarning();
			} // end while
		}

		/**
		 * Resets both flags, sets CausedBy to an empty string, and empties both buffers.
		 */
		public void setOK() {
			HasError = false;
			HasWarning = false;
			CausedBy = new String();
			ErrorMessage.setLength(0);
			WarningMessage.setLength(0);
		}

		/**
		 * Only errors count here: an object holding just warnings is still OK.
		 */
		public boolean isOK() {
			return !HasError;
		}

		public boolean hasError() {
			return HasError;
		}

		public boolean hasWarning() {
			return HasWarning;
		}

		public String getErrorMessage() {
			return ErrorMessage.toString();
		}

		public String getWarningMessage() {
			return WarningMessage.toString();
		}

		public String getCausedBy() {
			return CausedBy;
		}

		/**
		 * Writes the two status sentences for whichever flags are false. When either flag is set,
		 * it adds a block with the cause and both buffers.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();

			if (!HasError)
				sb.append("Last SQL was successful. ");

			if (!HasWarning)
				sb.append("Last SQL has no warning.");

			if (HasError || HasWarning) {
				sb.append("<<< --- SQL errors or warnings --- >>>");
				sb.append(UTIL_.CRLF);
				sb.append("Caused by: ");
				sb.append(CausedBy);
				sb.append(UTIL_.CRLF);
				sb.append(ErrorMessage);
				sb.append(UTIL_.CRLF);
				sb.append(WarningMessage);
				sb.append(UTIL_.CRLF);
				sb.append("<<< end of SQL errors and warnings >>>");
			}

			return sb.toString();
		}
	
	
	
}
