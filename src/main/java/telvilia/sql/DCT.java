/*
 * Holds one set of database connection settings as string properties in a java.util.Properties
 * map: domain, server type, port, server, user, password, and the JDBC driver, prefix and suffix.
 * The server type is one of the int constants and is kept in the map as its decimal string, so it
 * is converted on the way in and parsed on the way out. The static decoders map between the
 * constants and their names.
 */
package telvilia.sql;

import java.util.Properties;

public class DCT extends Properties
{
    public DCT()
    {
        super();
    }
    public static final int NOTKOWN=0;
    public static final int ORACLE=1;
    public static final int MSSQL=2;
    public static final int DB2=3;
    public static final int DERBY=4;
    
    /**
     * Properties rejects null values, so every string argument must be non-null or setProperty
     * throws NullPointerException.
     */
    public DCT(String domain,int servertype,String serverport,String server,String user,String password,String jdbcdriver,String jdbcprefix,String jdbcsuffix) // BEWARE: Update copy ctor if changed!
    {
        super.setProperty("Domain",domain);
        super.setProperty("ServerType",""+servertype); // The only int in this struct, it is saved here as a string.
        super.setProperty("ServerPort",serverport);
        super.setProperty("Server",server);
        super.setProperty("User",user);
        super.setProperty("Password",password);
        super.setProperty("JDBCDriver",jdbcdriver);
        super.setProperty("JDBCPrefix",jdbcprefix);
        super.setProperty("JDBCSuffix",jdbcsuffix);
    }
    public DCT(String domain,String servertype,String serverport,String server,String user,String password,String jdbcdriver,String jdbcprefix,String jdbcsuffix) // BEWARE: Update copy ctor if changed!
    {
        // A name that is not recognized becomes NOTKOWN (0).
        this(domain,DecodeServerTypeFromStringToInt(servertype),serverport,server,user,password,jdbcdriver,jdbcprefix,jdbcsuffix);
    }
    public DCT(DCT other)
    {
        // Goes through the int constructor, so the copy keeps the server type number instead of
        // re-parsing a name.
        this(other.getDomain(),other.getServerType(),other.getServerPort(),other.getServer(),other.getUser(),other.getPassword(),other.getJDBCDriver(),other.getJDBCPrefix(),other.getJDBCSuffix());
    }
    public String getDomain() {return super.getProperty("Domain");}
    /**
     * Throws NumberFormatException if the property is absent or not a number, as after the empty
     * constructor.
     */
    public int getServerType() {String s=super.getProperty("ServerType");int i=Integer.parseInt(s);return i;}
    public String getServerTypeAsString() {return DecodeServerTypeFromIntToString(getServerType());}
    public static String DecodeServerTypeFromIntToString(int type)
    {
        // Converts server type constants to their names.
        String s=new String();
        switch (type)
        {
            case ORACLE:  s="ORACLE";break;
            case MSSQL:   s="MSSQL";break;
            case DB2:     s="DB2";break;
            case DERBY:   s="DERBY";break;
            default:      s="NOTKNOWN";break;
        }
        return s;
    }
    /**
     * For example, "derby" gives 4, while "Oracle " with a trailing space gives NOTKOWN, which
     * decodes back to "NOTKNOWN"; a null name throws NullPointerException.
     */
    public static int DecodeServerTypeFromStringToInt(String typename)
    {
        // Server type names (case insensitive) to constants
        int i=NOTKOWN;
        if (typename.equalsIgnoreCase("ORACLE")) i=ORACLE;
        else if (typename.equalsIgnoreCase("MSSQL")) i=MSSQL;
        else if (typename.equalsIgnoreCase("DB2")) i=DB2;
        else if (typename.equalsIgnoreCase("DERBY")) i=DERBY;
        return i;
    }
    public String getServerPort() {return super.getProperty("ServerPort");}
    public int getServerPortAsInt()
    {
        int i=0;
        String port=super.getProperty("ServerPort");
        // A missing or non-numeric port yields 0 instead of an exception, so "1521x" gives 0.
        try {i=Integer.parseInt(port);} catch (NumberFormatException e) {}
        return i;
    }
    public String getServer() {return super.getProperty("Server");}
    public String getUser() {return super.getProperty("User");}
    public String getPassword() {return super.getProperty("Password");}
    public String getJDBCDriver() {return super.getProperty("JDBCDriver");}
    public String getJDBCPrefix() {return super.getProperty("JDBCPrefix");}
    public String getJDBCSuffix() {return super.getProperty("JDBCSuffix");}
    
    public boolean supportPreparedStatement()
    {
        // Prepared statements count as supported for every driver except one class name, compared
        // case-insensitively; a null driver name throws NullPointerException.
        boolean retval=true;
        String s=getJDBCDriver();
        if (s.equalsIgnoreCase("weblogic.jdbc.mssqlserver4.Driver"))
        {
            retval=false;
        }
        return retval;
    }
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{DCT: Domain=");
        sb.append(super.getProperty("Domain"));
        sb.append(",ServerType=");
        // The type is shown by name, so an unknown number prints NOTKNOWN.
        sb.append(getServerTypeAsString());
        sb.append(",ServerPort=");
        sb.append(super.getProperty("ServerPort"));
        sb.append(",Server=");
        sb.append(super.getProperty("Server"));
        sb.append(",User=");
        sb.append(super.getProperty("User"));
        sb.append(",Password=");
        sb.append(super.getProperty("Password"));
        sb.append(",JDBCDriver=");
        sb.append(super.getProperty("JDBCDriver"));
        sb.append(",JDBCPrefix=");
        sb.append(super.getProperty("JDBCPrefix"));
        sb.append(",JDBCSuffix=");
        sb.append(super.getProperty("JDBCSuffix"));
        sb.append("}");
        return sb.toString();
    }
}
