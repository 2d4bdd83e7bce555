/*
 * Holds an ordered list of UniqInfo rules, and both the copy constructor and extendWith append
 * copies made with UniqInfo's copy constructor.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

/**
 * A collection of UniqInfo elements.
 */

public class UniqInfos implements Serializable
					  
    {
		public Vector Elements = new Vector();
		
		public UniqInfos()
		{
		}

		public UniqInfos( UniqInfos orig )
		{
		this();
		extendWith( orig );
		}
		
		/** Appends copies of all elements of orig. */
		public void extendWith( UniqInfos orig )
			{
			// The size is read once, so extendWith(this) appends one copy of each existing element
			// and stops, doubling the list instead of looping forever.
			int n = orig.Elements.size();
			for( int i=0; i<n; i++ )
				{
				UniqInfo oldinfo = (UniqInfo)(orig.Elements.elementAt(i));
				UniqInfo newinfo = new UniqInfo( oldinfo );
				Elements.addElement( newinfo );
				}
			}
				
		public boolean isEmpty()
			{
			boolean retval = true;
			if( Elements.size()>0 )
				retval = false;
			return retval;
			}

		public String toString()
			{
			StringBuffer retval = new StringBuffer();
			retval.append( "{UniqInfos: ");
			retval.append( Elements );
			retval.append("}");
			return retval.toString();
			};

	}
