package hu.telvilia.epa.client.fir.sign.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.upload.UploadReceiver;

/** The hand-over of the signature to 'upload-url' as 'upload-filename' (stand-in receiver on 127.0.0.1). */
public class CardSignAndTransmitTest
{
   private UploadReceiver receiver;

   @Before
   public void start() throws IOException
   {
      receiver = new UploadReceiver(0, null);
   }

   @After
   public void stop()
   {
      receiver.stop();
   }

   @Test
   public void uploadSendsTheSignatureUnderTheFileName() throws Exception
   {
      byte[] signature = "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">á</ds:Signature>".getBytes(StandardCharsets.UTF_8);

      int code = CardSignAndTransmit.upload(receiver.getUrl() + "fira/upload", "alairas.xml", signature);

      assertEquals(200, code);
      List<UploadReceiver.Upload> uploads = receiver.getUploads();
      assertEquals(1, uploads.size());
      assertEquals("/fira/upload", uploads.get(0).path);
      assertEquals(CardSignAndTransmit.UPLOAD_FIELD_NAME, uploads.get(0).fieldName);
      assertEquals("alairas.xml", uploads.get(0).fileName);
      assertArrayEquals(signature, uploads.get(0).data);
   }

   @Test
   public void uploadRefusesAnAddressThatIsNotHttp() throws Exception
   {
      try
      {
         CardSignAndTransmit.upload("file:/tmp/alairas.xml", "alairas.xml", new byte[] {1});
         fail("a file: address was accepted");
      }
      catch(IOException expected)
      {
      }
      assertEquals(0, receiver.getUploads().size());
   }
}
