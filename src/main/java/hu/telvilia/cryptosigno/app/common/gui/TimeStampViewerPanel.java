/*
 * Shows one time-stamp response (TimeStampResp) in a Swing panel with two tabs. The general tab
 * splits into a column of key fields and a certificate viewer. The details tab holds a tree view,
 * a text view and, while the static ENABLE_ASN1_VIEW flag is on, an ASN.1 dump with a verify
 * button. setTimeStamp stores the response and hands it to both tabs inside one Runnable, and
 * clear resets them the same way. A double-click on a certificate row fires
 * PROPERTY_CERTIFICATE_SELECTED, which the general tab handles by loading that certificate and
 * opening the split. The flag is shared by every viewer and follows an advanced-options property.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampChecker;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.app.common.CertPathWizard;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import hu.telvilia.cryptosigno.app.common.config.AdvancedOptionsConfigurator;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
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
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.RowPanel;
import telvilia.gui.TabPanel;
import telvilia.tsa.asn.tsp.Accuracy;
import telvilia.tsa.asn.tsp.PKIFailureInfo;
import telvilia.tsa.asn.tsp.PKIFreeText;
import telvilia.tsa.asn.tsp.PKIStatus;
import telvilia.tsa.asn.tsp.PKIStatusInfo;
import telvilia.tsa.asn.tsp.TSTInfo;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.tsa.asn.tsp.TimeStampToken;
import telvilia.util.UTIL_;

//==============================================================================================

/**
   Megjelenites panel
*/
public class TimeStampViewerPanel extends JPanel implements WithCertPathWizard 
{

/**
 * Static icons shared by every viewer; they stay null until the first viewer runs createGUI, and
 * renderers and rows read them from here.
 */
protected static ImageIcon CERTIFICATE_ICON;
protected static ImageIcon TIMESTAMP_ICON;

/**
 * Static, so one viewer's change reaches every viewer. MainTab2Panel reads it when it is built and
 * whenever it receives a response. EnableAsn1View and the advanced-options property event both
 * write it.
 */
protected static boolean ENABLE_ASN1_VIEW = false;

protected AppAssistant        Assistant;
protected ConfigManager       ConfigManager;
protected TabPanel            MainTabPanel;
protected MainTab1Panel       MainTab1;
protected MainTab2Panel       MainTab2;
/**
 * The last response given to setTimeStamp, or null after clear. MainTab2Panel reads it back when
 * the ASN.1 tab is re-added and when verifying.
 */
protected TimeStampResp       TimeStamp;

//==============================================================================================

public TimeStampViewerPanel(App app, ConfigManager configmanager) 
{
  super(new BorderLayout());
  // Assistant and ConfigManager are set before createGUI because the tab panels built there read
  // both through their viewer reference.
  Assistant = app.getAssistant();
  ConfigManager = configmanager;
  createGUI();
}

//==============================================================================================

protected void createGUI() 
{
  AppAssistant ass = Assistant;
  // Both icons load together, keyed on the certificate icon alone, so the images load once per
  // class rather than once per viewer.
  if (CERTIFICATE_ICON == null) 
  {
    CERTIFICATE_ICON = ass.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif", "tanúsítvány");
    TIMESTAMP_ICON = ass.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/timestamp.gif", "időbélyeg");
  }

  MainTabPanel = new TabPanel(ass.getApp());

  // The general tab is added first, so it is the tab at index 0 and the details tab is at index 1.
  MainTab1 = new MainTab1Panel(this);
  MainTabPanel.addTab(ass.translateIt("Általános"), MainTab1);

  MainTab2 = new MainTab2Panel(this);
  MainTabPanel.addTab(ass.translateIt("Részletek"), MainTab2);

  add(MainTabPanel, BorderLayout.CENTER);
}

//==============================================================================================

public void clear()
{
  // The field is reset at once on the calling thread, while the tab clearing is handed to the
  // Runnable below.
  TimeStamp = null;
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

//==============================================================================================

public void setTimeStamp(final TimeStampResp timestamp)
{
  // A null response is rejected before any state changes, so neither the field nor the tabs ever
  // receive null from this method.
  if (timestamp == null) throw new NullPointerException("null timestamp");
  // The field is stored before the Runnable is handed off, so getTimeStamp already returns the new
  // response when the tab update runs.
  TimeStamp = timestamp;

  Runnable r = new Runnable()
   {
     public void run()
     {
       MainTab1.setTimeStamp(timestamp);
       MainTab2.setTimeStamp(timestamp);
    }
  };
  SwingHelper.RunOnEventDispatchThread(r);
}

//==============================================================================================

public TimeStampResp getTimeStamp()
{
  return TimeStamp;
}

//==============================================================================================

/**
 * The DER encoding of the last time-stamp response testTimeStamp received; null before one arrives.
 */
protected byte[] DerTimeStamp;

/**
 * Returns the stored array itself, so a caller shares the bytes with this panel. The value is null
 * before any request and after a failed request.
 */
public byte[] getDerTimeStamp()
{
  return DerTimeStamp;
}

//==============================================================================================

/**
 * Requests a time-stamp on the test bytes "123" from the TSA of the configuration (the handler of
 * its TsaServiceConfigurator's createTimeStampHandler) with the given digest algorithm, and shows
 * the verified response here. The save button appears once a response arrives. Progress and errors
 * go to the text area; an error is also thrown to the caller.
 */
public void testTimeStamp(InputTextArea textarea, JButton savebutton, String digestalgname) throws Exception
{
  AppAssistant ass = Assistant;
  // The bytes and the save button are reset first, so a failed request leaves no earlier response
  // available to save.
  DerTimeStamp = null;
  savebutton.setVisible(false);
  StringBuffer sb = new StringBuffer();
  try
  {
    TimeStampHandler timestamphandler = ConfigManager.getTsaServiceConfigurator().createTimeStampHandler();
    // The payload is the three ASCII bytes of "123". The digest algorithm name goes to the handler
    // as given.
    byte[] dertimestamp = timestamphandler.requestTimeStamp("123".getBytes("US-ASCII"), digestalgname);
    // The raw DER is kept and the save button shown before parsing. If CreateTimeStampFrom or
    // setTimeStamp then throws, the catch reports failure while these bytes stay saveable.
    DerTimeStamp = dertimestamp;
    savebutton.setVisible(true);
    TimeStampResp timestampresp = TimeStampUtils.CreateTimeStampFrom(dertimestamp);
    setTimeStamp(timestampresp);
    sb.append(ass.translateIt("Időbélyeg kérése OK."));
    ass.UpdateTextComponent(textarea, sb.toString());
  }
  catch (Exception e)
  {
    sb.append(ass.translateIt("Időbélyeg kérése sikertelen."));
    sb.append(UTIL_.CRLF);
    sb.append(UTIL_.GetStackTrace(e));
    ass.UpdateTextComponent(textarea, sb.toString());
    // The same exception object is rethrown after the text area shows the message and stack trace,
    // so the caller sees the original cause.
    throw e;
  }
}

//==============================================================================================

public void setSplitPanelLocation(double proportionallocation)
{
  // The value is a proportion of the split width, where 0.0 puts the divider fully left and 1.0
  // fully right. JSplitPane rejects values outside 0 to 1 with an IllegalArgumentException.
  MainTab1.SplitPanel.setDividerLocation(proportionallocation);
}

//==============================================================================================

public static void EnableAsn1View(boolean enable)
{
  ENABLE_ASN1_VIEW = enable;
}

//==============================================================================================

public static boolean IsAsn1ViewEnabled()
{
  return ENABLE_ASN1_VIEW;
}

//==============================================================================================

public void setPreferredSize(int x, int y) 
{
  // The x and y arguments are ignored; the size is always 70% of screen width and 50% of screen
  // height. On a 1920x1080 screen that gives 70*1920/100 = 1344 by 50*1080/100 = 540. The
  // multiplication runs first so integer division does not round the percentage away.
  Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
  int xx = 70 * screensize.width / 100;
  int yy = 50 * screensize.height / 100;
  Dimension d = new Dimension(xx, yy);
  super.setPreferredSize(d);
  // The parent is laid out again so the new size takes effect. A Swing parent gets a deferred
  // revalidate and a plain AWT container gets an immediate validate.
  if (getParent() != null) 
  {
    if (getParent() instanceof JComponent) 
    {
      JComponent jc = (JComponent) getParent();
      jc.revalidate();
    }
    else 
    {
      getParent().validate();
    }
  }
}

//==============================================================================================

public void setCertPathWizard(CertPathWizard certpathwizard) 
{
  // The wizard lives on the general tab's certificate viewer, so these accessors only forward to
  // it.
  MainTab1.CertPanel.setCertPathWizard(certpathwizard);
}

//==============================================================================================

public CertPathWizard getCertPathWizard()
{
  return MainTab1.CertPanel.getCertPathWizard();
}

//==============================================================================================

protected static class MainTab1Panel extends JPanel implements PropertyChangeListener 
{
  /**
   * The split pane holds the field column on the left and the certificate viewer on the right.
   */
  protected JSplitPane                 SplitPanel;
  protected TimeStampMainDataPanel     DataPanel;
  protected CertificateViewerPanel     CertPanel;
  protected TitledBorder               CertPanelBorder;

  private final TimeStampViewerPanel viewer;
  
  protected MainTab1Panel(TimeStampViewerPanel viewer)
  {
    super(new BorderLayout());
    this.viewer = viewer;

    JPanel left = new JPanel(new BorderLayout());
    JPanel right = new JPanel(new BorderLayout());
    SplitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
    SplitPanel.setOneTouchExpandable(true);
    // A divider at 1.0 gives the whole width to the field column and hides the certificate viewer
    // until a certificate is chosen.
    SplitPanel.setDividerLocation(1.0);

    DataPanel = new TimeStampMainDataPanel(viewer, viewer.Assistant);

    CertPanel = new CertificateViewerPanel(viewer.Assistant.getApp(), viewer.ConfigManager);
    CertPanelBorder = GUI_.GetTitledBorder();
    CertPanelBorder.setTitle(viewer.Assistant.translateIt("Tanúsítvány:"));
    CertPanel.setBorder(CertPanelBorder);

    // hallgatjuk ha rakatintanak alul egy tanusitvany mezore
    DataPanel.addPropertyChangeListener(TimeStampMainDataPanel.PROPERTY_CERTIFICATE_SELECTED, this);
    
    // Components are added after the listener is wired, and the divider is pushed to 1.0 again
    // once the split has its contents.
    add(SplitPanel, BorderLayout.CENTER);
    left.add(DataPanel, BorderLayout.CENTER);
    right.add(CertPanel, BorderLayout.CENTER);
    revalidate();
    repaint();
    SplitPanel.setDividerLocation(1.0);
  }

  //==============================================================================================
  
  protected void clear()
  {
    // Clearing puts the divider back at 1.0, hiding the now empty certificate viewer.
    DataPanel.clear();
    CertPanel.clear();
    SplitPanel.setDividerLocation(1.0);
  }
  
  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp)
  {
    // The viewer is emptied first. If the signer certificate cannot be decoded, the
    // TimeStampDecodeException is dropped and the viewer stays empty while the field column is
    // still filled.
    CertPanel.clear();
    try
    {
      X509Certificate certificate = TimeStampUtils.GetSignerCertificate(timestamp);
      CertPanel.setCertificate(certificate);
    }
    catch (TimeStampDecodeException e)
    {
    }

    DataPanel.setTimeStamp(timestamp);
    revalidate();
    repaint();
    // The divider goes back to 1.0, so the signer certificate is loaded but hidden until the user
    // double-clicks a certificate row.
    SplitPanel.setDividerLocation(1.0);
  }

  //==============================================================================================
  
  public void propertyChange(PropertyChangeEvent e) 
  {
    // The event comes from a double-click in LabelAndText, and its new value is the certificate. A
    // failed cast or load goes to the error window, and the divider still moves to the midpoint
    // either way.
    if (e.getPropertyName().equals(TimeStampMainDataPanel.PROPERTY_CERTIFICATE_SELECTED)) 
    {
      try 
      {
        X509Certificate certificate = (X509Certificate) e.getNewValue();
        CertPanel.setCertificate(certificate);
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

protected static class MainTab2Panel extends JPanel implements PropertyChangeListener 
{
  /**
   * Tab indexes are fixed: 0 is the tree view, 1 is the text view, and 2 is the ASN.1 view when
   * present.
   */
  protected TabPanel                   TabPanel;
  protected Tab1Panel                  Tab1;
  protected Tab2Panel                  Tab2;
  protected Tab3Panel                  Tab3;

  private final TimeStampViewerPanel viewer;
  
  protected MainTab2Panel(TimeStampViewerPanel viewer)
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

    // The ASN.1 tab is built only if the flag is on when this panel is built. Otherwise Tab3 stays
    // null until the option event turns the flag on.
    if (TimeStampViewerPanel.ENABLE_ASN1_VIEW) 
    {
      Tab3 = new Tab3Panel(viewer);
      TabPanel.addTab(ass.translateIt("ASN.1 nézet"), Tab3);
      // Each Tab3 instance gets exactly one verify listener: here, or in propertyChange, which
      // only adds one when it creates Tab3 itself.
      Tab3.getVerifyButton().addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            doVerify();
          }
        });
    }
    
    add(TabPanel, BorderLayout.CENTER);

    // The panel follows the advanced-options flag through a named property event. No listener is
    // registered when the configuration has no advanced-options configurator.
    AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
    if (advancedoptionsconfigurator != null) 
    {
      advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
    }
  }

  /**
   * Each time the panel is attached, the listener is registered again and the current flag is
   * applied. The matching removeNotify unregisters it.
   */
  public void addNotify()
  {
    super.addNotify();
    AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
    if (advancedoptionsconfigurator != null) 
    {
      // The listener is removed before it is added again, so the constructor's registration and
      // this one do not pile up on the same configurator.
      advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      advancedoptionsconfigurator.addPropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
      // A change made while the panel was detached was not heard; the current flag is applied.
      propertyChange(new PropertyChangeEvent(advancedoptionsconfigurator, "AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", "", String.valueOf(TimeStampViewerPanel.ENABLE_ASN1_VIEW)));
    }
  }

  public void removeNotify()
  {
    // Unregistering before detaching keeps a detached panel from adding or removing tabs;
    // addNotify later catches up with the current flag.
    AdvancedOptionsConfigurator advancedoptionsconfigurator = viewer.ConfigManager.getAdvancedOptionsConfigurator();
    if (advancedoptionsconfigurator != null) 
    {
      advancedoptionsconfigurator.removePropertyChangeListener("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW", this);
    }
    super.removeNotify();
  }

  //==============================================================================================
  
  protected void clear() 
  {
    Tab1.clear();
    Tab2.clear();
    // Tab3 is still null when the flag was turned on through EnableAsn1View after this panel was
    // built. It is cleared even while its tab is removed, so a later re-enable does not show the
    // old timestamp.
    if (Tab3 != null) 
    {
      Tab3.clear();
    }
  }

  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp) 
  {
    // The tree and text views are always refilled. The ASN.1 view is refilled only while the flag
    // is on, and propertyChange refills it when the tab is shown again.
    Tab1.setTimeStamp(timestamp);
    Tab2.setTimeStamp(timestamp);

    if (TimeStampViewerPanel.ENABLE_ASN1_VIEW)
    {
      if (Tab3 != null) 
      {
        Tab3.setTimeStamp(timestamp);
      }
    }
    revalidate();
    repaint();
  }

  //==============================================================================================
  
  public void propertyChange(PropertyChangeEvent e) 
  {
    // The new value is compared as text, ignoring case. A value other than "true" or "false",
    // including null, changes neither the flag nor the tabs.
    if (e.getPropertyName().equals("AdvancedOptionsConfigurator.ENABLE_ASN1_VIEW")) 
    {
      try 
      {
        String oldvalue = (String) e.getOldValue();
        String newvalue = (String) e.getNewValue();
        if ("true".equalsIgnoreCase(newvalue)) 
        {
          // Setting the static flag here also changes which tabs later-built viewers start with.
          TimeStampViewerPanel.ENABLE_ASN1_VIEW = true;
          // A tab count of 3 means the ASN.1 tab is already shown, so it is added at most once.
          if (TabPanel.getTabCount() != 3) 
          {
            // a gomb figyelot csak egyszer, a panel letrehozasakor tesszuk fel
            if (Tab3 == null) 
            {
              // Tab3 is created and given its verify listener only on first use; later re-enables
              // reuse the same instance.
              Tab3 = new Tab3Panel(viewer);
              Tab3.getVerifyButton().addActionListener(new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                {
                  doVerify();
                }
              });
            }
            // The tab is appended after the two fixed tabs, which makes it index 2, the index that
            // removal relies on.
            SwingHelper.AddTab(TabPanel, viewer.Assistant.translateIt("ASN.1 nézet"), Tab3);
            // All tabs are refilled with the viewer's current response, so the re-added ASN.1 tab
            // does not show stale or empty content. The tree and text views are rebuilt too.
            if (viewer.getTimeStamp() != null) 
            {
              setTimeStamp(viewer.getTimeStamp());
            }
          }
        }
        else if ("false".equalsIgnoreCase(newvalue)) 
        {
          TimeStampViewerPanel.ENABLE_ASN1_VIEW = false;
          // Only the third tab is removed. Tab3 itself is kept, with its listener, for a later
          // re-enable.
          if (TabPanel.getTabCount() == 3) 
          {
            SwingHelper.RemoveTabAt(TabPanel, 2);
          }
        }
      }
      catch (Throwable t) 
      {
        viewer.Assistant.errorWindow(this, t);
      }
    }
  }

  //==============================================================================================
  
  protected void doVerify()
  {
    // Verification runs on a new plain thread so the button's event handler returns at once; each
    // click starts its own thread.
    Runnable r = new Runnable()
    {
      public void run() 
      {
        doVerify_();
      }
    };
    Thread t = new Thread(r);
    t.start();
  }
  
  //==============================================================================================

  protected void doVerify_() 
  {
    try 
    {
      // The checker comes from the configured control service and verifies the DER encoding of the
      // viewer's current response. With no response set, the null reference fails here and reaches
      // handleThrowable like any verification error.
      TimeStampChecker timestampchecker = viewer.ConfigManager.getControl().serviceGetTimeStampChecker();
      TimeStampResp timestamp = viewer.getTimeStamp();
      timestampchecker.verifyTimeStamp(timestamp.getEncoded());
      // The success message appears only when verifyTimeStamp returns without throwing.
      viewer.Assistant.normalAppMessageWT(this, "Az időbélyeg válasz minden ellenőrzésnek megfelelt.");
    }
    catch (Throwable t) 
    {
      viewer.ConfigManager.handleThrowable(this, t);
    }
  }
}

//==============================================================================================

protected static class Tab1Panel extends JPanel
{
  /**
   * All three fields are null until setTimeStamp builds a tree, and clear sets them back to null.
   */
  protected JPanel                       HolderPanel;
  protected DefaultMutableTreeNode       RootNode;
  protected Tree                         Tree;

  private final TimeStampViewerPanel viewer;
  
  protected Tab1Panel(TimeStampViewerPanel viewer)
  {
    super(new BorderLayout());
    this.viewer = viewer;
  }

  //==============================================================================================
  
  protected void clear() 
  {
    // Dropping the references and removing all children leaves the tab empty; setTimeStamp calls
    // this before building a new tree.
    RootNode = null;
    Tree = null;
    HolderPanel = null;
    removeAll();
    revalidate();
    repaint();
  }

  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp)
  {
    AppAssistant ass = viewer.Assistant;
    JLabel label = null;
    StringBuffer sb = new StringBuffer();
    String errortext = ass.translateIt("nem állapítható meg");

    String labeltext = null;
    String tooltiptext = null;
    
    // The old tree is discarded first, so each call builds the whole hierarchy from scratch.
    clear();

    try 
    {
      // fa megepitese
      HolderPanel = new JPanel(new BorderLayout());
      // The root holds the response, with two branches below it: status, and token. The token
      // branch splits into type and content, and content splits into signed data and certificate
      // chain.
      label = new JLabel(ass.translateIt("időbélyeg válasz"));
      label.setToolTipText(label.getText() + " (TimeStampResp)");
      label.setIcon(TIMESTAMP_ICON);
      RootNode = new DefaultMutableTreeNode(label);
      // Passing true makes the tree place itself in a scroll pane inside HolderPanel. The renderer
      // adds the certificate icon and the bold leaves.
      Tree = new Tree(ass.getApp(), RootNode, HolderPanel, true);
      Tree.setCellRenderer(new TCR(TimeStampViewerPanel.CERTIFICATE_ICON));

      // az elso emelet: statusz, idobelyeg tok
      label = new JLabel(ass.translateIt("státusz"));
      label.setToolTipText(label.getText() + " (PKIStatusInfo)");
      DefaultMutableTreeNode statusnode = new DefaultMutableTreeNode(label);
      RootNode.add(statusnode);
      DefaultMutableTreeNode parentnode = statusnode;
      
      // a statusz mezok
      try 
      {
        // The status branch has its own try, so a decoding failure here adds one error node and
        // the token branch is still built.
        PKIStatusInfo pkistatusinfo = timestamp.getPKIStatusInfo();

        // PKIStatus
        parentnode = statusnode;
        PKIStatus pkistatus = pkistatusinfo.getPKIStatus();
        // Each known PKIStatus constant gets a translated label plus a tooltip carrying its
        // English name. Any other code gets the undeterminable text with no tooltip.
        int status = pkistatus.getStatus();
        labeltext = null;
        tooltiptext = null;
        if (status == PKIStatus.GRANTED)
        {
          labeltext = ass.translateIt("elfogadva");
          tooltiptext = labeltext + " (granted)";
        }
        else if (status == PKIStatus.GRANTED_WITH_MODS)
        {
          labeltext = ass.translateIt("módosításokkal elfogadva");
          tooltiptext = labeltext + " (granted with mods)";
        }
        else if (status == PKIStatus.REJECTION)
        {
          labeltext = ass.translateIt("elutasítva");
          tooltiptext = labeltext + " (rejection)";
        }
        else if (status == PKIStatus.WAITING)
        {
          labeltext = ass.translateIt("várakozás");
          tooltiptext = labeltext + " (waiting)";
        }
        else if (status == PKIStatus.REVOCATION_WARNING)
        {
          labeltext = ass.translateIt("visszavonás figyelmeztetés");
          tooltiptext = labeltext + " (revocation warning)";
        }
        else if (status == PKIStatus.REVOCATION_NOTIFICATION)
        {
          labeltext = ass.translateIt("visszavonás értesítés");
          tooltiptext = labeltext + " (revocation notification)";
        }
        else
        {
          labeltext = errortext;
        }
        if (labeltext != null) 
        {
          label = new JLabel(labeltext);
          label.setToolTipText(tooltiptext);
          DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
          parentnode.add(node);
        }

        // a statusz string
        parentnode = statusnode;
        // The free text appears only when present. Each string becomes its own child, held as a
        // plain String rather than a JLabel, so the renderer shows it as text.
        if (pkistatusinfo.getPKIFreeText() != null)
        {
          DefaultMutableTreeNode node = new DefaultMutableTreeNode("státusz string");
          parentnode.add(node);
          parentnode = node;
          
          PKIFreeText pkifreetext = pkistatusinfo.getPKIFreeText();
          int n = pkifreetext.getSize();
          for (int i = 0; i < n; i++)
          {
            String s = pkifreetext.getStringAt(i);
            node = new DefaultMutableTreeNode(s);
            parentnode.add(node);
          }
        }
        
        // a hiba informacio
        parentnode = statusnode;
        // The failure info string is compared for exact equality. Only a value matching one listed
        // string gets a specific label; any other value shows the undeterminable text.
        if (pkistatusinfo.getPKIFailureInfo() != null)
        {
          DefaultMutableTreeNode node = new DefaultMutableTreeNode("hiba információ");
          parentnode.add(node);
          parentnode = node;
          
          PKIFailureInfo pkifailureinfo = pkistatusinfo.getPKIFailureInfo();
          String failureinfo = pkifailureinfo.getFailureInfo();
          labeltext = null;
          tooltiptext = null;

          if (failureinfo.equals("1"))
          {
            labeltext = ass.translateIt("nem támogatott algoritmus azonosító");
            tooltiptext = labeltext + " (unrecognized or unsupported Algorithm Identifier)";
          }
          else if (failureinfo.equals("001"))
          {
            labeltext = ass.translateIt("a tranzakció nem engedélyezett vagy nem támogatott");
            tooltiptext = labeltext + " (transaction not permitted or supported)";
          }
          else if (failureinfo.equals("000001"))
          {
            labeltext = ass.translateIt("hibás adatformátum");
            tooltiptext = labeltext + " (the data submitted has the wrong format)";
          }
          else if (failureinfo.equals("000000000000001"))
          {
            labeltext = ass.translateIt("időforrás nem áll rendelkezésre");
            tooltiptext = labeltext + " (the TSA's time source is not available)";
          }
          else if (failureinfo.equals("0000000000000001"))
          {
            labeltext = ass.translateIt("nem támogatott szabályzat");
            tooltiptext = labeltext + " (the requested TSA policy is not supported by the TSA)";
          }
          else if (failureinfo.equals("00000000000000001"))
          {
            labeltext = ass.translateIt("nem támogatott kiterjesztés");
            tooltiptext = labeltext + " (the requested extension is not supported by the TSA)";
          }
          else if (failureinfo.equals("000000000000000001"))
          {
            labeltext = ass.translateIt("további információ nem áll rendelkezésre");
            tooltiptext = labeltext + " (the additional information requested could not be understood or is not available)";
          }
          else if (failureinfo.equals("00000000000000000000000001"))
          {
            labeltext = ass.translateIt("rendszerhiba következtében a kérés nem szolgálható ki");
            tooltiptext = labeltext + " (the request cannot be handled due to system failure)";
          }
          else
          {
            labeltext = errortext;
          }
          if (labeltext != null) 
          {
            label = new JLabel(labeltext);
            label.setToolTipText(tooltiptext);
            node = new DefaultMutableTreeNode(label);
            parentnode.add(node);
          }
        }
      }
      catch (Throwable t)
      {
        // The error node goes under whichever node parentnode points at when the failure happens:
        // the status node, the free text node or the failure node.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(errortext));
        parentnode.add(node);
      }

      // az elso emelet: idobelyeg tok
      label = new JLabel(ass.translateIt("időbélyeg tok"));
      label.setToolTipText(label.getText() + " (TimeStampToken)");
      DefaultMutableTreeNode tokennode = new DefaultMutableTreeNode(label);
      RootNode.add(tokennode);
      parentnode = tokennode;

      // idobelyeg tok contentType
      label = new JLabel(ass.translateIt("típus"));
      // The content type is taken from the text of details(): the characters after "
      // ContentType: " up to the next CRLF. For "    ContentType: X\r\n" the label is "X".
      label.setToolTipText(label.getText() + " (contentType)");
      DefaultMutableTreeNode contenttypenode = new DefaultMutableTreeNode(label);
      parentnode.add(contenttypenode);
      // If the pattern is missing, or no CRLF follows it, the substring call throws and is
      // ignored, and the type node is left without a child.
      String contenttype = null;
      try
      {
        String s = timestamp.getTimeStampToken().details();
        String pattern = "    ContentType: ";
        int index = s.indexOf(pattern);
        if (index > -1)
        {
          int start = index + pattern.length();
          int end = s.indexOf("\r\n", start);
          contenttype = s.substring(start, end);
        }
      }
      catch (Exception e) {}
      if (contenttype != null)
      {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(contenttype));
        contenttypenode.add(node);
      }

      // idobelyeg tok content
      label = new JLabel(ass.translateIt("tartalom"));
      // The content node holds two children: the signed data fields and, further below, the
      // certificate chain.
      label.setToolTipText(label.getText() + " (content (SignedData))");
      DefaultMutableTreeNode contentnode = new DefaultMutableTreeNode(label);
      parentnode.add(contentnode);
      parentnode = contentnode;

      // az idobelyeg szolgaltato altal alairt adatok
      label = new JLabel(ass.translateIt("időbélyeg szolgáltató által aláírt adatok"));
      // This label sets its own certificate icon, which the renderer copies onto the row.
      label.setIcon(TimeStampViewerPanel.CERTIFICATE_ICON);
      DefaultMutableTreeNode signedcontentnode = new DefaultMutableTreeNode(label);
      parentnode.add(signedcontentnode);
      parentnode = signedcontentnode;

      DefaultMutableTreeNode node;
      // The TSTInfo fields share one try. The first failure stops the remaining fields and adds
      // one error node, while the fields already added stay in the tree.
      try
      {
        // verzio
        TimeStampToken timestamptoken = timestamp.getTimeStampToken();
        TSTInfo tstinfo = timestamptoken.getTSTInfo();
 
        DefaultMutableTreeNode node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("verzió")));
        parentnode.add(node1);
        DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(new JLabel(tstinfo.getVersion() + ""));
        node1.add(node2);

        // szabalyzat azonosito
        node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("szabályzat azonosító")));
        parentnode.add(node1);
        node2 = new DefaultMutableTreeNode(new JLabel(timestamp.getTimeStampToken().getTSTInfo().getTSAPolicyID().getOID()));
        node1.add(node2);
        
        // uzenet lenyomat es algoritmus
        node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("üzenet lenyomat")));
        parentnode.add(node1);

        node2 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("algoritmus")));
        node1.add(node2);
        DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(new JLabel(tstinfo.getMessageImprint().getHashAlgorithm() + ""));
        node2.add(node3);

        node2 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("lenyomat")));
        node1.add(node2);
        byte[] hashedmessage = tstinfo.getMessageImprint().getHashedMessage();
        node3 = new DefaultMutableTreeNode(new JLabel(CommonUtils.ToString(hashedmessage)));
        node2.add(node3);
        
        // sorozatszam
        node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("sorozatszám")));
        parentnode.add(node1);
        // The serial number goes through the shared decimal formatter rather than BigInteger's own
        // toString.
        String s = GUI_.DecimalFormatter.format(tstinfo.getSerialNumber());
        node2 = new DefaultMutableTreeNode(new JLabel(s));
        node1.add(node2);
        
        // bélyegzett időpont
        node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("bélyegzett időpont")));
        parentnode.add(node1);
        // The row shows the formatted stamped time, and its tooltip adds the raw genTime value in
        // parentheses.
        s = Util.FormatDate(TimeStampUtils.GetStampedTime(timestamp));
        label = new JLabel(s);
        label.setToolTipText(s + " (" + tstinfo.getGenTime() + ")");
        node2 = new DefaultMutableTreeNode(label);
        node1.add(node2);
        
        // pontossag
        if (tstinfo.getAccuracy() != null)
        {
          // Only positive parts are listed, joined with ", ". For seconds 1, millis 0 and micros
          // 500 the text reads "1 <seconds word>, 500 <microseconds word>". If all three parts are
          // zero the row is blank, and a read failure shows the undeterminable text.
          try
          {
            Accuracy accuracy = tstinfo.getAccuracy();
            int seconds = accuracy.getSeconds();
            int millis = accuracy.getMillis();
            int micros = accuracy.getMicros();
            // The buffer is shared with the certificate numbering below, so it is emptied before
            // each use.
            sb.setLength(0);
            if (seconds > 0)
            {
              sb.append(seconds);
              sb.append(" ");
              sb.append(ass.translateIt("másodperc"));
            }
            if (millis > 0)
            {
              if (sb.length() > 0) sb.append(", ");
              sb.append(millis);
              sb.append(" ");
              sb.append(ass.translateIt("milliszekundum"));
            }
            if (micros > 0)
            {
              if (sb.length() > 0) sb.append(", ");
              sb.append(micros);
              sb.append(" ");
              sb.append(ass.translateIt("mikroszekundum"));
            }
            s = sb.toString();
          }
          catch (Exception e)
          {
            s = errortext;
          }
          node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("pontosság")));
          parentnode.add(node1);
          node2 = new DefaultMutableTreeNode(new JLabel(s));
          node1.add(node2);
        }
        
        // rendezes
        node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("rendezés")));
        parentnode.add(node1);
        // Ordering is always shown, as a translated true or false word, because getOrdering
        // returns a plain boolean.
        if (tstinfo.getOrdering())
        {
          node2 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("igaz")));
        }
        else
        {
          node2 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("hamis")));
        }
        node1.add(node2);

        // egyszeri szam
        if (tstinfo.getNonce() != null)
        {
          // The nonce row is added only when the token carries a nonce.
          node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("egyszeri szám")));
          parentnode.add(node1);
          s = GUI_.DecimalFormatter.format(tstinfo.getNonce());
          node2 = new DefaultMutableTreeNode(new JLabel(s));
          node1.add(node2);
        }

        // szolgaltato megnevezese
        String tsaname = null;
        // The provider name is found by the same text search as the content type, using the
        // pattern "           TSA: " and ending at the next CRLF. The node is left out when the
        // name is not found.
        try
        {
          s = timestamp.getTimeStampToken().getTSTInfo().details();
          String pattern = "           TSA: ";
          int index = s.indexOf(pattern);
          if (index > -1)
          {
            int start = index + pattern.length();
            int end = s.indexOf("\r\n", start);
            tsaname = s.substring(start, end);
          }
        }
        catch (Exception e) {}
        if (tsaname != null)
        {
          node1 = new DefaultMutableTreeNode(new JLabel(ass.translateIt("szolgáltató megnevezése")));
          parentnode.add(node1);
          node2 = new DefaultMutableTreeNode(new JLabel(tsaname));
          node1.add(node2);
        }
      }
      catch (Throwable t)
      {
        node = new DefaultMutableTreeNode(new JLabel(errortext));
        parentnode.add(node);
      }
      
      // idobelyeg tok - tanusitvanylanc
      label = new JLabel(ass.translateIt("tanúsítványlánc"));
      // The chain node hangs under the content node, not under the signed data node, and has its
      // own try so failures above do not stop it.
      DefaultMutableTreeNode certchainnode = new DefaultMutableTreeNode(label);
      contentnode.add(certchainnode);
      parentnode = certchainnode;
      try
      {
        X509Certificate[] certificates = TimeStampUtils.GetCertificates(timestamp);
        int n = certificates.length;
        for (int i = 0; i < n; i++)
        {
          sb.setLength(0);
          // Each certificate is labelled with its position and the total count; with three
          // certificates the labels end in "1/3", "2/3" and "3/3".
          sb.append(ass.translateIt("tanúsítvány"));
          sb.append(" ");
          sb.append(i + 1);
          sb.append("/");
          sb.append(n);
          
          label = new JLabel(sb.toString());
          DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(label);
          certchainnode.add(node2);
          
          try
          {
            // A failure on one certificate adds an error node under that certificate only, and the
            // loop goes on with the next.
            CertificateViewerPanel.AddCertificateToNode(certificates[i], node2, ass);
          }
          catch (Throwable t)
          {
            DefaultMutableTreeNode node3 = new DefaultMutableTreeNode(new JLabel(errortext));
            node2.add(node3);
          }
        }
      }
      catch (Throwable t)
      {
        node = new DefaultMutableTreeNode(new JLabel(errortext));
        parentnode.add(node);
      }
       
      // HolderPanel is added only after the whole tree exists, so a half-built tree is never
      // shown.
      add(HolderPanel, BorderLayout.CENTER);

      // refreshView reloads the model, and a reload collapses the tree, so the expansion loop has
      // to follow it.
      Tree.refreshView();

      // expand all 
      for (int i = 0; i < Tree.getRowCount(); i++) 
      {
        // getRowCount is re-read on every pass. Rows revealed by expanding one row are therefore
        // reached by the same loop, and the whole tree ends up open.
        Tree.expandRow(i);
      }
    }
    catch (Throwable t) 
    {
      // Any failure outside the per-branch handlers goes to the configuration's throwable handler.
      viewer.ConfigManager.handleThrowable(this, t);
    }
    
    // HolderPanel's maximum width is capped at half the screen width, for example 50*1920/100 =
    // 960 pixels, while its maximum height is kept.
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    int x = 50 * screensize.width / 100;
    Dimension d = HolderPanel.getMaximumSize();
    d.width = x;
    HolderPanel.setMaximumSize(d);
    revalidate();
    repaint();
  }

  //==============================================================================================
  
  public void updateUI()
  {
    // The guard matters because JPanel's constructor calls updateUI before Tree exists, and
    // because the tree may have been cleared.
    super.updateUI();
    if (Tree != null) 
    {
      Tree.updateUI();
      // A new renderer is set after a look-and-feel change so its fonts come from the new default
      // label font.
      Tree.setCellRenderer(new TCR(TimeStampViewerPanel.CERTIFICATE_ICON));

      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
      int x = 50 * screensize.width / 100;
      Dimension d = HolderPanel.getMaximumSize();
      d.width = x;
      HolderPanel.setMaximumSize(d);

      revalidate();
      repaint();
    }
  }
  
}

//==============================================================================================

protected static class Tab2Panel extends JPanel
{
  /**
   * The text view is read-only and shows the description built by XMLTreeViewerPanel.
   */
  protected InputTextArea TimeStampTextArea;

  private final TimeStampViewerPanel viewer;
  
  protected Tab2Panel(TimeStampViewerPanel viewer)
  {
    super(new BorderLayout());
    this.viewer = viewer;

    TimeStampTextArea = new InputTextArea(viewer.Assistant, viewer.Assistant.translateIt("Időbélyeg"));
    TimeStampTextArea.customizeToViewOnly();

    add(TimeStampTextArea, BorderLayout.CENTER);
  }

  //==============================================================================================
  
  protected void clear()
  {
    TimeStampTextArea.setText("");
  }

  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp)
  {
    StringBuffer headersb = new StringBuffer();
    StringBuffer descsb = new StringBuffer();
    App app = viewer.Assistant.getApp();
    XMLTreeViewerPanel.ApplyPKIObjectInLabel(timestamp, null);
    // The header and description buffers are filled by the same call, and only the description
    // buffer goes into the text area.
    XMLTreeViewerPanel.GetPKIObjectHtmlDescription(timestamp, app, headersb, descsb);
    TimeStampTextArea.setText(descsb.toString());
  }
}

//==============================================================================================

protected static class Tab3Panel extends JPanel
{
  /**
   * The ASN.1 view shows a text dump of the encoded response above a button panel. The button
   * panel holds the verify button, and MainTab2Panel wires the button.
   */
  protected InputTextArea TimeStampTextArea;
  protected ButtonPanel   ButtonPanel;
  protected JButton       VerifyButton;

  private final TimeStampViewerPanel viewer;
  
  protected Tab3Panel(TimeStampViewerPanel viewer)
  {
    super(new BorderLayout());
    this.viewer = viewer;

    TimeStampTextArea = new InputTextArea(viewer.Assistant, viewer.Assistant.translateIt("Időbélyeg"));
    TimeStampTextArea.customizeToViewOnly();

    ButtonPanel = new ButtonPanel();
    VerifyButton = ButtonFactory.CreateButton(9, viewer.Assistant.getApp(), "ellenőrzés", "OCSP válasz ellenőrzése", "hu.telvilia.cryptosigno.app.common.gui.OCSPViewerPanel#VerifyButton");

    add(TimeStampTextArea, BorderLayout.CENTER);
    ButtonPanel.add(VerifyButton);
    add(ButtonPanel, BorderLayout.SOUTH);

    // The button stays hidden until setTimeStamp has put content in the text area, and clear hides
    // it again.
    ButtonPanel.setVisible(false);
  }

  //==============================================================================================
  
  protected void clear() 
  {
    ButtonPanel.setVisible(false);
    TimeStampTextArea.setText("");
  }

  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp) 
  {
    // The dump is made from the response's encoding with CRLF line ends. If encoding or dumping
    // fails, the stack trace takes its place.
    ButtonPanel.setVisible(false);
    String s = "";
    try 
    {
      s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(timestamp.getEncoded(), UTIL_.CRLF, true);
    }
    catch (Throwable t) 
    {
      s = UTIL_.GetStackTrace(t);
    }
    TimeStampTextArea.setText(s);
    // The button is shown after both a dump and a stack trace, so the user can still ask for
    // verification when the dump fails.
    ButtonPanel.setVisible(true);
  }

  //==============================================================================================
  
  public JButton getVerifyButton() 
  {
    return VerifyButton;
  }
}

//==============================================================================================

/**
   Az idobelyeg adatait megjelenito fa, opcionalisan gorgetheto panelen.
*/
public static class Tree extends JTree
{
  /**
   * The scroll pane always exists, even when the tree is placed directly on HolderPanel, so
   * refreshView and realignScrollBarToLeft never meet a null pane.
   */
  protected App App;
  protected JPanel       HolderPanel;
  protected JScrollPane  ScrollPanel;

  //==============================================================================================
  
  public Tree(App app, TreeNode root, JPanel panel)
  {
    // The short form places the tree directly on the panel, without a scroll pane.
    this(app, root, panel, false);
  }
  
  //==============================================================================================
  
  public Tree(App app, TreeNode root, JPanel panel, boolean onscrollpane)
  {
    super(root);
    HolderPanel = panel;
    ScrollPanel = new JScrollPane();
    App = app;
    // Registering with the shared ToolTipManager is what lets JTree show the per-row tooltips the
    // renderer sets.
    ToolTipManager.sharedInstance().registerComponent(this);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    putClientProperty("JTree.lineStyle", "Angled");
    setRootVisible(true);
    setShowsRootHandles(true);
    // The sequence ends at row height 0, which makes each row as tall as its rendered cell.
    setRowHeight(0);
    setLargeModel(true);
    setRowHeight(10);
    setRowHeight(0);

    // With a scroll pane, HolderPanel's layout is replaced by BorderLayout and the pane fills it.
    // Otherwise the tree is added to the panel's CENTER as it stands.
    if (onscrollpane)
    {
      JViewport vp = ScrollPanel.getViewport();
      vp.add(this);
      HolderPanel.setLayout(new BorderLayout());
      HolderPanel.add(ScrollPanel, BorderLayout.CENTER);
    }
    else
    {
      HolderPanel.add(this, BorderLayout.CENTER);
    }

    addTreeSelectionListener(new TreeSelectionListener() 
      {
        public void valueChanged(TreeSelectionEvent event) 
        {
          // Marking the selected node as changed makes the model repaint that row. When the
          // selection is cleared the path is null, and the resulting exception is ignored.
          try
          {
            ((DefaultTreeModel) getModel()).nodeChanged((TreeNode) getSelectionPath().getLastPathComponent());
          }
          catch (Throwable t) 
          {
          }
        }
      });
  }

  //==============================================================================================

  public void refreshView() 
  {
    try
    {
      // The tree, scroll pane and holder are laid out and repainted again. The model is then
      // reloaded from the root, which collapses every expanded node.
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
      // The cast holds because the tree is built from a TreeNode, and JTree wraps such a root in a
      // DefaultTreeModel. If anything fails, only a revalidate is attempted.
      DefaultTreeModel defaulttreemodel = (DefaultTreeModel) treemodel;
      defaulttreemodel.reload();
      revalidate();
      repaint();
    }
    catch (Throwable t)
    {
      super.revalidate();
    }
  }

  //==============================================================================================
  
  public void scrollPathToVisible(TreePath path)
  {
    // After the path is scrolled into view, the horizontal bar returns to its left end, so deep
    // indentation does not leave the labels of shallower rows off screen.
    super.scrollPathToVisible(path);
    realignScrollBarToLeft();
  }
  
  //==============================================================================================
  
  public void realignScrollBarToLeft()
  {
    ScrollPanel.getHorizontalScrollBar().setValue(ScrollPanel.getHorizontalScrollBar().getMinimum());
  }

  //==============================================================================================

  public void updateUI()
  {
    super.updateUI();
  }

}

//==============================================================================================

/**
   A fa cellainak megjelenitoje.
*/
public static class TCR extends DefaultTreeCellRenderer
{
  /**
   * Both fonts are derived from a fresh JLabel's default font each time forUpdateUI runs.
   */
  protected ImageIcon CertificateIcon;
  protected Font      NormalFont;
  protected Font      BoldFont;

  //==============================================================================================
  
  public TCR(ImageIcon certificateicon)
  {
    CertificateIcon = certificateicon;
    forUpdateUI();
  }
  
  //==============================================================================================
  
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // Every node built in this file is a DefaultMutableTreeNode, which this cast relies on.
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    Object userobject = node.getUserObject();

    // letrehozzuk a szulo dolgait.
    Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    // The renderer component is reused for every row, so the icon and font are reset before each
    // row is styled.
    JLabel label = (JLabel) c;
    label.setIcon(null);
    label.setFont(NormalFont);
    
    // a graf.elem szovege, tipusa es ikonjaanak meghatarozasa, valamint annak beallitasa,
    // plusz a child count meghatarozasa.
    String tooltip = null;

    // The root gets no default tooltip; every other node starts from its toString, cut down by
    // TruncateLine.
    if (node.getLevel() > 0)
    {
      tooltip = node.toString();
    }
    
    tooltip = XMLTreeViewerPanel.TruncateLine(tooltip);

    if (userobject != null) 
    {
      if (userobject instanceof JLabel) 
      {
        // For a JLabel node, the text and icon are copied onto the row. The tooltip ends up as the
        // node label's own tooltip, which is null when that label set none.
        JLabel uolabel = (JLabel) userobject;
        String text = uolabel.getText();
        tooltip = uolabel.getText();
        Icon icon = uolabel.getIcon();
        label.setText(text);
        if (icon != null)
        {
          try
          {
            label.setIcon(icon);
          }
          catch (Exception e) {}
        }
        tooltip = uolabel.getToolTipText();
      }
      else if (userobject instanceof X509Certificate) 
      {
        // For a certificate node, the row shows the subject common name with the certificate icon,
        // and keeps the toString tooltip.
        X509Certificate certificate = (X509Certificate) userobject;
        String text = CommonUtils.ParseSubjectCommonName(certificate);
        label.setText(text);
        label.setIcon(CertificateIcon);
      }
        
      // ha nulla a childCount, boldba tesszuk
      if (node.getChildCount() == 0) 
      {
        // Leaf rows whose node has a user object are drawn in the bold font, so values stand out
        // from their headings.
        label.setFont(BoldFont);
      }
    }
    label.setToolTipText(tooltip);
    return label;
  }

  //==============================================================================================
  
  public void forUpdateUI()
  {
    // The bold font is the default label font's family, bold and 2 points larger: a 12-point
    // default gives a 14-point bold.
    JLabel label = new JLabel();
    NormalFont = label.getFont();
    BoldFont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize() + 2);
  }

  //==============================================================================================
  
  public void updateUI()
  {
    // JLabel's constructor also calls updateUI, so the fonts are already set before this class's
    // constructor body runs. Fonts are refreshed before the superclass updates its look.
    forUpdateUI();
    super.updateUI();
  }
}

//==============================================================================================

/**
   fontosabb adatok megjelenitese foleg szovegkent.
   plusz kojja ki a PropertyChange-dzsal, hogy a fobb datumok eseten a tanusitvanyt szeretne latni.
*/
protected static class TimeStampMainDataPanel extends JPanel 
{
  /**
   * The property name shared by the firing rows in LabelAndText and the listener in MainTab1Panel.
   */
  public static final String PROPERTY_CERTIFICATE_SELECTED = "CERTIFICATE_SELECTED";

  protected AppAssistant Assistant;

  private final TimeStampViewerPanel viewer;
  
  protected TimeStampMainDataPanel(TimeStampViewerPanel viewer, AppAssistant assistant) 
  {
    super(new BorderLayout());
    this.viewer = viewer;
    Assistant = assistant;
  }

  //==============================================================================================
  
  protected void clear() 
  {
    removeAll();
    revalidate();
    repaint();
  }

  //==============================================================================================
  
  protected void setTimeStamp(TimeStampResp timestamp) 
  {
    // The panel is rebuilt as a single column of rows in a fixed order, from the provider to any
    // further certificates. Each row has its own try, so a failure shows the undeterminable text
    // in that row while the other rows still appear.
    clear();
    AppAssistant ass = Assistant;
    RowPanel rowpanel = GUI_.CreateRowPanelMiddleGap();
    String label = null;
    String text = null;
    String errortext = ass.translateIt("nem állapítható meg");
    X509Certificate signercertificate = null;
    Date stampedtime = null;
    BigInteger nonce = null;
    StringBuffer sb = new StringBuffer();
    LabelAndText labelandtext = null;

    // idobelyeg szolgaltato - a TSA nev, ha nincs, az alairo tanusitvany CN-je
    try 
    {
      // Each label is set first inside its try, so a failing row still shows the right caption
      // with the error text.
      label = ass.translateIt("Időbélyeg szolgáltató:");
      // The signer certificate found here is reused by the signer row and the further-certificates
      // loop. If the lookup throws, it stays null and the provider row shows the error text.
      signercertificate = TimeStampUtils.GetSignerCertificate(timestamp);
      String tsaname = null;
      try
      {
        String s = timestamp.getTimeStampToken().getTSTInfo().details();
        String pattern = "           TSA: ";
        int index = s.indexOf(pattern);
        if (index > -1)
        {
          int start = index + pattern.length();
          int end = s.indexOf("\r\n", start);
          tsaname = s.substring(start, end);
        }
      }
      catch (Exception e) {}
      // The provider is the TSA name taken from the details text when present. Otherwise it is the
      // signer certificate's common name.
      if (tsaname == null)
      {
        text = CommonUtils.ParseSubjectCommonName(signercertificate);
      }
      else
      {
        text = tsaname;
      }
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);

    // bélyegzett időpont
    try 
    {
      label = ass.translateIt("Bélyegzett időpont:");
      stampedtime = TimeStampUtils.GetStampedTime(timestamp);
      text = Util.FormatDate(stampedtime);
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);

    // pontossag
    try
    {
      label = ass.translateIt("Pontosság:");
      // An absent accuracy makes getSeconds fail on null, so this row shows the undeterminable
      // text, whereas the tree view leaves the node out.
      Accuracy accuracy = timestamp.getTimeStampToken().getTSTInfo().getAccuracy();
      int seconds = accuracy.getSeconds();
      int millis = accuracy.getMillis();
      int micros = accuracy.getMicros();
      sb.setLength(0);
      if (seconds > 0)
      {
        sb.append(seconds);
        sb.append(" ");
        sb.append(ass.translateIt("másodperc"));
      }
      if (millis > 0)
      {
        if (sb.length() > 0) sb.append(", ");
        sb.append(millis);
        sb.append(" ");
        sb.append(ass.translateIt("milliszekundum"));
      }
      if (micros > 0)
      {
        if (sb.length() > 0) sb.append(", ");
        sb.append(micros);
        sb.append(" ");
        sb.append(ass.translateIt("mikroszekundum"));
      }
      text = sb.toString();
    }
    catch (Exception e)
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);
    
    // szabalyzat azonosito
    try 
    {
      label = ass.translateIt("Szabályzat azonosító:");
      text = timestamp.getTimeStampToken().getTSTInfo().getTSAPolicyID().getOID();
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);
    
    // sorozatszam
    try 
    {
      label = ass.translateIt("Sorozatszám:");
      text = GUI_.DecimalFormatter.format(timestamp.getTimeStampToken().getTSTInfo().getSerialNumber());
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);

    // egyszeri szam kiszedese
    try 
    {
      // A failure reading the nonce is treated like an absent nonce. The row below then shows the
      // translated "not contained" text rather than an error.
      nonce = timestamp.getTimeStampToken().getTSTInfo().getNonce();
    }
    catch (Exception e) 
    {
    }
    
    // egyszeri szam
    try
    {
      label = ass.translateIt("Egyszeri szám:");
      if (nonce != null)
      {
        text = GUI_.DecimalFormatter.format(nonce);
      }
      else
      {
        text = ass.translateIt("nem tartalmaz");
      } 
    }
    catch (Exception e)
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);
    
    // bélyegzett lenyomat
    try 
    {
      label = ass.translateIt("Bélyegzett lenyomat:");
      byte[] hashedmessage = timestamp.getTimeStampToken().getTSTInfo().getMessageImprint().getHashedMessage();
      text = CommonUtils.ToString(hashedmessage);
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);
    
    // lenyomat algoritmusaneve
    try 
    {
      label = ass.translateIt("Lenyomat algoritmus:");
      text = TimeStampUtils.GetDigestAlgName(timestamp);
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);

    // idobelyeg alairasi algoritmusa
    try 
    {
      label = ass.translateIt("Időbélyeg aláírási algoritmusa:");
      text = TimeStampUtils.GetSigAlgName(timestamp);
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    rowpanel.addLeft(labelandtext);

    // alairo
    try 
    {
      label = ass.translateIt("Aláíró tanúsítvány:");
      // The signer row is the only fixed row given a certificate, so a double-click on it opens
      // the signer in the certificate viewer.
      text = CommonUtils.ParseSubjectCommonName(signercertificate);
    }
    catch (Exception e) 
    {
      text = errortext;
    }
    labelandtext = new LabelAndText(viewer, label, text, this);
    labelandtext.setCertificate(signercertificate);
    rowpanel.addLeft(labelandtext);

    // egyeb
    try
    {
      // Every certificate in the response other than the signer gets its own double-clickable row.
      // If the signer is null, equals cannot be called and the outer catch drops all further rows.
      X509Certificate[] certificates = TimeStampUtils.GetCertificates(timestamp);
      int n = certificates.length;
      int j = 1;
      for (int i = 0; i < n; i++)
      {
        if (!signercertificate.equals(certificates[i]))
        {
          try 
          {
            label = ass.translateIt("További tanúsítvány:");
            text = CommonUtils.ParseSubjectCommonName(certificates[i]);
          }
          catch (Exception e) 
          {
            text = errortext;
          }
          labelandtext = new LabelAndText(viewer, label, text, this);
          labelandtext.setCertificate(certificates[i]);
          rowpanel.addLeft(labelandtext);
          j++;
        }
      }
    }
    catch (Exception e)
    {
    }

    add(rowpanel, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  //==============================================================================================
  
  public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    // Exposes the inherited protected method publicly; LabelAndText's double-click handler calls
    // it on its parent panel.
    super.firePropertyChange(propertyName, oldValue, newValue);
  }
}

//==============================================================================================

/**
   szep osszeeszerelt panel ami a fentiek szerelesere kell.
*/
protected static class LabelAndText extends JPanel 
{
  /**
   * Label shows the caption and Text the value, and only Text reacts to mouse clicks. ML is the
   * click listener added by setCertificate, and ParentPanel receives the selection event.
   */
  protected JLabel                  Label;
  protected JLabel                  Text;
  protected X509Certificate         Certificate;
  protected MouseListener           ML;
  protected TimeStampMainDataPanel  ParentPanel;

  private final TimeStampViewerPanel viewer;
  
  protected LabelAndText(TimeStampViewerPanel viewer)
  {
    super(new BorderLayout());
    this.viewer = viewer;
    // The empty border adds 2 pixels above and below each row to space out the stacked rows.
    setBorder(GUI_.GetEmptyBorder(2, 0, 2, 0));
  }

  //==============================================================================================
  
  public LabelAndText(TimeStampViewerPanel viewer, String label, String text, TimeStampMainDataPanel parentpanel)
  {
    this(viewer);
    ParentPanel = parentpanel;
    Label = new JLabel(label);
    // The caption is drawn 2 points smaller than the default label font, so a 12-point default
    // gives 10 points. The value is indented by five leading spaces.
    Font font = new Font(Label.getFont().getName(), Label.getFont().getStyle(), Label.getFont().getSize() - 2);
    Label.setFont(font);
    Text = new JLabel("     " + text);
    add(Label, BorderLayout.NORTH);
    add(Text, BorderLayout.SOUTH);
  }

  //==============================================================================================
  
  public void setCertificate(X509Certificate certificate)
  {
    // A non-null certificate adds the icon, a click listener and a hint tooltip. A null one clears
    // the icon and removes the stored listener, if any.
    Certificate = certificate;
    if (Certificate != null)
    {
      Text.setIcon(TimeStampViewerPanel.CERTIFICATE_ICON);
    }
    else
    {
      Text.setIcon(null);
    }

    if (Certificate != null)
    {
      ML = new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (ParentPanel != null)
          {
            // Only a click count of exactly 2 fires. The old value null ensures the event is
            // delivered even when the same certificate is chosen twice in a row.
            if (e.getClickCount() == 2)
            {
              ParentPanel.firePropertyChange(TimeStampMainDataPanel.PROPERTY_CERTIFICATE_SELECTED, null, Certificate);
            }
          }
        }
      };
      Text.addMouseListener(ML);
      Text.setToolTipText(viewer.Assistant.translateIt("A tanúsítvány megjelenítéséhez kattintson kétszer."));
    }     
    else if (ML != null)
    {
      Text.removeMouseListener(ML);
      ML = null;
    }
  }

}

//==============================================================================================

}
