/*
 * A modal Swing dialog that asks for a PIN and returns it as a char array. The JDialog constructor
 * calls dialogInit to build the panel, and the constructors then set the title, the message and
 * the close behaviour. promptForPassword calls show, which blocks until onConfirm copies the field
 * into password and hides the dialog; getPassword then hands that array out once and clears it.
 * The message text is rebuilt by updateMessage whenever the prompt object or the login object
 * changes.
 */
package telvilia.bale.pkcs11.crypto.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import telvilia.bale.pkcs11.bridge.TokenInfo;
import telvilia.bale.pkcs11.crypto.Util;

/**
 * A modal dialog that prompts the user for a PIN (password). Labels and
 * messages are obtained from locale-specific resources ("resource bundles").
 * 
 */
public final class PasswordDialog extends JDialog implements PasswordInputType {

	/**
	 * Shared by every dialog and loaded once, for the default locale, when the class is
	 * initialized. Every label, prompt and default title is read from it.
	 */
	protected static ResourceBundle resources;

	static {
		try {
			resources = ResourceBundle
					.getBundle(
							"telvilia.bale.pkcs11.crypto.gui.resources.PasswordDialog",
							Locale.getDefault());
		} catch (Throwable t) {
			Util.RunError("Unable to load resources", t);
		}
	}

	protected boolean cancelAllowed;
	protected JPanel panel;

	protected JTextArea messageArea;
	protected JLabel pinLabel;
	protected JPasswordField pinField;
	protected JButton okButton;
	protected JFrame fallbackFrame;
	protected Frame owner;
	/**
	 * Set by show and cleared by the first paint, so focus moves to the PIN field once per
	 * showing.
	 */
	boolean needsFocus;
	protected String title;

	protected String promptText;
	protected Object loginObject;
	/**
	 * Holds a confirmed PIN until getPassword takes it. Null means nothing is pending.
	 */
	protected char[] password = null;

	public PasswordDialog() {
		this((String) null, null);
	}

	public PasswordDialog(Frame owner, String title) {
		this(owner, title, null);
	}

	public PasswordDialog(Frame owner, String title, Object promptObject) {

		super(owner, title, true);
		// A null title falls back to the localized "Authentication" string.
		setTitle(title == null ? resources.getString("Authentication") : title);
		// updateMessage writes into messageArea; this works because dialogInit has already created
		// it during super().
		setPromptObject(promptObject);
		setCancelAllowed(true);
		setResizable(false);
		this.owner = owner;

		// without an owner, use an off-screen placeholder frame
		if (owner != null) {
			setLocationRelativeTo(owner);
		} else {
			// Only reached when a null Frame is passed directly. show brings this off-screen frame
			// up first and disposes of it after the modal dialog returns.
			fallbackFrame = new JFrame("Password Dialog");
			fallbackFrame.setLocation(-1000, -1000);
			fallbackFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
	}

	public PasswordDialog(String title) {
		this(title, null);
	}

	public PasswordDialog(String title, Object promptObject) {
		// Always supplies a new JFrame as owner, so none of the String constructors takes the
		// fallback-frame path.
		this(new JFrame(), title, promptObject);
	}

	/**
	 * Runs inside the JDialog constructor, before this class's field initializers. The fields
	 * assigned here have no initializers, so they keep these values.
	 */
	protected void dialogInit() {
		super.dialogInit();
		panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		messageArea = new JTextArea();
		messageArea.setEditable(false);
		messageArea.setBackground(Color.lightGray);
		pinLabel = new JLabel();
		pinLabel.setText(resources.getString("PIN"));
		pinLabel.setForeground(Color.black);
		// The mnemonic is the first character of the localized label, so the resource string must
		// not be empty.
		pinLabel.setDisplayedMnemonic(resources.getString("PIN").charAt(0));

		okButton = new JButton();
		okButton.setText(resources.getString("OK"));
		okButton.setMnemonic(resources.getString("OK").charAt(0));

		pinField = new JPasswordField();
		pinField.setToolTipText(resources
				.getString("Enter_the_PIN_password_passhrase_here"));
		pinField.setPreferredSize(new Dimension(150, 21));
		pinLabel.setLabelFor(pinField);

		panel
				.add(pinLabel, new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(20, 20, 10, 0), 0, 0));
		panel
				.add(messageArea, new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(20, 20, 0, 20), 0, 0));
		panel
				.add(pinField, new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(20, 10, 10, 20), 0, 0));
		panel
				.add(okButton, new GridBagConstraints2(0, 2, 2, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(20, 0, 15, 0), 0, 0));
		// Pressing Enter in the field and clicking OK both go through onConfirm.
		pinField.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				onConfirm();
			}
		});
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				onConfirm();
			}
		});

		Container cp = getContentPane();
		if (cp.getComponentCount() > 0) {
			cp.removeAll();
		}
		cp.add(panel);
		cp.validate();
		// The default button lets Enter confirm from anywhere in the dialog.
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	/**
	 * Explicit prompt text wins. Without it, a login object gets the resource prompt plus two line
	 * breaks, and otherwise the generic prompt is used. The login object is appended directly
	 * after that text: a TokenInfo label passes through Util.FixString, and any other object uses
	 * toString. For example, prompt "Unlock" plus a token labelled "Card" gives "UnlockCard".
	 */
	protected void updateMessage() {
		StringBuffer sb = new StringBuffer();
		if (promptText != null) {
			sb.append(promptText);
		} else if (loginObject != null) {
			sb.append(resources
					.getString("Please_enter_the_PIN_for_this_resource"));
			sb.append(Util.CRLF);
			sb.append(Util.CRLF);
		} else {
			sb.append(resources.getString("Please_enter_the_PIN"));
		}
		if (loginObject != null) {
			if (loginObject instanceof TokenInfo) {
				sb
						.append(Util
								.FixString(((TokenInfo) loginObject).getLabel()));
			} else {
				sb.append(loginObject.toString());
			}
		}
		messageArea.setText(sb.toString());
		// Repacks so the dialog fits the new text.
		pack();
	}

	/**
	 * Returns the entered password once; subsequent calls return
	 * <code>null</code> until a new password is entered.
	 */
	public char[] getPassword() {
		char[] result = password;
		password = null;
		return result;
	}

	public boolean isCancelAllowed() {
		return cancelAllowed;
	}

	protected void onConfirm() {
		// Only copies when nothing is pending, so a second confirm before getPassword keeps the
		// first PIN.
		if (password == null) {
			char[] inputPassword = pinField.getPassword();
			password = new char[inputPassword.length];
			System.arraycopy(inputPassword, 0, password, 0,
					inputPassword.length);

			// fill source with 0's ASAP
			for (int i = 0; i < inputPassword.length; i++) {
				// Zeroes the array returned by the field, so the only live copy is password.
				inputPassword[i] = 0;
			}
			pinField.setText("");
		}
		// Hiding ends the modal show, which lets promptForPassword continue.
		hide();
	}

	public char[] promptForPassword() {
		show();
		// Returns null if the window was closed without confirming and nothing was pending.
		return getPassword();
	}

	public synchronized void setCancelAllowed(boolean cancelAllowed) {
		this.cancelAllowed = cancelAllowed;
		if (cancelAllowed) {
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		} else {
			// When cancelling is not allowed, closing the window is ignored, so the user can only
			// leave through OK.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}

	public void setPromptObject(Object promptObject) {
		promptText = promptObject == null ? null : promptObject.toString();
		updateMessage();
	}

	public void setLoginRequiredForObject(Object object) {
		loginObject = object;
		updateMessage();
	}

	public void show() {
		needsFocus = true;

		// if necessary, show fallback frame first.
		if (fallbackFrame != null) {
			fallbackFrame.toFront();
			fallbackFrame.show();
		}

		// center on screen...
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Centers the dialog on the screen. For example, a 1920-pixel-wide screen and a 300-pixel
		// dialog give x = 810. This replaces the position set relative to the owner.
		setLocation((screen.width - getSize().width) / 2,
				(screen.height - getSize().height) / 2);
		toFront();
		super.show();
		if (fallbackFrame != null) {
			fallbackFrame.dispose();
		}
		toFront();
	}

	// move focus to the PIN field on the first paint after showing
	public void paint(Graphics g) {
		if (needsFocus) {
			if (!pinField.hasFocus()) {
				pinField.requestFocus();
			}
			needsFocus = false;
		}
		super.paint(g);
	}

	/**
	 * Shows a dialog, displays the entered PIN in a message box, then exits.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			PasswordDialog pd = new PasswordDialog();
			pd.show();
			char[] pin = pd.getPassword();
			JOptionPane.showMessageDialog(null, pin == null ? null : new String(
					pin));
			System.exit(0);
		} catch (Exception e) {
			Util.RunError(e);
		}
	}
}
