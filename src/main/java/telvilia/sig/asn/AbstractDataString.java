package telvilia.sig.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Abstract base class for string types that have unrestricted byte values.
 * AbstractDataStrings map their contents to byte arrays. The following basic ASN
 * types have contents that can be represented with this type:
 * <ul>
 * <li>BIT STRING</li>
 * <li>OCTET STRING</li>
 * </ul>
 */
public abstract class AbstractDataString extends AbstractStringObject {
    /**
     * Actual data string contents.
     */
    private byte[] bytes = null;

    /**
     * Compared against the value by isDefaultValue. Null unless setDefaultValue is called.
     */
    private byte[] defaultBytes = null;

    static Class dataStringClass;

    protected abstract byte[] readBytes();

    /**
     * Read the value of this object from its decoded contents. For
     * constructed encodings, the byte arrays of all components are
     * concatenated; otherwise the bytes are read with readBytes(). If
     * combining the components fails, the value stays null.
     */
    protected void parseValue() {
        // Parses only once. A value set through setValue takes precedence over the decoded bytes.
        if ((decodeTag != null) && (bytes == null)) {
            if (hasComponents()) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int e = 0; e < getComponentCount(); e++) {
                        // Each segment is decoded as this same class, so its value is a byte
                        // array.
                        out.write((byte[]) getComponentAt(e).getValue());
                    }
                    bytes = out.toByteArray();
                    return;
                } catch (IOException ex) {
                    // Leaving the value null means the next getValue call tries the parse again.
                    bytes = null;
                }
            } else {
                bytes = readBytes();
            }
        }
    }

    /**
     * Gets the base class from which copyable classes should derive. The
     * return value of getCopyableClass tells copyOf whether the input object's
     * value may be copied into this object.
     * 
     * @return the AbstractDataString class.
     */
    public Class getCopyableClass() {
        return (dataStringClass == null) ? (dataStringClass =
            loadClass("telvilia.sig.asn.AbstractDataString"))
            : dataStringClass;
    }

    public Object getDefaultValue() {
        return defaultBytes;
    }

    public Object getValue() {
        parseValue();
        return bytes;
    }

    public boolean isDefaultValue() {
        parseValue();
        if (bytes == null) {
            return true;
        } else {
            // Compares contents, not references. A null default never equals a non-null value.
            return Arrays.equals(bytes, defaultBytes);
        }
    }

    public void setDefaultValue(Object v) {
        defaultBytes = (byte[]) v;
    }

    public void setValue(Object v) {
        bytes = (byte[]) v;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // loadClass
}
