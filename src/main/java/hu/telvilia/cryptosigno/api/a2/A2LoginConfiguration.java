package hu.telvilia.cryptosigno.api.a2;

import com.sun.security.auth.login.ConfigFile;

import hu.telvilia.cryptosigno.api.ApiModel;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * JAAS configuration that adds the model's entries for its APP_NAME and leaves all other names to
 * the file-based configuration.
 */
class A2LoginConfiguration extends ConfigFile {
	
	protected A2ApiModel model;
    int configIndex;
    
	A2LoginConfiguration() {
		super();
	}

    
	/**
	 * configIndex is passed to the model unchanged.
	 */
	A2LoginConfiguration(A2ApiModel model, int configIndex) {
		this();
		this.model = model;
		this.configIndex = configIndex;
	}

	/**
	 * Amennyiben a paraméterként jövő név
	 * eltér a modell APP_NAME értékétől,
	 * úgy az ősosztály konfigurációja érvényes.
	 * Ha a név megegyezik, akkor a beolvasott
	 * bejegyzéseket a modell egészíti ki.
	 */
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		if (!getA2ApiModel().getAppName().equals(name)) {
			return super.getAppConfigurationEntry(name);	
		}

        // If reading the file throws, an empty array is passed on. A null returned by the lookup
        // is passed on as is.
        AppConfigurationEntry entries[] = new AppConfigurationEntry[0];
        try {
            entries = super.getAppConfigurationEntry(name);
        } catch (Throwable t) {}

        return getA2ApiModel().getAppConfigurationEntries(entries, configIndex);
	}

	/**
	 * Any failure while reloading is ignored.
	 */
	public void refresh() {
	    try {
		super.refresh();
	    } catch (Throwable t) {
	        
	    }
	}
	
	public ApiModel getApiModel () {
		return model;
	}
	
	public A2ApiModel getA2ApiModel () {
		return model;
	}
	
}
