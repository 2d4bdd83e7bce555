package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.SignaturePolicyConfigurator;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Panel showing the result of an XML signature verification. Its static helpers
 * build the tree nodes describing a verified XML signature: the format type,
 * the signature method, the certificates, the signing time and the certificate revocation list.
 */
public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener  {

	protected static Log LOGGER = LogFactory.getLog(XMLSigVerifierPanel.class);

	/**
	 * Builds a node titled qualified or advanced signature format, with one child naming the
	 * explored format type. In full view the child also carries the signature algorithm name in
	 * parentheses.
	 */
	public static DefaultMutableTreeNode CreateExploredFormatTypeNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, boolean isfullviewenabled)
	{
		JLabel label = null; 
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		
		if(verificationresult.isQualified())
			label = new JLabel(ass.translateIt("minősített elektronikus aláírás formátuma"));
		else
			label = new JLabel(ass.translateIt("fokozott biztonságú elektronikus aláírás formátuma"));
		final DefaultMutableTreeNode node_formattype = new DefaultMutableTreeNode(label);
		// Only format type 0 gets the tooltip describing the specification it conforms to; other
		// types get a plain label.
		if(verificationresult.getExploredFormatType() == 0)
		{
			label = new JLabel(SignaturePolicyConfigurator.TranslateSignatureFormatTypeName(verificationresult.getExploredFormatType(), ass));
			if(isfullviewenabled)
			{
				sb.setLength(0);
				sb.append(label.getText());
				sb.append(" (");
				sb.append(GetSignatureMethodAlgName(verificationresult));
				sb.append(")");
				label.setText(sb.toString());
			}
			final String header = ass.translateIt("Az aláírás formátuma megfelel:");
			final String body = ass.translateIt("Az Informatikai és Hírközlési Minisztérium ajánlása | a közigazgatásban alkalmazható | elektronikus aláírás formátumok | műszaki specifikációjának (2005.11.22)");
			GUI_.SetHtmlTooltip(label, header, body);
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
			node_formattype.add(node);
		}
		else
		{
			label = new JLabel(SignaturePolicyConfigurator.TranslateSignatureFormatTypeName(verificationresult.getExploredFormatType(), ass));
			if(isfullviewenabled)
			{
				sb.setLength(0);
				sb.append(label.getText());
				sb.append(" (");
				sb.append(GetSignatureMethodAlgName(verificationresult));
				sb.append(")");
				label.setText(sb.toString());
			}
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
			node_formattype.add(node);
		}
		return node_formattype;
	}
	
	/**
	 * Returns the JCA name of the signature method algorithm, or an empty string
	 * if the algorithm URI is not known.
	 */
	public static String GetSignatureMethodAlgName(XMLSignatureVerificationResult verificationresult)
	{
		String alguri = verificationresult.getSignatureMethod();
		String retval = "";
		if("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(alguri))
			retval = "SHA1withDSA";
		else if("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(alguri))
			retval = "SHA1withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(alguri))
			retval = "SHA256withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384".equals(alguri))
			retval = "SHA384withRSA";
		else if("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(alguri))
			retval = "SHA512withRSA";
		// Unknown URIs give an empty string, so the full-view format label then ends in "()".
		return retval;
	}
	
	/**
	 * Builds a tree: title node, then a subject common name node. Under that come labelled
	 * children for owner and certificate, plus issuer, serial number and validity period in full
	 * view. The last child holds the certificate object itself rather than a label.
	 */
	public static DefaultMutableTreeNode CreateCertificateNode(String translatedtitle, X509Certificate certificate, AppAssistant assistant, boolean isfullviewenabled)
	{
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		JLabel label = new JLabel(translatedtitle);
		final DefaultMutableTreeNode node_certificate = new DefaultMutableTreeNode(label);
		label = new JLabel(CommonUtils.ParseSubjectCommonName(certificate));
		final DefaultMutableTreeNode subject_node = new DefaultMutableTreeNode(label);
		node_certificate.add(subject_node);
		label = new JLabel(ass.translateIt("tanúsítvány tulajdonosa"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		subject_node.add(node2);
		// String concatenation turns a null principal into the text "null" instead of throwing.
		label = new JLabel("" + certificate.getSubjectX500Principal());
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);
		if(isfullviewenabled)
		{
			label = new JLabel(ass.translateIt("tanúsítvány kibocsátója"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			label = new JLabel("" + certificate.getIssuerX500Principal());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
			label = new JLabel(ass.translateIt("tanúsítvány sorozatszáma"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			label = new JLabel(GUI_.DecimalFormatter.format(certificate.getSerialNumber()));
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
			label = new JLabel(ass.translateIt("tanúsítvány érvényessége"));
			node2 = new DefaultMutableTreeNode(label);
			subject_node.add(node2);
			sb.setLength(0);
			sb.append(Util.FormatDate(certificate.getNotBefore()));
			sb.append(" - ");
			sb.append(Util.FormatDate(certificate.getNotAfter()));
			label = new JLabel(sb.toString());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
		}
		label = new JLabel(ass.translateIt("tanúsítvány"));
		node2 = new DefaultMutableTreeNode(label);
		subject_node.add(node2);
		// The user object is the X509Certificate, not a JLabel, so code reading this tree must
		// handle both kinds of user object.
		node = new DefaultMutableTreeNode(certificate);
		node2.add(node);
		return node_certificate;
	}

	/**
	 * In full view the Date objects and timestamp responses are stored as user objects. Otherwise
	 * only formatted text labels are added, and "unknown" is shown when neither time is available.
	 */
	public static DefaultMutableTreeNode CreateSigningTimeNode(XMLSignatureVerificationResult verificationresult, AppAssistant assistant, final boolean isfullviewenabled)
	{
		AppAssistant ass = assistant;
		Date signingtime = null;
		Date stampedsigningtime = null;
		// Failures here are ignored and the missing times stay null. If getSigningTime throws,
		// getStampedSigningTime is never called.
		try
		{
			signingtime = verificationresult.getSigningTime();
			stampedsigningtime = verificationresult.getStampedSigningTime();
		}
		catch(Exception x)
		{
		}
		JLabel label = new JLabel(ass.translateIt("aláírás időpontja"));
		final DefaultMutableTreeNode node_signingtime = new DefaultMutableTreeNode(label);
		if(isfullviewenabled)
		{
			if(signingtime != null)
			{
				label = new JLabel(ass.translateIt("állított aláírási időpont"));
				final DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
				node_signingtime.add(node);
				final DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(signingtime);
				node.add(node2);
			}
			String signaturetimestamp_str = null;
			DefaultMutableTreeNode node = null;
			String hextimestamp_str = null;
			if(stampedsigningtime != null)
			{
				label = new JLabel(ass.translateIt("bélyegzett aláírási időpont"));
				node = new DefaultMutableTreeNode(label);
				node_signingtime.add(node);
				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(stampedsigningtime);
				node.add(node2);
				try
				{
					// Any Throwable here is only logged. The timestamp child is then omitted and
					// hextimestamp_str may stay null, which affects the duplicate check further
					// down.
					if(verificationresult.getSignatureTimeStamp() != null)
					{
						signaturetimestamp_str = TimeStampUtils.ToString(verificationresult.getSignatureTimeStamp().getEncoded());
						hextimestamp_str = CommonUtils.ToString(verificationresult.getSignatureTimeStamp().getEncoded());
						label = new JLabel(ass.translateIt("aláírás időpontját hitelesítő időbélyeg"));
						node2 = new DefaultMutableTreeNode(label);
						node.add(node2);
						final DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(verificationresult.getSignatureTimeStamp());
						node2.add(node3);
					}
				}
				catch(final Throwable t)
				{
					LOGGER.error("Got throwable in CreateSigningTimeNode", t);
				}
			}
			// Extra timestamps are only attached under the stamped-time node, so they appear only
			// when a stamped signing time exists. More than one is required because the timestamp
			// equal to the primary one is skipped below.
			if((node != null) && (verificationresult.getSignatureTimeStamps().length > 1))
			{
			    label = new JLabel(ass.translateIt("aláírás időpontját hitelesítő további időbélyegek"));
			    DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
			    node.add(node2);
			    final TimeStampResp[] timestamps = verificationresult.getSignatureTimeStamps();
		        for (final TimeStampResp ts : timestamps)
		        {
		        	boolean newtimestamp = true;
		        	try
		        	{
		        		// Duplicates are detected by comparing the hex form of the encoded bytes.
		        		// If hextimestamp_str is still null, the NullPointerException is caught,
		        		// newtimestamp stays true, and every timestamp in the array is listed.
		        		if(hextimestamp_str.equals(CommonUtils.ToString(ts.getEncoded())))
		        			newtimestamp = false;
		        	}
		        	catch(final Exception x)
		        	{
		        	}
		        	if(newtimestamp)
		        	{
		        		DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(ts);
	                    node2.add(node3);
		        	}
		        }
			}
		}
		else
		{
			String signaturetimestamp_str = null;
			DefaultMutableTreeNode node = null;
			String hextimestamp_str = null;
			if((signingtime == null) && (stampedsigningtime == null))
			{
				label = new JLabel(ass.translateIt("ismeretlen"));
				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
				node_signingtime.add(node2);
			}
			else
			{
				if(signingtime != null)
				{
					label = new JLabel(ass.translateIt("állított aláírási időpont: {0}", new Object[]{Util.FormatDate(signingtime)}));
					final DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
					node_signingtime.add(node2);
				}
				if(stampedsigningtime != null)
				{
					label = new JLabel(ass.translateIt("hiteles aláírási időpont: {0}", new Object[]{Util.FormatDate(stampedsigningtime)}));
					node = new DefaultMutableTreeNode(label);
					node_signingtime.add(node);
				}
			}
		}
		return node_signingtime;
	}

	/**
	 * Builds the CRL node with issuer, this update, next update, revoked certificates and the CRL
	 * object itself. verificationresult may be null; it is used only for long revocation lists.
	 */
	public static DefaultMutableTreeNode CreateCRLNode(String translatedtitle, X509CRL crl, AppAssistant assistant, XMLSignatureVerificationResult verificationresult)
	{
		AppAssistant ass = assistant;
		StringBuffer sb = new StringBuffer();
		JLabel label = new JLabel(translatedtitle);
		final DefaultMutableTreeNode node_crl = new DefaultMutableTreeNode(label);
		label = new JLabel(ass.translateIt("kibocsátó"));
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		label = new JLabel("" + crl.getIssuerX500Principal());
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("hatályba lépés időpontja"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		sb.append(Util.FormatDate(crl.getThisUpdate()));
		label = new JLabel(sb.toString());
		node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("következő frissítés"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		sb.append(Util.FormatDate(crl.getNextUpdate()));
		label = new JLabel(sb.toString());
		node = new DefaultMutableTreeNode(label);
		node2.add(node);
		label = new JLabel(ass.translateIt("visszavont tanúsítványok"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		sb.setLength(0);
		Iterator it;
		// X509CRL returns null when the CRL has no entries, so null and empty are treated the
		// same.
		Set set = crl.getRevokedCertificates();
		if(set == null || set.size() == 0)
		{
			sb.setLength(0);
			sb.append(ass.translateIt("nincs visszavont tanúsítvány"));
			label = new JLabel(sb.toString());
			node = new DefaultMutableTreeNode(label);
			node2.add(node);
		}
		else
		{
			it = set.iterator();
			// Up to 10 entries are listed one by one. Longer lists show only the signer
			// certificate's status. If verificationresult or its signer certificate is null,
			// nothing is added under this heading.
			if(set.size() <= 10)
			{
				for(; it.hasNext();)
				{
					X509CRLEntry crlentry = (X509CRLEntry)it.next();
					String serialnumber = GUI_.DecimalFormatter.format(crlentry.getSerialNumber());
					sb.setLength(0);
					sb.append(ass.translateIt("sorozatszám: {0}, visszavonva: {1}", new Object[]{serialnumber, Util.FormatDate(crlentry.getRevocationDate())}));
					label = new JLabel(sb.toString());
					node = new DefaultMutableTreeNode(label);
					node2.add(node);
				}

			}
			else if(verificationresult != null && verificationresult.getSignerOrSigningCertificate() != null)
			{
				// Long list: only report the state of the signer's certificate
				BigInteger signercertserialnumber = verificationresult.getSignerOrSigningCertificate().getSerialNumber();
				boolean found = false;
				X509CRLEntry crlentry = null;
				for(; it.hasNext();)
				{
					crlentry = (X509CRLEntry)it.next();
					// Entries are matched by serial number only; the issuer is not compared.
					if(signercertserialnumber.equals(crlentry.getSerialNumber()))
					{
						found = true;
						break;
					}
				}

				String s = null;
				// When found is true, crlentry still holds the matching entry because the loop
				// breaks on it.
				if(!found)
					s = ass.translateIt("Az aláíró {0} sorozatszámú tanúsítványa nincs visszavonva.", new Object[] {
						GUI_.DecimalFormatter.format(signercertserialnumber)
					});
				else
					s = ass.translateIt("Az aláíró {0} sorozatszámú tanúsítványa visszavonásának időpontja: {1}", new Object[] {
						GUI_.DecimalFormatter.format(signercertserialnumber), Util.FormatDate(crlentry.getRevocationDate())
					});
				label = new JLabel(s);
				node = new DefaultMutableTreeNode(label);
				node2.add(node);
			}
		}
		label = new JLabel(ass.translateIt("CRL"));
		node2 = new DefaultMutableTreeNode(label);
		node_crl.add(node2);
		// As with certificates, the user object is the X509CRL itself rather than a label.
		node = new DefaultMutableTreeNode(crl);
		node2.add(node);
		return node_crl;
	}    
}
