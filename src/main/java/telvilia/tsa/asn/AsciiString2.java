/*
 * Wraps an ASN.1 ASCII string. setValue turns a String into bytes through UTIL, getValue turns the
 * stored bytes back, and the protected constructor sets the tag. Any non-String passed to setValue
 * fails its cast.
 */
package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

public class AsciiString2 extends ByteStringBase {
    protected AsciiString2() {
        tag = Asn1Tag.ASCII_STRING;
    }

    public AsciiString2(String s) {
        this();
        setValue(s);
    }

    public void setValue(Object obj) {
        bytes = UTIL.ToASCIIBytes((String) obj);
    }

    public Object getValue() {
        return UTIL.ToASCIIString(bytes);
    }

    private AsciiString2(RuntimePermission runtimepermission) {
    }

    private static String describeClass(String classname) {
        AsciiString2 asciistring = new AsciiString2(new RuntimePermission(classname));
        return (asciistring.getClass()).getName();
    }

    /**
     * Returns this class's runtime name. It builds an instance through the private constructor,
     * which sets no tag or value.
     */
    public static String ToString() {
        return describeClass("-");
    }
}
