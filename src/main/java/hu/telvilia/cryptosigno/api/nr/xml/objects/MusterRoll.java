package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The entry of the data in the data owner's registry (muster roll).
 * <pre>
 *   &lt;MusterRoll&gt;&lt;RegistryId/&gt;? &lt;RegistryDate/&gt;? &lt;ReceivedAt/&gt;? &lt;ReceiveMethod/&gt;?
 *     &lt;DeliveryNumber/&gt;? (&lt;OnlineSendIn/&gt;|&lt;OfflineSendIn/&gt;)? &lt;MusterRollNumber/&gt;?
 *     &lt;NumberOfAttachments/&gt; &lt;Labelling/&gt;? &lt;Description/&gt;? &lt;Keywords&gt;&lt;Keyword/&gt;*&lt;/Keywords&gt;?
 *     &lt;ExpirationDate/&gt;? &lt;AcceptanceDate/&gt;?
 *   &lt;/MusterRoll&gt;
 * </pre>
 */
public class MusterRoll implements NR_XMLStructure {

    protected RegistryId RegistryId;
    protected Date RegistryDate;
    protected Date ReceivedAt;
    protected String ReceiveMethod;
    protected String DeliveryNumber;
    protected Forwarding SendIn;
    protected String MusterRollNumber;
    protected int NumberOfAttachments;
    protected String Labelling;
    protected String Description;
    /** List of String. */
    protected List KeywordList;
    protected Date ExpirationDate;
    protected Date AcceptanceDate;

    public MusterRoll() {
    }

    public MusterRoll(RegistryId registryid) {
        this.RegistryId = registryid;
    }

    public MusterRoll(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_MusterRoll);
        Element rid = NRUtil.GetChild(element, TAG_RegistryId);
        if (rid != null) {
            RegistryId = new RegistryId(rid);
        }
        RegistryDate = NRUtil.GetChildDate(element, TAG_RegistryDate);
        ReceivedAt = NRUtil.GetChildDate(element, TAG_ReceivedAt);
        ReceiveMethod = NRUtil.GetChildText(element, TAG_ReceiveMethod);
        DeliveryNumber = NRUtil.GetChildText(element, TAG_DeliveryNumber);
        SendIn = Forwarding.Read(element, TAG_OnlineSendIn, TAG_OfflineSendIn);
        MusterRollNumber = NRUtil.GetChildText(element, TAG_MusterRollNumber);
        try {
            setNumberOfAttachments(NRUtil.GetChildText(element, TAG_NumberOfAttachments));
        } catch (IllegalArgumentException e) {
            throw new ApiXMLException("Bad NumberOfAttachments", e);
        }
        Labelling = NRUtil.GetChildText(element, TAG_Labelling);
        Description = NRUtil.GetChildText(element, TAG_Description);
        Element keywords = NRUtil.GetChild(element, TAG_Keywords);
        if (keywords != null) {
            KeywordList = new ArrayList();
            List list = NRUtil.GetChildren(keywords, TAG_Keyword);
            for (int i = 0; i < list.size(); i++) {
                KeywordList.add(NRUtil.GetText((Element) list.get(i)));
            }
        }
        ExpirationDate = NRUtil.GetChildDate(element, TAG_ExpirationDate);
        AcceptanceDate = NRUtil.GetChildDate(element, TAG_AcceptanceDate);
    }

    public RegistryId getRegistryId() { return RegistryId; }
    public void setRegistryId(RegistryId registryid) { this.RegistryId = registryid; }
    public Date getRegistryDate() { return RegistryDate; }
    public void setRegistryDate(Date registrydate) { this.RegistryDate = registrydate; }
    public Date getReceivedAt() { return ReceivedAt; }
    public void setReceivedAt(Date receivedat) { this.ReceivedAt = receivedat; }
    public String getReceiveMethod() { return ReceiveMethod; }
    public void setReceiveMethod(String receivemethod) { this.ReceiveMethod = receivemethod; }
    public String getDeliveryNumber() { return DeliveryNumber; }
    public void setDeliveryNumber(String deliverynumber) { this.DeliveryNumber = deliverynumber; }
    public Forwarding getSendIn() { return SendIn; }
    public void setSendIn(Forwarding sendin) { this.SendIn = sendin; }
    public String getMusterRollNumber() { return MusterRollNumber; }
    public void setMusterRollNumber(String musterrollnumber) { this.MusterRollNumber = musterrollnumber; }
    public int getNumberOfAttachments() { return NumberOfAttachments; }
    public String getLabelling() { return Labelling; }
    public void setLabelling(String labelling) { this.Labelling = labelling; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { this.Description = description; }
    public List getKeywordList() { return KeywordList; }
    public void setKeywordList(List keywordlist) { this.KeywordList = keywordlist; }
    public Date getExpirationDate() { return ExpirationDate; }
    public void setExpirationDate(Date expirationdate) { this.ExpirationDate = expirationdate; }
    public Date getAcceptanceDate() { return AcceptanceDate; }
    public void setAcceptanceDate(Date acceptancedate) { this.AcceptanceDate = acceptancedate; }

    public void setNumberOfAttachments(int numberofattachments) throws IllegalArgumentException {
        if (numberofattachments < 0) {
            throw new IllegalArgumentException("Negative number of attachments: " + numberofattachments);
        }
        this.NumberOfAttachments = numberofattachments;
    }

    /** Takes the number from its decimal text; a null or empty text is 0. */
    public void setNumberOfAttachments(String numberofattachments) throws IllegalArgumentException {
        if (numberofattachments == null || numberofattachments.trim().length() == 0) {
            setNumberOfAttachments(0);
            return;
        }
        try {
            setNumberOfAttachments(Integer.parseInt(numberofattachments.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad number of attachments: " + numberofattachments);
        }
    }

    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_MusterRoll);
        e.appendChild(doc.createTextNode("\n"));
        if (RegistryId != null) {
            NRUtil.Append(e, RegistryId.createElement(doc));
        }
        NRUtil.AppendDate(e, TAG_RegistryDate, RegistryDate);
        NRUtil.AppendDate(e, TAG_ReceivedAt, ReceivedAt);
        NRUtil.AppendText(e, TAG_ReceiveMethod, ReceiveMethod);
        NRUtil.AppendText(e, TAG_DeliveryNumber, DeliveryNumber);
        if (SendIn != null) {
            NRUtil.Append(e, SendIn.createElement(doc, TAG_OnlineSendIn, TAG_OfflineSendIn));
        }
        NRUtil.AppendText(e, TAG_MusterRollNumber, MusterRollNumber);
        NRUtil.AppendText(e, TAG_NumberOfAttachments, "" + NumberOfAttachments);
        NRUtil.AppendText(e, TAG_Labelling, Labelling);
        NRUtil.AppendText(e, TAG_Description, Description);
        if (KeywordList != null) {
            Element keywords = NRUtil.CreateElement(doc, TAG_Keywords);
            keywords.appendChild(doc.createTextNode("\n"));
            for (int i = 0; i < KeywordList.size(); i++) {
                NRUtil.AppendText(keywords, TAG_Keyword, (String) KeywordList.get(i));
            }
            NRUtil.Append(e, keywords);
        }
        NRUtil.AppendDate(e, TAG_ExpirationDate, ExpirationDate);
        NRUtil.AppendDate(e, TAG_AcceptanceDate, AcceptanceDate);
        return e;
    }
}
