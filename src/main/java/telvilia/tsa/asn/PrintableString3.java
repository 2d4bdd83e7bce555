package telvilia.tsa.asn;

import telvilia.tsa.util.InternalErrorException;
import telvilia.tsa.util.UTIL;

public class PrintableString3 extends ByteStringBase {
    private final static byte SPACE = 32;
    private static boolean lenientCompare = false;

    // A table used when converting uppercase characters to lower case
    private static final byte lowerCaseTable[] = new byte[123];

    static {
        // Create table for converting to lowercase. All lowercase characters
        // maps to ASCII code.
        for (int i = 'A'; i <= 'Z'; i++)
            lowerCaseTable[i] = (byte) (i + 32);
        for (int i = 'a'; i <= 'z'; i++)
            lowerCaseTable[i] = (byte) i;
    }

    protected PrintableString3() {
        tag = Asn1Tag.PRINTABLE_STRING;
    }

    public PrintableString3(String inStr) {
        this();
        setValue(inStr);
    }

    // Returns the first index in bytes that is not a space.
    private static int skipSpaces(byte[] bytes, int start, int len) {
        for (; start < len; start++)
            if (bytes[start] != 32)
                break;

        return start;
    }


    public void setValue(Object obj) {
        bytes = UTIL.ToASCIIBytes((String) obj);
    }


    // Converts the specified byte to lowercase if it is a character.
    private static byte toLowerCase(byte inByte) {
        return inByte > 122 || inByte < 0 ? 0 : lowerCaseTable[inByte];
    }


    // Checks if the specified value is printable
    private static boolean isPrintableChar(int inValue) {
        if (inValue >= 65 && inValue <= 90)
            return true;

        if (inValue >= 97 && inValue <= 122)
            return true;

        if (inValue == 32)
            return true;

        if (inValue >= 39 && inValue <= 58)
            return inValue != 42;

        return inValue == 61 || inValue == 63;

    } // isPrintableChar

    public Object getValue() {
        return UTIL.ToASCIIString(bytes);
    }

    public boolean equals(Object inObj) {
        if (this == inObj)
            return true;

        if (!(inObj instanceof PrintableString3))
            return false;

        PrintableString3 printablestring = (PrintableString3) inObj;
        if (lenientCompare)
            return compareIgnoringSpaces(bytes, printablestring.bytes);
        else
            return UTIL.EqualsBlock(bytes, printablestring.bytes);
    } // equals

    // Compares two byte arrays ignoring case and multiple whitespaces.
    private static boolean compareIgnoringSpaces(byte first[], byte second[]) {
        int i = first.length;
        int j = second.length;

        int k = skipSpaces(first, 0, i);
        int l = skipSpaces(second, 0, j);
        try {
            int i1;
            int k1;
            for (i1 = k, k1 = l; i1 < i && k1 < j; k1++) {
                byte firstByte = first[i1];
                byte secondByte = second[k1];
                if (firstByte != secondByte) {
                    byte firstLower = toLowerCase(firstByte);
                    if (firstLower == 0 || (secondByte = toLowerCase(secondByte)) == 0)
                        return false;
                    if (firstLower != secondByte)
                        return false;
                } else if (firstByte == 32) {
                    i1 = skipSpaces(first, i1, i) - 1;
                    k1 = skipSpaces(second, k1, j) - 1;
                }
                i1++;
            }

            int j1 = skipSpaces(first, i1, i);
            int l1 = skipSpaces(second, k1, j);
            if (j1 != i || l1 != j)
                return false;
            return true;
        } catch (Exception exception) {
            throw new InternalErrorException("Unable to compare PrintableString: " + exception.toString());
        }

    } // compareIgnoringSpaces

    // Sets the lenient compare mode to the specified value.
    public static void setLenientCompare(boolean inFlag) {
        lenientCompare = inFlag;
    } // setLenientCompare

    // Returns true if the specified string contains only printable characters.
    // Returns false otherwise.
    public static boolean isPrintableString(String inStr) {
        char[] chars = inStr.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (!isPrintableChar(chars[i]))
                return false;

        return true;
    } // isPrintableString

    private PrintableString3(RuntimePermission runtimepermission) {
    }

    private static String describeClass(String classname) {
        PrintableString3 printablestring = new PrintableString3(
                new RuntimePermission(classname));
        return (printablestring.getClass()).getName();
    }

    public static String ToString() {
        return describeClass("-");
    }

} // class PrintableString3
