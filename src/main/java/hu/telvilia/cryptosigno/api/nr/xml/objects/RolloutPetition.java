package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.nr.NRUtil;

import org.w3c.dom.Element;

/**
 * A RolloutPetition: the Petition that names one item of the registry.
 * <pre>
 *   &lt;RolloutPetition&gt;&lt;Target&gt;&lt;RegistryId/&gt;&lt;/Target&gt;&lt;/RolloutPetition&gt;
 * </pre>
 */
public class RolloutPetition extends Petition {

    protected RegistryId RegistryId;

    public RolloutPetition(RegistryId registryid) throws NullPointerException {
        if (registryid == null) {
            throw new NullPointerException("null registryid");
        }
        this.RegistryId = registryid;
    }

    public RegistryId getRegistryId() {
        return RegistryId;
    }

    public String getBaseLocalName() {
        return TAG_RolloutPetition;
    }

    protected void appendContent(Element element) {
        NRUtil.Append(element, CreateTarget(element.getOwnerDocument(), RegistryId));
    }
}
