package telvilia.sig.asn;

import java.io.UnsupportedEncodingException;

/**
 * Abstract base class for ASN character strings. Contents of a character string
 * are mapped to a single Java <code>java.lang.String</code>, to be accessed
 * by the getValue() method. This object does not check that only valid
 * characters have been set. Since subclasses map their concrete types to the
 * Java Unicode character space, and reading or writing character data uses the
 * component strings from the concrete subclasses, it is the caller's
 * responsibility to make sure a valid character set is defined and used.
 */
public abstract class AbstractCharacterString extends AbstractStringObject {
    /**
     * The value of the character string.
     */
    private String text = null;

    /**
     * Default value of the character string.
     */
    private String defaultText = null;

    /**
     * Cached class, loaded on the first getCopyableClass call. Any character string subclass can
     * be copied into any other.
     */
    static Class copyableClass;

    protected void parseValue() {
        // Parses only once. A value already set through setValue is never replaced by the decoded
        // octets.
        if ((decodeTag != null) && (text == null)) {
            // Constructed form: the text is the segment strings joined in order.
            if (hasComponents()) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < getComponentCount(); i++) {
                    buffer.append((String) getComponentAt(i).getValue());
                }
                text = buffer.toString();
            } else {
                try {
                    // Primitive form: contents are read straight from the tag's octet buffer,
                    // using the subclass's character encoding.
                    text = new String(decodeTag.getOctets(), decodeTag
                        .getContentOffset(), decodeTag.getContentLength(),
                        getEncodingName());
                } catch (UnsupportedEncodingException e) {
                    throw new UnsupportedOperationException(
                        "Unsupported character encoding: " + getEncodingName());
                }
            }
        }
    }

    /**
     * Check if the character string is acceptable for this class. Subclasses
     * should override this to support character-set restrictions. This class
     * supports decoded incoming values, but sets and encodes strings without
     * checking for valid characters.
     * 
     * @param chars
     *            string value to be checked or set.
     * @return true if <code>chars</code> is a valid string.
     */
    abstract protected boolean isValidChars(String chars);

    /**
     * Return name of character encoding that must be used to encode or decode
     * character data in this object.
     * 
     * @return character encoding name suitable for use in the
     *         java.lang.String(byte[],int,int,String) constructor or
     *         java.lang.String.getBytes(String) method.
     */
    abstract protected String getEncodingName();

    /**
     * Gets the base class from which copyable classes should derive. The
     * return value of getCopyableClass tells copyOf whether the input object's
     * value may be copied into this object.
     * 
     * @return (loaded) class instance that best represents the lowest common
     *         denominator of other copyable AbstractCharacterString subclasses.
     */
    public Class getCopyableClass() {
        return (copyableClass == null) ? (copyableClass =
            loadClass("telvilia.sig.asn.AbstractCharacterString"))
            : copyableClass;
    }

    public Object getDefaultValue() {
        return defaultText;
    }

    public Object getValue() {
        parseValue();
        return text;
    }

    /**
     * An unset value counts as the default.
     */
    public boolean isDefaultValue() {
        parseValue();
        if (text == null) {
            return true;
        } else {
            return text.equals(defaultText);
        }
    }

    protected byte[] encodeContents() throws EncodeException {
        try {
            return text.getBytes(getEncodingName());
        } catch (UnsupportedEncodingException e) {
            throw new EncodeException("Unsupported character encoding: "
                + getEncodingName(), e);
        }
    }

    public void setDefaultValue(Object v) {
        defaultText = (String) v;
    }

    public void setValue(Object v) {
        text = (String) v;
    }

    /**
     * The class name is a constant in this package, so failing to find it is turned into an Error
     * rather than a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // loadClass
}
