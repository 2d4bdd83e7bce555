/*
 * CRLException subtype that adds no behavior. The message-and-cause constructor attaches the cause
 * through initCause, which works because super(msg) leaves the cause unset and initCause may run
 * only once.
 */
package hu.telvilia.cryptosigno.api;

import java.security.cert.CRLException;

public class CRLExpiredException extends CRLException
{
    public CRLExpiredException()
    {
        super();
    }


    public CRLExpiredException(String msg)
    {
        super(msg);
    }


    public CRLExpiredException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
