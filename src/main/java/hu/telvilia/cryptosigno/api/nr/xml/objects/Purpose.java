package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The purpose of a token: a petition, an affirmation or a notification. In XML the purpose is
 * wrapped in an element named after its kind:
 * <pre>
 *   &lt;Petition&gt;&lt;StoragePetition&gt;...&lt;/StoragePetition&gt;&lt;/Petition&gt;
 * </pre>
 */
public abstract class Purpose implements NR_XMLStructure {

    /** Local name of the wrapper element: Petition, Affirmation or Notification. */
    public abstract String getKindLocalName();

    /** Local name of the purpose element itself, e.g. StoragePetition. */
    public abstract String getBaseLocalName();

    /** Appends the content of the purpose element. */
    protected abstract void appendContent(Element element);

    /** The wrapper element with the purpose element in it. */
    public Element createElement(Document doc) {
        Element kind = NRUtil.CreateElement(doc, getKindLocalName());
        kind.appendChild(doc.createTextNode("\n"));
        Element e = NRUtil.CreateElement(doc, getBaseLocalName());
        e.appendChild(doc.createTextNode("\n"));
        appendContent(e);
        NRUtil.Append(kind, e);
        return kind;
    }

    /** A Target element holding the registry id, as the petitions and affirmations write it. */
    protected static Element CreateTarget(Document doc, RegistryId registryid) {
        Element target = NRUtil.CreateElement(doc, TAG_Target);
        target.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(target, registryid.createElement(doc));
        return target;
    }

    /** The registry id in the Target child of a purpose element. */
    protected static RegistryId ReadTarget(Element element) throws ApiXMLException {
        Element target = NRUtil.GetMandatoryChild(element, TAG_Target);
        return new RegistryId(NRUtil.GetMandatoryChild(target, TAG_RegistryId));
    }

    /**
     * Reads a purpose from its wrapper element (Petition, Affirmation or Notification).
     *
     * @throws ApiXMLException if the element is no known purpose
     */
    public static Purpose Parse(Element kind) throws ApiXMLException {
        if (kind == null || !NAMESPACE_SPEC_EANR.equals(kind.getNamespaceURI())) {
            throw new ApiXMLException("No EANR purpose element");
        }
        Element e = NRUtil.GetFirstChildElement(kind);
        if (e == null || !NAMESPACE_SPEC_EANR.equals(e.getNamespaceURI())) {
            throw new ApiXMLException("Empty purpose: " + kind.getLocalName());
        }
        String kindname = kind.getLocalName();
        String name = e.getLocalName();
        if (TAG_Petition.equals(kindname)) {
            if (TAG_StoragePetition.equals(name)) return new StoragePetition(ReadTarget(e));
            if (TAG_LendPetition.equals(name)) return new LendPetition(ReadTarget(e));
            if (TAG_RolloutPetition.equals(name)) return new RolloutPetition(ReadTarget(e));
            if (TAG_RetrievalPetition.equals(name)) return new RetrievalPetition(e);
        } else if (TAG_Affirmation.equals(kindname)) {
            if (TAG_RolloutAffirmation.equals(name)) return new RolloutAffirmation(ReadTarget(e));
        } else if (TAG_Notification.equals(kindname)) {
            if (TAG_ValidityPeriodNotification.equals(name)) return new ValidityPeriodNotification(e);
        }
        throw new ApiXMLException("Unknown purpose: " + kindname + "/" + name);
    }
}
