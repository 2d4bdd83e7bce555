/*
 * Character string type tagged UTF8String whose text uses the "UTF8" encoding name and passes
 * every character check.
 */
package telvilia.sig.asn;

public class UTF8String extends AbstractCharacterString {
  public UTF8String() {
    super();
    setType(AsnObject.UTF8String);
  }

  public UTF8String(String identifier) {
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
