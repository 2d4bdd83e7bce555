package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What the non-repudiation is about: the data owner's initial signature and the registry entry.
 * <pre>
 *   &lt;NRSInfo&gt;&lt;InitialSignature/&gt;&lt;MusterRoll/&gt;?&lt;/NRSInfo&gt;
 * </pre>
 */
public class NRSInfo implements NR_XMLStructure {

    protected InitialSignature InitialSignature;
    protected MusterRoll MusterRoll;

    public NRSInfo(InitialSignature initialsignature, MusterRoll musterroll) throws NullPointerException {
        if (initialsignature == null) {
            throw new NullPointerException("null initialsignature");
        }
        this.InitialSignature = initialsignature;
        this.MusterRoll = musterroll;
    }

    public NRSInfo(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_NRSInfo);
        this.InitialSignature = new InitialSignature(NRUtil.GetMandatoryChild(element, TAG_InitialSignature));
        Element mr = NRUtil.GetChild(element, TAG_MusterRoll);
        if (mr != null) {
            this.MusterRoll = new MusterRoll(mr);
        }
    }

    public InitialSignature getInitialSignature() {
        return InitialSignature;
    }

    public MusterRoll getMusterRoll() {
        return MusterRoll;
    }

    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_NRSInfo);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.Append(e, InitialSignature.createElement(doc));
        if (MusterRoll != null) {
            NRUtil.Append(e, MusterRoll.createElement(doc));
        }
        return e;
    }
}
