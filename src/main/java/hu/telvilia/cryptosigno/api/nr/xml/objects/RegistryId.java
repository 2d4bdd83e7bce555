package hu.telvilia.cryptosigno.api.nr.xml.objects;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.NR_XMLStructure;

import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Identifies an item of a data owner's registry: organization, organization unit and registry
 * number.
 * <pre>
 *   &lt;RegistryId&gt;&lt;Organization/&gt;?&lt;OrganizationUnit/&gt;?&lt;RegistryNumber/&gt;&lt;/RegistryId&gt;
 * </pre>
 */
public class RegistryId implements NR_XMLStructure {

    protected String Organization;
    protected String OrganizationUnit;
    protected String RegistryNumber;

    public RegistryId(String organization, String organizationunit, String registrynumber) throws NullPointerException {
        if (registrynumber == null) {
            throw new NullPointerException("null registrynumber");
        }
        this.Organization = organization;
        this.OrganizationUnit = organizationunit;
        this.RegistryNumber = registrynumber;
    }

    /** Organization and organization unit are the O and OU of the certificate's subject. */
    public RegistryId(X509Certificate certificate, String registrynumber) throws NullPointerException {
        this(NRUtil.GetSubjectAttribute(certificate, "O"), NRUtil.GetSubjectAttribute(certificate, "OU"), registrynumber);
        if (certificate == null) {
            throw new NullPointerException("null certificate");
        }
    }

    public RegistryId(Element element) throws ApiXMLException {
        NRUtil.CheckElement(element, TAG_RegistryId);
        this.Organization = NRUtil.GetChildText(element, TAG_Organization);
        this.OrganizationUnit = NRUtil.GetChildText(element, TAG_OrganizationUnit);
        this.RegistryNumber = NRUtil.GetText(NRUtil.GetMandatoryChild(element, TAG_RegistryNumber));
    }

    public String getOrganization() {
        return Organization;
    }

    public String getOrganizationUnit() {
        return OrganizationUnit;
    }

    public String getRegistryNumber() {
        return RegistryNumber;
    }

    public Element createElement(Document doc) {
        Element e = NRUtil.CreateElement(doc, TAG_RegistryId);
        e.appendChild(doc.createTextNode("\n"));
        NRUtil.AppendText(e, TAG_Organization, Organization);
        NRUtil.AppendText(e, TAG_OrganizationUnit, OrganizationUnit);
        NRUtil.AppendText(e, TAG_RegistryNumber, RegistryNumber);
        return e;
    }

    public String toString() {
        return "[RegistryId: O=" + Organization + ",OU=" + OrganizationUnit + ",Number=" + RegistryNumber + "]";
    }
}
