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
 * Certificate viewing panel. The static helper here renders extensions into a tree of JLabel
 * nodes.
 */
public class CertificateViewerPanel
	extends JPanel
	implements WithCertPathWizard
{	  
  
  /**
   * Icon set on the numbered node of critical extensions. It is shared by all calls and not
   * assigned in this method.
   */
  private static ImageIcon CRIT_EXT_ICON;
  
  private static ImageIcon NON_CRIT_EXT_ICON;
  
	/**
	 * Renders one X.509 extension into a Swing tree under parentnode. Three levels are built: a
	 * numbered node marked critical or non-critical, a name node with the OID, and the detail
	 * nodes collected in nodes. The OID is matched by exact string, and the first matching branch
	 * decides the rendering. Any OID that matches no branch falls through to the raw-value
	 * display.
	 */
	public static void AddExtensionNode(int n, String oid, boolean iscritical, byte[] oidrawvalue,
		X509Certificate certificate, DefaultMutableTreeNode parentnode, AppAssistant assistant)
	{
		AppAssistant ass = assistant;
		
		// One scratch buffer is shared by every branch and the final label code. Each use starts
		// with setLength(0), and dropping a reset would leak earlier text into the next label.
		StringBuffer sb = new StringBuffer();
		StringBuffer details = new StringBuffer();
		Vector nodes = null;
		
		// Both names default to the OID, so an unmatched extension is labelled by its OID alone.
		String s1 = oid;
		String s2 = oid;
		

		if(oid.equals("2.5.29.35"))
		{
			s1 = "AuthorityKeyIdentifier";
			s2 = ass.translateIt("kibocsátó kulcs azonosítója");
			
			// The fully qualified hu.telvilia.jce.provider.addendum.Util is a different class from
			// the imported Util (hu.telvilia.cryptosigno.api.Util). Check which one a call needs
			// before shortening a name.
			Vector v = hu.telvilia.jce.provider.addendum.Util.GetAuthorityKeyIdentifier(certificate);
			int n2 = v.size();
			
			if(n2 > 0)
			{
				nodes = new Vector();
				
				// Entries are rendered by type: byte[] as a key identifier, String as an issuer
				// name, BigInteger as a serial number. Entries of any other type are skipped
				// without a node.
				for(int idx = 0; idx < n2; idx++)
				{
					Object obj = v.elementAt(idx);
					
					if(obj instanceof byte[])
					{
						byte[] keyidentifier = (byte[])obj;
						String s = HexBin.Encode(keyidentifier);
						int m = s.length();
						sb.setLength(0);
						// bájtokra osztjuk a karakterláncot
						for(int i = 1; i <= m; i = i + 2)
						{
							sb.append(Util.Substr(s, i, 2));
							sb.append(" ");
						}
			
						DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kulcsazonosító")));
						DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
						node4.add(node5);
						
						nodes.add(node4);
					}
					else if(obj instanceof String)
					{
						String s = (String)obj;
						DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kibocsátó megnevezése")));
						DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(s));
						node4.add(node5);
						
						nodes.add(node4);
					}
					else if(obj instanceof BigInteger)
					{
						String s = obj.toString();
						DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("sorozatszám")));
						DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(s));
						node4.add(node5);
						
						nodes.add(node4);
					}
				}
			}
		}
		
		else if(oid.equals("2.5.29.14"))
		{
			s1 = "SubjectKeyIdentifier";
			s2 = ass.translateIt("tulajdonos kulcs azonosítója");
			
			byte[] keyidentifier = hu.telvilia.jce.provider.addendum.Util.GetSubjectKeyIdentifier(certificate);
			
			if(keyidentifier != null)
			{
				nodes = new Vector();
				String s = HexBin.Encode(keyidentifier);
				int m = s.length();
				sb.setLength(0);
				// bájtokra osztjuk a karakterláncot
				for(int i = 1; i <= m; i = i + 2)
				{
					sb.append(Util.Substr(s, i, 2));
					sb.append(" ");
				}
	
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kulcsazonosító")));
				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb.toString()));
				node4.add(node5);
				
				nodes.add(node4);
			}
		}
		
		else if(oid.equals("2.5.29.15"))
		{
			s1 = "KeyUsage";
			s2 = ass.translateIt("kulcshasználat");
			
			// Java returns null when the extension is absent. Indexes follow the KeyUsage bit
			// order, from digitalSignature at 0 to decipherOnly at 8, which is why the tooltip
			// names appear in this order. Bits beyond index 8 are not shown.
			boolean[] keyusage = certificate.getKeyUsage();
			
			if(keyusage != null)
			{
				nodes = new Vector();
				if(keyusage[0])
				{
					String s = ass.translateIt("digitális aláírás");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (digitalSignature)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[1])
				{
					String s = ass.translateIt("letagadhatatlanság");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (nonRepudiation)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[2])
				{
					String s = ass.translateIt("kulcs titkosítás");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (keyEncipherment)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[3])
				{
					String s = ass.translateIt("adat titkosítás");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (dataEncipherment)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[4])
				{
					String s = ass.translateIt("kulcs egyezmény");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (keyAgreement)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[5])
				{
					String s = ass.translateIt("tanúsítvány aláírása");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (keyCertSign)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[6])
				{
					String s = ass.translateIt("CRL aláírása");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (cRLSign)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[7])
				{
					String s = ass.translateIt("csak titkosítás");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (encipherOnly)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
				if(keyusage[8])
				{
					String s = ass.translateIt("csak visszafejtés");
					JLabel label = new JLabel(s);
					sb.setLength(0);
					sb.append(s);
					sb.append(" (decipherOnly)");
					label.setToolTipText(sb.toString());
		
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("2.5.29.16"))
		{
			s1 = "PrivateKeyUsagePeriod";
			s2 = ass.translateIt("magánkulcs használati időszak");
			
			Vector v = hu.telvilia.jce.provider.addendum.Util.GetPrivateKeyUsagePeriod(certificate);
			
			if(v.size() > 0)
			{
				nodes = new Vector();
				
				// A single date is shown without a start or end label, so the display does not say
				// which bound it is. Any count other than 1 or 2 leaves the extension with no
				// detail children.
				if(v.size() == 1)
				{
					Date date = (Date)v.elementAt(0);
					String s = Util.FormatDate(date);
					JLabel label = new JLabel(s);
					
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					
					nodes.add(node4);
				}
				else if(v.size() == 2)
				{
					Date date1 = (Date)v.elementAt(0);
					Date date2 = (Date)v.elementAt(1);
					
					JLabel label = new JLabel(ass.translateIt("kezdete"));
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(Util.FormatDate(date1)));
					node4.add(node5);
					nodes.add(node4);
					
					label = new JLabel(ass.translateIt("vége"));
					node4 = new DefaultMutableTreeNode(label);
					node5 = new DefaultMutableTreeNode(new JLabel(Util.FormatDate(date2)));
					node4.add(node5);
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("2.5.29.32"))
		{
			s1 = "CertificatePolicies";
			s2 = ass.translateIt("tanúsítvány irányelv");
			
			// The details buffer is cleared before the call. Nothing in this method reads it
			// afterwards.
			details.setLength(0);
			SortedMap mainmap = Util.GetCertificatePoliciesExtensionData(certificate, details);
			
			if(mainmap != null)
			{
				if(mainmap.size() > 0)
				{
					nodes = new Vector();
					// SortedMap keys come back in ascending string order. The "1.", "2." numbering
					// therefore follows the sorted policy OID text, not the order in the
					// certificate.
					Iterator mainit = mainmap.keySet().iterator();
					
					int i = 0;
					
					while(mainit.hasNext())
					{
						i++;
						
						// hitelesítési rend azonosítója
						String policyidentifier = (String)mainit.next();
						// azonosítójának megfelelő sztring
						String policyidentifierstring = policyidentifier;
						// anyPolicy is shown as its OID followed by the translated name and
						// "(anyPolicy)".
						if(policyidentifier.equals("2.5.29.32.0"))
						{
							sb.setLength(0);
							sb.append(policyidentifier);
							sb.append(" ");
							sb.append(ass.translateIt("bármely hitelesítési rend"));
							sb.append(" (anyPolicy)");
							policyidentifierstring = sb.toString();
						}
		
						// Policy numbering is 1-based.
						Object[] args = {i + ""};
						DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("{0}. hitelesítési rend", args)));
		
						DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("hitelesítési rend azonosító")));
						node4.add(node5);
						
						DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(policyidentifierstring));
						node5.add(node6);
						
						// tartalmaz-e minősítőket a hitelesítési rend
						SortedMap map = (SortedMap)mainmap.get(policyidentifier);
						if(map != null)
						{
							Iterator it = map.keySet().iterator();
							while(it.hasNext())
							{
								String policyqualifierid = (String)it.next();
								Object o = map.get(policyqualifierid);
								
								// szolgáltatási szabályzat elérhetőség
								if("1.3.6.1.5.5.7.2.1".equals(policyqualifierid) && o instanceof List)
								{
									
									List qualifier_list = (List)o;
									int nn = qualifier_list.size();
									
									for(int ii = 0; ii < nn; ii++)
									{
										String text = (String)qualifier_list.get(ii);
										node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("szolgáltatási szabályzat elérhetősége")));
										node4.add(node5);
										
										node6 = new DefaultMutableTreeNode(new JLabel(text));
										node5.add(node6);
									}
								}
								// felhasználói figyelmeztetés
								if("1.3.6.1.5.5.7.2.2".equals(policyqualifierid) && o instanceof List)
								{
									
									List qualifier_list = (List)o;
									int nn = qualifier_list.size();
									
									for(int ii = 0; ii < nn; ii++)
									{
										String text = (String)qualifier_list.get(ii);
										node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("felhasználói figyelmeztetés")));
										node4.add(node5);
										
										node6 = new DefaultMutableTreeNode(new JLabel(text));
										node5.add(node6);
									}
								}
							}
						}
						
						nodes.add(node4);
					}
				}
			}
		}
		
		else if(oid.equals("2.5.29.33"))
		{
			s1 = "PolicyMappings";
			s2 = ass.translateIt("szabályzat hozzárendelések");
			
			Vector v = hu.telvilia.jce.provider.addendum.Util.GetPolicyMappings(certificate);
			
			if(v.size() > 0)
			{
				nodes = new Vector();
				// The helper returns two parallel vectors: issuer domain policies at 0 and subject
				// domain policies at 1, paired by index. The second must be at least as long as
				// the first.
				Vector v1 = (Vector)v.elementAt(0);
				Vector v2 = (Vector)v.elementAt(1);
				
				int n2 = v1.size();
				
				for(int idx = 0; idx < n2; idx++)
				{
					String issuerdomainpolicy = (String)v1.elementAt(idx);
					String subjectdomainpolicy = (String)v2.elementAt(idx);
					
					Object[] args = {(idx + 1) + ""};
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("{0}. hozzárendelés", args)));
					
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kibocsátó tartománya")));
					node4.add(node5);
					
					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(issuerdomainpolicy));
					node5.add(node6);
					
					node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tulajdonos tartománya")));
					node4.add(node5);
					
					node6 = new DefaultMutableTreeNode(new JLabel(subjectdomainpolicy));
					node5.add(node6);
					
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("2.5.29.17"))
		{
			s1 = "SubjectAlternativeNames";
			s2 = ass.translateIt("tulajdonos alternatív neve");
			
			Collection c = null;
			
			try
			{
				c = certificate.getSubjectAlternativeNames();
			}
			catch(CertificateParsingException f)
			{
			}
			
			if(c != null)
			{
				if(c.size() > 0)
				{
					nodes = CreateAlternativeNameNodes(c, assistant);
				}
			}
		}
		
		else if(oid.equals("2.5.29.18"))
		{
			s1 = "IssuerAlternativeNames";
			s2 = ass.translateIt("kibocsátó alternatív neve");
			
			Collection c = null;
			
			try
			{
				c = certificate.getIssuerAlternativeNames();
			}
			catch(CertificateParsingException f)
			{
			}
			
			if(c != null)
			{
				if(c.size() > 0)
				{
					nodes = CreateAlternativeNameNodes(c, assistant);
				}
			}
		}
		
		else if(oid.equals("2.5.29.9"))
		{
			
			s1 = "SubjectDirectoryAttributes";
			s2 = ass.translateIt("tulajdonos nyilvántartási attribútumai");
			
			// This extension, like Name Constraints and the delta CRL point, gets a translated
			// name but only a raw-value display.
			nodes = CreateUnknownExtensionNodes(oidrawvalue);
		}
		
		else if(oid.equals("2.5.29.19"))
		{
			s1 = "BasicConstraints";
			s2 = ass.translateIt("alapvető típusmegkötések");
			
			// The Java API returns -1 for a non-CA and Integer.MAX_VALUE for a CA with no path
			// length limit. Any other value is the permitted path length.
			int basicconstraints = certificate.getBasicConstraints();
			
			nodes = new Vector();
			
			if(basicconstraints == -1)
			{
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tulajdonos típusa: végfelhasználó")));
				nodes.add(node4);
			}
			else if(basicconstraints == Integer.MAX_VALUE)
			{
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tulajdonos típusa: hitelesítés szolgáltató")));
				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tanúsítási útvonal hosszára megkötés nincs")));
				node4.add(node5);
				nodes.add(node4);
			}
			else
			{
				Object[] args = {basicconstraints + ""};
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tulajdonos típusa: hitelesítés szolgáltató")));
				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tanúsítási útvonal megengedett hossza:  {0}", args)));
				node4.add(node5);
				nodes.add(node4);
			}
		}
		
		else if(oid.equals("2.5.29.30"))
		{
			s1 = "NameConstraints";
			s2 = ass.translateIt("név megkötések");
			
			nodes = CreateUnknownExtensionNodes(oidrawvalue);
		}
		
		else if(oid.equals("2.5.29.36"))
		{
			s1 = "PolicyConstraints";
			s2 = ass.translateIt("szabályzat megkötések");
			
			Vector v = hu.telvilia.jce.provider.addendum.Util.GetPolicyConstraints(certificate);
			
			if(v.size() > 0)
			{
				nodes = new Vector();
				
				// Element 0 is requireExplicitPolicy and element 1 is inhibitPolicyMappings. The
				// value -1 marks a field as absent, and 0 is a real value that is shown. Both
				// fields reuse the same "skipped certificates" text.
				int requireExplicitPolicy = ((Integer)v.elementAt(0)).intValue();
				int inhibitPolicyMappings = ((Integer)v.elementAt(1)).intValue();
				
				if(requireExplicitPolicy > -1)
				{
					Object[] args = {requireExplicitPolicy + ""};
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kifejezett hitelesítési rend hiányában")));
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kihagyott tanúsítványok száma: {0}", args)));
					node4.add(node5);
					nodes.add(node4);
				}
				if(inhibitPolicyMappings > -1)
				{
					Object[] args = {inhibitPolicyMappings + ""};
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tiltott hitelesítési rend összerendelés miatt")));
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kihagyott tanúsítványok száma: {0}", args)));
					node4.add(node5);
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("2.5.29.37"))
		{
			s1 = "ExtendedKeyUsage";
			s2 = ass.translateIt("kibővített kulcshasználat");
			
			List list = null;
	
			try
			{
				list = certificate.getExtendedKeyUsage();
			}
			catch(CertificateParsingException f)
			{
			}
			
			if(list != null)
			{
				if(list.size() > 0)
				{
					nodes = new Vector();
					
					Iterator it = list.iterator();
					
					while(it.hasNext())
					{
						String id = (String)it.next();
						
						if(id.equals("2.5.29.37.0"))
						{
							// bármely
							sb.setLength(0);
							sb.append(ass.translateIt("bármely"));
							sb.append(" (2.5.29.37.0)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [anyExtendedKeyUsage]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.1"))
						{
							// szerver authentikáció
							sb.setLength(0);
							sb.append(ass.translateIt("szerver authentikáció"));
							sb.append(" (1.3.6.1.5.5.7.3.1)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [serverAuth]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.2"))
						{
							// kliens authentikáció
							sb.setLength(0);
							sb.append(ass.translateIt("kliens authentikáció"));
							sb.append(" (1.3.6.1.5.5.7.3.2)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [clientAuth]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.3"))
						{
							// kód aláírás
							sb.setLength(0);
							sb.append(ass.translateIt("kód aláírás"));
							sb.append(" (1.3.6.1.5.5.7.3.3)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [codeSigning]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.4"))
						{
							// biztonságos levelezés
							sb.setLength(0);
							sb.append(ass.translateIt("biztonságos levelezés"));
							sb.append(" (1.3.6.1.5.5.7.3.4)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [emailProtection]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.5"))
						{
							// IPsec végrendszer
							sb.setLength(0);
							sb.append(ass.translateIt("IPsec végrendszer"));
							sb.append(" (1.3.6.1.5.5.7.3.5)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [ipsecEndSystem]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.6"))
						{
							// IPsec csatorna
							sb.setLength(0);
							sb.append(ass.translateIt("IPsec csatorna"));
							sb.append(" (1.3.6.1.5.5.7.3.6)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [ipsecTunnel]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.7"))
						{
							// IPsec felhasználó
							sb.setLength(0);
							sb.append(ass.translateIt("IPsec felhasználó"));
							sb.append(" (1.3.6.1.5.5.7.3.7)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [ipsecUser]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.8"))
						{
							// időbélyeg aláírás
							sb.setLength(0);
							sb.append(ass.translateIt("időbélyeg aláírás"));
							sb.append(" (1.3.6.1.5.5.7.3.8)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [timeStamping]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("1.3.6.1.5.5.7.3.9"))
						{
							// OCSP válasz aláírás
							sb.setLength(0);
							sb.append(ass.translateIt("OCSP válasz aláírás"));
							sb.append(" (1.3.6.1.5.5.7.3.9)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [OCSPSigning]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else if(id.equals("0.4.0.2231.3.0"))
						{
							// bizalmi lista aláírás
							sb.setLength(0);
							sb.append(ass.translateIt("bizalmi lista aláírás"));
							sb.append(" (0.4.0.2231.3.0)");
							JLabel label = new JLabel(sb.toString());
							sb.append(" [tslSigning]");
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
						else
						{
							sb.setLength(0);
							sb.append(id);
							JLabel label = new JLabel(sb.toString());
							label.setToolTipText(sb.toString());
							DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
							
							nodes.add(node4);
						}
					}
				}
			}
		}
		
		else if(oid.equals("2.5.29.31"))
		{
			s1 = "CRLDistributionPoints";
			s2 = ass.translateIt("CRL elérési helyei");
			
			Vector v = Util.GetCRLDistributionPointsInVector(certificate, null);
			
			if(v.size() > 0)
			{
				nodes = new Vector();
				
				int n2 = v.size();
				
				for(int idx = 0; idx < n2; idx++)
				{
					String s = (String)v.elementAt(idx);
					JLabel label = new JLabel(s);
					DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("2.5.29.54"))
		{
			s1 = "InhibitAnyPolicy";
			s2 = ass.translateIt("bármely hitelesítési rend tiltása");
			
			int i = hu.telvilia.jce.provider.addendum.Util.GetInhibitAnyPolicy(certificate);
			
			// A value of -1 means the field is absent. A value of 0 is valid and is displayed.
			if(i > -1)
			{
				nodes = new Vector();
				
				JLabel label = new JLabel(i + "");
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(label);
				nodes.add(node4);
			}
		}
		
		else if(oid.equals("2.5.29.46"))
		{
			s1 = "DeltaCRLDistributionPoint";
			s2 = ass.translateIt("legfrissebb CRL elérési helye");
			nodes = CreateUnknownExtensionNodes(oidrawvalue);
		}
		
		else if(oid.equals("1.3.6.1.5.5.7.1.1") || oid.equals("1.3.6.1.5.5.7.1.11"))
		{
			// Authority and subject information access share one rendering and the same translated
			// title. A Hashtable holds one location per access method, and its iteration order is
			// unspecified, so entry order can vary between runs.
			Hashtable hash = null;
			
			if(oid.equals("1.3.6.1.5.5.7.1.1"))
			{
				s1 = "AuthorityInformationAccess";
				s2 = ass.translateIt("hitelesítési információ elérhetősége");
		
				hash = Util.GetAuthorityInformationAccess(certificate, null);
			}
			else
			{
				s1 = "SubjectInformationAccess";
				s2 = ass.translateIt("hitelesítési információ elérhetősége");
		
				hash = hu.telvilia.jce.provider.addendum.Util.GetSubjectInformationAccess(certificate, null);
			}
			
			if(hash.size() > 0)
			{
				nodes = new Vector();
				
				Iterator it = hash.keySet().iterator();
		
				while(it.hasNext())
				{
					String id = (String)it.next();
					String accesslocation = (String)hash.get(id);
					
					DefaultMutableTreeNode node4;
					
					if(id.equals("1.3.6.1.5.5.7.48.1"))
					{
						node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("OCSP szolgáltatás elérhetősége")));
					}
					else if(id.equals("1.3.6.1.5.5.7.48.2"))
					{
						node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("CA tanúsítványának kiállítója")));
					}
					else if(id.equals("1.3.6.1.5.5.7.48.3"))
					{
						node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("időbélyeg szolgáltatás elérhetősége")));
					}
					else if(id.equals("1.3.6.1.5.5.7.48.5"))
					{
						node4 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("szolgáltató nyilvántartása")));
					}
					else
					{
						node4 = new DefaultMutableTreeNode(new JLabel(id));
					}
					
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(accesslocation));
					node4.add(node5);
					
					nodes.add(node4);
				}
			}
		}
		
		else if(oid.equals("1.3.6.1.5.5.7.1.3"))
		{
			s1 = "QualifiedCertificateStatements";
			s2 = ass.translateIt("minősített tanúsítvány nyilatkozatok");
			
			// 1.3.6.1.5.5.7.1.3
			
			nodes = null;
			
			// 0.4.0.1862.1.1
			// minősített-e a tanúsítvány
			String id = hu.telvilia.jce.provider.addendum.Util.GetQcCompliance(certificate);
			if(id != null)
			{
				if(nodes == null)
				{
					nodes = new Vector();
				}
				
				StringBuffer sb1 = new StringBuffer();
				sb1.append(ass.translateIt("a tanúsítvány minősített"));
				sb1.append(" (0.4.0.1862.1.1)");
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
				
				nodes.add(node4);
			}
			
			// 0.4.0.1862.1.2
			// tranzakció maximális összege
			Vector vv = hu.telvilia.jce.provider.addendum.Util.GetQcLimitValue(certificate);
			
			if(vv.size() > 0)
			{
				if(nodes == null)
				{
					nodes = new Vector();
				}
	
				String currency = null;
				String currencystr = null;
				BigInteger amount = null;
				BigInteger exponent = null;
				
				// Element 0 is either an alphabetic currency String or a numeric BigInteger code.
				// Any other type would fail the cast.
				if(vv.elementAt(0) instanceof String)
				{
					currency = (String)vv.elementAt(0);
					currencystr = currency;
				}
				else
				{
					BigInteger currencycode = (BigInteger)vv.elementAt(0);
					// pénznem
					currency = currencycode.toString();
					// pénznem
					currencystr = "[" + currency + "]";
					if(currencycode.intValue() == 348)
					{
						// kiírjuk, hogy 'HUF'
						currencystr = "HUF";
					}
					else if(currencycode.intValue() == 978)
					{
						// kiírjuk, hogy 'EUR'
						currencystr = "EUR";
					}
				}
	
				// Elements 1 and 2 are only taken when they are BigInteger. Otherwise the matching
				// field stays null and its child node is omitted.
				if(vv.elementAt(1) instanceof BigInteger)
				{
					// érték mantissza 
					amount = (BigInteger)vv.elementAt(1);
				}
	
				if(vv.elementAt(2) instanceof BigInteger)
				{
					// érték kitevője 
					exponent = (BigInteger)vv.elementAt(2);
				}
				
				// The limit is mantissa × 10^exponent, built by repeated multiplication. For
				// example, mantissa 5 and exponent 3 give 5000. A zero or negative exponent leaves
				// the mantissa unscaled. If the exponent is missing, the exception is raised after
				// tranvalue already holds the mantissa, so the mantissa alone is shown. If the
				// mantissa is missing and the exponent is at least 1, tranvalue ends up null.
				BigInteger tranvalue = null;
				
				try
				{
					tranvalue = amount;
					int m = exponent.intValue();
					for(int j = 1; j <= m; j++)
					{
						tranvalue = tranvalue.multiply(new BigInteger("10"));
					}
				}
				catch(Exception f)
				{
				}
				
				StringBuffer sb1 = new StringBuffer();
				sb1.append(ass.translateIt("tranzakció értékhatár összege"));
				// When no value could be computed, the header keeps only the title and the OID.
				if(tranvalue != null)
				{
					sb1.append(": ");
					sb1.append(tranvalue);
					sb1.append(" ");
					sb1.append(currencystr);
				}
				sb1.append(" ");
				sb1.append("(0.4.0.1862.1.2)");
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
				
				// The child nodes show the raw currency field, not the HUF/EUR form used in the
				// header. A numeric code other than 348 or 978 appears in the header wrapped in
				// brackets, as "[840]".
				if(currency != null)
				{
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("pénznem")));
					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(currency));
					node5.add(node6);
					node4.add(node5);
				}
				
				if(amount != null)
				{
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("mantissza")));
					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(amount + ""));
					node5.add(node6);
					node4.add(node5);
				}
	
				if(exponent != null)
				{
					DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("exponens")));
					DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(exponent + ""));
					node5.add(node6);
					node4.add(node5);
				}
	
				nodes.add(node4);
			}
			
			// 0.4.0.1862.1.3
			BigInteger retentionperiod = hu.telvilia.jce.provider.addendum.Util.GetQcRetentionPeriod(certificate);
			if(retentionperiod != null)
			{
				if(nodes == null)
				{
					nodes = new Vector();
				}
				
				StringBuffer sb1 = new StringBuffer();
				sb1.append(ass.translateIt("kibocsátáshoz kapcsolódó dokumentumok megőrzési ideje"));
				sb1.append(" (0.4.0.1862.1.3)");
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
	
				sb1 = new StringBuffer();
				// The retention period is read as a number of years after the certificate expires.
				Object[] args = {retentionperiod + ""};
				sb1.append(ass.translateIt("a tanúsítvány lejártát követő {0} év", args));
				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
				node4.add(node5);
	
				nodes.add(node4);
			}
	
			// 0.4.0.1862.1.4
			id = hu.telvilia.jce.provider.addendum.Util.GetQcSSCD(certificate);
			if(id != null)
			{
				if(nodes == null)
				{
					nodes = new Vector();
				}
				
				StringBuffer sb1 = new StringBuffer();
				sb1.append(ass.translateIt("a magánkulcsot Biztonságos Aláíró Eszköz tárolja"));
				sb1.append(" (0.4.0.1862.1.4)");
				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(sb1.toString()));
				
				nodes.add(node4);
			}
		}
		
		else if(oid.equals("1.3.6.1.5.5.7.48.1.5"))
		{
			s1 = "id-pkix-ocsp-nocheck";
			s2 = ass.translateIt("az OCSP válaszadó tanúsítvány visszavonás ellenőrzése nem szükséges");
			
			nodes = new Vector();
			
			// These two nodes form a single sentence split across two rows.
			JLabel label = new JLabel(ass.translateIt("az OCSP válaszadó tanúsítványt annak érvényességi időtartamára"));
			nodes.add(new DefaultMutableTreeNode(label));
			label = new JLabel(ass.translateIt("érvényesnek lehet tekinteni"));
			nodes.add(new DefaultMutableTreeNode(label));
		}
		
		else
		{
			// ismeretlen kiterjesztés: a nyers érték megjelenítése
			nodes = CreateUnknownExtensionNodes(oidrawvalue);
		}
		
		Object[] args = {n + ""};
		JLabel label;
		
		if(iscritical)
		{
			label = new JLabel(ass.translateIt("{0}. kritikus kiterjesztés", args));
			label.setIcon(CRIT_EXT_ICON);
		}
		else
		{
			label = new JLabel(ass.translateIt("{0}. nem kritikus kiterjesztés", args));
			label.setIcon(NON_CRIT_EXT_ICON);
		}
		
		// The numbered node is attached to parentnode before its children exist, so parentnode
		// gains exactly one child per call whatever the extension holds.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
		parentnode.add(node);
		
		// megjelenítjük a kiterjesztést
		sb.setLength(0);
		sb.append(s2);
		sb.append(" (");
		sb.append(oid);
		sb.append(")");
		label = new JLabel(sb.toString());
		
		// az objektumazonosító a szöveg tooltipjébe kerül
		sb.setLength(0);
		sb.append(s1);
		sb.append(", ");
		sb.append(oid);
		label.setToolTipText(sb.toString());
		
		DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
		node.add(node2);
		
		// A null or empty nodes leaves the extension with only its name node. This is how absent
		// data, parse failures and empty helper results all end up displayed.
		if(nodes != null)
		{
			int n2 = nodes.size();
			
			if(n2 > 0)
			{
				for(int idx = 0; idx < n2; idx++)
				{
					node2.add((DefaultMutableTreeNode)nodes.elementAt(idx));
				}
			}
		}
	}
	
}
