package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureVerificationResult;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLVerifyContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;
import hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromZip;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.FileChooser;
import telvilia.gui.InputTextArea;
import telvilia.util.UTIL_;

public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener {

	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui." + XMLSigVerifierPanel.class.getSimpleName());
	
	protected static ImageIcon SIGVER_RED_ICON;
	protected static ImageIcon SIGVER_YELLOW_ICON;
	protected static ImageIcon SIGVER_GREEN_ICON;
	
	private static InputTextArea TEXT_AREA = null;
	private static ActionListener TEXT_AREA_ACTION_LISTENER = null;
	
	// ------------------------------------------------------------------------------------------
	
	private static int BRANCH_NODE_LABEL_SIZE_PLUS = 4;
	
	protected FileChooser FileChooser;
	protected XMLVerifyContext VerifyContext;
	protected DialogModalWait ModalDialog;
	protected DefaultMutableTreeNode RootNode;
	protected Tree Tree;
	protected boolean SignedContentIsNotEncryptedHint;
	
	
	// ------------------------------------------------------------------------------------------
	
	public static class SignedReferenceLabel extends JLabel { 
	
		protected String URI;
		
		public SignedReferenceLabel(String uri) {
			super(uri);
			this.URI = uri;
		}
		
		public String getURI()	{ return URI; }

		
		public String getReferencedId()	{
			String id = null;
			// Null for any URI not starting with "#"; callers treat null as "nothing to show".
			if (URI.startsWith("#")) {
				id = Util.Substr(URI,2);
			}
			
			return id;
		}

	} // class SignedReferenceLabel

	
	
	// ------------------------------------------------------------------------------------------
	
	public static class Level {
		
		/**
		 * The depth starts at 1 and the mode at parallel; the mode changes only through
		 * setParallel and setCounter.
		 */
		private int Value = 1;
		private boolean IsParallel = true;
		
		public void increment() {
			this.Value++;
		}
		
		public void decrement() {
			this.Value--;
		}
		
		public int getValue() {
			return Value;
		}
		
		public boolean isParallel() {
			return IsParallel;
		}
		
		public boolean isCounter() {
			return !IsParallel;
		}
		
		public void setParallel() {
			this.IsParallel = true;
		}
		
		public void setCounter() {
			this.IsParallel = false;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			
			sb.append("Level: ");
			sb.append(Value);
			
			sb.append(" ");
			if (isParallel()) {
				sb.append("(parallel)");
			} else {
				sb.append("(counter)");
			}
			
			return sb.toString();
		}
	} // class Level

	
	// ------------------------------------------------------------------------------------------
	protected void doSaveSignedObject(final SignedObject signedobject) {

		final AppAssistant assistant = getAssistant();
		String outputfilename = signedobject.getFileName();
		
		boolean found = false;

		Vector resolvers = null;

		boolean isencrypted = false;
		
		// used for SignedObject.isDetached()==true case
		final ArrayList zipresolvers = new ArrayList();
		
		try {
			
						
			// Search directories are consulted only for detached content, and only after no ZIP
			// resolver held the file.
			Vector searchdirectories = getVerifyContext().getSearchDirectories();
			int n = searchdirectories.size();

			File inputfile = null;
			long inputlength = 0;
			InputStream inputStream = null;

			String dirname = null;

			// Detached content is looked up in two sources, ZIP resolvers first and then the
			// search directories. The first match wins and its stream is saved; if neither finds
			// it, the method returns without any message.
			if (signedobject.isDetached()) {
			
				// 1. we try to resolve the file-ref using the ZIP resolvers
								
				if (!found) {
					resolvers = VerifyContext.getReferenceResolvers();
					int resolverCount = resolvers.size();
					for (int j=0; j<resolverCount; j++) {
						ReferenceResolver resolver = (ReferenceResolver)resolvers.elementAt(j);
						if (resolver instanceof ReferenceResolverFromZip) {
							ReferenceResolverFromZip zipresolver = (ReferenceResolverFromZip)resolver;
							// Every ZIP resolver scanned up to the match is kept so the save
							// callback can dispose of it once the save has finished.
							zipresolvers.add(zipresolver);
							
							if (zipresolver.containsFileWithName(signedobject.getFileName())) {
								found = true;
								inputStream = zipresolver.getInputStream(signedobject.getFileName());
								// The length comes from available() on the freshly opened stream,
								// before the encryption probe has read anything from it.
								inputlength = inputStream.available();
	
								isencrypted = false;
								// The encryption probe consumes bytes, so the stream is closed and
								// reopened to make the save start at the first byte. When the hint
								// is set, the probe is skipped and the content counts as not
								// encrypted.
								if (!SignedContentIsNotEncryptedHint) {
									isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
									inputStream.close(); 
	
									inputStream = zipresolver.getInputStream(signedobject.getFileName());
								}
	
								break;
							}
						}
					}
				}
								
				
				// 2. we try to resolve the file-ref in the search directories
				if (!found) {
					for (int i=0; i<n; i++) {
						dirname = (String)searchdirectories.elementAt(i);
						// A name that would lead outside the directory gives null and is treated
						// like a missing file.
						inputfile = resolveInFolder(new File(dirname), signedobject.getFileName());
						if (inputfile != null && inputfile.exists()) {
							found = true;
							inputlength = inputfile.length();
							inputStream = new FileInputStream(inputfile);
	
							isencrypted = false;
							if (!SignedContentIsNotEncryptedHint) {
								isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
								inputStream.close(); 
	
								inputStream = new FileInputStream(inputfile);
							}
	
							break;
						}
					}
				}

				// the detached content was not found
				if (!found) {
					return;
				}
				

			} else {
				// inside-tobesigned-info

				String tmpdir = System.getProperty("java.io.tmpdir");
				File tmpfile = null;
				InsideToBeSignedInfo insidetobesignedinfo = signedobject.getInsideToBeSignedInfo();
				outputfilename = signedobject.getFileName();

				// Embedded content comes from the signed document itself; its length is the byte
				// array length.
				inputStream = new ByteArrayInputStream(insidetobesignedinfo.getData());
				inputlength =  insidetobesignedinfo.getData().length;

				isencrypted = false;
				if (!SignedContentIsNotEncryptedHint) {
					isencrypted = CryptoUtils.IsEncryptedContent(inputStream);
					inputStream.close(); 

					inputStream = new ByteArrayInputStream(insidetobesignedinfo.getData());
				}
				
			}

			
			FileChooser filechooser = getFileChooser();
			filechooser.setDialogTitle( 
				assistant.translateIt(
					"Válassza ki a könyvtárt a(z) {0} fájl mentéséhez!",
					new Object[] {
						outputfilename
					}
				)
			);
			// Only a target directory is chosen; the file name always stays the signed object's
			// own name.
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			filechooser.setApproveButtonText(assistant.translateIt("fájl mentése"));
			
			// try to select the export folder of the previous run
			filechooser.setCurrentDirectory(null);
			String exportfolder = getAssistant().readConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder");
			if (UTIL_.Empty(exportfolder)) {
				// With no stored folder, the chooser falls back to its default directory. A stored
				// folder that no longer exists leaves the chooser where it was.
				filechooser.setCurrentDirectory(null);
			} else {
				File folder = new File(exportfolder);
				if (folder.exists()) {
					filechooser.setCurrentDirectory(folder);
				}
			}
			
			int val = filechooser.showSaveDialog(this);
			
			if (val != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			exportfolder = filechooser.getSelectedFile().getAbsolutePath();
			// The folder is remembered as soon as it is approved, even if the overwrite question
			// below is then declined.
			getAssistant().setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder", exportfolder, true);

			// Names such as "../x" resolve outside the chosen folder. They are rejected here and
			// reported through the catch block below.
			File file = resolveInFolder(filechooser.getSelectedFile(),outputfilename);
			if (file == null) {
				throw new IOException("Invalid file name: " + outputfilename);
			}
			if (file.exists()) {
				String question = assistant.translateIt(
					"A(z) {0} fájl létezik.| Felülírja ?",
					new Object[] {
						file.getPath()
					}
				);
				int n2 = assistant.askingYesNo(
					this,
					assistant.translateIt("Megerősítés"),
					question
				);
				if (n2 != JOptionPane.OK_OPTION) {
					return;
				}
		  }

			// Runs whether the save succeeded or failed; the ZIP resolvers are disposed of before
			// the result is reported.
			OperationCallback callback = new OperationCallback() {
				public void callback(final AbstractOperation operation) {
					if (zipresolvers != null && zipresolvers.size()>0) {
						for (int ii=0,nn=zipresolvers.size(); ii<nn; ii++) {
							ReferenceResolverFromZip zipresolver = (ReferenceResolverFromZip)zipresolvers.get(ii);
							zipresolver.dispose();
						}
					}
					
					if (operation.getException() != null) {
						getConfigManager().handleThrowable(XMLSigVerifierPanel.this, operation.getException());
					} else {
						FileSaveOperation filesaveop = (FileSaveOperation)operation;

						File file = filesaveop.getOutputFile();

						String message = getAssistant().translateIt("Fájl mentése megtörtént:|     {0}",
										new Object[] {file.getAbsolutePath()});
						getAssistant().normalAppMessage(XMLSigVerifierPanel.this,message);
					}
				}
			};

			File outputfile = new File(filechooser.getSelectedFile(),outputfilename);
			
			// Returning null from the factory cancels the save without any message.
			FileSaveOperation filesaveoperation = __createFileSaveOperationForDoSaveSignedObject(callback, inputStream, inputlength, outputfile, isencrypted);
			if (filesaveoperation == null) {
				return;
			}
			
			filesaveoperation.setModalDialog(ModalDialog);
			filesaveoperation.performOperation();

		} catch (Throwable t) {
			// Every failure is reported to the user, through the config manager when one exists
			// and otherwise through an error window.
			if (getConfigManager()!=null) {
				getConfigManager().handleThrowable(this, t, null);
			} else {
				assistant.errorWindow(this,t);
			}
		}

	}
	
  /**
   * Subclasses can override this to treat encrypted content differently. This version ignores
   * isencrypted and saves the bytes unchanged.
   */
  protected FileSaveOperation __createFileSaveOperationForDoSaveSignedObject(OperationCallback callback, InputStream inputstream, long inputlength, File outputfile, boolean isencrypted) {
  	return new FileSaveOperation(callback, inputstream, inputlength, outputfile);
  }

	// returns the file of the given name inside the folder, or null if the name leads outside of it
	private static File resolveInFolder(File folder, String name) throws IOException {
		File file = new File(folder, name);
		// Both paths are canonical, so "..", "." and symbolic links are resolved before the prefix
		// test.
		String base = new File(folder, ".").getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/out2/x" from matching the base
		// "/data/out". A name resolving to the folder itself also fails the test.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base) ? file : null;
	}


	// ------------------------------------------------------------------------------------------
	protected void doShowSignedReference(final SignedReferenceLabel signedreferencelabel) {
		
		// Only same-document references ("#...") can be shown; any other URI is ignored.
		if (null == signedreferencelabel.getReferencedId()) {
			return;
		}
		
		Runnable r = new Runnable() {
			public void run() {
				_doShowSignedReference(signedreferencelabel);
			}
		};
		
		// Lookup and canonicalization run on a separate thread rather than on the caller's.
		Thread t = new Thread(r);
		t.start();
		
	}
	
	protected void _doShowSignedReference(SignedReferenceLabel signedreferencelabel) {
	
		App app = getAssistant().getApp();
		String header = signedreferencelabel.getURI();
		String desc = "";
		
		String id = signedreferencelabel.getReferencedId();
		if (null != id)  {
			Document document = getRootElement().getOwnerDocument();
			
			// An id with no matching element shows nothing.
			Node node = XMLUtils.GetElementById(document,id);
			if (null==node) {
				return;
			}
			
			String c14nuri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			// Use the canonicalized bytes from XMLSignatureFactory
			try {
		// The element is shown in its inclusive canonical form without comments. If
		// canonicalization fails, the viewer opens with empty text.
		byte[] bytes = XMLSignatureFactory.C14N(c14nuri, node);
		desc = new String(bytes,"UTF-8");
			} catch (Exception e) {
				// ignore
			}
		}
		
		// The viewer is created once, on first use, and shared by every panel. Without an App
		// nothing is shown.
		if (null==TEXT_AREA && null!=app) {
			TEXT_AREA = new InputTextArea(app.getAssistant(), header);
			TEXT_AREA.customizeToViewOnly();
			TEXT_AREA_ACTION_LISTENER = TEXT_AREA.createActionListener();
		}
		
		if (null != TEXT_AREA) {
			TEXT_AREA.setText(desc);
			TEXT_AREA.setFullScreenTitle(header);
			TEXT_AREA_ACTION_LISTENER.actionPerformed(new ActionEvent(TEXT_AREA, 0, ""));
			
		}
		
	}
	
	// ------------------------------------------------------------------------------------------
	
	public JTree createNavigationTree(JPanel treeholderpanel) {
		
		// The navigation root gets a fresh label without an icon, so the original root node's
		// label is left unchanged.
		JLabel origlabel = (JLabel)RootNode.getUserObject();
		JLabel label = CreateRootNodeLabel(origlabel.getText());
		label.setIcon(null);
		
		DefaultMutableTreeNode newnode = new DefaultMutableTreeNode(label);
		
		DefaultMutableTreeNode fromnode = RootNode;
		DefaultMutableTreeNode parentnode = newnode;
		
		DefaultMutableTreeNode[] childnodes = new DefaultMutableTreeNode[fromnode.getChildCount()];
		for (int i=0; i<childnodes.length; i++) {
			childnodes[i] = (DefaultMutableTreeNode)fromnode.getChildAt(i);
		}

		Level l = new Level();
		this.addNavigationNodes(childnodes,parentnode,l);
		Tree tree = new Tree(XMLSigVerifierPanel.this,getAssistant().getApp(),newnode,treeholderpanel,isFullViewEnabled());
		TreeCellRenderer renderer = (TreeCellRenderer)tree.getCellRenderer();
		renderer.setCreateNewLabel(false);
		
		try {
			// getRowCount() is re-read on every pass, so rows revealed by expanding a row are
			// expanded too, and the whole tree ends up open.
			for (int i=0; i<tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
		} catch (Throwable t) {
			LOGGER.error("Got throwable in createNavigationTree",t);
		}
		
		return tree;
		
	}
	
	/**
	 * Copies only verification-result nodes. A skipped node's children are attached under the last
	 * result node added at this level, or under parentnode if none has been added yet. Example:
	 * root > label > A > label > B becomes root > A > B.
	 */
	private void addNavigationNodes(DefaultMutableTreeNode[] nodes, DefaultMutableTreeNode parentnode, Level level) {
		
		DefaultMutableTreeNode node = null;
		DefaultMutableTreeNode foundnode = null;
		DefaultMutableTreeNode newnode = null;
		
		DefaultMutableTreeNode lastnode = parentnode;
		
		for (int i=0,n=nodes.length; i<n; i++) {
			
			node = nodes[i];
			
			// 1. we add this node into the results tree
			// we only add verification-result-node !
			if (node.getUserObject() instanceof XMLSignatureVerificationResult) {
				newnode = new DefaultMutableTreeNode(node.getUserObject());
				parentnode.add(newnode);
				lastnode = (DefaultMutableTreeNode)newnode;
			}
			
			// 2. if this node has children then we process them
			if (node.getChildCount()>0) {
				
				// 2.1. we create all childnode array
				int m = node.getChildCount(); 
				DefaultMutableTreeNode[] childnodes = new DefaultMutableTreeNode[m];
				
				for (int j=0; j<m; j++) {
					childnodes[j] = (DefaultMutableTreeNode)node.getChildAt(j);
				}

				// The depth is raised only while the children are being processed, so it matches
				// the nesting level again after the recursive call.
				level.increment();
				
				this.addNavigationNodes(childnodes,lastnode,level);
				
				level.decrement();

				parentnode = (DefaultMutableTreeNode)lastnode.getParent();
				
			}
		}
		
		return;
		
	}
	
	/**
	 * Follows first children only and returns the first verification result on that path. The
	 * start node itself is not tested, and the result is null when the path holds none.
	 */
	private DefaultMutableTreeNode findVerificationResultLeafNode__(DefaultMutableTreeNode node) {
		
		DefaultMutableTreeNode retnode = null;
		boolean found = false;

		while (node.getChildCount()>0) {
			node = (DefaultMutableTreeNode)node.getFirstChild();
			Object userobject = node.getUserObject();
			if (userobject instanceof XMLSignatureVerificationResult) {
				found = true;
				retnode = node;
				break;
			}
			
		}
		
		return retnode;
	}
	
	/**
	 * Builds new nodes that share the user objects. Nodes holding any other type of user object
	 * are dropped together with their whole subtree.
	 */
	private void addAllNodes(DefaultMutableTreeNode fromnode, DefaultMutableTreeNode tonode) {
		 
		Object userobject;
		DefaultMutableTreeNode childnode;
		DefaultMutableTreeNode newnode;
		
		for (int i=0,n=fromnode.getChildCount(); i<n; i++) {
			childnode = (DefaultMutableTreeNode)fromnode.getChildAt(i);
			userobject = childnode.getUserObject();
			if (userobject instanceof String) {
				
				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);
				
			} else if (userobject instanceof JLabel) {
				
				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);
			
			} else if (userobject instanceof XMLSignatureVerificationResult) {

				newnode = new DefaultMutableTreeNode(userobject);
				tonode.add(newnode);
				addAllNodes(childnode,newnode);

			}
		}
		
		return;
	}
	
	// ------------------------------------------------------------------------------------------
	public static JLabel CreateRootNodeLabel6(String translatedtitle) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		JLabel label = new JLabel(sb.toString());
		// A fixed six points larger than the default font, while the other label builders use four
		// points or the configurable size.
		Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + 6); 
		label.setFont(bigfont);
		
		return label;
	}
	
	public static JLabel CreateRootNodeLabel(final String translatedtitle) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		// The anonymous worker can only capture a final variable, hence this copy.
		final StringBuffer sb_ = sb;
		
		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				JLabel label = new JLabel(sb_.toString());
				Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + 4); 
				label.setFont(bigfont);
				
				return label;
			}
		};
		
		// The label is built on the event dispatch thread. A failure reported by getResult is
		// rethrown unchecked.
		SwingHelper.RunOnEventDispatchThread(worker);
		
		JLabel label = null;
		
		try {
			label = (JLabel)worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return label;
	}
	
	
	static private ImageIcon CONTENT_SHOW_ICON;
	static private ImageIcon CONTENT_SAVE_ICON;
	
	public static void SetContentShowIcon(ImageIcon icon) {
		CONTENT_SHOW_ICON = icon;
	}
	
	public static void SetContentSaveIcon(ImageIcon icon) {
		CONTENT_SAVE_ICON = icon;
	}
	
	/**
	 * Only labels created after this call use the new size.
	 */
	public static void SetBranchNodeLabelSizePlus(int pixel) {
		BRANCH_NODE_LABEL_SIZE_PLUS = pixel;
	}
	
	public static int GetBranchNodeLabelSizePlus() {
		return BRANCH_NODE_LABEL_SIZE_PLUS;
	}
	
	public static JLabel CreateBranchNodeLabel(String translatedtitle) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(" "); // space-asymmetric fix
		sb.append(translatedtitle);
		sb.append(" "); // space-asymmetric fix
		
		JLabel label = new JLabel(sb.toString());
		// Example: a 12-point default font with the default increase of 4 gives a 16-point bold
		// label.
		Font bigfont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + BRANCH_NODE_LABEL_SIZE_PLUS); 
		label.setFont(bigfont);
		
		return label;
	}
	
	
	// ------------------------------------------------------------------------------------------
	// sets the status icon of the label by the verification result (INVALID, INCOMPLETE or other)
	public static JLabel CustomizeSignatureVerificationResultLabel(JLabel label, String result) {
		
		final ImageIcon redicon = SIGVER_RED_ICON;
		final ImageIcon yellowicon = SIGVER_YELLOW_ICON;
		final ImageIcon greenicon = SIGVER_GREEN_ICON;
		
		// Any other result, including null, shows green. An icon that was never set leaves the
		// label without an icon.
		if ("INVALID".equals(result)) {
			label.setIcon(redicon);
		} else if ("INCOMPLETE".equals(result)) {
			label.setIcon(yellowicon);
		} else {
			label.setIcon(greenicon);
		}
		
		// Only vertical padding of 3 pixels is added above and below.
		label.setBorder(new EmptyBorder(3,0,3,0)); // top, left, bottom, right
				
		return label;
	}
	
	
	// ------------------------------------------------------------------------------------------
	// runs AddNodesFromVerificationResult_ on the event dispatch thread and returns its result
	public static String AddNodesFromVerificationResult(final DefaultMutableTreeNode node_verificationresult, final XMLSignatureVerificationResult verificationresult, final int index, final A2ApiControl a2apicontrol, final AppAssistant assistant, final String origresult, final Vector detachedtobesignedinfosvector, final Vector insidetobesignedinfosvector, final boolean isfullviewenabled) throws LoginException {
		
		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				String s = AddNodesFromVerificationResult_(node_verificationresult, verificationresult, index, a2apicontrol,assistant, origresult, detachedtobesignedinfosvector, insidetobesignedinfosvector, isfullviewenabled);
				return s;
			}
		};
		
		SwingHelper.RunOnEventDispatchThread(worker);
		
		String s = null;
		
		try {
			s = (String)worker.getResult();
		} catch (Exception e) {
			// LoginException reaches the caller unchanged; every other failure is wrapped in a
			// RuntimeException.
			if (e instanceof LoginException) {
				throw (LoginException)e;
			}
			throw new RuntimeException(e);
		}
		
		return s;
	}
	
	
}
