package hu.telvilia.cryptosigno.app.common;

/** Callback for operations. 
 */
public interface OperationCallback {

	/** Callback.
	 * @param operation The operation calling
	 */
	public void callback(AbstractOperation operation);

}
