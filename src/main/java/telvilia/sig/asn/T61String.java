/*
 * A T61String type that encodes its text as UTF8 and accepts any string as valid characters.
 */
package telvilia.sig.asn;

public class T61String extends AbstractCharacterString {
  public T61String() {
    super();
    setType(AsnObject.T61String);
  }

  public T61String(String identifier) {
    this();
    setIdentifier(identifier);
  }

  protected String getEncodingName() {
    return "UTF8";
  }

  protected boolean isValidChars(String s) {
    return true;
  }
}
