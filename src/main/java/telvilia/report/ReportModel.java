/*
 * Holds a whole report definition: name and RID, a header and sub-header, two decoded server
 * types, the SQL query, and ordered lists of columns and input parameter components. Columns are
 * kept in step with the query's columns, so column i corresponds to query column i; adding or
 * updating a column writes to both. A copy can be made with or without input parameter components.
 * CopyOfWithPermissions copies a model, then drops the columns the given permissions do not allow
 * and rebuilds the query's columns to match.
 */
package telvilia.report;

import java.io.Serializable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.ext.DefaultEmptyModel;
import telvilia.sql.DCT;
import telvilia.sql.Permissions;
import telvilia.sql.SqlQueryModel;
import telvilia.util.UTIL_;

public class ReportModel extends DefaultEmptyModel implements Serializable {

	// --------------- DATA ---------------
	public String							ReportName;
	public String							RID;
	public ReportHeaderModel				ReportHeader;
	public ReportHeaderModel				ReportSubHeader;
	/**
	 * Kept alongside ServerType; both are decoded by DCT.DecodeServerTypeFromStringToInt from the
	 * constructor's text arguments.
	 */
	public int							ReportDefServerType;
	public int							ServerType;
	public SqlQueryModel					Query;	
	private Vector						ColumnsVector;
	private Vector						InputParameterComponentsVector;
	
	
	// --------------- PUBLIC METHODS ---------------
			
	public ReportModel( String reportname, String rid, String reportdefservertype, String zoneservertype  )
	{
		this.setName( reportname );
		this.ReportName = new String(reportname);
		this.RID = new String(rid);
		this.ReportHeader = new ReportHeaderModel();
		this.ReportSubHeader = new ReportHeaderModel();				
		this.ReportDefServerType = DCT.DecodeServerTypeFromStringToInt(reportdefservertype);	
		this.ServerType = DCT.DecodeServerTypeFromStringToInt(zoneservertype);	
		// The query model is chosen from ServerType, decoded from the zone server type argument,
		// not from ReportDefServerType.
		this.Query = SqlQueryModel.newInstance( this.ServerType );	
		this.ColumnsVector = new Vector();
		this.InputParameterComponentsVector = new Vector();
	}
	
	public ReportModel( ReportModel orig, boolean cloneinputparameters )
	{
		this.setName( orig.ReportName );		
		this.ReportName = orig.ReportName;
		this.RID = orig.RID;		
		this.ReportHeader = new ReportHeaderModel(orig.ReportHeader);
		this.ReportSubHeader = new ReportHeaderModel(orig.ReportSubHeader);				
		this.ReportDefServerType = orig.ReportDefServerType;	
		this.ServerType = orig.ServerType;
		this.Query = new SqlQueryModel( orig.Query );
		this.ColumnsVector = new Vector();
		this.InputParameterComponentsVector = new Vector();
		// Each column is wrapped in a new ReportColumnModel in a new list. Filtering the copy's
		// columns by permission therefore leaves the original's column list intact.
		int n = orig.ColumnsVector.size();
		for (int i=0; i<n; i++)
		{
			ReportColumnModel repcol = (ReportColumnModel)orig.ColumnsVector.elementAt(i);
			ReportColumnModel newrepcol = new ReportColumnModel(repcol);
			this.ColumnsVector.addElement( newrepcol );
		}
		// When false, the copy starts with no input parameter components.
		if ( cloneinputparameters )
		{
			n = orig.InputParameterComponentsVector.size();
			for (int i=0; i<n; i++)
			{
				ReportInputParameterComponentModel ripc = (ReportInputParameterComponentModel)orig.InputParameterComponentsVector.elementAt(i);
				ReportInputParameterComponentModel newripc = new ReportInputParameterComponentModel(ripc);
				this.InputParameterComponentsVector.addElement( newripc );
			}			
		}		
	}	
	
	/**
	 * Index -1 is given the current count, which is the position the column takes at the end. With
	 * 3 columns it gets 3. Columns with empty SQL take an empty text column ('') in Query, so
	 * positions match.
	 */
	public void addReportColumn( ReportColumnModel reportcolumn )
	{
		if ( reportcolumn.Index == -1 )
			reportcolumn.Index = this.getReportColumnCount();
		this.ColumnsVector.addElement( reportcolumn );
		if ( !UTIL_.Empty(reportcolumn.SQL) )
			this.Query.addColumn( reportcolumn.SQL );	
		else
			this.Query.addColumn( "''" );
	}
	
	/**
	 * The column's Index is used as its position in both the column list and the query, so it must
	 * be below the column count or Vector.setElementAt throws.
	 */
	public void updateReportColumn( ReportColumnModel reportcolumn )
	{
		int i = reportcolumn.Index;
		this.ColumnsVector.setElementAt( reportcolumn, i );
		this.Query.updateColumnAt( reportcolumn.SQL, i );		
	}	

	public ReportColumnModel reportColumnUnderModelling()
	{
		ReportColumnModel reportcolumn = null;
		int n = this.getReportColumnCount();
		if ( n > 0 )
		{
			reportcolumn = this.getReportColumnAt( n-1 );			
		}
		return reportcolumn;
	}
	
	public ReportColumnModel getReportColumnAt( int index )
	{
		return (ReportColumnModel)( this.ColumnsVector.elementAt( index ) );		
	}
	
	/**
	 * Compares each column's SQL text with the field name ignoring case and returns the first
	 * match, or null when none matches. For example, "NAME" finds a column whose SQL is "name".
	 */
	public ReportColumnModel getReportColumnByFieldName( String fieldname )
	{
		ReportColumnModel retval = null;
		int n = this.getReportColumnCount();
		for (int i=0; i<n; i++)
		{
			ReportColumnModel repcol = this.getReportColumnAt( i );
			if ( repcol.SQL.equalsIgnoreCase(fieldname) )
			{
				retval = repcol;
				break;
			}
		}
		return retval;		
	}
	
	public int getReportColumnCount()
	{
		return this.ColumnsVector.size();
	}
	
	/**
	 * Returns the positions, as Integer objects, of columns marked as total or average. With
	 * columns [plain, total, avg] the result is [1, 2].
	 */
	public Vector indexesInVectorToTotalOrAvg()
	{
		Vector retval = new Vector();
		int n = this.getReportColumnCount();
		for (int i=0; i<n; i++)
		{
			ReportColumnModel repcol = this.getReportColumnAt( i );
			if ( repcol.IsTotal || repcol.IsAvg )
				retval.addElement( new Integer(i) );
		}
		return retval;		
	}	
	
	/**
	 * Maps each sub-total level to a column position, sorted by ascending level. If two columns
	 * share a level, the later column's position replaces the earlier one. Example: levels [0, 2,
	 * 1] give {1=2, 2=1}.
	 */
	public SortedMap subLevelIndexesInMap()
	{
		SortedMap retval = new TreeMap();
		int n = this.getReportColumnCount();
		for (int i=0; i<n; i++)
		{
			ReportColumnModel repcol = this.getReportColumnAt( i );
			if ( repcol.SubTotalLevel > 0 )
			{
				Integer index = new Integer(i);
				Integer sublevel = new Integer(repcol.SubTotalLevel);
				retval.put(sublevel, index);
			}
		}
		return retval;		
	}	
	
	/**
	 * Numbered like columns: a component with Index -1 gets the current count, which is its
	 * position at the end of the list.
	 */
	public void addInputParameterComponent( ReportInputParameterComponentModel ripc )
	{
		if ( ripc.Index == -1 )
			ripc.Index = this.getInputParameterComponentCount();
		this.InputParameterComponentsVector.addElement( ripc );	
	}
	
	public void updateInputParameterComponent( ReportInputParameterComponentModel ripc )
	{
		int i = ripc.Index;
		this.InputParameterComponentsVector.setElementAt( ripc, i );	
	}	

	public ReportInputParameterComponentModel inputParameterComponentUnderModelling()
	{
		ReportInputParameterComponentModel ripc = null;
		int n = this.getInputParameterComponentCount();
		if ( n > 0 )
		{
			ripc =  this.getInputParameterComponentAt( n-1 );			
		}
		return ripc;
	}
	
	public ReportInputParameterComponentModel getInputParameterComponentAt( int index )
	{
		return (ReportInputParameterComponentModel)( this.InputParameterComponentsVector.elementAt( index ) );		
	}
	
	public int getInputParameterComponentCount()
	{
		return this.InputParameterComponentsVector.size();
	}		
	
	/**
	 * If the query's own check throws, the model counts as empty. The result is stored through the
	 * base class setter and then read back from it.
	 */
	public synchronized boolean isEmpty()
	{
		boolean isempty = true;
		try
		{
			isempty = this.Query.isEmpty();
		}
		catch ( Exception e )
		{
		}
		super.isEmpty( isempty );
		return super.isEmpty();
	}
	
	
	/**
	 * Rebuilds the column list from the permitted columns only, keeping their order, and passes
	 * their SQL strings to the query so both lists stay aligned. A column without a permission is
	 * always kept; a column with one is kept only when isPermittedWith("reportcolumn",
	 * userpermissions) returns true.
	 */
	public synchronized void considerPermissions( Permissions userpermissions )
	{
		Vector reportcolumns = new Vector();
		Vector querycolumns = new Vector();
		int n = this.getReportColumnCount();
		for (int i=0; i<n; i++)
		{
			boolean columnpermitted = false;
			ReportColumnModel column = this.getReportColumnAt(i);
			if ( column.hasPermission() )
			{
				if ( column.getPermissions().isPermittedWith( "reportcolumn", userpermissions ) )
					columnpermitted = true;
			}
			else
			{
				columnpermitted = true;
			}
			if ( columnpermitted )
			{
				reportcolumns.addElement(column);
				querycolumns.addElement(column.SQL);
			}
		}
		this.ColumnsVector = reportcolumns;
		this.Query.updateColumnsWith( querycolumns );
	}	
	
	/**
	 * Always filters a full copy, input parameters included, so the original model keeps its own
	 * column list. A null permissions argument returns the unfiltered copy.
	 */
	public static ReportModel CopyOfWithPermissions( ReportModel origmodel, Permissions permissions )
	{
		ReportModel newmodel = new ReportModel( origmodel, true );
		if ( permissions != null )
		{
			newmodel.considerPermissions( permissions );
		}
		return newmodel;
	}	
	
	// ---------------- OVERRIDDEN METHODS ----------------	
		
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");			
		sb.append(this.getClass().getName());
		sb.append(": ");							
		sb.append("Name=");				
		sb.append(this.getName());	
		sb.append(" (");				
		sb.append(DCT.DecodeServerTypeFromIntToString(this.ServerType));
		sb.append(")");
		sb.append(" Columns: ");
		sb.append(this.getReportColumnCount());		
		sb.append(UTIL_.CRLF);												
		sb.append("Query=");					
		sb.append(this.Query);
		sb.append(",");
		sb.append(UTIL_.CRLF);								
		sb.append("Columns=");
		sb.append(this.ColumnsVector);
		sb.append(",");
		sb.append(UTIL_.CRLF);								
		sb.append("InputParametersComponents=");
		sb.append(this.InputParameterComponentsVector);
		sb.append(",");
		sb.append(UTIL_.CRLF);												
		sb.append("ReportHeader=");
		sb.append(this.ReportHeader);
		sb.append(",");
		sb.append(UTIL_.CRLF);								
		sb.append("ReportSubHeader=");
		sb.append(this.ReportSubHeader);									
		sb.append("}");
		return sb.toString();
	}	

}
