/*
 * Abstract configuration manager that adds two password login hooks for subclasses, one without
 * checked exceptions and one declared to throw Exception.
 */
package hu.telvilia.cryptosigno.app.common.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;

public abstract class ConfigManager2 extends ConfigManager {

  protected static Log LOGGER = LogFactory.getLog(ConfigManager2.class.getName());

  public ConfigManager2(App app) {
    super(app);
  }

  public abstract void login_(String password);

  public abstract void login__(String password) throws Exception;

}
