/*
 * Sends a timestamp query to an HTTP URL by POST and returns the reply body. The body is returned
 * only when the response content type matches CONTENT_TYPE_RESPONSE; otherwise it becomes the
 * message of an IOException. Copies of the request, response or error body go to
 * TSALogger.WriteFileToDisc, whose non-empty result is logged as the saved file. The first call
 * triggers TimeStampInit.checkClassAndLog once, tracked by a static flag shared by all instances.
 */
package telvilia.tsa.net.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.init.TimeStampInit;
import telvilia.tsa.net.ClientConnection;
import telvilia.tsa.util.TSALogger;
import telvilia.tsa.util.UTIL;

public class HttpClient implements HttpConstants, ClientConnection {
	static Log LOGGER = LogFactory.getLog("telvilia.tsa.net.http.HttpClient");

	protected URL url;

	/**
	 * Parsing the URL here makes a malformed address fail at construction with
	 * MalformedURLException, before any connection is attempted.
	 */
	public HttpClient(String strURL) throws MalformedURLException {
		url = new URL(strURL);
	}

	//
	// Send data to Time Stamp Authority side and blocks until server returns a response.
	//
	public byte[] sendAndReceive(byte[] data) throws java.net.MalformedURLException, IOException {

		verifyClassOnce(getClass());

		byte[] resUnit = null;

		HttpURLConnection urlConection = (HttpURLConnection) url.openConnection();
		urlConection.setRequestMethod("POST");
		urlConection.setRequestProperty("Content-Type", CONTENT_TYPE_REQUEST);
		urlConection.setRequestProperty("Accept", CONTENT_TYPE_RESPONSE);
		// Output must be enabled before getOutputStream, otherwise the request body cannot be
		// written.
		urlConection.setDoOutput(true);

		String serverName = url.toString(); 
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(new StringBuffer().append("Client connected to server: ").append(serverName).toString());
		}

		BufferedOutputStream os = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer().append(serverName).append(" | Sending request ...").toString());
		}

		// Headers must be set before getOutputStream opens the connection, since HttpURLConnection
		// rejects property changes after connecting.
		urlConection.setRequestProperty("Content-Length", new StringBuffer().append("").append(data.length).toString()); 

		os = new BufferedOutputStream(urlConection.getOutputStream());
		os.write(data);
		os.flush();

		os.close();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer().append(serverName).append(" | Request sent, length: ").append(data.length).toString());
		}

		String timeStamp= TSALogger.WriteFileToDisc(data, "request");
		// An empty name from WriteFileToDisc means nothing was saved, so nothing is logged.
		if ((timeStamp.length() != 0) && LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer().append(serverName).append(" | Request saved to file: ").append(timeStamp).toString());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer().append(serverName).append(" | Waiting for response ...").toString());
		}

		// Blocks until the server answers; for error status codes HttpURLConnection.getInputStream
		// throws IOException, so those replies never reach the content-type check.
		int responseCode = urlConection.getResponseCode();
		String responseMessage = urlConection.getResponseMessage();

		BufferedInputStream is = new BufferedInputStream(urlConection.getInputStream());

		int len = urlConection.getContentLength();
		int nBytes = 0;
		// A length of zero or below (-1 when the header is absent) means the body is read byte by
		// byte until end of stream, with no size cap.
		if (len <= 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch;
			while((ch = is.read()) != -1) {
				baos.write(ch);
			}
			resUnit =  baos.toByteArray();
			nBytes= resUnit.length;
		} else {
			// A declared length is capped at MAX_CONTENT_LENGTH, so a header of 100000 gives a
			// 65536-byte array; if the stream ends earlier, nBytes stays below len and the
			// remaining array bytes stay zero.
			if (len > MAX_CONTENT_LENGTH) {
				len = MAX_CONTENT_LENGTH;
			}
			resUnit = new byte[len];
			int ch;
			while((((ch = is.read()) != -1) && (nBytes< len))) {
				resUnit[nBytes++] = (byte)ch;
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer().append(serverName).append(" | Got reply, content length: ").append(len).append(", response code: ").append(responseCode).append(", response message: ").append(responseMessage).toString());
		}

		String contentType = urlConection.getContentType();
		// Comparison ignores case; a null content type fails it and takes the error branch.
		if (CONTENT_TYPE_RESPONSE.equalsIgnoreCase(contentType)) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuffer().append(serverName).append(" | Response received, response length: ").append(nBytes).toString());
			}

			timeStamp= TSALogger.WriteFileToDisc(resUnit, "response");
			if ((timeStamp.length() != 0) && LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuffer().append(serverName).append(" | Response saved to file: ").append(timeStamp).toString());
			}

			is.close();
			os.close();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuffer().append(serverName).append(" | Connection closed.").toString());
			}

		} else {

			LOGGER.error(new StringBuffer().append(serverName).append(" | Got error message").toString());

			timeStamp= TSALogger.WriteFileToDisc(resUnit, "error");
			if ((timeStamp.length() != 0) && LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuffer().append(serverName).append(" | Error message saved to file: ").append(timeStamp).toString());
			}

			is.close();
			urlConection.disconnect();

			// The body, converted by UTIL.ToASCIIString, becomes the exception message, so the
			// caller sees the server's error text.
			throw new IOException(UTIL.ToASCIIString(resUnit));
		}

		return resUnit;
	}

	/**
	 * Shared by every instance; set only after checkClassAndLog returns, so a check that throws is
	 * repeated on the next call.
	 */
	static private boolean classChecked = false;

	private static void verifyClassOnce(Class clazz) {
		if (classChecked == false) {
			TimeStampInit.checkClassAndLog(clazz, LOGGER);
			classChecked = true;
		}
	}

}
