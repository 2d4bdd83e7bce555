package hu.telvilia.jce.provider.addendum;

import static org.junit.Assert.*;

import hu.telvilia.cert.TestCerts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilExtensionsTest
{
    private static KeyPair caKp;
    private static X509Certificate ca;
    private static X509Certificate ee;

    @BeforeClass
    public static void makeCertificates() throws Exception
    {
        caKp = TestCerts.keyPair();
        ca = TestCerts.selfSigned(caKp, "CN=Test CA,O=Test,C=HU");
        ee = TestCerts.endEntity(TestCerts.keyPair(), ca, caKp);
    }

    @Test
    public void readsCrlDistributionPointsAndAuthorityInformationAccess()
    {
        StringBuffer buff = new StringBuffer();
        assertArrayEquals(new String[] { TestCerts.CDP }, Util.GetCRLDistributionPoints(ee, buff));
        assertTrue(buff.toString(), buff.indexOf("fullName") >= 0);
        Hashtable aia = Util.GetAuthorityInformationAccess(ee, null);
        assertEquals(TestCerts.OCSP, aia.get("1.3.6.1.5.5.7.48.1"));
        // a certificate without the extensions gives empty results, not null
        assertEquals(0, Util.GetCRLDistributionPoints(ca, null).length);
        assertTrue(Util.GetAuthorityInformationAccess(ca, null).isEmpty());
    }

    @Test
    public void readsCertificatePoliciesWithCpsAndUserNotice()
    {
        SortedMap policies = Util.GetCertificatePolicies(ee, null);
        SortedMap qualifiers = (SortedMap) policies.get(TestCerts.POLICY);
        assertEquals(Arrays.asList(TestCerts.CPS), qualifiers.get("1.3.6.1.5.5.7.2.1"));
        assertEquals(Arrays.asList(TestCerts.NOTICE), qualifiers.get("1.3.6.1.5.5.7.2.2"));
        assertNull(Util.GetCertificatePolicies(ca, null));
    }

    @Test
    public void readsKeyIdentifiers() throws Exception
    {
        byte[] caSki = new SubjectKeyIdentifierStructure(caKp.getPublic()).getKeyIdentifier();
        assertArrayEquals(caSki, Util.GetSubjectKeyIdentifier(ca));
        Vector aki = Util.GetAuthorityKeyIdentifier(ee);
        assertArrayEquals(caSki, (byte[]) aki.get(0));
        assertTrue(aki.contains(ca.getSerialNumber()));
    }

    @Test
    public void readsTheAttributesOfADirectoryName()
    {
        Vector v = Util.GetOIDsAndValuesFromDirName("CN=Kis Anna,STREET=Fo utca 1,O=Test,C=HU");
        assertEquals(Arrays.asList("2.5.4.3", "2.5.4.9", "2.5.4.10", "2.5.4.6"), v.get(0));
        assertEquals(Arrays.asList("Kis Anna", "Fo utca 1", "Test", "HU"), v.get(1));
        assertEquals(Arrays.asList("Test"), Util.GetAttributeValuesFromX509Name(ee.getSubjectX500Principal().getName(), "2.5.4.10"));
        // only the attribute type STREET is renamed, not the word in a value
        v = Util.GetOIDsAndValuesFromDirName("CN=Kis Anna,O=MAIN STREET Kft,C=HU");
        assertEquals(Arrays.asList("Kis Anna", "MAIN STREET Kft", "HU"), v.get(1));
    }

    @Test
    public void rightGivesTheWholeStringWhenAskedForMore()
    {
        assertEquals("ef", Util.Right("abcdef", 2));
        assertEquals("abc", Util.Right("abc", 5));
    }

    @Test
    public void readsQcLimitValueAndAPrivateKeyUsagePeriodWithNotAfterOnly() throws Exception
    {
        Date notAfter = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(5));
        gen.setIssuerDN(ca.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal("CN=Limited User,O=Test,C=HU"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(notAfter);
        gen.setPublicKey(caKp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // qcLimitValue with the alphabetic currency code as a PrintableString (ETSI EN 319 412-5)
        gen.addExtension("1.3.6.1.5.5.7.1.3", false, new DERSequence(new DERSequence(new ASN1Encodable[] {
            new DERObjectIdentifier("0.4.0.1862.1.2"), new DERSequence(new ASN1Encodable[] {
                new DERPrintableString("EUR"), new DERInteger(5), new DERInteger(3) }) })));
        gen.addExtension("2.5.29.16", false, new DERSequence(new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter))));
        X509Certificate limited = gen.generate(caKp.getPrivate());

        assertEquals(Arrays.asList("EUR", BigInteger.valueOf(5), BigInteger.valueOf(3)), Util.GetQcLimitValue(limited));
        assertEquals(Arrays.asList(null, notAfter), Util.GetPrivateKeyUsagePeriod(limited));
    }

    @Test
    public void crlsAreSortedByThisUpdateLatestFirst() throws Exception
    {
        X509CRL jan = crlOf("2025-01-02"), dec = crlOf("2024-12-01"), nov = crlOf("2024-11-03");
        X509CRL[] sorted = Util.SortCRLsByThisUpdateDescend(new HashSet(Arrays.asList(nov, jan, dec)));
        assertArrayEquals(new X509CRL[] { jan, dec, nov }, sorted);
    }

    private static X509CRL crlOf(String thisUpdate) throws Exception
    {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(ca.getSubjectX500Principal());
        gen.setThisUpdate(java.sql.Date.valueOf(thisUpdate));
        gen.setNextUpdate(new Date(java.sql.Date.valueOf(thisUpdate).getTime() + 86400000L));
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(caKp.getPrivate());
    }

    @Test
    public void readsCrlNumberAndMainPrintsItForTheFileItNames() throws Exception
    {
        X509CRL crl = TestCerts.crl(ca, caKp, 42);
        assertEquals(BigInteger.valueOf(42), Util.GetCRLNumber(crl));

        // main reads the relative path c:/D/PsyCrypto/TEST/KGYHSZ.crl: run it in a folder of its own
        File dir = Files.createTempDirectory("crlmain").toFile();
        File crlFile = new File(dir, "c:/D/PsyCrypto/TEST/KGYHSZ.crl");
        crlFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(crlFile);
        out.write(crl.getEncoded());
        out.close();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Util.class.getName());
        pb.directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) text.write(c);
        assertEquals(0, p.waitFor());
        assertTrue(text.toString(), text.toString().contains("GetCRLNumber -----------------\n42\n"));
    }
}
