package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.cert.CERT_;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.InputTextArea;
import telvilia.gui.PopupMenu;
import telvilia.util.UTIL_;

public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {

	protected static Log LOGGER = LogFactory.getLog(
			"hu.telvilia.cryptosigno.app.common.gui.CertificateViewerPanel");

	protected static ImageIcon CERTIFICATE_ICON;

	private static ImageIcon RED_ICON;

	protected AppAssistant Assistant;

	protected ConfigManager ConfigManager;

	protected static class Tab1Panel extends JPanel {

		/** holder panel */
		protected JPanel HolderPanel;

		/** a kiválasztható fa */
		protected Tree Tree;

		/** parents */
		private final CertificateViewerPanel owner;

		private Vector __createAlternativeNameNodes(Collection c) {

			Vector nodes = new Vector();

			for (Iterator it = c.iterator(); it.hasNext(); ) {

				List list = (List) it.next();

				// Each entry is a two-element list. It holds an Integer type tag, then either a
				// String or, for otherName, DER bytes.
				int i = (Integer) list.get(0);

				/*
				Integer,
					other name: 0
					rfc822name: 1
					DNS: 2
					x400: 3
					directory: 4
					edi: 5
					uri:6
					ip: 7
					registeredID: 8
				the name,
					other: DER-encoded value of the AnotherName
					rest: A String representation of the value
				*/
				Object o= list.get(1);
				String s = "";
				if ( o instanceof String ) {
					s = (String) o;
				} else {
					// Non-string values are dumped as ASN.1 on a single space-separated line.
					byte[] data = (byte[]) o;
					s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(data, " ");
				}

				// Unknown type tags keep this empty label but still get their value as a child.
				DefaultMutableTreeNode labelNode = new DefaultMutableTreeNode(new JLabel(""));
				if ( i == 0 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("egyéb név (otherName)")));
				} else if ( i == 1 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("e-mail cím (rfc822Name)")));
				} else if ( i == 2 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("DNS név (dNSName)")));
				} else if ( i == 3 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("X400 cím (x400Address)")));
				} else if ( i == 4 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("nyilvántartási név (directoryName)")));
				} else if ( i == 5 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("EDI név (ediPartyName)")));
				} else if ( i == 6 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("URI (uniformResourceIdentifier)")));
				} else if ( i == 7 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("IP cím (iPAddress)")));
				} else if ( i == 8 ) {
					labelNode = new DefaultMutableTreeNode(
							new JLabel(owner.Assistant.translateIt("regisztrált azonosító (registeredID)")));
				}
				DefaultMutableTreeNode textNode = new DefaultMutableTreeNode(new JLabel(s));
				labelNode.add(textNode);

				nodes.add(labelNode);

			}

			return nodes;
		}

		private Vector __createUnknownExtensionNodes(byte[] value) {

			Vector nodes = new Vector();

			// StringTokenizer treats each character as a delimiter. So a '|' inside the dumped
			// text also splits it, and empty lines are dropped.
			String lineseparator = "|||||";
			String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(value, lineseparator);
			StringTokenizer stok = new StringTokenizer(s);
			while (stok.hasMoreTokens()) {
				String temp = stok.nextToken(lineseparator);
				DefaultMutableTreeNode labelNode = new DefaultMutableTreeNode(new JLabel(temp));
				nodes.add(labelNode);
			}

			return nodes;
		}

		public void updateUI() {
			super.updateUI();
			// Swing calls updateUI during construction, before Tree exists, so the null check is
			// required.
			if ( Tree != null) {
				Tree.updateUI();
				// The renderer is set again after the UI update so the certificate icon stays in
				// use.
				Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
				Dimension screensize =
					java.awt.Toolkit.getDefaultToolkit().getScreenSize();
				// The maximum width is half the screen width; for example, 1920 gives 960.
				int x = screensize.width * 50 / 100;
				Dimension d = HolderPanel.getMaximumSize();
				d.width = x;
				HolderPanel.setMaximumSize(d);
				revalidate();
				repaint();
			}
		}

	}

	/** Panel, amely a tanúsítványt szöveges formában jeleníti meg */
	protected static class Tab2Panel extends JPanel {

		/** a szöveges terület */
		protected InputTextArea CertificateTextArea;

		/** parents */
		private final CertificateViewerPanel owner;

		Tab2Panel(CertificateViewerPanel owner) {
			super(new BorderLayout());
			this.owner = owner;
			CertificateTextArea = new InputTextArea(
						this.owner.Assistant, this.owner.Assistant.translateIt("Tanúsítvány"));
				// The text area is view-only; clear() and setCertificate() are the only writers.
				CertificateTextArea.customizeToViewOnly();
				add(CertificateTextArea, BorderLayout.CENTER);
		}

		protected void clear() {
			CertificateTextArea.setText("");
		}

		protected void setCertificate(X509Certificate certificate) {
			CertificateTextArea.setText(Util.CertificateToString(certificate));
		}

	}

	/** Panel, amely a tanúsítvány ASN.1 dumpját jeleníti meg */
	protected static class Tab3Panel extends JPanel {

		/** a szöveges terület */
		protected InputTextArea CertificateTextArea;

		/** parents */
		private final CertificateViewerPanel owner;

		Tab3Panel(CertificateViewerPanel owner) {
			super(new BorderLayout());
			this.owner = owner;
			CertificateTextArea = new InputTextArea(
						this.owner.Assistant, this.owner.Assistant.translateIt("Tanúsítvány"));
				CertificateTextArea.customizeToViewOnly();
				add(CertificateTextArea, BorderLayout.CENTER);
		}

		protected void clear() {
			CertificateTextArea.setText("");
		}

		protected void setCertificate(X509Certificate certificate) {
			// The ASN.1 dump uses CRLF line breaks so it displays line by line.
			String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(certificate, UTIL_.CRLF);
			CertificateTextArea.setText(s);
		}

	}

	/**
	 * A tanúsítási útvonalat fában megjelenítő panel.
	 */
	public static class CertificationPathPanel extends JPanel {

		/**
		 * a tanúsítvány kiválasztásakor küldött property neve
		 */
		public static final String PROPERTY_CERTIFICATE_SELECTED = "CERTIFICATE_SELECTED";

		protected AppAssistant Assistant;

		protected ConfigManager ConfigManager;

		protected CertificateViewerPanel viewerPanel;

		/** holder panel */
		protected JPanel HolderPanel;

		/** a fa gyökere */
		protected DefaultMutableTreeNode RootNode;

		/** a fa */
		protected Tree Tree;

		/**
		 * @param assistant
		 * @param configmanager
		 */
		public CertificationPathPanel(AppAssistant assistant, ConfigManager configmanager) {
			super(new BorderLayout());
			this.Assistant = assistant;
			this.ConfigManager = configmanager;
		}

		/**
		 * @param assistant
		 * @param configmanager
		 * @param viewer
		 */
		public CertificationPathPanel(AppAssistant assistant, ConfigManager configmanager,
				CertificateViewerPanel viewer) {
			this(assistant, configmanager);
			this.viewerPanel = viewer;
		}

		/**
		 * törli a fát és minden mást, ami ebben a panelben van.
		 */
		protected void clear() {
			// Fields are nulled so that updateUI skips the tree until the next setCertificate.
			RootNode = null;
			Tree = null;
			HolderPanel = null;
			removeAll();
			revalidate();
			repaint();
		}

		/**
		 * Beállítja a tanúsítványt, és felépíti a tanúsítási útvonal fáját.
		 */
		protected void setCertificate(X509Certificate certificate) {

			final AppAssistant ass = Assistant;

			// The previous tree, holder and components are dropped before each rebuild.
			clear();

			int rowSlots = 1;

			/**
			 * az éppen feldolgozott tanúsítvány
			 */
			X509Certificate cert = null;

			final StringBuffer sb = new StringBuffer();

			try {
				final A2ApiControl control = ConfigManager.getControl();

				try {

					/**
					 * itt lesz eltárolva a tanusítványok
					 */
					X509Certificate rootcert = null;
					List list = new ArrayList();
					List errorlist = new ArrayList();
					Throwable t = new Throwable();

					/**
					 * a visszavonás-ellenőrzés kihagyásának eredeti beállítása
					 */
					final boolean bypassrevocationcheck =
						control.serviceGetBypassRevocationCheckEnabled();
					boolean changedbypassrevocationcheck = false;

					try {

						CertPathBuilderAndValidatorResult certpathresult = null;

						if ( LOGGER.isDebugEnabled() ) {

							// sb is shared. It is reused here for the debug text and later for
							// cause lines.
							sb.setLength(0);
							sb.append("CertificateViewerPanel$CertificationPathPanel.setCertificate called on ");
							sb.append(viewerPanel);
							sb.append(", certpathwizard=").append(
									viewerPanel == null ? null : viewerPanel.getCertPathWizard());

							LOGGER.debug(sb.toString());

						} // if

						// A wizard result is preferred. The checker fallback runs when there is no
						// viewer, no wizard, or the wizard returns null.
						if ( viewerPanel != null && viewerPanel.getCertPathWizard() != null ) {
							certpathresult = viewerPanel.getCertPathWizard().buildAndValidateCertPath(certificate);
						} // if

						if ( certpathresult == null ) {

							/**
							 *  nincs eredmény, ezért a visszavonás-ellenőrzést
							 *  ideiglenesen kikapcsoljuk.
							 */
							control.serviceSetBypassRevocationCheckEnabled(true);
							changedbypassrevocationcheck = true;

							/**
							 * a not before + 1 perc lesz a certpath.validity.
							 */
							final Calendar calendar = new GregorianCalendar();
							calendar.setTime(certificate.getNotBefore());
							calendar.add(Calendar.MINUTE, 1);
							final Date date = calendar.getTime();

							final CertificateChecker certificatechecker = control.serviceGetCertificateChecker();

							certpathresult = certificatechecker.buildAndValidateCertPath(certificate, date,
									-1);

						} // if

						/**
						 * az útvonal tanúsítványai és a megbízható gyökér
						 */
						final CertPath certpath = certpathresult.getBuilderResult().getCertPath();
						list = certpath.getCertificates();
						rootcert = certpathresult.getTrustAnchor().getTrustedCert();

					} catch (CertPathBuilderException e) {
						t = e;
						errorlist.add(t);
						LOGGER.debug(
								"CertificateViewerPanel$CertificationPathPanel.setCertificate got CertPathBuilderException",
								e);
					} catch (CertPathValidatorException e) {
						t = e;
						errorlist.add(t);
						LOGGER.debug(
								"CertificateViewerPanel$CertificationPathPanel.setCertificate got CertPathValidatorException",
								e);
					} finally { // try
						/**
						 * ha kell, visszaállítok.
						 */
						if ( changedbypassrevocationcheck ) {
							control.serviceSetBypassRevocationCheckEnabled(bypassrevocationcheck);
						} // if
					} // finally
					/**
					 *  itt ellenőrzöm le, hogy lejárt, vagy
						még nem érvényes, ezt itt mutatom meg.
					 */
					try {
						// This check uses the current time, independent of the shifted validation
						// date above. Its outcome is only added as a message to errorlist.
						certificate.checkValidity();
					} catch (CertificateExpiredException e) {
						errorlist.add(ass.translateIt("A tanúsítvány lejárt."));
					} catch (CertificateNotYetValidException e) {
						errorlist.add(ass.translateIt("A tanúsítvány még nem érvényes."));
					}

					/**
					 * önaláírt tanúsítványnál az útvonal üres, a gyökér maga a tanúsítvány.
					 */
					if ( CommonUtils.IsSelfSigned(certificate) ) {
						list = new ArrayList();
						rootcert = certificate;
					}

					/**
					 * a lánc tömbje: az útvonal tanúsítványai, a végén a gyökér.
					 */

					final int n = list.size();
					// There is one slot per path certificate plus one for the root. For example, a
					// leaf and an intermediate give a length of 3. An empty path gives a length of
					// 1.
					final X509Certificate[] certchain = new X509Certificate[n + 1];

					/**
					 * feltöltöm a láncot.
					 */
					{
						Object o;
						Iterator it = list.iterator();
						int i = 0;
						while (it.hasNext()) {
							o = it.next();
							cert = (X509Certificate) o;
							certchain[i++] = cert;
						} // while
						certchain[i] = rootcert;
						cert = rootcert;
						/**
						 * ha egy tanusítványos tanusítványlánc jön
						 */
						if ( list.size() == 0 ) {
							certchain[0] = certificate;
							cert = certificate;
						} // if
					} // scope fastruktúra

					HolderPanel = new JPanel(new BorderLayout());

					/**
					 * a fa gyökere a lánc gyökértanúsítványa.
					 */
					RootNode = new DefaultMutableTreeNode(cert);

					Tree = new Tree(Assistant.getApp(), RootNode, HolderPanel);
					Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
					DefaultMutableTreeNode parentnode = RootNode;
					{
						DefaultMutableTreeNode node;
						int j = 0;
						// The root is the tree root. The path is then walked from its last element
						// back to index 0, so certchain[0] ends up as the deepest node and
						// parentnode ends at it.
						for (int i = n - 1; i >= 0; i--) {
							cert = certchain[i];
							j++;
							node = new DefaultMutableTreeNode(cert);
							parentnode.add(node);
							parentnode = node;
						} // for
					}

					/**
					 * zárjuk le a hibajelzéseket.
					 */

					if ( errorlist.size() > 0 ) {

						JLabel label;
						DefaultMutableTreeNode node;
						DefaultMutableTreeNode granpanode;
						Iterator it = errorlist.iterator();
						Object o;

						while (it.hasNext()) {

							o = it.next();

							if ( o instanceof String ) {

								final String error = (String) o;
								label = new JLabel(error);
								label.setIcon(RED_ICON);
								node = new DefaultMutableTreeNode(label);
								// Error nodes hang under the deepest certificate node, or under
								// the root when the path is empty.
								parentnode.add(node);

							} else if ( o instanceof Throwable ) {

								t = (Throwable) o;

								/**
								 * alaphelyzetben ezek adnak lehetséges hibát
								 */
								String error = null;
								if ( t instanceof CertPathBuilderException ) {
									error = ass.translateIt("A tanúsítási útvonal nem építhető fel.");
								} else if ( t instanceof CertPathValidatorException ) {
									error = ass.translateIt("A tanúsítási útvonal nem érvényesíthető.");
								} else {
									error = new StringBuffer().append(t.getClass().getName())
										.append(": ").append(t.getMessage()).toString();
								} // if

								label = new JLabel(error);
								label.setIcon(RED_ICON);
								node = new DefaultMutableTreeNode(label);
								parentnode.add(node);

								/**
								 * a kivétel-lánc kibontása.
								 */
								TreeMap causemap = new TreeMap();
								Vector causevector = new Vector();
								{
									Throwable lastcause = t;
									while ( lastcause != null ) {
										causevector.addElement(lastcause);
										causemap.put(lastcause.getClass().getName(), lastcause);
										lastcause = lastcause.getCause();
									} // while
								} // scope

								Throwable origcause = null;
								if ( causevector.size() > 1 ) {
									origcause = (Throwable) causevector.elementAt(causevector.size() - 1);
								} // if

								granpanode = node;
								if ( causevector.size() > 1 ) {
									Throwable cause;
									// The cause chain starts at index 1 because index 0 is the
									// exception already shown above. Each cause is nested under
									// the previous one, so the original cause is the deepest node.
									for (int j = 1, m = causevector.size(); j < m; j++) {
										cause = (Throwable) causevector.elementAt(j);
										sb.setLength(0);
										sb.append(cause.getClass().getName());
										if ( !Util.Empty(cause.getMessage()) ) {
											sb.append(": ");
											sb.append(cause.getMessage());
										} // if
										// The line text in sb is passed on before it becomes the
										// label.
										viewerPanel.HandleThrowable(ass, sb, cause);
										label = new JLabel(sb.toString());
										label.setIcon(RED_ICON);
										node = new DefaultMutableTreeNode(label);
										granpanode.add(node);
										granpanode = node;
									} // for
								} // if

							} // if

						} // while

					} // if

					add(HolderPanel, BorderLayout.CENTER);

					Tree.refreshView();

					/* a kibontás után ebből lesz a sorok száma */
					int i = -1;
					if ( (certchain.length > 1)
							|| errorlist.size() > 0 ) {
						// The tree is hidden during expansion so that intermediate states are not
						// painted.
						Tree.setVisible(false);
						// getRowCount() grows as rows expand, so this loop also opens every nested
						// row. When it ends, i holds the final row count.
						for (i = 0; i < Tree.getRowCount(); i++) {
							Tree.expandRow(i);
						} // for
						Tree.setVisible(true);
						Tree.repaint();
					} // if

					/*
					 * itt állítom be a kijelölési helyeket.
					 */

					Tree.addTreeSelectionListener(new TreeSelectionListener() {
						public void valueChanged(TreeSelectionEvent e) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)
								Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							} // if
							// Only certificate nodes fire the event; error label nodes are
							// ignored. With a null old value, every certificate selection fires.
							if ( getSelectedCertificate() != null ) {
								firePropertyChange(PROPERTY_CERTIFICATE_SELECTED, null,
										getSelectedCertificate());
							} // if
						} // valueChanged
					})
					;

					// rowSlots is the expanded row count. It is -1 when nothing was expanded,
					// which gives a height of 0, and it stays 1 when an exception was caught.
					rowSlots = i;

					final PopupMenu popupmenu = new PopupMenu();

					JMenu savemenu = new JMenu(ass.translateIt("mentés"));
					JMenuItem menuitem = new JMenuItem(ass.translateIt("bináris formában"));
					menuitem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DefaultMutableTreeNode node =
								(DefaultMutableTreeNode) Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							}
							if ( getSelectedCertificate() != null && viewerPanel != null) {
								JDialog dialog = null;
								// The save dialog gets a parent only when the enclosing dialog is
								// a JDialog; otherwise it gets null.
								final Dialog d = AppAssistant.GetParentDialog(CertificationPathPanel.this);
								if ( d instanceof JDialog ) {
									dialog = (JDialog) d;
								}
								XMLTreeViewerPanel.DialogDoSave(dialog,
										ass.getApp(), viewerPanel, null, null, getSelectedCertificate(),
										false);
							} // if
						}
					})
					;
					savemenu.add(menuitem);

					menuitem = new JMenuItem(ass.translateIt("BASE64 formában"));
					menuitem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DefaultMutableTreeNode node =
								(DefaultMutableTreeNode) Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							}
							if ( getSelectedCertificate() != null && viewerPanel != null) {
								JDialog dialog = null;
								final Dialog d = AppAssistant.GetParentDialog(CertificationPathPanel.this);
								if ( d instanceof JDialog ) {
									dialog = (JDialog) d;
								}
								XMLTreeViewerPanel.DialogDoSave(dialog,
										ass.getApp(), viewerPanel, null, null, getSelectedCertificate(),
										true);
							} // if
						}
					})
					;
					savemenu.add(menuitem);

					popupmenu.add(savemenu);


					menuitem = new JMenuItem(ass.translateIt("másolás vágólapra"));
					menuitem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {

							DefaultMutableTreeNode node =
								(DefaultMutableTreeNode) Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							}

							if ( getSelectedCertificate() != null && viewerPanel != null) {
								try {

									/** melyik tanúsítvány */
									final String text = CERT_.ToRFC1421String(getSelectedCertificate());

									/* a vágólap */
									final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

									final Transferable transferable = new StringSelection(text);

									/* rateszolés */
									clipboard.setContents(transferable, null);

									/* üzenet */
									final Object[] args = {text};
									final String message = ass.translateIt("Vágólapra másolva:|{0}", args);
									ass.normalAppMessage(CertificationPathPanel.this, message);

								} catch (Throwable t) {
									// Clipboard or message failures go to the config manager
									// instead of escaping the listener.
									ConfigManager.handleThrowable(CertificationPathPanel.this, t);
								} // try

							} // if

						} // actionPerformed
					})
					;
					popupmenu.add(menuitem);

					Tree.addMouseListener(new MouseAdapter() {
						// Both press and release are checked because the popup trigger event
						// differs between platforms.
						public void mousePressed(MouseEvent e) {
							if ( e.isPopupTrigger() ) {
								showPopupMenu(popupmenu, e);
							}
						}
						public void mouseReleased(MouseEvent e) {
							if ( e.isPopupTrigger() ) {
								showPopupMenu(popupmenu, e);
							}
						}
					})
					;

					Tree.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if ( e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU ) {
								// For the context-menu key, the min and lead selection rows are
								// compared, and the menu opens at the tree origin.
								showPopupMenu(popupmenu,
										Tree.getMinSelectionRow(), Tree.getLeadSelectionRow(),0,0);
							}
						}
						public void keyReleased(KeyEvent e) {
							if ( e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU ) {
								showPopupMenu(popupmenu,
										Tree.getMinSelectionRow(), Tree.getLeadSelectionRow(),0,0);
							}
						}
					})
					;

				} finally {
				} // try/finally

			} catch (Throwable t) {
				// Any other failure, including the checker's, is reported here. The panel then
				// keeps its minimum height of two rows.
				ConfigManager.handleThrowable(this, t);
			} // try/catch

			JLabel label = new JLabel("X");
			Dimension d = super.getMinimumSize();
			// The minimum height is one label height per row, plus one. For example, 4 rows at 16
			// px give 80 px.
			d.height = (rowSlots+1)  * label.getPreferredSize().height;
			setMinimumSize(d);

			revalidate();
			repaint();

		}

		protected void showPopupMenu(PopupMenu popupmenu, MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			int jj = Tree.getMinSelectionRow();
			int ii = Tree.getRowForLocation(e.getX(),e.getY());
			showPopupMenu(popupmenu, ii, jj, x, y);
		}

		protected void showPopupMenu(PopupMenu popupmenu, int i, int j, int x, int y) {
			// The menu opens only when the clicked row is the selected row and it holds a
			// certificate.
			if ( j != -1 && j == i ) {
				if ( getSelectedCertificate() != null ) {
					popupmenu.show(Tree, x, y);
				} // if
			}
		}

		/**
		 * @return aktuálisan kiválasztott tanúsítvány, ha van, egyébként null.
		 */
		public X509Certificate getSelectedCertificate() {
			// This returns null for no selection and for error nodes. Tree must already exist, so
			// it may only be called after setCertificate.
			DefaultMutableTreeNode node =
				(DefaultMutableTreeNode) Tree.getLastSelectedPathComponent();
			if ( node == null ) {
				return null;
			}
			final Object o = node.getUserObject();
			if ( o instanceof X509Certificate  ) {
				final X509Certificate cert = (X509Certificate) o;
				return cert;
			}
			return null;
		}

		public void updateUI() {
			super.updateUI();
			// Swing calls updateUI during construction, before Tree exists, so the null check is
			// required.
			if ( Tree != null) {
				Tree.updateUI();
				// The renderer is set again after the UI update so the certificate icon stays in
				// use.
				Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
				Dimension screensize =
					java.awt.Toolkit.getDefaultToolkit().getScreenSize();
				// The maximum width is half the screen width; for example, 1920 gives 960.
				int x = screensize.width * 50 / 100;
				Dimension d = HolderPanel.getMaximumSize();
				d.width = x;
				HolderPanel.setMaximumSize(d);
				revalidate();
				repaint();
			}
		}

	}

}
