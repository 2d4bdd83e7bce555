/*
 * Wraps a BouncyCastle OCSP SingleResponse and exposes it through the JDK X509Extension interface
 * alongside typed accessors. getCertStatus maps the status CHOICE tag to GoodInfo, RevokedInfo_ or
 * UnknownInfo_, and the update times are parsed from their GeneralizedTime strings. The extension
 * OID sets and DER-encoded values are read from the singleExtensions field. toString builds an
 * indented multi-line report by calling these accessors, so each call re-reads the wrapped
 * response.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.X509Extensions;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.util.ExtensionFormatter;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Extension;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SingleResponse_ implements X509Extension {

  SingleResponse response;

  /**
   * The reference is stored without a copy or a null check, so a null argument makes every
   * accessor throw NullPointerException.
   */
  public SingleResponse_(SingleResponse sr) {
    response = sr;
  }

  public CertID_ getCertID() {
      return new CertID_(response.getCertID());
  }

  public CertificateStatus getCertStatus() {
    CertStatus status = response.getCertStatus();
    // Tag 0 means good and tag 1 means revoked, with RevokedInfo parsed from the tagged content;
    // any other tag becomes UnknownInfo_.
    if (status.getTagNo()==0) {
      return new GoodInfo();
    } else if (status.getTagNo()==1) {
      return new RevokedInfo_(RevokedInfo.getInstance(status.getStatus()));
    } else {
      return new UnknownInfo_();
    }
  }

  public Date getThisUpdate() {
      // The ParsePosition overload returns null on text it cannot parse, instead of throwing
      // ParseException.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
      return sdf.parse(response.getThisUpdate().getTime(), new ParsePosition(0));
  }

  public Date getNextUpdate() {
      // nextUpdate is optional in the response; when it is absent this returns null and toString
      // prints "null".
      if (response.getNextUpdate() == null) {
          return null;
      }
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
      return sdf.parse(response.getNextUpdate().getTime(), new ParsePosition(0));
  }

  public X509Extensions getSingleExtensions() {
    return response.getSingleExtensions();
  }

  // X509 Extension methods

  public boolean hasUnsupportedCriticalExtension() {

    // No extension OID is recognised here, so any critical single extension counts as unsupported;
    // no extensions at all gives false.
    Set criticalOids = getCriticalExtensionOIDs();
    if (criticalOids == null || criticalOids.isEmpty())
      return false;

    return true;
  }

  // Collects the OIDs of the single extensions with the given criticality
  private Set collectExtensionOIDs(boolean critical) {

    HashSet oidSet = new HashSet();
    X509Extensions ext;

    ext = getSingleExtensions();

    try {
      // If the response has no singleExtensions, ext is null and oids() throws here; the catch
      // below turns that into an empty set.
      for (Enumeration e = ext.oids(); e.hasMoreElements();) {
        DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
        org.bouncycastle.asn1.x509.X509Extension X509ext = ext.getExtension(oid);

        // Each OID lands in exactly one of the critical or non-critical sets.
        if (critical == X509ext.isCritical())
          oidSet.add(oid.getId());

      }
    } catch (NullPointerException e) { // ez a fenti ciklus miatt van,
                                       // mivel lehet, hogy nincs
                                       // extNode!!!!!
    }

    // The result is empty but never null when nothing matches.
    return oidSet;
  }

  public Set getCriticalExtensionOIDs() {
    return collectExtensionOIDs(true);
  }

  public Set getNonCriticalExtensionOIDs() {
    return collectExtensionOIDs(false);
  }

  public byte[] getExtensionValue(String oid) {

    X509Extensions ext;

    ext = getSingleExtensions();
    org.bouncycastle.asn1.x509.X509Extension X509ext;

    try {
      // An absent OID yields a null extension, so getValue throws; that error, a malformed OID
      // string or missing extensions all end in a null return.
      X509ext = ext.getExtension(new DERObjectIdentifier(oid));

      ByteArrayOutputStream dOut = new ByteArrayOutputStream();
      DEROutputStream dos = new DEROutputStream(dOut);
      // This writes the extension's OCTET STRING itself, so the bytes keep the OCTET STRING tag
      // and length around the content, as the JDK X509Extension contract expects.
      dos.writeObject(X509ext.getValue());

      return dOut.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  public String toString() {
      SimpleDateFormat sdf = new SimpleDateFormat(AbstractOCSPHandler.TIME_DATE_FORMAT);
      StringBuffer sb = new StringBuffer();
      sb.append("  SingleResponse:\r\n");

      sb.append(getCertID().toString("  "));

      CertificateStatus st;

      sb.append("    ").append("certStatus: ");
      st = getCertStatus();
      if (st instanceof GoodInfo) {
        sb.append("good");
      } else if (st instanceof RevokedInfo_) {
          // The revoked case prints through RevokedInfo_'s own toString.
          sb.append(st);
      } else {
        sb.append("unknown");
      }
      sb.append("\r\n");
      // The raw GeneralizedTime text is printed first, then the parsed date in the handler's
      // display format.
      sb.append("    ").append("thisUpdate: ").append(response.getThisUpdate().getTime()).append(" (").append(sdf.format(getThisUpdate())).append(")").append("\r\n");
      sb.append("    ").append("nextUpdate: ");
      if (getNextUpdate() == null) {
        sb.append("null");
      }
      else {
        sb.append(response.getNextUpdate().getTime()).append(" (").append(sdf.format(getNextUpdate())).append(")");
      }
      sb.append("\r\n");
      X509Extensions exts = getSingleExtensions();
      if (exts != null) {
        // A HashSet holds the OIDs, so the listing follows hash order rather than encoding order.
        HashSet kiterjesztesek = new HashSet();
        Enumeration enume = exts.oids();
        while (enume.hasMoreElements())
          kiterjesztesek.add((DERObjectIdentifier)enume.nextElement());
        int piece = kiterjesztesek.size();
        sb.append("    ").append("singleExtensions: ").append(piece).append(" extension").append("\r\n");
        Iterator it = kiterjesztesek.iterator();
        DERObjectIdentifier oid;
        org.bouncycastle.asn1.x509.X509Extension kiterjesztes;
        int autoInc = 1;
        while (it.hasNext()) {
          oid = (DERObjectIdentifier)it.next();
          kiterjesztes = exts.getExtension(oid);
          // Entries are numbered from 1. The value passed is the DER-wrapped form, looked up again
          // by its OID string.
          sb.append("    ").append("  ").append("[").append(autoInc++).append("] ")
            .append(ExtensionFormatter.format(oid.getId(),
                                                        kiterjesztes.isCritical(),
                                                        getExtensionValue(oid.getId()))).append("\r\n");
        }
      }
      else {
        sb.append("    ").append("singleExtensions: not present\r\n");
      }
      return sb.toString();
  }

}
