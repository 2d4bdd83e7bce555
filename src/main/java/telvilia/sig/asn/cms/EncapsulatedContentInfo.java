/*
 * Models EncapsulatedContentInfo as a two-field sequence: the content type followed by the content
 * octets, added in the schema's order. The getters return these same component objects, so callers
 * read or fill in the fields through them.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * EncapsulatedContentInfo ::= SEQUENCE {
 * eContentType ContentType,
 * eContent [0] EXPLICIT OCTET STRING OPTIONAL }
 * </PRE>
 */
public class EncapsulatedContentInfo extends Sequence {
    private ContentType eContentType = null;

    private OctetString eContent = null;

    public EncapsulatedContentInfo() {
        super();

        eContentType = new ContentType("eContentType");
        addComponent(eContentType);

        eContent = new OctetString("eContent");
        // Wrapped in an explicit context tag [0]; the last flag is true, matching the OPTIONAL
        // mark on eContent in the schema.
        eContent.setTag(CONTEXT, 0, EXPLICIT, true);
        addComponent(eContent);
    }

    public EncapsulatedContentInfo(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the eContent
     */
    public OctetString getEContent() {
        return eContent;
    }

    /**
     * @return the eContentType
     */
    public ContentType getEContentType() {
        return eContentType;
    }
}
