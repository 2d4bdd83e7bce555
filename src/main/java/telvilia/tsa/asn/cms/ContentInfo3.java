package telvilia.tsa.asn.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.asn.Asn1InputStream;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.util.InternalErrorException;
import telvilia.tsa.util.StreamPumper;
import telvilia.tsa.util.UTIL;

/**
 * This is similar to {@link ContentInfo2} but additionally allows the payload
 * to be copied to a byte array.
 * 
 * WARNING: extra care must be taken when accessing payloads which not small
 * enough to fit the memory (i.e large data files).
 * 
 * @see ContentInfo2
 */

public class ContentInfo3 extends ContentInfo2 {

    /**
     * In-memory copy of the payload. When set, it is the source for encoding, getContent,
     * hasContent and describe.
     */
    byte[] contentBytes; // we keep the content as a byte array

    /**
     * A ContentInfo with no content type, nor content
     */
    protected ContentInfo3 () {
        // nothing
    }

    /**
     * Creates a ContentInfo holding the given content bytes and content type.
     */
    public ContentInfo3 ( byte[] bytes, Asn1ObjectIdentifier oid ) {
        // The array is stored as given, not copied, so later changes by the caller show up in the
        // encoding.
        this.contentBytes = bytes;
        this.contentType = oid;
    }

    /**
     * An Asn1InputStream is parsed directly rather than being wrapped a second time.
     */
    public ContentInfo3 ( InputStream is ) throws CMSParsingException, IOException {
        if (is instanceof Asn1InputStream)
            this.parse((Asn1InputStream)is);
        else
            this.parse(new Asn1InputStream(is));
    }
    
    public ContentInfo3 ( Asn1ObjectIdentifier contentType ) {
        this.contentType = contentType ;
        this.contentBytes = null; // no attached content.
    }

    /**
     * The object is encoded to DER and parsed back from the bytes. An IOException from this
     * in-memory buffer is reported as an internal error, not as a parsing error.
     */
    public ContentInfo3( Asn1Type asn1Object ) throws CMSParsingException {
        // re-encodes the object and parses it again from the bytes
        ByteArrayInputStream input = new ByteArrayInputStream(DerCodec.encodeToBytes(asn1Object));
        try {
            this.parse(new Asn1InputStream(input));
        } catch (IOException e) {
            throw new InternalErrorException("Unable to decode", e);
        }
    }

    /* (non-Javadoc)
     * @see telvilia.tsa.asn.cms.ContentInfo2#write(java.io.OutputStream)
     */
    public void write( OutputStream os ) throws CMSException, IOException {
        DerCodec.encode(this.toAsn1Object(), os);
    }

    /* (non-Javadoc)
     * @see telvilia.tsa.asn.cms.ContentInfo2#getEncoded()
     */
    public byte[] getEncoded() throws CMSException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DerCodec.encode(this.toAsn1Object(), baos);
            return baos.toByteArray();
        } catch ( IOException e ) {
            throw new CMSException(e.getMessage());
        }
    }


    /* (non-Javadoc)
     * See base:
     * Returns a view of this ContentInfo as an ASN.1 object. Within the
     * ContentInfo object, we use the chunkSize variable to determine
     * if we should use parsed TaggedValue and OctetStrings (if the chunksize
     * is >0) or simple wrappers for the underlying byte types.
     * @throws CMSException if the content type is not set
     */
    public Asn1Type toAsn1Object() throws CMSException {
        if (contentType == null)
            throw new CMSException("Unable to create ASN.1 object, at least the ContentType must be set");
        // A fresh stream over contentBytes is built on every call, so repeated encodings each start
        // from the first byte.
        if (contentBytes!=null) {
            this.content = new ByteArrayInputStream(contentBytes);
        }

        // The same chunkSize test drives the SEQUENCE and the [0] tag, so both use the same length
        // form. If chunkSize is 0 or less, the octets are not chunked.
        SequenceType st = new SequenceType( (chunkSize > 0) );
        st.addComponent(contentType);
        
        if (content!=null) {
            Asn1OctetString octets = null;
            if (chunkSize > 0) { 
               octets = new Asn1OctetString(content, chunkSize);
            }
            else {
               octets = new Asn1OctetString(content);
            }
            // The content sits under context tag [0], the CMS ContentInfo layout.
            TaggedValue tv = new TaggedValue(0, octets);
            tv.setIndefinite( (chunkSize > 0) );
            st.addComponent( tv );
        }
        return st;
    }
    
    /**
     * Only contentBytes is checked, so a stream set on the inherited field without contentBytes does not
     * count as content.
     */
    public boolean hasContent() {
        return contentBytes!= null;
    }

    /** @return the content type */
    public Asn1ObjectIdentifier getContentType() {
        return contentType;
    }

    /** @return the content, or null if none available */
    public InputStream getContent() {
        // Each call returns a new, independent stream that starts at the first byte.
        if (this.contentBytes == null) {
            return null;
        }
        else {
            return new ByteArrayInputStream(this.contentBytes);
        }
    }
    
    /**
     * Returns the internal array itself. Changing it changes later encodings.
     */
    public byte[] getContent2() {
        return this.contentBytes;
    }

    /**
     * After the base parse, the whole payload is read into memory. A payload of N bytes needs N
     * bytes of heap.
     */
    protected void parse(Asn1InputStream ais) throws 
                        CMSParsingException,
                        IOException {
        super.parse(ais);
        if (content!=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamPumper sp = new StreamPumper(content, baos);
            sp.pump();
            contentBytes = baos.toByteArray(); // be careful with this!
        }
    }

    /** 
     * @param longDescription If true, also a hexadecimal dump is added
     * @return A description of this object, including the object of the content.
     */
    public String describe(boolean longDescription) {
        // Requires contentType to be set.
        StringBuffer sb = new StringBuffer();
        sb.append("ContentType: ");
        sb.append(contentType.getName());
        sb.append(" {\n");
        if (contentBytes!=null) {
            sb.append(contentBytes.length);
            sb.append(" bytes");
            if (longDescription) {
                sb.append(": ");
                // At most the first 15 bytes are shown, and "..." marks a longer payload. For
                // example, 40 bytes prints as "40 bytes: " followed by 15 bytes and "...".
                sb.append(UTIL.ToString(contentBytes, 0, 15));
                if (contentBytes.length > 15) {
                    sb.append("...");
                }
            }
        }
        else {
            sb.append("No content.");
        }
        return sb.toString();
    }

    /** @return A short description of this object */
    public String toString() {
        return this.describe(false);
    }

}
