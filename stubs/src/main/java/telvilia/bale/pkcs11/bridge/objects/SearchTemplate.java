/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

import java.util.Enumeration;

/** A template of free attributes, for searching, creating and changing objects. */
public class SearchTemplate extends Object {

  public SearchTemplate() {
    super();
    attributeTable.clear();
  }

  public Attribute addAttribute(Attribute attribute) {
    return super.addAttribute(attribute);
  }

  /** Takes over every present attribute of the given object. */
  public void addAllPresentAttributes(Object object) {
    for (Enumeration e = object.getAttributeTable().elements(); e.hasMoreElements();) {
      Attribute a = (Attribute) e.nextElement();
      if (a.isPresent()) {
        super.addAttribute(a);
      }
    }
  }

  public LongAttribute getObjectClass() {
    LongAttribute cls = (LongAttribute) attribute(Attribute.CLASS);
    return (cls != null) ? cls : new LongAttribute(Attribute.CLASS);
  }
}
