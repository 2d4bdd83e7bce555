package telvilia.sig.asn;

/**
 * Abstract base class for ASN primitive types, e.g. BOOLEAN, INTEGER.
 */
public abstract class AbstractPrimitiveObject extends AbstractAsnObject {
    /**
     * Throw exception if we encounter a constructed type in the stream.
     */
    public void decodeContentsConstructed(DecodeStream ds, int startPos)
            throws DecodeException {
        // A primitive type may only arrive in primitive form. This runtime exception is turned
        // into a DecodeException by decode.
        throw new UnsupportedOperationException(
            "constructed encoding not legal for primitive type "
                + typeName(getTagNumber()));
    }

    /**
     * Standard Java hashCode() for primitive types gets and returns the hash
     * code of my value.
     * 
     * @return value.hashCode(), or super.hashCode() if value is null.
     */
    public int hashCode() {
        // Hashes the value, just as equals compares values, so equal values hash alike.
        Object value = getValue();
        return (value == null) ? super.hashCode() : value.hashCode();
    }
}
