/*
 * Holds either a plain URI or an object identifier given in exactly one of two forms, URI or URN.
 * byURI tells which kind was built by testing whether the plain URI is set. The copy constructor
 * copies whichever strings are present.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

public class Identifier
{
    protected String URI;
    
    protected String OIDAsURI;
    protected String OIDAsURN;
    
    public Identifier(String uri)
    throws NullPointerException
    {
    	if (null == uri)
    	{
    	    throw new NullPointerException("null URI");
    	}
    	
        this.URI = uri;
    }
    
    public Identifier(String oidAsURI, String oidAsURN)
    throws NullPointerException, IllegalArgumentException
    {
        // Exactly one form is accepted: both null throws NullPointerException and both non-null
        // throws IllegalArgumentException, so ("x", null) and (null, "x") succeed.
        if (null == oidAsURI && null == oidAsURN)
        {
            throw new NullPointerException("null OIDAsURI and OIDAsURN");
        }
        
        if (null != oidAsURI && null != oidAsURN)
        {
            throw new IllegalArgumentException("not null OIDAsURI and OIDAsURN");
        }
        
        this.OIDAsURI = oidAsURI;
        this.OIDAsURN = oidAsURN;
    }
    
    public Identifier(Identifier identifier)
    throws NullPointerException
    {
        if (null == identifier)
        {
        	throw new NullPointerException("null identifier");
        }

        if (null != identifier.URI)
        {
            this.URI = new String(identifier.URI);
        }
        
        if (null != identifier.OIDAsURI)
        {
            this.OIDAsURI = new String(identifier.OIDAsURI);
        }       
        
        if (null != identifier.OIDAsURN)
        {
            this.OIDAsURN = new String(identifier.OIDAsURN);
        }
    }
    
    public String getURI()
    {
    	return this.URI;
    }
    
    public String getOIDAsURI()
    {
        return this.OIDAsURI;
    }
    
    public String getOIDAsURN()
    {
        return this.OIDAsURN;
    }
    
    public boolean byURI()
    {
    	// False for either OID form, since only the single-string constructor sets URI.
    	return (null != this.URI);        
    }
    
    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("[Identifier:");
        strBuff.append(" URI=" + this.URI);
        strBuff.append(",OIDAsURI=" + this.OIDAsURI);
        strBuff.append(",OIDAsURN=" + this.OIDAsURN);
        strBuff.append("]");
        
        return strBuff.toString();
    }
}
