package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.UnknownInfo_;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.xades.DataObjectFormatType;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;

/**
 * Swing panel for XML signature verification results; the static helpers below build the tree
 * nodes it shows.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {
	
	protected static ImageIcon RED_ICON;
	protected static ImageIcon GREEN_ICON;

	/**
	 * Label that displays a signed reference URI and keeps the URI for later lookup of the
	 * referenced element.
	 */
	public static class SignedReferenceLabel extends JLabel {

		protected String URI;

		/**
		 * @param uri
		 */
		public SignedReferenceLabel(String uri) {
			super(uri);
			URI = uri;
		}

		/**
		 * @return Returns the URI.
		 */
		public String getURI() {
			return URI;
		}

		/**
		 * Returns null unless the URI starts with "#", so only same-document references yield an
		 * id.
		 */
		public String getReferencedId() {
			String id = null;
			if (URI.startsWith("#")) {
				id = Util.Substr(URI, 2);
			}
			return id;
		}

	}

	/**
	 * Pairs an OCSP response with the certificates known at that point, so one tree node carries
	 * both. The list may be null.
	 */
	public static class OCSPandCertificates {
		protected OCSPResponse_ OCSPResponse;
		protected List CertList;

		public OCSPandCertificates(OCSPResponse_ ocspresponse, List certlist) {
			OCSPResponse = ocspresponse;
			CertList = certlist;
		}
		/**
		 * @return Returns the OCSPResponse.
		 */
		public OCSPResponse_ getOCSPResponse() {
			return OCSPResponse;
		}
		/**
		 * @return Returns the CertList.
		 */
		public List getCertList() {
			return CertList;
		}
		
	}

	/**
	 * Builds the subtree for one OCSP response. Every field read is guarded, so a null or
	 * malformed response still yields a node; unreadable values show errortext instead.
	 */
	public static DefaultMutableTreeNode CreateOCSPResponseNode(String translatedtitle, OCSPResponse_ ocspresponse, AppAssistant assistant, XMLSignatureVerificationResult verificationresult, A2ApiControl a2control) {
		AppAssistant ass = assistant;
		
		StringBuffer sb = new StringBuffer();
		String s = null;
		
		// Placeholder shown for every value that cannot be read.
		String errortext = ass.translateIt("nem állapítható meg");
		
		JLabel label = new JLabel(translatedtitle);
		DefaultMutableTreeNode node_ocsp = new DefaultMutableTreeNode(label);

		// First, find all the certificates
		List certlist = null;
		if (verificationresult != null) {
			certlist = verificationresult.getCertificates();
		}
		
		// Responder
		String respondername = null;
		try {
			s = ocspresponse.getBasicOCSPResponse().getResponderID().toString();
			String pattern = "byName: ";
			int index = s.indexOf(pattern);
			// A responder ID of the by-name form is shown directly. Otherwise the name comes from
			// the signer certificate's common name below.
			if (index > -1) {
				respondername = ocspresponse.getBasicOCSPResponse().getResponderID().getString();
			}
		} catch (Throwable t) {
		}
		
		X509Certificate signercertificate = null;
		try {
			// Failure here leaves respondername as it was; if it is still null, errortext is
			// shown.
			signercertificate = AbstractOCSPHandler.GetOCSPResponseSignerCertificate(ocspresponse);
			// Determine responder's name
			if (respondername == null) {
				respondername = CommonUtils.ParseSubjectCommonName(signercertificate);
			}
		} catch (Throwable t) {
		}
		
		if (respondername == null) {
			respondername = errortext;
		}
		
		label = new JLabel(ass.translateIt("válaszadó"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		label = new JLabel(respondername);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);

		String poducedat = null;
		try {
			Date d = ocspresponse.getBasicOCSPResponse().getProducedAt();
			poducedat = Util.FormatDate(d);
		} catch (Throwable t) {
		}
		
		if (poducedat == null) {
			poducedat = errortext;
		}
		
		label = new JLabel(ass.translateIt("előállítás időpontja"));
		node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		label = new JLabel(poducedat);
		node = new DefaultMutableTreeNode(label);
		node2.add(node);

		// Responses
		int n = 0;
		SingleResponse_[] singleresponses = null;
		try {
			singleresponses = ocspresponse.getBasicOCSPResponse().getResponses();
			// A null or unreadable responses array gives n = 0, and the "válaszok" branch is left
			// out.
			n = singleresponses.length;
		} catch (Throwable t) {
			n = 0;
		}

		if (n > 0) {
			label = new JLabel(ass.translateIt("válaszok"));
			node2 = new DefaultMutableTreeNode(label);
			node_ocsp.add(node2);
			// For each one
			for (int i = 0; i < n; ++i) {
				SingleResponse_ singleresponse = singleresponses[i];
				
				// Response
				sb.setLength(0);
				sb.append(ass.translateIt("válasz"));
				sb.append(" ");
				// One-based position, e.g. the first of three responses is labelled "1/3".
				sb.append(i+1);
				sb.append("/");
				sb.append(n);
				label = new JLabel(sb.toString());
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(label);
				node2.add(node3);

				// Inside of the response
				
				// Find the corresponding certificate
				X509Certificate targetcertificate = OCSPViewerPanel.DetermineTargetCertificate(ocspresponse, certlist, a2control);

				// Certificate
				label = new JLabel(ass.translateIt("kérdéses tanúsítvány"));
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
					
				// Getting the certificate
				if (targetcertificate == null) {
					// If the signature's own certificates do not match, retry against all known
					// certificates. Errors are ignored and the serial number is shown instead.
					try {
						List knowncertlist = CommonUtils.GetAllKnownCertificates(a2control);
						targetcertificate = OCSPViewerPanel.DetermineTargetCertificate(ocspresponse, knowncertlist, a2control);
					} catch (Exception e) {
					}
				}
				
				if (targetcertificate != null) {
					// Get CN
					label = new JLabel(CommonUtils.ParseSubjectCommonName(targetcertificate));
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(label);
					node4.add(node5);
					node = new DefaultMutableTreeNode(targetcertificate);
					node5.add(node);
				} else {

					// Unable to obtain certificate - show serialnumber
					String serialnumber = errortext;

					try {
						CertID_ certid = singleresponse.getCertID();
						// Shows the serial number from the CertID in decimal when no certificate
						// is found.
						serialnumber = GUI_.DecimalFormatter.format(certid.getSerialNumber());
					} catch (Throwable t) {
					}

					Object[] args = {serialnumber};
					label = new JLabel(ass.translateIt("sorozatszám: {0}", args));
					node = new DefaultMutableTreeNode(label);
					node4.add(node);

				}

				// Status

				label = new JLabel(ass.translateIt("státusz"));
				node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
				String status = errortext;
				try {
					CertificateStatus certificatestatus = singleresponse.getCertStatus();
					// The cast to Object lets instanceof compile whatever the declared relation
					// between CertificateStatus and these classes. Any other status keeps
					// errortext.
					if ((Object) certificatestatus instanceof GoodInfo) {
						status = ass.translateIt("jó");
					} else if ((Object) certificatestatus instanceof RevokedInfo_) {
						status = ass.translateIt("visszavont");
					} else if ((Object) certificatestatus instanceof UnknownInfo_) {
						status = ass.translateIt("ismeretlen");
					}
				} catch (Throwable t) {
				}
				label = new JLabel(status);
				// Determine the icon for the label
				XMLTreeViewerPanel.SetIconByOCSPSingleResponse(label, singleresponse);
				node = new DefaultMutableTreeNode(label);
				node4.add(node);

				// This update
				
				label = new JLabel(ass.translateIt("hatályba lépés időpontja"));
				node4 = new DefaultMutableTreeNode(label);
				node3.add(node4);
				String thisupdate = errortext;
				try {
					thisupdate = Util.FormatDate(singleresponse.getThisUpdate());
				} catch (Throwable t) {
				}
				label = new JLabel(thisupdate);
				node = new DefaultMutableTreeNode(label);
				node4.add(node);
				
				// Next update
				
				String nextupdate = null;
				try {
					if (singleresponse.getNextUpdate() != null) {
						nextupdate = Util.FormatDate(singleresponse.getNextUpdate());
					}
				} catch (Throwable t) {
				}
				
				// nextUpdate is optional in a response, so this branch is added only when a date
				// is present.
				if (nextupdate != null) {
					label = new JLabel(ass.translateIt("következő frissítés"));
					node4 = new DefaultMutableTreeNode(label);
					node3.add(node4);
					label = new JLabel(nextupdate);
					node = new DefaultMutableTreeNode(label);
					node4.add(node);
				}
			}
		}
		
		// Add the ocspresponse itself
		label = new JLabel(ass.translateIt("OCSP válasz"));
		node2 = new DefaultMutableTreeNode(label);
		node_ocsp.add(node2);
		// The leaf holds both the response and certlist, so a viewer can resolve certificates
		// without the verification result.
		node = new DefaultMutableTreeNode(new OCSPandCertificates(ocspresponse, certlist));
		node2.add(node);
		
		return node_ocsp;
	}

	/**
	 * Builds the "signed contents" subtree. Returns null when there are no references or nothing
	 * was added. When the vector arguments are non-null, items are appended to them in the same
	 * order as they appear in the tree; they are never cleared.
	 */
	public static DefaultMutableTreeNode CreateReferenceVerificationNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, Vector detachedtobesignedinfosvector, Vector insidetobesignedinfosvector, boolean isfullviewenabled) {
		AppAssistant ass = assistant;
		
		try {
			// A null result or null reference maps throws NullPointerException here; this is
			// treated as "nothing to show".
			if (verificationresult.getValidReferences().size() == 0 && verificationresult.getInvalidReferences().size() == 0) {
				return null;
			}
		} catch (NullPointerException e) {
			return null;
		}
		
		// XML objects embedded in the signature that are declared as text/xml
		Vector xmlinsidetobesignedinfosvector = new Vector();
		SortedMap validreferences = verificationresult.getValidReferences();
		SortedMap invalidreferences = verificationresult.getInvalidReferences();
		try {
			Element sigelement = null;
			TreeMap dataobjectformatsmap = new TreeMap();
			Document doc = CommonUtils.CreateDocumentFromString(verificationresult.getXMLText());
			String idandtarget = verificationresult.getIdAndTarget();
			sigelement = XMLUtils.FindElementById(doc.getDocumentElement(), idandtarget, null);
			
			// Look up the data object formats from the signature
			Element signeddataobjectpropertieselement = XMLUtils.SelectSignedDataObjectPropertiesFromSignature(sigelement);
			// Namespace
			String xadesnamespace = "http://uri.etsi.org/01903/v1.2.2#";
			int n;
			if (signeddataobjectpropertieselement != null) {
				xadesnamespace = signeddataobjectpropertieselement.getNamespaceURI();
				n = XMLUtils.ChildCountOf(signeddataobjectpropertieselement, xadesnamespace, "DataObjectFormat");
			} else {
				n = 0;
			}
			for (int i = 0; i < n; ++i) {
				Element dataobjectformatelement = XMLUtils.GetChildElementOf(signeddataobjectpropertieselement, xadesnamespace, "DataObjectFormat", i);

				DataObjectFormatType dataobjectformattype = new DataObjectFormatType(dataobjectformatelement, "XMLSignature.xml");
				DataObjectFormat dataobjectformat = dataobjectformattype.getDataObjectFormat();
				String objectreference = dataobjectformattype.getObjectReference();
				String idofreference = Util.Substr(objectreference, 2);
				// TreeMap keys are sorted; a duplicate id keeps only the last DataObjectFormat.
				dataobjectformatsmap.put(idofreference, dataobjectformat);
			}

			Iterator it = dataobjectformatsmap.keySet().iterator();
			while (it.hasNext()) {
				String idofreference = (String)it.next();
				DataObjectFormat dataobjectformat = (DataObjectFormat)dataobjectformatsmap.get(idofreference);
				// Is it XMLText without encoding?
				if ("text/xml".equals(dataobjectformat.getMimeType()) && dataobjectformat.getEncoding() == null) {
					String referenceid = idofreference;
					String referenceuri = null;
					// The reference URI is looked up among valid references first, then among
					// invalid ones.
					if (validreferences.get(idofreference) != null) {
						referenceuri = (String)validreferences.get(referenceid);
					}
					if (referenceuri == null) {
						referenceuri = (String)invalidreferences.get(referenceid);
					}
					String object2id = Util.Substr(referenceuri, 2);
	
	
					Element object2element = XMLUtils.FindElementById(sigelement, object2id, null);
					// Only an Object element of the signature is used as a container.
					if (object2element != null && object2element.getLocalName().equals("Object")) {
						Element childelement = null;
						Node childnode = object2element.getFirstChild();
						// Stops at the first element child or at the last child
						while (childnode != null && childnode.getNodeType() != Node.ELEMENT_NODE && childnode.getNextSibling() != null) {
							childnode = childnode.getNextSibling();
						}
						if (childnode != null && childnode.getNodeType() == Node.ELEMENT_NODE) {
							childelement = (Element)childnode;
						}
						if (childelement != null) {
							// The file name is derived from the root element, e.g. an Invoice
							// element gives "Invoice.xml".
							String filename = new StringBuffer().append(childelement.getLocalName()).append(".xml").toString();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Util.WriteTo(childelement, baos, false);
							InsideToBeSignedInfo insidetobesignedinfo = new InsideToBeSignedInfo(baos.toByteArray(), 
															     dataobjectformat.getMimeType(), 
															     referenceid);
							insidetobesignedinfo.setDataObjectFormat(dataobjectformat);
							insidetobesignedinfo.setFileName(filename);
							xmlinsidetobesignedinfosvector.addElement(insidetobesignedinfo);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		
		JLabel label = new JLabel(ass.translateIt("aláírt tartalmak"));
		
		DefaultMutableTreeNode node_references = new DefaultMutableTreeNode(label);

		DefaultMutableTreeNode node2;
		DefaultMutableTreeNode node;
		
		Vector v = verificationresult.getDetachedToBeSignedInfos();
		int n = 0;
		if (v != null) {
			n = v.size();
		}
		// Insert outside objects
		if (n > 0) {
			// Without full view, items hang directly under the root and no grouping node is made.
			if (isfullviewenabled) {
				label = new JLabel(ass.translateIt("aláírt fájlok, külső"));
				node2 = new DefaultMutableTreeNode(label);
				node_references.add(node2);
			} else {
				node2 = node_references;
			}
			for (int i = 0; i < n; ++i) {
				DetachedToBeSignedInfo detachedtobesignedinfo = (DetachedToBeSignedInfo)v.elementAt(i);
				// Each item gets a branch with two SignedObject children: one built with 1 from
				// the info, and one built with 2 that wraps the first.
				SignedObject signedobject1 = new SignedObject(detachedtobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				if (detachedtobesignedinfosvector != null) {
					detachedtobesignedinfosvector.add(detachedtobesignedinfo);
				}
			}
		}
		// Inside objects
		v = verificationresult.getInsideToBeSignedInfos();
		n = 0;
		if (v != null) {
			n = v.size();
		}
		int m = xmlinsidetobesignedinfosvector.size();
		// Insert inside objects
		if (n > 0 || m > 0) {
			if (isfullviewenabled) {
				label = new JLabel(ass.translateIt("aláírt tartalmak, belső"));
				node2 = new DefaultMutableTreeNode(label);
				node_references.add(node2);
			} else {
				node2 = node_references;
			}
			// Present the A2inside objects as "Inside"
			for (int i = 0; i < n; ++i) {
				InsideToBeSignedInfo insidetobesignedinfo = (InsideToBeSignedInfo)v.elementAt(i);
				SignedObject signedobject1 = new SignedObject(insidetobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				if (insidetobesignedinfosvector != null) {
					insidetobesignedinfosvector.add(insidetobesignedinfo);
				}
			}
			// Other XML objects as "Inside" as well
			for (int i = 0; i < m; ++i) {
				InsideToBeSignedInfo insidetobesignedinfo = (InsideToBeSignedInfo)xmlinsidetobesignedinfosvector.elementAt(i);
				SignedObject signedobject1 = new SignedObject(insidetobesignedinfo, 1);
				SignedObject signedobject2 = new SignedObject(signedobject1, 2);
				DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(CreateBranchNodeLabel(signedobject1.getFileName()));
				node2.add(node3);
				node = new DefaultMutableTreeNode(signedobject1);
				node3.add(node);
				node = new DefaultMutableTreeNode(signedobject2);
				node3.add(node);
				if (insidetobesignedinfosvector != null) {
					insidetobesignedinfosvector.add(insidetobesignedinfo);
				}
			}

		}
		// The digest match list is shown only in full view. Valid references are marked green and
		// invalid ones red, each group in key order.
		if (isfullviewenabled) {
			label = new JLabel(ass.translateIt("lenyomatok egyezősége"));
			node2 = new DefaultMutableTreeNode(label);
			node_references.add(node2);
			validreferences = verificationresult.getValidReferences();
			Iterator it = validreferences.keySet().iterator();
			while (it.hasNext()) {
				String referenceid = (String)it.next();
				String referenceuri = (String)validreferences.get(referenceid);
				label = new SignedReferenceLabel(referenceuri);
				label.setIcon(GREEN_ICON);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
			invalidreferences = verificationresult.getInvalidReferences();
			it = invalidreferences.keySet().iterator();
			while (it.hasNext()) {
				String referenceid = (String)it.next();
				String referenceuri = (String)invalidreferences.get(referenceid);
				label = new SignedReferenceLabel(referenceuri);
				label.setIcon(RED_ICON);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
		}
		
		// This can happen in non-full view when there are no detached or inside objects.
		if (node_references.getChildCount() == 0) {
			return null;
		}
		
		return node_references;
	}


}
