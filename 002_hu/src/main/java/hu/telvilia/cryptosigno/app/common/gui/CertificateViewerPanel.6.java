package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.HexBin;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;

/**
 * Builds Swing tree nodes that present an X.509 certificate field by field, with labels passed
 * through the assistant's translateIt.
 */
public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {

  protected static ImageIcon CERTIFICATE_ICON;

  /**
   * Adds a "signed data" node under rootnode with version, serial, signature algorithm, issuer,
   * validity, subject, public key, unique IDs and extensions. The outer signature algorithm and
   * signature value are added directly under rootnode.
   */
  public static void AddCertificateToNode(
      X509Certificate certificate,
      DefaultMutableTreeNode rootnode,
      AppAssistant assistant) throws Throwable {
    AppAssistant ass = assistant;
    JLabel label = null;
    StringBuffer sb = new StringBuffer();

    label = new JLabel(ass.translateIt("aláírással hitelesített adatok"));
    label.setIcon(CERTIFICATE_ICON);
    DefaultMutableTreeNode signedrootnode = new DefaultMutableTreeNode(label);
    rootnode.add(signedrootnode);

    // Each field starts by resetting parentnode to signedrootnode. Dropping a reset would nest the
    // next field inside the previous one.
    DefaultMutableTreeNode parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("verzió"));
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    label = new JLabel("V"+certificate.getVersion());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("sorozatszám"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    String s = GUI_.DecimalFormatter.format(certificate.getSerialNumber());
    label = new JLabel(s);
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("aláírási algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    // One buffer is shared by every field, so it must be cleared before each new text.
    sb.setLength(0);
    sb.append(certificate.getSigAlgName());
    sb.append(" (");
    sb.append(certificate.getSigAlgOID());
    sb.append(")");
    label = new JLabel(sb.toString());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("kibocsátó"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    AddX500PrincipalNode(certificate.getIssuerX500Principal(), parentnode, ass);
    
    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("érvényesség"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    label = new JLabel(ass.translateIt("kezdete"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    label = new JLabel(Util.FormatDate(certificate.getNotBefore()));
    // The date sits under its own start or end node, so it needs a second variable while node
    // still points at that parent.
    DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
    node.add(node2);
    label = new JLabel(ass.translateIt("vége"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    label = new JLabel(Util.FormatDate(certificate.getNotAfter()));
    node2 = new DefaultMutableTreeNode(label);
    node.add(node2);
    
    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("tulajdonos"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    AddX500PrincipalNode(certificate.getSubjectX500Principal(), parentnode, ass);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("nyilvános kulcs információ"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    
    PublicKey publickey = certificate.getPublicKey();
    Vector v = hu.telvilia.jce.provider.addendum.Util.GetSubjecPublicKeyInfo(publickey);
    String oid = "";
    byte[] keydata = null;
    // A two-element result holds the algorithm OID followed by the key bytes. Any other size is
    // read as key bytes only, and the OID stays empty. An empty vector would fail at elementAt(0).
    if (v.size()==2) {
      oid = (String)v.elementAt(0);
      keydata = (byte[])v.elementAt(1);
    } else {
      keydata = (byte[])v.elementAt(0);
    }

    String alg = "";
    if (publickey instanceof RSAPublicKey) {
      alg = "RSA";
    } else if (publickey instanceof DSAPublicKey) {
      alg = "DSA";
    } else {
      alg = ass.translateIt("ismeretlen");
    }

    // The text always ends with a space, and the OID part is appended only when the key info
    // supplied one.
    sb.setLength(0);
    sb.append(alg);
    sb.append(" ");
    if (!Util.Empty(oid)) {
      sb.append("(");
      sb.append(oid);
      sb.append(") ");
    }

    label = new JLabel(ass.translateIt("algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    node2 = new DefaultMutableTreeNode(sb.toString());
    node.add(node2);

    // A key length row is added only for RSA and DSA keys.
    if (alg.equals("RSA") || alg.equals("DSA")) {
      node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kulcshossz")));
      parentnode.add(node);
      node2 = new DefaultMutableTreeNode(new JLabel(""+CommonUtils.GetKeyLength(publickey)));
      node.add(node2);
    }
    
    label = new JLabel(ass.translateIt("érték"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    s = HexBin.Encode(keydata);
    int n = s.length();
    int i = 1;
    // The key bytes are shown as hex in lines of at most 20 bytes (40 hex digits), with bytes
    // separated by single spaces and no trailing space. Positions here are 1-based, so the loop
    // runs while i<=n. For example, a 25-byte key gives 50 digits: one line of 20 bytes and one of
    // 5. Empty key data adds no lines, which leaves the value node childless.
    while (i<=n) {
      int j = 0;
      sb.setLength(0);
      while (j<20) {
        sb.append(Util.Substr(s,i,2));
        i+=2;
        ++j;
        if (i>n)
          break;
        sb.append(" ");
      }
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    if (certificate.getIssuerUniqueID()!=null) {
      parentnode = signedrootnode;
      label = new JLabel(ass.translateIt("kibocsátó egyedi azonosítója"));
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      parentnode = node;
      // Each bit becomes one character, e.g. {true,false,true} gives "101". This node exists only
      // when the certificate carries the field.
      boolean[] uid = certificate.getIssuerUniqueID();
      sb.setLength(0);
      for(i=0;i<uid.length;++i)
        if (uid[i])
          sb.append("1");
        else
          sb.append("0");
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    if (certificate.getSubjectUniqueID()!=null) {
      parentnode = signedrootnode;
      label = new JLabel(ass.translateIt("tulajdonos egyedi azonosítója"));
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      parentnode = node;
      boolean[] uid = certificate.getSubjectUniqueID();
      sb.setLength(0);
      for(i=0;i<uid.length;++i)
        if (uid[i])
          sb.append("1");
        else
          sb.append("0");
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    // kiterjesztések
    v = hu.telvilia.jce.provider.addendum.Util.GetCertificateExtensions(certificate);
    // Extensions arrive as three parallel vectors of OIDs, encoded values and Boolean critical
    // flags, matched by index. The section is skipped when the result is null, has the wrong shape
    // or holds no extensions.
    if (v!=null&&v.size()==3) {
      Vector v1 = (Vector)v.elementAt(0);
      Vector v2 = (Vector)v.elementAt(1);
      Vector v3 = (Vector)v.elementAt(2);
      n = v1.size();
      if (n>0) {
        parentnode = signedrootnode;
        sb.setLength(0);
        label = new JLabel(ass.translateIt("kiterjesztések, {0} db",
          new Object[]{""+n}));
        node = new DefaultMutableTreeNode(label);
        parentnode.add(node);
        parentnode = node;
        for(i=0;i<n;++i) {
          oid = (String)v1.elementAt(i);
          byte[] value = (byte[])v2.elementAt(i);
          boolean critical = ((Boolean)v3.elementAt(i)).booleanValue();
          // The ordinal passed on is 1-based, so the first extension is numbered 1.
          AddExtensionNode(i+1,oid,critical,value,certificate,parentnode,ass);
        }
      }
    }
    
    // NON-SIGNED
    
    // algoritmus az aláíráshoz
    parentnode = rootnode;
    label = new JLabel(ass.translateIt("aláírási algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    sb.setLength(0);
    sb.append(certificate.getSigAlgName());
    sb.append(" (");
    sb.append(certificate.getSigAlgOID());
    sb.append(")");
    label = new JLabel(sb.toString());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    // aláírás értéke
    parentnode = rootnode;
    label = new JLabel(ass.translateIt("aláírás értéke"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    // The signature value uses the same 20-bytes-per-line hex layout as the key value.
    byte[] signature = certificate.getSignature();
    s = HexBin.Encode(signature);
    n = s.length();
    i = 1;
    while (i<=n) {
      int j = 0;
      sb.setLength(0);
      while (j<20) {
        sb.append(Util.Substr(s,i,2));
        i+=2;
        ++j;
        if (i>n)
          break;
        sb.append(" ");
      }
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }
  }
  
  public static void AddX500PrincipalNode(
      X500Principal x500principal, 
      DefaultMutableTreeNode parentnode,
      AppAssistant assistant) {
    AppAssistant ass = assistant;
    DefaultMutableTreeNode node;
    JLabel label;
    StringBuffer sb = new StringBuffer();
    // The result holds two parallel vectors, attribute OIDs and their string values, matched by
    // index.
    Vector v = Util.GetOIDsAndValuesFromX500Principal(x500principal);
    Vector oids = (Vector)v.elementAt(0);
    Vector values = (Vector)v.elementAt(1);
    int n = oids.size();
    for (int i=0; i<n; ++i) {
      String oid = (String)oids.elementAt(i);
      String value = (String)values.elementAt(i);
      // For an OID not listed below, the short name falls back to the OID itself and the
      // description stays empty, so the node reads " (oid)".
      String s1 = oid;
      String s2 = "";
      String s3 = "";
      if (oid.equals("2.5.4.3")) {
        s1 = "CN";
        s2 = "commonName";
        s3 = ass.translateIt("általános név");
      } else if (oid.equals("2.5.4.4")) {
        s1 = "SURNAME";
        s2 = "SURNAME";
        s3 = ass.translateIt("vezetéknév");
      } else if (oid.equals("2.5.4.5")) {
        s1 = "SN";
        s2 = "serialNumber";
        s3 = ass.translateIt("sorozatszám");
      } else if (oid.equals("2.5.4.6")) {
        s1 = "C";
        s2 = "countryName";
        s3 = ass.translateIt("ország");
      } else if (oid.equals("2.5.4.7")) {
        s1 = "L";
        s2 = "localityName";
        s3 = ass.translateIt("helység");
      } else if (oid.equals("2.5.4.8")) {
        s1 = "ST";
        s2 = "stateOrProvinceName";
        s3 = ass.translateIt("állam vagy tartomány");
      } else if (oid.equals("2.5.4.9")) {
        s1 = "STREET";
        s2 = "streetAddress";
        s3 = ass.translateIt("utca cím");
      } else if (oid.equals("2.5.4.10")) {
        s1 = "O";
        s2 = "organizationName";
        s3 = ass.translateIt("szervezet");
      } else if (oid.equals("2.5.4.11")) {
        s1 = "OU";
        s2 = "organizationalUnitName";
        s3 = ass.translateIt("szervezeti egység");
      } else if (oid.equals("2.5.4.12")) {
        s1 = "T";
        s2 = "title";
        s3 = ass.translateIt("beosztás");
      } else if (oid.equals("2.5.4.17")) {
        s1 = "POSTALCODE";
        s2 = "postalCode";
        s3 = ass.translateIt("postai kód");
      } else if (oid.equals("2.5.4.42")) {
        s1 = "GIVENNAME";
        s2 = "GIVENNAME";
        s3 = ass.translateIt("keresztnév");
      } else if (oid.equals("2.5.4.43")) {
        s1 = "INITIALS";
        s2 = "INITIALS";
        s3 = ass.translateIt("kezdőbetűk");
      } else if (oid.equals("2.5.4.44")) {
        s1 = "GENERATION";
        s2 = "GENERATION";
        s3 = ass.translateIt("név előtag");
      } else if (oid.equals("2.5.4.45")) {
        s1 = "UNIQUEIDENTIFIER";
        s2 = "UNIQUEIDENTIFIER";
        s3 = ass.translateIt("egyedi azonosító");
      } else if (oid.equals("1.2.840.113549.1.9.1")) {
        s1 = "EMAILADDRESS";
        s2 = "EMAILADDRESS";
        s3 = ass.translateIt("e-mail cím");
      } else if (oid.equals("1.2.840.113549.1.9.2")) {
        s1 = "UNSTRUCTUREDNAME";
        s2 = "UNSTRUCTUREDNAME";
        s3 = ass.translateIt("struktúrálatlan név");
      } else if (oid.equals("1.2.840.113549.1.9.8")) {
        s1 = "UNSTRUCTUREDADDRESS";
        s2 = "UNSTRUCTUREDADDRESS";
        s3 = ass.translateIt("struktúrálatlan cím");
      } else if (oid.equals("0.9.2342.19200300.100.1.1")) {
        s1 = "UID";
        s2 = "userid";
        s3 = ass.translateIt("felhasználó azonosító");
      } else if (oid.equals("0.9.2342.19200300.100.1.25")) {
        s1 = "DC";
        s2 = "domainComponent";
        s3 = ass.translateIt("domén komponens");
      }
      sb.setLength(0);
      sb.append(s3);
      sb.append(" (");
      sb.append(oid);
      sb.append(")");
      label = new JLabel(sb.toString());
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      label = new JLabel(value);
      sb.setLength(0);
      sb.append(s1);
      sb.append("=");
      sb.append(value);
      sb.append(" (");
      sb.append(oid);
      sb.append(")");
      label.setToolTipText(sb.toString());
      DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }
  }
}
