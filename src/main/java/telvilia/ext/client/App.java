package telvilia.ext.client;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.print.PageFormat;
import java.security.NoSuchProviderException;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JPanel;
import javax.swing.plaf.metal.MetalTheme;

import telvilia.cert.PKIManager;
import telvilia.coll.Identity;
import telvilia.gui.StatusLine;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;

/**
 * A Telvilia application (applet or frame) as the framework sees it; AbstractApp is its base.
 */
public interface App
{
  public boolean isApplet();
  public Applet getApplet();
  public App getInstance();
  public Frame getFrame();
  public Container getRootComponent();
  public JPanel getMainPanel();
  public StatusLine getStatusLine();
  public AppAssistant getAssistant();

  public void minimalLoading();
  public Component getWaitingComponent();
  public JDBC newJDBCInstance(String strUsageName) throws SqlException;
  public JDBC newJDBCInstance(String strControlRequest, String strUsageName) throws SqlException;
  public void releaseJDBC(JDBC JDB) throws SqlException;
  public Integer getAppAliasUserCode();
  public Integer getLoginUserCode();
  public String getLoginUserName();
  public Identity getLoginUserIdentity();
  public String getLoginUserFirstName();
  public String getLoginUserLastName();
  public String getLoginUserGroupIDs();

  public boolean isHelpSystemActivated();
  public PageFormat getPageFormat();
  public String getAppShortName();
  public String getAppFullName();
  public String getAppVersion();
  public String getAppCfgFilename();
  public HelpBroker getHelpBroker();
  public HelpSet getHelpSet();
  public void endOfUsing();
  public void endOfUsingWithConfirm();
  public PKIManager getPKIManager() throws NoSuchProviderException;

  /** The theme of the current look and feel if it is Metal based, else null. */
  public MetalTheme getCurrentTheme();
}
