package telvilia.bale.pkcs11.crypto.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

/**
 * KeyFactoryAdapter is a derivative of the java.security.KeyFactory class. This class acts as a thin layer on top of 
 * a Service Provider Interface (SPI), making the protected KeyFactory constructor available so that a KeyFactorySpi 
 * object can be used where a KeyFactory is required.
 */
public class KeyFactoryAdapter extends KeyFactory {
  /**
   * Creates a KeyFactoryAdapter object.
   * 
   * @param keyFactorySpi A service provider interface to handle the required operations.
   * @param provider The provider of the service.
   * @param algorithm The algorithm supported by the KeyFactorySpi.
   */
  public KeyFactoryAdapter(KeyFactorySpi keyFactorySpi, Provider provider, String algorithm) {
    // KeyFactory's constructor is protected. This public constructor exposes it, so every
    // KeyFactory call on the adapter goes to keyFactorySpi.
    super(keyFactorySpi, provider, algorithm);
  }
}
