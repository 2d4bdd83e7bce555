package hu.telvilia.cryptosigno.api;

/**
 * <p/>
 * The exception is thrown when the detected MIMETYPE is not a valid (allowed) MIMETYPE.
 */
public class InvalidMimeTypeException extends ApiException
{
   /**
    * 	Construct InvalidMimeTypeException with no detailed message.
    */
   public InvalidMimeTypeException()
   {
      // An ApiException subtype, so a handler for CertificateException or LoginException will not
      // catch it.
      super();
   }

   /**
    * 	Construct InvalidMimeTypeException with the specified detailed message.
    *
    *	@param	msg	the detailed message.
    */
   public InvalidMimeTypeException(String msg)
   {
      super(msg);
   }

   /**
    * 	Construct InvalidMimeTypeException with the specified detailed message,
    *	and the nested Throwable.
    *
    *	@param	msg	the detailed message.
    *	@param	nestedThrowable	the nested Throwable.
    */
   public InvalidMimeTypeException(String msg, Throwable nestedThrowable)
   {
      // The cause is attached after super(msg); passing this exception as its own cause makes
      // initCause throw IllegalArgumentException.
      super(msg);
      initCause(nestedThrowable);
   }
}
