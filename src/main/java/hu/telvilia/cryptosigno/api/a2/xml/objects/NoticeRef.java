package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.util.Vector;

/**
 * XAdES NoticeRef: an organization and at least one notice number.
 */
public class NoticeRef
{
    protected String Organization;
    protected Vector NoticeNumbers;

    public NoticeRef(String organization, int noticeNumber)
    throws NullPointerException
    {
        if (null == organization)
        {
            throw new NullPointerException("null organization");
        }
        this.Organization = organization;
        this.NoticeNumbers = new Vector();
        addNoticeNumber(noticeNumber);
    }

    public NoticeRef(NoticeRef noticeRef)
    {
        this.Organization = noticeRef.Organization;
        this.NoticeNumbers = new Vector(noticeRef.NoticeNumbers);
    }

    public void addNoticeNumber(int noticeNumber)
    {
        this.NoticeNumbers.addElement(new Integer(noticeNumber));
    }

    public String getOrganization()
    {
        return this.Organization;
    }

    /** The notice numbers as Integer elements, in order. */
    public Vector getNoticeNumbers()
    {
        return this.NoticeNumbers;
    }
}
