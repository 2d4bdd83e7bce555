package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A message of the processing that the token reports.
 * <pre>
 *   &lt;Message Type="ERROR"&gt;&lt;ErrNO/&gt;?&lt;Text/&gt;&lt;/Message&gt;
 * </pre>
 */
public class Message implements NR_XMLStructure {

    public static final String TYPE_ERROR = "ERROR";
    public static final String TYPE_WARNING = "WARNING";
    public static final String TYPE_INFO = "INFO";

    protected String Type;
    protected String ErrNO;
    protected String Text;

    public Message(String type, String errno, String text) throws NullPointerException, IllegalArgumentException {
        if (type == null) {
            throw new NullPointerException("null type");
        }
        if (text == null) {
            throw new NullPointerException("null text");
        }
        if (!TYPE_ERROR.equals(type) && !TYPE_WARNING.equals(type) && !TYPE_INFO.equals(type)) {
            throw new IllegalArgumentException("Bad message type: " + type);
        }
        this.Type = type;
        this.ErrNO = errno;
        this.Text = text;
    }

    public Message(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_Message);
        this.Type = element.getAttributeNS(null, ATT_Type);
        this.ErrNO = NRUtil.GetChildText(element, TAG_ErrNO);
        this.Text = NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_Text));
    }

    public String getType() {
        return Type;
    }

    public String getErrNO() {
        return ErrNO;
    }

    public String getText() {
        return Text;
    }

    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_Message);
        e.setAttributeNS(null, ATT_Type, Type);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.AppendText(e, TAG_ErrNO, ErrNO);
        NRUtil.AppendText(e, TAG_Text, Text);
        return e;
    }
}
