package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How a message is forwarded: online (protocol, agent name and version of the software) or
 * offline (medium and the person who carries it). Its element is named by where it stands:
 * RequestForOnlineReply / RequestForOfflineReply in the signed token properties, OnlineSendIn /
 * OfflineSendIn in the muster roll.
 */
public class Forwarding implements NR_XMLStructure {

    protected boolean Online;
    protected String Protocol;
    protected String AgentName;
    protected String AgentVersion;
    protected String Medium;
    protected String Person;

    /** An online forwarding. */
    public Forwarding(String protocol, String agentname, String agentversion) throws NullPointerException {
        if (protocol == null) {
            throw new NullPointerException("null protocol");
        }
        this.Online = true;
        this.Protocol = protocol;
        this.AgentName = agentname;
        this.AgentVersion = agentversion;
    }

    /** An offline forwarding. */
    public Forwarding(String medium, String person) throws NullPointerException {
        if (medium == null) {
            throw new NullPointerException("null medium");
        }
        this.Online = false;
        this.Medium = medium;
        this.Person = person;
    }

    /** Reads the element; online says whether it is an online or an offline one. */
    public Forwarding(Element element, boolean online) throws ApiXMLException {
        this.Online = online;
        if (online) {
            this.Protocol = NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_Protocol));
            this.AgentName = NRUtil.GetChildText(element, TAG_AgentName);
            this.AgentVersion = NRUtil.GetChildText(element, TAG_AgentVersion);
        } else {
            this.Medium = NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_Medium));
            this.Person = NRUtil.GetChildText(element, TAG_Person);
        }
    }

    public boolean isOnline() {
        return Online;
    }

    public String getProtocol() {
        return Protocol;
    }

    public String getAgentName() {
        return AgentName;
    }

    public String getAgentVersion() {
        return AgentVersion;
    }

    public String getMedium() {
        return Medium;
    }

    public String getPerson() {
        return Person;
    }

    /** Writes the element; its name is onlinename or offlinename, as this forwarding is. */
    public Element createElement(Document doc, String onlinename, String offlinename) {
        Element e = NRUtil.CreateElement(doc, Online ? onlinename : offlinename);
        e.appendChild(doc.createTextNode("\n"));
        if (Online) {
            NRUtil.AppendText(e, TAG_Protocol, Protocol);
            NRUtil.AppendText(e, TAG_AgentName, AgentName);
            NRUtil.AppendText(e, TAG_AgentVersion, AgentVersion);
        } else {
            NRUtil.AppendText(e, TAG_Medium, Medium);
            NRUtil.AppendText(e, TAG_Person, Person);
        }
        return e;
    }

    /** Reads the forwarding standing in parent under onlinename or offlinename; null if neither. */
    public static Forwarding Read(Element parent, String onlinename, String offlinename) throws ApiXMLException {
        Element e = NRUtil.GetChild(parent, onlinename);
        if (e != null) {
            return new Forwarding(e, true);
        }
        e = NRUtil.GetChild(parent, offlinename);
        if (e != null) {
            return new Forwarding(e, false);
        }
        return null;
    }
}
