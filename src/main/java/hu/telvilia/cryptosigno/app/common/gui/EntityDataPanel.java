package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.security.cert.X509Certificate;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;

/**
 *  Panel showing the name, email and certificate of an entity
 */
public class EntityDataPanel extends JPanel  {

	/** App */
	protected App App;

	/** Contains the name of the entity */
	protected InputTextField X500NameField;

	/** Contains the email of the entity */
	protected InputTextField EmailField;

	/** Contains the text representation of the certificate of the entity */
	protected InputTextArea CertificateTextArea;

	/** The entity data */
	protected EntityData EntityData;

	/** to manage GUI about field of email (visibility or not) */
	protected boolean EnableShowEmailField;

	/** basic panel included the field Xname */
	protected JPanel Panel1;
	
	/** secondary panel included the field of email (optional) */
	protected JPanel Panel2;
	
	/** GridPanel about two panel X name and email */
	protected JPanel GridPanel;
	
	/**
	 * 1. constructor panel
	 *  
	 * @param app
	 */
	public EntityDataPanel (App app) {

		super (new BorderLayout());

		App = app;
		AppAssistant ass = app.getAssistant();

		X500NameField = new InputTextField();
		X500NameField.setEditableState(false);

		TitledBorder titledborder = GUI_.GetTitledBorder();
		titledborder.setTitle(ass.translateIt("Név"));


		Panel1 = new JPanel (new BorderLayout());
		Panel1.add(X500NameField, BorderLayout.CENTER);
		Panel1.setBorder(titledborder);

		EmailField = new InputTextField();
		EmailField.setEditableState(false);

		titledborder = GUI_.GetTitledBorder();
		titledborder.setTitle(ass.translateIt("Email cím"));

		Panel2 = new JPanel (new BorderLayout());
		Panel2.add(EmailField, BorderLayout.CENTER);
		Panel2.setBorder(titledborder);

		CertificateTextArea = new InputTextArea();
		ass.setAccessibility(CertificateTextArea, "tanúsítvány", "tanúsítvány szövegdoboz", "hu.telvilia.cryptosigno.app.common.gui.EntityDataPanel#CertificateTextArea");

		CertificateTextArea.activateFullScreenEditing(ass, ass.translateIt("Tanúsítvány"));
		CertificateTextArea.enableFocusChangeColoring(false);
		CertificateTextArea.setEditableState(false);
		titledborder = GUI_.GetTitledBorder();
		titledborder.setTitle(ass.translateIt("Tanúsítvány"));
		CertificateTextArea.setBorder(titledborder);
		
		//default
		EnableShowEmailField = false;
		
		// The grid starts with one row holding only the name panel. Panel2 is built but added only
		// by setVisibilityOfEmailField(true).
		GridPanel = new JPanel (new GridLayout(1, 1));
		GridPanel.add(Panel1);

		add(GridPanel, BorderLayout.NORTH);
		add(CertificateTextArea, BorderLayout.CENTER);

		revalidate();
		repaint();
	}

	/**
	 * full representation of the entity data
	 * 
	 * @param entitydata
	 */
	public void setContent(EntityData entitydata) {
		EntityData = entitydata;
		// entitydata must not be null, otherwise this line throws NullPointerException.
		X509Certificate certificate = EntityData.getCertificate();
		X500NameField.setText(EntityData.getName());
		EmailField.setText(EntityData.getEmailAddress());
		CertificateTextArea.setText(Util.CertificateToString(certificate));
		// The App main panel is laid out again as well as this panel.
		App.getMainPanel().revalidate();
		App.getMainPanel().repaint();
	}

	/**
	 * namely the relevant fields of certificate
	 * 
	 * @param certificate
	 */
	public void setContent(X509Certificate certificate) {
		setContent(new EntityData(certificate));
	}

	/**
	 * clear all content
	 */
	public void clearContent() {

		// After this, getContent returns null. The email field's visibility is left as it was.
		EntityData = null;
		X500NameField.setText("");
		EmailField.setText("");
		CertificateTextArea.setText("");
	}

	/**
	 * return the loaded entity data
	 * 
	 * @return the entity data, or null if none is loaded
	 */
	public EntityData getContent() {
		return EntityData;
	}

	/**
	 * modify the GUI and determine the email label visibility
	 * content in InputTextField and label could be yet, but not visible
	 * @param visible
	 */
	public void setVisibilityOfEmailField(boolean visible) {
		
		// The grid is rebuilt from scratch, so repeated calls with the same value give the same
		// layout. Email text stays in its field while hidden.
		GridPanel.removeAll();
		EnableShowEmailField = visible;
		
		if (EnableShowEmailField) {
			// With two rows, the name is shown above the email.
			GridPanel.setLayout(new GridLayout(2, 1));
			GridPanel.add(Panel1);
			GridPanel.add(Panel2);
		} else {
			GridPanel.setLayout(new GridLayout(1, 1));
			GridPanel.add(Panel1);
		}
		
		revalidate();
		repaint();
		App.getMainPanel().revalidate();
		App.getMainPanel().repaint();
		
	}
	
	/**
	 * 
	 * @return true if the email field is shown
	 */
	public boolean getVisibilityOfEmailField() {
		return EnableShowEmailField;
	}
	
}
