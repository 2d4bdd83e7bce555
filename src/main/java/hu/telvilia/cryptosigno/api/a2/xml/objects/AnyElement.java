/*
 * Wraps a DOM element together with the attributes used when signing it: a data object format, an
 * optional commitment type indication, a flag for inclusion in the data objects time stamp, and
 * optional transforms. Construction yields a non-null element and, unless a format is given, a
 * default text/xml format. The copy constructor deep-copies the node and each nested object
 * through their own copy constructors. Getters hand out the stored references, except
 * getTransforms, which substitutes a fresh empty Transforms when none is set.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import org.w3c.dom.Element;

public class AnyElement implements WithDataObjectFormat, WithCommitmentTypeIndication, WithDataObjectsTimeStamp
{
    /**
     * Getters return this same node, so edits made through getElement change the wrapped content.
     */
    protected Element Element;
    
    protected DataObjectFormat DataObjectFormat;
    protected CommitmentTypeIndication CommitmentTypeIndication;
    protected boolean IncludeInDataObjectsTimeStamp;
    protected Transforms Transforms;
    
    public AnyElement(Element element)
    throws NullPointerException
    {
        this(element, null);
    }
    
    public AnyElement(Element element, DataObjectFormat dataObjectFormat)
    throws NullPointerException
    {
        if (null == element)
        {
            throw new NullPointerException("null element");
        }
        
        this.Element = element;
        
        if (null == dataObjectFormat)
        {
            // The String cast selects the (mimeType, encoding) constructor rather than
            // (description, ObjectIdentifier), giving mime type text/xml with no encoding.
            dataObjectFormat = new DataObjectFormat("text/xml", (String)null);
        }
        
        this.DataObjectFormat = dataObjectFormat;
    }
    
    public AnyElement(AnyElement anyElement)
    throws NullPointerException
    {
        if (null == anyElement)
        {
            throw new NullPointerException("null anyelement");
        }
        
        // Deep clone of the subtree; under DOM rules the clone has no parent but keeps the
        // source's owner document.
        this.Element = (Element)anyElement.Element.cloneNode(true);
        
        if (null != anyElement.DataObjectFormat)
        {
            this.DataObjectFormat = new DataObjectFormat(anyElement.DataObjectFormat);
        }
        
        if (null != anyElement.CommitmentTypeIndication)
        {
            this.CommitmentTypeIndication = new CommitmentTypeIndication(anyElement.CommitmentTypeIndication);
        }
        
        this.IncludeInDataObjectsTimeStamp = anyElement.IncludeInDataObjectsTimeStamp;
        if (null != anyElement.Transforms)
        {
            this.Transforms = new Transforms(anyElement.Transforms);
        }
    }

    public Element getElement()
    {
        return this.Element;
    }
    
    @Override
    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("[AnyElement:");
        strBuff.append(" Element=" + this.Element);
        strBuff.append(",DataObjectFormat=" + this.DataObjectFormat);
        
        // Transforms are printed only when set and non-empty; the commitment type indication and
        // time-stamp flag never appear in this text.
        if (null != this.Transforms && 0 < this.Transforms.size())
        {
            strBuff.append("," + this.Transforms.toString());
        }
        
        strBuff.append("]");
        
        return strBuff.toString();
    }
    
    public void setTransforms(Transforms transforms)
    {
        this.Transforms = transforms;
    }
    
    public Transforms getTransforms()
    {
        // The empty Transforms returned here is not stored, so transforms added to it are lost
        // unless it is passed to setTransforms.
        if (null == this.Transforms)
        {
            return new Transforms();
        } else {
            return this.Transforms;
        }
    }

    public void setDataObjectFormat(DataObjectFormat dataObjectFormat)
    {
        this.DataObjectFormat = dataObjectFormat;
    }
    
    public DataObjectFormat getDataObjectFormat()
    {
        return this.DataObjectFormat;
    }

    public void setCommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication)
    {
        this.CommitmentTypeIndication = commitmentTypeIndication;
    }

    public CommitmentTypeIndication getCommitmentTypeIndication()
    {
        return this.CommitmentTypeIndication;
    }
    
    public void setIncludeInDataObjectsTimeStamp(boolean includeInDataObjectsTimeStamp)
    {
        this.IncludeInDataObjectsTimeStamp = includeInDataObjectsTimeStamp;
    }

    public boolean getIncludeInDataObjectsTimeStamp()
    {
        return this.IncludeInDataObjectsTimeStamp;
    }
}
