package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.HexBin;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;

public class CertificateViewerPanel
extends
	JPanel
implements
	WithCertPathWizard
{
	protected static ImageIcon CERTIFICATE_ICON;

	protected AppAssistant Assistant;
	protected ConfigManager ConfigManager;

	/**
	 * Shows one certificate as a tree: the signed fields under one node, then the signature
	 * algorithm and signature value at the root.
	 */
	protected class Tab1Panel
	extends
		JPanel
	{
		/**
		 * Rebuilds the whole tree from the given certificate and adds it to this panel.
		 */
		private void __setCertificate(final X509Certificate p_Certificate)
		{
			AppAssistant _assistant = Assistant;
			JLabel label = null;
			StringBuffer _buffer = new StringBuffer();
			clear();

			try{
				HolderPanel = new JPanel(new BorderLayout());

				label = new JLabel(_assistant.translateIt("tanúsítvány"));
				RootNode = new DefaultMutableTreeNode(label);
				Tree = new Tree(_assistant.getApp(),RootNode,HolderPanel,true);
				Tree.setCellRenderer(new TCR(CertificateViewerPanel.CERTIFICATE_ICON));

				label = new JLabel(_assistant.translateIt("aláírással hitelesített adatok"));
				label.setIcon(CertificateViewerPanel.CERTIFICATE_ICON);
				DefaultMutableTreeNode signedrootnode = new DefaultMutableTreeNode(label);
				RootNode.add(signedrootnode);

				// Each section resets parentnode to the signed-data node, so section headers are
				// siblings in the order they are added here.
				DefaultMutableTreeNode parentnode = signedrootnode;
				DefaultMutableTreeNode node;

				//verzió
				label = new JLabel(_assistant.translateIt("verzió"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				// getVersion returns 1, 2 or 3, so a v3 certificate shows "V3".
				label = new JLabel("V" + p_Certificate.getVersion());
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				//sorozatszám
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("sorozatszám"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				// The serial number is shown in decimal, not hex.
				String s = GUI_.DecimalFormatter.format(p_Certificate.getSerialNumber());
				label = new JLabel(s);
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				//aláírási algoritmus
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("aláírási algoritmus"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				// The shared buffer is cleared before every reuse.
				_buffer.setLength(0);
				_buffer.append(p_Certificate.getSigAlgName());
				_buffer.append(" (");
				_buffer.append(p_Certificate.getSigAlgOID());
				_buffer.append(")");
				label = new JLabel(_buffer.toString());
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				//kibocsátó
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("kibocsátó"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				__addX500PrincipalNode(p_Certificate.getIssuerX500Principal(),parentnode);

				//érvényesség
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("érvényesség"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				label = new JLabel(_assistant.translateIt("kezdete"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);
				label = new JLabel(Util.FormatDate(p_Certificate.getNotBefore()));
				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
				node.add(node2);

				label = new JLabel(_assistant.translateIt("vége"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);
				label = new JLabel(Util.FormatDate(p_Certificate.getNotAfter()));
				node2 = new DefaultMutableTreeNode(label);
				node.add(node2);

				//tulajdonos
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("tulajdonos"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				__addX500PrincipalNode(p_Certificate.getSubjectX500Principal(),parentnode);

				//nyilvános kulcs információ
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("nyilvános kulcs információ"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				PublicKey publickey = p_Certificate.getPublicKey();
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetSubjecPublicKeyInfo(publickey);
				String oid = "";
				byte[] keydata = null;
				// A two-element result carries the algorithm OID first and the key bytes second.
				// Otherwise element 0 is the key bytes and oid stays empty, so the algorithm line
				// shows no parenthesised OID.
				if(v.size()==2){
					oid = (String)v.elementAt(0);
					keydata = (byte[])v.elementAt(1);
				} else {
					keydata = (byte[])v.elementAt(0);
				}

				String alg = "";
				if(publickey instanceof RSAPublicKey)
					alg = "RSA";
				else
				if(publickey instanceof DSAPublicKey)
					alg = "DSA";
				else
					alg = _assistant.translateIt("ismeretlen");

				_buffer.setLength(0);
				_buffer.append(alg);
				_buffer.append(" ");
				if(!Util.Empty(oid)){
					_buffer.append("(");
					_buffer.append(oid);
					_buffer.append(") ");
				}
				label = new JLabel(_assistant.translateIt("algoritmus"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				node2 = new DefaultMutableTreeNode(_buffer.toString());
				node.add(node2);

				//kulcshossz

				if(alg.equals("RSA") || alg.equals("DSA")) {
					node = new DefaultMutableTreeNode(new JLabel(_assistant.translateIt("kulcshossz")));
					parentnode.add(node);

					node2 = new DefaultMutableTreeNode(new JLabel(""+CommonUtils.GetKeyLength(publickey)));
					node.add(node2);
				}

				//érték
				label = new JLabel(_assistant.translateIt("érték"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				s = HexBin.Encode(keydata);

				int n = s.length();
				// Hex dump rows: positions run from 1 to n, each step takes two hex characters
				// (one byte), and a row holds at most 20 bytes. A 64-byte value gives 128
				// characters, so rows of 20, 20, 20 and 4 bytes. Only the final row ends without a
				// trailing space. Empty key data adds no rows under the value node.
				for(int i=1;i<=n;){
					int j=0; _buffer.setLength(0);
					for(;j<20;){
						_buffer.append(Util.Substr(s,i,2));
						i+=2; j++;
						if(i>n) break;
						_buffer.append(" ");
					}
					label = new JLabel(_buffer.toString());
					node2 = new DefaultMutableTreeNode(label);
					node.add(node2);
				}

				//kibocsátó egyedi azonosítója
				if(p_Certificate.getIssuerUniqueID()!=null){
					parentnode = signedrootnode;
					label = new JLabel(_assistant.translateIt("kibocsátó egyedi azonosítója"));
					node = new DefaultMutableTreeNode(label);
					parentnode.add(node);

					parentnode = node;
					boolean[] uid = p_Certificate.getIssuerUniqueID();
					_buffer.setLength(0);
					// Unique IDs are bit strings, shown as one '0' or '1' character per bit in
					// order. An absent ID adds no node.
					for(int i=0;i<uid.length;i++)
						if(uid[i])
							_buffer.append("1");
						else
							_buffer.append("0");
					label = new JLabel(_buffer.toString());
					node2 = new DefaultMutableTreeNode(label);
					node.add(node2);
				}

				//tulajdonos egyedi azonosítója
				if(p_Certificate.getSubjectUniqueID()!=null){
					parentnode = signedrootnode;
					label = new JLabel(_assistant.translateIt("tulajdonos egyedi azonosítója"));
					node = new DefaultMutableTreeNode(label);
					parentnode.add(node);

					parentnode = node;
					boolean[] uid = p_Certificate.getSubjectUniqueID();
					_buffer.setLength(0);
					for(int i=0;i<uid.length;i++)
						if(uid[i])
							_buffer.append("1");
						else
							_buffer.append("0");
					label = new JLabel(_buffer.toString());
					node2 = new DefaultMutableTreeNode(label);
					node.add(node2);
				}

				//kiterjesztések
			v = hu.telvilia.jce.provider.addendum.Util.GetCertificateExtensions(p_Certificate);
			// Extensions come as three parallel vectors of OIDs, encoded values and Boolean
			// critical flags, read by the same index. A null result or any other size skips the
			// whole section.
			if(v!=null
				&& v.size()==3){

					Vector v1 = (Vector)v.elementAt(0);
					Vector v2 = (Vector)v.elementAt(1);
					Vector v3 = (Vector)v.elementAt(2);

					n = v1.size();

					if(n>0){
						parentnode = signedrootnode;
						_buffer.setLength(0);
						Object[] args = {""+n};
						label = new JLabel(_assistant.translateIt("kiterjesztések, {0} db",args));
						node = new DefaultMutableTreeNode(label);
						parentnode.add(node);

						parentnode = node;
					for(int i=0;i<n;i++){
						oid = (String)v1.elementAt(i);
						byte[] value = (byte[])v2.elementAt(i);
						boolean critical = ((Boolean)v3.elementAt(i)).booleanValue();

						// Extensions are numbered from 1 in the order returned.
						__addExtensionNode(i+1,oid,critical,value,p_Certificate,parentnode);
					}
					//for
					}

			}

				//aláírási algoritmus
				parentnode = RootNode;
				label = new JLabel(_assistant.translateIt("aláírási algoritmus"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				_buffer.setLength(0);
				_buffer.append(p_Certificate.getSigAlgName());
				_buffer.append(" (");
				_buffer.append(p_Certificate.getSigAlgOID());
				_buffer.append(")");
				label = new JLabel(_buffer.toString());
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				//aláírás értéke
				parentnode = RootNode;
				label = new JLabel(_assistant.translateIt("aláírás értéke"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				byte[] signature = p_Certificate.getSignature();
				s = HexBin.Encode(signature);

				n = s.length();
				// Same row layout as the public key value: up to 20 bytes per row, with 1-based
				// positions into the hex string.
				for(int i=1;i<=n;){
					int j=0; _buffer.setLength(0);
					for(;j<20;){
						_buffer.append(Util.Substr(s,i,2));
						i+=2; j++;
						if(i>n) break;
						_buffer.append(" ");
					}
					label = new JLabel(_buffer.toString());
					node2 = new DefaultMutableTreeNode(label);
					node.add(node2);
				}

				add(HolderPanel,BorderLayout.CENTER);

				Tree.refreshView();
				// getRowCount is re-read on every pass, so rows that appear after an expansion are
				// visited too.
				for(int i=0;i<Tree.getRowCount();i++) Tree.expandRow(i);

			} catch(Throwable t){
				ConfigManager.handleThrowable(this,t);
			}

			// Caps the holder's maximum width at half the screen width, e.g. 960 pixels on a
			// 1920-pixel screen. This runs even when building the tree failed.
			Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screensize.width*50/100);
			Dimension d = HolderPanel.getMaximumSize();
			d.width = x;
			HolderPanel.setMaximumSize(d);

			revalidate(); repaint();
		}
		//__setCertificate

		private void __addX500PrincipalNode(X500Principal p_X500Principal, DefaultMutableTreeNode p_ParentNode)
		{
			StringBuffer _buffer = new StringBuffer();

			// Expects two parallel vectors, attribute OIDs and string values, read by the same
			// index.
			Vector v = Util.GetOIDsAndValuesFromX500Principal(p_X500Principal);
			Vector oids = (Vector)v.elementAt(0);
			Vector values = (Vector)v.elementAt(1);
			int n = oids.size();
			for(int i=0;i<n;i++){
				String oid = (String)oids.elementAt(i);
				String value = (String)values.elementAt(i);

				// Unknown OIDs keep the OID as the short name and an empty label, so the node
				// reads " (oid)".
				String s1 = oid;
				String s2 = "";
				String s3 = "";
				//2.5.4.3
				if(oid.equals("2.5.4.3")){
					s1 = "CN";
					s2 = "commonName";
					s3 = Assistant.translateIt("általános név");
				} else
				if(oid.equals("2.5.4.4")){
					s1 = "SURNAME";
					s2 = s1;
					s3 = Assistant.translateIt("vezetéknév");
				} else
				if(oid.equals("2.5.4.5")){
					s1 = "SN";
					s2 = "serialNumber";
					s3 = Assistant.translateIt("sorozatszám");
				} else
				if(oid.equals("2.5.4.6")){
					s1 = "C";
					s2 = "countryName";
					s3 = Assistant.translateIt("ország");
				} else
				if(oid.equals("2.5.4.7")){
					s1 = "L";
					s2 = "localityName";
					s3 = Assistant.translateIt("helység");
				} else
				if(oid.equals("2.5.4.8")){
					s1 = "ST";
					s2 = "stateOrProvinceName";
					s3 = Assistant.translateIt("állam vagy tartomány");
				} else
				if(oid.equals("2.5.4.9")){
					s1 = "STREET";
					s2 = "streetAddress";
					s3 = Assistant.translateIt("utca cím");
				} else
				if(oid.equals("2.5.4.10")){
					s1 = "O";
					s2 = "organizationName";
					s3 = Assistant.translateIt("szervezet");
				} else
				if(oid.equals("2.5.4.11")){
					s1 = "OU";
					s2 = "organizationalUnitName";
					s3 = Assistant.translateIt("szervezeti egység");
				} else
				if(oid.equals("2.5.4.12")){
					s1 = "T";
					s2 = "title";
					s3 = Assistant.translateIt("beosztás");
				} else
				if(oid.equals("2.5.4.17")){
					s1 = "POSTALCODE";
					s2 = "postalCode";
					s3 = Assistant.translateIt("postai kód");
				} else
				if(oid.equals("2.5.4.42")){
					s1 = "GIVENNAME";
					s2 = s1;
					s3 = Assistant.translateIt("keresztnév");
				} else
				if(oid.equals("2.5.4.43")){
					s1 = "INITIALS";
					s2 = s1;
					s3 = Assistant.translateIt("kezdőbetűk");
				} else
				if(oid.equals("2.5.4.44")){
					s1 = "GENERATION";
					s2 = s1;
					s3 = Assistant.translateIt("név előtag");
				} else
				if(oid.equals("2.5.4.45")){
					s1 = "UNIQUEIDENTIFIER";
					s2 = s1;
					s3 = Assistant.translateIt("egyedi azonosító");
				} else
				if(oid.equals("1.2.840.113549.1.9.1")){
					s1 = "EMAILADDRESS";
					s2 = s1;
					s3 = Assistant.translateIt("e-mail cím");
				} else
				if(oid.equals("1.2.840.113549.1.9.2")){
					s1 = "UNSTRUCTUREDNAME";
					s2 = s1;
					s3 = Assistant.translateIt("strukturálatlan név");
				} else
				if(oid.equals("1.2.840.113549.1.9.8")){
					s1 = "UNSTRUCTUREDADDRESS";
					s2 = s1;
					s3 = Assistant.translateIt("strukturálatlan cím");
				} else
				if(oid.equals("0.9.2342.19200300.100.1.1")){
					s1 = "UID";
					s2 = "userid";
					s3 = Assistant.translateIt("felhasználó azonosító");
				} else
				if(oid.equals("0.9.2342.19200300.100.1.25")){
					s1 = "DC";
					s2 = "domainComponent";
					s3 = Assistant.translateIt("domén komponens");
				}

				_buffer.setLength(0);
				_buffer.append(s3);
				_buffer.append(" (");
				_buffer.append(oid);
				_buffer.append(")");

				JLabel label = new JLabel(_buffer.toString());
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
				p_ParentNode.add(node);

				label = new JLabel(value);
				_buffer.setLength(0);
				_buffer.append(s1);
				_buffer.append("=");
				_buffer.append(value);
				_buffer.append(" (");
				_buffer.append(oid);
				_buffer.append(")");
				label.setToolTipText(_buffer.toString());

				DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
				node.add(node2);
			}
			//for
		}
		//__addX500PrincipalNode

		protected JPanel HolderPanel;
		protected Tree Tree;
		protected DefaultMutableTreeNode RootNode;
	}
	//Tab1Panel
}
