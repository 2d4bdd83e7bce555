package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.StringTokenizer;

import telvilia.tsa.util.UTIL;

/**
 * The OBJECT IDENTIFIER type. The value is the dotted string; an identifier may carry a name
 * and a short name (such as "CN"), which are remembered for its OID by the constructors that
 * take them, so that decoded identifiers print with them too.
 */
public class Asn1ObjectIdentifier extends Asn1Type {

    /** OID string to the identifier that was registered with names for it. */
    private static final Hashtable known = new Hashtable();

    public static final Asn1ObjectIdentifier commonName = new Asn1ObjectIdentifier("2.5.4.3", "commonName", "CN");
    public static final Asn1ObjectIdentifier surname = new Asn1ObjectIdentifier("2.5.4.4", "surname", "SURNAME");
    public static final Asn1ObjectIdentifier serialNumber = new Asn1ObjectIdentifier("2.5.4.5", "serialNumber", "SERIALNUMBER");
    public static final Asn1ObjectIdentifier countryName = new Asn1ObjectIdentifier("2.5.4.6", "countryName", "C");
    public static final Asn1ObjectIdentifier localityName = new Asn1ObjectIdentifier("2.5.4.7", "localityName", "L");
    public static final Asn1ObjectIdentifier stateOrProvinceName = new Asn1ObjectIdentifier("2.5.4.8", "stateOrProvinceName", "ST");
    public static final Asn1ObjectIdentifier streetAddress = new Asn1ObjectIdentifier("2.5.4.9", "streetAddress", "STREET");
    public static final Asn1ObjectIdentifier organizationName = new Asn1ObjectIdentifier("2.5.4.10", "organizationName", "O");
    public static final Asn1ObjectIdentifier organizationalUnitName = new Asn1ObjectIdentifier("2.5.4.11", "organizationalUnitName", "OU");
    public static final Asn1ObjectIdentifier title = new Asn1ObjectIdentifier("2.5.4.12", "title", "T");
    public static final Asn1ObjectIdentifier givenName = new Asn1ObjectIdentifier("2.5.4.42", "givenName", "GIVENNAME");
    public static final Asn1ObjectIdentifier uniqueIdentifier = new Asn1ObjectIdentifier("2.5.4.45", "uniqueIdentifier", "UNIQUEIDENTIFIER");
    public static final Asn1ObjectIdentifier domainComponent = new Asn1ObjectIdentifier("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
    public static final Asn1ObjectIdentifier userId = new Asn1ObjectIdentifier("0.9.2342.19200300.100.1.1", "userId", "UID");
    public static final Asn1ObjectIdentifier emailAddress = new Asn1ObjectIdentifier("1.2.840.113549.1.9.1", "emailAddress", "EMAILADDRESS");

    public static final Asn1ObjectIdentifier pkcs7_signedData = new Asn1ObjectIdentifier("1.2.840.113549.1.7.2", "signedData");
    public static final Asn1ObjectIdentifier cms_signedData = pkcs7_signedData;
    public static final Asn1ObjectIdentifier contentType = new Asn1ObjectIdentifier("1.2.840.113549.1.9.3", "contentType");
    public static final Asn1ObjectIdentifier messageDigest = new Asn1ObjectIdentifier("1.2.840.113549.1.9.4", "messageDigest");
    public static final Asn1ObjectIdentifier signingTime = new Asn1ObjectIdentifier("1.2.840.113549.1.9.5", "signingTime");
    public static final Asn1ObjectIdentifier signingCertificate = new Asn1ObjectIdentifier("1.2.840.113549.1.9.16.2.12", "id-aa-signingCertificate");
    public static final Asn1ObjectIdentifier signingCertificateV2 = new Asn1ObjectIdentifier("1.2.840.113549.1.9.16.2.47", "id-aa-signingCertificateV2");
    public static final Asn1ObjectIdentifier tstInfo = new Asn1ObjectIdentifier("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

    private String oid;
    private String name;
    private String abbreviation;

    protected Asn1ObjectIdentifier() {
        tag = Asn1Tag.OBJECT_IDENTIFIER;
    }

    public Asn1ObjectIdentifier(String oid) {
        this();
        setValue(oid);
    }

    public Asn1ObjectIdentifier(String oid, String name) {
        this(oid, name, null);
    }

    public Asn1ObjectIdentifier(String oid, String name, String abbreviation) {
        this(oid);
        this.name = name == null || name.length() == 0 ? null : name;
        this.abbreviation = abbreviation;
        if (this.name != null || abbreviation != null) {
            Asn1ObjectIdentifier old = (Asn1ObjectIdentifier) known.get(oid);
            // A later registration keeps the parts that it does not give.
            if (old != null) {
                if (this.name == null) this.name = old.name;
                if (this.abbreviation == null) this.abbreviation = old.abbreviation;
            }
            known.put(oid, this);
        }
    }

    /** True if a short name is known for the given OID string. */
    public static boolean IsKnownName(String oid) {
        Asn1ObjectIdentifier o = (Asn1ObjectIdentifier) known.get(oid);
        return o != null && o.abbreviation != null;
    }

    /** The dotted form of the identifier. */
    public String getOID() {
        return oid;
    }

    /** The name of the identifier, or its dotted form if none is known. */
    public String getName() {
        if (name != null)
            return name;
        Asn1ObjectIdentifier o = (Asn1ObjectIdentifier) known.get(oid);
        return o != null && o.name != null ? o.name : oid;
    }

    /** The short name of the identifier, or its dotted form if none is known. */
    public String getAbbreviation() {
        if (abbreviation != null)
            return abbreviation;
        Asn1ObjectIdentifier o = (Asn1ObjectIdentifier) known.get(oid);
        return o != null && o.abbreviation != null ? o.abbreviation : oid;
    }

    public String getNameAndOID() {
        String n = getName();
        return n.equals(oid) ? oid : n + " (" + oid + ")";
    }

    public void setValue(Object value) {
        String s = (String) value;
        // Checks the dotted form now rather than at encoding time.
        toContent(s);
        oid = s;
    }

    public Object getValue() {
        return oid;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Asn1ObjectIdentifier))
            return false;
        return oid != null && oid.equals(((Asn1ObjectIdentifier) other).oid);
    }

    public int hashCode() {
        return oid == null ? 0 : oid.hashCode();
    }

    private static byte[] toContent(String s) {
        StringTokenizer st = new StringTokenizer(s, ".");
        if (st.countTokens() < 2)
            throw new IllegalArgumentException("Invalid object identifier: " + s);
        try {
            BigInteger first = new BigInteger(st.nextToken());
            BigInteger second = new BigInteger(st.nextToken());
            if (first.signum() < 0 || first.intValue() > 2 || second.signum() < 0
                    || (first.intValue() < 2 && second.intValue() >= 40))
                throw new IllegalArgumentException("Invalid object identifier: " + s);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeArc(first.multiply(BigInteger.valueOf(40)).add(second), out);
            while (st.hasMoreTokens()) {
                BigInteger arc = new BigInteger(st.nextToken());
                if (arc.signum() < 0)
                    throw new IllegalArgumentException("Invalid object identifier: " + s);
                writeArc(arc, out);
            }
            return out.toByteArray();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid object identifier: " + s);
        }
    }

    private static void writeArc(BigInteger arc, ByteArrayOutputStream out) {
        int bits = Math.max(arc.bitLength(), 1);
        for (int shift = ((bits - 1) / 7) * 7; shift >= 0; shift -= 7) {
            int b = arc.shiftRight(shift).intValue() & 0x7f;
            out.write(shift > 0 ? b | 0x80 : b);
        }
    }

    protected void encode(OutputStream stream) throws IOException {
        stream.write(toContent(oid));
    }

    protected void decode(int length, InputStream stream) throws IOException, CodingException {
        if (length <= 0)
            throw new CodingException("Invalid OBJECT IDENTIFIER length: " + length);
        byte[] content = new byte[length];
        UTIL.FillArray(content, stream);
        StringBuffer sb = new StringBuffer();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < length; i++) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7f));
            if ((content[i] & 0x80) != 0) {
                if (i == length - 1)
                    throw new CodingException("Truncated OBJECT IDENTIFIER");
                continue;
            }
            if (first) {
                int x = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(x).append('.').append(arc.subtract(BigInteger.valueOf(40L * x)));
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        oid = sb.toString();
    }

    public String toString() {
        return super.toString() + getNameAndOID();
    }

    public static String ToString() {
        return Asn1ObjectIdentifier.class.getName();
    }
}
