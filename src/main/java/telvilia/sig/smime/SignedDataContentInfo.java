package telvilia.sig.smime;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.DigestInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataSource;

import telvilia.cert.CERT_;
import telvilia.cert.Envelope;
import telvilia.cert.SignaturePlacer;
import telvilia.ext.GuardedByteArray;
import telvilia.ext.GuardedSignature;
import telvilia.ext.client.AppAssistant;
import telvilia.sig.asn.AbstractAsnObject;
import telvilia.sig.asn.AbstractTimeObject;
import telvilia.sig.asn.AsnInteger;
import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.EncodeException;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.TypeMapper;
import telvilia.sig.asn.UTCTime;
import telvilia.sig.asn.pkcs9.PKCS9Oids;
import telvilia.sig.asn.cms.Attribute;
import telvilia.sig.asn.cms.AttributeValue;
import telvilia.sig.asn.cms.CertificateChoices;
import telvilia.sig.asn.cms.SignerInfo;
import telvilia.sig.asn.cms.IssuerAndSerial;
import telvilia.sig.asn.cms.CmsOids;
import telvilia.sig.asn.cms.SignedData2;
import telvilia.sig.asn.cms.ContentInfo2;
import telvilia.sig.asn.cms.DataOctets;
import telvilia.sig.asn.cms.Attributes3;
import telvilia.sig.asn.cms.CertificateSet;
import telvilia.sig.asn.cms.SignerInfos;
import telvilia.sig.asn.smime.SMIMECapabilityOids;
import telvilia.sig.asn.smime.SMIMEInfos;
import telvilia.sig.asn.x509.Time;
import telvilia.sig.asn.x509.Certificate2;
import telvilia.sig.pki.AlgorithmMapper;
import telvilia.sig.pki.certificate.WrappedCertificate;
import telvilia.sql.JDBC;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.client.RemoteJDBC;

/**
 * Provides access to signed data.
 */
public class SignedDataContentInfo implements DataSource {

    public static final int DETATCHED = 0;
    public static final int ENCLOSED = 1;

    /** 4 K buffer */
    private static final int BUFFER_SIZE = (4 * 1024);

    private ContentInfo2 contentInfo = null;
    private SignedData2 signedData = null;
    private byte[] sha1Digest = null;
    private byte[] md5Digest = null;
    private byte[] signedBytes = null;
    private boolean includeContent = false;
    private String contentType = null;
    private String provider = null;

    /**
         * Creates a new SignedDataContentInfo object with empty state.
     * @param contentType the type of data being signed
     * @param includeContent true if the data should be included as part of the message
     */
    public SignedDataContentInfo(String contentType, boolean includeContent) {
        this.contentType = contentType;
        this.includeContent = includeContent;
        this.signedData = new SignedData2("signedData");
        this.signedData.getVersion().setValue(AsnInteger.MakeValue(1));
        this.signedData.getEncapContentInfo().getEContentType().setValue(CmsOids.DATA.getValue());
        this.contentInfo = new ContentInfo2("contentInfo");
        this.contentInfo.getContentType().copyOf(CmsOids.SIGNED_DATA);
        this.contentInfo.getContent().setActual(this.signedData);
    }

    /**
         * Insert the given certificate in the signedData component of this message.
     * @param x509Cert the certificate to include
     * @throws SMIMEException if there is difficulty encoding/decoding the certificate
     */
    public void addCertificate(X509Certificate x509Cert) throws SMIMEException {
        try {
            Certificate2 certificate = WrappedCertificate.JavaToAsn(x509Cert);
            CertificateChoices choice = new CertificateChoices();
            Certificate2 certificateActual = choice.getCertificate();
            choice.setActual(certificateActual);
            this.signedData.getCertificates().addComponent(choice);
            certificateActual.copyOf(certificate);
        }
        catch (CertificateException ex) {
            throw new SMIMEException("Unable to decode certificate", ex);
        }
        catch (DecodeException ex) {
            throw new SMIMEException("Unable to re-encode certificate", ex);
        }
    }

    /**
         * Add an entity that will sign this message - use default smime capabilities.
     * @param certificate the X.509 identifying the entity
     * @param privateKey the private signing key of the entity
     * @param signatureAlgorithm the algorithm with which the signature was created
     * @throws EncodeException if there was an error encoding the certificate
     * @throws DecodeException if the certificate cannot be decoded
     */
    public void addSigner(Certificate certificate, PrivateKey privateKey, String signatureAlgorithm) throws EncodeException, DecodeException {
        addSigner(certificate, privateKey, signatureAlgorithm, new Capabilities());
    }

    /**
     * Add an entity that will sign this message.
     *
     * @param certificate the X.509 identifying the entity
     * @param privateKey the private signing key of the entity
     * @param signatureAlgorithm the algorithm with which the signature was created
     * @param capabilities SMIME capabilities to be associated with this signer
     *
     * @throws EncodeException if there was an error encoding the certificate
     * @throws DecodeException if the certificate cannot be decoded
     */
    public void addSigner(Certificate certificate, PrivateKey privateKey, String signatureAlgorithm, 
            Capabilities capabilities) throws EncodeException, DecodeException {

        try {
            addSigner(certificate.getEncoded(), privateKey, signatureAlgorithm, capabilities);
        }
        catch (CertificateEncodingException ex) {
            throw new EncodeException(ex);
        }
    }

    /**
     * Add an entity that will sign this message.
     *
     * @param certificate The DER-encoded certificate
     * @param privateKey the private signing key of the entity
     * @param signatureAlgorithm the algorithm with which the signature was created
     * @param capabilities SMIME capabilities to be associated with this signer
     *
     * @throws EncodeException if there was an error encoding the certificate
     * @throws DecodeException if the certificate cannot be decoded
     */
    public void addSigner(byte[] certificate, PrivateKey privateKey, String signatureAlgorithm,
            Capabilities capabilities) throws EncodeException, DecodeException {

        if (this.md5Digest == null) {
            throw new IllegalStateException("Missing message content at signing.");
        }

        Certificate2 asnCert = null;

        try {
            asnCert = new Certificate2("signerCert");
            asnCert.decode(certificate);

            SignerInfo signerInfo = new SignerInfo("signerInfo");
            signerInfo.getVersion().setValue(AsnInteger.MakeValue(1));
            signerInfo.getSid().setActual(signerInfo.getSid().getIssuerAndSerialNumber());
            signerInfo.getIssuerAndSerialNumber().getIssuer().copyOf(asnCert.getIssuer());
            signerInfo.getIssuerAndSerialNumber().getSerialNumber().copyOf(asnCert.getSerialNumber());
            
            signerInfo.getDigestAlgorithm().getAlgorithm().copyOf(AlgorithmMapper.GetDigestAlgorithmId(signatureAlgorithm));
            signerInfo.getDigestAlgorithm().setNullParameters();
            this.signedData.getDigestAlgorithms().addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            signerInfo.getSignatureAlgorithm().getAlgorithm().copyOf(AlgorithmMapper.GetEncryptionAlgorithmId(signatureAlgorithm));
            signerInfo.getSignatureAlgorithm().setNullParameters();
            
            Attributes3 signedAttributes = signerInfo.getSignedAttrs();
            
            // Message digest
            Attribute hashAttribute = new Attribute("hash attribute");
            hashAttribute.getAttrType().copyOf(CmsOids.MESSAGE_DIGEST);
            DataOctets mdAttributeValue = new DataOctets("mdAttributeValue");
            if (signerInfo.getDigestAlgorithm().getAlgorithm().equals(CmsOids.SHA1)) {
                mdAttributeValue.setValue(this.sha1Digest);
            }
            else if (signatureAlgorithm.toUpperCase().startsWith("SHA")) {
                mdAttributeValue.setValue(java.security.MessageDigest.getInstance(
                        AlgorithmMapper.GetJavaAlgorithm(signerInfo.getDigestAlgorithm())).digest(this.signedBytes));
            }
            else {
                mdAttributeValue.setValue(this.md5Digest);
            }
            AttributeValue attributeValue = new AttributeValue("attributeValue");
            attributeValue.setActual(mdAttributeValue);
            hashAttribute.getAttrValues().addComponent(attributeValue);
            signedAttributes.addComponent(hashAttribute);
            
            // Time
            Attribute timeAttribute = new Attribute("signingTimeAttribute");
            timeAttribute.getAttrType().copyOf(CmsOids.SIGNING_TIME);
            UTCTime utcTime = new UTCTime("utcTime");
            utcTime.setValue(new java.util.Date());
            AttributeValue utcTimeValue = new AttributeValue("attributeValue");
            utcTimeValue.setActual(utcTime);
            timeAttribute.getAttrValues().addComponent(utcTimeValue);
            signedAttributes.addComponent(timeAttribute);
            
            // Content Type
            Attribute contentTypeAttribute = new Attribute("contentTypeAttribute");
            contentTypeAttribute.getAttrType().copyOf(CmsOids.CONTENT_TYPE);
            ObjectIdentifier ctOid = new ObjectIdentifier("objectIndentifier");
            ctOid.copyOf(CmsOids.DATA);
            AttributeValue contentTypeAttributeValue = new AttributeValue("attributeValue");
            contentTypeAttributeValue.setActual(ctOid);
            contentTypeAttribute.getAttrValues().addComponent(contentTypeAttributeValue);
            signedAttributes.addComponent(contentTypeAttribute);
            
            Attribute smimeCapabilities = new Attribute("smimeCapabilitiesAttribute");
            smimeCapabilities.getAttrType().copyOf(SMIMECapabilityOids.SMIME_CAPABILITIES);
            SMIMEInfos smimeInfos = capabilities.getSMIMEInfos();
            AttributeValue smimeInfosValue = new AttributeValue("attributeValue");
            smimeInfosValue.setActual(smimeInfos);
            smimeCapabilities.getAttrValues().addComponent(smimeInfosValue);
            signedAttributes.addComponent(smimeCapabilities);
            
            java.security.Signature signer = createSignature(signatureAlgorithm);        
            signer.initSign(privateKey);
            byte[] encodedSignedAttributes = signedAttributes.encode();
            // signed attributes are signed with a SET OF tag
            encodedSignedAttributes[0] = 0x31;
            long start = System.currentTimeMillis();
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedSignedAttributes);
            byte[] buffer = new byte[BUFFER_SIZE];
            int numRead = -1;
            while ((numRead = bais.read(buffer)) != -1) {
                signer.update(buffer, 0, numRead);
            }

            signerInfo.getSignatureValue().setValue(signer.sign());
            start = System.currentTimeMillis();            
            this.signedData.getSignerInfos().addComponent(signerInfo);
        }
        catch (java.security.SignatureException ex) {
            throw new EncodeException(ex);
        }
        catch (java.security.InvalidKeyException ex) {
            throw new EncodeException(ex);
        }
        catch (java.security.NoSuchAlgorithmException ex) {
            throw new EncodeException(ex);
        }
        catch (java.security.NoSuchProviderException ex) {
            throw new EncodeException("Unable to find provider: "+this.provider, ex);
        }
        catch (java.io.IOException ex) {
            throw new EncodeException(ex);
        }
    }
    
    
        public Vector addServerSigner(String signatureAlgorithm, Capabilities capabilities, SignaturePlacer place, JDBC jdbc, 
        AppAssistant assistant, Hashtable signerInfo) throws SqlException {
        Vector certChain = null;
            try {
                if (this.md5Digest == null) {
                    throw new IllegalStateException("Missing message content at signing.");
                }
                if (CERT_.IsHumanSigner(place.getSignerType())) {
                    throw new IllegalStateException("For human signer use the proper 'addSigner' method.");
                }
                if (!(jdbc instanceof RemoteJDBC)) {
                    throw new IllegalStateException("Using of 'addServerSigner' method is restricted for client side only.");
                }

                RemoteJDBC remoteJDBC = (RemoteJDBC)jdbc;
                GuardedSignature signature = null;

                byte[] bytesToSign = (signatureAlgorithm.toUpperCase().startsWith("SHA")) ? this.sha1Digest : this.md5Digest;
                GuardedByteArray gContent = new GuardedByteArray(bytesToSign, place, "telvilia.coll.app.server.sig.Service", "digest", signatureAlgorithm);

                Hashtable hashtable = new Hashtable();

                // capture the local host making the call
                try {
                    InetAddress inetAddr = InetAddress.getLocalHost();
                    hashtable.put("RemoteAddr", new String(inetAddr.getHostAddress()));
                    hashtable.put("RemoteHost", new String(inetAddr.getHostName()));
                }
                catch (Exception ignore) {}

                // capture the application requesting
                hashtable.put("ClientApp", new String(assistant.getApp().getAppFullName()));

                // load up the signer info
                Enumeration keys = signerInfo.keys();
                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    String value = (String)signerInfo.get(key);
                    hashtable.put(new String(key), new String(value));
                }

                gContent.setUserObject("OnTheFlyCA", hashtable, place);
                
                gContent.setUserObject("capabilities", capabilities, place);

                Vector param = new Vector();
                param.addElement(new String(place.getClass().getName()));
                param.addElement(gContent);

                Vector resp = remoteJDBC.requestServerService("sig", "doSignWithCMSSignerInfo", param);

                // the signature is the first element of the response
                signature = (GuardedSignature)resp.elementAt(0);

                byte[] entireSignerInfo = signature.getContent(place);
                                Envelope signerEnvelope = (Envelope)signature.getSignerCertificateChain().elementAt(0);
                java.security.cert.X509Certificate signerCert = signerEnvelope.getX509Certificate();
                byte[] encoded = signerEnvelope.getCertificate().getEncoded();


                SignerInfo signerInfo1 = new SignerInfo("signerInfo");
                SignerInfo.SetLogEnabled(true);
                signerInfo1.decode(entireSignerInfo);

                // Take the DigestAlgorithm dude and use it 
                signedData.getDigestAlgorithms().addDigestAlgorithm(signerInfo1.getDigestAlgorithm());

                // Pick up the signature algorithm
                signerInfo1.getSignatureAlgorithm().getAlgorithm().copyOf(AlgorithmMapper.GetEncryptionAlgorithmId(signatureAlgorithm));
                signerInfo1.getSignatureAlgorithm().setNullParameters();

                // add the received signer to the signed data
                this.signedData.getSignerInfos().addComponent(signerInfo1);

                // Add the raw chain to the signed data object
                certChain = signature.getSignerCertificateChain();
                int certCount = certChain.size();
                for (int i = 0; i < certCount; ++i) {
                    Envelope envelope = (Envelope)certChain.elementAt(i);
                    this.addCertificate(envelope.getX509Certificate());
                }
                
        } catch (SqlException sqlex) {
            throw sqlex;
        } catch (Throwable ex) {
            if (ex instanceof Exception) {
                SqlError error = new SqlError("addServerSigner", "Unable to carry out the service");
                throw new SqlException(error, (Exception)ex);
            }
            else {
                throw new SqlException(ex);
            }
        }

            return certChain;

    }

    public void decode(byte[] bytes) throws DecodeException {
        this.decode(bytes, MimeUtils.setLogFromDevelop());
    }

    public void decode(byte[] bytes, telvilia.sig.asn.TypeMapper typeMapper, boolean logDecode) throws DecodeException {
        AuthAttrTypeMapper authAttrTypeMapper = new AuthAttrTypeMapper(typeMapper);
        this.contentInfo = new ContentInfo2("contentInfo");
        this.contentInfo.setTypeMapper(authAttrTypeMapper);
        AbstractAsnObject.SetLogEnabled(logDecode);
        AbstractAsnObject.SetLogPrefix(logDecode ? " < " : " ");
        this.contentInfo.decode(bytes);
        
        if (CmsOids.SIGNED_DATA.equals(this.contentInfo.getContentType())) {
            this.signedData = (SignedData2)this.contentInfo.getContent().getActual();
            if (this.signedData.getEncapContentInfo().getEContentType().equals(CmsOids.DATA) &&
                    this.signedData.getEncapContentInfo().getEContent().getValue() != null) {
                this.setData((byte[])this.signedData.getEncapContentInfo().getEContent().getValue());
            }
        }
        else { 
            this.signedData = null;
            throw new DecodeException("ContentType of decoded PKCS#7 message must be signedData.");
        }
    }

    /** 
         * Decode the given message.
     * @param bytes the byte encoded message to decode
     */
    public void decode(byte[] bytes, boolean logDecode) throws DecodeException {
        this.decode(bytes, null, logDecode);
    }

    /** 
         * Encode the message to DER.
     * @throws EncodeException if there is a problem encoding the message
     * @return byte data containing DER encoded message
     */
    public byte[] encode() throws EncodeException {
        return this.encode(MimeUtils.setLogFromDevelop());
    }

    /** 
         * Encode the message to DER.
     * @param logEncode if true then log the encoding process
     * @throws EncodeException if there is a problem encoding the message
     * @return byte data containing DER encoded message
     */
    public byte[] encode(boolean logEncode) throws EncodeException {
        AbstractAsnObject.SetLogEnabled(logEncode);
        AbstractAsnObject.SetLogPrefix(logEncode ? " > " : " ");
        return this.contentInfo.encode();
    }

    /**
         * Retrieve the ASN certificate with the given fields.
     * @param issuerAndSerial the fields to use for searching for the certificate
     * @return the ASN certificate if it exists, null otherwise
     */
    public Certificate2 findCertificate(IssuerAndSerial issuerAndSerial) {
        CertificateSet certificateSet = this.signedData.getCertificates();
        for (int i = 0; i < certificateSet.getComponentCount(); i++) {
            CertificateChoices choice = certificateSet.getCertificateChoices(i);
            Certificate2 cert = choice.getActualCertificate();
            if (issuerAndSerial.getIssuer().equals(cert.getIssuer()) &&
                    issuerAndSerial.getSerialNumber().equals(cert.getSerialNumber())) {
                return cert;
            }
        }
        return null;
    }

    /**
         * Retrieve the certificates in this message.
     * @return an Enumeration of the certificates in this message
     * @throws SMIMEException if unable to decode a certificate
     */
    public Enumeration getCertificates() throws SMIMEException {
        CertificateSet certificateSet = this.signedData.getCertificates();
        Vector certificates = new Vector(certificateSet.getComponentCount());
        
        for (int i = 0; i < certificateSet.getComponentCount(); i++) {
            CertificateChoices choice = certificateSet.getCertificateChoices(i);
            Certificate2 cert = choice.getActualCertificate();
            try {
                certificates.addElement(WrappedCertificate.AsnToJava(cert));
            }
            catch (EncodeException ex) {
                throw new SMIMEException("Unable to encode certificate", ex);
            }
            catch (CertificateException ex) {
                throw new SMIMEException("Unable to decode certificate", ex);
            }
        }
        
        return certificates.elements();
    }

    /** The type of data in the message */
    public String getContentType() {
        return this.contentType;
    }

    /**
         * Retrieve the data from the ASN structure.
     * @return the data
     */
    public byte[] getData() {
        return (byte[])this.signedData.getEncapContentInfo().getEContent().getValue();
    }

    public java.io.InputStream getInputStream() throws java.io.IOException {
        try {
            return new ByteArrayInputStream(this.encode());
        }
        catch (EncodeException ex) {
            throw new java.io.IOException("Unable to do ASN encode: "+ex.getMessage());
        }
    }

    /** The name of the class */
    public String getName() {
        return "SignedDataContentInfo";
    }

    public java.io.OutputStream getOutputStream() {
        throw new java.lang.UnsupportedOperationException("SignedDataContentInfo does not support getOutputStream()");
    }

    /**
         * Retrieve the provider being used to look up signature algorithms.
         * This value is set using the setProvider method.  Else uses the defult.
     * @return the provider string, or null if default is being used
     */
    public String getProvider() {
        return this.provider;
    }

    /**
     * Create a signature instance.
     * @param algorithm the alg name, like SHA1withRSA or MD5WithRSA
     */
    private java.security.Signature createSignature(String algorithm) 
            throws NoSuchAlgorithmException, NoSuchProviderException {
            
        if (this.provider != null) {
            return java.security.Signature.getInstance(algorithm, this.provider);
        }
        else {
            return java.security.Signature.getInstance(algorithm);
        }
    }
    
    /**
     * Scans list of signed attributes and returns the first one that matches.
     *
     * @param signerInfo
     * @param oid
     * @return attribute value if found else null.
     */
    public AsnObject getSignedAttributeValue(SignerInfo signerInfo, ObjectIdentifier oid) {
        Attributes3 attributes = signerInfo.getSignedAttrs();
        Attribute attr = attributes.getAttribute(oid);
        return attr != null ? attr.getAttrValue(0) : null;
    }

    /**
         * Retrieve the attributes for the signer associated with the given certificate.
     * @param certificate the X.509 certificate identifying the signer of interest
     * @return the attributes for that signer
     */
    public Attributes3 getSignedAttributes(X509Certificate certificate) {
        return this.getSignerInfo(certificate).getSignedAttrs();
    }

    private Certificate2 getCertificate(int index) {
        SignerInfo signerInfo = this.signedData.getSignerInfo(index);
        return findCertificate(signerInfo.getIssuerAndSerialNumber());
    }

    /** Returns the number of signers */
    public int getSignerCount() {
        return this.signedData.getSignerInfoCount();
    }

    /**
         * Retrieve the SignerInfo associated with the given certificate.
     * @param certificate the X.509 certificate identifying the entity
     * @return the SignerInfo of interest, or null if not found
     */
    public SignerInfo getSignerInfo(X509Certificate certificate) {
        int signerInfoIndex = -1;
        IssuerAndSerial ias = new IssuerAndSerial("issuerAndSerialNumber");
        ias.getSerialNumber().setValue(certificate.getSerialNumber());

        Certificate2 asnCert = new Certificate2("asnCert");
        try {
            asnCert.decode(certificate.getEncoded());
        }
        catch (DecodeException ex) {
            throw new IllegalArgumentException("Invalid certificate: "+ex);
        }
        catch (CertificateEncodingException ex) {
            throw new IllegalArgumentException("Invalid certificate: "+ex);
        }
        ias.getIssuer().copyOf(asnCert.getIssuer());

        SignerInfos signerInfos = this.signedData.getSignerInfos();
        for (int i = 0; i < signerInfos.getComponentCount(); i++) {
            SignerInfo si = (SignerInfo)signerInfos.getComponentAt(i);
            if (si.getSid().getActual().equals(ias)) {
                return si;
            }
        }
        return null;
    }

    /**
         * Retrieve the signer information from this message.
     * @return an Enumeration of the SignerInformation objects in this message
     * @throws SMIMEException if unable to digest or retrieve signer information
     */
    public Enumeration getSigners() throws SMIMEException {
        Vector signerInfo = new Vector(this.signedData.getSignerInfoCount());
        for (int i = 0; i < this.signedData.getSignerInfoCount(); i++) {
            SignerInfo asnSignerInfo = this.signedData.getSignerInfo(i);
            
            try {
                X509Certificate certificate = null;
                if (this.getCertificate(i) != null) {
                    certificate = WrappedCertificate.AsnToJava(this.getCertificate(i));
                }
                
                String digestAlgorithm = AlgorithmMapper.GetJavaAlgorithm(asnSignerInfo.getDigestAlgorithm());
                String signatureAlgorithm = AlgorithmMapper.GetJavaAlgorithm(asnSignerInfo.getSignatureAlgorithm());
                SMIMEInfos smimeInfos = (SMIMEInfos)this.getSignedAttributeValue(asnSignerInfo, SMIMECapabilityOids.SMIME_CAPABILITIES);
                Capabilities capabilities = null;
                if (smimeInfos != null) {
                    capabilities = new Capabilities(smimeInfos);
                }
                
                Time time = (Time)this.getSignedAttributeValue(asnSignerInfo, CmsOids.SIGNING_TIME);
                java.util.Date signingTime = null;
                if (time != null) {
                    signingTime = (java.util.Date)((AbstractTimeObject)time.getActual()).getValue();
                }
                signerInfo.addElement(new SignerInformation(certificate, capabilities, digestAlgorithm, signatureAlgorithm, signingTime));
            }
            catch (NoSuchAlgorithmException ex) {
                throw new SMIMEException("Unable to map ASN algorithm to Java algorithm", ex);
            }
            catch (EncodeException ex) {
                throw new SMIMEException("Problem at converting ASN certificate to Java certificate", ex);
            }
            catch (CertificateException ex) {
                throw new SMIMEException("Unable to converti ASN certificate to Java certificate", ex);
            }
        }
        return signerInfo.elements();
    }

    
    /**
     * Hash the given bytes.
     *
     * @param data the bytes that the entities of interest have signed
     */
    public void hashSignedBytes(byte[] data) {
        try {
            long start = System.currentTimeMillis();
            this.signedBytes = data;
            java.security.MessageDigest digester = java.security.MessageDigest.getInstance("MD5");
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DigestInputStream input = new DigestInputStream(bais, digester);
            byte[] buffer = new byte[BUFFER_SIZE];
            int numRead = -1;
            while ((numRead = input.read(buffer)) != -1)
                ;
            this.md5Digest = digester.digest();
            
            java.security.MessageDigest digester2 = java.security.MessageDigest.getInstance("SHA1");
            ByteArrayInputStream bais2 = new ByteArrayInputStream(data);
            DigestInputStream input2 = new DigestInputStream(bais2, digester2);
            byte[] buffer2 = new byte[BUFFER_SIZE];
            int numRead2 = -1;
            while ((numRead2 = input2.read(buffer2)) != -1)
                ;
            this.sha1Digest = digester2.digest();
            start = System.currentTimeMillis();
        }
        catch (java.security.NoSuchAlgorithmException ex) {
            throw new RuntimeException("Unable to compute digest: "+ex);
        }
        catch (java.io.IOException ex) {
            throw new RuntimeException("Unable to compute digest: "+ex);
        }
    }

    /**
         * Hash the given data and, if content is included, store it in the message.
     * @param data the data that has been signed
     */
    public void setData(byte[] data) {
        this.hashSignedBytes(data);            
        if (this.includeContent) {
            this.signedData.getEncapContentInfo().getEContent().setValue(data);
        }
    }
    
    /**
         * Set the provider to use.
     * @param provider the name of the JCE provider to use
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Verify the signature of the entity identified the the supplied certificate.
     *
     * @param certificate the X.509 that identifies the entity that created
     * the signature to be verified
     *
     * @throws SignatureVerificationException if signature verification failed
     * @throws CertificateException if the certificate is unrecognized
     */
    public void verifySignature(X509Certificate certificate)
                throws SignatureVerificationException, CertificateException, NoSuchAlgorithmException {

        boolean signatureVerifies;
        try {
            SignerInfo signerInfo = this.getSignerInfo(certificate);
            if (signerInfo == null) {
                throw new CertificateNotPresentException("Message not signed with this certificate");
            }
            java.security.Signature verifier =
                    createSignature(AlgorithmMapper.GetJavaAlgorithm(signerInfo.getDigestAlgorithm(),
                                            signerInfo.getSignatureAlgorithm()));
            verifier.initVerify(certificate.getPublicKey());
            byte [] encodedSignedAttributes = signerInfo.getSignedAttrs().encode();
            // signed attributes are verified with a SET OF tag
            encodedSignedAttributes[0] = 0x31;
            long start = System.currentTimeMillis();            
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedSignedAttributes);
            byte[] buffer = new byte[BUFFER_SIZE];
            int numRead = -1;
            while ((numRead = bais.read(buffer)) != -1) {
                verifier.update(buffer, 0, numRead);
            }
            signatureVerifies = verifier.verify(signerInfo.getSignatureBytes());
            start = System.currentTimeMillis();            
            byte[] sourceDigest = null;
            if (signerInfo.getDigestAlgorithm().getAlgorithm().equals(CmsOids.SHA1))
                sourceDigest = this.sha1Digest;
            else if ("MD5".equalsIgnoreCase(AlgorithmMapper.GetJavaAlgorithm(signerInfo.getDigestAlgorithm())))
                sourceDigest = this.md5Digest;
            else sourceDigest = java.security.MessageDigest.getInstance(
                    AlgorithmMapper.GetJavaAlgorithm(signerInfo.getDigestAlgorithm())).digest(this.signedBytes);
            byte[] knownDigest = (byte[])signerInfo.getSignedAttrs().getAttribute(CmsOids.MESSAGE_DIGEST).getAttrValues().getComponentAt(0).getValue();
            if (!java.util.Arrays.equals(sourceDigest, knownDigest))
                throw new SignatureVerificationException("Message tampered with - signed attribute does not match !");
        }
        catch (java.security.InvalidKeyException ex) {
            throw new CertificateException("Certificate key algorithm does not match signature: "+ex);
        }
        catch (java.security.SignatureException ex) {
            throw new SignatureVerificationException(ex);
        }
        catch (java.security.NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException("Unable to find provider: "+this.provider);
        }
        catch (EncodeException ex) {
            throw new SignatureVerificationException(ex);
        }
        catch (java.io.IOException ex) {
            throw new SignatureVerificationException(ex);
        }

        if (!signatureVerifies) {
            throw new SignatureVerificationException("Unable to verify.");
        }
    }
}
