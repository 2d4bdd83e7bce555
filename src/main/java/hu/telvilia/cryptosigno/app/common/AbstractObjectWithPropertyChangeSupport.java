package hu.telvilia.cryptosigno.app.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;

/**
 *	Abstract base class that implements a loggable application object.
 *<BR>&nbsp;<BR>
 */
public abstract class AbstractObjectWithPropertyChangeSupport
{
	/** Property to notify the occurence of a logging event.
	 */
		public static final String	LOGGING		= "LOGGING";
	
	/** Predefined log levels.
	 */
		public static final int	OFF				= 100000,	// switch off all logging
							SEVERE			=  1000,	// should be kept on under all cicumstances
							WARNING			=   900,	// should be kept on almost all the time, but can be turned off
							INFO			=   800,	// initialization infos, etc... can be switched off
							CONFIG			=   700,	// main differences in configuration
							FINE			=   500,	// not very often happening events, eg. reading/writing to disk
							FINER			=   400,	// e.g. method call warnings
							FINEST			=   300,	// loops in methods, frequently happening events
							FULLY			=   200,	// fully...
							ALL				=   0;	// switch on all logging
	
	/** Property change support instance variable.
	 */
		private PropertyChangeSupport	ChangeSupport;
		
	/** Adds a PropertyChangeListener to the listener list to all properties.
	 *@param	listener	the PropertyChangeListener to be added
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#addPropertyChangeListener(PropertyChangeListener)
	 */
		public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
		{
			// A null listener is ignored rather than registered.
			if( listener == null ) return;
			// The support object is created only on the first add. Until then every query and fire
			// method behaves as if there are no listeners. Events report this object as their
			// source.
			if( ChangeSupport == null ) ChangeSupport = new PropertyChangeSupport(this);
			ChangeSupport.addPropertyChangeListener(listener);
		}
	
	/** Removes a PropertyChangeListener from the listener list.
	 *@param	listener	the PropertyChangeListener to be removed
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#removePropertyChangeListener(PropertyChangeListener)
	 */
		public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
		{
			if( listener == null ) return;
			// Nothing was ever added, so there is nothing to remove.
			if( ChangeSupport == null ) return;
			ChangeSupport.removePropertyChangeListener(listener);
		}
	
	/** Returns an array of all the listeners that were added to all properties.
	 *@return	all of the PropertyChangeListeners added
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#getPropertyChangeListeners()
	 */
		public synchronized PropertyChangeListener[] getPropertyChangeListeners()
		{
			// Returns an empty array rather than null, so callers can loop without a check.
			if( ChangeSupport == null ) return new PropertyChangeListener[0];
			return ChangeSupport.getPropertyChangeListeners();
		}
		
	/** Adds a PropertyChangeListener for a specific property.
	 *@param	propertyname	the name of the property to listen on
	 *@param	listener		the PropertyChangeListener to be added
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#addPropertyChangeListener(String,PropertyChangeListener)
	 */
		public synchronized void addPropertyChangeListener(String propertyname,PropertyChangeListener listener)
		{
			if( listener == null ) return;
			// Lazy creation, as in the unnamed add. A listener added here hears only events fired
			// under this property name.
			if( ChangeSupport == null ) ChangeSupport = new PropertyChangeSupport(this);
			ChangeSupport.addPropertyChangeListener(propertyname,listener);
		}
	
	/** Removes a PropertyChangeListener for a specific property.
	 *@param	propertyname	the name of the property associated with the listener
	 *@param	listener		the PropertyChangeListener to be removed
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#removePropertyChangeListener(String,PropertyChangeListener)
	 */
		public synchronized void removePropertyChangeListener(String propertyname,PropertyChangeListener listener)
		{
			if( listener == null ) return;
			if( ChangeSupport == null ) return;
			ChangeSupport.removePropertyChangeListener(propertyname,listener);
		}
	
	/** Returns an array of all the listeners which have been associated with the named property.
	 *@param	propertyname	the name of the property
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see java.beans.PropertyChangeSupport#getPropertyChangeListeners(String)
	 */
		public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyname)
		{
			if( ChangeSupport == null ) return new PropertyChangeListener[0];
			return ChangeSupport.getPropertyChangeListeners(propertyname);
		}
	
	/** Reports a bound property update to any registered listeners.
	 *@param	propertyname	the name of the property
	 *@param	oldvalue		the old value of the property
	 *@param	newvalue		the new value of the property
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #removePropertyChangeListener(PropertyChangeListener)
	 *@see #getPropertyChangeListeners()
	 *@see #addPropertyChangeListener(String,PropertyChangeListener)
	 *@see #removePropertyChangeListener(String,PropertyChangeListener)
	 *@see #getPropertyChangeListeners(String)
	 *@see java.beans.PropertyChangeSupport#firePropertyChange(String,Object,Object)
	 */
		protected void firePropertyChange(String propertyname,Object oldvalue,Object newvalue)
		{
			// When no listener was ever added, nothing is fired and no event object is built.
			if( ChangeSupport == null ) return;
			ChangeSupport.firePropertyChange(propertyname,oldvalue,newvalue);
		}
		
	/** Reports a bound property update to any registered listeners.
	 *@param	propertyname	the name of the property
	 *@param	oldvalue		the old value of the property
	 *@param	newvalue		the new value of the property
	 *@see #firePropertyChange(String,Object,Object)
	 *@see java.beans.PropertyChangeSupport#firePropertyChange(String,boolean,boolean)
	 */
		protected void firePropertyChange(String propertyname,boolean oldvalue,boolean newvalue)
		{
			// PropertyChangeSupport skips the event when the old and new values are equal, so
			// firing true over true notifies nobody.
			if( ChangeSupport == null ) return;
			ChangeSupport.firePropertyChange(propertyname,oldvalue,newvalue);
		}
		
	/** Reports a bound property update to any registered listeners.
	 *@param	propertyname	the name of the property
	 *@param	oldvalue		the old value of the property
	 *@param	newvalue		the new value of the property
	 *@see #firePropertyChange(String,Object,Object)
	 *@see java.beans.PropertyChangeSupport#firePropertyChange(String,int,int)
	 */
		protected void firePropertyChange(String propertyname,int oldvalue,int newvalue)
		{
			// Equal old and new ints, such as 5 and 5, produce no event.
			if( ChangeSupport == null ) return;
			ChangeSupport.firePropertyChange(propertyname,oldvalue,newvalue);
		}

	/** Method to check whether any listeners have been added for a specific property name.
	 *@param	propertyname	the name of the property
	 *@see java.beans.PropertyChangeSupport#hasListeners(String)
	 */
		public boolean hasListeners(String propertyname)
		{
			if( ChangeSupport == null ) return false;
			return ChangeSupport.hasListeners(propertyname);
		}

	/** Convenience method to add a listener to the LOGGING property.
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public void addLoggingListener(PropertyChangeListener listener) { addPropertyChangeListener(LOGGING,listener); }

	/** Has logging listener?
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public boolean hasLoggingListeners() { return hasListeners(LOGGING); }
	
	/** Convenience method to report/delegate a logging event to all listeners associated with the specified object.
	 *@param	line	a String
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(int, String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #fireLoggingEvent(int, StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public void fireLoggingEvent(String line) { firePropertyChange(LOGGING,(Object)null,(Object)line); }

	/** Convenience method to report/delegate a logging event at a given, specified level to all listeners associated with the specified object.
	 *@param	loglevel	an int
	 *@param	line		a String
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #fireLoggingEvent(int, StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 *@see #SEVERE
	 *@see #WARNING
	 *@see #INFO
	 *@see #CONFIG
	 *@see #FINE
	 *@see #FINER
	 *@see #FINEST
	 *@see #FULLY
	 *@see #ALL
	 */
		public void fireLoggingEvent(int loglevel,String line) { firePropertyChange(LOGGING,new Integer(loglevel),(Object)line); }

	/** Convenience method to report/delegate a logging event to all listeners associated with the specified object.
	 *@param	line	a StringBuffer
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(int, String)
	 *@see #fireLoggingEvent(int, StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public void fireLoggingEvent(StringBuffer line) { firePropertyChange(LOGGING,(Object)null,(Object)line.toString()); }

	/** Convenience method to report/delegate a logging event at a given, specified level to all listeners associated with the specified object.
	 *@param	loglevel	an int
	 *@param	line		a StringBuffer
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(int, String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 *@see #SEVERE
	 *@see #WARNING
	 *@see #INFO
	 *@see #CONFIG
	 *@see #FINE
	 *@see #FINER
	 *@see #FINEST
	 *@see #FULLY
	 *@see #ALL
	 */
		public void fireLoggingEvent(int loglevel,StringBuffer line) { firePropertyChange(LOGGING,new Integer(loglevel),(Object)line.toString()); }
	
	/** Convenience method to add all property change listeners of the given object to this object.
	 *@param	addlistenersfrom	another AbstractObjectWithPropertyChangeSupport instance
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public void addListenersFrom(AbstractObjectWithPropertyChangeSupport addlistenersfrom)
		{
			// For listeners registered under a name, this array holds PropertyChangeListenerProxy
			// wrappers, which carry that name. A null source throws NullPointerException.
			PropertyChangeListener[] listeners = addlistenersfrom.getPropertyChangeListeners();
			for( int i = 0 ; i < listeners.length ; i++ )
				if( listeners[i] instanceof PropertyChangeListenerProxy ) {
					PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listeners[i];
					// The named listener is registered here under the same property name it had on
					// the source.
					addPropertyChangeListener(proxy.getPropertyName(),listeners[i]);
				} else	addPropertyChangeListener(listeners[i]);
		}
	
	/** Convenience method to add all logging listeners of the given object to this object.
	 *@param	addlistenersfrom	another AbstractObjectWithPropertyChangeSupport instance
	 *@see #addPropertyChangeListener(PropertyChangeListener)
	 *@see #LOGGING
	 *@see #hasLoggingListeners()
	 *@see #addLoggingListener(PropertyChangeListener)
	 *@see #fireLoggingEvent(String)
	 *@see #fireLoggingEvent(StringBuffer)
	 *@see #addListenersFrom(AbstractObjectWithPropertyChangeSupport)
	 */
		public void addLoggingListenersFrom(AbstractObjectWithPropertyChangeSupport addlistenersfrom)
		{
			// Returns early when the source has no LOGGING listeners, so nothing is added.
			if( !addlistenersfrom.hasLoggingListeners() ) return;
			PropertyChangeListener[] listeners = addlistenersfrom.getPropertyChangeListeners(LOGGING);
			// Duplicates are not filtered. Calling this twice with the same source registers each
			// listener twice, and each is then notified twice.
			for( int i = 0 ; i < listeners.length ; i++ ) addPropertyChangeListener(LOGGING,listeners[i]);
		}

	/** Converts a log level code to a String identifier.
	 *@param	level	a log level
	 *@see #OFF
	 *@see #SEVERE
	 *@see #WARNING
	 *@see #INFO
	 *@see #CONFIG
	 *@see #FINE
	 *@see #FINER
	 *@see #FINEST
	 *@see #FULLY
	 *@see #ALL
	 */
		public static String LogLevelToString(int level)
		{
			// Only exact matches are named. A level between constants, such as 850, maps to "?".
			if( level == OFF		) return "OFF";
			if( level == SEVERE		) return "SEVERE";
			if( level == WARNING	) return "WARNING";
			if( level == INFO		) return "INFO";
			if( level == CONFIG		) return "CONFIG";
			if( level == FINE		) return "FINE";
			if( level == FINER		) return "FINER";
			if( level == FINEST		) return "FINEST";
			if( level == FULLY		) return "FULLY";
			if( level == ALL		) return "ALL";
			return "?";
		}

	/** Objects to contain a log entry.
	 */
		public static class LogEntry
		{
			/** Level of event.
			 */
				private int		Level;
			/** Text of event.
			 */
				private String	Text;
			/** Standard constructor using a PropertyChangeEvent generated during logging.
			 */
				public LogEntry(PropertyChangeEvent evt)
				{
					// OFF is the fallback level when the event's old value does not carry an
					// Integer.
					Level = OFF;
					String s = "";
					// The level travels in the event's old-value slot. Any other old value leaves
					// Level at OFF; a non-null one also has its string form put in front of the text.
					try { Level = ((Integer)evt.getOldValue()).intValue(); } catch( Throwable t ) { if( evt.getOldValue() != null ) s = evt.getOldValue() + ""; }
					// A new value that is not a String is kept as its string form.
					try { Text = (String)evt.getNewValue(); } catch( Throwable t ) { Text = evt.getNewValue() + ""; }
					if( s.length() > 0 ) {
						StringBuffer sb = new StringBuffer();
						sb.append(s).append(" ").append(Text);
						Text = sb.toString();
					}
				}
			/** Direct constructor.
			 */
				public LogEntry(int level,String text)
				{
					Level	= level;
					Text	= text;
				}
			/** Getter.
			 *@return	an int
			 */
				public int getLevel() { return Level; }
			/** Getter.
			 *@return	a String
			 */
				public String getText() { return Text; }
			/** Filtering function i case the level is a String.
			 *@param	actuallevel	a String log level
			 *@return	a boolean
			 */
				public boolean isShowable(String actuallevel)
				{
					// A level string that is not a number filters nothing, so the entry is shown.
					try { return isShowable(Integer.parseInt(actuallevel)); } catch( NumberFormatException e ) { }
					return true;
				}
			/** Filtering function.
			 *@param	actuallevel	an int
			 *@return	a boolean
			 */
				public boolean isShowable(int actuallevel)
				{
					boolean retval = false;
					// Entries at or above the threshold are shown. A WARNING (900) entry is shown
					// at threshold INFO (800); a FINE (500) entry is not. Entries left at OFF pass
					// every predefined threshold.
					if( Level >= actuallevel ) retval = true;
					return retval;
				}
		}
}
