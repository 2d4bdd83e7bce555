package telvilia.ext;

/**
 * Marker interface for classes that should not be obfuscated.
 */
public interface NonObfuscatedClass{}
