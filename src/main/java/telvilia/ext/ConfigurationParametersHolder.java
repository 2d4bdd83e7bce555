/*
 * Contract for a store of string configuration values that are read and set by name.
 */
package telvilia.ext;

public interface ConfigurationParametersHolder{
	
	/** retrieve value */
	public String getConfigParameter( String name);
	/** set value */
	public void setConfigParameter( String name, String value);
}
