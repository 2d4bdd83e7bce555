package telvilia.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate helpers: reading certificates and CRLs from PEM (RFC 1421) text or DER bytes,
 * writing certificates as PEM, and reading names and e-mail addresses.
 */
public class CERT_
{
  /** Signer types (SignaturePlacer.getSignerType) */
  public static final int SIGNER_TYPE_HUMAN = 0;
  public static final int SIGNER_TYPE_SERVER = 1;

  private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
  private static final String END = "-----END CERTIFICATE-----";
  private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

  private CERT_() {}

  /** True for a signer who signs with his own key. */
  public static boolean IsHumanSigner(int signertype)
  {
    return signertype == SIGNER_TYPE_HUMAN;
  }

  private static CertificateFactory Factory() throws CertificateException
  {
    return CertificateFactory.getInstance("X.509");
  }

  // -- certificates

  /** The (first) certificate of a PEM text or of Base64/DER data. */
  public static Certificate CertificateFromString(String s) throws CertificateException
  {
    Certificate[] certs = CertificatesFromString(s);
    if (certs.length == 0) throw new CertificateException("No certificate in the text");
    return certs[0];
  }

  /** All certificates of a PEM text (one or more BEGIN/END blocks). */
  public static Certificate[] CertificatesFromString(String s) throws CertificateException
  {
    if (s == null) throw new CertificateException("No certificate text");
    String t = s.trim();
    if (t.indexOf("-----BEGIN") < 0)
    {
      // bare Base64: wrap it into one PEM block
      t = BEGIN + "\n" + t + "\n" + END + "\n";
    }
    Collection c = Factory().generateCertificates(new ByteArrayInputStream(t.getBytes()));
    return (Certificate[]) c.toArray(new Certificate[c.size()]);
  }

  /** The certificate of DER (or PEM) bytes. */
  public static Certificate CertificateFromBytes(byte[] data) throws CertificateException
  {
    return Factory().generateCertificate(new ByteArrayInputStream(data));
  }

  /** The certificate as PEM text (RFC 1421): BEGIN line, Base64 lines of 64, END line. */
  public static String ToRFC1421String(Certificate cert) throws CertificateEncodingException
  {
    String b64 = java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded());
    return BEGIN + "\n" + b64 + "\n" + END + "\n";
  }

  public static String ToRFC1421String(X509Certificate cert) throws CertificateEncodingException
  {
    return ToRFC1421String((Certificate) cert);
  }

  /** The certificates as PEM blocks one after the other. */
  public static String ToRFC1421String(Certificate[] certs) throws CertificateEncodingException
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < certs.length; i++) sb.append(ToRFC1421String(certs[i]));
    return sb.toString();
  }

  // -- CRLs

  /** The CRLs of a PEM text (X509 CRL blocks) or of DER data in Base64. */
  public static CRL[] CRLsFromString(String s) throws CRLException, CertificateException
  {
    String t = s.trim();
    if (t.indexOf("-----BEGIN") < 0)
    {
      t = "-----BEGIN X509 CRL-----\n" + t + "\n-----END X509 CRL-----\n";
    }
    Collection c = Factory().generateCRLs(new ByteArrayInputStream(t.getBytes()));
    return (CRL[]) c.toArray(new CRL[c.size()]);
  }

  /** A readable text of the CRL. */
  public static String ToString(X509CRL crl)
  {
    return crl.toString();
  }

  // -- names

  /**
   * The value of an attribute of a distinguished name (RFC 2253 or RFC 1779 text), e.g.
   * ParseDN("CN=Kiss Anna,O=Cég", "CN") gives "Kiss Anna". The key may end in '='; case is
   * ignored. An attribute not in the name gives "".
   */
  public static String ParseDN(String dn, String key)
  {
    if (dn == null || key == null) return "";
    String k = key.trim();
    if (k.endsWith("=")) k = k.substring(0, k.length() - 1).trim();
    List rdns = SplitDN(dn);
    for (int i = 0; i < rdns.size(); i++)
    {
      String rdn = (String) rdns.get(i);
      int eq = rdn.indexOf('=');
      if (eq < 0) continue;
      String type = rdn.substring(0, eq).trim();
      if (type.equalsIgnoreCase(k) || (type.equalsIgnoreCase("EMAILADDRESS") && k.equalsIgnoreCase("E"))
          || (type.equalsIgnoreCase("E") && k.equalsIgnoreCase("EMAILADDRESS")))
      {
        return Unescape(rdn.substring(eq + 1).trim());
      }
    }
    return "";
  }

  /** The common name (CN) of a distinguished name, "" if none. */
  public static String ParseCommonName(String dn)
  {
    return ParseDN(dn, "CN");
  }

  /** The attribute=value parts of a DN, split at ',', ';' and '+' outside quotes and escapes. */
  private static List SplitDN(String dn)
  {
    Vector parts = new Vector();
    StringBuffer sb = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < dn.length(); i++)
    {
      char c = dn.charAt(i);
      if (c == '\\' && i + 1 < dn.length())
      {
        sb.append(c).append(dn.charAt(++i));
        continue;
      }
      if (c == '"') quoted = !quoted;
      if (!quoted && (c == ',' || c == ';' || c == '+'))
      {
        parts.add(sb.toString().trim());
        sb.setLength(0);
        continue;
      }
      sb.append(c);
    }
    if (sb.toString().trim().length() > 0) parts.add(sb.toString().trim());
    return parts;
  }

  private static String Unescape(String v)
  {
    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
    StringBuffer sb = new StringBuffer(v.length());
    for (int i = 0; i < v.length(); i++)
    {
      char c = v.charAt(i);
      if (c == '\\' && i + 1 < v.length()) c = v.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }

  /** The e-mail address of the certificate's subject: the first rfc822Name of the subject
   * alternative names, else the emailAddress attribute of the subject name; "" if none. */
  public static String GetSubjectEmail(Certificate certificate)
  {
    if (!(certificate instanceof X509Certificate)) return "";
    X509Certificate cert = (X509Certificate) certificate;
    try
    {
      Collection alts = cert.getSubjectAlternativeNames();
      if (alts != null)
      {
        for (Iterator it = alts.iterator(); it.hasNext();)
        {
          List alt = (List) it.next();
          if (((Integer) alt.get(0)).intValue() == 1) return (String) alt.get(1);
        }
      }
    }
    catch (CertificateException e)
    {
    }
    Map oids = new HashMap();
    oids.put(EMAIL_OID, "EMAILADDRESS");
    String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC1779, oids);
    return ParseDN(dn, "EMAILADDRESS");
  }

  /** The addresses of a list separated by ',', ';' or white space. */
  public static Vector ParseEmailAddresses(String list)
  {
    Vector v = new Vector();
    if (list == null) return v;
    StringTokenizer st = new StringTokenizer(list, ",; \t\r\n");
    while (st.hasMoreTokens())
    {
      String s = st.nextToken().trim();
      if (s.length() > 0) v.addElement(s);
    }
    return v;
  }

  // -- the project's root certificates (shipped as resources telvilia/cert/roots/NAME.cer)

  private static X509Certificate Root(String name) throws CertificateException
  {
    String path = "telvilia/cert/roots/" + name + ".cer";
    InputStream in = CERT_.class.getClassLoader().getResourceAsStream(path);
    if (in == null) throw new CertificateException("Root certificate " + name + " is not shipped (" + path + ")");
    try
    {
      return (X509Certificate) Factory().generateCertificate(in);
    }
    finally
    {
      try { in.close(); } catch (IOException e) {}
    }
  }

  public static X509Certificate CPCR() throws CertificateException { return Root("CPCR"); }
  public static X509Certificate CPEX() throws CertificateException { return Root("CPEX"); }
  public static X509Certificate CPSE() throws CertificateException { return Root("CPSE"); }
  public static X509Certificate CPSW() throws CertificateException { return Root("CPSW"); }
  public static X509Certificate CPCR_v1() throws CertificateException { return Root("CPCR_v1"); }
  public static X509Certificate CPEX_v1() throws CertificateException { return Root("CPEX_v1"); }
  public static X509Certificate CPSE_v1() throws CertificateException { return Root("CPSE_v1"); }
  public static X509Certificate CPSW_v1() throws CertificateException { return Root("CPSW_v1"); }
}
