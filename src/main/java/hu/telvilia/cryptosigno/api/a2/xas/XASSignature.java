package hu.telvilia.cryptosigno.api.a2.xas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.SignerOutputStream;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A ds:Signature element of a XAdES signature, over the XML Security library's XMLSignature
 * (final there, so it is wrapped). On top of it: signing through a given Signature engine,
 * resolvers kept in one ordered list (with the library's own resolvers switched off on request),
 * reuse of reference digest results between checks, and the signing/verification mode.
 */
public class XASSignature {

    private final XMLSignature signature;

    /** true: built for signing, false: built for verification. */
    private boolean signingMode;

    private boolean followNestedManifests = false;

    private boolean useCachedDigests = true;

    /** Result of the last reference digest check, null while none ran. */
    private Boolean referencesValid;

    private final Resolvers resolvers = new Resolvers();

    /** Creates a new, empty Signature element in doc for signing. */
    public XASSignature(Document doc, String baseURI, String signatureMethodURI,
                        String canonicalizationMethodURI) throws XMLSecurityException {
        signature = new XMLSignature(doc, baseURI, signatureMethodURI, canonicalizationMethodURI);
        signingMode = true;
        signature.addResourceResolver(resolvers);
    }

    /** Reads an existing Signature element for verification. */
    public XASSignature(Element element, String baseURI) throws XMLSecurityException {
        signature = new XMLSignature(element, baseURI);
        signingMode = false;
        signature.addResourceResolver(resolvers);
    }

    public Element getElement() {
        return signature.getElement();
    }

    public String getBaseURI() {
        return signature.getBaseURI();
    }

    public String getId() {
        return signature.getId();
    }

    /** Sets the Id of the Signature element and registers it for same-document references. */
    public void setId(String id) {
        signature.setId(id);
        IdResolver.registerElementById(signature.getElement(), id);
    }

    /** The Id of the Signature element, as getId. */
    public String getSignatureId() {
        return signature.getId();
    }

    /** Gives the SignatureValue element an Id. */
    public void setSignatureValueId(String id) {
        Element sv = XMLUtils.selectDsNode(signature.getElement().getFirstChild(), "SignatureValue", 0);
        if (sv == null) {
            throw new IllegalStateException("No SignatureValue element");
        }
        sv.setAttributeNS(null, "Id", id);
        IdResolver.registerElementById(sv, id);
    }

    /** Position of this Signature among the ds:Signature elements of its document, from 0. */
    public int getSignatureIndex() {
        Element el = signature.getElement();
        NodeList all = el.getOwnerDocument().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        for (int i = 0; i < all.getLength(); i++) {
            if (all.item(i) == el) {
                return i;
            }
        }
        return -1;
    }

    public SignedInfo getSignedInfo() {
        return signature.getSignedInfo();
    }

    public KeyInfo getKeyInfo() {
        return signature.getKeyInfo();
    }

    public byte[] getSignatureValue() throws XMLSignatureException {
        return signature.getSignatureValue();
    }

    public void appendObject(ObjectContainer object) throws XMLSignatureException {
        signature.appendObject(object);
    }

    public ObjectContainer getObjectItem(int i) {
        return signature.getObjectItem(i);
    }

    public int getObjectLength() {
        return signature.getObjectLength();
    }

    public void addDocument(String referenceURI, Transforms transforms, String digestURI,
                            String referenceId, String referenceType) throws XMLSignatureException {
        signature.addDocument(referenceURI, transforms, digestURI, referenceId, referenceType);
        referencesValid = null;
    }

    /** Adds a Reference, as addDocument. */
    public void addReference(String referenceURI, Transforms transforms, String digestURI,
                             String referenceId, String referenceType) throws XMLSignatureException {
        addDocument(referenceURI, transforms, digestURI, referenceId, referenceType);
    }

    public void addKeyInfo(PublicKey publicKey) {
        signature.addKeyInfo(publicKey);
    }

    public void addKeyInfo(X509Certificate certificate) throws XMLSecurityException {
        signature.addKeyInfo(certificate);
    }

    /** Adds a resolver; resolvers are asked in the order they were added. */
    public void addResourceResolver(ResourceResolverSpi resolver) {
        resolvers.add(resolver);
        referencesValid = null;
    }

    /** Adds a resolver, as addResourceResolver. */
    public void addResolver(ResourceResolverSpi resolver) {
        addResourceResolver(resolver);
    }

    /**
     * With false, references that none of the added resolvers can resolve fail instead of being
     * handed to the library's own resolvers.
     */
    public void setDefaultResolvers(boolean useDefaultResolvers) {
        resolvers.useDefaults = useDefaultResolvers;
        referencesValid = null;
    }

    public void setFollowNestedManifests(boolean follow) {
        followNestedManifests = follow;
        signature.setFollowNestedManifests(follow);
        referencesValid = null;
    }

    /**
     * With true (the default), a later checkSignatureValue reuses the reference digest result of
     * an earlier one and checks only the SignatureValue again.
     */
    public void setUseCachedDigests(boolean use) {
        useCachedDigests = use;
    }

    public void setSigningMode(boolean signing) {
        signingMode = signing;
    }

    /** Computes the reference digests and the SignatureValue with key. */
    public void sign(Key key) throws XMLSignatureException {
        checkSigningMode();
        signature.sign(key);
    }

    /** Signs as sign does, but computes the SignatureValue with the given engine. */
    public void signWithEngine(PrivateKey key, Signature engine) throws XMLSignatureException {
        checkSigningMode();
        try {
            SignedInfo si = signature.getSignedInfo();
            si.generateDigestValues();
            engine.initSign(key);
            // The canonical SignedInfo goes straight into the engine; the library's canonicalizer
            // empties a ByteArrayOutputStream it writes to.
            si.signInOctectStream(new EngineOutputStream(engine));
            byte[] value = engine.sign();
            String algorithm = key.getAlgorithm();
            if ("DSA".equals(algorithm)) {
                value = toRawSignature(value, 20);
            } else if ("EC".equals(algorithm) || "ECDSA".equals(algorithm)) {
                value = toRawSignature(value, (((ECKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8);
            }
            Element sv = XMLUtils.selectDsNode(signature.getElement().getFirstChild(), "SignatureValue", 0);
            while (sv.hasChildNodes()) {
                sv.removeChild(sv.getFirstChild());
            }
            sv.appendChild(sv.getOwnerDocument().createTextNode(Base64.encode(value)));
        } catch (XMLSignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
        }
    }

    /** Signs with the given engine, as signWithEngine. */
    public void signWith(PrivateKey key, Signature engine) throws XMLSignatureException {
        signWithEngine(key, engine);
    }

    /**
     * Checks the SignatureValue with key and then the digests of all references (the latter
     * result is reused while cached digests are in use).
     */
    public boolean checkSignatureValue(Key key) throws XMLSignatureException {
        try {
            SignedInfo si = signature.getSignedInfo();
            SignatureAlgorithm sa = new SignatureAlgorithm(si.getSignatureMethodElement(), getBaseURI());
            sa.initVerify(key);
            SignerOutputStream so = new SignerOutputStream(sa);
            si.signInOctectStream(so);
            if (!sa.verify(signature.getSignatureValue())) {
                return false;
            }
            if (!useCachedDigests || referencesValid == null) {
                referencesValid = Boolean.valueOf(si.verify(followNestedManifests));
            }
            return referencesValid.booleanValue();
        } catch (XMLSignatureException e) {
            throw e;
        } catch (XMLSecurityException e) {
            throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
        }
    }

    public boolean checkSignatureValue(X509Certificate certificate) throws XMLSignatureException {
        return checkSignatureValue(certificate.getPublicKey());
    }

    /** The certificate held by a ds:X509Certificate element. */
    public static X509Certificate toCertificate(XMLX509Certificate xmlCertificate) throws XMLSecurityException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(xmlCertificate.getCertificateBytes()));
    }

    /** The certificate held by a ds:X509Certificate element, as toCertificate. */
    public static X509Certificate toX509Certificate(XMLX509Certificate xmlCertificate) throws XMLSecurityException, CertificateException {
        return toCertificate(xmlCertificate);
    }

    public String toString() {
        return "XASSignature[" + getId() + "]";
    }

    private void checkSigningMode() throws XMLSignatureException {
        if (!signingMode) {
            throw new XMLSignatureException("empty", new Object[] {"This signature was read for verification; it cannot be signed"});
        }
    }

    /** DER SEQUENCE { r, s } to r || s, each on size bytes. */
    private static byte[] toRawSignature(byte[] der, int size) throws java.io.IOException {
        ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(der).readObject();
        byte[] out = new byte[2 * size];
        for (int i = 0; i < 2; i++) {
            BigInteger v = ((DERInteger) seq.getObjectAt(i)).getValue();
            byte[] b = v.toByteArray();
            int skip = b.length > size ? b.length - size : 0;
            System.arraycopy(b, skip, out, (i + 1) * size - (b.length - skip), b.length - skip);
        }
        return out;
    }

    /** Feeds what is written into a Signature engine. */
    private static class EngineOutputStream extends OutputStream {
        private final Signature engine;

        EngineOutputStream(Signature engine) {
            this.engine = engine;
        }

        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                engine.update(b, off, len);
            } catch (SignatureException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * The one resolver registered with the library: asks the added resolvers in order and, with
     * the defaults switched off, answers every URI itself so that the library's own resolvers are
     * never reached.
     */
    private static class Resolvers extends ResourceResolverSpi {
        private final List list = new ArrayList();
        boolean useDefaults = true;

        void add(ResourceResolverSpi r) {
            if (_properties != null) {
                r.engineAddProperies(_properties);
            }
            list.add(r);
        }

        private ResourceResolverSpi find(Attr uri, String baseURI) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                ResourceResolverSpi r = (ResourceResolverSpi) it.next();
                if (r.engineCanResolve(uri, baseURI)) {
                    return r;
                }
            }
            return null;
        }

        public boolean engineCanResolve(Attr uri, String baseURI) {
            return !useDefaults || find(uri, baseURI) != null;
        }

        public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
            ResourceResolverSpi r = find(uri, baseURI);
            if (r == null) {
                throw new ResourceResolverException("empty", new Object[] {"No resolver given for " + uri.getNodeValue()}, uri, baseURI);
            }
            return r.engineResolve(uri, baseURI);
        }

        public void engineAddProperies(Map properties) {
            super.engineAddProperies(properties);
            for (Iterator it = list.iterator(); it.hasNext();) {
                ((ResourceResolverSpi) it.next()).engineAddProperies(properties);
            }
        }
    }
}
