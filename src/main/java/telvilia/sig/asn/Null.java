/*
 * Models the ASN.1 NULL type, which carries no value: it encodes empty contents, reports a null
 * value and string, and rejects any attempt to give it a value or a default.
 */
package telvilia.sig.asn;

public class Null extends AbstractPrimitiveObject {
  public Null() {
    super();
    setType(NULL);
  }

  public Null(String identifier) {
    this();
    setIdentifier(identifier);
  }

  protected void parseValue() {
  }

  /**
   * The class object is looked up by name once and then cached in nullClass.
   */
  protected Class getCopyableClass() {
    return (nullClass == null)
      ? (nullClass = classForName("telvilia.sig.asn.Null"))
      : nullClass;
  }

  public Object getDefaultValue() {
    throw new UnsupportedOperationException("Cannot getDefaultValue() on NULL.");
  }

  public Object getValue() {
    return null;
  }

  public boolean isDefaultValue() {
    return false;
  }

  protected byte[] encodeContents() {
    return new byte[0];
  }

  public void setDefaultValue(Object obj) {
    throw new UnsupportedOperationException("Cannot setDefaultValue() on NULL.");
  }

  /**
   * Only a non-null value is refused; passing null does nothing.
   */
  public void setValue(Object obj) {
    if (obj != null)
      throw new UnsupportedOperationException("Cannot set non-null value on NULL.");
  }

  public String toString() {
    return null;
  }

  static Class nullClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
