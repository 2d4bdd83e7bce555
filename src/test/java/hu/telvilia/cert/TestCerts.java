package hu.telvilia.cert;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** Test keys, certificates and CRLs made on the spot (shared by tests in several packages). */
public class TestCerts
{
    public static final String CDP = "http://127.0.0.1:8080/ca.crl";
    public static final String OCSP = "http://127.0.0.1:8081/ocsp";
    public static final String POLICY = "1.3.6.1.4.1.99999.1.1";
    public static final String CPS = "http://127.0.0.1/cps";
    public static final String NOTICE = "Test policy";

    public static KeyPair keyPair() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair kp, String dn) throws Exception
    {
        X509V3CertificateGenerator gen = base(new X500Principal(dn), new X500Principal(dn), kp);
        gen.addExtension("2.5.29.19", true, new BasicConstraints(true));
        gen.addExtension("2.5.29.14", false, new SubjectKeyIdentifierStructure(kp.getPublic()));
        return gen.generate(kp.getPrivate());
    }

    /** An end-entity certificate with CRL distribution point, AIA, policies and key identifiers. */
    public static X509Certificate endEntity(KeyPair kp, X509Certificate ca, KeyPair caKp) throws Exception
    {
        X509V3CertificateGenerator gen = base(new X500Principal("CN=Test User,O=Test,C=HU"), ca.getSubjectX500Principal(), kp);
        GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP));
        gen.addExtension("2.5.29.31", false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME, uri), null, null) }));
        gen.addExtension("1.3.6.1.5.5.7.1.1", false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
            new GeneralName(GeneralName.uniformResourceIdentifier, OCSP)));
        PolicyInformation pi = new PolicyInformation(new DERObjectIdentifier(POLICY), new DERSequence(
            new PolicyQualifierInfo[] { new PolicyQualifierInfo(CPS),
                new PolicyQualifierInfo(new DERObjectIdentifier("1.3.6.1.5.5.7.2.2"), new UserNotice(null, NOTICE)) }));
        gen.addExtension("2.5.29.32", false, new DERSequence(pi));
        gen.addExtension("2.5.29.14", false, new SubjectKeyIdentifierStructure(kp.getPublic()));
        gen.addExtension("2.5.29.35", false, new AuthorityKeyIdentifierStructure(ca));
        return gen.generate(caKp.getPrivate());
    }

    public static X509CRL crl(X509Certificate ca, KeyPair caKp, long number) throws Exception
    {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(ca.getSubjectX500Principal());
        gen.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addCRLEntry(BigInteger.valueOf(7), new Date(), 1);
        gen.addExtension("2.5.29.20", false, new CRLNumber(BigInteger.valueOf(number)));
        return gen.generate(caKp.getPrivate());
    }

    private static X509V3CertificateGenerator base(X500Principal subject, X500Principal issuer, KeyPair kp)
    {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime() & 0xffffffffL));
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen;
    }
}
