/*
 * Builds the application model by passing the startup parameter table to the base model;
 * Main.createModel creates it.
 */
package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.Model_;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Model extends Model_
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.Model");
  
  public Model(Hashtable inputparameters)
  {
    super(inputparameters);
  }
  
}
