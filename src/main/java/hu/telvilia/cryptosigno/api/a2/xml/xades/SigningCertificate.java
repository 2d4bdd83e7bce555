package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES SigningCertificate: the Cert (CertIDType) of the signer certificate.
 */
public class SigningCertificate extends XMLType
{
  protected CertIDType Cert;

  /**
   * @param signerCert the signer certificate
   * @param digestAlgURI digest method of its CertDigest
   * @param uri the URI attribute of Cert, or null for none
   */
  public SigningCertificate(X509Certificate signerCert, String digestAlgURI, String uri) throws NullPointerException
  {
    Cert = new CertIDType(signerCert, digestAlgURI, uri);
  }

  /**
   * Parses a SigningCertificate element; the signer certificate is looked up as CertIDType does,
   * first among certs.
   */
  public SigningCertificate(Element el, String baseuri, X509Certificate[] certs, StringBuffer verbose) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    Element cert = XMLUtils.GetChildElementOf(el, ns, TAG_Cert, 0);
    if (cert == null)
    {
      throw new ApiXMLException("SigningCertificate without Cert element");
    }
    Cert = new CertIDType(cert, baseuri, (A2ApiControl) null, certs, verbose);
    TheState = 1;
    TheElement = el;
  }

  public X509Certificate getCertificate()
  {
    return Cert.getCertificate();
  }

  public String getDigestAlgURI()
  {
    return Cert.getDigestAlgURI();
  }

  /** True when the CertDigest matches the signer certificate. */
  public boolean checkDigest()
  {
    return Cert.checkDigest();
  }

  public String getBaseLocalName()
  {
    return "SigningCertificate";
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    Element elem = createElementInCorrectNamespace(doc);
    Cert.setXAdESVersion(getXAdESVersion());
    elem.appendChild(doc.createTextNode("\n"));
    elem.appendChild(Cert.createElement(doc));
    elem.appendChild(doc.createTextNode("\n"));
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
