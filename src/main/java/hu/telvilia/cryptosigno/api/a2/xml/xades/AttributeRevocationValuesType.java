package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;

import java.security.cert.X509CRL;

import org.w3c.dom.Element;

/**
 * AttributeRevocationValues: the revocation values of the attribute authorities, with the
 * content model of RevocationValues.
 */
public class AttributeRevocationValuesType extends RevocationValuesType
{
  public AttributeRevocationValuesType(X509CRL[] crls, String[] crlIds, OCSPResponse_[] ocsps, String[] ocspIds)
    throws NullPointerException, IllegalArgumentException
  {
    super(crls, crlIds, ocsps, ocspIds);
  }

  public AttributeRevocationValuesType(Element el, String baseuri) throws ApiXMLException
  {
    super(el, baseuri);
  }

  public String getBaseLocalName()
  {
    return "AttributeRevocationValues";
  }
}
