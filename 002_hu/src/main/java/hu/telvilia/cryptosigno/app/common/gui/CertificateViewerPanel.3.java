package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.HexBin;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import telvilia.ext.client.AppAssistant;

/**
 * Panel that displays certificate details. The nested Tab1Panel builds DefaultMutableTreeNode
 * trees whose user objects are JLabels, one subtree per X.509 extension.
 */
@SuppressWarnings("serial")
public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {

	/**
	 * Icons for the critical and non-critical extension headings, shared by all instances.
	 */
	private static ImageIcon CRIT_EXT_ICON;
	private static ImageIcon NON_CRIT_EXT_ICON;

	
	
	/**
	 * Supplies all translated texts for the tree labels.
	 */
	protected AppAssistant Assistant;
	
	
	/**
	 * Builds the extension subtrees of a certificate view as DefaultMutableTreeNode objects
	 * holding JLabels.
	 */
	@SuppressWarnings("serial")
	protected static class Tab1Panel extends JPanel {
		
		/**
		 * Every label text comes through owner.Assistant, so it must be set before any node is
		 * built.
		 */
		private final CertificateViewerPanel owner;
		
		/**
		 * Create nodes for extensions.
		 * @param parentnode the node the extension nodes are added to
		 */
		@SuppressWarnings("deprecation")
		private void __addExtensionNode(int index, String oid, boolean critical,  byte[] value, X509Certificate certificate, DefaultMutableTreeNode parentnode) {
			
			// sb is shared scratch for every branch and the final labels, so it is reset with
			// setLength(0) before each use. details is used only for CertificatePolicies.
			StringBuffer sb = new StringBuffer();
			StringBuffer details = new StringBuffer();
			String tempstr = null;
			
			Vector otherextensionnodes = null;
			
			// s1 holds the English name used in the tooltip and s2 the translated name used in the
			// label. Both default to the OID.
			String s1 = oid;
			String s2 = oid;
			
			// AuthorityKeyIdentifier 
			if (oid.equals("2.5.29.35")) {
				
				s1 = "AuthorityKeyIdentifier";
				s2 = owner.Assistant.translateIt("kibocsátó kulcs azonosítója");
				
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetAuthorityKeyIdentifier(certificate);
				int n = v.size();
				if (n > 0) {
					otherextensionnodes = new Vector();
			  	for (int j = 0; j < n; j++) {
			  		Object obj = v.elementAt(j);
			  		// Entries are told apart by type: byte[] is the key identifier, String the
			  		// issuer name, BigInteger the serial number. Entries of any other type are
			  		// skipped, and order follows the helper's vector.
			  		if (obj instanceof byte[]) {
			  			byte[] keyidentifier = (byte[]) obj;
			  			String s = HexBin.Encode(keyidentifier);
			  			int m = s.length();
			  			sb.setLength(0);
			  			// Walks the encoded text two characters at a time, with positions counted
			  			// from 1. For m = 40 the loop takes positions 1, 3, ..., 39, giving 20
			  			// pairs, each followed by a space.
			  			for (int i = 1; i <= m; i+=2) {
		  					sb.append(Util.Substr(s, i, 2));
		  					sb.append(" ");
			  			}
			  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kulcsazonosító")));
			  			DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
			  			node4.add(node5);
			  			otherextensionnodes.add(node4);
			  		}
			  		else if (obj instanceof String) {
			  			String s = (String) obj;
			  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kibocsátó megnevezése")));
			  			DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(s));
			  			node4.add(node5);
			  			otherextensionnodes.add(node4);	  			
			  		}
			  		else if (obj instanceof BigInteger) {
			  			String s = obj.toString();
			  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("sorozatszám")));
			  			DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(s));
			  			node4.add(node5);
			  			otherextensionnodes.add(node4);	  			
			  		}
		  		}
				}
				
			}
			
			// SubjectKeyIdentifier 
			else if (oid.equals("2.5.29.14")) {
				
				s1 = "SubjectKeyIdentifier";
				s2 = owner.Assistant.translateIt("tulajdonos kulcs azonosítója");
				byte[] keyidentifier = hu.telvilia.jce.provider.addendum.Util.GetSubjectKeyIdentifier(certificate);
				if (keyidentifier != null) {
					otherextensionnodes = new Vector();
					String s = HexBin.Encode(keyidentifier);
			  		int m = s.length();
			  		sb.setLength(0);
			  		// Same pair formatting as for AuthorityKeyIdentifier: two characters per step,
			  		// positions from 1, a space after each pair.
			  		for (int j = 1; j <= m; j+=2) {
			  			sb.append(Util.Substr(s, j, 2));
			  			sb.append(" ");
			  		}
			  		DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kulcsazonosító")));
			  		DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
			  		node4.add(node5);
			  		otherextensionnodes.add(node4);
				}
				
			}
			
			// KeyUsage 
			else if (oid.equals("2.5.29.15")) {
				
				s1 = "KeyUsage";
				s2 = owner.Assistant.translateIt("kulcshasználat");
				
				boolean[] keyusage = certificate.getKeyUsage();
	  			// A null array leaves the extension without child nodes.
	  			if (keyusage != null) {
	  				otherextensionnodes = new Vector();
	  				
	  				// Indexes 0 to 8 follow the KeyUsage bit order of getKeyUsage, from
	  				// digitalSignature to decipherOnly. Each set bit adds one node whose tooltip
	  				// pairs the translated text with the standard bit name.
	  				if (keyusage[0]) {
	  					tempstr = owner.Assistant.translateIt("digitális aláírás");
	  					JLabel label = new JLabel(tempstr);
	  			    	sb.setLength(0);
	  			    	sb.append(tempstr);
	  			    	sb.append(" (digitalSignature)");
	  			    	label.setToolTipText(sb.toString());
	  			    	DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
	  			    	otherextensionnodes.add(node4);
	  				}
	  		  		
	  		  		if (keyusage[1]) {
	  		  			tempstr = owner.Assistant.translateIt("letagadhatatlanság");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (nonRepudiation)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[2]) {
	  		  			tempstr = owner.Assistant.translateIt("kulcs titkosítás");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (keyEncipherment)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[3]) {
	  		  			tempstr = owner.Assistant.translateIt("adat titkosítás");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (dataEncipherment)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  			otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[4]) {
	  		  			tempstr = owner.Assistant.translateIt("kulcs egyezmény");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (keyAgreement)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[5]) {
	  		  			tempstr = owner.Assistant.translateIt("tanúsítvány aláírása");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (keyCertSign)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[6]) {
	  		  			tempstr = owner.Assistant.translateIt("CRL aláírása");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (cRLSign)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[7]) {
	  		  			tempstr = owner.Assistant.translateIt("csak titkosítás");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (encipherOnly)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  		  		
	  		  		if (keyusage[8]) {
	  		  			tempstr = owner.Assistant.translateIt("csak visszafejtés");
		  				JLabel label = new JLabel(tempstr);
		  				sb.setLength(0);
		  				sb.append(tempstr);
		  				sb.append(" (decipherOnly)");
		  				label.setToolTipText(sb.toString());
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
	  		  		}
	  			}
				
			}
			
			// PrivateKeyUsagePeriod 
			else if (oid.equals("2.5.29.16")) {
				
				s1 = "PrivateKeyUsagePeriod";
				s2 = owner.Assistant.translateIt("magánkulcs használati időszak");
				
		  		Vector v = hu.telvilia.jce.provider.addendum.Util.GetPrivateKeyUsagePeriod(certificate);
		  		if (v.size() > 0) {
		  			otherextensionnodes = new Vector();
		  			
		  			// One date is shown bare; two dates are shown as start and end. Any other size
		  			// leaves the vector empty, so no children appear.
		  			if (v.size() == 1) {
		  				Date date = (Date) v.elementAt(0);
		  				String s = Util.FormatDate(date);
		  				JLabel label = new JLabel(s);
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
		  			}
		  			else if (v.size() == 2) {
		  				Date date1 = (Date) v.elementAt(0);
		  				Date date2 = (Date) v.elementAt(1);
		  				JLabel label = new JLabel(owner.Assistant.translateIt("kezdete"));
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(Util.FormatDate(date1)));
		  				node4.add(node5);
		  				otherextensionnodes.add(node4);
		  				label = new JLabel(owner.Assistant.translateIt("vége"));
		  				node4 = new DefaultMutableTreeNode(label);
		  				node5 = new DefaultMutableTreeNode(new JLabel(Util.FormatDate(date2)));
		  				node4.add(node5);
		  				otherextensionnodes.add(node4);
		  			}
		  		}
				
			}
			
			// CertificatePolicies 
			else if (oid.equals("2.5.29.32")) {
				
				s1 = "CertificatePolicies";
				s2 = owner.Assistant.translateIt("tanúsítvány irányelv");
				
				details.setLength(0);
				// details is cleared before being passed to the helper. Keys of mainmap are policy
				// OID strings, so the numbering "1.", "2." follows the SortedMap's key order.
				SortedMap mainmap = Util.GetCertificatePoliciesExtensionData(certificate, details);
				if (mainmap != null && mainmap.size() > 0) {
					otherextensionnodes = new Vector();
					Iterator mainit = mainmap.keySet().iterator();
		  			int i = 0;
		  			while (mainit.hasNext()) {
		  				i++;
		  				String policyidentifier = (String) mainit.next();
		  				String policyidentifierstring = policyidentifier;
			  			// 2.5.29.32.0 is anyPolicy. Its label gets the translated text and the
			  			// standard name after the OID.
			  			if (policyidentifier.equals("2.5.29.32.0")) {
			  				sb.setLength(0);
			  				sb.append(policyidentifier);
			  				sb.append(" ");
			  				sb.append(owner.Assistant.translateIt("bármely hitelesítési rend"));
			  				sb.append(" (anyPolicy)");
			  				policyidentifierstring = sb.toString();
			  			}
		  				
		  				// Policies are numbered from 1 in iteration order.
		  				Object[] args = { ""+i };
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("{0}. hitelesítési rend", args)));
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("hitelesítési rend azonosító")));
		  				node4.add(node5);
		  				DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(policyidentifierstring));
		  				node5.add(node6);
		  				
		  				// The per-policy map is keyed by qualifier OID. Values for the CPS
		  				// (1.3.6.1.5.5.7.2.1) and user notice (1.3.6.1.5.5.7.2.2) ids are lists of
		  				// strings, and each string becomes its own labelled child. Other qualifier
		  				// ids are not displayed. node5 and node6 are reused, so the policy
		  				// identifier stays the first child of node4.
		  				SortedMap map = (SortedMap) mainmap.get(policyidentifier);
		  				if (map != null) {
			  				Iterator it = map.keySet().iterator();
			  				while (it.hasNext()) {
			  					String policyqualifierid = (String) it.next();
			  					Object o = map.get(policyqualifierid);
			  					
			  					// policy qualifier id
			  					if ("1.3.6.1.5.5.7.2.1".equals(policyqualifierid)) {
			  						if (o instanceof List) {
			  							List qualifier_list = (List) o;
			  							int nn = qualifier_list.size();
			  							for (int ii = 0; ii < nn; ii++) {
			  								String text = (String) qualifier_list.get(ii);
				  							node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("szolgáltatási szabályzat elérhetősége")));
				  							node4.add(node5);
				  							node6 = new DefaultMutableTreeNode(new JLabel(text));
				  							node5.add(node6);
			  							}
			  						}
			  					}
			  					
			  					// policy qualifier id
			  					if ("1.3.6.1.5.5.7.2.2".equals(policyqualifierid)) {
			  						if (o instanceof List) {
			  							List qualifier_list = (List) o;
			  							int nn = qualifier_list.size();
			  							for (int ii = 0; ii < nn; ii++) {
			  								String text = (String) qualifier_list.get(ii);
				  							node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("felhasználói figyelmeztetés")));
				  							node4.add(node5);
				  							node6 = new DefaultMutableTreeNode(new JLabel(text));
				  							node5.add(node6);
			  							}
			  						}
			  					}
			  				}
		  				}
		  				
		  				otherextensionnodes.add(node4);
		  			}
				}
				
			}
			
			// PolicyMappings 
			else if (oid.equals("2.5.29.33")) {
				
				s1 = "PolicyMappings";
				s2 = owner.Assistant.translateIt("szabályzat hozzárendelések");
				
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetPolicyMappings(certificate);
				if (v.size() > 0) {
					otherextensionnodes = new Vector();
					
					// The helper returns two parallel vectors: issuer domain policies at index 0
					// and subject domain policies at index 1. Entry i of each forms mapping number
					// i+1, so v2 must hold at least as many entries as v1.
					Vector v1 = (Vector) v.elementAt(0);
					Vector v2 = (Vector) v.elementAt(1);
					int n = v1.size();
					
					for (int i = 0; i < n; i++) {
		  				String s = (String) v1.elementAt(i);
		  				String issuerdomainpolicy = s;
		  				s = (String) v2.elementAt(i);
		  				String subjectdomainpolicy = s;
		  				
		  				// Mappings are numbered from 1, matching entry i of both vectors.
		  				Object[] args = { ""+(i+1) };
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("{0}. hozzárendelés", args)));
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kibocsátó tartománya")));
		  				node4.add(node5);
		  				DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(issuerdomainpolicy));
		  				node5.add(node6);
		  				
		  				node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tulajdonos tartománya")));
		  				node4.add(node5);
		  				node6 = new DefaultMutableTreeNode(new JLabel(subjectdomainpolicy));
		  				node5.add(node6);
		  				
		  				otherextensionnodes.add(node4);
		  			}
				}
			
			}
			
			// SubjectAlternativeName 
			else if (oid.equals("2.5.29.17")) {
				
				s1 = "SubjectAlternativeNames";
				s2 = owner.Assistant.translateIt("tulajdonos alternatív neve");
				
				Collection c = null;
		  		// A CertificateParsingException is ignored. c then stays null and the extension is
		  		// listed without child nodes.
		  		try {
		  			c = certificate.getSubjectAlternativeNames();
		  		}
		  		catch (CertificateParsingException e) {
		  		}
		  		if (c != null && c.size() > 0) {
		  			otherextensionnodes = __createAlternativeNameNodes(c);		  			
		  		}
				
			}
			
			// IssuerAlternativeName 
			else if (oid.equals("2.5.29.18")) {
				
				s1 = "IssuerAlternativeNames";
				s2 = owner.Assistant.translateIt("kibocsátó alternatív neve");
				
				Collection c = null;
		  		// A parse failure is ignored here too and leaves the extension without children.
		  		try {
		  			c = certificate.getIssuerAlternativeNames();
		  		}
		  		catch (CertificateParsingException e) {
		  		}
		  		if (c != null && c.size() > 0) {
		  			otherextensionnodes = __createAlternativeNameNodes(c);
				}
				
			}
			
			// SubjectDirectoryAttributes 
			else if (oid.equals("2.5.29.9")) {
				
				s1 = "SubjectDirectoryAttributes";
				s2 = owner.Assistant.translateIt("tulajdonos nyilvántartási attribútumai");
				// This extension has no structured display; its raw value goes to
				// __createUnknownExtensionNodes.
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}
			
			// BasicConstraints 
			else if (oid.equals("2.5.29.19")) {
				
				s1 = "BasicConstraints";
				s2 = owner.Assistant.translateIt("alapvető típusmegkötések");
				
				int basicconstraints = certificate.getBasicConstraints();
	  			// Unlike the other branches, the vector is always created, so this extension
	  			// always gets exactly one child describing the subject type.
	  			otherextensionnodes = new Vector();
	  			// getBasicConstraints returns -1 for a non-CA certificate, Integer.MAX_VALUE for a
	  			// CA without a path length limit, and the pathLenConstraint otherwise. For
	  			// example, 0 means no intermediate certificate may follow this one.
	  			if (basicconstraints == -1) {
	  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tulajdonos típusa: végfelhasználó")));
	  				otherextensionnodes.add(node4);
	  			}
	  			else if (basicconstraints == Integer.MAX_VALUE) {
	  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tulajdonos típusa: hitelesítés szolgáltató")));
	  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tanúsítási útvonal hosszára megkötés nincs")));
	  				node4.add(node5);
	  				otherextensionnodes.add(node4);
	  			}
	  			else {
	  				Object[] args = { ""+basicconstraints };
	  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tulajdonos típusa: hitelesítés szolgáltató")));
	  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("e tanúsítványt követő közbenső tanúsítványok megengedett száma: {0} (a tanúsítási útvonalban)", args)));
	  				node4.add(node5);
	  				otherextensionnodes.add(node4);
	  			}
				
			}
			
			// NameConstraints 
			else if (oid.equals("2.5.29.30")) {
				
				s1 = "NameConstraints";
				s2 = owner.Assistant.translateIt("név megkötések");
				// Shown from the raw extension value, like other undecoded extensions.
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}
				
			// PolicyConstraints 
			else if (oid.equals("2.5.29.36")) {
				
				s1 = "PolicyConstraints";
				s2 = owner.Assistant.translateIt("szabályzat megkötések");
				
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetPolicyConstraints(certificate);
				if (v.size() > 0) {
					otherextensionnodes = new Vector();
					
					// Element 0 is requireExplicitPolicy and element 1 is inhibitPolicyMappings. A
					// value of -1 marks an absent field and skips its node; 0 is shown.
					int requireExplicitPolicy = ((Integer)v.elementAt(0)).intValue();
		  			int inhibitPolicyMappings = ((Integer)v.elementAt(1)).intValue();
		  			
		  			if (requireExplicitPolicy > -1) {
		  				Object[] args = { ""+requireExplicitPolicy };
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kifejezett hitelesítési rend hiányában")));
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kihagyott tanúsítványok száma: {0}", args)));
		  				node4.add(node5);
		  				otherextensionnodes.add(node4);
		  			}
		  			
		  			if (inhibitPolicyMappings > -1) {
		  				Object[] args = { ""+inhibitPolicyMappings };
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("tiltott hitelesítési rend összerendelés miatt")));
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("kihagyott tanúsítványok száma: {0}", args)));
		  				node4.add(node5);
		  				otherextensionnodes.add(node4);
		  			}
				}
				
			}
				
			// ExtendedKeyUsage
			else if (oid.equals("2.5.29.37")) {
				
				s1 = "ExtendedKeyUsage";
				s2 = owner.Assistant.translateIt("kibővített kulcshasználat");
				
				List list = null;
		  		String id = null;
		  		
		  		// A parse failure is ignored; list stays null and no purposes are listed.
		  		try {
		  			list = certificate.getExtendedKeyUsage();
		  		}
		  		catch (CertificateParsingException e) {
		  		}
		  		if (list != null && list.size() > 0) {
		  			otherextensionnodes = new Vector();
		  			Iterator it = list.iterator();
		  			while (it.hasNext()) {
		  				id = (String) it.next();
		  				// Each recognised purpose shows the translated text with its OID in
		  				// parentheses. The bracketed standard name is appended to sb only after
		  				// the label is built, so it appears in the tooltip alone.
		  				if (id.equals("2.5.29.37.0")) {
		  					tempstr = owner.Assistant.translateIt("bármely");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [anyExtendedKeyUsage]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.1")) {
		  					tempstr = owner.Assistant.translateIt("szerver authentikáció");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [serverAuth]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.2")) {
		  					tempstr = owner.Assistant.translateIt("kliens authentikáció");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [clientAuth]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.3")) {
		  					tempstr = owner.Assistant.translateIt("kód aláírás");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [codeSigning]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.4")) {
		  					tempstr = owner.Assistant.translateIt("biztonságos levelezés");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [emailProtection]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.5")) {
		  					tempstr = owner.Assistant.translateIt("IPsec végrendszer");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [ipsecEndSystem]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.6")) {
		  					tempstr = owner.Assistant.translateIt("IPsec csatorna");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [ipsecTunnel]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.7")) {
		  					tempstr = owner.Assistant.translateIt("IPsec felhasználó");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [ipsecUser]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.8")) {
		  					tempstr = owner.Assistant.translateIt("időbélyeg aláírás");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [timeStamping]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("1.3.6.1.5.5.7.3.9")) {
		  					tempstr = owner.Assistant.translateIt("OCSP válasz aláírás");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [OCSPSigning]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else if (id.equals("0.4.0.2231.3.0")) {
		  					tempstr = owner.Assistant.translateIt("bizalmi lista aláírás");
			  				sb.setLength(0);
			  				sb.append(tempstr);
		  					sb.append(" (").append(id).append(")");
			  				JLabel label = new JLabel(sb.toString());
			  				sb.append(" [tslSigning]");
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  				else {
		  					// An unrecognised purpose shows the bare OID as both text and tooltip.
		  					sb.setLength(0);
			  				sb.append(id);
			  				JLabel label = new JLabel(sb.toString());
			  				label.setToolTipText(sb.toString());
			  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
			  				otherextensionnodes.add(node4);
		  				}
		  			}
		  		}
				
			}
			
			// CRLDistributionPoint 
			else if (oid.equals("2.5.29.31")) {

				s1 = "CRLDistributionPoints";
				s2 = owner.Assistant.translateIt("CRL elérési helyei");
				
				// Each distribution point string becomes one node, in the helper's order.
				Vector v = Util.GetCRLDistributionPointsInVector(certificate, null);
				if (v.size() > 0) {
					otherextensionnodes = new Vector();
					int n = v.size();
					for (int i = 0; i < n; i++) {
		  				String s = (String) v.elementAt(i);
		  				JLabel label = new JLabel(s);
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  				otherextensionnodes.add(node4);
		  			}
				}
				
			}
			
			// InhibitAnyPolicy 
			else if (oid.equals("2.5.29.54")) {
				
				s1 = "InhibitAnyPolicy";
				s2 = owner.Assistant.translateIt("bármely hitelesítési rend tiltása");
				
				int i = hu.telvilia.jce.provider.addendum.Util.GetInhibitAnyPolicy(certificate);
		  		// -1 means no value. Zero and above is shown as the plain number.
		  		if (i > -1) {
		  			otherextensionnodes = new Vector();
		  			JLabel label = new JLabel(""+i);
		  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
		  			otherextensionnodes.add(node4);
		  		}
				
			}

			// DeltaCRLDistributionPoint 
			else if (oid.equals("2.5.29.46")) {
				
				s1 = "DeltaCRLDistributionPoint";
				s2 = owner.Assistant.translateIt("delta CRL elérési helye");
				// Shown from the raw extension value, like other undecoded extensions.
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}

			// AuthorityInformationAccess, SubjectInformationAccess 
			else if (oid.equals("1.3.6.1.5.5.7.1.1") || oid.equals("1.3.6.1.5.5.7.1.11")) {
				
				String key = null;
				String value_ = null;
				Hashtable hash = null;
				
				// Both extensions share parsing and display, including the translated heading;
				// only the English name and the helper differ.
				if (oid.equals("1.3.6.1.5.5.7.1.1")) {
					s1 = "AuthorityInformationAccess";
					s2 = owner.Assistant.translateIt("hitelesítési információ elérhetősége");
					hash = Util.GetAuthorityInformationAccess(certificate, null);
				} else {
					s1 = "SubjectInformationAccess";
					s2 = owner.Assistant.translateIt("hitelesítési információ elérhetősége");
					hash = hu.telvilia.jce.provider.addendum.Util.GetSubjectInformationAccess(certificate, null);
				}
				
		  		// Hashtable keys are access-method OIDs, so each method contributes at most one
		  		// location, and the display order is whatever Hashtable iteration gives. hash must
		  		// be non-null here.
		  		if (hash.size() > 0) {
		  			otherextensionnodes = new Vector();
		  			Iterator it = hash.keySet().iterator();
		  			while (it.hasNext()) {
		  				key = (String) it.next();
		  				value_ = (String) hash.get(key);
		  				DefaultMutableTreeNode node4;
		  				
		  				// OCSP, caIssuers, timeStamping and caRepository get translated headings;
		  				// any other access method shows its raw OID.
		  				if (key.equals("1.3.6.1.5.5.7.48.1")) {
		  					node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("OCSP szolgáltatás elérhetősége")));
		  				}
		  				else if (key.equals("1.3.6.1.5.5.7.48.2")) {
		  					node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("CA tanúsítványának kiállítója")));
		  				}
		  				else if (key.equals("1.3.6.1.5.5.7.48.3")) {
		  					node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("időbélyeg szolgáltatás elérhetősége")));
		  				}
		  				else if (key.equals("1.3.6.1.5.5.7.48.5")) {
		  					node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("szolgáltató nyilvántartása")));
		  				}
		  				else {
		  					node4 = new DefaultMutableTreeNode(new JLabel(key));
		  				}		
		  				
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(value_));
		  				node4.add(node5);
		  				otherextensionnodes.add(node4);
		  			}
		  		}
				
			}
			
			// QualifiedCertificateStatements
			else if (oid.equals("1.3.6.1.5.5.7.1.3")) {
				
				s1 = "QualifiedCertificateStatements";
				s2 = owner.Assistant.translateIt("minősített tanúsítvány nyilatkozatok");
				
				// Each QC statement is checked on its own. The vector is created by whichever
				// statement is found first; if none is present it stays null, and the extension
				// has no detail nodes.
				otherextensionnodes = null;
				String id = null;

	  			// QcCompliance
				id = hu.telvilia.jce.provider.addendum.Util.GetQcCompliance(certificate);
		  		if (id != null) {
		  			
		  			if (otherextensionnodes == null) {
		  				otherextensionnodes = new Vector();
		  			}
		  			
		  			StringBuffer sb1 = new StringBuffer();
		  			sb1.append(owner.Assistant.translateIt("a tanúsítvány minősített"));
		  			sb1.append(" (0.4.0.1862.1.1)");
		  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
		  			otherextensionnodes.add(node4);
		  		}

	  			// QcLimitValue
	  			Vector vv = hu.telvilia.jce.provider.addendum.Util.GetQcLimitValue(certificate);
	  			if (vv.size() > 0) {
	  				
	  				if (otherextensionnodes == null) {
	  					otherextensionnodes = new Vector();
	  				}
	  				
	  				BigInteger currencycode = null;
	  				String currency = null;
	  				String currencystr = null;
	  				BigInteger amount = null;
	  				BigInteger exponent = null;
	  				BigInteger tranvalue = null;
	  				
	  				// Element 0 is either an alphabetic currency code (String), shown as is, or a
	  				// numeric code (BigInteger). Once the vector is non-empty, at least three
	  				// elements are read.
	  				if (vv.elementAt(0) instanceof String) {
	  					currency = (String) vv.elementAt(0);
	  					currencystr = currency;
	  				}
	  				else {
	  					currencycode = (BigInteger) vv.elementAt(0);
	  					currency = currencycode.toString();
	  					currencystr = "[" + currency + "]";
	  					// Numeric currency codes follow ISO 4217. Only 348 and 978 are turned into
	  					// letters; any other code stays in brackets, so 36 is shown as "[36]".
	  					if (currencycode.intValue() == 348) {
	  						currencystr = "HUF";
	  					}
	  					else if (currencycode.intValue() == 978) {
	  						currencystr = "EUR";
	  					}
	  				}
	  				
	  				// Amount and exponent are taken only when they are BigIntegers. Otherwise they
	  				// stay null and their detail nodes below are left out.
	  				if (vv.elementAt(1) instanceof BigInteger) {
	  					amount = (BigInteger) vv.elementAt(1);
	  				}
	  				if (vv.elementAt(2) instanceof BigInteger) {
	  					exponent = (BigInteger) vv.elementAt(2);
	  				}
		  				
	  				// The limit is amount times ten to the exponent, so amount 5 with exponent 3
	  				// gives 5000. A zero or negative exponent leaves the amount unchanged. If
	  				// exponent is null, the exception is swallowed after tranvalue already holds
	  				// amount, so the bare amount is shown. If amount is null, tranvalue stays null
	  				// and no value is appended to the heading.
	  				try {
	  					tranvalue = amount;
	  					int m = exponent.intValue();
	  					for (int i = 1; i <= m; i++) {
	  						tranvalue = tranvalue.multiply(new BigInteger("10"));
	  					}
	  				}
	  				catch (Exception e) {
	  				}
	  				
	  				StringBuffer sb1 = new StringBuffer();
	  				sb1.append(owner.Assistant.translateIt("tranzakció értékhatár összege"));
	  				if (tranvalue != null) {
	  					sb1.append(": ").append(tranvalue).append(" ").append(currencystr);
	  				}
	  				sb1.append(" (0.4.0.1862.1.2)");
	  				
	  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
	  				// The currency child shows the raw value, so a numeric code appears without
	  				// brackets here, while the heading uses currencystr.
	  				if (currency != null) {
	  					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("pénznem")));
	  					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(currency));
	  					node5.add(node6);
	  					node4.add(node5);
	  				}
	  				if (amount != null) {
	  					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("mantissza")));
	  					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(""+amount));
	  					node5.add(node6);
	  					node4.add(node5);
	  				}
	  				if (exponent != null) {
	  					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("exponens")));
	  					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(""+exponent));
	  					node5.add(node6);
	  					node4.add(node5);
	  				}
	  				
	  				otherextensionnodes.add(node4);
	  			}

	  			// QcRetentionPeriod
	  			BigInteger retentionperiod = hu.telvilia.jce.provider.addendum.Util.GetQcRetentionPeriod(certificate);
	  			if (retentionperiod != null) {
	  				
	  				if (otherextensionnodes == null) {
	  					otherextensionnodes = new Vector();
	  				}
	  				StringBuffer sb1 = new StringBuffer();
	  				sb1.append(owner.Assistant.translateIt("kibocsátáshoz kapcsolódó dokumentumok megőrzési ideje"));
		  			sb1.append(" (0.4.0.1862.1.3)");
	  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
	  				
	  				StringBuffer sb2 = new StringBuffer();
	  				// The retention period is inserted into the {0} placeholder exactly as the
	  				// BigInteger prints.
	  				Object[] args = { ""+retentionperiod };
	  				sb2.append(owner.Assistant.translateIt("a tanúsítvány lejártát követő {0} év", args));
	  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb2.toString()));
	  				node4.add(node5);
	  				
  					otherextensionnodes.add(node4);
	  			}

	  			// QcSSCD
	  			id = hu.telvilia.jce.provider.addendum.Util.GetQcSSCD(certificate);
		  		if (id != null) {
		  			
		  			if (otherextensionnodes == null) {
		  				otherextensionnodes = new Vector();
		  			}
		  			
		  			StringBuffer sb1 = new StringBuffer();
		  			sb1.append(owner.Assistant.translateIt("a magánkulcsot Biztonságos Aláíró Eszköz tárolja"));
		  			sb1.append(" (0.4.0.1862.1.4)");
		  			DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
		  			otherextensionnodes.add(node4);
		  		}				
				
			}
			
			else {
				
				// Unrecognised extensions keep the OID as both names and are shown from their raw
				// value.
				s1 = oid;
				s2 = oid;
				otherextensionnodes = __createUnknownExtensionNodes(value);
			}
			
			// The numbered heading marks criticality through both its text and its icon. index is
			// shown exactly as passed in.
			Object[] args = { ""+index };
			JLabel label;
			if (critical) {
				label = new JLabel(owner.Assistant.translateIt("{0}. kritikus kiterjesztés", args));
				label.setIcon(CRIT_EXT_ICON);
			}
			else {
				label = new JLabel(owner.Assistant.translateIt("{0}. nem kritikus kiterjesztés", args));
				label.setIcon(NON_CRIT_EXT_ICON);
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
			parentnode.add(node);
			
			sb.setLength(0);
			sb.append(s2);
			sb.append(" (");
			sb.append(oid);
			sb.append(")");
			label = new JLabel(sb.toString());
			sb.setLength(0);
			sb.append(s1);
			sb.append(", ");
			sb.append(oid);
			label.setToolTipText(sb.toString());
			DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		    node.add(node2);
		    
		    // Detail nodes are attached in the order collected, under node2 rather than under the
		    // numbered heading.
		    if (otherextensionnodes != null && otherextensionnodes.size() > 0) {
	  			int n = otherextensionnodes.size();
	  			for (int i = 0; i < n; i++) {
	  				node2.add((DefaultMutableTreeNode) otherextensionnodes.elementAt(i));	  				
	  			}
	  		}
		}
		
	}
	
}
