/*
 * Describes one input parameter component of a report: a class name, a label, an active flag and
 * two ordered lists of method models, init methods and out methods. Both lists follow the same
 * pattern of appending, replacing at an index with an append fallback, and exposing the last entry
 * as the one under modelling. The copy constructor keeps the original's Index and builds new
 * method models for every entry, so the copy's lists can change on their own. ReportModel assigns
 * Index when it stores a component whose Index is -1, and uses it as the position for updates.
 */
package telvilia.report;

import java.io.Serializable;
import java.util.Vector;

import telvilia.util.UTIL_;

public class ReportInputParameterComponentModel implements Serializable 
{

	// -------------------- DATA --------------------
	public String 			ClassName = new String();
	private Vector			InitMethodsVector =  new Vector();
	private Vector			OutMethodsVector =  new Vector();	
	public String 			Label = new String();
	public boolean			IsActive = true;	
	/**
	 * Package-private, so ReportModel in the same package can read and set it while adding and
	 * updating components.
	 */
	int					Index;	// index is used as the ID
		
	// -------------------- PUBLIC METHODS --------------------
	public ReportInputParameterComponentModel( int index )
	{
		this.Index = index;	
	}
	
	public ReportInputParameterComponentModel( ReportInputParameterComponentModel orig )
	{
		this(orig.Index);
		this.ClassName = orig.ClassName;
		this.Label = orig.Label;				
		this.IsActive = orig.IsActive;
		int n = orig.InitMethodsVector.size();
		for (int i=0; i<n; i++)
		{
			this.addInitMethod( new InitMethodModel(orig.getInitMethod(i)) );	
		}	
		n = orig.OutMethodsVector.size();
		for (int i=0; i<n; i++)
		{
			this.addOutMethod( new OutMethodModel(orig.getOutMethod(i)) );	
		}			
	}
	
	public void addInitMethod( InitMethodModel initmethod )
	{
		this.InitMethodsVector.addElement( initmethod );
	}
	
	/**
	 * With n entries, any index from n upward appends; only indexes below n replace.
	 */
	public void updateInitMethodAt( InitMethodModel initmethod, int index )
	{
		int n = this.InitMethodsVector.size();
		if ( index < n )
		{
			this.InitMethodsVector.setElementAt( initmethod, index );
		}	
		else
		{
			this.InitMethodsVector.addElement( initmethod );		
		}
	}
	
	public void updateLastInitMethod( InitMethodModel initmethod )
	{
		int n = this.InitMethodsVector.size();
		int index = n - 1;
		this.updateInitMethodAt( initmethod, index );		
	}	

	public InitMethodModel getInitMethod( int index )
	{
		return (InitMethodModel)(InitMethodsVector.elementAt( index ));			
	}	

	/**
	 * Null until the first init method is added.
	 */
	public InitMethodModel initMethodUnderModelling()
	{
		InitMethodModel initmethod = null;
		int n = this.getInitMethodCount();
		if ( n > 0 )
		{
			initmethod = (InitMethodModel)(this.InitMethodsVector.elementAt( n - 1 ));
		}
		return initmethod;
	}
	
	public int getInitMethodCount()
	{
		return this.InitMethodsVector.size();
	}
	
	public void addOutMethod( OutMethodModel outmethod )
	{
		this.OutMethodsVector.addElement( outmethod );
	}
	
	/**
	 * Same rule as for init methods: with 2 out methods, index 2 appends a third.
	 */
	public void updateOutMethodAt( OutMethodModel outmethod, int index )
	{
		int n = this.OutMethodsVector.size();
		if ( index < n )
		{
			this.OutMethodsVector.setElementAt( outmethod, index );
		}	
		else
		{
			this.OutMethodsVector.addElement( outmethod );		
		}
	}
	
	public void updateLastOutMethod( OutMethodModel outmethod )
	{
		int n = this.OutMethodsVector.size();
		int index = n - 1;
		this.updateOutMethodAt( outmethod, index );		
	}	

	public OutMethodModel getOutMethod( int index )
	{
		return (OutMethodModel)(OutMethodsVector.elementAt( index ));			
	}	

	/**
	 * Null when no out method exists.
	 */
	public OutMethodModel outMethodUnderModelling()
	{
		OutMethodModel outmethod = null;
		int n = this.getOutMethodCount();
		if ( n > 0 )
		{
			outmethod = (OutMethodModel)(this.OutMethodsVector.elementAt( n - 1 ));
		}
		return outmethod;
	}
	
	public int getOutMethodCount()
	{
		return this.OutMethodsVector.size();
	}	
	
	public void updateData( String classname, String label, String active )
	{
		if ( !UTIL_.Empty(classname) )
			this.ClassName = classname;
		if ( !UTIL_.Empty(label) )
			this.Label = label;
		// An empty active setting keeps the component active. A non-empty setting activates it
		// only if it equals YES ignoring case, so "no", "true" or any other text deactivates it.
		if ( UTIL_.Empty(active) )
			this.IsActive = true;
		else
		{
			if ( active.equalsIgnoreCase("YES") )
				this.IsActive = true;			
			else
				this.IsActive = false;							
		}							
	}		
		
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");				
		sb.append("ClassName=");
		sb.append(this.ClassName);
		sb.append(",");				
		sb.append("Label=");
		sb.append(this.Label);
		sb.append(",");								
		sb.append("IsActive=");
		sb.append(this.IsActive);
		sb.append(",");						
		sb.append(this.InitMethodsVector);
		sb.append(",");						
		sb.append(this.OutMethodsVector);						
		sb.append("}");
		return sb.toString();
	}
	
}
