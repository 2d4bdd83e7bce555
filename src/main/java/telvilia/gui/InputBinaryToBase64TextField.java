/*
 * Shows binary column data as read-only Base64 text in a single-line field whose preferred width
 * is counted in characters. create takes that count from the visual field's VisibleColLength and
 * passes it to init, which must run before setTheObject because init creates the encoder.
 * getPreferredSize then turns the count into pixels using the current font.
 */
package telvilia.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import telvilia.dat.InputManager;
import telvilia.ext.Base64Encoder;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.BlobData;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

public class InputBinaryToBase64TextField extends InputTextField implements InputFieldComponent, InputObjectField {
	AppAssistant Ass;
	VisualField ViFi;
	Object TheObject;
	Base64Encoder Encoder;
	int XWidth;


	private void init (AppAssistant ass, int x, VisualField visualfield, InputManager im) {
		Ass = ass;
		ViFi = visualfield;
		Encoder = new Base64Encoder ();
		XWidth = x;
	}



    /** create is called by the FieldFactory for interpreting the xml string right after
     *	InputField is created from viewfactory with no-arg constructor
     */

    public InputField create (String xml, JDBC database, VisualField visualfield, InputManager im)
    throws SqlException {
        // The parsed properties are not kept; only VisibleColLength decides the width.
        SqlUtils.ParseIntoProperties (xml);
		int x = visualfield.VisibleColLength;
		if (x == 0) {	// VisibleColLength omitted in the setupfile, use default
			x = 40;
		}
		init (im.getAssistant(), x, visualfield, im);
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
			if (TheObject == null) {
				super.setTheText ("");
				return;
			}
			// Null clears the text, BlobData bytes become Base64, and other types are shown as a
			// description.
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
	 * Ignores the argument, so the field stays read-only whatever is passed.
	 */
	public void setEditable (boolean bool) {
		setEditableState (false);
	}

	public void setEditableState (boolean bool) {
		super.setEditableState (false);
	}


	// width is XWidth times the width of "W" plus the insets
	public Dimension getPreferredSize () {

		// Only the width is replaced; the height from the superclass is kept.
		Dimension d= super.getPreferredSize ();
		FontMetrics fm = getFontMetrics (getFont ());
		// Measures XWidth copies of the wide letter "W"; e.g. XWidth 40 with a 10-pixel "W" gives
		// 400 pixels before the insets are added.
		int x = fm.stringWidth (UTIL_.Replicate ("W", XWidth));
		Insets in = getInsets ();
		d.width = x + in.left + in.right;
		return d;
	}

}
