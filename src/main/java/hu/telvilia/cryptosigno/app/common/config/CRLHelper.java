package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.DefaultCRLAccessHelper;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ProperCRLInfo;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.XMLTreeViewerPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

/*******************************************************************************
| Manages the loading of proper and freshest CRLs, optionally with
| a progress display dialog.
|
| CRLs added to the CRL registry are stored to file via saveCRLtoFile().
********************************************************************************/
public abstract class CRLHelper extends DefaultCRLAccessHelper2 
								implements Callback
	{
    protected static Log LOGGER = 
        LogFactory.getLog(CRLHelper.class.getName());

	// needed if progress should be displayed
	public static final String CRL_LOADING = "loading";
    public static final String CRL_LOADED  = "loaded";
    public static final String CRL_DOWNLOAD_ERROR = "download error";

	/**
	 * These GUI fields are assigned only by createGUI and stay null until a load with an assistant
	 * has started.
	 */
	protected Table2   Table;				// for CRL progress display
	protected JPanel   TableHolderPanel;
	protected JDialog  Dialog;				// for CRL progress display
	protected JButton  NextButton;

    // URL for CRL download list
    // stored as strings
    protected List CDPList;


    // registers itself as callback of the CRL registry
    public CRLHelper(A2ApiControl control) throws LoginException
		{
		super(control,control.serviceGetCertificateChecker());	
		// Registering as callback lets callback(int,String,Object) save each CRL the registry
		// reports as added.
		control.serviceGetCRLRegistry().setCallback(this);
		}


    /**
     * This constructor uses a CRLDistributionPointsConfigurator object.
     * @param control the A2ApiControl
     * @param crldistributionpointsconfigurator the CRLDistributionPointsConfigurator
     * @throws hu.telvilia.cryptosigno.api.ApiException 
     * @throws javax.security.auth.login.LoginException 
     */
    public CRLHelper(A2ApiControl control,
			CRLDistributionPointsConfigurator crldistributionpointsconfigurator)
			throws ApiException, LoginException
	    {
	    this(control);
		// An empty list or a null configurator leaves CDPList null, which handleCRLURIs treats as
		// nothing to download.
		if (crldistributionpointsconfigurator != null
			&& crldistributionpointsconfigurator.createCDPList().size() > 0
			)
	        this.CDPList = crldistributionpointsconfigurator.createCDPList();
        }

    /**
     * This constructor uses a List collection 
     * of the CRL download URIs as strings.
     * @param control the A2ApiControl
     * @param cdplist the list of the CRL download URIs
     * @throws hu.telvilia.cryptosigno.api.ApiException 
     * @throws javax.security.auth.login.LoginException 
     */
    public CRLHelper(A2ApiControl control, List cdplist)
            throws ApiException, LoginException
        {
        this(control);
        // A null argument yields an empty list. Otherwise the caller's list itself is kept, so
        // later changes to it are seen here.
        this.CDPList = new ArrayList();
        if (cdplist != null)
            this.CDPList = cdplist;
        }


    // common getProperCRLs() method
    // no GUI is used for the progress display
    public void loadFreshestCRLs() throws LoginException  {
        // This delegates to getProperCRLs, not to getFreshestCRLs.
        getProperCRLs();
    }

    // common getProperCRLs() method
    // use a progress display GUI
    public void loadFreshestCRLs(AppAssistant assistant) throws LoginException  {
        getProperCRLs(assistant);
    }

    // common getProperCRLs() method
    // use a progress display GUI
    public void loadFreshestCRLs(
            final Collection c, final AppAssistant assistant,
            final boolean autohide)
            throws LoginException  {
        getProperCRLs(c,assistant, autohide);
    }


    /**
     * Creates and loads CRLs, if possible (if URL found in certificates).
     * Uses the trust anchor, intermediate and end-entity certificates
     * as starting points.
     * 
     */
    public void getProperCRLs() throws LoginException
        {
        getProperCRLs((Collection)null, (AppAssistant)null, false);
        }

    /**
     * Creates and loads CRLs, if possible (if URL found in certificates).
     * Uses the trust anchor, intermediate and end-entity certificates
     * as starting points.
     * 
     * @param assistant AppAssistant for progress display
     */
    public void getProperCRLs(final AppAssistant assistant) throws LoginException
        {
        getProperCRLs((Collection)null, assistant, false);
        }

    /**
     * Creates and loads CRLs for a certain Collection of certificates, 
     * if possible (if URL found in certificates).
     * Uses the certificate collection as starting point.
     * 
     * @param c  the Collection of X509Certificate objects
     * @param assistant AppAssistant for progress display
     * @param autohide the GUI window closing way
     */
    public void getProperCRLs(
            final Collection c, final AppAssistant assistant,
            final boolean autohide)
            throws LoginException
        {
        // A null collection means every certificate from the four registries, in this order.
        // Overlaps are filtered out below.
        Vector v = new Vector();
        Object o;
        X509Certificate x509cert;
        if (c==null)
            {
            v.addAll(Control.serviceGetTrustAnchorRegistry().getAll());
            v.addAll(Control.serviceGetIntermediateCertRegistry().getAll());
            v.addAll(Control.serviceGetOtherEECertRegistry().getAll());
            v.addAll(Control.serviceGetPersonalEECertRegistry().getAll());
            }
        else
            v.addAll(c);


        // a distinguished array of TrustAnchor/certs
        Vector v2 = new Vector();

        // checking doubles
        String key;
        String cdp;
        SortedSet HashSet  = new TreeSet();	// certificate SHA1 fingerprints or issuer names
        SortedSet HashSet2 = new TreeSet();	// CRL URLs
        Iterator i = v.iterator();
        while (i.hasNext())
            {
            // Each element must be a TrustAnchor or an X509Certificate. Anything else throws
            // ClassCastException, and a null element throws NullPointerException on the next
            // dereference.
            o = i.next();
            x509cert = null;
            if (o instanceof TrustAnchor)
                x509cert = ((TrustAnchor)o).getTrustedCert();
            else
                x509cert = (X509Certificate)o;

            // checking doubles: first try issuer-name
            key = x509cert.getIssuerX500Principal().getName();

            // compute fingerprint...
            try {
                // If the fingerprint can't be computed, the issuer name assigned above stays the
                // key. Two such certificates from one issuer then count as one.
                key = CommonUtils.GetSHA1FingerPrint(x509cert);
                }
            catch (NoSuchAlgorithmException e) {}
            catch (CertificateEncodingException e) {}

            // use the first CRL distribution point of the certificate
            cdp = new String();
            StringBuffer sb = new StringBuffer();
            // Only the first distribution point of each certificate is used. The buffer's content
            // isn't read here.
            String[] uris = Util.GetCRLDistributionPoints(x509cert,sb);
            if (uris.length > 0)
                cdp = uris[0];

             // deduplicate by CRL URL
            if (!UTIL_.Empty(cdp))
                {
                // A certificate with a CDP is deduplicated only by that URL, whatever its
                // fingerprint. For example, three certificates whose first CDPs are A, A and B
                // give two entries: the first A certificate and the B certificate.
                if (!HashSet2.contains(cdp))
                    {
                    HashSet2.add(cdp);	// this is checked
                    // v2 receives the extracted certificate, never the TrustAnchor wrapper.
                    v2.add(x509cert);	// good one !
                    }
                // Certificates with a CDP never reach the fingerprint check below, so the URL set
                // and the key set are filled independently.
                continue;
                }

            // have not found cdp
            if (!HashSet.contains(key))
                {
                // Certificates without any CDP are deduplicated by fingerprint, so distinct
                // certificates from one issuer are all kept.
                HashSet.add(key);	// this is checked
                v2.add(x509cert);	// good one !
                }

            } // while...
        // When nothing is left to load, no dialog is built and handleCRLURIs is not called.
        if (v2.size()==0)
            return;

        // GUI
        if (assistant != null)
            {
            Runnable r2 = new Runnable()
                {
                public void run() 
                    {
                    // createGUI assigns Table, Dialog and NextButton. The loading runnable and the
                    // lines after it use those fields whenever an assistant is given.
                    createGUI(v2,assistant,
                        assistant.translateIt("Aktuális visszavonási listák letöltése"));
                    }
                };
            SwingHelper.RunOnEventDispatchThread(r2);
            }


        // Loading CRLs
        Runnable r = new Runnable()
            {
            public void run() {

                // register CRL URLs of the configured CDP list
                handleCRLURIs();

                // handleCRLURIs runs first so that GetCRLURL below can find the URLs it registered
                // for each issuer. initLoadFreshestCRLs is the subclass hook called right before
                // the loop.
                initLoadFreshestCRLs(v2);


                // Calculating proper CRL
                int n = v2.size();
                Object o;
                X509Certificate x509cert;
                // A single reference time is taken, so every certificate in this batch is judged
                // against the same instant.
                Date nowDate = new Date();
                for (int i=0;i<n;i++)
                    {
                    o = v2.elementAt(i);
                    x509cert = null;
                    if (o instanceof TrustAnchor)
                        x509cert = ((TrustAnchor)o).getTrustedCert();
                    else
                        x509cert = (X509Certificate)o;

                    // Row i was built from v2 element i in createGUI, so both share the same
                    // index. Rows exist only when an assistant is given.
                    SqlRow row = null;
                    if (assistant!= null)
                        row = Table.getRowAt(i);


                    ProperCRLInfo properCRLInfo =
                        new ProperCRLInfo(x509cert,
                                1,
                                false,
                                nowDate		  // reference time for
                                );	  		// determining proper CRL


                    // loading proper CRL
                    LOGGER.info("Loading CRL "+properCRLInfo+" ...");

                    X509CRL x509crl = null;
                    try {

                        if (row != null)
                            {
                            // CDP row assignment
                            if (UTIL_.Empty(row.getCellValueAtAsString(2)))
                                {
                                // An empty column 2 means the certificate has no CDP of its own.
                                // The URL registered for its issuer by handleCRLURIs is used
                                // instead, if there is one.
                                X509Certificate cert = (X509Certificate)row.getCellValueAt(1);
                                String x509issuername = cert.getIssuerX500Principal().getName();
                                String crluri = DefaultCRLAccessHelper.GetCRLURL(x509issuername);
                                if (!UTIL_.Empty(crluri))
                                    row.setCellValueAt(2, crluri);
                                }

                                row.setCellValueAt(0, CRL_LOADING);  // loading..
                                modifyTableRow(row,i);
                            }

                        // Only CRLException is handled here. Any other exception leaves run() and
                        // skips the remaining certificates.
                        x509crl = properCRL(properCRLInfo);
                        LOGGER.info("CRL successfully loaded: "+
                            Util.CRLDescription(x509crl));

                        if (row != null)
                            {
                            row.setCellValueAt(0, CRL_LOADED);  // Loaded !!!
                            // Column 2 now holds the CRL object instead of the URL string, and the
                            // renderer shows its validity period.
                            row.setCellValueAt(2, x509crl);
                            modifyTableRow(row,i);
                            }

                    } catch (CRLException e) {
                        LOGGER.info("Unable to load CRL: "+e.getMessage());

                        if (row != null)
                            {
                            row.setCellValueAt(0, CRL_DOWNLOAD_ERROR);  // Not loaded
                            row.setCellValueAt(2, null);
                            modifyTableRow(row,i);
                            }

                        }

                    } // for..


                if (assistant != null)
                    {
                    // With autohide the dialog closes itself once every row is done. Otherwise the
                    // user has to press NextButton.
                    if (autohide)
                        Dialog.setVisible(false);
                    else
                        {
                        Dialog.toFront();
                        NextButton.setVisible(true);
                        NextButton.requestFocusInWindow();
                        }
                    }

                } // run...
            };

            // Without an assistant the load runs in the caller's thread and touches none of the
            // GUI fields.
            if (assistant != null)
                {
                // With an assistant, loading runs on a separate thread while the caller shows the
                // dialog, which createGUI built as modal.
                final Thread t = new Thread(r);
                // NextButton stays hidden while loading. The end of run() shows it again unless
                // autohide is set.
                NextButton.setVisible(false);
                // Loading starts once the dialog has opened.
                Dialog.addWindowListener(new WindowAdapter() {
                    public void windowOpened(WindowEvent e) {
                        t.start();
                        }
                    });
                SwingHelper.SetVisible(Dialog,true);
                }
            else
                r.run();



    } // getProperCRLs... ---------------------------------------------


    /**
     * index is the position of the row in Table, the same as the position of its certificate in
     * v2.
     */
    protected void modifyTableRow(final SqlRow row, final int index)
        {
        Runnable r = new Runnable() {
            public void run() {
                Table.modifyRow(row,index);
                }
            };
            SwingHelper.RunOnEventDispatchThread(r);
        }


    /**
     * Creates and loads CRLs, if possible (if URL found in certificates).
     * Uses the trust anchor, intermediate and end-entity certificates
     * as starting points.
     * 
     */
    public void getFreshestCRLs() throws LoginException
        {
        getFreshestCRLs((Collection)null, (AppAssistant)null, false);
        }

    /**
     * Creates and loads freshest CRLs, if possible (if URL found in certificates).
     * Uses the trust anchor, intermediate and end-entity certificates
     * as starting points.
     * 
     * @param assistant AppAssistant for progress display
     */
    public void getFreshestCRLs(final AppAssistant assistant) throws LoginException
        {
        getFreshestCRLs((Collection)null, assistant, false);
        }

    /**
     * Creates and loads freshest CRLs for a certain Collection of certificates, 
     * if possible (if URL found in certificates).
     * Uses the certificate collection as starting point.
     *
     * @param c  the Collection of X509Certificate objects
     * @param assistant AppAssistant for progress display
     * @param autohide the GUI window closing way
     */
    public void getFreshestCRLs(
            final Collection c, final AppAssistant assistant,
            final boolean autohide)
            throws LoginException
        {
        Vector v = new Vector();
        Object o;
        X509Certificate x509cert;
        if (c==null)
            {
            v.addAll(Control.serviceGetTrustAnchorRegistry().getAll());
            v.addAll(Control.serviceGetIntermediateCertRegistry().getAll());
            v.addAll(Control.serviceGetOtherEECertRegistry().getAll());
            v.addAll(Control.serviceGetPersonalEECertRegistry().getAll());
            }
        else
            v.addAll(c);


        // a distinguished array of TrustAnchor/certs
        Vector v2 = new Vector();

        // checking doubles
        String key;
        String cdp;
        SortedSet HashSet  = new TreeSet();	// certificate SHA1 fingerprints or issuer names
        SortedSet HashSet2 = new TreeSet();	// CRL URLs
        Iterator i = v.iterator();
        while (i.hasNext())
            {
            o = i.next();
            x509cert = null;
            if (o instanceof TrustAnchor)
                x509cert = ((TrustAnchor)o).getTrustedCert();
            else
                x509cert = (X509Certificate)o;

            // checking doubles: first try issuer-name
            key = x509cert.getIssuerX500Principal().getName();

            // compute fingerprint...
            try {
                key = CommonUtils.GetSHA1FingerPrint(x509cert);
                }
            catch (NoSuchAlgorithmException e) {}
            catch (CertificateEncodingException e) {}

            // use the first CRL distribution point of the certificate
            cdp = new String();
            StringBuffer sb = new StringBuffer();
            String[] uris = Util.GetCRLDistributionPoints(x509cert,sb);
            if (uris.length > 0)
                cdp = uris[0];

             // deduplicate by CRL URL
            if (!UTIL_.Empty(cdp))
                {
                if (!HashSet2.contains(cdp))
                    {
                    HashSet2.add(cdp);	// this is checked
                    v2.add(x509cert);	// good one !
                    }
                continue;
                }

            // have not found cdp
            if (!HashSet.contains(key))
                {
                HashSet.add(key);	// this is checked
                v2.add(x509cert);	// good one !
                }

            } // while...
        if (v2.size()==0)
            return;

        // GUI
        if (assistant != null)
            {
            Runnable r2 = new Runnable()
                {
                public void run() 
                    {
                    createGUI(v2,assistant,
                        assistant.translateIt("Legfrissebb visszavonási listák letöltése"));
                    }
                };
            SwingHelper.RunOnEventDispatchThread(r2);
            }


        // Loading CRLs
        Runnable r = new Runnable()
            {
            public void run() {

                // register CRL URLs of the configured CDP list
                handleCRLURIs();

                initLoadFreshestCRLs(v2);


                // Loading freshest CRLs
                int n = v2.size();
                Object o;
                X509Certificate x509cert;
                Date nowDate = new Date();
                for (int i=0;i<n;i++)
                    {
                    o = v2.elementAt(i);
                    x509cert = null;
                    if (o instanceof TrustAnchor)
                        x509cert = ((TrustAnchor)o).getTrustedCert();
                    else
                        x509cert = (X509Certificate)o;

                    SqlRow row = null;
                    if (assistant!= null)
                        row = Table.getRowAt(i);


                    // loading freshest CRL
                    LOGGER.info("Loading freshest CRL for "
                                +Util.CertificateDescription(x509cert)+" ...");

                    X509CRL x509crl = null;
                    try {

                        if (row != null)
                            {
                            // CDP row assignment
                            if (UTIL_.Empty(row.getCellValueAtAsString(2)))
                                {
                                X509Certificate cert = (X509Certificate)row.getCellValueAt(1);
                                String x509issuername = cert.getIssuerX500Principal().getName();
                                String crluri = DefaultCRLAccessHelper.GetCRLURL(x509issuername);
                                if (!UTIL_.Empty(crluri))
                                    row.setCellValueAt(2, crluri);
                                }

                                row.setCellValueAt(0, CRL_LOADING);  // loading..
                                modifyTableRow(row,i);
                            }

                        // A null result counts as a download error without any exception being
                        // thrown.
                        x509crl = DefaultCRLAccessHelper2.LoadFreshestCRL(x509cert);
                        if (x509crl != null)
                            LOGGER.info("Freshest CRL successfully loaded: "+
                                Util.CRLDescription(x509crl));

                        // adding the "freshest" CRL to registry
                        if (x509crl != null)
                            addCRLtoRegistry(x509crl);

                        if (row != null)
                            {
                            if (x509crl != null)
                                {
                                row.setCellValueAt(0, CRL_LOADED);  // Loaded !!!
                                row.setCellValueAt(2, x509crl);
                                modifyTableRow(row,i);
                                }
                            else
                                {
                                row.setCellValueAt(0, CRL_DOWNLOAD_ERROR);  // Not loaded
                                row.setCellValueAt(2, null);
                                modifyTableRow(row,i);
                                }
                            }

                    } catch (CRLException e) {
                        // This catch covers both LoadFreshestCRL and addCRLtoRegistry, so a CRL
                        // that loaded but failed to register also shows as an error.
                        LOGGER.info("Unable to store CRL: "+e.getMessage());

                        if (row != null)
                            {
                            row.setCellValueAt(0, CRL_DOWNLOAD_ERROR);  // Not loaded
                            row.setCellValueAt(2, null);
                            modifyTableRow(row,i);
                            }

                        }

                    } // for..


                if (assistant != null)
                    {
                    if (autohide)
                        Dialog.setVisible(false);
                    else
                        {
                        Dialog.toFront();
                        NextButton.setVisible(true);
                        NextButton.requestFocusInWindow();
                        }
                    }

                } // run...
            };

            if (assistant != null)
                {
                final Thread t = new Thread(r);
                NextButton.setVisible(false);
                // Loading starts once the dialog has opened.
                Dialog.addWindowListener(new WindowAdapter() {
                    public void windowOpened(WindowEvent e) {
                        t.start();
                        }
                    });
                SwingHelper.SetVisible(Dialog,true);
                }
            else
                r.run();
    }

    
    
    

    /**
     * Loading freshest CRLs for a certain Collection of certificates, 
     * if possible (if URL found in certificates).
     * Uses the certificate collection as starting point.
     *
     * @param c  the Collection of X509Certificate objects
     */
    public void getFreshestCRLs(Collection c) throws LoginException
        {
        // Unlike the three-argument form, this builds no table and calls neither handleCRLURIs nor
        // initLoadFreshestCRLs.
        if (c==null)
            return;
        if (c.size()==0)
            return;
    
        Vector v = new Vector();
    
        v.addAll(c);

        
        // a distinguished array of TrustAnchor/certs
        Vector v2 = new Vector();

        // checking doubles
        String key;
        String cdp;
        SortedSet HashSet  = new TreeSet();	// certificate SHA1 fingerprints or issuer names
        SortedSet HashSet2 = new TreeSet();	// CRL URLs
        Iterator i = v.iterator();
        Object o;
        X509Certificate x509cert;
        while (i.hasNext())
            {
            o = i.next();
            x509cert = null;
            if (o instanceof TrustAnchor)
                x509cert = ((TrustAnchor)o).getTrustedCert();
            else
                x509cert = (X509Certificate)o;

            // checking doubles: first try issuer-name
            key = x509cert.getIssuerX500Principal().getName();

            // compute fingerprint...
            try {
                key = CommonUtils.GetSHA1FingerPrint(x509cert);
                }
            catch (NoSuchAlgorithmException e) {}
            catch (CertificateEncodingException e) {}

            // use the first CRL distribution point of the certificate
            cdp = new String();
            StringBuffer sb = new StringBuffer();
            String[] uris = Util.GetCRLDistributionPoints(x509cert,sb);
            if (uris.length > 0)
                cdp = uris[0];

             // deduplicate by CRL URL
            if (!UTIL_.Empty(cdp))
                {
                if (!HashSet2.contains(cdp))
                    {
                    HashSet2.add(cdp);	// this is checked
                    v2.add(x509cert);	// good one !
                    }
                continue;
                }

            // have not found cdp
            if (!HashSet.contains(key))
                {
                HashSet.add(key);	// this is checked
                v2.add(x509cert);	// good one !
                }

            } // while...
        // Only the deduplicated certificates are loaded, one after another in the caller's thread.
        if (v2.size()==0)
            return;


        // Loading freshest CRLs into the CRL Registry
        int n = v2.size();
        Date nowDate = new Date();
        for (int i_2=0;i_2<n;i_2++)
            {
            o = v2.elementAt(i_2);
            x509cert = null;
            if (o instanceof TrustAnchor)
                x509cert = ((TrustAnchor)o).getTrustedCert();
            else
                x509cert = (X509Certificate)o;


            // loading freshest CRL
            LOGGER.info("Loading freshest CRL for "
                        +Util.CertificateDescription(x509cert)+" ...");

            X509CRL x509crl = null;
            try {

                x509crl = DefaultCRLAccessHelper2.LoadFreshestCRL(x509cert);

                if (x509crl != null)
                    LOGGER.info("Freshest CRL successfully loaded: "+
                        Util.CRLDescription(x509crl));

                // adding the "freshest" CRL to registry
                if (x509crl != null)
                    addCRLtoRegistry(x509crl);


            } catch (CRLException e) {
                LOGGER.info("Unable to store CRL: "+e.getMessage());
                }

            } // for..
    }
    



    /**
     * Downloads the CRLs of the configured CDP list and registers
     * each URL for the issuer of the downloaded CRL.
     */
    protected void handleCRLURIs()
        {
        // The issuer-to-URL map is cleared only when a CDP list is configured. With no list,
        // earlier mappings stay in place.
        if (CDPList != null && CDPList.size() != 0)
            {
            ISSUERNAME_2_CRLURL.clear();
            Iterator it = CDPList.iterator();
            while (it.hasNext())
                {
                String crluri = (String)it.next();
                LOGGER.info("Requesting CRL from "+crluri+" ...");
                try {
                    // A failing URL is logged and skipped, and the remaining URLs are still tried.
                    // Each URL is registered under the issuer of the CRL it returned, not under
                    // any certificate.
                    X509CRL x509crl = LoadCRLFromURL(crluri);
                    LOGGER.info("Got CRL: "+Util.CRLDescription(x509crl));
                    String x509issuername = x509crl.getIssuerX500Principal().getName();
                    AddCRLURL(x509issuername, crluri);
                    LOGGER.info("URL "+crluri+" registered for issuer: "+x509issuername);
                    }
                catch (Exception e)
                    {
                    LOGGER.info("Unable to download CRL from "+crluri+", "+e.getMessage());
                    }
                }
            }
        }

    /**
     * Called before loading CRLs.
     * By default it does nothing.
     *
     * Override it in subclasses if necessary.
     *
     * @param v Vector of TrustAnchor/X509Certificate items
     */
    protected void initLoadFreshestCRLs(Vector v)
        {
        }

    // simple GUI
    protected void createGUI(Vector v,
            AppAssistant assistant,    // App and I18N assistant
            String translatedtitle)
        {
        // modal dialog to show
        int X = 80;		// Size percentage values
        int Y = 60;



        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();

        // Table columns description
        String[] columnnames = new String[3];
        columnnames[0] = assistant.translateIt("letöltés");
        columnnames[1] = assistant.translateIt("kibocsátó");
        columnnames[2] = assistant.translateIt("érvényesség");

        // Column Size table
        int[] columnwidths = new int[3];
        // The three widths sum to 100.
        columnwidths[0] = 5;
        columnwidths[1] = 65;
        columnwidths[2] = 30;
        Table = new Table2(columnnames,columnwidths,assistant.getApp());
        Table.enableColumnVisibilityGUI(false);	// no column visibility handler

        // TableHolderPanel
        TableHolderPanel = new JPanel(new java.awt.BorderLayout());
        Table.setTableHolderPanel(TableHolderPanel);
        Table.enableColumnVisibilityGUI(false);
        Table.setSortingEnabled(true);
        Table.setParentFrame(assistant.getApp().getFrame());


        // One renderer instance serves all three columns and dispatches on the real column index.
        TCR tcr = new TCR(this,assistant);
        TableColumnModel tcm = Table.getColumnModel();
        for (int i=0;i<tcm.getColumnCount();i++)
            tcm.getColumn(i).setCellRenderer(tcr);


        Dialog = new JDialog(assistant.getApp().getFrame(),true);
        // The window's close button does nothing, so the dialog closes only through NextButton or
        // autohide.
        Dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        if (translatedtitle != null)
            Dialog.setTitle(translatedtitle);
        else
            Dialog.setTitle(assistant.translateIt(
                "Visszavonási listák letöltése"));

        Dialog.getContentPane().setLayout(new BorderLayout());


        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(GUI_.GetEmptyBorder());
        panel.add(TableHolderPanel,BorderLayout.CENTER);
        JScrollPane scroll = new JScrollPane(Table);
        TableHolderPanel.add(scroll, BorderLayout.CENTER);



        Dialog.getContentPane().add(		// message panel
            panel,BorderLayout.CENTER);

        ButtonPanel buttonpanel = new ButtonPanel();
        NextButton = ButtonFactory.CreateButton(ButtonFactory.NEXT,
            assistant.getApp(),
            "tovább",
            "folytatás a következő lépéssel",
            "hu.telvilia.cryptosigno.app.common.config.CRLHelper#NextButton");
        NextButton.setMnemonic(KeyEvent.VK_T);
        buttonpanel.add(NextButton);
        NextButton.addActionListener(
            new ActionListener()
                {
                public void actionPerformed(ActionEvent e)
                    {
                    Dialog.setVisible(false);
                    }
                });
        Dialog.getContentPane().add(		// ButtonPanel
            buttonpanel,BorderLayout.SOUTH);

        Dialog.pack();

        // Window resize
        // width is 80% of the screen, limited by the frame width
        int x = screensize.width * X/100;
        // Width is 80% of the screen, capped at 90% of the frame width, or at 640 when there is no
        // frame. For example, 1366*80/100 = 1092 is reduced to 1080 with a 1200-wide frame.
        if (assistant.getApp().getFrame() != null)
            {
            int max = (int)(0.90 * assistant.getApp().getFrame().getSize().width);
            if (x > max)
                x = max;
            }
        else if (x > 640)
            x = 640;

        // Height is 60% of the screen with no cap, for example 1080*60/100 = 648.
        int y = screensize.height * Y/100;
        Dimension d = new Dimension(x,y);

        Dialog.pack();
        // The explicit size replaces the size chosen by pack().
        Dialog.setSize(d);
        Dialog.setLocationRelativeTo(assistant.getApp().getFrame());


        // Fill up CRLTable
        int n = v.size();
        Vector data = new Vector();
        Object o;
        X509Certificate x509cert;
        String cdp;
        SqlRow row;
        for (int i=0;i<n;i++)
            {
            o = v.elementAt(i);
            x509cert = null;
            if (o instanceof TrustAnchor)
                x509cert = ((TrustAnchor)o).getTrustedCert();
            else
                x509cert = (X509Certificate)o;

            // determine cdp with first element
            cdp = new String();
            StringBuffer sb = new StringBuffer();
            String[] uris = Util.GetCRLDistributionPoints(x509cert,sb);
            if (uris.length > 0)
                cdp = uris[0];

            // Cell order must stay status, certificate, CDP. The loading loops and the renderer
            // address them as columns 0, 1 and 2.
            row = new SqlRow(i);


            // Results:
            // row cell content
            // later to update dynamically
            // empty
            row.addElement(new String());
            row.addElement(x509cert);	// mapping to column index 1
            // Column 2 starts as the first CDP, or as an empty string when the certificate has
            // none.
            row.addElement(cdp);

            // add to table data
            data.addElement(row);
            }

        Table.updateData(data,TableHolderPanel);
    }

    // renders the download status, issuer and CRL validity columns
    protected static class TCR extends TableCellRenderer
        {
        ImageIcon LoadingIcon;
        ImageIcon LoadedIcon;
        ImageIcon DownloadErrorIcon;
        AppAssistant Assistant;
        private final CRLHelper owner;

        protected TCR(CRLHelper owner, AppAssistant assistant)
            {
            this.owner = owner;
            LoadingIcon = assistant.loadImageIcon(
                   "telvilia/medias/images/gui/ButtonFactory/refresh_rollover.gif","");
            LoadedIcon  = assistant.loadImageIcon(
                   "telvilia/medias/images/gui/ButtonFactory/start.gif","");
            DownloadErrorIcon  = assistant.loadImageIcon(
                   "telvilia/medias/images/gui/ButtonFactory/cancel.gif","");
            Assistant = assistant;
            }

        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
            {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JLabel label = (JLabel)c;
            // The icon is cleared first because the superclass component may be reused for other
            // cells, and an earlier icon would otherwise remain.
            label.setIcon(null);

            // The real column index keeps the status, issuer and validity logic tied to the model
            // column even if the visible order differs.
            int colindex = ((Table2)table).getRealColumnIndex(column);
            X509Certificate x509cert = (X509Certificate)((Table2)table).getCellValueAt(row,1);

            String cdp = "";	// CRL download point
            try {
                // Any failure while reading the CDP leaves cdp as an empty string, so the tooltip
                // is simply empty.
                String[] uris = Util.GetCRLDistributionPoints(x509cert,null);
                if (uris.length>0)
                    cdp = uris[0];
                }
            catch (Exception e) {}


            if (colindex==0)	// Status
                {
                // Column 0 must hold a String. Any other value throws ClassCastException, and a
                // null value throws NullPointerException on the equals calls below.
                String s = (String)value;
                if (s.equals(CRL_LOADING))
                    {
                    label.setText("");
                    label.setIcon(LoadingIcon);
                    }
                else if (s.equals(CRL_LOADED))
                    {
                    label.setText("");
                    label.setIcon(LoadedIcon);
                    }
                else if (s.equals(CRL_DOWNLOAD_ERROR))
                    {
                    label.setText("");
                    label.setIcon(DownloadErrorIcon);
                    }
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setHorizontalTextPosition(JLabel.CENTER);

                String tooltip = cdp;
                label.setToolTipText(tooltip);
                }
            else if (colindex==1)
                {
                if (value!=null && value instanceof X509Certificate)
                    {
                    x509cert = (X509Certificate)value;
                    label.setText(CommonUtils.X509IssuerName2XMLString(x509cert));
                    label.setHorizontalAlignment(JLabel.LEFT);
                    label.setHorizontalTextPosition(JLabel.LEFT);



                    StringBuffer sb = new StringBuffer();
                    sb.append(Util.FormatDate(x509cert.getNotBefore()));
                    sb.append(" - ");
                    sb.append(Util.FormatDate(x509cert.getNotAfter()));

                    StringBuffer sb_title = new StringBuffer();
                        Object[] args = new Object[] {
                            CommonUtils.X509IssuerName2XMLString(x509cert)
                            };
                    sb_title.append(XMLTreeViewerPanel.TruncateLine(
                        Assistant.translateIt("Visszavonási lista kibocsátó: {0}",args)));

                    StringBuffer sb_msg = new StringBuffer();
                        // Each translated message below picks its own placeholder from this one
                        // array, so the indices 0 to 4 must match these positions.
                        args = new Object[] {
                            cdp,				// 0
                            CommonUtils.X509SubjectName2XMLString(x509cert),	// 1
                            CommonUtils.X509IssuerName2XMLString(x509cert),	// 2
                            ""+x509cert.getSerialNumber(),	// 3
                            sb.toString()		// 4
                            };
                    sb_msg.append(Assistant.translateIt("Visszavonási lista elérhetősége: {0}",args));
                    sb_msg.append("| |");
                    sb_msg.append("<U>");
                    sb_msg.append(Assistant.translateIt(
                        "A tanúsítvány, amely miatt a visszavonási lista szükséges:"));
                    sb_msg.append("</U>");
                    sb_msg.append("|");

                    sb_msg.append(XMLTreeViewerPanel.TruncateLine(
                        Assistant.translateIt("Tanúsítvány tulajdonosa: {1}",args)));
                    sb_msg.append("|");
                    sb_msg.append(XMLTreeViewerPanel.TruncateLine(
                        Assistant.translateIt("Tanúsítvány kibocsátója: {2}",args)));
                    sb_msg.append("|");
                    sb_msg.append(XMLTreeViewerPanel.TruncateLine(
                        Assistant.translateIt("Sorozatszáma: {3}",args)));
                    sb_msg.append("|");
                    sb_msg.append(XMLTreeViewerPanel.TruncateLine(
                        Assistant.translateIt("Érvényessége: {4}",args)));
                    sb_msg.append("|");


                    GUI_.SetHtmlTooltip(label, sb_title.toString(), sb_msg.toString());

                    }
                }
            else if (colindex==2)
                {
                // Text and tooltip are set only once the cell holds a CRL. A URL string still in
                // the cell keeps whatever the superclass rendered.
                if (value!=null && value instanceof X509CRL)
                    {
                    X509CRL x509crl = (X509CRL)value;

                    StringBuffer sb = new StringBuffer();
                    sb.append(Util.FormatDate(x509crl.getThisUpdate()));
                    sb.append(" - ");
                    sb.append(Util.FormatDate(x509crl.getNextUpdate()));

                    label.setText(sb.toString());
                    label.setToolTipText(XMLTreeViewerPanel.CreateHtmlToolTip(
                                        x509crl,
                                        Assistant.getApp()));

                    }
                label.setHorizontalAlignment(JLabel.LEFT);
                label.setHorizontalTextPosition(JLabel.LEFT);
                }

            return label;
            }
        }


    /**
     * Override it in subclass !
     * @param filename store to this file
     * @param x509crl  X509CRL
     */
    public abstract void saveCRLtoFile(String filename, X509CRL x509crl);

    /**
     * Callback
     * @param flag the callback flag
     * @param msg  description
     */
    public void callback(int flag, String msg)
        {
        }


    /**
     * Callback; stores added CRLs to file.
     * @param flag the callback flag
     * @param msg  description
     * @param obj  some auxiliary information
     */
    public void callback(int flag, String msg, Object obj)
        {
        // Only the registry's added-CRL notification with flag 2 and an X509CRL payload is saved.
        // All other callbacks are ignored.
        if (flag == 2
            && "CRL added".equals(msg)
            && obj instanceof X509CRL)
            {
            X509CRL x509crl = (X509CRL)obj;

            // store to file
            String filename = CommonUtils.CreateFileNameForCRL(x509crl);
            saveCRLtoFile(filename, x509crl);

            }
        }

	}	// CRLHelper
