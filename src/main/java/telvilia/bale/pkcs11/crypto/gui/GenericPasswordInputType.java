package telvilia.bale.pkcs11.crypto.gui;

/**
 * Base interface for all <code>PasswordInputType</code>s.
 * 
 */
public interface GenericPasswordInputType {
	/**
	 * Sets whether the user can cancel the password entry.
	 * 
	 * @param cancelAllowed
	 *            cancel allowed flag.
	 */
	public void setCancelAllowed( boolean cancelAllowed );

	/**
	 * Returns the current "cancel allowed" flag.
	 * 
	 * @return <code>true</code> if the user is allowed to cancel out of the
	 *         password entry
	 */
	public boolean isCancelAllowed();

	/**
	 * Sets the "prompting" object. This might be a URL or some other context
	 * dependent object which may provide clues as to the parent context of the
	 * password entry operation.
	 * 
	 * @param promptObject
	 *            the "prompting" object.
	 */
	public void setPromptObject( Object promptObject );

	/**
	 * Sets the object a login is for. PasswordDialog appends it to its prompt message, showing a
	 * TokenInfo by its label; other implementations may ignore it.
	 */
	public void setLoginRequiredForObject( Object loginObject );
}
