/*
 * Packs a list of files into one ZIP archive, shows progress in an optional modal dialog, and
 * afterwards deletes either the incomplete archive or the source files. The inputs are held in one
 * of two modes: a list of names resolved against WorkingFolder, or a list of File objects. A
 * parallel folder list gives each input its directory inside the archive, matched by index.
 * Callers fill the lists through the constructors or the add/set methods, and checkParameters
 * validates them before perform writes the archive; cleanUp then acts on the outcome.
 */
package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.XmlResourceBundle;
import hu.telvilia.cryptosigno.app.common.gui.xrb.ComponentWithXRB;
import hu.telvilia.cryptosigno.app.common.signing.SigningOperation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class ZipOperation extends AbstractOperation implements ComponentWithXRB
{
	/**
	 * Shared by all instances; cleanUp logs each deletion and any swallowed error here.
	 */
	protected static Log LOGGER = LogFactory.getLog(ZipOperation.class.getName());
	/** null or String vector of filenames */
	protected Vector FileNamesVector;
	/** null or File vector of filenames */
	protected Vector ToBeZippedFiles;
	/** path of zipped file within zip jar file */
	protected Vector FolderNamesVector;
	/**
	 * Base folder for name-mode inputs and for OutputFileName; perform and cleanUp need it
	 * whenever either of those is used.
	 */
	protected File WorkingFolder;
	/**
	 * At most one of OutputFileName and OutputFile is set at a time, because each setter clears
	 * the other; the File takes precedence in perform and cleanUp.
	 */
	protected String OutputFileName;
	protected File OutputFile;


	/**
	 * Starts in name mode with empty name and folder lists, so checkParameters fails until at
	 * least one entry is added.
	 */
	public ZipOperation(OperationCallback oc)
	{
		super(oc);
		FileNamesVector = new Vector();
		ToBeZippedFiles = null;
		FolderNamesVector = new Vector();
		WorkingFolder = null;
		OutputFileName = null;
		OutputFile = null;
	}


	/**
	 * Builds the file list from a signing operation
	 */
	public ZipOperation(SigningOperation so, String outputfilename)
	{
		// Uses the default archive folders "signature" for the signing output and "signed_files"
		// for the signed inputs.
		this(so, outputfilename, "signature", "signed_files");
	}


	/**
	 * Builds the file list from a signing operation
	 */
	public ZipOperation(SigningOperation so, String outputfilename,
		String foldersigfile, String foldersignedfiles)
	{
		// Takes the callback, dialog and working folder from the signing operation, so the archive
		// is written next to its files.
		super(so.getOperationCallback());
		setModalDialog(so.getModalDialog());
		// An empty or missing folder name is normalised to "", which places the entry at the
		// archive root.
		if (Util.Empty(foldersigfile)) foldersigfile = "";
		if (Util.Empty(foldersignedfiles)) foldersignedfiles = "";
		FileNamesVector = new Vector();
		ToBeZippedFiles = null;
		FolderNamesVector = new Vector();
		// Index 0 is always the signing operation's output file; the signed files follow it in
		// their own order, each paired with the same folder.
		FileNamesVector.addElement(so.getOutputFileName());
		FolderNamesVector.addElement(foldersigfile);
		Vector v = so.getSignedFileNames(); int n = v.size();
		for (int i=0; i<n; i++)
		{
			FileNamesVector.addElement(v.elementAt(i));
			FolderNamesVector.addElement(foldersignedfiles);
		}
		WorkingFolder = so.getWorkingFolder();
		OutputFileName = outputfilename;
		OutputFile = null;
	}


	/**
	 * Builds the file list from a signing operation
	 */
	public ZipOperation(OperationCallback oc,
		SigningOperation so, String outputfilename)
	{
		this(oc, so, outputfilename, "signature", "signed_files");
	}


	/**
	 * Builds the file list from a signing operation
	 */
	public ZipOperation(OperationCallback oc,
		SigningOperation so, String outputfilename,
		String foldersigfile, String foldersignedfiles)
	{
		// Same list building as the constructor above, but progress is reported to the given
		// callback instead of the signing operation's.
		super(oc);
		setModalDialog(so.getModalDialog());
		if (Util.Empty(foldersigfile)) foldersigfile = "";
		if (Util.Empty(foldersignedfiles)) foldersignedfiles = "";
		FileNamesVector = new Vector();
		ToBeZippedFiles = null;
		FolderNamesVector = new Vector();
		FileNamesVector.addElement(so.getOutputFileName());
		FolderNamesVector.addElement(foldersigfile);
		Vector v = so.getSignedFileNames(); int n = v.size();
		for (int i=0; i<n; i++)
		{
			FileNamesVector.addElement(v.elementAt(i));
			FolderNamesVector.addElement(foldersignedfiles);
		}
		WorkingFolder = so.getWorkingFolder();
		OutputFileName = outputfilename;
		OutputFile = null;
	}


	/**
	 * Add item to file names vector
	 */
	public void addFileName(String filename, String foldername)
	{
		if (Util.Empty(foldername)) foldername = "";
		// Switching from File mode starts new name and folder lists, as the folders were paired
		// with the files.
		if (FileNamesVector == null)
		{
			FileNamesVector = new Vector();
			FolderNamesVector = new Vector();
		}
		// Name and folder are appended together so index i of both lists keeps describing the same
		// archive entry.
		FileNamesVector.addElement(filename);
		FolderNamesVector.addElement(foldername);
		// Adding a name switches to name mode and drops any File list.
		ToBeZippedFiles = null;
	}


	/**
	 * Insert item into file names vector
	 */
	public void insertFileNameAt(String filename, String foldername, int where)
	{
		if (Util.Empty(foldername)) foldername = "";
		// Both vectors are shifted at the same index so that file and folder stay paired.
		// Switching from File mode starts new name and folder lists, as the folders were paired
		// with the files.
		if (FileNamesVector == null)
		{
			FileNamesVector = new Vector();
			FolderNamesVector = new Vector();
		}
		FileNamesVector.insertElementAt(filename, where);
		FolderNamesVector.insertElementAt(foldername, where);
		ToBeZippedFiles = null;
	}


	/**
	 * Set names vectors
	 */
	public void setFileNames(Vector filenames, Vector foldernames)
	{
		// The caller's vectors are used as given, so later changes to them show up here;
		// checkParameters verifies their sizes match.
		FileNamesVector = filenames;
		FolderNamesVector = foldernames;
		ToBeZippedFiles = null;
	}


	/**
	 * get names vectors
	 */
	public Vector getFileNames()
	{
		return FileNamesVector;
	}


	/**
	 * get names vectors
	 */
	public Vector getFolderNames()
	{
		return FolderNamesVector;
	}


	/**
	 * Set working folder
	 */
	public void setWorkingFolder(File workingfolder)
	{
		WorkingFolder = workingfolder;
	}


	/**
	 * Get working folder
	 */
	public File getWorkingFolder()
	{
		return WorkingFolder;
	}


	/**
	 * Set output file name
	 */
	public void setOutputFileName(String outputfilename)
	{
		// Clears OutputFile so the name, resolved against WorkingFolder, becomes the output
		// target.
		OutputFileName = outputfilename;
		OutputFile = null;
	}


	/**
	 * Get output file name
	 */
	public String getOutputFileName()
	{
		return OutputFileName;
	}


	/**
	 * Set output file
	 */
	public void setOutputFile(File outputfile)
	{
		// Clears OutputFileName, so WorkingFolder is not required for the output path.
		OutputFile = outputfile;
		OutputFileName = null;
	}


	/**
	 * Get output file
	 */
	public File getOutputFile()
	{
		return OutputFile;
	}

	/**
	 * Add element to files vector
	 */
	public void addFile(File file, String foldername)
	{
		if (Util.Empty(foldername)) foldername = "";
		// Adds in File mode; the folder goes onto the current FolderNamesVector, and
		// checkParameters requires its size to equal the File list's size.
		if (ToBeZippedFiles == null) ToBeZippedFiles = new Vector();
		ToBeZippedFiles.addElement(file);
		FolderNamesVector.addElement(foldername);
		FileNamesVector = null;

	}


	/**
	 * Insert element to files vector
	 */
	public void insertFileAt(File file, String foldername, int where)
	{
		// Unlike insertFileNameAt, this does not start a new list; it works only after File mode
		// was entered through addFile or setFiles.
		if (ToBeZippedFiles == null)
			throw new NullPointerException("ToBeZippedFiles member is null");

		if (Util.Empty(foldername)) foldername = "";
		ToBeZippedFiles.insertElementAt(file, where);
		FolderNamesVector.insertElementAt(foldername, where);
		FileNamesVector = null;
	}


	/**
	 * Set vectors
	 */
	public void setFiles(Vector files, Vector foldernames)
	{
		ToBeZippedFiles = files;
		FolderNamesVector = foldernames;
		FileNamesVector = null;
	}


	/**
	 * get files vector
	 */
	public Vector getFiles()
	{
		return ToBeZippedFiles;
	}


	/**
	 * Perform preliminary checks
	 */
	public void checkParameters() throws BadApiUsageException
	{
		// Checks run in order, so the first problem found is reported: an input list exists, it is
		// not empty, the folder list is not empty and matches its size, an output target exists,
		// and a working folder exists when names must be resolved.
		if (FileNamesVector == null && ToBeZippedFiles == null)
			throw new BadApiUsageException(
			"getFileNames() and getFiles() is null");

		if (FileNamesVector != null && FileNamesVector.size() == 0)
			throw new BadApiUsageException("getFileNames().size() is zero");

		if (ToBeZippedFiles != null && ToBeZippedFiles.size() == 0)
			throw new BadApiUsageException("getFiles().size() is zero");

		if (FolderNamesVector.size() == 0)
			throw new BadApiUsageException("getFolderNames().size() is zero");

		if (FileNamesVector != null && FileNamesVector.size() != FolderNamesVector.size())
			throw new BadApiUsageException("getFileNames().size != getFolderNames().size");

		if (ToBeZippedFiles != null && ToBeZippedFiles.size() != FolderNamesVector.size())
			throw new BadApiUsageException("getFiles().size != getFolderNames().size");

		if (OutputFileName == null && OutputFile == null)
			throw new BadApiUsageException(
			"getOutputFileName() and getOutputFile() is null");

		// Example: File mode with an OutputFile set needs no working folder, but a File list
		// written to OutputFileName "out.zip" still does.
		if ((FileNamesVector != null || OutputFileName != null)
			&& WorkingFolder == null)
			throw new BadApiUsageException("getWorkingFolder() is null");
	}


	/**
	 * Perform the operation
	 */
	protected Object perform() throws java.io.IOException
	{
		boolean withgui = withGUI();
		String title = null, message = null, filename=null;
		StringBuffer sb = new StringBuffer(), filenamesb = new StringBuffer();
		FileInputStream fis;
		BufferedInputStream bis;
		FileOutputStream fos;
		BufferedOutputStream bos;
		ZipOutputStream zos;
		AppAssistant assistant = null;
		XmlResourceBundle xrb = null;

		if (withgui)
		{
			// The bar stays indeterminate while the output is prepared; per-file determinate
			// progress starts in the loop.
			getModalDialog().setProgressBarIndeterminate(true);
			assistant = getModalDialog().getAssistant();
			xrb = getModalDialog().getXRB();

			// The assistant's translations are preferred; the resource bundle is only used when no
			// assistant is available, and with neither the dialog text is left unchanged.
			if (assistant != null)
			{
				getModalDialog().setTitle(assistant.translateIt("Előkészítés"));
				getModalDialog().setMessage(assistant.translateIt("Munkakönyvtár vizsgálata ..."));
			}
			else
			if (xrb != null)
			{
				getModalDialog().setTitle(xrb.getString("ZipOperation.Title.Preparation"));
				getModalDialog().setMessage(xrb.getString("ZipOperation.Message.examining.workingfolder"));
			}
		}

		int n = 0;
		// File mode is tested first, matching the branch inside the loop.
		if (ToBeZippedFiles == null) n = FileNamesVector.size(); else n = ToBeZippedFiles.size();

		File outputfile = null;
		// An explicit OutputFile has its file created before opening when it does not exist yet; a
		// name-based target is simply opened, which creates or truncates it.
		if (OutputFile == null)
			outputfile = new File(WorkingFolder, OutputFileName); else
		{
			outputfile = OutputFile;
			if (!outputfile.exists()) {
				Util.EnsureFileCreation(outputfile);
			}
		}

		// The file stream is closed in the finally block even when zipping fails, so cleanUp can
		// delete the partial archive.
		fos = new FileOutputStream(outputfile);
		try
		{
		bos = new BufferedOutputStream(fos);
		zos = new ZipOutputStream(bos);

		if (withgui)
		{
			message = "";
			if (assistant != null)
			{
				getModalDialog().setTitle(assistant.translateIt("Csomag készítése"));
				message = assistant.translateIt("fájl csomagolása ...");
			}
			else
			if (xrb != null)
			{
				getModalDialog().setTitle(xrb.getString("ZipOperation.Title.creating.package"));
				message = xrb.getString("ZipOperation.Message.compressing.file");
			}
		}

		File file;
		for (int i=0; i<n; i++)
		{
			int read = 0;
			long totalread = 0L;
			file = null;
			filename = null;
			// In name mode the entry name is the stored name; in File mode it is only the last
			// path component, so a file's own directories are not copied into the archive.
			if (ToBeZippedFiles == null)
			{
				filename = (String) FileNamesVector.elementAt(i);
				file = new File(WorkingFolder, filename);
			}
			else
			{
				file = (File) ToBeZippedFiles.elementAt(i);
				filename = file.getName();
			}
			long totalsize = file.length();

			if (withgui)
			{
				getModalDialog().setMessage(file.getName() + " " + message);
				getModalDialog().setProgressBarIndeterminate(false);

				// The bar range is this file's size, so it restarts for every file instead of
				// tracking the whole archive.
				getModalDialog().initProgressBarLong(totalsize);
			}

			filenamesb.setLength(0);

			// entry name is the folder (with '/' separators) followed by the file name
			String foldername = (String) FolderNamesVector.elementAt(i);
			// Platform separators become '/' and a trailing '/' is added to a non-empty folder.
			// Example: folder "signed_files" and file "a.pdf" give "signed_files/a.pdf"; folder ""
			// gives just "a.pdf".
			filenamesb.append(Util.Replace(foldername, File.separator, "/"));
			if (filenamesb.length() > 0 &&
				!filenamesb.toString().endsWith("/"))
				filenamesb.append("/");
			filenamesb.append(filename);
			ZipEntry ze = new ZipEntry(filenamesb.toString());
			// The entry comment stores the file length in decimal text.
			ze.setComment(""+file.length());
			// ZipEntry.setSize rejects out-of-range sizes with IllegalArgumentException; the entry
			// is then written without a preset size.
			try { ze.setSize(file.length()); } catch (IllegalArgumentException e) {}
			ze.setTime(file.lastModified());
			ze.setMethod(ZipEntry.DEFLATED);
			zos.putNextEntry(ze);

			byte[] buffer = CreateMaxSizeBuffer(totalsize);

			fis = new FileInputStream(file);
			try
			{
			bis = new BufferedInputStream(fis);

			// Chunks are copied until end of stream, and the cumulative byte count drives the
			// progress bar after each chunk.
			while ((read = bis.read(buffer)) != -1)
			{
				zos.write(buffer, 0, read);
				totalread += read;
				if (withgui)
				{
					// With a GUI each chunk is followed by a short pause, which slows zipping but
					// lets the dialog repaint.
					UTIL_.LittleSleep(AbstractOperation.WITH_GUI_SLEEP_MILLIS);
					getModalDialog().setProgressBarValueLong(totalread);
				}
			}


			// The entry is closed before the input stream, and the input file is closed in finally
			// even when reading or writing throws.
			zos.closeEntry();

			bis.close();
			}
			finally
			{
				fis.close();
			}

			zos.flush();
		}

		zos.flush();
		// finish writes the ZIP central directory; without it the archive would be unreadable.
		zos.finish();
		zos.close();
		bos.close();
		}
		finally
		{
			fos.close();
		}

		// No result is produced; the archive on disk is the outcome.
		return null; // ebben nem kell vissza adni semmit
	}


	/**
	 * Clean up operation
	 */
	public void cleanUp(boolean success)
	{
		AppAssistant assistant = null;
		XmlResourceBundle xrb = null;
		String message = null;
		boolean withgui = withGUI(), done = false;

		if (withgui)
		{
			assistant = getModalDialog().getAssistant();
			xrb = getModalDialog().getXRB();
		}

		// On failure the output archive is deleted; on success in name mode the source files are
		// deleted from the working folder. File-mode inputs are never deleted.
		if (!success)
		{
			// Every error is caught and logged so cleanup never throws to its caller.
			try // be careful, DO NOT BREAK finalization
			{
				File outputfile = null;
				// Resolves the same output target that perform wrote, with OutputFile taking
				// precedence.
				if (OutputFile == null)
					outputfile = new File(WorkingFolder, OutputFileName); else
					outputfile = OutputFile;
				if (outputfile.exists())
				{
					LOGGER.debug("Clean up ZIP file ...");

					if (withgui)
					{
						if (assistant != null)
						{
							getModalDialog().setTitle(assistant.translateIt("Csomag törlése"));
							message = assistant.translateIt("fájl törlése ...");
							message = outputfile.getName() + " " + message;
							getModalDialog().setMessage(message);
						} else
						if (xrb != null)
						{
							getModalDialog().setTitle(xrb.getString("ZipOperation.Title.deleting.package"));
							message = xrb.getString("ZipOperation.Message.deleting.file");
							message = outputfile.getName() + " " + message;
							getModalDialog().setMessage(message);
						}

						getModalDialog().setProgressBarIndeterminate(true);
					}

					// A failed delete is only logged; the method carries on.
					done = outputfile.delete();

					if (done)
						LOGGER.debug("File deleted: " + outputfile); else
						LOGGER.debug("Unable to delete file: " + outputfile);
				} // output file deletion
			}
			catch (Throwable t) {LOGGER.error("Unable to clean", t);}
		} // KO condition
		else
		if (FileNamesVector != null && WorkingFolder != null)
		{
			try // be careful, DO NOT BREAK finalization
			{
				LOGGER.debug("Clean up working folder " + WorkingFolder + " ...");
				int n;
				String name;
				File file;

				if (withgui)
				{
					if (assistant != null)
					{
						getModalDialog().setTitle(assistant.translateIt("Fájlok törlése"));
					} else
					if (xrb != null)
					{
						getModalDialog().setTitle(xrb.getString("ZipOperation.Title.deleting.files"));
					}

					getModalDialog().setProgressBarIndeterminate(true);
				}

				// Each name is resolved against WorkingFolder exactly as in perform, so the files
				// removed are the ones that were archived, including the signing output when built
				// from a signing operation.
				n = FileNamesVector.size();
				for (int i=0; i<n; i++)
				{
					name = (String) FileNamesVector.elementAt(i);
					file = new File(WorkingFolder, name);
					if (withgui) getModalDialog().setMessage(file.getName());
					done = file.delete();
					if (done)
						LOGGER.debug("File deleted: " + file); else
						LOGGER.debug("Unable to delete file: " + file);
				}
			}
			catch (Throwable t) {LOGGER.error("Unable to clean", t);}
		}
	}

	public String getOperationName()
	{
		return "ZipOperation";
	}
	// [ComponentWithXRB]
	public XmlResourceBundle getXRB()
	{
		// Without a GUI there is no dialog to take the bundle from, so null is returned.
		if (!withGUI()) return null;
		return getModalDialog().getXRB();
	}
}
