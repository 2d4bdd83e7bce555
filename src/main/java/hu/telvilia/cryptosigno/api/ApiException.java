package hu.telvilia.cryptosigno.api;

/**
 * Base class of the exceptions the signature API throws.
 */
public class ApiException extends Exception {

	public ApiException() {
		super();
	}

	public ApiException(String msg) {
		super(msg);
	}

	public ApiException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public ApiException(Throwable nested) {
		super(nested);
	}
}
