/*
 * Marks a command that the server signs, with a signing level (OFF, SIMPLE or CHAINED) and a
 * timestamping flag.
 */
package telvilia.sql;

public interface SqlCommandSignedByServer extends SqlCommand {
	public static final int OFF = 0; // not signed
	public static final int SIMPLE = 1;
	public static final int CHAINED = 2; // default
	
	// **************************************
	
	public abstract void setSigningLevel(int signingLevel);
	public abstract int getSigningLevel();
	
	// **************************************
	
	public abstract boolean isTimeStampingEnabled();
	public abstract void setTimeStampingEnabled(boolean enabled);
}
