/*
 * CRLException subtype with no behavior of its own. The two-argument constructor sets the cause
 * through initCause, which may be called only once and is valid here since super(msg) sets none.
 */
package hu.telvilia.cryptosigno.api;

import java.security.cert.CRLException;

public class CRLUnavailableException extends CRLException
{
    public CRLUnavailableException()
    {
        super();
    }


    public CRLUnavailableException(String msg)
    {
        super(msg);
    }


    public CRLUnavailableException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
