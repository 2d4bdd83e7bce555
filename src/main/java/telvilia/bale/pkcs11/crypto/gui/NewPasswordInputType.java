package telvilia.bale.pkcs11.crypto.gui;

/**
 * <code>NewPasswordInputType</code> defines a common interface for
 * prompting for new passwords.
 * 
 */
public interface NewPasswordInputType extends GenericPasswordInputType
{

  /**
   * Prompt user for new password, returning the result in a PasswordPair
   * structure containing both the old and new password. This method is used
   * during change password operations.
   * @see PasswordPair
   * @return a PasswordPair structure containing the old and new passwords
   */
  public PasswordPair promptForNewPassword();
  
  /**
   * Sets the flag that determines whether the old password is required. If
   * not set, the default is <code>false</code>.
   * @param oldPasswordRequired requires old (char[]) password
   */
  public void setOldPasswordRequired(boolean oldPasswordRequired);
}
