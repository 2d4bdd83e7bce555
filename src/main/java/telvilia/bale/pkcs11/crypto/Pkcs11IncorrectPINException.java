package telvilia.bale.pkcs11.crypto;

/** Exception thrown when user ends up specifying an invalid PIN */
public class Pkcs11IncorrectPINException extends Pkcs11AuthenticationException
{
    /** Default constructor */
    public Pkcs11IncorrectPINException()
    {
        // Handlers catching Pkcs11AuthenticationException also receive it. Catch it first to
        // single out a wrong PIN.
        super();
    }
    /**
     * Create exception
     * @param message Informational message
     */
    public Pkcs11IncorrectPINException(String message)
    {
        super(message);
    }
}
