package telvilia.sig.asn;

/**
 * Abstract base class for CharacterString and DataString instances. CharacterStrings and DataStrings may be encoded constructed, but are parsed differently to reflect whether they are Java character
 * strings or byte arrays. See telvilia.sig.asn.AbstractCharacterString and telvilia.sig.asn.AbstractDataString.
 */
public abstract class AbstractStringObject extends AbstractConstructedObject {
    /**
     * Each segment of a constructed string is decoded as an instance of this object's class. Tag information is picked up from the segment being decoded.
     */
    protected void decodeContentsConstructed(DecodeStream ds, int startPos) throws DecodeException {
        try {
            int index = 0;
            DecodeTag dt = new DecodeTag();
            // startPos holds the end offset of the enclosing contents, as passed in by decode.
            while (!ds.atEnd(startPos)) {
                // Peeks at the next tag, then rewinds, so the segment's own decode reads its tag
                // from the start.
                ds.mark(0);
                dt.decode(ds);
                ds.reset();
                // Each segment is a new instance of the same concrete class. That needs an
                // accessible no-argument constructor, or the error comes out as a DecodeException.
                AsnObject el = (AsnObject) this.getClass().newInstance();
                // Segments are labelled with the parent identifier plus a running index, for
                // example "name0", "name1".
                el.setIdentifier(this.getIdentifier() + (index++));
                // Only the tag number is compared here. The tag class is checked later by the
                // segment's own decode.
                if (el.matchTag(dt)) {
                    el.decode(ds);
                    this.addComponent(el);
                } else {
                    throw new DecodeException("wrong type for constructed string object.  Expected " + typeName(el.getTagNumber()) + ", got " + typeName(dt.getTagNumber()));
                }
            }
            ds.assertEnd(startPos);
        } catch (InstantiationException e) {
            throw new DecodeException("Error: ", e);
        } catch (IllegalAccessException e) {
            throw new DecodeException("Error:", e);
        }
    }

    /**
     * Standard java hashCode method for string types.
     * 
     * @return this.getValue().hashCode(), or super.hashCode() if the value is null
     */
    public int hashCode() {
        Object value = getValue();
        return (value == null) ? super.hashCode() : value.hashCode();
    }
}
