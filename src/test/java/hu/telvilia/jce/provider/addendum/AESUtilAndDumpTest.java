package hu.telvilia.jce.provider.addendum;

import static org.junit.Assert.*;

import hu.telvilia.cert.TestCerts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Random;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

public class AESUtilAndDumpTest
{
    @Test
    public void aesEncryptThenDecryptGivesTheDataBack() throws Exception
    {
        byte[] key = new byte[16];
        byte[] data = new byte[1000];
        Random r = new Random(3);
        r.nextBytes(key);
        r.nextBytes(data);

        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        AESUtil.Encrypt(key, new ByteArrayInputStream(data), enc);
        assertEquals(1008, enc.size()); // padded to whole blocks
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        AESUtil.Decrypt(key, new ByteArrayInputStream(enc.toByteArray()), dec);
        assertArrayEquals(data, dec.toByteArray());
    }

    @Test
    public void asn1DumpOfACertificateShowsItsStructure() throws Exception
    {
        KeyPair kp = TestCerts.keyPair();
        X509Certificate ca = TestCerts.selfSigned(kp, "CN=Dump CA,C=HU");
        String dump = Util.ASN1Dump(ca, "\n");
        assertTrue(dump, dump.startsWith("DER Sequence\n    DER Sequence\n"));
        assertTrue(dump, dump.contains("Integer(" + ca.getSerialNumber() + ")"));
        assertTrue(dump, dump.contains("(Dump CA)"));
        assertTrue(dump, dump.contains("DER Bit String"));
    }

    @Test
    public void asn1DumpWithContentOfAnEmptyOctetString()
    {
        String dump = ASN1Dump.dumpAsString(new DERSequence(new DEROctetString(new byte[0])), "\n", true);
        assertTrue(dump, dump.startsWith("DER Sequence\n    DER Octet String[0] \n"));
    }
}
