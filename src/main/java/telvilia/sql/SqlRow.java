/*
 * Holds one result row as an ordered Vector of cell values, together with the row index given at
 * construction. Cells are appended with addElement and then read or replaced by 0-based column
 * position. equals compares cells pairwise, counting two nulls as equal.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Vector;

public class SqlRow implements Serializable
{
	private Vector RowVector ;
	private int Index ;

	public SqlRow (int rowind)
	{
		RowVector = new Vector () ;
		Index = rowind ;
	}

	public void addElement (Object newvalue)
	{
		RowVector.addElement(newvalue) ;
	}

	public int size ()
	{
		return RowVector.size() ;
	}

	public int getIndex ()
	{
		return Index ;
	}

 	/**
 	 * Walks only this row's cells, stopping at the first differing cell. The row indexes are not
 	 * compared, and extra cells in a longer other row are ignored.
 	 */
 	public boolean equals (SqlRow otherrow)
	{
		SqlRow record = otherrow ;
		boolean equal = true ;
		int n = RowVector.size() ;
		for (int i=0;i<n;i++)
		{
			Object thiscell = RowVector.elementAt(i) ;
			Object othercell = otherrow.RowVector.elementAt(i) ;

			if ((thiscell != null) && (othercell != null))
			{
				if(! RowVector.elementAt(i).equals(record.RowVector.elementAt(i)))
				{
					equal = false ;
					return equal ;
				}
			}
			else if ((thiscell == null) && (othercell != null))
			{
				equal = false ;
				return equal ;
			}
			else if ((thiscell != null) && (othercell == null))
			{
				equal = false ;
				return equal ;
			}
		}
		return equal ;
	}


	/**
	 * Returns the live Vector, so changes made through it change this row.
	 */
	public Vector getRow ()
	{
		return RowVector ;
	}

	public Object getCellValueAt (int colindex)
	{
		return RowVector.elementAt (colindex) ;
	}
	
	public String getCellValueAtAsString (int colindex)
	{
		String ret = new String () ;
		// A null cell or out-of-range index leaves the empty string as the result.
		try {ret = RowVector.elementAt (colindex).toString() ;} catch (Exception e) {}
		return ret ;
	}

	public void setCellValueAt (int colindex, Object value)
	{
		// Replaces an existing cell only; colindex must be below size().
		RowVector.setElementAt (value,colindex) ;
	}

	/**
	 * Row index 2 with cells "a" and null gives {RowIndex=2 Cells=0:a, 1:null}.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer () ;
		sb.append ("{") ;

		sb.append ("RowIndex=");
		sb.append (Index);
		sb.append (" Cells=");
		int n = RowVector.size() ;
		for (int i=0;i<n;i++)
		{
			sb.append (i) ;
			sb.append (":") ;
			sb.append (RowVector.elementAt(i)) ;
			if (i<n-1) sb.append (", ") ;
		}

		sb.append ("}") ;
		return sb.toString() ;
	}
}
