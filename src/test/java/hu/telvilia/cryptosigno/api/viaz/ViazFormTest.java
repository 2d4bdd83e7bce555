package hu.telvilia.cryptosigno.api.viaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.NRTestAccess;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.TermeszetesSzemelyAzonositok;
import hu.telvilia.cryptosigno.api.viaz.objects.hszva.X509TanusitvanyAzonosito;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.AnyjaNeve;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.Form;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiHely;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.SzuletesiIdo;
import hu.telvilia.cryptosigno.api.viaz.objects.iop.ViseltNev;
import hu.telvilia.cryptosigno.api.viaz.xml.KerdesFormType;
import hu.telvilia.cryptosigno.api.viaz.xml.TermeszetesSzemelyAzonositokType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Base64;
import org.apache.xpath.XPathAPI;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The personal-data question form, built as ViazPersonalDataPanel builds it and read back as the
 * VIAZ configurator reads its test data.
 */
public class ViazFormTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static final String HSZVA = TermeszetesSzemelyAzonositokType.NAMESPACE_HSZVA;

    /** Builds the form of the person and the certificate, writes it out and parses it again. */
    static Document form(TermeszetesSzemelyAzonositok person, X509Certificate certificate) throws Exception {
        Form form = new Form("hu.telvilia.test.Caller", "ViazPersonalDataPanel");
        form.addObject(person);
        form.addObject(new X509TanusitvanyAzonosito(certificate, true));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document document = f.newDocumentBuilder().newDocument();
        document.appendChild(new KerdesFormType(form).createElement(document, new EIDGenerator()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Util.WriteTo(document, out, true);
        return Util.ReadDocumentFrom(new ByteArrayInputStream(out.toByteArray()));
    }

    static Element hszva(Document document, String localname) throws Exception {
        Element context = document.createElementNS(null, "namespaceContext");
        context.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:hszva", HSZVA);
        return (Element) XPathAPI.selectSingleNode(document, "//hszva:" + localname + "[1]", context);
    }

    @Test
    public void personalDataFormReadBack() throws Exception {
        X509Certificate certificate = new NRTestAccess(dir.getRoot(), "CN=Kiss Anna, C=HU").certificate();
        TermeszetesSzemelyAzonositok person = new TermeszetesSzemelyAzonositok(
                new ViseltNev(12, 1, "dr.", "Kiss", "Anna", "Mária"), null, "nő",
                new SzuletesiHely("Magyarország", "Szeged", null, "Csongrád"),
                new SzuletesiIdo(new SimpleDateFormat("yyyy-MM-dd").parse("1980-05-17")),
                new AnyjaNeve(0, null, "Nagy", "Éva", null));
        Document document = form(person, certificate);

        assertEquals("KerdesForm", document.getDocumentElement().getLocalName());
        TermeszetesSzemelyAzonositok back = new TermeszetesSzemelyAzonositokType(hszva(document, "TermeszetesSzemelyAzonositok"), "form.xml")
                .getTermeszetesSzemelyAzonositok();
        assertEquals("dr.", back.getViseltNev().getDrCimJelzes());
        assertEquals("Kiss", back.getViseltNev().getCsaladiNev());
        assertEquals("Mária", back.getViseltNev().getUtoNev2());
        assertEquals(12, back.getViseltNev().getNevKod());
        assertEquals(1, back.getViseltNev().getDrJelzo());
        assertNull(back.getSzuletesiNev());
        assertEquals("nő", back.getTermeszetesSzemelyNeme());
        assertEquals("Szeged", back.getSzuletesiHely().getTelepules());
        assertNull(back.getSzuletesiHely().getTelepulesMagyarNeve());
        assertEquals("1980-05-17", back.getSzuletesiIdo().getSzuletesDatumString());
        assertEquals(1980, back.getSzuletesiIdo().getSzuletesEv());
        assertEquals("Nagy", back.getAnyjaNeve().getCsaladiNev());
        assertEquals(0, back.getAnyjaNeve().getDrJelzo());

        Element id = hszva(document, "X509TanusitvanyAzonosito");
        assertEquals(certificate.getSerialNumber().toString(),
                id.getElementsByTagNameNS(HSZVA, "X509SerialNumber").item(0).getTextContent());
        assertEquals(certificate, Util.CertificateFromBytes(Base64.decode(id.getElementsByTagNameNS(HSZVA, "X509Certificate").item(0).getTextContent())));
    }

    @Test
    public void yearOfBirthAloneAndBadData() throws Exception {
        X509Certificate certificate = new NRTestAccess(dir.getRoot(), "CN=Nagy Ede, C=HU").certificate();
        TermeszetesSzemelyAzonositok person = new TermeszetesSzemelyAzonositok(
                new ViseltNev(0, 0, null, "Nagy", "Ede", null), null, null,
                new SzuletesiHely(null, "Pécs", null, null), new SzuletesiIdo(1975),
                new AnyjaNeve(0, null, "Tóth", "Ilona", null));
        Document document = form(person, certificate);
        Element element = hszva(document, "TermeszetesSzemelyAzonositok");
        TermeszetesSzemelyAzonositok back = new TermeszetesSzemelyAzonositokType(element, "form.xml").getTermeszetesSzemelyAzonositok();
        assertNull(back.getSzuletesiIdo().getSzuletesDatum());
        assertEquals(1975, back.getSzuletesiIdo().getSzuletesEv());

        // a missing settlement of birth is refused when read
        Element telepules = (Element) element.getElementsByTagNameNS(HSZVA, "Telepules").item(0);
        telepules.getParentNode().removeChild(telepules);
        try {
            new TermeszetesSzemelyAzonositokType(element, "form.xml");
            fail("read without settlement");
        } catch (ApiXMLException expected) {
        }
    }
}
