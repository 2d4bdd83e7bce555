package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ViewerSignatures;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.nr.NRTokenClientSideSigner;
import hu.telvilia.cryptosigno.api.nr.xml.IdGenerator;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.SignedTokenProperties;
import hu.telvilia.cryptosigno.api.nr.xml.objects.StoragePetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * XMLSigOrTokenVerifierPanel (under Xvfb) on EANR tokens the test signs (behind the licence
 * check, as ViewerSignatures signs): a token list and a single token are told apart; verifying
 * the list shows its token in the tree, and the token's signature check, which goes through the
 * API's licence-checked service, is refused for the test's certificate, and the panel says so.
 */
public class XMLSigOrTokenVerifierPanelTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void showsTheTokensOfAListAndStopsAtTheLicenceCheck() throws Exception
  {
    final ViewerSignatures sig = new ViewerSignatures(tmp.getRoot());
    final ViewerTestApp app = new ViewerTestApp();
    try {
      NRTokenClientSideSigner signer = new NRTokenClientSideSigner(sig.control, new XMLSignContext(XMLConstants.FORMAT_TYPE_STANDARD_132)) {
        protected Document createSignatureDocument(XMLSignContext signcontext) throws Exception { return sig.sign(signcontext); }
      };
      SignedTokenProperties properties = new SignedTokenProperties(new StoragePetition(new RegistryId(sig.signer, "R-1")), "INPUT");
      properties.setSubject(new EntityData(sig.signer));
      properties.setProducedAt(new Date());
      Token token = new Token(properties, null, null, 1, "NRO - non repudiation of origin", "OK");
      List tokens = new ArrayList();
      tokens.add(token);
      final Document list = Util.GetXMLDocumentHandler().newDocument();
      list.appendChild(new TokenListType(tokens, signer).createElement(list, new IdGenerator("_l")));
      final Document single = Util.GetXMLDocumentHandler().newDocument();
      single.appendChild(new TokenType(token, signer).createElement(single, new IdGenerator("_s")));

      final XMLSigOrTokenVerifierPanel[] panel = new XMLSigOrTokenVerifierPanel[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        panel[0] = new XMLSigOrTokenVerifierPanel(app, sig.control, new XMLVerifyContext(sig.context), new ConfigManager(app));
      } });
      app.show(panel[0]);

      panel[0].setContent(single, sig.baseuri);
      ViewerTestUtil.flush();
      assertTrue(panel[0].isEANR() && panel[0].isTokenType());
      assertFalse(panel[0].isTokenListType());

      panel[0].setContent(list, sig.baseuri);
      ViewerTestUtil.flush();
      assertTrue(panel[0].isTokenListType() && panel[0].foundSignature());
      assertFalse(panel[0].isTokenType());

      final List messages = Collections.synchronizedList(new ArrayList());
      ViewerTestUtil.closingDialogs(new Runnable() { public void run() { panel[0].doVerify(); } },
          new Callable() { public Object call() {
            return Boolean.valueOf(ViewerTestUtil.anyContains(new ArrayList(messages), "Unable to verify the token"));
          } }, messages);
      assertTrue(messages.toString(), ViewerTestUtil.anyContains(messages, "Unable to verify the token"));
      DefaultMutableTreeNode root = panel[0].RootNode;
      assertEquals("Elektronikus t\u00e9rtivev\u00e9ny", ((JLabel) root.getUserObject()).getText().trim());
      assertEquals(1, root.getChildCount());
      Token shown = (Token) ((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject();
      assertEquals(1, shown.getNumber());
      assertEquals("sz\u00e1rmaz\u00e1s bizony\u00edt\u00e9k (t\u00e1rol\u00e1si k\u00e9relem)",
          panel[0].getTreeCellRendererComponentForToken(shown).getText().trim());
    }
    finally {
      sig.close();
      app.dispose();
    }
  }
}
