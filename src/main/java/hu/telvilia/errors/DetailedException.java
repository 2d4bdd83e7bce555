package hu.telvilia.errors;

/**
 * An exception whose message comes from an {@link ErrorDetail}.
 */
public class DetailedException extends Exception
{
    private final ErrorDetail detail;

    public DetailedException(ErrorDetail detail)
    {
        super(detail == null ? null : detail.getMessage());
        this.detail = detail;
    }

    public DetailedException(ErrorDetail detail, Throwable cause)
    {
        super(detail == null ? null : detail.getMessage(), cause);
        this.detail = detail;
    }

    public ErrorDetail getDetail()
    {
        return detail;
    }
}
