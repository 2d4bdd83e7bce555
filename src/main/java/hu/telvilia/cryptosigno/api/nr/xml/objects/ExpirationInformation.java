package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The date on which an item of the registry expires.
 * <pre>
 *   &lt;ExpirationInformation&gt;&lt;RegistryId/&gt;&lt;ExpirationDate/&gt;&lt;/ExpirationInformation&gt;
 * </pre>
 */
public class ExpirationInformation implements NR_XMLStructure {

    protected RegistryId RegistryId;
    protected Date ExpirationDate;

    public ExpirationInformation(RegistryId registryid, Date expirationdate) throws NullPointerException {
        if (registryid == null) {
            throw new NullPointerException("null registryid");
        }
        if (expirationdate == null) {
            throw new NullPointerException("null expirationdate");
        }
        this.RegistryId = registryid;
        this.ExpirationDate = expirationdate;
    }

    public ExpirationInformation(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_ExpirationInformation);
        this.RegistryId = new RegistryId(NRUtil.GetMandatoryChild(element, TAG_RegistryId));
        this.ExpirationDate = NRUtil.GetChildDate(element, TAG_ExpirationDate);
        if (ExpirationDate == null) {
            throw new ApiXMLException("No ExpirationDate in ExpirationInformation");
        }
    }

    public RegistryId getRegistryId() {
        return RegistryId;
    }

    public Date getExpirationDate() {
        return ExpirationDate;
    }

    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_ExpirationInformation);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(e, RegistryId.createElement(doc));
        NRUtil.AppendDate(e, TAG_ExpirationDate, ExpirationDate);
        return e;
    }
}
