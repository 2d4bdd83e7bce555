package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;

import java.io.File;
import java.io.InputStream;

/** A ReferenceResolver backed by a zip, also giving access to single files as InputStream or File.
*/
public interface ReferenceResolverFromZip extends ReferenceResolverFromPersistentStore {

	/** Check if contains a file with the fullname (including path) information.
	* @param filename Name of the file, with path information, for example "CryptoSigno/CryptoSignoSetup.exe".
	* @return True if contains the file, otherwise false
	*/	
	public boolean containsFileWithName(String filename);	

	/** Get an InputStream corresponding to the file name.
	* @param filename Name of the file, including path information.
	* @return InputStream corresponding to the file name.
	*/	
	public InputStream getInputStream(String filename) throws ApiXMLException;

	/** Get a File copied from the zip, corresponding to the file name.
	* @param filename Name of the file, including path information.
	* @param folder Folder where the temporarily copied file will be placed.
	* @param modaldialog The modal dialog.
	* @return File corresponding to the file name.
	*/	
	public File getFile(String filename, File folder, DialogModalWait modaldialog) throws ApiXMLException;

	/** Get a File copied from the zip, corresponding to the file name.
	* @param filename Name of the file, including path information.
	* @param folder Folder where the temporarily copied file will be placed.
	* @param modaldialog The modal dialog.
	* @param showunzippedfilesize True if show unzipped file size on the modal dialog, false otherwise.
	* @return File corresponding to the file name.
	*/	
	public File getFile(String filename, File folder, DialogModalWait modaldialog, boolean showunzippedfilesize) throws ApiXMLException;	
	
}
