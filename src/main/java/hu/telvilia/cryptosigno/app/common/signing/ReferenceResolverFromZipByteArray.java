package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;
import hu.telvilia.cryptosigno.app.common.jar.UnZipOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/** resolve reference content from a byte array (input stream) assuming it
*   is a zip file.<br>
*   This works only for files, not like resolving keys, certificates, ...<br>
*   contained in signature itself e.g. #my-key-name<br>
*/
public class ReferenceResolverFromZipByteArray implements ReferenceResolverFromZip {

    // logging
        protected static Log LOGGER = 
            LogFactory.getLog("hu.telvilia.cryptosigno.app.common.signing.ReferenceResolverFromZipByteArray");
        
    // fields
        protected byte[] InputByteArray;
		/**
		 * Entry-name prefix inside the zip. Every lookup is built as FolderSignedFiles + "/" +
		 * name.
		 */
		protected String FolderSignedFiles;
		
    // constructors
        
	/** Constructs from byte array.
    * @param inputbytearray Input byte array.
    */
    public ReferenceResolverFromZipByteArray(byte[] inputbytearray) {
    	this(inputbytearray, null);
    }
        
	/** Constructs from byte array and zip folder.
    * @param inputbytearray Input byte array.
    * @param foldersignedfiles Name of the folder, containing the signed files, within the zip.
    */
    public ReferenceResolverFromZipByteArray(byte[] inputbytearray, String foldersignedfiles) {
    	InputByteArray = inputbytearray;
    	// A null or empty folder name falls back to "signed_files". With that default, "a.pdf" is
    	// looked up as "signed_files/a.pdf".
    	if (!Util.Empty(foldersignedfiles)) FolderSignedFiles = foldersignedfiles; else FolderSignedFiles = new String("signed_files");
        // A null array fails here with a NullPointerException, because of the length access.
        LOGGER.debug("ReferenceResolverFromZipByteArray created with byte array: "+InputByteArray+", length: "+InputByteArray.length);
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
		// Keeps the numeric codes 0 (UNRESOLVED) and 2 (RESOLVED_TO_INPUTSTREAM) that the javadoc
		// names.
		int retval = 0; // UNRESOLVED
        ZipEntry zipentry = null;
        String uri = uriattribute.getNodeValue();
       	// Only "file:" URIs are checked. Any other URI, such as "#id", returns 0 without reading
       	// the array.
       	if (uri.startsWith("file:")) {
			String filename = ReferenceResolverFromZipFile.UriToFileName(uri);
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname1 = sb.toString();
		    String entryname2 = null;
		    // A second candidate keeps only the last path segment. With folder "signed_files" and
		    // filename "docs/a.pdf" the candidates are "signed_files/docs/a.pdf" and
		    // "signed_files/a.pdf". With no "/" in the name, entryname2 stays null.
		    int index = filename.lastIndexOf("/");
			if (index > -1) {
			    sb.setLength(0);
	   			sb.append(FolderSignedFiles);
	   			sb.append("/");
				sb.append(filename.substring(index+1));
				entryname2 = sb.toString();
			}
       		try {
			    // Each call wraps the array in a new ByteArrayInputStream, so the listing always
			    // starts from the first byte and the array is not consumed.
			    UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),new ByteArrayInputStream(InputByteArray),0);
			    Vector zipentries = unzipoperation.getZipEntriesNoSize();
			    int n = zipentries.size();
			    for (int i=0;i<n;i++) {
			        ZipEntry ze = (ZipEntry)zipentries.elementAt(i);			    
					// Both candidates are tested on each entry, so the entry that comes first in
					// zip order wins, whether it matched the full path or only the last segment.
					if (ze.getName().equals(entryname1)) {
				       	zipentry = ze;
				    	retval = 2; // RESOLVED_TO_INPUTSTREAM
				    	break;
				    }
					else if (ze.getName().equals(entryname2)) {
			        	zipentry = ze;
				        retval = 2; // RESOLVED_TO_INPUTSTREAM
				        break;
			        }
			    }
			}
         	catch(Exception e) {
           		// Any failure while listing entries is only logged, and the method answers
           		// UNRESOLVED.
           		LOGGER.debug("Got exception in canResolve",e);
			}
			finally {
       			// dispose() does nothing in this class, so this call releases nothing.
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
    * Unzips the selected entry from the byte array into memory
    * and returns it.<br>
    * @param uriattribute the value of the attribute
    * @param baseuri the base URI, not used
    * @return InputStream with the given entry from the zip.
    * @throws ApiXMLException if the entry is missing or empty, or unzipping fails.
    */
	public InputStream resolveToInputStream(Attr uriattribute, String baseuri) throws ApiXMLException {
		// The whole entry is unzipped into memory, so the stream returned does not depend on this
		// resolver afterwards.
		InputStream is = null;
        try {
            String uri = uriattribute.getNodeValue();
            String filename = ReferenceResolverFromZipFile.UriToFileName(uri);
		    UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),new ByteArrayInputStream(InputByteArray),0);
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
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   	// The full path is tried first. The last segment is tried only when that is not found
		   	// and the name had a "/".
		   	boolean found = unzipoperation.unZipTo(entryname1,baos,0);
		   	String entryname = entryname1;
		   	if (!found && entryname2 != null) {
		   		// The second attempt writes into the same buffer as the first.
		   		found = unzipoperation.unZipTo(entryname2,baos,0);
		   		entryname = entryname2;
		   	}
		   	// Success is judged by the bytes written, not by found. A zero-length entry is
		   	// therefore reported the same as a missing one.
		   	byte[] bytes = baos.toByteArray();
		   	if (bytes.length == 0) {
		   		throw new NullPointerException("no entry found with: "+entryname1+", "+entryname2);
		   	}
		   	else {
		   		is = new ByteArrayInputStream(bytes);
		   	}
        	if (LOGGER.isDebugEnabled()) LOGGER.debug("resolveToInputStream returns not null InputStream for uri="+uri+", available is: "+is.available()+", zipentry="+entryname);
            return is;
		}
        catch(Exception e) {
        	// Every failure, including the NullPointerException for a missing entry, reaches the
        	// caller as ApiXMLException.
        	throw new ApiXMLException(e);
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
		
	public Set resolveToNodeSet(Attr uriattribute,String baseuri) throws ApiXMLException {
		throw new ApiXMLException("Unsupported method: resolveToNodeSet()");	
	}

    /** Method cloneIt.<br>
    * Returns a new resolver on the same byte array and folder.
    * @return ReferenceResolver
    */
	public ReferenceResolver cloneIt() {
		// The new resolver refers to the same array and folder name. dispose() here releases
		// nothing.
		dispose();
        return new ReferenceResolverFromZipByteArray(InputByteArray, FolderSignedFiles);
    }
		
	// Implement ReferenceResolverFromZip
	
	public boolean containsFileWithName(String filename) {
		// Only the exact FolderSignedFiles/filename entry counts. There is no last-segment
		// fallback here.
		int retval = 0; // UNRESOLVED
        ZipEntry zipentry = null;
		StringBuffer sb = new StringBuffer();
		sb.append(FolderSignedFiles);
		sb.append("/");
		sb.append(filename);
		String entryname = sb.toString();
    	try {
		    UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),new ByteArrayInputStream(InputByteArray),0);
		    Vector zipentries = unzipoperation.getZipEntriesNoSize();
		    int n = zipentries.size();
		    for (int i=0;i<n;i++) {
		        zipentry = (ZipEntry)zipentries.elementAt(i);
				if (zipentry.getName().equals(entryname)) {
		        	retval = 2; // RESOLVED_TO_INPUTSTREAM
		        	break;
		        }
		    }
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
		
	/**
	 * Looks up the exact entry name, with no fallback. Unlike resolveToInputStream, this decides
	 * by found, so a zero-length entry gives an empty stream, not an error.
	 */
	public InputStream getInputStream(String filename) throws ApiXMLException {
		InputStream is = null;
        try {
		    UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),new ByteArrayInputStream(InputByteArray),0);
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname = sb.toString();
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   	boolean found = unzipoperation.unZipTo(entryname,baos,0);
		   	if (!found) {
		   		throw new NullPointerException("Entry with name "+entryname+" was not found");
		   	}
		   	else {
		   		is = new ByteArrayInputStream(baos.toByteArray());
		   	}
        	if (LOGGER.isDebugEnabled()) LOGGER.debug("getInputStream returns not null InputStream for filename="+filename+", available is: "+is.available()+", zipentry="+entryname);
            return is;
		}
        catch(Exception e) {
        	throw new ApiXMLException(e);
		}
	}
		
	/**
	 * Shows the unzipped size by default.
	 */
	public File getFile(String filename, File folder, DialogModalWait modaldialog) throws ApiXMLException {
        return getFile(filename, folder, modaldialog, true);
	}				
	
	public File getFile(String filename, File folder, DialogModalWait modaldialog, boolean showunzippedfilesize) throws ApiXMLException {
	 	// A missing entry yields null rather than an exception.
	 	if (!containsFileWithName(filename)) return null;
        else {
			StringBuffer sb = new StringBuffer();
			sb.append(FolderSignedFiles);
			sb.append("/");
			sb.append(filename);
			String entryname = sb.toString();
        	try {													
			     UnZipOperation unzipoperation = new UnZipOperation(CommonUtils.EmptyOperationCallback(),new ByteArrayInputStream(InputByteArray),0);
			     unzipoperation.setModalDialog(modaldialog);
			     // The size flag is passed on only when there is a dialog to show it.
			     if (modaldialog != null) unzipoperation.setShowUnZippedFileSize(showunzippedfilesize);
			     unzipoperation.setWorkingFolder(folder);
			     unzipoperation.addFileNameToUnZip(entryname);
			     unzipoperation.performOperationOnThisThread();
			     // The returned path is folder/filename, without the signed-files prefix of the
			     // entry name. It is built from the names alone, not checked on disk.
			     File file = new File(folder, filename);
			     return file;
        	}
        	catch(Throwable t) {
        		// Errors as well as exceptions are wrapped, so callers see only ApiXMLException.
        		throw new ApiXMLException("Error in getFile", t);
        	}
		}
	}	

    // other methods
        
    /** Method dispose.<br>
    * Nothing to release, the content is held in the byte array.
    */
	public void dispose() {
	}
    
    /** Just calls dispose().
    */
	protected void finalize() throws Throwable {
		// Calls dispose() when the object is finalized; in this class that has no effect.
		dispose();
	}
}
