/*
 * A signer-key configurator that can be given signer key properties directly through
 * setSignerKeyProps. applySignerKeyDataIn applies those properties to the model first. It falls
 * back to the parent's configured data when none were set or when applying them throws.
 */
package hu.telvilia.epa.client;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.app.common.config.ConfigSigner;
import hu.telvilia.cryptosigno.app.common.config.ModelConfigurator;
import hu.telvilia.cryptosigno.app.common.config.SimpleSignerKeyConfigurator;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;

public class EPASimpleSignerKeyConfigurator extends SimpleSignerKeyConfigurator
{
  protected static Log LOGGER = LogFactory.getLog(
      "hu.telvilia.epa.client.EPASimpleSignerKeyConfigurator");
  
  /**
   * Null until setSignerKeyProps is called. Once set, the value is reused for every later
   * applySignerKeyDataIn call.
   */
  protected Properties DirectProperties;
  
  public EPASimpleSignerKeyConfigurator(App app, 
      ModelConfigurator modelconfigurator) throws NullPointerException
  {
    super(app, modelconfigurator);
  }
  
  public EPASimpleSignerKeyConfigurator(App app, String subdir, 
      String filename, ModelConfigurator modelconfigurator) throws NullPointerException
  {
    super(app, subdir, filename, modelconfigurator);
  }

  public EPASimpleSignerKeyConfigurator(App app, String subdir, 
      String filename, ConfigSigner configsigner, 
      ModelConfigurator modelconfigurator) throws NullPointerException
  {
    super(app, subdir, filename, configsigner, modelconfigurator);
  }

  public void applySignerKeyDataIn(A2ApiModel model) throws ApiModelException, ApiException
  {
    boolean ok = false;
    
    try 
    {
      // first try to use the properties set directly by a former
      // EPASimpleSignerKeyConfigurator.setSignerKeyProps 
      if (DirectProperties != null)
      {
        model.setSignerKeyData(DirectProperties);
        ok = true;
      }
    }
    catch (Throwable t)
    {
      // Any Throwable, Errors included, is logged and swallowed, so control falls through to the
      // parent path.
      LOGGER.error("Got throwable in applySignerKeyDataIn", t);
    }
    
    // This path is reached when no direct properties exist or when setting them failed. Exceptions
    // from the parent propagate to the caller.
    if (! ok)
    {
      super.applySignerKeyDataIn(model);
    }
  }
  
  /**
   * The reference is stored as given; passing null brings back the parent-only behaviour.
   */
  public void setSignerKeyProps(Properties props)
  {
    DirectProperties = props;
  }
}
