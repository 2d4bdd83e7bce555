package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A petition to search the registry, either for a list of registry ids or for a period.
 * <pre>
 *   &lt;RetrievalPetition&gt;&lt;RetrievalTarget&gt;
 *     &lt;RegistryIds&gt;&lt;RegistryId/&gt;+&lt;/RegistryIds&gt; | &lt;Period&gt;&lt;FromDateInclusive/&gt;&lt;ToDateInclusive/&gt;&lt;/Period&gt;
 *   &lt;/RetrievalTarget&gt;&lt;/RetrievalPetition&gt;
 * </pre>
 */
public class RetrievalPetition extends Petition {

    /** The sought registry ids; null when a period is sought. */
    protected List RegistryIdList;
    protected Date FromDateInclusive;
    protected Date ToDateInclusive;

    public RetrievalPetition(List registryidlist) throws NullPointerException {
        if (registryidlist == null) {
            throw new NullPointerException("null registryidlist");
        }
        this.RegistryIdList = registryidlist;
    }

    public RetrievalPetition(Date fromdateinclusive, Date todateinclusive) throws NullPointerException, IllegalArgumentException {
        if (fromdateinclusive == null) {
            throw new NullPointerException("null fromdateinclusive");
        }
        if (todateinclusive == null) {
            throw new NullPointerException("null todateinclusive");
        }
        if (todateinclusive.before(fromdateinclusive)) {
            throw new IllegalArgumentException("The period ends before it begins");
        }
        this.FromDateInclusive = fromdateinclusive;
        this.ToDateInclusive = todateinclusive;
    }

    RetrievalPetition(Element element) throws ApiXMLException {
        Element target = NRUtil.GetMandatoryChild(element, TAG_RetrievalTarget);
        Element ids = NRUtil.GetChild(target, TAG_RegistryIds);
        if (ids != null) {
            List list = NRUtil.GetChildren(ids, TAG_RegistryId);
            RegistryIdList = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                RegistryIdList.add(new RegistryId((Element) list.get(i)));
            }
        } else {
            Element period = NRUtil.GetMandatoryChild(target, TAG_Period);
            FromDateInclusive = NRUtil.GetChildDate(period, TAG_FromDateInclusive);
            ToDateInclusive = NRUtil.GetChildDate(period, TAG_ToDateInclusive);
            if (FromDateInclusive == null || ToDateInclusive == null) {
                throw new ApiXMLException("Incomplete Period in RetrievalPetition");
            }
        }
    }

    public List getRegistryIdList() {
        return RegistryIdList;
    }

    public Date getFromDateInclusive() {
        return FromDateInclusive;
    }

    public Date getToDateInclusive() {
        return ToDateInclusive;
    }

    public String getBaseLocalName() {
        return TAG_RetrievalPetition;
    }

    protected void appendContent(Element element) {
        Document doc = element.getOwnerDocument();
        Element target = NRUtil.CreateElement(doc, TAG_RetrievalTarget);
        target.appendChild(doc.createTextNode("\n"));
        if (RegistryIdList != null) {
            Element ids = NRUtil.CreateElement(doc, TAG_RegistryIds);
            ids.appendChild(doc.createTextNode("\n"));
            for (int i = 0; i < RegistryIdList.size(); i++) {
                NRUtil.Append(ids, ((RegistryId) RegistryIdList.get(i)).createElement(doc));
            }
            NRUtil.Append(target, ids);
        } else {
            Element period = NRUtil.CreateElement(doc, TAG_Period);
            period.appendChild(doc.createTextNode("\n"));
            NRUtil.AppendDate(period, TAG_FromDateInclusive, FromDateInclusive);
            NRUtil.AppendDate(period, TAG_ToDateInclusive, ToDateInclusive);
            NRUtil.Append(target, period);
        }
        NRUtil.Append(element, target);
    }
}
