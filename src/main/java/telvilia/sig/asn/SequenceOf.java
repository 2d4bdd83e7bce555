/*
 * Models SEQUENCE OF: a sequence whose components share one class, set through setComponentClass,
 * which is then passed along to adding, copying and decoding of the repeated elements.
 */
package telvilia.sig.asn;

public class SequenceOf extends Sequence {

  private Class componentClass = null;
  private Integer minimumSize = null;
  private Integer maximumSize = null;

  /**
   * Java inserts the call to Sequence's constructor here, so the object is still tagged SEQUENCE.
   */
  public SequenceOf() {
  }

  /**
  ### public SequenceOf(String identifier)
    Create a 'named' SEQUENCE_OF. The component class should be
    set with <strong>setComponentClass()</strong> prior to decoding.
   */

  public SequenceOf(String identifier) {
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
   * Element parsing is delegated to decodeSequenceOf with the configured element class.
   */
  protected void decodeContentsConstructed(DecodeStream data, int dataEnd)
    throws DecodeException {

    decodeSequenceOf(data, dataEnd, componentClass);
  }

  /**
   * Overrides the parent so the cached class is SequenceOf rather than Sequence.
   */
  protected Class getCopyableClass() {
    return (sequenceOfClass == null)
      ? (sequenceOfClass = classForName("telvilia.sig.asn.SequenceOf"))
      : sequenceOfClass;
  }

  public void setComponentClass(Class componentClass) {
    this.componentClass = componentClass;
  }

  public void setMaximumSize(int size) {
    maximumSize = new Integer(size);
  }

  public void setMinimumSize(int size) {
    minimumSize = new Integer(size);
  }

  static Class sequenceOfClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
