/*
 * Sends an OCSP request body by HTTP POST to the URL held by the HttpClientConnection base and
 * returns the raw response bytes. sendAndReceive opens a new connection on each call. The
 * connection is prepared by the optional HttpInitializer, or by the static
 * HttpInitializer.InitHttpAuth when none was given. It then writes the request and reads the body
 * either to end of stream or up to the declared length. A reply is returned only when its content
 * type is application/ocsp-response; any other body becomes the message of an IOException.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.a2.ocsp.impl.client.HttpClientConnection;
import hu.telvilia.cryptosigno.api.a2.timestamp.HttpInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.util.UTIL;

public class HttpOCSPClientConnection extends HttpClientConnection {

	static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.ocsp.HttpOCSPClientConnection");

	/**
	 * Optional setup hook for each connection; it stays null when the one-argument constructor is
	 * used, and sendAndReceive then falls back to the static initializer.
	 */
	protected HttpInitializer httpInitializer;

	public HttpOCSPClientConnection(String tspEndpoint) throws MalformedURLException {
		super(tspEndpoint);
	}

	public HttpOCSPClientConnection(String tspEndpoint, HttpInitializer httpInitializer) throws MalformedURLException {
		super(tspEndpoint);
		this.httpInitializer= httpInitializer;
	}

	public byte[] sendAndReceive(byte[] request) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		HttpURLConnection urlConn = null;
		int len = 0;
		int cLen = 0;

		urlConn = (HttpURLConnection) url.openConnection();
		if (httpInitializer!=null)
			httpInitializer.initHttp(urlConn);
		else
			HttpInitializer.InitHttpAuth(urlConn);
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-Type", "application/ocsp-request");
		urlConn.setRequestProperty("Accept", "application/ocsp-response");
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		// Redirect following is turned off for this connection only.
		urlConn.setInstanceFollowRedirects(false);
		String uu= url.toString();
		LOGGER.warn("Client connected to server: "+uu);
		LOGGER.debug(uu+" | Sending request ...");
		// Request properties must be set before getOutputStream opens the connection, so the
		// length header is added here rather than after the write.
		urlConn.setRequestProperty("Content-Length", "" + request.length);
		out = new BufferedOutputStream(urlConn.getOutputStream());
		out.write(request);
		out.flush();
		out.close();
		LOGGER.debug(uu+" | Request sent, length: "+request.length);
		LOGGER.debug(uu+" | Waiting for response ...");
		// Status and message only feed the debug log below and decide nothing. For an error
		// status, HttpURLConnection's getInputStream throws IOException, so such replies never
		// reach the body-reading code.
		int responseCode = urlConn.getResponseCode();
		String responseMessage = urlConn.getResponseMessage();
		in = new BufferedInputStream(urlConn.getInputStream());
		try {
		cLen = urlConn.getContentLength();
		byte[] data = null;
		// A zero or negative length means the header is absent or unknown, so the body is read
		// byte by byte until end of stream.
		if(cLen <= 0)
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			int b = 0;
			while((b = in.read()) != -1) {
				bOut.write(b);
			}
			data = bOut.toByteArray();
			len = data.length;
		}
		else
		{
			// A declared length is capped: a Content-Length of 100000 still reads only 65536 bytes
			// into data.
			if (cLen > 65536) {
				cLen = 65536;
			}
			data = new byte[cLen];
			int b = 0;
			// len counts the bytes actually stored; if the stream ends before cLen bytes arrive,
			// the rest of data stays zero.
			while(((b = in.read()) != -1) && (len < cLen)) {
				data[len++] = (byte) b;
			}
		}
		LOGGER.debug(uu+" | Got reply, content length: "+cLen+", response code: "+responseCode+", response message: "+responseMessage);
		// The content type is the only check on the reply. Case is ignored, but the header must
		// otherwise equal this type exactly.
		if("application/ocsp-response".equalsIgnoreCase(urlConn.getContentType())) {
			LOGGER.debug(uu+" | Response received, response length: "+len);
			in.close();
			out.close();
			LOGGER.debug(uu+" | Connection closed.");
			return data;
		} else {
			LOGGER.error(uu+" | Got error message");
			// A reply that is not OCSP surfaces as an IOException whose message is the body
			// converted to text by UTIL.ToASCIIString.
			throw new IOException(UTIL.ToASCIIString(data));
		}
		} finally {
			// The input stream is closed on every exit from the read phase, including when the
			// IOException above is thrown.
			in.close();
		}
	}

}
