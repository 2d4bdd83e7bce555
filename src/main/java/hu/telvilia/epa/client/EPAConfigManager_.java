/*
 * Builds and caches the shared A2ApiControl for a signing client and keeps it in step with its
 * configurators. The constructor registers a key store types configurator, a model configurator
 * built from a bundled key store resource and, when signing, a PKCS#11 device panel and a signer
 * key configurator. getControl checks these configurators lazily, builds the model, attaches login
 * and first-authentication listeners, and caches the control under Lock. Changes to a key or model
 * configurator, or a call to forceNewControl, log out and drop the cached control, so the next
 * getControl rebuilds it. After the first successful IAA event, certificates and CRLs from bundled
 * resources are loaded into the control's registries; a second loader reads the same kinds of data
 * from the persistent data folder. login, logout and isLoggedIn each dispatch on the type strings
 * "iaa", "signing" and "decrypting".
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.CRLRegistry;
import hu.telvilia.cryptosigno.api.IntermediateCertRegistry;
import hu.telvilia.cryptosigno.api.OtherEECertRegistry;
import hu.telvilia.cryptosigno.api.PersonalEECertRegistry;
import hu.telvilia.cryptosigno.api.TrustAnchorRegistry;
import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AbstractConfigurator;
import hu.telvilia.cryptosigno.app.common.config.CRLDistributionPointsConfigurator;
import hu.telvilia.cryptosigno.app.common.config.CRLHelper;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11DevicesListPanel;
import hu.telvilia.cryptosigno.app.common.config.DecryptorKeyConfigurator;
import hu.telvilia.cryptosigno.app.common.config.KeyStoreTypesConfigurator;
import hu.telvilia.cryptosigno.app.common.config.LoggedOnOffListener;
import hu.telvilia.cryptosigno.app.common.config.MailSendConfigurator;
import hu.telvilia.cryptosigno.app.common.config.ModelConfigurator;
import hu.telvilia.cryptosigno.app.common.config.ProxyConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SignaturePolicyConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SignatureProductionPlaceConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SignatureVerificationPolicyConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SignerClaimedRolesConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SimpleModelConfigurator;
import hu.telvilia.cryptosigno.app.common.config.TsaServiceConfigurator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.sql.SqlUtils;
import telvilia.util.UTIL_;

public class EPAConfigManager_ extends ConfigManager
{	
	protected static Log LOGGER = LogFactory.getLog(EPAConfigManager_.class.getName());
	
	protected ProxyConfigurator ProxyConfigurator;
	protected ModelConfigurator modelConfigurator;
	protected SignerKeyConfigurator SignerKeyConfigurator;
	protected DecryptorKeyConfigurator DecryptorKeyConfigurator;
	protected MailSendConfigurator MailSendConfigurator;
	protected TsaServiceConfigurator TsaServiceConfigurator;
	protected SignatureProductionPlaceConfigurator SignatureProductionPlaceConfigurator;
	protected SignerClaimedRolesConfigurator SignerClaimedRolesConfigurator;
	protected SignaturePolicyConfigurator SignaturePolicyConfigurator;
	protected SignatureVerificationPolicyConfigurator SignatureVerificationPolicyConfigurator;
	protected KeyStoreTypesConfigurator KeyStoreTypesConfigurator;
	
	private A2ApiModel Model;
	private A2ApiControl Control;
	
	/**
	 * Guards Control and Model. getControl, isControlNull, setControl, isLoggedIn, logout, login_
	 * and login__ all synchronize on it. Java monitors are reentrant, so login_ can call
	 * getControl while already holding it.
	 */
	private Object Lock = new Object();
	
	/**
	 * Same as the two-argument constructor with signing enabled.
	 */
	public EPAConfigManager_(App app)
	{
		this(app,true);
	}
	/**
	 * When signing is false, no device panel is created and SignerKeyConfigurator stays null. The
	 * null checks in getControl, forceNewControl, isLoggedIn, logout and login then skip every
	 * signing step.
	 */
	public EPAConfigManager_(App app,boolean signing)
	{
		super(app);
		
		this.KeyStoreTypesConfigurator = new KeyStoreTypesConfigurator(app);
		addConfigurator(this.KeyStoreTypesConfigurator);
		// A failure to load the key store type settings is swallowed, so construction goes on with
		// whatever state that configurator already has.
		try
		{
			this.KeyStoreTypesConfigurator.loadConfig();
		}
		catch(Throwable t)
		{
		}
		
		if(signing)
		{
			// The device list panel is a Swing component, so it is created and registered through
			// the event dispatch thread rather than on the constructing thread.
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					ConfigPkcs11DevicesListPanel configpkcs11deviceslistpanel = new ConfigPkcs11DevicesListPanel(app);
					EPAConfigManager_.this.addConfigPkcs11DevicesListPanel(configpkcs11deviceslistpanel);
				}
			};
			SwingHelper.RunOnEventDispatchThread(runnable);
		}
		
		// getResource returns null when the resource is absent. toString on the next line then
		// throws NullPointerException and the constructor fails.
		URL iaakeystoreurl = this.getClass().getClassLoader().getResource("licence/hu/telvilia/epa/IAA/iaa.pfx");
		this.modelConfigurator = new SimpleModelConfigurator(app,iaakeystoreurl.toString(),"ixFtHoYf1qWtTQnDI".toCharArray(),MainImpl.sharedInstance().getApplicationName());
		addInvisibleConfigurator(this.modelConfigurator);
		this.modelConfigurator.setConfigManager(this);
	
		if(signing)
		{
			// The signer key configurator receives the model configurator, so both work from the
			// same model settings.
			this.SignerKeyConfigurator = new EPASimpleSignerKeyConfigurator(app,this.modelConfigurator);
			addInvisibleConfigurator(this.SignerKeyConfigurator);
			this.SignerKeyConfigurator.setConfigManager(this);
		}
		
		
	}
	
	/**
	 * Only model, signer key and decryptor key changes discard the cached control, so the next
	 * getControl builds one with the new settings. Changes to any other configurator keep the
	 * existing control.
	 */
	@Override
	public void notifyActionOk(AbstractConfigurator configurator)
	{
		if(		(configurator instanceof ModelConfigurator)
			||	(configurator instanceof SignerKeyConfigurator)
			||	(configurator instanceof DecryptorKeyConfigurator)
		  )
		{
			this.forceNewControl();
		}
	}
	
	/**
	 * Builds the control only when none is cached. Otherwise it returns the cached one, so every
	 * caller shares a single control until setControl(null) clears it.
	 */
	@Override
	public A2ApiControl getControl() throws ApiException
	{
		A2ApiControl control = null;
		synchronized(Lock)
		{
			if(this.Control == null)
			{
				// Because of the short-circuit &&, a failed check stops the later ones. If the
				// model check returns false, the signer and decryptor checks are never run.
				boolean ok = this.modelConfigurator.loadAndCheckModalIfNecessary();
				if(this.SignerKeyConfigurator != null)
				{
					ok = ok && this.SignerKeyConfigurator.loadAndCheckModalIfNecessary();
				}
				if(this.DecryptorKeyConfigurator != null)
				{
					ok = ok && this.DecryptorKeyConfigurator.loadAndCheckModalIfNecessary();
				}
				if(!ok)
				{
					// Control stays null here, so a later call starts the checks again from the
					// beginning.
					throw new ApiException("Bad or missing parameters");
				}
				
				// Key data is applied to the model before getControl is called on it, so the
				// control is created from a fully set-up model.
				this.Model = this.modelConfigurator.createA2ApiModel();
				if(this.SignerKeyConfigurator != null)
				{
					this.SignerKeyConfigurator.applySignerKeyDataIn(this.Model);
				}
				if(this.DecryptorKeyConfigurator != null)
				{
					this.DecryptorKeyConfigurator.applyDecryptorKeyDataIn(this.Model);
				}

				// Login state changes go both to the status panel and to a LoggedOnOffListener
				// that refers back to this manager.
				this.Model.addPropertyChangeListener("LOGGED IN/OUT",MainImpl.sharedInstance().getLoginStatusPanel());
				this.Model.addPropertyChangeListener("LOGGED IN/OUT",new LoggedOnOffListener(this));
				
				// The first successful IAA triggers firstIAA, which loads the bundled PKI data
				// into the control.
				PropertyChangeListener firstiaalistener = new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent evt)
					{
						EPAConfigManager_.this.firstIAA();
					}
				};
				this.Model.addPropertyChangeListener("FIRST_SUCCESSFUL_IAA",firstiaalistener);
				
				control = this.Model.getControl();
				
				control.setNotificationEnabled(true);
				
				// setControl takes Lock again, which is allowed because this thread already holds
				// it.
				this.setControl(control);
			}
			control = this.Control;
		}
		return control;
	}
	
	/**
	 * Reads the cached control under Lock. The result is a snapshot only, because another thread
	 * may build or drop the control right after the lock is released.
	 */
	public boolean isControlNull()
	{			
		boolean retval = true;
		synchronized(Lock)
		{
			if(this.Control != null)
			{
				retval = false;
			}
		}
		return retval;
	}
	
	
	
	
	/**
	 * Logs out of each role that exists, and then of iaa, before the control is dropped. logout
	 * does nothing once Control is null, so reversing this order would leave the sessions logged
	 * in.
	 */
	@Override
	public void forceNewControl()
	{
		if(this.SignerKeyConfigurator != null)
		{
			this.logout("signing");
		}
		if(this.DecryptorKeyConfigurator != null)
		{
			this.logout("decrypting");
		}
		this.logout("iaa");
		this.setControl(null);
		
		// a régi PKCS11 providert le kell regisztrálni a cryptosigno providerből
		ModelConfigurator modelConfigurator = this.modelConfigurator;
		// Runs on every reset, including one where no control had been built yet.
		modelConfigurator.RemovePkcs11Providers();
	}
	
	/**
	 * A null control also clears Model. This keeps the pair consistent, because isLoggedIn and
	 * logout dereference Model whenever Control is non-null.
	 */
	private void setControl(A2ApiControl control)
	{
		synchronized(Lock)
		{
			this.Control = control;
			if(this.Control == null)
			{
				this.Model = null;
			}
		}

	}
	
	/**
	 * Runs from the FIRST_SUCCESSFUL_IAA listener. It turns the revocation-check bypass off and
	 * then loads the bundled PKI data into the current control. Any failure is shown to the user
	 * through the assistant's error display rather than thrown.
	 */
	private void firstIAA()
	{
		AppAssistant assistant = MainImpl.sharedInstance().getAssistant();
		try
		{
			Control.serviceSetBypassRevocationCheckEnabled(false); 
			initControlWithPkiDataFromJAR(Control);
		}
		catch (Exception e)
		{
			assistant.normalAppErrorWT(MainImpl.sharedInstance().getRootComponent(),"PKI adatok betöltése nem sikerült.",e);
		}
		
		
	}
	
	/**
	 * Loads registry data from the pkidata subfolders of the persistent data folder: trustanchors,
	 * intermedcerts, personalcerts and othereecerts (.cer files), then crls (.crl files). Trust
	 * anchors are loaded first, so intermediate certificates issued by them can find their issuer.
	 * A failure in a single file is logged at debug level and skipped. Only errors outside the
	 * per-file handling become an ApiException.
	 */
	protected void initControlWithPkidataFromFiles(A2ApiControl Control) throws ApiException
	{
		StringBuffer sb = new StringBuffer();

		Vector v = null;
		String filename = null;
		AppAssistant assistant = MainImpl.sharedInstance().getAssistant();

		// Taken once, so every CRL file is judged against the same moment.
		Date date = new Date();

		try
		{
			Control.serviceSetCRLAfterThisUpdateLimitUnChecked(36500); // 100 év, azaz gyakorlatilag nem vizsgáljuk a CRL thisUpdate idejét
			// Uses the same 3 as the grace period in days that the CRL file filter below adds to
			// nextUpdate.
			Control.serviceSetCRLAfterNextUpdateLimitUnChecked(3);
			// The policy is cleared first, so without a SignaturePolicyConfigurator the control
			// has no policy rather than one left over from before.
			Control.serviceSetSignaturePolicy(null);
			if(this.getSignaturePolicyConfigurator() != null)
			{
				// The policy combines the configured XML format type with the configured key usage
				// check type.
				int formattype = this.getSignaturePolicyConfigurator().getFormatType();
				XMLSignContext signcontext = new XMLSignContext(formattype);
				int keyusagechecktype = this.getSignaturePolicyConfigurator().getKeyUsageCheckType();
				SignaturePolicy signaturepolicy = new SignaturePolicy(keyusagechecktype,signcontext);
				Control.serviceSetSignaturePolicy(signaturepolicy);
			}

			TrustAnchorRegistry trustanchorregistry = Control.serviceGetTrustAnchorRegistry();
			IntermediateCertRegistry intermedcertregistry = Control.serviceGetIntermediateCertRegistry();
			PersonalEECertRegistry personaleecertregistry = Control.serviceGetPersonalEECertRegistry();
			OtherEECertRegistry othereecertregistry = Control.serviceGetOtherEECertRegistry();
			CRLRegistry crlregistry = Control.serviceGetCRLRegistry();
			
			
			// import registry files (trustanchors)
			sb.setLength(0);
			sb.append(assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("pkidata"); 
			sb.append(File.separator);
			sb.append("trustanchors");
			File dir = new File(sb.toString());
			v = new Vector();
			UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
			int n = v.size();
			for(int i = 0; i < n; i++)
			{
				try
				{
					filename = (String) v.elementAt(i);
					// The stream is closed in finally even when parsing fails. The certificate is
					// added to the registry only after the close.
					FileInputStream fis = new FileInputStream(filename);
					X509Certificate cert;
					try
					{
						cert = (X509Certificate)Util.CertificateFromStream(fis);
					}
					finally
					{
						fis.close();
					}
					trustanchorregistry.add(cert);
					LOGGER.info("Trust anchor added: "+Util.CertificateDescription(cert));
				}
				catch (Exception e)
				{
					sb.setLength(0);
					sb.append("Unable to add trust anchor from file: ");
					sb.append(filename);
					sb.append("\n");
					sb.append(CommonUtils.ShortStackTraceWithTab(e));
					LOGGER.debug(sb.toString());
				}
			}
			

			// import registry files (intermediate certs)
			sb.setLength(0);
			sb.append(assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("pkidata"); 
			sb.append(File.separator);
			sb.append("intermedcerts");
			dir = new File(sb.toString());
			v = new Vector();
			UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
			n = v.size();
			ArrayList notaddedintermedcertlist = new ArrayList();  // certs whose issuer is not yet registered
			for(int i = 0; i < n; i++)
			{
				X509Certificate cert = null;
				try
				{
					filename = (String) v.elementAt(i);
					FileInputStream fis = new FileInputStream(filename);
					try
					{
						cert = (X509Certificate)Util.CertificateFromStream(fis);
					}
					finally
					{
						fis.close();
					}
					intermedcertregistry.add(cert);
					LOGGER.info("Intermediate cert added: "+Util.CertificateDescription(cert));
				}
				catch(UnknownCertificateIssuerException ucie)
				{  // retried below, after the other intermediate certs are in
					// The contains check uses X509Certificate.equals, which compares encodings. A
					// certificate present in two files is therefore queued once.
					if(cert != null)
					{
						if(!notaddedintermedcertlist.contains(cert))
						{
							notaddedintermedcertlist.add(cert);
						}
					}
				}
				catch (Exception e)
				{
					sb.setLength(0);
					sb.append("Unable to add intermediate certificate from file: ");
					sb.append(filename);
					sb.append("\n");
					sb.append(CommonUtils.ShortStackTraceWithTab(e));
					LOGGER.debug(sb.toString());
				}
			}
			// retry the deferred certs in several rounds, so that chains can be built up level by level
			if(notaddedintermedcertlist.size() > 0)
			{
				// This gives at most 9 retry rounds (i runs from 1 to 9), and the loop stops early
				// once the list is empty. Example: certificates read in the order C, B, A for a
				// chain anchor→A→B→C. In the first pass only A is added. Round 1 adds B, and round
				// 2 adds C.
				final int max = 10;
				for(int i = 1; i < max; i++)
				{
					n = notaddedintermedcertlist.size();
					if(n == 0)
					{
						break;  // all of them added
					}
					ArrayList list = new ArrayList();
					
					for(ListIterator listiterator = notaddedintermedcertlist.listIterator(); listiterator.hasNext();)
					{
						try
						{
							X509Certificate cert = (X509Certificate) listiterator.next();
							intermedcertregistry.add(cert);
							// Only a certificate that was added is removed, so failures stay for
							// the next round.
							listiterator.remove();
							sb.setLength(0);
							sb.append("Intermediate cert added at ");
							sb.append(i).append("/").append(max).append(" round: ");
							sb.append(Util.CertificateDescription(cert));
							LOGGER.info(sb.toString());
						}
						catch (Exception e)
						{  // stays in the list for the next round
						}
					}
				}
				
				// last attempt for the remaining ones, logging each failure
				n = notaddedintermedcertlist.size();
				// Each certificate still left gets one last attempt, and its failure is logged
				// with its description. The inner try stops an error raised while building the log
				// text from ending the loop.
				for(int i = 0; i < n; i++)
				{
					X509Certificate cert = null;
					try
					{
						cert = (X509Certificate) notaddedintermedcertlist.get(i);
						intermedcertregistry.add(cert);
					}
					catch (Exception e)
					{
						try
						{
							sb.setLength(0);
							sb.append("Unable to add intermediate certificate: ");
							sb.append(Util.CertificateDescription(cert));
							sb.append("\n");
							sb.append(CommonUtils.ShortStackTraceWithTab(e));
							LOGGER.debug(sb.toString());
						}
						catch(Throwable t)
						{
						}
					}
				}
			}
			

			// import registry files (personal certs)
			sb.setLength(0);
			sb.append(assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("pkidata"); 
			sb.append(File.separator);
			sb.append("personalcerts");
			dir = new File(sb.toString());
			v = new Vector();
			UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
			n = v.size();
			for(int i = 0; i < n; i++)
			{
				try
				{
					filename = (String) v.elementAt(i);
					FileInputStream fis = new FileInputStream(filename);
					X509Certificate cert;
					try
					{
						cert = (X509Certificate)Util.CertificateFromStream(fis);
					}
					finally
					{
						fis.close();
					}
					personaleecertregistry.add(cert);
					LOGGER.info("Personal cert added: "+Util.CertificateDescription(cert));
				}
				catch (Exception e)
				{
					sb.setLength(0);
					sb.append("Unable to add personal certificate from file: ");
					sb.append(filename);
					sb.append("\n");
					sb.append(CommonUtils.ShortStackTraceWithTab(e));
					LOGGER.debug(sb.toString());
				}
			}

			
			// import registry files (other end certs)
			sb.setLength(0);
			// Same per-file pattern as above, for the othereecerts folder and its registry.
			sb.append(assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("pkidata"); 
			sb.append(File.separator);
			sb.append("othereecerts");
			dir = new File(sb.toString());
			v = new Vector();
			UTIL_.GetFileNamesWithSuffix(dir, v, "cer");
			n = v.size();
			for(int i = 0; i < n; i++)
			{
				try
				{
					filename = (String) v.elementAt(i);
					FileInputStream fis = new FileInputStream(filename);
					X509Certificate cert;
					try
					{
						cert = (X509Certificate)Util.CertificateFromStream(fis);
					}
					finally
					{
						fis.close();
					}
					othereecertregistry.add(cert);
					LOGGER.info("End cert added: "+Util.CertificateDescription(cert));
				}
				catch (Exception e)
				{
					sb.setLength(0);
					sb.append("Unable to add personal certificate from file: ");
					sb.append(filename);
					sb.append("\n");
					sb.append(CommonUtils.ShortStackTraceWithTab(e));
					LOGGER.debug(sb.toString());
				}
			}
			

			// import registry files (crls)
			sb.setLength(0);
			sb.append(assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("pkidata");
			sb.append(File.separator);
			sb.append("crls");
			dir = new File(sb.toString());
			v = new Vector();
			UTIL_.GetFileNamesWithSuffix(dir, v, "crl");
			n = v.size();
			if(n > 0)
			{
				for(int i = 0; i < n; i++)
				{
					try
					{
						filename = (String) v.elementAt(i);
						FileInputStream fis = new FileInputStream(filename);
						X509CRL crl;
						try
						{
							crl = (X509CRL)Util.CRLFromStream(fis);
						}
						finally
						{
							fis.close();
						}
						// A CRL is kept only if thisUpdate is not after now and now is no more
						// than 3 days past nextUpdate. Example: with nextUpdate on day 10 the
						// limit is day 13, so a CRL checked on day 14 is rejected.
						boolean crlvalid = true;
						if(date.before(crl.getThisUpdate()))
						{  // the CRL is not yet in effect
							crlvalid = false;
						}
						// A CRL without nextUpdate is judged by the thisUpdate check alone.
						if(crl.getNextUpdate() != null)
						{
							Calendar nextupdatelimit = new GregorianCalendar();
							nextupdatelimit.setTime(crl.getNextUpdate());
							nextupdatelimit.add(Calendar.DAY_OF_MONTH,3);
							if(date.after(nextupdatelimit.getTime()))
							{  // more than 3 days past nextUpdate: outdated
								crlvalid = false;
							}
						}
						if(crlvalid)
						{
							crlregistry.add(crl);
							LOGGER.info("CRL added: "+Util.CRLDescription(crl));
						}
						else
						{  // outdated CRL files are deleted
							// Rejected CRL files are removed from disk. If the delete fails,
							// nothing is logged and the file is checked again on the next load.
							File crlfile = new File(filename);
							if(crlfile.delete())
							{
								LOGGER.info("CRL file deleted: "+filename);
							}
						}
					}
					catch (Exception e)
					{
						sb.setLength(0);
						sb.append("Unable to add CRL from file: ");
						sb.append(filename);
						sb.append("\n");
						sb.append(CommonUtils.ShortStackTraceWithTab(e));
						LOGGER.debug(sb.toString());
					}
				}
			}			
		}
		catch (Exception e)
		{
			// Wraps any error raised outside the per-file handlers, such as a failure to get a
			// registry from the control.
			throw new ApiException("Unable to load PKI data",e);
		}
		
		
	}

	/**
	 * Reads the index resource resources/epa/pkidata/pkidata.xml and parses it into Properties.
	 * Each property name is a resource path relative to that folder; values are not used. Each
	 * resource is parsed and sorted by its name prefix into a vector. The vectors then go into the
	 * registries in a fixed order: trust anchors, intermediates (with the same deferred retry as
	 * the file loader), personal, other end-entity certificates, then CRLs.
	 */
	protected void initControlWithPkiDataFromJAR(A2ApiControl Control) throws ApiException
	{
		StringBuffer sb = new StringBuffer();

		String resourcename = null;
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ByteArrayOutputStream baos = null;
		// One 64 KiB buffer is reused for the index and for every listed resource.
		byte[] buffer = new byte[65536];
		int bytesread = 0;

		try
		{
			// Same CRL limits and signature policy setup as in the file-based loader.
			Control.serviceSetCRLAfterThisUpdateLimitUnChecked(36500); // 100 év, azaz gyakorlatilag nem vizsgáljuk a CRL thisUpdate idejét
			Control.serviceSetCRLAfterNextUpdateLimitUnChecked(3);
			Control.serviceSetSignaturePolicy(null);
			if(this.getSignaturePolicyConfigurator() != null)
			{
				int formattype = this.getSignaturePolicyConfigurator().getFormatType();
				XMLSignContext signcontext = new XMLSignContext(formattype);
				int keyusagechecktype = this.getSignaturePolicyConfigurator().getKeyUsageCheckType();
				SignaturePolicy signaturepolicy = new SignaturePolicy(keyusagechecktype,signcontext);
				Control.serviceSetSignaturePolicy(signaturepolicy);
			}

			TrustAnchorRegistry trustanchorregistry = Control.serviceGetTrustAnchorRegistry();
			IntermediateCertRegistry intermedcertregistry = Control.serviceGetIntermediateCertRegistry();
			PersonalEECertRegistry personaleecertregistry = Control.serviceGetPersonalEECertRegistry();
			OtherEECertRegistry othereecertregistry = Control.serviceGetOtherEECertRegistry();
			CRLRegistry crlregistry = Control.serviceGetCRLRegistry();
			
			Vector trustanchorvector = new Vector();
			Vector intermedcertvector = new Vector();
			Vector personaleecertvector = new Vector();
			Vector othereecertvector = new Vector();
			Vector crlvector = new Vector();
			
			resourcename = "resources/epa/pkidata/pkidata.xml";
			is = this.getClass().getClassLoader().getResourceAsStream(resourcename);
			baos = new ByteArrayOutputStream();
			// If a resource is missing, getResourceAsStream returns null and read throws. The
			// outer catch then fails the whole load with an ApiException, unlike a parse error,
			// which only skips that one entry.
			while((bytesread = is.read(buffer)) != -1)
			{
				baos.write(buffer,0,bytesread);
			}
			is.close();
			// The index bytes are decoded as UTF-8 before parsing.
			String xmltext = new String(baos.toByteArray(),"UTF-8");
			Properties properties = SqlUtils.ParseIntoProperties(xmltext);
			// Properties.propertyNames gives no particular order. Sorting into vectors first lets
			// registry insertion follow the trust anchor → intermediate → end-entity → CRL order
			// whatever order the keys come back in.
			Enumeration keys = properties.propertyNames();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				resourcename = "resources/epa/pkidata/"+key;
				is = this.getClass().getClassLoader().getResourceAsStream(resourcename);
				baos = new ByteArrayOutputStream();
				while((bytesread = is.read(buffer)) != -1)
				{
					baos.write(buffer,0,bytesread);
				}
				is.close();
				// Unlike the file-based loader, CRLs from resources are not checked against
				// thisUpdate or nextUpdate here, and nothing is deleted.
				if(key.startsWith("crls"))
				{
					try
					{
						X509CRL crl = (X509CRL)Util.CRLFromBytes(baos.toByteArray());
						LOGGER.debug("CRL loaded from resource: "+resourcename);
						crlvector.addElement(crl);
					}
					catch (Exception e)
					{
						sb.setLength(0);
						sb.append("Unable to load CRL from resource: ");
						sb.append(resourcename);
						LOGGER.debug(sb.toString(),e);
					}
				}
				else
				{
					try
					{
						X509Certificate certificate = (X509Certificate)Util.CertificateFromBytes(baos.toByteArray());
						LOGGER.debug("Certificate loaded from resource: "+resourcename);
						// A certificate whose key matches none of these prefixes is parsed and
						// then dropped.
						if(key.startsWith("intermedcerts"))
						{
							intermedcertvector.addElement(certificate);
						}
						else if(key.startsWith("othereecerts"))
						{
							othereecertvector.addElement(certificate);
						}
						else if(key.startsWith("personalcerts"))
						{
							personaleecertvector.addElement(certificate);
						}
						else if(key.startsWith("trustanchors"))
						{
							trustanchorvector.addElement(certificate);
						}
					}
					catch (Exception e)
					{
						sb.setLength(0);
						sb.append("Unable to load certificate from resource: ");
						sb.append(resourcename);
						LOGGER.debug(sb.toString(),e);
					}
				}
			}
			
			
			// import registry files (trustanchors)
			int n = trustanchorvector.size();
			// Registry failures here are logged at info level with the certificate description
			// only, without a stack trace.
			for(int i = 0; i < n; i++)
			{
				X509Certificate cert = (X509Certificate) trustanchorvector.elementAt(i);
				try
				{
					trustanchorregistry.add(cert);
					LOGGER.info("Trust anchor added: "+Util.CertificateDescription(cert));
				}
				catch(Exception e)
				{
					LOGGER.info("Unable to add trust anchor: "+Util.CertificateDescription(cert));
				}
			}
			

			// import registry files (intermediate certs)
			n = intermedcertvector.size();
			ArrayList notaddedintermedcertlist = new ArrayList();  // certs whose issuer is not yet registered
			for(int i = 0; i < n; i++)
			{
				// Same deferral as in the file loader: certificates rejected for an unknown issuer
				// are retried once the others are in.
				X509Certificate cert = (X509Certificate) intermedcertvector.elementAt(i);
				try
				{
					intermedcertregistry.add(cert);
					LOGGER.info("Intermediate cert added: "+Util.CertificateDescription(cert));
				}
				catch(UnknownCertificateIssuerException ucie)
				{  // retried below, after the other intermediate certs are in
					if(cert != null)
					{
						if(!notaddedintermedcertlist.contains(cert))
						{
							notaddedintermedcertlist.add(cert);
						}
					}
				}
				catch(Exception e)
				{
					LOGGER.info("Unable to add intermediate cert: "+Util.CertificateDescription(cert));
				}
			}
			// retry the deferred certs in several rounds, so that chains can be built up level by level
			if(notaddedintermedcertlist.size() > 0)
			{
				final int max = 10;
				// At most 9 rounds. Each round can add certificates whose issuer was added
				// earlier, in this pass or in an earlier round.
				for(int i = 1; i < max; i++)
				{
					n = notaddedintermedcertlist.size();
					if(n == 0)
					{
						break;  // all of them added
					}
					ArrayList list = new ArrayList();
					
					for(ListIterator listiterator = notaddedintermedcertlist.listIterator(); listiterator.hasNext();)
					{
						try
						{
							X509Certificate cert = (X509Certificate) listiterator.next();
							intermedcertregistry.add(cert);
							listiterator.remove();
							sb.setLength(0);
							sb.append("Intermediate cert added at ");
							sb.append(i).append("/").append(max).append(" round: ");
							sb.append(Util.CertificateDescription(cert));
							LOGGER.info(sb.toString());
						}
						catch (Exception e)
						{  // stays in the list for the next round
						}
					}
				}
				
				// last attempt for the remaining ones, logging each failure
				n = notaddedintermedcertlist.size();
				// One final attempt for what is left, logging each failure at debug level.
				for(int i = 0; i < n; i++)
				{
					X509Certificate cert = null;
					try
					{
						cert = (X509Certificate) notaddedintermedcertlist.get(i);
						intermedcertregistry.add(cert);
					}
					catch (Exception e)
					{
						try
						{
							sb.setLength(0);
							sb.append("Unable to add intermediate certificate: ");
							sb.append(Util.CertificateDescription(cert));
							sb.append("\n");
							sb.append(CommonUtils.ShortStackTraceWithTab(e));
							LOGGER.debug(sb.toString());
						}
						catch(Throwable t)
						{
						}
					}
				}
			}
			

			// import registry files (personal certs)
			n = personaleecertvector.size();
			for(int i = 0; i < n; i++)
			{
				X509Certificate cert = (X509Certificate) personaleecertvector.elementAt(i);
				try
				{
					personaleecertregistry.add(cert);
					LOGGER.info("Personal cert added: "+Util.CertificateDescription(cert));
				}
				catch(Exception e)
				{
					LOGGER.info("Unable to add personal cert: "+Util.CertificateDescription(cert));
				}
			}

			
			// import registry files (other end certs)
			n = othereecertvector.size();
			for(int i = 0; i < n; i++)
			{
				X509Certificate cert = (X509Certificate) othereecertvector.elementAt(i);
				try
				{
					othereecertregistry.add(cert);
					LOGGER.info("Other end cert added: "+Util.CertificateDescription(cert));
				}
				catch(Exception e)
				{
					LOGGER.info("Unable to add other end cert: "+Util.CertificateDescription(cert));
				}
			}
			
			
			// import registry files (crls)
			n = crlvector.size();
			// CRLs go in last, after every certificate registry has been filled.
			for(int i = 0; i < n; i++)
			{
				X509CRL crl = (X509CRL) crlvector.elementAt(i);
				try
				{
					crlregistry.add(crl);
					LOGGER.info("CRL added: "+Util.CRLDescription(crl));
				}
				catch(Exception e)
				{
					LOGGER.info("Unable to add CRL: "+Util.CRLDescription(crl));
				}
			}
		}
		catch (Exception e)
		{
			throw new ApiException("Unable to load PKI data",e);
		}
		
		
	}

	

	/**
	 * Returns false when there is no control, when the type string is unknown, when the
	 * configurator for that role is null, or when the model getter throws ApiException.
	 */
	public boolean isLoggedIn(String type)
	{
		boolean retval = false;
		try
		{
			synchronized(this.Lock)
			{
				if(this.Control != null)
				{
					if("iaa".equals(type))
					{
						retval = this.Control.isLoggedIn();
					}
					else if("signing".equals(type))
					{
						if(this.SignerKeyConfigurator != null)
						{
							retval = this.Model.getSigModel().isLoggedIn();
						}
					}
					else if("decrypting".equals(type))
					{
						if(this.DecryptorKeyConfigurator != null)
						{
							retval = this.Model.getDecModel().isLoggedIn();
						}
					}
				}			
			}
		}
		catch(ApiException e)
		{
		}
		return retval;
	}

	/**
	 * Does nothing when no control exists. Every exception, including those from forced logout, is
	 * swallowed.
	 */
	public void logout(String type)
	{
		synchronized(this.Lock)
		{
			try
			{
				if(this.Control != null)
				{
					if("iaa".equals(type))
					{
						this.Control.forcedLogout();
					}
					else if("signing".equals(type))
					{
						if(this.SignerKeyConfigurator != null)
						{
							this.Model.getSigModel().forcedLogout();
						}
					}
					else if("decrypting".equals(type))
					{
						if(this.DecryptorKeyConfigurator != null)
						{
							this.Model.getDecModel().forcedLogout();
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Logs in with the wait cursor shown.
	 */
	public void login(final String type)
	{
		this.login(type,true);
	}

	/**
	 * Runs login_ on a new thread so the caller is not blocked. login_ catches every Throwable, so
	 * the normal cursor is always restored after a wait cursor was set.
	 */
	public void login(final String type,final boolean enablewaitcursor)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if(enablewaitcursor)
				{
					EPAConfigManager_.this.Assistant.setWaitCursor(EPAConfigManager_.this.Assistant.getApp().getMainPanel());
				}
				EPAConfigManager_.this.login_(type);
				if(enablewaitcursor)
				{
					EPAConfigManager_.this.Assistant.setNormalCursor(EPAConfigManager_.this.Assistant.getApp().getMainPanel());
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Builds the control if needed, which may run the configurator checks, and then forces login
	 * for the given role. The whole login happens while holding Lock, so other threads that need
	 * Lock wait until it finishes. Any Throwable is logged and handed to handleThrowable with the
	 * main panel.
	 */
	public void login_(final String type)
	{
		synchronized(this.Lock)
		{
			try
			{
				A2ApiControl Control = this.getControl();
				
				if("iaa".equals(type))
				{
					Control.forcedLogin();
				}
				else if("signing".equals(type))
				{
					if(this.SignerKeyConfigurator != null)
					{
						this.Model.getSigModel().forcedLogin();
					}
				}
				else if("decrypting".equals(type))
				{
					if(this.DecryptorKeyConfigurator != null)
					{
						this.Model.getDecModel().forcedLogin();
					}
				}
			}
			catch (Throwable t)
			{
				LOGGER.debug("Got normal exception at EPAConfigManager login",t);
				this.handleThrowable(this.Assistant.getApp().getMainPanel(), t);
			}
		}
	}

	/**
	 * Same steps as login_, but an Exception is kept and rethrown to the caller after the
	 * synchronized block instead of being shown. Throwables that are not Exceptions propagate
	 * directly.
	 */
	public void login__(String type) throws Exception
	{
		Exception exception = null;
		synchronized(this.Lock)
		{
			try
			{
				A2ApiControl Control = this.getControl();
				if("iaa".equals(type))
				{
					Control.forcedLogin();
				}
				else if("signing".equals(type))
				{
					if(this.SignerKeyConfigurator != null)
					{
						this.Model.getSigModel().forcedLogin();
					}
				}
				else if("decrypting".equals(type))
				{
					if(this.DecryptorKeyConfigurator != null)
					{
						this.Model.getDecModel().forcedLogin();
					}
				}
			}
			catch(Exception e)
			{
				exception = e;
			}
		}
		if(exception != null)
		{
			throw exception;
		}
	}
	
	// accessor-ok
	
	public ProxyConfigurator getProxyConfigurator()
	{
		return this.ProxyConfigurator;
	}
	
	public ModelConfigurator getModelConfigurator()
	{
		return this.modelConfigurator;
	}
	
	public SignerKeyConfigurator getSignerKeyConfigurator()
	{
		return this.SignerKeyConfigurator;
	}
	
	public DecryptorKeyConfigurator getDecryptorKeyConfigurator()
	{
		return this.DecryptorKeyConfigurator;
	}
	
	public MailSendConfigurator getMailSendConfigurator()
	{
		return this.MailSendConfigurator;
	}
	
	public TsaServiceConfigurator getTsaServiceConfigurator()
	{
		return this.TsaServiceConfigurator;
	}
	
	public SignatureProductionPlaceConfigurator getSignatureProductionPlaceConfigurator()
	{
		return this.SignatureProductionPlaceConfigurator;
	}
	
	public SignerClaimedRolesConfigurator getSignerClaimedRolesConfigurator()
	{
		return this.SignerClaimedRolesConfigurator;
	}
	
	public SignaturePolicyConfigurator getSignaturePolicyConfigurator()
	{
		return this.SignaturePolicyConfigurator;
	}
	
	public SignaturePolicyConfigurator getSignatureVerificationPolicyConfigurator()
	{
		return this.SignatureVerificationPolicyConfigurator;
	}
	
	public KeyStoreTypesConfigurator getKeyStoreTypesConfigurator()
	{
		return this.KeyStoreTypesConfigurator;
	}
	

	/**
	 * CRLHelper whose saveCRLtoFile writes into the pkidata/crls folder of the persistent data
	 * folder, the same folder initControlWithPkidataFromFiles reads and prunes.
	 */
	protected class CAH extends CRLHelper
	{
		protected CAH(A2ApiControl control) throws LoginException
		{
			super(control);
		}

		CAH(A2ApiControl control,CRLDistributionPointsConfigurator crldistributionpointsconfigurator) throws ApiException, LoginException
		{
			super(control,crldistributionpointsconfigurator);
		}

		@Override
		public void saveCRLtoFile(String filename,X509CRL crl)
		{
			AppAssistant assistant = MainImpl.sharedInstance().getAssistant();
			StringBuffer sb = new StringBuffer();
			try
			{
				sb.setLength(0);
				sb.append(assistant.getPersistentDataFolderName());
				sb.append(File.separator);
				sb.append("pkidata");
				sb.append(File.separator);
				sb.append("crls");
				File dir = new File(sb.toString());
				File file = new File(dir,filename);
				// Makes sure the target directory exists before the file is opened for writing.
				Util.EnsureDirectoryCreation(file);
				// FileOutputStream truncates an existing file, so a CRL saved under the same name
				// replaces the old one.
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					// getEncoded gives the CRL's DER encoding, which the file loader parses back
					// with Util.CRLFromStream.
					fos.write(crl.getEncoded());
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
			catch(Throwable t)
			{
				// Failures are shown through handleThrowable instead of being thrown to the
				// CRLHelper caller.
				EPAConfigManager_.this.handleThrowable(assistant.getApp().getMainPanel(), t);
			}
		}
	}

	/**
	 * If no control exists yet, this call only builds one and returns without fetching CRLs, so
	 * the fetch happens on a later call. Otherwise it uses the control's CRL access helper, or a
	 * new CAH built with the distribution points configurator when the control has none.
	 */
	public void getProperCRLs()
	{
		try
		{
			if(this.isControlNull())
			{
				this.getControl();
			}
			else
			{
				// A helper that is not a CRLHelper makes this cast throw ClassCastException, which
				// the catch below reports like any other failure.
				CRLHelper crlaccesshelper = (CRLHelper)this.getControl().serviceGetCRLAccessHelper();
			    if(crlaccesshelper == null)
			    {
			    	crlaccesshelper = new CAH(this.getControl(),this.getCRLDistributionPointsConfigurator());
			    }
				crlaccesshelper.getProperCRLs(this.Assistant);
			}
		}
		catch(Throwable t)
		{
			this.handleThrowable(this.Assistant.getApp().getMainPanel(),t);
		}
	}
	
}
