package hu.telvilia.epa.client.fir.sign.config;

import hu.telvilia.epa.client.EPAConfigManager_;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;

/**
 * Config manager type that the sign cards cast to in getConfigManager. It adds only its own logger
 * to the inherited behaviour.
 */
public class EPAConfigManager extends EPAConfigManager_
{
   //**************************************************************************
   //Variable definitions
   protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.config.EPAConfigManager");

   //**************************************************************************
   //Method definitions

   //Constructor
   public EPAConfigManager(App app)
   {
      super(app);
   }


}
