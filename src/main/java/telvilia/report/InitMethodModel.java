/*
 * Keeps an ordered list of input parameters for a method model, built up by appending entries and
 * by replacing entries at an index. The copy constructor copies the inherited method fields
 * through super, then wraps each parameter in a new InputParModel, so the copy's list can change
 * without touching the original's. inputParUnderModelling returns the last-added parameter, the
 * same entry updateLastInputPar replaces.
 */
package telvilia.report;

import java.util.Vector;

public class InitMethodModel extends MethodModel {

	// -------------------- DATA --------------------
	private Vector	InputParsVector = new Vector();
	
	// -------------------- PUBLIC METHODS --------------------
	
	public InitMethodModel()
	{
		
	}
	
	public InitMethodModel( InitMethodModel orig )
	{
		super( orig );
		int n = orig.getInputParCount();
		for (int i=0; i<n; i++)
		{
			this.addInputPar( new InputParModel(orig.getInputPar(i)) );	
		}		
	}
	
	public void addInputPar( InputParModel inputpar )
	{
		this.InputParsVector.addElement( inputpar );
	}
	
	/**
	 * An index at or past the end appends instead of replacing. With 2 entries, index 1 replaces
	 * the second entry and index 5 adds a third.
	 */
	public void updateInputParAt( InputParModel inputpar, int index )
	{
		int n = this.InputParsVector.size();
		if ( index < n )
		{
			this.InputParsVector.setElementAt( inputpar, index );	
		}
		else
		{
			this.InputParsVector.addElement( inputpar );	
		}
	}	
	
	public void updateLastInputPar( InputParModel inputpar )
	{
		int n = this.InputParsVector.size();
		int index = n - 1;
		this.updateInputParAt( inputpar, index );		
	}
	
	public InputParModel getInputPar( int index )
	{
		return (InputParModel)(InputParsVector.elementAt( index ));			
	}	
	
	/**
	 * Returns null when no parameter has been added.
	 */
	public InputParModel inputParUnderModelling()
	{
		InputParModel inputpar = null;
		int n = this.getInputParCount();
		if ( n > 0 )
		{
		 	inputpar = (InputParModel)(this.InputParsVector.elementAt( n - 1 ));	
		}
		return inputpar;
	}		
	
	public int getInputParCount()
	{
		return this.InputParsVector.size();
	}
	
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");
		// MethodName is inherited from the superclass and printed before the parameter list.
		sb.append( this.MethodName );
		sb.append(",");										
		sb.append( this.InputParsVector );
		sb.append("}");
		return sb.toString();
	}
		
}
