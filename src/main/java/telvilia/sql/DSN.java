/*
 * Keeps a driver, a name, a connection string, a maximum row count and a timeout, all as strings.
 * The timeout given at construction is also kept as a default, so a changed TOUT can be restored.
 */
package telvilia.sql;

public class DSN
{
    private String Driver;
    private String Name;
    private String CSTR;
    public String MRW;  // Maximum number of rows.
    public String TOUT;
    private String DefaultTOUT;
    
    public DSN(String driver,String name,String cstr,String mrw,String tout)
    {
        // new String throws NullPointerException on null, so every argument must be non-null.
        Driver=new String(driver);
        Name=new String(name);
        CSTR=new String(cstr);
        MRW=new String(mrw);
        TOUT=new String(tout);
        // A separate copy of the starting timeout; assigning TOUT later leaves it unchanged.
        DefaultTOUT=new String(tout);
    }
    public DSN(String driver,String name,String cstr,int mrw,int tout)
    {
        Driver=new String(driver);
        Name=new String(name);
        CSTR=new String(cstr);
        MRW=new String(""+mrw);
        TOUT=new String(""+tout);
        DefaultTOUT=new String(""+tout);
    }
    public DSN(DSN dsn)
    {
        Driver=new String(dsn.Driver);
        Name=new String(dsn.Name);
        CSTR=new String(dsn.CSTR);
        MRW=new String(dsn.MRW);
        TOUT=new String(dsn.TOUT);
        DefaultTOUT=new String(dsn.DefaultTOUT);
    }
    /**
     * Restores TOUT to the default from construction or copy; the maximum row value has no default
     * to return to.
     */
    public void activateDeafultTimeOut() {TOUT=DefaultTOUT;}
    public void setMaxRow(String mrw) {MRW=mrw;}
    public void setMaxRow(int mrw) {MRW=""+mrw;}
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{DSN: Driver=");sb.append(Driver);
        sb.append(",Name=");sb.append(Name);
        sb.append(",CSTR=");sb.append(CSTR);
        sb.append(",MRW=");sb.append(MRW);
        sb.append(",TOUT=");sb.append(TOUT);
        sb.append(",DefaultTOUT=");sb.append(DefaultTOUT);
        sb.append("}");
        return sb.toString();
    }
};
