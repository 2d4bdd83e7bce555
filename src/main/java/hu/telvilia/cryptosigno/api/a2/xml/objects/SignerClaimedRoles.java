package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.util.Vector;

/**
 * The roles the signer claims (XAdES ClaimedRoles), as text.
 */
public class SignerClaimedRoles
{
    protected Vector Roles = new Vector();

    public SignerClaimedRoles()
    {
    }

    public SignerClaimedRoles(SignerClaimedRoles roles)
    {
        this.Roles.addAll(roles.Roles);
    }

    public void addRole(String role)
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

    public String getRoleAt(int index)
    {
        return (String) this.Roles.elementAt(index);
    }

    public boolean isEmpty()
    {
        return this.Roles.isEmpty();
    }

    public String toString()
    {
        return "[SignerClaimedRoles: " + this.Roles + "]";
    }
}
