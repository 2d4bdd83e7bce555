/*
 * Declares a status callback that also receives an error code string, plus status constants for
 * ready, error and shutdown.
 */
package telvilia.sql.client;

import telvilia.ext.AbstractCallback;

public interface SqlCallback extends AbstractCallback {

   public static final int READY_NOERROR = 0;
   public static final int ERROR         = 1;
   public static final int SHUTDOWN      = -1;

   public void callback(final int status, final String errorcode);

}
