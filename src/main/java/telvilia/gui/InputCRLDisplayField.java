package telvilia.gui;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.util.Properties;

import telvilia.cert.CERT_;
import telvilia.dat.FillFactory;
import telvilia.dat.InputManager;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

public class InputCRLDisplayField extends InputTextArea implements InputFieldComponent {
	/**
	 * Percentages of the screen passed to the InputTextArea constructor.
	 */
	protected static final int X_PERCENT = 40;
	protected static final int Y_PERCENT = 20;

	protected String TableName;
	protected AppAssistant Ass;
	protected InputManager IM;
	protected String CRLField;



	/** Creates the text area with the default X_PERCENT and Y_PERCENT sizes.
	 */

	public InputCRLDisplayField () { super (X_PERCENT, Y_PERCENT);
	}


	private void init (AppAssistant ass, String crlfield, InputManager im) {
		ass.setAccessibility (this, "InputCRLDisplayField", "CRL", "telvilia.gui.InputCRLDisplayField");
		CRLField = new String (crlfield);
		Ass = ass;
		IM = im;
		// If CRLField yields no visual field, full-screen editing is skipped silently.
		try {
			VisualField vifi = IM.getVisualField (CRLField);
			activateFullScreenEditing (ass, vifi.ForToolTip);
		}
		catch (Exception exc) {}	// No full screen editing when CRLField does not give results
		revalidate ();
		repaint ();
	}


	/** Show the CRL of the current record's CRLField as text
	 */

	 public final void display () {
		// Holds the current record's monitor while its column is read.
		synchronized (IM.getCurrentRecord ()) {
			try {
				SqlColumn column = IM.getCurrentRecord ().getByFQName (CRLField);
				String pemcrl = column.OldStringValue;
				// Cleared first, so an empty PEM string or a non-X509 first CRL leaves the area
				// blank. Only the first CRL is shown.
				super.setText ("");
				CRL[] crls = null;
				if (! UTIL_.Empty (pemcrl)) {
					crls = CERT_.CRLsFromString (pemcrl);
					if ((crls.length > 0) && (crls[0] instanceof X509CRL)) {
						X509CRL x509crl = (X509CRL) crls[0];
						super.setText (CERT_.ToString (x509crl));
					}
				}
			} catch (Exception e) {
				Ass.errorWindow (IM.getDataPanel(), e);
			}
		}
	}


	/** Set the text and display the CRL
	 */

	public void setTheText (String text) {
		// The given text is replaced at once by display, which reads the CRL from the current
		// record.
		super.setTheText (text);
		display ();
	}


	public void setEditable (boolean bool) {
		setEditableState (false);
	}

	public void setEditableState (boolean bool) {
		super.setEditableState (false);
	}



    /** create is called by the FieldFactory for interpreting the xml string right after
     *	InputField is created from viewfactory with no-arg constructor
     */

    public InputField create (String xml, JDBC database, VisualField visualfield, InputManager im)
    throws SqlException {
        Properties props = SqlUtils.ParseIntoProperties (xml);

        String crlfield = SqlUtils.GetProperty (props, "CRLField"); // session.employer
        String tablename = FillFactory.TableNameOf (crlfield);
        String fieldname = FillFactory.FieldNameOf (crlfield);

		{		// transform application-tables into application-amended-to-data-tables
			// The table name is amended before being joined back. display then looks up this
			// amended fully qualified name.
			tablename = FillFactory.AmendOn (tablename, im);
			crlfield = tablename +"."+ fieldname; // session.employer AMENDED
		}
		init (im.getAssistant(), crlfield, im);
		return this;
	}
}
