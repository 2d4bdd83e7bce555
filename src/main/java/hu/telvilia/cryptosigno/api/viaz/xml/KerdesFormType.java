package hu.telvilia.cryptosigno.api.viaz.xml;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.viaz.EIDGenerator;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.TermeszetesSzemelyAzonositok;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.X509TanusitvanyAzonosito;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.Form;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The question form (KerdesForm) that asks about a person:
 * <pre>
 *   &lt;iop:KerdesForm Id="..."&gt;
 *     &lt;iop:Form Id="..." FormId="..." Jogcim="..."&gt;
 *       &lt;hszva:TermeszetesSzemelyAzonositok/&gt; ...
 *       &lt;hszva:X509TanusitvanyAzonosito Id="..."&gt;
 *         &lt;hszva:X509IssuerName/&gt;&lt;hszva:X509SerialNumber/&gt;&lt;hszva:X509SubjectName/&gt;&lt;hszva:X509Certificate/&gt;?
 *       &lt;/hszva:X509TanusitvanyAzonosito&gt; ...
 *     &lt;/iop:Form&gt;
 *   &lt;/iop:KerdesForm&gt;
 * </pre>
 * The data objects of the form are written in the order they were added.
 */
public class KerdesFormType {

    public static final String NAMESPACE_IOP = "http://www.melasz.hu/schema/iop/iop1.0";
    public static final String PREFIX_IOP = "iop";
    public static final String TAG_KerdesForm = "KerdesForm";
    public static final String TAG_Form = "Form";
    public static final String TAG_X509TanusitvanyAzonosito = "X509TanusitvanyAzonosito";

    protected Form Form;

    public KerdesFormType(Form form) throws NullPointerException {
        if (form == null) {
            throw new NullPointerException("null form");
        }
        this.Form = form;
    }

    public Form getForm() {
        return Form;
    }

    /**
     * Writes the form; the namespaces are declared on the KerdesForm element.
     *
     * @throws ApiXMLException if the form holds an object of an unknown kind, or a certificate
     *             cannot be encoded
     */
    public Element createElement(Document doc, EIDGenerator eidgenerator) throws ApiXMLException {
        Element root = doc.createElementNS(NAMESPACE_IOP, PREFIX_IOP + ":" + TAG_KerdesForm);
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + PREFIX_IOP, NAMESPACE_IOP);
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + TermeszetesSzemelyAzonositokType.PREFIX_HSZVA,
                TermeszetesSzemelyAzonositokType.NAMESPACE_HSZVA);
        root.setAttributeNS(null, "Id", eidgenerator.generateId(TAG_KerdesForm));
        root.appendChild(doc.createTextNode("\n"));

        Element form = doc.createElementNS(NAMESPACE_IOP, PREFIX_IOP + ":" + TAG_Form);
        form.setAttributeNS(null, "Id", eidgenerator.generateId(TAG_Form));
        form.setAttributeNS(null, "FormId", Form.getFormId());
        form.setAttributeNS(null, "Jogcim", Form.getJogcim());
        form.appendChild(doc.createTextNode("\n"));
        List objects = Form.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            Element e;
            if (o instanceof TermeszetesSzemelyAzonositok) {
                e = new TermeszetesSzemelyAzonositokType((TermeszetesSzemelyAzonositok) o).createElement(doc, eidgenerator);
            } else if (o instanceof X509TanusitvanyAzonosito) {
                e = createX509TanusitvanyAzonosito(doc, eidgenerator, (X509TanusitvanyAzonosito) o);
            } else {
                throw new ApiXMLException("Unknown form object: " + o.getClass().getName());
            }
            form.appendChild(e);
            form.appendChild(doc.createTextNode("\n"));
        }
        root.appendChild(form);
        root.appendChild(doc.createTextNode("\n"));
        return root;
    }

    protected Element createX509TanusitvanyAzonosito(Document doc, EIDGenerator eidgenerator, X509TanusitvanyAzonosito xta) throws ApiXMLException {
        X509Certificate cert = xta.getCertificate();
        Element e = TermeszetesSzemelyAzonositokType.CreateElement(doc, TAG_X509TanusitvanyAzonosito);
        e.setAttributeNS(null, "Id", eidgenerator.generateId(TAG_X509TanusitvanyAzonosito));
        e.appendChild(doc.createTextNode("\n"));
        TermeszetesSzemelyAzonositokType.AppendText(e, "X509IssuerName", cert.getIssuerX500Principal().getName());
        TermeszetesSzemelyAzonositokType.AppendText(e, "X509SerialNumber", cert.getSerialNumber().toString());
        TermeszetesSzemelyAzonositokType.AppendText(e, "X509SubjectName", cert.getSubjectX500Principal().getName());
        if (xta.isIncludeCertificate()) {
            try {
                TermeszetesSzemelyAzonositokType.AppendText(e, "X509Certificate", Base64.encode(cert.getEncoded()));
            } catch (Exception x) {
                throw new ApiXMLException("Unable to encode the certificate", x);
            }
        }
        return e;
    }
}
