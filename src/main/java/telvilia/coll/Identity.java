/*
 * Describes one session participant. The integer id, name, GUI dimension ("2D" or "3D") and
 * free-form keys such as UserName, IP, Host and Zone live in a Hashtable. Start time, consumed
 * time and a secure flag are plain fields. confideStartOfUsing starts timing, and addConsumedTime
 * adds to the total. Both also write their values into the table so they show up in toString.
 * Equality uses only the id and name, and several methods render the object as text for display
 * and logs.
 */
package telvilia.coll;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import telvilia.util.UTIL_;

public class Identity implements Serializable{
	/**
	 * Every constructor puts the Integer id here under "ID". getId casts it back, so setProperty
	 * must not replace it with another type.
	 */
	Hashtable props = new Hashtable();
	
	private static final java.lang.String GUI_DIMENSION = new String("GUI_DIMENSION");
	private static final java.lang.String ID_ = new String("ID");
	private static final java.lang.String NAME_ = new String("NAME");
	
    private long ConsumedTime;
    private java.util.Date StartTime;
    private boolean IsSecure;

	public Identity(int id){
		props.put( ID_, new Integer(id) );
		ConsumedTime = 0;
		StartTime = null;
		IsSecure = false;
	}
	public Identity(int id,boolean issecure){
		this(id);
		IsSecure = issecure;
	}

	/**
	 * Property keys and values are shared with the source, not copied, while StartTime gets its
	 * own Date.
	 */
	public Identity(Identity other){
		props = new Hashtable();
		for (Enumeration e = other.props.keys() ; e.hasMoreElements() ;) {
				Object key = e.nextElement();
				Object value = other.props.get(key);
				props.put(key,value);
		}
		this.ConsumedTime = other.ConsumedTime;
		if( other.StartTime != null )this.StartTime = new java.util.Date( other.StartTime.getTime() );
		this.IsSecure = other.IsSecure;
	}

	public boolean equals(Object o)
	{
		boolean same = false;
		if (o != null)
		{
			if (o.getClass() == this.getClass())
			{
				Identity oi   = (Identity)o;
				// Names are compared with compareTo. Two null names count as equal, but a null and
				// a non-null name do not.
				if( oi == this || (    oi.getId() 	  == this.getId() &&
									 ( (oi.getName()   == null && this.getName()   == null) ||
									   (oi.getName()   != null && this.getName()   != null &&
									    oi.getName().compareTo(this.getName())== 0   ) )  ) )
					same = true;
			}
		}
		return same;
	}
	public int getId()
	{
		java.lang.Integer id = (java.lang.Integer)props.get( ID_ );
		return id.intValue();
	}
	public String getName(){
		return (String)props.get( NAME_ );
	}
    public void setName(java.lang.String n){
    	props.put( NAME_, n );
    }
    public void setGUIIs3D(boolean is3d){
    	java.lang.String prop = GUI_DIMENSION;
    	java.lang.String value = new java.lang.String("2D");
    	if(is3d)value = new java.lang.String("3D");
    	props.put( prop, value );
    }
    public boolean getGUIIs3D(){
    	java.lang.String prop = GUI_DIMENSION;
    	boolean retval = false;
    	java.lang.String value = (java.lang.String)props.get( prop );
    	if( value != null && value.equals("3D") )retval = true;
		return retval;
    }
    public java.lang.String getGUIType(){
    	if( getGUIIs3D() )return new java.lang.String("3D");
		return new java.lang.String("2D");
    }
    /**
     * Any string is stored as given, but getGUIIs3D reports true only for exactly "3D".
     */
    private void setGUIType(java.lang.String type){
    	java.lang.String prop = GUI_DIMENSION;
    	java.lang.String value = new java.lang.String(type);
    	props.put( prop, value );
    }
    public Object getProperty(Object key){
    	return props.get( key );
    }
    public void setProperty(Object key,Object val){
    	props.put( key, val );
    }
	public static Identity getServerIdentity(){
		Identity identity = new Identity(-1);
		identity.setName("SERVER");
		return identity;
	}
	/**
	 * Only the id, name and GUI type carry over. The other properties, the timing and the secure
	 * flag are dropped, unlike in the copy constructor.
	 */
	public static Identity copyOf(Identity id){
			Identity newid = new Identity(id.getId());
			if( id.getName() != null )newid.setName( id.getName() );
			newid.setGUIType( id.getGUIType() );
			return newid;
	}
	/**
	 * Each key is cast to String, so a non-String key added through setProperty causes a
	 * ClassCastException here and in toString.
	 */
	public java.util.Hashtable getProperties(){
		java.util.Hashtable hash = new java.util.Hashtable();
		// copy of the property table
		for (Enumeration e = props.keys() ; e.hasMoreElements() ;) {
			String key = (String)e.nextElement();
			Object value = props.get( key );
			hash.put( key, value );
		}
		return hash;
	}
	/**
	 * The formatted start time is also stored under "StartTime" so that it appears in toString.
	 */
	public void confideStartOfUsing(){
		this.StartTime = new java.util.Date();
		this.ConsumedTime = 0;
		this.props.put("StartTime",UTIL_.GetFormattedLongDate(this.StartTime));
	}
	public java.util.Date getStartTime(){
		// StartTime is null until confideStartOfUsing has run, so this must come after it.
		return new java.util.Date(StartTime.getTime());
	}
	public long getConsumedTime(){
		return this.ConsumedTime;
	}
	public long addConsumedTime( long millisec ){
		this.ConsumedTime += millisec;
		// The running total is mirrored into the table. For example, adding 200 and then 300
		// stores and returns 500.
		this.props.put("Zw-1-ConsumedTime", new Long(ConsumedTime) );
		return this.ConsumedTime;
	}
	/**
	 * ID and NAME are skipped in the bracketed part, and its order follows Hashtable enumeration.
	 * For id 7, name A, a 3D GUI and the secure flag set, the result is "{Identity:
	 * 7,A(GUI_DIMENSION=3D),IsSecure=true)".
	 */
	public String toString(){
		StringBuffer x = new StringBuffer();
		for( Enumeration e = props.keys() ; e.hasMoreElements() ; ){
			String key = (String)e.nextElement();
			if( key.equals(ID_) || key.equals(NAME_) )continue;
			Object o = props.get(key);
			if( x.length() > 0 )x.append(",");
			x.append(key);
			x.append("=");
			x.append(o.toString());
		}
		if( x.length() > 0 ){
			x.insert( 0, "(" );
			x.append( ")" );
		}
		StringBuffer y = new StringBuffer();
		y.append("{Identity: ");
		y.append(getId());
		y.append(",");
		y.append(getName());
		y.append(x);
		y.append(",");
		y.append("IsSecure=");
		y.append(this.getIsSecure());
		y.append(")");
		return y.toString();
	}

	/**
	 * A missing IP or Host is appended as "null", which gives "ID:3,IP:null,Host:null".
	 */
	public String logString(){
		String s = new String();
		s += "ID:"+ this.getId();
		try{
			s += ",IP:"  + (String)this.getProperty("IP");
			s += ",Host:"+ (String)this.getProperty("Host");
		}
		catch( Exception e ){   }
		return s;
	}

	/**
	 * The parts are joined without separators, except for the "/" before the IP. UserName joe,
	 * UserID 12 and Host pc1 with no IP give "joe(12)pc1/null".
	 */
	public String getClientData(){
		StringBuffer sb = new StringBuffer();

		String username = (String)this.getProperty("UserName");
		if( username != null ){
			sb.append( username );
		}
		String userid = (String)this.getProperty("UserID");
		if( userid != null ){
			sb.append( "(" );
			sb.append( userid );
			sb.append( ")" );
		}
		String host = (String)this.getProperty("Host");
		if(host!=null){
			sb.append( host );
		}

		String ip = (String)this.getProperty("IP");
		sb.append("/");
		sb.append( ip );

		return sb.toString();
	}
    /**
     * A missing UserName or Zone prints as "null", for example "null (null)".
     */
    public String shortDesc(){
    	StringBuffer sb = new StringBuffer();
		sb.append( this.getProperty("UserName") );
		sb.append( " (" );
		sb.append( this.getProperty("Zone") );
		sb.append( ")" );
		return sb.toString();
    }
	public void setIsSecure(boolean issecure){
		this.IsSecure = issecure;
	}
	public boolean getIsSecure(){
		return this.IsSecure;
	}
	

}
