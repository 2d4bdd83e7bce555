/*
 * Shows binary column data as read-only Base64 text in a text area sized as a percentage of the
 * screen. create reads the two percentages from the field's xml properties and passes them to
 * init, which must run before setTheObject because init creates the encoder. setTheObject keeps
 * the raw object in TheObject and shows its text form, so getObject returns the stored object, not
 * the displayed text.
 */
package telvilia.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Properties;

import javax.swing.JScrollPane;

import telvilia.dat.InputManager;
import telvilia.ext.Base64Encoder;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.BlobData;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;

public class InputBinaryToBase64TextArea extends InputTextArea implements InputFieldComponent, InputObjectField {
	AppAssistant Ass;
	VisualField ViFi;
	Object TheObject;
	Base64Encoder Encoder;


	private void init (AppAssistant ass, int xf, int yf, VisualField visualfield, InputManager im) {
		Ass = ass;
		ViFi = visualfield;
		Encoder = new Base64Encoder ();
		super.activateFullScreenEditing (Ass, ViFi.fieldCapitalLabel ());
		
		// size as a percentage of the screen
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Turns the percentages into pixels with integer division; e.g. a 1920-pixel-wide screen
		// with xf 40 gives 1920*40/100 = 768.
		int x = screensize.width * xf / 100;
		int y = screensize.height * yf / 100;
		Dimension s = new Dimension (x, y);
		{
			JScrollPane scrollpane = ScrollPanel;
			scrollpane.setPreferredSize (s);
			scrollpane.setSize (s);
		}
		revalidate ();
		repaint ();
	}



    /** create is called by the FieldFactory for interpreting the xml string right after
     *	InputField is created from viewfactory with no-arg constructor
     */

    public InputField create (String xml, JDBC database, VisualField visualfield, InputManager im)
    throws SqlException {
        Properties props = SqlUtils.ParseIntoProperties (xml);
        String xpercent = props.getProperty ("X-percent");
        String ypercent = props.getProperty ("Y-percent");
		// Falls back to 40 and 20 percent when a property is absent or not a whole number, so bad
		// setup values never stop the field from being created.
		int x = 40;
		try { x = Integer.parseInt (xpercent); }
			catch (NumberFormatException exc) {}
			catch (NullPointerException exc) {}
		int y = 20;
		try { y = Integer.parseInt (ypercent); }
			catch (NumberFormatException exc) {}
			catch (NullPointerException exc) {}
		init (im.getAssistant(), x, y, visualfield, im);
		return this;
	}




		/* Object interface
		 */
	 
	public Object getObject () { return getTheObject(); }
    public void setObject (Object object) { setTheObject (object); }


		/** Convert binary to text and display it
			 */

    public Object getTheObject () { return TheObject; }
    public void setTheObject (Object object) {
			TheObject = object;
			// A null object clears the text and leaves TheObject null.
			if (TheObject == null) {
				super.setTheText ("");
				return;
			}
			// Only BlobData is encoded; any other type is kept in TheObject but shown as its class
			// name and string form.
			if (object instanceof BlobData) {
				BlobData blobdata = (BlobData) object;
				String s = Encoder.encode (blobdata.getBytes ());
				super.setTheText (s);
			}
			else { StringBuffer sb = new StringBuffer ();
				sb.append ("InputBinaryToBase64TextArea.setTheObject: object is not BlobData but ");
				sb.append (object.getClass().getName ());
				sb.append (" (");
				sb.append (object);
				sb.append (")");
				super.setTheText (sb.toString ());
			}
		}
		


	/**
	 * Ignores the argument, so the text area stays read-only whatever is passed.
	 */
	public void setEditable (boolean bool) {
		setEditableState (false);
	}

	public void setEditableState (boolean bool) {
		super.setEditableState (false);
	}



}
