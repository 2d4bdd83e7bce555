package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.ext.client.AppAssistant;

/** CertificatesPanel (under Xvfb) lists the .cer files of its folder as they are at each load. */
public class CertificatesPanelTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void aCertificateWhoseFileIsGoneLeavesTheListOnReload() throws Exception
  {
    final File folder = tmp.getRoot();
    ViewerTestApp app = new ViewerTestApp() {{
      Assistant = new AppAssistant(this) {
        public String translateFor(String code, String lingual_code) { return code; }
        public String translateIt(String code) { return code; }
        public Object requestService(Object source, String service, String command, Vector arguments) { return null; }
        public void changeLocaleTo(Locale locale) {}
        public String getPersistentDataFolderName() { return folder.getAbsolutePath(); }
      };
    }};
    try {
      A2TestPki pki = A2TestPki.shared();
      File dir = new File(folder, "certs");
      dir.mkdirs();
      File good = new File(dir, "good.cer");
      Files.write(good.toPath(), pki.good.getEncoded());
      Files.write(new File(dir, "sub.cer").toPath(), pki.sub.getEncoded());

      CertificatesPanel panel = new CertificatesPanel(new ConfigManager(app), "certificates", "certs");
      panel._doLoadTable();
      assertEquals(2, panel.CertificateList.size());

      good.delete();
      panel._doLoadTable();
      assertEquals(Arrays.asList(pki.sub), panel.CertificateList);
    }
    finally {
      app.dispose();
    }
  }
}
