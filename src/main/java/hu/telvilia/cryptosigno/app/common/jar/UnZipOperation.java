package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.xades.XMLType;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.mail.MailExaminer;
import hu.telvilia.cryptosigno.app.common.mail.MailMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Operation that unzips ZIP content coming from an e-mail,
 * a file or a stream.
 * 
 */
public class UnZipOperation
	extends
		AbstractOperation
{

    /**
     * Static logger to use inside the class
     */
    protected static Log LOGGER = LogFactory
                    .getLog("hu.telvilia.cryptosigno.app.common.jar.UnZipOperation");

	/**
	 * Working directory to unZip into.
	 */
	protected File WorkingFolder;

	/**
	 * Set to not null if specific files should be unZipped.<br>
	 * An empty vector means all files.
	 */
	protected Vector FileNamesToUnZip;

	/**
	 * Set if input is MimeMessage.
	 */
	protected MailExaminer MailExaminer;

	/**
	 * Set if input is ZIP file.
	 */
	protected File ZipFile;

	/**
	 * Set if input is direct InputStream
	 */
	protected InputStream DirectInputStream;

	/**
	 * If it is necessary to get the zip entries with size.
	 */
	protected boolean ShowUnZippedFileSize;

	/**
	 * Last unzipped files
	 */
	protected ArrayList LastUnZippedFileList;

	/**
	 * Creates a new operation.
	 * 
	 * @param callback callback to receive feedback messages
	 * @param mailmessage the input of this operation
	 * @throws NullPointerException if mailmessage is null
	 */
	public UnZipOperation(OperationCallback callback,
			MailMessage mailmessage)
			throws NullPointerException
	{
		super(callback);
		if (mailmessage == null)
		{
			throw new NullPointerException("null mailmessage");
		}
		this.WorkingFolder = null;
		this.FileNamesToUnZip = new Vector();
		this.MailExaminer = new MailExaminer(mailmessage);
		this.ZipFile = null;
		this.DirectInputStream = null;
		this.ShowUnZippedFileSize = false;
		this.LastUnZippedFileList = new ArrayList();
	}

	/**
	 * Creates a new operation.
	 * 
	 * @param callback callback to receive feedback messages
	 * @param zipfile the input of this operation
	 * @throws NullPointerException if zipfile is null
	 */
	public UnZipOperation(OperationCallback callback,
			File zipfile)
			throws NullPointerException
	{
		super(callback);
		if (zipfile == null)
		{
			throw new NullPointerException("null zipfile");
		}
		this.WorkingFolder = null;
		this.FileNamesToUnZip = new Vector();
		this.MailExaminer = null;
		this.ZipFile = zipfile;
		this.DirectInputStream = null;
		this.ShowUnZippedFileSize = false;
		this.LastUnZippedFileList = new ArrayList();
	}

	/**
	 * Creates a new operation.
	 * 
	 * @param callback callback to receive feedback messages
	 * @param inputstream the input of this operation
	 * @param readlimit mark read limit, the stream is marked only if it is
	 *            positive and marking is supported
	 * @throws NullPointerException if inputstream is null
	 * @throws IOException if unable to mark the stream
	 */
	public UnZipOperation(OperationCallback callback,
			InputStream inputstream,
			int readlimit)
			throws NullPointerException,
			IOException
	{
		super(callback);
		if (inputstream == null)
		{
			throw new NullPointerException("null inputstream");
		}
		this.WorkingFolder = null;
		this.FileNamesToUnZip = new Vector();
		this.MailExaminer = null;
		this.ZipFile = null;
		this.DirectInputStream = inputstream;
		// Every pass over the content (listing, extraction, replacement) resets to this mark, so
		// readlimit must cover the whole ZIP content. Without mark support, each pass reads on
		// from where the previous one stopped.
		if (this.DirectInputStream.markSupported()
				&& (readlimit > 0))
		{
			this.DirectInputStream.mark(readlimit);
		}
		this.ShowUnZippedFileSize = false;
		this.LastUnZippedFileList = new ArrayList();
	}

	/**
	 * Sets working folder to unZip into.
	 * 
	 * @param workingfolder
	 */
	public void setWorkingFolder(File workingfolder)
	{
		this.WorkingFolder = workingfolder;
	}

	/**
	 * Getter of the field
	 * 
	 * @return folder were files are unzipped.
	 */
	public File getWorkingFolder()
	{
		return this.WorkingFolder;
	}

	/**
	 * Setter of the field.
	 * 
	 * @param filenames filenames to unzip, empty means all files
	 */
	public void setFileNamesToUnzip(Vector filenames)
	{
		this.FileNamesToUnZip = filenames;
	}

	/**
	 * Getter of the field
	 * 
	 * @return filenames of files to unzip
	 */
	public Vector getFileNamesToUnzip()
	{
		return this.FileNamesToUnZip;
	}

	/**
	 * Adds name of file to unZip during perform().
	 * 
	 * @param filename only this file will be unzipped
	 */
	public void addFileNameToUnZip(String filename)
	{
		this.FileNamesToUnZip.addElement(filename);
	}

	/**
	 * Getter of the field
	 * 
	 * @return mailexaminer, or null
	 */
	public MailExaminer getMailExaminer()
	{
		return this.MailExaminer;
	}

	/**
	 * Getter of the field.
	 * 
	 * @return File or null
	 */
	public File getZipFile()
	{
		return this.ZipFile;
	}

	/**
	 * Setter of the field.
	 * 
	 * @param show set to true if it is necessary to get the zip entries with
	 *        size.
	 */
	public void setShowUnZippedFileSize(boolean show)
	{
		this.ShowUnZippedFileSize = show;
	}

	/**
	 * Getter of the field.
	 * 
	 * @return true if it is necessary to get the zip entries with size
	 */
	public boolean getShowUnZippedFileSize()
	{
		return this.ShowUnZippedFileSize;
	}

	/**
	 * Checks if test parameters are already set.
	 * 
	 * @throws BadApiUsageException If a parameter is found erroneous
	 */
	public void checkParameters()
			throws BadApiUsageException
	{
		// perform() writes only under this folder, so it must be set first.
		if (this.WorkingFolder == null)
		{
			throw new BadApiUsageException("getWorkingFolder() is null");
		}
	}

	/**
	 * Perform the operation and returns the result.
	 * 
	 * @throws MessagingException in case of errors
	 * @throws IOException in case of errors
	 * @throws BadApiUsageException in case of errors
	 * @return the result of the operation
	 */
	protected Object perform()
			throws javax.mail.MessagingException,
			java.io.IOException,
			BadApiUsageException
	{

		// A new list is started each run, so after a failure it holds only the files written
		// before it.
		this.LastUnZippedFileList = new ArrayList();

		boolean withgui = withGUI();
		String message = null;
		String message1 = null;
		String message2 = null;
		StringBuffer errorBuffer=new StringBuffer();

		AppAssistant assistant = null;
		if (withgui)
		{
			ModalDialog.setProgressBarIndeterminate(true);
			assistant = ModalDialog.getAssistant();
			ModalDialog.setTitle(assistant.translateIt("Csomag kibontása"));
			ModalDialog.setMessage(assistant
					.translateIt("Munkakönyvtár vizsgálata ..."));
		}

		Vector zipentries = null;
		if (this.getShowUnZippedFileSize())
		{
			zipentries = this.getZipEntriesWithSize();
		}
		else
		{
			zipentries = this.getZipEntriesNoSize();
		}
		// An entry list from getZipEntriesNoSize may carry -1 sizes, which drive the indeterminate
		// progress bar below.
		int n = zipentries.size();

		int j = 0;
		// FileNamesToUnZip must not be null here; an empty list means every file entry is
		// extracted.
		int maxj = this.FileNamesToUnZip.size();
		File outputfile = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		InputStream is = null;
		ZipInputStream zis = null;

		if (withgui)
		{
			ModalDialog.setTitle(assistant.translateIt("Csomag kibontása"));
			message = assistant.translateIt("fájl kibontása ...");
		}

		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{

			ZipEntry badzipentry = ze;
			// This pairs the n-th entry of this pass with the n-th entry of the listing pass, so
			// both reads must yield the same entries in the same order, or elementAt goes out of
			// range.
			ZipEntry goodzipentry = (ZipEntry) zipentries.elementAt(j);
			j++;

			// The name and size come from the listing pass because a streamed entry may report
			// size -1 here until its data has been read.
			String filename = goodzipentry.getName();
			boolean todo = false;
			if (maxj == 0)
			{
				// unZip all files
				todo = true;
			}
			else
			{
				// unZip this file if its name is in list
				if (this.FileNamesToUnZip.contains(filename))
				{
					todo = true;
				}
			}
			// Directory entries are never written as files; their folders are created by
			// EnsureDirectoryCreation for the files inside them.
			if (goodzipentry.getName().endsWith("/"))
			{
				// this is a folder
				todo = false;
			}
			if (!todo)
			{
				continue;
			}

			File file = new File(this.WorkingFolder,filename);
			// An entry named explicitly in the list is flattened into the working folder by its
			// last name part, e.g. "docs/a.txt" becomes WorkingFolder/a.txt. In extract-all mode
			// the subfolders are kept.
			if(this.FileNamesToUnZip.contains(filename))
			{
				file = new File(this.WorkingFolder,file.getName());
			}
			// skip entries that would land outside the working folder
			File root = (this.WorkingFolder != null) ? this.WorkingFolder : new File(".");
			// The separator is appended so that a sibling such as "/work2" does not pass as a
			// child of "/work". An entry that resolves to the root itself is skipped as well.
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
			{
				continue;
			}
			if (!goodzipentry.getName().endsWith("/"))
			{
				// create parent folders
				Util.EnsureDirectoryCreation(file);
			}
			long maximum = goodzipentry.getSize();

			if (withgui)
			{
				ModalDialog.setMessage(file.getName() + " " + message);
				if (maximum > -1)
				{
					ModalDialog.setProgressBarIndeterminate(false);
				}
				else
				{
					ModalDialog.setProgressBarIndeterminate(true);
				}
				// With an unknown size the bar is initialised with -1 and runs indeterminate.
				ModalDialog.initProgressBarLong(maximum);
			}

			// -1 marks an unknown size; the buffer is then sized from MAX_BUFFER_SIZE instead.
			if (maximum < 0)
			{
				maximum = MAX_BUFFER_SIZE;
			}

			int bytesread = 0;
			long processed = 0;

			// buffer now can be oversized !
			byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);

			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			while ((bytesread = zis.read(buffer)) != -1)
			{
				bos.write(buffer,0,bytesread);
				processed += bytesread;
				if (withgui)
				{
					// The short pause gives the dialog time to repaint between progress updates.
					UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
					ModalDialog.setProgressBarValueLong(processed);
				}
			}
			bos.flush();
			bos.close();
			this.LastUnZippedFileList.add(file);
			
		}
		zis.close();
		is.close();

		// since the operation's task is done no feedback is given
		return null;
	}

	/**
	 * Performs cleanup after perform() finished.
	 * 
	 * @param ok TRUE only and only if perform()
	 *            method finished without any exception.
	 */
	public void cleanUp(boolean ok)
	{
		// we do not have to do any cleanup
	}

	/**
	 * Implements AbstractOperation's method.
	 * 
	 * @return the operation's name as string
	 */
	public String getOperationName()
	{
		return "UnZipOperation";
	}

	/**
	 * @return files unzipped by the last perform()
	 */
	public List getLastUnZippedFileList()
	{
		return this.LastUnZippedFileList;
	}

	/**
	 * Getter of the only data that is important in this operation.
	 * 
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the e-mail
	 * @return stream of the ZIP content
	 */
	public InputStream getInputStream()
			throws MessagingException,
			IOException,
			BadApiUsageException
	{

		if (this.ZipFile != null)
		{
			return new FileInputStream(this.ZipFile);
		}

		if (this.DirectInputStream != null)
		{
			// reset() returns to the mark set in the constructor, so each caller reads the ZIP
			// from its start. The caller's stream is handed out in a wrapper that ignores close(),
			// so it stays open for the next pass.
			if (this.DirectInputStream.markSupported())
			{
				this.DirectInputStream.reset();
				return new FilterInputStream(this.DirectInputStream)
				{
					public void close()
					{
					}
				};
			}
			return this.DirectInputStream;
		}

		MimeBodyPart zipattachment = this.MailExaminer.getZipAttachment();
		if (zipattachment == null)
		{
			throw new BadApiUsageException(
					"No ZIP attachment found in this e-mail");
		}
		return zipattachment.getInputStream();
	}

	/**
	 * Unzips given filename to outputstream.
	 * 
	 * @param entryname the name of the ZIP entry to find
	 * @param os output will be sent here
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 */
	public void unZipTo(String entryname,
			OutputStream os)
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		this.unZipTo(entryname,os,0);
	}

	/**
	 * Unzips given filename to outputstream.
	 * 
	 * @param entryname the name of the ZIP entry to find
	 * @param os output will be sent here
	 * @param bytecount max number of bytes to read from entry, use 0 for full
	 *            entry
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return true if found entry
	 */
	public boolean unZipTo(String entryname,
			OutputStream os,
			int bytecount)
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		boolean found=false;

		BufferedOutputStream bos = null;
		InputStream is = null;
		ZipInputStream zis = null;
		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
			String filename = ze.getName();
			boolean todo = false;
			// The match ignores case, and only the first matching entry is written.
			if (filename.equalsIgnoreCase(entryname))
			{
				todo = true;
			}
			if (!todo)
			{
				continue;
			}
			found=true;
			long maximum = ze.getSize();

			// buffer now can be oversized !
			byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);
			// A positive bytecount sizes the buffer to it and stops after one read, so at most
			// bytecount bytes are written, possibly fewer if that read returns less.
			if(bytecount > 0)
			{
				// I want only this size
				buffer = new byte[bytecount];
			}

			int bytesread = 0;
			long processed = 0;
			bos = new BufferedOutputStream(os);
			while ((bytesread = zis.read(buffer)) != -1)
			{
				bos.write(buffer,0,bytesread);
				processed += bytesread;
				if(bytecount > 0)
				{
					break;
				}
			}
			bos.flush();
			// Closing bos also closes the caller's os. This happens only when an entry was found.
			bos.close();
			break;
		}
		zis.close();
		is.close();
		return found;
	}

	/**
	 * Unzips given filename to outputstream if filename starts with given
	 * pattern.
	 * 
	 * @param pattern the filename should start with this pattern
	 * @param os output will be sent here
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 */
	public void unZipToIfStartsWith(String pattern,
			OutputStream os)
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		this.unZipToIfStartsWith(pattern,os,0);
	}

	/**
	 * Unzips given filename to outputstream if filename starts with given
	 * pattern.
	 * 
	 * @param pattern the filename should start with this pattern
	 * @param os output will be sent here
	 * @param bytecount max number of bytes to read from entry, use 0 for full
	 *            entry
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return true if found entry
	 */
	public boolean unZipToIfStartsWith(String pattern,
			OutputStream os,
			int bytecount)
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		boolean found=false;

		BufferedOutputStream bos = null;
		InputStream is = null;
		ZipInputStream zis = null;
		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
			String filename = ze.getName();
			boolean todo = false;
			// The prefix match is case-sensitive and folders are skipped; only the first matching
			// file is written.
			if (filename.startsWith(pattern))
			{
				todo = true;
			}
			if (ze.getName().endsWith("/"))
			{
				// this is a folder
				todo = false;
			}
			if (!todo)
			{
				continue;
			}
			
			found=true;
			
			long maximum = ze.getSize();

			// buffer now can be oversized !
			byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);
            if(bytecount > 0)
            {
                // I want only this size
                buffer = new byte[bytecount];
            }

            int bytesread = 0;
			long processed = 0;
			bos = new BufferedOutputStream(os);
			while ((bytesread = zis.read(buffer)) != -1)
			{
				bos.write(buffer,0,bytesread);
				processed += bytesread;
	            if(bytecount > 0)
	            {
	                // I want only this size
	                break;
	            }
			}
			bos.flush();
			bos.close();
			break;
		}
		zis.close();
		is.close();
		return found;
	}
	
	/**
	 * Unzips signature folder entry to outputstream if filename is in
	 * signature directory or is XMLSignature xml.
	 * 
	 * @param os output will be sent here
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return true if found entry
	 */
	public boolean unZipSignatureEntryTo(OutputStream os)
			throws MessagingException, IOException, BadApiUsageException
	{
		boolean found = false;

		BufferedOutputStream bos = null;
		InputStream is = null;
		ZipInputStream zis = null;
		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
			String filename = ze.getName();
			boolean todo = false;
			// Matching ignores case; whichever matching entry comes first in the archive is
			// written, either under signature/ or ending in xmlsignature.xml.
			if (filename.toLowerCase().startsWith("signature/")
					|| filename.toLowerCase().endsWith("xmlsignature.xml"))
			{
				todo = true;
			}
			if (ze.getName().endsWith("/"))
			{
				// this is a folder
				todo = false;
			}
			if (!todo)
			{
				continue;
			}

			found = true;

			long maximum = ze.getSize();
			byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);
			int bytesread = 0;
			long processed = 0;
			bos = new BufferedOutputStream(os);
			while ((bytesread = zis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bytesread);
				processed += bytesread;
			}
			bos.flush();
			bos.close();
			break;
		}
		zis.close();
		is.close();
		return found;
	}

	/**
	 * Returns the ZIP entries. The size is also read and set!
	 * 
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return vector of the entries as ZipEntry's
	 */
	public Vector getZipEntriesWithSize()
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		Vector v = new Vector();

		InputStream is = null;
		ZipInputStream zis = null;
		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
			ZipEntry zipentry = new ZipEntry(ze);
			ze.getName();
			long maximum = ze.getSize();
			int bytesread = 0;
			long processed = 0;

			// buffer now can be oversized !
			byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);

			// Each entry is read to its end only to count its bytes, because a streamed entry may
			// report size -1 until its data has been consumed.
			while ((bytesread = zis.read(buffer)) != -1)
			{
				processed += bytesread;
			}
			try
			{
				// setSize rejects negative or out-of-range values; such an entry keeps the size it
				// had when copied.
				zipentry.setSize(processed);
			}
			catch (IllegalArgumentException exc)
			{
				// we mustn't interrupt the main flow
			}
			v.addElement(zipentry);
		}
		zis.close();
		is.close();

		return v;
	}

	/**
	 * Returns the ZIP entries.
	 * 
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return vector of the entries as ZipEntry's
	 */
	public Vector getZipEntriesNoSize()
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		Vector v = new Vector();

		InputStream is = null;
		ZipInputStream zis = null;
		is = this.getInputStream();
		zis = new ZipInputStream(is);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
			ZipEntry zipentry = new ZipEntry(ze);
			v.addElement(zipentry);
		}
		zis.close();
		is.close();
		return v;
	}

	/**
	 * Returns String describing entry IDs and their size
	 * 
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return the describing string
	 */
	public String info()
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		StringBuffer sb = new StringBuffer();
		sb
				.append("------------------------- start of ZIP entries -------------------------");
		if(this.ZipFile != null)
		{
			sb.append("\n\t");
			sb.append(this.ZipFile.getAbsolutePath());
		}
		// Entries are listed without reading their data, so Size appears only when the entry
		// header carries it.
		Vector v = this.getZipEntriesNoSize();
		int n = v.size();
		for (int i = 0; i < n; i++)
		{
			ZipEntry je = (ZipEntry) v.elementAt(i);
			sb.append("\n");
			sb.append(i + 1);
			sb.append(": Name=");
			sb.append(je.getName());
			if (je.getSize() > -1)
			{
				sb.append(", Size=");
				sb.append(je.getSize());
			}
			if (je.getComment() != null)
			{
				sb.append(", Comment=");
				sb.append(je.getComment());
			}
			if (je.isDirectory())
			{
				sb.append(", IsDirectory=");
				sb.append(je.isDirectory());
			}
		}
		sb
				.append("\n-------------------------  end of ZIP entries  -------------------------");
		return sb.toString();
	}

	/**
	 * Writes a copy of the ZIP content into out with the given entry replaced.<br>
	 * The entry sizes are read in a first pass over the ZIP content.
	 * 
	 * @param entryname the entry name to replace
	 * @param in stream to read data from
	 * @param size the size of the new entry
	 * @param out stream to write the modified jar into
	 * @throws IllegalArgumentException if no such ZipEntry was found
	 * @throws MessagingException
	 * @throws BadApiUsageException
	 * @throws IOException
	 */
	public void replaceZipEntrySafeAndSlow(String entryname,
			InputStream in,
			long size,
			OutputStream out)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException
	{

		Date date = new Date();

		Vector entrieswithsize = this.getZipEntriesWithSize();
		ZipEntry newzipentry = null;

		int n = entrieswithsize.size();
		SortedMap entriesmap = new TreeMap();
		for (int i = 0; i < n; i++)
		{
			ZipEntry origentry = (ZipEntry) entrieswithsize.elementAt(i);
			if (origentry.getName().equals(entryname))
			{
				newzipentry = new ZipEntry(origentry.getName());
				newzipentry.setTime(date.getTime());
				try
				{
					newzipentry.setSize(size);
				}
				catch (IllegalArgumentException exc)
				{
					// sometimes it happens (and it is alright ...)
				}
			}
			// The map is keyed by name, so with duplicate names the last entry's size wins for all
			// of them.
			entriesmap.put(origentry.getName(),origentry);
		}

		// Unlike replaceZipEntry, this throws before anything is written to out.
		if (newzipentry == null)
		{
			throw new IllegalArgumentException(
					"No ZipEntry found with name: " + entryname);
		}

		byte[] buffer = AbstractOperation.CreateMaxSizeBuffer();

		int bytesread = 0;
		long processed = 0;

		BufferedInputStream bis = new BufferedInputStream(this.getInputStream());
		ZipInputStream zis = new ZipInputStream(bis);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		// Closing zos also closes bos and the caller's out.
		ZipOutputStream zos = new ZipOutputStream(bos);
		InputStream inputstream = null;

		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{

			String filename = ze.getName();
			boolean isnew = false;
			if (filename.equals(entryname))
			{
				isnew = true;
			}

			ZipEntry zipentry = null;
			if (!isnew)
			{
				zipentry = (ZipEntry) entriesmap.get(filename);
				inputstream = zis;
			}
			else
			{
				zipentry = newzipentry;
				inputstream = in;
			}

			zos.putNextEntry(zipentry);

			processed = 0;
			while ((bytesread = inputstream.read(buffer)) != -1)
			{
				zos.write(buffer,0,bytesread);
				processed += bytesread;
			}

			zos.closeEntry();
			zos.flush();

		}
		zos.flush();
		zos.finish();
		zos.close();

		bos.close();
		zis.close();
		bis.close();

	}

	/**
	 * Writes a copy of the ZIP content into out with the given entry replaced.<br>
	 * The ZIP content is read only once, no physical files are created.<br>
	 * The replaced entry gets the current time as its date.
	 * 
	 * @param entryname the entry name to replace
	 * @param in stream to read data from
	 * @param size the size of the new entry, -1 means unspecified
	 * @param out stream to write the modified jar into
	 * @throws IllegalArgumentException if no such ZipEntry was found
	 * @throws MessagingException
	 * @throws BadApiUsageException
	 * @throws IOException
	 */
	public void replaceZipEntry(String entryname,
			InputStream in,
			long size,
			OutputStream out)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException
	{

		Date date = new Date();

		ZipEntry newzipentry = null;

		byte[] buffer = AbstractOperation.CreateMaxSizeBuffer();

		int bytesread = 0;
		long processed = 0;

		BufferedInputStream bis = new BufferedInputStream(this.getInputStream());
		ZipInputStream zis = new ZipInputStream(bis);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		ZipOutputStream zos = new ZipOutputStream(bos);
		InputStream inputstream = null;

		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{

			String filename = ze.getName();
			boolean isnew = false;
			// With duplicate names, every match is written from in, which is already at its end
			// after the first one, so later matches come out empty.
			if (filename.equals(entryname))
			{
				isnew = true;
				newzipentry = ze;
			}

			ZipEntry zipentry = null;
			if (!isnew)
			{
				zipentry = ze;
				inputstream = zis;
			}
			else
			{
				zipentry = new ZipEntry(ze.getName());
				zipentry.setTime(date.getTime());
				try
				{
					zipentry.setSize(size);
				}
				catch (IllegalArgumentException exc)
				{
					// sometimes it happens (and it is alright ...)
				}
				inputstream = in;
			}

			zos.putNextEntry(zipentry);

			processed = 0;
			while ((bytesread = inputstream.read(buffer)) != -1)
			{
				zos.write(buffer,0,bytesread);
				processed += bytesread;
			}

			zos.closeEntry();
			zos.flush();

		}
		zos.flush();
		zos.finish();
		zos.close();

		bos.close();
		zis.close();
		bis.close();

		// This check runs only after the full copy has been written and out closed, so when it
		// throws, out already holds an unchanged copy and the caller must discard it.
		if (newzipentry == null)
		{
			throw new IllegalArgumentException(
					"No ZipEntry found with name: " + entryname);
		}

	}

	/**
	 * Calls replaceXMLSignatureZipEntry("signature/XMLSignature.xml",xmlsigdoc,out)
	 * so a convenience method.
	 */
	public void replaceXMLSignatureZipEntry(org.w3c.dom.Document xmlsigdoc,
			OutputStream out)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{
		// The default entry name matches the placeholder entry that remakeForSigning creates.
		this.replaceXMLSignatureZipEntry("signature/XMLSignature.xml",
				xmlsigdoc,out);
	}

	/**
	 * When you have a signed document and you want to just replace the xml
	 * inside the zip without any other changes.<br>
	 * Calls replaceZipEntry() with a ByteArrayInputStream holding the document
	 * and a computed size.
	 */
	public void replaceXMLSignatureZipEntry(String entryname,
			org.w3c.dom.Document xmlsigdoc,
			OutputStream out)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Util.WriteTo(xmlsigdoc,baos,true);
		byte[] bytes = baos.toByteArray();
		// The size passed on is the length of the serialized document, e.g. 2048 bytes of XML give
		// size 2048.
		long size = bytes.length;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		this.replaceZipEntry(entryname,bais,size,out);
	}

	/**
	 * Calls replaceXMLSignatureZipEntryInZipFile("signature/XMLSignature.xml",xmlsigdoc)
	 * so a convenience method.
	 */
	public void replaceXMLSignatureZipEntryInZipFile(
			org.w3c.dom.Document xmlsigdoc)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{
		this.replaceXMLSignatureZipEntryInZipFile("signature/XMLSignature.xml",
				xmlsigdoc);
	}

	/**
	 * When you have a signed document and you want to just replace the xml
	 * inside the zip (when you had created UnZipOperation with a ZIP file
	 * constructor).<br>
	 * Calls replaceZipEntry() with a ByteArrayInputStream holding the document
	 * and a computed size.
	 */
	public void replaceXMLSignatureZipEntryInZipFile(String entryname,
			org.w3c.dom.Document xmlsigdoc)
			throws IllegalArgumentException,
			MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{
		if (this.ZipFile == null)
		{
			throw new IllegalArgumentException(
					"Instance should be created with UnZipOperation(OperationCallback callback,File zipfile)"
							+ " constructor for using replaceXMLSignatureZipEntryInZipFile functionality");
		}
		File tmpfile = File.createTempFile("unzip",".zip");
		tmpfile.createNewFile();
		if(LOGGER.isDebugEnabled())
		{
            LOGGER.debug("replaceXMLSignatureZipEntryInZipFile: " + tmpfile + " created");
		}
		FileOutputStream fos=null;
		try
		{
			fos = new FileOutputStream(tmpfile);
			this.replaceXMLSignatureZipEntry(entryname,xmlsigdoc,fos);
			fos.flush();
			fos.close();
			// The new content is built in a temporary file first because the same ZipFile is still
			// being read while the copy is written, so writing straight into it would truncate the
			// source mid-read.
			Util.CopyFile(tmpfile,this.ZipFile);
			if(LOGGER.isDebugEnabled())
	        {
	            LOGGER.debug("replaceXMLSignatureZipEntryInZipFile: " + tmpfile + " copied to " 
                + this.ZipFile);
	        }
			boolean deleted = tmpfile.delete();
			if(LOGGER.isDebugEnabled())
	        {
	            LOGGER.debug("replaceXMLSignatureZipEntryInZipFile: " + tmpfile + " deleted=" +deleted);
	        }
		}
		catch (Exception exc)
		{
			try
			{
				// fos is still null if the FileOutputStream constructor failed; the inner catch
				// absorbs that case too.
				fos.close();
				fos = null;
			}
			catch (Exception xc)
			{
			}
			tmpfile.delete();
			throw exc;
		}

	}

	/**
	 * This method provides the way to remake a ZIP file
	 * to be suitable for signing.<br>
	 * It creates a first ZipEntry signature/XMLSignature.xml and puts the empty Signature XML document
	 * that will act as a placeholder for the signature.<br>
	 * Then it copies all ZipEntries 1 by 1 to out output stream but:<br><br>
	 * <li/>- changes all ZipEntries having 'attached_files' to 'signed_files' as entry name
	 * <li/>- forgets (skips) all ZipEntries having 'form_data' or 'xml_data' in their entry names but
	 * returns the first one as an xml Document as a service to the caller.
	 * 
	 * @param out output stream where the output is flowing.
	 * @param zipentriesvector if non null then the 'vector of ZipEntry's' of all original ZipEntries goes here
	 * @return the first found 'form_data' or 'xml_data' ZipEntry as an xml Document
	 * @throws MessagingException
	 * @throws BadApiUsageException
	 * @throws IOException
	 * @throws ApiXMLException
	 * @see #remakeForSigning(OutputStream, Vector, SortedMap, SortedSet)
	 */
	public org.w3c.dom.Document remakeForSigning(OutputStream out,Vector zipentriesvector) 
			throws MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{
	    TreeMap changefoldersmap = new TreeMap();
	    changefoldersmap.put("attached_files","signed_files");
	    TreeSet xmlfoldernamesset = new TreeSet();
	    xmlfoldernamesset.add("xml_data");
        xmlfoldernamesset.add("form_data");
	    return this.remakeForSigning(out,zipentriesvector,changefoldersmap, xmlfoldernamesset);
	}
	
	/**
	 * This method provides the way to remake a ZIP file
	 * to be suitable for signing.<br>
	 * It creates a first ZipEntry signature/XMLSignature.xml and puts the empty Signature XML document
	 * that will act as a placeholder for the signature.<br>
	 * Then it copies all ZipEntries 1 by 1 to out output stream but:<br><br>
	 * <li/>- performs all the folder/entry name changes from changefoldersmap<br>
	 * <li/>- forgets (skips) all ZipEntries having any folder from xmlfoldernamesset in their entry names but
	 * returns the first one that parses as an xml Document as a service to the caller.
	 * 
	 * @param out output stream where the output is flowing.
	 * @param zipentriesvector if non null then the 'vector of ZipEntry's' of all original ZipEntries goes here
	 * @param changefoldersmap change old folder names to new folder names and put them in resulting zip
	 * @param xmlfoldernamesset ZipEntries having any folder from xmlfoldernamesset in their entry names
	 * @return the first skipped ZipEntry that parses as an xml Document
	 * @throws MessagingException
	 * @throws BadApiUsageException
	 * @throws IOException
	 * @throws ApiXMLException
     * @see #remakeForSigning(OutputStream, Vector)
	 */
	public org.w3c.dom.Document remakeForSigning(OutputStream out,
			Vector zipentriesvector,
	        SortedMap changefoldersmap,
			SortedSet xmlfoldernamesset) 
			throws MessagingException,
			BadApiUsageException,
			IOException,
			ApiXMLException
	{

		org.w3c.dom.Document document = null;
		
        // Copies keep the caller's map and set unchanged and give sorted iteration, so when
        // several old folder names are prefixes of one entry, the first in sort order wins.
        TreeMap _changefoldersmap = new TreeMap();
        if(changefoldersmap != null)
        {
            _changefoldersmap.putAll(changefoldersmap);
        }
        TreeSet _xmlfoldernamesset = new TreeSet();
        if(xmlfoldernamesset != null)
        {
            _xmlfoldernamesset.addAll(xmlfoldernamesset);
        }
		
		Vector _zipentriesvector = new Vector();
		Iterator it = null;

		Date date = new Date();

		byte[] buffer = AbstractOperation.CreateMaxSizeBuffer();

		int bytesread = 0;
		long processed = 0;

		BufferedInputStream bis = new BufferedInputStream(this.getInputStream());
		ZipInputStream zis = new ZipInputStream(bis);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		ZipOutputStream zos = new ZipOutputStream(bos);
		
		// Written before any copied entry. If the input already contains this name, copying it
		// later makes ZipOutputStream reject the duplicate entry.
		ZipEntry newzipentry = new ZipEntry("signature/XMLSignature.xml");
		try
		{
			org.w3c.dom.Document doc = Util.GetXMLDocumentHandler().newDocument();
			org.w3c.dom.Element element=XMLType.CreateElementInNamespace(doc,
					"http://www.w3.org/2000/09/xmldsig#","Signature",
					"ds");
			doc.appendChild(element);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Util.WriteTo(doc,baos,true);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			zos.putNextEntry(newzipentry);
			processed = 0;
			while ((bytesread = bais.read(buffer)) != -1)
			{
				zos.write(buffer,0,bytesread);
				processed += bytesread;
			}
			zos.closeEntry();
			zos.flush();
			
		}
		catch(Throwable t)
		{
			throw new ApiXMLException("Unable to create 'signature/XMLSignature.xml' entry",t);
		}
		
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null)
		{
		    // The original name is recorded before any rename, so the caller's vector lists the
		    // input names.
		    ZipEntry zipentry = new ZipEntry(ze);
		    _zipentriesvector.addElement(zipentry);
			boolean skipthisentry=false;
			String entryname = zipentry.getName();
			// are there folder name changes to do ?
			it = _changefoldersmap.keySet().iterator();
			while(it.hasNext())
			{
				String oldfoldername = (String)it.next();
				String newfoldername = (String)_changefoldersmap.get(oldfoldername);
				// This is a plain string prefix test, e.g. "attached_files/a.pdf" becomes
				// "signed_files/a.pdf", but "attached_files_old/x" matches as well. The renamed
				// entry is a fresh ZipEntry and keeps none of the original's time, method or
				// comment.
				if(entryname.startsWith(oldfoldername))
				{
					entryname = Util.Replace(entryname, oldfoldername, newfoldername);
					zipentry = new ZipEntry(entryname);
					break;
				}
			}
			// skip existing XML document folders
			it = _xmlfoldernamesset.iterator();
			while(it.hasNext())
			{
				String foldername = (String)it.next();
				// The test uses the possibly renamed name, so a folder renamed into one of these
				// names is skipped too.
				if(entryname.startsWith(foldername))
				{
					skipthisentry = true;
					break;
				}
			}
			if(skipthisentry)
			{
				processed = 0;
                // Skipped entries are held in memory in full, and only the first that parses as
                // XML is kept as the result.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesread = zis.read(buffer)) != -1)
                {
                    baos.write(buffer,0,bytesread);
                    processed += bytesread;
                }
                if(document == null)
                {
                	// try to guess the document
                	try
                	{
	                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	                    document = Util.ReadDocumentFrom(bais);
                	}
                	catch(Exception exc)
                	{
                		// we try to guess not all entries contain XMLs ...
                	}
                }
				continue;
			}
			zos.putNextEntry(zipentry);
			processed = 0;
			while ((bytesread = zis.read(buffer)) != -1)
			{
				zos.write(buffer,0,bytesread);
				processed += bytesread;
			}
			zos.closeEntry();
			zos.flush();
		}

		zos.flush();
		zos.finish();
		zos.close();
		bos.close();
		zis.close();
		bis.close();
		
		// The caller's vector is filled only after the whole copy succeeded.
		if(zipentriesvector != null)
		{
			zipentriesvector.addAll(_zipentriesvector);
		}

		return document;
	}

    /**
	 * Returns String describing entry IDs and their size
	 * 
	 * @param entries vector of ZipEntry objects
	 * @throws MessagingException
	 * @throws IOException
	 * @throws BadApiUsageException if there is no ZIP attachment in the mail or
	 *             there is a wrong state
	 * @return the describing string
	 */
	public static String Info(Vector entries)
			throws MessagingException,
			IOException,
			BadApiUsageException
	{
		StringBuffer sb = new StringBuffer();
		sb
				.append("------------------------- start of ZIP entries -------------------------");
		Vector v = entries;
		int n = v.size();
		for (int i = 0; i < n; i++)
		{
			ZipEntry je = (ZipEntry) v.elementAt(i);
			sb.append("\n");
			sb.append(i + 1);
			sb.append(": Name=");
			sb.append(je.getName());
			if (je.getSize() > -1)
			{
				sb.append(", Size=");
				sb.append(je.getSize());
			}
			if (je.getComment() != null)
			{
				sb.append(", Comment=");
				sb.append(je.getComment());
			}
			if (je.isDirectory())
			{
				sb.append(", IsDirectory=");
				sb.append(je.isDirectory());
			}
		}
		sb
				.append("\n-------------------------  end of ZIP entries  -------------------------");
		return sb.toString();
	}

    /**
     * A convenience method that inputs any ZIP file and outputs it after remake for signing.
     * <li/>args array should have at least 2 items:  inputfile  outputfile
     * @param args The command line arguments
     */
    public static void main(String[] args)
    {
    	try
    	{
	    	if (args.length < 2)
	        {
	            System.out
	                    .println("Usage:\njava hu.telvilia.cryptosigno.app.common.jar.UnZipOperation inputfile outputfile");
	            System.exit(0);
	        }

	        File inputfile = new File(args[0]);
	        if (!inputfile.exists())
	        {
	            System.out.println(args[0] + " input file was not found");
	            System.exit(0);
	        }

	        File outputfile = new File(args[1]);
	    	Util.EnsureDirectoryCreation(outputfile);

	        UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),inputfile);
	        System.out.println(unzipoperation.info());
	        System.out.println("\n\n\n");
	        
	        System.out.println("Will create output file: " + outputfile.getPath());
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputfile));
	        Vector v = new Vector();
	        org.w3c.dom.Document doc = unzipoperation.remakeForSigning(bos, v);
	        bos.close();
	        
	        System.out.println("Found original entries:");
	        System.out.println(UnZipOperation.Info(v));
	        System.out.println("\n\nAfter remake:");
	        unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),outputfile);
	        System.out.println(unzipoperation.info());

	        if(doc == null)
	        {
	        	System.out.println("\n\nXML document was not found in input ZIP.");
	        }
	        else
	        {
	        	System.out.println("\n\nFound XML document in input ZIP:");
	        	System.out.println(CommonUtils.CreateStringFromDocument(doc));
	        }

    	}
    	catch(Throwable t)
    	{
    		t.printStackTrace();
    	}

    }

}
