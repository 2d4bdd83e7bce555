/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

public class TokenException extends Exception {

  protected Exception originalException;

  public TokenException() {
    super();
  }

  public TokenException(String message) {
    super(message);
  }

  public TokenException(Exception original) {
    super(original == null ? null : original.getMessage(), original);
    originalException = original;
  }

  public TokenException(String message, Exception original) {
    super(message, original);
    originalException = original;
  }

  public Exception getOriginalException() {
    return originalException;
  }
}
