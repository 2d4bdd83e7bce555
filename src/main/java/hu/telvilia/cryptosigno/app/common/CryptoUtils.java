/*
 * Static helpers that detect encrypted content, list the certificates it was encrypted for, and
 * decrypt files or streams. Content counts as encrypted when
 * AsymmetricCryptoSupport.ContentInfos.GetInstance parses it without throwing. SaveFile and
 * ShowFile ask the user through AppAssistant, then either copy or open the file directly, or start
 * a new thread that runs DecryptFile. DecryptFile and DecryptStream log in "iaa" and then
 * "decrypting" on the ConfigManager2 before calling its A2ApiControl, and they report progress in
 * an optional DialogModalWait. The AlertNotProperKeyForEncryptedContent overloads narrow an
 * exception or ContentInfos down to a certificate array, then show that array as an HTML table in
 * a dialog sized from the screen.
 */
package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager2;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;
import hu.telvilia.cryptosigno.app.common.gui.xrb.AppWithXRB;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.BrowserLauncher;
import telvilia.gui.HtmlPanel;

/**
 * Wrapper for file encryption/decryption functionality.
 */
public class CryptoUtils
{
	/**
	 * Static and not final; in the code shown, only the two decrypt methods write to it, to log
	 * login and decryption failures.
	 */
	protected static Log LOGGER = LogFactory.getLog(CryptoUtils.class);

	/**
	 * Checks whether the file holds encrypted content.
	 * 
	 * @param file
	 * @return true if it contains encrypted content
	 */
	public static boolean IsEncryptedFile(File file)
	{
		// Any Throwable, including a missing or unreadable file from the FileInputStream
		// constructor, leaves this false, so "not encrypted" and "cannot be read" both give the
		// same answer.
		boolean encrypted = false;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			AsymmetricCryptoSupport.ContentInfos.GetInstance(fis);
			// The stream is closed and nulled on success so that the finally block, which closes
			// only a non-null stream, does not close it a second time; after an exception it is
			// still non-null and gets closed there.
			fis.close();
			fis = null;
			encrypted = true;
		}
		catch (Throwable ignored)
		{
		} finally
		{
			try
			{
				if (fis != null)
				{
					fis.close(); // in case of Exception
					fis = null;
				}
			} catch (IOException ignored)
			{
			}
		}
		return encrypted;
	}

	/**
	 * Same parse test as IsEncryptedFile, but on a stream the caller owns; it is neither closed
	 * nor reset here, so a caller that wants to read the content afterwards must reopen or rewind
	 * it itself.
	 */
	public static boolean IsEncryptedContent(InputStream is)
	{
		boolean encrypted = false;
		try
		{
			AsymmetricCryptoSupport.ContentInfos.GetInstance(is);
			encrypted = true;
		}
		catch (Throwable ignored)
		{
		}
		return encrypted;
	}

	/**
	 * Returns one certificate per ContentInfo, in parse order. A read or parse failure is
	 * swallowed and yields an empty array, never null, so callers cannot tell unencrypted content
	 * from an unreadable file.
	 */
	public static X509Certificate[] GetEncryptedForCertificates(File file)
	{
		FileInputStream fis = null;
		AsymmetricCryptoSupport.ContentInfos contentinfos = null;
		try
		{
			fis = new FileInputStream(file);
			contentinfos = AsymmetricCryptoSupport.ContentInfos.GetInstance(fis);
			fis.close();
			fis = null;
		}
		catch (Throwable ignored)
		{
		} finally
		{
			try
			{
				if (fis != null)
				{
					fis.close(); // in case of Exception
					fis = null;
				}
			} catch (IOException ignored)
			{
			}
		}
		// n stays 0 when parsing failed, so the array is empty; content parsed into 2 ContentInfo
		// entries gives an array of length 2.
		int n = 0;
		if (contentinfos != null)
		{
			n = contentinfos.size();
		}
		X509Certificate[] certificates = new X509Certificate[n];
		for (int i = 0; i < n; i++)
		{
			AsymmetricCryptoSupport.ContentInfo contentinfo = contentinfos.getContentInfoAt(i);
			certificates[i] = contentinfo.getCertificate();
		}
		return certificates;
	}

	/**
	 * Stream variant of the method above with the same empty-array result on failure; the stream
	 * is left open for the caller.
	 */
	public static X509Certificate[] GetEncryptedForCertificates(InputStream is)
	{
		AsymmetricCryptoSupport.ContentInfos contentinfos = null;
		try
		{
			contentinfos = AsymmetricCryptoSupport.ContentInfos.GetInstance(is);
		}
		catch (Throwable ignored)
		{
		}
		int n = 0;
		if (contentinfos != null)
		{
			n = contentinfos.size();
		}
		X509Certificate[] certificates = new X509Certificate[n];
		for (int i = 0; i < n; i++)
		{
			AsymmetricCryptoSupport.ContentInfo contentinfo = contentinfos.getContentInfoAt(i);
			certificates[i] = contentinfo.getCertificate();
		}
		return certificates;
	}

	/**
	 * Save a file.
	 * 
	 * @param app
	 * @param configmanager
	 * @param comp
	 * @param modaldialog
	 * @param filetosave
	 *            the original file
	 * @param outputfile
	 *            the output file
	 */
	public static void SaveFile(final App app, final ConfigManager2 configmanager, final Component comp,
			final DialogModalWait modaldialog, final File filetosave, final File outputfile)
	{
		// Every non-YES answer ends the method without saving. On the decrypt path the method
		// returns before decryption finishes and gets no result back; DecryptFile reports its own
		// errors.
		final AppAssistant ass = app.getAssistant();
		// An existing output file needs an explicit YES before it is overwritten.
		if (outputfile.exists())
		{
			Object[] args0 = new Object[] { outputfile.getPath() };
			String question = ass.translateIt("A(z) {0} f\u00e1jl l\u00e9tezik.| Fel\u00fcl\u00edrja ?", args0);
			if (ass.askingYesNo(comp, ass.translateIt("Meger\u0151s\u00edt\u00e9s"), question) != JOptionPane.YES_OPTION)
			{
				return;
			}
		}
		// This becomes true only when the file parses as encrypted, configmanager is non-null, and
		// the user answers YES; a NO with a configmanager still saves, but keeps the encrypted
		// bytes.
		boolean dodecrypt = false;
		if (!(IsEncryptedFile(filetosave)))
		{
			// not encrypted
			dodecrypt = false;
		}
		else
		{
			// Without a configmanager DecryptFile cannot run, because it dereferences
			// configmanager unconditionally; the user can only agree to keep the encryption or
			// cancel.
			if (configmanager == null)
			{
				Object[] args = new Object[] { filetosave.getPath() };
				String question = ass.translateIt(
						"A(z) {0} f\u00e1jl titkos\u00edtott.| A visszafejt\u00e9s\u00e9hez sz\u00fcks\u00e9ges t\u00e1mogat\u00e1s jelenleg nem \u00e1ll rendelkez\u00e9sre.|| Menti a titkos\u00edt\u00e1s megtart\u00e1s\u00e1val ?",
						args);
				if (ass.askingYesNo(comp, ass.translateIt("Figyelmeztet\u00e9s"), question) != JOptionPane.YES_OPTION)
				{
					return;
				}
			}
			else
			{
				// Arguments {1} and {2} are the translated yes/no labels in single quotes, so the
				// question can name the buttons the user will see.
				Object[] args = new Object[] { filetosave.getPath(),
						new StringBuffer().append("'").append(ass.translateIt("igen")).append("'").toString(),
						new StringBuffer().append("'").append(ass.translateIt("nem")).append("'").toString() };
				String question = ass.translateIt(
						"A(z) {0} f\u00e1jl titkos\u00edtott.| Visszafejt\u00e9s\u00e9hez \u00e9s ment\u00e9s\u00e9hez v\u00e1lassza az {1} lehet\u0151s\u00e9get.|A titkos\u00edtott \u00e1llapot\u00e1ban t\u00f6rt\u00e9n\u0151 ment\u00e9shez v\u00e1lassza a {2} lehet\u0151s\u00e9get.|| Akarja visszafejteni ?",
						args);
				if (ass.askingYesNo(comp, ass.translateIt("Meger\u0151s\u00edt\u00e9s"),
						question) == JOptionPane.YES_OPTION)
				{
					// yes
					dodecrypt = true;
				}
			}
		}
		if (dodecrypt)
		{ // => do decrypting
			// DecryptFile blocks during login and decryption and drives the modal dialog, so it
			// runs on its own thread; its boolean result is dropped here.
			Runnable r = new Runnable()
			{
				public void run()
				{
					CryptoUtils.DecryptFile(app, configmanager, comp, modaldialog, filetosave, outputfile);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
		else
		{ // => just save (if encrypted, save encrypted)
			// Copy path: the source bytes, encrypted or not, are streamed unchanged into
			// outputfile.
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(filetosave);
				// Runs after the operation: a recorded exception goes to the error window,
				// otherwise the user gets a message naming the output path.
				OperationCallback callback = new OperationCallback()
				{
					public void callback(AbstractOperation operation)
					{
						boolean ok = true;
						if (operation.getException() != null)
						{
							ok = false;
							ass.errorWindow(comp, operation.getException());
						}
						if (ok)
						{
							Object[] args = new Object[] { outputfile.getPath() };
							String message = ass.translateIt("F\u00e1jl ment\u00e9se megt\u00f6rt\u00e9nt: |\t{0}",
									args);
							ass.normalAppMessage(comp, message);
						}
					}
				};
				// The source length is passed alongside the stream as the total size of the copy.
				FileSaveOperation filesaveoperation = new FileSaveOperation(callback, fis, filetosave.length(),
						outputfile);
				filesaveoperation.setModalDialog(modaldialog);
				filesaveoperation.performOperation();
			}
			catch (Exception e)
			{
				// fis is closed here only when an exception occurred; on success this method does
				// not close it and leaves it with the FileSaveOperation.
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException ignored)
					{
					}
				}
				ass.errorWindow(comp, e);
			}
		}
	}

	/**
	 * Show a file, handling encryption/decryption.
	 * 
	 * @param app
	 * @param configmanager
	 * @param comp
	 * @param modaldialog
	 * @param file
	 *            the encrypted- or plain file
	 */
	public static void ShowFile(final App app, final ConfigManager2 configmanager, final Component comp,
			final DialogModalWait modaldialog, File file, String decrypteddir, boolean overwriteconfirmationrequired)
	{
		// An EncryptedFile supplies its own flag, so the file is not reopened and parsed; any
		// other File goes through IsEncryptedFile.
		boolean isencrypted = false;
		if (file instanceof EncryptedFile)
		{
			isencrypted = ((EncryptedFile) file).isEncrypted();
		}
		else
		{
			isencrypted = IsEncryptedFile(file);
		}

		final AppAssistant ass = app.getAssistant();
		if (isencrypted)
		{
			try
			{
				// A null configmanager makes decryption impossible, so the user gets an alert and
				// nothing is opened.
				if (configmanager == null)
				{
					Object[] args = new Object[] { file.getPath() };
					String message = ass.translateIt(
							"A(z) {0} f\u00e1jl titkos\u00edtott.| A visszafejt\u00e9s\u00e9hez sz\u00fcks\u00e9ges t\u00e1mogat\u00e1s jelenleg nem \u00e1ll rendelkez\u00e9sre.",
							args);
					ass.normalAppAlert(comp, message);
					return;
				}
				/*
				 * The decrypted copy goes to the given directory, or to the
				 * temp directory by default:
				 */
				if (Util.Empty(decrypteddir))
				{
					decrypteddir = System.getProperty("java.io.tmpdir");
				}
				// The copy keeps the source name; e.g. /data/a.pdf with an empty decrypteddir
				// becomes a.pdf in java.io.tmpdir.
				File decryptedfile = new File(decrypteddir, file.getName());
				// When the flag is false, an existing copy is not asked about here before
				// decryption targets it.
				if (overwriteconfirmationrequired && decryptedfile.exists())
				{
					Object[] args0 = new Object[] { decryptedfile.getPath() };
					String question = ass.translateIt("A(z) {0} f\u00e1jl l\u00e9tezik.| Fel\u00fcl\u00edrja ?", args0);
					if (ass.askingYesNo(comp, ass.translateIt("Meger\u0151s\u00edt\u00e9s"),
							question) != JOptionPane.YES_OPTION)
					{
						return;
					}
				}

				// This runs on the caller's thread before the worker starts, so its exceptions
				// reach the catch below and the error window.
				Util.EnsureDirectoryCreation(decryptedfile);
				// Decrypts first and opens the copy in the browser only when DecryptFile returned
				// true; a failed decryption has already been reported by DecryptFile.
				Runnable r = new Runnable()
				{
					public void run()
					{
						boolean ok = CryptoUtils.DecryptFile(app, configmanager, comp, modaldialog, file, decryptedfile);
						if (ok)
						{
							try
							{
								// File.toURI escapes spaces and other special characters, so the
								// URL string passed to the browser is well formed.
								BrowserLauncher.openURL(decryptedfile.toURI().toURL().toString());
							}
							catch (IOException e)
							{
								Object[] args = new Object[] { decryptedfile.getPath() };
								String message = ass.translateIt(
										"A(z) {0} f\u00e1jl megjelen\u00edt\u00e9se nem siker\u00fclt.", args);
								ass.normalAppAlert(comp, message);
							}
						}
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
			catch (Exception e)
			{
				ass.errorWindow(comp, e);
			}
		}
		else
		{
			// Plain files are opened in place, with no copy and no confirmation.
			try
			{
				BrowserLauncher.openURL(file.toURI().toURL().toString());
			}
			catch (IOException e)
			{
				Object[] args = new Object[] { file.getPath() };
				String message = ass.translateIt("A(z) {0} f\u00e1jl megjelen\u00edt\u00e9se nem siker\u00fclt.", args);
				ass.normalAppAlert(comp, message);
			}
		}
	}

	/**
	 * Runs synchronously; callers shown here call it on a worker thread. It returns true only when
	 * both logins succeed and serviceDoDecryptFile returns without throwing. configmanager must be
	 * non-null.
	 */
	public static boolean DecryptFile(final App app, final ConfigManager2 configmanager, final Component comp,
			final DialogModalWait modaldialog, File encryptedfile, File decryptedfile)
	{
		boolean decryptingok = false;
		final AppAssistant ass = app.getAssistant();
		// The wait message and wait cursor cover only the login phase; both are cleared whatever
		// its outcome, before the progress dialog appears.
		ass.waitMessage("Visszafejt\u00e9s el\u0151k\u00e9sz\u00edt\u00e9se ...");
		ass.setWaitCursor(comp);
		boolean ok = false;
		try
		{
			// Login order matters: "iaa" must be logged in before "decrypting" is attempted. Any
			// Throwable from either login counts as failure, and the method then returns false
			// after an error alert.
			if (!configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("iaa");
			}
			// Checked again because login_ may return without having logged in; in that case
			// "decrypting" is never attempted and ok stays false.
			if (configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("decrypting");
				ok = configmanager.isLoggedIn("decrypting");
			}
		}
		catch (Throwable t)
		{
			LOGGER.error("Got exception during login in DecryptFile ", t);
			ass.normalAppAlert(comp, ass.translateIt("Visszafejt\u00e9s elv\u00e9gz\u00e9se nem siker\u00fclt!"));
		}
		ass.clearWaitMessage();
		ass.setNormalCursor(comp);
		// If a login merely failed without throwing, no alert is shown on this path; the method
		// just returns false.
		if (ok == false)
		{
			return false;
		}

		Object[] args = new Object[] { encryptedfile.getName() };
		final String message = ass.translateIt("{0} f\u00e1jl visszafejt\u00e9se folyamatban ...", args);
		long maximum = 0;
		// Every dialog call is null-guarded, so decryption also works without any progress UI.
		if (modaldialog != null)
		{
			modaldialog.setTitle(ass.translateIt("Biztons\u00e1gi m\u0171velet"));
			modaldialog.setProgressBarVisible(true);
			modaldialog.setMessage(message);
			modaldialog.setProgressBarIndeterminate(false);
			modaldialog.showIt();
		}
		try
		{
			/*
			 * since file is encrypted, its length is the maximum; we don't know
			 * how many bytes will be decrypted
			 */
			maximum = encryptedfile.length();
			// A 5,000,000-byte encrypted file gives a bar range of 0 to 5,000,000; a notification
			// reporting 2,500,000 processed bytes shows the bar at half.
			if (modaldialog != null)
			{
				modaldialog.initProgressBarLong(maximum);
				modaldialog.setProgressBarValueLong(0);
			}
			Callback callback = new Callback()
			{
				public void callback(int flag, String message)
				{
					// callback(int, String) isn't applicable
				}

				// Only this three-argument form carries data. obj must be a Notification,
				// otherwise the cast throws. A text other than the three known ones leaves
				// message_ as "" and actual as 0, which clears the message and resets the bar.
				public void callback(int flag, String msg, Object obj)
				{
					AsymmetricCryptoSupport.Notification notification = (AsymmetricCryptoSupport.Notification) obj;
					if (modaldialog != null)
					{
						long actual = 0;
						String message_ = "";
						String text = notification.getText();
						if (text.equals("DecryptionStartKeyUnwrapping"))
						{
							message_ = ass.translateIt("Titkos kulcs kicsomagol\u00e1sa ...");
							actual = notification.getProcessedSize();
						}
						else if (text.equals("DecryptionProcessedSize"))
						{
							// message here is the enclosing final string that names the file; the
							// parameter of this method is msg, so it does not shadow it.
							message_ = message;
							actual = notification.getProcessedSize();
						}
						else if (text.equals("DecryptionFinished"))
						{
							message_ = ass.translateIt("Visszafejt\u00e9s k\u00e9sz.");
							actual = notification.getProcessedSize();
						}
						modaldialog.setMessage(message_);
						modaldialog.setProgressBarValueLong(actual);
					}
				}
			};
			A2ApiControl control = configmanager.getControl();
			// decryptingok is set only when this call returns normally.
			control.serviceDoDecryptFile(encryptedfile, decryptedfile, callback);
			decryptingok = true;
		}
		catch (Exception e)
		{
			// The failure is logged and passed to configmanager.handleThrowable; any Throwable
			// from that handler is swallowed, so the method still returns false.
			if (modaldialog != null)
			{
				modaldialog.hideIt();
			}
			try
			{
				LOGGER.error("Got exception in DecryptFile ", e);
				configmanager.handleThrowable(comp, e,
						ass.translateIt("Visszafejt\u00e9s elv\u00e9gz\u00e9se nem siker\u00fclt!"));
			}
			catch (Throwable t)
			{
			}
		}
		// Hides the dialog on both the success path and the failure path.
		if (modaldialog != null)
		{
			modaldialog.hideIt();
		}
		return decryptingok;
	}

	/**
	 * Service DecryptStream is similar to DecryptFile, but here the encrypted
	 * content is read from 'is' and the plaintext is sent to OutputStream
	 * 'os'.
	 * 
	 * @param is
	 * @param inputlen
	 * @param os
	 * @return true if the operation went well.
	 */
	public static boolean DecryptStream(final App app, final ConfigManager2 configmanager, final Component comp,
			final DialogModalWait modaldialog, InputStream is, long inputlen, OutputStream os)
	{
		// Same login, dialog and callback flow as DecryptFile. Here the message names no file, the
		// bar maximum is the caller's inputlen, and serviceDoDecrypt writes plaintext to os.
		// Neither stream is closed here.
		boolean decryptingok = false;
		final AppAssistant ass = app.getAssistant();
		ass.waitMessage("Visszafejt\u00e9s el\u0151k\u00e9sz\u00edt\u00e9se ...");
		ass.setWaitCursor(comp);
		boolean ok = false;
		try
		{
			if (!configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("iaa");
			}
			if (configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("decrypting");
				ok = configmanager.isLoggedIn("decrypting");
			}
		}
		catch (Throwable t)
		{
			LOGGER.error("Got exception during login in DecryptStream ", t);
			ass.normalAppAlert(comp, ass.translateIt("Visszafejt\u00e9s elv\u00e9gz\u00e9se nem siker\u00fclt!"));
		}
		ass.clearWaitMessage();
		ass.setNormalCursor(comp);
		if (ok == false)
		{
			return false;
		}

		final String message = ass.translateIt("Visszafejt\u00e9s folyamatban ...");
		long maximum = 0;
		if (modaldialog != null)
		{
			modaldialog.setTitle(ass.translateIt("Biztons\u00e1gi m\u0171velet"));
			modaldialog.setProgressBarVisible(true);
			modaldialog.setMessage(message);
			modaldialog.setProgressBarIndeterminate(false);
			modaldialog.showIt();
		}
		try
		{
			/*
			 * since encrypted content as input is known, its length is the
			 * maximum; we don't know how many bytes will be decrypted
			 */
			maximum = inputlen;
			if (modaldialog != null)
			{
				modaldialog.initProgressBarLong(maximum);
				modaldialog.setProgressBarValueLong(0);
			}
			Callback callback = new Callback()
			{
				public void callback(int flag, String message)
				{
					// callback(int, String) isn't applicable
				}

				public void callback(int flag, String msg, Object obj)
				{
					AsymmetricCryptoSupport.Notification notification = (AsymmetricCryptoSupport.Notification) obj;
					if (modaldialog != null)
					{
						long actual = 0;
						String message_ = "";
						String text = notification.getText();
						if (text.equals("DecryptionStartKeyUnwrapping"))
						{
							message_ = ass.translateIt("Titkos kulcs kicsomagol\u00e1sa ...");
							actual = notification.getProcessedSize();
						}
						else if (text.equals("DecryptionProcessedSize"))
						{
							message_ = message;
							actual = notification.getProcessedSize();
						}
						else if (text.equals("DecryptionFinished"))
						{
							message_ = ass.translateIt("Visszafejt\u00e9s k\u00e9sz.");
							actual = notification.getProcessedSize();
						}
						modaldialog.setMessage(message_);
						modaldialog.setProgressBarValueLong(actual);
					}
				}
			};
			A2ApiControl control = configmanager.getControl();
			// decryptingok becomes true only if this returns without throwing; the catch below
			// mirrors DecryptFile.
			control.serviceDoDecrypt(is, inputlen, os, callback);
			decryptingok = true;
		}
		catch (Exception e)
		{
			if (modaldialog != null)
			{
				modaldialog.hideIt();
			}
			try
			{
				LOGGER.error("Got exception in DecryptStream ", e);
				configmanager.handleThrowable(comp, e,
						ass.translateIt("Visszafejt\u00e9s elv\u00e9gz\u00e9se nem siker\u00fclt!"));
			}
			catch (Throwable t)
			{
			}
		}
		if (modaldialog != null)
		{
			modaldialog.hideIt();
		}
		return decryptingok;
	}

	/**
	 * A missing ContentInfos is turned into a NullPointerException with a descriptive message,
	 * instead of failing later inside the overload it delegates to.
	 */
	public static void AlertNotProperKeyForEncryptedContent(
			AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException npke, AppAssistant assistant,
			Component comp)
	{
		if (npke.getContentInfos() == null)
		{
			throw new NullPointerException(
					"null ContentInfos in AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException");
		}
		AlertNotProperKeyForEncryptedContent(npke.getContentInfos(), assistant, comp);
	}

	/**
	 * Pulls out the certificates in ContentInfo order, the same way GetEncryptedForCertificates
	 * does, and then shows them.
	 */
	public static void AlertNotProperKeyForEncryptedContent(AsymmetricCryptoSupport.ContentInfos contentinfos,
			AppAssistant assistant, Component comp)
	{
		int n = contentinfos.size();
		X509Certificate[] certificates = new X509Certificate[n];
		for (int i = 0; i < n; i++)
		{
			AsymmetricCryptoSupport.ContentInfo contentinfo = contentinfos.getContentInfoAt(i);
			certificates[i] = contentinfo.getCertificate();
		}
		AlertNotProperKeyForEncryptedContent(certificates, assistant, comp);
	}

	/**
	 * Builds a four-column table with fixed header labels and one row per certificate. Subject and
	 * issuer go through CommonUtils conversions, the serial number is appended through its
	 * toString (decimal for BigInteger), and validity is shown as notBefore and notAfter joined by
	 * " - ".
	 */
	public static void AlertNotProperKeyForEncryptedContent(X509Certificate[] certificates, AppAssistant assistant,
			Component comp)
	{
		String title;
		int n = certificates.length;
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<body>");
		sb.append("<table>");
		sb.append("<tr>");
		sb.append("<td><b>tulajdonos</b></td>");
		sb.append("<td><b>kibocs\u00e1t\u00f3</b></td>");
		sb.append("<td><b>sorozatsz\u00e1m</b></td>");
		sb.append("<td><b>\u00e9rv\u00e9nyess\u00e9g</b></td>");
		sb.append("</tr>");
		for (int i = 0; i < n; i++)
		{
			X509Certificate certificate = certificates[i];
			sb.append("<tr>");
			sb.append("<td>");
			sb.append(CommonUtils.X509SubjectName2XMLString(certificate));
			sb.append("</td>");
			sb.append("<td>");
			sb.append(CommonUtils.X509IssuerName2XMLString(certificate));
			sb.append("</td>");
			sb.append("<td>");
			sb.append(certificate.getSerialNumber());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(Util.FormatDate(certificate.getNotBefore()));
			sb.append(" - ");
			sb.append(Util.FormatDate(certificate.getNotAfter()));
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");
		HtmlPanel htmlpanel = new HtmlPanel();
		htmlpanel.setHtmlText(sb.toString());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(htmlpanel, BorderLayout.CENTER);
		// The singular title is used for exactly one certificate; any other count, including an
		// empty array that produces a header-only table, gets the plural wording.
		if (certificates.length == 1)
		{
			title = assistant.translateIt(
					"A visszafejt\u00e9shez az al\u00e1bbi tan\u00fas\u00edtv\u00e1nyhoz tartoz\u00f3 mag\u00e1nkulcsra lenne sz\u00fcks\u00e9g:");
		}
		else
		{
			title = assistant.translateIt(
					"A visszafejt\u00e9shez az al\u00e1bbi tan\u00fas\u00edtv\u00e1nyok valamelyik\u00e9hez tartoz\u00f3 mag\u00e1nkulcsra lenne sz\u00fcks\u00e9g:");
		}
		// The panel is fixed at 60% of the screen width and 40% of its height, e.g. 1152 by 432 on
		// a 1920 by 1080 screen; setting size, preferred, minimum and maximum to the same value
		// keeps layout managers from resizing it.
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = screensize.width * 60 / 100;
		int y = screensize.height * 40 / 100;
		Dimension d = new Dimension(x, y);
		panel.setSize(d);
		panel.setPreferredSize(d);
		panel.setMinimumSize(d);
		panel.setMaximumSize(d);
		assistant.normalAppMessage(comp, title, panel);
	}

	/**
	 * Same null check as the AppAssistant variant, but texts come from the AppWithXRB resource
	 * bundle instead of translateIt.
	 */
	public static void AlertNotProperKeyForEncryptedContent(
			AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException npke, AppWithXRB appwithxrb, Component comp)
	{
		if (npke.getContentInfos() == null)
		{
			throw new NullPointerException(
					"null ContentInfos in AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException");
		}
		AlertNotProperKeyForEncryptedContent(npke.getContentInfos(), appwithxrb, comp);
	}

	public static void AlertNotProperKeyForEncryptedContent(AsymmetricCryptoSupport.ContentInfos contentinfos,
			AppWithXRB appwithxrb, Component comp)
	{
		int n = contentinfos.size();
		X509Certificate[] certificates = new X509Certificate[n];
		for (int i = 0; i < n; i++)
		{
			AsymmetricCryptoSupport.ContentInfo contentinfo = contentinfos.getContentInfoAt(i);
			certificates[i] = contentinfo.getCertificate();
		}
		AlertNotProperKeyForEncryptedContent(certificates, appwithxrb, comp);
	}

	/**
	 * Same table and sizing as the AppAssistant variant; header labels and title come from XRB
	 * keys and the dialog is shown through appwithxrb.showMessage.
	 */
	public static void AlertNotProperKeyForEncryptedContent(X509Certificate[] certificates, AppWithXRB appwithxrb,
			Component comp)
	{
		String title;
		int n = certificates.length;
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<body>");
		sb.append("<table>");
		sb.append("<tr>");
		// Headers come from the "heading.*" keys, so their language follows the bundle rather than
		// being fixed text.
		sb.append(new StringBuffer().append("<td><b>").append(appwithxrb.getXRB().getString("heading.subject"))
				.append("</b></td>").toString());
		sb.append(new StringBuffer().append("<td><b>").append(appwithxrb.getXRB().getString("heading.issuer"))
				.append("</b></td>").toString());
		sb.append(new StringBuffer().append("<td><b>").append(appwithxrb.getXRB().getString("heading.serialnumber"))
				.append("</b></td>").toString());
		sb.append(new StringBuffer().append("<td><b>").append(appwithxrb.getXRB().getString("heading.validity"))
				.append("</b></td>").toString());
		sb.append("</tr>");
		for (int i = 0; i < n; i++)
		{
			X509Certificate certificate = certificates[i];
			sb.append("<tr>");
			sb.append("<td>");
			sb.append(CommonUtils.X509SubjectName2XMLString(certificate));
			sb.append("</td>");
			sb.append("<td>");
			sb.append(CommonUtils.X509IssuerName2XMLString(certificate));
			sb.append("</td>");
			sb.append("<td>");
			sb.append(certificate.getSerialNumber());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(Util.FormatDate(certificate.getNotBefore()));
			sb.append(" - ");
			sb.append(Util.FormatDate(certificate.getNotAfter()));
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");
		HtmlPanel htmlpanel = new HtmlPanel();
		htmlpanel.setHtmlText(sb.toString());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(htmlpanel, BorderLayout.CENTER);
		// Key suffix .0 is used for exactly one certificate and .1 for any other count.
		if (certificates.length == 1)
		{
			title = appwithxrb.getXRB().getString("ErrorMessage.NotProperKeyForEncryptedContent.0");
		}
		else
		{
			title = appwithxrb.getXRB().getString("ErrorMessage.NotProperKeyForEncryptedContent.1");
		}
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = screensize.width * 60 / 100;
		int y = screensize.height * 40 / 100;
		Dimension d = new Dimension(x, y);
		panel.setSize(d);
		panel.setPreferredSize(d);
		panel.setMinimumSize(d);
		panel.setMaximumSize(d);
		appwithxrb.showMessage(comp, title, panel);
	}
}
