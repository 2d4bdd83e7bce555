/*
 * Extends the base config manager with a licence manager built in the constructor from the
 * application's main panel, file-safe short name and full name, and routes a login refused for an
 * improper certificate to that licence manager instead of the base error handling.
 */
package hu.telvilia.epa.client.fir.sign.config;

import hu.telvilia.cryptosigno.api.LoginDeniedNotProperCertificateException;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.epa.client.EPAConfigManager_;
import hu.telvilia.epa.client.fir.sign.Main;
import hu.telvilia.lc.client.aha.LicenceManager;

import java.awt.Component;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.util.UTIL_Text;

/**
 * Config manager type that the sign cards cast to in getConfigManager. It adds its own logger and
 * the program's licence manager, which handles a login refused for the certificate.
 */
public class EPAConfigManager extends EPAConfigManager_
{
   //**************************************************************************
   //Variable definitions
   protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.config.EPAConfigManager");
   /**
    * Set once in the constructor and read by handleThrowable.
    */
   protected LicenceManager LicenceManager;

   //**************************************************************************
   //Method definitions

   //Constructor
   public EPAConfigManager(App app)
   {
      super(app);
      // The app must also implement AppWithConfigManager, or this cast throws ClassCastException.
      this.LicenceManager = new LicenceManager((AppWithConfigManager)app,app.getMainPanel(),UTIL_Text.ToFileName(app.getAppShortName()),app.getAppFullName());
      // The order-info and licence-agreement links come from constants in Main.
      this.LicenceManager.setOrderInfoURL(Main.ORDER_INFO_URL);
      this.LicenceManager.setLicenceAgreementURL(Main.LICENCE_AGREMENT_URL);
   }

   @Override
   public void handleThrowable(Component comp, Throwable t, String translatedtitle)
   {
      // Only this exception type is diverted, and the return keeps the base handler from also
      // reporting it; any other throwable reaches the base handler with the same arguments.
      if(t instanceof LoginDeniedNotProperCertificateException)
      {
         this.LicenceManager.handleLoginDeniedNotProperCertificateException((LoginDeniedNotProperCertificateException)t);
         return;
      }
      super.handleThrowable(comp,t,translatedtitle);
   }


}
