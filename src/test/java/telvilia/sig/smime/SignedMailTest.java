package telvilia.sig.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

import telvilia.sig.TestCerts;
import telvilia.sig.asn.cms.RecipientIdentifier;

public class SignedMailTest {

    private static TestCerts signer;
    private static TestCerts other;
    private static final Session SESSION = Session.getInstance(new Properties());

    @BeforeClass
    public static void setUp() throws Exception {
        SMIME_.Load();
        signer = new TestCerts("CN=Alairo Aladar, O=Telvilia, C=HU");
        other = new TestCerts("CN=Mas Valaki, C=HU");
    }

    private static MimeBodyPart text(String s) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(s, "UTF-8");
        return part;
    }

    private static MimeMessage reread(Object content, String contentType) throws Exception {
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setSubject("signed");
        msg.setContent(content, contentType);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void signedBodyPartIsReadBackThroughJavaMailAndVerifies() throws Exception {
        SignedBodyPart part = new SignedBodyPart(text("Szia, ez alairt level."));
        part.addSigner(signer.keys.getPrivate(), signer.cert, "SHA1withRSA");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        MimeBodyPart back = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
        SignedBodyPart read = (SignedBodyPart) back.getContent();
        assertTrue(read.verify(signer.cert));
        try {
            read.verify(other.cert);
            fail("not signed with that certificate");
        } catch (CertificateNotPresentException expected) {
        }
        assertEquals(signer.cert, read.getFirstSigner().getCertificate());
        assertEquals("SHA1", read.getFirstSigner().getDigestAlgorithm());
        assertTrue(((String) read.getContent()).startsWith("Szia, ez alairt level."));
    }

    @Test
    public void signedDataWhoseContentHasNoContentTypeIsReadAsPlainText() throws Exception {
        SignedDataContentInfo info = new SignedDataContentInfo("application/pkcs7-mime; smime-type=signed-data", true);
        info.setData("\r\nSzia.".getBytes(StandardCharsets.US_ASCII));
        info.addSigner(signer.cert, signer.keys.getPrivate(), "SHA1withRSA");

        SignedBodyPart read = new SignedBodyPart(info.getInputStream().readAllBytes(), "application/pkcs7-mime; smime-type=signed-data");
        assertEquals("Szia.", read.getContent());
    }

    @Test
    public void signerIdentifiedByKeyIdentifierIsListedWithoutACertificate() throws Exception {
        SignedDataContentInfo info = new SignedDataContentInfo("application/pkcs7-mime; smime-type=signed-data", true);
        info.setData("\r\nSzia.".getBytes(StandardCharsets.US_ASCII));
        info.addSigner(signer.cert, signer.keys.getPrivate(), "SHA1withRSA");
        RecipientIdentifier sid = info.getSignerInfo(signer.cert).getSid();
        sid.setActual(sid.getComponentAt(1));
        sid.getActual().setValue(new byte[] { 1, 2, 3 });

        SignedDataContentInfo read = new SignedDataContentInfo("application/pkcs7-mime; smime-type=signed-data", true);
        read.decode(info.encode());
        SignerInformation only = (SignerInformation) read.getSigners().nextElement();
        assertNull(only.getCertificate());
        assertEquals("SHA1", only.getDigestAlgorithm());
    }

    @Test
    public void signedMultipartVerifiesAndAChangedBodyFails() throws Exception {
        SignedMultipart signed = new SignedMultipart(text("Fizessen 100 forintot."), true);
        signed.addSigner(signer.keys.getPrivate(), signer.cert, "SHA1withRSA");

        MimeMessage back = reread(signed, signed.getContentType());
        SignedMultipart read = (SignedMultipart) back.getContent();
        assertTrue(read.verify(signer.cert));
        assertEquals(signer.cert, ((SignerInformation) read.getSigners().nextElement()).getCertificate());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        back.writeTo(out);
        String changed = new String(out.toByteArray(), StandardCharsets.ISO_8859_1).replace("100 forint", "900 forint");
        assertTrue(changed.contains("900 forint"));
        MimeMessage forged = new MimeMessage(SESSION, new ByteArrayInputStream(changed.getBytes(StandardCharsets.ISO_8859_1)));
        assertFalse(((SignedMultipart) forged.getContent()).verify(signer.cert));
    }

    @Test
    public void signedMultipartWithEightBitBodyAndUnquotedBoundaryVerifies() throws Exception {
        MimeBodyPart body = text("Fizessen 100 forintot, k\u00f6sz\u00f6n\u00f6m.");
        body.setHeader("Content-Transfer-Encoding", "8bit");
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(body);
        SignedMultipart signed = new SignedMultipart(mixed, true);
        signed.addSigner(signer.keys.getPrivate(), signer.cert, "SHA1withRSA");

        MimeMessage back = reread(signed, signed.getContentType());
        assertTrue(((SignedMultipart) back.getContent()).verify(signer.cert));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        back.writeTo(out);
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("k\u00f6sz\u00f6n\u00f6m"));
        String boundary = new ContentType(back.getContentType()).getParameter("boundary");
        String unquoted = new String(out.toByteArray(), StandardCharsets.ISO_8859_1)
            .replace("\"" + boundary + "\"", "simpleBoundary42").replace(boundary, "simpleBoundary42");
        assertTrue(unquoted.contains("boundary=simpleBoundary42"));
        MimeMessage plain = new MimeMessage(SESSION, new ByteArrayInputStream(unquoted.getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(((SignedMultipart) plain.getContent()).verify(signer.cert));
    }
}
