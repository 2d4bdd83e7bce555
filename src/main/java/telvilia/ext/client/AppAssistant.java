package telvilia.ext.client;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.help.CSH;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import telvilia.coll.Util;
import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.Translator;
import telvilia.ext.Worker;
import telvilia.gau.SkinPanel;
import telvilia.gui.ComponentOnPanel;
import telvilia.gui.DialogForAppError;
import telvilia.gui.GUI_;
import telvilia.gui.HtmlPanel;
import telvilia.gui.MultimediaPanel;
import telvilia.gui.OptionPane;
import telvilia.sql.DBOModel;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public abstract class AppAssistant implements Translator {

protected static boolean DEBUG = false;


public static final int ANSWER_NOTHING = -1;
public static final int ANSWER_YES = 0;
public static final int ANSWER_NO  = 1;

private App App = null;
private static App MAIN_APP = null;

Object AnswerObj = null;

private static int COUNT_OF_ERROR_LOGGING = 0;
private static DBOModel DBO_MODEL_LogRunError = null;

private Translator Translator = null;

static {
  JDialog.setDefaultLookAndFeelDecorated(true);
}


public AppAssistant(App main_app) {
  App = main_app;
  setMainApp(App);
}

private static synchronized void setMainApp(App main_app) {
  if (MAIN_APP==null) MAIN_APP=main_app;
}

public App getApp() { return App; }






public static App GetApp() { return MAIN_APP; }


public abstract String translateFor(String code, String lingual_code);


public String _translate_It(String code) {
  return translateIt(code);
}

public abstract String translateIt(String code);


public String translateIt(String code, Object[] params) {
  String v = translateIt(code);
  return MessageFormat.format(v, params);
}


public static String Translate(String code) {
  String translated = new String(code);
  try {
    translated = MAIN_APP.getAssistant().translateIt(code);
  }
  catch(Exception ex) {}
  return translated;
}


public static String Translate(String code, Object[] params) {
  String v = Translate(code);
  return MessageFormat.format(v, params);
}



public void setAccessibility(Accessible comp, String name, String description) {
  String nam = translateIt(name);
  String desc = translateIt(description);
  comp.getAccessibleContext().setAccessibleName(nam);
  comp.getAccessibleContext().setAccessibleDescription(desc);
  if (comp instanceof JComponent) ((JComponent)comp).setToolTipText(desc);
}
  

public void setAccessibility(Accessible comp, String name, String description, String helpid) {
  String nam = translateIt(name);
  String desc = translateIt(description);

  comp.getAccessibleContext().setAccessibleName(nam);
  comp.getAccessibleContext().setAccessibleDescription(desc);
  if (comp instanceof JComponent) ((JComponent)comp).setToolTipText(desc);
  if (comp instanceof Component) SetHelpID( (Component)comp, helpid);
}

public void _set_Accessibility(Accessible comp, String name, String description, String helpid) {
  setAccessibility(comp, name, description, helpid);
}
  


  private static void SetHelpID(Component component, String helpid, String name, String desc) {
    try {
      if (MAIN_APP.isHelpSystemActivated()) CSH.setHelpIDString(component, helpid);
    }
    catch (Exception exc) { Util.RunExcOrErr(exc); }
  }

  public static void SetHelpID(Component component, String helpid) {
    try {
      if (MAIN_APP.isHelpSystemActivated()) {
        CSH.setHelpIDString(component, helpid);
        if (component instanceof ComponentOnPanel) {
          Component comp = ((ComponentOnPanel)component).getRealComponent();
          CSH.setHelpIDString(comp, helpid);
        }
      }
    }
    catch (Exception exc) {  }
  }
  

public void setNormalCursor() { 
  try {
    Component root = App.getRootComponent();
    root.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
  }
  catch (Throwable thr) { }
}
  
public void setWaitCursor() { 
  try {
    Component root = App.getRootComponent();
    root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
  }
  catch (Throwable thr) { }
}

public void setNormalCursor(Component comp) { 
  comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
  setNormalCursor();
}

public void setWaitCursor(Component comp) { 
  comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
  setWaitCursor();
}
  


public void setTranslatedWaitMessage(String message_for_wait) {
  App.getStatusLine().showPermanent(message_for_wait);
}

public static void SetTranslatedWaitMessage(String message_for_wait) {
  try {
    MAIN_APP.getStatusLine().showPermanent(message_for_wait);
  }
  catch(Exception ex) {}
}
  

public void waitMessage(String message_for_wait) {
  App.getStatusLine().showPermanent( translateIt(message_for_wait));
}

public static void WaitMessage(String message_for_wait) {
  try {
    MAIN_APP.getStatusLine().showPermanent( Translate(message_for_wait));
  }
  catch(Exception ex) {}
}


public void waitMessage(String message_for_wait, int timeout_in_sec_for_clear) {
  if (timeout_in_sec_for_clear>0) {
    App.getStatusLine().showTill( translateIt(message_for_wait), timeout_in_sec_for_clear);
  }
  else {
    App.getStatusLine().showPermanent( translateIt(message_for_wait) );
  }
}

public static void WaitMessage(String message_for_wait, int timeout_in_sec_for_clear) {
  try {
    if (timeout_in_sec_for_clear>0) {
      MAIN_APP.getStatusLine().showTill( Translate(message_for_wait), timeout_in_sec_for_clear);
    }
    else {
      MAIN_APP.getStatusLine().showPermanent( Translate(message_for_wait) );
    }
  }
  catch(Exception ex) {}
}

public void waitMessage(String message_for_wait, int timeout_in_sec_for_clear, Object[] params) {
  String v = translateIt(message_for_wait);
  String f = MessageFormat.format(v, params);
  if (timeout_in_sec_for_clear>0) {
    App.getStatusLine().showTill(f, timeout_in_sec_for_clear);
  }
  else {
    App.getStatusLine().showPermanent(f);
  }
}
  
public static void WaitMessage(String message_for_wait, int timeout_in_sec_for_clear, Object[] params) {
  try {
    String v = Translate(message_for_wait);
    String f = MessageFormat.format(v, params);
    if (timeout_in_sec_for_clear>0) {
      MAIN_APP.getStatusLine().showTill(f, timeout_in_sec_for_clear);
    }
    else {
      MAIN_APP.getStatusLine().showPermanent(f);
    }
  }
  catch(Exception ex) {}
}
  

public void informMessage(String message_for_info) {
  waitMessage(message_for_info, 20);
}

public void informMessage(String message_for_info, Object[] params) {
  waitMessage(message_for_info, 20, params);
}

  
public void clearWaitMessage() {
  try { App.getStatusLine().clear(); }
  catch(Throwable thr) {}
}

public static void ClearWaitMessage() {
  try { MAIN_APP.getStatusLine().clear(); }
  catch(Exception ex) {}
}
  
  
public ImageIcon loadImageIcon(String imagefilename, String description) {
  return LoadImageIcon(this, imagefilename, description);
}

public ImageIcon _load_ImageIcon(String imagefilename, String description) {
  return loadImageIcon(imagefilename, description);
}

public static ImageIcon LoadImageIcon(Object obj4class, String imagefilename, String description) {
  if (DEBUG) UTIL_.OUT("will load image " + imagefilename + "...");  

  ClassLoader cl = null;
  URL url = null;
  ImageIcon icon = null;
   
  try {
     cl = obj4class.getClass().getClassLoader();
     url = cl.getResource(imagefilename);

     if (url == null) throw new NullPointerException("LoadImageIcon: " + imagefilename);

     icon = new ImageIcon(url, Translate(description));
  }
  catch(Exception ex) {  
    Util.RunError("Error trying to load ImageIcon " + imagefilename + ", (" + description + ")" +  ", URL=" + url + ", CL=" + cl);
  }
  catch(Error ex) { 
    Util.RunError("Error trying to load imageicon " + imagefilename + "(" + description + ")" + ", URL=" + url + ", CL=" + cl);
  }
  return icon;
}

 
public Image loadImage(String imagefilename) {
  return LoadImage(this, imagefilename);
}

public static Image LoadImage(Object obj4class, String imagefilename) {
  if (DEBUG) UTIL_.OUT("will load image " + imagefilename + "...");  

  Image image = null;
  ClassLoader cl = null;
  URL url = null;
  String s = "";
  try {
     cl = obj4class.getClass().getClassLoader();
     url = cl.getResource(imagefilename);

     if (url == null) throw new NullPointerException("LoadImage: " + imagefilename);

     image = Toolkit.getDefaultToolkit().getImage(url);
  }
  catch(Exception ex) {  
    Util.RunError("Error trying to load image " + imagefilename + ", URL=" + url + ", CL=" + cl);
  }
  catch(Error ex) {  
    Util.RunError("Error trying to load image " + imagefilename + ", URL=" + url + ", CL=" + cl);
  }
  return image;
}


public AudioClip loadAudioClip(String soundfilename) {
  return LoadAudioClip(this, soundfilename);
}

public AudioClip LoadAudioClip(Object obj4class, String soundfilename) {
  if (DEBUG) UTIL_.OUT("will load audioclip " + soundfilename + "...");  

  AudioClip audioclip = null;
  ClassLoader cl = null;
  URL url = null;
  String s = "";
  try {
     cl = obj4class.getClass().getClassLoader();
     url = cl.getResource(soundfilename);

     if (url == null) throw new NullPointerException("LoadAudioClip: " + soundfilename);

     audioclip = Applet.newAudioClip(url);
  }
  catch(Exception ex) {  
    Util.RunError("Error trying to load audioclip " + soundfilename + ", URL=" + url + ", CL=" + cl);
  }
  catch(Error ex) {  
    Util.RunError("Error trying to load audioclip " + soundfilename + ", URL=" + url + ", CL=" + cl);
  }
  return audioclip;
}  




public HtmlPanel loadHtmlPanel(String resourcefilename) {
  URL url = null;
  String s = "";
  HtmlPanel htmlpanel = null;
  try {
     url = getClass().getClassLoader().getResource(resourcefilename);
     htmlpanel = new HtmlPanel(url);
  }
  catch(Exception ex) {  
    Util.RunError("Error trying to load html " + s);
  }
  return htmlpanel;
}


public HtmlPanel loadLocalizedHtmlPanel(String dir, String resourcefilename) {
  StringBuffer sb = new StringBuffer();
  sb.append(dir);
  sb.append("/");
  sb.append( LingualTranslatorSupport.GetLanguageCode() );
  sb.append("/");
  sb.append(resourcefilename);
  return loadHtmlPanel( sb.toString() );
}



public void setURLforHtmlPanel(HtmlPanel htmlpanel, String resourcefilename) {
  try {
    URL url = getClass().getClassLoader().getResource(resourcefilename);
    if (url == null) throw new NullPointerException("setURLforHtmlPanel: " + resourcefilename);
    htmlpanel.setURL(url);
  }
  catch(Exception ex) {
    Util.RunError("Error loading html", ex );
  }
}


public void setLocalizedURLforHtmlPanel(HtmlPanel htmlpanel, String dir, String resourcefilename) {
  StringBuffer sb = new StringBuffer();
  sb.append(dir);
  sb.append("/");
  sb.append( LingualTranslatorSupport.GetLanguageCode() );
  sb.append("/");
  sb.append(resourcefilename);
  setURLforHtmlPanel(htmlpanel, sb.toString() );
}
  

public MultimediaPanel loadMultiPanel(String imagefilename) {
  MultimediaPanel multipanel = new MultimediaPanel();
  multipanel.setResizeType(0);
  URL url  = getClass().getClassLoader().getResource(imagefilename);
  if (url == null) throw new NullPointerException("loadMultiPanel: " + imagefilename);
  multipanel.setImageURL(url);     
  return multipanel;
}


public void setSoundForMultiPanel(MultimediaPanel multipanel, String soundfilename) {
  URL url = getClass().getClassLoader().getResource(soundfilename);
  if (url == null) throw new NullPointerException("setSoundForMultiPanel: " + soundfilename);
  multipanel.setSoundURL(url);
}
  

public URL createURL(String rsc) {
  URL url = null;
  url = getClass().getClassLoader().getResource(rsc);
  return url;
}


public SkinPanel loadSkinPanel(String rsc) {
  SkinPanel skin = null;
  URL url = getClass().getClassLoader().getResource(rsc);
  if (url == null) throw new NullPointerException("loadSkinPanel: " + rsc);
  skin = new SkinPanel(url);
  return skin;  
}


public static JDBC newJDBCInstance(String whereis) throws SqlException {
  return MAIN_APP.newJDBCInstance(whereis);
}

public static JDBC newJDBCInstance(String whereis, String authentser) throws SqlException {
  return MAIN_APP.newJDBCInstance(whereis, authentser);
}

public static void releaseJDBC(JDBC jdbc) throws SqlException {
  MAIN_APP.releaseJDBC(jdbc);
}
  

public static Translator getTranslator() {
  return MAIN_APP.getAssistant();
}


public static void RunError(String whereis, Exception ex) {
  Util.RunError(whereis, ex);
}

public static void RunError(String whereis, Throwable t) {
  Util.RunError(whereis, t);
}


private static void createMessageDialog(final Component comp, final App app, Object component, final String title, final int messageType ) {

  // plain text areas get a scroll pane sized by their line count
  if (component instanceof JScrollPane) {
  }
  else if (component instanceof JTextArea) {
    JTextArea textarea = (JTextArea)component;
    String str = textarea.getText() ;
    int crlf = UTIL_Text.CountOfOccurence(str, UTIL_.CRLF);
    if (crlf==0) {
      component = GUI_.CreateScrollPane( (Component) component, 25, 10);
    }
    else if (crlf > 0 && crlf<5) {
      component = GUI_.CreateScrollPane( (Component) component, 40, 10);
    }
    else if (crlf>=5 && crlf<10) {
      component = GUI_.CreateScrollPane( (Component) component, 40, 20);
    }
    else {
      component = GUI_.CreateScrollPane(textarea);
    }
  }




  final App app_ = app;
  final Object message_ = component;
  final String title_ = title;
  final int type_ = messageType;
  final Component comp_ = comp;
  Runnable r = new Runnable() {
    public void run() {
      Component c = app_.getMainPanel();
      if (comp_!=null) {
        Dialog d = AppAssistant.GetParentDialog(comp_);
        if (d!=null) {
          c = d;
        }
        else {
          Frame f = AppAssistant.GetParentFrame(comp_);
          if (f!=null) c = f;
        }
      }
      if (comp_ instanceof Dialog) UTIL_.LittleSleep(100);      
      OptionPane.showMessageDialog(c, message_, title_, type_ );
    }
  };
  SwingUtilities.invokeLater(r);
}


public int askingYesNo(Component comp, JTextArea question) {
  return askingYesNo(comp, translateIt("Kérdés"), GUI_.PutOnScrollPane(question, question.getLineCount()+3),  translateIt("igen"), translateIt("nem") );
}

public int askingYesNo(Component comp, String title, Object question) {
  return askingYesNo(comp, title, question, translateIt("igen"), translateIt("nem"));
}

public int askingYesNo(Component comp, Object question) {
  return askingYesNo(comp, translateIt("Kérdés"), question, translateIt("igen"), translateIt("nem"));
}



public int askingYesNo(Component comp, String title, Object question, String labelforyes, String labelforno) {
  clearWaitMessage(); setNormalCursor();
  int retval = AppAssistant.ANSWER_NOTHING;

  final String title_ = title;
  final Object question_ = question;
  final Object[] options_ = new Object[] { labelforyes, labelforno };

  final Component comp4live = comp;

  Runnable r = new Runnable() {
    public void run(){
      Component c = App.getMainPanel();
      if (comp4live!=null) {
        Dialog d = AppAssistant.GetParentDialog(comp4live);
        if (d!=null) {
          c = d;
        }
        else {
          Frame f = AppAssistant.GetParentFrame(comp4live);
          if (f!=null) c = f;
        }
      }

      int i =
          JOptionPane.showOptionDialog(
          c, question_, title_,
          JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
          null , options_, options_[1] );
      AnswerObj = new Integer(i);
    }
  };
  try {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      retval  = ((Integer) AnswerObj).intValue();
    }
    else {
      SwingUtilities.invokeAndWait(r);
      retval  = ((Integer) AnswerObj).intValue();
    }
  }
  catch (Exception exc) {
  }
  return retval;
}



public int askingYesNo(Component comp, String title, String question, String labelforyes, String labelforno) {
  clearWaitMessage(); setNormalCursor();
  int retval = AppAssistant.ANSWER_NOTHING;

  String q = question;
  q = UTIL_Text.Replace(q, "| ", UTIL_.CRLF);
  q = UTIL_Text.Replace(q, "|", UTIL_.CRLF);


  final String title_ = title;
  final String question_ = q;
  final Object[] options_ = new Object[] { labelforyes, labelforno };

  final Component comp4live = comp;


  Runnable r = new Runnable() {
    public void run(){
      Component c = App.getMainPanel();
      if (comp4live!=null) {
        Dialog d = AppAssistant.GetParentDialog(comp4live);
        if (d!=null) {
          c = d;
        }
        else {
          Frame f = AppAssistant.GetParentFrame(comp4live);
          if (f!=null) c = f;
        }
      }

      int i =
          JOptionPane.showOptionDialog(
          c, question_, title_,
          JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
          null , options_, options_[1] );
      AnswerObj = new Integer(i);

    }
  };
  try {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      retval  = ((Integer) AnswerObj).intValue();
    }
    else {
      SwingUtilities.invokeAndWait(r);
      retval  = ((Integer) AnswerObj).intValue();
    }

  }
  catch (Exception exc) {


  }
  return retval;
}


public int askingYesNo(Component comp, String title, String question) {
  return askingYesNo(comp, title, question, translateIt("igen"), translateIt("nem"));
}

public int askingYesNo(Component comp, String question) {
  return askingYesNo(comp, translateIt("Kérdés"), question, translateIt("igen"), translateIt("nem"));
}


public int askingYesNoWT(Component comp, String title, String question) {
  return askingYesNo(comp, translateIt(title), translateIt(question), translateIt("igen"), translateIt("nem"));
}

public int askingYesNoWT(Component comp, String question) {
  return askingYesNo(comp, translateIt("Kérdés"), translateIt(question), translateIt("igen"), translateIt("nem"));
}


public void errorWindow(Component comp, Throwable t) {
  errorWindow(comp, translateIt("Hiba") +" !","", t);
}

public static void ErrorWindow(Component comp, Throwable t) {
  ErrorWindow(comp, Translate("Hiba") +" !","", t);
}

public void errorWindow(final Component comp, final String toptitle, final String error, final Throwable t) {
  Runnable r = new Runnable() {
    public void run() {
      errorWindow_(comp, toptitle, error, t);
    }
  };
  SwingHelper.RunOnEventDispatchThread(r);
}

protected void errorWindow_(final Component comp, final String toptitle, final String error, final Throwable t) {
  clearWaitMessage(); setNormalCursor();

  Exception e = null;
  if (t!=null) {
    if (t instanceof Exception) {
      e = (Exception)t;
    }
    else {
      e = new RuntimeException(t.getMessage(), t);
    }
  }

  String topTitle = toptitle;
  String errorIdentifier = error;
  if (UTIL_.Empty(error) && e!=null) errorIdentifier = e.getMessage();
  if (errorIdentifier==null) errorIdentifier="";

  if (topTitle==null) topTitle = translateIt("Hiba !");

  runErrorAndLogError(comp, topTitle, errorIdentifier, e);

  if (e!=null && (e instanceof SqlException)) {
    sqlError(comp, topTitle, (SqlException)e, false);
  }
  else {
    JTextArea textarea = SwingHelper.CreateJTextArea(errorIdentifier);
    textarea.setEditable(false);
    textarea.setLineWrap(true);
    textarea.setWrapStyleWord(true);
    if (e==null) {
      createMessageDialog(comp, App, textarea, topTitle, JOptionPane.ERROR_MESSAGE);
    }
    else {
      new DialogForAppError(comp, this, topTitle, errorIdentifier, e);
    }
  }
}

public static void ErrorWindow(Component comp, String toptitle, String error, Throwable t) {
  MAIN_APP.getAssistant().errorWindow(comp, toptitle, error, t);
}


public boolean sqlError(final Component comp, final String toptitle, final SqlException exc, final boolean showwarningsalso) {
  Worker worker = new Worker() {
    protected Object doWork() throws Throwable {
      return sqlError_(comp, toptitle, exc, showwarningsalso);
    }
  };
  SwingHelper.RunOnEventDispatchThread(worker);
  Boolean boole = null;
  try { 
    boole = (Boolean) worker.getResult();
  }
  catch (Exception e) {   
    throw new RuntimeException(e);
  }
  return boole.booleanValue();
}

protected Boolean sqlError_(Component comp, String toptitle, SqlException exc, boolean showwarningsalso) {
  SqlError error = exc.getSqlError();
  boolean iserror = false;
  boolean showdialog = false;
  if (error.hasError()) { iserror = true; showdialog = true; }
  if (showwarningsalso && error.hasWarning()) { showdialog = true; }
  if (showdialog) {
    String downtext = "CAUSED BY:"+ UTIL_.CRLF +error.getCausedBy()+ UTIL_.CRLF +error.getErrorMessage();
    new DialogForAppError(comp, this, toptitle, downtext, exc);
  }
  return new Boolean(iserror);
}


public void runErrorAndLogError(final Component comp, final String toptitle, final String errorIdentifier, final Exception exc) {
  RunError(errorIdentifier, exc);
  logError(comp, toptitle, errorIdentifier, exc);
}

public void logError(final Component comp, final String toptitle, final String errorIdentifier, final Exception exc) {

  Runnable r = new Runnable() {
   public void run() {
     logError_(comp, toptitle, errorIdentifier, exc);
   }
  };
  ++COUNT_OF_ERROR_LOGGING;
  Thread thread = new Thread(r, "AppAssistant: ErrorLogger(" +COUNT_OF_ERROR_LOGGING+ ")");
  thread.start();
}

// writes one record about the error into the LogRunError table
protected void logError_(Component comp, final String toptitle, final String errorIdentifier, Exception exc ) {
  JDBC tx = null;
  try {
    tx = getApp().newJDBCInstance("AppAssistant: ErrorLogger");
    DBOModel dbomodel = getLogRunErrorDBOModel(tx); 
    SqlColumnSet record = dbomodel.createEmptyRecord();
    SqlColumn column = record.getByColumnName("UserID");                    column.setNewValue( getApp().getLoginUserCode() );
    column=    record.getByColumnName("UserName");                          column.setNewValue( getApp().getLoginUserName() );
    column=    record.getByColumnName("FirstName");                         column.setNewValue( getApp().getLoginUserFirstName() );
    column=    record.getByColumnName("LastName");                          column.setNewValue( getApp().getLoginUserLastName() );
    String host = new String();
    String ip   = new String();
    try {
      InetAddress ia = InetAddress.getLocalHost();
      ip   = ia.getHostAddress();
      host = ia.getHostName();
    }
    catch(Exception ex) { }
    column=    record.getByColumnName("Host");                              column.setNewValue(host);
    column=    record.getByColumnName("IP");                                column.setNewValue(ip);
                  
    String javaversion = new String();
    try { 
      Properties javaprops = java.lang.System.getProperties();
      javaversion = (String)javaprops.get("java.version");
    }
    catch(Exception ex) { }
    column=    record.getByColumnName("JavaVersion");                       column.setNewValue( javaversion );
                  
    String detailinfo = new String();
    if (getApp().getLoginUserIdentity()!=null) detailinfo = getApp().getLoginUserIdentity().toString();
    column=    record.getByColumnName("DetailInfo");                        column.setNewValue( detailinfo );
                  
    String errorinfo  = new String();
    if (!UTIL_.Empty(toptitle)) errorinfo += toptitle;
    if (!UTIL_.Empty(errorIdentifier)) {
      if (!UTIL_.Empty(errorinfo)) errorinfo += UTIL_.CRLF;
      errorinfo += errorIdentifier;
    }
    column=    record.getByColumnName("ErrorInfo");                         column.setNewValue( errorinfo );

    String errorstacktrace = new String();
    if (exc!=null) {
      if (exc instanceof SqlException) {
        SqlException sqle = (SqlException) exc;
        SqlError error = sqle.getSqlError();
        errorstacktrace = "CAUSED BY:"+ UTIL_.CRLF +error.getCausedBy()+ UTIL_.CRLF +error.getErrorMessage();
      }
      if (!UTIL_.Empty(errorstacktrace)) errorstacktrace+= UTIL_.CRLF + UTIL_.CRLF;
      if (exc.getMessage()!=null) {
        if (! exc.getMessage().equals(errorIdentifier)) errorstacktrace += exc.getMessage();
      }
      else {
        errorstacktrace += exc.toString();
      }
      if (!UTIL_.Empty(errorstacktrace)) errorstacktrace+= UTIL_.CRLF;
      errorstacktrace += GetStackTrace(exc);
    }
    column=    record.getByColumnName("ErrorStackTrace");                   column.setNewValue(  errorstacktrace );

    column=    record.getByColumnName("ErrorTime");                         column.setNewValue( new Date());
    column=    record.getByColumnName("SwName");                            column.setNewValue( getApp().getAppShortName());
    String swmodul = new String();
    if (comp!=null) swmodul = comp.getClass().getName();
    column=    record.getByColumnName("SwModul");                           column.setNewValue( swmodul );
    column=    record.getByColumnName("SwVersion");                         column.setNewValue( getApp().getAppVersion());
    String notes = "Registered by " +this.getClass().getName();
    column=    record.getByColumnName("Notes");                             column.setNewValue(notes);
    column=    record.getByColumnName("ModByUser");                         column.setNewValue( getApp().getAppAliasUserCode());
                            
    dbomodel.doInsert(tx, record);
  }
  catch(Exception ex) { 
    Util.RunError("Error at logging the Error or Exception", ex);
  }
  finally {
    if (tx!=null) {      
      try { 
        getApp().releaseJDBC(tx); 
      }
      catch(SqlException sqex) { 
        Util.RunError("Error at releaseJDBC at logging the Error or Exception", sqex);
      } 
    }
  }  
}

private synchronized DBOModel getLogRunErrorDBOModel(JDBC tx) throws SqlException {
  if (DBO_MODEL_LogRunError!=null) return DBO_MODEL_LogRunError;
  DBO_MODEL_LogRunError = tx.getDBOModel("LogRunError");
  return DBO_MODEL_LogRunError;
}


public static boolean SqlError(Component comp, String toptitle, SqlException exc, boolean showwarningsalso) {
  return MAIN_APP.getAssistant().sqlError(comp, toptitle, exc, showwarningsalso);
}


public static String GetStackTrace(Exception exc) {
  return UTIL_.GetStackTrace(exc);
}


public void normalAppError(Component comp, String message, Exception ex) {
  normalAppError(comp, null, message, ex, JOptionPane.ERROR_MESSAGE);
}

public void normalAppError(Component comp, String toptitle, String message, Exception ex) {
  normalAppError(comp, toptitle, message, ex, JOptionPane.ERROR_MESSAGE);
}

public void normalAppError(Component comp, String toptitle, String message, Exception ex, int messageid) {
  clearWaitMessage(); setNormalCursor();

  String topTitle = toptitle;
  if (topTitle==null) topTitle = translateIt("Hiba !");
  
  message = UTIL_Text.Replace(message, "| ", UTIL_.CRLF);
  message = UTIL_Text.Replace(message, "|", UTIL_.CRLF);
  JTextArea textarea = SwingHelper.CreateJTextArea(message);
  textarea.setEditable(false);
  textarea.setLineWrap(true);
  textarea.setWrapStyleWord(true);
  
  if (ex==null) {
    createMessageDialog(comp, App, textarea, topTitle, messageid);
  }  
  else {
    final String title_  = new String(topTitle);
    final String message_= new String(message);
    Runnable r = new Runnable() {
      public void run() {
        new DialogForAppError(comp, AppAssistant.this,  title_, message_, ex);
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);

  }
}


public void normalAppErrorWT(Component comp, String toptitle, String message, Exception ex, int messageid) {
  if (toptitle==null) toptitle = translateIt("Hiba") +" !"; else  toptitle = translateIt(toptitle);
  message = translateIt(message);
  normalAppError(comp, toptitle, message, ex, messageid);
}

public void normalAppErrorWT(Component comp, String message, Exception ex, int messageid) {
  normalAppErrorWT(comp, null, message, ex, messageid);
}

public void normalAppErrorWT(Component comp, String message, Exception ex) {
  normalAppErrorWT(comp, null, message, ex, JOptionPane.ERROR_MESSAGE);
}

public void normalAppAlertWT(Component comp, String toptitle, String message) {
  normalAppErrorWT(comp, toptitle, message, null, JOptionPane.WARNING_MESSAGE);
}

public void normalAppAlertWT(Component comp, String message) {
  normalAppErrorWT(comp, "Figyelmeztetés", message, null, JOptionPane.WARNING_MESSAGE);
}

public void normalAppAlert(Component comp, Error err) {
  String message = err.toString();
  if (err instanceof OutOfMemoryError) message = translateIt("Nincs elég memória a művelet elvégzéséhez.");
  normalAppError(comp, translateIt("Figyelmeztetés"), message , null, JOptionPane.WARNING_MESSAGE);
}

public void normalAppAlert(Component comp, String toptitle, String message) {
  normalAppError(comp, toptitle, message, null, JOptionPane.WARNING_MESSAGE);
}

public void normalAppAlert(Component comp, String message) {
  normalAppError(comp, translateIt("Figyelmeztetés"), message, null, JOptionPane.WARNING_MESSAGE);
}


public void normalAppMessage(Component comp, String toptitle, String message) {
  clearWaitMessage(); setNormalCursor();
  if (toptitle==null) toptitle = translateIt("Tájékoztatás");
  message = UTIL_Text.Replace(message, "| ", UTIL_.CRLF);
  message = UTIL_Text.Replace(message, "|", UTIL_.CRLF);
  JTextArea textarea = SwingHelper.CreateJTextArea(message);
  textarea.setEditable(false);
  textarea.setLineWrap(true);
  textarea.setWrapStyleWord(true);
  createMessageDialog(comp, App, textarea, toptitle, JOptionPane.INFORMATION_MESSAGE);
}

public void normalAppMessage(Component comp, String toptitle, JComponent message) {
  clearWaitMessage(); setNormalCursor();
  if (toptitle==null) toptitle = translateIt("Tájékoztatás");
  createMessageDialog(comp, App, message, toptitle, JOptionPane.INFORMATION_MESSAGE);
}

public void normalAppMessage(Component comp, String message) {
  normalAppMessage(comp, translateIt("Tájékoztatás"), message);
}


public void normalAppMessageWT(Component comp, String toptitle, String message) {
  normalAppMessage(comp, translateIt(toptitle), translateIt(message));
}

public void normalAppMessageWT(Component comp, String message) {
  normalAppMessageWT(comp, "Tájékoztatás", message);
}


public void fatalAppError(String toptitle, String message, Exception ex) {
  fatalAppError(toptitle, message, ex, null);
}

public void fatalAppError(String toptitle, String message, Exception ex, String label4doit) {
  fatalAppError(toptitle, message, ex, label4doit, App.getMainPanel());
}

public void fatalAppError(String toptitle, String message, Exception ex, 
                          String label4doit, Component comp4live_) {
  clearWaitMessage(); setNormalCursor();

  if (toptitle==null) toptitle = translateIt("Komoly hiba !");
  
  message = UTIL_Text.Replace(message, "| ", UTIL_.CRLF);
  message = UTIL_Text.Replace(message, "|", UTIL_.CRLF);
  JTextArea textarea = SwingHelper.CreateJTextArea(message);
  textarea.setEditable(false);
  textarea.setLineWrap(true);
  textarea.setWrapStyleWord(true);

  JComponent wrappedmessage = null;
  int crlf = UTIL_Text.CountOfOccurence(message, UTIL_.CRLF);
  if (crlf==0) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 10);
  }
  else if (crlf > 0 && crlf<5) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 20);
  }
  else if (crlf>=5 && crlf<10) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 30); 
  }
  else {
    wrappedmessage = GUI_.CreateScrollPane(textarea);
  }  

  int retval = AppAssistant.ANSWER_NOTHING;
  String doitlabel = translateIt("kilép");
  if (!UTIL_.Empty(label4doit)) doitlabel  = label4doit; 

  final String title_ = toptitle;
  final String message_ = message;
  final Object[] options_ = new Object[] { doitlabel };

  final Component comp4live = comp4live_;
  final JComponent wrapped_message = wrappedmessage;
  Runnable r = new Runnable(){
    public void run() {
      int i =
            JOptionPane.showOptionDialog(
              comp4live, wrapped_message, title_, 
              JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
              null , options_, options_[0]);
      AnswerObj = new Integer(i);
    }
  };
  try {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      retval  = ((Integer) AnswerObj).intValue();
    }
    else {
      SwingUtilities.invokeAndWait(r);
      retval  = ((Integer) AnswerObj).intValue();
    }
  }
  catch (Exception exc) {
  }
}


public void modalAppMessage(int typeofmessage , String toptitle, String message, String buttonlabel, Component whatfor) {
  clearWaitMessage(); setNormalCursor();

  if (toptitle==null) toptitle = translateIt("Komoly hiba !");
  
  message = UTIL_Text.Replace(message, "| ", UTIL_.CRLF);
  message = UTIL_Text.Replace(message, "|", UTIL_.CRLF);
  JTextArea textarea = SwingHelper.CreateJTextArea(message);
  textarea.setEditable(false);
  textarea.setLineWrap(true);
  textarea.setWrapStyleWord(true);

  JComponent wrappedmessage = null;
  int crlf = UTIL_Text.CountOfOccurence(message, UTIL_.CRLF);
  if (crlf==0) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 10);
  }
  else if (crlf > 0 && crlf<5) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 20);
  }
  else if (crlf>=5 && crlf<10) {
    wrappedmessage = GUI_.CreateScrollPane(textarea, 30, 30); 
  }
  else {
    wrappedmessage = GUI_.CreateScrollPane(textarea);
  }  

  int retval = AppAssistant.ANSWER_NOTHING;
  String doitlabel = translateIt("kilép");
  if (!UTIL_.Empty(buttonlabel)) doitlabel  = buttonlabel; 

  final String title_ = toptitle;
  final String message_ = message;
  final Object[] options_ = new Object[] { doitlabel };

  final Component comp4live = whatfor;
  final JComponent wrapped_message = wrappedmessage;

  final int typeofmessage_ = typeofmessage;

  Runnable r = new Runnable(){
    public void run() {
      int i =
                JOptionPane.showOptionDialog(
                  comp4live, wrapped_message, title_, 
                  JOptionPane.DEFAULT_OPTION, 
                  typeofmessage_,
                  null , options_, options_[0]);
      AnswerObj = new Integer(i);


    }
  };
  try {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
      retval  = ((Integer) AnswerObj).intValue();
    }
    else {
      SwingUtilities.invokeAndWait(r);
      retval  = ((Integer) AnswerObj).intValue();
    }
  }
  catch (Exception exc) {}

}


public String getPersistentDataFolderName() {
  String foldername = "";
  try {
    String userhomedir = System.getProperty("user.home");
    String cfgfilename = getApp().getAppCfgFilename(); 
    int index = cfgfilename.lastIndexOf(".");
    String modifiedname;
    if (index<0) {
      modifiedname = cfgfilename;
    }
    else {
      modifiedname= UTIL_.Substr(cfgfilename, 1, index );
    }

    foldername = userhomedir + File.separator + "." + modifiedname;

    File folder = new File(foldername);
    folder.mkdir();
  }
  catch(Exception ex) { }

  return foldername;
}

public Properties loadPropertiesFromFile(String filename) {
  Properties properties = new Properties();
  try {
    String dir = getPersistentDataFolderName();
    File file = new File(dir, filename);
    InputStream in = new FileInputStream(file);
    PropertyResourceBundle props = new PropertyResourceBundle(in);

    Enumeration enu = props.getKeys();
    while( enu.hasMoreElements() ) {
      String key = (String)enu.nextElement();
      String value = props.getString(key);
      properties.setProperty(new String(key), new String(value));
    }

    in.close();
    in = null;
  }
  catch(Exception ex) {}
  return properties;
}

public boolean savePropertiesToFile(String filename, Properties properties, String header) {
  boolean ok = false;
  try {
    SortedMap map = new TreeMap();

    Enumeration enu = properties.keys();  
    while( enu.hasMoreElements() ) {
      String key = (String)enu.nextElement();
      String value = properties.getProperty(key);
      map.put(new String(key), new String(value));
    }

    StringBuffer sb = new StringBuffer();
    Properties props = new Properties();

    Iterator it = map.keySet().iterator();  
    while( it.hasNext() ) {
      String key = (String)it.next();
      String value = (String)map.get(key);
      sb.append(key);
      sb.append(" = ");
      sb.append(value);
      sb.append(UTIL_.CRLF);      

      props.put(key, value);
    }

    String dir = getPersistentDataFolderName();
    File file = new File(dir, filename);
    UTIL_.EnsureFileCreation(file);

    FileOutputStream fos = new FileOutputStream(file);
    props.store(fos, header);
    fos.close();
    fos= null;
    ok = true;
  }
  catch(Exception ex) {}
  return ok;
}

public boolean savePropertiesToFile(String filename, Properties properties) {
  return savePropertiesToFile(filename, properties, "");
}


  
  

protected String getConfigParameterFileName() {
  String userhomedir = System.getProperty("user.home");
  return userhomedir + File.separator + getApp().getAppCfgFilename();  
}

public Hashtable loadConfigParameters() {
  Hashtable hash = new Hashtable();
  try {
    String filename = getConfigParameterFileName();
    File file = new File(filename);
    InputStream is = new FileInputStream(file);    
    try {
      PropertyResourceBundle props = new PropertyResourceBundle(is);
      Enumeration enu = props.getKeys();
      while( enu.hasMoreElements() ) {
        String key = (String)enu.nextElement();
        String value = props.getString(key);
        hash.put(new String(key), new String(value));
      }
    }
    finally {
      is.close();
    }
  }
  catch(Exception notexistsorerror) {}  
  return hash;
}

public boolean saveConfigParameters(Hashtable hash) {
  boolean ok = false;
  try {
    StringBuffer sb = new StringBuffer();
    sb.append("# ------------------------------------------------------");
    sb.append(UTIL_.CRLF);
    sb.append("# DO NOT EDIT ! THIS FILE IS MACHINE GENERATED");
    sb.append(UTIL_.CRLF);
    sb.append("# "  + getApp().getAppShortName()  );
    sb.append(UTIL_.CRLF);
    sb.append("# ------------------------------------------------------");
    sb.append(UTIL_.CRLF);

    SortedMap map = new TreeMap();

    Enumeration enu = hash.keys();
    while( enu.hasMoreElements() ) {
      String key = (String)enu.nextElement();
      String value = (String)hash.get(key);
      map.put(new String(key), new String(value));
    }

    Iterator it = map.keySet().iterator();
    while( it.hasNext() ) {
      String key = (String)it.next();
      String value = (String)map.get(key);
      sb.append(key);
      sb.append(" = ");
      sb.append(value);
      sb.append(UTIL_.CRLF);
    }
    sb.append("# ------------------------------------------------------");
    sb.append(UTIL_.CRLF);

    String filename = getConfigParameterFileName();
    String s = sb.toString();

    File file = new File(filename);
    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
    writer.write(s, 0, s.length());
    writer.flush();
    writer.close();
    ok = true;
  }
  catch(Exception error) {}
  return ok;
}



public String getConfigParameter(String paramname, Hashtable configparameters) {
  String retval = new String();

  String prefix = UTIL_Text.RemoveSpaces( getApp().getLoginUserName() ) ;
  if (!UTIL_.Empty(prefix)) prefix = prefix + ".";
  String key = prefix + paramname;
  Object value = configparameters.get(key);
  if (value!=null) retval = (String)value;

  if (value==null) {
    value = configparameters.get(paramname);
    if (value!=null) retval = (String)value;
  }
  return retval;
}

public void setConfigParameter(String paramname, String paramvalue, Hashtable configparameters) {
  String prefix = UTIL_Text.RemoveSpaces( getApp().getLoginUserName() ) ;  
  if (!UTIL_.Empty(prefix)) prefix = prefix + ".";
  String key = prefix + paramname;  
  String value = "";
  if (paramvalue!=null) value=paramvalue;
  configparameters.put(new String(key), new String(value));
}

public void setAndSaveConfigParameter(String paramname, String paramvalue, boolean isfilename) {
  Hashtable hash = loadConfigParameters();
  if (isfilename) {
    paramvalue = UTIL_Text.Replace(paramvalue, File.separator, "/");
  }


  setConfigParameter(paramname, paramvalue, hash);
  saveConfigParameters(hash);
}

public String readConfigParameter(String paramname) {
  Hashtable hash = loadConfigParameters();
  return getConfigParameter(paramname, hash);
}

public void setGlobalConfigParameter(String paramname, String paramvalue, Hashtable configparameters) {
  String key = paramname;
  String value = "";
  if (paramvalue!=null) value=paramvalue;
  configparameters.put(new String(key), new String(value));
}



public static StringBuffer AddError(StringBuffer sb, String error) {
  if (!UTIL_.Empty(sb)) {
    sb.append(UTIL_.CRLF);
    sb.append(UTIL_.TAB);
  }
  else {
    sb.append(UTIL_.TAB);
  }
  sb.append(error);
  return sb;
}


public static StringBuffer AddError(StringBuffer sb, StringBuffer error) {
  if (!UTIL_.Empty(sb)) {
    sb.append(UTIL_.CRLF);
    sb.append(UTIL_.TAB);
  }
  else {
    sb.append(UTIL_.TAB);
  }
  sb.append(error);
  return sb;
}


public StringBuffer addError(StringBuffer sb, String errorcode) {
  return AddError(sb, translateIt(errorcode));
}


public Frame getParentFrame(Component comp) {
  Frame frame = null;
  Container parent = null;
  if (comp!=null) {
    if (comp instanceof Frame) {
      parent = (Frame) comp;
    }
    else {
      parent = comp.getParent();
      while (parent!=null && !(parent instanceof Frame) ) {
        parent = parent.getParent();
      } 
    }
  }
  if (parent!=null) {
    frame = (Frame) parent;
  }
  else {
    frame = getApp().getFrame();
  }
  return frame;  
}


public static Frame GetParentFrame(Component comp) {
  Frame frame = null;
  Container parent = null;
  if (comp!=null) {
    if (comp instanceof Frame) {
      parent = (Frame) comp;
    }
    else {
      parent = comp.getParent();
      while (parent!=null && !(parent instanceof Frame) ) {
        parent = parent.getParent();
      } 
    }
  }
  if (parent!=null) frame = (Frame) parent;
  

  return frame;  
}


public static Dialog GetParentDialog(Component comp) {
  Dialog dialog = null;
  Container parent = null;
  if (comp!=null) {
    if (comp instanceof Dialog) {
      parent = (Dialog) comp;
    }
    else {
      parent = comp.getParent();
      while (parent!=null && !(parent instanceof Dialog) ) {
        parent = parent.getParent();
      } 
    }
  }
  if (parent!=null) {
    dialog = (Dialog) parent;
  }
  return dialog;  
}


public static Container GetParentGlxyClassPanel(Component comp) {
  Container parent = null;
  try {
    if (comp!=null) {
      parent = comp.getParent();
      while (parent!=null
             &&  !( parent.getClass().getName().equals("glxy.GlxyClassPanel") ) ) {
        parent = parent.getParent();
      }
    }
  }
  catch(Throwable thr) {}
  return parent;
}


public abstract Object requestService(Object source, String service, String command, Vector arguments) throws SqlException, Exception;

public abstract void changeLocaleTo(Locale locale);

public Component getParentForShowDialog(Component preferedparent) {
  App app = getApp();
  Component c = app.getFrame();
  if (c==null) c = app.getRootComponent();
  if (c==null) c = app.getMainPanel();
  if (c==null) c = preferedparent;
  return c;
}



/** Sets the text of the area and paints it at once (also when called on the event dispatch
 * thread before a long job). */
public void UpdateTextComponent(final telvilia.gui.InputTextArea textarea, final String text) {
  SwingHelper.RunOnEventDispatchThread(new Runnable() {
    public void run() {
      textarea.setText(text);
      textarea.paintImmediately(0, 0, textarea.getWidth(), textarea.getHeight());
    }
  });
}

}
