package hu.telvilia.cryptosigno.api.a2.ocsp.impl.client;

import hu.telvilia.cryptosigno.api.a2.ocsp.ClientConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.util.UTIL;

/**
 * HttpClientConnection.java
 * Used for sending HTTP POST with OCSP request as body and getting the response of the OCSP Server.
 * After sending the streams are closed.
 * 
 * When creating new Instance with constructor only set the URL of OCSP Server.
 */
public class HttpClientConnection implements ClientConnection
{
    static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.ocsp.impl.client.HttpClientConnection");
    
    public static final int TIMEOUT_MS = 5000;
    
    /** Upper limit of the response buffer when the server sends a content length */
    public static final int MAX_RESPONSE_LENGTH = 65536;

    /** OCSP request content type */
    public static final String CONTENT_TYPE_REQUEST = "application/ocsp-request";
    /** OCSP response content type */
    public static final String CONTENT_TYPE_RESPONSE = "application/ocsp-response";
    
    /** OCSP Server's URL */
    protected URL url;
    
    /**
     * Creates HttpClientConnection with OCSP Server's URL.
     * @param url OCSP Server's URL
     * @throws MalformedURLException
     */
    public HttpClientConnection(String url) throws MalformedURLException
    {
        this.url = new URL(url);
    }

    /**
     * Send OCSP request to provided OCSP Server with HTTP POST
     * 
     * <p>Throws an IOException carrying the response body if the OCSP server did not respond
     * with an application/ocsp-response message.</p>
     * 
     * @param encodedRequest DER encoded OCSP request
     * @return DER encoded OCSP response
     */
    public byte[] sendAndReceive(byte[] encodedRequest) throws IOException
    {
        HttpURLConnection uc;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {

        uc = (HttpURLConnection)url.openConnection();
        uc.setRequestMethod("POST");
        uc.setRequestProperty("Content-Type", CONTENT_TYPE_REQUEST);
        uc.setRequestProperty("Accept", CONTENT_TYPE_RESPONSE);
        uc.setDoInput(true);
        uc.setDoOutput(true);
        uc.setUseCaches(false);
        uc.setConnectTimeout(TIMEOUT_MS);
        uc.setReadTimeout(TIMEOUT_MS);
        // Turns off redirect following for this connection only.
        uc.setInstanceFollowRedirects(false);
        
        String endpoint = url.toString(); 
        LOGGER.warn("Client connected to server: "+endpoint);
    
        LOGGER.debug(endpoint+" | Sending request ...");
        String length = ""+encodedRequest.length;
        // Must be set before getOutputStream below opens the connection, because request
        // properties cannot be changed once connected.
        uc.setRequestProperty("Content-Length", length);
        
        out = new BufferedOutputStream(uc.getOutputStream());
        out.write(encodedRequest);
        out.flush();
        out.close();
        LOGGER.debug(endpoint+" | Request sent, length: "+encodedRequest.length);
        
        LOGGER.debug(endpoint+" | Waiting for response ...");
        // Fetching the status code completes the request and reads the headers. For a status of
        // 400 and above, getInputStream throws an IOException instead of returning the body.
        int responseCode = uc.getResponseCode();
        String responseMessage = uc.getResponseMessage();
        in = new BufferedInputStream(uc.getInputStream());

        byte[] response = null;
        int numReceived = 0;
        // This is -1 when the server sends no Content-Length. In that case the body is read to end
        // of stream with no size limit.
        int contentLength = uc.getContentLength();
        if (contentLength <= 0)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int key;
            while ((key = in.read())!=-1)
                bout.write(key);
            response = bout.toByteArray();
            numReceived = response.length;
        }
        else
        {
            // A larger announced length is cut down, so at most 65536 bytes are kept and the rest
            // is left unread. If the stream ends early, the tail of the array stays zero and
            // numReceived counts the bytes actually read.
            if (contentLength > MAX_RESPONSE_LENGTH)
                contentLength = MAX_RESPONSE_LENGTH;

            response = new byte[contentLength];
            int key;
            while ((key = in.read())!=-1 && numReceived<contentLength)
                response[numReceived++] = (byte)key;
        }
               
        LOGGER.debug(endpoint+" | Got reply, content length: "+contentLength+", response code: "+responseCode+", response message: "+responseMessage);

        String contentType = uc.getContentType();
        // The match is exact apart from case, so a content type that carries parameters after a
        // semicolon goes to the error branch.
        if (CONTENT_TYPE_RESPONSE.equalsIgnoreCase(contentType)) {
            LOGGER.debug(endpoint+" | Response received, response length: "+numReceived);
            in.close();
            out.close();
            
            LOGGER.debug(endpoint+" | Connection closed.");
            return response;
        } else {
            LOGGER.error(endpoint+" | Got error message");
            // The body, read as ASCII text, becomes the exception message, so an error page from
            // the server reaches the caller.
            throw new IOException(UTIL.ToASCIIString(response));
        }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    } 
}
