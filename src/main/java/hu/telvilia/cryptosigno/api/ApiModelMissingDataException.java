/*
 * Signals that a required property is absent; its four constructors pass message and cause
 * straight to ApiModelException and add no state.
 */
package hu.telvilia.cryptosigno.api;

/**
 * Required property in the PSE file is missing
 * 
 */
public class ApiModelMissingDataException extends ApiModelException {
	
	public ApiModelMissingDataException() { 
		super(); 
	}

	public ApiModelMissingDataException(String msg) { 
		super(msg); 
	}

	public ApiModelMissingDataException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiModelMissingDataException(Throwable nested) {
		super(nested);
	}
}
