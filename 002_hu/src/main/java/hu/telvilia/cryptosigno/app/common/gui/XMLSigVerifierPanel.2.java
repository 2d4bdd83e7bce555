package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromPersistentStore;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputTextArea;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Panel that verifies the signatures of an XML document and shows the result as a tree. The
 * dialog, viewer panels and text area below are static, so every instance shares them. Each is
 * created on first use and then reused.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener
{
	protected static Log LOGGER = LogFactory.getLog(XMLSigVerifierPanel.class);
	private static InputTextArea TEXT_AREA = null;
	private static JDialog DIALOG = null;
	private static CertificateViewerPanel CERTIFICATE_VIEWER_PANEL = null;
	private static TimeStampViewerPanel TIMESTAMP_VIEWER_PANEL = null;
	private static OCSPViewerPanel OCSP_VIEWER_PANEL = null;
	private static ActionListener TEXT_AREA_ACTION_LISTENER = null;

	protected XMLVerifyContext VerifyContext;
	protected ConfigManager ConfigManager;
	protected JPanel TreeHolderPanel;
	protected DefaultMutableTreeNode RootNode;
	protected Tree Tree;
	protected String VerificationResultSummary;
	protected String BaseURI;
	protected List VerificationResultList;

	protected static class TreeHolderPanel extends JPanel
	{
		private final XMLSigVerifierPanel owner;

		protected TreeHolderPanel(XMLSigVerifierPanel owner, LayoutManager layout)
		{
			super(layout);
			this.owner = owner;
		}
	}

	public static class SignedReferenceLabel extends JLabel
	{
		protected String URI;

		public SignedReferenceLabel(String uri)
		{
			super(uri);

			URI = uri;
		}

		public String getURI()
		{
			return URI;
		}

		/**
		 * Returns null unless the URI starts with "#", so only same-document references yield an
		 * id.
		 */
		public String getReferencedId()
		{
			String id = null;
			if (URI.startsWith("#"))
			{
				id = Util.Substr(URI, 2);
			}
			return id;
		}

	}

	/**
	 * Pairs an OCSP response with a certificate list so one tree node can carry both. The dialog
	 * then receives both together.
	 */
	public static class OCSPandCertificates
	{
		protected OCSPResponse_ OCSPResponse;
		protected List CertList;

		public OCSPandCertificates(OCSPResponse_ ocspresponse, List certlist)
		{
			OCSPResponse = ocspresponse;
			CertList = certlist;
		}

		public OCSPResponse_ getOCSPResponse()
		{
			return OCSPResponse;
		}

		public List getCertList()
		{
			return CertList;
		}

	}

	/**
	 * Checks in two stages. The document type must first match a signature kind. Then the document
	 * is parsed and must yield at least one signature element. Any exception in the second stage
	 * means false.
	 */
	public boolean foundSignature()
	{
		boolean retval = false;
		if ((isXMLDSIG() || isXADES() || isCS() || isEANR() || isMultipleSignature()))
		{
			retval = true;
		}
		if (retval == true)
		{
			retval = false;
			try
			{
				XMLMultipleSignature multisig = null;
				if (CommonUtils.IsXAdES132Available())
				{
					multisig = new XMLMultipleSignature(this.getRootElement().getOwnerDocument(), BaseURI);
				}
				else
				{
					multisig = new XMLMultipleSignature(this.getRootElement().getOwnerDocument());
				}
				// Only the exception matters here. If this call returns normally, at least one
				// signature exists.
				multisig.getFirstSignatureElement();
				retval = true;
			}
			catch (Exception e)
			{
				// couldn't find at least one signature
			}
		}
		return retval;
	}

	protected void prepareVerifySignature()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				TreeHolderPanel = new TreeHolderPanel(XMLSigVerifierPanel.this, new BorderLayout());
				XMLSigVerifierPanel.this.add(TreeHolderPanel, "Center");
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	public void fullExpandTree() 
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				fullExpandTree_();
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}

	private void fullExpandTree_()
	{
		try
		{
			// getRowCount() is read on every pass because expanding a row adds its children as new
			// rows. Those rows are then reached and expanded too, so the whole tree opens.
			for (int i = 0; i < Tree.getRowCount(); i++)
			{
				Tree.expandRow(i);
			}
		}
		catch (Throwable t)
		{
			LOGGER.error("Got throwable in fullExpandTree_",t);
		}
	}

	public void refreshView()
	{
		// Tree stays null until a verification has built it.
		if (Tree != null)
		{
			Tree.refreshView();
		}
		revalidate();
		repaint();
	}

	protected void setupTreeListeners()
	{
		Tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				mouseClickedOnTree(e);
			}

		});
		Tree.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				keyPressedOnTree(e);
			}

		});
	}

	protected void mouseClickedOnTree(MouseEvent e)
	{
		int rowno = Tree.getMinSelectionRow();
		// -1 means nothing is selected. Returning here avoids a null node from
		// getLastSelectedPathComponent().
		if (rowno == -1)
		{
			return;
		}

		DefaultMutableTreeNode selectednode = (DefaultMutableTreeNode)Tree.getLastSelectedPathComponent();
		Object userobject = selectednode.getUserObject();
		if (e.getClickCount() == 2 && 
				(
						userobject instanceof X509Certificate || 
						userobject instanceof X509CRL || 
						userobject instanceof TimeStampResp || 
						userobject instanceof OCSPResponse_ || 
						userobject instanceof OCSPandCertificates 
				)
			)
		{
			showDialog(userobject);
		}
		else
		if (e.getClickCount() == 2 && userobject instanceof SignedObject)
		{
			SignedObject signedobject = (SignedObject)userobject;
			// A target of 1 opens the signed object and 2 saves it. Any other value does nothing.
			if (signedobject.getTarget() == 1)
			{
				doShowSignedObject(signedobject);
			}
			else if (signedobject.getTarget() == 2)
			{
				doSaveSignedObject(signedobject);
			}
		}
		else if (e.getClickCount() == 2 && userobject instanceof SignedReferenceLabel)
		{
			SignedReferenceLabel signedreferencelabel = (SignedReferenceLabel)userobject;
			doShowSignedReference(signedreferencelabel);
		}
	}

	/**
	 * Enter does the same as a double click in mouseClickedOnTree; keep the two dispatches in
	 * step.
	 */
	protected void keyPressedOnTree(KeyEvent e)
	{
		int rowno = Tree.getMinSelectionRow();
		if (rowno == -1)
		{
			return;
		}

		DefaultMutableTreeNode selectednode = (DefaultMutableTreeNode)Tree.getLastSelectedPathComponent();
		Object userobject = selectednode.getUserObject();
		if (e.getKeyChar() == '\n' && 
				(
						userobject instanceof X509Certificate || 
						userobject instanceof X509CRL || 
						userobject instanceof TimeStampResp || 
						userobject instanceof OCSPResponse_ || 
						userobject instanceof OCSPandCertificates 
				)
		)
		{
			showDialog(userobject);
		}
		else if (e.getKeyChar() == '\n' && userobject instanceof SignedObject)
		{
			SignedObject signedobject = (SignedObject)userobject;
			if (signedobject.getTarget() == 1)
			{
				doShowSignedObject(signedobject);
			}
			else if (signedobject.getTarget() == 2)
			{
				doSaveSignedObject(signedobject);
			}
		}
		else if (e.getKeyChar() == '\n' && userobject instanceof SignedReferenceLabel)
		{
			SignedReferenceLabel signedreferencelabel = (SignedReferenceLabel)userobject;
			doShowSignedReference(signedreferencelabel);
		}
	}


	protected void showDialog(Object pkiobject)
	{
		StringBuffer headersb = new StringBuffer();
		StringBuffer descsb = new StringBuffer();
		App app = getAssistant().getApp();
		XMLTreeViewerPanel.ApplyPKIObjectInLabel(pkiobject, null);
		// GetPKIObjectHtmlDescription fills headersb and descsb. They are used below only when no
		// dedicated viewer handled the object.
		String html = XMLTreeViewerPanel.GetPKIObjectHtmlDescription(pkiobject, app, headersb, descsb);

		boolean handled = false;

		if (pkiobject instanceof X509Certificate)
		{
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (CERTIFICATE_VIEWER_PANEL == null)
				{
					// A viewer is built only when the app supplies a ConfigManager. Otherwise
					// handled stays false and the text area fallback is used.
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						CERTIFICATE_VIEWER_PANEL = new CertificateViewerPanel(app, configmanager);
					}
				}
				if (CERTIFICATE_VIEWER_PANEL != null)
				{
					handleCertPathWizardSettings(CERTIFICATE_VIEWER_PANEL);
					CERTIFICATE_VIEWER_PANEL.setCertificate((X509Certificate)pkiobject);
					String title = app.getAssistant().translateIt("Tanúsítvány:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, CERTIFICATE_VIEWER_PANEL);
				}
			}
		}
		else if (pkiobject instanceof TimeStampResp)
		{
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (TIMESTAMP_VIEWER_PANEL == null)
				{
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						TIMESTAMP_VIEWER_PANEL = new TimeStampViewerPanel(app, configmanager);
					}
				}
				if (TIMESTAMP_VIEWER_PANEL != null)
				{
					handleCertPathWizardSettings(TIMESTAMP_VIEWER_PANEL);
					TIMESTAMP_VIEWER_PANEL.setTimeStamp((TimeStampResp)pkiobject);
					String title = app.getAssistant().translateIt("Időbélyeg:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, TIMESTAMP_VIEWER_PANEL);
				}
			}
		}
		else if (pkiobject instanceof OCSPResponse_ || pkiobject instanceof OCSPandCertificates)
		{
			if (DIALOG == null && app != null)
			{
				DIALOG = XMLTreeViewerPanel.CreateDialog(app);
			}
			if (DIALOG != null)
			{
				if (OCSP_VIEWER_PANEL == null)
				{
					if (app instanceof AppWithConfigManager)
					{
						ConfigManager configmanager = ((AppWithConfigManager)app).getConfigManager();
						OCSP_VIEWER_PANEL = new OCSPViewerPanel(app, configmanager);
					}
				}
				if (OCSP_VIEWER_PANEL != null)
				{
					OCSPResponse_ ocspresponse = null;
					List certlist = null;
					if (pkiobject instanceof OCSPResponse_)
					{
						ocspresponse = (OCSPResponse_)pkiobject;
					}
					else
					{
						OCSPandCertificates ocspandcertificates = (OCSPandCertificates)pkiobject;
						ocspresponse = ocspandcertificates.getOCSPResponse();
						certlist = ocspandcertificates.getCertList();
					}
					handleCertPathWizardSettings(OCSP_VIEWER_PANEL);
					OCSP_VIEWER_PANEL.setOCSPResponse(ocspresponse, certlist);
					String title = app.getAssistant().translateIt("OCSP válasz:");
					handled = true;
					XMLTreeViewerPanel.ShowDialog(DIALOG, app, title, OCSP_VIEWER_PANEL);
				}
			}
		}
		
		// Fallback for other types, such as X509CRL, and for cases where no viewer could be built.
		// The header passed here only applies on first creation; later calls set it through
		// setFullScreenTitle.
		if (!handled && html != null)
		{
			if (TEXT_AREA == null && app != null)
			{
				TEXT_AREA = new InputTextArea(app.getAssistant(), headersb.toString());
				TEXT_AREA.customizeToViewOnly();
				TEXT_AREA_ACTION_LISTENER = TEXT_AREA.createActionListener();
			}
			if (TEXT_AREA != null)
			{
				TEXT_AREA.setText(descsb.toString());
				TEXT_AREA.setFullScreenTitle(headersb.toString());
				TEXT_AREA_ACTION_LISTENER.actionPerformed(new ActionEvent(TEXT_AREA, 0, ""));
			}
		}
	}

	/**
	 * Verification runs on a new thread rather than the event dispatch thread. Tree building and
	 * expansion are handed to the event thread through SwingHelper.
	 */
	public void doVerify()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				_doVerify();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	protected void _doVerify()
	{
		AppAssistant ass = getAssistant();
		StringBuffer sb = new StringBuffer();
		if (getModalDialog() != null)
		{
			DialogModalWait modaldialog = getModalDialog();
			modaldialog.setTitle(ass.translateIt("Ellenőrzés"));
			modaldialog.setMessage(ass.translateIt("Aláírás ellenőrzése ..."));
			modaldialog.setProgressBarVisible(false);
			modaldialog.showIt();
		}

		try
		{
			if (!isXMLDSIG() && !isEANR() && !isMultipleSignature() && !isCS())	{
				boolean found = false;
				
				Document document = getRootElement().getOwnerDocument();
				
				// A throwaway element that binds the "ds" prefix so the XPath below can resolve
				// it.
				Element nscontext = document.createElementNS(null, "namespaceContext");
				nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				Element sigelement = (Element)XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
				if (sigelement != null)  {
					found = true;
				}
				if (!found)	{
					// Thrown when no ds:Signature exists anywhere. The catch below shows it
					// through the ConfigManager or an error window.
					throw new NormalAppAlertException(ass.translateIt("A megadott XML dokumentum nem tartalmaz elektronikus aláírást."));
				}
				else  {
					prepareVerifySignature();
				}
			}
			else  {
				prepareVerifySignature();
			}

			// Reset before dispatch so a summary from an earlier run cannot leak into this one.
			VerificationResultSummary = null;
			VerificationResultList = new ArrayList();
			// Checked in this order. The first match wins, so the more specific TSL and token
			// types come before the generic signature checks.
			if (isTSL())  {
				_verifyTSL();
			}
			else if (isTokenListType())  {
				_verifyTokenListType();
			}
			else if (isTokenType())  {
				_verifyTokenType();
			}
			else if (isMultipleSignature())  {
				_verifyMultipleSignature();
			}
			else if (isXMLDSIG() || isXADES())	{
				_verifyMultipleSignature();
			}
			else  {
				_verifySignature();
			}

			// The root node's user object must be a JLabel. Its text becomes, for example, "
			// Signature: " followed by the translated result and a trailing space. If the summary
			// is none of the three values, only " Signature: " and the space remain.
			JLabel label = (JLabel)RootNode.getUserObject();
			sb.setLength(0);
			sb.append(" ");
			sb.append(label.getText().trim());
			sb.append(": ");
			if ("INVALID".equals(VerificationResultSummary))    {
				sb.append(ass.translateIt("ÉRVÉNYTELEN"));
			}
			else if ("INCOMPLETE".equals(VerificationResultSummary))  {
				sb.append(ass.translateIt("BEFEJEZETLEN"));
			}
			else if ("VALID".equals(VerificationResultSummary))   {
				sb.append(ass.translateIt("ÉRVÉNYES"));
			}
			sb.append(" ");
			label.setText(sb.toString());
			label.setToolTipText(sb.toString());
			label = CustomizeSignatureVerificationResultLabel(label, VerificationResultSummary);
			
			fullExpandTree();
			refreshView();

			XMLVerifyContext verifycontext = VerifyContext;
			// Only persistent-store resolvers are disposed, after the tree is built. Other
			// resolvers are left as they are.
			Vector v = verifycontext.getReferenceResolvers();
			int n = v.size();
			for (int i = 0; i < n; i++)	{
				if (v.elementAt(i) instanceof ReferenceResolverFromPersistentStore)	{
					ReferenceResolverFromPersistentStore resolver = (ReferenceResolverFromPersistentStore)v.elementAt(i);
					resolver.dispose();
				}
			}
			// Listeners receive the summary as the old value and the verified document as the new
			// value.
			firePropertyChange("VERIFICATION_COMPLETE", getVerificationResultSummary(), getVerifiedXMLSignatureDocument());
		}
		catch (NoClassDefFoundError e)	{
			LOGGER.error("Got NoClassDefFoundError in _doVerify", e);
			return;
		}
		catch (Throwable t)  {
			if (getModalDialog() != null)  {
				getModalDialog().hideIt();
			}
			if (this.getConfigManager() != null)  {
				getConfigManager().handleThrowable(this, t, null);
			}
			else {
				ass.errorWindow(this,t);
			}
			return;
		}
		finally  {
			if (getModalDialog() != null)  {
				getModalDialog().hideIt();
			}
		}
	}

	/**
	 * Runs off the calling thread. The parameters are final so the Runnable can capture them.
	 */
	public void setVerificationResultListToDisplay(final List verificationresultlist, final boolean isfullviewenabled)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				_setVerificationResultListToDisplay(verificationresultlist, isfullviewenabled);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

}
