package hu.telvilia.cryptosigno.api.a2.ocsp;

import java.io.IOException;

/**
 * Client connection interface to send OCSP request and to receive the OCSP response from the OCSP server.
 * (the user provides connection with this interface, default is HttpOCSPClientConnection)
 * 
 */
public interface ClientConnection
{
	/**
	 * Takes one encoded OCSP request and returns the encoded response bytes. Transport failures
	 * must surface as IOException.
	 */
	public byte[] sendAndReceive(byte[] request) throws IOException;
}
