package telvilia.bale.pkcs11.crypto.gui;

/**
 * Simple implementation of <code>NewPasswordInputType</code> that takes a
 * PasswordInputType for supplying the old password when necessary, or explicit
 * new (char[]) and old (char[]) passwords to be used.
 * 
 */

public class NewPasswordComponent implements NewPasswordInputType {
	/**
	 * Never null: every constructor starts from this empty pair, and promptForNewPassword only
	 * replaces it with another pair.
	 */
	protected PasswordPair passwordPair = new PasswordPair(null, null);
	/**
	 * Asked only when the pair holds no old password. If it is null, getOldPassword returns null.
	 */
	protected PasswordInputType promptInput;
	protected boolean oldPasswordRequired;

	/**
	 * Creates <code>NewPasswordComponent</code> with no password. The
	 * password can be set using {@link #setNewPassword(char[])}.
	 */

	public NewPasswordComponent() {
	}

	/**
	 * Creates <code>NewPasswordComponent</code> with
	 * <code>newPassword</code> password and <code>oldPrompt</code> for
	 * supplying the old password. The old password will be obtained by
	 * delegating to <code>oldPrompt.promptForPassword()</code>
	 * 
	 * @see PasswordPair
	 * @param oldPrompt
	 *            for prompting for the old (char[]) password
	 * @param newPassword
	 *            the new (char[]) password
	 */
	public NewPasswordComponent(PasswordInputType oldPrompt, char[] newPassword) {
		this();
		this.promptInput = oldPrompt;
		this.passwordPair.setNewPassword(newPassword);
	}

	/**
	 * No prompt is set here, so the old password stays null unless setOldPassword is called.
	 */
	protected NewPasswordComponent(char[] newPassword) {
		this();
		passwordPair.setNewPassword(newPassword);
	}

	/**
	 * Creates <code>NewPasswordComponent</code> with (char[]) passwords for
	 * old and new password as in <code>PasswordPair</code>.
	 * 
	 * @see PasswordPair
	 * @param oldPassword
	 *            old (char[]) password
	 * @param newPassword
	 *            new (char[]) password
	 */

	public NewPasswordComponent(char[] oldPassword, char[] newPassword) {
		this();
		this.passwordPair.setOldPassword(oldPassword);
		this.passwordPair.setNewPassword(newPassword);
	}

	/**
	 * Returns the (char[]) new password, or <code>null</code> if none has
	 * been set.
	 * 
	 * @see PasswordPair
	 * @return (char[]) new password
	 */

	public char[] getNewPassword() {
		return passwordPair.getNewPassword();
	}

	/**
	 * Returns the old password. The old password is obtained as follows:
	 * <ol>
	 * <li>If an old password is already present in the
	 * <code>PasswordPair</code>, it is returned.</li>
	 * <li>Otherwise, attempt to obtain the old password thru a call to
	 * <code>promptInput.promptForPassword()</code>, which was set by
	 * construction, and remember it.</li>
	 * <li>If both fail, then we return <code>null</code>.</li>
	 * </ol>
	 * 
	 * @return char[] old password
	 */

	public char[] getOldPassword() {
		char[] oldPassword = null;
		if (passwordPair.getOldPassword() != null) {
			oldPassword = passwordPair.getOldPassword();
		} else if (promptInput != null) {
			// A non-null answer is remembered, so the prompt runs only once. A null answer is
			// stored too, so the next call prompts again.
			oldPassword = promptInput.promptForPassword();
			passwordPair.setOldPassword(oldPassword);
		}
		return oldPassword;
	}

	/**
	 * Does nothing in this implementation; there is no cancel option in
	 * <code>NewPasswordComponent</code>.
	 * 
	 * @param ignore
	 *            ignored
	 */

	public void setCancelAllowed(boolean ignore) {
	}

	/**
	 * Always returns <code>false</code> (it isn't possible to cancel out of
	 * providing a new password).
	 * 
	 * @return <code>false</code>
	 */
	public boolean isCancelAllowed() {
		return false;
	}

	/**
	 * Returns a <code>PasswordPair</code> containing the old and new passwords.
	 * If a new password is present, a fresh <code>PasswordPair</code> is built
	 * from the result of <code>getOldPassword()</code> and the new password.
	 * Otherwise the current <code>PasswordPair</code> is returned unchanged.
	 * 
	 * @see PasswordPair
	 * @return A <code>PasswordPair</code> with old and new passwords
	 */
	public PasswordPair promptForNewPassword() {
		char[] newPassword = getNewPassword();
		if (newPassword != null) {
			// Building the pair calls getOldPassword, so asking for a new password may show the
			// old-password prompt. With no new password set, nothing is prompted and the current
			// pair, possibly all nulls, is returned.
			passwordPair = new PasswordPair(getOldPassword(), newPassword);
		}
		return passwordPair;
	}

	/**
	 * Does nothing in implementation. Used for "prompting" only in
	 * <code>PasswordDialog</code>.
	 * 
	 * @see PasswordDialog
	 * @param ignore
	 *            prompt object (ignored)
	 */

	public void setPromptObject(Object ignore) {
	}

	/**
	 * Sets the (char[]) new password value of this
	 * <code>NewPasswordComponent</code>.
	 * 
	 * @param newPassword
	 *            the new (char[]) password
	 */
	public void setNewPassword(char[] newPassword) {
		// The array is kept by reference, so clearing it afterwards also clears the stored
		// password.
		passwordPair.setNewPassword(newPassword);
	}

	/**
	 * Sets the (char[]) old password value of this
	 * <code>NewPasswordComponent</code>.
	 * 
	 * @param oldPassword
	 *            the old (char[]) password
	 */
	public void setOldPassword(char[] oldPassword) {
		passwordPair.setOldPassword(oldPassword);
	}

	/**
	 * Sets the flag that determines whether the old password is required. If
	 * not set, the default is <code>false</code>.
	 * 
	 * @param oldPasswordRequired
	 *            <code>true</code> if an old password is required
	 */
	public void setOldPasswordRequired(boolean oldPasswordRequired) {
		this.oldPasswordRequired = oldPasswordRequired;
	}

	/**
	 * No-op for <code>NewPasswordComponent</code>. See
	 * <code>PasswordDialog</code>.
	 * 
	 * @param ignore
	 *            object
	 */
	public void setLoginRequiredForObject(Object ignore) {
	}
}
