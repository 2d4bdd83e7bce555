package telvilia.sig.smime;

import javax.mail.MessagingException;

/**
 * Exception for errors on S/MIME messages.  It's how we encapsulate
 * lower-level java errors.
 */
public class SMIMEException extends MessagingException {
    /** The original exception */
    Exception origException;
    
    /** Default constructor */
    public SMIMEException () {
        super();
        origException = null;
    }
    
    /** 
     * Constructor that lifts the message, exception 
     * @param e the underlying exception
     */
    public SMIMEException (Exception e) {
        // Only this constructor records the wrapped exception. The others leave origException
        // null, even when a cause is passed.
        super(e.getMessage(), e);
        origException = e;
    }
    
    /** Constructor that accepts a message 
     * @param message a descriptive error message
     */
    public SMIMEException (String message) {
        super(message);
        origException = null;
    }
    
    /** Constructor that accepts a message and the cause */
    public SMIMEException (String s, Exception e) {
        super (s, e);
        origException = null;
    }
    
    /** 
     * Useful for looking at what exceptions the SMIME API called
     * @return the lower level exception that was wrapped.
     */
    public Exception getOrigException() {
        // Null unless built with SMIMEException(Exception); the message-and-cause constructor
        // keeps its cause only as the superclass cause.
        return origException;
    }
}
