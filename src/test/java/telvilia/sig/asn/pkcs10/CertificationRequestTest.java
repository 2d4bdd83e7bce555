package telvilia.sig.asn.pkcs10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.sig.der.DERAlgorithmIdentifier;
import telvilia.sig.der.DERInputStream;
import telvilia.sig.der.DERInputStream2;
import telvilia.sig.der.DEROutputStream2;
import telvilia.sig.der.DERSequence2;
import telvilia.sig.der.DERTag;
import telvilia.sig.der.DERX509Name;
import telvilia.sig.der.SignatureAlgorithm;
import telvilia.sig.der.SignatureValue;

public class CertificationRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] der(Object o) throws Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        new DEROutputStream2(bOut).writeObject(o);
        return bOut.toByteArray();
    }

    /** A signed PKCS#10 request for the key pair, built with the project's classes. */
    private static byte[] request(KeyPair kp, String subject, boolean spoil) throws Exception {
        DERInputStream2 in = new DERInputStream2(new ByteArrayInputStream(kp.getPublic().getEncoded()));
        DERAlgorithmIdentifier spki = DERAlgorithmIdentifier.getInstance(in.readObject());
        CertificationRequestInfo info = new CertificationRequestInfo(new DERX509Name(subject), spki, null);

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(kp.getPrivate());
        signer.update(der(info));
        byte[] signature = signer.sign();
        if (spoil) {
            signature[signature.length / 2] ^= 1;
        }
        // sha256WithRSAEncryption with NULL parameters
        SignatureAlgorithm alg = new SignatureAlgorithm(new DERTag("1.2.840.113549.1.1.11"), null);
        return der(new CertificationRequest(info, alg, new SignatureValue(signature)));
    }

    private String keytoolPrint(byte[] csr) throws Exception {
        File f = tmp.newFile();
        String pem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n"
                + Base64.getMimeEncoder().encodeToString(csr)
                + "\n-----END NEW CERTIFICATE REQUEST-----\n";
        Files.write(f.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-printcertreq", "-file", f.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() + ":" + out;
    }

    @Test
    public void jdkReadsTheRequestAndItReadsBack() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        byte[] csr = request(kp, "CN=Teszt Elek, O=Telvilia, C=HU", false);

        String out = keytoolPrint(csr);
        assertTrue(out, out.startsWith("0:"));
        assertTrue(out, out.contains("CN=Teszt Elek, O=Telvilia, C=HU"));

        // and the project's own reader gives back the same structure
        DERInputStream2 in = new DERInputStream2(new ByteArrayInputStream(csr));
        CertificationRequest back = new CertificationRequest((DERInputStream) in.readObject());
        assertEquals(0, back.getRequestInfo().getVersion().getValue().intValue());
        assertEquals("1.2.840.113549.1.1.11", ((DERTag) back.getAlgorithm().getTag()).getId());
        assertArrayEquals(kp.getPublic().getEncoded(), der(back.getRequestInfo().getSubjectPublicKeyInfo()));
        assertArrayEquals(csr, der(back));
    }

    @Test
    public void jdkRefusesAChangedSignature() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        String out = keytoolPrint(request(kpg.generateKeyPair(), "CN=Teszt Elek", true));
        assertTrue(out, out.contains("Signature"));
        assertTrue(out, !out.contains("CN=Teszt Elek"));
    }
}
