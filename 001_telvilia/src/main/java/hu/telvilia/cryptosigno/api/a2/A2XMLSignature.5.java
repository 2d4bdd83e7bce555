package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.InvalidMimeTypeException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignatureProductionPlace;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Transforms;
import hu.telvilia.cryptosigno.api.a2.xml.xades.AttributeRevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.CertificateValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.IncludeType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.RevocationValuesType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignaturePolicyIdentifierType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignatureProductionPlaceType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SignerRoleType;
import hu.telvilia.cryptosigno.api.a2.xml.xades.SigningCertificate;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import hu.telvilia.cryptosigno.api.a2.xas.XASSignature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.SortedMap;
import java.util.Vector;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class A2XMLSignature extends XMLSignature {
    /**
     * Canonical XML 1.0 without comments, used for element, SignedProperties and default child
     * Object References.
     */
    private String c14nAlgoURI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    private A2XMLSignatureFactory context;

    private XASSignature xas;

    private ObjectContainer documentObjectContainer;

    private ObjectContainer childObject;

    private Transforms transforms;

    private X509Certificate signerCertificate;

    private Date signingDate;

    private Date lastValidationDate;

    private Vector dataObjectFormats;

    private Vector includes;

    private Vector dataObjectReferences;

    private Vector elementReferences;

    private Element auxObjectPtr;

    private Element auxElementPtr;

    private Element qualifyingProperties;

    private Element signedProperties;

    private Element signatureProperties;

    private Element dataObjectProperties;

    private Element unsignedProperties;

    private Element unsignedSignatureProperties;

    private CertificateValuesType certificateValuesType;

    private RevocationValuesType revocationValuesType;

    private AttributeRevocationValuesType attributeRevocationValuesType;

    private String idPrefix;

    private boolean xasSigningMode;

    private void addDataObjectReferences()
            throws TransformationException, XMLSignatureException,
            InvalidMimeTypeException, ApiXMLException {
        // Only the reference lists are reset here. dataObjectFormats and includes are appended to
        // and must already be non-null.
        dataObjectReferences = new Vector();
        XMLSignContext sctx = getSignContext();
        Vector tbsis = sctx.getInsideToBeSignedInfos();
        int count = tbsis.size();
        for (int i = 0; i < count; i++) {
            InsideToBeSignedInfo info = (InsideToBeSignedInfo) tbsis
                    .elementAt(i);
            String uri = info.getReferenceID();
            // An empty or already-used Reference Id is replaced by a generated one, so every
            // Reference Id stays unique within the owner document.
            if (Util.Empty(uri) || null != XMLUtils.GetElementById(getOwnerDocument(), uri)) {
                uri = generateId("Reference");
            }
            childObject = new ObjectContainer(getOwnerDocument());
            if (!Util.Empty(info.getMimeType())) {
                childObject.setMimeType(info.getMimeType());
            }
            childObject.setEncoding("http://www.w3.org/2000/09/xmldsig#base64");
            childObject.appendChild(getOwnerDocument()
                    .createTextNode("\n"));
            childObject.appendChild(getOwnerDocument().createTextNode(Base64.encode(info
                    .getData())));
            childObject.appendChild(getOwnerDocument()
                    .createTextNode("\n"));
            org.apache.xml.security.transforms.Transforms transforms =
                    new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
            // The base64 transform decodes the Object's text, so the digest covers the raw bytes
            // of info.getData(). The newlines around the encoded text do not change the digest.
            transforms.addTransform("http://www.w3.org/2000/09/xmldsig#base64");

            String digestAlgo = info.getDigestAlgURI();
            if (digestAlgo == null)
                digestAlgo = sctx.getDigestMethod();
            // The Object Id must be set before the Reference URI is built from it.
            setContainerId(childObject, "Object");
            xas.addReference("#" + getContainerId(childObject), transforms,
                    digestAlgo, uri, "http://www.w3.org/2000/09/xmldsig#Object");
            xas.appendObject(childObject);
            // The newline goes in only after appendObject, because insertBefore needs the Object
            // element to already be a child of the signature.
            xas.getElement().insertBefore(getOwnerDocument().createTextNode("\n"),
                    childObject.getElement());
            DataObjectFormat format = A2XMLSignatureFactory
                    .CreateDataObjectFormat(info, sctx
                            .getIncludeDataObjectFormat());
            // A null format means this data object gets no DataObjectFormat entry, though it still
            // gets a Reference.
            if (null != format) {
                DataObjectFormatType type = new DataObjectFormatType(format,
                        "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
            }
            if (info.getIncludeInDataObjectsTimeStamp()) {
                IncludeType t = new IncludeType("#" + uri, true);
                t.setXAdESVersion(getXAdESVersion());
                includes.addElement(t);
            }
            // The Reference was given uri as its Id, so it can be found again by that Id.
            dataObjectReferences.addElement(XMLUtils
                    .SelectReferenceByIdFromSignature(xas.getElement(), uri));
        }

        this.elementReferences = new Vector();

        Vector elements = sctx.getElementsToBeSigned();
        int elementCount = elements.size();
        // type 2: the signed elements live in the signed document itself
        if (elementCount > 0 && sctx.getType() == 2) {
            // One Transforms instance holding only c14nAlgoURI is shared by all element
            // References.
            org.apache.xml.security.transforms.Transforms elementTransforms =
                    new org.apache.xml.security.transforms.Transforms(getOwnerDocument());
            elementTransforms.addTransform(c14nAlgoURI);
            for (int i = 0; i < elementCount; i++) {
                AnyElement element = (AnyElement) elements.elementAt(i);
                // The element is looked up by its Id attribute first. If the Id is empty or not
                // found in the document, the lookup falls back to its Id map, and the Reference
                // then uses the Id taken from that map.
                String idAttr = XMLUtils.GetIdOf(element.getElement());
                Element elem = XMLUtils.GetElementById(getOwnerDocument(), idAttr);
                SortedMap ids = null;
                if (Util.Empty(idAttr) || elem == null) {
                    ids = XMLUtils.GetIdsOf(element.getElement());
                    elem = XMLUtils.FindElementByIds(getOwnerDocument(), ids);
                    idAttr = XMLUtils.GetIdFromIds(ids);
                }
                // At this point ids is null when the Id lookup succeeded, so the message may show
                // "null" for the map.
                if (elem == null)
                    throw new ApiXMLException(
                            "Unable to find element with Id: " + idAttr
                                    + " or Id map: " + ids);
                String uri = generateId("Reference");
                xas.addReference("#" + idAttr, elementTransforms, sctx
                        .getDigestMethod(), uri, null);
                // An element without its own DataObjectFormat is described as text/xml.
                DataObjectFormat format = new DataObjectFormat("text/xml",
                        (String) null);
                if (element.getDataObjectFormat() != null)
                    format = element.getDataObjectFormat();
                DataObjectFormatType type = new DataObjectFormatType(format, "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
                if (element.getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    includes.addElement(t);
                }
                this.elementReferences.addElement(XMLUtils.SelectReferenceByIdFromSignature(xas.getElement(), uri));
            }
        }
    }

    private void buildQualifyingProperties(X509Certificate[] certs, X509CRL[] crls)
            throws XMLSignatureException, TransformationException,
            ApiXMLException {
        Document doc = getOwnerDocument();
        XMLSignContext sctx = getSignContext();
        Element e;
        // certs[0] is taken as the signer certificate, so certs must have at least one entry.
        signerCertificate = certs[0];
        Element qp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "QualifyingProperties");
        appendTimeStampElement(qp, "QualifyingProperties");
        String id = xas.getSignatureId();
        // Target ties the QualifyingProperties to this signature's Id.
        qp.setAttributeNS(null, "Target", "#" + id);
        Element sp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedProperties");
        appendTimeStampElement(sp, "SignedProperties");
        Element ssp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedSignatureProperties");
        sp.appendChild(doc.createTextNode("\n"));
        sp.appendChild(ssp);

        boolean includeSigningTime = true;
        // Only Boolean.TRUE switches the element off. A missing or non-Boolean aux value leaves it
        // in.
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSigningTime")))
            includeSigningTime = false;

        if (includeSigningTime) {
            Element signingTime = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SigningTime");

            // A ForcedSigningTime that fails to parse leaves signingDate unchanged.
            if (sctx.getStandardAuxData("ForcedSigningTime") instanceof String) {
                Date tst = Util.ParseZuluDate((String) sctx.getStandardAuxData("ForcedSigningTime"));
                if (tst != null)
                    signingDate = tst;
            }

            signingTime.appendChild(doc.createTextNode(Util.FormatZuluDate(signingDate)));
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(signingTime);
        }

        boolean includeSigningCertificate = true;
        if (includeSigningCertificate) {
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(buildSigningCertificate(certs, crls));
        }

        boolean includeSignaturePolicyIdentifier = true;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSignaturePolicyIdentifier")))
            includeSignaturePolicyIdentifier = false;

        if (includeSignaturePolicyIdentifier) {
            SignaturePolicyIdentifier signaturePolicy = sctx.getSignaturePolicyIdentifier();
            SignaturePolicyIdentifierType signaturePolicyType = new SignaturePolicyIdentifierType(signaturePolicy);
            signaturePolicyType.setXAdESVersion(getXAdESVersion());
            ssp.appendChild(doc.createTextNode("\n"));
            ssp.appendChild(signaturePolicyType.createElement(doc));
        }

        if (sctx.getSignatureProductionPlace() != null) {
            SignatureProductionPlace place = sctx.getSignatureProductionPlace();
            SignatureProductionPlaceType placeType = new SignatureProductionPlaceType(place);
            placeType.setXAdESVersion(getXAdESVersion());
            e = placeType.createElement(doc);
            if (e != null) {
                ssp.appendChild(doc.createTextNode("\n"));
                ssp.appendChild(e);
            }
        }

        if (sctx.getSignerClaimedRoles() != null || sctx.getSignerCertifiedRoles() != null) {
            SignerClaimedRoles claimed = sctx
                    .getSignerClaimedRoles();
            SignerCertifiedRoles certified = sctx
                    .getSignerCertifiedRoles();
            String[] certifiedRoles = null;
            // One generated Id per certified role. With no certified roles the Id array stays
            // null.
            if (certified != null && certified.size() != 0) {
                int count = certified.size();
                certifiedRoles = new String[count];
                for (int i = 0; i < count; i++) {
                    certifiedRoles[i] = generateId("CertifiedRole");
                }
            }
            SignerRoleType roles = new SignerRoleType(claimed, certified, certifiedRoles);
            roles.setXAdESVersion(getXAdESVersion());
            e = roles.createElement(doc);
            if (e != null) {
                ssp.appendChild(doc.createTextNode("\n"));
                ssp.appendChild(e);
                ssp.appendChild(doc.createTextNode("\n"));
            }
        }

        boolean includeSignedDataObjectProperties = true;
        Element sdo = null;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoSignedDataObjectProperties")))
            includeSignedDataObjectProperties = false;
        if (includeSignedDataObjectProperties) {
            sdo = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "SignedDataObjectProperties");
            sdo.appendChild(doc.createTextNode("\n"));
            sp.appendChild(doc.createTextNode("\n"));
            sp.appendChild(sdo);
            sp.appendChild(doc.createTextNode("\n"));
        }

        boolean includeUnsignedProperties = true;
        Element up = null;
        if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoUnsignedProperties")))
            includeUnsignedProperties = false;
        if (includeUnsignedProperties) {
            up = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "UnsignedProperties");
        }

        // UnsignedSignatureProperties is always built and stored, even when NoUnsignedProperties
        // leaves it outside any parent.
        Element usp = XMLType.CreateElementInNamespace(doc, getC14nAlgorithmUri(), "UnsignedSignatureProperties");
        usp.appendChild(doc.createTextNode("\n"));
        if (up != null) {
            up.appendChild(doc.createTextNode("\n"));
            up.appendChild(usp);
            up.appendChild(doc.createTextNode("\n"));
        }

        qp.appendChild(doc.createTextNode("\n"));
        qp.appendChild(sp);

        if (up != null) {
            qp.appendChild(doc.createTextNode("\n"));
            qp.appendChild(up);
        }

        qp.appendChild(doc.createTextNode("\n"));

        // Put QualifyingProperties in the document object container
        documentObjectContainer.appendChild(doc.createTextNode("\n"));
        // QualifyingProperties must be in the container before the SignedProperties Reference
        // below is added, so that its "#Id" can be resolved.
        documentObjectContainer.appendChild(qp);
        documentObjectContainer.appendChild(doc.createTextNode("\n"));

        org.apache.xml.security.transforms.Transforms transforms =
                new org.apache.xml.security.transforms.Transforms(doc);
        transforms.addTransform(c14nAlgoURI);
        // SignedProperties is canonicalised with c14nAlgoURI and referenced with the
        // SignedProperties reference type.
        xas.addReference("#" + getIdAttribute(sp), transforms, sctx
                .getDigestMethod(), generateId("Reference"), XMLUtils
                .GetRefTypeSignedProperties(getC14nAlgorithmUri()));
        // childObject is appended only when it has child nodes, so an empty container never
        // becomes an Object.
        if (childObject != null && childObject.getElement().getChildNodes().getLength() > 0) {
            setContainerId(childObject, "Object");
            xas.appendObject(childObject);
            xas.getElement().insertBefore(doc.createTextNode("\n"), childObject.getElement());
            if (sctx.getType() == 2) {
                String uri = generateId("Reference");
                org.apache.xml.security.transforms.Transforms transformers =
                        new org.apache.xml.security.transforms.Transforms(doc);
                // Transforms configured on this signature replace the default canonicalisation for
                // the child Object Reference.
                if (this.transforms != null && this.transforms.size() > 0) {
                    int count = this.transforms.size();
                    for (int c = 0; c < count; c++) {
                        transformers.addTransform((String) this.transforms.elementAt(c));
                    }
                } else {
                    transformers.addTransform(c14nAlgoURI);
                }
                xas.addReference("#" + getContainerId(childObject), transformers, sctx.getDigestMethod(), uri,
                        "http://www.w3.org/2000/09/xmldsig#Object");
                DataObjectFormat format = new DataObjectFormat("text/xml", (String) null);
                if (sctx.getChildElement() != null)
                    format = sctx.getChildElement().getDataObjectFormat();
                // When both are set, the format from ChildElementsByParent wins over that of
                // ChildElement.
                if (sctx.getChildElementsByParent() != null)
                    format = sctx.getChildElementsByParent().getDataObjectFormat();
                DataObjectFormatType type = new DataObjectFormatType(format, "#" + uri);
                type.setXAdESVersion(getXAdESVersion());
                dataObjectFormats.addElement(type);
                // If both sources ask for it, two Include entries with the same URI are added.
                if (sctx.getChildElement() != null && sctx.getChildElement().getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    includes.addElement(t);
                }
                if (sctx.getChildElementsByParent() != null && sctx.getChildElementsByParent().getIncludeInDataObjectsTimeStamp()) {
                    IncludeType t = new IncludeType("#" + uri, true);
                    t.setXAdESVersion(getXAdESVersion());
                    includes.addElement(t);
                }
                auxElementPtr = XMLUtils.SelectReferenceByIdFromSignature(xas.getElement(), uri);
            }
        }

        // dataObjectProperties and unsignedProperties stay null when their aux flags turned them
        // off.
        this.qualifyingProperties = qp;
        this.signedProperties = sp;
        this.signatureProperties = ssp;
        this.dataObjectProperties = sdo;
        this.unsignedProperties = up;
        this.unsignedSignatureProperties = usp;
    }

    private Element buildSigningCertificate(X509Certificate[] certs, X509CRL[] crls)
            throws ApiXMLException {
        SigningCertificate signingCertificate;
        X509Certificate signerCert;
        String signerCertId;
        XMLSignContext sctx = getSignContext();
        Document doc = getOwnerDocument();

        certificateValuesType = null;

        X509Certificate[] certsToAdd = null;
        String[] ids = null;

        // set when the signing certificate is referenced by its URI instead of a local Id
        boolean referenceByUri = false;

        // Certificates, keep a reference for the signing certificate
        if (sctx.getSigningCertificateElementType() == 0) {
            if (sctx.getIncludeCertificateValues() == 0) {
                // Below detail level 3, only the signer certificate (certs[0]) goes into the
                // certificate values, with a fresh Id. Otherwise the signer is read back from
                // KeyInfo, and no certificate values are written.
                if (sctx.getDetailLevelKeyInfo() < 3) {
                    signerCert = certs[0];
                    signerCertId = generateId("X509Certificate");
                    certsToAdd = new X509Certificate[1];
                    ids = new String[1];
                    certsToAdd[0] = signerCert;
                    ids[0] = signerCertId;
                } else {
                    try {
                        // Any exception while reading the first KeyInfo certificate, including its
                        // absence, surfaces as ApiXMLException.
                        xas.getKeyInfo().itemX509Data(0).itemCertificate(0).getElement();
                        signerCert = XASSignature.toCertificate(xas.getKeyInfo().itemX509Data(0).itemCertificate(0));
                        signerCertId = null;
                    } catch (Exception e) {
                        throw new ApiXMLException(e);
                    }
                }
            } else if (sctx.getDetailLevelKeyInfo() >= 3) {
                try {
                    xas.getKeyInfo().itemX509Data(0).itemCertificate(0).getElement();
                    signerCert = XASSignature.toCertificate(xas.getKeyInfo().itemX509Data(0).itemCertificate(0));
                    signerCertId = null;
                } catch (Exception e) {
                    throw new ApiXMLException(e);
                }
                // The chain without certs[0] goes into the certificate values, since the signer is
                // already in KeyInfo. A one-element chain gives empty arrays here.
                certsToAdd = new X509Certificate[certs.length - 1];
                ids = new String[certs.length - 1];
                for (int i = 1; i < certs.length; i++) {
                    certsToAdd[i - 1] = certs[i];
                    ids[i - 1] = generateId("X509Certificate");
                }
            } else {
                // We must add the whole chain
                certsToAdd = new X509Certificate[certs.length];
                ids = new String[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    certsToAdd[i] = certs[i];
                    ids[i] = generateId("X509Certificate");
                }

                signerCert = certsToAdd[0];
                signerCertId = ids[0];
            }

            if (certsToAdd != null) {
                certificateValuesType = new CertificateValuesType(certsToAdd, ids);
                certificateValuesType.setXAdESVersion(getXAdESVersion());
            }
        } else {
            // In this branch certificate values are always built first. With
            // includeCertificateValues at 0 they hold only the signer, otherwise the whole chain
            // with the signer first.
            if (sctx.getIncludeCertificateValues() == 0) {
                signerCert = certs[0];
                signerCertId = generateId("X509Certificate");
                certsToAdd = new X509Certificate[1];
                ids = new String[1];
                certsToAdd[0] = signerCert;
                ids[0] = signerCertId;
            } else {
                certsToAdd = new X509Certificate[certs.length];
                ids = new String[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    certsToAdd[i] = certs[i];
                    ids[i] = generateId("X509Certificate");
                }

                signerCert = certsToAdd[0];
                signerCertId = ids[0];
            }

            certificateValuesType = new CertificateValuesType(certsToAdd, ids);
            certificateValuesType.setXAdESVersion(getXAdESVersion());

            // Only Boolean.TRUE drops the certificate values. The signer is then referenced
            // through the URI the context gives for it.
            if (Boolean.TRUE.equals(sctx.getStandardAuxData("NoCertificateValuesForSigningCertificate"))) {
                referenceByUri = true;
            }
            if (referenceByUri) {
                certificateValuesType = null;
                signerCertId = sctx.getCertificateURI(signerCert);
            }
        }

        // Revocation values
        revocationValuesType = null;
        // Each CRL gets its own Id. An empty crls array adds no RevocationValues, and crls must
        // not be null.
        if (sctx.getIncludeRevocationValues() > 0) {
            String[] revocationIds = new String[crls.length];
            for (int i = 0; i < crls.length; i++) {
                // Append CRL IDs
                revocationIds[i] = generateId("X509CRL");
            }

            if (crls.length > 0) {
                revocationValuesType = new RevocationValuesType(crls, revocationIds);
                revocationValuesType.setXAdESVersion(getXAdESVersion());
            }
        }

        // The SigningCertificate refers to the signer in one of three ways: "#id" for a local
        // certificate value, a bare URI when referenced by URI, or no reference when the signer
        // comes from KeyInfo.
        if (signerCertId != null) {
            if (!referenceByUri) {
                signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), "#" + signerCertId);
            } else {
                signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), signerCertId);
            }
        } else {
            signingCertificate = new SigningCertificate(signerCert, sctx.getCertDigestAlgURI(), null);
        }

        signingCertificate.setXAdESVersion(getXAdESVersion());

        return signingCertificate.createElement(doc);
    }

    private void appendDataObjectFormats() throws ApiXMLException {
        XMLSignContext sctx = getSignContext();
        Document doc = getOwnerDocument();
        Element sdo = XMLUtils
                .SelectSignedDataObjectPropertiesFromSignature(xas.getElement());
        // With includeDataObjectFormat at 0, the collected formats are never written out.
        if (sctx.getIncludeDataObjectFormat() == 0)
            return;
        int count = dataObjectFormats.size();
        // Formats are written in the order collected: data objects, then signed elements, then the
        // child Object.
        for (int i = 0; i < count; i++) {
            sdo.appendChild(((DataObjectFormatType)dataObjectFormats
                    .elementAt(i)).createElement(doc));
            sdo.appendChild(doc.createTextNode("\n"));
        }
    }

  }
