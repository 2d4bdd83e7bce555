package telvilia.bale.pkcs11.crypto.gui;

/**
 * Struct class used for encapsulating old and new passwords
 * &#151;usually entered during "change password" operations.
 * 
 */
public class PasswordPair {
	
	/**
	 * Both arrays are stored and returned by reference with no copy made. Null is allowed and
	 * means not set.
	 */
	private char[] oldPassword;
	private char[] newPassword;

	/**
	 * Create a PasswordPair from the given passwords.
	 * @param oldPassword old password
	 * @param newPassword new password
	 */
	public PasswordPair(char[] oldPassword, char[] newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
	/**
	 * @return new password
	 */
	public char[] getNewPassword() {
		return newPassword;
	}
	
	/**
	 * @return old password
	 */
	public char[] getOldPassword() {
		return oldPassword;
	}
	
	/**
	 * Sets the new password to the value provided.
	 * @param newPassword new password
	 */
	public void setNewPassword( char[] newPassword ){
		this.newPassword = newPassword;
	}
	
	/**
	 * Sets the old password to the value provided.
	 * @param oldPassword old password
	 */
	public void setOldPassword( char[] oldPassword ){
		this.oldPassword = oldPassword;
	}
}
