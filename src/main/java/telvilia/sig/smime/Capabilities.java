package telvilia.sig.smime;

import java.io.Serializable;

import telvilia.sig.asn.pkcs7.PKCS7Oids;
import telvilia.sig.asn.smime.SMIMECapabilityOids;
import telvilia.sig.asn.smime.SMIMEInfos;

/**
 * Models the intersection between two peers of an S/MIME exchange
 * and determines the best algorithm combination to communicate with that peer.
 */
public class Capabilities
    implements Serializable
{
    private boolean desEde3 = true;
    private boolean rc2_128 = true;
    private boolean rc2_64 = true;
    private boolean des = true;
    private boolean rc2_40 = true;
    
    /**
     * Constructs a new <CODE>Capabilities</CODE> with support for
     * all algorithms.
     */
    public Capabilities()
    {
        desEde3 = true;
        rc2_128 = true;
        rc2_64 = true;
        des = true;
        rc2_40 = true;
    }
    
    /**
     * Constucts a new <CODE>Capabilities</CODE> from the SMIMEInfos
     * value passed in.
     */
    public Capabilities(SMIMEInfos infos)
    {
        super();
        
        desEde3 = infos.containsInfo(SMIMECapabilityOids.DES_EDE3_CBC);
        rc2_128 = infos.containsInfoWithValue(SMIMECapabilityOids.RC2_CBC, 128);
        rc2_64 = infos.containsInfoWithValue(SMIMECapabilityOids.RC2_CBC, 64);
        des = infos.containsInfo(PKCS7Oids.desCbcOid);
        rc2_40 = infos.containsInfoWithValue(SMIMECapabilityOids.RC2_CBC, 40);
    }

    /**
     * Constructs a new <CODE>Capabilities</CODE> with support for the algorithms
     * indicated
     */
    public Capabilities(boolean desEde3, boolean rc2_128, boolean rc2_64, boolean des, boolean rc2_40)
    {
        super();
        
        this.desEde3 = desEde3;
        this.rc2_128 = rc2_128;
        this.rc2_64 = rc2_64;
        this.des = des;
        this.rc2_40 = rc2_40;
    }
    
    /**
     * Returns true if the given object supports the same algorithms.
     */
    public boolean equals(Object object)
    {
        if(object instanceof Capabilities)
        {
            Capabilities capabilities = (Capabilities)object;
            
            return (
                isDES_EDE3() == capabilities.isDES_EDE3() &&
                isDES() == capabilities.isDES() &&
                isRC2_128() == capabilities.isRC2_128() &&
                isRC2_64() == capabilities.isRC2_64() &&
                isRC2_40() == capabilities.isRC2_40()
            );
        }

        return false;
    }

    /**
     * Returns a hash code consistent with equals.
     */
    public int hashCode()
    {
        return (isDES_EDE3() ? 1 : 0)
            | (isDES() ? 2 : 0)
            | (isRC2_128() ? 4 : 0)
            | (isRC2_64() ? 8 : 0)
            | (isRC2_40() ? 16 : 0);
    }

    /**
     * Return the preferred encryption algorithm name.
     */
    public Algorithm getPreferredEncryption()
    {
        if(desEde3)
        {
            return new Algorithm("DESede", 168);
        }
        else if(rc2_128)
        {
            return new Algorithm("RC2", 128);
        }
        else if(rc2_64)
        {
            return new Algorithm("RC2", 64);
        }
        else if(des)
        {
            return new Algorithm("DES", 56);
        }
        else if(rc2_40)
        {
            return new Algorithm("RC2", 40);
        }
        else
        {
            return new Algorithm("DESede", 168);
        }
    }
    
    /**
     * Return the preferred signature algorithm name
     */
    public String getPreferredSignatureName()
    {
        return "SHA1withRSA";
    }
    
    /**
     * Return the SMIMEInfos structure to identify the capabilities
     */
    public SMIMEInfos getSMIMEInfos()
    {
        SMIMEInfos smimeInfos = new SMIMEInfos("smimeCapabilities");

        if(isDES_EDE3())
        {
            smimeInfos.addInfo(SMIMECapabilityOids.DES_EDE3_CBC);
        }
        
        if(isRC2_128())
        {
            smimeInfos.addInfoWithBitSize(SMIMECapabilityOids. RC2_CBC, 128);
        }
        
        if(isDES())
        {
            smimeInfos.addInfo(PKCS7Oids.desCbcOid);
        }
        
        if(isRC2_64())
        {
            smimeInfos.addInfoWithBitSize(SMIMECapabilityOids.RC2_CBC, 64);
        }
        
        if(isRC2_40())
        {
            smimeInfos.addInfoWithBitSize(SMIMECapabilityOids.RC2_CBC, 40);
        }
        
        return smimeInfos;
    }
    
    /**
     * Returns true if the DES cipher is used
     */
    public boolean isDES()
    {
        return des;
    }
    
    /**
     * Returns true if the DES EDE3 cipher is used
     */
    public boolean isDES_EDE3()
    {
        return desEde3;
    }

    /**
     * Returns true if the RC2 128-bit cipher is used
     */
    public boolean isRC2_128()
    {
        return rc2_128;
    }

    /**
     * Returns true if the RC2 40-bit cipher is used
     */
    public boolean isRC2_40()
    {
        return rc2_40;
    }

    /**
     * Returns true if the RC2 64-bit cipher is used
     */
    public boolean isRC2_64()
    {
        return rc2_64;
    }

    /**
     * Merge the capabilities together...  The capabilities of the passed in
     * object must be in agreement with all of the capabilities of this one.
     */
    public void merge(Capabilities capabilities)
    {
        setDES_EDE3(isDES_EDE3() && capabilities.isDES_EDE3());
        setDES(isDES() && capabilities.isDES());
        setRC2_128(isRC2_128() && capabilities.isRC2_128());
        setRC2_64(isRC2_64() && capabilities.isRC2_64());
        setRC2_40(isRC2_40() && capabilities.isRC2_40());
    }

    /**
     * Sets whether the DES cipher is used
     */
    public void setDES(boolean des)
    {
        this.des = des;
    }

    /**
     * Sets whether the DES EDE3 cipher is used
     */
    public void setDES_EDE3(boolean desEde3)
    {
        this.desEde3 = desEde3;
    }

    /**
     * Sets whether the RC2 128-bit cipher is used
     */
    public void setRC2_128(boolean rc2_128)
    {
        this.rc2_128 = rc2_128;
    }

    /**
     * Sets whether the RC2 40-bit cipher is used
     */
    public void setRC2_40(boolean rc2_40)
    {
        this.rc2_40 = rc2_40;
    }

    /**
     * Sets whether the RC2 64-bit cipher is used
     */
    public void setRC2_64(boolean rc2_64)
    {
        this.rc2_64 = rc2_64;
    }
}
