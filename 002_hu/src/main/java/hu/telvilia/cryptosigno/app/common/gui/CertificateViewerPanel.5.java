package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

public class CertificateViewerPanel extends JPanel implements WithCertPathWizard
{
protected ConfigManager ConfigManager;

public static class FingerPrintLabelMouseListener extends MouseAdapter
{
protected AppAssistant Assistant;
protected JLabel Label;
protected String FingerPrint;

public FingerPrintLabelMouseListener(
AppAssistant assistant,
JLabel label,
String fingerprint
)
{
super();
Assistant = assistant;
Label = label;
FingerPrint = fingerprint;
}

public void mouseClicked(MouseEvent e)
{
AppAssistant ass = Assistant;
try
{
Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
Transferable transferable = new StringSelection(FingerPrint);
// A null owner means nothing is notified when another program replaces the clipboard contents.
clipboard.setContents(transferable,null);
Object[] args = {FingerPrint};
// The {0} placeholder receives the copied fingerprint.
String message = ass.translateIt("Vágólapra másolva:|{0}",args);
ass.normalAppMessage(Label,message);
}
catch (Throwable t)
{
// The error is shown next to the label instead of leaving the mouse handler.
ass.errorWindow(Label,t);
}
}
}

public static class Tree extends JTree
{
protected App App;
protected JPanel HolderPanel;
protected JScrollPane ScrollPanel;

Tree(App app,TreeNode root,JPanel panel)
{
this(app,root,panel,false);
}

Tree(App app,TreeNode root,JPanel panel,boolean onscrollpane)
{
super(root);

HolderPanel = panel;
// The scroll pane is always created, even when unused, so refreshView and realignScrollBarToLeft
// never meet a null.
ScrollPanel = new JScrollPane();
App = app;

ToolTipManager.sharedInstance().registerComponent(this);
getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
putClientProperty("JTree.lineStyle", "Angled");
setRootVisible(true);
setShowsRootHandles(true);
setRowHeight(0);
setLargeModel(true);
// A row height of 0 lets the renderer size each row. Switching through 10 and back to 0 makes both
// calls real changes, so the UI rebuilds its cached row sizes.
setRowHeight(10);
setRowHeight(0);

// Only this branch sets BorderLayout on the holder. The other branch passes a CENTER constraint,
// which takes effect only if the holder already uses BorderLayout.
if (onscrollpane)
{
JViewport vp = ScrollPanel.getViewport();
vp.add(this);
HolderPanel.setLayout(new BorderLayout());
HolderPanel.add(ScrollPanel,BorderLayout.CENTER);
}
else
{
HolderPanel.add(this,BorderLayout.CENTER);
}

addTreeSelectionListener(new TreeSelectionListener()
{
// This redraws the newly selected node. When the selection is cleared, getSelectionPath() is null,
// and the resulting exception is ignored.
public void valueChanged(final TreeSelectionEvent event)
{
try
{
((DefaultTreeModel)getModel()).nodeChanged((TreeNode)(getSelectionPath().getLastPathComponent()));
}
catch (Throwable t) {}
}
});
} /* Tree () */

public void refreshView()
{
try
{
if (isVisible())
{
super.revalidate();
super.repaint();
}

ScrollPanel.revalidate();
ScrollPanel.repaint();
HolderPanel.revalidate();
HolderPanel.repaint();

TreeModel treemodel = getModel();
DefaultTreeModel defaulttreemodel = (DefaultTreeModel)treemodel;
// reload() fires a structure change from the root, so the whole tree is rebuilt from the model.
defaulttreemodel.reload();
revalidate();
repaint();
}
catch (Throwable t)
{
super.revalidate();
}
} /* refreshView () */

public void scrollPathToVisible(TreePath path)
{
super.scrollPathToVisible(path);
// This resets horizontal scrolling after moving to a deep node, so the view is not left shifted
// right.
realignScrollBarToLeft();
} /* scrollPathToVisible () */

public void realignScrollBarToLeft()
{
ScrollPanel.getHorizontalScrollBar().setValue(ScrollPanel.getHorizontalScrollBar().getMinimum());
} /* realignScrollBarToLeft () */

public void updateUI()
{
super.updateUI();
} /* updateUI () */

} /* Tree */

public static class TCR extends DefaultTreeCellRenderer
{
protected ImageIcon CertificateIcon;
protected Font NormalFont;
protected Font BoldFont;

public TCR(ImageIcon certificateicon)
{
super();
CertificateIcon = certificateicon;
forUpdateUI();
}

public Component getTreeCellRendererComponent
(
JTree tree,
Object value,
boolean sel,
boolean expanded,
boolean leaf,
int row,
boolean hasFocus
)
{
// Every node must be a DefaultMutableTreeNode, or this cast throws.
DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
Object userobject = node.getUserObject();
Component c = super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
JLabel label = (JLabel)c;
// The renderer component is reused for every row, so the icon and font from the previous row must
// be reset.
label.setIcon(null);
label.setFont(NormalFont);

String tooltip = null;
// The root, at level 0, gets no default tooltip.
if (node.getLevel() > 0)
{
tooltip = node.toString();
}

tooltip = XMLTreeViewerPanel.TruncateLine(tooltip);

if (userobject != null)
{
// A JLabel user object supplies text, icon and tooltip. Its own tooltip replaces the one taken
// from its text.
if (userobject instanceof JLabel)
{
JLabel uolabel = (JLabel)userobject;
String text = uolabel.getText();
tooltip = uolabel.getText();
Icon icon = uolabel.getIcon();
label.setText(text);
if (icon != null) try {label.setIcon(icon);} catch (Exception e) {}
tooltip = uolabel.getToolTipText();
}
else if (userobject instanceof X509Certificate)
{
X509Certificate certificate = (X509Certificate)userobject;
String text = CommonUtils.ParseSubjectCommonName(certificate);
label.setText(text);
label.setIcon(CertificateIcon);
}

// Only leaf nodes that carry a user object are shown in bold.
if (node.getChildCount() == 0)
{
label.setFont(BoldFont);
}
}

label.setToolTipText(tooltip);
return(label);
} /* getTreeCellRendererComponent () */

/**
 * Fonts come from a fresh JLabel so they follow the current look and feel. The bold font is two
 * points larger, for example 12 becomes 14.
 */
public void forUpdateUI()
{
JLabel label = new JLabel();
NormalFont = label.getFont();
BoldFont = new Font(label.getFont().getName(),Font.BOLD,label.getFont().getSize() + 2);
}

public void updateUI()
{
// Fonts are rebuilt before the superclass refreshes on a look-and-feel change.
forUpdateUI();
super.updateUI();
}

} /* TCR */

public static class CertMainDataPanel extends JPanel
{
protected AppAssistant Assistant;

public CertMainDataPanel(AppAssistant assistant)
{
super(new BorderLayout());
Assistant = assistant;
}

protected void clear()
{
removeAll();
revalidate();
repaint();
}

protected void setCertificate(X509Certificate certificate)
{
// This drops the previous certificate's rows so repeated calls do not stack them.
clear();
AppAssistant ass = Assistant;
RowPanel rowpanel = GUI_.CreateRowPanelMiddleGap();
JLabel label;
StringBuffer sb = new StringBuffer();

label = new JLabel(ass.translateIt("Tulajdonos:"));
rowpanel.addLeft(label);
label = new JLabel(CommonUtils.ParseSubjectCommonName(certificate));
label.setToolTipText(CommonUtils.X509SubjectName2XMLString(certificate));
rowpanel.addRight(label);

label = new JLabel(ass.translateIt("Kibocsátó:"));
rowpanel.addLeft(label);
label = new JLabel(CommonUtils.ParseIssuerCommonName(certificate));
label.setToolTipText(CommonUtils.X509IssuerName2XMLString(certificate));
rowpanel.addRight(label);

label = new JLabel(ass.translateIt("Érvényesség:"));
rowpanel.addLeft(label);
sb.setLength(0);
sb.append(Util.FormatDate(certificate.getNotBefore()));
sb.append(" - ");
sb.append(Util.FormatDate(certificate.getNotAfter()));
label = new JLabel(sb.toString());
label.setToolTipText(sb.toString());
rowpanel.addRight(label);

label = new JLabel(ass.translateIt("Sorozatszám:"));
rowpanel.addLeft(label);
label = new JLabel(GUI_.DecimalFormatter.format(certificate.getSerialNumber()));
label.setToolTipText(label.getText());
rowpanel.addRight(label);

label = new JLabel(ass.translateIt("Nyilvános kulcs:"));
rowpanel.addLeft(label);
PublicKey publickey = certificate.getPublicKey();
if (publickey instanceof RSAPublicKey)
{
sb.setLength(0);
sb.append("RSA, ");
sb.append(CommonUtils.GetKeyLength(publickey));
label = new JLabel(sb.toString());
rowpanel.addRight(label);
}
else if (publickey instanceof DSAPublicKey)
{
sb.setLength(0);
sb.append("DSA, ");
sb.append(CommonUtils.GetKeyLength(publickey));
label = new JLabel(sb.toString());
rowpanel.addRight(label);
}
else
{
label = new JLabel(ass.translateIt("ismeretlen algoritmusú kulcs"));
rowpanel.addRight(label);
}

Vector v = new Vector();
String s = new String();

boolean[] keyusage = certificate.getKeyUsage();
if (keyusage != null)
{
if (keyusage[0])
{
s = ass.translateIt("digitális aláírás");
v.add(s);
}

if (keyusage[1])
{
s = ass.translateIt("letagadhatatlanság");
v.add(s);
}

if (keyusage[2])
{
s = ass.translateIt("kulcs titkosítás");
v.add(s);
}

if (keyusage[3])
{
s = ass.translateIt("adat titkosítás");
v.add(s);
}

if (keyusage[4])
{
s = ass.translateIt("kulcs egyezmény");
v.add(s);
}

if (keyusage[5])
{
s = ass.translateIt("tanúsítvány aláírása");
v.add(s);
}

if (keyusage[6])
{
s = ass.translateIt("CRL aláírása");
v.add(s);
}

if (keyusage[7])
{
s = ass.translateIt("csak titkosítás");
v.add(s);
}

if (keyusage[8])
{
s = ass.translateIt("csak visszafejtés");
v.add(s);
}

int n = v.size();
sb.setLength(0);
StringBuffer tooltip = new StringBuffer();

// The label text and the tooltip join the same names differently. For the names a and b this gives
// "a, b" and "a|b".
for (int i = 0;i < n;i++)
{
s = (String)v.elementAt(i);
if (sb.length() > 0)
{
sb.append(", ");
tooltip.append("|");
}
sb.append(s);
tooltip.append(s);
}

s = sb.toString();
if (s.length() > 50) s = UTIL_.Left(s,67) + " ...";
rowpanel.addLeft(new JLabel(ass.translateIt("Kulcshasználat:")));
label = new JLabel();
rowpanel.addRight(label);
label.setText(s);
GUI_.SetHtmlTooltip(label,ass.translateIt("Kulcshasználat:"),tooltip.toString());
} /* if (keyusage != null) */

label = new JLabel(ass.translateIt("Ujjlenyomat (SHA256):"));
rowpanel.addLeft(label);
// Each fingerprint has its own try block. A failing digest shows its message in that row without
// stopping the rest of the panel.
try
{
String sha256fingerprint = CommonUtils.GetSHA256FingerPrint(certificate);
label = new JLabel(sha256fingerprint);
rowpanel.addRight(label);
label.addMouseListener(new FingerPrintLabelMouseListener(ass,label,sha256fingerprint));
}
catch (Exception e)
{
label = new JLabel(e.getMessage());
rowpanel.addRight(label);
}

label = new JLabel(ass.translateIt("Ujjlenyomat (SHA1):"));
rowpanel.addLeft(label);
try
{
String sha1fingerprint = CommonUtils.GetSHA1FingerPrint(certificate);
label = new JLabel(sha1fingerprint);
rowpanel.addRight(label);
label.addMouseListener(new FingerPrintLabelMouseListener(ass,label,sha1fingerprint));
}
catch (Exception e)
{
label = new JLabel(e.getMessage());
rowpanel.addRight(label);
}

label = new JLabel(ass.translateIt("Ujjlenyomat (MD5):"));
rowpanel.addLeft(label);
try
{
String md5fingerprint = CommonUtils.GetMD5FingerPrint(certificate);
label = new JLabel(md5fingerprint);
rowpanel.addRight(label);
label.addMouseListener(new FingerPrintLabelMouseListener(ass,label,md5fingerprint));
}
catch (Exception e)
{
label = new JLabel(e.getMessage());
rowpanel.addRight(label);
}

// The map goes from policy OID to a map of qualifier id to value. A null or empty map adds no
// notice row.
SortedMap mainmap = Util.GetCertificatePoliciesExtensionData(certificate);
sb.setLength(0);

if ((mainmap != null) && (mainmap.size() > 0))
{
for (Iterator mainit = mainmap.keySet().iterator();mainit.hasNext();)
{
String policyidentifier = (String)mainit.next();
SortedMap policyqualifiers_map = (SortedMap)(mainmap.get(policyidentifier));
if (policyqualifiers_map != null)
{
for (Iterator it = policyqualifiers_map.keySet().iterator();it.hasNext();)
{
String policyqualifierid = (String)it.next();
Object o = policyqualifiers_map.get(policyqualifierid);
// This OID is the PKIX user-notice policy qualifier. Only a List value under it is shown.
if ("1.3.6.1.5.5.7.2.2".equals(policyqualifierid) && (o instanceof List))
{
sb.setLength(0);
List qualifier_list = (List)o;
int n = qualifier_list.size();
for (int i = 0;i < n;i++)
{
// Notices are numbered only when there are several. For two notices the text is "1." plus the
// heading, the first text, three newlines, then "2." plus the heading and the second text.
if (n > 1)
{
if (sb.length() > 0) sb.append("\n\n\n");
sb.append(i + 1);
sb.append(ass.translateIt(". felhasználói figyelmeztetés:"));
sb.append("\n");
}
sb.append(qualifier_list.get(i));
} /* for (int i = 0;i < n;i++) */
}
} /* for (Iterator it = ...) */
} /* if (policyqualifiers_map != null) */
} /* for (Iterator mainit = ...) */
} /* if (mainmap != null) */

// The notice row appears only when some user-notice text was collected.
if (sb.length() > 0)
{
rowpanel.addLeft(new MultiLinePanel(ass.translateIt("Felhasználói|figyelmeztetés:")));
InputTextArea ita = new InputTextArea(40,15);
rowpanel.addRight(ita);
ita.activateFullScreenEditing(ass,ass.translateIt("Felhasználói figyelmeztetés:"),30,20);
ita.customizeToViewOnly();
ita.enableFocusChangeColoring(false);
ita.setText(sb.toString());
} /* if (sb.length() > 0) */

boolean isselfsigned = CommonUtils.IsSelfSigned(certificate);
boolean endcertificate = true;
// getBasicConstraints() returns -1 for a non-CA certificate, so only such certificates count as
// end certificates.
if (certificate.getBasicConstraints() != -1) endcertificate = false;

boolean isintermed = false;

if (!isselfsigned)
{
try
{
if (ass.getApp() instanceof AppWithConfigManager)
{
ConfigManager configmanager = ((AppWithConfigManager)(ass.getApp())).getConfigManager();
A2ApiControl control = configmanager.getControl();
CertificateChecker certificatechecker = control.serviceGetCertificateChecker();
// Any exception means the chain check failed or the app has no checker, and isintermed stays
// false. Success is the only way it becomes true.
certificatechecker.checkIntermediateCertificate(certificate,certificate.getNotBefore());
isintermed = true;
}
}
catch (Exception e)
{
}
}

boolean qualified = Util.ContainsQcCompliance(certificate);
TitledBorder titledborder = GUI_.GetTitledBorder();
// The branch order matters: an end certificate is titled by qualification alone. The intermediate
// check comes before self-signed, though only a non-self-signed certificate can set isintermed.
if (endcertificate)
{
if (!qualified)
{
titledborder.setTitle(ass.translateIt("Fokozott biztonságú tanúsítvány"));
}
else
{
titledborder.setTitle(ass.translateIt("Minősített tanúsítvány"));
}
}
else if (isintermed)
{
titledborder.setTitle(ass.translateIt("Közbenső tanúsítvány"));
}
else if (isselfsigned)
{
titledborder.setTitle(ass.translateIt("Gyökér tanúsítvány"));
}
else
{
titledborder.setTitle(ass.translateIt("Tanúsítvány"));
}

add(rowpanel,BorderLayout.CENTER);
rowpanel.setBorder(titledborder);
revalidate();
repaint();
} /* setCertificate () */

} /* CertMainDataPanel */

} /* CertificateViewerPanel */
