package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;
import hu.telvilia.cryptosigno.app.common.jar.UnZipOperation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**	A file can contain some references to other, that can be stored in zip file only.<br>
*	This Reference Resolver resolves references from a given <br>
*	zip file.<br>
*	References contain the info URI="file:foo" where the URI attribute names the zip entry within the signed files folder.<br>
*/
public class ReferenceResolverFromZipFile implements ReferenceResolverFromZip {

    // logging
        protected static Log LOGGER = 
            LogFactory.getLog("hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromZipFile");
        
    // fields
        protected File InputFile;
        /**
         * Open only while a stream returned by resolveToInputStream or getInputStream is in use;
         * null after dispose().
         */
        private ZipFile InputZipFile;
		protected String FolderSignedFiles;
		/**
		 * Streams handed out to callers, kept so dispose() can close them all.
		 */
		private Vector InputStreamList;
		
    // constructors
        
	/** Constructs from file.
    * @param inputfile File from which the zip entries are queried.
    */
    public ReferenceResolverFromZipFile(File inputfile) {
    	this(inputfile, null);
    }
        
	/** Constructs from file and zip folder.
    * @param inputfile File from which the zip entries are queried.
    * @param foldersignedfiles Name of the folder, containing the signed files, within the zip.
    */
    public ReferenceResolverFromZipFile(File inputfile, String foldersignedfiles) {
    	InputFile = inputfile;
    	InputZipFile = null;
    	InputStreamList = new Vector();
    	// A null or empty folder name falls back to "signed_files".
    	if (!Util.Empty(foldersignedfiles)) FolderSignedFiles = foldersignedfiles; else FolderSignedFiles = new String("signed_files");
        LOGGER.debug("ReferenceResolverFormZipFile created with "+inputfile);
    }
    	
    // ResourceResolver
            
    /** No SameDocumentURNeeded
    */
    public boolean canResolveSameDocumentURI() {
        return false;
    }
            
	/** Checks if zip file contains an entry specified by the name
	* in the Attr
	* @param uriattribute the value of the attribute
	* @param baseuri the base URI, not used
	* @return int, either RESOLVED_TO_INPUTSTREAM (2) or UNRESOLVED (0)
	*/
    public int canResolve(Attr uriattribute, String baseuri) {	
		int retval = 0; // UNRESOLVED
        ZipEntry zipentry = null;
       	String uri = uriattribute.getNodeValue();
       	// Only "file:" URIs are checked. Others return 0 without opening the zip.
       	if (uri.startsWith("file:")) {
			String filename = UriToFileName(uri);
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname1 = sb.toString();
		    String entryname2 = null;
		    int index = filename.lastIndexOf("/");
			// Second candidate with only the last path segment. For "docs/a.pdf" it is
			// "signed_files/a.pdf"; a name without "/" leaves it null.
			if (index > -1) {
			    sb.setLength(0);
	   			sb.append(FolderSignedFiles);
	   			sb.append("/");
				sb.append(filename.substring(index+1));
				entryname2 = sb.toString();
			}
       		try {
				// This reuses the field, and the finally block's dispose() closes it again. That
				// also closes every stream handed out earlier by this resolver.
				if (InputZipFile != null) dispose();
				InputZipFile = new ZipFile(this.InputFile);
		        zipentry = InputZipFile.getEntry(entryname1);
		        if (zipentry != null) retval = 2; // RESOLVED_TO_INPUTSTREAM
		        // The full path takes precedence. The last segment is tried only when the full
		        // path is absent.
		        if (zipentry == null && entryname2 != null) {
        			zipentry = InputZipFile.getEntry(entryname2);
        			if (zipentry != null) retval = 2; // RESOLVED_TO_INPUTSTREAM
        		}
		    }
         	catch(Throwable t) {
           		// Any Throwable, such as a missing or unreadable zip file, only makes the answer
           		// UNRESOLVED.
           		LOGGER.debug("Got throwable in canResolve",t);
			}
			finally {
       			dispose();
			}
    	}
		if (LOGGER.isDebugEnabled()) {
			if (retval == 0) LOGGER.debug("canResolve returns UNRESOLVED for uri="+uri);
			else LOGGER.debug("canResolve returns RESOLVED_TO_INPUTSTREAM for uri="+uri+", zipentry="+zipentry);
		}
        return retval;
	}
			
    /** Method resolveToByteArray.<br>
    * Unsupported, always throws ApiXMLException.
    * @param uriattribute
    * @param base
    * @throws ApiXMLException always
    */
	public byte[] resolveToByteArray(Attr uriattribute,String base) throws ApiXMLException {
		throw new ApiXMLException("Unsupported method: resolveToByteArray()");
    }

   /** Gets an InputStream of the file content specified in the Attr.<br>
    * Opens the zip file, gets the content of the selected entry
    * and is returned.<br>
    * The returned stream stays open until dispose() is called.
    * @param uriattribute the value of the attribute
    * @param baseuri the base URI, not used
    * @return InputStream with the given entry from the zip file.
    * @throws ApiXMLException if during resolving got exception.
    */
	public InputStream resolveToInputStream(Attr uriattribute, String baseuri) throws ApiXMLException {
		InputStream is = null;
		String uri = uriattribute.getNodeValue();
		if (LOGGER.isDebugEnabled()) LOGGER.debug("resolveToInputStream("+uri+") called on "+toString());
		try {
			String filename = UriToFileName(uri);
            // Zip file can only be open once with resolve reference to input stream
            if (InputZipFile != null) dispose();
			// The dispose() above has closed every stream returned earlier. Only the newest stream
			// stays readable, and this zip stays open until the next dispose().
			InputZipFile = new ZipFile(this.InputFile);
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname1 = sb.toString();
		    String entryname2 = null;
		    int index = filename.lastIndexOf("/");
			if (index > -1) {
			    sb.setLength(0);
	   			sb.append(FolderSignedFiles);
	   			sb.append("/");
				sb.append(filename.substring(index+1));
				entryname2 = sb.toString();
			}
			ZipEntry zipentry = InputZipFile.getEntry(entryname1);
		   	if (zipentry == null && entryname2 != null) {
		   		zipentry = InputZipFile.getEntry(entryname2);
		   	}
		   	if (zipentry == null) {
		   		throw new NullPointerException("no entry found with: "+entryname1+", "+entryname2);
		   	}
			else {
		    	is = new MarkableZipInputStream(this, zipentry);
		    	// Registered so dispose() closes it together with the zip.
		    	InputStreamList.add(is);
			}
			if (LOGGER.isDebugEnabled()) LOGGER.debug("resolveToInputStream returns not null InputStream for uri="+uri+", available is: "+is.available()+", zipentry="+zipentry);
            return is;
		}
		catch(Throwable t) {
			// Missing entries arrive here as a NullPointerException and are wrapped like any other
			// failure.
			LOGGER.error("Got throwable in resolveToInputStream",t);
			throw new ApiXMLException(t);
		}
	}
		
  	/** Method resolveToFile.<br>
   	* Unsupported, always throws ApiXMLException.
   	* @param uriattribute the value of the attribute
   	* @param baseuri the base URI, not used
   	* @throws ApiXMLException always
   	*/
	public File resolveToFile(Attr uriattribute, String baseuri) throws ApiXMLException {
		throw new ApiXMLException("Unsupported method: resolveToFile()");
	}

    /** Method resolveToElement.<br>
    * Unsupported, always throws ApiXMLException.
    * @param uriattribute
    * @param baseuri
    * @throws ApiXMLException always
    */	
	public Element resolveToElement(Attr uriattribute,String baseuri) throws ApiXMLException {
		throw new ApiXMLException("Unsupported method: resolveToElement()");
    }
		
	public Set resolveToNodeSet(Attr uriattribute,String uri) throws ApiXMLException {
		throw new ApiXMLException("Unsupported method: resolveToNodeSet()");	
	}

    /** Method cloneIt.<br>
    * Returns a new resolver on the same file and folder.
    * @return ReferenceResolver
    */
	public ReferenceResolver cloneIt() {
		// Closes this resolver's zip and every stream it handed out before returning the new
		// resolver.
		dispose();
        return new ReferenceResolverFromZipFile(InputFile, FolderSignedFiles);
    }
		
	/** Method dispose.<br>
    * Closes all InputStreams (stored during lifetime)
    * and the zip file itself.
    */
	public void dispose() {
		// Streams are closed from the front. A failing close is ignored so the list always ends
		// empty.
		while (InputStreamList.size() > 0) {
        	try {
        		InputStream is = (InputStream)InputStreamList.remove(0);
				is.close();
				is = null;
			}
			catch(Exception e) {
				// Nothing to do
			}
		}
		// The NullPointerException catch covers a zip that was never opened, so dispose() can be
		// called any number of times.
		try {
            InputZipFile.close();
		}
		catch(IOException e) {
			// Nothing to do
		}
		catch(NullPointerException e) {
			// Nothing to do
		}
		InputZipFile = null;
	}
		
	/** Just calls dispose().
    */
	protected void finalize() throws Throwable {
		dispose();
	}
		
	/** Converts a path to the file's name, as it is in the zip.
	*/
	public static String UriToFileName(String uri) {
		// Null input gives null. %20 becomes a space before ToAccent is applied.
		if (uri == null) return null;
		String s = new String(uri);
		String filename = Util.RemoveFileSchemeFromURI2(s);
		filename = Util.Replace(filename.toString(),"%20"," ");
		filename = Util.ToAccent(filename);
		return filename;
	}
		
	// Implement ReferenceResolverFromZip
		
	public boolean containsFileWithName(String filename) {
		int retval = 0; // UNRESOLVED
        ZipEntry zipentry = null;
		StringBuffer sb = new StringBuffer();
		sb.append(FolderSignedFiles);
		sb.append("/");
		sb.append(filename);
		String entryname = sb.toString();
    	try {
	    	// Opened into the field and closed by dispose() in the finally block. As a side
	    	// effect, earlier returned streams are closed too.
	    	if (InputZipFile != null) dispose();
	    	InputZipFile = new ZipFile(this.InputFile);
		    zipentry = InputZipFile.getEntry(entryname);
			if (zipentry != null) retval = 2; // RESOLVED_TO_INPUTSTREAM
		}
		catch(Exception e) {
       		LOGGER.debug("Got exception in containsFileWithName",e);
		}
		finally {
       		dispose();
		}
		if (LOGGER.isDebugEnabled()) {
			if (retval == 0) LOGGER.debug("containsFileWithName returns UNRESOLVED for filename="+filename);
			else LOGGER.debug("containsFileWithName returns RESOLVED_TO_INPUTSTREAM for filename="+filename+", zipentry="+zipentry);
		}
		if (retval == 2) return true;
		else return false;
	}
		
	public InputStream getInputStream(String filename) throws ApiXMLException {
		InputStream is = null;
        try {
			// Same rule as in resolveToInputStream: earlier streams are closed, and only the
			// stream returned here stays usable.
			if (InputZipFile != null) dispose();
			InputZipFile = new ZipFile(this.InputFile);
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname = sb.toString();
            // Exact entry name only, with no last-segment fallback.
            ZipEntry zipentry = InputZipFile.getEntry(entryname);
            if (zipentry == null) {
            	throw new NullPointerException("no entry found with: "+entryname);
            }
			else {
		    	is = new MarkableZipInputStream(this,zipentry);
		    	InputStreamList.add(is);
			}
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getInputStream returns not null InputStream for filename="+filename+", available is: "+is.available()+", zipentry="+zipentry);
            return is;
		}
        catch(Exception e) {
        	throw new ApiXMLException(e);
		}
	}
		
	public File getFile(String filename, File folder, DialogModalWait modaldialog) throws ApiXMLException {
    	return getFile(filename, folder, modaldialog, true);

	}				
	
	public File getFile(String filename, File folder, DialogModalWait modaldialog, boolean showunzippedfilesize) throws ApiXMLException {
	 	// containsFileWithName() ends with dispose(), so getFile also closes streams returned
	 	// before. A missing entry yields null.
	 	if (!containsFileWithName(filename)) return null;
        else {
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname = sb.toString();
        	try {
			     // UnZipOperation reads InputFile itself and does not use InputZipFile.
			     UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),InputFile);
			     unzipoperation.setModalDialog(modaldialog);
			     // The size flag is passed on only when there is a dialog.
			     if (modaldialog != null) unzipoperation.setShowUnZippedFileSize(showunzippedfilesize);
			     unzipoperation.setWorkingFolder(folder);
			     unzipoperation.addFileNameToUnZip(entryname);
			     unzipoperation.performOperationOnThisThread();
			     // The path is built from folder and filename without the signed-files prefix, and
			     // is not checked on disk.
			     File file = new File(folder, filename);
			     return file;
        	}
        	catch(Throwable t) {
        		throw new ApiXMLException("Error in getFile", t);
        	}
		}
	}	
	
	/** Gives some very basic information about this filename
	* for logging issues.<br>
	* @return String
	*/
	public String toString() {
		// Shows only the configured file and whether it exists, not whether the zip is currently
		// open.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(this.getClass().getName());
		sb.append(": InputZipFile=");
		if (InputFile != null) {
		    sb.append(InputFile.getAbsolutePath());
		    sb.append(" (exists:");
		    sb.append(InputFile.exists());
		    sb.append(")");
		}
		else sb.append("null");
		sb.append("}");
		return sb.toString();
	}
	
    // inner static class
        
    /** InputStream for a ZipFile entry that is markable.<br>
    * Reset is implemented by closing the entry's input stream,
    * re-opening it and skipping to the marked position.
    */
    public static class MarkableZipInputStream extends InputStream {
        
        // fields
            
            protected ZipEntry ZipEntry;
            /**
             * Replaced by a fresh entry stream on every reset().
             */
            protected InputStream RealInputStream;
            
            /**
             * Bytes consumed since the entry was last opened. It is the position mark() records.
             */
            protected long ActualPosition;
            protected long MarkedPosition;
            /**
             * Streams read through the resolver's current InputZipFile, so they need it open.
             */
            private final ReferenceResolverFromZipFile resolverFile;
            
        // constructors
            
            public MarkableZipInputStream(ReferenceResolverFromZipFile resolver, ZipEntry zipentry) throws IOException {
            	resolverFile = resolver;
                ZipEntry = zipentry;
                ActualPosition = 0; 
                MarkedPosition = 0;
                // Must be constructed while the resolver's zip is open; with InputZipFile null
                // this throws.
                RealInputStream = resolverFile.InputZipFile.getInputStream(ZipEntry);
            }
            
        // InputStream methods
            
            public int read() throws IOException {
                ActualPosition += 1;
                return RealInputStream.read();
            }
            
            public int read(byte[] b) throws IOException {
                int count = RealInputStream.read(b);
                // The end-of-stream value -1 is not added to the position.
                if (count > -1) ActualPosition += count;
                return count;
            }
            
            public int read(byte[] b, int off, int len) throws IOException {
                int count = RealInputStream.read(b, off, len);
                if (count > -1) ActualPosition += count;
                return count;
            }
            
            public long skip(long n) throws IOException {
                long count = RealInputStream.skip(n);
                ActualPosition += count;
                return count;
            }
            
            public int available() throws IOException {
                return RealInputStream.available();
            }
            
            public void close() throws IOException {
                RealInputStream.close();
            }
            
            /**
             * readlimit is ignored. reset() reopens the entry rather than buffering, so any
             * distance can be returned to.
             */
            public void mark(int readlimit) {
                MarkedPosition = ActualPosition;
            }
            
			public void reset() throws IOException {
				// We cannot reposition the eaten characters, so close it
				RealInputStream.close();
				// reset() goes through the resolver's zip, so it fails once dispose() has set that
				// to null.
				if (MarkedPosition == 0) {
					ActualPosition = 0;
					MarkedPosition = 0;
					RealInputStream = resolverFile.InputZipFile.getInputStream(ZipEntry);
				}
				else {
		    		// Copied before the fields are zeroed, because skip() below advances
		    		// ActualPosition. A mark at 100 reopens the entry and skips 100, leaving
		    		// ActualPosition and MarkedPosition at 100, so a second reset() without a
		    		// new mark returns to the same mark.
		    		long markedposition = MarkedPosition;
		    		ActualPosition = 0;
		    		MarkedPosition = 0;
                    RealInputStream = resolverFile.InputZipFile.getInputStream(ZipEntry);
		    		skip(markedposition);
		    		MarkedPosition = markedposition;
		    	}
            }
            
            /**
             * Always true; mark/reset is emulated by reopening the entry.
             */
            public boolean markSupported() {
                return true;
            }
    }
}
