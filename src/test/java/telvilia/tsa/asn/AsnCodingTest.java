package telvilia.tsa.asn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.junit.Test;

import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.common.AttributeSet;
import telvilia.tsa.asn.common.ChoiceOfTime;

/** Writing and reading single ASN.1 values and times. */
public class AsnCodingTest {

    @Test(timeout = 20000)
    public void highTagNumbersAreWrittenAndRead() throws Exception {
        SequenceType inner = new SequenceType();
        inner.addComponent2(new Asn1Integer(5));
        inner.setIndefinite(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DerCodec.encode(new TaggedValue(31, inner), out);
        assertEquals(31, DerCodec.decodeBytes(out.toByteArray()).getTag().getNumber());

        // input that ends inside a high tag number
        try {
            DerCodec.decodeBytes(new byte[] { (byte) 0xbf, (byte) 0x81 });
            fail("a cut tag was read");
        } catch (CodingException expected) {
        }
    }

    @Test
    public void messageFromAStreamThatGivesFewBytesAtATime() throws Exception {
        SequenceType seq = new SequenceType();
        seq.addComponent2(new Asn1Integer(1234567));
        seq.addComponent2(new Asn1OctetString("a message of some length".getBytes("UTF-8")));
        byte[] der = DerCodec.encodeToBytes(seq);
        InputStream in = new FilterInputStream(new ByteArrayInputStream(der)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertArrayEquals(der, new Asn1Message(in).getEncoded());
    }

    @Test
    public void timesWithAnOffsetKeepSecondsAndMinutes() throws Exception {
        long at = Date.UTC(125, 0, 1, 13, 0, 15);
        assertEquals(new Date(at), new ChoiceOfTime("20250101143015+0130", Asn1Tag.GENERALIZED_TIME).getDate());
        assertEquals(new Date(at + 3 * 3600000L), new ChoiceOfTime("20250101143015-0130", Asn1Tag.GENERALIZED_TIME).getDate());
    }

    @Test
    public void attributeSetReadBackFromItsEncoding() throws Exception {
        Attribute digest = new Attribute(Asn1ObjectIdentifier.messageDigest,
                new Asn1Type[] { new Asn1OctetString(new byte[] { 9 }) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AttributeSet(new Attribute[] { digest }).writeTo(out);
        AttributeSet read = new AttributeSet(out.toByteArray());
        assertEquals(digest, read.getAttributes()[0]);
    }
}
