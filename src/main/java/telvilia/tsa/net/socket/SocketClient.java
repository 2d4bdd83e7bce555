/*
 * Sends a timestamp query over a TCP socket using a length-prefixed frame and returns the reply
 * body. The frame is a 4-byte big-endian length, a type byte and the payload, with the length
 * counting the type byte. A FINAL_MSG_RESP reply returns its body, an ERROR_MSG_RESP reply throws
 * with the body as text, and any other type throws. The socket is closed in a finally block on
 * every path, and the first call runs TimeStampInit.checkClassAndLog once per class.
 */
package telvilia.tsa.net.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.init.TSAModel;
import telvilia.tsa.init.TimeStampInit;
import telvilia.tsa.net.ClientConnection;
import telvilia.tsa.util.TSALogger;
import telvilia.tsa.util.UTIL;

public class SocketClient implements SocketConstants, ClientConnection {
	static Log log = LogFactory.getLog("telvilia.tsa.net.socket.SocketClient");

	protected int port;
	protected String host;

	/**
	 * Only stores the address; no connection is made until sendAndReceive.
	 */
	public SocketClient(String host, int tcpPort) {
		this.host = host;
		this.port = tcpPort;
	}

	//
	// Send data to Time Stamp Authority side and blocks until server returns a response.
	//
	public byte[] sendAndReceive(byte[] data) throws TSASocketFormatException, IOException	{

		verifyClassOnce(getClass());

		DataInputStream rawIs = null;
		DataOutputStream rawOs = null;

		byte[] retVal;
		String peer;

		// Connecting happens before the try block, so a connection failure throws IOException with
		// no socket to close.
		Socket socket = new Socket(host, port);
		try {
		// A read that blocks longer than TSAModel.MAX_TIME_OUT milliseconds throws
		// SocketTimeoutException, which is an IOException.
		socket.setSoTimeout(TSAModel.MAX_TIME_OUT);
		rawIs = new DataInputStream(socket.getInputStream());
		rawOs = new DataOutputStream(socket.getOutputStream());

		peer = new StringBuffer().append(socket.getInetAddress().getHostName())
		.append(":").append(port).toString();

		if (log.isInfoEnabled()) {
			log.info(new StringBuffer().append("Client connected to server: ").append(peer).toString());
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(peer).append(" | Sending request ...").toString());
		}

		// The length includes the type byte, e.g. a 200-byte query is sent as length 201, type
		// TSA_MSG, then the 200 bytes.
		rawOs.writeInt(data.length + 1);
		rawOs.writeByte(TSA_MSG);
		rawOs.write(data);
		rawOs.flush();

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(peer).append(" | Request sent, length: ").append((data.length + 1)).toString());
		}

		String timeStamp= TSALogger.WriteFileToDisc(data, "request");
		if ((timeStamp.length() != 0) && log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(peer).append(" | Request saved to file: ").append(timeStamp).toString());
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(peer).append(" | Waiting for response ...").toString());
		}

		// readInt throws EOFException if the stream ends before four bytes arrive.
		int responseLen = rawIs.readInt();

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append(peer).append(" | Response received, length: ").append(responseLen).toString());
		}

		// The length must at least cover the type byte; a length of 1 yields an empty body.
		if (responseLen < 1) {
			throw new TSASocketFormatException("Not supported response format");
		}

		byte type = rawIs.readByte();

		byte tmpData[];

		switch (type) {

		case FINAL_MSG_RESP:
			tmpData = readBody(rawIs, responseLen - 1);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append(peer).append(" | Final message received.").toString());
			}

			timeStamp= TSALogger.WriteFileToDisc(tmpData, "response");
			if ((timeStamp.length() != 0) && log.isDebugEnabled()) {
				log.debug(new StringBuffer().append(peer).append(" | Response saved to: ").append(timeStamp).toString());
			}

			retVal = tmpData;
			// Closing here and again in finally is harmless, since closing an already closed
			// Socket has no effect.
			rawIs.close();
			rawOs.close();
			socket.close();

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().append(peer).append(" | Connection closed.").toString());
			}

			break;
		case ERROR_MSG_RESP:
			tmpData = readBody(rawIs, responseLen - 1);

			log.error(new StringBuffer().append(peer).append(" | Got error message").toString());

			timeStamp= TSALogger.WriteFileToDisc(tmpData, "error");
			if ((timeStamp.length() != 0) && log.isDebugEnabled()) {
				log.debug(new StringBuffer().append(peer).append(" | Error message saved to file: ").append(timeStamp).toString());
			}

			// The server's error body, converted by UTIL.ToASCIIString, becomes the exception
			// message.
			throw new TSASocketFormatException(UTIL.ToASCIIString(tmpData));

		default:
			throw new TSASocketFormatException("Not supported response format");
		}
		} finally {
			socket.close();
		}

		return retVal;
	}

	// Reads exactly length bytes, growing the buffer only as data arrives.
	private static byte[] readBody(DataInputStream in, int length) throws IOException {
		// Capacity starts at no more than 8192, so a large declared length allocates nothing up
		// front; e.g. 20000 bytes are read in pieces of at most 8192 each, and a stream that ends
		// early throws EOFException.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Shared by every instance; set only after the check returns, so a failing check is retried on
	 * the next call.
	 */
	static private boolean classChecked = false;

	private static void verifyClassOnce(Class clazz) {
		if (classChecked == false) {
			TimeStampInit.checkClassAndLog(clazz, log);
			classChecked = true;
		}
	}

}
