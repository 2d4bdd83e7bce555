/*
 * Models the ASN.1 SET type; its contents are the component encodings sorted into ascending
 * unsigned byte order before concatenation, so the output order does not depend on component
 * order.
 */
package telvilia.sig.asn;

import java.util.Vector;

public class Set extends AbstractStructuredObject {
  public Set() {
    super();
    setType(SET);
  }

  public Set(String identifier) {
    this();
    setIdentifier(identifier);
  }

  /**
   * Compares byte by byte as unsigned values, and when one encoding is a prefix of the other, the
   * shorter sorts first; for 0x02 against 0xA0, the signed -96 becomes 160, so 2 - 160 is
   * negative.
   */
  protected int compareEncodings(byte[] e1, byte[] e2) {
    int n = Math.min(e1.length, e2.length);
    int x = 0;

    for (x = 0; x < n; x++) {
      if (e1[x] == e2[x]) continue;
      int y = e1[x];
      int z = e2[x];
      if (y < 0) y += 256;
      if (z < 0) z += 256;
      return y - z;
    }

    return (x == n) ? (e1.length - e2.length) : 0;
  }

  protected Class getCopyableClass() {
    return (setClass == null)
      ? (setClass = classForName("telvilia.sig.asn.Set"))
      : setClass;
  }

  public boolean isDefaultValue() {
    if (hasComponents()) {
      for (int i = 0; i < getComponentCount(); i++) {
        if (!getComponentAt(i).isDefaultValue()) return false;
      }

      return true;
    }

    return true;
  }

  protected byte[] encodeContents() throws EncodeException {
    return concatContents(sortByEncoding(encodeComponents()));
  }

  /**
   * Selection sort: each pass finds the smallest remaining encoding, appends it and removes it,
   * which empties the input vector. On ties the earliest entry wins, since only a strictly smaller
   * value moves i.
   */
  protected Vector sortByEncoding(Vector encodings) {
    Vector v;
    v = new Vector(encodings.size());

    while (!encodings.isEmpty()) {
      int i = 0;

      for (int j = 1; j < encodings.size(); j++) {
        byte[] b1 = (byte[]) encodings.elementAt(j);
        byte[] b2 = (byte[]) encodings.elementAt(i);
        if (compareEncodings(b1,b2) < 0) {
          i = j;
        }
      }

      v.addElement(encodings.elementAt(i));
      encodings.removeElementAt(i);
    }

    return v;
  }

  static Class setClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
