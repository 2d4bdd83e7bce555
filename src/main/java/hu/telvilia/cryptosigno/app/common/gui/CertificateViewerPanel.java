/*
 * Shows an X.509 certificate in a two-tab Swing viewer. The first tab puts a certification path
 * tree above a summary panel; the second puts a second path tree above tree, text and optional
 * ASN.1 views. setCertificate stores the certificate and hands it to both tabs on the event
 * dispatch thread, and each tab rebuilds its subpanels. Clicking a certificate in either path tree
 * fires CERTIFICATE_SELECTED, and only that tab then redisplays the chosen certificate; its path
 * tree is left as it is. The path comes from the attached CertPathWizard or, failing that, from
 * the control's certificate checker with revocation checking bypassed for the call. Static
 * builders turn certificate fields, names and extensions into DefaultMutableTreeNode trees whose
 * JLabel user objects the TCR renderer draws.
 */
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
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.HexBin;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;
import telvilia.gui.GUI_;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import java.awt.Dialog;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TreeMap;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import telvilia.cert.CERT_;
import telvilia.gui.PopupMenu;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import java.awt.Component;
import java.awt.Font;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import telvilia.gui.RowPanel;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import telvilia.util.UTIL_Text;

/**
 * Panel that displays certificate details. The nested Tab1Panel builds DefaultMutableTreeNode
 * trees whose user objects are JLabels, one subtree per X.509 extension.
 *
 * Builds Swing tree nodes that present an X.509 certificate field by field, with labels passed
 * through the assistant's translateIt.
 *
 * Certificate viewing panel. The static helper here renders extensions into a tree of JLabel
 * nodes.
 */
public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {

	/**
	 * Used only for debug traces: when a wizard is attached and when a path tree is built or fails
	 * to build.
	 */
	protected static Log LOGGER = LogFactory.getLog(
			"hu.telvilia.cryptosigno.app.common.gui.CertificateViewerPanel");
  /**
   * The icons are static. They are loaded by the first viewer's createGUI and shared by every
   * viewer and by the static tree builders. Until a viewer has been built they are null, so labels
   * made by AddCertificateToNode before then get no icon.
   */
  protected static ImageIcon CERTIFICATE_ICON;
  private static ImageIcon RED_ICON;
  private static ImageIcon GREEN_ICON;
	  
  
  /**
   * Set on the header node of each extension: one icon for critical extensions and one for
   * non-critical ones, chosen from the criticality flag passed to AddExtensionNode.
   */
  private static ImageIcon CRIT_EXT_ICON;
  private static ImageIcon NON_CRIT_EXT_ICON;

	
	
	/**
	 * The nested panels read these fields through their owner reference. The assistant supplies
	 * translations, icons and error windows, and the config manager supplies the control, the
	 * options configurator and error handling.
	 */
	protected AppAssistant Assistant;
  protected ConfigManager ConfigManager;
  protected TabPanel MainTabPanel;
  protected MainTab1Panel MainTab1;
  protected MainTab2Panel MainTab2;
  /**
   * Holds the last certificate passed to setCertificate, or null after clear. MainTab2Panel reads
   * it to fill the ASN.1 tab when that tab is switched on while a certificate is already shown.
   */
  protected X509Certificate Certificate;
  /**
   * This wizard is optional. When it is set, each CertificationPathPanel asks it for the path
   * before falling back to the control's own checker.
   */
  protected CertPathWizard CertPathWizard;
  
  /**
   * The whole UI is built inside the constructor, so both the app's assistant and configmanager
   * must be usable at this point. The MainTab2Panel constructor calls
   * configmanager.getAdvancedOptionsConfigurator right away.
   */
  public CertificateViewerPanel(App app, ConfigManager configmanager) {
    super(new BorderLayout());
    Assistant = app.getAssistant();
    ConfigManager = configmanager;

    createGUI();
  }

  protected void createGUI() {

    AppAssistant ass = Assistant;
    // The icons load only while CERTIFICATE_ICON is still null. If that first load returns null,
    // the whole block runs again for the next viewer.
    if (CERTIFICATE_ICON == null) {
      CERTIFICATE_ICON = ass.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif", "tanúsítvány");
      RED_ICON = ass.loadImageIcon("telvilia/medias/images/gui/RadioButton/normal.gif", "hibaüzenet");
      GREEN_ICON = ass.loadImageIcon("telvilia/medias/images/gui/RadioButton/selected.gif", "tájékoztatás");
      CRIT_EXT_ICON = ass.loadImageIcon("medias/images/common/gui/CertificateViewerPanel/kritext_16.png", "kritikus kiterjesztés");
      NON_CRIT_EXT_ICON = ass.loadImageIcon("medias/images/common/gui/CertificateViewerPanel/nonkritext_16.png", "nem kritikus kiterjesztés");      
    }
    

    // The tabs are built after Assistant and ConfigManager are assigned because their constructors
    // read both fields through the owner. Tab order matters: the summary tab comes first and the
    // details tab second.
    MainTabPanel = new TabPanel(ass.getApp());
    MainTab1 = new MainTab1Panel(this);
    MainTabPanel.addTab(ass.translateIt("Általános"), MainTab1);

    MainTab2 = new MainTab2Panel(this);
    MainTabPanel.addTab(ass.translateIt("Részletek"), MainTab2);

    add(MainTabPanel, BorderLayout.CENTER);
  }

  /** Reset the text, and its layout */
  public void clear() {
    // The field is reset at once, so getCertificate returns null straight away, even if the widget
    // clearing below has not yet run on the event dispatch thread.
    Certificate = null;
    Runnable r = new Runnable()
    {  
      public void run()
      {
        MainTab1.clear();
        MainTab2.clear();
      }
    };
    // All Swing changes go through the dispatch-thread helper, so clear may be called from any
    // thread.
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * A null certificate is treated as a request to clear the viewer. The field is set before the
   * Swing work is posted, so a later ASN.1 re-enable in MainTab2Panel sees this certificate.
   */
  public void setCertificate(final X509Certificate certificate) {
    if (certificate == null) {
      clear();
      return;
    }
    
    Certificate = certificate;
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        // Each tab owns its own CertificationPathPanel. Setting a certificate therefore builds and
        // validates its path twice, once per tab.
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
   * viewers change only through the configurator event, and a detached viewer applies it when it is
   * added again.
   */
  protected static boolean ENABLE_ASN1_VIEW = false;
  /**
   * Only the static flag changes here. Open viewers neither add nor remove their ASN.1 tab. While
   * the flag is false, their setCertificate and selection handling stop updating an existing ASN.1
   * tab.
   */
  public static void EnableAsn1View(boolean enable) {
    ENABLE_ASN1_VIEW = enable;
  }

  
  public static boolean IsAsn1ViewEnabled() {
    return ENABLE_ASN1_VIEW;
  }
  
  
  /**
   * The x and y arguments are not used. The size always comes from the screen: 70% of its width
   * and 50% of its height, so a 1920×1080 screen gives 1344×540.
   */
  public void setPreferredSize(int x, int y) {
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    int xx = screensize.width * 70 / 100;
    int yy = screensize.height * 50 / 100;
    
    Dimension d = new Dimension(xx, yy);
    super.setPreferredSize(d);
    
    // The parent is revalidated so the new preferred size takes part in layout at once. A Swing
    // parent uses revalidate; a plain AWT container uses validate.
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

  /**
   * Used in the debug log lines. The text names the class, the identity hash and, when set, the
   * component name, so messages from different viewers can be told apart.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("CertificateViewerPanel").append("@").append(hashCode());
    if (getName() != null) {
      sb.append("(").append(getName()).append(")");
    }
    return sb.toString();
  }

  /**
   * Only path trees built after this call use the new wizard. A tree already on screen is not
   * rebuilt.
   */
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


  /**
   * The summary tab. A CertificationPathPanel sits above a CertMainDataPanel, and selecting a
   * certificate in the path tree shows its data below without rebuilding the path.
   */
  protected static class MainTab1Panel extends JPanel implements PropertyChangeListener {
    protected JSplitPane SplitPanel;
    protected CertificationPathPanel CertPathPanel;
    protected CertMainDataPanel DataPanel;
    /**
     * The enclosing viewer, read for its Assistant, ConfigManager and wizard.
     */
    final CertificateViewerPanel owner;

    MainTab1Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
      
      JPanel upper = new JPanel(new BorderLayout());
      JPanel lower = new JPanel(new BorderLayout());
      // The path tree goes in the upper half and the data panel in the lower half. With a resize
      // weight of 0.2, when the pane grows by 100 pixels the top gets 20 of them and the bottom
      // 80.
      SplitPanel =  new JSplitPane(JSplitPane.VERTICAL_SPLIT, upper, lower);
      SplitPanel.setOneTouchExpandable(true);
      SplitPanel.setDividerLocation(0.33);
      SplitPanel.setResizeWeight(0.2);
      
      CertPathPanel = new CertificationPathPanel(owner.Assistant, owner.ConfigManager, owner);
      DataPanel = new CertMainDataPanel(owner.Assistant);
      // The panel listens only to its own path panel, so a selection in the details tab does not
      // change this tab.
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

    /**
     * The data panel is filled before the path tree. If path building fails, the path panel
     * handles the error itself and the data still shows. resetToPreferredSizes then re-splits the
     * pane from the new preferred sizes.
     */
    protected void setCertificate(X509Certificate certificate) {
      DataPanel.setCertificate(certificate);
      CertPathPanel.setCertificate(certificate);
      revalidate();
      repaint();

      SplitPanel.resetToPreferredSizes();
    }
    
    /**
     * On a selection, only the data panel is updated and the path tree is left as built. A bad
     * event value, such as a non-certificate, is shown in an error window instead of reaching the
     * tree's listener.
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


  
  
  /**
   * The details tab. A CertificationPathPanel sits above a bottom-placed tab set: tree view at
   * index 0, text view at index 1 and, when enabled, the ASN.1 view at index 2. propertyChange
   * relies on those indices.
   */
  protected static class MainTab2Panel extends JPanel implements PropertyChangeListener {
    protected JSplitPane SplitPanel;
    protected CertificationPathPanel CertPathPanel;
    protected TabPanel TabPanel;
    protected Tab1Panel Tab1;
    protected Tab2Panel Tab2;
    protected Tab3Panel Tab3;
    final CertificateViewerPanel owner;

    /**
     * The ASN.1 tab is created here only if the shared flag is already true. Later changes arrive
     * through the configurator listener registered at the end of the constructor.
     */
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

      // A tab count of exactly 3 is how propertyChange later tells that the ASN.1 tab is present.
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
      
      // With no configurator, the ASN.1 tab is fixed by the flag as it was at construction and
      // cannot be toggled live.
      AdvancedOptionsConfigurator advancedoptionsconfigurator = owner.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null) {
        advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      }
    }

    /**
     * The listener is removed before it is added so it stays registered once, even though the
     * constructor already added it. A property change support notifies a listener once for each
     * time it was added.
     */
    public void addNotify() {
      super.addNotify();
      AdvancedOptionsConfigurator advancedoptionsconfigurator = owner.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null) {
        advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
        advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
        // A change made while the panel was detached was not heard; the current flag is applied.
        propertyChange(new PropertyChangeEvent(advancedoptionsconfigurator, "AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", "", String.valueOf(ENABLE_ASN1_VIEW)));
      }
    }

    /**
     * Unregistering on detach means a panel that is off screen hears no toggle events. addNotify
     * replays the current flag when the panel returns.
     */
    public void removeNotify() {
      AdvancedOptionsConfigurator advancedoptionsconfigurator = owner.ConfigManager.getAdvancedOptionsConfigurator();
      if (advancedoptionsconfigurator != null) {
        advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      }
      super.removeNotify();
    }

    /** Reset the text, and its layout */
    protected void clear() {
      Tab1.clear();
      Tab2.clear();
      // Tab3 can be null while the shared flag is true; it is cleared even while its tab is
      // removed, so a later re-enable does not show the old certificate.
      if (Tab3 != null) {
        Tab3.clear();
      }
      CertPathPanel.clear();
    }

    /**
     * The ASN.1 view is filled only when the flag is on and the panel exists. The path panel comes
     * last because it may run path validation.
     */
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

    /**
     * Handles two event kinds. CERTIFICATE_SELECTED comes from this tab's path tree and redisplays
     * the chosen certificate in the views only. The ENABLE_ASN1_VIEW event comes from the
     * configurator or from addNotify's replay and adds or removes the ASN.1 tab.
     */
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
          // The value is compared case-insensitively. Any value other than "true" or "false"
          // changes nothing.
          if ("true".equalsIgnoreCase(newvalue)) {
            ENABLE_ASN1_VIEW = true;

            // The count check stops a second ASN.1 tab from being added when the tab is already
            // there, for example when addNotify replays a true flag.
            if (TabPanel.getTabCount() != 3) {
              Runnable r = new Runnable()
              {
                public void run()
                {
                  if (Tab3 == null) {
                    Tab3 = new Tab3Panel(owner);
                  }
                }
              };
              SwingHelper.RunOnEventDispatchThread(r);
              SwingHelper.AddTab(TabPanel, owner.Assistant.translateIt("ASN.1 nézet"), Tab3);
              // setCertificate refills the whole tab here, including the tree, text and path
              // views, not only the newly added ASN.1 view.
              if (owner.getCertificate() != null) {
                setCertificate(owner.getCertificate());
              }
            }
          }
          else if ("false".equalsIgnoreCase(newvalue)) {
            ENABLE_ASN1_VIEW = false;
            // Removing index 2 keeps the Tab3 object. A later re-enable reuses it, because the
            // runnable above creates one only when Tab3 is null.
            if (TabPanel.getTabCount() == 3) {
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


  
  /**
   * The tree view of one certificate. Each setCertificate replaces the holder panel, the root node
   * and the tree, and the static AddCertificateToNode fills in the nodes.
   */
  protected static class Tab1Panel extends JPanel {		//__addX500PrincipalNode

		/**
		 * Holds the scroll pane around the tree. It is recreated for each certificate, and its
		 * maximum width is capped after every build.
		 */
		protected JPanel HolderPanel;
    protected DefaultMutableTreeNode RootNode;

		/** a kiválasztható fa */
		protected Tree Tree;

		
		private final CertificateViewerPanel owner;
    
    Tab1Panel(CertificateViewerPanel owner) {
      super(new BorderLayout());
      this.owner = owner;
    }

    /** Reset the text, and its layout */
    protected void clear() {
      // The panel is emptied completely, so a failure in the next build leaves it blank instead of
      // showing the old certificate.
      RootNode = null;
      Tree = null;
      HolderPanel = null;
      removeAll();
      this.revalidate();
      this.repaint();
    }

    /**
     * clear runs first, and then the node tree is built under a "tanúsítvány" root. Failures go to
     * the config manager's handler instead of propagating.
     */
    protected void setCertificate(X509Certificate certificate) {
      AppAssistant ass = owner.Assistant;
      JLabel label = null;
      StringBuffer sb = new StringBuffer();
      clear();
      
      try {
        // a fa folotti (magic) panel
        HolderPanel = new JPanel(new BorderLayout());

        label = new JLabel(ass.translateIt("tanúsítvány"));
        RootNode = new DefaultMutableTreeNode(label);

        // The true argument puts the tree in a scroll pane inside HolderPanel, and the renderer
        // shows the certificate icon for certificate nodes.
        Tree = new Tree(ass.getApp(), RootNode, HolderPanel, true);
        Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
        AddCertificateToNode(certificate, RootNode, ass);

        add(HolderPanel, BorderLayout.CENTER);
        // refreshView reloads the model, and a reload collapses the tree, so the rows are expanded
        // only afterwards. getRowCount grows as rows open, so this one pass also opens every
        // nested node.
        Tree.refreshView();

        for (int i = 0; i < Tree.getRowCount(); i++) {
          Tree.expandRow(i);
        }
      }
      catch(Throwable t) {
        // HolderPanel is created before anything that can fail, so the width cap below still has a
        // panel to work on when node building throws.
        owner.ConfigManager.handleThrowable(this, t);
      }
      
      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();

      // The holder is capped at half the screen width, for example 960 pixels on a 1920-pixel
      // screen.
      int x = screensize.width * 50 / 100;

      // beallitjuk a magic panel maximum meretet
      Dimension d = HolderPanel.getMaximumSize();
      d.width = x;
      HolderPanel.setMaximumSize(d);

      this.revalidate();
      this.repaint();
    }

		/**
		 * Builds the same field layout inline with the private helpers __addX500PrincipalNode and
		 * __addExtensionNode instead of the static builders.
		 */
		private void __setCertificate(final X509Certificate p_Certificate)
		{
			AppAssistant _assistant = owner.Assistant;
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

				DefaultMutableTreeNode parentnode = signedrootnode;
				DefaultMutableTreeNode node;

				//verzió
				label = new JLabel(_assistant.translateIt("verzió"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
				label = new JLabel("V" + p_Certificate.getVersion());
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				//sorozatszám
				parentnode = signedrootnode;
				label = new JLabel(_assistant.translateIt("sorozatszám"));
				node = new DefaultMutableTreeNode(label);
				parentnode.add(node);

				parentnode = node;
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
				// The key info vector holds either the algorithm OID and the key bytes (two
				// elements) or the key bytes alone. oid stays empty in the second case, and the
				// "(oid)" part is then left out.
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetSubjecPublicKeyInfo(publickey);
				String oid = "";
				byte[] keydata = null;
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

				// This node's user object is a plain String, not a JLabel. TCR therefore shows the
				// default renderer text and uses the shortened string as its tooltip.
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
				// Util.Substr is used with 1-based positions. Hex text is shown as rows of up to
				// 20 byte pairs separated by spaces. For example, "0A1B2C" gives the row "0A 1B
				// 2C", and a 64-byte key gives rows of 20, 20, 20 and 4 pairs.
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
					// Each unique-ID bit becomes a '0' or '1' character, so {true, false, true}
					// shows as "101".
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
			// The extension data is read as three parallel vectors (OIDs, raw values, criticality
			// flags). Anything other than three vectors adds no extension nodes.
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

						// Extensions are numbered from 1 in the order the vectors list them.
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
				for(int i=0;i<Tree.getRowCount();i++) Tree.expandRow(i);

			} catch(Throwable t){
				owner.ConfigManager.handleThrowable(this,t);
			}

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
			// For each name attribute, adds a node "translated name (oid)" with the value as its
			// child. Unknown OIDs get an empty translated name, so the label reads " (oid)" and
			// the tooltip uses the OID as its short name.
			StringBuffer _buffer = new StringBuffer();

			Vector v = Util.GetOIDsAndValuesFromX500Principal(p_X500Principal);
			Vector oids = (Vector)v.elementAt(0);
			Vector values = (Vector)v.elementAt(1);
			int n = oids.size();
			for(int i=0;i<n;i++){
				String oid = (String)oids.elementAt(i);
				String value = (String)values.elementAt(i);

				String s1 = oid;
				String s2 = "";
				String s3 = "";
				//2.5.4.3
				if(oid.equals("2.5.4.3")){
					s1 = "CN";
					s2 = "commonName";
					s3 = owner.Assistant.translateIt("általános név");
				} else
				if(oid.equals("2.5.4.4")){
					s1 = "SURNAME";
					s2 = s1;
					s3 = owner.Assistant.translateIt("vezetéknév");
				} else
				if(oid.equals("2.5.4.5")){
					s1 = "SN";
					s2 = "serialNumber";
					s3 = owner.Assistant.translateIt("sorozatszám");
				} else
				if(oid.equals("2.5.4.6")){
					s1 = "C";
					s2 = "countryName";
					s3 = owner.Assistant.translateIt("ország");
				} else
				if(oid.equals("2.5.4.7")){
					s1 = "L";
					s2 = "localityName";
					s3 = owner.Assistant.translateIt("helység");
				} else
				if(oid.equals("2.5.4.8")){
					s1 = "ST";
					s2 = "stateOrProvinceName";
					s3 = owner.Assistant.translateIt("állam vagy tartomány");
				} else
				if(oid.equals("2.5.4.9")){
					s1 = "STREET";
					s2 = "streetAddress";
					s3 = owner.Assistant.translateIt("utca cím");
				} else
				if(oid.equals("2.5.4.10")){
					s1 = "O";
					s2 = "organizationName";
					s3 = owner.Assistant.translateIt("szervezet");
				} else
				if(oid.equals("2.5.4.11")){
					s1 = "OU";
					s2 = "organizationalUnitName";
					s3 = owner.Assistant.translateIt("szervezeti egység");
				} else
				if(oid.equals("2.5.4.12")){
					s1 = "T";
					s2 = "title";
					s3 = owner.Assistant.translateIt("beosztás");
				} else
				if(oid.equals("2.5.4.17")){
					s1 = "POSTALCODE";
					s2 = "postalCode";
					s3 = owner.Assistant.translateIt("postai kód");
				} else
				if(oid.equals("2.5.4.42")){
					s1 = "GIVENNAME";
					s2 = s1;
					s3 = owner.Assistant.translateIt("keresztnév");
				} else
				if(oid.equals("2.5.4.43")){
					s1 = "INITIALS";
					s2 = s1;
					s3 = owner.Assistant.translateIt("kezdőbetűk");
				} else
				if(oid.equals("2.5.4.44")){
					s1 = "GENERATION";
					s2 = s1;
					s3 = owner.Assistant.translateIt("név előtag");
				} else
				if(oid.equals("2.5.4.45")){
					s1 = "UNIQUEIDENTIFIER";
					s2 = s1;
					s3 = owner.Assistant.translateIt("egyedi azonosító");
				} else
				if(oid.equals("1.2.840.113549.1.9.1")){
					s1 = "EMAILADDRESS";
					s2 = s1;
					s3 = owner.Assistant.translateIt("e-mail cím");
				} else
				if(oid.equals("1.2.840.113549.1.9.2")){
					s1 = "UNSTRUCTUREDNAME";
					s2 = s1;
					s3 = owner.Assistant.translateIt("strukturálatlan név");
				} else
				if(oid.equals("1.2.840.113549.1.9.8")){
					s1 = "UNSTRUCTUREDADDRESS";
					s2 = s1;
					s3 = owner.Assistant.translateIt("strukturálatlan cím");
				} else
				if(oid.equals("0.9.2342.19200300.100.1.1")){
					s1 = "UID";
					s2 = "userid";
					s3 = owner.Assistant.translateIt("felhasználó azonosító");
				} else
				if(oid.equals("0.9.2342.19200300.100.1.25")){
					s1 = "DC";
					s2 = "domainComponent";
					s3 = owner.Assistant.translateIt("domén komponens");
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
		
		/**
		 * Create nodes for extensions.
		 * @param parentnode the node the extension nodes are added to
		 */
		@SuppressWarnings("deprecation")
		private void __addExtensionNode(int index, String oid, boolean critical,  byte[] value, X509Certificate certificate, DefaultMutableTreeNode parentnode) {
			
			// Builds one extension subtree under parentnode: a numbered header, a "name (oid)"
			// node, and under it the detail nodes the OID branch collected in otherextensionnodes.
			// An unknown OID falls back to the raw ASN.1 dump.
			StringBuffer sb = new StringBuffer();
			StringBuffer details = new StringBuffer();
			String tempstr = null;
			
			Vector otherextensionnodes = null;
			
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
			  		if (obj instanceof byte[]) {
			  			byte[] keyidentifier = (byte[]) obj;
			  			String s = HexBin.Encode(keyidentifier);
			  			int m = s.length();
			  			sb.setLength(0);
			  			// Unlike the value rows, every pair here is followed by a space, including
			  			// the last. For example, "0A1B" becomes "0A 1B ".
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
	  			if (keyusage != null) {
	  				otherextensionnodes = new Vector();
	  				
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
				SortedMap mainmap = Util.GetCertificatePoliciesExtensionData(certificate, details);
				if (mainmap != null && mainmap.size() > 0) {
					otherextensionnodes = new Vector();
					Iterator mainit = mainmap.keySet().iterator();
		  			int i = 0;
		  			while (mainit.hasNext()) {
		  				i++;
		  				String policyidentifier = (String) mainit.next();
		  				String policyidentifierstring = policyidentifier;
			  			if (policyidentifier.equals("2.5.29.32.0")) {
			  				sb.setLength(0);
			  				sb.append(policyidentifier);
			  				sb.append(" ");
			  				sb.append(owner.Assistant.translateIt("bármely hitelesítési rend"));
			  				sb.append(" (anyPolicy)");
			  				policyidentifierstring = sb.toString();
			  			}
		  				
		  				Object[] args = { ""+i };
		  				DefaultMutableTreeNode node4 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("{0}. hitelesítési rend", args)));
		  				DefaultMutableTreeNode node5 = new DefaultMutableTreeNode(new JLabel(owner.Assistant.translateIt("hitelesítési rend azonosító")));
		  				node4.add(node5);
		  				DefaultMutableTreeNode node6 = new DefaultMutableTreeNode(new JLabel(policyidentifierstring));
		  				node5.add(node6);
		  				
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
					
					Vector v1 = (Vector) v.elementAt(0);
					Vector v2 = (Vector) v.elementAt(1);
					int n = v1.size();
					
					for (int i = 0; i < n; i++) {
		  				String s = (String) v1.elementAt(i);
		  				String issuerdomainpolicy = s;
		  				s = (String) v2.elementAt(i);
		  				String subjectdomainpolicy = s;
		  				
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
		  		try {
		  			c = certificate.getSubjectAlternativeNames();
		  		}
		  		catch (CertificateParsingException e) {
		  		}
		  		if (c != null && c.size() > 0) {
		  			// A parsing failure leaves c null, so only the header and name nodes appear
		  			// for this extension.
		  			otherextensionnodes = __createAlternativeNameNodes(c);		  			
		  		}
				
			}
			
			// IssuerAlternativeName 
			else if (oid.equals("2.5.29.18")) {
				
				s1 = "IssuerAlternativeNames";
				s2 = owner.Assistant.translateIt("kibocsátó alternatív neve");
				
				Collection c = null;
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
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}
			
			// BasicConstraints 
			else if (oid.equals("2.5.29.19")) {
				
				s1 = "BasicConstraints";
				s2 = owner.Assistant.translateIt("alapvető típusmegkötések");
				
				int basicconstraints = certificate.getBasicConstraints();
	  			otherextensionnodes = new Vector();
	  			// getBasicConstraints returns -1 when the subject is not a CA and
	  			// Integer.MAX_VALUE when the path length is unlimited. Any other value is the
	  			// allowed number of intermediate certificates.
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
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}
				
			// PolicyConstraints 
			else if (oid.equals("2.5.29.36")) {
				
				s1 = "PolicyConstraints";
				s2 = owner.Assistant.translateIt("szabályzat megkötések");
				
				Vector v = hu.telvilia.jce.provider.addendum.Util.GetPolicyConstraints(certificate);
				if (v.size() > 0) {
					otherextensionnodes = new Vector();
					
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
				otherextensionnodes = __createUnknownExtensionNodes(value);
				
			}

			// AuthorityInformationAccess, SubjectInformationAccess 
			else if (oid.equals("1.3.6.1.5.5.7.1.1") || oid.equals("1.3.6.1.5.5.7.1.11")) {
				
				String key = null;
				String value_ = null;
				Hashtable hash = null;
				
				if (oid.equals("1.3.6.1.5.5.7.1.1")) {
					s1 = "AuthorityInformationAccess";
					s2 = owner.Assistant.translateIt("hitelesítési információ elérhetősége");
					hash = Util.GetAuthorityInformationAccess(certificate, null);
				} else {
					s1 = "SubjectInformationAccess";
					s2 = owner.Assistant.translateIt("hitelesítési információ elérhetősége");
					hash = hu.telvilia.jce.provider.addendum.Util.GetSubjectInformationAccess(certificate, null);
				}
				
		  		// A Hashtable has no fixed iteration order, and it keeps one location per access
		  		// method OID.
		  		if (hash.size() > 0) {
		  			otherextensionnodes = new Vector();
		  			Iterator it = hash.keySet().iterator();
		  			while (it.hasNext()) {
		  				key = (String) it.next();
		  				value_ = (String) hash.get(key);
		  				DefaultMutableTreeNode node4;
		  				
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
	  				
	  				if (vv.elementAt(0) instanceof String) {
	  					currency = (String) vv.elementAt(0);
	  					currencystr = currency;
	  				}
	  				else {
	  					currencycode = (BigInteger) vv.elementAt(0);
	  					currency = currencycode.toString();
	  					currencystr = "[" + currency + "]";
	  					if (currencycode.intValue() == 348) {
	  						currencystr = "HUF";
	  					}
	  					else if (currencycode.intValue() == 978) {
	  						currencystr = "EUR";
	  					}
	  				}
	  				
	  				if (vv.elementAt(1) instanceof BigInteger) {
	  					amount = (BigInteger) vv.elementAt(1);
	  				}
	  				if (vv.elementAt(2) instanceof BigInteger) {
	  					exponent = (BigInteger) vv.elementAt(2);
	  				}
		  				
	  				try {
	  					tranvalue = amount;
	  					int m = exponent.intValue();
	  					// The limit is mantissa × 10^exponent. For amount 5 and exponent 3 the
	  					// loop multiplies three times and gives 5000. A missing exponent throws
	  					// inside the try, which leaves the value at the plain amount.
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
				
				s1 = oid;
				s2 = oid;
				otherextensionnodes = __createUnknownExtensionNodes(value);
			}
			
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
		    
		    if (otherextensionnodes != null && otherextensionnodes.size() > 0) {
	  			int n = otherextensionnodes.size();
	  			for (int i = 0; i < n; i++) {
	  				node2.add((DefaultMutableTreeNode) otherextensionnodes.elementAt(i));	  				
	  			}
	  		}
		}

		private Vector __createAlternativeNameNodes(Collection c) {

			Vector nodes = new Vector();

			for (Iterator it = c.iterator(); it.hasNext(); ) {

				List list = (List) it.next();

				// The first list element is the general-name type tag (0 to 8). The second is a
				// String, or DER bytes that are dumped as ASN.1 text.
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
					byte[] data = (byte[]) o;
					s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(data, " ");
				}

				// Any type outside 0 to 8 keeps this empty-label node, with the value as its
				// child.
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

			// Each '|' character in this string acts as a delimiter, so the dump's line breaks,
			// and any '|' in its content, split the rows. Empty tokens are skipped.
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

		/**
		 * JPanel's constructor calls updateUI before Tree exists, hence the null check. A new TCR
		 * is installed so that the bold and normal fonts come from the current look and feel.
		 */
		public void updateUI() {
			super.updateUI();
			if ( Tree != null) {
				Tree.updateUI();
				Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
				Dimension screensize =
					java.awt.Toolkit.getDefaultToolkit().getScreenSize();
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

		/**
		 * The text view: a read-only text area filled with Util.CertificateToString for the
		 * current certificate.
		 */
		Tab2Panel(CertificateViewerPanel owner) {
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

		/**
		 * The text is replaced, not appended, so each certificate fully overwrites the previous
		 * one.
		 */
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

		/**
		 * The ASN.1 view: a read-only text area showing the certificate's ASN.1 dump, with CRLF
		 * between lines.
		 */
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

		/**
		 * The assistant and config manager are passed in instead of read from a viewer, so the
		 * panel also works with no viewerPanel. In that case there is no wizard, and the save and
		 * copy actions do nothing.
		 */
		protected AppAssistant Assistant;

		protected ConfigManager ConfigManager;

		/**
		 * When set, this viewer supplies the optional wizard and is passed to the save dialog. Its
		 * HandleThrowable rewrites cause messages.
		 */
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
			// This constructor builds no tree; setCertificate builds one for each certificate.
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
			// Attaching the viewer lets path building use its wizard and lets the popup save
			// action work.
			this(assistant, configmanager);
			this.viewerPanel = viewer;
		}

		/**
		 * törli a fát és minden mást, ami ebben a panelben van.
		 */
		protected void clear() {
			// Dropping the tree and its holder leaves an empty panel. setCertificate calls this
			// first, so an error partway through shows nothing stale.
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

			// Builds the chain tree with the trust anchor at the root and the certificate deepest.
			// Build and validation errors hang as red nodes under that deepest node, and a popup
			// offers save and copy for the selected certificate. The minimum height is set from
			// the number of expanded rows.
			final AppAssistant ass = Assistant;

			clear();

			// This value becomes the row count used for the minimum height. It stays 1 if building
			// throws before the rows are counted, which leaves room for two rows.
			int rowSlots = 1;

			/**
			 * az éppen feldolgozott tanúsítvány
			 */
			X509Certificate cert = null;

			final StringBuffer sb = new StringBuffer();

			try {
				// Any Throwable not caught by the inner handlers, such as a failing control call,
				// reaches the outer catch. The panel then stays empty.
				final A2ApiControl control = ConfigManager.getControl();

				try {

					/**
					 * itt lesz eltárolva a tanusítványok
					 */
					X509Certificate rootcert = null;
					List list = new ArrayList();
					List errorlist = new ArrayList();
					// This is a placeholder value. It is overwritten when a builder or validator
					// exception is recorded and reused while walking the error list.
					Throwable t = new Throwable();

					/**
					 * a visszavonás-ellenőrzés kihagyásának eredeti beállítása
					 */
					final boolean bypassrevocationcheck =
						control.serviceGetBypassRevocationCheckEnabled();
					// Set only after the bypass has really been switched on, so the finally block
					// restores the original setting only when this call changed it.
					boolean changedbypassrevocationcheck = false;

					try {

						CertPathBuilderAndValidatorResult certpathresult = null;

						if ( LOGGER.isDebugEnabled() ) {

							sb.setLength(0);
							sb.append("CertificateViewerPanel$CertificationPathPanel.setCertificate called on ");
							sb.append(viewerPanel);
							sb.append(", certpathwizard=").append(
									viewerPanel == null ? null : viewerPanel.getCertPathWizard());

							LOGGER.debug(sb.toString());

						} // if

						// The wizard is tried first, and a null result from it means "no path".
						if ( viewerPanel != null && viewerPanel.getCertPathWizard() != null ) {
							certpathresult = viewerPanel.getCertPathWizard().buildAndValidateCertPath(certificate);
						} // if

						// Fallback path: revocation checking is bypassed for the call, and the
						// path is validated at a time inside the certificate's own validity
						// window.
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
							// Validating one minute after notBefore means an expired or
							// not-yet-valid certificate can still get a path. Validity against the
							// current time is checked separately below. For example, notBefore
							// 10:00:00 gives 10:01:00.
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
						// The path lists the certificates from the target toward the anchor, and
						// the trusted root comes separately from the trust anchor.
						list = certpath.getCertificates();
						rootcert = certpathresult.getTrustAnchor().getTrustedCert();

					} catch (CertPathBuilderException e) {
						// Only builder and validator exceptions are turned into error nodes.
						// Anything else skips the tree and goes to the outer catch, after the
						// finally block has restored the bypass setting.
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
						// This check runs against the current time whatever the path result was.
						// Expired and not-yet-valid certificates add a translated message to the
						// error list.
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
						// A self-signed certificate is always shown alone as its own root, even if
						// a path was built.
						list = new ArrayList();
						rootcert = certificate;
					}

					/**
					 * a lánc tömbje: az útvonal tanúsítványai, a végén a gyökér.
					 */

					final int n = list.size();
					// The path certificates are followed by the root in the last slot. For a path
					// [EE, I] with root R the array is [EE, I, R], and its length is n + 1.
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
							// With an empty list, from a self-signed certificate or a failed
							// build, the single slot and the tree root become the certificate
							// itself, even when no root was found.
							certchain[0] = certificate;
							cert = certificate;
						} // if
					} // scope fastruktúra

					HolderPanel = new JPanel(new BorderLayout());

					/**
					 * a fa gyökere a lánc gyökértanúsítványa.
					 */
					RootNode = new DefaultMutableTreeNode(cert);

					// The three-argument constructor adds the tree directly to HolderPanel without
					// a scroll pane.
					Tree = new Tree(Assistant.getApp(), RootNode, HolderPanel);
					Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
					DefaultMutableTreeNode parentnode = RootNode;
					{
						DefaultMutableTreeNode node;
						int j = 0;
						// The chain is walked from the slot below the root down to index 0, each
						// node nested under the previous one. For [EE, I, R] this gives R → I →
						// EE, and parentnode ends on the certificate being viewed.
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

						// Error nodes are added under parentnode, the deepest chain node, so
						// messages sit under the certificate being viewed.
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
								parentnode.add(node);

							} else if ( o instanceof Throwable ) {

								t = (Throwable) o;

								/**
								 * alaphelyzetben ezek adnak lehetséges hibát
								 */
								String error = null;
								// Builder and validator failures get fixed translated texts, and
								// any other Throwable shows its class name and message.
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
									// The cause chain is collected starting with the failure
									// itself, so index 0 is the top-level exception already shown.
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
									// Each deeper cause is nested under the previous one. A chain
									// builder → I/O → unknown issuer gives one translated node
									// with two nested red nodes below it.
									for (int j = 1, m = causevector.size(); j < m; j++) {
										cause = (Throwable) causevector.elementAt(j);
										sb.setLength(0);
										sb.append(cause.getClass().getName());
										if ( !Util.Empty(cause.getMessage()) ) {
											sb.append(": ");
											sb.append(cause.getMessage());
										} // if
										// HandleThrowable may rewrite sb, replacing an "Unknown
										// issuer:" prefix with its translation, before the label
										// is built.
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
					// Rows are expanded only when there is more than one certificate or there are
					// errors. The tree is hidden while the rows open and shown and repainted
					// after.
					if ( (certchain.length > 1)
							|| errorlist.size() > 0 ) {
						Tree.setVisible(false);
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
						// An event fires only when the selected node holds a certificate, so
						// clicking an error node does nothing. The old value is null, so selecting
						// the same certificate again still fires.
						public void valueChanged(TreeSelectionEvent e) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)
								Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							} // if
							if ( getSelectedCertificate() != null ) {
								firePropertyChange(PROPERTY_CERTIFICATE_SELECTED, null,
										getSelectedCertificate());
							} // if
						} // valueChanged
					})
					;

					// After the expansion loop, i equals the final row count, or it stays -1 when
					// nothing was expanded.
					rowSlots = i;

					// Each menu action works on the selected tree node, does nothing without a
					// selection, and needs a certificate node and an attached viewer.
					final PopupMenu popupmenu = new PopupMenu();

					JMenu savemenu = new JMenu(ass.translateIt("mentés"));
					JMenuItem menuitem = new JMenuItem(ass.translateIt("bináris formában"));
					// The last DialogDoSave argument chooses the format: false for the binary item
					// and true for the BASE64 item below.
					menuitem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DefaultMutableTreeNode node =
								(DefaultMutableTreeNode) Tree.getLastSelectedPathComponent();
							if ( node == null ) {
								return;
							}
							if ( getSelectedCertificate() != null && viewerPanel != null) {
								JDialog dialog = null;
								// The save dialog gets the enclosing JDialog when the panel sits
								// in one. Otherwise it gets null.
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


					// The selected certificate is copied as RFC 1421 text, and a message then
					// shows the copied text. Failures go to the config manager's handler.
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
									ConfigManager.handleThrowable(CertificationPathPanel.this, t);
								} // try

							} // if

						} // actionPerformed
					})
					;
					popupmenu.add(menuitem);

					// Both press and release are checked because platforms differ on which mouse
					// event is the popup trigger.
					Tree.addMouseListener(new MouseAdapter() {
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

					// The context-menu key passes the minimum and lead selection rows. With single
					// selection these are the same row, or both -1 when nothing is selected. The
					// menu then opens at the tree's top-left corner.
					Tree.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if ( e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU ) {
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
				ConfigManager.handleThrowable(this, t);
			} // try/catch

			// The minimum height is one label height for each counted row plus one. Three expanded
			// rows with 16-pixel labels give (3 + 1) × 16 = 64 pixels, and a count of -1 gives 0.
			JLabel label = new JLabel("X");
			Dimension d = super.getMinimumSize();
			d.height = (rowSlots+1)  * label.getPreferredSize().height;
			setMinimumSize(d);

			revalidate();
			repaint();

		}

		/**
		 * The popup opens only when the row under the pointer is the selected row.
		 */
		protected void showPopupMenu(PopupMenu popupmenu, MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			int jj = Tree.getMinSelectionRow();
			int ii = Tree.getRowForLocation(e.getX(),e.getY());
			showPopupMenu(popupmenu, ii, jj, x, y);
		}

		/**
		 * The menu shows only if j is a real row (not -1), j equals i, and the selection holds a
		 * certificate.
		 */
		protected void showPopupMenu(PopupMenu popupmenu, int i, int j, int x, int y) {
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
			// Tree must already exist; listeners and actions call this only after setCertificate
			// has built a tree.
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

		/**
		 * The null check covers the updateUI call made by JPanel's constructor before any tree
		 * exists. A new renderer picks up the fonts of the current look and feel.
		 */
		public void updateUI() {
			super.updateUI();
			if ( Tree != null) {
				Tree.updateUI();
				Tree.setCellRenderer(new TCR(CERTIFICATE_ICON));
				Dimension screensize =
					java.awt.Toolkit.getDefaultToolkit().getScreenSize();
				int x = screensize.width * 50 / 100;
				Dimension d = HolderPanel.getMaximumSize();
				d.width = x;
				HolderPanel.setMaximumSize(d);
				revalidate();
				repaint();
			}
		}

	}

/**
 * A mouse listener for the fingerprint labels. Any click copies the stored fingerprint text to the
 * system clipboard and confirms it with a message anchored at the label. Failures open an error
 * window.
 */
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

/**
 * The text copied is the fingerprint given at construction, not whatever the label currently
 * shows.
 */
public void mouseClicked(MouseEvent e)
{
AppAssistant ass = Assistant;
try
{
Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
Transferable transferable = new StringSelection(FingerPrint);
clipboard.setContents(transferable,null);
Object[] args = {FingerPrint};
String message = ass.translateIt("Vágólapra másolva:|{0}",args);
ass.normalAppMessage(Label,message);
}
catch (Throwable t)
{
ass.errorWindow(Label,t);
}
}
}

/**
 * A JTree configured for this viewer. It is tooltip-enabled, allows single selection, and sizes
 * its rows from the renderer. It places itself in the caller's holder panel, directly or in a
 * scroll pane.
 */
public static class Tree extends JTree
{
protected App App;
protected JPanel HolderPanel;
/**
 * A scroll pane is always created, but the tree sits in it only when onscrollpane is true.
 * refreshView and realignScrollBarToLeft use it either way.
 */
protected JScrollPane ScrollPanel;

/**
 * This form leaves the tree outside the scroll pane.
 */
Tree(App app,TreeNode root,JPanel panel)
{
this(app,root,panel,false);
}

Tree(App app,TreeNode root,JPanel panel,boolean onscrollpane)
{
super(root);

HolderPanel = panel;
ScrollPanel = new JScrollPane();
App = app;

// Registering with the tooltip manager is needed for JTree to show the tooltips the renderer sets
// on each row.
ToolTipManager.sharedInstance().registerComponent(this);
// Single selection is what getSelectedCertificate and the popup row checks rely on.
getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
putClientProperty("JTree.lineStyle", "Angled");
setRootVisible(true);
setShowsRootHandles(true);
// The final row height is 0, so each row's height comes from its rendered label. Rows with a bold,
// larger font can therefore be taller.
setRowHeight(0);
setLargeModel(true);
setRowHeight(10);
setRowHeight(0);

// In the scroll-pane case the holder's layout is reset to BorderLayout. In the direct case the
// holder must already use BorderLayout, as every caller here provides.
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

// nodeChanged on the newly selected node makes the tree re-measure that row. A cleared selection
// leaves getSelectionPath null, and the resulting exception is swallowed.
addTreeSelectionListener(new TreeSelectionListener()
{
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

/**
 * Revalidates and repaints the tree, the scroll pane and the holder, then reloads the model.
 * Reloading collapses expanded rows, which is why callers expand the rows after calling this. Any
 * failure ends in a plain revalidate.
 */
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
// The cast holds because the JTree(TreeNode) constructor wraps the root in a DefaultTreeModel.
DefaultTreeModel defaulttreemodel = (DefaultTreeModel)treemodel;
defaulttreemodel.reload();
revalidate();
repaint();
}
catch (Throwable t)
{
super.revalidate();
}
} /* refreshView () */

/**
 * After scrolling to a path, the horizontal bar is moved back to its minimum, so deeply indented
 * rows do not leave the view scrolled right.
 */
public void scrollPathToVisible(TreePath path)
{
super.scrollPathToVisible(path);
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

/**
 * Draws each row from the node's user object. A JLabel supplies text, icon and tooltip; a
 * certificate shows its subject common name with the certificate icon. Leaves are drawn bold and
 * two points larger.
 */
public static class TCR extends DefaultTreeCellRenderer
{
protected ImageIcon CertificateIcon;
protected Font NormalFont;
protected Font BoldFont;

public TCR(ImageIcon certificateicon)
{
super();
// Computes the normal and bold fonts at once, so the renderer is usable as soon as it is built.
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
DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
Object userobject = node.getUserObject();
// DefaultTreeCellRenderer returns the same component for every row. Icon and font are reset on
// each call so that one row's look does not carry over to the next.
Component c = super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
JLabel label = (JLabel)c;
label.setIcon(null);
label.setFont(NormalFont);

String tooltip = null;
// The root gets no tooltip. Other rows start from the node's text, shortened by
// XMLTreeViewerPanel.TruncateLine.
if (node.getLevel() > 0)
{
tooltip = node.toString();
}

tooltip = XMLTreeViewerPanel.TruncateLine(tooltip);

if (userobject != null)
{
if (userobject instanceof JLabel)
{
JLabel uolabel = (JLabel)userobject;
String text = uolabel.getText();
tooltip = uolabel.getText();
Icon icon = uolabel.getIcon();
label.setText(text);
if (icon != null) try {label.setIcon(icon);} catch (Exception e) {}
// The JLabel's own tooltip wins, even when it is null, so such rows then show no tooltip. A plain
// String user object keeps the shortened text.
tooltip = uolabel.getToolTipText();
}
else if (userobject instanceof X509Certificate)
{
X509Certificate certificate = (X509Certificate)userobject;
String text = CommonUtils.ParseSubjectCommonName(certificate);
label.setText(text);
label.setIcon(CertificateIcon);
}

// Leaves are bold only when they carry a user object.
if (node.getChildCount() == 0)
{
label.setFont(BoldFont);
}
}

label.setToolTipText(tooltip);
return(label);
} /* getTreeCellRendererComponent () */

/**
 * The fonts come from a fresh JLabel, so they follow the current look and feel. For a 12-point
 * default font, BoldFont is the same face, bold, at 14 points.
 */
public void forUpdateUI()
{
JLabel label = new JLabel();
NormalFont = label.getFont();
BoldFont = new Font(label.getFont().getName(),Font.BOLD,label.getFont().getSize() + 2);
}

public void updateUI()
{
forUpdateUI();
super.updateUI();
}

} /* TCR */

/**
 * The summary panel. It shows label/value rows for subject, issuer, validity, serial, key, key
 * usage, fingerprints and user notices, under a titled border that classifies the certificate.
 */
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

/**
 * Every call rebuilds the row panel from scratch after clear.
 */
protected void setCertificate(X509Certificate certificate)
{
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
// Only RSA and DSA keys show an algorithm and key length. Any other key type shows a translated
// "unknown algorithm" text.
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
// The usage row is added only when the certificate has a key usage extension. The bits are mapped
// in their standard order, 0 to 8.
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

// The same names are joined with ", " for the label and with "|" for the tooltip. Digital
// signature plus non-repudiation gives "digitális aláírás, letagadhatatlanság" and "digitális
// aláírás|letagadhatatlanság".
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
// A joined text longer than 67 characters is cut to 67 characters plus " ...". A 70-character list
// shows 67 characters and the ellipsis, and the tooltip keeps the full list.
if (s.length() > 67) s = UTIL_.Left(s,67) + " ...";
rowpanel.addLeft(new JLabel(ass.translateIt("Kulcshasználat:")));
label = new JLabel();
rowpanel.addRight(label);
label.setText(s);
GUI_.SetHtmlTooltip(label,ass.translateIt("Kulcshasználat:"),tooltip.toString());
} /* if (keyusage != null) */

label = new JLabel(ass.translateIt("Ujjlenyomat (SHA256):"));
rowpanel.addLeft(label);
// Each fingerprint label copies its value on click. If hashing throws, the exception message is
// shown in its place and the label is not clickable.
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

// Only user-notice qualifiers are collected. Each matching qualifier resets the buffer, so the
// text shown comes from the last one in sorted key order that has notices.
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
if ("1.3.6.1.5.5.7.2.2".equals(policyqualifierid) && (o instanceof List))
{
sb.setLength(0);
List qualifier_list = (List)o;
int n = qualifier_list.size();
for (int i = 0;i < n;i++)
{
// Numbering is added only when one qualifier holds several notices. Two notices "A" and "B" give
// "1. felhasználói figyelmeztetés:\nA", three blank lines, then "2. felhasználói
// figyelmeztetés:\nB". A single notice is shown bare.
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

// The border title is picked in a fixed order: end-entity first (split by QC compliance), then
// intermediate, then self-signed root, then a generic title. A self-signed certificate without CA
// basic constraints is therefore titled as an end-entity certificate.
boolean isselfsigned = CommonUtils.IsSelfSigned(certificate);
boolean endcertificate = true;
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
// A certificate counts as intermediate only if the app has a config manager and the checker
// accepts it at its notBefore time. Any exception leaves it not intermediate.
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

  /**
   * Fills rootnode with the certificate's fields. A "signed data" node holds version, serial,
   * signature algorithm, issuer, validity, subject, public key, unique IDs and extensions. The
   * signature algorithm and value are added directly under rootnode. Exceptions propagate to the
   * caller.
   */
  public static void AddCertificateToNode(
      X509Certificate certificate,
      DefaultMutableTreeNode rootnode,
      AppAssistant assistant) throws Throwable {
    AppAssistant ass = assistant;
    JLabel label = null;
    StringBuffer sb = new StringBuffer();

    label = new JLabel(ass.translateIt("aláírással hitelesített adatok"));
    label.setIcon(CERTIFICATE_ICON);
    DefaultMutableTreeNode signedrootnode = new DefaultMutableTreeNode(label);
    rootnode.add(signedrootnode);

    DefaultMutableTreeNode parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("verzió"));
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    // The version prints as "V" plus the number getVersion returns, for example V3.
    label = new JLabel("V"+certificate.getVersion());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("sorozatszám"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    // The serial number is formatted with the shared decimal formatter, not in hex.
    String s = GUI_.DecimalFormatter.format(certificate.getSerialNumber());
    label = new JLabel(s);
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("aláírási algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    sb.setLength(0);
    sb.append(certificate.getSigAlgName());
    sb.append(" (");
    sb.append(certificate.getSigAlgOID());
    sb.append(")");
    label = new JLabel(sb.toString());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("kibocsátó"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    // The issuer and subject names are expanded attribute by attribute through
    // AddX500PrincipalNode.
    AddX500PrincipalNode(certificate.getIssuerX500Principal(), parentnode, ass);
    
    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("érvényesség"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    label = new JLabel(ass.translateIt("kezdete"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    label = new JLabel(Util.FormatDate(certificate.getNotBefore()));
    DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
    node.add(node2);
    label = new JLabel(ass.translateIt("vége"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    label = new JLabel(Util.FormatDate(certificate.getNotAfter()));
    node2 = new DefaultMutableTreeNode(label);
    node.add(node2);
    
    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("tulajdonos"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    AddX500PrincipalNode(certificate.getSubjectX500Principal(), parentnode, ass);

    parentnode = signedrootnode;
    label = new JLabel(ass.translateIt("nyilvános kulcs információ"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;
    
    PublicKey publickey = certificate.getPublicKey();
    // The vector has two elements (algorithm OID, key bytes) or one (key bytes). The OID part of
    // the algorithm text appears only in the first case.
    Vector v = hu.telvilia.jce.provider.addendum.Util.GetSubjecPublicKeyInfo(publickey);
    String oid = "";
    byte[] keydata = null;
    if (v.size()==2) {
      oid = (String)v.elementAt(0);
      keydata = (byte[])v.elementAt(1);
    } else {
      keydata = (byte[])v.elementAt(0);
    }

    String alg = "";
    if (publickey instanceof RSAPublicKey) {
      alg = "RSA";
    } else if (publickey instanceof DSAPublicKey) {
      alg = "DSA";
    } else {
      alg = ass.translateIt("ismeretlen");
    }

    sb.setLength(0);
    sb.append(alg);
    sb.append(" ");
    if (!Util.Empty(oid)) {
      sb.append("(");
      sb.append(oid);
      sb.append(") ");
    }

    label = new JLabel(ass.translateIt("algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    // This user object is a plain String, not a JLabel. TCR draws it with the default text and
    // uses the shortened string as its tooltip.
    node2 = new DefaultMutableTreeNode(sb.toString());
    node.add(node2);

    // A key length node is added only for RSA and DSA keys.
    if (alg.equals("RSA") || alg.equals("DSA")) {
      node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("kulcshossz")));
      parentnode.add(node);
      node2 = new DefaultMutableTreeNode(new JLabel(""+CommonUtils.GetKeyLength(publickey)));
      node.add(node2);
    }
    
    label = new JLabel(ass.translateIt("érték"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    s = HexBin.Encode(keydata);
    int n = s.length();
    int i = 1;
    // Util.Substr takes 1-based positions. Each pass makes one row of up to 20 byte pairs
    // separated by spaces, with no trailing space. "0A1B2C" gives "0A 1B 2C", and a 256-byte key
    // (512 hex characters) gives 12 rows of 20 pairs and a 13th of 16.
    while (i<=n) {
      int j = 0;
      sb.setLength(0);
      while (j<20) {
        sb.append(Util.Substr(s,i,2));
        i+=2;
        ++j;
        if (i>n)
          break;
        sb.append(" ");
      }
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    // The unique-ID nodes appear only when the certificate carries the field. Each bit becomes '0'
    // or '1', so {true, false, true} reads "101".
    if (certificate.getIssuerUniqueID()!=null) {
      parentnode = signedrootnode;
      label = new JLabel(ass.translateIt("kibocsátó egyedi azonosítója"));
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      parentnode = node;
      boolean[] uid = certificate.getIssuerUniqueID();
      sb.setLength(0);
      for(i=0;i<uid.length;++i)
        if (uid[i])
          sb.append("1");
        else
          sb.append("0");
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    if (certificate.getSubjectUniqueID()!=null) {
      parentnode = signedrootnode;
      label = new JLabel(ass.translateIt("tulajdonos egyedi azonosítója"));
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      parentnode = node;
      boolean[] uid = certificate.getSubjectUniqueID();
      sb.setLength(0);
      for(i=0;i<uid.length;++i)
        if (uid[i])
          sb.append("1");
        else
          sb.append("0");
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }

    // kiterjesztések
    v = hu.telvilia.jce.provider.addendum.Util.GetCertificateExtensions(certificate);
    // The extension data is read as three parallel vectors: OIDs, raw values and Boolean
    // criticality. Anything else, or an empty OID list, adds no extensions node.
    if (v!=null&&v.size()==3) {
      Vector v1 = (Vector)v.elementAt(0);
      Vector v2 = (Vector)v.elementAt(1);
      Vector v3 = (Vector)v.elementAt(2);
      n = v1.size();
      if (n>0) {
        parentnode = signedrootnode;
        sb.setLength(0);
        label = new JLabel(ass.translateIt("kiterjesztések, {0} db",
          new Object[]{""+n}));
        node = new DefaultMutableTreeNode(label);
        parentnode.add(node);
        parentnode = node;
        for(i=0;i<n;++i) {
          oid = (String)v1.elementAt(i);
          byte[] value = (byte[])v2.elementAt(i);
          boolean critical = ((Boolean)v3.elementAt(i)).booleanValue();
          // Extensions are numbered from 1 in vector order, and each gets its own subtree under
          // the "{0} db" count node.
          AddExtensionNode(i+1,oid,critical,value,certificate,parentnode,ass);
        }
      }
    }
    
    // NON-SIGNED
    
    // algoritmus az aláíráshoz
    parentnode = rootnode;
    label = new JLabel(ass.translateIt("aláírási algoritmus"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    sb.setLength(0);
    sb.append(certificate.getSigAlgName());
    sb.append(" (");
    sb.append(certificate.getSigAlgOID());
    sb.append(")");
    label = new JLabel(sb.toString());
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);

    // aláírás értéke
    parentnode = rootnode;
    label = new JLabel(ass.translateIt("aláírás értéke"));
    node = new DefaultMutableTreeNode(label);
    parentnode.add(node);
    parentnode = node;

    byte[] signature = certificate.getSignature();
    s = HexBin.Encode(signature);
    n = s.length();
    i = 1;
    // The signature value uses the same 20-pairs-per-row layout as the key value. A 256-byte
    // signature gives 13 rows.
    while (i<=n) {
      int j = 0;
      sb.setLength(0);
      while (j<20) {
        sb.append(Util.Substr(s,i,2));
        i+=2;
        ++j;
        if (i>n)
          break;
        sb.append(" ");
      }
      label = new JLabel(sb.toString());
      node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }
  }
  
  public static void AddX500PrincipalNode(
      X500Principal x500principal, 
      DefaultMutableTreeNode parentnode,
      AppAssistant assistant) {
    AppAssistant ass = assistant;
    DefaultMutableTreeNode node;
    JLabel label;
    StringBuffer sb = new StringBuffer();
    // Two parallel vectors come back: attribute OIDs and their string values, in the order the
    // helper lists them.
    Vector v = Util.GetOIDsAndValuesFromX500Principal(x500principal);
    Vector oids = (Vector)v.elementAt(0);
    Vector values = (Vector)v.elementAt(1);
    int n = oids.size();
    for (int i=0; i<n; ++i) {
      String oid = (String)oids.elementAt(i);
      String value = (String)values.elementAt(i);
      // An OID not listed below keeps itself as the short name and an empty translated name. The
      // node then reads " (1.2.3)" and its tooltip "1.2.3=value (1.2.3)".
      String s1 = oid;
      String s2 = "";
      String s3 = "";
      if (oid.equals("2.5.4.3")) {
        s1 = "CN";
        s2 = "commonName";
        s3 = ass.translateIt("általános név");
      } else if (oid.equals("2.5.4.4")) {
        s1 = "SURNAME";
        s2 = "SURNAME";
        s3 = ass.translateIt("vezetéknév");
      } else if (oid.equals("2.5.4.5")) {
        s1 = "SN";
        s2 = "serialNumber";
        s3 = ass.translateIt("sorozatszám");
      } else if (oid.equals("2.5.4.6")) {
        s1 = "C";
        s2 = "countryName";
        s3 = ass.translateIt("ország");
      } else if (oid.equals("2.5.4.7")) {
        s1 = "L";
        s2 = "localityName";
        s3 = ass.translateIt("helység");
      } else if (oid.equals("2.5.4.8")) {
        s1 = "ST";
        s2 = "stateOrProvinceName";
        s3 = ass.translateIt("állam vagy tartomány");
      } else if (oid.equals("2.5.4.9")) {
        s1 = "STREET";
        s2 = "streetAddress";
        s3 = ass.translateIt("utca cím");
      } else if (oid.equals("2.5.4.10")) {
        s1 = "O";
        s2 = "organizationName";
        s3 = ass.translateIt("szervezet");
      } else if (oid.equals("2.5.4.11")) {
        s1 = "OU";
        s2 = "organizationalUnitName";
        s3 = ass.translateIt("szervezeti egység");
      } else if (oid.equals("2.5.4.12")) {
        s1 = "T";
        s2 = "title";
        s3 = ass.translateIt("beosztás");
      } else if (oid.equals("2.5.4.17")) {
        s1 = "POSTALCODE";
        s2 = "postalCode";
        s3 = ass.translateIt("postai kód");
      } else if (oid.equals("2.5.4.42")) {
        s1 = "GIVENNAME";
        s2 = "GIVENNAME";
        s3 = ass.translateIt("keresztnév");
      } else if (oid.equals("2.5.4.43")) {
        s1 = "INITIALS";
        s2 = "INITIALS";
        s3 = ass.translateIt("kezdőbetűk");
      } else if (oid.equals("2.5.4.44")) {
        s1 = "GENERATION";
        s2 = "GENERATION";
        s3 = ass.translateIt("név előtag");
      } else if (oid.equals("2.5.4.45")) {
        s1 = "UNIQUEIDENTIFIER";
        s2 = "UNIQUEIDENTIFIER";
        s3 = ass.translateIt("egyedi azonosító");
      } else if (oid.equals("1.2.840.113549.1.9.1")) {
        s1 = "EMAILADDRESS";
        s2 = "EMAILADDRESS";
        s3 = ass.translateIt("e-mail cím");
      } else if (oid.equals("1.2.840.113549.1.9.2")) {
        s1 = "UNSTRUCTUREDNAME";
        s2 = "UNSTRUCTUREDNAME";
        s3 = ass.translateIt("struktúrálatlan név");
      } else if (oid.equals("1.2.840.113549.1.9.8")) {
        s1 = "UNSTRUCTUREDADDRESS";
        s2 = "UNSTRUCTUREDADDRESS";
        s3 = ass.translateIt("struktúrálatlan cím");
      } else if (oid.equals("0.9.2342.19200300.100.1.1")) {
        s1 = "UID";
        s2 = "userid";
        s3 = ass.translateIt("felhasználó azonosító");
      } else if (oid.equals("0.9.2342.19200300.100.1.25")) {
        s1 = "DC";
        s2 = "domainComponent";
        s3 = ass.translateIt("domén komponens");
      }
      sb.setLength(0);
      sb.append(s3);
      sb.append(" (");
      sb.append(oid);
      sb.append(")");
      label = new JLabel(sb.toString());
      node = new DefaultMutableTreeNode(label);
      parentnode.add(node);
      label = new JLabel(value);
      sb.setLength(0);
      sb.append(s1);
      sb.append("=");
      sb.append(value);
      sb.append(" (");
      sb.append(oid);
      sb.append(")");
      label.setToolTipText(sb.toString());
      DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
      node.add(node2);
    }
  }
  
	/**
	 * Adds the subtree for the n-th extension under parentnode. Its header shows the number,
	 * criticality text and icon. Its child shows "name (oid)", with "ShortName, oid" as tooltip.
	 * Under that child go the detail nodes the matching OID branch collected in nodes. Unknown
	 * OIDs keep the OID as both names and show the raw ASN.1 dump.
	 */
	public static void AddExtensionNode(int n, String oid, boolean iscritical, byte[] oidrawvalue,
		X509Certificate certificate, DefaultMutableTreeNode parentnode, AppAssistant assistant)
	{
		AppAssistant ass = assistant;
		
		StringBuffer sb = new StringBuffer();
		StringBuffer details = new StringBuffer();
		Vector nodes = null;
		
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
			// Each element is one part of the identifier: key identifier bytes, issuer name text
			// or serial number. Elements of other types are skipped.
			int n2 = v.size();
			
			if(n2 > 0)
			{
				nodes = new Vector();
				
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
			
			boolean[] keyusage = certificate.getKeyUsage();
			
			// No key usage data means no detail nodes. Each set bit from 0 to 8 adds a translated
			// node whose tooltip adds the standard bit name.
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
			
			// One date gives a single date node. Two dates give start and end nodes with the dates
			// as children. Any other count creates the vector but adds nothing.
			if(v.size() > 0)
			{
				nodes = new Vector();
				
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
			
			details.setLength(0);
			// The map is keyed by policy OID in sorted order. Each value is a map from qualifier
			// OID to a list of strings, or null when the policy has no qualifiers.
			SortedMap mainmap = Util.GetCertificatePoliciesExtensionData(certificate, details);
			
			if(mainmap != null)
			{
				if(mainmap.size() > 0)
				{
					nodes = new Vector();
					Iterator mainit = mainmap.keySet().iterator();
					
					int i = 0;
					
					while(mainit.hasNext())
					{
						i++;
						
						// hitelesítési rend azonosítója
						String policyidentifier = (String)mainit.next();
						// azonosítójának megfelelő sztring
						String policyidentifierstring = policyidentifier;
						// The anyPolicy OID gets a translated suffix. Other policy OIDs are shown
						// as they are.
						if(policyidentifier.equals("2.5.29.32.0"))
						{
							sb.setLength(0);
							sb.append(policyidentifier);
							sb.append(" ");
							sb.append(ass.translateIt("bármely hitelesítési rend"));
							sb.append(" (anyPolicy)");
							policyidentifierstring = sb.toString();
						}
		
						// Policies are numbered from 1 in the sorted order of their OIDs.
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
			
			// Two parallel vectors hold the issuer-domain and subject-domain policy OIDs. Each
			// index becomes one numbered mapping node with both sides as children.
			if(v.size() > 0)
			{
				nodes = new Vector();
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
			
			// A parsing failure leaves c null, so the extension shows only its header and name.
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
			
			nodes = CreateUnknownExtensionNodes(oidrawvalue);
		}
		
		else if(oid.equals("2.5.29.19"))
		{
			s1 = "BasicConstraints";
			s2 = ass.translateIt("alapvető típusmegkötések");
			
			// getBasicConstraints returns -1 for a non-CA subject and Integer.MAX_VALUE for a CA
			// with no path length limit. Any other value is shown as the allowed path length, for
			// example 0 for a CA that may sign only end-entity certificates.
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
				
				// The helper returns both values, with -1 standing for an absent field. Only
				// present fields get a node.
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
						// Known purposes get a translated label with the OID in brackets, and a
						// tooltip that also adds the standard purpose name. An unrecognised
						// purpose OID is shown bare, with the same text as its tooltip.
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
			
			// Each entry is one distribution point location string, shown as its own node.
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
			
			// -1 means the extension gave no value, and then no detail node is added.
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
			
			// A Hashtable keyed by access method OID, so there is at most one location per method
			// and the display order is not fixed. The four known methods get translated labels,
			// and any other shows its OID.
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
				
				// The currency is either an alphabetic code used as it is or a numeric code.
				// Numeric codes show as "[code]", except 348 and 978, which show as HUF and EUR.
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
				
				BigInteger tranvalue = null;
				
				try
				{
					// The limit is mantissa × 10^exponent: amount 5 with exponent 3 gives 5000. A
					// zero or negative exponent leaves the plain amount. A missing exponent throws
					// inside the try and also leaves the amount, and a missing amount leaves no
					// value in the label.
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
			// The retention period is shown as a number of years after expiry, inside a translated
			// sentence.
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
			// This extension carries no data to decode, so two fixed translated lines describe it.
			s1 = "id-pkix-ocsp-nocheck";
			s2 = ass.translateIt("az OCSP válaszadó tanúsítvány visszavonás ellenőrzése nem szükséges");
			
			nodes = new Vector();
			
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
		
		// The number shown is the 1-based index passed in by the caller, not a count.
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
		
		// The detail nodes hang under the name node, not under the numbered header.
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


    /**
     * Turns alternative-name entries into label/value node pairs. Each entry's Integer type tag (0
     * to 8) picks the translated label. String values are shown as they are, and byte values as a
     * one-line ASN.1 dump. Any other tag gets an empty label.
     */
    public static Vector CreateAlternativeNameNodes(Collection entries, AppAssistant assistant) {
        AppAssistant ass = assistant;
        Vector nodes = new Vector();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            List list = (List) it.next();
            int type = ((Integer) list.get(0)).intValue();
            Object value = list.get(1);
            String text = "";
            if (value instanceof String) {
                text = (String) value;
            } else {
                byte[] data = (byte[]) value;
                text = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(data, " ");
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(""));
            if (type == 0) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("egyéb név (otherName)")));
            } else if (type == 1) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("e-mail cím (rfc822Name)")));
            } else if (type == 2) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("DNS név (dNSName)")));
            } else if (type == 3) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("X400 cím (x400Address)")));
            } else if (type == 4) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("nyilvántartási név (directoryName)")));
            } else if (type == 5) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("EDI név (ediPartyName)")));
            } else if (type == 6) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("URI (uniformResourceIdentifier)")));
            } else if (type == 7) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("IP cím (iPAddress)")));
            } else if (type == 8) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("regisztrált azonosító (registeredID)")));
            }
            DefaultMutableTreeNode valueNode = new DefaultMutableTreeNode(new JLabel(text));
            node.add(valueNode);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Splits the ASN.1 dump of a raw extension value into one node per line. The dump uses "|||||"
     * between lines, and the tokenizer treats each '|' as a delimiter, so empty pieces vanish.
     */
    public static Vector CreateUnknownExtensionNodes(byte[] value) {
        Vector nodes = new Vector();
        String lineseparator = "|||||";
        String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(value, lineseparator);
        // The first hasMoreTokens uses the default whitespace delimiters. nextToken then switches
        // the delimiters to '|' for the rest of the loop, so an all-whitespace dump yields no
        // nodes.
        StringTokenizer tokenizer = new StringTokenizer(s);
        // one tree node per dumped line
        while(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken(lineseparator);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(line));
            nodes.add(node);
        }
        return nodes;
    }
    /**
     * Produces the same one-node-per-dump-line result as CreateUnknownExtensionNodes. The
     * assistant argument is not needed for it.
     */
    public static Vector CreateUnknownValueNodes(byte[] value, AppAssistant assistant) {
        Vector nodes = new Vector();
        String lineseparator = "|||||";
        String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(value, lineseparator);
        StringTokenizer tokenizer = new StringTokenizer(s);
        while(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken(lineseparator);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(line));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Rewrites the message only for an UnknownCertificateIssuerException whose message starts with
     * "Unknown issuer:". The prefix is replaced with its translation, and the result is written
     * back into message and returned. "Unknown issuer: CN=X" becomes "Ismeretlen kibocsátó: CN=X".
     * Any other Throwable returns message unchanged.
     */
    public static String HandleThrowable(AppAssistant ass, StringBuffer message, Throwable t) {
        StringBuffer sb = new StringBuffer();
        String origMessage = t.getMessage();
        if((t instanceof UnknownCertificateIssuerException) && !UTIL_.Empty(origMessage)) {
            String issuerString = "Unknown issuer:";
            if(origMessage.startsWith(issuerString)) {
                sb.append(
                    UTIL_Text.Replace(
                        origMessage,
                        issuerString,
                        ass.translateIt("Ismeretlen kibocsátó:")
                    )
                );
            }
        }
        // An empty sb means no rewrite happened, so the caller's buffer is left as it was.
        if(UTIL_.Empty(sb)) {
            return message.toString();
        } else {
            message.setLength(0);
            message.append(sb);
            return sb.toString();
        }
    }
  
	//Tab1Panel
}
