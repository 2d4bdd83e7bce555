/*
 * A signer-key chooser that adds its own logger; both constructors and the certificate check pass
 * straight through to the parent class.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.app.common.gui.xrb.ChooseSignerKeyComponent;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EPAChooseSignerKeyComponent extends ChooseSignerKeyComponent
{
  protected static Log LOGGER = LogFactory.getLog(
      "hu.telvilia.epa.client.EPAChooseSignerKeyComponent");

  public EPAChooseSignerKeyComponent() throws Exception
  {
    super();
  }

  public EPAChooseSignerKeyComponent(Properties props) throws Exception
  {
    super(props);
  }

  /**
   * Returns the parent's verdict unchanged, so it accepts exactly the certificates the parent
   * accepts.
   */
  protected boolean isProperSignerCertificate(X509Certificate certificate)
  {
    return super.isProperSignerCertificate(certificate);
  }
}
