package hu.telvilia.cryptosigno.app.common.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A XAdES signature the test makes, taken apart by SignatureAnalysis. */
public class SignatureAnalysisTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void findsSignerCertificatesAndSignedContent() throws Exception
  {
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    try {
      SignatureAnalysis analysis = new SignatureAnalysis();
      SignatureAnalysisResult result = analysis.analyzeFirst(sig.xml, sig.baseuri);
      assertNotNull(result);
      assertEquals(sig.signer, result.getSignerOrSigningCertificate());
      assertTrue(result.getCertificates().contains(sig.signer));
      assertNotNull(result.getSigningTime());
      assertEquals(1, result.getInsideToBeSignedInfos().size());
      List all = analysis.analyzeAll(sig.xml, sig.baseuri);
      assertEquals(1, all.size());
      // a document with no signature gives no result
      assertNull(analysis.analyzeFirst("<doc>no signature</doc>"));

      // KeyInfo with the chain (detail level 4): the certificate after the signer's is collected too
      XMLSignContext withchain = new XMLSignContext();
      withchain.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
          new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
      withchain.setDetailLevelKeyInfo(4);
      ByteArrayOutputStream signed = new ByteArrayOutputStream();
      Util.WriteTo(sig.sign(withchain), signed, true);
      result = analysis.analyzeFirst(signed.toString("UTF-8"), sig.baseuri);
      assertEquals(sig.signer, result.getSignerOrSigningCertificate());
      assertEquals(2, result.getCertificates().size());
    }
    finally {
      sig.close();
    }
  }

  @Test(timeout = 120000)
  public void twoFilesOfTheSameNameAreSignedUnderTwoNames() throws Exception
  {
    ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    try {
      File a = new File(tmp.newFolder("a"), "data.txt");
      File b = new File(tmp.newFolder("b"), "data.txt");
      Files.write(a.toPath(), "first".getBytes("UTF-8"));
      Files.write(b.toPath(), "second".getBytes("UTF-8"));
      OperationCallback noop = new OperationCallback() {
        public void callback(AbstractOperation operation) {}
      };
      SigningOperation op = new SigningOperation(noop, sig.control);
      op.setFiles(new Vector(Arrays.asList(new File[] { a, b })));
      op.setWorkingFolder(tmp.newFolder("work"));
      op.setOutputFileName("signature.xml");
      XMLSignContext context = new XMLSignContext();
      op.setSignContext(context, false);
      // the control here refuses the signing itself; the copies and references are made before it
      op.performOperationOnThisThread();
      assertEquals(Arrays.asList("data.txt", "data-2.txt"), op.getSignedFileNames());
      Vector refs = context.getDetachedToBeSignedInfos();
      assertEquals("file:data.txt", ((DetachedToBeSignedInfo) refs.get(0)).getReferenceURI());
      assertEquals("file:data-2.txt", ((DetachedToBeSignedInfo) refs.get(1)).getReferenceURI());
      SigningOperationA1 a1 = new SigningOperationA1(noop, sig.control);
      a1.setFiles(new Vector(Arrays.asList(new File[] { a, b })));
      a1.setWorkingFolder(tmp.newFolder("workA1"));
      a1.setOutputFileName("signature.xml");
      a1.setSignParams(new XMLSignatureCreationSupport.Parameters(), false);
      a1.performOperationOnThisThread();
      assertEquals(Arrays.asList("data.txt", "data-2.txt"), a1.getSignedFileNames());
    }
    finally {
      sig.close();
    }
  }
}
