package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.nr.NRUtil;

import org.w3c.dom.Element;

/**
 * A RolloutAffirmation: the Affirmation that names one item of the registry.
 * <pre>
 *   &lt;RolloutAffirmation&gt;&lt;Target&gt;&lt;RegistryId/&gt;&lt;/Target&gt;&lt;/RolloutAffirmation&gt;
 * </pre>
 */
public class RolloutAffirmation extends Affirmation {

    protected RegistryId RegistryId;

    public RolloutAffirmation(RegistryId registryid) throws NullPointerException {
        if (registryid == null) {
            throw new NullPointerException("null registryid");
        }
        this.RegistryId = registryid;
    }

    public RegistryId getRegistryId() {
        return RegistryId;
    }

    public String getBaseLocalName() {
        return TAG_RolloutAffirmation;
    }

    protected void appendContent(Element element) {
        NRUtil.Append(element, CreateTarget(element.getOwnerDocument(), RegistryId));
    }
}
