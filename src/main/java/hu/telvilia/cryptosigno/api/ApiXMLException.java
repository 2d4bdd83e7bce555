package hu.telvilia.cryptosigno.api;

/**
 * Base class to collect any problems detected during processing XML API
 * 
 */
public class ApiXMLException extends ApiException {
	
	/**
	 * Extends ApiException directly, so a catch of ApiModelException does not take it.
	 */
	public ApiXMLException() { 
		super(); 
	}

	public ApiXMLException(String msg) { 
		super(msg); 
	}

	public ApiXMLException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiXMLException(Throwable nested) {
		super(nested);
	}
}
