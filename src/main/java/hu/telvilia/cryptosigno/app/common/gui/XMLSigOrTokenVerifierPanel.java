/*
 * Extends the XML signature verifier panel to recognise EANR token documents and show their
 * verification as a tree. isTokenListType and isTokenType check the root element's local name. The
 * matching _verify method then rebuilds RootNode and Tree, verifies each token's signature through
 * a client-side token signer, and hangs the results under one node per token.
 * VerificationResultSummary is passed into AddNodesFromVerificationResult, which returns the
 * updated value. getTreeCellRendererComponentForToken supplies the label for nodes whose user
 * object is a Token.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.nr.NRTokenClientSideSigner;
import hu.telvilia.cryptosigno.api.nr.NRTokenSigner;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenListType;
import hu.telvilia.cryptosigno.api.nr.xml.eanr.TokenType;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.nr.NROperationUtils;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;

public class XMLSigOrTokenVerifierPanel extends XMLSigVerifierPanel {

	public XMLSigOrTokenVerifierPanel(App app) {
		super(app);
	}

	public XMLSigOrTokenVerifierPanel(DialogModalWait modaldialog) {
		super(modaldialog);
	}

	public XMLSigOrTokenVerifierPanel(App app, A2ApiControl control,
			XMLVerifyContext verifycontext, ConfigManager configmanager) {
		super(app, control, verifycontext, configmanager);
	}

	/**
	 * True only when a root element exists, the IsEANR flag is set and the root's local name,
	 * which excludes any namespace prefix, is exactly NRTokens.
	 */
	public boolean isTokenListType() {
		if (getRootElement() == null) {
			return false;
		}
		if (!IsEANR) {
			return false;
		}
		// EANR
		if (getRootElement().getLocalName().equals("NRTokens")) {
			return true;
		}

		return false;
	}

	/**
	 * Same test as isTokenListType but for a single-token root named NRToken, so the two can never
	 * both be true.
	 */
	public boolean isTokenType() {
		if (getRootElement() == null) {
			return false;
		}
		if (!IsEANR) {
			return false;
		}
		// EANR
		if (getRootElement().getLocalName().equals("NRToken")) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces RootNode and Tree with new ones, which drops any earlier tree, and calls
	 * setupTreeListeners only after Tree has been reassigned. Exceptions from parsing or
	 * verification propagate and can leave a partly filled tree.
	 */
	protected void _verifyTokenListType() throws Exception {

		AppAssistant ass = getAssistant();
		App app = ass.getApp();
		RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(ass
				.translateIt("Elektronikus tértivevény")));

		Tree = new XMLSigVerifierPanel.Tree(this, app, RootNode,
				TreeHolderPanel, isFullViewEnabled());
		setupTreeListeners();

		// ***************************** EANR VALIDÁLÁS

		TokenListType tokenlisttype = new TokenListType(getRootElement(),
				"NRTokens.xml");

		int n = tokenlisttype.getTokenList().size();

		// The signer, built from the panel's control and verify context, is attached before any
		// verifySignatureAt call.
		NRTokenSigner tokensigner = new NRTokenClientSideSigner(getControl(),
				new XMLSignContext(0),
				getVerifyContext());
		tokenlisttype.setTokenSigner(tokensigner);

		MustVerifyAgain = true;

		Token token;
		DefaultMutableTreeNode node_token;// XML uszerobjektek gyüjtõcsomópontja
		DefaultMutableTreeNode node_verificationresult;
		XMLSignatureVerificationResult verificationresult;

		// For each token the tree gains root, then token node, then result node: two tokens give
		// the root two token children, each with one result child.
		for (int i = 0; i < n; i++) {
			token = tokenlisttype.getTokenAt(i);
			node_token = new DefaultMutableTreeNode(token);
			RootNode.add(node_token);

			verificationresult = tokenlisttype
					.verifySignatureAt(i);
			node_verificationresult = new DefaultMutableTreeNode(
					verificationresult);
			node_token.add(node_verificationresult);

			// Adds detail nodes under the result node using the token's index; the returned
			// summary feeds the next iteration, so it covers every token verified so far.
			VerificationResultSummary = AddNodesFromVerificationResult(
					node_verificationresult, verificationresult, i,
					getControl(), ass, VerificationResultSummary, null, null,
					isFullViewEnabled());
		}
	}

	/**
	 * Single-token counterpart of _verifyTokenListType: the same tree replacement and signer
	 * setup, with one token node holding one result node and index 0.
	 */
	protected void _verifyTokenType() throws Exception {
		AppAssistant ass = getAssistant();
		App app = ass.getApp();
		RootNode = new DefaultMutableTreeNode(CreateRootNodeLabel(ass
				.translateIt("Letagadhatatlanság bizonyíték")));

		Tree = new XMLSigVerifierPanel.Tree(this, app, RootNode,
				TreeHolderPanel, isFullViewEnabled());
		setupTreeListeners();

		// ***************************** EANR VALIDÁLÁS

		TokenType tokentype = new TokenType(getRootElement(), "NRToken.xml");

		NRTokenSigner tokensigner = new NRTokenClientSideSigner(getControl(),
				new XMLSignContext(0),
				getVerifyContext());
		tokentype.setTokenSigner(tokensigner);

		MustVerifyAgain = true;

		Token token;
		DefaultMutableTreeNode node_token;// XML uszerobjektek gyüjtõcsomópontja
		DefaultMutableTreeNode node_verificationresult;
		XMLSignatureVerificationResult verificationresult;

		token = tokentype.getToken();
		node_token = new DefaultMutableTreeNode(token);
		RootNode.add(node_token);

		verificationresult = tokentype
				.verifySignature();
		node_verificationresult = new DefaultMutableTreeNode(verificationresult);
		node_token.add(node_verificationresult);

		VerificationResultSummary = AddNodesFromVerificationResult(
				node_verificationresult, verificationresult, 0, getControl(),
				ass, VerificationResultSummary, null, null, isFullViewEnabled());
	}

	/**
	 * 
	 * @param userobject
	 *            az egér, vagy a billentyûzet által kijelölt értéke
	 */
	protected JLabel getTreeCellRendererComponentForToken(Object userobject) {
		// Returns null for any user object that is not a Token. For a token, the text is a type
		// label chosen by exact match on the type string, followed by the purpose name in
		// parentheses, and the same text becomes the tooltip.
		JLabel retlabel = null;
		AppAssistant ass = getAssistant();
		StringBuffer sb = new StringBuffer();

		if (userobject instanceof Token) {
			Token token = (Token) userobject;
			sb.setLength(0);
			if (token.getTokenType().equals("NRO - non repudiation of origin")) {
				sb.append(ass.translateIt("származás bizonyíték"));
			} else if (token.getTokenType().equals(
					"NRR - non repudiation of receipt")) {
				sb.append(ass.translateIt("kézhezvételi bizonyíték"));
			} else {
				// Any type string other than the two matched above, including an unexpected one,
				// gets this label.
				sb.append(ass.translateIt("tudomásulvételi bizonyíték"));
			}
			sb.append(" (");
			sb.append(NROperationUtils.GetPurposeName(token, ass));
			sb.append(")");

			retlabel = XMLSigVerifierPanel.CreateBranchNodeLabel(sb.toString());
			retlabel.setToolTipText(sb.toString());
		}

		return retlabel;
	}

}
