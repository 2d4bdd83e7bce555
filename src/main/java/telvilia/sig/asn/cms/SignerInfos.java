/*
 * Holds a SET OF SignerInfo that passes its TypeMapper to each SignerInfo as it is added.
 * setTypeMapper must come before adding, since entries already in the set keep the mapper they
 * were given.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.SetOf;
import telvilia.sig.asn.TypeMapper;

/**
 * <PRE>
 * SignerInfos ::= SET OF SignerInfo
 * </PRE>
 */
public class SignerInfos extends SetOf {

	private TypeMapper typeMapper = null;
	
    public SignerInfos() {
		super();
		setComponentClass((signerInfoClass == null ? (signerInfoClass = classForName("telvilia.sig.asn.cms.SignerInfo"))
				: signerInfoClass));
	}

    public SignerInfos(String identifier) {
		this();
		setIdentifier(identifier);
	}

	public void addComponent(AsnObject component) {
		super.addComponent(component);
	
		// The component must be a SignerInfo or the cast throws; the current mapper, null if never
		// set, is handed on.
		SignerInfo signerInfo = (SignerInfo)component;
		signerInfo.setTypeMapper(typeMapper);
	}	
	
	public SignerInfo getSignerInfo(int index) {
		return (SignerInfo) getComponentAt(index);
	}
	
	/**
	 * @param typeMapper the typeMapper to set
	 */
	public void setTypeMapper(TypeMapper typeMapper) {
		this.typeMapper = typeMapper;
	}

	 static Class signerInfoClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
