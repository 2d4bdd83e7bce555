/*
 * ApiException subtype with no behavior of its own; each constructor passes its message and cause
 * straight to the matching ApiException constructor.
 */
package hu.telvilia.cryptosigno.api;

public class BadApiUsageException extends ApiException
{
    public BadApiUsageException()
    {
        super();
    }


    public BadApiUsageException(String message)
    {
        super(message);
    }


    public BadApiUsageException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public BadApiUsageException(Throwable cause)
    {
        super(cause);
    }
}
