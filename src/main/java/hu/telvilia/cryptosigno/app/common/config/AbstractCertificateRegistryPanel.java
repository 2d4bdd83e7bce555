/*
 * A Swing panel base that lists the certificates of one A2 certificate registry and lets the user
 * view, import, export and remove them. The registry is picked by a type string: root,
 * intermediate, personal, or other end-entity. Import parses a file and adds the certificate to
 * the matching A2 registry, then asks the subclass to persist it, rolling the A2 add back if that
 * fails. Removing a root or intermediate cascades to the certificates it signed, deleting leaves
 * before their issuers. Each table row keeps the certificate itself in column 1, which the TCR
 * renderer and the selection methods read back. Panels are kept in a static list, so a change in
 * one reloads the tables of other panels of the same class, and a static switch can hide a fixed
 * set of root certificates by SHA-1 fingerprint.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.CertificateChecker;
import hu.telvilia.cryptosigno.api.CertificateRegistry;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.CertificateViewerPanel;
import hu.telvilia.cryptosigno.app.common.gui.ExtendedFilePreviewPanel;
import hu.telvilia.cryptosigno.app.common.gui.ExtendedFileView;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.filechooser.FileView;

import telvilia.cert.CERT_;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.RigidOrdinal;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.FileChooserFilter;
import telvilia.gui.FileChooser;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

public abstract class AbstractCertificateRegistryPanel extends AbstractRegistryPanel
{
  /**
   * Property names passed to firePropertyChange, always with this panel as the old value and the
   * affected certificate as the new value, so listeners can tell which panel changed and which
   * certificate.
   */
  public static final String PROPERTY_CERT_ADDED = "CERT_ADDED";
  public static final String PROPERTY_CERT_REMOVED = "CERT_REMOVED";
  public static final String PROPERTY_CERT_SELECTED = "CERT_SELECTED";

  /**
   * Registry type keys stored in Type; every branch that picks a registry compares against these,
   * and TYPE_END is routed to the same other end-entity registry as TYPE_OTHEREE.
   */
  public static final String TYPE_ROOT = "ROOT";
  public static final String TYPE_INTERMED = "INTERMED";
  public static final String TYPE_PERSONAL = "PERSONAL";
  public static final String TYPE_OTHEREE = "OTHEREE";
  public static final String TYPE_END = "END";

  /**
   * Shared counter from which each new panel takes its ID, which doRefresh uses to skip the panel
   * that triggered the refresh.
   */
  private static RigidOrdinal ID_COUNTER = new RigidOrdinal();
  /**
   * Every constructed panel is appended here in the constructor; doRefresh walks this list to
   * reload sibling panels of the same concrete class.
   */
  private static ArrayList INSTANCES = new ArrayList();
  /**
   * When true, showCertificatesInTable drops rows whose SHA-1 fingerprint is in
   * SHA1_ROOTCERTIFICATES_TELVILIA; only SetEnableShowRootCertificatesTelvilia changes it.
   */
  private static boolean DISABLE_SHOW_ROOTCERTIFICATES_TELVILIA = false;
  /**
   * Fingerprints to hide, filled once by SetEnableShowRootCertificatesTelvilia the first time
   * hiding is switched on; it also serves as the lock object for that method.
   */
  private static TreeSet SHA1_ROOTCERTIFICATES_TELVILIA = new TreeSet();


  protected int ID;
  protected String Type;
  protected CertificateViewerPanel CertificateViewerPanel;


  public AbstractCertificateRegistryPanel(ConfigManager configmanager, String paneltitle, String type) throws NullPointerException, IllegalArgumentException
  {
    super(configmanager, paneltitle);

    if (!TYPE_ROOT.equals(type) &&
        !TYPE_INTERMED.equals(type) &&
        !TYPE_PERSONAL.equals(TYPE_PERSONAL) &&
        !TYPE_OTHEREE.equals(type) &&
        !TYPE_END.equals(type)
       )
      throw new IllegalArgumentException("Invalid type: "+type);

    Type = type;

    // The ID is taken and the panel registered only after the super constructor returns and the
    // type is stored, so doRefresh sees the panel with Type already set.
    ID = ID_COUNTER.getNext();
    INSTANCES.add(this);
  }

  protected void initGUI()
  {
    super.initGUI();
    // The viewer is created here rather than in the constructor, so doViewOperation relies on
    // initGUI having run; it is placed in the details card of the card panel built by
    // super.initGUI.
    CertificateViewerPanel = new CertificateViewerPanel(getAssistant().getApp(), ConfigManager);
    JPanel card = (JPanel)MainCardsPanel.getCard("CARD_DETAILS");
    card.add(CertificateViewerPanel, BorderLayout.CENTER);
  }

  protected Table2 createTable(JPanel tableholderpanel)
  {
    AppAssistant ass = getAssistant();
    // Column order must match the row layout built in showCertificatesInTable and the column
    // indices the TCR renderer switches on: subject, issuer, validity start, validity end.
    String[] columnnames = new String[4];
    columnnames[0] = ass.translateIt("tulajdonos"); //owner
    columnnames[1] = ass.translateIt("kiállító"); //issuer
    columnnames[2] = ass.translateIt("érv. kezdete"); //start of validity
    columnnames[3] = ass.translateIt("érv. vége"); //end of validity

    int[] columnwidths = new int[4];
    columnwidths[0] = 40;
    columnwidths[1] = 40;
    columnwidths[2] = 10;
    columnwidths[3] = 10;

    Table2 table = new Table2(columnnames, columnwidths, ass.getApp());
    table.enableColumnVisibilityGUI(true);
    table.setParentFrame(ass.getApp().getFrame());
    table.setTableHolderPanel(tableholderpanel);
    return table;
  }

  protected TableCellRenderer createTableCellRenderer()
  {
    return new TCR(this);
  }

  protected void tableRowDoubleClicked()
  {
    super.tableRowDoubleClicked();
    // Fires after the base handling, passing the current selection, which is null when no row is
    // selected.
    firePropertyChange(PROPERTY_CERT_SELECTED, this, getSelectedCertificate());
  }

  protected void doViewOperation() throws Exception //call if user clicked view button
  {
    CertificateViewerPanel.setCertificate(getSelectedCertificate());
  }

  /**
   * Control flow uses the labelled block finish: every break finish skips straight to the finally
   * that closes the input stream without reloading tables or firing events. Any other exception
   * after the file is opened goes to the config manager's handleThrowable. A failure to open the
   * file is not caught here and propagates to the caller.
   */
  protected void doImportOperation() throws Exception //call if user clicked import button
  {
    FileChooser filechooser = getFileChooser();
    AppAssistant ass = getAssistant();
    StringBuffer sb = new StringBuffer();

    filechooser.setDialogTitle(ass.translateIt("Importálandó tanúsítvány kiválasztása")); //Import certificate
    filechooser.setApproveButtonText(ass.translateIt("import")); //import

    // The last import folder is kept as a saved config parameter, so the chooser reopens where the
    // user last picked a file, provided that folder still exists.
    String lastselectedfolder = ass.readConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastImportFolder");
    if (!UTIL_.Empty(lastselectedfolder))
    {
      File file = new File(lastselectedfolder);
      if (file.exists())
        filechooser.setCurrentDirectory(file);
    }

    // doExportOperation clears the accessory, so the preview panel is rebuilt here whenever the
    // current accessory is not already an ExtendedFilePreviewPanel.
    if (!(filechooser.getAccessory() instanceof ExtendedFilePreviewPanel))
      new ExtendedFilePreviewPanel(filechooser, getAssistant().getApp());

    int val = filechooser.showOpenDialog(this);
    if (val != JFileChooser.APPROVE_OPTION)
      return;

    lastselectedfolder = filechooser.getSelectedFile().getParentFile().getAbsolutePath();
    ass.setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastImportFolder", lastselectedfolder, true);

    FileInputStream fis = new FileInputStream(filechooser.getSelectedFile());
    finish:
    try
    {
      X509Certificate certificate = null;
      try
      {
        // Parse failures are turned into a user-facing alert naming the file; the
        // NormalAppAlertException then reaches the outer catch and handleThrowable.
        certificate = (X509Certificate)Util.CertificateFromStream(fis);
      }
      catch (CertificateException e)
      {
        Object[] args = { filechooser.getSelectedFile().getAbsolutePath() };
        String message = ass.translateIt("Nem értelmezhető tanúsítványként:|        {0}", args);
        throw new NormalAppAlertException(message);
      }

      // o receives the registry's add result, and s the translated registry name used in the
      // "already known" message; both stay at their initial values if a branch breaks out early.
      A2ApiControl a2control = getConfigManager().getControl();
      Object o = null;
      String s = "";

      try
      {
        CertificateChecker certificatechecker = a2control.serviceGetCertificateChecker();

        if (Type.equals(TYPE_ROOT))
        {
          // The trust-anchor check runs before the user is asked anything, so a certificate it
          // rejects never reaches the confirmation dialog; a SignatureException from it is
          // reported by the catch below.
          certificatechecker.checkTrustAnchor(certificate);

          String issuer = CommonUtils.ParseIssuerCommonName(certificate);
          Object[] args = { issuer };
          sb.setLength(0);
          sb.append(ass.translateIt("Egy megbízható legfelső szintű tanúsítványt készül telepíteni, amely állítása szerint e következőt képviseli:")); //You are about to install a trusted root certificate, which claims it represents the following:
          sb.append(UTIL_.CRLF);
          sb.append(issuer);
          sb.append(UTIL_.CRLF);
          sb.append(UTIL_.CRLF);
          // The dialog shows the issuer common name and the SHA-1 fingerprint, so the user can
          // compare the fingerprint out of band before accepting the root.
          sb.append(ass.translateIt("Nem lehet eldönteni, hogy a tanúsítvány kiállítója valóban a(z) {0}.", args)); //It is not possible to decide, whether the issuer of the certificate is really the {0}.
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("A tanúsítvány eredetiségének megállapításához ellenőrizze a tanúsítvány 'ujjlenyomatát'| a hitelesítés szolgáltató ügyfélszolgálatán.")); //In order to check the authenticity of the certificate, check the 'fingerprint' of the certificate at the certification service provider's customer service.
          sb.append(UTIL_.CRLF);
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("Ujjlenyomat (SHA-1):")); //Fingerprint
          sb.append(UTIL_.CRLF);
          sb.append(CommonUtils.GetSHA1FingerPrint(certificate));
          sb.append(UTIL_.CRLF);
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("Figyelmeztetés:")); //Warning
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("Ha telepíti ezt a gyökér tanúsítványt, minden ettől a hitelesítés szolgáltatótól| származó tanúsítvány a továbbiakban elfogadásra kerül.")); //If you install this root certificate, all certificates issued from this certification service provider will be accepted
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("Az ujjlenyomat ellenőrzésének elmulasztása súlyos biztonsági kockázatot jelent. | Ha az 'igen' gombra kattint, vállalja ezt a kockázatot.")); //If you click on the 'Yes' button, you take this risk
          sb.append(UTIL_.CRLF);
          sb.append(UTIL_.CRLF);
          sb.append(ass.translateIt("Kívánja telepíteni ezt a tanúsítványt ?")); //Do you wish to install this certificate ?
          sb.append(UTIL_.CRLF);

          String question = sb.toString();
          String title = ass.translateIt("Biztonsági figyelmeztetés"); //security warning
          int answer = ass.askingYesNo(this, title, question);
          if (answer != JOptionPane.YES_OPTION)
            break finish;

          TrustAnchorRegistry registry = a2control.serviceGetTrustAnchorRegistry();
          // The TrustAnchor is built without name constraints (null), and only a YES answer
          // reaches this add.
          o = registry.add(new TrustAnchor(certificate, null));
          s = ass.translateIt("gyökér tanúsítványok"); //root certificates
        }
        else if (Type.equals(TYPE_INTERMED))
        {
          IntermediateCertRegistry registry = null;

          try
          {
            registry = a2control.serviceGetIntermediateCertRegistry();
            o = registry.add(certificate);
            s = ass.translateIt("közbenső tanúsítványok"); //intermediate certificates
          }
          catch (ApiException e)
          {
            // A self-signed certificate is detected by searching the ApiException message for the
            // registry's English text; on a match the user is alerted and the import stops, and
            // any other ApiException is rethrown.
            if ((e.getMessage() != null) && (e.getMessage().indexOf("Self signed certificate should be stored in TrustAnchorRegistry") > -1))
            {
              String message = ass.translateIt("Önaláírt tanúsítvány közbenső tanúsítványként nem fogadható el."); //Self signed certificate cannot be accepted as an intermediate certificate
              ass.normalAppAlert(this, message);
              break finish;
            }
            throw e;
          }
        }
        else if (Type.equals(TYPE_PERSONAL))
        {
          PersonalEECertRegistry registry = null;

          try
          {
            registry = a2control.serviceGetPersonalEECertRegistry();
            o = registry.add(certificate);
            s = ass.translateIt("személyes tanúsítványok"); //personal certificates
          }
          catch (ApiException e)
          {
            // Same self-signed detection as for intermediates, but the alert tells the user such a
            // certificate can go into the other persons' registry instead.
            if ((e.getMessage() != null) && (e.getMessage().indexOf("Self signed certificate should be stored in TrustAnchorRegistry") > -1))
            {
              String message = ass.translateIt("A személyes tanúsítványok nyilvántartásba | önaláírt tanúsítvány felvétele nem engedélyezett, | azonban a más személyek tanúsítványai közé felvehető."); //For the records of personal certificates, a self signed certificate entry is not permitted, but can be added to other people's certificates.
              ass.normalAppAlert(this, message);
              break finish;
            }
            throw e;
          }
        }
        else //TYPE_OTHEREE or TYPE_END
        {
          OtherEECertRegistry registry = a2control.serviceGetOtherEECertRegistry();
          o = registry.add(certificate);
          s = ass.translateIt("más személyek tanúsítványai"); //certificates of other persons
        }

        // A non-null add result is treated as the certificate already being in that registry; the
        // user is told, but the import still goes on to persist it.
        if (o != null)
        {
          Object[] args = { s };
          String message = ass.translateIt("A tanúsítvány már ismert a(z) {0} nyilvántartásban.", args); //certificate is already present at the records of {0}
          ass.normalAppAlert(this, message);
        }

        // Rollback rule: when the subclass reports an error and the add was new (o == null), the
        // certificate is removed from A2 again, so A2 and the persistent store stay in step. An
        // entry that was already present is left untouched.
        String error = doSaveImportedCertificate(certificate);
        if (!UTIL_.Empty(error) && (o == null))
          removeCertificateFromA2(a2control, certificate);
        if (!UTIL_.Empty(error))
          throw new NormalAppAlertException(error);

        // On success the own table is reloaded first, then listeners are told, then panels of the
        // same class elsewhere reload via doRefresh.
        doLoadTable();
        firePropertyChange(PROPERTY_CERT_ADDED, this, certificate);

        doRefresh();
      }
      catch (Exception e)
      {
        // An invalid signature, from the trust-anchor check or a registry add, becomes a plain
        // alert and ends the import. Every other exception is rethrown to the outer handler.
        if (e instanceof SignatureException)
        {
          ass.normalAppAlert(this, ass.translateIt("A tanúsítványon az aláírás érvénytelen.")); //certificate signature is not valid
          break finish;
        }
        throw e;
      }
    }
    catch(Throwable t)
    {
      getConfigManager().handleThrowable(this, t);
    }
    finally
    {
      // The stream opened before the try is always closed here, whether the block finished, broke
      // out, or failed; close errors are ignored.
      if (fis != null)
      {
        try{fis.close(); fis = null;}catch(IOException ioe){}
      }
    }
  }

  protected void doExportOperation() throws Exception //call if user clicked export button
  {
    // Without a selected row there is nothing to export, so the method returns silently.
    X509Certificate certificate = getSelectedCertificate();
    if (certificate == null)
      return;

    FileChooser filechooser = getFileChooser();
    AppAssistant ass = getAssistant();

    filechooser.setDialogTitle(ass.translateIt("Tanúsítvány exportálása")); //Export certificate
    filechooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    filechooser.setApproveButtonText(ass.translateIt("export"));

    // The import preview accessory is removed for the save dialog; doImportOperation recreates it
    // when needed.
    filechooser.setAccessory(null);
    String lastselectedfolder = ass.readConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastExportFolder");
    if (!UTIL_.Empty(lastselectedfolder))
    {
      File file = new File(lastselectedfolder);
      if (file.exists())
        filechooser.setCurrentDirectory(file);
    }

    int val = filechooser.showSaveDialog(this);
    if (val != JFileChooser.APPROVE_OPTION)
      return;

    // Like import, the parent folder of the chosen file is saved under its own export key for the
    // next dialog.
    lastselectedfolder = filechooser.getSelectedFile().getParentFile().getAbsolutePath();
    ass.setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.config.AbstractCertificateRegistryPanel.LastExportFolder", lastselectedfolder, true);

    File file = filechooser.getSelectedFile();
    Object[] args = { file.getName() };

    // An existing file is overwritten only after a YES answer; any other answer aborts before the
    // file is opened for writing.
    if (file.exists())
    {
      String question = ass.translateIt("Felülírja a(z) {0} fájlt ?", args); //Overwrite the {0} file ?
      String title = ass.translateIt("Megerősítés"); //confirmation
      int answer = ass.askingYesNo(this, title, question);
      if (answer != JOptionPane.YES_OPTION)
        return;
    }

    FileOutputStream fos = new FileOutputStream(file);
    try
    {
      // getEncoded gives the DER encoding of the certificate, so the exported file is binary DER
      // rather than PEM text.
      fos.write(certificate.getEncoded());
      fos.flush();
    }
    finally
    {
      fos.close();
    }

    String message = ass.translateIt("A tanúsítvány exportálása megtörtént:|        {0}", args); //certificate was exported
    ass.normalAppMessage(this, message);
  }

  /**
   * Builds per-registry lists of what to delete, asks once for confirmation, then deletes from
   * both the persistent store and A2. The vectors hold only certificates pulled in by the cascade,
   * while the lists also include the selected certificate. Example: a root that signed 2
   * intermediates, which together signed 3 personal and 1 other certificate, gives n = 2 + 3 + 1 =
   * 6 and m = 1 + 2 + 3 + 1 = 7, so the prompt asks to remove 6 more, 7 in total.
   */
  protected void doRemoveOperation() throws Exception //call if user clicked remove button
  {
    A2ApiControl a2control = getConfigManager().getControl();
    X509Certificate certificate = getSelectedCertificate();
    if (certificate == null)
      return;

    String subject = CommonUtils.ParseSubjectCommonName(certificate);

    StringBuffer sb = new StringBuffer();
    AppAssistant ass = getAssistant();

    a2control.serviceGetTrustAnchorRegistry();
    IntermediateCertRegistry intermedregistry = a2control.serviceGetIntermediateCertRegistry();
    PersonalEECertRegistry personalregistry = a2control.serviceGetPersonalEECertRegistry();
    OtherEECertRegistry otherregistry = a2control.serviceGetOtherEECertRegistry();

    Vector willdelete = new Vector();
    Vector intermedvector = new Vector();
    Vector personalvector = new Vector();
    Vector othervector = new Vector();

    ArrayList rootlist = new ArrayList();
    ArrayList intermedlist = new ArrayList();
    ArrayList personallist = new ArrayList();
    ArrayList otherlist = new ArrayList();

    // For a root, intermediates are tested against every certificate already in willdelete. An
    // intermediate found here joins willdelete, so later intermediates in the registry's iteration
    // order that it signed are caught too.
    if (Type.equals(TYPE_ROOT))
    {
      willdelete.addElement(certificate);

      rootlist.add(certificate);

      Collection c = intermedregistry.getAll();
      Iterator it = c.iterator();

      while (it.hasNext())
      {
        X509Certificate thiscert = (X509Certificate)it.next();
        // n is read before the inner loop, so certificates appended during this pass are only
        // tested against later entries of the collection, not the current one.
        int n = willdelete.size();
        for(int i=0; i<n; i++)
        {
          X509Certificate issuercert = (X509Certificate)willdelete.elementAt(i);
          if (CommonUtils.IsSignedBy(thiscert, issuercert))
          {
            willdelete.addElement(thiscert); //certificates checked later and signed by this one are removed too
            intermedvector.add(thiscert);

            intermedlist.add(thiscert);
          }
        }
      }
    }

    if (Type.equals(TYPE_INTERMED))
    {
      willdelete.addElement(certificate);

      intermedlist.add(certificate);
    }

    // Personal and other end-entity certificates are cascaded only when a root or intermediate is
    // being removed. They are tested against the whole willdelete set, which is the selected
    // intermediate, or the root plus the intermediates it reached.
    if (Type.equals(TYPE_ROOT) || Type.equals(TYPE_INTERMED))
    {
      Collection c = personalregistry.getAll();
      Iterator it = c.iterator();

      while(it.hasNext())
      {
        X509Certificate thiscert = (X509Certificate)it.next();
        int n = willdelete.size();
        for(int i=0; i<n; i++)
        {
          X509Certificate issuercert = (X509Certificate)willdelete.elementAt(i);
          if (CommonUtils.IsSignedBy(thiscert, issuercert))
          {
            personalvector.add(thiscert);

            personallist.add(thiscert);
          }
        }
      }

      c = otherregistry.getAll();
      it = c.iterator();

      while(it.hasNext())
      {
        X509Certificate thiscert = (X509Certificate)it.next();
        int n = willdelete.size();
        for(int i=0; i<n; i++)
        {
          X509Certificate issuercert = (X509Certificate)willdelete.elementAt(i);
          if (CommonUtils.IsSignedBy(thiscert, issuercert))
          {
            othervector.add(thiscert);

            otherlist.add(thiscert);
          }
        }
      }
    }

    // Personal and other end-entity selections have no dependants, so only the selected
    // certificate is listed and the plain single-certificate prompt is shown.
    if (Type.equals(TYPE_PERSONAL))
    {
      willdelete.addElement(certificate);

      personallist.add(certificate);
    }

    if (Type.equals(TYPE_OTHEREE) || Type.equals(TYPE_END))
    {
      willdelete.addElement(certificate);

      otherlist.add(certificate);
    }

    int n = 0;
    n += intermedvector.size();
    n += personalvector.size();
    n += othervector.size();

    int m = 0;
    m += rootlist.size();
    m += intermedlist.size();
    m += personallist.size();
    m += otherlist.size();

    Object[] args =
    {
      subject,
      ""+intermedvector.size(),
      ""+personalvector.size(),
      ""+othervector.size(),
      ""+n,
      ""+m
    };

    sb.setLength(0);
    // n counts only cascaded certificates, so a lone removal (n == 0) uses the short question,
    // while a cascade lists the counts per registry using placeholders {1} to {5} of args.
    if (n != 0)
    {
      sb.append(ass.translateIt("A(z) {0} tanúsítvány eltávolítása miatt | további tanúsítványok is törlésre kerülnek:", args)); //Removing the {0} certificate will delete further certificates ...
      sb.append(UTIL_.CRLF);
      if (intermedvector.size() > 0)
      {
        sb.append("\t");
        sb.append(ass.translateIt("{1} darab közbenső tanúsítvány", args)); //{1} intermediate certificates
        sb.append(UTIL_.CRLF);
      }
      if (personalvector.size() > 0)
      {
        sb.append("\t");
        sb.append(ass.translateIt("{2} darab személyes tanúsítvány", args)); //{2} personal certificates
        sb.append(UTIL_.CRLF);
      }
      if (othervector.size() > 0)
      {
        sb.append("\t");
        sb.append(ass.translateIt("{3} darab más személy tanúsítvány", args)); //{3} other people's certificates
        sb.append(UTIL_.CRLF);
      }
      sb.append(UTIL_.CRLF);
      sb.append(ass.translateIt("Biztos, hogy eltávolít további {4}, összesen {5} darab tanúsítványt ?", args)); //Are you sure you want to remove {4} more, {5} certificates in total ?
    }
    else
    {
      sb.append(ass.translateIt("Biztos, hogy törli a(z) {0} tanúsítványt ?", args)); //Do you really wish to delete the {0} certificate ?
    }
    String question = sb.toString();
    String title = ass.translateIt("Megerősítés"); // Confirmation
    int answer = ass.askingYesNo(this, title, question);
    if (answer != JOptionPane.YES_OPTION)
      return;

    // Deletion runs leaves first (other, personal, intermediate, root), so issuers are deleted
    // after the certificates they signed. A persistent-store error throws at once and stops the
    // remaining deletions; k counts only certificates that some A2 registry reported as removed.
    int k = 0;

    n = otherlist.size();
    for(int i=0; i<n; i++)
    {
      X509Certificate cert = (X509Certificate)otherlist.get(i);
      // Each list is removed from the persistent store under its own registry type, while
      // removeCertificateFromA2 probes every A2 registry for the certificate.
      String error = getConfigManager().removeCertificateFromPersistentStore(cert, TYPE_OTHEREE);
      if (!UTIL_.Empty(error))
        throw new NormalAppAlertException(error);
      if (removeCertificateFromA2(a2control, cert))
          k++;
    }

    n = personallist.size();
    for(int i=0; i<n; i++)
    {
      X509Certificate cert = (X509Certificate)personallist.get(i);
      String error = getConfigManager().removeCertificateFromPersistentStore(cert, TYPE_PERSONAL);
      if (!UTIL_.Empty(error))
        throw new NormalAppAlertException(error);
      if (removeCertificateFromA2(a2control, cert))
          k++;
    }

    n = intermedlist.size();
    for(int i=0; i<n; i++)
    {
      X509Certificate cert = (X509Certificate)intermedlist.get(i);
      String error = getConfigManager().removeCertificateFromPersistentStore(cert, TYPE_INTERMED);
      if (!UTIL_.Empty(error))
        throw new NormalAppAlertException(error);
      if (removeCertificateFromA2(a2control, cert))
          k++;
    }

    n = rootlist.size();
    for(int i=0; i<n; i++)
    {
      X509Certificate cert = (X509Certificate)rootlist.get(i);
      String error = getConfigManager().removeCertificateFromPersistentStore(cert, TYPE_ROOT);
      if (!UTIL_.Empty(error))
        throw new NormalAppAlertException(error);
      if (removeCertificateFromA2(a2control, cert))
          k++;
    }

    // Reload, event and sibling refresh follow the same order as in import, and the final message
    // reports k, the number actually removed from A2.
    doLoadTable();
    firePropertyChange(PROPERTY_CERT_REMOVED, this, certificate);

    doRefresh();

    Object[] args2 = { ""+k };
    String message = ass.translateIt("{0} darab tanúsítvány törlése megtörtént.", args2); //{0} certificates were removed
    ass.normalAppMessage(this, message);
  }

  /**
   * Reloads the tables of all other registered panels of exactly the same runtime class, compared
   * by class name, since those show the same registry. Failures in one panel are swallowed so the
   * rest still reload.
   */
  protected void doRefresh()
  {
    int n = INSTANCES.size();
    for(int i=0; i<n; i++)
    {
      try
      {
        AbstractCertificateRegistryPanel acrp = (AbstractCertificateRegistryPanel)INSTANCES.get(i);
        if ( (acrp.ID != ID) &&
             (acrp.getClass().getName().equals(getClass().getName())) )
          acrp.doLoadTable();
      }
      catch (Throwable t)
      {
      }
    }
  }

  /**
   * Called by doImportOperation after the A2 add has already happened.
   */
  protected abstract String doSaveImportedCertificate(X509Certificate certificate); //called after a certificate was imported; returns an error message to show the user, or an empty value on success

  public FileView getFileChooserFileView()
  {
    return new ExtendedFileView(getAssistant().getApp());
  }

  public FileChooserFilter getFileChooserFilter()
  {
    // Only .cer and .crt files are offered in the chooser; the parser itself is not limited to
    // those extensions.
    String[] sa = { "cer", "crt" }; //certificate file extensions
    String desc = getAssistant().translateIt("tanúsítvány fájlok");
    return new FileChooserFilter(sa, desc);
  }

  /**
   * Clears the selection, then selects the first row whose certificate has the given SHA-1
   * fingerprint. An empty fingerprint leaves nothing selected. A row whose fingerprint cannot be
   * computed keeps an empty string and so never matches a non-empty argument. changeSelection on
   * column 0 makes the chosen row the lead selection.
   */
  public void setSelectedCertificate(String certsha1fingerprint)
  {
    Table.clearSelection();
    if (UTIL_.Empty(certsha1fingerprint))
      return;

    int n = Table.getRowCount();
    int selectedrowindex = -1;
    for(int i=0; i<n; i++)
    {
      SqlRow row = Table.getRowAt(i);
      X509Certificate cert = (X509Certificate)row.getCellValueAt(1);
      String fingerprint = "";
      try {fingerprint = CommonUtils.GetSHA1FingerPrint(cert);}catch(Exception e){}
      if(certsha1fingerprint.equals(fingerprint))
      {
        selectedrowindex = i;
        break;
      }
    }

    if (selectedrowindex > -1)
    {
      Table.setRowSelectionInterval(selectedrowindex, selectedrowindex);
      Table.changeSelection(selectedrowindex, 0, false, false);
    }
  }

  /**
   * Same search as the fingerprint overload but matching with X509Certificate.equals, which
   * compares the encoded forms; a null certificate leaves the selection cleared.
   */
  public void setSelectedCertificate(X509Certificate certificate)
  {
    Table.clearSelection();
    if (certificate == null)
      return;

    int n = Table.getRowCount();
    int selectedrowindex = -1;
    for(int i=0; i<n; i++)
    {
      SqlRow row = Table.getRowAt(i);
      X509Certificate cert = (X509Certificate)row.getCellValueAt(1);
      if (certificate.equals(cert))
      {
        selectedrowindex = i;
        break;
      }
    }

    if (selectedrowindex > -1)
    {
      Table.setRowSelectionInterval(selectedrowindex, selectedrowindex);
      Table.changeSelection(selectedrowindex, 0, false, false);
    }
  }

  public X509Certificate getSelectedCertificate()
  {
    // Row index -1 means no selection, which callers such as doExportOperation and
    // doRemoveOperation treat as "do nothing".
    int rowindex = Table.getSelectedRow();
    if (rowindex == -1)
      return null;

    SqlRow row = Table.getRowAt(rowindex);
    X509Certificate certificate = (X509Certificate)row.getCellValueAt(1);
    return certificate;
  }

  /**
   * Adds to the A2 registry chosen by Type without any user dialog or trust-anchor check. Returns
   * true when the registry's add returns non-null, which doImportOperation treats as the
   * certificate already being present.
   */
  public boolean addCertificateToA2(A2ApiControl a2control, X509Certificate certificate) throws CertificateException, SignatureException, ApiException, LoginException
  {
    Object o = null;

    if (Type.equals(TYPE_ROOT))
    {
      TrustAnchorRegistry registry = a2control.serviceGetTrustAnchorRegistry();
      o = registry.add(new TrustAnchor(certificate, null));
    }
    else if (Type.equals(TYPE_INTERMED))
    {
      IntermediateCertRegistry registry = a2control.serviceGetIntermediateCertRegistry();
      o = registry.add(certificate);
    }
    else if (Type.equals(TYPE_PERSONAL))
    {
      PersonalEECertRegistry registry = a2control.serviceGetPersonalEECertRegistry();
      o = registry.add(certificate);
    }
    else // TYPE_OTHEREE or TYPE_END
    {
      OtherEECertRegistry registry = a2control.serviceGetOtherEECertRegistry();
      o = registry.add(certificate);
    }

    boolean retval = false;
    if (o != null)
      retval = true;
    return retval;
  }

  /**
   * Probes the registries in the order trust anchor, intermediate, personal, other, and stops at
   * the first whose remove returns non-null. Returns true if one of them did, so the caller's Type
   * does not limit where the certificate is found.
   */
  public boolean removeCertificateFromA2(A2ApiControl a2control, X509Certificate certificate) throws CertificateException, SignatureException, ApiException, LoginException
  {
    Object o = null;

    if (o == null)
    {
      TrustAnchorRegistry registry = a2control.serviceGetTrustAnchorRegistry();
      o = registry.remove(certificate);
    }

    if (o == null)
    {
      IntermediateCertRegistry registry = a2control.serviceGetIntermediateCertRegistry();
      o = registry.remove(certificate);
    }

    if (o == null)
    {
      PersonalEECertRegistry registry = a2control.serviceGetPersonalEECertRegistry();
      o = registry.remove(certificate);
    }

    if (o == null)
    {
      OtherEECertRegistry registry = a2control.serviceGetOtherEECertRegistry();
      o = registry.remove(certificate);
    }

    boolean retval = false;
    if (o != null)
      retval = true;
    return retval;
  }

  /**
   * Picks the registry by Type and returns its contents as X509Certificates. Trust-anchor
   * registries yield TrustAnchor objects, which are unwrapped with getTrustedCert so
   * showCertificatesInTable can cast every element the same way.
   */
  public Collection getAllCertificateFromA2(A2ApiControl a2control) throws LoginException
  {
    CertificateRegistry certificateregistry = null;
    Object o;

    if (Type.equals(TYPE_ROOT))
    {
      TrustAnchorRegistry registry = a2control.serviceGetTrustAnchorRegistry();
      o = registry;
    }
    else if (Type.equals(TYPE_INTERMED))
    {
      IntermediateCertRegistry registry = a2control.serviceGetIntermediateCertRegistry();
      o = registry;
    }
    else if (Type.equals(TYPE_PERSONAL))
    {
      PersonalEECertRegistry registry = a2control.serviceGetPersonalEECertRegistry();
      o = registry;
    }
    else // TYPE_OTHEREE or TYPE_END
    {
      OtherEECertRegistry registry = a2control.serviceGetOtherEECertRegistry();
      o = registry;
    }

    //all certificateregistries support CertificateRegistry interface

    Collection c = ((CertificateRegistry)o).getAll();

    if (o instanceof TrustAnchorRegistry)
    {
      ArrayList list = new ArrayList();
      Iterator it = c.iterator();
      while(it.hasNext())
      {
        TrustAnchor ta = (TrustAnchor)it.next();
        list.add(ta.getTrustedCert());
      }
      c = list;
    }

    return c;
  }

  /**
   * Builds one SqlRow per certificate: the subject name string, the certificate object, and two
   * current dates. The renderer draws every column from the certificate in cell 1, so the shown
   * issuer and validity dates come from the certificate rather than from these cells. Row numbers
   * count every certificate, including ones hidden by the fingerprint filter.
   */
  public void showCertificatesInTable(Collection c)
  {
    Iterator it = c.iterator();
    Vector rows = new Vector();
    int i = 0;
    while(it.hasNext())
    {
      X509Certificate certificate = (X509Certificate)it.next();
      SqlRow row = new SqlRow(i++);
      String subject = CommonUtils.ParseCommonName(CommonUtils.X509SubjectName2XMLString(certificate));
      row.addElement(subject);
      row.addElement(certificate);
      row.addElement(new Date());
      row.addElement(new Date());
      boolean addtotable = true;
      // Hiding applies only while the flag is set; if the fingerprint cannot be computed the row
      // stays visible.
      if (DISABLE_SHOW_ROOTCERTIFICATES_TELVILIA)
      {
        try
        {
          String s = CommonUtils.GetSHA1FingerPrint(certificate);
          if (SHA1_ROOTCERTIFICATES_TELVILIA.contains(s))
            addtotable = false;
        }
        catch (Exception e){}
      }
      if(addtotable)
        rows.addElement(row);
    }
    Table.updateData(rows, TableHolderPanel);
  }

  public String getType()
  {
    return Type;
  }

  /**
   * Renders every cell from the certificate stored in model column 1 of the same row, and sets
   * both label text and tooltip per column.
   */
  static class TCR extends TableCellRenderer
  {
    private final AbstractCertificateRegistryPanel panel;

    TCR(AbstractCertificateRegistryPanel panel)
    {
      this.panel = panel;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      JLabel label = (JLabel)c;
      // The icon is cleared on each call because the renderer component is reused across cells.
      label.setIcon(null);

      try
      {
        // The branch is chosen by the real column index, so it follows the data column even when
        // the user has hidden or moved columns through the column-visibility GUI.
        int colindex = ((Table2)table).getRealColumnIndex(column);
        Table2 table2 = (Table2)table;
        Object o = table2.getCellValueAt(row, 1);
        String tooltip = null;

        if (o instanceof X509Certificate)
        {
          X509Certificate certificate = (X509Certificate)o;

          if (colindex == 0)
          {
            label.setText(CommonUtils.ParseSubjectCommonName(certificate));
            // The tooltip is an HTML rendering of the full subject name, so all name parts are
            // visible while the cell shows only the common name.
            tooltip = XMLTreeViewerPanel.CreateHtmlToolTip2(CommonUtils.X509SubjectName2XMLString(certificate), ",");
            label.setToolTipText(tooltip);
          }
          else if (colindex == 1)
          {
            label.setText(CommonUtils.ParseIssuerCommonName(certificate));
            tooltip = XMLTreeViewerPanel.CreateHtmlToolTip2(CommonUtils.X509IssuerName2XMLString(certificate), ",");
            label.setToolTipText(tooltip);
          }
          else if (colindex == 2)
          {
            java.util.Date date = certificate.getNotBefore();
            label.setText(UTIL_.GetFormattedShortDate(date));
            label.setToolTipText(UTIL_.GetFormattedShortDate(date));
          }
          else if (colindex == 3)
          {
            java.util.Date date = certificate.getNotAfter();
            label.setText(UTIL_.GetFormattedShortDate(date));
            label.setToolTipText(UTIL_.GetFormattedShortDate(date));
          }
        }
      }
      catch(Throwable t)
      {
        // Rendering errors are passed to UTIL_.RunExcOrErr instead of propagating, and the label
        // is still returned with whatever the superclass set.
        UTIL_.RunExcOrErr(t);
      }

      return label;
    }
  }

  /**
   * Synchronized on the fingerprint set so concurrent calls neither fill it twice nor interleave
   * with the flag update. The set is filled only when hiding is requested and it is still empty.
   * Each fingerprint is added in its own try, so a failure for one certificate does not keep the
   * others out. Turning hiding back on only clears the flag and keeps the set for later use.
   */
  public static void SetEnableShowRootCertificatesTelvilia(boolean enable)
  {
    synchronized(SHA1_ROOTCERTIFICATES_TELVILIA)
    {
      if ( !enable && (SHA1_ROOTCERTIFICATES_TELVILIA.size() == 0) )
      {
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPCR()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPEX()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPSE()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPSW()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPCR_v1()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPEX_v1()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPSE_v1()));
        }
        catch (Exception e)
        {
        }
        try
        {
          SHA1_ROOTCERTIFICATES_TELVILIA.add(CommonUtils.GetSHA1FingerPrint(CERT_.CPSW_v1()));
        }
        catch (Exception e)
        {
        }
      }
      // The flag is written inside the lock, after the set is filled, so showCertificatesInTable
      // does not see hiding switched on before its fingerprints have been added.
      DISABLE_SHOW_ROOTCERTIFICATES_TELVILIA = !enable;
    }
  }

  public static boolean GetEnableShowRootCertificatesTelvilia()
  {
    // Inverts the stored flag to report whether the listed root certificates are currently shown.
    return !(DISABLE_SHOW_ROOTCERTIFICATES_TELVILIA);
  }
}
