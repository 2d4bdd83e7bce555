package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * XAdES ObjectIdentifier: an Identifier with an optional Description and optional
 * DocumentationReferences (URIs).
 */
public class ObjectIdentifier
{
    protected Identifier Identifier;
    protected String Description;
    protected String[] DocumentationReferences;

    public ObjectIdentifier(Identifier identifier)
    throws NullPointerException
    {
        this(identifier, null, null);
    }

    public ObjectIdentifier(Identifier identifier, String description, String[] documentationReferences)
    throws NullPointerException
    {
        if (null == identifier)
        {
            throw new NullPointerException("null identifier");
        }
        this.Identifier = identifier;
        this.Description = description;
        this.DocumentationReferences = documentationReferences;
    }

    public ObjectIdentifier(ObjectIdentifier objectIdentifier)
    {
        this(new Identifier(objectIdentifier.Identifier), objectIdentifier.Description,
             objectIdentifier.DocumentationReferences == null ? null : objectIdentifier.DocumentationReferences.clone());
    }

    public Identifier getIdentifier()
    {
        return this.Identifier;
    }

    public String getDescription()
    {
        return this.Description;
    }

    public String[] getDocumentationReferences()
    {
        return this.DocumentationReferences;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[ObjectIdentifier: Identifier=").append(this.Identifier);
        if (null != this.Description)
        {
            sb.append(",Description=").append(this.Description);
        }
        if (null != this.DocumentationReferences)
        {
            sb.append(",DocumentationReferences=").append(java.util.Arrays.asList(this.DocumentationReferences));
        }
        return sb.append("]").toString();
    }
}
