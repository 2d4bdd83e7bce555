package hu.telvilia.cryptosigno.api;

/**
 * Bad PSE data (e.g. server or client cert is missing from PSE)
 *
 */
public class ApiModelBadPseDataException extends ApiModelException {
	/**
	 * All four constructors pass their arguments unchanged to ApiModelException.
	 */
	public ApiModelBadPseDataException() { 
		super(); 
	}

	public ApiModelBadPseDataException(String msg) { 
		super(msg); 
	}

	public ApiModelBadPseDataException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiModelBadPseDataException(Throwable nested) {
		super(nested);
	}
}
