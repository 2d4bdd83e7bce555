/*
 * Wraps one piece of PKI data for a XAdES encapsulated element: an X.509 certificate, a CRL, raw
 * time-stamp bytes, an OCSP response or an attribute certificate. Each value constructor stores
 * one non-null object. The element constructor picks the kind from the element's local name,
 * Base64-decodes the element text and leaves the other fields null. getBaseLocalName and
 * createElement test the fields in the same order (certificate, CRL, time stamp, OCSP, attribute
 * certificate) to choose the element name and the bytes to encode, so the first non-null field
 * wins.
 */
package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncapsulatedPKIDataType extends XMLType {
    /**
     * The constructors set at most one of these five fields, and the others stay null; which field
     * is non-null is the only record of the data kind.
     */
    protected X509Certificate Certificate;
    protected X509CRL CRL;
    protected byte[] TimeStampBytes;
    protected OCSPResponse_ OCSPResponse;
    protected AttributeCertificate_ AttributeCertificate;

    /**
     * Null is rejected so that a manually built instance always has one non-null field for
     * getBaseLocalName and createElement to find.
     */
    public EncapsulatedPKIDataType(X509Certificate cert) throws NullPointerException {
        if (cert == null) {
            throw new NullPointerException("null certificate");
        }
        this.Certificate = cert;
    }

    public EncapsulatedPKIDataType(X509CRL crl) throws NullPointerException {
        if (crl == null) {
            throw new NullPointerException("null crl");
        }
        this.CRL = crl;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to it show up in
     * createElement's Base64 output.
     */
    public EncapsulatedPKIDataType(byte []tsbytes) throws NullPointerException {
        if (tsbytes == null) {
            throw new NullPointerException("null timestampbytes");
        }
        this.TimeStampBytes = tsbytes;
    }

    public EncapsulatedPKIDataType(OCSPResponse_ ocspresp) throws NullPointerException {
        if (ocspresp == null) {
            throw new NullPointerException("null ocspresponse");
        }
        this.OCSPResponse = ocspresp;
    }

    public EncapsulatedPKIDataType(AttributeCertificate_ acert) throws NullPointerException {
        if (acert == null) {
            throw new NullPointerException("null certificate");
        }
        this.AttributeCertificate = acert;
    }


    public X509Certificate getCertificate() {
        return this.Certificate;
    }


    public X509CRL getCRL() {
        return this.CRL;
    }


    public byte[] getTimeStampBytes() {
        return this.TimeStampBytes;
    }


    public OCSPResponse_ getOCSPResponse() {
        return this.OCSPResponse;
    }


    public AttributeCertificate_ getAttributeCertificate() {
        return this.AttributeCertificate;
    }


    /**
     * The baseuri argument is not read. The namespace check runs before the try block, so its
     * failure is not wrapped with this constructor's message.
     */
    public EncapsulatedPKIDataType(Element element, String baseuri) throws ApiXMLException {
        this.checkXAdESNamespace(element);
        try {
            X509Certificate cert = null;
            X509CRL crl = null;
            byte []tsbytes = null;
            OCSPResponse_ ocspresp = null;
            AttributeCertificate_ acert = null;

            byte []buffer;
            String text;

            if (element.getLocalName().equals("EncapsulatedX509Certificate")) {
                text = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                buffer = Base64.decode(text);
                cert = (X509Certificate)Util.CertificateFromBytes(buffer);
            }
            else if (element.getLocalName().equals("EncapsulatedCRLValue")) {
                text = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                buffer = Base64.decode(text); 
                crl = (X509CRL)Util.CRLFromBytes(buffer);
            }
            else if (element.getLocalName().equals("EncapsulatedTimeStamp")) {
                text = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                buffer = Base64.decode(text); 
                tsbytes = buffer;
            }
            else if (element.getLocalName().equals("EncapsulatedOCSPValue")) {
                text = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                buffer = Base64.decode(text);
                ocspresp = new OCSPResponse_(buffer);
                // getStatus serves only as a probe: if the decoded bytes cannot yield a status,
                // the response is dropped rather than failing the parse, leaving all five fields
                // null.
                try {
                    ocspresp.getStatus();
                }
                catch (Exception tryex) {
                    ocspresp = null;
                }
            }
            else if (element.getLocalName().equals("CertifiedRole")) {
                text = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                buffer = Base64.decode(text); 
                acert = new AttributeCertificate_(buffer);
            }
            else throw new IllegalArgumentException("Not an EncapsulatedPKIDataType element: "+element.getLocalName());

            // All five fields are assigned only after the branch completes, so a parse failure
            // never leaves a partly set instance.
            this.Certificate = cert;
            this.CRL = crl;
            this.TimeStampBytes = tsbytes;
            this.OCSPResponse = ocspresp;
            this.AttributeCertificate = acert;
        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to parse EncapsulatedPKIDataType element", ex);
        }
        // TheState 1 marks a parsed instance, and the source element is kept as its DOM node.
        this.TheState = 1;
        this.TheElement = element;
    }



    /**
     * Falls through to "CertifiedRole" whenever the first four fields are null; for example, an
     * instance built from an AttributeCertificate_ returns "CertifiedRole".
     */
    public String getBaseLocalName() {
        if (this.Certificate!=null) return "EncapsulatedX509Certificate";
        else if (this.CRL!=null) return "EncapsulatedCRLValue";
        else if (this.TimeStampBytes!=null) return "EncapsulatedTimeStamp";
        else if (this.OCSPResponse!=null) return "EncapsulatedOCSPValue";
        return "CertifiedRole";
    }



    public Element createElement(Document doc) throws ApiXMLException {
        // TheElement is cleared first, so if creation throws, no element from an earlier call
        // remains attached.
        this.TheElement = null; 
        Element element = null;
        try {
            element = this.createElementInCorrectNamespace(doc);

            // Together with the newline appended after the text, this puts the Base64 value on its
            // own line inside the element.
            element.appendChild(doc.createTextNode("\n"));

            byte [] buf = null;
            if (this.getCertificate()!=null) {
                buf = this.getCertificate().getEncoded();
            }
            else if (this.getCRL()!=null) {
                buf = this.getCRL().getEncoded();
            }
            else if (this.getTimeStampBytes()!=null) {
                buf = this.getTimeStampBytes();
            }
            else if (this.getOCSPResponse()!=null) {
                buf = this.getOCSPResponse().getEncoded();
            }
            else {
                // Only the attribute-certificate branch adds the Encoding attribute, which marks
                // the content as DER.
                buf = this.getAttributeCertificate().getEncoded();
                element.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
            }
            String text = Base64.encode(buf);
            element.appendChild(doc.createTextNode(text));

            element.appendChild(doc.createTextNode("\n"));

        }
        catch (Exception ex) {
            throw new ApiXMLException("Unable to create EncapsulatedPKIDataType element: "+this.getBaseLocalName(), ex);
        }
        // TheState 0 marks an element generated from this object rather than one that was parsed.
        this.TheState = 0;
        this.TheElement = element;
        return this.TheElement;
    }
}
