/*
 * Configures a UTCTime object with two-digit-year date patterns: the primary one includes seconds,
 * and the secondary one ends at minutes.
 */
package telvilia.sig.asn;

import java.text.SimpleDateFormat;

public class UTCTime extends AbstractTimeObject {
  public UTCTime() {
    super();
    setType(AsnObject.UTCTime);
    secondaryFormat = new SimpleDateFormat("yyMMddHHmm");
    primaryFormat = new SimpleDateFormat("yyMMddHHmmss");
  }

  public UTCTime(String identifier) {
    this();
    setIdentifier(identifier);
  }
}
