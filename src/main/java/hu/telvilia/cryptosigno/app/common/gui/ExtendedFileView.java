package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.io.File;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;

/**
 *  Extended File View, with the multiple file Icon displayed in FileChooser
 *  and with the multiple file Description
 *
 */
public class ExtendedFileView extends FileView {

	/** AppAssistant */
	AppAssistant Assistant;

	/** collection of Icons for multiple type of files */
	protected TreeMap Icons;

	/**
	 * 1. constructor 
	 * create all icons to assign at desired type of files
	 * 
	 * @param app
	 */
	public ExtendedFileView (App app) {

		Assistant = app.getAssistant();

		//Create multiple icons for all extension 
		//and put it in a collection

		Icons = new TreeMap();
		// The keys are extensions as returned by CommonUtils.ExtensionOf, and cer and crt share
		// one image.
		Icons.put("cer", Assistant.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif",""));
		Icons.put("crt", Assistant.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/certificate.gif",""));
		Icons.put("crl", Assistant.loadImageIcon("medias/images/common/gui/XMLTreeViewerPanel/crl.gif",""));

	}

	/**
	 * null, so the JFileChooser displays its default name
	 */
	public String getName (File f) {
		// Returning null lets the chooser's look and feel supply the file name.
		return null;
	}

	/**
	 * the absolute path of File to display in JFileChooser 
	 */
	public String getDescription (File f) {
		// f must not be null.
		return f.getAbsolutePath();
	}

	/**
	 * the type of File in letter for certificate (cer, crt) and
	 * revocation list (crl) files, null otherwise
	 */
	public String getTypeDescription (File f) {
		String extension = CommonUtils.ExtensionOf(f);

		if (extension == null) {
			return null;
		} else if ("cer".equals(extension) || "crt".equals(extension)) {
			return Assistant.translateIt("tanúsítvány fájl");
		} else if ("crl".equals(extension)) {
			return Assistant.translateIt("visszavonási lista fájl");
		}
		return null;
	}

	/**
	 * Type of File for actual Icon in JFileChooser
	 */
	public Icon getIcon (File f) {
		String extension = CommonUtils.ExtensionOf(f);

		// A null extension returns early because TreeMap.get(null) throws NullPointerException
		// under natural ordering.
		if (extension == null) {
			return null;
		} 
		// Extensions without an entry give null, so the chooser shows its default icon.
		return (Icon)Icons.get(extension);
	}
}
