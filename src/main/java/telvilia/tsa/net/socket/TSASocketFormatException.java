/*
 * Socket-specific TSAFormatException that SocketClient throws for bad reply lengths, unknown reply
 * types and server error messages.
 */
package telvilia.tsa.net.socket;

import telvilia.tsa.net.TSAFormatException;

public class TSASocketFormatException extends TSAFormatException {

	public TSASocketFormatException() {
		super();
	}
	
	public TSASocketFormatException(String msg) {
		super(msg);
	}
}
