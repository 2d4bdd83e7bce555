/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.api;

public class UTILS {

  public static boolean Equals(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  public static int HashCode(byte[] a) {
    return java.util.Arrays.hashCode(a);
  }
}
