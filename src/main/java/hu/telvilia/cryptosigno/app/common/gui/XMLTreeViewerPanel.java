package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.BasicOCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.TreeCellRendererDefault;
import telvilia.tsa.asn.tsp.TimeStampResp;

/**
 * Shows an XML document as a tree: one node per element, attribute group and non-blank text. The
 * static helpers describe PKI objects (certificate, CRL, time-stamp response, OCSP response) for
 * labels, tooltips and dialogs of the other viewers, and save them to files.
 */
public class XMLTreeViewerPanel extends JPanel
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel");

  public static ImageIcon SIGNATURE_ICON;
  public static ImageIcon CERTIFICATE_ICON;
  public static ImageIcon TIMESTAMP_ICON;
  public static ImageIcon CRL_ICON;
  public static ImageIcon OCSP_ICON;
  protected static ImageIcon OCSP_GOOD_ICON, OCSP_REVOKED_ICON, OCSP_UNKNOWN_ICON;

  /** The C14N view: the popup menu of an element node offers its canonical form. Off by default. */
  protected static boolean ENABLE_C14N = false;

  /** Tooltip lines longer than this are cut by TruncateLine. */
  protected static int MAX_LINE_LENGTH = 120;

  protected App App;
  protected int ExpandLevel;
  protected boolean ShowNSPrefix;
  protected Element RootElement;
  protected XMLTreeNode RootNode;
  protected JTree Tree;
  protected JScrollPane ScrollPanel;
  protected Vector SearchDirectories;
  protected Vector ReferenceResolvers;
  protected String BaseURI;

  public XMLTreeViewerPanel(App app)
  {
    this(app, 2);
  }

  public XMLTreeViewerPanel(App app, int expandlevel)
  {
    this(app, expandlevel, true);
  }

  /**
   * @param expandlevel the tree is expanded down to this depth when content is set (0: root only)
   * @param addshownsprefix whether node names carry their namespace prefix
   */
  public XMLTreeViewerPanel(App app, int expandlevel, boolean addshownsprefix)
  {
    super(new BorderLayout());
    App = app;
    ExpandLevel = expandlevel;
    ShowNSPrefix = addshownsprefix;
    LoadIcons(this);
    ScrollPanel = new JScrollPane();
    add(ScrollPanel, BorderLayout.CENTER);
  }

  // --- Settings

  public static void EnableC14N(boolean enable)
  {
    ENABLE_C14N = enable;
  }

  public static boolean IsC14NEnabled()
  {
    return ENABLE_C14N;
  }

  public void setShowNSPrefix(boolean show)
  {
    ShowNSPrefix = show;
    if (RootElement != null) setContent(RootElement);
  }

  public void setShowNSPrefixOn()
  {
    setShowNSPrefix(true);
  }

  public boolean isShowNSPrefix()
  {
    return ShowNSPrefix;
  }

  public void setSearchDirectories(Vector searchdirectories)
  {
    SearchDirectories = searchdirectories;
  }

  public Vector getSearchDirectories()
  {
    return SearchDirectories;
  }

  public void setReferenceResolvers(Vector referenceresolvers)
  {
    ReferenceResolvers = referenceresolvers;
  }

  public Vector getReferenceResolvers()
  {
    return ReferenceResolvers;
  }

  public void setBaseURI(String baseuri)
  {
    BaseURI = baseuri;
  }

  public String getBaseURI()
  {
    return BaseURI;
  }

  // --- Content

  public Element getRootElement()
  {
    return RootElement;
  }

  public JTree getTree()
  {
    return Tree;
  }

  public void clearContent()
  {
    RootElement = null;
    emptyTree();
  }

  /** Removes the tree; the element last set stays readable through getRootElement. */
  public void emptyTree()
  {
    RootNode = null;
    Tree = null;
    ScrollPanel.getViewport().removeAll();
    refreshView();
  }

  /**
   * Parses the text as namespace-aware XML and shows it. A text that does not parse throws
   * IllegalArgumentException with the parse error as its cause, and the view stays as it was.
   */
  public void setContent(String xmltext)
  {
    Document document;
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setExpandEntityReferences(false);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setXIncludeAware(false);
      document = dbf.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xmltext)));
    }
    catch (Exception e)
    {
      IllegalArgumentException iae = new IllegalArgumentException(e.getMessage());
      iae.initCause(e);
      throw iae;
    }
    setContent(document);
  }

  public void setContent(Document document)
  {
    setContent(document.getDocumentElement());
  }

  public void setContent(Element element)
  {
    RootElement = element;
    RootNode = new XMLTreeNode(element, ShowNSPrefix);
    AddChildNodes(RootNode, element, ShowNSPrefix);

    Tree = new JTree(RootNode);
    Tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    Tree.putClientProperty("JTree.lineStyle", "Angled");
    Tree.setShowsRootHandles(true);
    Tree.setRowHeight(0);
    Tree.setCellRenderer(createTreeCellRenderer());
    ToolTipManager.sharedInstance().registerComponent(Tree);
    Tree.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e) { popup(e); }
      public void mouseReleased(MouseEvent e) { popup(e); }
    });

    ScrollPanel.getViewport().removeAll();
    ScrollPanel.getViewport().add(Tree);
    expandToLevel(ExpandLevel);
    refreshView();
  }

  protected TreeCellRenderer createTreeCellRenderer()
  {
    return new TreeCellRenderer(App);
  }

  /** Builds the child nodes: the attributes of an element as one leaf, then its children in order. */
  protected static void AddChildNodes(XMLTreeNode parent, Node node, boolean shownsprefix)
  {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        XMLTreeNode childnode = new XMLTreeNode(child, shownsprefix);
        parent.add(childnode);
        AddChildNodes(childnode, child, shownsprefix);
      }
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        // Whitespace between elements makes no node.
        if (((Text) child).getData().trim().length() > 0)
        {
          parent.add(new XMLTreeNode(child, shownsprefix));
        }
      }
    }
  }

  protected void expandToLevel(int level)
  {
    if (Tree == null) return;
    // Expanding a row adds its children as rows, so the count is read again on every pass.
    for (int row = 0; row < Tree.getRowCount(); row++)
    {
      TreePath path = Tree.getPathForRow(row);
      if (path.getPathCount() - 1 < level) Tree.expandRow(row);
    }
  }

  public void fullExpandTree()
  {
    expandToLevel(Integer.MAX_VALUE);
  }

  public void refreshView()
  {
    if (Tree != null)
    {
      ((DefaultTreeModel) Tree.getModel()).nodeStructureChanged(RootNode);
      expandToLevel(ExpandLevel);
    }
    ScrollPanel.revalidate();
    ScrollPanel.repaint();
    revalidate();
    repaint();
  }

  /** With the C14N view on, an element node's popup menu shows its canonical form (inclusive C14N). */
  protected void popup(MouseEvent e)
  {
    if (!e.isPopupTrigger() || !ENABLE_C14N || Tree == null) return;
    TreePath path = Tree.getPathForLocation(e.getX(), e.getY());
    if (path == null) return;
    final Object userobject = ((XMLTreeNode) path.getLastPathComponent()).getUserObject();
    if (!(userobject instanceof Element)) return;
    final AppAssistant ass = App.getAssistant();
    JPopupMenu menu = new JPopupMenu();
    JMenuItem item = new JMenuItem(ass.translateIt("C14N nézet"));
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        try
        {
          JTextArea textarea = new JTextArea(GetC14N((Element) userobject));
          textarea.setEditable(false);
          JScrollPane sp = new JScrollPane(textarea);
          sp.setPreferredSize(new Dimension(600, 400));
          ShowDialog(CreateDialog(App), App, ass.translateIt("C14N nézet"), sp);
        }
        catch (Throwable t)
        {
          ass.errorWindow(XMLTreeViewerPanel.this, t);
        }
      }
    });
    menu.add(item);
    menu.show(Tree, e.getX(), e.getY());
  }

  /** The canonical form (inclusive C14N, without comments) of the element, as UTF-8 text. */
  public static String GetC14N(Element element) throws Exception
  {
    org.apache.xml.security.Init.init();
    Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
    return new String(c14n.canonicalizeSubtree(element), "UTF-8");
  }

  // --- Text helpers

  /**
   * Cuts a line longer than MAX_LINE_LENGTH to its first MAX_LINE_LENGTH - 4 characters plus " ...".
   * Null stays null.
   */
  public static String TruncateLine(String line)
  {
    if (line == null || line.length() <= MAX_LINE_LENGTH) return line;
    return line.substring(0, MAX_LINE_LENGTH - 4) + " ...";
  }

  /**
   * HTML tooltip with the text split at the separator, one part per line, each truncated:
   * ("CN=A,O=B", ",") gives &lt;html&gt;CN=A&lt;br&gt;O=B&lt;/html&gt;.
   */
  public static String CreateHtmlToolTip2(String text, String separator)
  {
    StringBuffer sb = new StringBuffer("<html>");
    if (text != null)
    {
      StringTokenizer st = new StringTokenizer(text, separator);
      boolean first = true;
      while (st.hasMoreTokens())
      {
        if (!first) sb.append("<br>");
        sb.append(EscapeHtml(TruncateLine(st.nextToken().trim())));
        first = false;
      }
    }
    sb.append("</html>");
    return sb.toString();
  }

  /** HTML tooltip describing a PKI object (see GetPKIObjectHtmlDescription). */
  public static String CreateHtmlToolTip(Object pkiobject, App app)
  {
    return GetPKIObjectHtmlDescription(pkiobject, app);
  }

  protected static String EscapeHtml(String s)
  {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else if (c == '&') sb.append("&amp;");
      else sb.append(c);
    }
    return sb.toString();
  }

  // --- Icons

  /** Loads the icons once, through the class loader of the given object. A missing image leaves its icon null. */
  public static void LoadIcons(Object o)
  {
    if (SIGNATURE_ICON != null) return;
    ClassLoader cl = (o != null) ? o.getClass().getClassLoader() : null;
    if (cl == null) cl = XMLTreeViewerPanel.class.getClassLoader();
    SIGNATURE_ICON = Load(cl, "medias/images/common/gui/XMLTreeViewerPanel/signature.gif");
    CERTIFICATE_ICON = Load(cl, "medias/images/common/gui/XMLTreeViewerPanel/certificate.gif");
    TIMESTAMP_ICON = Load(cl, "medias/images/common/gui/XMLTreeViewerPanel/timestamp.gif");
    CRL_ICON = Load(cl, "medias/images/common/gui/XMLTreeViewerPanel/crl.gif");
    OCSP_ICON = Load(cl, "medias/images/common/gui/XMLTreeViewerPanel/ocsp.gif");
    OCSP_REVOKED_ICON = Load(cl, "telvilia/medias/images/gui/RadioButton/normal.gif");
    OCSP_UNKNOWN_ICON = Load(cl, "telvilia/medias/images/gui/RadioButton/rollover.gif");
    OCSP_GOOD_ICON = Load(cl, "telvilia/medias/images/gui/RadioButton/selected.gif");
  }

  private static ImageIcon Load(ClassLoader cl, String path)
  {
    URL url = cl.getResource(path);
    if (url == null)
    {
      LOGGER.warn("Missing image: " + path);
      return null;
    }
    return new ImageIcon(url);
  }

  /** Green for a good, red for a revoked and yellow for an unknown certificate status. */
  public static void SetIconByOCSPSingleResponse(JLabel label, SingleResponse_ singleresponse)
  {
    LoadIcons(label);
    CertificateStatus status = singleresponse.getCertStatus();
    if (status instanceof GoodInfo) label.setIcon(OCSP_GOOD_ICON);
    else if (status instanceof RevokedInfo_) label.setIcon(OCSP_REVOKED_ICON);
    else label.setIcon(OCSP_UNKNOWN_ICON);
  }

  // --- PKI objects

  /**
   * Bytes become the certificate or CRL they encode; other objects are returned as they are, and so
   * are bytes that are neither.
   */
  protected static Object Decode(Object pkiobject)
  {
    if (!(pkiobject instanceof byte[])) return pkiobject;
    byte[] ba = (byte[]) pkiobject;
    try
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      try
      {
        return cf.generateCertificate(new ByteArrayInputStream(ba));
      }
      catch (Exception e)
      {
        return cf.generateCRL(new ByteArrayInputStream(ba));
      }
    }
    catch (Exception e)
    {
      return pkiobject;
    }
  }

  /** The icon of the object's kind, and its short text, put on the label; a null label only loads the icons. */
  public static void ApplyPKIObjectInLabel(Object pkiobject, JLabel label)
  {
    LoadIcons(label);
    if (label == null) return;
    Object o = Decode(pkiobject);
    if (o instanceof X509Certificate) label.setIcon(CERTIFICATE_ICON);
    else if (o instanceof X509CRL) label.setIcon(CRL_ICON);
    else if (o instanceof TimeStampResp) label.setIcon(TIMESTAMP_ICON);
    else if (o instanceof OCSPResponse_) label.setIcon(OCSP_ICON);
    else label.setIcon(null);
    label.setText(GetPKIObjectLabelText(pkiobject, AppAssistant.GetApp()));
  }

  /**
   * One line naming the object: the subject of a certificate, the issuer and this update of a CRL,
   * the stamped time of a time-stamp, the production time of an OCSP response. Null for other objects.
   */
  public static String GetPKIObjectLabelText(Object pkiobject, App app)
  {
    AppAssistant ass = app != null ? app.getAssistant() : null;
    Object o = Decode(pkiobject);
    try
    {
      if (o instanceof X509Certificate)
      {
        X509Certificate c = (X509Certificate) o;
        return T(ass, "tanúsítvány") + ": " + CommonName(c.getSubjectX500Principal().getName());
      }
      if (o instanceof X509CRL)
      {
        X509CRL crl = (X509CRL) o;
        return T(ass, "visszavonási lista") + ": " + CommonName(crl.getIssuerX500Principal().getName()) + " " + Util.FormatDate(crl.getThisUpdate());
      }
      if (o instanceof TimeStampResp)
      {
        TimeStampResp ts = (TimeStampResp) o;
        return T(ass, "időbélyeg") + ": " + Util.FormatDate(ts.getTimeStampToken().getTSTInfo().getGenTimeAsDate());
      }
      if (o instanceof OCSPResponse_)
      {
        OCSPResponse_ r = (OCSPResponse_) o;
        BasicOCSPResponse_ b = r.getBasicOCSPResponse();
        return T(ass, "OCSP válasz") + (b != null ? ": " + Util.FormatDate(b.getProducedAt()) : "");
      }
    }
    catch (Exception e)
    {
      LOGGER.debug("GetPKIObjectLabelText", e);
    }
    return null;
  }

  public static String GetPKIObjectHtmlDescription(Object pkiobject, App app)
  {
    return GetPKIObjectHtmlDescription(pkiobject, app, new StringBuffer(), new StringBuffer());
  }

  /**
   * Describes the object: the header gets its kind, the description one "name: value" line per
   * field (CRLF separated), and the returned HTML holds both. Null for objects it does not know.
   */
  public static String GetPKIObjectHtmlDescription(Object pkiobject, App app, StringBuffer headersb, StringBuffer descsb)
  {
    AppAssistant ass = app != null ? app.getAssistant() : null;
    Object o = Decode(pkiobject);
    Vector lines = new Vector();
    try
    {
      if (o instanceof X509Certificate)
      {
        X509Certificate c = (X509Certificate) o;
        headersb.append(T(ass, "tanúsítvány"));
        lines.add(new String[] {T(ass, "tulajdonos"), c.getSubjectX500Principal().getName()});
        lines.add(new String[] {T(ass, "kiállító"), c.getIssuerX500Principal().getName()});
        lines.add(new String[] {T(ass, "sorozatszám"), c.getSerialNumber().toString()});
        lines.add(new String[] {T(ass, "érv. kezdete"), Util.FormatDate(c.getNotBefore())});
        lines.add(new String[] {T(ass, "érv. vége"), Util.FormatDate(c.getNotAfter())});
      }
      else if (o instanceof X509CRL)
      {
        X509CRL crl = (X509CRL) o;
        headersb.append(T(ass, "visszavonási lista"));
        lines.add(new String[] {T(ass, "kiállító"), crl.getIssuerX500Principal().getName()});
        lines.add(new String[] {T(ass, "kiállítás ideje"), Util.FormatDate(crl.getThisUpdate())});
        lines.add(new String[] {T(ass, "következő kiállítás"), Util.FormatDate(crl.getNextUpdate())});
        int n = crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().size();
        lines.add(new String[] {T(ass, "visszavont tanúsítványok"), "" + n});
      }
      else if (o instanceof TimeStampResp)
      {
        TimeStampResp ts = (TimeStampResp) o;
        headersb.append(T(ass, "időbélyeg"));
        lines.add(new String[] {T(ass, "bélyegzett időpont"), Util.FormatDate(ts.getTimeStampToken().getTSTInfo().getGenTimeAsDate())});
        lines.add(new String[] {T(ass, "sorozatszám"), "" + ts.getTimeStampToken().getTSTInfo().getSerialNumber()});
        X509Certificate signer = ts.getSignerX509Certificate();
        if (signer != null) lines.add(new String[] {T(ass, "aláíró"), signer.getSubjectX500Principal().getName()});
      }
      else if (o instanceof OCSPResponse_)
      {
        OCSPResponse_ r = (OCSPResponse_) o;
        headersb.append(T(ass, "OCSP válasz"));
        lines.add(new String[] {T(ass, "státusz"), "" + r.getStatus()});
        BasicOCSPResponse_ b = r.getBasicOCSPResponse();
        if (b != null)
        {
          lines.add(new String[] {T(ass, "válaszoló"), "" + b.getResponderID()});
          lines.add(new String[] {T(ass, "előállítás ideje"), Util.FormatDate(b.getProducedAt())});
          SingleResponse_[] responses = b.getResponses();
          for (int i = 0; responses != null && i < responses.length; i++)
          {
            CertificateStatus status = responses[i].getCertStatus();
            String s = status instanceof GoodInfo ? T(ass, "jó") : status instanceof RevokedInfo_ ? T(ass, "visszavont") : T(ass, "ismeretlen");
            lines.add(new String[] {T(ass, "tanúsítvány") + " " + responses[i].getCertID().getSerialNumber(), s});
          }
        }
      }
      else
      {
        return null;
      }
    }
    catch (Exception e)
    {
      LOGGER.debug("GetPKIObjectHtmlDescription", e);
      lines.add(new String[] {T(ass, "hiba"), "" + e.getMessage()});
    }
    StringBuffer html = new StringBuffer("<html><b>").append(EscapeHtml(headersb.toString())).append("</b>");
    for (int i = 0; i < lines.size(); i++)
    {
      String[] line = (String[]) lines.get(i);
      descsb.append(line[0]).append(": ").append(line[1]).append("\r\n");
      html.append("<br>").append(EscapeHtml(line[0])).append(": ").append(EscapeHtml(TruncateLine(line[1])));
    }
    html.append("</html>");
    return html.toString();
  }

  private static String T(AppAssistant ass, String text)
  {
    return ass != null ? ass.translateIt(text) : text;
  }

  /** The CN of an RFC 2253 name, or the whole name when it has none. */
  protected static String CommonName(String rfc2253name)
  {
    try
    {
      LdapName ln = new LdapName(rfc2253name);
      for (int i = ln.size() - 1; i >= 0; i--)
      {
        Rdn rdn = ln.getRdn(i);
        if ("CN".equalsIgnoreCase(rdn.getType())) return "" + rdn.getValue();
      }
    }
    catch (Exception e)
    {
    }
    return rfc2253name;
  }

  // --- Dialogs

  public static JDialog CreateDialog(App app)
  {
    JDialog dialog = new JDialog(app.getFrame(), true);
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    return dialog;
  }

  /** Puts the panel with a close button into the dialog and shows it (modal dialogs block until closed). */
  public static void ShowDialog(final JDialog dialog, App app, String title, JComponent panel)
  {
    dialog.setTitle(title);
    dialog.getContentPane().removeAll();
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(panel, BorderLayout.CENTER);
    JButton close = new JButton(app.getAssistant().translateIt("bezár"));
    close.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dialog.setVisible(false);
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(close);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension d = dialog.getSize();
    d.width = Math.min(d.width, screen.width * 80 / 100);
    d.height = Math.min(d.height, screen.height * 80 / 100);
    dialog.setSize(d);
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }

  /** Saves the time-stamp the viewer shows, DER encoded. */
  public static void DialogDoSave(JDialog dialog, App app, TimeStampViewerPanel timestampviewerpanel)
  {
    TimeStampResp ts = timestampviewerpanel.getTimeStamp();
    if (ts == null) return;
    try
    {
      DialogDoSave(dialog, app, ts.getEncoded());
    }
    catch (Exception e)
    {
      app.getAssistant().errorWindow(dialog, e);
    }
  }

  /** Saves the bytes into a file the user chooses. */
  public static void DialogDoSave(JDialog dialog, App app, byte[] data)
  {
    File file = ChooseFile(dialog, app);
    if (file == null) return;
    try
    {
      WriteFile(file, data);
    }
    catch (IOException e)
    {
      app.getAssistant().errorWindow(dialog, e);
    }
  }

  /**
   * Saves the first non-null one of the CRL, time-stamp and certificate, DER encoded or, with base64,
   * as PEM text. The viewer panel only anchors the error window when the dialog is null.
   */
  public static void DialogDoSave(JDialog dialog, App app, Component viewerpanel, X509CRL crl, TimeStampResp timestamp, X509Certificate certificate, boolean base64)
  {
    Component parent = dialog != null ? (Component) dialog : viewerpanel;
    try
    {
      byte[] der;
      String pemtype;
      if (crl != null) { der = crl.getEncoded(); pemtype = "X509 CRL"; }
      else if (timestamp != null) { der = timestamp.getEncoded(); pemtype = "TIMESTAMP RESPONSE"; }
      else if (certificate != null) { der = certificate.getEncoded(); pemtype = "CERTIFICATE"; }
      else return;
      byte[] data = base64 ? ToPEM(der, pemtype).getBytes("US-ASCII") : der;
      File file = ChooseFile(dialog, app);
      if (file == null) return;
      WriteFile(file, data);
    }
    catch (Exception e)
    {
      app.getAssistant().errorWindow(parent, e);
    }
  }

  /** PEM text: the base64 in lines of 64 between BEGIN and END lines of the given type. */
  public static String ToPEM(byte[] der, String type)
  {
    String b64 = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(der);
    return "-----BEGIN " + type + "-----\r\n" + b64 + "\r\n-----END " + type + "-----\r\n";
  }

  protected static File ChooseFile(Component parent, App app)
  {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(app.getAssistant().translateIt("mentés"));
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
    return chooser.getSelectedFile();
  }

  protected static void WriteFile(File file, byte[] data) throws IOException
  {
    OutputStream os = new FileOutputStream(file);
    try
    {
      os.write(data);
    }
    finally
    {
      os.close();
    }
  }

  // --- Nodes and their renderer

  /** A tree node holding a DOM element or text node. */
  public static class XMLTreeNode extends DefaultMutableTreeNode
  {
    protected boolean ShowNSPrefix;

    public XMLTreeNode(Node node, boolean shownsprefix)
    {
      super(node);
      ShowNSPrefix = shownsprefix;
    }

    public Node getNode()
    {
      return (Node) getUserObject();
    }

    /** The node's name (with or without prefix), or the trimmed text of a text node. */
    public String toString()
    {
      Node node = getNode();
      if (node instanceof Element)
      {
        String name = ShowNSPrefix ? node.getNodeName() : (node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
        return name;
      }
      return node.getNodeValue() == null ? "" : node.getNodeValue().trim();
    }

    /**
     * The name followed by the attributes as name="value"; with full, also the namespace URI of an
     * element. A text node gives its text.
     */
    public String details(boolean full)
    {
      Node node = getNode();
      StringBuffer sb = new StringBuffer(toString());
      if (node instanceof Element)
      {
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Attr attr = (Attr) attrs.item(i);
          sb.append(" ").append(ShowNSPrefix ? attr.getName() : (attr.getLocalName() != null ? attr.getLocalName() : attr.getName()));
          sb.append("=\"").append(attr.getValue()).append("\"");
        }
        if (full && node.getNamespaceURI() != null)
        {
          sb.append(" (").append(node.getNamespaceURI()).append(")");
        }
      }
      return sb.toString();
    }
  }

  /**
   * Draws an element as its name and attributes, a text node as its text; the tooltip adds the
   * namespace. SB is a buffer for the texts of subclasses.
   */
  public static class TreeCellRenderer extends TreeCellRendererDefault
  {
    protected App App;
    protected StringBuffer SB;

    public TreeCellRenderer(App app)
    {
      App = app;
      SB = new StringBuffer();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      if (c instanceof JLabel && value instanceof XMLTreeNode)
      {
        JLabel label = (JLabel) c;
        XMLTreeNode node = (XMLTreeNode) value;
        Object userobject = node.getUserObject();
        label.setText(TruncateLine(node.details(false)));
        label.setToolTipText(TruncateLine(node.details(true)));
        if (userobject instanceof Element && "Signature".equals(((Element) userobject).getLocalName()))
        {
          label.setIcon(SIGNATURE_ICON);
        }
      }
      return c;
    }
  }
}
