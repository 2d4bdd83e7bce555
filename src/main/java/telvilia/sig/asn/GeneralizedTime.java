/*
 * Configures a GeneralizedTime object: the primary date pattern has a four-digit year and seconds,
 * and the secondary one stops at minutes.
 */
package telvilia.sig.asn;

import java.text.SimpleDateFormat;

public class GeneralizedTime extends AbstractTimeObject {
  public GeneralizedTime() {
    super();
    setType(AsnObject.GeneralizedTime);
    secondaryFormat = new SimpleDateFormat("yyyyMMddHHmm");
    primaryFormat = new SimpleDateFormat("yyyyMMddHHmmss");
  }

  public GeneralizedTime(String identifier) {
    this();
    setIdentifier(identifier);
  }
}
