package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.xades.ObjectIdentifierType;
import hu.telvilia.cryptosigno.api.nr.NRFactory;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The properties of a token that its signature covers.
 * <pre>
 *   &lt;SignedTokenProperties Id="..."&gt;
 *     (&lt;Petition/&gt;|&lt;Affirmation/&gt;|&lt;Notification/&gt;)
 *     &lt;PolicyIndication&gt;&lt;PolicyId/&gt;&lt;/PolicyIndication&gt;?
 *     &lt;Subject/&gt; &lt;Generator/&gt;? &lt;Requester/&gt;? &lt;ProducedAt/&gt; &lt;Direction/&gt;
 *     (&lt;RequestForOnlineReply/&gt;|&lt;RequestForOfflineReply/&gt;)? &lt;NRSInfo/&gt;?
 *     &lt;Messages&gt;&lt;Message/&gt;*&lt;/Messages&gt;? &lt;SearchResult&gt;&lt;RegistryId/&gt;*&lt;/SearchResult&gt;?
 *     &lt;OtherSignedData&gt;any&lt;/OtherSignedData&gt;?
 *   &lt;/SignedTokenProperties&gt;
 * </pre>
 */
public class SignedTokenProperties implements NR_XMLStructure {

    protected Purpose Purpose;
    protected String Direction;
    protected ObjectIdentifier PolicyIndication;
    protected EntityData Subject;
    protected EntityData Generator;
    protected EntityData Requester;
    protected Date ProducedAt;
    protected Forwarding RequestForReply;
    protected NRSInfo NRSInfo;
    /** List of Message. */
    protected List MessageList;
    /** List of RegistryId. */
    protected List SearchResultList;
    protected Element OtherSignedDataElement;

    /**
     * @param direction INPUT or OUTPUT
     * @throws IllegalArgumentException if the direction is neither
     */
    public SignedTokenProperties(Purpose purpose, String direction) throws NullPointerException, IllegalArgumentException {
        if (purpose == null) {
            throw new NullPointerException("null purpose");
        }
        this.Purpose = purpose;
        this.Direction = NRFactory.CheckDirection(direction);
    }

    public SignedTokenProperties(Element element, String baseuri) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_SignedTokenProperties);
        try {
            Element kind = NRUtil.GetChild(element, TAG_Petition);
            if (kind == null) kind = NRUtil.GetChild(element, TAG_Affirmation);
            if (kind == null) kind = NRUtil.GetChild(element, TAG_Notification);
            Purpose = Purpose.Parse(kind);
            Element pi = NRUtil.GetChild(element, TAG_PolicyIndication);
            if (pi != null) {
                PolicyIndication = new ObjectIdentifierType(NRUtil.GetFirstChildElement(pi), baseuri).getObjectIdentifier();
            }
            Subject = new EntityData(NRUtil.GetMandatoryChild(element, TAG_Subject));
            Element e = NRUtil.GetChild(element, TAG_Generator);
            if (e != null) Generator = new EntityData(e);
            e = NRUtil.GetChild(element, TAG_Requester);
            if (e != null) Requester = new EntityData(e);
            ProducedAt = NRUtil.GetChildDate(element, TAG_ProducedAt);
            if (ProducedAt == null) {
                throw new ApiXMLException("No ProducedAt in SignedTokenProperties");
            }
            Direction = NRFactory.CheckDirection(NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_Direction)));
            RequestForReply = Forwarding.Read(element, TAG_RequestForOnlineReply, TAG_RequestForOfflineReply);
            e = NRUtil.GetChild(element, TAG_NRSInfo);
            if (e != null) NRSInfo = new NRSInfo(e);
            e = NRUtil.GetChild(element, TAG_Messages);
            if (e != null) {
                MessageList = new ArrayList();
                List list = NRUtil.GetChildren(e, TAG_Message);
                for (int i = 0; i < list.size(); i++) {
                    MessageList.add(new Message((Element) list.get(i)));
                }
            }
            e = NRUtil.GetChild(element, TAG_SearchResult);
            if (e != null) {
                SearchResultList = new ArrayList();
                List list = NRUtil.GetChildren(e, TAG_RegistryId);
                for (int i = 0; i < list.size(); i++) {
                    SearchResultList.add(new RegistryId((Element) list.get(i)));
                }
            }
            e = NRUtil.GetChild(element, TAG_OtherSignedData);
            if (e != null) OtherSignedDataElement = NRUtil.GetFirstChildElement(e);
        } catch (ApiXMLException x) {
            throw x;
        } catch (Exception x) {
            throw new ApiXMLException("Unable to read SignedTokenProperties", x);
        }
    }

    public Purpose getPurpose() { return Purpose; }
    public String getDirection() { return Direction; }
    public ObjectIdentifier getPolicyIndication() { return PolicyIndication; }
    public void setPolicyIndication(ObjectIdentifier policyindication) { this.PolicyIndication = policyindication; }
    public EntityData getSubject() { return Subject; }
    public void setSubject(EntityData subject) { this.Subject = subject; }
    public EntityData getGenerator() { return Generator; }
    public void setGenerator(EntityData generator) { this.Generator = generator; }
    public EntityData getRequester() { return Requester; }
    public void setRequester(EntityData requester) { this.Requester = requester; }
    public Date getProducedAt() { return ProducedAt; }
    public void setProducedAt(Date producedat) { this.ProducedAt = producedat; }
    public Forwarding getRequestForReply() { return RequestForReply; }
    public void setRequestForReply(Forwarding requestforreply) { this.RequestForReply = requestforreply; }
    public NRSInfo getNRSInfo() { return NRSInfo; }
    public void setNRSInfo(NRSInfo nrsinfo) { this.NRSInfo = nrsinfo; }
    public List getMessageList() { return MessageList; }
    public void setMessageList(List messagelist) { this.MessageList = messagelist; }
    public List getSearchResultList() { return SearchResultList; }
    public void setSearchResultList(List searchresultlist) { this.SearchResultList = searchresultlist; }
    public Element getOtherSignedDataElement() { return OtherSignedDataElement; }
    public void setOtherSignedDataElement(Element othersigneddataelement) { this.OtherSignedDataElement = othersigneddataelement; }

    /**
     * Writes the element with a new Id.
     *
     * @throws ApiXMLException if the subject or the production time is missing
     */
    public Element createElement(Document doc, IdGenerator idgenerator) throws ApiXMLException {
        if (Subject == null) {
            throw new ApiXMLException("No subject in the signed token properties");
        }
        if (ProducedAt == null) {
            throw new ApiXMLException("No production time in the signed token properties");
        }
        Element e = NRUtil.CreateElement(doc, TAG_SignedTokenProperties);
        e.setAttributeNS(null, ATT_Id, idgenerator.generateId(TAG_SignedTokenProperties));
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(e, Purpose.createElement(doc));
        if (PolicyIndication != null) {
            Element pi = NRUtil.CreateElement(doc, TAG_PolicyIndication);
            ObjectIdentifierType oit = new ObjectIdentifierType(PolicyIndication);
            oit.setBaseLocalName(TAG_PolicyId);
            pi.appendChild(oit.createElement(doc));
            NRUtil.Append(e, pi);
        }
        NRUtil.Append(e, Subject.createElement(doc, TAG_Subject));
        if (Generator != null) NRUtil.Append(e, Generator.createElement(doc, TAG_Generator));
        if (Requester != null) NRUtil.Append(e, Requester.createElement(doc, TAG_Requester));
        NRUtil.AppendDate(e, TAG_ProducedAt, ProducedAt);
        NRUtil.AppendText(e, TAG_Direction, Direction);
        if (RequestForReply != null) {
            NRUtil.Append(e, RequestForReply.createElement(doc, TAG_RequestForOnlineReply, TAG_RequestForOfflineReply));
        }
        if (NRSInfo != null) NRUtil.Append(e, NRSInfo.createElement(doc));
        if (MessageList != null) {
            Element m = NRUtil.CreateElement(doc, TAG_Messages);
            m.appendChild(doc.createTextNode("\n"));
            for (int i = 0; i < MessageList.size(); i++) {
                NRUtil.Append(m, ((Message) MessageList.get(i)).createElement(doc));
            }
            NRUtil.Append(e, m);
        }
        if (SearchResultList != null) {
            Element s = NRUtil.CreateElement(doc, TAG_SearchResult);
            s.appendChild(doc.createTextNode("\n"));
            for (int i = 0; i < SearchResultList.size(); i++) {
                NRUtil.Append(s, ((RegistryId) SearchResultList.get(i)).createElement(doc));
            }
            NRUtil.Append(e, s);
        }
        if (OtherSignedDataElement != null) {
            Element o = NRUtil.CreateElement(doc, TAG_OtherSignedData);
            o.appendChild(doc.importNode(OtherSignedDataElement, true));
            NRUtil.Append(e, o);
        }
        return e;
    }
}
