package hu.telvilia.cryptosigno.api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <b>GENERIC API control!!!</b>
 * 
 */
public abstract class ApiModel {
	/**
	 * equals and hashCode rest only on this table. Listeners and the concrete subclass play no
	 * part in them.
	 */
	protected Hashtable Hash = new Hashtable();
	private PropertyChangeSupport changeSupport;

	protected ApiModel() {
		super();
	}

	/**
	 * Prepares a <code>ApiModel</code> with data loaded from
	 * <code>Properties</code>.
	 * The properties is checked via the check() routine. If the check failed, an exception
	 * is thrown.
	 * 
	 * @param props			<code>Properties</code> data to be copied in
	 * @throws ApiModelException
	 */
	protected ApiModel(Properties props) throws ApiModelException {
		this();
		if (props == null)
			throw new NullPointerException("null properties");
		
		// Properties.keys() lists only the table's own entries, so defaults of the Properties are
		// not copied. A non-String key throws ClassCastException.
		for (Enumeration<?> e = props.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			Hash.put(key, props.getProperty(key));
		}

		// check runs only after every entry has been copied.
		check();
	}

	/**
	 * Simple check for the properties stored in the hash of this <code>ApiModel</code> instance.
	 * Usually called trough the constructors, which gets a <code>Propert</code> instance 
	 * as parameter... but that is not mandatory.
	 * 
	 * @throws ApiModelException
	 */
	abstract public void check() throws ApiModelException;
	
	/**
	 * Method calculates how many times the login is to be tried after evolving a failure.
	 * Usually it is a property of the implementation, but configurable parameter is highly
	 * preferred.
	 * <br/><br/>
	 * When the implementation depends on an external system like key store, token, smart card, then
	 * the 2 or 3 is an appropriate configuration value. In other words, one
	 * or two <i>additional</i> attempts are succeeded by the first original try.
	 * <br/><br/>
	 * @return The number of attempts as defined above.
	 */
	public abstract int getMaxUnsuccessfulAuthAttempts();
	
	public abstract ApiControl getApiControl(); 
	
	/**
	 * Two models of different subclasses are equal when their tables match.
	 */
	public boolean equals(Object rhs) {
		boolean res = false;
		if (rhs instanceof ApiModel && ((ApiModel)rhs).Hash.equals(Hash)) res = true;
		
		return res;
	}
	
	/**
	 * Returns same hash code for EQUAL ApiModels, that is: if 2 or more
	 * ApiModels are equal according to the equals method, then calling the 
	 * hashCode method on each of the two objects must produce the same integer 
	 * result.
	 * @see java.lang.Object#hashCode()
	 * @see #equals(Object obj)
	 */
	public int hashCode() { 
		return Hash.hashCode(); 
	}


	protected void setProperty(String key, String value) {
		// Hashtable throws NullPointerException for a null key or value.
		Hash.put(key, value);
	}

	public String getProperty(String key) {
		Object vo = Hash.get(key);
		if (vo == null) return null;
		// The caller gets a new String, not the stored instance.
		return new String((String)vo);
	}

	public Enumeration keys() {
		return Hash.keys();
	}
	
	public synchronized void addPropertyChangeListener(
		PropertyChangeListener listener)
	{
        if (listener == null) {
            return;
        }
	    // The support object is created at the first non-null listener. Until then, the fire
	    // methods do nothing.
	    if (changeSupport == null) {
	        changeSupport = new PropertyChangeSupport(this);
	    }
	    changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(
		PropertyChangeListener listener)
	{
        // A null listener or no registered listeners makes this a no-op.
        if (listener == null || changeSupport == null) {
            return;
        }
	    changeSupport.removePropertyChangeListener(listener);
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
	    if (changeSupport == null)
	        return new PropertyChangeListener[0];

        return changeSupport.getPropertyChangeListeners();
	}
	
	public synchronized void addPropertyChangeListener(
		String propertyName,
		PropertyChangeListener listener)
	{
	    if (listener == null) {
	        return;
	    }
	    if (changeSupport == null) {
	        changeSupport = new PropertyChangeSupport(this);
	    }
	    changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(
		String propertyName,
		PropertyChangeListener listener)
	{
	    if (listener == null || changeSupport == null) {
	        return;
	    }
	    changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners(
	    String propertyName)
	{ 
		if (changeSupport == null)
			return new PropertyChangeListener[0];

		return changeSupport.getPropertyChangeListeners(propertyName);
	}
	
	protected void firePropertyChange(
		String propertyName,
		Object oldValue,
		Object newValue)
	{
	    if (changeSupport == null) {
	        return;
	    }
	    // PropertyChangeSupport sends no event when the old and new values are equal and non-null.
	    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void firePropertyChange(
		String propertyName,
		boolean oldValue,
		boolean newValue)
	{
	    if (changeSupport == null) {
	        return;
	    }
	    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void firePropertyChange(
		String propertyName,
		int oldValue,
		int newValue)
	{
	    if (changeSupport == null) {
	        return;
	    }
	    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}




}
