/*
 * Groups three certificate registry panels (root, intermediate and end certificates) as tabs,
 * keyed by the strings "ROOT", "INTERMED" and "END", and routes requests to them. A panel counts
 * as visible only while its tab is in the pane, and most methods skip panels whose tab has been
 * removed. The panels are linked through property-change events, so adding or removing a
 * certificate in one panel reloads the others. Selection, reloading, close-button listeners and
 * the read-only flag are passed on to the three panels.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.X509Certificate;
import java.util.Vector;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.TabPanel;

public class CertDatabaseRegistryTabPanel extends TabPanel implements CertRegistryTabPanel, PropertyChangeListener{

	protected ConfigManager3 ConfigManager;
	protected RootCertificateDatabaseRegistryPanel RootCertRegistryPanel;
	protected IntermedCertificateDatabaseRegistryPanel IntermedCertRegistryPanel;
	protected EndCertificateDatabaseRegistryPanel EndCertRegistryPanel;

    /**
     * Created lazily by addCloseButtonActionListener, so it stays null until the first listener is
     * registered.
     */
    private Vector CloseButtonActionListeners;
    protected boolean ReadOnly;


    public CertDatabaseRegistryTabPanel(ConfigManager3 cfgman) {
    	this(cfgman, false);
    }

	/**
	 * 
	 * @param cfgman
	 * @param ascfirst ha true, ROOT, INTERMED, END tabok sorrendje, ha fl, END, INTERMED, ROOT a sorrend
	 */
	public CertDatabaseRegistryTabPanel(ConfigManager3 cfgman, boolean ascfirst){
		super(cfgman.getAssistant().getApp());
		ConfigManager = cfgman;
        cfgman.getAssistant();

		// The panel headers are hidden because the tab titles already label each panel. This panel
		// listens to each of them so propagateChange can react to their certificate changes.
		EndCertRegistryPanel = new EndCertificateDatabaseRegistryPanel(cfgman);
		EndCertRegistryPanel.getHeaderPanel().setVisible(false);
		EndCertRegistryPanel.addPropertyChangeListener(this);
		IntermedCertRegistryPanel = new IntermedCertificateDatabaseRegistryPanel(cfgman);
		IntermedCertRegistryPanel.getHeaderPanel().setVisible(false);
		IntermedCertRegistryPanel.addPropertyChangeListener(this);
		RootCertRegistryPanel = new RootCertificateDatabaseRegistryPanel(cfgman);
		RootCertRegistryPanel.getHeaderPanel().setVisible(false);
		RootCertRegistryPanel.addPropertyChangeListener(this);

		// With ascfirst true the tab order is ROOT, INTERMED, END; otherwise it is END, INTERMED,
		// ROOT.
		if (ascfirst)
		{
	        addTab(getTitleOf("ROOT"), RootCertRegistryPanel);
	        addTab(getTitleOf("INTERMED"), IntermedCertRegistryPanel);
	        addTab(getTitleOf("END"), EndCertRegistryPanel);
		} else {
			addTab(getTitleOf("END"), EndCertRegistryPanel);
	        addTab(getTitleOf("INTERMED"), IntermedCertRegistryPanel);
	        addTab(getTitleOf("ROOT"), RootCertRegistryPanel);
		}
        // Only this panel's own field is set here. The three child panels keep the read-only state
        // from their constructors until setReadOnly is called.
        ReadOnly=true;

	}

	/**
	 * Visszaadja az aktuális CertificateRegistryPanel-t. 
	 * @param which lehetséges értékek: "ROOT", "INTERMED", "END".
	 * @return null ha nem megfelelő az érték
	 */
	public AbstractCertificateRegistryPanel getCertificateRegistryPanel(String which)
	{
		// Any value other than the three keys falls through and returns null.
		AbstractCertificateRegistryPanel cregp = null;
		
		if ("ROOT".equals(which))
			cregp = getRootCertRegistryPanel();
		else if ("INTERMED".equals(which))
			cregp = getIntermedCertRegistryPanel();
		else if ("END".equals(which))
			cregp = getEndCertRegistryPanel();
		return cregp;
	}
	/**
	 * Visszaadja az adott Tab indexét a TabbedPane-en belül. 
	 * @param which lehetséges értékek: "ROOT", "INTERMED", "END".
	 * @return -1 ha nem megfelelő az érték
	 */
	public int getTabIndexOf(String which)
	{
		// indexOfComponent gives -1 when the panel's tab has been removed, so -1 also means a
		// known panel that is hidden, not only an unknown key.
		int idx = -1;
		if ("ROOT".equals(which))
			idx =  this.indexOfComponent(RootCertRegistryPanel);
		else if ("INTERMED".equals(which))
			idx = this.indexOfComponent(IntermedCertRegistryPanel);
		else if ("END".equals(which))
			idx = this.indexOfComponent(EndCertRegistryPanel);
		
		return idx;
	}
	

	/**
	 * Be- vagy eltünteti az adott CertificateRegistryPanel-t tartalmazó Tab-ot a TabbedPane-en.
	 * @param which lehetséges értékek: "ROOT", "INTERMED", "END".
	 * @param flag ha true, a CertificateRegistryPanel benne lesz a TabbedPane-ben.
	 */
	public void setTabVisibility(String which, boolean flag) throws java.lang.IndexOutOfBoundsException
	{
		Component compo=getCertificateRegistryPanel(which);
		String titleto = getTitleOf(which);
		int idxOfTabtoRE = getTabIndexOf(which);
		// A tab that is shown again goes at the end of the pane, so the order can differ from the
		// one set by the constructor. Asking for an already present tab, or removing an absent
		// one, does nothing.
		if(flag)
		{
			if(idxOfTabtoRE==-1) //ha még nincs ilyen tab
			{
				this.addTab(titleto, compo);
			}
		} else {
			if(idxOfTabtoRE>-1) //ha már van ilyen tab
			{
				// The panel object stays in its field after removal, so it can be added back later
				// with its state intact.
				this.removeTabAt(idxOfTabtoRE);
			}
		}
	}
	

	public boolean isTabVisible(String which)
	{
		boolean retval = false;
		int idxOfTabtoRE = getTabIndexOf(which);
		if(idxOfTabtoRE>-1) //ha már van ilyen tab
			retval = true;
		
		return retval;
	}


	/**
	 * Panels are tried in ROOT, INTERMED, END order, and hidden panels are skipped. The first
	 * panel that ends up with a non-null selection gets its tab selected, and the search stops
	 * there. For example, if the fingerprint matches both the intermediate and the end panel, the
	 * INTERMED tab is chosen and the end panel is never asked.
	 */
	public void setSelectedCertificate(String certsha1fingerprint)
	{
		if (isTabVisible("ROOT"))
		{
			RootCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (RootCertRegistryPanel.getSelectedCertificate() != null)
			{
				this.setSelectedIndex(getTabIndexOf("ROOT"));
				return;
			}
		}
		if (isTabVisible("INTERMED"))
		{
			
			IntermedCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (IntermedCertRegistryPanel.getSelectedCertificate() != null)
			{
				this.setSelectedIndex(getTabIndexOf("INTERMED"));
				return;
			}
		}
		if (isTabVisible("END"))
		{
			EndCertRegistryPanel.setSelectedCertificate(certsha1fingerprint);
			if (EndCertRegistryPanel.getSelectedCertificate() != null)
			{
				this.setSelectedIndex(getTabIndexOf("END"));
				return;
			}
		}
	}
	
	/**
	 * Uses the same ROOT, INTERMED, END search as the fingerprint overload, but matches on the
	 * certificate object.
	 */
	public void setSelectedCertificate(X509Certificate cert)
    {
		if (isTabVisible("ROOT"))
		{
			RootCertRegistryPanel.setSelectedCertificate(cert);
			if (RootCertRegistryPanel.getSelectedCertificate() != null)
			{
			    this.setSelectedIndex(getTabIndexOf("ROOT"));
				return;
			}
		}
		if (isTabVisible("INTERMED"))
		{
			IntermedCertRegistryPanel.setSelectedCertificate(cert);
			if (IntermedCertRegistryPanel.getSelectedCertificate() != null)
			{
				this.setSelectedIndex(getTabIndexOf("INTERMED"));
				return;
			}
		}
		if (isTabVisible("END"))
		{
			EndCertRegistryPanel.setSelectedCertificate(cert);
			if (EndCertRegistryPanel.getSelectedCertificate() != null)
			{
				this.setSelectedIndex(getTabIndexOf("END"));
				return;
			}
		}
    }

	protected String getTitleOf(String which)
	{
		// An unknown key gives an empty title.
		String title="";
        AppAssistant assistant = ConfigManager.getAssistant();

		if ("ROOT".equals(which))
			title += assistant.translateIt("Gyökér tanúsítványok");
		else if ("INTERMED".equals(which))
			title += assistant.translateIt("Közbenső tanúsítványok");
		else if ("END".equals(which))
			title += assistant.translateIt("Végtanúsítványok");
		
		return title;
	}
	
	protected RootCertificateDatabaseRegistryPanel getRootCertRegistryPanel()
	{
		return RootCertRegistryPanel;
	}
	protected IntermedCertificateDatabaseRegistryPanel getIntermedCertRegistryPanel(){
		return IntermedCertRegistryPanel;
	}
	protected EndCertificateDatabaseRegistryPanel getEndCertRegistryPanel(){
		return EndCertRegistryPanel;
	}

	
	/**
	 * The source panel comes in as the event's old value. Only the other visible panels are
	 * reloaded, and the source is not. For example, CERT_ADDED from the root panel reloads the
	 * intermediate and end panels if their tabs are present.
	 */
	public void propertyChange(PropertyChangeEvent arg) {
		if ("CERT_ADDED".equals(arg.getPropertyName()) || "CERT_REMOVED".equals(arg.getPropertyName())) {
			if (arg.getOldValue() instanceof RootCertificateDatabaseRegistryPanel)
			{
				
				if (isTabVisible("INTERMED"))
					IntermedCertRegistryPanel.doLoadTable();
				if (isTabVisible("END"))
					EndCertRegistryPanel.doLoadTable();
			}
			else if (arg.getOldValue() instanceof IntermedCertificateDatabaseRegistryPanel)
			{
				if (isTabVisible("ROOT"))
					RootCertRegistryPanel.doLoadTable();
				if (isTabVisible("END"))
					EndCertRegistryPanel.doLoadTable();
			}
			else if (arg.getOldValue() instanceof EndCertificateDatabaseRegistryPanel)
			{
				if (isTabVisible("ROOT"))
					RootCertRegistryPanel.doLoadTable();
				if (isTabVisible("INTERMED"))
					IntermedCertRegistryPanel.doLoadTable();
			}
		}
	}

    /**
     * Do a notification that the panel is showed
     */
    public void notifyShowed(){

    	// Starts the background reload in doLoadTable, so showing the panel does not wait for the
    	// tables to load.
    	doLoadTable();
    }
    
	public void doLoadTable()
	{
		// Loading runs on a new thread, and this method returns right away. Any throwable is
		// passed to the root panel's config manager with this panel as the parent component.
		Runnable r=new Runnable()
		{

			public void run()
			{
				try {
					
					if (isTabVisible("ROOT"))
						RootCertRegistryPanel._doLoadTable();
					if (isTabVisible("INTERMED"))
						IntermedCertRegistryPanel._doLoadTable();		
					if (isTabVisible("END"))
						EndCertRegistryPanel._doLoadTable();
				}
				catch (Throwable th){
					RootCertRegistryPanel.getConfigManager().handleThrowable(CertDatabaseRegistryTabPanel.this, th);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Does the same loading as doLoadTable, but on the caller's thread, and exceptions reach the
	 * caller.
	 */
	public void _doLoadTable() throws Exception {
		if (isTabVisible("ROOT"))
			RootCertRegistryPanel._doLoadTable();
		if (isTabVisible("INTERMED"))
			IntermedCertRegistryPanel._doLoadTable();		
		if (isTabVisible("END"))
			EndCertRegistryPanel._doLoadTable();
	}

	public void setCloseButtonVisible(boolean flag)
	{
		RootCertRegistryPanel.getCloseButton().setVisible(flag);
		IntermedCertRegistryPanel.getCloseButton().setVisible(flag);
		EndCertRegistryPanel.getCloseButton().setVisible(flag);
	}

    /**
     * get the CloseButtonActionListeners
     */
    public ActionListener[] getCloseButtonActionListeners() {
        int n;
        ActionListener[] actionlisteners;

        // When no listener was ever added, an empty array is returned rather than null.
        if(CloseButtonActionListeners == null) {
            return new ActionListener[0];
        }
        n = CloseButtonActionListeners.size();
        // The result is a new array, so changing it does not affect the registered listeners.
        actionlisteners = new ActionListener[n];
        for(int i=0; i<n; i++) {
            actionlisteners[i] = (ActionListener)CloseButtonActionListeners.elementAt(i);
        }
        return actionlisteners;
    }
    
    
	/**
	 * A null listener is ignored. Each listener is stored and attached to all three close buttons,
	 * and adding the same listener twice attaches it twice.
	 */
	public void addCloseButtonActionListener(ActionListener l) {
        if(l == null) {
            return;
        }
        if(CloseButtonActionListeners == null) {
            CloseButtonActionListeners = new Vector();
        }
        CloseButtonActionListeners.addElement(l);
        RootCertRegistryPanel.getCloseButton().addActionListener(l);
		IntermedCertRegistryPanel.getCloseButton().addActionListener(l);
		EndCertRegistryPanel.getCloseButton().addActionListener(l);
	}

	public Component getComponent() {
		return this;
	} 

    public boolean isReadOnly()
    {
    	return ReadOnly;
    } 
    
    /**
     * Passes the flag on to all three panels, hidden ones included, so a panel that is shown again
     * later has the same state.
     */
    public void setReadOnly(boolean flag)
    {
    	ReadOnly = flag;
    	RootCertRegistryPanel.setReadOnly(flag);
    	IntermedCertRegistryPanel.setReadOnly(flag);
    	EndCertRegistryPanel.setReadOnly(flag);
    }

}
