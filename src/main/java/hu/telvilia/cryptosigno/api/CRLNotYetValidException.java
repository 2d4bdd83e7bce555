/*
 * CRLException subtype with no behavior of its own. Its cause is attached with initCause after
 * super(msg), which succeeds because the cause is still unset at that point.
 */
package hu.telvilia.cryptosigno.api;

import java.security.cert.CRLException;

public class CRLNotYetValidException extends CRLException
{
    public CRLNotYetValidException()
    {
        super();
    }


    public CRLNotYetValidException(String msg)
    {
        super(msg);
    }


    public CRLNotYetValidException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
