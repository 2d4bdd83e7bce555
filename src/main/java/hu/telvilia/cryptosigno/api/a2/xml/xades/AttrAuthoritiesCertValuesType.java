package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/**
 * AttrAuthoritiesCertValues: the certificates of the attribute authorities, with the content
 * model of CertificateValues.
 */
public class AttrAuthoritiesCertValuesType extends CertificateValuesType
{
  public AttrAuthoritiesCertValuesType(X509Certificate[] certs, String[] ids)
    throws NullPointerException, IllegalArgumentException
  {
    super(certs, ids);
  }

  public AttrAuthoritiesCertValuesType(Element el, String baseuri) throws ApiXMLException
  {
    super(el, baseuri);
  }

  public String getBaseLocalName()
  {
    return "AttrAuthoritiesCertValues";
  }
}
