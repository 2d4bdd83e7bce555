package telvilia.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.cert.CertificateException;
import java.util.Vector;

import org.junit.Test;

public class CERT_Test
{
  @Test
  public void partsOfDistinguishedNames()
  {
    String dn = "CN=Kiss Anna,OU=Informatika\\, fejleszt\u00e9s,O=P\u00e9lda Kft.,L=Budapest,C=HU";
    assertEquals("Kiss Anna", CERT_.ParseDN(dn, "CN"));
    assertEquals("Kiss Anna", CERT_.ParseDN(dn, "cn="));
    assertEquals("Informatika, fejleszt\u00e9s", CERT_.ParseDN(dn, "OU"));
    assertEquals("", CERT_.ParseDN(dn, "ST"));
    assertEquals("Test \"A\"", CERT_.ParseCommonName("O=x, CN=\"Test \\\"A\\\"\""));
  }

  @Test
  public void addressListsAndBadCertificates()
  {
    Vector v = CERT_.ParseEmailAddresses(" a@pelda.hu; b@pelda.hu,c@pelda.hu ");
    assertEquals(3, v.size());
    assertEquals("b@pelda.hu", v.elementAt(1));
    try
    {
      CERT_.CertificateFromString("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n");
      fail("not a certificate");
    }
    catch (CertificateException expected)
    {
    }
  }
}
