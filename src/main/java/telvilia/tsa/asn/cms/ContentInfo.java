package telvilia.tsa.asn.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.asn.Asn1InputStream;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.base64.ContentDecoder;

/***
 * This class represents the content info of the Cryptographic Message Syntax.
 * A <b>ContentInfo</b> object can be constructed from:-
 * <ul>
 *  <li> An InputStream which contains a DER encoded ContentInfo object.
 *  <li> An ASN.1 object representing the same.
 * </ul>
 * <P>CMS can be extended with other contents with the Register() method of this class. These content types
 * are registered with the Asn1ObjectIdentifier values and the corresponding Class objects.
 */
public class ContentInfo
{
	/**
	 * Maps content-type object IDs to Content classes; it is shared by all instances and filled by
	 * Register.
	 */
	private static ObjectFactory registry = new ObjectFactory();
	static Class CLASS_Content;
	static Class CLASS_Receipt;
	static Class CLASS_EncryptedData;
	static Class CLASS_EnvelopedData;
	static Class CLASS_SignedData;
	static Class CLASS_DigestedData;
	static Class CLASS_Data;
	/**
	 * Registers SignedData when the class loads, so Create resolves that type without a prior
	 * Register call.
	 */
	static
	{
		Register(Asn1ObjectIdentifier.cms_signedData, CLASS_SignedData == null ? CLASS_SignedData=LoadClass("telvilia.tsa.asn.cms.SignedData") : CLASS_SignedData);
	}

	Asn1ObjectIdentifier ContentType;
	Content Content;
	byte[] Bytes;
		
	private ContentInfo()
	{}

	/**
	 * Creates a new ContentInfo object with parsing an InputStream.
	 * @param is A InputStream which contains DER encoded ContentInfo object.
	 * @throws IOException In the case of I/O or encoding problem.
	 * @throws CMSParsingException In the case of CMS parsing error.
	 */
	public ContentInfo(InputStream is) throws CMSParsingException, IOException
	{
		// Reuses an existing Asn1InputStream instead of wrapping it a second time.
		if (is instanceof Asn1InputStream)
			decode((Asn1InputStream)is);
		else
			decode(new Asn1InputStream(is));
	}

	/**
	 * Creates a new ContentInfo object.
	 * @param content A parsed or non parsed Content object.
	 */
	public ContentInfo(Content content)
	{
		this.ContentType = content.getContentType();
		this.Content = content;
		return;
	}

	/**
	 * Creates a new ContentInfo object with parsing an ASN.1 object.
	 * @param content A <b>SequenceType</b> object with the structure of CMS ContentInfo.
	 * @throws CMSParsingException In the case of CMS parsing error.
	 */
	public ContentInfo(Asn1Type content) throws CMSParsingException
	{
		// Re-encodes to DER so this path shares the stream decoder; I/O errors reach the caller as
		// CMSParsingException.
		ByteArrayInputStream bs= new ByteArrayInputStream(DerCodec.encodeToBytes(content));
		try { decode(new Asn1InputStream(bs)); }
		catch (IOException e) { throw new CMSParsingException("Unable to parse ContentInfo: "+e.getMessage()); }
	}

	/**
	 * Returns the content of the ContentInfo object.
	 */
	public Content getContent()
	{
		return Content;
	}

	/**
	 * Sets a new content in the ContentInfo. The content of a parsed ContentInfo can be replaced with this method.
	 */
	public void setContent(Content content)
	{
		this.ContentType = content.getContentType();
		this.Content = content;
	}

	/**
	 * Returns the object ID of the content type.
	 */
	public Asn1ObjectIdentifier getContentType()
	{
		return ContentType;
	}

	/**
	 * Returns a new InputStream which contains the content of the ContentInfo. This method can be useful when you want to parse external or unsupported
	 * type CMS objects by yourself.
	 */
	public InputStream getContentInputStream()
	{
		// Bytes is set only by decode, so this returns null for a ContentInfo built from a
		// Content.
		return Bytes == null ? null : new ByteArrayInputStream(Bytes);
	}

	protected void decode(Asn1InputStream is) throws CMSParsingException, IOException
	{
		// Steps follow the encoded order: enter the SEQUENCE, read the type OID, then open the
		// content.
		Asn1InputStream in= is.enterSequence();
		ContentType= in.readContentType();
		Asn1InputStream content= in.openContent();
		try
		{
			// An unregistered object ID fails here as a CMSParsingException, before any content is
			// read.
			Content= Create(ContentType);
		}
		catch(CMSException e)
		{
			throw new CMSParsingException(e.getMessage());
		}
		// The content decodes through this decoder, which then supplies the bytes kept for
		// getContentInputStream.
		ContentDecoder decoder= new ContentDecoder(content);
		Content.decode(decoder);
		this.Bytes= decoder.getRecordedBytes();
		content.finish();
	}

	public byte[] toByteArray() throws CMSException
	{
		try
		{
			ByteArrayOutputStream os= new ByteArrayOutputStream();
			DerCodec.encode(toAsn1Object(), os);
			return os.toByteArray();
		}
		catch(IOException e) { throw new CMSException(e.getMessage()); }
	}

	public void writeTo(OutputStream os) throws CMSException, IOException
	{
		DerCodec.encode(toAsn1Object(), os);
	}

	public Asn1Type toAsn1Object() throws CMSException
	{
		if (ContentType == null)
			throw new CMSException("Unable to create ASN.1 object, at least the content type must be set.");
		// A content with a positive block size switches both the SEQUENCE and the [0] wrapper to
		// indefinite length, so the outer and inner encodings agree.
		boolean indefinite= (Content == null) ? false : (Content.getBlockSize() > 0);
		SequenceType seq= new SequenceType(indefinite);
		seq.addComponent(ContentType);
		if (Content!=null)
		{
			TaggedValue v= new TaggedValue(0, Content.toAsn1Object());
			v.setIndefinite(indefinite);
			seq.addComponent(v);
		}
		else
			throw new CMSException("Empty CMS ContentInfo");
		return seq;
	}

	public String toString(boolean detailed)
	{
		StringBuffer sb= new StringBuffer();
		sb.append("ContentType: ");
		// Requires ContentType to be set.
		sb.append(ContentType.getName());
		sb.append(" {\n");
		if (Content==null)
			sb.append("No content\n");
		else
		{
			sb.append(Content.toString(detailed));
			sb.append("\n}");
		}
		return sb.toString();
	}

	public String toString()
	{
		return toString(false);
	}

	/**
	 * A missing class becomes an unchecked Error, so static setup and Register declare no checked
	 * exception.
	 */
	static Class LoadClass(String classname)
	{
		try { return Class.forName(classname); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
	
	/**
	 * Registers a CMS content implementation for the specified object ID.
	 * @param objectID The object ID which specifies a CMS content type.
	 * @param implementation Any class which implements the <b>Content</b> interface.
	 */
	public static void Register(Asn1ObjectIdentifier objectID, Class<?> implementation)
	{
		// Entries are keyed under the Content interface, so the implementation should implement
		// Content.
		registry.register(CLASS_Content == null ? CLASS_Content=LoadClass("telvilia.tsa.asn.cms.Content") : CLASS_Content, objectID, implementation);
	}

	/**
	 * Creates a non parsed CMS content implementation for the specified object ID.
	 * @param objectID The object ID which specifies a CMS content type.
	 */
	public static Content Create(Asn1ObjectIdentifier objectID) throws CMSException
	{
		// An InstantiationException is reported as an unregistered object ID.
		try { return (Content)registry.getOrCreate(CLASS_Content == null ? CLASS_Content=LoadClass("telvilia.tsa.asn.cms.Content") : CLASS_Content, objectID, false); }
		catch(InstantiationException e) { throw new CMSException("No CMS type registered for the given object ID!"); }
	}

	/**
	 * Creates a parsed CMS content implementation for the specified object ID.
	 * @param objectID The object ID which specifies a CMS content type.
	 * @param parameters A DER encoded ASN.1 object which contains the content ASN.1 data.
	 */
	public static Content Create(Asn1ObjectIdentifier objectID, Asn1Type parameters) throws CMSParsingException
	{
		Content content;
		try
		{
			// Lookup and decode failures both reach the caller as CMSParsingException.
			content= Create(objectID);
			content.decode(parameters);
		}
		catch(CMSException e) { throw new CMSParsingException(e.getMessage()); }
		return content;
	}
}
