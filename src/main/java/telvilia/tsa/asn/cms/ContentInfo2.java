/*
 * Models a CMS ContentInfo: a content-type OID plus optional content kept as an InputStream. An
 * instance is either built from a type and a stream for output, or parsed from encoded input.
 * Parsing reads the SEQUENCE and the OID; if anything follows, it opens the [0] wrapper and
 * requires an OCTET STRING whose data is exposed as a stream. Encoding reverses this with an
 * indefinite-length [0] and optional chunking.
 */
package telvilia.tsa.asn.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1InputStream;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;

public class ContentInfo2 {

	protected Asn1ObjectIdentifier contentType;
	protected InputStream content;
	/**
	 * -1 means unset; toAsn1Object uses only values above zero.
	 */
	protected int chunkSize = -1;


	protected ContentInfo2() {}

	public ContentInfo2(Asn1ObjectIdentifier contentType) {
		this();
		this.contentType = contentType;
		this.content = null;
	}

	public ContentInfo2(InputStream is, Asn1ObjectIdentifier contentType) {
		this();
		this.contentType = contentType;
		content = is;
	}

	/**
	 * Plain streams are wrapped so that parse can read the ASN.1 structure.
	 */
	public ContentInfo2(InputStream in) throws CMSParsingException, IOException {
		this();
		if (in instanceof Asn1InputStream) {
			parse((Asn1InputStream) in);
		} else {
			parse(new Asn1InputStream(in));
		}
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public boolean hasContent() {
		return content != null;
	}

	public Asn1ObjectIdentifier getContentType() {
		return contentType;
	}

	public InputStream getContent() {
		return content;
	}

	protected void parse(Asn1InputStream in) throws CMSParsingException, IOException {
		in = in.readSequence();
		contentType = in.readOid();
		int tagNo = in.nextTag();
		// -1 means the sequence ends after the OID, so this ContentInfo carries no content.
		if (tagNo == -1) {
			content = null;
		} else {
			in = in.openTagged();
			tagNo = in.nextTag();
			// 4 is the universal tag number of OCTET STRING
			if (tagNo == 4) {
				content = in.getOctetStream();
			} else {
				throw new CMSParsingException("Next tag is not an OCTET STRING");
			}
		}
	}

	public void write(OutputStream out) throws CMSException, IOException {
		DerCodec.encode(toAsn1Object(), out);
	}

	public Asn1Type toAsn1Object() throws CMSException {
		// Only the content type is required; without content the sequence holds just the OID.
		if (contentType == null) {
			throw new CMSException("Unable to create ASN.1 object, at least the ContentType must be set");
		}
		SequenceType seq = new SequenceType(true);
		seq.addComponent2(contentType);
		if (content != null) {
			Asn1OctetString oct;
			if (chunkSize > 0) {
				oct = new Asn1OctetString(content, chunkSize);
			} else {
				oct = new Asn1OctetString(content);
			}
			TaggedValue tg = new TaggedValue(0, oct);
			// Indefinite length lets the [0] wrapper be written without knowing the stream's total
			// length in advance.
			tg.setIndefinite(true);
			seq.addComponent2(tg);
		}
		return seq;
	}

	/**
	 * Needs a non-null contentType. Failures of available() are ignored, and detailed mode appends
	 * the stream object's own toString, not its bytes.
	 */
	public String describe(boolean detailed) {
		StringBuffer sb = new StringBuffer();
		sb.append("ContentType: ");
		sb.append(contentType.getName());
		sb.append(" {\n");
		if (content != null) {
			try {
				sb.append(content.available());
				sb.append(" bytes available from input stream ");
			} catch(IOException ioe) {}
			if (detailed) {
				sb.append(content);
			}
		} else {
			sb.append("no content");
		}
		return sb.toString();
	}

	public String toString() {
		return describe(false);
	}
}
