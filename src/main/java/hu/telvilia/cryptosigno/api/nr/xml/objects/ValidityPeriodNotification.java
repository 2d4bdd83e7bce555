package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Notifies that items of the registry expire.
 * <pre>
 *   &lt;ValidityPeriodNotification&gt;&lt;ExpirationInformations&gt;&lt;ExpirationInformation/&gt;*
 *   &lt;/ExpirationInformations&gt;&lt;/ValidityPeriodNotification&gt;
 * </pre>
 */
public class ValidityPeriodNotification extends Notification {

    /** List of ExpirationInformation. */
    protected List ExpirationInformationList;

    public ValidityPeriodNotification(List expirationinformationlist) throws NullPointerException {
        if (expirationinformationlist == null) {
            throw new NullPointerException("null expirationinformationlist");
        }
        this.ExpirationInformationList = expirationinformationlist;
    }

    ValidityPeriodNotification(Element element) throws ApiXMLException {
        Element infos = NRUtil.GetMandatoryChild(element, TAG_ExpirationInformations);
        List list = NRUtil.GetChildren(infos, TAG_ExpirationInformation);
        ExpirationInformationList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            ExpirationInformationList.add(new ExpirationInformation((Element) list.get(i)));
        }
    }

    public List getExpirationInformationList() {
        return ExpirationInformationList;
    }

    public ExpirationInformation getExpirationInformationAt(int i) {
        return (ExpirationInformation) ExpirationInformationList.get(i);
    }

    public String getBaseLocalName() {
        return TAG_ValidityPeriodNotification;
    }

    protected void appendContent(Element element) {
        Document doc = element.getOwnerDocument();
        Element infos = NRUtil.CreateElement(doc, TAG_ExpirationInformations);
        infos.appendChild(doc.createTextNode("\n"));
        for (int i = 0; i < ExpirationInformationList.size(); i++) {
            NRUtil.Append(infos, getExpirationInformationAt(i).createElement(doc));
        }
        NRUtil.Append(element, infos);
    }
}
