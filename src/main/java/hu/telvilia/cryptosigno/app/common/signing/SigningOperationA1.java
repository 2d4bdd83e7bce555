/*
 * Prepares detached and enveloped files for an A1 signature and hands them, with the signing
 * parameters, to the control's signing service. perform first picks or creates a working folder
 * and deletes the plain files left in it. It then copies every entry of FilesVector into that
 * folder, checking the digest of each FileWithDigest as it goes, and only digest-checks
 * InnerFilesVector entries without copying them. From these it builds a fresh Parameters object
 * and calls Control.serviceCreateA1Signature. The output goes to OutputFileName inside the working
 * folder, and SignedFileNames is filled with the copies' names.
 */
package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.XMLSignatureCreationSupport;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.app.common.FileWithDigest;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class SigningOperationA1 extends SigningOperation
{
	protected static Log LOGGER = LogFactory.getLog(
			"hu.telvilia.cryptosigno.app.common.signing.SigningOperationA1");

	/**
	 * Template parameters; perform builds a new Parameters from this with the flag true and adds
	 * its folder- and file-specific entries to that new object, not to this one.
	 */
	protected XMLSignatureCreationSupport.Parameters SignParams;

	public SigningOperationA1(OperationCallback callback, A2ApiControl control)
	{
		super(callback, control);
	}

	/**
	 * Always wraps the argument in a new Parameters built with false; unlike the two-argument form
	 * it makes no null check of its own.
	 */
	public void setSignParams(XMLSignatureCreationSupport.Parameters signparams)
	{
		SignParams = new XMLSignatureCreationSupport.Parameters(signparams,
				false);
	}

	/**
	 * With newinstance false the caller's own object is stored, so later changes the caller makes
	 * to it are seen here; with true a new Parameters built from it is stored.
	 */
	public void setSignParams(XMLSignatureCreationSupport.Parameters signparams,
			boolean newinstance)
	{
		if (signparams == null)
		{
			throw new NullPointerException("null signparams");
		}
		if (newinstance)
		{
			SignParams = new XMLSignatureCreationSupport.Parameters(signparams,
					false);
		}
		else
		{
			SignParams = signparams;
		}
	}

	public XMLSignatureCreationSupport.Parameters getSignParams()
	{
		return SignParams;
	}

	/**
	 * perform dereferences these four fields without checking them again, so each must be non-null
	 * before perform runs.
	 */
	@Override
	public void checkParameters() throws BadApiUsageException
	{
		if (FilesVector == null)
		{
			throw new BadApiUsageException("getFiles() is null");
		}
		if (InnerFilesVector == null)
		{
			throw new BadApiUsageException("getInnerFiles() is null");
		}
		if (SignParams == null)
		{
			throw new BadApiUsageException("getSignParams() is null");
		}
		if (OutputFileName == null)
		{
			throw new BadApiUsageException("getOutputFileName() is null");
		}
	}

	@Override
	protected Object perform() throws BadApiUsageException, IOException,
			NoSuchAlgorithmException, DigestException, InvalidKeyException,
			URISyntaxException, ApiXMLException,
			InvalidXMLSignatureException, LoginException, ApiException,
			CertPathBuilderException, CertPathValidatorException
	{
		// init
		
		boolean withgui = withGUI();
		
		// The three message strings are only filled in GUI mode and only read inside withgui
		// branches.
		String message = null;
		String message1 = null;
		String message2 = null;
		StringBuffer sb = new StringBuffer();
		// Reset at the start, so a run that fails during copying leaves an empty list rather than
		// names from an earlier run.
		SignedFileNames = new Vector<String>();
		
		AppAssistant assistant = null;
		
		// assistant stays null without a GUI, which is why every later translateIt call sits
		// inside a withgui check.
		if (withgui)
		{
			ModalDialog.setProgressBarIndeterminate(true);
			assistant = ModalDialog.getAssistant();
			ModalDialog.setTitle(assistant.translateIt("Elektronikus aláírás"));
			ModalDialog.setMessage(assistant.translateIt("Munkakönyvtár vizsgálata ..."));
		}
		
		File actualfolder = null;
		// check working folder
		if (WorkingFolder == null)
		{
			// A path one level below the wanted folder is built so that its parent becomes the
			// folder, e.g. tmpdir /tmp and getTime() 1234 give /tmp/1234/tmp.tmp, and /tmp/1234
			// becomes WorkingFolder.
			String tmpdir = System.getProperty("java.io.tmpdir");
			// This file won't be created
			StringBuffer filename = new StringBuffer();
			filename.append(tmpdir);
			filename.append(File.separator);
			filename.append( new Date().getTime());
			filename.append(File.separator);
			filename.append("tmp.tmp");
			File file = new File(filename.toString());
			// The returned flag is used only to decide whether to log the creation.
			boolean created = Util.EnsureDirectoryCreation(file);
			WorkingFolder = file.getParentFile();
			if (created)
			{
				LOGGER.debug(new StringBuffer().append("Working folder created: ")
						.append(WorkingFolder.getPath()).toString());
			}			
			// Equals WorkingFolder in both branches; it is later added to the parameters as a
			// search directory.
			actualfolder = WorkingFolder;
		}
		else
		{
			StringBuffer filename = new StringBuffer();
			filename.append(WorkingFolder);
			filename.append(File.separator);
			filename.append("tmp.tmp");
			// This file won't be created
			File file = new File(filename.toString());
			boolean created = Util.EnsureDirectoryCreation(file);
			if (created)
			{
				LOGGER.debug(new StringBuffer().append("Working folder created: ")
						.append(WorkingFolder.getPath()).toString());
			}
			actualfolder = WorkingFolder;
		}
		LOGGER.debug(new StringBuffer().append("Using working folder: ")
				.append(WorkingFolder).toString());
		
		// delete files from previous operations, if any
		
		File[] files = WorkingFolder.listFiles();
		
		int n = files.length;
		if (withgui)
		{
			message = assistant.translateIt("fájl törlése ...");
		}
		// Only regular files are removed, so old working copies and a previous output file do not
		// sit in the search directory next to the new ones; subfolders are kept.
		for (int i=0; i<n; i++)
		{
			if (files[i].isFile())
			{
				if (withgui)
				{
					ModalDialog.setMessage(new StringBuffer().append(
							files[i].getName()).append(" ")
							.append(message).toString());
				}
				files[i].delete();
				LOGGER.debug(new StringBuffer().append("File deleted: ")
						.append(files[i]).toString());
			}
		}
		
		// copy files to working folder
		
		n = FilesVector.size();
		int m = InnerFilesVector.size();
		
		// The bar becomes determinate only when at least one file will be processed.
		if (withgui && (n > 0 || m > 0))
		{
			message1 = assistant.translateIt(
					"fájl másolása és lenyomat ellenőrzése ...");
			
			message2 = assistant.translateIt("fájl másolása ...");
			
			ModalDialog.setProgressBarIndeterminate(false);
		}
		
		// Holds the working copies, not the originals; these copies are what is listed as detached
		// content.
		Vector filesvector = new Vector();
		
		for (int i=0; i<n; i++)
		{
			int bytesread = 0;
			long processed = 0;
			Object item = FilesVector.elementAt(i);
			
			// FileWithDigest is tested first because it is also a File (it is cast to File further
			// down), so the File branch would otherwise take it and skip the digest check.
			if (item instanceof FileWithDigest)
			{
				FileWithDigest file = (FileWithDigest)item;
				long maximum = file.length();
				
				if (withgui)
				{
					ModalDialog.setMessage(new StringBuffer().append(
							file.getName()).append(" ").append(message1).toString());
		
					ModalDialog.setProgressBarIndeterminate(false);
					ModalDialog.initProgressBarLong(maximum);
				}
				
				File copy = workingCopyOf(file);
				filesvector.addElement(copy);
				byte[] buffer = CreateMaxSizeBuffer(maximum);
				
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream is = new BufferedInputStream(fis);
				FileOutputStream fos = new FileOutputStream(copy);
				BufferedOutputStream os = new BufferedOutputStream(fos);
				
				MessageDigest digest;
				try
				{
				digest = MessageDigest.getInstance(
						file.getDigestAlgName());
                
				// The digest is fed the same chunks that are written, so the comparison below
				// covers exactly the bytes copied in this pass.
				while ((bytesread = is.read(buffer)) != -1)
				{
                    digest.update(buffer, 0, bytesread);
					os.write(buffer, 0, bytesread);
					processed += bytesread;
					
					if (withgui)
					{
						UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
						// processed counts bytes and the bar was initialised with the file length,
						// so the bar reaches its maximum at end of file.
						ModalDialog.setProgressBarValueLong(processed);
					}
				}
				os.flush();
				}
				finally
				{
				is.close();
				fis.close();
				os.close();
				fos.close();
				}
				
				// On a mismatch the run stops here; this copy and those before it stay in the
				// working folder until the next run's cleanup.
				if (!MessageDigest.isEqual(digest.digest(),
						file.getDigestBytes()))
				{
					sb.setLength(0);
					sb.append("Tampered file:\n");
					sb.append(file.getPath());
					throw new DigestException(sb.toString());
				}
			}
			else if (item instanceof File)
			{
				File file = (File)item;
				long maximum = file.length();
				
				if (withgui)
				{
					ModalDialog.setMessage(new StringBuffer().append(
							file.getName()).append(" ").append(message2).toString());
		
					ModalDialog.setProgressBarIndeterminate(false);
					ModalDialog.initProgressBarLong(maximum);
				}
				
				File copy = workingCopyOf(file);
				filesvector.addElement(copy);
				byte[] buffer = CreateMaxSizeBuffer(maximum);
				
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream is = new BufferedInputStream(fis);
				FileOutputStream fos = new FileOutputStream(copy);
				BufferedOutputStream os = new BufferedOutputStream(fos);
				
				try
				{
				while ((bytesread = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, bytesread);
					processed += bytesread;
					
					if (withgui)
					{
						UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
						ModalDialog.setProgressBarValueLong(processed);
					}
				}
				os.flush();
				}
				finally
				{
				is.close();
				fis.close();
				os.close();
				fos.close();
				}
			}
			else
			{
				sb.setLength(0);
				sb.append("Bad object in files vector at index ");
				sb.append(i);
				sb.append(", expected File or FileWithDigest, "); 
				sb.append("but found: ");
				if (item != null)
				{
					sb.append(item.getClass().getName());
				}
				else
				{
					sb.append("null");
				}
				throw new BadApiUsageException(sb.toString());
			}
		}
		
		Vector innerfilesvector = new Vector();
		
		for (int j=0; j<m; j++)
		{
			int bytesread = 0;
			long processed = 0;
			Object item = InnerFilesVector.elementAt(j);
			
			if (item instanceof FileWithDigest)
			{
				FileWithDigest file = (FileWithDigest)item;
				long maximum = file.length();
				if (withgui)
				{
					ModalDialog.setMessage(new StringBuffer().append(file.getName())
							.append(" ").append(message1).toString());
					
					ModalDialog.setProgressBarIndeterminate(false);
					ModalDialog.initProgressBarLong(maximum);
				}				
				// Inner files are only read to check the digest; the original file, not a copy, is
				// what is signed inside the signature.
				innerfilesvector.addElement((File)item);

				byte[] buffer = CreateMaxSizeBuffer(maximum);
				
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream is = new BufferedInputStream(fis);
				
				MessageDigest digest;
				try
				{
				digest = MessageDigest.getInstance(
						file.getDigestAlgName());
                
				while ((bytesread = is.read(buffer)) != -1)
                {
                    digest.update(buffer, 0, bytesread);
					processed += bytesread;
					
					if (withgui)
					{
						UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
						ModalDialog.setProgressBarValueLong(processed);
					}
				}		
				}
				finally
				{
				is.close();
				fis.close();
				}
				
				if (!MessageDigest.isEqual(digest.digest(),
						file.getDigestBytes()))
				{
					sb.setLength(0);
					sb.append("Tampered file:\n");
					sb.append(file.getPath());
					throw new DigestException(sb.toString());
				}
			}
			else if (item instanceof File)
			{
				File file = (File)item;
				long maximum = file.length();
				if (withgui)
				{
					ModalDialog.setMessage(new StringBuffer().append(file.getName())
							.append(" ").append(message2).toString());
					
					ModalDialog.setProgressBarIndeterminate(false);
					ModalDialog.initProgressBarLong(maximum);
					
					// Nothing is read for a plain inner file, so the bar is set straight to full.
					ModalDialog.setProgressBarValueLong(maximum);
				}				
				innerfilesvector.addElement((File)item);
			}
			else
			{
				sb.setLength(0);
				sb.append("Bad object in inner files vector at index ");
				sb.append(j);
				sb.append(", expected File or FileWithDigest, "); 
				sb.append("but found: ");
				if (item != null)
				{
					sb.append(item.getClass().getName());
				}
				else
				{
					sb.append("null");
				}
				throw new BadApiUsageException(sb.toString());
			}
		}
		
		// build parameters object
		
		XMLSignatureCreationSupport.Parameters signparams =
				new XMLSignatureCreationSupport.Parameters(SignParams, true);
		
		signparams.addSearchDirectory(actualfolder.getPath());
		
		if (withgui)
		{	
			message = assistant.translateIt(
					"Aláírás készítése folyamatban ...");
			
			ModalDialog.setMessage(message);
			ModalDialog.setProgressBarIndeterminate(true);
		}
		
		n = filesvector.size();
		// Filled in the same order as the detached entries, with the names of the working copies.
		SignedFileNames = new Vector<String>();
		
		for (int i=0; i<n; i++)
		{
			File file = (File)filesvector.elementAt(i);
			XMLSignatureCreationSupport.DetachedToBeSignedInfo
				detachedtobesignedinfo =
					new XMLSignatureCreationSupport.
						DetachedToBeSignedInfo(file, false);
						
			signparams.addDetachedToBeSignedInfo(detachedtobesignedinfo);
			SignedFileNames.addElement(new String(file.getName()));
		}
		
		m = innerfilesvector.size();
		
		for (int j=0; j<m; j++)
		{
			File file = (File)innerfilesvector.elementAt(j);
				
			String mimetype = null;
			// With no dot in the name, mimetype stays null and the inside entry gets a null type;
			// otherwise the text taken by UTIL_.Substr from index + 2 is looked up as the
			// extension.
			int index = file.getName().lastIndexOf(".");
			if (index > -1)
			{
				String extension = UTIL_.Substr(file.getName(), index + 2);
				mimetype = XMLSignatureFactory.MimeTypeByExtension(
						extension).getType();
			}
			XMLSignatureCreationSupport.InsideToBeSignedInfo
				insidetobesignedinfo =
					new XMLSignatureCreationSupport.
						InsideToBeSignedInfo(file, mimetype);
			signparams.addInsideToBeSignedInfo(insidetobesignedinfo);
		}
		
		// call service
		
		File outputfile = new File(WorkingFolder, OutputFileName);
		
		Control.serviceCreateA1Signature(signparams, outputfile);
	
		// The result is the output file and SignedFileNames, not the return value.
		return null;
	}
}
