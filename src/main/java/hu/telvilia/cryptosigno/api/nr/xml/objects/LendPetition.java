package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.nr.NRUtil;

import org.w3c.dom.Element;

/**
 * A LendPetition: the Petition that names one item of the registry.
 * <pre>
 *   &lt;LendPetition&gt;&lt;Target&gt;&lt;RegistryId/&gt;&lt;/Target&gt;&lt;/LendPetition&gt;
 * </pre>
 */
public class LendPetition extends Petition {

    protected RegistryId RegistryId;

    public LendPetition(RegistryId registryid) throws NullPointerException {
        if (registryid == null) {
            throw new NullPointerException("null registryid");
        }
        this.RegistryId = registryid;
    }

    public RegistryId getRegistryId() {
        return RegistryId;
    }

    public String getBaseLocalName() {
        return TAG_LendPetition;
    }

    protected void appendContent(Element element) {
        NRUtil.Append(element, CreateTarget(element.getOwnerDocument(), RegistryId));
    }
}
