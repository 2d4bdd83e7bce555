/*
 * Posts an RFC 3161 time-stamp query to the URL held by the HttpClient superclass and returns the
 * raw reply bytes. sendAndReceive first lets an HttpInitializer prepare the connection, using the
 * injected one or the static default when none was given. It then writes the request body and
 * reads the reply, either to end of stream or up to a capped length. A reply whose Content-Type is
 * not application/timestamp-reply is turned into an IOException carrying the body as text.
 */
package hu.telvilia.cryptosigno.api.a2.timestamp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.net.http.HttpClient;
import telvilia.tsa.util.TSALogger;
import telvilia.tsa.util.UTIL;

/**
 * Sends time stamp requests to a TSA over HTTP.
 */
public class HttpTimeStampClient extends HttpClient {
	
	static Log LOGGER  = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.timestamp.HttpTimeStampClient");

	/**
	 * Optional per-client connection setup; when null, sendAndReceive falls back to the static
	 * HttpInitializer.InitHttpAuth.
	 */
	protected HttpInitializer httpInitializer;
	
	public HttpTimeStampClient(String url) throws MalformedURLException{
		super(url);
	}

	public HttpTimeStampClient(String url, HttpInitializer httpInitializer) throws MalformedURLException{
		super(url);
		this.httpInitializer = httpInitializer;
	}

	/**
	 * Performs one blocking exchange; reqBytes must be non-null because its length becomes the
	 * Content-Length header.
	 */
	public byte[] sendAndReceive(byte[] reqBytes) throws MalformedURLException, IOException{

		BufferedInputStream inputStream = null;
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		
        // The initializer runs before the method and headers below are set, so any Content-Type or
        // Accept it sets is replaced by the values that follow.
        if(this.httpInitializer != null){
            this.httpInitializer.initHttp(connection);
        }else{
            HttpInitializer.InitHttpAuth(connection);
        }

        // Set up connection:
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		connection.setRequestProperty("Accept", "application/timestamp-reply");

		// Must be enabled before getOutputStream, otherwise the body cannot be written.
		connection.setDoOutput(true);
		
		String urlStr = url.toString();
		
		LOGGER.warn("Client connected to server: "+urlStr);

		LOGGER.debug(urlStr + " | Sending request ...");

		connection.setRequestProperty("Content-Length", ""+reqBytes.length);
		
		BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
		os.write(reqBytes);
		os.flush();
		os.close();
		
		LOGGER.debug(urlStr + " | Request sent, length: "+reqBytes.length);
		String filename = TSALogger.WriteFileToDisc(reqBytes,"request");
		if(filename.length() != 0){
			LOGGER.debug(urlStr + " | Request saved to file: "+filename);
		}
		
		LOGGER.debug(urlStr + " | Waiting for response ...");
		
		// Reading the status completes the exchange, so the body must already be written; the code
		// is only logged, and for HTTP error statuses getInputStream throws IOException before the
		// content-type check is reached.
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		
		inputStream = new BufferedInputStream(connection.getInputStream());
		try {

		int contentLength = connection.getContentLength();
		
		int bytesRead = 0;
		int intRead=0;
		
		byte[] results;

		// A missing length header (-1) or zero means reading byte by byte until end of stream.
		if(contentLength <= 0){
			// Unspecified content length
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();

			while ( (intRead= inputStream.read()) != -1) {
				byteout.write(intRead);
			}
			
			results = byteout.toByteArray();
			bytesRead= results.length;
		}else{
			// A declared length of 100000 gives a 65536-byte buffer; the loop stops at end of
			// stream or once the buffer is full, and the array keeps its allocated size either
			// way.
			if(contentLength > 65536){
				contentLength = 65536;
			}
			results = new byte[contentLength];
			while ( (intRead= inputStream.read()) != -1 && bytesRead < contentLength) {
				results[bytesRead++] = (byte)intRead ;
			}
		}

		LOGGER.debug(urlStr + " | Got reply, content length: "+contentLength + ", response code: "+responseCode + ", response message: "+responseMessage);

		// Compared case-insensitively; a null content type also fails the check, and the body is
		// saved and returned as the exception message.
		if(!"application/timestamp-reply".equalsIgnoreCase(connection.getContentType())){
			
			LOGGER.error(urlStr + " | Got error message with Content-type ("+connection.getContentType()+")");
			String filename2 = TSALogger.WriteFileToDisc(results,"error");
			if(filename2.length() != 0){
				LOGGER.debug(urlStr + " | Error message saved to file: "+filename2);
			}
			throw new IOException(UTIL.ToASCIIString(results));
		}else{
			LOGGER.debug(urlStr + " | Response received, response length: "+bytesRead);
			String filename2 = TSALogger.WriteFileToDisc(results,"response");
			if(filename2.length() != 0){
				LOGGER.debug(urlStr + " | Response saved to file: "+filename2);
			}
			inputStream.close();
			os.close();
			LOGGER.debug(urlStr + " | Connection closed.");
		}
		return results;
		} finally {
			inputStream.close();
		}
	}
}
