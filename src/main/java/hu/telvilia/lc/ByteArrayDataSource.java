/*
 * Wraps a byte array as a read-only JavaBeans Activation DataSource for JavaMail. Each of the
 * three constructors ends in setData, which fills the shared byte, type and start-offset fields:
 * one serializes a MimeMultipart and keeps its content type, one reads leading headers from the
 * bytes for the type and skips them, and one takes bytes and type as given. getInputStream then
 * reads from the start offset to the end.
 */
package hu.telvilia.lc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMultipart;

/**
 * Egy byte[] tömbből származó adatforrás.
 * <br/><br/>
 * A megadott byte[] tömb (a kezdőindextől) kerül felhasználásra a
 * <code>getInputStream()</code> metódus hívásakor.
 *
 */
public class ByteArrayDataSource implements DataSource {
	
	/**
	 * Az adatforrás bájtjai
	 */
	private byte Bytes[] = null;
	
	/**
	 * Adatforrás típusa
	 */
	private String ContentType = null;
	
	/**
	 * Offset where stream reading begins; only the header-parsing constructor sets it above zero.
	 */
	private int StartIndex = 0;
	
	private int ContentCalls = 0;

    private String Name = null;
        
    /**
     * Konstruktor
     * @throws IOException 
     * @throws MessagingException 
     */
    public ByteArrayDataSource(MimeMultipart mimemultipart) throws IOException, MessagingException {
		super();
		ContentCalls=0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mimemultipart.writeTo(baos);
        setData(baos.toByteArray(), mimemultipart.getContentType());
        
    } 
    
    /**
     * Konstruktor: a tömb elején álló fejlécekből olvassa a Content-Type értéket
     * @throws MessagingException 
     */
    public ByteArrayDataSource(byte bytes[]) throws MessagingException {
       	super();
       	ContentCalls=0;
       	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    	// InternetHeaders consumes header lines up to the blank separator line, leaving the stream
    	// positioned at the body.
    	InternetHeaders internetheaders = new InternetHeaders(bais);
    	String contenttype = internetheaders.getHeader("Content-Type", null);
    	// Start offset is the number of bytes consumed: for a 100-byte array with 30 header bytes,
    	// available() returns 70, so reading starts at 30.
    	setData(bytes, contenttype != null ? contenttype : "text/plain; charset=us-ascii",
    			bytes.length-bais.available());
    } 
    
    /**
     * Konstruktor
     */
    public ByteArrayDataSource(byte bytes[], String header) {
    	super();
    	ContentCalls=0;
    	setData(bytes, header);
    }
           
    
    /**
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
		return ContentType;
	}

	/**
	 * @see javax.activation.DataSource#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		// A new stream per call lets the content be read repeatedly, each time from StartIndex.
		return new ByteArrayInputStream(
			Bytes, 
			StartIndex,
			Bytes.length-StartIndex
		);
	}

	public void setName(String name) {
		Name = new String(name);
	}

	/**
	 * @see javax.activation.DataSource#getName()
	 */
	public String getName() {
		// Fallback used when setName was never called.
		if (Name == null) {
			return "ByteArrayDataSource default name";
		}
		return Name;
	}
	
	/**
	 * @see javax.activation.DataSource#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		// Writing is unsupported, so the source stays read-only.
		throw new UnsupportedOperationException();
	}


    private void setData(byte[] buffer, String header) {
        setData(buffer, header, 0);
    }

    private void setData(byte[] buffer, String header, int startindex) {
        // The array is stored by reference, so later changes by the caller show up in new streams.
        Bytes = buffer;
        ContentType = header;
        StartIndex = startindex;
    }

	
}
