package telvilia.ext;

/**
 * Marker for classes that can be obfuscated; they provide their
 * name through getClassName().
 */
public interface ObfuscatedClass{

  /**
   * Returns the class name of the instance.
   */
  public String getClassName();
}
