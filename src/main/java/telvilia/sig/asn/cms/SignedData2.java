/*
 * Models CMS SignedData: version, digest algorithms, encapsulated content, optional certificate
 * and CRL sets, and signer infos, added in schema order. Most methods delegate to these
 * components. setTypeMapper reaches only signerInfos, which copies the mapper into each SignerInfo
 * as it is added, so it must be called before signer infos are added, as ContentInfo2 does right
 * after construction.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.TypeMapper;
import telvilia.sig.asn.x509.CertificateList;

/**
 * 
 * <PRE>
 * SignedData ::= SEQUENCE {
 * version CMSVersion,
 * digestAlgorithms DigestAlgorithmIdentifiers,
 * encapContentInfo EncapsulatedContentInfo,
 * certificates [0] IMPLICIT CertificateSet OPTIONAL,
 * crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 * signerInfos SignerInfos }
 * </PRE>
 */
public class SignedData2 extends Sequence {
    private Version version = null;

    private DigestAlgorithmIdentifiers digestAlgorithms = null;

    private EncapsulatedContentInfo encapContentInfo = null;

    private CertificateSet certificates = null;

    private CrlSet crls = null;

    private SignerInfos signerInfos = null;

    public SignedData2() {
        super();
        version = new Version("version");
        addComponent(version);

        digestAlgorithms = new DigestAlgorithmIdentifiers("digestAlgorithms");
        addComponent(digestAlgorithms);

        encapContentInfo = new EncapsulatedContentInfo("encapContentInfo");
        addComponent(encapContentInfo);

        certificates = new CertificateSet("certificates");
        // Both sets use implicit context tags, [0] for certificates and [1] for CRLs, with the
        // last flag true to match their OPTIONAL marks; the distinct tags keep the two SET OF
        // fields apart in the sequence.
        certificates.setTag(CONTEXT, 0, IMPLICIT, true);
        addComponent(certificates);

        crls = new CrlSet("crls");
        crls.setTag(CONTEXT, 1, IMPLICIT, true);
        addComponent(crls);

        signerInfos = new SignerInfos("signerInfos");
        addComponent(signerInfos);
    }

    public SignedData2(String identifier) {
        this();
        setIdentifier(identifier);
    }

    /**
     * Appends directly to the crls component, whose element class is CertificateList.
     */
    public void addCrl(CertificateList crl) {
        crls.addComponent(crl);
    }

    /**
     * @return the certificates
     */
    public CertificateSet getCertificates() {
        return certificates;
    }

    /**
     * @return the crls
     */
    public CrlSet getCrls() {
        return crls;
    }

    /**
     * @return the digestAlgorithms
     */
    public DigestAlgorithmIdentifiers getDigestAlgorithms() {
        return digestAlgorithms;
    }

    /**
     * @return the encapContentInfo
     */
    public EncapsulatedContentInfo getEncapContentInfo() {
        return encapContentInfo;
    }

    /**
     * Counts the signer infos; valid indexes for getSignerInfo run from 0 to this count minus one.
     */
    public int getSignerInfoCount() {
        return signerInfos.getComponentCount();
    }

    public SignerInfo getSignerInfo(int index) {
        return signerInfos.getSignerInfo(index);
    }

    /**
     * @return the signerInfos
     */
    public SignerInfos getSignerInfos() {
        return signerInfos;
    }

    /**
     * @return the version
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @param typeMapper the typeMapper to set
     */
    public void setTypeMapper(TypeMapper typeMapper) {
        signerInfos.setTypeMapper(typeMapper);
    }
}
