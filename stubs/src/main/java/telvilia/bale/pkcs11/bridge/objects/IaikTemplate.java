/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

import java.util.Enumeration;

/** A template of the served wrapper holding exactly the present attributes of a bridge object. */
class IaikTemplate extends iaik.pkcs.pkcs11.objects.Key {

  IaikTemplate(Object source) {
    attributeTable.clear();
    if (source != null) {
      for (Enumeration e = source.getAttributeTable().elements(); e.hasMoreElements();) {
        Attribute a = (Attribute) e.nextElement();
        if (a.isPresent()) {
          iaik.pkcs.pkcs11.objects.Attribute ia = a.toIaik();
          attributeTable.put(a.getType(), ia);
        }
      }
      setObjectHandle(source.getObjectHandle());
    }
  }
}
