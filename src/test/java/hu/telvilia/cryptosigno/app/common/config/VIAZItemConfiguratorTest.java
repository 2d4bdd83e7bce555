package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;
import hu.telvilia.cryptosigno.app.common.gui.ViazPersonalDataPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Element;

import telvilia.ext.NormalAppAlertException;

/** The VIAZ service settings: the stored personal test data of a certificate fill the test panel; bad entries are refused. */
public class VIAZItemConfiguratorTest {

  @Test
  public void storedTestDataOfAFingerprintFillThePanel() throws Exception {
    File folder = Files.createTempDirectory("viazcfg").toFile();
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(folder);
    try {
      ViazPersonalDataPanel source = new ViazPersonalDataPanel(app, getClass().getName(), true);
      source.ViseltNev_CsaladiNev.setTheText("Kovács");
      source.ViseltNev_UtoNev1.setTheText("Anna");
      source.AnyjaNeve_CsaladiNev.setTheText("Nagy");
      source.AnyjaNeve_UtoNev1.setTheText("Éva");
      source.SzuletesiHely_Telepules.setTheText("Szeged");
      source.SzuletesiIdo_SzuletesEv.setTheText("1980");
      Element e = source.createXMLfromData(new A2TestPki().good);
      File dir = new File(folder, "testdata/viaz");
      dir.mkdirs();
      FileOutputStream fos = new FileOutputStream(new File(dir, "AB01.xml"));
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e.getOwnerDocument()), new StreamResult(fos));
      fos.close();

      VIAZItemConfigurator cfg = new VIAZItemConfigurator(app, VIAZConfigurator.ITEMS_DIR_NAME, "service_1.cfg");
      ViazPersonalDataPanel target = new ViazPersonalDataPanel(app, getClass().getName(), true);
      ViazFingerprintField field = new ViazFingerprintField(cfg, "", 100, 40, app.getAssistant(), target, null);
      field.setText("CD:02");
      assertEquals("no stored data, nothing filled", "", target.ViseltNev_CsaladiNev.getTheText());
      field.setText("AB:01");
      javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
      assertEquals("Kovács", target.ViseltNev_CsaladiNev.getTheText());
      assertEquals("Szeged", target.SzuletesiHely_Telepules.getTheText());
    } finally {
      app.dispose();
    }
  }

  @Test
  public void yearEditedAfterADateRecordIsTheOneSent() throws Exception {
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(Files.createTempDirectory("viazcfg").toFile());
    try {
      ViazPersonalDataPanel source = new ViazPersonalDataPanel(app, getClass().getName());
      source.ViseltNev_CsaladiNev.setTheText("Kovács");
      source.ViseltNev_UtoNev1.setTheText("Anna");
      source.AnyjaNeve_CsaladiNev.setTheText("Nagy");
      source.AnyjaNeve_UtoNev1.setTheText("Éva");
      source.SzuletesiHely_Telepules.setTheText("Szeged");
      source.SzuletesiIdo_SzuletesDatum.setDate(new java.util.GregorianCalendar(1980, 4, 1).getTime());
      ViazPersonalDataPanel target = new ViazPersonalDataPanel(app, getClass().getName(), true);
      target.setData(source.getTermeszetesSzemelyAzonositok());
      assertEquals("1980", target.SzuletesiIdo_SzuletesEv.getTheText());
      target.SzuletesiIdo_SzuletesEv.setTheText("1981");
      assertEquals(1981, target.getSzuletesiIdo().getSzuletesEv());
    } finally {
      app.dispose();
    }
  }

  @Test
  public void serviceWithoutNameAndWithBadUrlIsRefused() throws Exception {
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(Files.createTempDirectory("viazcfg").toFile());
    try {
      VIAZItemConfigurator cfg = new VIAZItemConfigurator(app, VIAZConfigurator.ITEMS_DIR_NAME, "service_1.cfg");
      cfg.createDefaultConfig();
      cfg.setProperty(VIAZItemConfigurator.VIAZ_URL, "mailto:x@y");
      try {
        cfg.checkConfig();
        fail();
      } catch (NormalAppAlertException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("név") && e.getMessage().contains("URL"));
      }
    } finally {
      app.dispose();
    }
  }
}
