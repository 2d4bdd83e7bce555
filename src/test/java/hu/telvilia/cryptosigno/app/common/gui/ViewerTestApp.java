package hu.telvilia.cryptosigno.app.common.gui;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.print.PageFormat;
import java.util.Locale;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvilia.ext.client.AbstractApp;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.StatusLine;
import telvilia.sql.JDBC;

/** The smallest application the viewer panels need: a frame and an assistant that translates to the key itself. */
public class ViewerTestApp extends AbstractApp
{
  public JFrame Frame;
  public JPanel MainPanel;
  protected AppAssistant Assistant;

  public ViewerTestApp() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      Frame = new JFrame("viewer test");
      MainPanel = new JPanel(new java.awt.BorderLayout());
      Frame.getContentPane().add(MainPanel);
    } });
    Assistant = new AppAssistant(this)
    {
      public String translateFor(String code, String lingual_code) { return code; }
      public String translateIt(String code) { return code; }
      public Object requestService(Object source, String service, String command, Vector arguments) { return null; }
      public void changeLocaleTo(Locale locale) {}
    };
  }

  /** Puts the panel on the frame, shows it and waits until the event queue is idle. */
  public void show(final Component panel) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      MainPanel.removeAll();
      MainPanel.add(panel);
      Frame.setSize(800, 600);
      Frame.setVisible(true);
      Frame.validate();
    } });
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
  }

  public void dispose() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { Frame.dispose(); } });
  }

  public boolean isApplet() { return false; }
  public Applet getApplet() { return null; }
  public App getInstance() { return this; }
  public Frame getFrame() { return Frame; }
  public Container getRootComponent() { return Frame; }
  public JPanel getMainPanel() { return MainPanel; }
  public StatusLine getStatusLine() { return null; }
  public AppAssistant getAssistant() { return Assistant; }
  public void minimalLoading() {}
  public Component getWaitingComponent() { return null; }
  public JDBC newJDBCInstance(String s) { return null; }
  public JDBC newJDBCInstance(String s, String t) { return null; }
  public void releaseJDBC(JDBC j) {}
  public Integer getAppAliasUserCode() { return null; }
  public Integer getLoginUserCode() { return null; }
  public String getLoginUserName() { return ""; }
  public telvilia.coll.Identity getLoginUserIdentity() { return null; }
  public String getLoginUserFirstName() { return ""; }
  public String getLoginUserLastName() { return ""; }
  public boolean isHelpSystemActivated() { return false; }
  public PageFormat getPageFormat() { return null; }
  public String getAppShortName() { return "ViewerTest"; }
  public String getAppFullName() { return "Viewer Test"; }
  public String getAppVersion() { return "1"; }
  public String getAppCfgFilename() { return null; }
  public HelpBroker getHelpBroker() { return null; }
  public HelpSet getHelpSet() { return null; }
  public void endOfUsing() {}
  public void endOfUsingWithConfirm() {}
  public telvilia.cert.PKIManager getPKIManager() { return null; }
}
