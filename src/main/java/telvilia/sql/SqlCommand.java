package telvilia.sql;

/**
 * One command of a SqlCommandSet (select, insert, update, delete or business logic), carried to
 * JDBC.doCommands with its column set.
 */
public interface SqlCommand
{
    public SqlColumnSet getColumnSet();
    public boolean isUpdateType();
    public String toString();
    public void setMRW(int mrw);
    public void setMRW(String mrw);
    public int getMRW();
    public void setTOUT(int tout);
    public void setTOUT(String tout);
    public int getTOUT();
    public String likeSQL();
    public void setPurpose(int purpose);
    public int getPurpose();
}
