/*
 * Holds the settings of a decrypting key as a child of an A2ApiModelIAA parent. The constructor
 * copies the parent's entries except key-store, PKCS#11 and PKCS#12 ones, rejects any attempt to
 * change APP_NAME or API_MODE, lets the caller's properties win and then runs check().
 * validateModel picks the PKCS#11 provider when the key store is PKCS#11. No control object is
 * owned here: getControl and the login methods reach the single control held by the parent, and
 * the login methods look the decrypting control up by name.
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
import java.util.Enumeration;
import java.util.Properties;

import javax.security.auth.login.LoginException;

public final class A2ApiModelDec
	extends A2ApiModel implements LoginControl {

	/**
	 * Parent model; it stays null until the last step of the constructor, and every delegating
	 * method depends on it.
	 */
	private A2ApiModelIAA iaaModel;
	 ApiControl apiControl;
	/**
	 * Static and shared by all instances of this class, so only the first validation logs the Java
	 * version and provider list; later instances skip it.
	 */
	private static boolean versionLogged = true;

	A2ApiModelDec(Properties p, A2ApiModelIAA iaaModel) 
	throws ApiModelException {
	    // IAA-ból örökölni az elbstraktot
	    for (Enumeration e = iaaModel.keys(); e.hasMoreElements();) {
	        String key = (String) e.nextElement();

    		    // Key-store type, password locations and all PKCS#11/PKCS#12 entries of the parent
    		    // are skipped, so the decrypting key's store must be described by p; every other
    		    // parent entry is copied.
    		    if (
    		        (!key.equals("keyStoreType")) &&
    		        (!key.equals("keyStorePasswordURL")) &&
                (!key.equals("privateKeyPasswordURL")) &&
	        		      (!key.equals("TELVILIA_PKCS11_PROVIDER_NAME")) &&
	        		      (!key.equals("PKCS11_CONFIG_FILE")) &&
    		        (!key.equals("PKCS11_PROTECTED_AUTHENTICATION_PATH")) &&
    		        (!key.equals("PKCS12_KEYSTORE_URL")) &&
    		        (!key.equals("PKCS12_PROVIDER_NAME"))        		    
    		    ) {
    		    	Hash.put(key, iaaModel.getProperty(key));
    		    }
	    }
	    	    
        // Params from param... pl. signerKey
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
        	String key = (String) e.nextElement();
        	
        	// APP_NAME and API_MODE may appear in p only with the parent's value: if the parent
        	// has APP_NAME=A, p holding A passes and p holding B throws. If the parent lacks the
        	// key, Hash.get gives null and any value in p throws.
        	if (
        	    (
        	        key.equals("APP_NAME") ||
        	        key.equals("API_MODE")
        	        ) &&
        		    !p.getProperty(key).equals(Hash.get(key)) 
        			) {
                StringBuffer strb = new StringBuffer();
                strb.append("Invalid value for ").append(key).append(" key. ");
                strb.append("Only ").append(Hash.get(key)).append(" value is permitted.");
        		throw new ApiModelException(strb.toString());
        	}
        }
        
        // A paraméterként jött property felülírja az eddigieket (pl. APP_NAME, közös módban
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
        	String key = (String) e.nextElement();
        	Hash.put(key, p.getProperty(key));
        }
	    
	    // check() runs while iaaModel is still null, so anything it reaches that uses getControl
	    // or getIAAModel would see no parent.
	    check();
	
	    this.iaaModel = iaaModel;
	}
	
	/**
	 * Return the name of this model without any package names. 
	 * Example for A2ApiModel_SIG.
	 */
	public String getClassNameWithoutPackage() {
		return "A2ApiModel_DEC";
	}
	
	protected void validateModel() throws ApiModelException {
	    // With TELVILIA_PKCS11_PROVIDER_NAME empty, the first installed provider of class SunPKCS11
	    // is used. Otherwise the provider whose getName() matches exactly is used.
	    if (isPsePkcs11()) {
	    	
	    	// TELVILIA_PKCS11_PROVIDER_NAME is not set 
	    	if (Util.Empty(getProperty("TELVILIA_PKCS11_PROVIDER_NAME"))) {
	    		
	    		boolean foundSunPkcs11Provider = false;
	    		Provider all[] = Security.getProviders();
	    		for (int i = 0; i < all.length; i++) {
	    			// Matches on the implementation class, not the provider name, so a SunPKCS11
	    			// instance registered under any name is taken; the first one in preference
	    			// order wins.
	    			if (all[i].getClass().getName().equals("sun.security.pkcs11.SunPKCS11")) {
	    				foundSunPkcs11Provider = true;
	    				setPkcs11Provider(all[i]);
	    				break;
	    			}
	    		}
	    		
	    		if( ! foundSunPkcs11Provider) {
	    			// A missing SunPKCS11 is created only when Util.IsJava5() is true; otherwise
	    			// the model is rejected at once.
	    			if (Util.IsJava5()) {
			    		// Install new PKCS#11 provider at runtime
			    		try {
							   java.lang.ClassLoader loader = getClass().getClassLoader();
			    			// The class is loaded by name through reflection, so this code
			    			// compiles and loads without SunPKCS11 present; its single-String
			    			// constructor receives the PKCS11_CONFIG_FILE value.
			    			Class<?> pkcs11ProviderClass = loader.loadClass("sun.security.pkcs11.SunPKCS11");
			    			Class[] params = new Class[1];				
			    			params[0] = loader.loadClass("java.lang.String");
			    			Object[] paramsObj = new Object[1];
			    			paramsObj[0] = getProperty("PKCS11_CONFIG_FILE");
			    			Constructor constr = pkcs11ProviderClass.getConstructor(params);
			    			Provider p = (Provider) constr.newInstance(paramsObj);
			    			// Security.addProvider appends at the lowest preference, but the
			    			// instance is also handed straight to setPkcs11Provider, so its
			    			// position does not affect this model.
			    			Security.addProvider(p);
			    			setPkcs11Provider(p);
			    			
			    		} catch (Exception e) {
							// Class loading, constructor lookup, construction and registration
							// failures all end here, with the original exception kept as the
							// cause.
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
	        sb.append("DEC:    Java version:").append(Util.GetJavaVersion()).append("\n");
	        sb.append(CertUtil.getProviderList());
	        LOG.info(sb.toString());
	    }
	}
	
	/**
	 * Returns the parent's control, so this model, the parent and a signing sibling all share one
	 * control instance.
	 */
	public A2ApiControl getControl() {
		return iaaModel.getControl();
	}

	public ApiControl getApiControl() {
		return getControl();
	}
	
	public int getOperType() {
		return ApiConstants.OPER_DECRYPT;
	}
	
	public A2ApiModelIAA getIAAModel() {
	    return iaaModel;
	}
	
	/**
	 * Reaches the signing sibling through the parent, which throws until setSignerKeyData has been
	 * called on it.
	 */
	public A2ApiModelSig getSigModel() throws ApiException {
	    return iaaModel.getSigModel();
	}
	    
	public A2ApiModelDec getDecModel() throws ApiException {
		return this;
	}
	
	/**
	 * Child models are created and registered only by the parent, so on this model the call always
	 * throws.
	 */
	public void setSignerKeyData(Properties p) throws ApiException {
	    throw new BadApiUsageException("Denied. Call this method on A2ApiModelIAA instance.");
	}
	
	public void setDecryptorKeyData(Properties p) throws ApiException {
	    throw new BadApiUsageException("Denied. Call this method on A2ApiModelIAA instance.");
	}
	
	/**
	 * Amennyiben más modell nem használatos, akkor
	 * csak ez a modell engedélyezett, egyébkén csak
	 * az IAA modellnek.
	 */
	public boolean isOnlyForIAA() {
	    return false;
	}
	
    public int getAuthAttemptNO() {
        return apiControl.getAuthAttemptNO();
    }
    
	/**
	 * Forwards to the control stored under the name DecryptingControl; the cast needs the parent's
	 * control to be an A2ApiControlImpl, and the looked-up object must implement LoginControl.
	 */
	public void forcedLogin() throws LoginException {
		A2ApiControlImpl a2Control = (A2ApiControlImpl) getControl();
		LoginControl loginControl = (LoginControl) a2Control.getControl("DecryptingControl");
		loginControl.forcedLogin();
	}
	
	public void forcedLogout() throws LoginException {
		A2ApiControlImpl a2Control = (A2ApiControlImpl) getControl();
		LoginControl loginControl = (LoginControl) a2Control.getControl("DecryptingControl");
		loginControl.forcedLogout();
	}
	
	/**
	 * Asks the same DecryptingControl entry, so the answer reflects the decrypting login only.
	 */
	public boolean isLoggedIn() {
		A2ApiControlImpl a2Control = (A2ApiControlImpl) getControl();
		LoginControl loginControl = (LoginControl) a2Control.getControl("DecryptingControl");
		return loginControl.isLoggedIn();
	}
}
