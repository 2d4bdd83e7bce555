package telvilia.sig.asn.cms;

import telvilia.sig.asn.OctetString;

/**
 * <PRE>
 * id-data           OBJECT IDENTIFIER ::= { iso(1) 
 *                         member-body(2) us(840) 
 *                         rsadsi(113549) 
 *                         pkcs(1) pkcs7(7) 1 }
 * Data ::= OCTET STRING
 *
 * </PRE>
 */
public class DataOctets extends OctetString {

    /**
     * Octets of the data content type. CmsOids.DATA holds the OID shown above.
     */
    public DataOctets() {
        super();
    }

    public DataOctets(String identifier) {
        this();
        setIdentifier(identifier);
    }
}
