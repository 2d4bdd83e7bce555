package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import hu.telvilia.cryptosigno.api.a2.A2TestPki;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The certificate registry panels (AbstractRegistryPanel and its subclasses) as a chooser: with
 * viewing on double click turned off, a double click on a row hands the certificate of the row to
 * the listeners instead of opening it.
 */
public class RegistryPanelTest {

  @Test
  public void doubleClickChoosesTheCertificateWhenViewingIsOff() throws Exception {
    ConfigManagerDialogTest.App app = new ConfigManagerDialogTest.App(Files.createTempDirectory("registry").toFile());
    try {
      A2TestPki pki = new A2TestPki();
      ConfigManager cm = new ConfigManager(app);
      final RootCertificateFilesRegistryPanel panel = new RootCertificateFilesRegistryPanel(cm);
      final List<Object> chosen = new ArrayList<Object>();
      panel.addPropertyChangeListener(AbstractCertificateRegistryPanel.PROPERTY_CERT_SELECTED, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) { chosen.add(e.getNewValue()); }
      });
      panel.setEnableViewOperationOnTableRowDoubleClick(false);
      panel.showCertificatesInTable(Arrays.asList(pki.root, pki.sub));
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
      assertEquals(2, panel.Table.getRowCount());

      assertNull(panel.getSelectedCertificate());
      panel.setSelectedCertificate(pki.sub);
      assertSame(pki.sub, panel.getSelectedCertificate());
      panel.tableRowDoubleClicked();
      assertEquals(Arrays.<Object>asList(pki.sub), chosen);
      assertEquals("the table card stays shown", AbstractRegistryPanel.CARD_TABLE, panel.MainCardsPanel.getActualCardName());
    } finally {
      app.dispose();
    }
  }
}
