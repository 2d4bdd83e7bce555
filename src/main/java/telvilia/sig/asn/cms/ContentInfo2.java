package telvilia.sig.asn.cms;

import telvilia.sig.asn.Any;
import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.DecodeListener;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.TypeMapper;

/**
 * <PRE>
 * ContentInfo ::= SEQUENCE {
 *               contentType ContentType,
 *               content [0] EXPLICIT ANY DEFINED BY contentType }
 * </PRE>
 */
public class ContentInfo2 extends Sequence {
    ContentType contentType = null;

    Any content = null;

    TypeMapper typeMapper = null;

    public ContentInfo2() {
        super();
        contentType = new ContentType("contentType");
        addComponent(contentType);

        content = new Any("content");
        content.setTag(CONTEXT, 0, EXPLICIT, true);
        addComponent(content);

        // The listener fires once contentType is decoded. Content follows in the sequence, so
        // setActual picks the concrete type before content is read.
        contentType.addDecodeListener(new DecodeListener() {
            public void objectDecoded(AsnObject value) throws DecodeException {
                ContentInfo2.this.decodeContentType(value);
            }
        });
    }

    public ContentInfo2(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * This method is called after the contentType object is decoded and sets the actual
     * content type for signedData, envelopedData or data.
     * 
     * @param value
     * @throws DecodeException if the content type is not supported
     */
    private void decodeContentType(AsnObject value) throws DecodeException {
        // Any other OID throws a DecodeException, which propagates out of the decode.
        if (value.equals(CmsOids.SIGNED_DATA)) {
            SignedData2 signedData = new SignedData2("signedData");
            // typeMapper is read at this moment, so call setTypeMapper before decoding starts. A
            // later call does not reach the nested object.
            signedData.setTypeMapper(typeMapper);
            content.setActual(signedData);
        } else if (value.equals(CmsOids.ENVELOPED_DATA)) {
            EnvelopedData envelopedData = new EnvelopedData("envelopedData");
            envelopedData.setTypeMapper(typeMapper);
            content.setActual(envelopedData);
        } else if (value.equals(CmsOids.DATA)) {
            // Plain data needs no mapper.
            OctetString octets = new OctetString("data");
            content.setActual(octets);
        } else {
            throw new DecodeException("Unimplemented cms.ContentType " + value.toString());
        }
    }

    /**
     * @return the contentType
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * @return the content
     */
    public Any getContent() {
        return content;
    }

    /**
     * @param typeMapper
     *            the typeMapper to set
     */
    public void setTypeMapper(TypeMapper typeMapper) {
        // Read later by decodeContentType. If it is never set, null is passed on.
        this.typeMapper = typeMapper;
    }
}
