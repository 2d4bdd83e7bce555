/*
 * Common type for certificate identifiers, each reporting a type code from these constants; in
 * this package IssuerAndSerialNumber returns 0 and SubjectKeyIdentifier returns 1.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.Asn1Convertible;


public interface RecipientIdentifier extends Asn1Convertible {

    public static final int ISSUER_AND_SERIAL_NUMBER = 0;

    public static final int SUBJECT_KEY_IDENTIFIER = 1;

    public static final int CHOICE_TWO = 2;

    public static final int CHOICE_THREE = 3;

    public static final int CHOICE_FOUR = 4;

    public int hashCode();
    public String getTypeName();
    public int getType();
    public boolean equals(Object obj);
    public String toString();
}
