package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * A remote URI whose content is read from a local file instead, with its MIME type.
 */
public class OfflineResource
{
    protected String RemoteURI;
    protected String LocalFileName;
    protected String MimeType;

    public OfflineResource(String remoteURI, String localFileName, String mimeType)
    throws NullPointerException
    {
        if (null == remoteURI)
        {
            throw new NullPointerException("null remote uri");
        }
        if (null == localFileName)
        {
            throw new NullPointerException("null local file name");
        }
        this.RemoteURI = remoteURI;
        this.LocalFileName = localFileName;
        this.MimeType = mimeType;
    }

    public String getRemoteURI()
    {
        return this.RemoteURI;
    }

    public String getLocalFileName()
    {
        return this.LocalFileName;
    }

    public String getMimeType()
    {
        return this.MimeType;
    }
}
