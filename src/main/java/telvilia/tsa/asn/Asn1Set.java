package telvilia.tsa.asn;

import java.io.IOException;
import java.io.OutputStream;

public class Asn1Set extends Asn1Sequence {
    protected boolean sorted = false;

    public Asn1Set() {
        this(false);
    }

    public Asn1Set(boolean inSorted) {
        sorted = inSorted;
        tag = Asn1Tag.SET;
        constructed = true;
    }

    private static void sortEncodings(byte abyte0[][]) {
        int i = abyte0.length;
        boolean flag;
        do {
            flag = false;
            for (int j = 1; j < i; j++) {
                if (compareEncodings(abyte0[j - 1], abyte0[j]))
                    continue;
                flag = true;
                byte abyte1[] = abyte0[j - 1];
                abyte0[j - 1] = abyte0[j];
                abyte0[j] = abyte1;
            }

        } while (flag);
    }

    private static boolean compareEncodings(byte abyte0[], byte abyte1[]) {
        int i = abyte0.length;
        if (i > abyte1.length)
            i = abyte1.length;
        for (int j = 0; j < i; j++)
            if (abyte0[j] != abyte1[j])
                return (abyte0[j] & 0xff) > (abyte1[j] & 0xff);

        return abyte0.length >= abyte1.length;
    }

    protected void encode(OutputStream outStream) throws IOException {
        if (!sorted) {
            super.encode(outStream);
            return;
        }
        byte abyte0[][] = new byte[count][];
        if (ascending) {
            int i = 0;
            for (int k = 0; k < count; k++) {
                ReversedByteArrayOutputStream reversedbytearrayoutputstream = new ReversedByteArrayOutputStream(1024);
                DerCodec.encodeTo(items[k], reversedbytearrayoutputstream, false);
                reversedbytearrayoutputstream.flush();
                abyte0[i++] = reversedbytearrayoutputstream.toByteArray();
            }

        } else {
            int j = 0;
            for (int l = count - 1; l >= 0; l--) {
                ReversedByteArrayOutputStream reversedbytearrayoutputstream1 = new ReversedByteArrayOutputStream(1024);
                DerCodec.encodeObject(items[l], reversedbytearrayoutputstream1);
                reversedbytearrayoutputstream1.flush();
                abyte0[j++] = reversedbytearrayoutputstream1.toByteArray();
            }

        }
        sortEncodings(abyte0);
        for (int i1 = 0; i1 < abyte0.length; i1++)
            outStream.write(abyte0[i1]);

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
