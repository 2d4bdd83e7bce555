package telvilia.sig.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import telvilia.coll.Util;

/**
 * Abstract base class for ASN objects.
 */
public abstract class AbstractAsnObject implements AsnObject {
    /**
     * Label used in getAsnText and at the start of decode error messages.
     */
    protected String identifier = null;

    // 0 = UNIVERSAL
    protected int tagClass = UNIVERSAL;

    /**
     * With IMPLICIT tagging (1), this number replaces type in the identifier octet and in
     * checkTag.
     */
    protected int tagNumber = 0;

    // 0 = NONE, 1 = IMPLICIT, 2 = EXPLICIT
    protected int tagging = NONE;

    protected boolean optional = false;

    /**
     * Universal tag number of the ASN type, for example 16 for SEQUENCE and 17 for SET.
     */
    protected int type = 0;

    /**
     * Set by decode and null until then. Subclasses parse their value lazily from it, and
     * getEncoded returns its bytes.
     */
    protected DecodeTag decodeTag = null;

    protected Vector decodeListeners = null;

    public static final String ENCODE_PREFIX = " > ";

    public static final String DECODE_PREFIX = " < ";

    public static final String NO_PREFIX = " ";

    /**
     * Static, so one indent level is shared by every instance. encode and decode raise it around
     * nested content.
     */
    private static int indentLevel = 0;

    private static boolean logEnabled = false;

    private static String logPrefix = " ";

    /**
     * Offsets are padded to five digits, for example 42 is logged as "00042".
     */
    private static final NumberFormat numberFormat = new DecimalFormat("00000");

    /**
     * Five spaces, the same width as a formatted offset, so unindexed log lines stay in column.
     */
    private static final String blankPrefix = "     ";

    private static final String indentUnit = "  ";

    private static StringBuffer logBuffer = new StringBuffer();

    public AbstractAsnObject() {
        super();
        tagClass = UNIVERSAL;
        tagging = NONE;
        optional = false;
    }

    public AbstractAsnObject(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * Combines two arrays into one, without changing either parameter.
     * 
     * @param a1
     *            left side of the new array
     * @param a2
     *            right side of the new array
     * @return a newly allocated array containing a1 concatenated with a2.
     * @throws IllegalArgumentException
     *             if a1 and a2 have dissimilar types.
     * @throws NullPointerException
     *             if either parameter is null.
     */
    public Object arraycat(Object a1, Object a2) {
        // Both arguments must be arrays of exactly the same runtime class, so byte[] and int[] are
        // rejected. Example: {1,2} and {3} give a new array {1,2,3}.
        Class a1Class = a1.getClass();
        if (a1Class != a2.getClass()) {
            throw new IllegalArgumentException(
                "differing types passed to arraycat");
        }
        Class componentClass = a1Class.getComponentType();
        int a1Len = Array.getLength(a1);
        int a2Len = Array.getLength(a2);
        Object result = Array.newInstance(componentClass, a1Len + a2Len);
        System.arraycopy(a1, 0, result, 0, a1Len);
        System.arraycopy(a2, 0, result, a1Len, a2Len);
        return result;
    } // arraycat

    /**
     * Only objects that are instances of getCopyableClass are accepted. Anything else throws
     * IllegalArgumentException.
     */
    public void copyOf(AsnObject e) {
        if (getCopyableClass().isInstance(e)) {
            setValue(e.getValue());
        } else {
            throw new IllegalArgumentException("cannot copy values from "
                + e.getClass().getName() + " to " + getClass().getName()
                + ".  copyable base class is " + getCopyableClass().getName());
        }
    }

    /**
     * The tag is checked before any contents are read, so a wrong class or number fails early.
     * Runtime errors from parsing come out as DecodeException.
     */
    public void decode(DecodeStream ds) throws DecodeException {
        try {
            decodeTag = new DecodeTag(ds);
            checkTag(decodeTag);
            logIndexed(decodeTag.getTagOffset(), getAsnText() + " {" + decodeTag.getTagLength() + " + "
                + decodeTag.getContentLength() + "}");
            incrementIndent();
            try {
            if (decodeTag.isConstructed()) {
                // The value passed on is the absolute end offset of the contents, not a start.
                // Example: content offset 2 and length 10 give 12. -1 marks indefinite length.
                int length = decodeTag.isDefiniteLength() ? decodeTag
                    .getContentOffset()
                    + decodeTag.getContentLength() : -1;
                decodeContentsConstructed(ds, length);
                decodeTag.markContentEnd(ds);
            } else {
                // Skip the contents
                ds.skip(decodeTag.getContentLength());
                if (logEnabled) {
                    log(toString());
                }
            }
            } finally {
                decrementIndent();
            }
            // Listeners run only after the whole object, nested components included, has been
            // decoded.
            notifyDecodeListeners();
        } catch (RuntimeException e) {
            throw new DecodeException("Invalid ASN.1 bytes", e);
        }
    }

    public void decode(InputStream in) throws DecodeException {
        try {
            // The whole stream is read into memory byte by byte before decoding starts, so
            // decoding cannot begin until the stream ends.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            decode(out.toByteArray());
        } catch (IOException e) {
            throw new DecodeException("Decoding failed.", e);
        } catch (RuntimeException e) {
            throw new DecodeException("Invalid ASN.1 bytes", e);
        }
    }

    public void decode(byte[] content) throws DecodeException {
        try {
            decode(new DecodeStream(content));
        } catch (RuntimeException e) {
            throw new DecodeException("Invalid ASN.1 bytes", e);
        }
    }

    /**
     * The second argument is the end offset of the contents, or -1 for indefinite length.
     */
    protected abstract void decodeContentsConstructed(DecodeStream ds,
            int startPos) throws DecodeException;

    protected abstract void parseValue();

    /**
     * Gets the base class from which copyable classes should derive. The
     * return value of getCopyableClass tells copyOf whether the input object's
     * value may be copied into this object. Subclasses must override this.
     * 
     * @return the copyable base class.
     */
    abstract protected Class getCopyableClass();

    public abstract Object getDefaultValue();

    public abstract Object getValue();

    public abstract boolean isDefaultValue();

    protected abstract byte[] encodeContents() throws EncodeException;

    public abstract void setDefaultValue(Object e);

    public abstract void setValue(Object e);

    /**
     * Contents are encoded first because the length octets depend on their size. The result is
     * identifier, then length, then contents.
     */
    public byte[] encode() throws EncodeException {
        log(getAsnText());
        incrementIndent();
        if (logEnabled && !isConstructedType()) {
            log(toString());
        }
        byte[] value = encodeContents();
        byte[] tagOctets = makeTagOctets(value.length);
        decrementIndent();
        return (byte[]) arraycat(tagOctets, value);
    }

    /**
     * Standard equals() common to primitive types. Compares values. Subclasses
     * for constructed types must override to provide sensible behavior.
     * 
     * @param o
     *            object to compare with.
     * @return true if subject has primitive value equivalent to o's.
     */
    public boolean equals(Object o) {
        // Matches another AsnObject of the copyable class, or a raw value of the same class as
        // this value, such as a String. Two null values are equal.
        Object value = getValue();
        Class subjClass = getCopyableClass();
        if (subjClass.isInstance(o)) {
            AsnObject e = (AsnObject) o;
            Object eValue = e.getValue();
            if (value == null) {
                return (eValue == null);
            } else {
                return value.equals(eValue);
            }
        } else if (value != null && value.getClass().isInstance(o)) {
            return value.equals(o);
        } else {
            return false;
        }
    }

    public void addDecodeListener(DecodeListener dl) {
        if (decodeListeners == null) {
            decodeListeners = new Vector();
        }
        decodeListeners.addElement(dl);
    }

    public void removeDecodeListener(DecodeListener dl) {
        // decodeListeners is null until addDecodeListener has been called at least once.
        decodeListeners.removeElement(dl);
    }

    /**
     * Called at the end of decoding to notify registered listeners.
     */
    protected void notifyDecodeListeners() throws DecodeException {
        if (decodeListeners != null) {
            for (int i = 0; i < decodeListeners.size(); i++) {
                DecodeListener dl = (DecodeListener) decodeListeners
                    .elementAt(i);
                dl.objectDecoded(this);
            }
        }
    }

    public String getAsnText() {
        StringBuffer rv = new StringBuffer();
        rv.append(getIdentifier());
        rv.append(' ');
        // Untagged objects get no brackets. CONTEXT class is left out of the text. Example:
        // identifier "version", EXPLICIT, class 128, number 0, type 2 gives "version [0] EXPLICIT
        // INTEGER".
        if (tagging != NONE) {
            rv.append('[');
            // 128 = CONTEXT
            if (tagClass != CONTEXT) {
                rv.append(tagClassName(tagClass));
                rv.append(' ');
            }
            rv.append(tagNumber);
            rv.append("] ");
            rv.append(tagingName(tagging));
            rv.append(" ");
        }
        rv.append(typeName(type));
        if (optional) {
            rv.append(" OPTIONAL");
        }
        return rv.toString();
    }

    public byte[] getEncoded() {
        // Null for objects that were built in code rather than decoded.
        if (decodeTag != null) {
            return decodeTag.getEncodedObject();
        } else {
            return null;
        }
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public int getTagClass() {
        return this.tagClass;
    }

    public int getTagMethod() {
        return this.tagging;
    }

    public int getTagNumber() {
        return this.tagNumber;
    }

    /**
     * @return true iff the type is a constructed type (e.g. SET, SEQUENCE),
     *         false otherwise
     */
    protected boolean isConstructedType() {
        // 17 is SET and 16 is SEQUENCE. Only these two are written with the constructed bit.
        switch (type) {
            case 17:
            case 16:
                return true;
            default:
                return false;
        }
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * Returns a byte array representing BER identifier octets. Identifier
     * octets represent the type tag, and depend on whether this object is
     * IMPLICIT tagged or not.
     */
    public byte[] makeIdentifierOctets() {
        // Only IMPLICIT tagging replaces the class and number. With NONE or EXPLICIT, this writes
        // the UNIVERSAL class and the type number.
        int useTagClass = (tagging == IMPLICIT ? tagClass : UNIVERSAL);
        // 32 = constructed bit, 0 = primitive
        int constructed = (this.isConstructedType() ? CONSTRUCTED
            : PRIMITIVE);
        int theTagNumber = (tagging == IMPLICIT ? tagNumber : type);
        return makeIdentifierOctets(useTagClass, constructed, theTagNumber);
    }

    /**
     * Returns a byte array representing BER identifier octets.
     */
    public byte[] makeIdentifierOctets(int tagClass, int constructed,
            int theTagNumber) {
        // Only the single-octet form is supported, so tag numbers 31 and up throw. Example: class
        // 128, constructed 32, number 1 gives 0xA1.
        if (theTagNumber < 31) {
            byte[] rv = new byte[1];
            rv[0] = (byte) (tagClass | constructed | theTagNumber);
            return rv;
        } else {
            throw new UnsupportedOperationException(
                "high-tag-number form (tag number > 30) not implemented.");
        }
    }

    /**
     * Make a byte array containing the BER length octets for a
     * definite-length encoding with the specified length. This length
     * represents the length of the AsnObject's contents.
     */
    protected byte[] encodeLength(int length) {
        byte[] rv;
        if (length == 0) {
            rv = new byte[1];
            rv[0] = 0;
        } else if (length < 128) {
            rv = new byte[1];
            rv[0] = (byte) length;
        } else {
            /*
             * If the top bit of the first octet is a 1, BigInteger inserts an
             * extra leading zero byte, which is reused for the length-of-length
             * octet; otherwise a leading octet is added for it.
             */
            String text = Integer.toString(length);
            BigInteger len = new BigInteger(text);
            rv = len.toByteArray();
            byte[] temp;
            // Example: 200 gives BigInteger bytes {0x00,0xC8}, and the zero becomes 0x81, so the
            // result is {0x81,0xC8}. 300 gives {0x01,0x2C}, which gets a new first octet, so the
            // result is {0x82,0x01,0x2C}.
            if (rv[0] != 0) {
                temp = new byte[rv.length + 1];
                System.arraycopy(rv, 0, temp, 1, rv.length);
            } else {
                temp = rv;
            }
            byte lengthOfLength = (byte) (temp.length - 1);
            lengthOfLength |= 0x80;
            temp[0] = lengthOfLength;
            rv = temp;
        }
        return rv;
    } // encodeLength

    /**
     * Returns a byte array representing BER tag (identifier + length) octets.
     * 
     * @param forInnerLength
     *            the length of the object's content
     * @return a byte[] containing identifier + length octets
     */
    public byte[] makeTagOctets(int forInnerLength) {
        // Identifier octets come first, then the length octets for the given content length.
        return (byte[]) arraycat(makeIdentifierOctets(), encodeLength(forInnerLength));
    }

    public boolean matchTag(DecodeTag dt) {
        // Compares only the tag number, not the tag class.
        return (dt.getTagNumber() == this.tagNumber);
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    public void setOptional(boolean value) {
        this.optional = value;
    }

    /**
     * tc is the class value (0, 64, 128 or 192). tm is 0 for NONE, 1 for IMPLICIT or 2 for
     * EXPLICIT.
     */
    public void setTag(int tc, int tn, int tm, boolean opt) {
        tagClass = tc;
        tagNumber = tn;
        tagging = tm;
        optional = opt;
    }

    /**
     * This also overwrites tagNumber, so setTag must come after setType when a different tag
     * number is wanted.
     */
    public void setType(int tn) {
        tagNumber = tn;
        type = tn;
    }

    public String toString() {
        return getValue().toString();
    }

    /**
     * Logging convenience method. Passes message to logLine along with blank
     * left column.
     * 
     * @param message
     *            text string to be logged to the right of the log line numbers
     */
    protected static void log(String message) {
        logLine(blankPrefix, message);
    }

    /**
     * Logging convenience method. Passes offset formatted by numberFormat as
     * the left column, message to logLine as logging text for the right
     * column.
     * 
     * @param offset
     *            byte offset from beginning of stream
     * @param message
     *            text string to be logged to the right of the log line numbers
     */
    protected static void logIndexed(int offset, String message) {
        logLine(numberFormat.format(offset), message);
    }

    /**
     * Logging convenience method. Manage the indentation buffer.
     * 
     * @param leftColumnText
     *            text to be output in the left column.
     * @param loggingText
     *            text string to be logged to the right of the log line numbers
     */
    private static void logLine(String leftColumnText, String loggingText) {
        // Nothing is built when logging is off. The buffer is rebuilt for every line.
        if (logEnabled) {
            logBuffer = new StringBuffer();
            logBuffer.append(leftColumnText);
            logBuffer.append(logPrefix);
            for (int i = 0; i < indentLevel; i++) {
                logBuffer.append(indentUnit);
            }
            logBuffer.append(loggingText);
            Util.Log("AbstractAsnObject", logBuffer.toString(),
                -10000);
        }
    }

    /**
     * Checks that the decoded tag's class and number match the ones this
     * object expects.
     * 
     * @param tag
     *            DecodeTag to be checked for a tag number and class
     */
    protected void checkTag(DecodeTag tag) throws DecodeException {
        // With IMPLICIT tagging, the configured class and number are expected. Otherwise the tag
        // must be UNIVERSAL with the type number.
        if (tagging == IMPLICIT) {
            if (tag.getTagClass() != tagClass) {
                throw new DecodeException(getIdentifier()
                    + ": wrong tag class. Expected " + tagClassName(tagClass)
                    + " got " + tagClassName(tag.getTagClass()));
            }
            if (tag.getTagNumber() != tagNumber) {
                throw new DecodeException(getIdentifier()
                    + ": wrong tag number. Expected " + typeName(tagNumber)
                    + " got " + typeName(tag.getTagNumber()));
            }
        } else {
            if (tag.getTagClass() != UNIVERSAL) {
                throw new DecodeException(getIdentifier()
                    + ": wrong tag class.  Expected UNIVERSAL got "
                    + tagClassName(tag.getTagClass()));
            }
            if (tag.getTagNumber() != type) {
                throw new DecodeException(getIdentifier()
                    + ": wrong tag number. Expected " + typeName(type)
                    + " got " + typeName(tag.getTagNumber()));
            }
        }
    }

    /**
     * These values are the top two bits of the BER identifier octet. Unknown values are shown as
     * plain numbers.
     */
    protected static String tagClassName(int classNumber) {
        String tagClassName;
        switch (classNumber) {
            case APPLICATION:
                tagClassName = "APPLICATION";
                break;
            case UNIVERSAL:
                tagClassName = "UNIVERSAL";
                break;
            case CONTEXT:
                tagClassName = "CONTEXT";
                break;
            case PRIVATE:
                tagClassName = "PRIVATE";
                break;
            default:
                tagClassName = Integer.toString(classNumber);
        }
        return tagClassName;
    }

    protected static String tagingName(int mode) {
        String typeName;
        switch (mode) {
            case IMPLICIT:
                typeName = "IMPLICIT";
                break;
            case EXPLICIT:
                typeName = "EXPLICIT";
                break;
            case NONE:
                typeName = "NONE";
                break;
            default:
                typeName = Integer.toString(mode);
        }
        return typeName;
    }

    /**
     * -1 and 0 are not real tags here: they label "<various>" and "ANY". Unlisted numbers print as
     * digits.
     */
    protected static String typeName(int tagNumber) {
        String typeName;
        switch (tagNumber) {
            case -1:
                typeName = "<various>";
                break;
            case BOOLEAN:
                typeName = "BOOLEAN";
                break;
            case INTEGER:
                typeName = "INTEGER";
                break;
            case BIT_STRING:
                typeName = "BIT STRING";
                break;
            case OCTET_STRING:
                typeName = "OCTET STRING";
                break;
            case NULL:
                typeName = "NULL";
                break;
            case OBJECT_IDENTIFIER:
                typeName = "OBJECT IDENTIFIER";
                break;
            case OBJECT_DESCRIPTOR:
                typeName = "OBJECT DESCRIPTOR";
                break;
            case EXTERNAL:
                typeName = "EXTERNAL";
                break;
            case REAL:
                typeName = "REAL";
                break;
            case ENUMERATED:
                typeName = "ENUMERATED";
                break;
            case EMBEDDED_PDV:
                typeName = "EMBEDDED PDV";
                break;
            case UTF8String:
                typeName = "UTF8String";
                break;
            case SEQUENCE:
                typeName = "SEQUENCE";
                break;
            case SET:
                typeName = "SET";
                break;
            case PrintableString:
                typeName = "PrintableString";
                break;
            case T61String:
                typeName = "T61String";
                break;
            case IA5String:
                typeName = "IA5String";
                break;
            case UTCTime:
                typeName = "UTCTime";
                break;
            case GeneralizedTime:
                typeName = "GeneralizedTime";
                break;
            case GRAPHICSTR:
                typeName = "GRAPHICSTR";
                break;
            case VISIBLESTR:
                typeName = "VISIBLESTR";
                break;
            case GENERALSTR:
                typeName = "GENERALSTR";
                break;
            case UniversalString:
                typeName = "UNIVERSALSTR";
                break;
            case BMPString:
                typeName = "BMPSTR";
                break;
            case ANY:
                typeName = "ANY";
                break;
            default:
                typeName = Integer.toString(tagNumber);
                break;
        }
        return typeName;
    }

    protected static void incrementIndent() {
        indentLevel++;
    }

    protected static void decrementIndent() {
        indentLevel--;
    }

    /**
     * Static, so this switches logging for every ASN object at once.
     */
    public static void SetLogEnabled(boolean val) {
        logEnabled = val;
    }

    public static boolean GetLogEnabled() {
        return logEnabled;
    }

    public static void SetLogPrefix(String val) {
        logPrefix = val;
    }
} // AbstractAsnObject
