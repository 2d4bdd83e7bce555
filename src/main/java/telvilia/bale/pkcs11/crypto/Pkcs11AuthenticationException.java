package telvilia.bale.pkcs11.crypto;

/** Authentication exception */
public class Pkcs11AuthenticationException extends Pkcs11ProviderException
{
    /** Default constructor */
    public Pkcs11AuthenticationException()
    {
        // Unchecked, since its parent is thrown from methods that declare no throws clause.
        super();
    }
    /**
     * Create exception
     * @param message Informational message
     */
    public Pkcs11AuthenticationException(String message)
    {
        super(message);
    }
}
