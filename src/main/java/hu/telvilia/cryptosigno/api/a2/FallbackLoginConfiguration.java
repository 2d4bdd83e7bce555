/*
 * Builds the JAAS Configuration for an A2ApiModel: create first tries to construct
 * A2LoginConfiguration by reflection through the model's own class loader. Only when that throws
 * does it fall back to this class, which passes entry lookups straight to the model.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiModel;
import hu.telvilia.cryptosigno.api.LoginConfiguration;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

class FallbackLoginConfiguration extends LoginConfiguration {
	protected A2ApiModel apiModel;
	int configIndex;
	
	static Configuration create(A2ApiModel a2,int configIndex) {
		Configuration tryIt = null;
		try{
			Class loginConfClass = a2.getClass().getClassLoader().loadClass("hu.telvilia.cryptosigno.api.a2.A2LoginConfiguration");
			tryIt = (Configuration)loginConfClass.getConstructor
					(new Class[]{a2.getClass(),int.class}).newInstance(new Object[]{a2,new Integer(configIndex)});
		} catch(Throwable t) {
			// Any Throwable lands here, including a missing class or constructor, and the fallback
			// gets Integer.MIN_VALUE instead of the caller's configIndex.
			tryIt=new FallbackLoginConfiguration(a2,Integer.MIN_VALUE);
		}
		return tryIt;
	}
	
	private FallbackLoginConfiguration() {}

	private FallbackLoginConfiguration(A2ApiModel a2,int configIndex) {
		this();
		this.apiModel=a2;
		this.configIndex = configIndex;
	}


	/**
	 * Returns null for any name but the model's own; otherwise the model builds the entries from
	 * an empty seed array and configIndex.
	 */
	public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
		AppConfigurationEntry[] AppConfEntries = null;
		if(apiModel.getAppName().equals(appName)) {
			AppConfEntries = new AppConfigurationEntry[0];
			refresh();
			AppConfEntries = ((A2ApiModel)getApiModel()).getAppConfigurationEntries(AppConfEntries,configIndex);			
		} else AppConfEntries = null;
		return AppConfEntries;
	}

	public void refresh() {
	}
		
	public ApiModel getApiModel() {
		return apiModel;
	}
}
