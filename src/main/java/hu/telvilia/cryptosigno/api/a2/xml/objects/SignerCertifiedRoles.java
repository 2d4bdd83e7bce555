package hu.telvilia.cryptosigno.api.a2.xml.objects;

import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;

import java.util.Vector;

/**
 * The roles of the signer certified by attribute certificates (XAdES CertifiedRoles).
 */
public class SignerCertifiedRoles
{
    protected Vector Roles = new Vector();

    public SignerCertifiedRoles()
    {
    }

    public SignerCertifiedRoles(SignerCertifiedRoles roles)
    {
        this.Roles.addAll(roles.Roles);
    }

    public void addRole(AttributeCertificate_ role)
    {
        if (null == role)
        {
            throw new NullPointerException("null role");
        }
        this.Roles.addElement(role);
    }

    public int size()
    {
        return this.Roles.size();
    }

    public AttributeCertificate_ getRoleAt(int index)
    {
        return (AttributeCertificate_) this.Roles.elementAt(index);
    }
}
