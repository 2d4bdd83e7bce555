/*
 * Models the RC2 parameters sequence: an integer parameter version followed by the initialization
 * vector octets, added in schema order with neither field tagged nor optional. The getters return
 * these component objects, through which callers read or set both values.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.OctetString;
import telvilia.sig.asn.Sequence;

/**
 * <PRE>
 * Rc2Parameters ::= SEQUENCE {
 * rc2ParameterVersion INTEGER,
 * iv OCTET STRING (SIZE(8)) }
 * </PRE>
 */
public class Rc2Parameters extends Sequence {

    private AsnInteger rc2ParameterVersion = null;

    private OctetString iv = null;

    public Rc2Parameters() {
        super();
        rc2ParameterVersion = new AsnInteger("rc2ParameterVersion");
        addComponent(rc2ParameterVersion);

        iv = new OctetString("iv");
        addComponent(iv);
    }

    public Rc2Parameters(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * @return the iv
     */
    public OctetString getIv() {
        return iv;
    }

    /**
     * @return the rc2ParameterVersion
     */
    public AsnInteger getRc2ParameterVersion() {
        return rc2ParameterVersion;
    }
}
