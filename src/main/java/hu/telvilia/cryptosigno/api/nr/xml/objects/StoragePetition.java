package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.nr.NRUtil;

import org.w3c.dom.Element;

/**
 * A StoragePetition: the Petition that names one item of the registry.
 * <pre>
 *   &lt;StoragePetition&gt;&lt;Target&gt;&lt;RegistryId/&gt;&lt;/Target&gt;&lt;/StoragePetition&gt;
 * </pre>
 */
public class StoragePetition extends Petition {

    protected RegistryId RegistryId;

    public StoragePetition(RegistryId registryid) throws NullPointerException {
        if (registryid == null) {
            throw new NullPointerException("null registryid");
        }
        this.RegistryId = registryid;
    }

    public RegistryId getRegistryId() {
        return RegistryId;
    }

    public String getBaseLocalName() {
        return TAG_StoragePetition;
    }

    protected void appendContent(Element element) {
        NRUtil.Append(element, CreateTarget(element.getOwnerDocument(), RegistryId));
    }
}
