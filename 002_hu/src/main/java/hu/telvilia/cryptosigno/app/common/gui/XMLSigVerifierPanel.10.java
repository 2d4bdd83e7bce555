package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.Base64Encoder;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.TreeCellRendererDefault;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.util.UTIL_;

public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {
	
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

	/**
	 * Pairs an OCSP response with a certificate list; the renderer displays only the response.
	 */
	public static class OCSPandCertificates {
		protected OCSPResponse_ OCSPResponse;
		protected List CertList;

		public OCSPandCertificates(OCSPResponse_ ocspResponse, List certList) {
			OCSPResponse = ocspResponse;
			CertList = certList;
		}

		public OCSPResponse_ getOCSPResponse() {
			return OCSPResponse;
		}

		public List getCertList() {
			return CertList;
		}
	}

	protected Tree Tree;

	protected class Tree extends JTree {
		protected App App;
		protected JPanel HolderPanel;
		protected JScrollPane ScrollPanel;
		protected boolean Detailed;

		Tree(App app, TreeNode root, JPanel holderPanel, boolean detailed) {
			super(root);
			HolderPanel = holderPanel;
			ScrollPanel = new JScrollPane();
			App = app;
			Detailed = detailed;
			ToolTipManager.sharedInstance().registerComponent(this);

			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			setCellRenderer(new TreeCellRenderer(App, detailed));
			putClientProperty("JTree.lineStyle", "Angled");
			setRootVisible(true);
			setShowsRootHandles(true);
			// Row height 0 lets the renderer size each row. The detour through 10 makes the value
			// really change back to 0, so the tree drops its cached row sizes after the
			// large-model switch.
			setRowHeight(0);
			setLargeModel(true);
			setRowHeight(10);
			setRowHeight(0);
			JViewport vp = ScrollPanel.getViewport();
			vp.add(this);
			HolderPanel.setLayout(new BorderLayout());
			HolderPanel.add(ScrollPanel, BorderLayout.CENTER);
			addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent evt) {
					// Snaps back to the left edge only when the tree fits vertically, so an active
					// vertical scroll is not disturbed.
					if (!ScrollPanel.getVerticalScrollBar().isVisible()) {
						realignScrollBarToLeft();
					}
				}
			});
		}

		/**
		 * The tree is revalidated only while visible, but both containers always are. On any error
		 * the tree is still revalidated.
		 */
		public void refreshView() {
			try {
				if (isVisible()) {
					super.revalidate();
					super.repaint();
				}
				ScrollPanel.revalidate();
				ScrollPanel.repaint();
				HolderPanel.revalidate();
				HolderPanel.repaint();
			} catch (Throwable e) {
				super.revalidate();
			}
		}

		public void scrollPathToVisible(TreePath tp) {
			super.scrollPathToVisible(tp);
			// scrollPathToVisible may also scroll sideways; the view is pulled back to the left
			// edge.
			realignScrollBarToLeft();
		}

		public void realignScrollBarToLeft() {
			ScrollPanel.getHorizontalScrollBar().setValue(
					ScrollPanel.getHorizontalScrollBar().getMinimum());
		}

		/**
		 * This also runs from the JTree constructor before App and Detailed are assigned. The
		 * renderer is rebuilt so its fonts follow the new look and feel, and any failure is
		 * ignored.
		 */
		public void updateUI() {
			super.updateUI();
			try {
				TreeCellRenderer tcr = (TreeCellRenderer) getCellRenderer();
				TreeCellRenderer newTCR = new TreeCellRenderer(App, Detailed);
				setCellRenderer(newTCR);
				repaint();
			} catch (Exception ignore) {
			}
		}

	}

	protected class TreeCellRenderer extends TreeCellRendererDefault {
		protected App App;

		protected Font NormalFont;

		protected Font BoldFont;

		protected JLabel PKILabel;

		protected Base64Encoder Base64Encoder;

		protected StringBuffer SB;

		protected StringBuffer HtmlToolTipSB;

		protected boolean CreateNewLabel;

		protected boolean Detailed;

		/**
		 * PKILabel, SB and HtmlToolTipSB are shared across all render calls, so rendering must
		 * stay on one thread.
		 */
		protected TreeCellRenderer(App app, boolean detailed) {
			App = app;
			LoadIcons(this);
			PKILabel = new JLabel();
			Base64Encoder = new Base64Encoder();
			SB = new StringBuffer();
			HtmlToolTipSB = new StringBuffer();
			CreateNewLabel = false;
			Detailed = detailed;
			forUpdateUI();
		}

		public void setCreateNewLabel(boolean flag) {
			CreateNewLabel = flag;
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultMutableTreeNode nodeObj = (DefaultMutableTreeNode) value;
			Object uObj = nodeObj.getUserObject();
			Component comp = super.getTreeCellRendererComponent(tree, value,
					sel, expanded, leaf, row, hasFocus);
			JLabel jl = (JLabel) comp;
			String tip = null;

			// The root, at level 0, gets no tooltip from its node text.
			if (nodeObj.getLevel() > 0) {
				tip = nodeObj.toString();
				tip = XMLTreeViewerPanel.TruncateLine(tip);
			}
			JLabel nonNullJL = null;
			if (uObj != null) {
				SB.setLength(0);
				AppAssistant ass = App.getAssistant();
				String uObjClassName = uObj.getClass().getName();
				if (uObj instanceof String) {
					// plain strings keep the default label
				} else if (uObjClassName
						.equals("hu.telvilia.cryptosigno.api.nr.xml.objects.Token")) {
					nonNullJL = getTreeCellRendererComponentForToken(uObj);
				} else if (uObj instanceof XMLSignatureVerificationResult) {
					XMLSignatureVerificationResult result = (XMLSignatureVerificationResult) uObj;
					nonNullJL = new JLabel();
					String verificationResultSTR = "";
					if ("INVALID".equals(result.getResult())) {
						verificationResultSTR = ass.translateIt("ÉRVÉNYTELEN");
					} else if ("INCOMPLETE".equals(result.getResult())) {
						verificationResultSTR = ass.translateIt("BEFEJEZETLEN");
					} else {
						verificationResultSTR = ass.translateIt("ÉRVÉNYES");
					}
					String extendedTip = "";
					String signingTime = "";

					String signerCN = "";
					if (Util.Empty(signerCN)) {
						try {
							signerCN = CommonUtils.ParseSubjectCommonName(result.getSignerOrSigningCertificate());
						} catch (Throwable e) { // ignore
						}
					}
					if (Util.Empty(signerCN)) {
						try {
							// Falls back to the full subject name when no common name could be
							// read.
							signerCN = CommonUtils.X509SubjectName2XMLString(result.getSignerOrSigningCertificate());
						} catch (Throwable e) { // ignore
						}
					}

					try {
						Date sd = result.getSigningTime();
						if (sd != null) {
							signingTime = Util.FormatDate(sd);
						}
					} catch (Throwable e) { // ignore
					}

					// A personalised tip needs a signer name. Placeholders are {0} result, {1}
					// signer and {2} signing time, which is used only when known.
					if (!Util.Empty(signerCN)) {
						if (!Util.Empty(signingTime)) {
							Object[] argv = {verificationResultSTR,
									signerCN, signingTime};
							extendedTip = ass.translateIt(
									"{1} {2} időpontban elhelyezett aláírása: {0}", argv);
						} else {
							Object[] argv = {verificationResultSTR,
									signerCN };
							extendedTip = ass.translateIt(
									"{1} aláírása: {0}", argv);
						}
					}
					
					// The generic result text is used only when no signer-specific text could be
					// built.
					if ("INVALID".equals(result.getResult())) {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: ÉRVÉNYTELEN");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					} else if ("INCOMPLETE".equals(result.getResult())) {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: BEFEJEZETLEN");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					} else {
						tip = ass.translateIt("az aláírás ellenőrzés eredménye: ÉRVÉNYES");
						
						if (!Util.Empty(extendedTip)) tip = extendedTip;
					}
					
					SB.setLength(0);
					SB.append(tip);					

					// Detailed mode appends the signature id and target in parentheses.
					if (Detailed) {
						if (!UTIL_.Empty(result.getIdAndTarget())) {
							SB.append(" (");
							SB.append(result.getIdAndTarget());
							SB.append(")");
						}
					}					
					
					tip = SB.toString();

					nonNullJL.setText(tip);

					nonNullJL = CustomizeSignatureVerificationResultLabel(nonNullJL, result.getResult());
				} else if (uObj instanceof JLabel) {
					JLabel l = (JLabel) uObj;
					nonNullJL = l;
					// A JLabel without its own tooltip uses its text as the tooltip.
					tip = nonNullJL.getToolTipText();
					if (UTIL_.Empty(tip)) {
						tip = nonNullJL.getText();
					}
				} else if (uObj instanceof Date) {
					nonNullJL = new JLabel();
					String s = Util.FormatDate((Date) uObj);
					nonNullJL.setText(s);
					tip = s;
				} else if (uObj instanceof X509Certificate
						|| uObj instanceof X509CRL || uObj instanceof byte[]
						|| uObj instanceof TimeStampResp
						|| uObj instanceof OCSPResponse_
						|| uObj instanceof OCSPandCertificates) {
					try {
						byte[] ba = null;
						Object pkiObject = null;
						Object obj = uObj;
						if (uObj instanceof X509Certificate) {
							ba = ((X509Certificate) uObj).getEncoded();
							pkiObject = (X509Certificate) uObj;
						} else if (uObj instanceof X509CRL) {
							ba = ((X509CRL) uObj).getEncoded();
							pkiObject = (X509CRL) uObj;
						} else if (uObj instanceof byte[]) {
							ba = (byte[]) uObj;
							pkiObject = ba;
						} else if (uObj instanceof TimeStampResp) {
							ba = ((TimeStampResp) uObj).getEncoded();
							pkiObject = (TimeStampResp) uObj;
						} else if (uObj instanceof OCSPResponse_) {
							ba = ((OCSPResponse_) uObj).getEncoded();
							pkiObject = (OCSPResponse_) uObj;
						} else if (uObj instanceof OCSPandCertificates) {
							OCSPResponse_ ocspResp = ((OCSPandCertificates) uObj)
									.getOCSPResponse();
							ba = ocspResp.getEncoded();
							pkiObject = ocspResp;
							// For OCSPandCertificates only the OCSP response is shown. obj is
							// narrowed to it so the tooltip describes the same object.
							obj = pkiObject;
						}
						String text = Base64Encoder.encode(ba);
						HtmlToolTipSB.setLength(0);
						tip = createToolTip(text, obj, HtmlToolTipSB,
								PKILabel);
						// The shared PKILabel is used only when an HTML description was produced;
						// otherwise the default label is kept.
						if (HtmlToolTipSB.length() > 0) {
							nonNullJL = PKILabel;
						}

						SB.setLength(0);
						
						boolean ok = false;
						try {
							// the label text replaces the base64 text once it is obtained
							text = XMLTreeViewerPanel.GetPKIObjectLabelText(pkiObject, App);
							if (!UTIL_.Empty(text)) ok = true;
							SB.append(text);
						} catch (Throwable e) {
							LOGGER.error("Got throwable in getTreeCellRendererComponent:\n" + CommonUtils.ShortStackTrace(e));
						}
						
						if (!ok) {
							// This fallback is used only when the label lookup threw, so text
							// still holds the base64. Anything over 60 characters is cut to 56
							// plus " ...", 60 in total; a 100-character string shows its first 56
							// characters.
							if (text.length() > 60) {
								SB.append(UTIL_.Left(text, 56));
								SB.append(" ");
								SB.append("...");
							} else {
								SB.append(text);
							}
						}

						String nobjDesc = SB.toString();
						// With a PKI label the HTML tooltip from createToolTip stays; without one
						// the short description becomes the tooltip.
						if (nonNullJL == null) {
							tip = nobjDesc;
						}
						jl.setFont(BoldFont);
						if (nonNullJL != null) {
							nonNullJL.setFont(BoldFont);
						}
						jl.setText(nobjDesc);
						if (nonNullJL != null) {
							nonNullJL.setText(nobjDesc);
						}

					} catch (Throwable e) {
						LOGGER.error("Got throwable in getTreeCellRendererComponent", e);
					}
				} else if (uObj instanceof SignedObject) {
					SignedObject so = (SignedObject) uObj;
					nonNullJL = new SignedObjectLabel(so);
					tip = nonNullJL.getToolTipText();
				}
			}
			jl.setToolTipText(tip);
			if (nonNullJL != null) {
				nonNullJL.setToolTipText(tip);
			}
			if (nonNullJL != null) {
				// When true, the custom label itself is returned with the default label's colours.
				// When false, its text, tooltip, icon and font are copied onto the default label.
				if (CreateNewLabel) {
					Color col = null;
					if (sel) {
						col = getBackgroundSelectionColor();
					} else {
						col = getBackgroundNonSelectionColor();
						if (col == null) {
							col = getBackground();
						}
					}
					nonNullJL.setBackground(col);
					super.setIcon(nonNullJL.getIcon());

					nonNullJL.setBackground(comp.getBackground());
					nonNullJL.setForeground(comp.getForeground());

					return nonNullJL;
				} else {
					jl.setText(nonNullJL.getText());
					jl.setToolTipText(nonNullJL.getToolTipText());
					jl.setIcon(nonNullJL.getIcon());
					jl.setFont(nonNullJL.getFont());
					return jl;
				}
			} else {
				// The renderer is reused for every cell, so the normal font is put back here.
				// Otherwise bold from an earlier PKI cell would carry over.
				jl.setFont(NormalFont);
				return jl;
			}
		}

		protected String createToolTip(String base64String, Object uObj,
				StringBuffer htmlToolTipSB, JLabel pkiLabel) {
			String tip = base64String;
			if (uObj instanceof Date) {
				Date d = (Date) uObj;
				if (d != null) {
					tip = Util.FormatDate(d);
					return tip;
				}
			}
			Object pkiObject = uObj;
			if (pkiObject instanceof OCSPandCertificates) {
				OCSPResponse_ ocspResp = ((OCSPandCertificates) pkiObject)
						.getOCSPResponse();
				pkiObject = ocspResp;
			}
			XMLTreeViewerPanel.ApplyPKIObjectInLabel(pkiObject, pkiLabel);
			String htmlDesc = XMLTreeViewerPanel.GetPKIObjectHtmlDescription(pkiObject, App);
			if (htmlDesc != null) {
				tip = htmlDesc;
				htmlToolTipSB.append(htmlDesc);
			}
			return tip;
		}

		/**
		 * Fonts are read from the look and feel on the event dispatch thread. On failure the
		 * previous fonts stay.
		 */
		public void forUpdateUI() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						NormalFont = UIManager.getFont("Tree.font");
						BoldFont = SwingHelper.DeriveBoldFont(NormalFont);
					} catch (Throwable ignore2) {
					}
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);
		}

		/**
		 * Fonts are refreshed before the superclass updates its own UI.
		 */
		public void updateUI() {
			forUpdateUI();
			super.updateUI();
		}
	}

	
	
}
