package telvilia.tsa.net;

import java.io.IOException;

/**
 * Transport that returns the raw reply body and throws on error replies.
 */
public interface ClientConnection {
	
	//
	// Send data to Time Stamp Authority side and blocks until server returns a response.
	//
	byte[] sendAndReceive(byte[] data) throws TSAFormatException, IOException;
}
