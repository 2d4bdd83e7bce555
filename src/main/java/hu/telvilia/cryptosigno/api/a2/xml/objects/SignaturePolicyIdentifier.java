package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.util.Vector;

/**
 * XAdES SignaturePolicyIdentifier. Either implicit (SignaturePolicyImplied: the policy follows
 * from the signed data) or explicit: the policy id, optional transforms, the digest of the policy
 * document (SigPolicyHash) and optional qualifiers.
 */
public class SignaturePolicyIdentifier
{
    protected boolean Implicit;
    protected ObjectIdentifier SigPolicyId;
    protected Transforms Transforms;
    protected String DigestAlgURI;
    protected byte[] DigestValue;
    protected Vector SigPolicyQualifiers = new Vector();

    /** An implicit policy. */
    public SignaturePolicyIdentifier()
    {
        this.Implicit = true;
    }

    public SignaturePolicyIdentifier(ObjectIdentifier sigPolicyId, String digestAlgURI, byte[] digestValue)
    throws NullPointerException
    {
        this(sigPolicyId, null, digestAlgURI, digestValue);
    }

    public SignaturePolicyIdentifier(ObjectIdentifier sigPolicyId, Transforms transforms, String digestAlgURI, byte[] digestValue)
    throws NullPointerException
    {
        if (null == sigPolicyId)
        {
            throw new NullPointerException("null sigpolicyid");
        }
        if (null == digestAlgURI)
        {
            throw new NullPointerException("null digest algorithm");
        }
        if (null == digestValue)
        {
            throw new NullPointerException("null digest value");
        }
        this.Implicit = false;
        this.SigPolicyId = sigPolicyId;
        this.Transforms = transforms;
        this.DigestAlgURI = digestAlgURI;
        this.DigestValue = digestValue;
    }

    public SignaturePolicyIdentifier(SignaturePolicyIdentifier spi)
    {
        this.Implicit = spi.Implicit;
        if (null != spi.SigPolicyId)
        {
            this.SigPolicyId = new ObjectIdentifier(spi.SigPolicyId);
        }
        if (null != spi.Transforms)
        {
            this.Transforms = new Transforms(spi.Transforms);
        }
        this.DigestAlgURI = spi.DigestAlgURI;
        if (null != spi.DigestValue)
        {
            this.DigestValue = spi.DigestValue.clone();
        }
        for (int i = 0; i < spi.SigPolicyQualifiers.size(); i++)
        {
            this.SigPolicyQualifiers.addElement(new SigPolicyQualifier((SigPolicyQualifier) spi.SigPolicyQualifiers.elementAt(i)));
        }
    }

    public boolean isImplicit()
    {
        return this.Implicit;
    }

    public ObjectIdentifier getSigPolicyId()
    {
        return this.SigPolicyId;
    }

    /** The transforms applied to the policy document before digesting; may be null. */
    public Transforms getTransforms()
    {
        return this.Transforms;
    }

    public String getDigestAlgURI()
    {
        return this.DigestAlgURI;
    }

    public byte[] getDigestValue()
    {
        return this.DigestValue;
    }

    public void addSigPolicyQualifier(SigPolicyQualifier qualifier)
    {
        if (null == qualifier)
        {
            throw new NullPointerException("null sigpolicyqualifier");
        }
        if (this.Implicit)
        {
            throw new IllegalStateException("An implied signature policy has no qualifiers");
        }
        this.SigPolicyQualifiers.addElement(qualifier);
    }

    /** The SigPolicyQualifier elements, in order. */
    public Vector getSigPolicyQualifiers()
    {
        return this.SigPolicyQualifiers;
    }
}
