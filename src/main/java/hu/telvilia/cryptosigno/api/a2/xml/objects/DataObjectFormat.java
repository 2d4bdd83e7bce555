/*
 * Holds the format of a data object (description, object identifier, MIME type and encoding) and
 * offers only getters. Every convenience constructor funnels into the four-argument one, which
 * requires at least one of description, object identifier or MIME type; encoding is always
 * optional. The copy constructor copies each non-null field without re-running that check.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import hu.telvilia.cryptosigno.api.Util;

public class DataObjectFormat
{
    protected String Description;
    protected ObjectIdentifier ObjectIdentifier;
    protected String MimeType;
    protected String Encoding;
    
    public DataObjectFormat(String description,
                            ObjectIdentifier objectIdentifier,
                            String mimeType,
                            String encoding)
    throws NullPointerException
    {
        // Example: (null, null, "text/xml", null) passes on the MIME type alone and ("desc", oid,
        // null, null) on the description and identifier; construction fails only when Util.Empty
        // holds for both strings and the identifier is null.
        if (Util.Empty(description) && null == objectIdentifier && Util.Empty(mimeType))
        {
            throw new NullPointerException("At least one of Description, ObjectIdentifier and MimeType must be provided");
        }
        
        this.Description = description;
        this.ObjectIdentifier = objectIdentifier;
        this.MimeType = mimeType;
        this.Encoding = encoding;
    }
   
    public DataObjectFormat(String description,
                            String mimeType,
                            String encoding)
    throws NullPointerException
    {
        this(description, null, mimeType, encoding);
    }
    
    /**
     * A call with a bare null second argument matches both this and the (String, ObjectIdentifier)
     * overload and will not compile without a cast, which is why AnyElement writes (String)null.
     */
    public DataObjectFormat(String mimeType,
                            String encoding)
    throws NullPointerException
    {
        this(null, null, mimeType, encoding);
    }

    public DataObjectFormat(String description,
                            ObjectIdentifier objectIdentifier)
    throws NullPointerException
    {
        this(description, objectIdentifier, null, null);
    }
    
    public DataObjectFormat(DataObjectFormat dataObjectFormat)
    {
        if (null == dataObjectFormat)
        {
            throw new NullPointerException("null dataobjectformat");
        }
        
        if (null != dataObjectFormat.Description)
        {
            this.Description = new String(dataObjectFormat.Description);
        }
 
        if (null != dataObjectFormat.ObjectIdentifier)
        {
            // The identifier is rebuilt through its own copy constructor rather than shared with
            // the source.
            this.ObjectIdentifier = new ObjectIdentifier(dataObjectFormat.ObjectIdentifier);
        }
 
        if (null != dataObjectFormat.MimeType)
        {
            this.MimeType = new String(dataObjectFormat.MimeType);
        }
 
        if (null != dataObjectFormat.Encoding)
        {
            this.Encoding = new String(dataObjectFormat.Encoding);
        }
    }
    
    public String getDescription()
    {
        return this.Description;
    }
    
    public ObjectIdentifier getObjectIdentifier()
    {
        return this.ObjectIdentifier;
    }
    
    public String getMimeType()
    {
        return this.MimeType;
    }
   
    public String getEncoding()
    {
        return this.Encoding;
    }
    
    @Override
    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("[DataObjectFormat:");
        strBuff.append(" Description=" + this.Description);
        strBuff.append(",ObjectIdentifier=" + this.ObjectIdentifier);
        strBuff.append(",MimeType=" + this.MimeType);
        strBuff.append(",Encoding=" + this.Encoding);
        strBuff.append("]");
        
        return strBuff.toString();
    }
}
