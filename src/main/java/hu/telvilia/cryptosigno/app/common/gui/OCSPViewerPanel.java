package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.OCSPChecker;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.BasicOCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertificateStatus;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.GoodInfo;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.RevokedInfo_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SingleResponse_;
import hu.telvilia.cryptosigno.app.common.CertPathWizard;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.AdvancedOptionsConfigurator;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.RowPanel;
import telvilia.gui.TabPanel;
import telvilia.util.UTIL_;

/**
 * Shows an OCSP response: a general tab with the main fields and the certificate chosen among them,
 * and a details tab with a tree, a text view and an optional ASN.1 view with a verify button.
 */
public class OCSPViewerPanel extends JPanel implements WithCertPathWizard
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.OCSPViewerPanel");

  protected static ImageIcon CERTIFICATE_ICON;

  /** Global for all viewers; MainTab2 reads it when built and follows the configurator event. */
  protected static boolean ENABLE_ASN1_VIEW = false;

  protected AppAssistant  Assistant;
  protected ConfigManager ConfigManager;
  protected TabPanel      MainTabPanel;
  protected MainTab1Panel MainTab1;
  protected MainTab2Panel MainTab2;
  protected OCSPResponse_ OCSPResponse;
  protected List          CertList;

  public OCSPViewerPanel(App app, ConfigManager configmanager)
  {
    super(new BorderLayout());
    Assistant = app.getAssistant();
    ConfigManager = configmanager;
    createGUI();
  }

  protected void createGUI()
  {
    AppAssistant ass = Assistant;
    if (CERTIFICATE_ICON == null)
    {
      CERTIFICATE_ICON = ass.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif", "tanúsítvány");
    }
    MainTabPanel = new TabPanel(ass.getApp());
    MainTab1 = new MainTab1Panel(this);
    MainTabPanel.addTab(ass.translateIt("Általános"), MainTab1);
    MainTab2 = new MainTab2Panel(this);
    MainTabPanel.addTab(ass.translateIt("Részletek"), MainTab2);
    add(MainTabPanel, BorderLayout.CENTER);
  }

  public void clear()
  {
    OCSPResponse = null;
    CertList = null;
    Runnable r = new Runnable()
    {
      public void run()
      {
        MainTab1.clear();
        MainTab2.clear();
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * @param certlist certificates (X509Certificate) among which the certificates the response is
   *                 about are looked for; may be null
   */
  public void setOCSPResponse(final OCSPResponse_ ocspresponse, final List certlist)
  {
    if (ocspresponse == null) throw new NullPointerException("null ocspresponse");
    OCSPResponse = ocspresponse;
    CertList = certlist;
    Runnable r = new Runnable()
    {
      public void run()
      {
        MainTab1.setOCSPResponse(ocspresponse, certlist);
        MainTab2.setOCSPResponse(ocspresponse);
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  public OCSPResponse_ getOCSPResponse()
  {
    return OCSPResponse;
  }

  public List getCertList()
  {
    return CertList;
  }

  public static void EnableAsn1View(boolean enable)
  {
    ENABLE_ASN1_VIEW = enable;
  }

  public static boolean IsAsn1ViewEnabled()
  {
    return ENABLE_ASN1_VIEW;
  }

  public void setCertPathWizard(CertPathWizard certpathwizard)
  {
    MainTab1.CertPanel.setCertPathWizard(certpathwizard);
  }

  public CertPathWizard getCertPathWizard()
  {
    return MainTab1.CertPanel.getCertPathWizard();
  }

  /**
   * The certificate of the list that the first single response of the OCSP response is about: same
   * serial number and an issuer name whose hash (with the CertID's algorithm) is the CertID's issuer
   * name hash. Null if none matches, the list is null or the response has no single response.
   * Elements of the list that are not X509Certificate are skipped.
   */
  public static X509Certificate DetermineTargetCertificate(OCSPResponse_ ocspresponse, List certlist, A2ApiControl a2control)
  {
    if (ocspresponse == null || certlist == null) return null;
    try
    {
      BasicOCSPResponse_ basic = ocspresponse.getBasicOCSPResponse();
      SingleResponse_[] responses = basic.getResponses();
      if (responses == null || responses.length == 0) return null;
      CertID_ certid = responses[0].getCertID();
      MessageDigest md = MessageDigest.getInstance(certid.getHashAlgOID());
      for (Iterator it = certlist.iterator(); it.hasNext(); )
      {
        Object o = it.next();
        if (!(o instanceof X509Certificate)) continue;
        X509Certificate c = (X509Certificate) o;
        if (!c.getSerialNumber().equals(certid.getSerialNumber())) continue;
        byte[] namehash = md.digest(c.getIssuerX500Principal().getEncoded());
        if (Arrays.equals(namehash, certid.getIssuerNameHash())) return c;
      }
    }
    catch (Exception e)
    {
      LOGGER.debug("DetermineTargetCertificate", e);
    }
    return null;
  }

  //==============================================================================================

  /** The general tab: main fields on the left, the certificate chosen there on the right. */
  protected static class MainTab1Panel extends JPanel implements PropertyChangeListener
  {
    protected JSplitPane             SplitPanel;
    protected OCSPMainDataPanel      DataPanel;
    protected CertificateViewerPanel CertPanel;
    protected TitledBorder           CertPanelBorder;

    private final OCSPViewerPanel viewer;

    protected MainTab1Panel(OCSPViewerPanel viewer)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      JPanel left = new JPanel(new BorderLayout());
      JPanel right = new JPanel(new BorderLayout());
      SplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
      SplitPanel.setOneTouchExpandable(true);
      DataPanel = new OCSPMainDataPanel(viewer, viewer.Assistant);
      CertPanel = new CertificateViewerPanel(viewer.Assistant.getApp(), viewer.ConfigManager);
      CertPanelBorder = GUI_.GetTitledBorder();
      CertPanelBorder.setTitle(viewer.Assistant.translateIt("Tanúsítvány:"));
      CertPanel.setBorder(CertPanelBorder);
      DataPanel.addPropertyChangeListener(OCSPMainDataPanel.PROPERTY_CERTIFICATE_SELECTED, this);
      add(SplitPanel, BorderLayout.CENTER);
      left.add(DataPanel, BorderLayout.CENTER);
      right.add(CertPanel, BorderLayout.CENTER);
      SplitPanel.setDividerLocation(1.0);
    }

    protected void clear()
    {
      DataPanel.clear();
      CertPanel.clear();
      SplitPanel.setDividerLocation(1.0);
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse, List certlist)
    {
      CertPanel.clear();
      DataPanel.setOCSPResponse(ocspresponse, certlist);
      revalidate();
      repaint();
      SplitPanel.setDividerLocation(1.0);
    }

    public void propertyChange(PropertyChangeEvent e)
    {
      if (e.getPropertyName().equals(OCSPMainDataPanel.PROPERTY_CERTIFICATE_SELECTED))
      {
        try
        {
          CertPanel.setCertificate((X509Certificate) e.getNewValue());
        }
        catch (Throwable t)
        {
          viewer.Assistant.errorWindow(this, t);
        }
        revalidate();
        repaint();
        SplitPanel.setDividerLocation(0.50);
      }
    }
  }

  //==============================================================================================

  /** The details tab: tree, text and (optional) ASN.1 view; the ASN.1 view has the verify button. */
  protected static class MainTab2Panel extends JPanel implements PropertyChangeListener
  {
    protected TabPanel  TabPanel;
    protected Tab1Panel Tab1;
    protected Tab2Panel Tab2;
    protected Tab3Panel Tab3;

    final OCSPViewerPanel viewer;

    protected MainTab2Panel(OCSPViewerPanel viewer)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      AppAssistant ass = viewer.Assistant;
      Tab1 = new Tab1Panel(viewer);
      Tab2 = new Tab2Panel(viewer);
      TabPanel = new TabPanel(ass.getApp());
      TabPanel.addTab(ass.translateIt("Fa nézet"), Tab1);
      TabPanel.addTab(ass.translateIt("Szöveg nézet"), Tab2);
      TabPanel.setTabPlacement(SwingConstants.BOTTOM);
      if (OCSPViewerPanel.ENABLE_ASN1_VIEW)
      {
        Tab3 = new Tab3Panel(viewer);
        TabPanel.addTab(ass.translateIt("ASN.1 nézet"), Tab3);
        Tab3.getVerifyButton().addActionListener(new MainTab2VerifyListener(this));
      }
      add(TabPanel, BorderLayout.CENTER);
      AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null)
      {
        advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      }
    }

    public void addNotify()
    {
      super.addNotify();
      AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null)
      {
        advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
        advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
        // A change made while the panel was detached was not heard; the current flag is applied.
        propertyChange(new PropertyChangeEvent(advancedoptionsconfigurator, "AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", "", String.valueOf(OCSPViewerPanel.ENABLE_ASN1_VIEW)));
      }
    }

    public void removeNotify()
    {
      AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null)
      {
        advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      }
      super.removeNotify();
    }

    protected void clear()
    {
      Tab1.clear();
      Tab2.clear();
      if (Tab3 != null) Tab3.clear();
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse)
    {
      Tab1.setOCSPResponse(ocspresponse);
      Tab2.setOCSPResponse(ocspresponse);
      if (OCSPViewerPanel.ENABLE_ASN1_VIEW && Tab3 != null) Tab3.setOCSPResponse(ocspresponse);
      revalidate();
      repaint();
    }

    public void propertyChange(PropertyChangeEvent e)
    {
      if (e.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW"))
      {
        try
        {
          String newvalue = (String) e.getNewValue();
          if ("true".equalsIgnoreCase(newvalue))
          {
            OCSPViewerPanel.ENABLE_ASN1_VIEW = true;
            // The ASN.1 tab is always the third one.
            if (TabPanel.getTabCount() != 3)
            {
              if (Tab3 == null)
              {
                Tab3 = new Tab3Panel(viewer);
                Tab3.getVerifyButton().addActionListener(new MainTab2VerifyListener2(this));
              }
              SwingHelper.AddTab(TabPanel, viewer.Assistant.translateIt("ASN.1 nézet"), Tab3);
              if (viewer.getOCSPResponse() != null) setOCSPResponse(viewer.getOCSPResponse());
            }
          }
          else if ("false".equalsIgnoreCase(newvalue))
          {
            OCSPViewerPanel.ENABLE_ASN1_VIEW = false;
            if (TabPanel.getTabCount() == 3) SwingHelper.RemoveTabAt(TabPanel, 2);
          }
        }
        catch (Throwable t)
        {
          viewer.Assistant.errorWindow(this, t);
        }
      }
    }

    /** Verifies off the event dispatch thread, so the window stays responsive. */
    protected void doVerify()
    {
      Thread t = new Thread(new MainTab2DoVerifyRunnable(this));
      t.start();
    }

    /** Verifies the shown response with the API's OCSP checker and reports the outcome. */
    protected void doVerify_()
    {
      try
      {
        OCSPChecker ocspchecker = viewer.ConfigManager.getControl().serviceGetOCSPChecker();
        ocspchecker.verifyOCSPResponse(viewer.getOCSPResponse());
        viewer.Assistant.normalAppMessageWT(this, viewer.Assistant.translateIt("Az OCSP válasz minden ellenőrzésnek megfelelt."));
      }
      catch (Throwable t)
      {
        viewer.ConfigManager.handleThrowable(this, t);
      }
    }
  }

  //==============================================================================================

  /** The tree view, rebuilt on every response. */
  protected static class Tab1Panel extends JPanel
  {
    protected JPanel                      HolderPanel;
    protected DefaultMutableTreeNode      RootNode;
    protected TimeStampViewerPanel.Tree   Tree;

    private final OCSPViewerPanel viewer;

    protected Tab1Panel(OCSPViewerPanel viewer)
    {
      super(new BorderLayout());
      this.viewer = viewer;
    }

    protected void clear()
    {
      RootNode = null;
      Tree = null;
      HolderPanel = null;
      removeAll();
      revalidate();
      repaint();
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse)
    {
      AppAssistant ass = viewer.Assistant;
      String errortext = ass.translateIt("nem állapítható meg");
      clear();
      HolderPanel = new JPanel(new BorderLayout());
      RootNode = new DefaultMutableTreeNode(new JLabel(ass.translateIt("OCSP válasz")));
      Tree = new TimeStampViewerPanel.Tree(ass.getApp(), RootNode, HolderPanel, true);
      Tree.setCellRenderer(new TimeStampViewerPanel.TCR(OCSPViewerPanel.CERTIFICATE_ICON));
      AddLeaf(RootNode, ass.translateIt("státusz"), StatusText(ass, ocspresponse.getStatus()));
      AddLeaf(RootNode, ass.translateIt("típus"), ocspresponse.getResponseType());
      try
      {
        BasicOCSPResponse_ basic = ocspresponse.getBasicOCSPResponse();
        if (basic != null)
        {
          AddLeaf(RootNode, ass.translateIt("válaszoló"), "" + basic.getResponderID());
          AddLeaf(RootNode, ass.translateIt("előállítás ideje"), Util.FormatDate(basic.getProducedAt()));
          SingleResponse_[] responses = basic.getResponses();
          for (int i = 0; responses != null && i < responses.length; i++)
          {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("válasz") + " " + (i + 1) + "/" + responses.length));
            RootNode.add(node);
            AddLeaf(node, ass.translateIt("sorozatszám"), "" + responses[i].getCertID().getSerialNumber());
            JLabel label = new JLabel(ass.translateIt("státusz") + ": " + CertStatusText(ass, responses[i].getCertStatus()));
            XMLTreeViewerPanel.SetIconByOCSPSingleResponse(label, responses[i]);
            node.add(new DefaultMutableTreeNode(label));
            AddLeaf(node, ass.translateIt("ez a frissítés"), Util.FormatDate(responses[i].getThisUpdate()));
            if (responses[i].getNextUpdate() != null)
              AddLeaf(node, ass.translateIt("következő frissítés"), Util.FormatDate(responses[i].getNextUpdate()));
          }
          X509Certificate[] certs = basic.getCerts("SUN");
          for (int i = 0; i < certs.length; i++)
          {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("tanúsítvány")));
            RootNode.add(node);
            node.add(new DefaultMutableTreeNode(certs[i]));
          }
        }
      }
      catch (Exception e)
      {
        AddLeaf(RootNode, ass.translateIt("hiba"), errortext);
      }
      add(HolderPanel, BorderLayout.CENTER);
      Tree.refreshView();
      for (int i = 0; i < Tree.getRowCount(); i++) Tree.expandRow(i);
      revalidate();
      repaint();
    }

    private static void AddLeaf(DefaultMutableTreeNode parent, String name, String value)
    {
      parent.add(new DefaultMutableTreeNode(new JLabel(name + ": " + value)));
    }
  }

  /** The text view. */
  protected static class Tab2Panel extends JPanel
  {
    protected InputTextArea OCSPTextArea;

    private final OCSPViewerPanel viewer;

    protected Tab2Panel(OCSPViewerPanel viewer)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      OCSPTextArea = new InputTextArea(viewer.Assistant, viewer.Assistant.translateIt("OCSP válasz"));
      OCSPTextArea.customizeToViewOnly();
      add(OCSPTextArea, BorderLayout.CENTER);
    }

    protected void clear()
    {
      OCSPTextArea.setText("");
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse)
    {
      OCSPTextArea.setText(ocspresponse.toString(true));
    }
  }

  /** The ASN.1 view with the verify button, shown once content is set. */
  protected static class Tab3Panel extends JPanel
  {
    protected InputTextArea OCSPTextArea;
    protected ButtonPanel   ButtonPanel;
    protected JButton       VerifyButton;

    private final OCSPViewerPanel viewer;

    protected Tab3Panel(OCSPViewerPanel viewer)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      OCSPTextArea = new InputTextArea(viewer.Assistant, viewer.Assistant.translateIt("OCSP válasz"));
      OCSPTextArea.customizeToViewOnly();
      ButtonPanel = new ButtonPanel();
      VerifyButton = ButtonFactory.CreateButton(9, viewer.Assistant.getApp(), "ellenőrzés", "OCSP válasz ellenőrzése", "hu.telvilia.cryptosigno.app.common.gui.OCSPViewerPanel#VerifyButton");
      add(OCSPTextArea, BorderLayout.CENTER);
      ButtonPanel.add(VerifyButton);
      add(ButtonPanel, BorderLayout.SOUTH);
      ButtonPanel.setVisible(false);
    }

    protected void clear()
    {
      ButtonPanel.setVisible(false);
      OCSPTextArea.setText("");
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse)
    {
      ButtonPanel.setVisible(false);
      String s;
      try
      {
        s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(ocspresponse.getEncoded(), UTIL_.CRLF, true);
      }
      catch (Throwable t)
      {
        s = UTIL_.GetStackTrace(t);
      }
      OCSPTextArea.setText(s);
      ButtonPanel.setVisible(true);
    }

    public JButton getVerifyButton()
    {
      return VerifyButton;
    }
  }

  //==============================================================================================

  static String StatusText(AppAssistant ass, int status)
  {
    // RFC 6960 OCSPResponseStatus values; 4 is not used.
    switch (status)
    {
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_SUCCESSFUL: return ass.translateIt("sikeres");
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_MALFORMED_REQUEST: return ass.translateIt("hibás kérés");
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_INTERNAL_ERROR: return ass.translateIt("belső hiba");
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_TRY_LATER: return ass.translateIt("próbálja később");
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_SIG_REQUIRED: return ass.translateIt("aláírás szükséges");
      case AbstractOCSPHandler.OCSP_RESPONSE_STATUS_UNAUTHORIZED: return ass.translateIt("jogosulatlan");
      default: return ass.translateIt("nem állapítható meg");
    }
  }

  static String CertStatusText(AppAssistant ass, CertificateStatus status)
  {
    if (status instanceof GoodInfo) return ass.translateIt("jó");
    if (status instanceof RevokedInfo_) return ass.translateIt("visszavont");
    return ass.translateIt("ismeretlen");
  }

  /** The main fields as captions and values; certificate rows report a double click. */
  protected static class OCSPMainDataPanel extends JPanel
  {
    public static final String PROPERTY_CERTIFICATE_SELECTED = "CERTIFICATE_SELECTED";

    protected AppAssistant Assistant;

    private final OCSPViewerPanel viewer;

    protected OCSPMainDataPanel(OCSPViewerPanel viewer, AppAssistant assistant)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      Assistant = assistant;
    }

    protected void clear()
    {
      removeAll();
      revalidate();
      repaint();
    }

    protected void setOCSPResponse(OCSPResponse_ ocspresponse, List certlist)
    {
      clear();
      AppAssistant ass = Assistant;
      RowPanel rowpanel = GUI_.CreateRowPanelMiddleGap();
      String errortext = ass.translateIt("nem állapítható meg");
      rowpanel.addLeft(new LabelAndText(viewer, ass.translateIt("Státusz:"), StatusText(ass, ocspresponse.getStatus()), this));
      try
      {
        BasicOCSPResponse_ basic = ocspresponse.getBasicOCSPResponse();
        rowpanel.addLeft(new LabelAndText(viewer, ass.translateIt("Válaszoló:"), "" + basic.getResponderID(), this));
        rowpanel.addLeft(new LabelAndText(viewer, ass.translateIt("Előállítás ideje:"), Util.FormatDate(basic.getProducedAt()), this));
        SingleResponse_[] responses = basic.getResponses();
        for (int i = 0; responses != null && i < responses.length; i++)
        {
          rowpanel.addLeft(new LabelAndText(viewer, ass.translateIt("Tanúsítvány állapota:"), CertStatusText(ass, responses[i].getCertStatus()), this));
        }
        X509Certificate target = DetermineTargetCertificate(ocspresponse, certlist, null);
        if (target != null)
        {
          LabelAndText labelandtext = new LabelAndText(viewer, ass.translateIt("Kérdéses tanúsítvány:"), XMLTreeViewerPanel.CommonName(target.getSubjectX500Principal().getName()), this);
          labelandtext.setCertificate(target);
          rowpanel.addLeft(labelandtext);
        }
        X509Certificate[] certs = basic.getCerts("SUN");
        for (int i = 0; i < certs.length; i++)
        {
          LabelAndText labelandtext = new LabelAndText(viewer, ass.translateIt("Válaszoló tanúsítványa:"), XMLTreeViewerPanel.CommonName(certs[i].getSubjectX500Principal().getName()), this);
          labelandtext.setCertificate(certs[i]);
          rowpanel.addLeft(labelandtext);
        }
      }
      catch (Exception e)
      {
        rowpanel.addLeft(new LabelAndText(viewer, ass.translateIt("Hiba:"), errortext, this));
      }
      add(rowpanel, BorderLayout.CENTER);
      revalidate();
      repaint();
    }

    /** Made public so that LabelAndTextClickListener, outside java.awt, can fire on this panel. */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
      super.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  /** A caption above a value; a certificate row fires CERTIFICATE_SELECTED on a double click. */
  protected static class LabelAndText extends JPanel
  {
    protected JLabel            Label;
    protected JLabel            Text;
    protected X509Certificate   Certificate;
    protected LabelAndTextClickListener ML;
    protected OCSPMainDataPanel ParentPanel;

    private final OCSPViewerPanel viewer;

    public LabelAndText(OCSPViewerPanel viewer, String label, String text, OCSPMainDataPanel parentpanel)
    {
      super(new BorderLayout());
      this.viewer = viewer;
      setBorder(GUI_.GetEmptyBorder(2, 0, 2, 0));
      ParentPanel = parentpanel;
      Label = new JLabel(label);
      Label.setFont(new Font(Label.getFont().getName(), Label.getFont().getStyle(), Label.getFont().getSize() - 2));
      Text = new JLabel("     " + text);
      add(Label, BorderLayout.NORTH);
      add(Text, BorderLayout.SOUTH);
    }

    public void setCertificate(X509Certificate certificate)
    {
      Certificate = certificate;
      Text.setIcon(certificate != null ? OCSPViewerPanel.CERTIFICATE_ICON : null);
      if (ML != null)
      {
        Text.removeMouseListener(ML);
        ML = null;
      }
      if (certificate != null)
      {
        ML = new LabelAndTextClickListener(this);
        Text.addMouseListener(ML);
        Text.setToolTipText(viewer.Assistant.translateIt("A tanúsítvány megjelenítéséhez kattintson kétszer."));
      }
    }
  }
}
