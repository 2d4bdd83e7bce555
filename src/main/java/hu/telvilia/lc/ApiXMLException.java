/*
 * Signals that a data object could not be turned into XML or built from it; each constructor
 * forwards its message and cause to ApiException.
 */
package hu.telvilia.lc;

import hu.telvilia.cryptosigno.api.ApiException;

public class ApiXMLException extends ApiException { 

	public ApiXMLException() {
	}

	public ApiXMLException(String message) {
		super(message);
	}

	public ApiXMLException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApiXMLException(Throwable cause) {
		super(cause);
	}
}
