/*
 * Decides whether the application may keep running after a licence failure and helps the user
 * obtain a licence. The two exception handlers store and compare the signer certificate, derive an
 * installation date and a grace window, and show a modal dialog built around a LicenceMainPanel.
 * The date comes from a registration server, encrypted timestamp files in the persistent data
 * folders, a fresh timestamp, or a folder time. While the dialog is open, its buttons call the
 * package-private handle methods; a licence download on a worker thread sets
 * SuccessfulLicenceDownloadHappened, which the handler reads once the modal dialog returns. When
 * continuation is denied, the handlers log out of the "signing" and "iaa" sessions and
 * re-initialize the API.
 */
package hu.telvilia.lc.client.aha;

import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.api.TimeStampDecodeException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiInit;
import hu.telvilia.cryptosigno.api.a2.timestamp.DefaultTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.timestamp.TimeStampUtils;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ModelConfigurator;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;
import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.cryptosigno.app.common.signing.SignatureAnalysis;
import hu.telvilia.cryptosigno.app.common.signing.SignatureAnalysisResult;
import hu.telvilia.lc.LCUtils;
import hu.telvilia.lc.LicenceFileNotFoundException;
import hu.telvilia.lc.SymmetricCryptoSupport;
import hu.telvilia.lc.client.ClientUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.BrowserLauncher;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;
import telvilia.gui.LinePanel;
import telvilia.tsa.asn.tsp.TimeStampResp;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * Holds per-session licence state that the handlers, the dialog panel and the button callbacks all
 * share. The instance can be reused, because initialize resets the date fields and the download
 * flag.
 */
public class LicenceManager {
	
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.lc.client.aha.LicenceManager");
	
	AppWithConfigManager App;
	AppAssistant Assistant;
	Component AhaComponent;
	String AhaConfigPrefix;
	String AhaFullName;
	
	/**
	 * Result of determineInstallationDate; the grace window is counted from it.
	 */
	Date AhaInstallationDate;
	Date AhaNotAfter;
	/**
	 * True when the current time is before AhaNotAfter. The window that sets it is 15 days in
	 * handleLicenceFileNotFoundException and 30 days in
	 * handleLoginDeniedNotProperCertificateException.
	 */
	boolean AhaIn30Days;
	/**
	 * Stays -1 until a handler computes it. After that, a negative value means the window has
	 * already passed.
	 */
	int		AhaDaysLeft;
	
	LicenceMainPanel LicenceMainPanel;
	JDialog Dialog;
	
	X509Certificate SignerCertificate;
	boolean IsTestCertificate;
	/**
	 * When set and the certificate is a test one, determineInstallationDate skips the server query
	 * and uses the current time instead.
	 */
	boolean UseFolderDateWithTestCertificate;
	
 	String OrderInfoURL;
 	String LicenceAgreementURL;
 	
	/**
	 * The exception passed to the latest handler call; initialize clears it.
	 */
	Exception LicenceException;
	
	protected DialogModalWait ModalDialog;
	
	/**
	 * Set on the download worker thread and read by the handlers after the modal dialog closes.
	 */
	protected boolean SuccessfulLicenceDownloadHappened;
	
	/**
	 * The constructor ends with initialize, so a new manager starts with no certificate and
	 * cleared dates.
	 */
	public LicenceManager ( AppWithConfigManager app, Component comp, String configprefix, String fullname ) {
		this.App = app;
		this.Assistant = app.getAssistant();
		this.AhaComponent = comp;
		this.AhaConfigPrefix = configprefix;
		this.AhaFullName = fullname;
		
		initialize();
	}
	
	public void	initialize() {
		initialize(null);
	}
	
	/**
	 * Resets the date fields, the stored exception and the download flag, and builds a fresh
	 * LicenceMainPanel bound to this manager. When the certificate is null, IsTestCertificate
	 * keeps its previous value.
	 */
	public void initialize ( X509Certificate signercertificate ) {
		this.SignerCertificate = signercertificate;
		if ( this.SignerCertificate != null ) {
			this.IsTestCertificate = ClientUtils.IsTestCertificateIn(this.App,this.SignerCertificate);
		}
		this.AhaInstallationDate = null;
		this.AhaNotAfter = null;
		this.AhaIn30Days = false;
		this.AhaDaysLeft = -1;
		
		this.LicenceMainPanel = new LicenceMainPanel(this);
		this.LicenceException = null;
		this.SuccessfulLicenceDownloadHappened = false;
	}
	
	public void setUseFolderDateWithTestCertificate ( boolean forever ) {
		this.UseFolderDateWithTestCertificate = forever;
	}
	
	public boolean getUseFolderDateWithTestCertificate () {
		return this.UseFolderDateWithTestCertificate;
	}
	
	public void setOrderInfoURL ( String orderinfourl ) {
		this.OrderInfoURL = orderinfourl;
	}
	
	public String getOrderInfoURL () {
		return this.OrderInfoURL;
	}
	
	public void setLicenceAgreementURL ( String licenceagreementurl ) {
		this.LicenceAgreementURL = licenceagreementurl;
	}
	
	public String getLicenceAgreementURL () {
		return this.LicenceAgreementURL;
	}
	
	public AppAssistant getAssistant () { return this.Assistant; }
	
	public boolean isTestCertificate () {
		return this.IsTestCertificate;
	}
	
	/**
	 * Handles a missing licence file. It saves the signer certificate, discards orders made for a
	 * different certificate, and computes a 15-day window from the installation date. It always
	 * shows the dialog when no error occurs. It returns true if the window is still open or a
	 * download succeeded while the dialog was up; otherwise it resets the sessions and returns
	 * false.
	 */
	public boolean handleLicenceFileNotFoundException ( LicenceFileNotFoundException e ) {
		boolean continueaha = false;
		boolean showdialog;
		
		this.SignerCertificate = e.getSignerCertificate();
		this.IsTestCertificate = ClientUtils.IsTestCertificateIn(this.App,this.SignerCertificate);
		// Overwrites the certificate file each time, so it always holds the certificate from the
		// latest failure.
		this.LicenceException = e;
		
 		try {
			// Write out SignerCertificate.
			File file = new File(ClientUtils.FileNameOfSignerCertificate(getAssistant().getApp()));
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(this.SignerCertificate.getEncoded());
			fos.flush();
			fos.close();
			fos = null;
			
			// Check for changed SignerCertificate
			if ( isUnsignedOrderExists() || isSignedOrderExists() ) {
				boolean same = false;
				boolean deleted = false;
				// Compare unsigned order's SignerCertificate with current one.
				file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
				// The comparison certificate is read from SignerCertificate.cer, which sits in the
				// same folder as the unsigned order file.
				file = new File(file.getParentFile(),"SignerCertificate.cer");
				if ( file.exists() ) {
					FileInputStream fis = new FileInputStream(file);
					X509Certificate certificatefromorder = (X509Certificate) Util.CertificateFromStream(fis);
					fis.close();
					fis = null;
					// X509Certificate.equals compares the encoded forms, so any different
					// certificate counts as a change.
					if ( this.SignerCertificate.equals(certificatefromorder) ) {
						same = true;
					}
					// Both order files are deleted only when the stored certificate exists and
					// differs. If SignerCertificate.cer is missing, the orders are kept.
					if ( !same ) { // Remove out-dated unsigned and signed orders.
						file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
						if ( file.exists() ) { deleted = file.delete(); }
						file = new File(ClientUtils.FileNameOfSignedOrder(getAssistant().getApp()));
						if ( file.exists() ) { deleted = file.delete(); }
					}
				}
			}
			
			this.AhaInstallationDate = determineInstallationDate(e.getSignerCertificate());
			
			Calendar c = new GregorianCalendar();
			c.setTime(this.AhaInstallationDate);
			// Window length. For example, an installation 10 days ago puts AhaNotAfter about 5
			// days ahead.
			c.add(Calendar.DAY_OF_MONTH,15);
			this.AhaNotAfter = c.getTime();
			
			this.AhaIn30Days = false;
			Date now = new Date();
			if ( now.before(this.AhaNotAfter) ) {
				this.AhaIn30Days = true;
			}
			
			Calendar cnow = new GregorianCalendar();
			Calendar cnotafter = new GregorianCalendar();
			cnotafter.setTime(this.AhaNotAfter);
			
			// Integer division truncates toward zero. Example: 4 days 23 hours left gives 4, and
			// 36 hours past the limit gives -1.
			long millis = this.AhaNotAfter.getTime() - now.getTime();
			long sec = millis / 1000;
			long minute = sec / 60;
			long hour = minute / 60;
			long day = hour / 24;
			this.AhaDaysLeft =(int) day;
			
			if ( this.AhaIn30Days ) {
				continueaha = true;
			}
			
			// Whether the window is open or closed, one of the two checks sets showdialog, so the
			// dialog is shown whenever this point is reached.
			showdialog = false;
			if ( this.AhaIn30Days ) {
				showdialog = true;
			}
			if ( !continueaha ) {
				showdialog = true;
			}
			if ( showdialog ) {
				this.Dialog = getDialog();
				Object[] args = {this.AhaFullName};
				this.Dialog.setTitle(this.Assistant.translateIt("{0} licenc információk",args));
				
				this.LicenceMainPanel.updateGUI();
				this.Dialog.pack();
				this.Dialog.setLocationRelativeTo(this.App.getMainPanel());
				// The dialog is modal, so this call blocks until handleNextButton or
				// handleExitButton hides it. Any download made from the dialog has therefore
				// finished before the checks below run.
				this.Dialog.setVisible(true);
			}
			
		} catch ( Throwable t ) {
			// On any failure, continueaha stays false unless the window check already passed, so
			// the session reset below still runs.
			getConfigManager().handleThrowable(this.AhaComponent, t);
		}
		
		if ( !continueaha ) {
			// Ends both sessions, forces a new control object, and re-initializes the API so that
			// the next use starts without the failed state.
			getConfigManager().logout("signing");
			getConfigManager().logout("iaa");
			getConfigManager().forceNewControl();
			getConfigManager().getModelConfigurator();
			ModelConfigurator.ResetA2ApiInitialization();
			A2ApiInit.InitForUsageInServer(false,null);
			boolean initialized = A2ApiInit.IsInitialized();
		}
		
		// Continue aha, since there is a newly downloaded licence. 
		if ( isSuccessfulLicenceDownloadHappened() ) {
			continueaha = true;
		}
		
		return continueaha;
	}
	
	/**
	 * Handles a login refused for an unsuitable certificate. It works like
	 * handleLicenceFileNotFoundException, but with a 30-day window and with the certificate taken
	 * from the signing model when none is stored yet. Nothing inside the try block sets
	 * continueaha, so the method returns true only after a successful download.
	 */
	public boolean handleLoginDeniedNotProperCertificateException ( LoginDeniedNotProperCertificateException e ) {
		boolean continueaha = false;
		boolean showdialog;
		
		try{
			if ( this.SignerCertificate == null ) {
				// Falls back to the subject certificate of the current signing model when no
				// certificate was stored by initialize or an earlier handler.
				this.SignerCertificate = getConfigManager().getControl().getA2ApiModel().getSigModel().getSubjectCertificate();
			}
			this.IsTestCertificate = ClientUtils.IsTestCertificateIn(this.App,this.SignerCertificate);
			this.LicenceException = e;
			
			// Write out SignerCertificate.
			File file = new File(ClientUtils.FileNameOfSignerCertificate(getAssistant().getApp()));
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(this.SignerCertificate.getEncoded());
			fos.flush();
			fos.close();
			fos = null;
			
			// Check for changed SignerCertificate
			if ( isUnsignedOrderExists() || isSignedOrderExists() ) {
				boolean same = false;
				boolean deleted = false;
				// Compare unsigned order's SignerCertificate with current one.
				file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
				file = new File(file.getParentFile(),"SignerCertificate.cer");
				if ( file.exists() ) {
					FileInputStream fis = new FileInputStream(file);
					X509Certificate certificatefromorder = (X509Certificate) Util.CertificateFromStream(fis);
					fis.close();
					fis = null;
					if ( this.SignerCertificate.equals(certificatefromorder) ) {
						same = true;
					}
					if ( !same ) { // Remove out-dated unsigned and signed orders.
						file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
						if ( file.exists() ) { deleted = file.delete(); }
						file = new File(ClientUtils.FileNameOfSignedOrder(getAssistant().getApp()));
						if ( file.exists() ) { deleted = file.delete(); }
					}
				}
			}
			
			this.AhaInstallationDate = determineInstallationDate(this.SignerCertificate);
			
			Calendar c = new GregorianCalendar();
			c.setTime(this.AhaInstallationDate);
			c.add(Calendar.DAY_OF_MONTH,30);
			this.AhaNotAfter = c.getTime();
			
			this.AhaIn30Days = false;
			Date now = new Date();
			if ( now.before(this.AhaNotAfter) ) {
				this.AhaIn30Days = true;
			}
			
			Calendar cnow = new GregorianCalendar();
			Calendar cnotafter = new GregorianCalendar();
			cnotafter.setTime(this.AhaNotAfter);
			
			long millis = this.AhaNotAfter.getTime() - now.getTime();
			long sec = millis / 1000;
			long minute = sec / 60;
			long hour = minute / 60;
			long day = hour / 24;
			this.AhaDaysLeft =(int) day;
			showdialog = false;
			if ( this.AhaIn30Days ) {
				showdialog = true;
			}
			if ( !continueaha ) {
				showdialog = true;
			}
			// This override makes the dialog appear whatever the window state is.
			showdialog = true; // Since handleLoginDeniedNotProperCertificateException.
			if ( showdialog ) {
				this.Dialog = getDialog();
				Object[] args = {this.AhaFullName};
				this.Dialog.setTitle(this.Assistant.translateIt("{0} licenc információk",args));
				
				this.LicenceMainPanel.updateGUI();
				this.Dialog.pack();
				this.Dialog.setLocationRelativeTo(this.App.getMainPanel());
				this.Dialog.setVisible(true);
			}
			
		} catch ( Throwable t ) {
			getConfigManager().handleThrowable(this.AhaComponent, t);
		}
		
		if ( !continueaha ) {
			getConfigManager().logout("signing");
			getConfigManager().logout("iaa");
			getConfigManager().forceNewControl();
			getConfigManager().getModelConfigurator();
			ModelConfigurator.ResetA2ApiInitialization();
			A2ApiInit.InitForUsageInServer(false,null);
			boolean initialized = A2ApiInit.IsInitialized();
		}
		
		// Continue aha, since there is a newly downloaded licence. 
		if ( isSuccessfulLicenceDownloadHappened() ) {
			continueaha = true;
		}
		
		return continueaha;
	}
	
	public ConfigManager getConfigManager () {
		return this.App.getConfigManager();
	}
	
	
	/**
	 * Tries sources in order until one yields a date: the server registry, timestamp files in
	 * three folders, and a newly requested timestamp. It then prefers the log folder's
	 * modification time when that is earlier, so the earliest known date wins.
	 */
	private Date determineInstallationDate( X509Certificate signercertificate ) {
		Date date = null;

		// Sources tried in order: first use registry, stored timestamps, a new timestamp,
		// finally the modification time of the log folder.
		StringBuffer sb = new StringBuffer();
		sb.setLength(0); sb.setLength(0);
		sb.append(this.Assistant.getPersistentDataFolderName()); sb.append(File.separator); sb.append("log");
		File folder = new File(sb.toString());
		// File.lastModified returns 0 for a missing folder. That gives the 1970 epoch, which is
		// earlier than any stamped date and is therefore chosen below.
		Date folderdate = new Date(folder.lastModified());
		Date stampeddate = null;
		
		if ( !isTestCertificate() ) {
			date = queryFirstUseDate(signercertificate);
		} else {
			if ( getUseFolderDateWithTestCertificate() ) {
				// A non-null date here skips every later search, and folderdate then replaces it
				// whenever the log folder is older than now.
				date = new Date(); // Forever.
			} else {
				date = queryFirstUseDate(signercertificate);
			}
		}
		
		if ( date == null ) {
			String s = this.Assistant.getPersistentDataFolderName();
			s = UTIL_Text.Replace(s, ".fira", ".javacup");
			// The first folder searched is derived from the persistent data folder name by
			// replacing ".fira" with ".javacup"; queryFirstUseDate saves the server's timestamp to
			// this same folder.
			date = searchForTimeStampInFolder(s);
		}
		if ( date == null ) {
			sb.setLength(0);
			sb.append(this.Assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("config");
			date = searchForTimeStampInFolder(sb.toString());
		}
		if ( date == null ) {
			sb.setLength(0);
			sb.append(this.Assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("data");
			date = searchForTimeStampInFolder(sb.toString());
		}
		
		if ( date == null ) {
			// Reached only when no source has answered yet. The new stamp is also saved to the
			// config and data folders, so later runs find it there instead of asking again.
			date = requestTimeStamp(signercertificate);
		}
		
		stampeddate = date;
		
		if ( date == null ) {
			date = folderdate;
		}
		if  ( stampeddate != null ) {
			// Example: if the stamp says 20 days ago and the log folder was changed 25 days ago,
			// the result is 25 days ago.
			if ( folderdate.before(stampeddate) ) { // Give it a try with folderdate: could be earlier.
				date = folderdate;
			}
		}

		return date;
	}
	
	/**
	 * Posts the encoded certificate to the registration server together with the app short name,
	 * the SHA-1 fingerprint and the OS info headers. It returns the FirstUseDate header parsed as
	 * a date. The response body is a timestamp, which it stores encrypted when the server reports
	 * success.
	 */
	private Date queryFirstUseDate ( X509Certificate signercertificate ) {
		Date date = null;
		StringBuffer sb = new StringBuffer();
		
		String s = null;
		boolean ok = false;
		String errorcode = null;
		String errormessage = null;
		String firstusedatestr = null;
		byte[] timestampbytes = null;
		
		URL url = null;
		HttpURLConnection connection = null;
		int bytesread = 0;
		byte[] buffer = new byte[1024];
		try {
			url = new URL(new String("http://lc.example/lc/first.use.app.registry.action"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			
			// Set the client request headers.
			connection.setRequestProperty("AppShortName", this.Assistant.getApp().getAppShortName());
			connection.setRequestProperty("SHA1FingerPrint",LCUtils.GetSHA1FingerPrint(signercertificate));
			connection.setRequestProperty("OperatingSystemInfo",UTIL_.GetOperatingSystemInfo());
			
			// Stream certificate to server.
			bytesread = 0;
			BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(signercertificate.getEncoded()));
			while ( ( bytesread=bis.read(buffer) ) != -1 ) {
				bos.write(buffer,0,bytesread);
			}
			bis.close();
			bos.flush();
			bos.close();

			// Get the response.
			int responsecode = connection.getResponseCode();
			String responsemessage = connection.getResponseMessage();

			// The response body.
			bis = new BufferedInputStream(connection.getInputStream());
			
			String contenttype = connection.getContentType();
			
			//	Read response headers.
			errorcode = connection.getHeaderField("ErrorCode");
			errormessage = connection.getHeaderField("ErrorMessage");
			errormessage = LCUtils.GetErrorMessage(errorcode,errormessage);
			firstusedatestr = connection.getHeaderField("FirstUseDate");
			// The date is parsed before the error code is checked, so it is returned even when
			// ErrorCode is not "0", as long as LCUtils.ParseDate gives a value.
			date = LCUtils.ParseDate(firstusedatestr);
			
			// Read TimeStamp.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ( ( bytesread=bis.read(buffer) ) != -1 ) {
				baos.write(buffer,0,bytesread);
			}
			bis.close();
			timestampbytes = baos.toByteArray();
			
			connection.disconnect();
			
			if ( "0".equals(errorcode) ) {
				ok = true;
			}
			if ( ok ) {
				s = this.Assistant.getPersistentDataFolderName();
				s = UTIL_Text.Replace(s, ".fira", ".javacup");
				
				// Save the timestamp if none is stored there yet.
				Date d = searchForTimeStampInFolder(s);
				if ( d == null ) {
					saveTimeStampTo(s,timestampbytes);
				}
			}
			
		} catch ( Throwable t ) {
			// Any network or parse failure is logged at debug level, and the method returns
			// whatever date was parsed before the failure, possibly null.
			LOGGER.debug(t);
		}
		
		return date;
	}
	
	/**
	 * Returns the stamped time of the first file in the folder that decrypts and decodes as a
	 * timestamp response, or null. listFiles gives no guaranteed order, so with several valid
	 * files, which one wins is not fixed.
	 */
	private Date searchForTimeStampInFolder ( String foldername ) {
		Date date = null;
		TimeStampResp timestamp;

		try{
			File folder = new File(foldername);
			// Read file contents.
			File[] files = folder.listFiles();
			for ( int i=0, n=files.length; i<n; i++ ) {
				File file = files[i];
				if ( file.isDirectory() ) { continue; }
				boolean decrypted = false;
				FileInputStream fis = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try{
					fis = new FileInputStream(file);
					// Each file's own name is its password, which matches how saveTimeStampTo
					// writes the files.
					char[] pwd = file.getName().toCharArray();
					SymmetricCryptoSupport.Decrypt(pwd, fis, baos);
					decrypted = true;
				} catch ( Throwable t ) {
					try{fis.close();fis=null;}catch(Exception e){}
				}
				try{if(fis!=null){fis.close();fis=null;}}catch(Exception e){}
				
				if ( decrypted ) {
					try{
						// A decode failure leaves date null, so the loop moves on to the next
						// file.
						timestamp = TimeStampUtils.CreateTimeStampFrom(baos.toByteArray());
						date = TimeStampUtils.GetStampedTime(timestamp);
					} catch ( TimeStampDecodeException e ) {
						/* ignore */
					}
					if ( date != null ) {
						return date;
					}
				}
			} 
		} catch ( Throwable t ) {
			;
		}
		
		return date;
	}
	
	/**
	 * Requests a timestamp over the encoded certificate from the TSA at LCUtils.TSA_URL. It
	 * returns the stamped time and copies the raw response into the config and data folders. Any
	 * failure before the stamped time is read gives null.
	 */
	private Date requestTimeStamp(X509Certificate signercertificate) {
		Date date = null;
		
		StringBuffer sb = new StringBuffer();
		try{
			DefaultTimeStampHandler timestamphandler = new DefaultTimeStampHandler(LCUtils.TSA_URL);
			byte[] encodedcertificate = signercertificate.getEncoded();
			
			// Contacts TSA and returns DER encoded TimeStampResp.
			byte[] dertimestamp = timestamphandler.requestTimeStamp(encodedcertificate);
			TimeStampResp timestamp = TimeStampUtils.CreateTimeStampFrom(dertimestamp);
			date = TimeStampUtils.GetStampedTime(timestamp);
			
			sb.setLength(0);
			sb.append(this.Assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("config");
			// saveTimeStampTo swallows its own errors, so the date is returned even if neither
			// copy could be written.
			saveTimeStampTo(sb.toString(),dertimestamp);
			
			sb.setLength(0);
			sb.append(this.Assistant.getPersistentDataFolderName());
			sb.append(File.separator);
			sb.append("data");
			saveTimeStampTo(sb.toString(),dertimestamp);
			
		} catch ( Throwable t ) {
			;
		}
		
		return date;
	}
	
	/**
	 * Writes the timestamp encrypted into a file named after the current time in milliseconds,
	 * using that name as the password. searchForTimeStampInFolder relies on this pairing.
	 */
	private void saveTimeStampTo(String foldername, byte[] dertimestamp) {
		StringBuffer sb = new StringBuffer();
		sb.append(foldername);
		sb.append(File.separator);
		sb.append(new Date().getTime());
		File file = new File(sb.toString());
		FileOutputStream fos = null;
		try{
			Util.EnsureDirectoryCreation(file);
			fos = new FileOutputStream(file);
			char[] pwd = file.getName().toCharArray();
			SymmetricCryptoSupport.Encrypt(pwd, new ByteArrayInputStream(dertimestamp), fos);
			fos.flush();
		} catch ( Throwable t ) {
			;
		} finally {
			// When the stream was never opened, fos is null; the close then throws, and the
			// exception is caught.
			try{fos.close();fos=null;}catch(Exception e){}
		}
	}
	
	/**
	 * Warns when the signer certificate expires within one month, unless the user has turned the
	 * warning off. The on/off choice is stored in a config parameter named after AhaConfigPrefix.
	 */
	public void notifyUserCertificateWillExpire( X509Certificate signercertificate ) {
		String s;
		this.SignerCertificate = signercertificate;
		this.IsTestCertificate = ClientUtils.IsTestCertificateIn(this.App,this.SignerCertificate);
		
		// Example: the prefix "x" gives the key "x.CertificateWillExpireNotification".
		s = new StringBuffer().append(this.AhaConfigPrefix).append(".CertificateWillExpireNotification").toString();
		final AppAssistant ass = this.Assistant;
		final String configparametername = s;
		String certificatewillexpirenotification = ass.readConfigParameter(configparametername);
		// A missing or empty setting is saved as "true", so the warning is on by default.
		if ( UTIL_.Empty(certificatewillexpirenotification) ) {
			certificatewillexpirenotification = "true";
			ass.setAndSaveConfigParameter(configparametername, certificatewillexpirenotification, false);
		}
		Date notafter = signercertificate.getNotAfter();
		Calendar c = new GregorianCalendar();
		// Example: a certificate that expires in 20 days is before the date one month from now, so
		// the warning is due.
		c.add(Calendar.MONTH,1);
		Date month = c.getTime();
		if ( month.after(notafter) ) {
			if ( "true".equals(certificatewillexpirenotification) ) {
				
				JPanel panel = new JPanel(new BorderLayout());
				panel.setBorder(GUI_.GetEmptyBorder());
				
				String message = ass.translateIt(new StringBuffer()
					.append("Az aláíró tanúsítvány egy hónapon belül lejár.|")
					.append(" Gondoskodjon időben új tanúsítványról és licencről.||")
					.toString()
				);
				
				MultiLinePanel multiline = new MultiLinePanel(message);
				panel.add(multiline,BorderLayout.NORTH);
				LinePanel line;
				
				// The checkbox starts selected. Each toggle saves "true" or "false" at once,
				// without waiting for the message to close.
				final InputLogicalField enablenotification = new InputLogicalField();
				enablenotification.setSelected(true);
				line = new LinePanel();
				line.add(enablenotification);
				line.add(new JLabel("Ez a figyelmeztetés jelenjen meg legközelebb is."));
				
				JPanel panel2 = new JPanel(new GridLayout(2,1));
				panel2.add(new JPanel()); // Spacer
				panel2.add(line);
				
				panel.add(panel2,BorderLayout.SOUTH);
				
				enablenotification.addActionListener( new ActionListener () {
					public void actionPerformed( ActionEvent e ) {
						String _certificatewillexpirenotification = null;
						if ( enablenotification.isSelected() ) {
							_certificatewillexpirenotification = "true";
						} else {
							_certificatewillexpirenotification = "false";
						}
						ass.setAndSaveConfigParameter(configparametername, _certificatewillexpirenotification, false);
					}
				});
								
				ass.normalAppMessage(this.AhaComponent, null, panel);
				
			}
		} else {
			// Outside the one-month window, the setting is reset to "true", so turning it off
			// lasts only for the current expiry period.
			certificatewillexpirenotification = "true";
			ass.setAndSaveConfigParameter(configparametername, certificatewillexpirenotification, false);
		}
	}
	
	public boolean isUnsignedOrderExists () {
		File file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
		return file.exists();
	}
	
	/**
	 * Returns the FillingDate element of the unsigned order, read as a Zulu date, or the file's
	 * modification time when that element is missing or cannot be parsed. Returns null only when
	 * there is no order file.
	 */
	public java.util.Date getDateOfUnsignedOrder () {
		java.util.Date date = null;
		if ( isUnsignedOrderExists() ) {
			File file = new File(ClientUtils.FileNameOfUnsignedOrder(getAssistant().getApp()));
			FileInputStream fis = null;
			try{
				
				fis = new FileInputStream(file);
				Document document = Util.ReadDocumentFrom(fis);
				fis.close();
				fis = null;
				Element element = CommonUtils.FindElement(	document.getDocumentElement(),
															"http://www.telvilia.hu/ns/lc#",
															"FillingDate");
				if ( element != null ) {
					String datestr = XMLUtils.GetTextFromIgnoreEmptyLines(element);
					date = Util.ParseZuluDate(datestr);
				}
				
			} catch ( Throwable t ) {
				
			} finally {
				try{if(fis!=null){fis.close();fis=null;}}catch(Exception e){}
			}
			if ( date == null ) { // Fall back to the file's modification time.
				date = new java.util.Date(file.lastModified());
			}
		}
		return date;
	}
	
	public boolean isSignedOrderExists () {
		File file = new File(ClientUtils.FileNameOfSignedOrder(getAssistant().getApp()));
		return file.exists();
	}
	
	/**
	 * Returns the stamped signing time of the first signature in the signed order, or its signing
	 * time when it has no stamp. Returns null when there is no file or analysis throws.
	 */
	public java.util.Date getDateOfSignedOrder () {
		java.util.Date date = null;
		if ( isSignedOrderExists() ) {
			File file = new File(ClientUtils.FileNameOfSignedOrder(getAssistant().getApp()));
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(file);
				Document xmlsigdoc = Util.ReadDocumentFrom(fis);
				fis.close();
				fis = null;
				
				SignatureAnalysis analysis = new SignatureAnalysis();
				SignatureAnalysisResult result = analysis.analyzeFirst(xmlsigdoc);
				date = result.getStampedSigningTimeOrSigningTime();
				
			} catch ( Exception e ) {
			} finally {
				try{if(fis!=null){fis.close();fis=null;}}catch(Exception e){}
			}
		}
		return date;
	}
	
	public boolean isSuccessfulLicenceDownloadHappened () { return this.SuccessfulLicenceDownloadHappened; }
	
	/**
	 * Encodes with the platform default charset and decodes the bytes as UTF-8. The text is
	 * unchanged when the default is UTF-8 or the text is plain ASCII.
	 */
	String createUtf8 ( String s ) throws IOException {
		if ( s == null ) { return null; }
		byte[] bytes = s.getBytes();
		s = new String(bytes,"UTF-8");
		return s;
	}
	
	/**
	 * Hiding the modal dialog lets the handler's setVisible call return, and the handler then
	 * decides on continuation.
	 */
	void handleNextButton() {
		this.Dialog.setVisible(false);
	}
	
	void handleExitButton() {
		try{
			if ( this.Dialog != null ) {
				this.Dialog.setVisible(false);
				this.Dialog.dispose();
			}
		} catch ( Throwable t ) {
			/* ignore */
		}
		// Called even if disposing the dialog failed.
		App.endOfUsing();
	}
	
	void handleShowLicenceAgreementButton() {
		if ( !UTIL_.Empty(getLicenceAgreementURL()) ) {
			try{
				BrowserLauncher.openURL(getLicenceAgreementURL());
			}catch(Exception e){/*ignore*/}
		}
	}
	
	/**
	 * Runs the download on a new thread so the button's event thread is not blocked; the modal
	 * wait dialog keeps the user informed meanwhile.
	 */
	void handleDownloadLicenceButton() {
		// The process may take long.
		Runnable r;
		Thread t;
		r = new Runnable () {
			public void run() {
				handleDownloadLicenceButton_();
			}
		};
		t = new Thread(r);
		t.start();
	}
	
	/**
	 * Requests the licence by app short name and certificate fingerprint, then saves the response
	 * body as a2-licence.xml in the persistent data folder when ErrorCode is "0". It always resets
	 * the sessions afterwards, and on success it makes the Next button visible so the user can
	 * leave the dialog and continue.
	 */
	void handleDownloadLicenceButton_() {
		AppAssistant ass = getAssistant();
		ass.getApp();
		
		File file = null;
		FileOutputStream fos = null;
		StringBuffer sb = new StringBuffer();
		
		String errorcode = null;
		String errormessage = null;
		String message = null;
		String licence = null;
		
		HttpURLConnection connection = null;

		// The wait dialog is shared with the rest of the manager; getDialogModalWait resets its
		// title, message and progress bar.
		DialogModalWait modaldialog = getDialogModalWait();

		boolean ok = false;
		boolean ioerror = false;
		try{
			message = ass.translateIt("Kapcsolódás a licenc szerverhez ...");
			modaldialog.setProgressBarIndeterminate(true);
			modaldialog.setProgressBarVisible(true);
			modaldialog.setMessage(message);
			modaldialog.showIt();

			URL url = new URL(new String("http://lc.example/lc/licence.download.action"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			
			// Set the client request headers.
			connection.setRequestProperty("AppShortName", ass.getApp().getAppShortName());
			connection.setRequestProperty("SHA1FingerPrint",LCUtils.GetSHA1FingerPrint(this.SignerCertificate));
			
			message = ass.translateIt("Várakozás a szerver válaszára ...");
			modaldialog.setMessage(message);
			modaldialog.setProgressBarIndeterminate(true);
			modaldialog.setProgressBarVisible(true);
			
			// The request carries only headers, because nothing is written to the output stream.
			// This call sends it.
			int responsecode = connection.getResponseCode();
			String responsemessage = connection.getResponseMessage();

			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			
			String contenttype = connection.getContentType();
			
			//	Read response headers. Only file is returned in body.
			errorcode = connection.getHeaderField("ErrorCode");
			errormessage = connection.getHeaderField("ErrorMessage");
			errormessage = LCUtils.GetErrorMessage(errorcode,errormessage);
			licence = connection.getHeaderField("Licence");
			
			if ( "0".equals(errorcode) ) {
				message = ass.translateIt("Licenc fájl letöltése ...");
				modaldialog.setMessage(message);
			}
			
			int bytesread = 0;
			long processed = 0;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole body is buffered in memory and written to disk only after the error code
			// has been checked.
			while ( ( bytesread=bis.read(buffer) ) != -1 ) {
				baos.write(buffer,0,bytesread);
			}
			bis.close();
			
			modaldialog.hideIt();
			
			try{
				connection.disconnect();
			}catch(Exception e){/*ignore*/}
			
			if ( "0".equals(errorcode) ) {
				ok = true;
			}
			if ( ok ) {
				this.SuccessfulLicenceDownloadHappened = true;
				sb.setLength(0);
				sb.append(ass.getPersistentDataFolderName());
				// Overwrites any existing licence file in the persistent data folder.
				file = new File(sb.toString(),"a2-licence.xml");
				fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
				fos = null;
			}
			
		} catch ( SocketException e ) {
			modaldialog.hideIt();
			ioerror = true;
			ass.normalAppErrorWT(this.LicenceMainPanel,"Kapcsolódás a szerverhez nem sikerült vagy a kapcsolat megszakadt.",null);
		} catch ( IOException e ) {
			modaldialog.hideIt();
			ioerror = true;
			ass.normalAppErrorWT(this.LicenceMainPanel,"Átviteli hiba történt a letöltés során.",null);
		} catch ( Exception e ) {
			modaldialog.hideIt();
			UTIL_.RunExcOrErr(e);
			ioerror = true;
			ass.normalAppErrorWT(this.LicenceMainPanel,"Licenc fájl letöltése nem sikerült.",e);
		} finally {
			// Covers early failures as well; when connection is still null, the exception from
			// disconnect is ignored.
			try{connection.disconnect();}catch(Exception e){/*ignore*/}
			if ( fos != null ) {
				try{fos.close();fos=null;}catch(Exception e){/*ignore*/}
			}
		}
		
		modaldialog.hideIt();
		
		// A server-side refusal, where ErrorCode is not "0" and no exception occurred, is reported
		// with the server's error code and message.
		if ( !ok ) {
			if ( !ioerror ) {
				Object[] args = {errorcode, errormessage};
				String title = ass.translateIt("A licenc fájl letöltése nem sikerült.");
				message = ass.translateIt("Hibaüzenet: {1}| Hibakód: {0}||",args);
				ass.normalAppMessage(this.LicenceMainPanel, title, message);
			}
		} else {
			if ( SuccessfulLicenceDownloadHappened ) {
				String title = ass.translateIt("Tájékoztatás");
				message = ass.translateIt("A licenc fájl letöltése sikeresen megtörtént.");
				ass.normalAppMessage(this.LicenceMainPanel, title, message);
			}
		}
		
		// Runs whatever the outcome, so the next signing attempt starts with a fresh control
		// object and API initialization.
		getConfigManager().logout("signing");
		getConfigManager().logout("iaa");
		getConfigManager().forceNewControl();
		getConfigManager().getModelConfigurator();
		ModelConfigurator.ResetA2ApiInitialization();
		A2ApiInit.InitForUsageInServer(false,null);
		boolean initialized = A2ApiInit.IsInitialized();
		
		if ( SuccessfulLicenceDownloadHappened ) {
			LicenceMainPanel.NextButton.setVisible(true); // Enable further using.
		}
		
		return;
	}
	
	void handleMakeOrderButton() {
		handleMakeOrShowOrderButton();
	}
	
	void handleShowOrderButton() {
		handleMakeOrShowOrderButton();
	}
	
	/**
	 * Opens an app-specific launch file in the browser. The "LCC.jnlp" part of
	 * LCUtils.LCC_JNLP_URL is replaced with "LCC-" plus the short name, so the short name "ABC"
	 * gives "LCC-ABC.jnlp".
	 */
	void handleMakeOrShowOrderButton () {
		// Start LCC.jnlp
		String url = new String(LCUtils.LCC_JNLP_URL);
		String shortname = this.App.getAppShortName();
		url = UTIL_Text.Replace(url, "LCC.jnlp", new StringBuffer().append("LCC-").append(shortname).append(".jnlp").toString());
		try{
			BrowserLauncher.openURL(url);
		} catch ( Exception e ) {
			/* ignore */
		}
		
	}
	
	/**
	 * Returns the stored dialog, or builds a new modal one; callers assign the result to Dialog
	 * themselves. The owner is the component's parent dialog if it has one, else its parent frame,
	 * else the application frame.
	 */
	JDialog getDialog() {
		JDialog dialog = this.Dialog;
		if ( dialog == null ) {
			Dialog parentdialog = AppAssistant.GetParentDialog(this.AhaComponent);
			if ( parentdialog != null ) {
				dialog = new JDialog(parentdialog,true);
			} else {
				Frame parentframe = AppAssistant.GetParentFrame(this.AhaComponent);
				if ( parentframe == null ) {
					parentframe = this.App.getFrame();
				}
				dialog = new JDialog(parentframe,true);
			}
			// The window close button does nothing. The dialog is left only through
			// handleNextButton or handleExitButton.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(true);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(this.LicenceMainPanel,BorderLayout.CENTER);
		}
		return dialog;
	}
	
	/**
	 * Creates the 600 by 250 wait dialog once, then resets its title, message and progress bar on
	 * every call, so each operation starts from a clean state.
	 */
	public DialogModalWait getDialogModalWait() {
		AppAssistant ass = getAssistant();
		if ( this.ModalDialog == null ) {
			this.ModalDialog = DialogModalWait.GetInstance(ass.getApp(),this.LicenceMainPanel,600,250,true);
		}
		this.ModalDialog.setTitle(ass.translateIt("Művelet"));
		this.ModalDialog.setMessage("");
		this.ModalDialog.setProgressBarIndeterminate(true);
		this.ModalDialog.setProgressBarVisible(true);
		return this.ModalDialog;
	}
	
}
