/*
 * Root model that owns the control object and the optional signing and decrypting child models.
 * validateModel chooses a PKCS#11 provider when needed, logs version data once and then creates
 * the A2ApiControlImpl, so the control exists only after validation. setSignerKeyData and
 * setDecryptorKeyData each build a child from the given properties and this model, store it and
 * register it with the control. The matching getters throw until that has happened.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiControl;
import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.security.auth.login.LoginException;

public final class A2ApiModelIAA
	extends A2ApiModel {

	/**
	 * Transient. Replaced each time validateModel runs, and reached by both child models through
	 * their getControl.
	 */
	private transient A2ApiControlImpl control;
	/** null, inicializálás előtt */ 
	private A2ApiModelSig sigModel;
	/** null, inicializálás előtt */
	private A2ApiModelDec decModel;
	
	/**
	 * Static: only the first validation of any IAA model logs the version and provider list.
	 */
	private static boolean versionLogged = true;
	
	protected A2ApiModelIAA(Properties p) throws ApiModelException {
		super(p);
	}
	
	/**
	 * Return the name of this model without any package names. 
	 * Example for A2ApiModel_SIG.
	 */
	public String getClassNameWithoutPackage() {
		return "A2ApiModel_IAA";
	}
	
	protected void validateModel() throws ApiModelException {
	    // When TELVILIA_PKCS11_PROVIDER_NAME is empty, the first installed SunPKCS11 instance
	    // (matched by class) is used. If there is none, one is built from PKCS11_CONFIG_FILE when
	    // Util.IsJava5() allows. Otherwise a provider whose name matches exactly must already be
	    // installed.
	    if (isPsePkcs11()) {
	    	
	    	// TELVILIA_PKCS11_PROVIDER_NAME is not set 
	    	if (Util.Empty(getProperty("TELVILIA_PKCS11_PROVIDER_NAME"))) {
	    		
	    		boolean foundSunPkcs11Provider = false;
	    		Provider all[] = Security.getProviders();
	    		for (int i = 0; i < all.length; i++) {
	    			if (all[i].getClass().getName().equals("sun.security.pkcs11.SunPKCS11")) {
	    				foundSunPkcs11Provider = true;
	    				setPkcs11Provider(all[i]);
	    				break;
	    			}
	    		}
	    		
	    		if( ! foundSunPkcs11Provider) {
	    			if (Util.IsJava5()) {
			    		// Install new PKCS#11 provider at runtime
			    		try {
							   java.lang.ClassLoader loader = getClass().getClassLoader();
			    			Class<?> pkcs11ProviderClass = loader.loadClass("sun.security.pkcs11.SunPKCS11");
			    			Class[] params = new Class[1];				
			    			params[0] = loader.loadClass("java.lang.String");
			    			Object[] paramsObj = new Object[1];
			    			paramsObj[0] = getProperty("PKCS11_CONFIG_FILE");
			    			Constructor constr = pkcs11ProviderClass.getConstructor(params);
			    			Provider p = (Provider) constr.newInstance(paramsObj);
			    			Security.addProvider(p);
			    			setPkcs11Provider(p);
			    			
			    		} catch (Exception e) {
							throw new ApiModelException("PKCS#11 provider is not available. Please use the TELVILIA_PKCS11_PROVIDER_NAME property to configure.", e);
			    		}
	    			} else {
						   throw new ApiModelException("PKCS#11 provider is not available. Please use the TELVILIA_PKCS11_PROVIDER_NAME property to configure.");
	    			}
	    			
	    		}
	    		
	    	} else {
	    		String familyName = getProperty("TELVILIA_PKCS11_PROVIDER_NAME");
	    		
	    		boolean found = false;
	    	    Provider[] all = Security.getProviders();
	    	    for (int i = 0; i < all.length; i++) {
	    	        if (all[i].getName().equals(familyName)) {
	    	        	found = true;
	    	        	setPkcs11Provider(all[i]);
	    	        	break;
	    	        }
	    	    }
	    	    if( ! found) {
	    	    	throw new ApiModelException("No Example PKCS#11 provider found with name: " + familyName);
	    	    }
	    	}
	        
	    }
	    
	    if (versionLogged) {
	        versionLogged = false;
	        StringBuffer sb = new StringBuffer();
	        sb.append("IAA:    Java version:").append(Util.GetJavaVersion()).append("\n");
	        sb.append(CertUtil.getProviderList());
	        LOG.info(sb.toString());
	    }
	    // The control is created last, after any PKCS#11 provider has been set. A LoginException
	    // from its construction becomes an ApiModelException, so validation fails as a whole.
	    try {
		control = new A2ApiControlImpl(this);
	    } catch (LoginException e) {
		throw new ApiModelException("Unable to instantiate the ApiControl object", e);
	    }
	}
	
	public A2ApiControl getControl() {
		return control;
	}

	public ApiControl getApiControl() {
		return getControl();
	}
	
	public int getOperType() {
		return ApiConstants.OPER_AUTH;
	}
	

	
	public A2ApiModelIAA getIAAModel() {
	    return this;
	}
	
	public A2ApiModelSig getSigModel() throws ApiException {
	    // Checks run in order: IAA-only use is refused first, and only then a missing child is
	    // reported.
	    if (isOnlyForIAA()) {
	        throw new BadApiUsageException("A2-API could be use only for IAA");
	    }
	    if (sigModel == null) {
	        throw new BadApiUsageException("Not initialized, use setSignerKeyData method before");
	    }
	    return sigModel;
	}
	    
	public A2ApiModelDec getDecModel() throws ApiException {
	    if (isOnlyForIAA()) {
	        throw new BadApiUsageException("A2-API could be use only for IAA");
	    }
	    if (decModel == null) {
	        throw new BadApiUsageException("Not initialized, use setDecryptorKeyData method before");
	    }
	    return decModel;
	}
	
	public void setSignerKeyData(Properties p) throws ApiException {
	    if (isOnlyForIAA()) {
	        throw new BadApiUsageException("A2-API could be used only for IAA");
	    }
	    // The child is stored before it is registered. If its constructor throws, the earlier
	    // signing model (or null) stays. Each successful call replaces the previous one.
	    sigModel = new A2ApiModelSig(p, this);
	    control.createSigningControl(sigModel);
	}
	
	public void setDecryptorKeyData(Properties p) throws ApiException {
	    if (isOnlyForIAA()) {
	        throw new BadApiUsageException("A2-API could be used only for IAA");
	    }
	    // Same order as for signing: the decrypting child is stored, then the control is told to
	    // build its decrypting part from it.
	    decModel = new A2ApiModelDec(p, this);
	    control.createDecryptingControl(decModel);	        	    
	}
}
