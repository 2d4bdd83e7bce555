/*
 * Mirrors the input-parameter method model for output parameters: an ordered list of OutParModel
 * entries that are appended or replaced at an index, with the last entry exposed as the one under
 * modelling. The copy constructor copies the inherited fields through super and gives the copy its
 * own new OutParModel for each entry.
 */
package telvilia.report;

import java.util.Vector;

public class OutMethodModel extends MethodModel {

	// -------------------- DATA --------------------
	private Vector	OutParsVector = new Vector();
	
	// -------------------- PUBLIC METHODS --------------------
	
	public OutMethodModel()
	{
		
	}
	
	public OutMethodModel( OutMethodModel orig )
	{
		super( orig );
		int n = orig.getOutParCount();
		for (int i=0; i<n; i++)
		{
			this.addOutPar( new OutParModel(orig.getOutPar(i)) );	
		}		
	}
	
	public void addOutPar( OutParModel outpar )
	{
		this.OutParsVector.addElement( outpar );
	}
	
	/**
	 * Indexes at or beyond the current size append, so with 3 entries index 3 adds a fourth entry
	 * rather than failing.
	 */
	public void updateOutParAt( OutParModel outpar, int index )
	{
		int n = this.OutParsVector.size();
		if ( index < n )
		{
			this.OutParsVector.setElementAt( outpar, index );	
		}
		else
		{
			this.OutParsVector.addElement( outpar );	
		}
	}	

	public void updateLastOutPar( OutParModel outpar )
	{
		int n = this.OutParsVector.size();
		int index = n - 1;
		this.updateOutParAt( outpar, index );		
	}
	
	public OutParModel getOutPar( int index )
	{
		return (OutParModel)(OutParsVector.elementAt( index ));			
	}	

	/**
	 * Yields null on an empty list.
	 */
	public OutParModel outParUnderModelling()
	{
		OutParModel outpar = null;
		int n = this.getOutParCount();
		if ( n > 0 )
		{
			outpar = (OutParModel)(this.OutParsVector.elementAt( n - 1 ));	
		}
		return outpar;
	}		
		
	public int getOutParCount()
	{
		return this.OutParsVector.size();
	}
	
	// -------------------- OVERRIDDEN METHODS --------------------	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");
		sb.append( this.MethodName );
		sb.append(",");										
		sb.append( this.OutParsVector );
		sb.append("}");
		return sb.toString();
	}
		
}
