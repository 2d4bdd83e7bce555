package hu.telvilia.cryptosigno.app.common;

/**
 * Carries an exception out of an operation callback, which may throw no checked exception.
 * Error handlers (ConfigManager.handleThrowable) deal with its cause.
 */
public class CallbackException extends RuntimeException
{
  public CallbackException(Throwable cause)
  {
    super(cause);
  }
}
