package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * XAdES SPUserNotice qualifier: an optional NoticeRef and an optional explicit text; at least
 * one of them is given.
 */
public class SPUserNotice
{
    protected NoticeRef NoticeRef;
    protected String ExplicitText;

    public SPUserNotice(NoticeRef noticeRef, String explicitText)
    throws NullPointerException
    {
        if (null == noticeRef && null == explicitText)
        {
            throw new NullPointerException("null noticeref and explicit text");
        }
        this.NoticeRef = noticeRef;
        this.ExplicitText = explicitText;
    }

    public SPUserNotice(SPUserNotice notice)
    {
        this(notice.NoticeRef == null ? null : new NoticeRef(notice.NoticeRef), notice.ExplicitText);
    }

    public NoticeRef getNoticeRef()
    {
        return this.NoticeRef;
    }

    public String getExplicitText()
    {
        return this.ExplicitText;
    }
}
