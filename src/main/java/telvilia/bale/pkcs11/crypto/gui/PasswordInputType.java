package telvilia.bale.pkcs11.crypto.gui;

/**
 * <code>PasswordInputType</code> defines an interface for obtaining a user
 * supplied PIN (password). This interface is used for obtaining passwords that
 * are used for either login or commonly used in change password operations when
 * only one supplied value is required.
 * 
 */
public interface PasswordInputType extends GenericPasswordInputType {

	/**
	 * Prompt user for password, returning result as a char array.
	 * 
	 * @return the char[] array that contains the entered password
	 */
	public char[] promptForPassword();
}
