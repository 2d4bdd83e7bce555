/*
 * Signals an unsupported PSE type in configuration; its four constructors forward a message, a
 * cause or both to ApiModelException and add no fields or behaviour.
 */
package hu.telvilia.cryptosigno.api;

/**
 * Unsupported PSE type is specified in the configuration file
 * 
 */
public class ApiModelUnknownPseTypeException extends ApiModelException {
	
	public ApiModelUnknownPseTypeException() { 
		super(); 
	}

	public ApiModelUnknownPseTypeException(String msg) { 
		super(msg); 
	}

	public ApiModelUnknownPseTypeException(String msg, Throwable nested) {
		super(msg, nested);
	}
	
	public ApiModelUnknownPseTypeException(Throwable nested) {
		super(nested);
	}
}
