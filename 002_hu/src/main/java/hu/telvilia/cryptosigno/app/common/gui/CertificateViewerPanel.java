package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.CertPathWizard;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.AdvancedOptionsConfigurator;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509Certificate;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputTextArea;
import telvilia.gui.TabPanel;
import telvilia.util.UTIL_;

public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {
  protected static Log LOGGER = LogFactory.getLog(CertificateViewerPanel.class.getName());
  protected static ImageIcon CERTIFICATE_ICON;
  private static ImageIcon RED_ICON;
  private static ImageIcon GREEN_ICON;
  private static ImageIcon CRIT_EXT_ICON;
  private static ImageIcon NON_CRIT_EXT_ICON;
  protected AppAssistant Assistant;
  protected ConfigManager ConfigManager;
  protected TabPanel MainTabPanel;
  protected MainTab1Panel MainTab1;
  protected MainTab2Panel MainTab2;
  protected X509Certificate Certificate;
  protected CertPathWizard CertPathWizard;
  
  public CertificateViewerPanel(App app, ConfigManager configmanager) {
    super(new BorderLayout());
    Assistant = app.getAssistant();
    ConfigManager = configmanager;

    createGUI();
  }

  protected void createGUI() {

    AppAssistant ass = Assistant;
    // The icons are static and loaded once, by the first viewer built; every later viewer and the
    // nested panels share them.
    if (CERTIFICATE_ICON == null) {
      CERTIFICATE_ICON = ass.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif", "tanúsítvány");
      RED_ICON = ass.loadImageIcon("telvilia/medias/images/gui/RadioButton/normal.gif", "hibaüzenet");
      GREEN_ICON = ass.loadImageIcon("telvilia/medias/images/gui/RadioButton/selected.gif", "tájékoztatás");
      CRIT_EXT_ICON = ass.loadImageIcon("medias/images/common/gui/CertificateViewerPanel/kritext_16.png", "kritikus kiterjesztés");
      NON_CRIT_EXT_ICON = ass.loadImageIcon("medias/images/common/gui/CertificateViewerPanel/nonkritext_16.png", "nem kritikus kiterjesztés");      
    }
    

    MainTabPanel = new TabPanel(ass.getApp());
    MainTab1 = new MainTab1Panel(this);
    MainTabPanel.addTab(ass.translateIt("Általános"), MainTab1);

    MainTab2 = new MainTab2Panel(this);
    MainTabPanel.addTab(ass.translateIt("Részletek"), MainTab2);

    add(MainTabPanel, BorderLayout.CENTER);
  }

  /** Reset the text, and its layout */
  public void clear() {
    // The field is reset on the calling thread right away, while the tabs are emptied on the event
    // dispatch thread.
    Certificate = null;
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

  public void setCertificate(final X509Certificate certificate) {
    // A null certificate empties the viewer.
    if (certificate == null) {
      clear();
      return;
    }
    
    // Stored before the tabs update, so getCertificate already returns it while the UI is still
    // being refreshed.
    Certificate = certificate;
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        MainTab1.setCertificate(certificate);
        MainTab2.setCertificate(certificate);
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  public X509Certificate getCertificate() {
    return Certificate;
  }

  
  /**
   * Read when a MainTab2Panel is built, so it decides whether new viewers get the ASN.1 tab; open
   * viewers change only through the configurator event.
   */
  protected static boolean ENABLE_ASN1_VIEW = false;
  public static void EnableAsn1View(boolean enable) {
    ENABLE_ASN1_VIEW = enable;
  }

  
  public static boolean IsAsn1ViewEnabled() {
    return ENABLE_ASN1_VIEW;
  }
  
  
  /**
   * The size comes from the screen alone, 70% wide and 50% high: a 1920x1080 screen gives
   * 1344x540.
   */
  public void setPreferredSize(int x, int y) {
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    int xx = screensize.width * 70 / 100;
    int yy = screensize.height * 50 / 100;
    
    Dimension d = new Dimension(xx, yy);
    super.setPreferredSize(d);
    
    // The parent is revalidated so the new preferred size is laid out at once.
    if (getParent() != null) {
      if (getParent() instanceof JComponent) {
        JComponent jc = (JComponent) getParent();
        jc.revalidate();
      }
      else {
        getParent().validate();
      }
    }    
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("CertificateViewerPanel").append("@").append(hashCode());
    if (getName() != null) {
      sb.append("(").append(getName()).append(")");
    }
    return sb.toString();
  }

  public void setCertPathWizard(CertPathWizard certpathwizard) {
    CertPathWizard = certpathwizard;
    if (LOGGER.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("setCertPathWizard called on ").append(this).append(", certpathwizard=" + certpathwizard);
      LOGGER.debug(sb.toString());
    }
  }

  public CertPathWizard getCertPathWizard() {
    return CertPathWizard;
  }


  protected static class MainTab1Panel extends JPanel implements PropertyChangeListener {
    protected JSplitPane SplitPanel;
    protected CertificationPathPanel CertPathPanel;
    protected CertMainDataPanel DataPanel;
    final CertificateViewerPanel owner;

    MainTab1Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
      
      JPanel upper = new JPanel(new BorderLayout());
      JPanel lower = new JPanel(new BorderLayout());
      SplitPanel =  new JSplitPane(JSplitPane.VERTICAL_SPLIT, upper, lower);
      SplitPanel.setOneTouchExpandable(true);
      SplitPanel.setDividerLocation(0.33);
      // The upper part takes 20% of any extra height and the lower data panel the rest.
      SplitPanel.setResizeWeight(0.2);
      
      CertPathPanel = new CertificationPathPanel(owner.Assistant, owner.ConfigManager, owner);
      DataPanel = new CertMainDataPanel(owner.Assistant);
      // Picking a certificate in the path shows its data below, while the path itself keeps the
      // certificate first given.
      CertPathPanel.addPropertyChangeListener("CERTIFICATE_SELECTED", this);
      
      add(SplitPanel, BorderLayout.CENTER);
      upper.add(CertPathPanel, BorderLayout.CENTER);
      lower.add(DataPanel, BorderLayout.CENTER);
    }

    /** Reset the text, and its layout */
    protected void clear() {
      CertPathPanel.clear();
      DataPanel.clear();
    }

    protected void setCertificate(X509Certificate certificate) {
      DataPanel.setCertificate(certificate);
      CertPathPanel.setCertificate(certificate);
      revalidate();
      repaint();

      // The divider goes back to the preferred sizes of the new content.
      SplitPanel.resetToPreferredSizes();
    }
    
    /**
     * A failed update is shown in an error window and not passed on to the path panel.
     */
    public void propertyChange(PropertyChangeEvent e) {
      if (e.getPropertyName().equals("CERTIFICATE_SELECTED")) {
        try {
          X509Certificate certificate = (X509Certificate) e.getNewValue();
          DataPanel.setCertificate(certificate);
        }
        catch(Throwable t) {
          owner.Assistant.errorWindow(this, t);
        }
      }
    }
  }


  
  
  protected static class MainTab2Panel extends JPanel implements PropertyChangeListener {
    protected JSplitPane SplitPanel;
    protected CertificationPathPanel CertPathPanel;
    protected TabPanel TabPanel;
    protected Tab1Panel Tab1;
    protected Tab2Panel Tab2;
    protected Tab3Panel Tab3;
    final CertificateViewerPanel owner;

    MainTab2Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
      AppAssistant ass = owner.Assistant;
      
      JPanel upper = new JPanel(new BorderLayout());
      JPanel lower = new JPanel(new BorderLayout());
      SplitPanel =  new JSplitPane(JSplitPane.VERTICAL_SPLIT, upper, lower);
      SplitPanel.setOneTouchExpandable(true);
      SplitPanel.setDividerLocation(0.33);
      
      CertPathPanel = new CertificationPathPanel(owner.Assistant, owner.ConfigManager, owner);

      Tab1 = new Tab1Panel(owner);
      Tab2 = new Tab2Panel(owner);

      TabPanel = new TabPanel(ass.getApp());

      TabPanel.addTab(ass.translateIt("Fa nézet"), Tab1);
      TabPanel.addTab(ass.translateIt("Szöveg nézet"), Tab2);
      TabPanel.setTabPlacement(javax.swing.SwingConstants.BOTTOM);
      
      if (ENABLE_ASN1_VIEW) {
        Tab3 = new Tab3Panel(owner);
        TabPanel.addTab(ass.translateIt("ASN.1 nézet"), Tab3);
      }

      CertPathPanel.addPropertyChangeListener("CERTIFICATE_SELECTED", this);
      
      add(SplitPanel, BorderLayout.CENTER);
      lower.add(TabPanel, BorderLayout.CENTER);
      upper.add(CertPathPanel, BorderLayout.CENTER);
      
      // Without a configurator the ASN.1 tab stays as it was at construction and cannot be
      // toggled.
      AdvancedOptionsConfigurator advancedoptionsconfigurator = owner.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null) {
        advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      }
    }

    /** Reset the text, and its layout */
    protected void clear() {
      Tab1.clear();
      Tab2.clear();
      // The flag is static and shared by all viewers, so it can be true while this panel's Tab3
      // was never built; both checks are needed.
      if (ENABLE_ASN1_VIEW && Tab3 != null) {
        Tab3.clear();
      }
      CertPathPanel.clear();
    }

    protected void setCertificate(X509Certificate certificate) {
      Tab1.setCertificate(certificate);
      Tab2.setCertificate(certificate);
      if (ENABLE_ASN1_VIEW && Tab3 != null) {
        Tab3.setCertificate(certificate);
      }
      CertPathPanel.setCertificate(certificate);
      revalidate();
      repaint();
    }

    public void propertyChange(PropertyChangeEvent e) {
      if (e.getPropertyName().equals("CERTIFICATE_SELECTED")) {
        try {
          X509Certificate certificate = (X509Certificate) e.getNewValue();
          Tab1.setCertificate(certificate);
          Tab2.setCertificate(certificate);
          if (ENABLE_ASN1_VIEW && Tab3 != null) {
            Tab3.setCertificate(certificate);
          }
        }
        catch(Throwable t) {
          owner.Assistant.errorWindow(this, t);
        }
      }
      else if (e.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW")) {
        try {
          String oldvalue = (String) e.getOldValue();
          String newvalue = (String) e.getNewValue();
          if ("true".equalsIgnoreCase(newvalue)) {
            ENABLE_ASN1_VIEW = true;

            // The ASN.1 tab is the only optional one, so a count of 3 means it is already shown,
            // always at index 2 after the tree and text tabs.
            if (TabPanel.getTabCount() != 3) {
              Runnable r = new Runnable()
              {
                public void run()
                {
                  // Tab3 is kept after its tab is removed, so turning the view off and on again
                  // reuses the same panel.
                  if (Tab3 == null) {
                    Tab3 = new Tab3Panel(owner);
                  }
                }
              };
              SwingHelper.RunOnEventDispatchThread(r);
              SwingHelper.AddTab(TabPanel, owner.Assistant.translateIt("ASN.1 nézet"), Tab3);
              // The new tab starts empty; setCertificate refreshes every tab, the new one
              // included, with the certificate already on display.
              if (owner.getCertificate() != null) {
                setCertificate(owner.getCertificate());
              }
            }
          }
          else if ("false".equalsIgnoreCase(newvalue)) {
            ENABLE_ASN1_VIEW = false;
            if (TabPanel.getTabCount() == 3) {
              // Only the tab is removed; Tab3 stays for a later re-enable.
              SwingHelper.RemoveTabAt(TabPanel, 2);
            }
          }
        }
        catch(Throwable t) {
          owner.Assistant.errorWindow(this, t);
        }
      }
    }
}


  
  protected static class Tab1Panel extends JPanel {
    protected JPanel HolderPanel;
    protected DefaultMutableTreeNode RootNode;
    protected Tree Tree;
    final CertificateViewerPanel owner;
    
    Tab1Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
    }

    /** Reset the text, and its layout */
    protected void clear() {
      RootNode = null;
      Tree = null;
      HolderPanel = null;
      removeAll();
      this.revalidate();
      this.repaint();
    }

    protected void setCertificate(X509Certificate certificate) {
      AppAssistant ass = owner.Assistant;
      JLabel label = null;
      StringBuffer sb = new StringBuffer();
      // The old tree is dropped first, so a failure below leaves this tab empty, not stale.
      clear();
      
      try {
        // a fa folotti (magic) panel
        HolderPanel = new JPanel(new BorderLayout());

        label = new JLabel(ass.translateIt("tanúsítvány"));
        RootNode = new DefaultMutableTreeNode(label);

        Tree = new Tree(ass.getApp(), RootNode, HolderPanel, true);
        Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
        AddCertificateToNode(certificate, RootNode, ass);

        add(HolderPanel, BorderLayout.CENTER);
        Tree.refreshView();

        // Expanding a row adds its children as new rows, so getRowCount grows during the loop and
        // the whole tree ends up expanded, not just the top level.
        for (int i = 0; i < Tree.getRowCount(); i++) {
          Tree.expandRow(i);
        }
      }
      catch(Throwable t) {
        // Errors are handed to the config manager, and the sizing below still runs.
        owner.ConfigManager.handleThrowable(this, t);
      }
      
      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();

      // The tree panel is at most half the screen width, e.g. 960 on a 1920 wide screen; its
      // maximum height stays unchanged.
      int x = screensize.width * 50 / 100;

      // beallitjuk a magic panel maximum meretet
      Dimension d = HolderPanel.getMaximumSize();
      d.width = x;
      HolderPanel.setMaximumSize(d);

      this.revalidate();
      this.repaint();
    }
  }


  protected static class Tab2Panel extends JPanel {
    protected InputTextArea CertificateTextArea;
    final CertificateViewerPanel owner;

    Tab2Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
      CertificateTextArea = new InputTextArea(owner.Assistant, owner.Assistant.translateIt("Tanúsítvány"));
      CertificateTextArea.customizeToViewOnly();
      add(CertificateTextArea, BorderLayout.CENTER);
    }

    /** Reset the text */
    protected void clear() {
      CertificateTextArea.setText("");
    }

    protected void setCertificate(X509Certificate certificate) {
      CertificateTextArea.setText(Util.CertificateToString(certificate));
    }
  }


  protected static class Tab3Panel extends JPanel {
    protected InputTextArea CertificateTextArea;
    final CertificateViewerPanel owner;

    Tab3Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
      CertificateTextArea = new InputTextArea(owner.Assistant, owner.Assistant.translateIt("Tanúsítvány"));
      CertificateTextArea.customizeToViewOnly();
      add(CertificateTextArea, BorderLayout.CENTER);
    }

    /** Reset the text */
    protected void clear() {
      CertificateTextArea.setText("");
    }

    /** Shows the ASN.1 dump of the certificate */
    protected void setCertificate(X509Certificate certificate) {
      // The dump lines are separated with CRLF.
      String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(certificate, UTIL_.CRLF);
      CertificateTextArea.setText(s);
    }
  }
  
}
