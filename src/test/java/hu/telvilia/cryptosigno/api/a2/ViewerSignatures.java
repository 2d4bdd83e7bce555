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

import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

/**
 * For the viewer tests of app.common.gui: a XAdES signature made with the A2TestPki signer, as
 * A2XMLSignatureTest makes it behind the licence and IAA checks, and its verification; and a
 * control in the state after the refused startup (as ApiControlLoginTest), whose login the IAA
 * check refuses. Call close() to give the startup state back.
 */
public final class ViewerSignatures
{
  public final A2ApiControlImpl control;
  public final XMLSignContext context;
  public final String xml;
  public final String baseuri;
  public final X509Certificate signer;
  private final A2TestPki pki;

  public ViewerSignatures(File dir) throws Exception
  {
    Util.InitOrgApacheXml(); // what the startup's first step does
    A2TestPki pki = new A2TestPki();
    signer = pki.good;
    SignerKeyStore store = new SignerKeyStore(dir);
    StartupRefused.enter();
    java.util.Properties p = new java.util.Properties();
    p.setProperty(A2ApiModel.PSE_TYPE, A2ApiModel._PSE_TYPE_PKCS12);
    p.setProperty(A2ApiModel.PKCS12_KEYSTORE_URL, store.file.toURI().toString());
    p.setProperty(A2ApiModel.USE_FIRST_ALIAS_OF_KEYSTORE, "true");
    p.setProperty(A2ApiModel.LOGIN_GUI_COMPONENT, TextLoginGUIComponent.class.getName());
    p.setProperty(A2ApiModel.MAX_UNSUCCESSFUL_AUTH_ATTEMPTS, "1");
    A2ApiModelIAA model = new A2ApiModelIAA(p);
    ((TextLoginGUIComponent) model.getLoginGUIComponent()).setIaaPwd(SignerKeyStore.PASSWORD.clone());
    control = (A2ApiControlImpl) model.getApiControl();
    control.trustAnchorRegistry.add(pki.root);
    control.intermediateCertRegistry.add(pki.sub);

    context = new XMLSignContext();
    context.addInsideToBeSignedInfo(new InsideToBeSignedInfo(
        new ByteArrayInputStream("<doc>to be signed</doc>".getBytes("UTF-8")), "text/xml"));
    baseuri = new File(dir, "XMLSignature.xml").toURI().toURL().toString();
    this.pki = pki;
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    Util.WriteTo(sign(context), signed, true);
    xml = signed.toString("UTF-8");
  }

  /** A new document signed by the signer with the given context, as the factory signs behind its checks. */
  public Document sign(XMLSignContext signcontext) throws Exception
  {
    A2XMLSignatureFactory factory = new A2XMLSignatureFactory(control);
    factory.signContext = signcontext;
    Document doc = Util.GetXMLDocumentHandler().newDocument();
    new A2XMLSignature(factory).signDocument(doc, baseuri, pki.goodKeys.getPrivate(),
        new X509Certificate[] {pki.good, pki.sub, pki.root}, new X509CRL[0]);
    return doc;
  }

  /**
   * A control over the same model for a caller's sign context (the wizard's createSignContext):
   * its setting of the revocation-check bypass does what it does after its login, as the getters of
   * TrustServiceStatusListTest's control give their fields; the login itself stays in force.
   */
  public A2ApiControl settingControl() throws Exception
  {
    return new A2ApiControlImpl(control.getA2ApiModel()) {
      public void serviceSetBypassRevocationCheckEnabled(boolean bypass) {
        setBypassRevocationCheckEnabled(bypass);
      }
    };
  }

  /**
   * The certificate checker of the shared test control, with the shared A2TestPki's root CA as
   * trust anchor and its sub CA as intermediate certificate (as A2CertificateCheckerTest sets them).
   */
  public static hu.telvilia.cryptosigno.api.CertificateChecker SharedChecker() throws Exception
  {
    A2TestPki pki = A2TestPki.shared();
    A2ApiControlImpl c = TestControl.shared();
    c.trustAnchorRegistry.add(pki.root);
    c.intermediateCertRegistry.add(pki.sub);
    return c.certificateChecker;
  }

  public void close()
  {
    StartupRefused.leave();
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
