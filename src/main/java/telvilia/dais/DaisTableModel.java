/*
 * Builds a table model for an indexed-data table tied to a document type and sub document type,
 * reading its definitions from database dictionary tables. The main constructor splits the encoded
 * name into doc type id, sub doc type id and table name, resolves the short names and the table's
 * category row, and then calls createAllFields. createAllFields runs the inherited base-table
 * definition queries and this class's index definition queries in one command set, and builds DB
 * and visual fields from each. It then merges chosen base fields (RID, the date and user fields,
 * the document ids, Keywords) in after the index fields. The ids, Initial and
 * IsIndexedDataDefInherited set by the constructor drive the WHERE clauses of both select
 * builders, and ErrorFlag records whether index definitions were found and matched in count.
 */
package telvilia.dais;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import telvilia.ext.Translator;
import telvilia.sql.DBField;
import telvilia.sql.DCT;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommand;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlFlexRecordSet;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlTableModel;
import telvilia.sql.SqlTypeTranslator;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class DaisTableModel extends SqlTableModel  {

// DATA...
    public final static int FLAG_OK=0;
    /**
     * createAllFields sets this when the index TCD and index TCV queries return different row
     * counts.
     */
    public final static int FLAG_ERROR_TCD_AND_TCV_NOT_EQUAL=1;
    /**
     * Set when either index query returns no rows. It is assigned after the count check, so it
     * replaces FLAG_ERROR_TCD_AND_TCV_NOT_EQUAL when both hold.
     */
    public final static int FLAG_ERROR_DEFINITION_NOT_FOUND=2;
    /**
     * Null when no doc type short name was found. getDocTypeID then yields 0, and the select
     * builders filter on doc type 0.
     */
    public Integer DocTypeID;
    public Integer SubDocTypeID;
    public String DocTypeShortName;
    public String SubDocTypeShortName;
    /**
     * When true, the select builders accept index definitions stored under sub doc type 0 as well
     * as those of this sub doc type.
     */
    public boolean IsIndexedDataDefInherited;
    /**
     * Prefix derived from the table name and put in front of every dictionary table name built
     * here, such as SubDocTypeDef, IndexDefTCD and IndexDefTCV.
     */
    public String Initial;
// for internal purpose...
    private int MaxTabNO=0;
    private int MaxSearchOrder=0;
    private int MaxInputOrder=0;
    private int MaxLineNoNo=0;
    /**
     * Holds one of the FLAG_ constants; it is read through getErrorFlag.
     */
    private int ErrorFlag;

/**
 * Throws SqlException when the name lacks exactly two '§' signs or exactly two '/' signs, or when
 * no category table holds exactly one row for the table name. TableName, TableID, Category, the
 * doc type ids, Initial and IsIndexedDataDefInherited must all be set before createAllFields runs,
 * because its selects and field builders read them.
 */
public DaisTableModel (String category, String name, JDBC database, Translator translator) throws SqlException
{
// name must contain two '\u00A7' signs and two '/' separating
// the doc type id, the sub doc type id and the table name
  StringBuffer sb=new StringBuffer();
  // The two counts are checked separately, so the error message names the sign that is wrong.
  if (UTIL_Text.CountOfOccurence(name,"\u00A7")!=2)
    {
      sb.setLength(0); sb.append("Invalid 'name' parameter for DaisTableModel: '");
      sb.append(name); sb.append("', must contains two of '\u00A7' sign");
      throw new SqlException (new SqlError("DaisTableModel",sb.toString()),null);
    }
  if (UTIL_Text.CountOfOccurence(name,"/")!=2)
    {
      sb.setLength(0); sb.append("Invalid 'name' parameter for DaisTableModel: '");
      sb.append(name); sb.append("', must contains two of '/' sign");
      throw new SqlException (new SqlError("DaisTableModel",sb.toString()),null);
    }
  // With the '§' signs removed, the first and last '/' split the text. For 12/34/Data,
  // firstslash=2 and lastslash=5, so the calls ask for length 2 from position 1, length 2 from
  // position 4, and the rest from position 7. With one-based positions these yield 12, 34 and
  // Data.
  String temp=UTIL_Text.Replace(name,"\u00A7","");
  int firstslash=temp.indexOf("/");
  int lastslash=temp.lastIndexOf("/");
  String doctypeid=UTIL_.Substr(temp,1,firstslash);
  String subdoctypeid=UTIL_.Substr(temp,firstslash+2,lastslash-firstslash-1);
  String tablenameofdata=UTIL_.Substr(temp,lastslash+2);
  Initial=new String(DAIS_.GetInitial(tablenameofdata));
  // Dictionary id used to translate both short names.
  String dictids=new StringBuffer().append(Initial).append("SubDocTypeDef").toString();
// determining DocTypeID/Short name, if it is possible
  String doctypeshortname=DAIS_.DetermineDocTypeShortName(doctypeid,database,Initial);
  // The id text is parsed only when a short name was found. Otherwise DocTypeID stays null even if
  // the id part of the name was filled.
  if (!UTIL_.Empty(doctypeshortname))
    {
      DocTypeShortName=new String(translator.translateFor(doctypeshortname,dictids));
      DocTypeID=Integer.valueOf(Integer.parseInt(doctypeid));
    }
  else
    {
      DocTypeShortName=new String();
      DocTypeID=null;
    }
// determining SubDocTypeID/Short name, if it is possible
  String subdoctypeshortname=DAIS_.DetermineSubDocTypeShortName(subdoctypeid,database,Initial);
  if (!UTIL_.Empty(subdoctypeshortname))
    {
      SubDocTypeShortName=new String(translator.translateFor(subdoctypeshortname,dictids));
      SubDocTypeID=Integer.valueOf(Integer.parseInt(subdoctypeid));
    }
  else
    {
      SubDocTypeShortName=new String();
      SubDocTypeID=null;
    }
    
  
//
  Category=new String("Glxy");
  if (!UTIL_.Empty(category))
    Category=category;
  Description=new String();
  TableID=new String();
  HistoryTableName=new String();
  HistoryTableSigningLevel=0;
  HistoryTableTimeStampingEnabled=false;
  TableName=new String();
  ViewName=new String();
  FlexName=new String();
  DBFieldsVector=new Vector<>();
  VisualFieldsVector=new Vector<>();
  FlexRecordSet=new SqlFlexRecordSet();
//
  IsIndexedDataDefInherited=false;
  // getSubDocTypeID returns 0 for a null id, so this lookup runs only for a positive sub doc type
  // that resolved to a short name.
  if (getSubDocTypeID()>0)
    {
      SqlCommand select;
      Vector v;
      SqlResult result;
      SqlQueryModel query=SqlQueryModel.newInstance(database.getServerType());
      query.addColumn(new StringBuffer().append(Initial).append("SubDocTypeDef.RID").toString());
      query.addColumn(new StringBuffer().append(Initial).append("SubDocTypeDef.ForShortName").toString());
      query.addColumn(new StringBuffer().append(Initial).append("SubDocTypeDef.IsIndexedDataDefInherited").toString());
      query.addFromClause(new StringBuffer().append(Initial).append("SubDocTypeDef").toString());
      SqlColumnSet columnset=new SqlColumnSet();
      columnset.addForWhereColumn(new StringBuffer().append(Initial).append("SubDocTypeDef.RID").toString(),SubDocTypeID,Types.VARCHAR,SqlSelect.WHERE_EQUALS);
      select=new SqlSelect(columnset);
      columnset.setQueryModel(query);
      select=new SqlSelect(columnset);
      v=database.doCommands(new SqlCommandSet(select));
      result=(SqlResult)v.elementAt(0);
      result.ResultVector.size();
      // Only the first row is read; the sub doc type id is the RID key, so at most one row is
      // expected.
      SqlRow row=result.getRowAt(0); // SubDocTypeID key
      // Column 2 is IsIndexedDataDefInherited, the third column added to the query above.
      IsIndexedDataDefInherited=UTIL_.LogicalValueOfString(row.getCellValueAtAsString(2));
    }
// getting table data
  SqlCommand select;
  Vector v;
  SqlResult result;
  SqlQueryModel query=SqlQueryModel.newInstance(database.getServerType());
  // These four columns are read back in this same order when TableName, TableID, Description and
  // the history info are filled below.
  query.addColumn(Category+"Tables"+"."+"TableName");
  query.addColumn(Category+"Tables"+"."+"TableID");
  query.addColumn(Category+"Tables"+"."+"ForTableDesc");
  query.addColumn(Category+"Tables"+"."+"HistoryTableName");
  query.setFromClause(Category+"Tables");
  SqlColumnSet columnset=new SqlColumnSet();
  columnset.addForWhereColumn("TableName",tablenameofdata,Types.VARCHAR,SqlSelect.WHERE_EQUALS);
  columnset.setQueryModel(query);
  select=new SqlSelect(columnset);
  v=database.doCommands(new SqlCommandSet(select));
  result=(SqlResult)v.elementAt(0);
  // Zero rows and several rows both count as not found.
  boolean found=result.ResultVector.size()==1;
  if (!found)
    {
    // make loop for trying all other possible categories
      String cat;
      // Fallback path: list every category name from GlxyInnerCodes and try its Tables table in
      // turn.
      Vector categorynames=new Vector<String>();
      query=SqlQueryModel.newInstance(database.getServerType());
      query.addColumn("GlxyInnerCodes.Meaning1");
      query.setFromClause("GlxyInnerCodes");
      // Category names are tried from the highest RID downwards.
      query.addOrderByClause("RID","DESC");
      columnset=new SqlColumnSet();
      columnset.addForWhereColumn("Type","PG_Model_Category",Types.VARCHAR,SqlSelect.WHERE_EQUALS);
      columnset.setQueryModel(query);
      select=new SqlSelect(columnset);
      v=database.doCommands(new SqlCommandSet(select));
      result=(SqlResult)v.elementAt(0);
      int n=result.ResultVector.size();
      int i=0;
      for (i=0;i<n;i++)
        {
          SqlRow row=result.getRowAt(i);
          categorynames.addElement(new String(UTIL_.StringValueOf(row.getCellValueAt(0))));
        }
      n=categorynames.size();
      // The first category whose Tables table returns exactly one row wins and becomes Category.
      // If none matches, Category keeps its earlier value, and the error message below uses it.
      for (i=0;i<n;i++)
        {
          cat=(String)categorynames.elementAt(i);
          query=SqlQueryModel.newInstance(database.getServerType());
          query.addColumn(cat+"Tables"+"."+"TableName");
          query.addColumn(cat+"Tables"+"."+"TableID");
          query.addColumn(cat+"Tables"+"."+"ForTableDesc");
          query.addColumn(cat+"Tables"+"."+"HistoryTableName");
          query.setFromClause(cat+"Tables");
          columnset=new SqlColumnSet();
          columnset.addForWhereColumn("TableName",tablenameofdata,Types.VARCHAR,SqlSelect.WHERE_EQUALS);
          columnset.setQueryModel(query);
          select=new SqlSelect(columnset);
          v=database.doCommands(new SqlCommandSet(select));
          result=(SqlResult)v.elementAt(0);
          found=result.ResultVector.size()==1;
          if (found)
            {
              Category=cat;
              break;
            }
        }
    }
  if (!found)
    {
      sb.setLength(0); sb.append("'"); sb.append(tablenameofdata);
      sb.append("' table doesn't exist in "); sb.append(Category); sb.append("Tables");
      SqlError error=new SqlError(tablenameofdata,sb.toString());
      throw new SqlException(error,null);
    }
  // result is the result of the last query that ran, which is either the first lookup or the
  // matching category lookup.
  SqlRow row=(SqlRow) result.ResultVector.elementAt(0);
  // Dictionary id for translating the table description, taken after Category may have changed.
  String dictid=Category+"Tables";
  int ii=0;
  TableName=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  TableID=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  Description=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  // One history string yields three settings: SqlUtils derives the table name, the signing level
  // and the timestamping switch from it.
  String historytableinfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  HistoryTableName=SqlUtils.DetermineText(historytableinfo);
  HistoryTableSigningLevel=SqlUtils.DetermineSigningLevel(historytableinfo);
  HistoryTableTimeStampingEnabled=SqlUtils.DetermineTimeStampingEnabled(historytableinfo); 
  // Reset before createAllFields, which sets the flag again from the index query counts.
  ErrorFlag=FLAG_OK;
// creating dbfields and visual fields vectors
  createAllFields(tablenameofdata,database,translator);
}

/**
 * Copies the state held by the superclass, then this class's doc type and sub doc type pairs, the
 * error flag and Initial. Other fields declared here keep their defaults in the copy.
 */
public DaisTableModel (DaisTableModel another_daistablemodel) 
{
  super(another_daistablemodel);
  // The short name is copied only together with a non-null id; otherwise it stays empty, matching
  // what the main constructor produces.
  DocTypeID=null;
  DocTypeShortName=new String();
  if (another_daistablemodel.DocTypeID!=null)
    {
      DocTypeID=Integer.valueOf((int)another_daistablemodel.DocTypeID);
      DocTypeShortName=new String(another_daistablemodel.DocTypeShortName);
    }
  SubDocTypeID=null;
  SubDocTypeShortName=new String();
  if (another_daistablemodel.SubDocTypeID!=null)
    {
      SubDocTypeID=Integer.valueOf((int)another_daistablemodel.SubDocTypeID);
      SubDocTypeShortName=new String(another_daistablemodel.SubDocTypeShortName);
    }
  ErrorFlag=another_daistablemodel.ErrorFlag;
  Initial=new String(another_daistablemodel.Initial);
}

/**
 * Leaves every field at its Java default, so a caller must set the model's state itself before
 * using it.
 */
protected DaisTableModel () {}


// FIELDS CREATION...

protected void createAllFields (String TableName, JDBC database, Translator translator)
  throws SqlException
{
  // The first two selects read the base table's column and visual definitions through the
  // superclass. The last two read the index definitions for this doc type and sub doc type through
  // the private builders below.
  SqlSelect select1=super.createTcdSelect(TableName,database);
  SqlSelect select2=super.createTcvSelect(TableName,database);
  SqlSelect select3=createTcdSelect(database);
  SqlSelect select4=createTcvSelect(database);
  SqlCommandSet commandset=new SqlCommandSet();
  commandset.addElement(select1);
  commandset.addElement(select2);
  commandset.addElement(select3);
  commandset.addElement(select4);
  // Results come back in the order the commands were added, so elements 0 to 3 match select1 to
  // select4.
  Vector v=database.doCommands(commandset);
  // Base-table fields are held in these local vectors; only the ones with fixed names are merged
  // into the model further down.
  Vector dbfields=new Vector<DBField>();
  Vector vifields=new Vector<VisualField>();
  SqlResult result1=(SqlResult)v.elementAt(0); // TCD
  Vector rows1=result1.ResultVector; int nn1=rows1.size();
  for (int ii=0;ii<nn1;ii++)
    {
      SqlRow row=(SqlRow) rows1.elementAt(ii);
      DBField dbfield=super.createOneTcd(row,database);
      dbfields.addElement(dbfield);
    }
  SqlResult result2=(SqlResult)v.elementAt(1); // TCV
  Vector rows2=result2.ResultVector; int nn2=rows2.size();
  for (int ii=0;ii<nn2;ii++)
    {
      SqlRow row=(SqlRow) rows2.elementAt(ii);
      VisualField vifield=super.createOneTcv(row,translator);
      // Every base visual field starts on tab 1. The ones merged later get their tab reassigned.
      vifield.TabNO=1;
      vifields.addElement(vifield);
    }
  // here visualfields and dbfields exclusive for dais model
  SqlResult result3=(SqlResult)v.elementAt(2);
  Vector rows3=result3.ResultVector; int nn3=rows3.size();
  for (int ii=0;ii<nn3;ii++)
    {
      SqlRow row=(SqlRow) rows3.elementAt(ii);
      // This is this class's createOneTcd, not the superclass one, so each row is read in the
      // index TCD column layout.
      DBField dbfield=createOneTcd(row,database);
      DBFieldsVector.addElement(dbfield);
    }
  SqlResult result4=(SqlResult)v.elementAt(3);
  Vector rows4=result4.ResultVector; int nn4=rows4.size();
  for (int ii=0;ii<nn4;ii++)
    {
      SqlRow row=(SqlRow) rows4.elementAt(ii);
      VisualField vifield=createOneTcv(row,translator);
      // A visible length of 0 falls back to the ColLength of the index DB field with the same
      // name. At this point DBFieldsVector holds only index fields, because the base fields are
      // appended later. For example, if the visible length is 0 and ColLength is 40, the visible
      // length becomes 40.
      if (vifield.VisibleColLength==0)
        {
          // search for appropriate TCD match
          int n=DBFieldsVector.size();
          for (int j=0;j<n;j++)
            {
              DBField dbfield=(DBField)DBFieldsVector.elementAt(j);
              if (dbfield.ColumnName.equals(vifield.FieldName))
                if (dbfield.ColLength!=0)
                  {
                    vifield.VisibleColLength=dbfield.ColLength;
                    break;
                  }
            }
        }
      // here decide if this is lob type and its size (if necessary)
      try
        {
          // getDBFieldByFQName returns null when no DB field has this name, and the LOB audit then
          // runs with a null field.
          DBField dbfi=getDBFieldByFQName(vifield.getFQName());
          SqlUtils.AuditLOBtype(dbfi,vifield,database.getServerType());
        }
      catch (Exception ignoredException)
        {
          // not a major error here, the matching database field may be missing
        }
      // The maxima cover only index visual fields, since base visual fields are handled after this
      // loop.
      MaxTabNO=Math.max(MaxTabNO,vifield.TabNO);
      MaxSearchOrder=Math.max(MaxSearchOrder,vifield.SearchOrder);
      MaxInputOrder=Math.max(MaxInputOrder,vifield.InputOrder);
      MaxLineNoNo=Math.max(MaxLineNoNo,vifield.LineNoNo);
      VisualFieldsVector.addElement(vifield);
    }
  // The checks run in order, so the later one wins. With nn3=0 and nn4=3, the flag is first set to
  // 1 and then to 2.
  ErrorFlag=FLAG_OK;
  if (nn3!=nn4)
    ErrorFlag=FLAG_ERROR_TCD_AND_TCV_NOT_EQUAL;
  if (nn3==0 || nn4==0)
    ErrorFlag=FLAG_ERROR_DEFINITION_NOT_FOUND;
  // extra fields taken from the base table definition
  for (int ii=0;ii<nn1;ii++)
    {
      // Each matching base field is appended with the next ordinal after the fields already
      // present, in base TCD order. With 5 index fields, the first match gets 6 and the next gets
      // 7.
      DBField dbfield=(DBField) dbfields.elementAt(ii);
      if (dbfield.ColumnName.equals("RID"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("DateFirstApp"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("DateLastMod"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("ModByUser"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("DocTypeID"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("SubDocTypeID"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("DocumentID"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
      if (dbfield.ColumnName.equals("Keywords"))
        {
          dbfield.OrdinalNumber=DBFieldsVector.size()+1;
          DBFieldsVector.addElement(dbfield);
        }
    }
  // Matching base visual fields are made read-only (except Keywords) and lose their tab title.
  // They go on the last index tab if they take input, otherwise on tab 0. Their search, input and
  // line orders are shifted past the index maxima, so an InputOrder of 1 with MaxInputOrder 12
  // becomes 13 before the final renumbering.
  for (int ii=0;ii<nn2;ii++)
    {
      VisualField vifield=(VisualField) vifields.elementAt(ii);
      if (vifield.FieldName.equals("RID"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          VisualFieldsVector.addElement(vifield);
        }
      if (vifield.FieldName.equals("DateFirstApp"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          VisualFieldsVector.addElement(vifield);
        }
      if (vifield.FieldName.equals("DateLastMod"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          VisualFieldsVector.addElement(vifield);
        }
      if (vifield.FieldName.equals("ModByUser"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          VisualFieldsVector.addElement(vifield);
        }
      if (vifield.FieldName.equals("DocTypeID"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          // inserted at a fixed position below
        }
      if (vifield.FieldName.equals("SubDocTypeID"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          // inserted at a fixed position below
        }
      if (vifield.FieldName.equals("DocumentID"))
        {
          vifield.IsReadOnly=true;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          // inserted at a fixed position below
        }
      if (vifield.FieldName.equals("Keywords"))
        {
          vifield.IsReadOnly=false;
          vifield.ForTabTitle="";
          if (vifield.InputOrder!=0)
            vifield.TabNO=MaxTabNO;
          else
            vifield.TabNO=0;
          if (vifield.IsSearchable)
            vifield.SearchOrder+=MaxSearchOrder;
          if (vifield.InputOrder!=0)
            vifield.InputOrder+=MaxInputOrder;
          if (vifield.LineNoNo!=0)
            vifield.LineNoNo+=MaxLineNoNo;
          VisualFieldsVector.addElement(vifield);
        }
      // DocTypeID, DocumentID and SubDocTypeID go to positions 1, 0 and 2 as they are met in base
      // TCV order. Vector.insertElementAt throws ArrayIndexOutOfBoundsException when the index
      // exceeds the current size. Met in the order DocumentID, DocTypeID, SubDocTypeID, a vector
      // [A,B] becomes [DocumentID,DocTypeID,SubDocTypeID,A,B].
      if (vifield.FieldName.equals("DocTypeID"))
        {
          VisualFieldsVector.insertElementAt(vifield,1);
        }
      if (vifield.FieldName.equals("DocumentID"))
        {
          VisualFieldsVector.insertElementAt(vifield,0);
        }
      if (vifield.FieldName.equals("SubDocTypeID"))
        {
          VisualFieldsVector.insertElementAt(vifield,2);
        }
    }
// correction of input/label order (numbering from 1 to n when in use)
  int n=VisualFieldsVector.size();
  // Each non-zero InputOrder is replaced by its position plus one, and zeros stay zero. If
  // positions 0 and 2 are non-zero and position 1 is 0, they become 1 and 3, leaving a gap.
  for (int i=0;i<n;i++)
    {
      VisualField vifield=(VisualField) VisualFieldsVector.elementAt(i);
      if (vifield.InputOrder!=0)
          vifield.InputOrder=i+1;
    }
}

/**
 * Selects the index column definitions for this doc type and sub doc type, joined to
 * GlxyInnerCodes to get the type code columns. The column order here is the index order that
 * createOneTcd reads, so the two must change together.
 */
private SqlSelect createTcdSelect (JDBC database) throws SqlException
{
  SqlQueryModel query;
  SqlColumnSet columnset;
    SqlSelect select;
  query=SqlQueryModel.newInstance(database.getServerType());
  query.addColumn(Initial+"IndexDefTCD"+"."+"FieldInIndexedData");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColID");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColName");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColType");
  query.addColumn("GlxyInnerCodes"+"."+"Meaning2");
  query.addColumn("GlxyInnerCodes"+"."+"Meaning3");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColLength");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColPrec");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColScale");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColAllowNulls");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColDefaultType");
  query.addColumn(Initial+"IndexDefTCD"+"."+"ColDefaultValue");
    query.addColumn(Initial+"IndexDefTCD"+"."+"AutoIncrementSEQ");
  query.addColumn(Initial+"IndexDefTCD"+"."+"IsUniqID");
  query.addColumn(Initial+"IndexDefTCD"+"."+"IsUniqName");
    query.addColumn(Initial+"IndexDefTCD"+"."+"HasDerivedName");
    query.addColumn(Initial+"IndexDefTCD"+"."+"DerivedName");
  query.addColumn(Initial+"IndexDefTCD"+"."+"IsCodeInOtherTable");
        query.addColumn(Initial+"IndexDefTCD"+"."+"OtherTable");
  query.addColumn(Initial+"IndexDefTCD"+"."+"CodeInOtherTable");
  query.addColumn(Initial+"IndexDefTCD"+"."+"NameInOtherTable");
  query.addColumn(Initial+"IndexDefTCD"+"."+"WhereClauseInOtherTable");
  query.addColumn(Initial+"IndexDefTCD"+"."+"IsRigidReadOnly");
    query.addColumn(Initial+"IndexDefTCD"+"."+"HasCounter");
    query.addColumn(Initial+"IndexDefTCD"+"."+"CounterName");
    query.addColumn(Initial+"IndexDefTCD"+"."+"IsRedName");
    query.addColumn(Initial+"IndexDefTCD"+"."+"RedInfo");
  query.setFromClause(Initial+"IndexDefTCD");
  query.addFromClause("GlxyInnerCodes");
  // Join condition: each code row whose Meaning1 equals the column's ColType supplies Meaning2 and
  // Meaning3.
  query.setWhereClause("GlxyInnerCodes"+"."+"Meaning1"+"="+Initial+"IndexDefTCD"+"."+"ColType");
  query.setOrderByClause(Initial+"IndexDefTCD"+"."+"ColID");
  columnset=new SqlColumnSet();
  // Restricts the joined code rows to a single code type, so each ColType matches one code row of
  // that type.
  columnset.addForWhereColumn("GlxyInnerCodes"+"."+"Type","0011_1",Types.VARCHAR,SqlSelect.WHERE_EQUALS);
  // A missing doc type filters on doc type 0.
  if (DocTypeID!=null)
    columnset.addForWhereColumn(Initial+"IndexDefTCD"+"."+"DocTypeID",DocTypeID,Types.INTEGER,SqlSelect.WHERE_EQUALS);
  else
    columnset.addForWhereColumn(Initial+"IndexDefTCD"+"."+"DocTypeID",Integer.valueOf(0),Types.INTEGER,SqlSelect.WHERE_EQUALS);
  if (SubDocTypeID!=null)
    {
      // In inherited mode the OR condition is added as raw text to the query model instead of
      // through the column set. For sub doc type 34 it reads (<Initial>IndexDefTCD.SubDocTypeID=34
      // OR <Initial>IndexDefTCD.SubDocTypeID=0).
      if (!IsIndexedDataDefInherited)
        {
          columnset.addForWhereColumn(Initial+"IndexDefTCD"+"."+"SubDocTypeID",SubDocTypeID,Types.INTEGER,SqlSelect.WHERE_EQUALS);
        }
      else
        {
          StringBuffer whereclause=new StringBuffer();
          whereclause.append("(");
            whereclause.append(Initial);
            whereclause.append("IndexDefTCD"+"."+"SubDocTypeID");
            whereclause.append("=");
          whereclause.append(getSubDocTypeID());
            whereclause.append(" OR ");
            whereclause.append(Initial);
            whereclause.append("IndexDefTCD"+"."+"SubDocTypeID");
            whereclause.append("=0)");
          query.addWhereClause(whereclause.toString());
        }
    }
  else
    columnset.addForWhereColumn(Initial+"IndexDefTCD"+"."+"SubDocTypeID",Integer.valueOf(0),Types.INTEGER,SqlSelect.WHERE_EQUALS);
  columnset.setQueryModel(query);
  select=new SqlSelect(columnset);
  return select;
}

/**
 * Builds one DaisDBField from a createTcdSelect row. Column 0 is the field name, 1 the ordinal, 2
 * the symbolic name, 3 ColType, 4 and 5 come from the joined code row, and the rest follow from 6
 * onwards.
 */
protected DBField createOneTcd (SqlRow row, JDBC database) throws SqlException
{
  DaisDBField dbfield=new DaisDBField();
  dbfield.ColumnName=UTIL_.StringValueOf(row.getCellValueAt(0));
  dbfield.OrdinalNumber=UTIL_.IntValueOf(row.getCellValueAt(1));
  dbfield.TableID=TableID;
  dbfield.TableName=TableName;
  // The ids are taken through the getters and set only when the model's own id is non-null, so the
  // field carries null rather than 0 for an unknown type.
  if (DocTypeID!=null)
    dbfield.DocTypeID=Integer.valueOf(getDocTypeID());
  else
    dbfield.DocTypeID=null;
  if (SubDocTypeID!=null)
    dbfield.SubDocTypeID=Integer.valueOf(getSubDocTypeID());
  else
    dbfield.SubDocTypeID=null;
    dbfield.SymbolicName=UTIL_.StringValueOf(row.getCellValueAt(2));
  dbfield.ColumnName=UTIL_.StringValueOf(row.getCellValueAt(0));
  dbfield.ColType=UTIL_.StringValueOf(row.getCellValueAt(3));
  // The numeric SQL type comes from Meaning2 of the joined code row, and the Java class name is
  // derived from it.
  dbfield.ColumnType=UTIL_.IntValueOf(row.getCellValueAt(4));
  UTIL_.StringValueOf(row.getCellValueAt(5));
  dbfield.ColumnTypeName=dbfield.ColType;
  dbfield.ColumnClassName=SqlTypeTranslator.SqlToJava(dbfield.ColumnType);
  // From column 6 on, ii advances by one for each column in the query's order. A column added to
  // createTcdSelect must be read at the same place here.
  int ii=6;
  dbfield.ColLength=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  dbfield.Precision=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  dbfield.Scale=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  dbfield.ColAllowNulls=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  dbfield.ColDefaultType=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  dbfield.ColDefaultValue=UTIL_.StringValueOf(row.getCellValueAt(ii++));
    dbfield.AutoIncrementSEQ=UTIL_.StringValueOf(row.getCellValueAt(ii++));
    dbfield.IsUniqID=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.IsUniqName=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.HasDerivedName=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.DerivedName=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  dbfield.IsCodeInOtherTable=UTIL_.LogicalValueOfString((String)row.getCellValueAt(ii++));
    dbfield.OtherTable=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  dbfield.CodeInOtherTable=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  dbfield.NameInOtherTable=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  dbfield.WhereClauseInOtherTable=UTIL_.StringValueOf(row.getCellValueAt(ii++));
    dbfield.IsRigidReadOnly=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.HasCounter=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.CounterName=UTIL_.StringValueOf(row.getCellValueAt(ii++));
    dbfield.IsRedName=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
    dbfield.RedInfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  // additional conversions
  dbfield.ColumnLabel=dbfield.ColumnName;
  dbfield.IsAutoIncrement=false;
  // A non-empty sequence name marks the field as auto-increment.
  if (!UTIL_.Empty(dbfield.AutoIncrementSEQ))
    dbfield.IsAutoIncrement=true;
  dbfield.IsIdentity=dbfield.IsUniqID;
    dbfield.IsDefinitelyWritable=!dbfield.IsRigidReadOnly;
  // IsNullable is 1 when nulls are allowed and 0 otherwise.
  if (dbfield.ColAllowNulls)
    dbfield.IsNullable=ResultSetMetaData.columnNullable;
  else
    dbfield.IsNullable=ResultSetMetaData.columnNoNulls;
  dbfield.IsReadOnly=dbfield.IsRigidReadOnly;
  dbfield.IsWritable=!dbfield.IsRigidReadOnly;
  
  // DerivedName may hold properties keyed by server type name, and the entry for the current
  // server replaces it. With no entry for this server, the derived name is switched off. Text that
  // parses into no properties is kept unchanged.
  if (dbfield.HasDerivedName)
    {
      Properties props=SqlUtils.ParseIntoProperties(dbfield.DerivedName);
      if (props.size()>0)
        {
          String key=DCT.DecodeServerTypeFromIntToString(database.getServerType());
          String value=props.getProperty(key);
          if (value==null)
            {
              dbfield.HasDerivedName=false;
            }
          else
            {
              dbfield.DerivedName=value;
            }
        }
    }
  // Same per-server selection for the lookup WHERE clause. With no entry for this server, the
  // whole code lookup is switched off.
  if (!UTIL_.Empty(dbfield.WhereClauseInOtherTable))
    {
      Properties props=SqlUtils.ParseIntoProperties(dbfield.WhereClauseInOtherTable);
      if (props.size()>0)
        {
          String key=DCT.DecodeServerTypeFromIntToString(database.getServerType());
          String value=props.getProperty(key);
          if (value==null)
            {
              dbfield.IsCodeInOtherTable=false;
            }
          else
            {
              dbfield.WhereClauseInOtherTable=value;
            }
        }
    }

  return dbfield;
}

/**
 * Selects the index visual definitions for this doc type and sub doc type, ordered by InputOrder.
 * The column order here is what createOneTcv reads by index. The doc type and sub doc type filters
 * follow the same rules as createTcdSelect.
 */
private SqlSelect createTcvSelect (JDBC database) throws SqlException
{
  SqlQueryModel query;
  SqlColumnSet columnset;
    SqlSelect select;
  query=SqlQueryModel.newInstance(database.getServerType());
  query.addColumn("FieldInIndexedData");
  query.addColumn("FieldName");
  query.addColumn("ForDesc");
  query.addColumn("ForLabel");
  query.addColumn("ForToolTip");
  query.addColumn("ForStatus");
  query.addColumn("ForHelp");
  query.addColumn("IsSearchable");
  query.addColumn("IsFastSearchable");
  query.addColumn("SearchOrder");
  query.addColumn("TabNO");
  query.addColumn("ForTabTitle");
  query.addColumn("LineNoNo");
  query.addColumn("WithoutLabel");
  query.addColumn("IsFirstLabel");
  query.addColumn("IsLabelAfterField");
  query.addColumn("InputOrder");
  query.addColumn("DifferentColLength");
  query.addColumn("EditPicture");
  query.addColumn("ComponentInfo");
  query.addColumn("LayoutInfo");
  query.addColumn("IsReadOnly");
  query.addColumn("HasRuleInfo");
  query.addColumn("RuleInfo");
  query.addColumn("HasValidateInfo");
  query.addColumn("ValidateInfo");
  query.addColumn("HasUniqInfo");
  query.addColumn("UniqInfo");
  query.addColumn("Dependency");
  query.setFromClause(Initial+"IndexDefTCV");
  query.setOrderByClause("InputOrder");
  columnset=new SqlColumnSet();
  if (DocTypeID!=null)
    columnset.addForWhereColumn(Initial+"IndexDefTCV"+"."+"DocTypeID",DocTypeID,Types.INTEGER,SqlSelect.WHERE_EQUALS);
  else
    columnset.addForWhereColumn(Initial+"IndexDefTCV"+"."+"DocTypeID",Integer.valueOf(0),Types.INTEGER,SqlSelect.WHERE_EQUALS);
  if (SubDocTypeID!=null)
    {
      if (!IsIndexedDataDefInherited)
        {
          columnset.addForWhereColumn(Initial+"IndexDefTCV"+"."+"SubDocTypeID",SubDocTypeID,Types.INTEGER,SqlSelect.WHERE_EQUALS);
        }
      else
        {
          // Inherited mode: rows of this sub doc type and of sub doc type 0 are both accepted
          // through raw OR text.
          StringBuffer whereclause=new StringBuffer();
          whereclause.append("(");
            whereclause.append(Initial);
            whereclause.append("IndexDefTCV"+"."+"SubDocTypeID");
            whereclause.append("=");
          whereclause.append(getSubDocTypeID());
            whereclause.append(" OR ");
            whereclause.append(Initial);
            whereclause.append("IndexDefTCV"+"."+"SubDocTypeID");
            whereclause.append("=0)");
          query.addWhereClause(whereclause.toString());
        }
    }
  else
    columnset.addForWhereColumn(Initial+"IndexDefTCV"+"."+"SubDocTypeID",Integer.valueOf(0),Types.INTEGER,SqlSelect.WHERE_EQUALS);
  columnset.setQueryModel(query);
  select=new SqlSelect(columnset);
  return select;
}

/**
 * Builds one VisualField from a createTcvSelect row. Text fields are translated with the
 * dictionary Category followed by TCV, so Category must already be final when this runs.
 */
protected VisualField createOneTcv (SqlRow row, Translator translator)
{
  VisualField vifield=new VisualField();
  String dictid=new StringBuffer().append(Category).append("TCV").toString();
  vifield.TableName=TableName;
  // Column 0 is FieldInIndexedData, the same column that createOneTcd uses for ColumnName, which
  // lets the VisibleColLength lookup in createAllFields match names. The query's FieldName column
  // is not read.
  vifield.FieldName=UTIL_.StringValueOf(row.getCellValueAt(0));
  int ii=2; // column 1 is skipped
  vifield.ForDesc=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.ForLabel=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.ForToolTip=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.ForStatus=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.ForHelp=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.IsSearchable=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.IsFastSearchable=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.SearchOrder=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  vifield.TabNO=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  vifield.ForTabTitle=translator.translateFor(UTIL_.StringValueOf(row.getCellValueAt(ii++)),dictid);
  vifield.LineNoNo=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  vifield.WithoutLabel=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.IsFirstLabel=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.IsLabelAfterField=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.InputOrder=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  // DifferentColLength becomes the visible length. A value of 0 makes createAllFields fall back to
  // the DB field's ColLength.
  vifield.VisibleColLength=UTIL_.IntValueOf(row.getCellValueAt(ii++));
  vifield.EditPicture=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  vifield.ComponentInfo=ReConsiderComponentInfo(UTIL_.StringValueOf(row.getCellValueAt(ii++)));
  vifield.LayoutInfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  vifield.IsReadOnly=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.HasRuleInfo=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.RuleInfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  vifield.HasValidateInfo=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.ValidateInfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  vifield.HasUniqInfo=UTIL_.LogicalValueOfString(row.getCellValueAt(ii++));
  vifield.UniqInfo=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  vifield.Dependency=UTIL_.StringValueOf(row.getCellValueAt(ii++));
  return vifield;
}

/**
 * Linear search over DBFieldsVector comparing getFQName values. It returns the first match, or
 * null when there is none or the vector is empty.
 */
protected DBField getDBFieldByFQName (String FQName)
{
  DBField dbfield=null; DBField dbfi;
  String fqname=FQName;
  int i,n=DBFieldsVector.size();
  for (i=0;i<n;i++)
    {
      dbfi=(DBField) DBFieldsVector.elementAt(i);
      if (dbfi.getFQName().equals(fqname))
        {
          dbfield=dbfi;
          break;
        }
    }
  return dbfield;
}

/**
 * Same search over VisualFieldsVector: first match wins, null when nothing matches.
 */
protected VisualField getVisualFieldByFQName (String FQName)
{
  VisualField visualfield=null; VisualField vifi; 
  String fqname=FQName;
  int i,n=VisualFieldsVector.size();
  for (i=0;i<n;i++)
    {
      vifi=(VisualField) VisualFieldsVector.elementAt(i);
      if (vifi.getFQName().equals(fqname))
        {
          visualfield=vifi;
          break;
        }
    }
  return visualfield;
}

/**
 * Lists the table, flex and view names that are not empty, then one line per DB field in vector
 * order.
 */
public String toString ()
{
  StringBuffer sb=new StringBuffer();
  sb.append("{telvilia.dais.DaisTableModel: ");
  if (!UTIL_.Empty(TableName))
    {
      sb.append("TABLE="); sb.append(TableName); sb.append(",");
    }
  if (!UTIL_.Empty(FlexName))
    {
      sb.append("FLEX="); sb.append(FlexName); sb.append(",");
    }
  if (!UTIL_.Empty(ViewName))
    {
      sb.append("VIEW="); sb.append(ViewName); sb.append(",");
    }
  sb.append(UTIL_.CRLF);
  int i,n=DBFieldsVector.size();
  for (i=0;i<n;i++)
    {
      DBField field=(DBField) DBFieldsVector.elementAt(i);
      sb.append(field.toString());
      sb.append(UTIL_.CRLF);
    }
  sb.append("}");
  return sb.toString();
}


// ACCESS...

public int getDocTypeID ()
{
  // Unboxing a null DocTypeID throws NullPointerException, which is caught, so a missing id reads
  // as 0.
  int i=0;
  try {i=DocTypeID;} catch (Exception e) {}
  return i;
}

public int getSubDocTypeID ()
{
  int i=0;
  // Same null-to-0 rule. The constructor's sub doc type lookup and the inherited WHERE text both
  // rely on it.
  try {i=SubDocTypeID;} catch (Exception e) {}
  return i;
}

public int getErrorFlag ()
{
  return ErrorFlag;
}

}
