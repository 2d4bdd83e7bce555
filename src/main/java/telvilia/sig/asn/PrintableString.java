/*
 * A PrintableString type that encodes text as UTF8 and treats every string as having valid
 * characters.
 */
package telvilia.sig.asn;

public class PrintableString extends AbstractCharacterString {
  public PrintableString() {
    super();
    setType(AsnObject.PrintableString);
  }

  public PrintableString(String identifier) {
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
