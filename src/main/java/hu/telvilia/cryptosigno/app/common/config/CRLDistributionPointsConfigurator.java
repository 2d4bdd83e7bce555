package hu.telvilia.cryptosigno.app.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * Configurator of the CRL distribution points.
 *
 */
@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class CRLDistributionPointsConfigurator extends AbstractConfigurator
{
    protected static Log LOGGER=LogFactory.getLog ("hu.telvilia.cryptosigno.app.common.config.CRLDistributionPointsConfigurator");

    // These ten keys are the full set of distribution points. getConfigEntries and CreateCDPList
    // each list them one by one, so a new key must be added in both places.
    public static final String CDP_1 = "CDP1", CDP_2 = "CDP2", CDP_3 = "CDP3", CDP_4 = "CDP4", CDP_5 = "CDP5", CDP_6 = "CDP6", CDP_7 = "CDP7", CDP_8 = "CDP8", CDP_9 = "CDP9", CDP_10 = "CDP10";

    /**
     *  Constructs the object.
     *  If this constructor is used, the default file config/cdps/config.cfg
     *  will be used for the configuration persistence.
     *
     * @param  app The parent application.
     */
    public CRLDistributionPointsConfigurator(App app)
    {
    	// This delegates with no config signer, through the three-argument constructor.
    	this(app, "config/cdps", "config.cfg");
    }


    /**
     *  Constructs the object.
     *
     * @param  app The parent application.
     * @param  subdir The subdirectory where the configuration is to be stored in the {@link #PRIVATE_DATA_DIR PrivateData} directory of the app.
     * @param  filename The name of the file in which the configuration is to be stored.
     * @exception  NullPointerException if filename or app is null.
     */
    public CRLDistributionPointsConfigurator(App app, String subdir, String filename)
        throws NullPointerException
    {
        this(app, subdir, filename, null);
    }


    /**
     *  Constructs the object, and specifies a config signer.
     *
     * @param  app The parent application.
     * @param  subdir The subdirectory where the configuration is to be stored in the {@link #PRIVATE_DATA_DIR PrivateData} directory of the app.
     * @param  filename The name of the file in which the configuration is to be stored.
     * @param configsigner the config signer
     * @exception  NullPointerException if filename or app is null.
     */
    public CRLDistributionPointsConfigurator(App app, String subdir, String filename, ConfigSigner configsigner)
        throws NullPointerException
    {
        // The superclass is set up with the signer before any field here is assigned. app and
        // filename must be non-null, but subdir may be null.
        this(configsigner);

            if (app == null)
            {
                throw new NullPointerException("null app");
            }
            if (filename == null)
            {
                throw new NullPointerException("null filename");
            }

            // Assistant must be assigned before the Runnable below runs, because
            // createSettingsPanel reads it.
            Assistant = app.getAssistant();
            SubDir = subdir;
	        FileName = filename;


        // Two separate panel instances are created, so SettingsPanel and ModalSettingsPanel never
        // share Swing components. Creating them is handed to the event dispatch thread.
        Runnable r = new Runnable() {
            public void run() {
            	SettingsPanel = CRLDistributionPointsConfigurator.this.createSettingsPanel();
            	ModalSettingsPanel = CRLDistributionPointsConfigurator.this.createSettingsPanel();
            }
        };
        SwingHelper.RunOnEventDispatchThread(r);
    }


    protected CRLDistributionPointsConfigurator(ConfigSigner configsigner) {
    	super(configsigner);
    }


	@Override
	/**
	 * Returns representations of the config entries.
	 *  @return  An instance of Vector.
	 */
    public Vector getConfigEntries()
    {
    	// The ten entries go into the Vector in order CDP1 to CDP10 and differ only in their key.
    	// All of them have the same title and label and a null third argument.
    	ConfigEntry configentry;
        Vector v = new Vector();

        getAssistant().getApp();

        configentry = new ConfigEntry(CDP_1, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_2, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_3, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_4, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_5, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_6, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_7, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_8, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_9, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        configentry = new ConfigEntry(CDP_10, Assistant.translateIt("CRL kibocsátási hely"), null);
        configentry.setLabelText(Assistant.translateIt("CRL kibocsátási pont:"));
        v.addElement(configentry);

        return v;
    }


	@Override
    public void furtherDefaultConfig(Properties props) throws NormalAppAlertException{
    }

	@Override
    public ConfigSettingsPanel createSettingsPanel(){
		return new ConfigSettingsPanel(this, Assistant.translateIt("CRL kibocsátási pontok"));
	}


	@Override
    public String getConfiguratorName()
    {
        return "CRLDistributionPointsConfigurator";
    }


	@Override
    public void checkConfig() throws NormalAppAlertException
    {
        // The message lists the missing-data section first, then two CRLFs, then the malformed
        // section. The exception is thrown only if some text was collected.
        StringBuffer missingdata_sb = new StringBuffer();
        StringBuffer malformed_sb = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        if (!UTIL_.Empty(missingdata_sb))
        {
            sb.append (Assistant.translateIt("A következő adatok megadása kötelező:"));
            sb.append (UTIL_.CRLF);
            sb.append (missingdata_sb);
        }

        if (!UTIL_.Empty(sb))
        {
            sb.append (UTIL_.CRLF);
            sb.append (UTIL_.CRLF);
        }

        if (!UTIL_.Empty(malformed_sb))
        {
            sb.append (Assistant.translateIt("A következő adatok megadása hibás:"));
            sb.append (UTIL_.CRLF);
            sb.append (malformed_sb);
        }

        if (!UTIL_.Empty(sb))
        {
            throw new NormalAppAlertException(sb.toString());
        }
    }

	   /**
     * Returns the list with  the CRL Distribution point

     * @return Returns the list with  the CRL Distribution point.
     */
    public List createCDPList()
    {
        // This works on this configurator's current Props.
        return CreateCDPList(Props);
    }



    /**
     * Returns the list with  the CRL Distribution point

     * @param p The props containing the infos.
     * @return Returns the list with  the CRL Distribution point.
     */
    public static List CreateCDPList(Properties p)
    {
        // Values are taken in key order CDP1 to CDP10, and values rejected by UTIL_.Empty are
        // skipped. If only CDP1 and CDP3 pass, the list holds those two values at indexes 0 and 1,
        // with no gap. Values are neither trimmed nor deduplicated, so one URL stored under two
        // keys appears twice. p must not be null.
        List l = new ArrayList();

        if (!UTIL_.Empty(p.getProperty(CDP_1)))
        {
        	l.add(p.getProperty(CDP_1));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_2)))
        {
        	l.add(p.getProperty(CDP_2));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_3)))
        {
        	l.add(p.getProperty(CDP_3));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_4)))
        {
        	l.add(p.getProperty(CDP_4));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_5)))
        {
        	l.add(p.getProperty(CDP_5));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_6)))
        {
        	l.add(p.getProperty(CDP_6));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_7)))
        {
        	l.add(p.getProperty(CDP_7));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_8)))
        {
        	l.add(p.getProperty(CDP_8));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_9)))
        {
        	l.add(p.getProperty(CDP_9));
        }
        if (!UTIL_.Empty(p.getProperty(CDP_10)))
        {
        	l.add(p.getProperty(CDP_10));
        }

        return l;

    }

}
