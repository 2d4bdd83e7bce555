/*
 * Models EncryptedContentInfo as a sequence of content type, encryption algorithm identifier and
 * encrypted octets. The constructor builds them in schema order, and the getters return those same
 * component objects for reading or filling in.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * EncryptedContentInfo ::= SEQUENCE {
 * 		contentType ContentType ,
 * contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier ,
 * encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </PRE>
 */
public class EncryptedContentInfo extends Sequence {

	private ContentType contentType = null;
	private ContentEncryptionAlgorithm contentEncryptionAlgorithm = null;
	private EncryptedContent encryptedContent = null;

	public EncryptedContentInfo() {
		super();

		contentType = new ContentType("contentType");
		addComponent(contentType);

		contentEncryptionAlgorithm = new ContentEncryptionAlgorithm("contentEncryptionAlgorithm");
		addComponent(contentEncryptionAlgorithm);

		encryptedContent = new EncryptedContent("encryptedContent");
		// The implicit context tag [0] replaces the OCTET STRING's own tag; the last flag is true,
		// matching the OPTIONAL mark in the schema, so this field can be absent.
		encryptedContent.setTag(CONTEXT, 0, IMPLICIT, true);
		addComponent(encryptedContent);	
	}

	public EncryptedContentInfo(String identifier) {
		this();
		setIdentifier(identifier);
	}

	/**
	 * @return the contentEncryptionAlgorithm
	 */
	public ContentEncryptionAlgorithm getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	/**
	 * @return the contentType
	 */
	public ContentType getContentType() {
		return contentType;
	}

	/**
	 * @return the encryptedContent
	 */
	public EncryptedContent getEncryptedContent() {
		return encryptedContent;
	}

}
