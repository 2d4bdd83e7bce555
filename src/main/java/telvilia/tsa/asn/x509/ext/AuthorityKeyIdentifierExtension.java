package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.common.TaggedName;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;
import telvilia.tsa.util.UTIL;

/**
 * The AuthorityKeyIdentifier extension:
 * <pre>
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *    keyIdentifier             [0] KeyIdentifier OPTIONAL,
 *    authorityCertIssuer       [1] GeneralNames OPTIONAL,
 *    authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL }
 * </pre>
 */
public class AuthorityKeyIdentifierExtension extends V3Extension {

    public static final Asn1ObjectIdentifier authorityKeyIdentifierOid =
        new Asn1ObjectIdentifier("2.5.29.35", "AuthorityKeyIdentifier");

    private byte[] keyIdentifier;
    private GeneralNames authorityCertIssuer;
    private BigInteger authorityCertSerialNumber;

    public AuthorityKeyIdentifierExtension() {
    }

    public AuthorityKeyIdentifierExtension(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public void init(Asn1Type value) throws X509Exception {
        try {
            keyIdentifier = null;
            authorityCertIssuer = null;
            authorityCertSerialNumber = null;
            for (int i = 0; i < value.getComponentCount(); i++) {
                TaggedValue tv = (TaggedValue) value.getComponentAt(i);
                switch (tv.getTag().getNumber()) {
                    case 0:
                        tv.setTaggedType(Asn1Tag.OCTET_STRING);
                        keyIdentifier = (byte[]) ((Asn1Type) tv.getValue()).getValue();
                        break;
                    case 1:
                        authorityCertIssuer = new GeneralNames();
                        for (int k = 0; k < tv.getComponentCount(); k++)
                            authorityCertIssuer.addName(new TaggedName(tv.getComponentAt(k)));
                        break;
                    case 2:
                        tv.setTaggedType(Asn1Tag.INTEGER);
                        authorityCertSerialNumber = (BigInteger) ((Asn1Type) tv.getValue()).getValue();
                        break;
                    default:
                        throw new X509Exception("Invalid AuthorityKeyIdentifier tag " + tv.getTag().getNumber());
                }
            }
        } catch (CodingException e) {
            throw new X509Exception(e.getMessage());
        } catch (ClassCastException e) {
            throw new X509Exception("Invalid AuthorityKeyIdentifier: " + e.getMessage());
        }
    }

    public Asn1Type toAsn1Object() throws X509Exception {
        SequenceType seq = new SequenceType();
        if (keyIdentifier != null)
            seq.addComponent(new TaggedValue(0, new Asn1OctetString(keyIdentifier), true));
        if (authorityCertIssuer != null) {
            try {
                seq.addComponent(new TaggedValue(1, authorityCertIssuer.toAsn1Object(), true));
            } catch (CodingException e) {
                throw new X509Exception(e.getMessage());
            }
        }
        if (authorityCertSerialNumber != null)
            seq.addComponent(new TaggedValue(2, new Asn1Integer(authorityCertSerialNumber), true));
        return seq;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    public GeneralNames getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    public int hashCode() {
        return authorityKeyIdentifierOid.hashCode();
    }

    public Asn1ObjectIdentifier getOID() {
        return authorityKeyIdentifierOid;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (keyIdentifier != null)
            sb.append("keyIdentifier: ").append(UTIL.ToString(keyIdentifier));
        if (authorityCertIssuer != null)
            sb.append(sb.length() > 0 ? ", " : "").append("authorityCertIssuer: ").append(authorityCertIssuer);
        if (authorityCertSerialNumber != null)
            sb.append(sb.length() > 0 ? ", " : "").append("authorityCertSerialNumber: ").append(authorityCertSerialNumber);
        return sb.toString();
    }

    public static String ToString() {
        return AuthorityKeyIdentifierExtension.class.getName();
    }
}
