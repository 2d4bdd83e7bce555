/*
 * Base type for attribute values. Every method except getName throws InternalError unless a
 * subclass overrides it. getName works only after getAttributeType is overridden.
 */
package telvilia.tsa.asn.common;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;

public class AttributeValue implements Asn1Convertible {

    public String getName() {
        return getAttributeType().getName();
    }

    public Asn1ObjectIdentifier getAttributeType() {
        throw new InternalError("abstract method");
    }

    public void decode(Asn1Type value) throws CodingException {
        throw new InternalError("abstract method");
    }

    public Asn1Type toAsn1Object() throws CodingException {
        throw new InternalError("abstract method");
    }

    public String toString() {
        throw new InternalError("abstract method");
    }
}
