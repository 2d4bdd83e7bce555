package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** OCSP responses the test makes, shown by OCSPViewerPanel (run under Xvfb). */
public class OCSPViewerPanelTest
{
  static KeyPair caKeys, otherCaKeys, eeKeys;
  static X509Certificate ca, otherCa, ee, eeOfOther, responder;

  @BeforeClass
  public static void pki() throws Exception
  {
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    caKeys = kpg.generateKeyPair();
    otherCaKeys = kpg.generateKeyPair();
    eeKeys = kpg.generateKeyPair();
    ca = cert("CN=OCSP Test CA", caKeys, "CN=OCSP Test CA", caKeys.getPrivate(), 1, true);
    otherCa = cert("CN=Other CA", otherCaKeys, "CN=Other CA", otherCaKeys.getPrivate(), 1, true);
    ee = cert("CN=Checked User", eeKeys, "CN=OCSP Test CA", caKeys.getPrivate(), 77, false);
    // same serial number, other issuer
    eeOfOther = cert("CN=Other User", eeKeys, "CN=Other CA", otherCaKeys.getPrivate(), 77, false);
    responder = cert("CN=OCSP Responder", caKeys, "CN=OCSP Test CA", caKeys.getPrivate(), 5, false);
  }

  static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, long serial, boolean isca) throws Exception
  {
    X509V3CertificateGenerator g = new X509V3CertificateGenerator();
    g.setSerialNumber(BigInteger.valueOf(serial));
    g.setSubjectDN(new X500Principal(subject));
    g.setIssuerDN(new X500Principal(issuer));
    g.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
    g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    g.setPublicKey(keys.getPublic());
    g.setSignatureAlgorithm("SHA256withRSA");
    g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isca));
    return g.generate(issuerKey, "BC");
  }

  static OCSPResponse_ response(Object status) throws Exception
  {
    BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(caKeys.getPublic());
    gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, ca, ee.getSerialNumber()),
        (org.bouncycastle.ocsp.CertificateStatus) status);
    BasicOCSPResp basic = gen.generate("SHA1WITHRSA", caKeys.getPrivate(), new X509Certificate[] {responder}, new Date(), "BC");
    return new OCSPResponse_(new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded());
  }

  @Test(timeout = 120000)
  public void targetCertificateIsMatchedBySerialAndIssuerName() throws Exception
  {
    OCSPResponse_ r = response(org.bouncycastle.ocsp.CertificateStatus.GOOD);
    assertSame(ee, OCSPViewerPanel.DetermineTargetCertificate(r, Arrays.asList(new Object[] {ca, "not a certificate", eeOfOther, ee}), null));
    assertNull(OCSPViewerPanel.DetermineTargetCertificate(r, Arrays.asList(new Object[] {eeOfOther, otherCa}), null));
    assertNull(OCSPViewerPanel.DetermineTargetCertificate(r, null, null));
  }

  @Test(timeout = 120000)
  public void showsStatusAndOpensTheCheckedCertificate() throws Exception
  {
    final OCSPResponse_ revoked = response(new RevokedStatus(new Date(System.currentTimeMillis() - 60000), 1));
    final ViewerTestApp app = new ViewerTestApp();
    final ConfigManager cm = new ConfigManager(app);
    final OCSPViewerPanel[] panel = new OCSPViewerPanel[1];
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      panel[0] = new OCSPViewerPanel(app, cm);
    } });
    app.show(panel[0]);
    try {
      panel[0].setOCSPResponse(revoked, Arrays.asList(new Object[] {ca, ee}));
      ViewerTestUtil.flush();
      List general = ViewerTestUtil.labelTexts(panel[0].MainTab1.DataPanel);
      assertTrue(general.toString(), ViewerTestUtil.anyContains(general, "visszavont"));
      assertTrue(general.toString(), ViewerTestUtil.anyContains(general, "Checked User"));
      assertTrue(general.toString(), ViewerTestUtil.anyContains(general, "OCSP Responder"));
      List tree = ViewerTestUtil.nodeTexts(panel[0].MainTab2.Tab1.RootNode);
      assertTrue(tree.toString(), tree.contains("státusz: visszavont"));
      assertTrue(tree.toString(), tree.contains("sorozatszám: 77"));
      assertTrue(tree.toString(), tree.contains(responder));

      // a double click on the checked certificate's row shows it beside the fields
      final OCSPViewerPanel.LabelAndText row = findRow(panel[0].MainTab1.DataPanel, ee);
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        MouseListener[] mls = row.Text.getMouseListeners();
        for (int i = 0; i < mls.length; i++)
          mls[i].mouseClicked(new MouseEvent(row.Text, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
      } });
      ViewerTestUtil.flush();
      assertSame(ee, panel[0].MainTab1.CertPanel.getCertificate());
    }
    finally {
      app.dispose();
    }
  }

  static OCSPViewerPanel.LabelAndText findRow(java.awt.Container c, X509Certificate cert)
  {
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++)
    {
      if (cs[i] instanceof OCSPViewerPanel.LabelAndText && ((OCSPViewerPanel.LabelAndText) cs[i]).Certificate == cert)
        return (OCSPViewerPanel.LabelAndText) cs[i];
      if (cs[i] instanceof java.awt.Container)
      {
        OCSPViewerPanel.LabelAndText r = findRow((java.awt.Container) cs[i], cert);
        if (r != null) return r;
      }
    }
    return null;
  }
}
