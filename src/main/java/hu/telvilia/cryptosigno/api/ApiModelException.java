package hu.telvilia.cryptosigno.api;

/**
 * API model layer exception to bootstrap config errors.
 *
 */
public class ApiModelException extends ApiException {
	
	/**
	 * The other ApiModel exceptions shown all extend this, so one catch of it covers them.
	 */
	public ApiModelException() { 
		super(); 
	}

	public ApiModelException(String msg) { 
		super(msg); 
	}

	public ApiModelException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiModelException(Throwable nested) {
		super(nested);
	}
	
}
