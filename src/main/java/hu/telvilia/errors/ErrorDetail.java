package hu.telvilia.errors;

/**
 * The description of an error that a {@link DetailedException} carries.
 */
public class ErrorDetail
{
    private final String message;

    public ErrorDetail(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public String toString()
    {
        return message;
    }
}
