package telvilia.sig.smime;

import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.TypeMapper;
import telvilia.sig.asn.pkcs9.PKCS9Oids;
import telvilia.sig.asn.smime.SMIMECapabilityOids;

/**
 * When decoding a ContentInfo/SignedData or ContentInfo/EnvelopedData object, authenticated
 * attribute data has to be mapped to specific types.  That is done here.
 */
public class AuthAttrTypeMapper implements TypeMapper {

    private TypeMapper typeMapper = null;

    /** Create a new TypeMapper for content info. */
    public AuthAttrTypeMapper() {
        this(null);
    }

    /** Create a new TypeMapper for content info. */
    public AuthAttrTypeMapper(TypeMapper typeMapper) {
        this.typeMapper = typeMapper;
    }

    public Class getActualClass(ObjectIdentifier oid) {
        Class result = null;

        if (this.typeMapper != null) {
            result = this.typeMapper.getActualClass(oid);
        }

        if (result == null) {
            if (oid.equals(PKCS9Oids.contentTypeOid)) {
                result = (contentTypeClass == null) ? 
                            (contentTypeClass = classForName("telvilia.sig.asn.cms.ContentType")) : contentTypeClass;
            }
            else if (oid.equals(PKCS9Oids.messageDigestOid)) {
                result = (octetStringClass == null) ?
                            (octetStringClass = classForName("telvilia.sig.asn.OctetString")) : octetStringClass;
            }
            else if (oid.equals(PKCS9Oids.signingTimeOid)) {
                result = (timeClass == null) ?
                            (timeClass = classForName("telvilia.sig.asn.x509.Time")) : timeClass;
            }
            else if (oid.equals(SMIMECapabilityOids.SMIME_CAPABILITIES)) {
                result = (smimeInfosClass == null) ? 
                            (smimeInfosClass = classForName("telvilia.sig.asn.smime.SMIMEInfos")) : smimeInfosClass;
            }
        }

        return result;
    }

    static Class contentTypeClass = null;
    static Class octetStringClass = null;
    static Class timeClass = null;
    static Class smimeInfosClass = null;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
