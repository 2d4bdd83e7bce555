/*
 * Wraps an ASN.1 IA5 string. setValue turns a String into bytes through UTIL, getValue converts
 * the stored bytes back, and the protected constructor sets the tag.
 */
package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

public class IA5String3 extends ByteStringBase {
    protected IA5String3() {
        tag = Asn1Tag.IA5_STRING;
    }

    public IA5String3(String inStr) {
        this();
        setValue(inStr);
    }

    public void setValue(Object obj) {
        bytes = UTIL.ToASCIIBytes((String) obj);
    }

    public Object getValue() {
        return UTIL.ToASCIIString(bytes);
    }

    private IA5String3(RuntimePermission runtimepermission) {
    }

    private static String describeClass(String classname) {
        IA5String3 ia5string = new IA5String3(new RuntimePermission(classname));
        return (ia5string.getClass()).getName();
    }

    /**
     * Returns this class's runtime name. It builds an instance through the private constructor,
     * which sets no tag or value.
     */
    public static String ToString() {
        return describeClass("-");
    }
}
