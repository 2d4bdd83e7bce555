package hu.telvilia.cryptosigno.api.viaz.xml;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.viaz.EIDGenerator;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.TermeszetesSzemelyAzonositok;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.AnyjaNeve;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiHely;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiIdo;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiNev;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.ViseltNev;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The hszva:TermeszetesSzemelyAzonositok element:
 * <pre>
 *   &lt;hszva:TermeszetesSzemelyAzonositok Id="..."&gt;
 *     &lt;ViseltNev&gt;DrCimJelzes? CsaladiNev UtoNev1 UtoNev2? DrJelzo? Nevkod?&lt;/ViseltNev&gt;
 *     &lt;SzuletesiNev&gt;DrCimJelzes? CsaladiNev UtoNev1 UtoNev2?&lt;/SzuletesiNev&gt;?
 *     &lt;TermeszetesSzemelyNeme/&gt;?
 *     &lt;SzuletesiHely&gt;Orszag? Telepules TelepulesMagyarNeve? KozigazgatasiEgyseg?&lt;/SzuletesiHely&gt;
 *     &lt;SzuletesiIdo&gt;SzuletesDatum | SzuletesEv&lt;/SzuletesiIdo&gt;
 *     &lt;AnyjaNeve&gt;DrCimJelzes? CsaladiNev UtoNev1 UtoNev2? DrJelzo?&lt;/AnyjaNeve&gt;
 *   &lt;/hszva:TermeszetesSzemelyAzonositok&gt;
 * </pre>
 * All elements are in the hszva namespace; a missing number (DrJelzo, Nevkod) is 0.
 */
public class TermeszetesSzemelyAzonositokType {

    public static final String NAMESPACE_HSZVA = "http://www.melasz.hu/schema/hszva/hszva1.0";
    public static final String PREFIX_HSZVA = "hszva";
    public static final String TAG_TermeszetesSzemelyAzonositok = "TermeszetesSzemelyAzonositok";

    protected TermeszetesSzemelyAzonositok TermeszetesSzemelyAzonositok;
    protected Element TheElement;

    public TermeszetesSzemelyAzonositokType(TermeszetesSzemelyAzonositok tsza) throws NullPointerException {
        if (tsza == null) {
            throw new NullPointerException("null termeszetesszemelyazonositok");
        }
        this.TermeszetesSzemelyAzonositok = tsza;
    }

    public TermeszetesSzemelyAzonositokType(Element element, String baseuri) throws ApiXMLException {
        if (element == null) {
            throw new NullPointerException("null element");
        }
        if (!NAMESPACE_HSZVA.equals(element.getNamespaceURI()) || !TAG_TermeszetesSzemelyAzonositok.equals(element.getLocalName())) {
            throw new ApiXMLException("Not a hszva:TermeszetesSzemelyAzonositok element: " + element.getLocalName());
        }
        try {
            Element e = Mandatory(element, "ViseltNev");
            ViseltNev viseltnev = new ViseltNev(Int(e, "Nevkod"), Int(e, "DrJelzo"), Text(e, "DrCimJelzes"), Text(e, "CsaladiNev"),
                    Text(e, "UtoNev1"), Text(e, "UtoNev2"));
            SzuletesiNev szuletesinev = null;
            e = Child(element, "SzuletesiNev");
            if (e != null) {
                szuletesinev = new SzuletesiNev(Text(e, "DrCimJelzes"), Text(e, "CsaladiNev"), Text(e, "UtoNev1"), Text(e, "UtoNev2"));
            }
            String neme = Text(element, "TermeszetesSzemelyNeme");
            e = Mandatory(element, "SzuletesiHely");
            SzuletesiHely szuletesihely = new SzuletesiHely(Text(e, "Orszag"), Text(e, "Telepules"), Text(e, "TelepulesMagyarNeve"),
                    Text(e, "KozigazgatasiEgyseg"));
            e = Mandatory(element, "SzuletesiIdo");
            SzuletesiIdo szuletesiido;
            String datum = Text(e, "SzuletesDatum");
            if (datum != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(SzuletesiIdo.DATE_FORMAT);
                sdf.setLenient(false);
                szuletesiido = new SzuletesiIdo(sdf.parse(datum));
            } else {
                szuletesiido = new SzuletesiIdo(Int(e, "SzuletesEv"));
            }
            e = Mandatory(element, "AnyjaNeve");
            AnyjaNeve anyjaneve = new AnyjaNeve(Int(e, "DrJelzo"), Text(e, "DrCimJelzes"), Text(e, "CsaladiNev"), Text(e, "UtoNev1"),
                    Text(e, "UtoNev2"));
            this.TermeszetesSzemelyAzonositok = new TermeszetesSzemelyAzonositok(viseltnev, szuletesinev, neme, szuletesihely,
                    szuletesiido, anyjaneve);
        } catch (ApiXMLException x) {
            throw x;
        } catch (ParseException x) {
            throw new ApiXMLException("Bad date of birth", x);
        } catch (RuntimeException x) {
            throw new ApiXMLException("Bad personal data: " + x.getMessage(), x);
        }
        this.TheElement = element;
    }

    public TermeszetesSzemelyAzonositok getTermeszetesSzemelyAzonositok() {
        return TermeszetesSzemelyAzonositok;
    }

    public Element getElement() {
        return TheElement;
    }

    public Element createElement(Document doc, EIDGenerator eidgenerator) {
        TermeszetesSzemelyAzonositok t = TermeszetesSzemelyAzonositok;
        Element root = CreateElement(doc, TAG_TermeszetesSzemelyAzonositok);
        root.setAttributeNS(null, "Id", eidgenerator.generateId(TAG_TermeszetesSzemelyAzonositok));
        root.appendChild(doc.createTextNode("\n"));

        ViseltNev vn = t.getViseltNev();
        Element e = AppendName(root, "ViseltNev", vn);
        AppendInt(e, "DrJelzo", vn.getDrJelzo());
        AppendInt(e, "Nevkod", vn.getNevKod());
        if (t.getSzuletesiNev() != null) {
            AppendName(root, "SzuletesiNev", t.getSzuletesiNev());
        }
        AppendText(root, "TermeszetesSzemelyNeme", t.getTermeszetesSzemelyNeme());

        SzuletesiHely sh = t.getSzuletesiHely();
        e = Append(root, CreateElement(doc, "SzuletesiHely"));
        AppendText(e, "Orszag", sh.getOrszag());
        AppendText(e, "Telepules", sh.getTelepules());
        AppendText(e, "TelepulesMagyarNeve", sh.getTelepulesMagyarNeve());
        AppendText(e, "KozigazgatasiEgyseg", sh.getKozigazgatasiEgyseg());

        SzuletesiIdo si = t.getSzuletesiIdo();
        e = Append(root, CreateElement(doc, "SzuletesiIdo"));
        if (si.getSzuletesDatum() != null) {
            AppendText(e, "SzuletesDatum", si.getSzuletesDatumString());
        } else {
            AppendInt(e, "SzuletesEv", si.getSzuletesEv());
        }

        AnyjaNeve an = t.getAnyjaNeve();
        e = AppendName(root, "AnyjaNeve", an);
        AppendInt(e, "DrJelzo", an.getDrJelzo());

        TheElement = root;
        return root;
    }

    protected static Element AppendName(Element parent, String localname, SzuletesiNev nev) {
        Element e = Append(parent, CreateElement(parent.getOwnerDocument(), localname));
        AppendText(e, "DrCimJelzes", nev.getDrCimJelzes());
        AppendText(e, "CsaladiNev", nev.getCsaladiNev());
        AppendText(e, "UtoNev1", nev.getUtoNev1());
        AppendText(e, "UtoNev2", nev.getUtoNev2());
        return e;
    }

    /** A new element of the hszva namespace with the hszva prefix. */
    public static Element CreateElement(Document doc, String localname) {
        return doc.createElementNS(NAMESPACE_HSZVA, PREFIX_HSZVA + ":" + localname);
    }

    protected static Element Append(Element parent, Element child) {
        parent.appendChild(child);
        parent.appendChild(parent.getOwnerDocument().createTextNode("\n"));
        return child;
    }

    protected static void AppendText(Element parent, String localname, String text) {
        if (text != null) {
            Element e = CreateElement(parent.getOwnerDocument(), localname);
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
            Append(parent, e);
        }
    }

    /** Writes the number if it is not 0. */
    protected static void AppendInt(Element parent, String localname, int value) {
        if (value != 0) {
            AppendText(parent, localname, "" + value);
        }
    }

    protected static Element Child(Element parent, String localname) {
        return Util.GetChildElementOf(parent, NAMESPACE_HSZVA, localname, 0);
    }

    protected static Element Mandatory(Element parent, String localname) throws ApiXMLException {
        Element e = Child(parent, localname);
        if (e == null) {
            throw new ApiXMLException("No " + localname + " in " + parent.getLocalName());
        }
        return e;
    }

    protected static String Text(Element parent, String localname) {
        Element e = Child(parent, localname);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The number in the child, 0 if there is none. */
    protected static int Int(Element parent, String localname) throws ApiXMLException {
        String s = Text(parent, localname);
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException x) {
            throw new ApiXMLException("Bad number in " + localname + ": " + s, x);
        }
    }
}
