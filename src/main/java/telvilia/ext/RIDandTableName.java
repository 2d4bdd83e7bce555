/*
 * Pairs a table name with an integer record id, both fixed when the object is built. toString
 * renders them as "Table.RID=42"; getRIDAsInteger wraps the same id in an Integer.
 */
package telvilia.ext;

/** Egy rekord azonosítója (RID) a tábla nevével együtt. */
public class RIDandTableName{
  protected String TableName;
  protected int RID;

  public RIDandTableName(String tablename, int rid){
    TableName = tablename;
    RID = rid;
  }

  public String getTableName(){return TableName;}

  public int getRID(){return RID;}
  public Integer getRIDAsInteger(){return new Integer(RID);}

  public String toString(){
    StringBuffer sb = new StringBuffer();

    sb.append(TableName);
    sb.append(".RID=");
    sb.append(RID);

    return sb.toString();
  }//toString

}//RIDandTableName
