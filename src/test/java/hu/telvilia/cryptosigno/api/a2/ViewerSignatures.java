package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

/**
 * For the viewer tests of app.common.gui: a XAdES signature made with the A2TestPki signer, as
 * A2XMLSignatureTest makes it behind the licence and IAA checks, and its verification.
 */
public final class ViewerSignatures
{
  public final A2ApiControlImpl control;
  public final XMLSignContext context;
  public final String xml;
  public final String baseuri;
  public final X509Certificate signer;

  public ViewerSignatures(File dir) throws Exception
  {
    A2TestPki pki = new A2TestPki();
    signer = pki.good;
    control = TestControl.create(dir);
    control.trustAnchorRegistry.add(pki.root);
    control.intermediateCertRegistry.add(pki.sub);

    context = new XMLSignContext();
    context.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
        new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
    baseuri = new File(dir, "XMLSignature.xml").toURI().toURL().toString();
    A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
    factory.signContext = context;
    Document doc = Util.GetXMLDocumentHandler().newDocument();
    new A2XMLSignature(factory).signDocument(doc, baseuri, pki.goodKeys.getPrivate(),
        new X509Certificate[] {pki.good, pki.sub, pki.root}, new X509CRL[0]);
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    Util.WriteTo(doc, signed, true);
    xml = signed.toString("UTF-8");
  }

  /** The signature with one character of the signed (base64-encoded) document changed. */
  public String broken()
  {
    return xml.replaceFirst("PGRvYz50", "PGRvYz5U");
  }

  public XMLSignatureVerificationResult verify(String signaturexml) throws Exception
  {
    return new A2XMLSignatureFactory(control).verifySingleSignature(new XMLVerifyContext(context),
        new ByteArrayInputStream(signaturexml.getBytes("UTF-8")), baseuri);
  }
}
