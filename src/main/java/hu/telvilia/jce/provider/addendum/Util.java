/*
 * Static helpers that read X.509 certificate and CRL extensions with Bouncy Castle ASN.1 classes
 * and return them as plain Java collections, strings or numbers. It also offers a few string,
 * date, CRL-selection and RSA signing helpers. Many extension readers take the DER value from
 * getExtensionValue, unwrap its OCTET STRING, parse the inner structure and walk it, writing a
 * readable trace to an optional StringBuffer. Parse failures are mostly caught inside each method,
 * so callers get an empty or partly filled result, null or -1 rather than an exception. The only
 * shared state is the date formatter and the two qualifier OID strings, so the methods can be
 * called in any order.
 */
package hu.telvilia.jce.provider.addendum;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import hu.telvilia.cert.X509Base;
import hu.telvilia.cert.util.Asn1Utils;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class Util {

  public static String[] GetCRLDistributionPoints(java.security.cert.X509Certificate certificate, StringBuffer buff)
  {
    return GetCRLDistributionPoints(certificate.getExtensionValue("2.5.29.31"), buff);
  }

  /**
   * Same as the overload above, but for an X509Base. The result depends only on what its
   * getExtensionValue returns, and null gives an empty array.
   */
  public static String[] GetCRLDistributionPoints(X509Base certificate, StringBuffer buff)
  {
    return GetCRLDistributionPoints(certificate.getExtensionValue("2.5.29.31"), buff);
  }


  /**
   * Copies the URI strings found by GetCRLDistributionPointsInVector into an array in the same
   * order. For example, two distribution points with one URI each give a two-element array. The
   * String cast holds because the vector only ever receives getString results.
   */
  public static String[] GetCRLDistributionPoints(byte[] value, StringBuffer buff)
  {
    Vector vector = GetCRLDistributionPointsInVector(value, buff);
    int size = vector.size();
    String[] result = new String[size];
    for (int i = 0; i < size; i++)
    {
      String uri = (String) (vector.elementAt(i));
      result[i] = uri;
    }
    return result;
  }

  /**
   * Delegates to the byte[] overload with the raw value of extension 2.5.29.31.
   */
  public static Vector GetCRLDistributionPointsInVector(java.security.cert.X509Certificate certificate, StringBuffer buff)
  {
    return GetCRLDistributionPointsInVector(certificate.getExtensionValue("2.5.29.31"), buff);
  }

  /**
   * Delegates to the byte[] overload with the X509Base's raw value of extension 2.5.29.31.
   */
  public static Vector GetCRLDistributionPointsInVector(X509Base certificate, StringBuffer buff)
  {
    return GetCRLDistributionPointsInVector(certificate.getExtensionValue("2.5.29.31"), buff);
  }

  /**
   * CRL distribution points nyomon koveto listaja
   *
   * Returns the uniformResourceIdentifier names of the distribution points and of their cRLIssuers;
   * a readable description is appended to buff when it is not null.
   */

public static Vector GetCRLDistributionPointsInVector(byte[] value, StringBuffer buff)
  {
    String printString = "";
    // Collects the uniformResourceIdentifier strings in document order: for each point, first
    // those of its distributionPoint names, then those of its cRLIssuer names. It is returned even
    // when parsing fails partway, holding whatever was gathered up to that point.
    Vector result = new Vector();
    try{

       byte[] bytes = null;
       // A missing extension gives a fresh empty vector and writes nothing to buff.
       if ((bytes = value) == null) return new Vector();
       // From here on any exception, such as a value that is not a sequence or a name that fails
       // the cast to DERIA5String, is caught at the end, so the walk stops at the failing element.
       ASN1Sequence seq = (ASN1Sequence) Asn1Utils.fromExtensionValue(bytes);
       CRLDistPoint distPoint = new CRLDistPoint(seq);
       DistributionPoint[] dP = distPoint.getDistributionPoints();
       int nDistPoints = dP.length;
       // Each distribution point gets its own framed section in buff, numbered from 1, for example
       // "DistributionPoint 2/3".
       for (int distPoint_i = 0; distPoint_i < nDistPoints; distPoint_i++) // 0 - n distribution points
       {
         // keret
         if (buff != null) buff.append("\n--- DistributionPoint ").append(distPoint_i+1).append("/").append(nDistPoints).append(" ---");
         DistributionPoint element = dP[distPoint_i];
         // distributionPoint, cRLIssuer and reasons are all optional in a DistributionPoint, so
         // each may be null and is checked before use.
         DistributionPointName distributionPointName = element.getDistributionPoint();
         GeneralNames gN_rel = element.getCRLIssuer();
         ReasonFlags reasons = element.getReasons();
         int gN_rel_len = 0;
         String genel_1 = "";
         GeneralNames gN = null;
         GeneralName[] gNnames = null;
         // Without a distributionPoint name, gN_rel_len stays 0 and the name loop below does not
         // run.
         if (distributionPointName!=null)
         {
           // 0: fullName
           if (distributionPointName.getType() == DistributionPointName.FULL_NAME)
             genel_1 = "fullName";
           else
             genel_1 = "nameRelativeToCRLIssuer";

           ASN1Encodable val = distributionPointName.getName();
           // The name may come as a GeneralNames object or as a raw sequence that is wrapped into
           // one. Any other kind of value leaves gN null and contributes no names.
           if (val instanceof GeneralNames)
           {
             gN = (GeneralNames)val;
           }
           else
           if (val instanceof ASN1Sequence)
           {
             gN =  new GeneralNames((ASN1Sequence)(val));
           }
           if (gN != null)
           {
             gNnames = gN.getNames();
             gN_rel_len = gNnames.length;
           }
         }
         // Each GeneralName is dispatched on its context tag. Only the uniformResourceIdentifier
         // branch adds to result; the other branches only write to buff.
         for (int gN_rel_i = 0; gN_rel_i < gN_rel_len; gN_rel_i++)
         {
           // keret
           if (buff != null) buff.append("\n\t--- distributionPoint, ").append(genel_1).append(" [GeneralNames] ").append(gN_rel_i+1).append("/").append(gN_rel_len).append(" ---\n");
           GeneralName genel = gNnames[gN_rel_i];
           int genelTag = genel.getTagNo();
           DEREncodable genelObj = genel.getName();
           if (genelTag == GeneralName.otherName)
           {
             if (buff != null) buff.append("\t  otherName: ").append(genelObj);
           }
           else
             if (genelTag == GeneralName.rfc822Name)
             {
               // rfc822Name, dNSName and uniformResourceIdentifier are IA5Strings, so this cast
               // matches well-formed input. Any other type throws ClassCastException, which ends
               // the whole parse through the outer catch.
               if (buff != null) buff.append("\t  rfc822Name: ").append(((DERIA5String)(genelObj)).getString());
             }
             else
               if (genelTag == GeneralName.dNSName)
               {
                 if (buff != null) buff.append("\t  dNSName: ").append(((DERIA5String) (genelObj)).getString());
               }
               else
                 if (genelTag == GeneralName.x400Address)
                 {
                   if (buff != null) buff.append("\t x400Address: ").append(genelObj);
                 }
                 else
                   if (genelTag == GeneralName.directoryName)
                   {
                     // The directory name is re-encoded to bytes and parsed by X500Principal so
                     // that it prints as a readable DN. If that fails, the exception text is
                     // written in its place and the loop goes on with the next name.
                     if (buff != null) buff.append("\t  directoryName: ");  // try to get X500Name
                     try
                     {
                       ByteArrayOutputStream baos = new ByteArrayOutputStream();
                       ASN1OutputStream asn1OutStream = new ASN1OutputStream(baos);
                       asn1OutStream.writeObject(genel.getName());
                       byte[] encoded = baos.toByteArray();
                       X500Principal x500prIssuer = new X500Principal(encoded);
                       if (buff != null) buff.append(x500prIssuer.toString());
                     }
                     catch (Exception ex)
                     {
                       if (buff != null) buff.append(ex.toString());
                     }

                   }
                   else
                     if (genelTag == GeneralName.ediPartyName)
                     {
                       if (buff != null) buff.append("\t  ediPartyName: ").append(genelObj);
                     }
                     else
                       if (genelTag == GeneralName.uniformResourceIdentifier)
                       {
                         // The URI is both collected and traced. This is the only place in the
                         // distributionPoint loop that changes result.
                         result.addElement(((DERIA5String) (genelObj)).getString());
                         if (buff != null) buff.append("\t  uniformResourceIdentifier: ").append(((DERIA5String) (genelObj)).getString());
                       }
                       else
                         if (genelTag == GeneralName.iPAddress)
                         {
                           if (buff != null) buff.append("\t  iPAddress: ").append(genelObj);
                         }
                         else
                           if (genelTag == GeneralName.registeredID)
                           {
                             if (buff != null) buff.append("\t  registeredID: ").append(((DERObjectIdentifier) (genelObj)).toString());
                           }
         }
         // reasons is shown through getString of the BIT STRING and is not part of the result.
         if (reasons != null)
           if (buff != null) buff.append("\n\t --- reasons: ").append(reasons.getString());

         // The cRLIssuer names are walked with the same tag dispatch as above. URIs found there
         // are therefore appended to result after the URIs of this point's distributionPoint.
         int cRLIssuer_len = 0;
         GeneralName[] a_Gnames = null;
         if (gN_rel != null)
         {
           a_Gnames = gN_rel.getNames();
           cRLIssuer_len = a_Gnames.length;
         }
         for (int a_Gnames_i = 0; a_Gnames_i < cRLIssuer_len; a_Gnames_i++)
         {
           // keret
           if (buff != null) buff.append("\n\t--- cRLIssuer [GeneralNames] ").append(a_Gnames_i+1).append("/").append(cRLIssuer_len).append(" ---\n");
           GeneralName genel = a_Gnames[a_Gnames_i];
           int genelTag = genel.getTagNo();
           DEREncodable genelObj = genel.getName();
           if (genelTag == GeneralName.otherName)
           {
             if (buff != null) buff.append("\t  otherName: ").append(genelObj);
           }
           else
             if (genelTag == GeneralName.rfc822Name)
             {
               if (buff != null) buff.append("\t  rfc822Name: ").append(((DERIA5String)(genelObj)).getString());
             }
             else
               if (genelTag == GeneralName.dNSName)
               {
                 if (buff != null) buff.append("\t  dNSName: ").append(((DERIA5String) (genelObj)).getString());
               }
               else
                 if (genelTag == GeneralName.x400Address)
                 {
                   if (buff != null) buff.append("\t  x400Address: ").append(genelObj);
                 }
                 else
                   if (genelTag == GeneralName.directoryName)
                   {
                     if (buff != null) buff.append("\t  directoryName: ");  // try to get X500Name
                     try
                     {
                       ByteArrayOutputStream baos = new ByteArrayOutputStream();
                       ASN1OutputStream asn1OutStream = new ASN1OutputStream(baos);
                       asn1OutStream.writeObject(genel.getName());
                       byte[] encoded = baos.toByteArray();
                       X500Principal x500prIssuer = new X500Principal(encoded);
                       if (buff != null) buff.append(x500prIssuer.toString());
                     }catch (Exception ex)
                     {
                       if (buff != null) buff.append(ex.toString());
                     }

                   }
                   else
                     if (genelTag == GeneralName.ediPartyName)
                     {
                       if (buff != null) buff.append("\t  ediPartyName: ").append(genelObj);
                     }
                     else
                       if (genelTag == GeneralName.uniformResourceIdentifier)
                       {
                         // A cRLIssuer URI goes into the same result vector as the
                         // distributionPoint URIs, so callers cannot tell the two sources apart.
                         result.addElement(((DERIA5String) (genelObj)).getString());
                         if (buff != null) buff.append("\t  uniformResourceIdentifier: ").append(((DERIA5String) (genelObj)).getString());
                       }
                       else
                         if (genelTag == GeneralName.iPAddress)
                         {
                           if (buff != null) buff.append("\t  iPAddress: ").append(genelObj);
                         }
                         else
                           if (genelTag == GeneralName.registeredID)
                           {
                             if (buff != null) buff.append("\t  registeredID: ").append(((DERObjectIdentifier) (genelObj)).toString());
                           }
         }
         // keret
         if (buff != null) buff.append("\n----------------------------------");
       }// 0 - n distribution points
    }catch(Exception ex){
     	// With a buffer, the stack trace goes into it; without one, it goes to standard error.
     	// Either way the partial result is still returned.
     	if (buff != null)
     	{
        String trace = Util.GetStackTrace(ex);
        buff.append(trace);
      }
      else
     	{
        ex.printStackTrace();
      }
    }
    return result;
  }

  /*
   * Authority Info Access: accessMethod OID -> uniformResourceIdentifier of the accessLocation
   */

  public static Hashtable GetAuthorityInformationAccess(java.security.cert.X509Certificate certificate, StringBuffer buff)
  {
    // Takes the raw value of the extension with OID 1.3.6.1.5.5.7.1.1 (authority information
    // access) and parses it with the byte[] overload.
    return GetAuthorityInformationAccess(certificate.getExtensionValue("1.3.6.1.5.5.7.1.1"), buff);
  }

  public static Hashtable GetAuthorityInformationAccess(X509Base certificate, StringBuffer buff)
  {
    // Same as above for an X509Base. A missing extension gives an empty Hashtable.
    return GetAuthorityInformationAccess(certificate.getExtensionValue("1.3.6.1.5.5.7.1.1"), buff);
  }

  /**
   * Maps each accessMethod OID string to the URI of its accessLocation. Only
   * uniformResourceIdentifier locations enter the map; other name types are only traced. The key
   * is the method OID, so a second description with the same method replaces the first: two URIs
   * under one method leave only the later one.
   */
  public static Hashtable GetAuthorityInformationAccess(byte[] value, StringBuffer buff)
  {
    String printString = "";
    Hashtable result = new Hashtable();
    try{
       byte[] bytes = null;
       // A missing extension returns a new empty table and writes nothing to buff.
       if ((bytes = value) == null)
       {
         Hashtable empty = new Hashtable();
         return empty;
       }
       // A value that does not decode to a sequence throws here, and the catch below returns the
       // still-empty table.
       ASN1Sequence seq = (ASN1Sequence) Asn1Utils.fromExtensionValue(bytes);
       AuthorityInformationAccess infoAccess = new AuthorityInformationAccess(seq);
       // The access descriptions are visited in encoded order. This order decides which URI
       // survives when two share an accessMethod.
       AccessDescription[] dP = infoAccess.getAccessDescriptions();
       int nDistPoints = dP.length;
       for (int distPoint_i = 0; distPoint_i < nDistPoints; distPoint_i++)
       {
         // keret
         if (buff != null) buff.append("\n--- AccessDescription ").append(distPoint_i+1).append("/").append(nDistPoints).append(" ---");
         AccessDescription element = dP[distPoint_i];
         DERObjectIdentifier accessMethod = element.getAccessMethod();
         GeneralName accessLocation = element.getAccessLocation();
         // accessMethod.toString() is also the key used in result below, so the traced text and
         // the map key match.
         if (buff != null) buff.append("\n\t--- accessMethod: ").append(accessMethod.toString());
         GeneralName genel = accessLocation;
         int genelTag = genel.getTagNo();
         DEREncodable genelObj = genel.getName();

         /*
         otherName[0]      OtherName,
         rfc822Name[1]     IA5String,
         dNSName[2]        IA5String,
         x400Address[3]    ORAddress,
         directoryName[4]  Name,
         ediPartyName[5]   EDIPartyName,
         uniformResourceIdentifier[6]  IA5String,
         iPAddress[7]      OCTET STRING,
         registeredID[8]   OBJECT IDENTIFIER
         */

         String strDirectoryName = "";
         String strRfcName = "";
         String strDnsName = "";
         String strUniResName = "";
         String strX400Address = "";
         String strEdiPartyName = "";
         String strIp = "";
         String strRegisteredId = "";
         if (genelTag == GeneralName.otherName)
         {
           strX400Address = "" + genelObj;
           if (buff != null) buff.append("\t  otherName: ").append(genelObj);
         }
         else
           if (genelTag == GeneralName.rfc822Name)
           {
             strRfcName = ((DERIA5String) (genelObj)).getString();
             if (buff != null) buff.append("\t  rfc822Name: ").append(((DERIA5String) (genelObj)).getString());

           }
           else
             if (genelTag == GeneralName.dNSName)
             {
               strDnsName = ((DERIA5String) (genelObj)).getString();
               if (buff != null) buff.append("\t  dNSName: ").append(((DERIA5String) (genelObj)).getString());

             }
             else
               if (genelTag == GeneralName.x400Address)
               {
                 strX400Address = "" + genelObj;
                 if (buff != null) buff.append("x400Address: ").append(genelObj);
               }
               else
                 if (genelTag == GeneralName.directoryName)
                 {
                   X500Principal x500Principal = null;
                   try
                   {
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                       ASN1OutputStream asn1OutStream = new ASN1OutputStream(baos);
                       // The name is re-encoded and parsed by X500Principal, as in
                       // GetCRLDistributionPointsInVector.
                       asn1OutStream.writeObject(genel.getName());
                       byte[] encoded = baos.toByteArray();
                       X500Principal x500prIssuer = new X500Principal(encoded);
                     strDirectoryName = x500prIssuer.toString();
                     if (buff != null)
                     {
                       buff.append("\t  directoryName: ").append(x500prIssuer.toString());
                     }
                   }catch (Exception ex)
                   {
                     // If the DN cannot be parsed, the text falls back to the ASN.1 object's
                     // toString.
                     strDirectoryName = "" + genelObj;
                     if (buff != null) buff.append(ex.toString());
                   }
                 }
                 else
                   if (genelTag == GeneralName.ediPartyName)
                   {
                     strEdiPartyName = "" + genelObj;
                     if (buff != null) buff.append("\t  ediPartyName: ").append(genelObj);
                   }
                   else
                     if (genelTag == GeneralName.uniformResourceIdentifier)
                     {
                       strUniResName = ((DERIA5String) (genelObj)).getString();
                       // Hashtable.put replaces any earlier value stored under the same
                       // accessMethod key.
                       result.put(accessMethod.toString(), strUniResName);
                       if (buff != null) buff.append("\t  uniformResourceIdentifier: ").append(((DERIA5String) (genelObj)).getString());
                     }
                     else
                       if (genelTag == GeneralName.iPAddress)
                       {
                         strIp = "" + genelObj;
                         if (buff != null)
                         {
                           buff.append("\t  iPAddress: ").append(genelObj);
                         }
                       }
                       else
                         if (genelTag == GeneralName.registeredID)
                         {
                           strRegisteredId = "" + genelObj;
                           if (buff != null)
                           {
                             buff.append("\t  registeredID: ").append(((DERObjectIdentifier) (genelObj)).toString());
                           }
                         }

         // keret
         if (buff != null) buff.append("\n----------------------------------");
       }
    }catch(Exception ex){
     	if (buff != null)
     	{
        // Same error routing as in the distribution point reader: trace into buff, or to standard
        // error when buff is null.
        String trace = Util.GetStackTrace(ex);
        buff.append(trace);
      }
      else
     	{
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Prints the throwable's stack trace into an in-memory byte stream and returns it as a string in
   * the platform default charset. The PrintWriter is created with autoflush on, and
   * printStackTrace writes its lines with println, so the bytes are flushed into baos before
   * toString reads them.
   */
  public static String GetStackTrace(Throwable e)
  {
    StringBuffer sb = new StringBuffer();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    PrintWriter pw = new PrintWriter(dos, true);
    e.printStackTrace(pw);
    sb.append(baos.toString());
    pw.close();
    String err = sb.toString();
    return err;
  }

  /**
   * The CPS and user notice qualifier OIDs. collectPolicyTree and addPolicyQualifier compare node
   * OIDs against these to tell qualifier entries apart from policy OIDs.
   */
  private static String cpsQualifierOid = "1.3.6.1.5.5.7.2.1";
  private static String userNoticeQualifierOid = "1.3.6.1.5.5.7.2.2";

  // policy OID -> (qualifier OID -> CPS URI or user notice text)
  private static SortedMap readCertificatePolicies(java.security.cert.X509Certificate certificate, StringBuffer kuLog)
  {
    // Stays null, and null is returned, when the extension is missing or an exception occurs
    // before the map is created.
    SortedMap result = null;
    try
    {
      byte[] value = ((X509CertificateObject) new JDKX509CertificateFactory()
           .engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()))).getExtensionValue("2.5.29.32");
      if (value == null) return null;
      // The extension value is a DER OCTET STRING; its octets hold the certificatePolicies
      // SEQUENCE.
      value = ASN1OctetString.getInstance(ASN1Object.fromByteArray(value)).getOctets();
      ByteArrayInputStream bStream = new ByteArrayInputStream(value);
      ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(bStream).readObject();
      result = new TreeMap();
      int nPolicies = seq.size();
      for (int p_i = 0; p_i < nPolicies; p_i++)
      {
        DEREncodable policyInfo = seq.getObjectAt(0);
        if (policyInfo instanceof DERSequence)
        {
          DERSequence policySeq = (DERSequence) policyInfo;
          // Element 0 of a PolicyInformation is the policy OID, and the optional element 1 is the
          // sequence of qualifiers.
          String policyId = DERObjectIdentifier.getInstance(policySeq.getObjectAt(0)).getId();
          SortedMap qualifiers = new TreeMap();
          if (policySeq.size() > 1)
          {
            DERSequence qualifierSeq = (DERSequence) policySeq.getObjectAt(1);
            int nQualifiers = qualifierSeq.size();
            for (int q_i = 0; q_i < nQualifiers; q_i++)
            {
              DEREncodable qualifierInfo = qualifierSeq.getObjectAt(q_i);
              if (qualifierInfo instanceof DERSequence)
              {
                DERSequence qualifierPair = (DERSequence) qualifierInfo;
                // Only pairs of exactly [qualifier OID, qualifier] are read; anything else is
                // skipped without a trace.
                if (qualifierPair.size() == 2)
                {
                  DEREncodable qualifierId = qualifierPair.getObjectAt(0);
                  DEREncodable qualifier = qualifierPair.getObjectAt(1);
                  if (qualifierId instanceof DERObjectIdentifier)
                  {
                    DERObjectIdentifier oid = DERObjectIdentifier.getInstance(qualifierId);
                    if (oid.getId().equals("1.3.6.1.5.5.7.2.1"))
                    {
                      // A CPS qualifier is stored as the text of its IA5String URI, keyed by the
                      // qualifier OID.
                      qualifiers.put("1.3.6.1.5.5.7.2.1", DERIA5String.getInstance(qualifier).getString());
                    }
                    else if (oid.getId().equals("1.3.6.1.5.5.7.2.2"))
                    {
                      DERSequence sequence = (DERSequence) qualifier;
                      UserNotice userNotice = null;
                      // A UserNotice may hold a noticeRef, an explicitText, both or neither. With
                      // two elements the second is the explicitText. With one, a nested sequence
                      // is a noticeRef and anything else is the explicitText. The noticeRef is
                      // parsed only; its result is not kept.
                      if (sequence.size() == 2)
                      { // NoticeReference : UserNotice
                        NoticeReference.getInstance(sequence.getObjectAt(0));
                        userNotice = new UserNotice(null, DisplayText.getInstance(sequence.getObjectAt(1)));
                      }
                      else if (sequence.size() == 1)
                      { // NoticeReference : UserNotice
                        if (sequence.getObjectAt(0).getDERObject() instanceof ASN1Sequence)
                        {
                          NoticeReference.getInstance(sequence.getObjectAt(0));
                        }
                        else
                        {
                          userNotice = new UserNotice(null, DisplayText.getInstance(sequence.getObjectAt(0)));
                        }
                      }
                      String key = "1.3.6.1.5.5.7.2.2";
                      String text = "";
                      // If only a noticeRef is present, or the notice is empty, an empty string is
                      // stored under the user notice key.
                      if (userNotice != null)
                      {
                        text = userNotice.getExplicitText().getString();
                      }
                      qualifiers.put(key, text);
                    }
                  }
                }
              }
            }
          }
          // The qualifiers map is stored under the policy OID. A later entry with the same OID
          // replaces it in the TreeMap.
          result.put(policyId, qualifiers);
        }
      }
    }
    catch (Exception ex)
    {
      // Failures are logged to kuLog or to standard error, and whatever was built so far is
      // returned.
      if (kuLog != null)
      {
        String trace = Util.GetStackTrace(ex);
        kuLog.append(trace);
      }
      else
      {
        ex.printStackTrace();
      }
    }
    return result;
  }


  /**
   * Same as the three-argument form, without the structure listing.
   */
  public static SortedMap GetCertificatePolicies(java.security.cert.X509Certificate certificate, StringBuffer kuLog)
  {
  	return GetCertificatePolicies(certificate, kuLog, null);
  }

  /**
   * Returns a TreeMap from each policy OID to a TreeMap from qualifier OID to an ArrayList of
   * strings (CPS URIs or user notice texts), with both levels sorted by OID string. Returns null
   * when the extension is missing or parsing fails before the map exists. Returns an empty map
   * when the decoded value is not a sequence, and a partial map when parsing fails midway.
   */
  public static SortedMap GetCertificatePolicies(java.security.cert.X509Certificate certificate, StringBuffer kuLog, StringBuffer policyInfo)
  {
    TreeMap result = null;
    DERObject obj = null;
    int nVers = -1;
    StringBuffer infoBuf = new StringBuffer();
    // The listing is built only when the caller passed a policyInfo buffer to receive it.
    boolean wasPolicyInfo = false;
    if (policyInfo !=null)
    	wasPolicyInfo = true;

    try
    {
      // Same re-parse through Bouncy Castle as in readCertificatePolicies, here for extension
      // 2.5.29.32.
      byte[] value = ((X509CertificateObject) new JDKX509CertificateFactory()
           .engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()))).getExtensionValue("2.5.29.32");
      if (value == null) return null;
      // Unwraps the OCTET STRING so that aIn reads the certificatePolicies SEQUENCE itself.
      value = ASN1OctetString.getInstance(ASN1Object.fromByteArray(value)).getOctets();
      ByteArrayInputStream bStream = new ByteArrayInputStream(value);
      ASN1InputStream aIn = new ASN1InputStream(bStream);
      obj = aIn.readObject();
      result = new TreeMap();
      if (obj instanceof ASN1Sequence)
      {
        TreeMap policies = result;
        // An empty parent tells collectPolicyTree that no policy OID is in scope yet at the top
        // level.
        String parentPolicy = new String();
        // The walk fills policies, which is the same object as result, in place. Depth starts at
        // 1, and the returned depth is not used here.
        collectPolicyTree((ASN1Sequence)obj,  parentPolicy, policies, 1);
        Set keysSet = policies.keySet();
        Iterator keysIt = keysSet.iterator();
        int listNr = 0;
        // This pass only writes the policyInfo listing; it does not change result.
        while(keysIt.hasNext())
        {
          String key = (String)keysIt.next();
          Object value1 = policies.get(key);
          listNr++;
          if (wasPolicyInfo) infoBuf.append("\n").append(listNr).append(": key=[").append(key).append("], value=[").append(value1.getClass().getName()).append("]");
          if (value1 instanceof SortedMap)
          {
            SortedMap policyQualifiers = (SortedMap)value1;
            Set policyQualKeysSet = policyQualifiers.keySet();
            Iterator policyQualKeysIt = policyQualKeysSet.iterator();
            int q_i = 0;
            while(policyQualKeysIt.hasNext())
            {
              String policyQualKey = (String)policyQualKeysIt.next();
              Object policyQualValue = policyQualifiers.get(policyQualKey);
              q_i++;
              if (wasPolicyInfo) infoBuf.append("\n\t").append(q_i).append(": key=[").append(policyQualKey).append("], value=[").append(policyQualValue.getClass().getName()).append("]");
              if (policyQualValue instanceof ArrayList)
              {
                ArrayList qualifier = (ArrayList)policyQualValue;
                int qN = qualifier.size();
                for (int qn_i =0; qn_i<qN; qn_i++)
                {
                  Object oElement = qualifier.get(qn_i);
                  // Unlike the policy and qualifier counters, list elements are numbered from 0.
                  if (wasPolicyInfo) infoBuf.append("\n\t\t").append(qn_i).append(": ").append(oElement.getClass().getName());
                  if (wasPolicyInfo) infoBuf.append("\n\t\t\t").append(oElement);
                }
              }
            }
         }
        }
        // The listing reaches policyInfo only after the whole walk finishes, so an exception
        // midway leaves policyInfo unchanged.
        if (wasPolicyInfo) policyInfo.append(infoBuf);
      }
    }
    catch (Exception ex)
    {
      if (kuLog != null)
      {
        String trace = Util.GetStackTrace(ex);
        kuLog.append(trace);
      }
      else
      {
        ex.printStackTrace();
      }
     }
    return result;
  }

  /**
   * Walks the certificatePolicies tree recursively. Each policy OID becomes a key of policies, and
   * qualifier pairs found beneath it are filed into that policy's qualifier map. parentPolicy
   * carries the policy currently in scope down the recursion. Example: a policy 1.2.3 with one CPS
   * qualifier. Level 1 sees the PolicyInformation and recurses; level 2 sees 1.2.3 and opens its
   * map; level 3 sees the qualifier pair, which addPolicyQualifier files. The result is
   * {1.2.3={cps=[uri], unotice=[]}}. Returns depth unchanged.
   */
  private static int collectPolicyTree(ASN1Sequence policyNode, String parentPolicy, TreeMap policies, int depth)
  {
    int levels_upper = 0;
    TreeMap qualifiers = null;
    // When a policy is already in scope, its qualifier map is fetched, so qualifier pairs at this
    // level are filed under it.
    if ((parentPolicy!=null) && (parentPolicy.length() > 0))
    {
      Object o_policy = policies.get(parentPolicy);
      qualifiers = (TreeMap) o_policy;
    }
    int nPolicyNodes = policyNode.size();
    for (int p_i = 0; p_i < nPolicyNodes; p_i++)
    {
      DEREncodable aS_element_i = policyNode.getObjectAt(p_i);
      // Only the first element of a sequence can open a policy scope. An OID there that is not one
      // of the two qualifier OIDs is treated as a policy OID.
      if ((p_i==0) && (aS_element_i instanceof DERObjectIdentifier))
      {
        String nodeVal = ((DERObjectIdentifier)aS_element_i).getId();
        // ha "Qualifier"-t erteket mutat, akkor marad a parentPolicy=="" es az elso ertek=="Qualifier", pl: parentPolicy="", nodeVal="1.3.6.1.5.5.7.2.1"
        if ((nodeVal.equals(cpsQualifierOid)) || (nodeVal.equals(userNoticeQualifierOid)))
        {
        }
        else
        {
          // A policy seen twice keeps its existing map, so qualifiers from both occurrences
          // collect in one entry.
          if (policies.get(nodeVal) == null)
          {
            policies.put(nodeVal, new TreeMap());
          }
          Object o_qualifiers = policies.get(nodeVal);
          qualifiers = (TreeMap) o_qualifiers;
          parentPolicy = nodeVal;
        }
      }
      boolean added = false;
      if (qualifiers!= null) // cover for "1.3.6.1.5.5.7.2.1"
      {
        ArrayList cps_qualifier = new ArrayList(); // 1.3.6.1.5.5.7.2.1
        ArrayList unotice_qualifier = new ArrayList();// 1.3.6.1.5.5.7.2.2
        // Existing lists are reused, so qualifiers from several pairs under one policy accumulate
        // in the same list.
        if (qualifiers.get(cpsQualifierOid) != null)
        {
          cps_qualifier = (ArrayList)qualifiers.get(cpsQualifierOid);
        }
        if (qualifiers.get(userNoticeQualifierOid) != null)
        {
          unotice_qualifier = (ArrayList)qualifiers.get(userNoticeQualifierOid);
        }
        added = addPolicyQualifier(aS_element_i, cps_qualifier, unotice_qualifier);
        if (added)
        {
          // Both keys are written whenever either kind is added, so a policy with only a CPS still
          // gets an empty user notice list.
          qualifiers.put(cpsQualifierOid, cps_qualifier);
          qualifiers.put(userNoticeQualifierOid, unotice_qualifier);
          policies.put(parentPolicy, qualifiers);
        }
      }
      // An element that was not a recognised qualifier pair is searched one level deeper. This is
      // how the walk reaches from the policy list to each PolicyInformation and then to each
      // qualifier pair.
      if (!added)
      {
        if (aS_element_i instanceof ASN1Sequence)
        {
          levels_upper = collectPolicyTree((ASN1Sequence)aS_element_i, parentPolicy, policies, depth+1);
        }
      }
    }
    return depth;
  }

  /**
   * Tries to read aS_element_i as one PolicyQualifierInfo pair [qualifier OID, qualifier]. A CPS
   * pair adds its URI to cps, and a user notice pair adds its explicitText, if any, to unotice;
   * both return true. Anything else returns false and changes neither list, including a
   * non-sequence, a sequence with fewer than two elements, or an unknown qualifier OID.
   */
  private static boolean addPolicyQualifier(DEREncodable aS_element_i, ArrayList cps, ArrayList unotice)
  {
    DEREncodable policyId = null; // DERObjectIdentifier: id_qt_cps, id_qt_unotice
    DEREncodable policyQualifier = null; // CPS: DERIA5String ; User Notice: DERSequence: DERSequence:Sequence-DERInteger,VisibleStringEncoded or NoticeReference::: SEQUENCE [ INTEGER -> DERInteger, (visible) STRING -> DERUTF8String]
    UserNotice userNotice = null;
    if (aS_element_i instanceof ASN1Sequence)
    {
      ASN1Sequence pS = (ASN1Sequence)aS_element_i;
      int pS_len = pS.size();
      if (pS_len > 0)
      {
        policyId = pS.getObjectAt(0);
        if (pS_len > 1)
        {
          policyQualifier = pS.getObjectAt(1);
        }
      }
      // A pair needs both the id and the qualifier, so a one-element sequence is rejected after
      // its id has been read.
      if (pS_len < 2)
        return false;
      if ((policyId instanceof DERObjectIdentifier) &&
        (policyQualifier instanceof DERIA5String) &&
        ((DERObjectIdentifier) policyId).getId().equals(cpsQualifierOid))
      {
         cps.add(DERIA5String.getInstance(policyQualifier).getString());
         return true;
      }
      else
      if ((policyId instanceof DERObjectIdentifier) &&
        (policyQualifier instanceof ASN1Sequence) &&
        ((DERObjectIdentifier) policyId).getId().equals(userNoticeQualifierOid))
      {
         DERSequence sequence = (DERSequence)policyQualifier;
         // Same noticeRef/explicitText split as in readCertificatePolicies. A notice with only a
         // noticeRef, or an empty one, still returns true but adds nothing to unotice.
         if (sequence.size() == 2) { // NoticeReference : UserNotice
           NoticeReference nr = NoticeReference.getInstance(sequence.getObjectAt(0));
           userNotice = new UserNotice(null, DisplayText.getInstance(sequence.getObjectAt(1)));
         }
         else if (sequence.size() == 1)
         { // NoticeReference : UserNotice
            DEREncodable x_0 = sequence.getObjectAt(0);
            if (x_0.getDERObject() instanceof ASN1Sequence)
            {
              NoticeReference nr = NoticeReference.getInstance(sequence.getObjectAt(0));
            }
            else
            {
              userNotice = new UserNotice(null, DisplayText.getInstance(sequence.getObjectAt(0)));
            }
         }
         if (userNotice != null)
         {
           unotice.add(userNotice.getExplicitText().getString());
         }
         return true;
      }
      else return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Parses a textual DN with X509Name and returns a two-element vector. Element 0 holds the
   * attribute OIDs as dotted strings and element 1 holds their values as strings, aligned by index
   * and in the order the DN gives them.
   */
  public static Vector GetOIDsAndValuesFromDirName(String inputDirName)
  {
    String cleanString = inputDirName;
    // STREET at the start of the DN, or after ',', ';' or '+', is rewritten to OID.2.5.4.9 with
    // the surrounding spaces kept. For example, "CN=A, STREET=B" becomes "CN=A, OID.2.5.4.9=B".
    String cleanedStr = cleanString.replaceAll("(^|[,;+])(\\s*)STREET(\\s*=)", "$1$2OID.2.5.4.9$3");
    X509Name pp = new X509Name(false, cleanedStr);
    Vector oids = pp.getOIDs();
    Vector values = pp.getValues();
    int nOIDs = oids.size();
    Vector vOIDs = new Vector();
    Vector vValues = new Vector();
    for (int i =0; i< nOIDs; i++)
    {
      String id = ((DERObjectIdentifier)oids.elementAt(i)).getId();
      vOIDs.add(id);
      String val = null;
      // Values may be Strings or other objects; non-strings are turned into text with toString.
      if (values.elementAt(i) instanceof String)
        val = (String)values.elementAt(i);
      else
        val = values.elementAt(i).toString();
      // "#" prefix: hex encoded DER value
      if (val.startsWith("#"))
      {
        // A value written as '#' followed by hex is DER. It is decoded and, when it is a string
        // type, replaced by its text. Other ASN.1 types, and DER that fails to parse, keep the
        // original "#..." form.
        byte[] encoded = org.bouncycastle.util.encoders.Hex.decode(val.substring(1));
        ByteArrayInputStream bIn = new ByteArrayInputStream(encoded);
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        try
        {
          DERObject objDE = aIn.readObject();
          if (objDE instanceof DERString)
          {
            DERString deS = (DERString)objDE;
            val = deS.getString();
          }
        }
        catch(IOException ex){}
      }
      vValues.addElement(val);
    }
    Vector res = new Vector();
    res.addElement(vOIDs);
    res.addElement(vValues);
    return res;
  }

  /**
   * The values of the attributes of type oid in a textual DN, in their order (read with
   * GetOIDsAndValuesFromDirName); empty if there is none.
   */
  public static Vector GetAttributeValuesFromX509Name(String dn, String oid)
  {
    // oid must be a dotted OID string, because it is compared with equals against the strings from
    // GetOIDsAndValuesFromDirName. For example, a DN with two attributes of that OID valued A and
    // B gives [A, B].
    Vector oidsAndValues = GetOIDsAndValuesFromDirName(dn);
    Vector oids = (Vector) oidsAndValues.elementAt(0);
    Vector values = (Vector) oidsAndValues.elementAt(1);
    Vector result = new Vector();
    for (int i = 0; i < oids.size(); i++)
    {
      if (oids.elementAt(i).equals(oid))
      {
        result.addElement(values.elementAt(i));
      }
    }
    return result;
  }

  /**
   * Does the same walk as GetAuthorityInformationAccess, but for extension 1.3.6.1.5.5.7.1.11,
   * read from a Bouncy Castle re-parse of the certificate. The value is also a SEQUENCE OF
   * AccessDescription, so the AuthorityInformationAccess parser reads it. The result maps
   * accessMethod OID to URI, and a later URI under the same method replaces an earlier one.
   */
  public static Hashtable GetSubjectInformationAccess(java.security.cert.X509Certificate certificate, StringBuffer buff)
  {
    String printString = "";
    Hashtable result = new Hashtable();
    try{
       byte[] value = null;
       value = ((X509CertificateObject) new JDKX509CertificateFactory()
           .engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()))).getExtensionValue("1.3.6.1.5.5.7.1.11");
       // A missing extension returns an empty table and writes nothing to buff.
       if (value == null)
       {
         Hashtable empty = new Hashtable();
         return empty;
       }
       // Unwraps the OCTET STRING before parsing the SEQUENCE OF AccessDescription inside it.
       value = ASN1OctetString.getInstance(ASN1Object.fromByteArray(value)).getOctets();
       ByteArrayInputStream bIn = new ByteArrayInputStream(value);
       ASN1InputStream aIn = new ASN1InputStream(bIn);
       DERObject obj = aIn.readObject();
       ASN1Sequence seq = (ASN1Sequence) obj;
       AuthorityInformationAccess infoAccess = new AuthorityInformationAccess(seq);
       AccessDescription[] dP = infoAccess.getAccessDescriptions();
       int nDistPoints = dP.length;
       for (int distPoint_i = 0; distPoint_i < nDistPoints; distPoint_i++)
       {
         // keret
         if (buff != null) buff.append("\n--- AccessDescription ").append(distPoint_i+1).append("/").append(nDistPoints).append(" ---");
         AccessDescription element = dP[distPoint_i];
         DERObjectIdentifier accessMethod = element.getAccessMethod();
         GeneralName accessLocation = element.getAccessLocation();
         if (buff != null) buff.append("\n\t--- accessMethod: ").append(accessMethod.toString());
         GeneralName genel = accessLocation;
         int genelTag = genel.getTagNo();
         DEREncodable genelObj = genel.getName();

         /*
         otherName[0]      OtherName,
         rfc822Name[1]     IA5String,
         dNSName[2]        IA5String,
         x400Address[3]    ORAddress,
         directoryName[4]  Name,
         ediPartyName[5]   EDIPartyName,
         uniformResourceIdentifier[6]  IA5String,
         iPAddress[7]      OCTET STRING,
         registeredID[8]   OBJECT IDENTIFIER
         */

         String strDirectoryName = "";
         String strRfcName = "";
         String strDnsName = "";
         String strUniResName = "";
         String strX400Address = "";
         String strEdiPartyName = "";
         String strIp = "";
         String strRegisteredId = "";
         if (genelTag == GeneralName.otherName)
         {
           strX400Address = "" + genelObj;
           if (buff != null) buff.append("\t  otherName: ").append(genelObj);
         }
         else
           if (genelTag == GeneralName.rfc822Name)
           {
             strRfcName = ((DERIA5String) (genelObj)).getString();
             if (buff != null) buff.append("\t  rfc822Name: ").append(((DERIA5String) (genelObj)).getString());

           }
           else
             if (genelTag == GeneralName.dNSName)
             {
               strDnsName = ((DERIA5String) (genelObj)).getString();
               if (buff != null) buff.append("\t  dNSName: ").append(((DERIA5String) (genelObj)).getString());

             }
             else
               if (genelTag == GeneralName.x400Address)
               {
                 strX400Address = "" + genelObj;
                 if (buff != null) buff.append("x400Address: ").append(genelObj);
               }
               else
                 if (genelTag == GeneralName.directoryName)
                 {
                   X500Principal x500Principal = null;
                   try
                   {
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                       ASN1OutputStream asn1OutStream = new ASN1OutputStream(baos);
                       asn1OutStream.writeObject(genel.getName());
                       byte[] encoded = baos.toByteArray();
                       X500Principal x500prIssuer = new X500Principal(encoded);
                     strDirectoryName = x500prIssuer.toString();
                     if (buff != null)
                     {
                       buff.append("\t  directoryName: ");
                       buff.append(x500prIssuer.toString());
                     }
                   }catch (Exception ex)
                   {
                     strDirectoryName = "" + genelObj;
                     if (buff != null) buff.append(ex.toString());
                   }
                 }
                 else
                   if (genelTag == GeneralName.ediPartyName)
                   {
                     strEdiPartyName = "" + genelObj;
                     if (buff != null) buff.append("\t  ediPartyName: ").append(genelObj);
                   }
                   else
                     if (genelTag == GeneralName.uniformResourceIdentifier)
                     {
                       strUniResName = ((DERIA5String) (genelObj)).getString();
                       // As in the authority reader, only URI locations are stored, keyed by
                       // accessMethod.toString().
                       result.put(accessMethod.toString(), strUniResName);
                       if (buff != null) buff.append("\t  uniformResourceIdentifier: ").append(((DERIA5String) (genelObj)).getString());
                     }
                     else
                       if (genelTag == GeneralName.iPAddress)
                       {
                         strIp = "" + genelObj;
                         if (buff != null)
                         {
                           buff.append("\t  iPAddress: ").append(genelObj);
                         }
                       }
                       else
                         if (genelTag == GeneralName.registeredID)
                         {
                           strRegisteredId = "" + genelObj;
                           if (buff != null)
                           {
                             buff.append("\t  registeredID: ").append(((DERObjectIdentifier) (genelObj)).toString());
                           }
                         }

         // keret
         if (buff != null) buff.append("\n----------------------------------");
       }
    }catch(Exception ex){
     	// Errors go into buff, or to standard error when buff is null; the table built so far is
     	// returned.
     	if (buff != null)
     	{
        String trace = Util.GetStackTrace(ex);
        buff.append(trace);
      }
      else
     	{
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Returns the statement OID 0.4.0.1862.1.1 if the extension with OID 1.3.6.1.5.5.7.1.3 lists
   * that statement, and null otherwise. Only the statement's presence is tested; its contents are
   * not read.
   */
  public static String GetQcCompliance(X509Certificate certificate)
  {
    String something = null;
     byte[] encoded = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
     if (encoded!= null)
     {
       try
       {
         // The raw extension value is an OCTET STRING whose content is the DER of the statements
         // sequence, so two reads are needed.
         ASN1InputStream stream = new ASN1InputStream(encoded);
         ASN1OctetString octString = (ASN1OctetString) stream.readObject();
         stream = new ASN1InputStream(octString.getOctets());
         ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
         for (int i = 0, size =  sequence.size(); i < size ; i++)
         {
           // Each statement is a sequence whose element 0 is the statement OID. Only IOException
           // is caught, so a cast failure on an unexpected structure reaches the caller.
           DERSequence ext = (DERSequence) sequence.getObjectAt(i);
           DERObjectIdentifier id = DERObjectIdentifier.getInstance(ext.getObjectAt(0));
           String statementId = id.getId();
           if (statementId.equals("0.4.0.1862.1.1")) // qcCompliance
           {
             something = statementId;
             break;
           }
         }
       }
       catch (IOException ex){}
     }
     return something;
  }

  /**
   * Reads the statement with OID 0.4.0.1862.1.2 from extension 1.3.6.1.5.5.7.1.3. The currency is
   * returned as a String or BigInteger; the amount and exponent are BigIntegers. An absent
   * extension or statement gives an empty vector.
   */
  public static Vector GetQcLimitValue(X509Certificate certificate)
  {
    Vector vLimitValue = new Vector(); // [0]: currency, [1]: amount, [2]: exponent
    byte[] encoded = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
    if (encoded!= null)
    {
    	try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        for (int i = 0, size =  sequence.size(); i < size ; i++)
        {
          DERSequence ext = (DERSequence) sequence.getObjectAt(i);
          DERObjectIdentifier id = DERObjectIdentifier.getInstance(ext.getObjectAt(0));
          String something = id.getId();
          if (something.equals("0.4.0.1862.1.2")) // qcLimitValue
          {
            // Each of the three fields is read in its own try. A missing or wrongly typed field
            // puts null at its position and the later fields are still read, so a found statement
            // always gives exactly three elements.
            DERSequence d1 = (DERSequence) ext.getObjectAt(1);
            try
            {
              DEREncodable deObj = d1.getObjectAt(0);
              if (deObj instanceof DERString)
              {
                String currency = ((DERString) d1.getObjectAt(0)).getString();
                vLimitValue.addElement(currency);
              }
              else if (deObj instanceof DERInteger)
              {
                BigInteger currencyDec = ((DERInteger) d1.getObjectAt(0)).getValue();
                vLimitValue.addElement(currencyDec);
              }
              else
                vLimitValue.addElement(null);
            }
            catch(Exception ex)
            {
              vLimitValue.addElement(null);
            }
            try
            {
              if (d1.getObjectAt(1) instanceof DERInteger)
              {
                BigInteger amount = ((DERInteger) d1.getObjectAt(1)).getValue();
                vLimitValue.addElement(amount);
              }
              else
                vLimitValue.addElement(null);
            }
            catch(Exception ex)
            {
              vLimitValue.addElement(null);
            }
            try
            {
              if (d1.getObjectAt(2) instanceof DERInteger)
              {
                BigInteger exp = ((DERInteger) d1.getObjectAt(2)).getValue();
                vLimitValue.addElement(exp);
              }
              else
                vLimitValue.addElement(null);
            }
            catch(Exception ex)
            {
              vLimitValue.addElement(null);
            }
          	// Returns at the first matching statement; any later statement with the same OID is
          	// not read.
          	return vLimitValue;
          }
        }
    	}
      catch(IOException ex){}
    }
    return vLimitValue;
  }

  /**
   * Returns the integer of statement 0.4.0.1862.1.3, or null when the extension or statement is
   * absent.
   */
  public static BigInteger GetQcRetentionPeriod(X509Certificate certificate)
  {
    BigInteger period = null;
    byte[] encoded = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
    if (encoded!= null)
    {
    	try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        for (int i = 0, size =  sequence.size(); i < size ; i++)
        {
          DERSequence ext = (DERSequence) sequence.getObjectAt(i);
          DERObjectIdentifier id = DERObjectIdentifier.getInstance(ext.getObjectAt(0));
          String something = id.getId();
          if (something.equals("0.4.0.1862.1.3")) // qcRetentionPeriod
          {
            // If this statement's info is not an INTEGER, the exception is swallowed and the loop
            // goes on, so a later statement with the same OID could still supply the value.
            try
            {
              DERInteger deInt = (DERInteger) ext.getObjectAt(1);
              period = deInt.getValue();
              return period;
            }
            catch (Exception ex)
            {
            }
          }
        }
      }
      catch(IOException ex)
      {
      }
    }
    return period;
  }

  /**
   * Returns the statement OID 0.4.0.1862.1.4 when the extension with OID 1.3.6.1.5.5.7.1.3 lists
   * it, and null otherwise; it is a pure presence test like GetQcCompliance.
   */
  public static String GetQcSSCD(X509Certificate certificate)
  {
    String something = null;
     byte[] encoded = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
     if (encoded!= null)
     {
       try
       {
         ASN1InputStream stream = new ASN1InputStream(encoded);
         ASN1OctetString octString = (ASN1OctetString) stream.readObject();
         stream = new ASN1InputStream(octString.getOctets());
         ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
         for (int i = 0, size =  sequence.size(); i < size ; i++)
         {
           DERSequence ext = (DERSequence) sequence.getObjectAt(i);
           DERObjectIdentifier id = DERObjectIdentifier.getInstance(ext.getObjectAt(0));
           String statementId = id.getId();
           if (statementId.equals("0.4.0.1862.1.4")) // qcSSCD
           {
             something = statementId;
             break;
           }
         }
       }
       catch (IOException ex){}
     }
     return something;
  }

  /**
   * Splits the key's encoding, read as a SubjectPublicKeyInfo, into element 0, the algorithm OID
   * as a dotted string, and element 1, the raw bytes of the subjectPublicKey BIT STRING.
   */
  public static Vector GetSubjecPublicKeyInfo(PublicKey key)
  {
    Vector info = new Vector();
    try
    {
      byte[] rawPublicKey = key.getEncoded();
      ByteArrayInputStream bIn = new ByteArrayInputStream(rawPublicKey);
      ASN1InputStream aIn = new ASN1InputStream(bIn);
      DERObject obj = aIn.readObject();
      ASN1Sequence seq = (ASN1Sequence) obj;
      SubjectPublicKeyInfo subjectInfo = new SubjectPublicKeyInfo(seq);
      info.addElement(subjectInfo.getAlgorithmId().getObjectId().getId());
      info.addElement(subjectInfo.getPublicKeyData().getBytes());
    }
    catch (Exception e)
    {
      // If the encoding cannot be read this way, the whole encoding is appended instead.
      info.add(key.getEncoded());
    }
    return info;
  }

  /**
   * Returns three vectors aligned by index: element 0 holds the OIDs as strings, element 1 the
   * extension values as the inner octets without the OCTET STRING wrapper, and element 2 the
   * critical flags as Booleans. They follow the order in which oids() enumerates them. The vector
   * is empty when there are no extensions or parsing fails.
   */
  public static Vector GetCertificateExtensions(X509Certificate certificate)
  {
    Vector vecExt = new Vector();
    try
    {
      // getTBSCertificate gives the DER of the to-be-signed part, which carries the extensions.
      byte[] rawTBSCert = certificate.getTBSCertificate();
      ByteArrayInputStream bIn = new ByteArrayInputStream(rawTBSCert);
      ASN1InputStream aIn = new ASN1InputStream(bIn);
      DERObject obj = aIn.readObject();
      ASN1Sequence seq = (ASN1Sequence) obj;
      TBSCertificateStructure tbsCer = new TBSCertificateStructure(seq);
      X509Extensions extensions = tbsCer.getExtensions();
      if (extensions != null)
      {
        Vector oids = new Vector();
        Vector values = new Vector();
        Vector critical = new Vector();
        Enumeration e = extensions.oids();
        while (e.hasMoreElements())
        {
          DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
          X509Extension ext = extensions.getExtension(oid);
          String id = oid.getId();
          boolean isCritical = ext.isCritical();
          byte[] extData = ext.getValue().getOctets();
          oids.add(id);
          values.add(extData);
          critical.add(new Boolean(isCritical));
        }
        vecExt.addElement(oids);
        vecExt.addElement(values);
        vecExt.addElement(critical);
      }
    }
    catch (Exception e)
    {
    }
     return vecExt;
  }

  public static Vector GetAuthorityKeyIdentifier(X509Certificate certificate)
  {
    return GetAuthorityKeyIdentifier(certificate.getExtensionValue("2.5.29.35"));
  }

  /**
   * Same as above for an X509Base.
   */
  public static Vector GetAuthorityKeyIdentifier(X509Base certificate)
  {
    return GetAuthorityKeyIdentifier(certificate.getExtensionValue("2.5.29.35"));
  }


  /**
   * Collects the authority key identifier fields that are present, in this order: keyIdentifier as
   * byte[], authorityCertIssuer as text from GeneralNamesToString, and the serial as a BigInteger.
   * Absent fields are skipped rather than given null, so a value's index depends on which earlier
   * fields exist. For example, only issuer and serial give two elements with the issuer at index
   * 0.
   */
  public static Vector GetAuthorityKeyIdentifier(byte[] nodoNode)
  {
    Vector vResult = new Vector();
    byte[] encoded = null;
    if ((encoded = nodoNode) != null)
    {
      try
      {
        // The outer read unwraps the OCTET STRING, and the inner read parses the
        // AuthorityKeyIdentifier SEQUENCE.
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        AuthorityKeyIdentifier authKeyId = new AuthorityKeyIdentifier(sequence);
        if (authKeyId.getKeyIdentifier() != null)
        {
          vResult.add(authKeyId.getKeyIdentifier());
        }
        if (authKeyId.getAuthorityCertIssuer() != null)
        {
          vResult.add(Util.GeneralNamesToString(authKeyId.getAuthorityCertIssuer()));
        }
        if (authKeyId.getAuthorityCertSerialNumber() != null)
        {
          vResult.add(authKeyId.getAuthorityCertSerialNumber());
        }
      }
      catch (IOException ex)
      {
      }
    }
    return vResult;
  }

  /**
   * Joins the names as "type: value" with ", " between them. For example, a URI u followed by a
   * DNS name d gives "uniformResourceIdentifier: u, dNSName: d".
   */
  public static String GeneralNamesToString(GeneralNames generalNames)
  {
    StringBuffer buff = new StringBuffer();
    GeneralName[] genelNamesArr = generalNames.getNames();
    for (GeneralName genel : genelNamesArr)
    {
      int genelTag = genel.getTagNo();
      DEREncodable genelObj = genel.getName();
      // The separator goes before every name except the first. A tag that matches no branch still
      // gets a separator but no text.
      if (buff.length()>0) buff.append(", ");
      if (genelTag == GeneralName.otherName)
      {
        buff.append("otherName: ").append(genelObj);
      }
      else if (genelTag == GeneralName.rfc822Name)
      {
        buff.append("rfc822Name: ").append(((DERIA5String)(genelObj)).getString());
      }
      else if (genelTag == GeneralName.dNSName)
      {
        buff.append("dNSName: ").append(((DERIA5String)(genelObj)).getString());
      }
      else if (genelTag == GeneralName.x400Address)
      {
        buff.append("x400Address: ").append(genelObj);
      }
      else if (genelTag == GeneralName.directoryName)
      {
        // The directory name is re-encoded and read by X500Principal. On failure, the exception
        // text is written after the label.
        buff.append("directoryName: ");  // try to get X500Name
        try
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ASN1OutputStream asn1OutStream = new ASN1OutputStream(baos);
          asn1OutStream.writeObject(genel.getName());
          byte[] encoded = baos.toByteArray();
          X500Principal x500prIssuer = new X500Principal(encoded);
          buff.append(x500prIssuer.toString());
        }catch (Exception ex)
        {
          buff.append(ex.toString());
        }
      }
      else if (genelTag == GeneralName.ediPartyName)
      {
        buff.append("ediPartyName: ").append(genelObj);
      }
      else if (genelTag == GeneralName.uniformResourceIdentifier)
      {
        buff.append("uniformResourceIdentifier: ").append(((DERIA5String) (genelObj)).getString());
      }
      else if (genelTag == GeneralName.iPAddress)
      {
        buff.append("iPAddress: ").append(genelObj);
      }
      else if (genelTag == GeneralName.registeredID)
      {
        buff.append("registeredID: ").append(((DERObjectIdentifier) (genelObj)).toString());
      }
    }
    return buff.toString();
  }

  /**
   * Same as the three-argument form with the object echo flag off.
   */
  public static String ASN1Dump(byte[] der, String separator)
  {
  	return ASN1Dump(der, separator, false);
  }

  /**
   * Reads every top-level object in der and joins their text dumps with separator. If reading
   * fails, the exception message is appended after whatever was dumped so far, so the method
   * returns text rather than throwing.
   */
  public static String ASN1Dump(byte[] der, String separator, boolean isEchoAsn1Objects)
  {
    StringBuffer buff = new StringBuffer();
    DERObject obj = null;
    ASN1InputStream is = new ASN1InputStream(der);
    try
    {
     	while ((obj = is.readObject()) != null)
      {
        if (buff.length() > 0) buff.append(separator);
      	buff.append(ASN1Dump.dumpAsString(obj, separator, isEchoAsn1Objects));
      }
    }catch(IOException ex)
    {
      if (buff.length() > 0) buff.append(separator);
      buff.append(ex.getMessage());
    }
    return buff.toString();
  }


	/**
	 * Re-parses the certificate through Bouncy Castle's factory and dumps its full encoding with
	 * the echo flag on. Any Throwable is turned into its stack trace inside the returned text.
	 */
	public static String ASN1Dump(X509Certificate certificate, String separator)
	{
    StringBuffer kuLog = new StringBuffer();
  	try{
  		java.security.cert.X509Certificate someCertificate = (java.security.cert.X509Certificate)new JDKX509CertificateFactory().engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
  		kuLog.append(ASN1Dump(((X509CertificateObject)someCertificate).getEncoded(), separator, true));
	  }
	  catch(Throwable t)
  	{
      String err = Util.GetStackTrace(t);
		  kuLog.append(err);
	  }
  	return kuLog.toString();
	}

  public static byte[] GetSubjectKeyIdentifier(X509Certificate certificate)
  {
    byte[] subjectKeyIdentifier = null;
    byte[] encoded = certificate.getExtensionValue("2.5.29.14");
    if (encoded != null)
    {
      try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        DERObject obj = stream.readObject();
        SubjectKeyIdentifier subKeyId = SubjectKeyIdentifier.getInstance(obj);
        subjectKeyIdentifier = subKeyId.getKeyIdentifier();
      }
      catch (IOException ex){}
    }
    return subjectKeyIdentifier;
  }

  /**
   * Returns notBefore and notAfter as Dates from extension 2.5.29.16. The vector is empty when the
   * extension is absent. When it is present, it always has two elements, each possibly null, even
   * if parsing fails.
   */
  public static Vector GetPrivateKeyUsagePeriod(X509Certificate certificate)
  {
    Vector vPKUP = new Vector(); // [Date]notBefore, [Date]notAfter
    Date notBefore = null;
    Date notAfter = null;
    byte[] encoded = certificate.getExtensionValue("2.5.29.16");
    if (encoded != null)
    {
    	try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        if (sequence.size() == 2)
        {
          // Both fields are context-tagged with implicit tagging, so getInstance is called with
          // explicit set to false.
          DERGeneralizedTime ti_not_before = DERGeneralizedTime.getInstance((ASN1TaggedObject) sequence.getObjectAt(0), false);
          DERGeneralizedTime ti_not_after = DERGeneralizedTime.getInstance((ASN1TaggedObject) sequence.getObjectAt(1), false);
          notBefore = ti_not_before.getDate();
          notAfter = ti_not_after.getDate();
        }
        else
        {
          // With one field, its tag decides which it is: [1] is notAfter, and any other tag is
          // taken as notBefore.
          ASN1TaggedObject tagged = (ASN1TaggedObject) sequence.getObjectAt(0);
          DERGeneralizedTime ti_single = DERGeneralizedTime.getInstance(tagged, false);
          if (tagged.getTagNo() == 1) notAfter = ti_single.getDate(); else notBefore = ti_single.getDate();
        }
    	} catch (Exception ex) {}
      vPKUP.add(notBefore);
      vPKUP.add(notAfter);
    }
    return vPKUP;
  }

  public static Vector GetPolicyMappings(X509Certificate certificate)
  {
    Vector vPMs = new Vector(); // [0]: Vector of issuerDomainPolicy OIDs, [1]: Vector of subjectDomainPolicy OIDs
    Vector vFrom = new Vector();
    Vector vTo = new Vector();
    byte[] encoded = certificate.getExtensionValue("2.5.29.33");
    if (encoded != null)
    {
      try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        // Each mapping is a pair of OIDs, and index i of both vectors comes from the same pair.
        // For example, pair (A, B) adds A to vFrom and B to vTo.
        for (int i = 0, size = sequence.size(); i < size; i++)
        {
          DERSequence ext = (DERSequence) sequence.getObjectAt(i);
          vFrom.addElement(DERObjectIdentifier.getInstance(ext.getObjectAt(0)).getId());
          vTo.addElement(DERObjectIdentifier.getInstance(ext.getObjectAt(1)).getId());
        }
        // Both vectors are added only after the loop, so an IOException leaves vPMs empty.
        vPMs.addElement(vFrom);
        vPMs.addElement(vTo);
      }
      catch (IOException ex){}
    }
    return vPMs;
  }

  public static Vector GetPolicyConstraints(X509Certificate certificate)
  {
    Vector vPCs = new Vector(); // [0]:int, [1]:int
    byte[] encoded = certificate.getExtensionValue("2.5.29.36");
    if (encoded != null)
    {
      try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        ASN1Sequence sequence = (ASN1Sequence) stream.readObject();
        int k = sequence.size();
        int requireExplicitPolicy = -1;
        int inhibitPolicyMapping = -1;
        for (
          Enumeration e = sequence.getObjects(); e.hasMoreElements();)
        {
          ASN1TaggedObject o = (ASN1TaggedObject) e.nextElement();
          DERInteger con = DERInteger.getInstance(o);
          // Fields are recognised by their context tag, so their order in the sequence does not
          // matter, and other tags are ignored.
          switch (o.getTagNo())
          {
            case 0:
              requireExplicitPolicy = con.getValue().intValue();
              break;
            case 1:
              inhibitPolicyMapping = con.getValue().intValue();
              break;
            default:
              break;
          }
        }
        vPCs.addElement(new Integer(requireExplicitPolicy));
        vPCs.addElement(new Integer(inhibitPolicyMapping));
      }
      catch (IOException ex){}
    }
    return vPCs;
  }

  public static int GetInhibitAnyPolicy(X509Certificate certificate)
  {
    int inhibitAnyPolicy = -1;
    byte[] encoded = certificate.getExtensionValue("2.5.29.54");
    if (encoded != null)
    {
      try
      {
        ASN1InputStream stream = new ASN1InputStream(encoded);
        ASN1OctetString octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        inhibitAnyPolicy = DERInteger.getInstance((stream.readObject())).getValue().intValue();
      }
      catch (Exception ex){}
    }
    return inhibitAnyPolicy;
  }

  public static BigInteger GetCRLNumber(X509CRL crl)
  {
    BigInteger crlNumber = null;
    byte[] crlNo = crl.getExtensionValue("2.5.29.20");
    if (crlNo != null)
    {
      try
      {
        ASN1OctetString octString = null;
        ASN1InputStream stream = new ASN1InputStream(crlNo);
        octString = (ASN1OctetString) stream.readObject();
        stream = new ASN1InputStream(octString.getOctets());
        crlNumber = ((DERInteger) (stream.readObject())).getPositiveValue();
      }catch (Exception ex){}
    }
    return crlNumber;
  }



// ------------------------  5. String Util  ------------------------

  // String ures: null eseten is true-val ter vissza
  public static boolean Empty(String s)
  {
    if (s==null)
      return true;
    if (s.length() == 0)
      return true;
    return false;
  }

  /**
   * Returns a 1-based substring of at most nChars characters, clamped to the string.
   * Substr("abcdef", 2, 3) gives "bcd", Substr("abc", 2, 10) gives "bc", and a start past the end
   * gives "". A start below 1 is moved to the first character, but the end stays at
   * start-1+nChars, so Substr("abcdef", 0, 3) gives "ab".
   */
  public static String Substr(String str, int start, int nChars)
  {
    if (str == null) return null;
    String s = new String();
    int length = str.length();
    if (length==0)
    {
      return s;
    }
    int start1 = start-1;
    int end1 = start-1 + nChars;
    if (start > length)
    {
      return s;
    }
    if (end1 > length)
    {
      end1 = length;
    }
    if (start1 < 0)
    {
      start1 = 0;
    }
    s = str.substring(start1, end1);
    return s;
  }

  public static String Substr(String str, int startPos)
  {
   // An nChars of str.length() always reaches the end from any start. A null str throws here,
   // before Substr's own null check.
   return Substr(str, startPos, str.length());
  }

  /**
   * Returns the last iPos characters, clamped to the whole string: Right("abcdef", 2) is "ef" and
   * Right("ab", 5) is "ab". An empty or null str, or an iPos of 0, gives "".
   */
  public static String Right(String str, int iPos)
  {
   if (Empty(str)) return "";
   if (iPos == 0) return "";
   int nLen = str.length();
   if (iPos > nLen) iPos = nLen;
   // nLen - iPos + 1 turns the count into Substr's 1-based start; with nLen 6 and iPos 2, that is
   // position 5.
   return Substr(str, nLen - iPos + 1, iPos);
  }

  /**
   * Replaces every occurrence of pszFrom with pszTo, scanning left to right and never rescanning
   * inserted text. For example, Replace("a.b.c", ".", "-") first matches at i=1, giving "a-b.c",
   * resumes at 1+1=2, matches at i=3, and gives "a-b-c". An empty pszFrom returns an unchanged
   * copy.
   */
  public static String Replace(String pszString, String pszFrom, String pszTo)
  {
    String pszResult = new String(pszString);
    if (Util.Empty(pszString) || Util.Empty(pszFrom))
      return pszResult;
    boolean ready = false;
    int i = -1;
    int from_len = pszFrom.length();
    int to_len = pszTo.length();
    int startFrom = 0;
    while (!ready)
    {
      i = pszResult.indexOf(pszFrom, startFrom);
      if (i < 0)
      {
        ready = true;
        continue;
      }
      // i is 0-based while Substr is 1-based. Substr(pszResult, 1, i) is therefore the text before
      // the match, and position i+1+from_len is the first character after it.
      String szCel1 = Substr(pszResult, 1, i);

      String szCel2 = Substr(pszResult, i + 1 + from_len);
      pszResult = szCel1 + pszTo + szCel2;
      // Searching resumes right after the inserted pszTo, so a pszTo that contains pszFrom cannot
      // cause an endless loop.
      startFrom = i + to_len;
    }
    return pszResult;
  }





  public static void main(String[] args)
  {
  	try
    {
      // Registers a provider loaded by its class name, then reads one CRL from a file and prints
      // its CRL number. Any failure only prints a stack trace.
      Security.addProvider((Provider)Class.forName("hu.telvilia.jce.provider.TelviliaCryptoProvider").newInstance());
      StringBuffer kuLog = new StringBuffer();
      StringBuffer sb = new StringBuffer();
      StringBuffer trace = new StringBuffer();
      System.out.println("------------------ GetCRLNumber -----------------");
      File crlFile = new File("c:/D/PsyCrypto/TEST/KGYHSZ.crl");
      FileInputStream fis = new FileInputStream(crlFile);
      CRL someCRL = new JDKX509CertificateFactory().engineGenerateCRL(fis);
      fis.close();
      X509CRL crl = (X509CRL) someCRL;
      sb.setLength(0);
      trace.setLength(0);
      System.out.println(Util.GetCRLNumber(crl));
      System.out.println("\n\n\n");
    }catch(Throwable t)
    {
      t.printStackTrace();
  	}
  }

  /**
   * Signs a precomputed digest. It wraps digestToSign in a DER DigestInfo whose algorithm is
   * chosen from signAlgorithm's prefix, compared without regard to case, then encrypts that
   * structure with the RSA private key using RSA/ECB/PKCS1PADDING. "SHA1withRSA" selects the SHA1
   * branch. A name starting with "RSA", or with neither prefix, throws SignatureException, and a
   * key that is not an RSAPrivateKey throws InvalidKeyException.
   */
  public static byte[] SignOnDigest(byte[] digestToSign, PrivateKey key, String signAlgorithm) throws InvalidKeyException, SignatureException
  {
    byte[] sign = null;
    Cipher rsaCipher = null;
    String cypherId = "RSA/ECB/PKCS1PADDING";
    AlgorithmIdentifier algoId = null;
    DERObjectIdentifier signAlgId = null;

    // a name that starts with "RSA" names no digest algorithm
    if (signAlgorithm.toUpperCase().indexOf("RSA") == 0)
    {
      throw new SignatureException("Not supported cyrpto algorithm for signature "+signAlgorithm);
    }
    if (!(key instanceof RSAPrivateKey))
    {
      throw new InvalidKeyException("Supplied key is not a RSAPrivateKey instance");
    }
    // The checks run in order: first the "RSA" prefix, then the key type, then the digest prefix.
    // A bad name and a bad key together therefore report the name.
    if (signAlgorithm.toUpperCase().startsWith("MD5"))
    {
      signAlgId = PKCSObjectIdentifiers.md5;
    }
    else if (signAlgorithm.toUpperCase().startsWith("SHA1"))
    {
      signAlgId = new DERObjectIdentifier("1.3.14.3.2.26");
    }
    else
    {
      throw new SignatureException("Not supported digest algorithm for signature "+signAlgorithm);
    }

    // The digest algorithm is built with no parameters and becomes the first field of the
    // DigestInfo.
    algoId = new AlgorithmIdentifier(signAlgId, null);
 	  try
	  {
      rsaCipher = Cipher.getInstance(cypherId);
      rsaCipher.init(Cipher.ENCRYPT_MODE, key);
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DEROutputStream        dOut = new DEROutputStream(bOut);
      // digestToSign is placed into the DigestInfo as given; its length is not compared with the
      // chosen algorithm.
      DigestInfo info = new DigestInfo(algoId, digestToSign);
      dOut.writeObject(info);
 		  byte[] digesterDER = bOut.toByteArray();
      sign = rsaCipher.doFinal(digesterDER, 0, digesterDER.length);
 	  }
    catch(Throwable thr)
    {
	    // Any failure becomes a SignatureException that names only the exception class, for
	    // example a cipher the providers cannot supply, a key the cipher rejects, or input too
	    // long for the key.
	    String mes = "Error at encrypting the digest for signature: "+thr.getClass().getName();
      throw new SignatureException(mes);
  	}
    return sign;
  }

  /**
   * Shared formatter made of the locale's short date pattern followed by " HH:mm:ss.SSS zzz", so
   * "M/d/yy" becomes "M/d/yy HH:mm:ss.SSS zzz".
   */
  private static SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
  static{
    dateFormat.setLenient(false);
    String oldPattern = dateFormat.toPattern();
    String newPattern = oldPattern + " HH:mm:ss.SSS zzz";
    dateFormat.applyPattern(newPattern);
  }
  /**
   * Formats with the shared dateFormat; a null date gives the four-letter text "null".
   */
  public static String FormatDateLong(Date dateNum)
  {
    String res = "null";
    if (dateNum != null)
    {
      res = dateFormat.format(dateNum);
    }
    return res;
  }

  /**
   * Decides whether crl fits paramDat, which defaults to the current time when null. The answer is
   * true when paramDat lies strictly between thisUpdate and nextUpdate, or strictly before
   * thisUpdate. It is false whenever thisUpdate falls after the issuer certificate's notAfter. A
   * date after nextUpdate gives false, and so does a date equal to thisUpdate, because both
   * comparisons are strict.
   */
  public static boolean IsAdequateCRL(X509Certificate crlIssuerX509Certificate,
                                      Date                      paramDat,
                                      X509CRL           crl)
  {
    X509CRL retCRL = null;
    if (paramDat == null)
    {
      paramDat = new Date();
    }
    boolean isCA = false;
    if (crlIssuerX509Certificate.getBasicConstraints() != -1)
    {
      isCA = true;
    }
    // getNextUpdate is read only when paramDat is after thisUpdate.
    if ((paramDat.after(crl.getThisUpdate())) && (paramDat.before(crl.getNextUpdate())))
    {
      retCRL = crl;
    }
    if (paramDat.before(crl.getThisUpdate()))
    {
      retCRL = crl;
    }
    // This check runs last, so it overrides both earlier matches.
    if (crl.getThisUpdate().after(crlIssuerX509Certificate.getNotAfter()))
    {
      retCRL = null;
    }

    boolean retBool = true;
    if (retCRL == null)
    {
	  retBool= false;
    }
    return retBool;
  }

  /**
   * Returns the CRLs by their thisUpdate, the latest first. Every element of crlSet must be an
   * X509CRL.
   */
  public static X509CRL [] SortCRLsByThisUpdateDescend(Set crlSet)
  {
    SortedMap sortedMap = new TreeMap();
    int i = 0;
    for (Iterator it = crlSet.iterator(); it.hasNext(); )
    {
      X509CRL actCrl = (X509CRL) it.next();
      // thisUpdate in milliseconds, zero-padded, so the text order is the order in time.
      String key = String.format("%020d", Long.valueOf(actCrl.getThisUpdate().getTime()));
      // The running index keeps CRLs with equal thisUpdate from replacing each other in
      // the map. Among such CRLs the order follows the index as text, so "_10" sorts before "_9".
      String distinguishedKey = key + "_" + i++;
      sortedMap.put(distinguishedKey, actCrl);
    }
    // TreeMap keys iterate in ascending string order, so this list runs from the oldest thisUpdate
    // to the newest.
    Iterator sortedIt = sortedMap.keySet().iterator();
    ArrayList sortedCRLArrayList = new ArrayList();
    while (sortedIt.hasNext())
    {
      String key = (String) sortedIt.next();
      sortedCRLArrayList.add((X509CRL) sortedMap.get(key));
    }
    int l = sortedCRLArrayList.size();
    X509CRL sortedCRLs[] = new X509CRL[l];
    int iAct = 0;
    // Copies the list in reverse, so index 0 holds the CRL with the latest thisUpdate.
    for (int iReverse = l -1; iReverse >=0; iReverse--)
    {
      sortedCRLs[iAct] = (X509CRL) sortedCRLArrayList.get(iReverse);
      iAct++;
    }
    return sortedCRLs;
  }

  public static Set GetAdequateCRLs(Set CRLs, X509Certificate x509Cert, Date crlIssueDate)
  {
    // Keeps the CRLs that IsAdequateCRL accepts, passing x509Cert as the CRL issuer's certificate
    // and crlIssueDate as the date to test. The result is a HashSet, so the latest-first order
    // from the sort is not kept.
    X509CRL [] crls = SortCRLsByThisUpdateDescend(CRLs);
    int nCrls = crls.length;
    Set adequates = new HashSet();
    for (int j = 0; j < nCrls; j++)
    {
      X509CRL actCrl = crls[j];
      if (IsAdequateCRL(x509Cert, crlIssueDate, actCrl))
      {
        adequates.add(actCrl);
      }
    }
    return adequates;
  }

  /**
   * Builds a one-line summary, for example "[X509Certificate: SerialNumber=5, Subject=CN=A,
   * Issuer=CN=B]".
   */
  public static String CertificateDescription(X509Certificate certificate)
  {
      StringBuffer sb = new StringBuffer();
      sb.append("[X509Certificate: SerialNumber=");
      sb.append(certificate.getSerialNumber());
      sb.append(", Subject=");
      sb.append(certificate.getSubjectX500Principal().toString());
      sb.append(", Issuer=");
      sb.append(certificate.getIssuerX500Principal().toString());
      sb.append("]");
      return sb.toString();
  }
}
