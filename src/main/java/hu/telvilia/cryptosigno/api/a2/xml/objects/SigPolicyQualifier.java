package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * One SigPolicyQualifier of a signature policy: the URI of the policy document (SPURI), a user
 * notice (SPUserNotice), or both.
 */
public class SigPolicyQualifier
{
    protected String SPURI;
    protected SPUserNotice SPUserNotice;

    public SigPolicyQualifier(String spURI, SPUserNotice spUserNotice)
    throws NullPointerException
    {
        if (null == spURI && null == spUserNotice)
        {
            throw new NullPointerException("null spuri and spusernotice");
        }
        this.SPURI = spURI;
        this.SPUserNotice = spUserNotice;
    }

    public SigPolicyQualifier(SigPolicyQualifier qualifier)
    {
        this(qualifier.SPURI, qualifier.SPUserNotice == null ? null : new SPUserNotice(qualifier.SPUserNotice));
    }

    public String getSPURI()
    {
        return this.SPURI;
    }

    public SPUserNotice getSPUserNotice()
    {
        return this.SPUserNotice;
    }
}
