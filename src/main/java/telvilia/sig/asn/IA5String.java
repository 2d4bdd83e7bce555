/*
 * An IA5String type that encodes its text as UTF8 and accepts any string as valid characters.
 */
package telvilia.sig.asn;

public class IA5String extends AbstractCharacterString {
  public IA5String() {
    super();
    setType(AsnObject.IA5String);
  }

  public IA5String(String identifier) {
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
