/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** An RC2 key. */
public class RC2SecretKey extends SecretKey {

  public RC2SecretKey() {
    super();
    getKeyType().setLongValue(Long.valueOf(Key.RC2));
  }
}
