package telvilia.sig.smime;

/**
 * The exception thrown when we cannot verify the signature on a message.
 */
public class SignatureVerificationException extends SMIMEException {
    
    /** Default constructor */
    public SignatureVerificationException () {
    }
    
    /** 
     * Constructor that directly instantiates the embedded exception
     * @param e the underlying exception
     */
    public SignatureVerificationException (Exception e) {
        // Goes through SMIMEException(Exception), so the wrapped exception stays available from
        // getOrigException. The message-taking constructors leave it null.
        super(e);        
    }
    
    /** Constructor that accepts a message 
     * @param s a descriptive error message
     */
    public SignatureVerificationException (String s) {
        super(s);
    }
    
    /** Constructor that accepts a message and the cause */
    public SignatureVerificationException (String s, Exception e) {
        super (s, e);
    }
}
