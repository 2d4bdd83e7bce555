/*
 * Exception base that holds its own cause and appends it to the message and the stack trace.
 */
package telvilia.sig;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class NestedException extends Exception {
	/**
	 * Not handed to Throwable, so the inherited message and trace leave it out; the overrides
	 * below add it.
	 */
	protected Throwable cause = null;

	public NestedException() {
		super();
	}

	public NestedException(String message) {
		super(message);
	}

	public NestedException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public NestedException(Throwable cause) {
		this.cause = cause;
	}

	public String getMessage() {
		if (cause == null) {
			return super.getMessage();
		} else {
			// With only a cause given, this yields "null; nested exception is: ...".
			return super.getMessage()
					+ "; nested exception is: \r" + cause.toString();
		}
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps) {
		if (cause == null) {
			super.printStackTrace(ps);
		} else {
			// Prints this exception's line, then the cause's trace, while holding the stream's
			// lock.
			synchronized (ps) {
				ps.println(this);
				cause.printStackTrace(ps);
			}
		}
	}

	public void printStackTrace(PrintWriter pw) {
		if (cause == null) {
			super.printStackTrace(pw);
		} else {
			synchronized (pw) {
				pw.println(this);
				cause.printStackTrace(pw);
			}
		}
	}
} // end of class NestedException
