/*
 * Models SET OF: a set whose elements all share one class, given through setComponentClass and
 * passed to adding, copying and decoding; encoding stays sorted as in Set.
 */
package telvilia.sig.asn;

public class SetOf extends Set {

  private Class componentClass = null;
  private Integer minimumSize = null;
  private Integer maximumSize = null;

  /**
   * Java inserts the call to Set's constructor here, so the object is tagged SET.
   */
  public SetOf() {
  }

  /**
  ### public SetOf(String identifier)
    Create a 'named' SET_OF. The component class should be
    set with <strong>setComponentClass()</strong> prior to decoding.
   */

  public SetOf(String identifier) {
    this();
    setIdentifier(identifier);
  }

  public void addComponent(AsnObject component) {
    addComponent(component, componentClass);
  }

  public void copyOf(AsnObject source) {
    copyOf(source,componentClass);
  }

  /**
   * Elements are decoded by the same decodeSequenceOf routine that SEQUENCE OF uses, each built as
   * componentClass.
   */
  protected void decodeContentsConstructed(DecodeStream data, int dataEnd)
    throws DecodeException {

    decodeSequenceOf(data, dataEnd, componentClass);
  }

  /**
   * Overrides Set so that the cached class used for copies is SetOf.
   */
  protected Class getCopyableClass() {
    return (setOfClass == null)
      ? (setOfClass = classForName("telvilia.sig.asn.SetOf"))
      : setOfClass;
  }

  public void setComponentClass(Class componentType) {
    componentClass = componentType;
  }

  public void setMaximumSize(int size) {
    maximumSize = new Integer(size);
  }

  public void setMinimumSize(int size) {
    minimumSize = new Integer(size);
  }

  static Class setOfClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
