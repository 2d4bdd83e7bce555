package telvilia.tsa.net.socket;

/**
 * Type codes sent as the single byte after the length field.
 */
public interface SocketConstants {
	byte TSA_MSG = 0;
	byte POLL_RESP = 1;
	byte POLL_REQ = 2;
	byte NEG_POLL_REQ = 3;

	// Answers from TSA after poll request
	byte PARTIAL_MSG_RESP = 4;
	byte FINAL_MSG_RESP = 5;
	byte ERROR_MSG_RESP = 6;

	// Default TCP/IP server port
	int SERVER_PORT = 318;
	
}
