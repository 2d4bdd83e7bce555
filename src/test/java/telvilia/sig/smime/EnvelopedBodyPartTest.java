package telvilia.sig.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

import telvilia.sig.TestCerts;
import telvilia.sig.asn.Choice;
import telvilia.sig.asn.cms.KeyAgreeRecipientIdentifier;
import telvilia.sig.asn.cms.OriginatorIdentifierOrKey;
import telvilia.sig.asn.cms.RecipientIdentifier;
import telvilia.sig.asn.cms.RecipientInfo;
import telvilia.sig.asn.cms.SignerIdentifier;

public class EnvelopedBodyPartTest {

    private static TestCerts recipient;
    private static TestCerts other;
    private static final Session SESSION = Session.getInstance(new Properties());

    @BeforeClass
    public static void setUp() throws Exception {
        SMIME_.Load();
        recipient = new TestCerts("CN=Cimzett Csaba, O=Telvilia, C=HU");
        other = new TestCerts("CN=Kivulallo Karoly, C=HU");
    }

    /** An enveloped part for the recipient, written out and read back through JavaMail. */
    private static EnvelopedBodyPart envelopedAndReadBack() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText("Titkos uzenet.");
        EnvelopedBodyPart enveloped = new EnvelopedBodyPart(part, true);
        enveloped.addRecipient(recipient.cert);

        MimeMultipart mail = new MimeMultipart();
        mail.addBodyPart(enveloped);
        MimeMessage msg = new MimeMessage(SESSION);
        msg.setContent(mail);
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        assertTrue(!new String(out.toByteArray(), "ISO-8859-1").contains("Titkos"));
        MimeMessage back = new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
        return (EnvelopedBodyPart) ((MimeMultipart) back.getContent()).getBodyPart(0).getContent();
    }

    @Test
    public void recipientDecryptsTheContent() throws Exception {
        EnvelopedBodyPart read = envelopedAndReadBack();
        assertEquals("DESede", read.getEncryptionAlgorithm().getName());
        assertTrue(((RecipientInformation) read.getRecipients().nextElement()).matches(recipient.cert));
        Object content = read.getUnencryptedContent(recipient.cert, recipient.keys.getPrivate());
        assertTrue(String.valueOf(content), ((String) content).startsWith("Titkos uzenet."));
    }

    @Test
    public void theWrongKeyIsRefused() throws Exception {
        EnvelopedBodyPart read = envelopedAndReadBack();
        try {
            read.getUnencryptedBodyPart(recipient.cert, other.keys.getPrivate());
            fail("decrypted with a key that is not the recipient's");
        } catch (MessagingException expected) {
        }
        try {
            read.getUnencryptedBodyPart(other.cert, other.keys.getPrivate());
            fail("decrypted for a certificate that is not a recipient");
        } catch (MessagingException expected) {
        }
    }

    /** Decodes the alternative and writes the same bytes back. */
    private static void readsAndWritesAlternative(Choice choice, int index, int... octets) throws Exception {
        byte[] der = new byte[octets.length];
        for (int i = 0; i < octets.length; i++) {
            der[i] = (byte) octets[i];
        }
        choice.decode(der);
        assertSame(choice.getComponentAt(index), choice.getActual());
        assertArrayEquals(der, choice.encode());
    }

    @Test
    public void taggedKeyIdentifierAlternativesAreReadAndWritten() throws Exception {
        // [0] subjectKeyIdentifier
        readsAndWritesAlternative(new OriginatorIdentifierOrKey("originator"), 1, 0x80, 1, 7);
        // [1] originatorKey: algorithm 1.2.3.4 with NULL parameters and a one-octet key
        readsAndWritesAlternative(new OriginatorIdentifierOrKey("originator"), 2,
            0xa1, 13, 0x30, 7, 6, 3, 0x2a, 3, 4, 5, 0, 3, 2, 0, 7);
        // [0] rKeyId holding only the key identifier
        readsAndWritesAlternative(new KeyAgreeRecipientIdentifier("rid"), 1, 0xa0, 3, 4, 1, 7);
        // [0] subjectKeyIdentifier of a key transport recipient and of a signer
        readsAndWritesAlternative(new SignerIdentifier("rid"), 1, 0x80, 1, 7);
        readsAndWritesAlternative(new RecipientIdentifier("sid"), 1, 0x80, 1, 7);
        // [1] kari: version 3, originator [0] EXPLICIT by key identifier, algorithm 1.2.3.4, and
        // one encrypted key for the [0] rKeyId recipient
        readsAndWritesAlternative(new RecipientInfo("ri"), 1, 0xa1, 0x1d, 2, 1, 3, 0xa0, 3, 0x80, 1, 7,
            0x30, 7, 6, 3, 0x2a, 3, 4, 5, 0, 0x30, 0x0a, 0x30, 8, 0xa0, 3, 4, 1, 7, 4, 1, 9);
    }
}
