/*
 * Represents an ASN.1 SET, encoded like its parent sequence unless it was constructed as sorted. A
 * sorted set encodes each component separately and orders those encodings with a bubble sort using
 * an unsigned byte comparison. It then writes the encodings one after another.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.OutputStream;

public class Asn1Set extends Asn1Sequence {
    /**
     * Fixed at construction. When false, encode defers entirely to the parent's component order.
     */
    protected boolean sorted = false;

    public Asn1Set() {
        this(false);
    }

    public Asn1Set(boolean inSorted) {
        sorted = inSorted;
        tag = Asn1Tag.SET;
        constructed = true;
    }

    /**
     * Repeats passes until a pass makes no swap. A pair is swapped only when compareEncodings
     * returns false for it, so each earlier encoding ends up greater than or equal to the next.
     */
    private static void sortEncodings(byte encodings[][]) {
        int i = encodings.length;
        boolean swapped;
        do {
            swapped = false;
            for (int j = 1; j < i; j++) {
                if (compareEncodings(encodings[j - 1], encodings[j]))
                    continue;
                swapped = true;
                byte swap[] = encodings[j - 1];
                encodings[j - 1] = encodings[j];
                encodings[j] = swap;
            }

        } while (swapped);
    }

    /**
     * Returns true when first >= second, comparing bytes unsigned; when one array is a prefix of
     * the other, the shorter counts as smaller. Example: 0x80 against 0x7F gives true. Equal
     * arrays also give true, so duplicates never swap and the sort terminates.
     */
    private static boolean compareEncodings(byte first[], byte second[]) {
        int i = first.length;
        if (i > second.length)
            i = second.length;
        for (int j = 0; j < i; j++)
            if (first[j] != second[j])
                return (first[j] & 0xff) > (second[j] & 0xff);

        return first.length >= second.length;
    }

    protected void encode(OutputStream outStream) throws IOException {
        if (!sorted) {
            super.encode(outStream);
            return;
        }
        // Both branches below only fill this array, and their fill order doesn't affect the output
        // because the array is sorted afterwards.
        byte encodings[][] = new byte[count][];
        if (ascending) {
            int i = 0;
            for (int k = 0; k < count; k++) {
                ReversedByteArrayOutputStream buffer = new ReversedByteArrayOutputStream(1024);
                DerCodec.encodeTo(items[k], buffer, false);
                buffer.flush();
                encodings[i++] = buffer.toByteArray();
            }

        } else {
            int j = 0;
            for (int l = count - 1; l >= 0; l--) {
                ReversedByteArrayOutputStream buffer = new ReversedByteArrayOutputStream(1024);
                DerCodec.encodeObject(items[l], buffer);
                buffer.flush();
                encodings[j++] = buffer.toByteArray();
            }

        }
        sortEncodings(encodings);
        for (int i1 = 0; i1 < encodings.length; i1++)
            outStream.write(encodings[i1]);

        outStream.flush();
    }


    public String toString() {
        return super.toString() + count + " components";
    }

    private Asn1Set(RuntimePermission runtimepermission) {
    }

    private static String describeClass(String classname) {
        Asn1Set asn1set = new Asn1Set(new RuntimePermission(classname));
        return (asn1set.getClass()).getName();
    }

    public static String ToString() {
        return describeClass("-");
    }

} // class Asn1Set
