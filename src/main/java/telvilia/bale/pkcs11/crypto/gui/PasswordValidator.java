/*
 * A check applied to a candidate password that returns a String.
 */
package telvilia.bale.pkcs11.crypto.gui;

public interface PasswordValidator {
  public String checkPassword(char[] password);
}
