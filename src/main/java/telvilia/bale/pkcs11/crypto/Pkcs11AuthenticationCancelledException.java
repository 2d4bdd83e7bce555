package telvilia.bale.pkcs11.crypto;

/** Exception thrown when user authentication is cancelled */
public class Pkcs11AuthenticationCancelledException extends Pkcs11AuthenticationException
{
    /** Default constructor */
    public Pkcs11AuthenticationCancelledException()
    {
        // Handlers catching Pkcs11AuthenticationException also receive cancellations. Catch this
        // first to tell the cases apart.
        super();
    }
    /**
     * Create exception
     * @param message Informational message
     */
    public Pkcs11AuthenticationCancelledException(String message)
    {
        super(message);
    }
}
