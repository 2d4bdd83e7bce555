/*
 * Models the ASN.1 SEQUENCE type: its contents are the component encodings joined in component
 * order, and it counts as default only when every component does.
 */
package telvilia.sig.asn;

public class Sequence extends AbstractStructuredObject {
  public Sequence() {
    super();
    setType(SEQUENCE);
  }

  public Sequence(String identifier) {
    this();
    setIdentifier(identifier);
  }

  protected Class getCopyableClass() {
    return (sequenceClass == null)
      ? (sequenceClass = classForName("telvilia.sig.asn.Sequence"))
      : sequenceClass;
  }

  /**
   * An empty sequence also counts as default, and the first non-default component makes the result
   * false.
   */
  public boolean isDefaultValue() {
    if (hasComponents()) {
      for (int i = 0; i < getComponentCount(); i++) {
        if (!getComponentAt(i).isDefaultValue()) return false;
      }

      return true;
    }

    return true;
  }

  /**
   * Unlike Set, the encodings are not sorted before being concatenated.
   */
  protected byte[] encodeContents() throws EncodeException {
    return concatContents(encodeComponents());
  }

  static Class sequenceClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
