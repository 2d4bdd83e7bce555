/*
 * Extracts the entries of a JAR archive into a working folder, or one entry into a caller's
 * stream. The archive can come from a file, from a stream the caller supplies, or from the JAR
 * attachment of a mail message. Each constructor fixes one source, and getInputStream opens a
 * stream over that source for each pass. perform makes two passes: it first lists the entries,
 * optionally decompressing them to learn their real sizes, then reads the archive again and writes
 * the selected entries, using the list to size buffers and drive the progress dialog.
 */
package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.mail.MailExaminer;
import hu.telvilia.cryptosigno.app.common.mail.MailMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class UnJarOperation extends AbstractOperation
{
	protected static Log LOGGER = LogFactory
			.getLog("hu.telvilia.cryptosigno.app.common.jar.UnJarOperation");

	/**
	 * Destination root for perform; every extracted entry is resolved beneath it and must stay
	 * inside it.
	 */
	protected File WorkingFolder;

	/**
	 * Entry names to extract, matched exactly and case-sensitively in perform; an empty vector
	 * selects every entry.
	 */
	protected Vector FileNamesToUnJar;

	protected MailExaminer MailExaminer;

	protected File JarFile;

	/**
	 * The caller's stream; the listing passes never close it, so it can be reset and read again.
	 */
	protected InputStream DirectInputStream;

	/**
	 * When true, perform lists entries by decompressing each one to count its bytes. This costs a
	 * full extra read of the archive but gives the progress bar a known size.
	 */
	protected boolean ShowUnJarredFileSize;

	public UnJarOperation(OperationCallback aOpCallback, MailMessage aMail)
			throws NullPointerException
	{
		super(aOpCallback);
		if (aMail == null)
		{
			throw new NullPointerException("null mailmessage");
		}
		WorkingFolder = null;
		FileNamesToUnJar = new Vector();
		MailExaminer = new MailExaminer(aMail);
		JarFile = null;
		DirectInputStream = null;
		ShowUnJarredFileSize = false;
	}

	public UnJarOperation(OperationCallback aOpCallback, File afile)
			throws NullPointerException
	{
		super(aOpCallback);
		if (afile == null)
		{
			throw new NullPointerException("null jarfile");
		}
		WorkingFolder = null;
		FileNamesToUnJar = new Vector();
		MailExaminer = null;
		JarFile = afile;
		DirectInputStream = null;
		ShowUnJarredFileSize = false;
	}

	public UnJarOperation(OperationCallback aOpCallback,
			InputStream aInputStream, int readLimit)
			throws NullPointerException, IOException
	{
		super(aOpCallback);
		if (aInputStream == null)
		{
			throw new NullPointerException("null inputstream");
		}
		WorkingFolder = null;
		FileNamesToUnJar = new Vector();
		MailExaminer = null;
		JarFile = null;
		DirectInputStream = aInputStream;
		// readLimit must cover every byte read before the last reset, because a marked stream may
		// refuse to reset beyond it. Without mark support, or with a limit of zero or less, the
		// stream cannot be rewound and is read from wherever it stands.
		if (DirectInputStream.markSupported() && readLimit > 0)
		{
			DirectInputStream.mark(readLimit);
		}
		ShowUnJarredFileSize = false;
	}

	public void setWorkingFolder(File aWorkingFolder)
	{
		WorkingFolder = aWorkingFolder;
	}

	public File getWorkingFolder()
	{
		return WorkingFolder;
	}

	public void setFileNamesToUnjar(Vector aFileNames)
	{
		FileNamesToUnJar = aFileNames;
	}

	public Vector getFileNamesToUnjar()
	{
		return FileNamesToUnJar;
	}

	public void addFileNameToUnJar(String aFileName)
	{
		FileNamesToUnJar.addElement(aFileName);
	}

	public MailExaminer getMailExaminer()
	{
		return MailExaminer;
	}

	public File getJarFile()
	{
		return JarFile;
	}

	public void setShowUnJarredFileSize(boolean avalue)
	{
		ShowUnJarredFileSize = avalue;
	}

	public boolean getShowUnJarredFileSize()
	{
		return ShowUnJarredFileSize;
	}

	/**
	 * perform resolves entry paths against the working folder, so a missing folder is rejected
	 * here.
	 */
	public void checkParameters() throws BadApiUsageException
	{
		if (WorkingFolder == null)
		{
			throw new BadApiUsageException("getWorkingFolder() is null");
		}
	}

	protected Object perform() throws MessagingException, IOException,
			BadApiUsageException
	{
		final boolean withGui = this.withGUI();

		String par = null;
		String part1 = null;
		StringBuffer statusMessage = new StringBuffer();
		AppAssistant assistant = null;
		if (withGui)
		{
			ModalDialog.setProgressBarIndeterminate(true);
			assistant = ModalDialog.getAssistant();
			ModalDialog.setTitle(assistant.translateIt("Csomag kibont\u00e1sa"));
			par = assistant.translateIt("Munkak\u00f6nyvt\u00e1r vizsg\u00e1lata ...");
			ModalDialog.setMessage(par);
		}
		// The listing pass consumes the source once; getInputStream then reopens or resets it for
		// the extraction pass below.
		Vector items = null;
		if (getShowUnJarredFileSize())
		{
			items = getJarEntriesWithSize();
		}
		else
		{
			items = getJarEntriesNoSize();
		}
		int itemcount = items.size();
		int jarindex = 0;
		int filecount = FileNamesToUnJar.size();
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		byte[] buffer = null;
		InputStream is = null;
		JarInputStream jis = null;
		JarEntry jarentry = null;
		JarEntry unjarrede = null;
		File file = null;
		int bytesread = -1;
		String jarentryname = null;
		long maximum = 0L;
		long cursor = -1L;
		if (withGui)
		{
			ModalDialog.setTitle(assistant.translateIt("Csomag kibont\u00e1sa"));
			part1 = assistant.translateIt("f\u00e1jl kibont\u00e1sa ...");
		}

		is = getInputStream();
		try
		{
			jis = new JarInputStream(is);

			while ((jarentry = jis.getNextJarEntry()) != null)
			{
				// the pre-scanned entry at the same position carries the size
				unjarrede = (JarEntry) items.elementAt(jarindex);
				jarindex++;
				jarentryname = unjarrede.getName();
				boolean doit = false;
				if (filecount == 0)
				{
					doit = true;
				}
				else if (FileNamesToUnJar.contains(jarentryname))
				{
					doit = true;
				}
				if (doit)
				{
					// With a working folder /w, an entry named ../x resolves canonically to /x.
					// That path does not start with /w, so the entry is skipped without writing
					// anything.
					file = new File(WorkingFolder, jarentryname);
					// skip entries whose name points outside the working folder
					if (WorkingFolder != null
							&& !file.getCanonicalFile().toPath().startsWith(
									WorkingFolder.getCanonicalFile().toPath()))
					{
						continue;
					}
					// Directory entries only create the folder. File entries also create any
					// missing parent folders, since a JAR need not list a directory before its
					// contents.
					if (jarentry.isDirectory())
					{
						file.mkdirs();
						continue;
					}
					if (file.getParentFile() != null)
					{
						file.getParentFile().mkdirs();
					}

					cursor = 0L;
					// The size comes from the listing rather than the streamed entry, which may
					// report -1 until its data is read. With ShowUnJarredFileSize set, the listing
					// holds the counted size.
					maximum = unjarrede.getSize();
					if (withGui)
					{
						String par2 = file.getName() + " " + part1;
						ModalDialog.setMessage(par2);
						// A known size gives a determinate bar running from 0 to that size; -1
						// leaves the bar indeterminate.
						if (maximum > -1)
						{
							ModalDialog.setProgressBarIndeterminate(false);
						}
						else
						{
							ModalDialog.setProgressBarIndeterminate(true);
						}
						ModalDialog.initProgressBarLong(maximum);
					}

					// An unknown size of -1 falls back to MAX_BUFFER_SIZE, used here only to size
					// the read buffer.
					if (maximum < 0L)
					{
						maximum = MAX_BUFFER_SIZE;
					}
					bytesread = 0;
					buffer = CreateMaxSizeBuffer(maximum);
					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
					try
					{
						// JarInputStream.read returns -1 at the end of the current entry, not of
						// the archive, so this loop copies exactly one entry.
						while ((bytesread = jis.read(buffer)) != -1)
						{
							bos.write(buffer, 0, bytesread);
							cursor += bytesread;
							if (withGui)
							{
								UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
								ModalDialog.setProgressBarValueLong(cursor);
							}
						}
						bos.flush();
					}
					finally
					{
						bos.close();
					}
				}
			}
		}
		finally
		{
			// Closing here also closes a direct stream, unlike the listing methods, which leave it
			// open.
			if (jis != null)
			{
				jis.close();
			}
			is.close();
		}

		return null;
	}

	public void cleanUp(boolean ok)
	{
	}

	public String getOperationName()
	{
		return "UnJarOperation";
	}

	/**
	 * Picks the source in the order file, direct stream, mail attachment. A file or attachment
	 * stream starts at the archive's beginning on each call. A direct stream starts at the mark
	 * only if it supports mark and reset.
	 */
	public InputStream getInputStream() throws MessagingException,
			IOException, BadApiUsageException
	{
		InputStream inputStream = null;
		if (JarFile != null)
		{
			inputStream = new FileInputStream(JarFile);
		}
		else if (DirectInputStream != null)
		{
			// rewind to the position marked in the constructor
			if (DirectInputStream.markSupported())
			{
				DirectInputStream.reset();
			}
			inputStream = DirectInputStream;
		}
		else
		{
			// A mail-based operation fails here, not at construction, when the message holds no
			// JAR attachment.
			MimeBodyPart attachment = MailExaminer.getJarAttachment();
			if (attachment == null)
			{
				throw new BadApiUsageException(
						"No JAR attachment found in this e-mail");
			}
			inputStream = attachment.getInputStream();
		}
		return inputStream;
	}

	public void unJarTo(String entryname, OutputStream aOutputStream)
			throws MessagingException, IOException, BadApiUsageException
	{
		unJarTo(entryname, aOutputStream, 0);
	}

	/**
	 * Matches entry names ignoring case, so META-INF/manifest.mf matches META-INF/MANIFEST.MF.
	 * aOutputStream is closed, through its buffered wrapper, once a matching entry has been
	 * written.
	 */
	public void unJarTo(String entryname, OutputStream aOutputStream,
			int maxbytecount) throws MessagingException, IOException,
			BadApiUsageException
	{

		BufferedOutputStream bos = null;
		byte[] buffer = null;
		InputStream is = null;
		JarInputStream jis = null;
		JarEntry jarentry = null;

		String jarentryname = null;
		long maximum = 0L;
		long cursor = -1L;

		is = getInputStream();
		jis = new JarInputStream(is);
		while ((jarentry = jis.getNextJarEntry()) != null)
		{
			jarentryname = jarentry.getName();
			boolean doit = false;
			if (jarentryname.equalsIgnoreCase(entryname))
			{
				doit = true;
			}
			if (doit)
			{
				maximum = jarentry.getSize();
				buffer = CreateMaxSizeBuffer(maximum);
				// a positive byte count reads only one buffer of that size
				if (maxbytecount > 0)
				{
					buffer = new byte[maxbytecount];
				}
				int bytesread = 0;
				cursor = 0L;

				bos = new BufferedOutputStream(aOutputStream);
				while ((bytesread = jis.read(buffer)) != -1)
				{
					bos.write(buffer, 0, bytesread);
					cursor += bytesread;
					// With maxbytecount 16 the buffer holds 16 bytes, and the single read copies
					// at most 16, or fewer on a short read.
					if (maxbytecount > 0)
					{
						break;
					}
				}
				bos.flush();
				bos.close();

			}
		}
		// A direct stream is left open without being reset; the next getInputStream call resets
		// it.
		closeUnlessDirect(is, jis);
	}

	// the direct stream stays open for the next pass
	private void closeUnlessDirect(InputStream is, JarInputStream jis) throws IOException
	{
		// Identity comparison: only the caller's own stream is spared, while streams opened from a
		// file or attachment are closed.
		if (is != DirectInputStream)
		{
			if (jis != null)
			{
				jis.close();
			}
			is.close();
		}
	}

	public Vector getJarEntriesWithSize() throws MessagingException,
			IOException, BadApiUsageException
	{
		Vector entriesVector = new Vector();
		InputStream is = null;
		JarInputStream jis = null;
		JarEntry jarentry = null;
		String jarentryname = null;
		JarEntry newentry = null;
		long maximum = 0L;
		long cursor = -1L;
		int bytesread = -1;
		byte[] buffer = null;

		is = getInputStream();
		try
		{
			jis = new JarInputStream(is);
			while ((jarentry = jis.getNextJarEntry()) != null)
			{
				// The copy keeps the name, header size and attributes, and can take the counted
				// size without changing the stream's own entry.
				newentry = new JarEntry(jarentry);
				jarentryname = jarentry.getName();

				maximum = jarentry.getSize();
				bytesread = 0;
				cursor = 0L;
				buffer = CreateMaxSizeBuffer(maximum);

				// read the whole entry to count its real size
				while ((bytesread = jis.read(buffer)) != -1)
				{
					cursor += bytesread;
				}
				// If setSize rejects the counted value, the copy keeps the size from the entry
				// header.
				try
				{
					newentry.setSize(cursor);
				}
				catch (IllegalArgumentException e)
				{
				}

				entriesVector.addElement(newentry);
			}
		}
		finally
		{
			closeUnlessDirect(is, jis);
		}
		return entriesVector;
	}

	/**
	 * Lists entries without reading their data, so each size is whatever the local header gives.
	 * That is -1 for entries written with a trailing data descriptor.
	 */
	public Vector getJarEntriesNoSize() throws MessagingException, IOException,
			BadApiUsageException
	{
		Vector entriesVector = new Vector();
		InputStream is = null;
		JarInputStream jis = null;
		JarEntry jarentry = null;
		JarEntry newentry = null;

		is = getInputStream();
		try
		{
			jis = new JarInputStream(is);
			while ((jarentry = jis.getNextJarEntry()) != null)
			{
				newentry = new JarEntry(jarentry);
				entriesVector.addElement(newentry);
			}
		}
		finally
		{
			closeUnlessDirect(is, jis);
		}
		return entriesVector;
	}

	/**
	 * Builds a listing between fixed banner lines, with the file path first when there is one and
	 * then one numbered line per entry, such as "1: Name=a/b.txt, Size=120". Size, Comment and
	 * IsDirectory appear only when the size is known, a comment exists, or the entry is a
	 * directory.
	 */
	public String info() throws MessagingException, IOException,
			BadApiUsageException
	{
		StringBuffer result = new StringBuffer();
		result
				.append("------------------------- start of JAR entries -------------------------");
		if (JarFile != null)
		{
			result.append("\n\t");
			result.append(JarFile.getAbsolutePath());
		}
		Vector v = getJarEntriesNoSize();
		int n = v.size();
		JarEntry je = null;
		for (int i = 0; i < n; i++)
		{
			je = (JarEntry) v.elementAt(i);
			result.append("\n");
			result.append(i + 1);
			result.append(": Name=");
			result.append(je.getName());
			if (je.getSize() > -1)
			{
				result.append(", Size=");
				result.append(je.getSize());
			}
			if (je.getComment() != null)
			{
				result.append(", Comment=");
				result.append(je.getComment());
			}
			if (je.isDirectory())
			{
				result.append(", IsDirectory=");
				result.append(je.isDirectory());
			}

		}
		result
				.append("\n-------------------------  end of JAR entries  -------------------------");
		return result.toString();
	}

}
