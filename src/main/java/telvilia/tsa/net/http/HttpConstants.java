/*
 * HTTP protocol constants: timestamp query and reply content types, plus length limits.
 */
package telvilia.tsa.net.http;

public interface HttpConstants {
	int DEFAULT_CONTENT_LENGTH= 5000; 
	int MAX_CONTENT_LENGTH = (64<<10);

	String CONTENT_TYPE_REQUEST = "application/timestamp-query";
	String CONTENT_TYPE_RESPONSE = "application/timestamp-reply";

}
