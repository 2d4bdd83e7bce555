/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

/** The object classes (CKO_...). */
public interface ObjectClassTypes {

  Long DATA = Long.valueOf(0L);

  Long CERTIFICATE = Long.valueOf(1L);

  Long PUBLIC_KEY = Long.valueOf(2L);

  Long PRIVATE_KEY = Long.valueOf(3L);

  Long SECRET_KEY = Long.valueOf(4L);
}
