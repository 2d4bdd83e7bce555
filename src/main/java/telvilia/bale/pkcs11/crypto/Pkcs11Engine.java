package telvilia.bale.pkcs11.crypto;

/**
 * This interface provides a method to check if an engine is supported by a particular token manager.
 */
public interface Pkcs11Engine
{
  /**
   * This method is used to reply if a particular engine is support a by token manager.
   * 
   * @param token the token manager to compare
   * @return true is engine is supported by passed token manager, false if not supported
   */
  public boolean isSupportedBy(TokenManager token);
}
