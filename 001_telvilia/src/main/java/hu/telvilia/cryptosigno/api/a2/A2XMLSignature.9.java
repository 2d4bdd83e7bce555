package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttrAuthoritiesCertValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CRLRefType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertIDType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements XAdES signature.
 */
class A2XMLSignature extends XMLSignature {
  protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2XMLSignature");

  private String canonicalizationMethod = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  private A2XMLSignatureFactory context;

  private int mode;
  private ObjectContainer documentObjectContainer;

  private Date signingDate;
  private Vector dataObjectFormats;

  private Element qualifyingProperties, signedProperties, signatureElement;

  private Element signedDataObjectProperties;

  private Element unsignedProperties, unsignedPropertiesElement;

  private CertificateValuesType certificateValues;
  private AttrAuthoritiesCertValuesType attrAuthoritiesCertValues;
  private RevocationValuesType revocationValues;
  private AttributeRevocationValuesType attributeRevocationValues;
  private XASSignature xasSignature;

  private VerificationReport certificateSource;

  private boolean completed;

  int gracePeriodMinutes;

  private ArrayList timeStamps;

  /**
   * Attribute certificates of the signer certified roles, with their holder and issuer certificates.
   */
  private ArrayList acRoles;
  private ArrayList acHolderPkcs;
  private ArrayList acIssuerPkcs;

  /**
   * Checks that the certificates and CRLs needed for the requested references and values
   * are provided, and collects the attribute certificates of the signer certified roles.
   * @param ALLCertificates X509Certificate[]: certificates to refer to
   * @param ALLcrls X509CRL[]: CRLs to refer to
   * @throws BadApiUsageException if something needed is missing or the roles can't be checked
   */
  private void validateCompleteRefs(
      X509Certificate[] ALLCertificates,
      X509CRL[] ALLcrls) throws
          BadApiUsageException {
      XMLSignContext psc = getSignContext();

    StringBuffer sb=new StringBuffer();
    if (ALLCertificates == null || ALLCertificates.length == 0) {
      if (psc.getIncludeCompleteCertificateRefs() > 0)
        throw new BadApiUsageException("Certificates are not provided for CompleteCertificateRefs element");
      if (psc.getIncludeCertificateValues() > 0)
        throw new BadApiUsageException("Certificates are not provided for CertificateValues element");
    }
    // With a setting of 1 each certificate is referenced by its URI, so every certificate needs
    // one. The empty-array check above has already thrown in that case, so the array is non-empty
    // here.
    if (psc.getIncludeCompleteCertificateRefs() == 1) {
      for (int i = 0; i < ALLCertificates.length; i++) {
        if (psc.getCertificateURI(ALLCertificates[i]) == null) {sb.setLength(0);
                sb.append("URI is not provided for certificate: ")
                .append(Util.CertificateDescription(ALLCertificates[i]));
          throw new BadApiUsageException(sb.toString());
        }
      }
    }
    if (ALLcrls == null || ALLcrls.length == 0) {
      if (psc.getIncludeCompleteRevocationRefs() > 0)
        throw new BadApiUsageException("CRLs are not provided for CompleteRevocationRefs element");
      if (psc.getIncludeRevocationValues() > 0)
        throw new BadApiUsageException("CRLs are not provided for RevocationValues element");
    }
    // With a setting of 1 each CRL is referenced by its URI. The null or empty case has already
    // thrown above, so every CRL in the array must have a URI.
    if (psc.getIncludeCompleteRevocationRefs() == 1) {
      for (int i = 0; i < ALLcrls.length; i++) {
        if (psc.getCRLURI(ALLcrls[i]) == null) {sb.setLength(0);
                sb.append("URI is not provided for CRL: ")
          .append("[Issuer: ").append(ALLcrls[i].getIssuerX500Principal().
                  getName())
          .append(", thisUpdate: ").append(Util.FormatDate(ALLcrls[i].
                  getThisUpdate()))
          .append(", nextUpdate: ").append(Util.FormatDate(ALLcrls[i].
                  getNextUpdate()))
          .append("]");
                throw new BadApiUsageException( sb.toString());
             }
      }
    }
    // Every exception in this block, including the BadApiUsageException for a missing URI, is
    // rethrown wrapped in a new BadApiUsageException. Callers therefore see one exception type for
    // role-check failures.
    try {
      // Without signer certified roles there are no attribute certificates to collect. The XAdES
      // 1.2.2 restrictions below are then never checked.
      if (psc.getSignerCertifiedRoles() == null || psc.getSignerCertifiedRoles().size() == 0)
        return;
      if (getXAdESVersion() == 122) {
        if (psc.getIncludeCompleteCertificateRefs() == 2)
          throw new ApiXMLException("AttAuthoritiesCertValues is not supported in XAdES 1.2.2");
        if (psc.getIncludeCompleteRevocationRefs() == 2)
          throw new ApiXMLException("AttributeRevocationValues is not supported in XAdES 1.2.2");
      }
      A2AttributeCertificateChecker checker =
          new A2AttributeCertificateChecker(context.apiControl);
      SignerCertifiedRoles scr = psc.getSignerCertifiedRoles();
      int r_siz = scr.size();
      for (int i = 0; i < r_siz; i++) {
        checker.checkRole(scr.getRoleAt(i));
        acRoles.add(checker.getLastCheckedAC());
        // Holder and issuer certificates are added only when present, so the indexes of acRoles
        // and acIssuerPkcs need not match.
        if (checker.getLastCheckedACHolderPKC() != null)
          acHolderPkcs.add(checker.getLastCheckedACHolderPKC());
        if (checker.getLastCheckedACIssuerPKC() != null)
          acIssuerPkcs.add(checker.getLastCheckedACIssuerPKC());
      }
      // Reset first so that values left over from an earlier call are never appended when the
      // setting is not 2.
      attrAuthoritiesCertValues = null;
      if (psc.getIncludeCompleteCertificateRefs() == 2) {
        int acs_size = acIssuerPkcs.size();
        X509Certificate[] acs = new X509Certificate[acs_size];
        String[] idarr = new String[acs_size];
        for (int i = 0;
             i < acs_size;
             i++) {
          acs[i] = (X509Certificate)acIssuerPkcs.get(i);
          // The ids are generated in the same order as acIssuerPkcs, so entry i of the ids belongs
          // to entry i of acIssuerPkcs. appendCompleteReferences relies on this when building
          // "#id" URIs.
          idarr[i] = generateId("X509Certificate");
        }

        attrAuthoritiesCertValues = new AttrAuthoritiesCertValuesType(acs,
            idarr);
        attrAuthoritiesCertValues.setXAdESVersion(getXAdESVersion());
      }

      if (psc.getIncludeCompleteCertificateRefs() == 1) {
        int acs_size = acIssuerPkcs.size();
        for (int i = 0;
             i < acs_size;
             i++) {
          if (psc.getCertificateURI( (X509Certificate)acIssuerPkcs.
                                  get(i)) == null) {sb.setLength(0);
                  sb.append("URI is not provided for certificate: ")
                  .append(Util.CertificateDescription((X509Certificate)acIssuerPkcs.get(i)));
            throw new BadApiUsageException( sb.toString());

          }
        }
      }
    }
    catch (Exception ex) {
      throw new BadApiUsageException(ex);
    }
  }

  /**
   * Builds the CompleteCertificateRefs, AttributeCertificateRefs and CompleteRevocationRefs
   * elements. A setting of 1 refers to external URIs; a setting of 2 refers to "#id" of the
   * matching values element. The values elements are appended at the end.
   */
  private void appendCompleteReferences(X509Certificate[] originalCrtColl,
                                        X509CRL[] originalCRLColl) throws
      ApiXMLException {
      XMLSignContext psc = getSignContext();
    Document apiDocument = getOwnerDocument();
    Element referencesElement=null;
    Element crlrefselement=null, certrefselement=null;
    Element completeElement=null ;
    String uri;
    Element attrCertRefsElement=null;
    int i;
    X509Certificate crt;
    X509CRL crl;

    //appending complete certificate references:
    if (psc.getIncludeCompleteCertificateRefs() >= 1) {
      completeElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CompleteCertificateRefs");
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      referencesElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CertRefs");
      completeElement.appendChild(referencesElement);
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      referencesElement.appendChild(apiDocument.createTextNode("\n"));
      //index into the ids of the certificate values
      int cert_ind =1;
      if (certificateValues != null &&
          certificateValues.getCertificates().length !=originalCrtColl.length)
        cert_ind=0;
      // Starts at 1, so originalCrtColl[0] never gets a reference in CertRefs.
      for (i = 1; i < originalCrtColl.length; i++) {
        crt = originalCrtColl[i];
        if (psc.getIncludeCompleteCertificateRefs() == 1)
          uri = psc.getCertificateURI(crt);
        else
          uri = "#" + certificateValues.getIds()[cert_ind];
        CertIDType certIDType =
            new CertIDType(crt,
                           psc.
                           getCertDigestAlgURI(), uri);
        certIDType.setXAdESVersion(getXAdESVersion());
        referencesElement.appendChild(certIDType.createElement(apiDocument));
        referencesElement.appendChild(apiDocument.createTextNode("\n"));
        cert_ind++;
      }
      // Attribute certificate refs are built only after the certificate refs have been placed, and
      // only when roles produced at least one issuer certificate.
      appendCompleteCertificateRefs(completeElement);
      if (psc.getSignerCertifiedRoles() != null &&
          psc.getSignerCertifiedRoles().size() != 0 && acIssuerPkcs.size()>0){
        attrCertRefsElement = XMLType.CreateElementInNamespace(apiDocument,
            getC14nAlgorithmUri(),
            "AttributeCertificateRefs");
        attrCertRefsElement.appendChild(apiDocument.createTextNode("\n"));
        certrefselement = XMLType.CreateElementInNamespace(apiDocument,
            getC14nAlgorithmUri(),
            "CertRefs");
        attrCertRefsElement.appendChild(certrefselement);
        attrCertRefsElement.appendChild(apiDocument.createTextNode("\n"));
        certrefselement.appendChild(apiDocument.createTextNode("\n"));
        //appending attribute certificate refs:
        int acs_size = acIssuerPkcs.size();
        for (i = 0;
             i < acs_size;
             i++) {
          crt = (X509Certificate) acIssuerPkcs.get(i);
          if (psc.getIncludeCompleteCertificateRefs() == 1)
            uri = psc.getCertificateURI(crt);
          else
            uri = "#" + attrAuthoritiesCertValues.getIds()[i];
          CertIDType certIDType =
              new CertIDType(crt, psc.getCertDigestAlgURI(), uri);
          certIDType.setXAdESVersion(getXAdESVersion());
          certrefselement.appendChild(certIDType.createElement(apiDocument));
          certrefselement.appendChild(apiDocument.createTextNode("\n"));

        }
        appendAttributeCertificateRefs(attrCertRefsElement);
      }
    }
    //appending complete revocation references:
    if (psc.getIncludeCompleteRevocationRefs() >= 1) {
      completeElement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CompleteRevocationRefs");
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      crlrefselement = XMLType.CreateElementInNamespace(apiDocument,
          getC14nAlgorithmUri(),
          "CRLRefs");
      completeElement.appendChild(crlrefselement);
      completeElement.appendChild(apiDocument.createTextNode("\n"));
      crlrefselement.appendChild(apiDocument.createTextNode("\n"));

      // With a setting of 2 the CRL ids are indexed by i. The revocation values must therefore
      // hold the CRLs in the same order and count as originalCRLColl.
      for (i = 0; i < originalCRLColl.length; i++) {
        crl = originalCRLColl[i];
        if (psc.getIncludeCompleteRevocationRefs() == 1)
          uri = psc.getCRLURI(crl);
        else
          uri = "#" + revocationValues.getCRLIds()[i];
        CRLRefType crlRefType =
            new CRLRefType(crl,
                           psc.getCRLDigestAlgURI(), uri);
        crlRefType.setXAdESVersion(getXAdESVersion());
        crlrefselement.appendChild(crlRefType.createElement(apiDocument));
        crlrefselement.appendChild(apiDocument.createTextNode("\n"));
      }
      appendCompleteRevocationRefs(completeElement);
    }
    // These calls run whatever the reference settings are. Each one returns without effect when
    // its values field is null.
    appendCertificateValues();
    appendRevocationValues();
    appendAttrAuthoritiesCertValues();
  }

  /**
   * Each append helper first adds the time-stamp element. It then inserts the element into
   * UnsignedSignatureProperties before the sibling chosen by XMLUtils, so the children keep their
   * required order. A null element is ignored.
   */
  private void appendCompleteCertificateRefs(Element completeCertRefs) throws
      ApiXMLException {
    if (completeCertRefs == null)
      return;
    appendTimeStampElement(completeCertRefs, "CompleteCertificateRefs");
    Element sibling =
        XMLUtils.BeforeElementForCompleteCertificateRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), completeCertRefs, sibling);
  }

  private void appendCompleteRevocationRefs(Element completeRevocationRefs) throws
      ApiXMLException {
    if (completeRevocationRefs == null)
      return;
    appendTimeStampElement(completeRevocationRefs, "CompleteRevocationRefs");
    Element sibling =
        XMLUtils.BeforeElementForCompleteRevocationRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), completeRevocationRefs, sibling);
  }

  private void appendAttributeCertificateRefs(Element attrCertRefs) throws
      ApiXMLException {
    if (attrCertRefs == null)
      return;
    // Attribute refs and values are never written for XAdES 1.2.2, in line with the rejection of
    // setting 2 in validateCompleteRefs.
    if (getXAdESVersion() == 122)
      return;

    appendTimeStampElement(attrCertRefs, "AttributeCertificateRefs");
    Element sibling =
        XMLUtils.BeforeElementForAttributeCertificateRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrCertRefs, sibling);
  }

  private void appendAttributeRevocationRefs(Element attrRevocRefs) throws
      ApiXMLException {
    if (attrRevocRefs == null)
      return;
    if (getXAdESVersion() == 122)
      return;
    appendTimeStampElement(attrRevocRefs, "AttributeRevocationRefs");
    Element sibling =
        XMLUtils.BeforeElementForAttributeRevocationRefs(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrRevocRefs, sibling);
  }

  private void appendCertificateValues() throws ApiXMLException {
    if (certificateValues == null)
      return;
    Document apiDocument = getOwnerDocument();
    Element certValues = certificateValues.createElement(apiDocument);
    appendTimeStampElement(certValues, "CertificateValues");
    Element sibling =
        XMLUtils.BeforeElementForCertificateValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), certValues, sibling);

  }

  private void appendRevocationValues() throws ApiXMLException {
    if (revocationValues == null)
      return;
    Document apiDocument = getOwnerDocument();
    Element revoValues = revocationValues.createElement(apiDocument);
    appendTimeStampElement(revoValues, "RevocationValues");
    Element sibling =
        XMLUtils.BeforeElementForRevocationValues(xasSignature.getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), revoValues, sibling);

  }

  private void appendAttrAuthoritiesCertValues() throws ApiXMLException {
    if (attrAuthoritiesCertValues == null)
      return;
    if (getXAdESVersion() == 122)
      return;

    Document apiDocument = getOwnerDocument();
    Element attrAuthValues = attrAuthoritiesCertValues.createElement(
        apiDocument);
    appendTimeStampElement(attrAuthValues, "AttrAuthoritiesCertValues");
    Element sibling =
        XMLUtils.BeforeElementForAttrAuthoritiesCertValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrAuthValues, sibling);

  }

  private void appendAttributeRevocationValues() throws ApiXMLException {
    if (attributeRevocationValues == null)
      return;
    if (getXAdESVersion() == 122)
      return;

    Document apiDocument = getOwnerDocument();
    Element attrRevoValues = attributeRevocationValues.createElement(
        apiDocument);
    appendTimeStampElement(attrRevoValues, "AttributeRevocationValues");
    Element sibling =
        XMLUtils.BeforeElementForAttributeRevocationValues(xasSignature.
        getElement());
    XMLUtils.AppendChildTo(XMLUtils.SelectUnsignedSignaturePropertiesFromSignature(xasSignature.
        getElement()), attrRevoValues, sibling);

  }

  /**
   * Only format types 0 and 3 get a marker comment. It is inserted before ds:SignedInfo, followed
   * by a line break.
   */
  private void addFormatComment() {
      XMLSignContext psc = getSignContext();
    if (psc.getFormatType() == 0) {
      addV1Comment();
    }
    else if (psc.getFormatType() == 3) {
      addV2Comment();
    }
  }

  private void addV1Comment() {
      XMLSignContext psc = getSignContext();

    Document apiDocument = getOwnerDocument();
    Comment v = apiDocument.createComment("http://www.melasz.hu/uri/ready/xades/v.1.0.0");
    Element content = XMLUtils.GetChildElementOf(xasSignature.getElement(),
                                                 "http://www.w3.org/2000/09/xmldsig#",
                                                 "SignedInfo",
                                                 0);
    xasSignature.getElement().insertBefore(v, content);
    xasSignature.getElement().insertBefore(apiDocument.createTextNode("\n"),
                                    content);
  }

  private void addV2Comment() {
      XMLSignContext psc = getSignContext();

    Document apiDocument = getOwnerDocument();
    Comment v = apiDocument.createComment("http://www.melasz.hu/uri/ready/xades/v.2.0.0");
    Element content = XMLUtils.GetChildElementOf(xasSignature.getElement(),
                                                 "http://www.w3.org/2000/09/xmldsig#",
                                                 "SignedInfo",
                                                 0);
    xasSignature.getElement().insertBefore(v, content);
    xasSignature.getElement().insertBefore(apiDocument.createTextNode("\n"),
                                    content);
  }

  /**
   *
   * @return boolean: currently always true
   */
  private boolean isLenientFormat() {
      XMLSignContext psc = getSignContext();

    boolean isLeniet = true;
    int verType = -1;
    if (psc.getFormatType() == 0 ||
        psc.getFormatType() == 3)
      verType = 1;
    if (verType == 1 && isLeniet == false)
      isLeniet = false;
    return isLeniet;
  }

  /**
   *
   * @return boolean: false if it is already invalid
   * @throws ApiXMLException: if the Target attribute of QualifyingProperties or the
   * reference to SignedProperties is not correct
   */
  private boolean parseQualifyingProperties() throws ApiXMLException {
      XMLVerifyContext psc = getVerifyContext();
    Document apiDocument = getOwnerDocument();
    String msg = "";
    boolean contValidity = true;

    int verType = -1;
    if (psc.getFormatType() == 0 ||
        certificateSource.getExploredFormatType() == 0 ||
        psc.getFormatType() == 3 ||
        certificateSource.getExploredFormatType() == 3)
      verType = 1;

    try {

      // msg is reassigned before each step, so the catch block reports the last step that was
      // reached.
      msg = "Signature doesn't contain Object element";
      if (XMLUtils.ChildCountOf(xasSignature.getElement(),
                                "http://www.w3.org/2000/09/xmldsig#",
                                "Object") == 0) {
        // Thrown only to jump into the catch block with the current msg.
        throw new NullPointerException("null Object");
      }

      Element objectElement = XMLUtils.SelectObjectWithQualifyingProperties(
          xasSignature.getElement());
      int t = 0;
      // Reset so that a container from an earlier parse is not kept. The first Object holding
      // QualifyingProperties wins, and the field stays null if none does.
      documentObjectContainer = null;
      int objectCount = xasSignature.getObjectLength();
      for (t = 0; t < objectCount; t++) {
        ObjectContainer empty_obj = xasSignature.getObjectItem(t);
        if (
        XMLUtils.ChildCountOf(empty_obj.getElement(),
                                  getC14nAlgorithmUri(),
                                  "QualifyingProperties") > 0) {
          documentObjectContainer = empty_obj;
          break;
        }
      }
      msg =
          "Object doesn't contain QualifyingProperties element";
      // Taken from the Object chosen by XMLUtils, not from the loop above.
      qualifyingProperties = XMLUtils.GetChildElementOf(objectElement,
          getC14nAlgorithmUri(),
          "QualifyingProperties", 0);
      if (!completed &&
          XMLUtils.UnsignedPropertiesManyToOne(xasSignature.getElement())) {
        certificateSource.setCompleted(true);
      }
      signedProperties = XMLUtils.GetChildElementOf(qualifyingProperties,
                                                    getC14nAlgorithmUri(),
                                                    "SignedProperties", 0);
      unsignedProperties = XMLUtils.GetChildElementOf(qualifyingProperties,
          getC14nAlgorithmUri(),
          "UnsignedProperties", 0);
      // Empty UnsignedProperties and UnsignedSignatureProperties are created only for a signature
      // that is not completed, so that unsigned values can be appended later. Creating them also
      // marks the report as completed.
      if (unsignedProperties == null && completed == false) {
        certificateSource.setCompleted(true);
        unsignedProperties =
            XMLType.CreateElementInNamespace(apiDocument,
                                             getC14nAlgorithmUri(),
                                             "UnsignedProperties");
        qualifyingProperties.appendChild(apiDocument.createTextNode("\n"));
        qualifyingProperties.appendChild(unsignedProperties);
        qualifyingProperties.appendChild(apiDocument.createTextNode("\n"));

      }
      unsignedPropertiesElement = null;
      if (unsignedProperties != null) {
        unsignedPropertiesElement = XMLUtils.GetChildElementOf(
            unsignedProperties,
            getC14nAlgorithmUri(),
            "UnsignedSignatureProperties", 0);
      }
      if (unsignedPropertiesElement == null && completed == false) {
        certificateSource.setCompleted(true);
        unsignedPropertiesElement = XMLType.CreateElementInNamespace(
            apiDocument,
            getC14nAlgorithmUri(),
            "UnsignedSignatureProperties");
        // Reached only when unsignedProperties is non-null: it was either found or created just
        // above under the same condition.
        unsignedProperties.appendChild(apiDocument.createTextNode("\n"));
        unsignedProperties.appendChild(unsignedPropertiesElement);
        unsignedProperties.appendChild(apiDocument.createTextNode("\n"));

      }
      msg =
          "QualifyingProperties doesn't contain SignedProperties element";
      signatureElement = XMLUtils.GetChildElementOf(signedProperties,
          getC14nAlgorithmUri(),
          "SignedSignatureProperties", 0);

      signedDataObjectProperties = XMLUtils.
          GetChildElementOf(signedProperties,
                            getC14nAlgorithmUri(),
                            "SignedDataObjectProperties", 0);
      msg =
          "SignedProperties doesn't contain SignedSignatureProperties element";
      // The result is discarded. The call only checks that SigningTime exists, and a failure is
      // reported with the preceding msg.
      XMLUtils.GetChildElementOf(signatureElement,
                                 getC14nAlgorithmUri(),
                                 "SigningTime", 0);

    }
    catch (Exception ex) {

      InvalidXMLSignatureException xv = new InvalidXMLSignatureException(msg);
      certificateSource.addException("parseQualifyingProperties_AtVerify",
                                     1, xv, log);
      // A format error is recorded when either the requested or the explored format type is 0 or
      // 3. The status becomes INVALID only when the verify context itself requests 0 or 3.
      if (psc.getFormatType() == 0 ||
          certificateSource.getExploredFormatType() == 0 ||
          psc.getFormatType() == 3 ||
          certificateSource.getExploredFormatType() == 3) {
        certificateSource.appendFormatError("parseQualifyingProperties_AtVerify",
                                            2,
                                            msg, log);
        if (getVerifyContext().getFormatType() == 0 ||
            getVerifyContext().getFormatType() == 3) {
          certificateSource.setStatus("INVALID");
          contValidity = false;
        }
      }
    }
    // Runs after the catch block, so it is skipped when parsing stopped before
    // QualifyingProperties was found. A mismatch throws instead of being recorded.
    if (qualifyingProperties != null) {
      String target = qualifyingProperties.getAttributeNS(null, "Target");
      // Target must be "#" followed by the Id of ds:Signature. For example, Id "S1" needs Target
      // "#S1".
      if (!("#" + XMLUtils.GetIdOf(xasSignature.getElement())).
          equals(target)) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException(
            "Target attribute of QualifyingProperties must be the same as Id of ds:Signature element");
      }
    }
    if (signedProperties != null) {
      //check the reference to SignedProperties:
      String id = XMLUtils.GetIdOf(signedProperties);
      SignedInfo si = xasSignature.getSignedInfo();
      Reference teref = null;
      int length = si.getLength();
      // Errors while reading the references are ignored. A reference that is not found is then
      // reported by the null check below.
      try {
        int t = 0;

        for (t = 0; t < length; t++) {
          Reference empty_ref = si.item(t);
          String refid = empty_ref.getId();
          String refUri = empty_ref.getURI();
          String refType = empty_ref.getType();

          if ( ("#" + id).equals(refUri)) {
            teref = empty_ref;
            break;

          }
        }
      }
      catch (Exception ex1) {}
      if (teref == null) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException("Reference to SignedProperties was not found");

      }
      // The reference type expected depends on the namespace returned by getC14nAlgorithmUri.
      if (!XMLUtils.GetRefTypeSignedProperties(getC14nAlgorithmUri()).equals(teref.
          getType())) {
        certificateSource.setStatus("INVALID");
        contValidity = false;
        throw new ApiXMLException(
            "Type of Reference to SignedProperties should be " +
            XMLUtils.GetRefTypeSignedProperties(getC14nAlgorithmUri()));
      }

    }
    return contValidity;
  }

}
