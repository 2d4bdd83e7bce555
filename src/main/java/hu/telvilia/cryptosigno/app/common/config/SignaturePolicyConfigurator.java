/*
 * Holds the signature-policy settings as string properties and gives each one a descriptor with a
 * default, a validation rule and a typed getter. getConfigEntries supplies the descriptors that
 * the nested CSP panel turns into input widgets. checkConfig rejects algorithm choices that a
 * format does not allow. createSignaturePolicy turns the inherited Props into a SignaturePolicy
 * through CreateSignaturePolicy. Save and Load write and read the same policy as a compact stream
 * keyed by single characters. Every reader falls back to a fixed default when a value is missing
 * or cannot be parsed, so a partial or damaged configuration still yields a complete policy.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.XMLConstants;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ComboBoxWithID;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.util.UTIL_;

/**
* Ez az osztály az aláírási szabályzat beállításainak konfigurálásáért felelős:
* a dokumentum aláírás és időbélyegzés készítési, ellenőrzési paramétereiért.
*/
public class SignaturePolicyConfigurator extends AbstractConfigurator
{
	// logolásért felelős osztály
	protected static Log LOGGER=LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SignaturePolicyConfigurator");

	/**
	 * These strings are both the keys of the ConfigEntry descriptors built by getConfigEntries and
	 * the property names read by the getters and by CreateSignaturePolicy, so renaming one changes
	 * which stored value is found.
	 */
	public static final String SIGNATURE_FORMAT="SIGNATURE_FORMAT";
	public static final String KEY_USAGE="KEY_USAGE";
	public static final String SIGNATURE_TIMESTAMP="SIGNATURE_TIMESTAMP";
	public static final String TIMESTAMP_DELAY="TIMESTAMP_DELAY";
	public static final String SIGNATURE_TIMESTAMP_CHECK_TYPE="SIGNATURE_TIMESTAMP_CHECK_TYPE";
	public static final String PATH_LEN_CONSTRAINT="PATH_LEN_CONSTRAINT";
	public static final String ALL_VALIDATION_DATA_CHECK_TYPE="ALL_VALIDATION_DATA_CHECK_TYPE";
	public static final String GRACE_PERIOD_IN_HOUR="GRACE_PERIOD_IN_HOUR";

	public static final String DO_REVOCATION_CHECK="DO_REVOCATION_CHECK";
	public static final String GRACE_PERIOD_OCSP_IN_MINUTE="GRACE_PERIOD_OCSP_IN_MINUTE";

	/**
	 * The algorithm settings below store URIs, except DIGEST_ALG_FOR_TIMESTAMPS, which stores a
	 * plain algorithm name such as SHA-256.
	 */
	public static final String CANONICALIZATION_METHOD="CANONICALIZATION_METHOD";
	public static final String SIGNATURE_METHOD="SIGNATURE_METHOD";
	public static final String DIGEST_METHOD="DIGEST_METHOD";
	public static final String CANONICALIZATION_METHOD_FOR_TIMESTAMPS="CANONICALIZATION_METHOD_FOR_TIMESTAMPS";
	public static final String DIGEST_ALG_FOR_TIMESTAMPS="DIGEST_ALG_FOR_TIMESTAMPS";

	/**
	 * These two flags, like DO_REVOCATION_CHECK, are kept as text; only a case-insensitive "false"
	 * turns one off, and any other value, including a missing one, counts as enabled.
	 */
	public static final String TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED="TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED";
	public static final String OCSP_SIGNER_REVOCATION_CHECK_ENABLED="OCSP_SIGNER_REVOCATION_CHECK_ENABLED";
	
	// hozzárendelési tábla a konfig fájlban tárolt rövid kulcs és a beállítás kulcsa
	// között (lásd Load() és Save() metódus)
	protected static TreeMap LOOKUP=new TreeMap();
	
	/**
	 * Each short key is one character, 1 to 9 then A to H. The same characters are the property
	 * names that Save writes and Load reads; for example, key A holds the OCSP grace period in
	 * both places.
	 */
	static
	{
		LOOKUP.put("1",SIGNATURE_FORMAT);
		LOOKUP.put("2",KEY_USAGE);
		LOOKUP.put("3",SIGNATURE_TIMESTAMP);
		LOOKUP.put("4",TIMESTAMP_DELAY);
		LOOKUP.put("5",SIGNATURE_TIMESTAMP_CHECK_TYPE);
		LOOKUP.put("6",PATH_LEN_CONSTRAINT);
		LOOKUP.put("7",ALL_VALIDATION_DATA_CHECK_TYPE);
		LOOKUP.put("8",GRACE_PERIOD_IN_HOUR);
		LOOKUP.put("9",DO_REVOCATION_CHECK);
		LOOKUP.put("A",GRACE_PERIOD_OCSP_IN_MINUTE);
		LOOKUP.put("B",CANONICALIZATION_METHOD);
		LOOKUP.put("C",SIGNATURE_METHOD);
		LOOKUP.put("D",DIGEST_METHOD);
		LOOKUP.put("E",CANONICALIZATION_METHOD_FOR_TIMESTAMPS);
		LOOKUP.put("F",DIGEST_ALG_FOR_TIMESTAMPS);
		LOOKUP.put("G",TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED);
		LOOKUP.put("H",OCSP_SIGNER_REVOCATION_CHECK_ENABLED);
	}
	
	/**
	 * A konfigurációs fájl ennél az osztálynál a "config/sigpolicy" alkönyvtárban helyezkedik
	 * el "config.cfg" néven.
	 */
	public SignaturePolicyConfigurator(App app)
	{
		this(app,"config/sigpolicy","config.cfg");
	}

	/**
	 * Ha egyedi konfigurációs fájlt szeretnénk létrehozni, akkor ehhez a konstruktorhoz
	 * kell fordulnunk.
	 * @param app az alkalmazás melyhez szolgál a konfigurációs beállításokat 
	 * tartalmazó osztály használata
	 * @param subdir az alkönyvtár, melyből a konfigurációs adatok betöltése
	 * történik illetve ahová az állítások során tárolja az új profilt
	 * @param filename az új fájl neve
	 * @exception NullPointerException ha az app vagy a filename értéke null volt
	 */
	public SignaturePolicyConfigurator(App app,String subdir,String filename)
		throws NullPointerException
	{
		this(app,subdir,filename,(ConfigSigner)null);
	}
	
	/**
	 * Ha egyedi konfigurációs fájlt szeretnénk létrehozni, akkor ehhez a konstruktorhoz
	 * kell fordulnunk.
	 * @param app az alkalmazás melyhez szolgál a konfigurációs beállításokat 
	 * tartalmazó osztály használata
	 * @param subdir az alkönyvtár, melyből a konfigurációs adatok betöltése
	 * történik illetve ahová az állítások során tárolja az új profilt
	 * @param filename az új fájl neve
	 * @param configsigner ConfigSigner objektum a konfigurációs adatok szerkesztésére, tárolására
	 * @exception NullPointerException ha az app vagy a filename értéke null volt
	 */
	public SignaturePolicyConfigurator(App app,String subdir,String filename,ConfigSigner configsigner)
		throws NullPointerException
	{
		// Java requires this(...) to come first, so the superclass is built with configsigner
		// before app and filename are checked for null.
		this(configsigner);
		if(app==null)
		{
			throw new NullPointerException("null app");
		}
		if(filename==null)
		{
			throw new NullPointerException("null filename");
		}
		// Assistant has to be assigned before the panels are made, because createSettingsPanel
		// translates the panel title through it.
		Assistant=app.getAssistant();
		SubDir=subdir;
		FileName=filename;
		
		// a beállításokat megjelenítő grafikus panel legyártása;
		// Swing komponenseket csak az event dispatch szálon szabad létrehozni
		Runnable runnable=new Runnable()
			{
				public void run()
				{
					// Two separate CSP instances are made from the same configurator, because a
					// Swing component can sit in only one container at a time; one goes to
					// SettingsPanel and the other to ModalSettingsPanel.
					SettingsPanel=createSettingsPanel();
					ModalSettingsPanel=createSettingsPanel();
				}
			};
		SwingHelper.RunOnEventDispatchThread(runnable);
	}
	
	/**
	 * Leszármaztatott osztályok számára; a konfigurációs fájl helyét és nevét nem állítja be.
	 * @param configsigner ConfigSigner objektum a konfigurációs adatok szerkesztésére, tárolására
	 */
	protected SignaturePolicyConfigurator(ConfigSigner configsigner)
	{
		// Leaves Assistant, SubDir, FileName and both panels unset, so a subclass must assign
		// Assistant before it calls getConfigEntries, createSettingsPanel or checkConfig, all of
		// which use it.
		super(configsigner);
	}

	/**
	* Visszaadja az aláírási szabályzat beállításainak leíróit az alapértelmezett értékekkel.
	*/
	public Vector getConfigEntries()
	{
		// Builds 17 descriptors in a fixed order. Each has a key, a translated explanation, a
		// default value as a string and a translated label. The defaults match the fallbacks of
		// the typed getters, for example "2" for KEY_USAGE and 2 in getKeyUsageCheckType.
		Vector retval=new Vector();
		getAssistant().getApp();
		// The default format is "0", and the default algorithm entries below are exactly the
		// single values that checkConfig accepts for format 0. An untouched configuration
		// therefore passes validation.
		ConfigEntry ce=new ConfigEntry(SIGNATURE_FORMAT,Assistant.translateIt("al\u00e1\u00edr\u00e1s form\u00e1tum"),"0");
		ce.setLabelText(Assistant.translateIt("Al\u00e1\u00edr\u00e1s form\u00e1tum:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(SIGNATURE_METHOD,Assistant.translateIt("al\u00e1\u00edr\u00e1si algoritmus"),"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		ce.setLabelText(Assistant.translateIt("Al\u00e1\u00edr\u00e1si algoritmus:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(DIGEST_METHOD,Assistant.translateIt("lenyomat k\u00e9pz\u0151 algoritmus"),"http://www.w3.org/2000/09/xmldsig#sha1");
		ce.setLabelText(Assistant.translateIt("Lenyomat k\u00e9pz\u0151 algoritmus:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(CANONICALIZATION_METHOD,Assistant.translateIt("kanoniz\u00e1l\u00e1si algoritmus"),"http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		ce.setLabelText(Assistant.translateIt("Kanoniz\u00e1l\u00e1si algoritmus:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(KEY_USAGE,Assistant.translateIt("al\u00e1\u00edr\u00f3i tan\u00fas\u00edtv\u00e1ny kulcshaszn\u00e1lat"),"2");
		ce.setLabelText(Assistant.translateIt("Kulcshaszn\u00e1lat:"));
		retval.addElement(ce);

		ce=new ConfigEntry(SIGNATURE_TIMESTAMP,Assistant.translateIt("id\u0151b\u00e9lyeg k\u00e9r\u00e9se mikor t\u00f6rt\u00e9njen"),"0");
		ce.setLabelText(Assistant.translateIt("Id\u0151b\u00e9lyeg k\u00e9r\u00e9se:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(DIGEST_ALG_FOR_TIMESTAMPS,Assistant.translateIt("id\u0151b\u00e9lyeg k\u00e9r\u00e9s k\u00e9sz\u00edt\u00e9s\u00e9n\u00e9l haszn\u00e1land\u00f3 lenyomat k\u00e9pz\u0151 algoritmus"),"SHA-1");
		ce.setLabelText(Assistant.translateIt("Id\u0151b\u00e9lyeghez lenyomat:"));
		retval.addElement(ce);
		
		// The default is the four-letter text "null", not a Java null. The getters and both static
		// builders map it, case-insensitively, to a null canonicalization method, and CSP offers
		// it as the first combo item.
		ce=new ConfigEntry(CANONICALIZATION_METHOD_FOR_TIMESTAMPS,Assistant.translateIt("id\u0151b\u00e9lyeg k\u00e9r\u00e9s k\u00e9sz\u00edt\u00e9s\u00e9hez haszn\u00e1land\u00f3 kanoniz\u00e1l\u00e1si algoritmus"),"null");
		ce.setLabelText(Assistant.translateIt("Id\u0151b\u00e9lyeghez kanoniz\u00e1l\u00e1s:"));
		retval.addElement(ce);
				
		ce=new ConfigEntry(TIMESTAMP_DELAY,Assistant.translateIt("al\u00e1\u00edr\u00e1s \u00e1ll\u00edtott \u00e9s b\u00e9lyegzett id\u0151pontja k\u00f6z\u00f6tti id\u0151r\u00e9s"),"0");
		ce.setLabelText(Assistant.translateIt("Id\u0151r\u00e9s:"));
		retval.addElement(ce);
		
		ce=new ConfigEntry(SIGNATURE_TIMESTAMP_CHECK_TYPE,Assistant.translateIt("al\u00e1\u00edr\u00e1s \u00e9rv\u00e9nyess\u00e9g\u00e9hez sz\u00fcks\u00e9ges-e id\u0151b\u00e9lyeg jelenl\u00e9te"),"5");
		ce.setLabelText(Assistant.translateIt("Az al\u00e1\u00edr\u00e1s \u00e9rv\u00e9nyess\u00e9g\u00e9hez:"));
		retval.addElement(ce);

		ce=new ConfigEntry(PATH_LEN_CONSTRAINT,Assistant.translateIt("tan\u00fas\u00edt\u00e1si \u00fatvonal hossz korl\u00e1toz\u00e1s"),"0");
		ce.setLabelText(Assistant.translateIt("Tan\u00fas\u00edt\u00e1si \u00fatvonal hossza:"));
		retval.addElement(ce);

		ce=new ConfigEntry(ALL_VALIDATION_DATA_CHECK_TYPE,Assistant.translateIt("al\u00e1\u00edr\u00e1st k\u00eds\u00e9r\u0151 inform\u00e1ci\u00f3k megl\u00e9te sz\u00fcks\u00e9ges-e"),"7");
		ce.setLabelText(Assistant.translateIt("K\u00eds\u00e9r\u0151 inform\u00e1ci\u00f3k megl\u00e9te:"));
		retval.addElement(ce);

		// 24 equals the fallback in getGracePeriodInHour and is the last item in the CSP combo for
		// this key.
		ce=new ConfigEntry(GRACE_PERIOD_IN_HOUR,Assistant.translateIt("kiv\u00e1r\u00e1si id\u0151 \u00f3r\u00e1ban, CRL visszavon\u00e1s ellen\u0151rz\u00e9s eset\u00e9n"),"24");
		ce.setLabelText(Assistant.translateIt("Kiv\u00e1r\u00e1si id\u0151 (CRL):"));
		retval.addElement(ce);

		// 240 equals the fallback in getGracePeriodOCSPInMinute and is one of the CSP combo items.
		// Load and CreateSignaturePolicy use 30 instead when the key is absent.
		ce=new ConfigEntry(GRACE_PERIOD_OCSP_IN_MINUTE,Assistant.translateIt("kiv\u00e1r\u00e1si id\u0151 percben, OCSP visszavon\u00e1s ellen\u0151rz\u00e9s eset\u00e9n"),"240");
		ce.setLabelText(Assistant.translateIt("Kiv\u00e1r\u00e1si id\u0151 (OCSP):"));
		retval.addElement(ce);

		ce=new ConfigEntry(DO_REVOCATION_CHECK,Assistant.translateIt("visszavon\u00e1s ellen\u0151rz\u00e9s enged\u00e9lyez\u00e9se"),"true");
		ce.setLabelText(Assistant.translateIt("Visszavon\u00e1s ellen\u0151rz\u00e9s:"));
		retval.addElement(ce);

		ce=new ConfigEntry(TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED,Assistant.translateIt("id\u0151b\u00e9lyeg v\u00e1laszok visszavon\u00e1s ellen\u0151rz\u00e9s\u00e9nek enged\u00e9lyez\u00e9se"),"true");
		ce.setLabelText(Assistant.translateIt("Id\u0151b\u00e9lyeg visszavon\u00e1s ellen\u0151rz\u00e9s:"));
		retval.addElement(ce);

		ce=new ConfigEntry(OCSP_SIGNER_REVOCATION_CHECK_ENABLED,Assistant.translateIt("OCSP v\u00e1laszok visszavon\u00e1s ellen\u0151rz\u00e9s\u00e9nek enged\u00e9lyez\u00e9se"),"true");
		ce.setLabelText(Assistant.translateIt("OCSP visszavon\u00e1s ellen\u0151rz\u00e9s:"));
		retval.addElement(ce);

		return retval;
	}
	
	public void furtherDefaultConfig(Properties props)
		throws NormalAppAlertException
	{
		// nem szükséges beállítani
	}
	
	public ConfigSettingsPanel createSettingsPanel()
	{
		// A new panel is returned on every call, which is how the constructor gets two distinct
		// panels from two calls.
		return new CSP(this,Assistant.translateIt("Al\u00e1\u00edr\u00e1si szab\u00e1lyzat"));
	}
	
	public String getConfiguratorName()
	{
		return "SignaturePolicyConfigurator";
	}

	/**
	 * Reads the six algorithm settings and checks them only when the format is "0" or "3". Any
	 * other format value, including a missing one, skips every algorithm check. Comparisons use
	 * equals, so they are exact and case-sensitive: "sha-1" fails where "SHA-1" passes.
	 */
	public void checkConfig()
		throws NormalAppAlertException
	{
		// hiba okozó elemek halmaza
		StringBuffer bad=new StringBuffer();
		
		// hiányzó elemek halmaza
		StringBuffer empty=new StringBuffer();

		String formattype=getProperty(SIGNATURE_FORMAT);
		String signaturemethod=getProperty(SIGNATURE_METHOD);
		String digestmethod=getProperty(DIGEST_METHOD);
		String canonicalizationmethod=getProperty(CANONICALIZATION_METHOD);
		String digestalgfortimestamps=getProperty(DIGEST_ALG_FOR_TIMESTAMPS);
		String canonicalizationmethodfortimestamps=getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS);

		// a formátumhoz megengedett algoritmusok ellenőrzése
		if("0".equals(formattype)) // közigazgatási egységes aláírási formátum v1.0
		{
			// For format 0 each algorithm must equal its single default. For example, a digest
			// method set to the SHA-256 URI adds one line to bad, and the method then throws with
			// that line under the incorrect-data heading.
			if(!"http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(signaturemethod))
			{
				Assistant.addError(bad,"al\u00e1\u00edr\u00e1si algoritmus: csak SHA1withRSA megengedett");
			}
			if(!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestmethod))
			{
				Assistant.addError(bad,"lenyomat k\u00e9pz\u0151 algoritmus: csak SHA-1 megengedett");
			}
			if(!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonicalizationmethod))
			{
				Assistant.addError(bad,"kanoniz\u00e1l\u00e1si algoritmus: csak 'inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl' megengedett");
			}
			if(!"SHA-1".equals(digestalgfortimestamps))
			{
				Assistant.addError(bad,"id\u0151b\u00e9lyeghez lenyomat: csak SHA-1 megengedett");
			}
			// Only the literal "null" or inclusive C14N 1.0 is accepted here. An empty value fails
			// this check, although getCanonicalizationMethodForTimeStamps reads an empty value as
			// null.
			if((!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonicalizationmethodfortimestamps))&&(!"null".equals(canonicalizationmethodfortimestamps)))
			{
				Assistant.addError(bad,"id\u0151b\u00e9lyeghez kanoniz\u00e1l\u00e1s: csak 'alap\u00e9rtelmezett' vagy 'inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl' megengedett");
			}
		}
		else
		if("3".equals(formattype)) // közigazgatási egységes aláírási formátum v2.0
		{
			// Format 3 also allows SHA-256 for the signature, the digest and the timestamp digest.
			// The canonicalization rules are the same as for format 0, and the SHA-384 and SHA-512
			// choices that CSP offers are still rejected.
			if((!"http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(signaturemethod))&&(!"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(signaturemethod)))
			{
				Assistant.addError(bad,"al\u00e1\u00edr\u00e1si algoritmus: csak SHA1withRSA vagy SHA256withRSA megengedett");
			}
			if((!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digestmethod))&&(!"http://www.w3.org/2001/04/xmlenc#sha256".equals(digestmethod)))
			{
				Assistant.addError(bad,"lenyomat k\u00e9pz\u0151 algoritmus: csak SHA-1 vagy SHA-256 megengedett");
			}
			if(!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonicalizationmethod))
			{
				Assistant.addError(bad,"kanoniz\u00e1l\u00e1si algoritmus: csak 'inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl' megengedett");
			}
			if((!"SHA-1".equals(digestalgfortimestamps))&&(!"SHA-256".equals(digestalgfortimestamps)))
			{
				Assistant.addError(bad,"id\u0151b\u00e9lyeghez lenyomat: csak SHA-1 vagy SHA-256 megengedett");
			}
			if((!"http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(canonicalizationmethodfortimestamps))&&(!"null".equals(canonicalizationmethodfortimestamps)))
			{
				Assistant.addError(bad,"id\u0151b\u00e9lyeghez kanoniz\u00e1l\u00e1s: csak 'alap\u00e9rtelmezett' vagy 'inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl' megengedett");
			}
		}
		
		// a hibaüzenet összeállítása
		StringBuffer retval=new StringBuffer();
		// The missing-data section comes first. The two CRLFs that follow are added only if that
		// section exists, so a message that holds only bad entries starts directly with its own
		// heading.
		if(!UTIL_.Empty(empty))
		{
			retval.append(Assistant.translateIt("A k\u00f6vetkez\u0151 adatok megad\u00e1sa k\u00f6telez\u0151:"));
			retval.append(UTIL_.CRLF);
			retval.append(empty);
		}
		if(!UTIL_.Empty(retval))
		{
			retval.append(UTIL_.CRLF);
			retval.append(UTIL_.CRLF);
		}
		if(!UTIL_.Empty(bad))
		{
			retval.append(Assistant.translateIt("A k\u00f6vetkez\u0151 adatok megad\u00e1sa hib\u00e1s:"));
			retval.append(UTIL_.CRLF);
			retval.append(bad);
		}

		// ha volt hiba, akkor jelezzünk
		if(!UTIL_.Empty(retval))
		{
			// All collected problems are reported together in one NormalAppAlertException, not
			// just the first one found.
			throw new NormalAppAlertException(retval.toString());
		}
	}
	
	/**
	 * Any value that Integer.parseInt rejects gives 0: non-numeric text, an empty string, a number
	 * too large for int such as 99999999999, or null, since parseInt throws NumberFormatException
	 * for null too.
	 */
	public int getFormatType()
	{
		int retval=0;
		String s=getProperty(SIGNATURE_FORMAT);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public String getSignatureMethod()
	{
		// The stored value is passed through XMLSignatureFactory.CheckSignatureAlgURI and its
		// result is returned. If that call throws anything, the RSA-SHA1 URI assigned here is
		// returned instead.
		String xretval="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		try
		{
			String s=getProperty(SIGNATURE_METHOD);
			xretval=XMLSignatureFactory.CheckSignatureAlgURI(s);
		}
		catch(Exception e)
		{
		}	
		return xretval;
	}

	public String getDigestMethod()
	{
		// Works like getSignatureMethod, using CheckDigestAlgURI and falling back to the SHA-1
		// digest URI.
		String xretval="http://www.w3.org/2000/09/xmldsig#sha1";
		try
		{
			String s=getProperty(DIGEST_METHOD);
			xretval=XMLSignatureFactory.CheckDigestAlgURI(s);
		}
		catch(Exception e)
		{
		}	
		return xretval;
	}
	
	public String getCanonicalizationMethod()
	{
		// Falls back to the inclusive C14N 1.0 URI without comments whenever
		// CheckCanonicalizationMethodURI throws.
		String retval="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		try
		{
			String s=getProperty(CANONICALIZATION_METHOD);
			retval=XMLSignatureFactory.CheckCanonicalizationMethodURI(s);
		}
		catch(Exception e)
		{
		}
		return retval;
	}
	
	public int getKeyUsageCheckType()
	{
		// The fallback 2 matches the default entry and the first item of the KEY_USAGE combo in
		// CSP.
		int retval=2;
		String s=getProperty(KEY_USAGE);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}
	
	public int getIncludeSignatureTimeStamp()
	{
		// The parsed value is one of the CSP item IDs 0 to 3 when it was set through the panel; a
		// value that does not parse gives 0.
		int retval=0;
		String s=getProperty(SIGNATURE_TIMESTAMP);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public String getDigestAlgForTimeStamps()
	{
		// Turns spelling variants into one name, ignoring case: "sha512" becomes "SHA-512" and
		// "RIPEMD-160" becomes "RIPEMD160". "SHA-1", "sha1", an empty value and any unknown text
		// all end on the fallback "SHA-1", because no branch matches them.
		String xretval="SHA-1";
		try
		{
			String s=getProperty(DIGEST_ALG_FOR_TIMESTAMPS);
			if("SHA256".equalsIgnoreCase(s)||"SHA-256".equalsIgnoreCase(s))
			{
				xretval="SHA-256";
			}
			else
			if("SHA384".equalsIgnoreCase(s)||"SHA-384".equalsIgnoreCase(s))
			{
				xretval="SHA-384";
			}
			else
			if("SHA512".equalsIgnoreCase(s)||"SHA-512".equalsIgnoreCase(s))
			{
				xretval="SHA-512";
			}
			else
			if("MD5".equalsIgnoreCase(s)||"MD-5".equalsIgnoreCase(s))
			{
				xretval="MD5";
			}
			else
            if("RIPEMD160".equalsIgnoreCase(s)||"RIPEMD-160".equalsIgnoreCase(s))
            {
            	xretval="RIPEMD160";
            }
		}
		catch(Exception e)
		{
		}	
		return xretval;
	}
	
	public String getCanonicalizationMethodForTimeStamps()
	{
		// Has three outcomes. An empty value or the text "null" gives Java null. A value that
		// CheckCanonicalizationMethodURI accepts gives that call's result. A value it rejects by
		// throwing gives the inclusive C14N 1.0 URI assigned here.
		String retval="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		try
		{
			if(UTIL_.Empty(getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS)))
			{
				return null;
			}
			if("null".equalsIgnoreCase(getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS)))
			{
				return null;
			}
			String s=getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS);
			retval=XMLSignatureFactory.CheckCanonicalizationMethodURI(s);
		}
		catch(Exception e)
		{
		}
		return retval;
	}
	
	public int getSignatureTimeStampDelay()
	{
		// Returns the number stored by the TIMESTAMP_DELAY combo, whose item IDs run from 0 to
		// 4320, or 0 when it does not parse.
		int retval=0;
		String s=getProperty(TIMESTAMP_DELAY);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public int getSignatureTimeStampCheckType()
	{
		// The fallback 5 is the first of the two CSP choices, 5 and 6.
		int retval=5;
		String s=getProperty(SIGNATURE_TIMESTAMP_CHECK_TYPE);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public int getPathLenConstraint()
	{
		// 0 is the first CSP choice for this key; the other choices are 2 to 5.
		int retval=0;
		String s=getProperty(PATH_LEN_CONSTRAINT);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public int getAllValidationDataCheckType()
	{
		// The fallback 7 is the first of the two CSP choices, 7 and 8.
		int retval=7;
		String s=getProperty(ALL_VALIDATION_DATA_CHECK_TYPE);
		try
		{
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public int getGracePeriodInHour()
	{
		// Unlike the getters above, the property is read inside the try, but only
		// NumberFormatException is caught.
		int retval=24;
		try
		{
			String s=getProperty(GRACE_PERIOD_IN_HOUR);
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public int getGracePeriodOCSPInMinute()
	{
		int retval=240;
		try
		{
			String s=getProperty(GRACE_PERIOD_OCSP_IN_MINUTE);
			retval=Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
		}
		return retval;
	}

	public boolean getDoRevocationCheck()
	{
		// Any value other than a case-insensitive "false", including a missing one, keeps
		// revocation checking on.
		if("false".equalsIgnoreCase(getProperty(DO_REVOCATION_CHECK)))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean isTimeStampSignerRevocationCheckEnabled()
	{
		if("false".equalsIgnoreCase(getProperty(TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED)))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean isOCSPResponseSignerRevocationCheckEnabled()
	{
		if("false".equalsIgnoreCase(getProperty(OCSP_SIGNER_REVOCATION_CHECK_ENABLED)))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	
	
	public SignaturePolicy createSignaturePolicy()
		throws BadApiUsageException
	{
		// Uses the in-memory Props under the long setting names, not the short-key file format of
		// Save and Load.
		return CreateSignaturePolicy(Props);
	}
	
	public static void Save(SignaturePolicy signaturepolicy,OutputStream out)
		throws IOException
	{
		// Writes one property per policy value under the short keys 1 to 8 and A to H, so that
		// Load can read them back.
		Properties props=new Properties();
		
		props.setProperty("1","" + signaturepolicy.getFormatType());
		props.setProperty("2","" + signaturepolicy.getKeyUsageCheckType());
		props.setProperty("3","" + signaturepolicy.getIncludeSignatureTimeStamp());
		props.setProperty("4","" + signaturepolicy.getSignatureTimeStampDelay());
		props.setProperty("5","" + signaturepolicy.getSignatureTimeStampCheckType());
		props.setProperty("6","" + signaturepolicy.getPathLenConstraint());
		props.setProperty("7","" + signaturepolicy.getAllValidationDataCheckType());
		// Only the qualified grace period is written under key 8. Load reads key 8 into both the
		// enhanced and the qualified value, so a policy with 12 and 24 reloads as 24 and 24.
		props.setProperty("8","" + signaturepolicy.getGracePeriodQualified());
		props.setProperty("A","" + signaturepolicy.getGracePeriodOCSP());
		props.setProperty("B","" + signaturepolicy.getCanonicalizationMethod());
		props.setProperty("C","" + signaturepolicy.getSignatureMethod());
		props.setProperty("D","" + signaturepolicy.getDigestMethod());
		// A null method becomes the text "null" through string concatenation, and Load maps that
		// text back to null, so a null value survives the round trip.
		props.setProperty("E","" + signaturepolicy.getCanonicalizationMethodForTimeStamps());
		props.setProperty("F","" + signaturepolicy.getDigestAlgForTimeStamps());
		props.setProperty("G","" + signaturepolicy.isTimeStampSignerRevocationCheckEnabled());
		props.setProperty("H","" + signaturepolicy.isOCSPResponseSignerRevocationCheckEnabled());

		// The stream is flushed but not closed, so the caller keeps ownership of out and must
		// close it.
		props.store(out,"");
		out.flush();
	}

	public static SignaturePolicy Load(InputStream in)
		throws IOException,BadApiUsageException
	{
		// Builds a policy from the short-key format using the same parsing and defaults as
		// CreateSignaturePolicy; the only difference is the key names, so a change to one method's
		// rules must be copied to the other.
		Properties props=new Properties();
		props.load(in);
		
		// kettőspont (:) vagy egyenlőség (=) választja el a kulcsot az értéktől
		
		int formatType=0;
		try
		{
			// Properties.getProperty returns null for an absent key, and parseInt(null) throws
			// NumberFormatException, so a missing key keeps the default just like malformed text
			// does.
			formatType=Integer.parseInt(props.getProperty("1"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		int keyusagechecktype=2;
		try
		{
			keyusagechecktype=Integer.parseInt(props.getProperty("2"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		int includesignaturetimestamp=0;
		try
		{
			includesignaturetimestamp=Integer.parseInt(props.getProperty("3"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		int signaturetimestampdelay=0;
		try
		{
			signaturetimestampdelay=Integer.parseInt(props.getProperty("4"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		int signaturetimestampchecktype=5;
		try
		{
			signaturetimestampchecktype=Integer.parseInt(props.getProperty("5"));
		}
		catch(NumberFormatException nfe)
		{
		}
	
		int pathlenconstraint=0;
		try
		{
			pathlenconstraint=Integer.parseInt(props.getProperty("6"));
		}
		catch(NumberFormatException nfe)
		{
		}
	
		int allvalidationdatachecktype=7;
		try
		{
			allvalidationdatachecktype=Integer.parseInt(props.getProperty("7"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		int graceperiodenchanced=24;
		int graceperiodqualified=24;
		// When key A is absent or not numeric, the OCSP grace period becomes 30.
		int graceperiodocsp=30;
		try
		{
			graceperiodenchanced=Integer.parseInt(props.getProperty("8"));
		}
		catch(NumberFormatException nfe)
		{
		}
		try
		{
			graceperiodqualified=Integer.parseInt(props.getProperty("8"));
		}
		catch(NumberFormatException nfe)
		{
		}
		try
		{
			graceperiodocsp=Integer.parseInt(props.getProperty("A"));
		}
		catch(NumberFormatException nfe)
		{
		}
		
		String canonicalizationmethod="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		try
		{
			// Catching Exception keeps the default for whatever CheckCanonicalizationMethodURI
			// throws, including on a null value when key B is absent.
			canonicalizationmethod=XMLSignatureFactory.CheckCanonicalizationMethodURI(props.getProperty("B"));
		}
		catch(Exception nfe)
		{
		}
		
		String signaturemethod="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		try
		{
			signaturemethod=XMLSignatureFactory.CheckSignatureAlgURI(props.getProperty("C"));
		}
		catch(Exception nfe)
		{
		}
		
		String digestmethod="http://www.w3.org/2000/09/xmldsig#sha1";
		try
		{
			digestmethod=XMLSignatureFactory.CheckDigestAlgURI(props.getProperty("D"));
		}
		catch(Exception nfe)
		{
		}

		// Both an empty value and the text "null" give Java null here. A value that the check
		// rejects also leaves null, unlike getCanonicalizationMethodForTimeStamps, which then
		// returns the inclusive C14N 1.0 URI.
		String canonicalizationmethodfortimestamps=null;
		try
		{
			if(UTIL_.Empty(props.getProperty("E")))
			{
				canonicalizationmethodfortimestamps=null;
			}
			else
			if("null".equalsIgnoreCase(props.getProperty("E")))
			{
				canonicalizationmethodfortimestamps=null;
			}
			else
			{
				canonicalizationmethodfortimestamps=XMLSignatureFactory.CheckCanonicalizationMethodURI(props.getProperty("E"));
			}
		}
		catch(Exception e)
		{
		}
		
		// Uses the same name normalization as getDigestAlgForTimeStamps, with "SHA-1" for anything
		// that is not matched.
		String digestalgfortimestamps="SHA-1";
		try
		{
			String s=props.getProperty("F");
			if("SHA256".equalsIgnoreCase(s)||"SHA-256".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-256";
			}
			else
			if("SHA384".equalsIgnoreCase(s)||"SHA-384".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-384";
			}
			else
			if("SHA512".equalsIgnoreCase(s)||"SHA-512".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-512";
			}
			else
			if("MD5".equalsIgnoreCase(s)||"MD-5".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="MD5";
			}
			else
			if("RIPEMD160".equalsIgnoreCase(s)||"RIPEMD-160".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="RIPEMD160";
			}
		}
		catch(Exception e)
		{
		}	
		
		// Enabled unless key G holds a case-insensitive "false".
		boolean istimestampsignerrevocationcheckenabled=true;
		try
		{
			if("false".equalsIgnoreCase(props.getProperty("G")))
			{
				istimestampsignerrevocationcheckenabled=false;
			}
			else
			{
				istimestampsignerrevocationcheckenabled=true;			
			}
		}
		catch(Exception e)
		{
		}
		
		boolean isocspresponsesignerrevocationcheckenabled=true;
		try
		{
			if("false".equalsIgnoreCase(props.getProperty("H")))
			{
				isocspresponsesignerrevocationcheckenabled=false;
			}
			else
			{
				isocspresponsesignerrevocationcheckenabled=true;			
			}
		}
		catch(Exception e)
		{
		}
		
		// The format type is given when the context is constructed. The one digest method also
		// becomes the certificate, CRL and OCSP digest URI, so the single DIGEST_METHOD setting
		// drives all four.
		XMLSignContext ec=new XMLSignContext(formatType);
		ec.setIncludeSignatureTimeStamp(includesignaturetimestamp);
		ec.setCanonicalizationMethod(canonicalizationmethod);
		ec.setSignatureMethod(signaturemethod);
		ec.setDigestMethod(digestmethod);
		ec.setCertDigestAlgURI(digestmethod);
		ec.setCRLDigestAlgURI(digestmethod);
		ec.setOCSPDigestAlgURI(digestmethod);
		ec.setCanonicalizationMethodForTimeStamps(canonicalizationmethodfortimestamps);
		ec.setDigestAlgForTimeStamps(digestalgfortimestamps);
		// The constructor takes its int arguments by position: key usage, context, timestamp check
		// type, delay, path length, validation-data check, enhanced grace, qualified grace, OCSP
		// grace. Swapping two of them still compiles.
		SignaturePolicy signaturepolicy=new SignaturePolicy(keyusagechecktype,ec,signaturetimestampchecktype,signaturetimestampdelay,pathlenconstraint,allvalidationdatachecktype,graceperiodenchanced,graceperiodqualified,graceperiodocsp);
		signaturepolicy.setTimeStampSignerRevocationCheckEnabled(istimestampsignerrevocationcheckenabled);
		signaturepolicy.setOCSPResponseSignerRevocationCheckEnabled(isocspresponsesignerrevocationcheckenabled);
		
		return signaturepolicy;
	}
	
	/** 
	 * Ennek a konfigurációs osztálynak a segítségével előre beállított properties objektumból hozzunk létre
	 * egy SignaturePolicy típusú objektumot. 
	 */
	public static SignaturePolicy CreateSignaturePolicy(Properties props) 
		throws BadApiUsageException
	{
		// Every props access sits inside a try that catches Exception. If props itself is null,
		// each NullPointerException is caught and the result is a policy built entirely from
		// defaults.
		int formatType=0;
		try
		{
			formatType=Integer.parseInt(props.getProperty(SIGNATURE_FORMAT));
		}
		catch(Exception e)
		{
		}
		
		int keyusagechecktype=2;
		try
		{
			keyusagechecktype=Integer.parseInt(props.getProperty(KEY_USAGE));
		}
		catch(Exception e)
		{
		}
		
		int includesignaturetimestamp=0;
		try
		{
			includesignaturetimestamp=Integer.parseInt(props.getProperty(SIGNATURE_TIMESTAMP));
		}
		catch(Exception e)
		{
		}
		
		int signaturetimestampdelay=0;
		try
		{
			signaturetimestampdelay=Integer.parseInt(props.getProperty(TIMESTAMP_DELAY));
		}
		catch(Exception e)
		{
		}
		
		int signaturetimestampchecktype=5;
		try
		{
			signaturetimestampchecktype=Integer.parseInt(props.getProperty(SIGNATURE_TIMESTAMP_CHECK_TYPE));
		}
		catch(Exception e)
		{
		}
	
		int pathlenconstraint=0;
		try
		{
			pathlenconstraint=Integer.parseInt(props.getProperty(PATH_LEN_CONSTRAINT));
		}
		catch(Exception e)
		{
		}
	
		int allvalidationdatachecktype=7;
		try
		{
			allvalidationdatachecktype=Integer.parseInt(props.getProperty(ALL_VALIDATION_DATA_CHECK_TYPE));
		}
		catch(Exception e)
		{
		}
		
		// GRACE_PERIOD_IN_HOUR feeds both the enhanced and the qualified grace period, so the two
		// are always equal in policies built here.
		int graceperiodenchanced=24;
		int graceperiodqualified=24;
		int graceperiodocsp=30;
		try
		{
			graceperiodenchanced=Integer.parseInt(props.getProperty(GRACE_PERIOD_IN_HOUR));
		}
		catch(Exception e)
		{
		}
		try
		{
			graceperiodqualified=Integer.parseInt(props.getProperty(GRACE_PERIOD_IN_HOUR));
		}
		catch(Exception e)
		{
		}
		try
		{
			graceperiodocsp=Integer.parseInt(props.getProperty(GRACE_PERIOD_OCSP_IN_MINUTE));
		}
		catch(Exception e)
		{
		}
		
		String canonicalizationmethod="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		try
		{
			canonicalizationmethod=XMLSignatureFactory.CheckCanonicalizationMethodURI(props.getProperty(CANONICALIZATION_METHOD));
		}
		catch(Exception e)
		{
		}
		
		String signaturemethod="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		try
		{
			signaturemethod=XMLSignatureFactory.CheckSignatureAlgURI(props.getProperty(SIGNATURE_METHOD));
		}
		catch(Exception e)
		{
		}
		
		String digestmethod="http://www.w3.org/2000/09/xmldsig#sha1";
		try
		{
			digestmethod=XMLSignatureFactory.CheckDigestAlgURI(props.getProperty(DIGEST_METHOD));
		}
		catch(Exception e)
		{
		}

		// A missing key, an empty value or the text "null" gives null; a value that the check
		// rejects also stays null.
		String canonicalizationmethodfortimestamps=null;
		try
		{
			if(UTIL_.Empty(props.getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS)))
			{
				canonicalizationmethodfortimestamps=null;
			}
			else
			if("null".equalsIgnoreCase(props.getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS)))
			{
				canonicalizationmethodfortimestamps=null;
			}
			else
			{
				canonicalizationmethodfortimestamps=XMLSignatureFactory.CheckCanonicalizationMethodURI(props.getProperty(CANONICALIZATION_METHOD_FOR_TIMESTAMPS));
			}
		}
		catch(Exception e)
		{
		}
		
		String digestalgfortimestamps="SHA-1";
		try
		{
			String s=props.getProperty(DIGEST_ALG_FOR_TIMESTAMPS);
			if("SHA256".equalsIgnoreCase(s)||"SHA-256".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-256";
			}
			else
			if("SHA384".equalsIgnoreCase(s)||"SHA-384".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-384";
			}
			else
			if("SHA512".equalsIgnoreCase(s)||"SHA-512".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="SHA-512";
			}
			else
			if("MD5".equalsIgnoreCase(s)||"MD-5".equalsIgnoreCase(s))
			{
				digestalgfortimestamps="MD5";
			}
            else
            if("RIPEMD160".equalsIgnoreCase(s)||"RIPEMD-160".equalsIgnoreCase(s))
            {
            	digestalgfortimestamps="RIPEMD160";
            }
		}
		catch(Exception e)
		{
		}	
		
		boolean istimestampsignerrevocationcheckenabled=true;
		try
		{
			if("false".equalsIgnoreCase(props.getProperty(TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED)))
			{
				istimestampsignerrevocationcheckenabled=false;
			}
			else
			{
				istimestampsignerrevocationcheckenabled=true;	
			}
		}
		catch(Exception e)
		{
		}
	
		boolean isocspresponsesignerrevocationcheckenabled=true;
		try
		{
			if("false".equalsIgnoreCase(props.getProperty(OCSP_SIGNER_REVOCATION_CHECK_ENABLED)))
			{
				isocspresponsesignerrevocationcheckenabled=false;
			}
			else
			{
				isocspresponsesignerrevocationcheckenabled=true;	
			}
		}
		catch(Exception e)
		{
		}
		
		// The policy is assembled the same way as in Load, including the shared digest URI for
		// certificate, CRL and OCSP digests.
		XMLSignContext ec=new XMLSignContext(formatType);
		ec.setIncludeSignatureTimeStamp(includesignaturetimestamp);
		ec.setCanonicalizationMethod(canonicalizationmethod);
		ec.setSignatureMethod(signaturemethod);
		ec.setDigestMethod(digestmethod);
		ec.setCertDigestAlgURI(digestmethod);
		ec.setCRLDigestAlgURI(digestmethod);
		ec.setOCSPDigestAlgURI(digestmethod);
		ec.setCanonicalizationMethodForTimeStamps(canonicalizationmethodfortimestamps);
		ec.setDigestAlgForTimeStamps(digestalgfortimestamps);
		SignaturePolicy signaturepolicy=new SignaturePolicy(keyusagechecktype,ec,signaturetimestampchecktype,signaturetimestampdelay,pathlenconstraint,allvalidationdatachecktype,graceperiodenchanced,graceperiodqualified,graceperiodocsp);
		signaturepolicy.setTimeStampSignerRevocationCheckEnabled(istimestampsignerrevocationcheckenabled);
		signaturepolicy.setOCSPResponseSignerRevocationCheckEnabled(isocspresponsesignerrevocationcheckenabled);
		
		return signaturepolicy;
	}

	/**
	 * Visszaadja a dokumentum aláírás formátum típusának lokalizált nevét;
	 * ismeretlen típus esetén üres szöveget.
	 * @param format_type a formátum típusa
	 * @param assistant a fordításhoz használt asszisztens
	 */
	public static String TranslateSignatureFormatTypeName(int format_type,AppAssistant assistant)
	{
		// Compares the number with four format constants from XMLConstants and translates the
		// matching name. A number that matches none of them gives the empty string.
		String retval="";
		if(format_type==XMLConstants.FORMAT_TYPE_MMM)
		{
			retval=assistant.translateIt("k\u00f6zigazgat\u00e1si egys\u00e9ges al\u00e1\u00edr\u00e1si form\u00e1tum v1.0");
		}
		else
		if(format_type==XMLConstants.FORMAT_TYPE_STANDARD)
		{
			retval=assistant.translateIt("szabv\u00e1nyos XAdES v1.2.2 al\u00e1\u00edr\u00e1si form\u00e1tum");
		}
		else
		if(format_type==XMLConstants.FORMAT_TYPE_STANDARD_132)
		{
			retval=assistant.translateIt("szabv\u00e1nyos XAdES v1.3.2 al\u00e1\u00edr\u00e1si form\u00e1tum");
		}
		else
		if(format_type==XMLConstants.FORMAT_TYPE_MMM_20)
		{
			retval=assistant.translateIt("k\u00f6zigazgat\u00e1si egys\u00e9ges al\u00e1\u00edr\u00e1si form\u00e1tum v2.0");
		}
		// 4 is compared as a literal and only after none of the four constants matched, and only
		// when CommonUtils reports that XAdES 1.4.1 is available. Otherwise 4 also yields an empty
		// name.
		if(UTIL_.Empty(retval)&&CommonUtils.IsXAdES141Available())
		{
			if(format_type==4)
			{
				retval=assistant.translateIt("szabv\u00e1nyos XAdES v1.4.1 al\u00e1\u00edr\u00e1si form\u00e1tum");
			}
		}
		return retval;
	}
	/**
	* Feltölti a paraméterként kapott comboboxot a dokumentum aláírás típusaival.
	* @param combo a feltöltendő beviteli combobox
	* @param assistant a fordításhoz használt asszisztens
	*/
	public static void FillComboWithSignatureFormats(ComboBoxWithID combo,AppAssistant assistant)
	{
		// Each item ID is the text that is stored as SIGNATURE_FORMAT, and its name comes from
		// TranslateSignatureFormatTypeName with the same number. Items 0 and 1 are always added; 2
		// and 3 need XAdES 1.3.2 and 4 needs XAdES 1.4.1.
		combo.addItem("0",TranslateSignatureFormatTypeName(0,assistant));
		combo.addItem("1",TranslateSignatureFormatTypeName(1,assistant));
		
		// ha telepítve van a XAdES 1.3.2-es csomag, akkor választható 
		if(CommonUtils.IsXAdES132Available())
		{
			combo.addItem("2",TranslateSignatureFormatTypeName(2,assistant));
		}
		if(CommonUtils.IsXAdES132Available())
		{
			combo.addItem("3",TranslateSignatureFormatTypeName(3,assistant));
		}
		if(CommonUtils.IsXAdES141Available())
		{
			combo.addItem("4",TranslateSignatureFormatTypeName(4,assistant));
		}
	}

	/**
	 * A konfigurációs beállításokat megjelenítő panel
	 * @param configurator a konfigurációs objektum mellyel a beállításokat
	 * kezeljük
	 * @param title a panel címe
	 */
	public static class CSP extends ConfigSettingsPanel
	{
		/**
		 * The panel behaviour comes from ConfigSettingsPanel; this subclass only chooses the
		 * widget for each setting key.
		 */
		public CSP(AbstractConfigurator configurator,String title)
			throws NullPointerException
		{
			super(configurator,title);
		}
		
		/**
		 * Picks a widget by the entry's key. In every addItem call the first argument is the value
		 * that is stored and the second is the text shown, so the IDs must match what the getters
		 * parse.
		 */
		protected InputField createInputField(ConfigEntry ce)
		{
			AppAssistant aaplication=getAssistant();
			Configurator.getSettingsPanelTextWidth();

			InputField retval=null;

			if(ce.getKey().equals(SIGNATURE_FORMAT)) 
			{
				InputComboField inputcombofield=new InputComboField();
				FillComboWithSignatureFormats(inputcombofield,aaplication);
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(SIGNATURE_METHOD)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// SHA-384 and SHA-512 can be chosen here, but checkConfig rejects them for formats
				// 0 and 3, so this choice can still fail validation later.
				inputcombofield.addItem("http://www.w3.org/2000/09/xmldsig#rsa-sha1","SHA1withRSA");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256","SHA256withRSA");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384","SHA384withRSA");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512","SHA512withRSA");
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(DIGEST_METHOD)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("http://www.w3.org/2000/09/xmldsig#sha1","SHA-1");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmlenc#sha256","SHA-256");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmldsig-more#sha384","SHA-384");
				inputcombofield.addItem("http://www.w3.org/2001/04/xmlenc#sha512","SHA-512");
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(CANONICALIZATION_METHOD)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",aaplication.translateIt("inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",aaplication.translateIt("inkluz\u00edv C14N 1.0 kommentekkel"));
				inputcombofield.addItem("http://www.w3.org/2001/10/xml-exc-c14n#",aaplication.translateIt("exkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/2001/10/xml-exc-c14n#WithComments",aaplication.translateIt("exkluz\u00edv C14N 1.0 kommentekkel"));
				inputcombofield.addItem("http://www.w3.org/2006/12/xml-c14n11",aaplication.translateIt("inkluz\u00edv C14N 1.1 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/2006/12/xml-c14n11#WithComments",aaplication.translateIt("inkluz\u00edv C14N 1.1 kommentekkel"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}	
			else
			if(ce.getKey().equals(KEY_USAGE)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// The IDs are listed as 2, 1, 4, 3, so the default 2 appears first.
				inputcombofield.addItem("2",aaplication.translateIt("a nonRepudiation bit kiz\u00e1r\u00f3lagos be\u00e1ll\u00edtotts\u00e1ga"));
				inputcombofield.addItem("1",aaplication.translateIt("a nonRepudiation bit be\u00e1ll\u00edtotts\u00e1ga"));
				inputcombofield.addItem("4",aaplication.translateIt("a digitalSignature bit kiz\u00e1r\u00f3lagos be\u00e1ll\u00edtotts\u00e1ga"));
				inputcombofield.addItem("3",aaplication.translateIt("a digitalSignature bit be\u00e1ll\u00edtotts\u00e1ga"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(SIGNATURE_TIMESTAMP)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("0",aaplication.translateIt("ne t\u00f6rt\u00e9njen"));
				inputcombofield.addItem("1",aaplication.translateIt("al\u00e1\u00edr\u00e1s l\u00e9trehoz\u00e1sakor"));
				inputcombofield.addItem("2",aaplication.translateIt("ellen\u0151rz\u00e9skor, ha m\u00e9g nem tartalmaz"));
				inputcombofield.addItem("3",aaplication.translateIt("ellen\u0151rz\u00e9skor, mindig"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(DIGEST_ALG_FOR_TIMESTAMPS)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// The IDs are exactly the canonical names that the normalizing getters return, so
				// a value chosen here is read back unchanged.
				inputcombofield.addItem("SHA-1","SHA-1");
				inputcombofield.addItem("SHA-256","SHA-256");
				inputcombofield.addItem("SHA-384","SHA-384");
				inputcombofield.addItem("SHA-512","SHA-512");
				inputcombofield.addItem("MD5","MD5");
				inputcombofield.addItem("RIPEMD160","RipeMD160");
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(CANONICALIZATION_METHOD_FOR_TIMESTAMPS)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// The "null" ID is the default from getConfigEntries and is read as Java null by
				// the getters and builders.
				inputcombofield.addItem("null",aaplication.translateIt("alap\u00e9rtelmezett"));
				inputcombofield.addItem("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",aaplication.translateIt("inkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",aaplication.translateIt("inkluz\u00edv C14N 1.0 kommentekkel"));
				inputcombofield.addItem("http://www.w3.org/2001/10/xml-exc-c14n#",aaplication.translateIt("exkluz\u00edv C14N 1.0 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/2001/10/xml-exc-c14n#WithComments",aaplication.translateIt("exkluz\u00edv C14N 1.0 kommentekkel"));
				inputcombofield.addItem("http://www.w3.org/2006/12/xml-c14n11",aaplication.translateIt("inkluz\u00edv C14N 1.1 komment n\u00e9lk\u00fcl"));
				inputcombofield.addItem("http://www.w3.org/2006/12/xml-c14n11#WithComments",aaplication.translateIt("inkluz\u00edv C14N 1.1 kommentekkel"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(TIMESTAMP_DELAY)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// The IDs are the numbers that getSignatureTimeStampDelay parses, from 0 up to
				// 4320.
				inputcombofield.addItem("0",aaplication.translateIt("tetsz\u0151leges"));
				inputcombofield.addItem("1",aaplication.translateIt("egy perc"));
				inputcombofield.addItem("5",aaplication.translateIt("\u00f6t perc"));
				inputcombofield.addItem("10",aaplication.translateIt("t\u00edz perc"));
				inputcombofield.addItem("60",aaplication.translateIt("egy \u00f3ra"));
				inputcombofield.addItem("180",aaplication.translateIt("h\u00e1rom \u00f3ra"));
				inputcombofield.addItem("360",aaplication.translateIt("hat \u00f3ra"));
				inputcombofield.addItem("720",aaplication.translateIt("tizenk\u00e9t \u00f3ra"));
				inputcombofield.addItem("1440",aaplication.translateIt("egy nap"));
				inputcombofield.addItem("2880",aaplication.translateIt("k\u00e9t nap"));
				inputcombofield.addItem("4320",aaplication.translateIt("h\u00e1rom nap"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(SIGNATURE_TIMESTAMP_CHECK_TYPE)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("5",aaplication.translateIt("id\u0151b\u00e9lyeg megl\u00e9te sz\u00fcks\u00e9ges"));
				inputcombofield.addItem("6",aaplication.translateIt("id\u0151b\u00e9lyeg jelenl\u00e9te NEM sz\u00fcks\u00e9ges"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(PATH_LEN_CONSTRAINT)) 
			{
				InputComboField inputcombofield=new InputComboField();
				// 1 is not offered; 0 is the first item, matching the fallback in
				// getPathLenConstraint.
				inputcombofield.addItem("0",aaplication.translateIt("nincs korl\u00e1tozva"));
				inputcombofield.addItem("2",aaplication.translateIt("maximum kett\u0151"));
				inputcombofield.addItem("3",aaplication.translateIt("maximum h\u00e1rom"));
				inputcombofield.addItem("4",aaplication.translateIt("maximum n\u00e9gy"));
				inputcombofield.addItem("5",aaplication.translateIt("maximum \u00f6t"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(ALL_VALIDATION_DATA_CHECK_TYPE)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("7",aaplication.translateIt("tan\u00fas\u00edtv\u00e1nyok \u00e9s visszavon\u00e1s inform\u00e1ci\u00f3 jelenl\u00e9te sz\u00fcks\u00e9ges az al\u00e1\u00edr\u00e1s \u00e9rv\u00e9nyess\u00e9g\u00e9hez"));
				inputcombofield.addItem("8",aaplication.translateIt("tan\u00fas\u00edtv\u00e1nyok \u00e9s visszavon\u00e1s inform\u00e1ci\u00f3 jelenl\u00e9te NEM sz\u00fcks\u00e9ges az al\u00e1\u00edr\u00e1s \u00e9rv\u00e9nyess\u00e9g\u00e9hez"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(GRACE_PERIOD_IN_HOUR)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("1",aaplication.translateIt("egy \u00f3ra"));
				inputcombofield.addItem("2",aaplication.translateIt("kett\u0151 \u00f3ra"));
				inputcombofield.addItem("4",aaplication.translateIt("n\u00e9gy \u00f3ra"));
				inputcombofield.addItem("6",aaplication.translateIt("hat \u00f3ra"));
				inputcombofield.addItem("8",aaplication.translateIt("nyolc \u00f3ra"));
				inputcombofield.addItem("10",aaplication.translateIt("t\u00edz \u00f3ra"));
				inputcombofield.addItem("12",aaplication.translateIt("tizenk\u00e9t \u00f3ra"));
				inputcombofield.addItem("16",aaplication.translateIt("tizenhat \u00f3ra"));
				inputcombofield.addItem("24",aaplication.translateIt("huszonn\u00e9gy \u00f3ra"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(GRACE_PERIOD_OCSP_IN_MINUTE)) 
			{
				InputComboField inputcombofield=new InputComboField();
				inputcombofield.addItem("0",aaplication.translateIt("nulla perc"));
				inputcombofield.addItem("1",aaplication.translateIt("egy perc"));
				inputcombofield.addItem("2",aaplication.translateIt("kett\u0151 perc"));
				inputcombofield.addItem("5",aaplication.translateIt("\u00f6t perc"));
				inputcombofield.addItem("10",aaplication.translateIt("t\u00edz perc"));
				inputcombofield.addItem("15",aaplication.translateIt("15 perc"));
				inputcombofield.addItem("30",aaplication.translateIt("30 perc"));
				inputcombofield.addItem("60",aaplication.translateIt("egy \u00f3ra"));
				inputcombofield.addItem("120",aaplication.translateIt("k\u00e9t \u00f3ra"));
				inputcombofield.addItem("180",aaplication.translateIt("h\u00e1rom \u00f3ra"));
				inputcombofield.addItem("240",aaplication.translateIt("n\u00e9gy \u00f3ra"));
				inputcombofield.addItem("360",aaplication.translateIt("hat \u00f3ra"));
				inputcombofield.addItem("720",aaplication.translateIt("tizenk\u00e9t \u00f3ra"));
				inputcombofield.addItem("1440",aaplication.translateIt("egy nap"));
				inputcombofield.addItem("2880",aaplication.translateIt("k\u00e9t nap"));
				inputcombofield.addItem("4320",aaplication.translateIt("h\u00e1rom nap"));
				inputcombofield.setToolTipText(ce.getExplanation());
				retval=inputcombofield;
			}
			else
			if(ce.getKey().equals(DO_REVOCATION_CHECK))
			{
				// The three revocation flags each get a logical field, which matches the "true"
				// and "false" text that their getters read.
				ConfigInputLogicalField inputlogicalfield=new ConfigInputLogicalField();
				inputlogicalfield.setToolTipText(ce.getExplanation());
				retval=inputlogicalfield;
			}
			else
			if(ce.getKey().equals(TIMESTAMP_SIGNER_REVOCATION_CHECK_ENABLED))
			{
				ConfigInputLogicalField inputlogicalfield=new ConfigInputLogicalField();
				inputlogicalfield.setToolTipText(ce.getExplanation());
				retval=inputlogicalfield;
			}
			else
			if(ce.getKey().equals(OCSP_SIGNER_REVOCATION_CHECK_ENABLED))
			{
				ConfigInputLogicalField inputlogicalfield=new ConfigInputLogicalField();
				inputlogicalfield.setToolTipText(ce.getExplanation());
				retval=inputlogicalfield;
			}
			else
			{
				// Each of the 17 keys from getConfigEntries has its own branch above, so this
				// fallback serves only entries that come from elsewhere, such as a subclass.
				retval=super.createInputField(ce);
			}

			// Each widget is named with its setting key. Because this runs on every branch,
			// super.createInputField must not return null, or this line throws
			// NullPointerException.
			retval.setName(ce.getKey());
			return retval;
		}
	}
}
